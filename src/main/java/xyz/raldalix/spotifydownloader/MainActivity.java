/*
 * Hosts the bottom navigation and swaps the Info, Songs and Settings fragments into one container.
 * onCreate picks the first fragment from the "FirstRun" preference, then wires the tab listener
 * and requests storage write permission. It clears that preference at once, so only the first
 * launch opens on Info. DownloadingYoutubeService checks the same permission before saving.
 */
package xyz.raldalix.spotifydownloader;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navigationView = findViewById(R.id.navigationView);
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("FirstRun", true)) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FirstRun", false).apply();
            LoadFragment(new Info());
            // The listener is not set yet, so this only highlights the tab and does not load a
            // second fragment.
            navigationView.setSelectedItemId(R.id.navigation_info);
        } else {
            LoadFragment(new Songs());
            navigationView.setSelectedItemId(R.id.navigation_songs);
        }

        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;
                // Tabs are matched by title text. Any other title leaves fragment null, and
                // LoadFragment then returns false, so the tab is not selected.
                switch (item.toString()) {
                    case "Info":
                        fragment = new Info();
                        break;

                    case "Songs":
                        fragment = new Songs();
                        break;

                    case "Settings":
                        fragment = new Settings();
                        break;
                }
                return LoadFragment(fragment);
            }
        });
        CheckPermissions();
    }

    private void CheckPermissions(){
        // Request code 0. No result handler is overridden in this class; the download service
        // checks the permission again itself.
        ActivityCompat.requestPermissions(this,new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
    }

    private boolean LoadFragment(Fragment fragment) {
        if (fragment != null) {
            // replace removes whatever fragment the container holds, so only one tab's fragment
            // shows at a time.
            getSupportFragmentManager().beginTransaction().replace(R.id.FragmentContainer, fragment).commit();
            return true;
        }
        return false;
    }
}
