/*
 * Lists the .mp3 files in the download folder, sorted by title, and opens one in an audio player
 * when tapped. onViewCreated reads the "Location" preference, builds MusicDataModel entries and
 * hands them to a RecyclerViewAdapter. The adapter's click callback looks up the entry by position
 * in the same list. The preference defaults to the public Music directory. If the folder can't be
 * listed or any step throws, the no-files text is shown instead.
 */
package xyz.raldalix.spotifydownloader;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import xyz.raldalix.spotifydownloader.RecyclerViewAddons.MusicDataModel;
import xyz.raldalix.spotifydownloader.RecyclerViewAddons.RecyclerViewAdapter;

public class Songs extends Fragment {

    List<MusicDataModel> musicDataModels = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_songs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The no-files text is hidden when a match is found and forced visible on any error.
        final TextView NoFilesText = getView().findViewById(R.id.NoFilesText);
        try {
            // The fragment may outlive its view, so the list is filled afresh for each new view.
            musicDataModels.clear();
            String folderLocation = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getString("Location", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
            File AudioLocation = new File(folderLocation);
            // listFiles returns null for a missing or unreadable folder; the loop then throws and
            // the catch shows the no-files text.
            for (File file : AudioLocation.listFiles()) {
                // contains matches ".mp3" anywhere in the name, and replace removes every
                // occurrence: "a.mp3" is listed as "a".
                if (file.getName().contains(".mp3")) {
                    NoFilesText.setVisibility(View.GONE);
                    musicDataModels.add(new MusicDataModel(file.getName().replace(".mp3", ""), "Music", file.getPath()));
                }
            }
            Collections.sort(musicDataModels, new Comparator<MusicDataModel>() {
                @Override
                public int compare(MusicDataModel lhs, MusicDataModel rhs) {
                    // String.compareTo is case-sensitive, so uppercase titles sort first: "Zed"
                    // comes before "abc".
                    return lhs.getTitle().compareTo(rhs.getTitle());
                }
            });
            RecyclerView MusicLayout = getView().findViewById(R.id.MusicLayout);
            RecyclerViewAdapter adapter = new RecyclerViewAdapter(musicDataModels);
            MusicLayout.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The position indexes musicDataModels, the same list the adapter was given,
                    // so both stay in the same order.
                    playSong(musicDataModels.get(position).getLocation());
                }
            });
            MusicLayout.setAdapter(adapter);
        } catch (Exception e) {
            Log.d("here", String.valueOf(e.getMessage()));
            NoFilesText.setVisibility(View.VISIBLE);
        }
    }

    private void playSong(String path) {
        Intent PlayAudio = new Intent();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // On API 24 and up, a static no-argument StrictMode method named by the string
                    // resource is invoked by reflection; a failure is only printed and playback is
                    // still tried.
                    Method m = StrictMode.class.getMethod(getString(R.string.SM_Method));
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            PlayAudio.setAction(Intent.ACTION_VIEW);
            File file = new File(path);
            PlayAudio.setDataAndType(Uri.fromFile(file), "audio/*");
            startActivity(PlayAudio);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
