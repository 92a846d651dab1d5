/*
 * Shows the preferences from app_preferences and lets the user choose the download folder. The
 * "filePicker" preference opens a folder picker. onActivityResult stores the chosen path under
 * "Location", the key DownloadLinkService and Songs read, and shows it as the summary. Until a
 * folder is chosen, the public Music directory is used.
 */
package xyz.raldalix.spotifydownloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import lib.folderpicker.FolderPicker;

public class Settings extends PreferenceFragmentCompat {
    String defaultLocation;
    Preference fileSelectorPreference;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.app_preferences);
        fileSelectorPreference = findPreference("filePicker");

        // The saved path is read only while a context is attached; otherwise defaultLocation keeps
        // its previous value.
        if (getContext() != null)
            defaultLocation = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getString("Location", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
        fileSelectorPreference.setSummary(defaultLocation);
        Log.d("here",defaultLocation);

        fileSelectorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent filePickerIntent = new Intent(getContext(), FolderPicker.class);
                // Request code 0 is the one onActivityResult checks for.
                startActivityForResult(filePickerIntent, 0);
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            // The picker returns the path in the "data" extra. If data or its extras are null, the
            // catch leaves the saved preference unchanged.
            if (resultCode == Activity.RESULT_OK && getContext() != null) {
                try {
                    String location = data.getExtras().getString("data");
                    // apply saves in the background; the next Songs view and the next download
                    // read the new folder.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Location", location).apply();
                    defaultLocation = location;
                    fileSelectorPreference.setSummary(location);
                } catch (NullPointerException e) {}
            }
        }
    }
}
