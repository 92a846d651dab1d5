/*
 * Tests the three pages behind the main activity's bottom bar: Info, Songs and Settings. The app
 * is started from its launch intent and driven through its views, through the FirstRun and
 * Location preferences, and through the folder picker. The static helpers here are shared with
 * DownloadTest. They read the default preferences that the app and the tests both write, launch
 * the app, fetch the fragment in FragmentContainer, and tap a bar item and then idle the main
 * looper so the page switch has finished before it is checked.
 */
package xyz.raldalix.spotifydownloader;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import lib.folderpicker.FolderPicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * This is the default store, the same one the tests seed with FirstRun and Location before
     * launch.
     */
    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app as Android's launcher does, from the package's launch intent. */
    static MainActivity launch() {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // This checks that the manifest's launcher entry points at MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    static void select(MainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.navigationView)).setSelectedItemId(item);
        // Idling first makes sure any main-thread work the selection queues has run before page()
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchOpensInfoLaterOnesSongsAndTheBarSwitchesPages() {
        // No FirstRun value is set yet, so this launch counts as the first. It opens Info, stores
        // FirstRun false and asks for write permission.
        MainActivity first = launch();
        assertTrue(page(first) instanceof Info);
        assertEquals(R.id.navigation_info, ((BottomNavigationView) first.findViewById(R.id.navigationView)).getSelectedItemId());
        assertFalse(preferences().getBoolean("FirstRun", true));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(first).getLastRequestedPermission().requestedPermissions);
        select(first, R.id.navigation_settings);
        assertTrue(page(first) instanceof Settings);
        select(first, R.id.navigation_songs);
        assertTrue(page(first) instanceof Songs);
        select(first, R.id.navigation_info);
        assertTrue(page(first) instanceof Info);

        // The second launch reads the FirstRun false stored above and opens Songs.
        MainActivity later = launch();
        assertTrue(page(later) instanceof Songs);
        assertEquals(R.id.navigation_songs, ((BottomNavigationView) later.findViewById(R.id.navigationView)).getSelectedItemId());
    }

    @Test
    public void infoShowsHowTheAppIsUsed() {
        // Info's whole view is a single TextView.
        TextView info = (TextView) page(launch()).getView();
        assertTrue(info.getText().toString().contains("#SoundCloud"));
    }

    @Test
    public void songsListsTheMp3sByTitleAndATapPlaysOne() throws Exception {
        File folder = temporaryFolder.newFolder();
        assertTrue(new File(folder, "alpha.mp3").createNewFile());
        assertTrue(new File(folder, "Zulu.mp3").createNewFile());
        // notes.txt must not be listed, so only two rows are expected.
        assertTrue(new File(folder, "notes.txt").createNewFile());
        preferences().edit().putBoolean("FirstRun", false).putString("Location", folder.getPath()).commit();
        MainActivity activity = launch();
        // Idling lets the list fill before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.NoFilesText).getVisibility());
        RecyclerView list = activity.findViewById(R.id.MusicLayout);
        assertEquals(2, list.getAdapter().getItemCount());
        // "Zulu" is expected ahead of "alpha", as a case-sensitive order gives ('Z' is 90, 'a' is
        // 97), and the titles drop the .mp3 ending.
        assertEquals("Zulu", text(list.getChildAt(0), R.id.SongTitle));
        View second = list.getChildAt(1);
        assertEquals("alpha", text(second, R.id.SongTitle));
        // Each row's description reads "Music".
        assertEquals("Music", text(second, R.id.SongDesc));
        assertNotNull(((ImageView) second.findViewById(R.id.character_view)).getDrawable());

        second.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(new File(folder, "alpha.mp3")), play.getData());
        assertEquals("audio/*", play.getType());

        // The same fragment given a new view lists each song once.
        Fragment songs = page(activity);
        // commitNow runs each step at once, so the view is torn down and rebuilt before the count.
        // The count must stay 2, not become 4.
        activity.getSupportFragmentManager().beginTransaction().detach(songs).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(songs).commitNow();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.MusicLayout)).getAdapter().getItemCount());
    }

    @Test
    public void songsWithoutTheFolderShowsNoFilesText() {
        // Location names a folder that is never created.
        preferences().edit().putBoolean("FirstRun", false)
                .putString("Location", new File(temporaryFolder.getRoot(), "missing").getPath()).commit();
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.NoFilesText).getVisibility());
        // No rows may be laid out.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.MusicLayout)).getChildCount());
    }

    @Test
    public void settingsTakesTheFolderChosenInTheFolderPicker() throws Exception {
        // No Location is stored, so the summary falls back to the public Music folder.
        preferences().edit().putBoolean("FirstRun", false).commit();
        MainActivity activity = launch();
        select(activity, R.id.navigation_settings);
        Settings settings = (Settings) page(activity);
        Preference folderPreference = settings.findPreference("filePicker");
        String music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        assertEquals(music, folderPreference.getSummary());

        Intent pick = pickFolder(activity, settings);
        assertEquals(FolderPicker.class.getName(), pick.getComponent().getClassName());
        // A cancelled pick must leave both the summary and the preferences untouched.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(music, folderPreference.getSummary());
        assertFalse(preferences().contains("Location"));

        pick = pickFolder(activity, settings);

        // The chosen folder gets a subfolder to walk into and one mp3 for the Songs page to find
        // afterwards.
        File chosen = new File(Environment.getExternalStorageDirectory(), "Picked");
        assertTrue(new File(chosen, "Inner").mkdirs());
        assertTrue(new File(chosen, "song.mp3").createNewFile());
        // The picker is run from the very intent the app started.
        FolderPicker picker = Robolectric.buildActivity(FolderPicker.class, pick).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Child 0 of the picker's layout is the choose button, and child 1 is the folder list.
        ListView folders = (ListView) layout.getChildAt(1);
        // Going into Picked, then Inner, then ".." returns to Picked, so choosing there must give
        // Picked's path.
        tap(folders, "Picked");
        tap(folders, "Inner");
        tap(folders, "..");
        layout.getChildAt(0).performClick();
        // The picker's result code and intent are handed back to the app as its activity result.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(chosen.getAbsolutePath(), folderPreference.getSummary());
        assertEquals(chosen.getAbsolutePath(), preferences().getString("Location", null));
        select(activity, R.id.navigation_songs);
        // The Songs page now reads the chosen folder and finds song.mp3.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.MusicLayout)).getAdapter().getItemCount());
    }

    private static Intent pickFolder(MainActivity activity, Settings settings) {
        // The first preference row is the folder setting, and its click starts the picker for a
        // result.
        settings.getListView().getChildAt(0).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * The helper clicks the row whose label equals name and fails if no row has it.
     */
    private static void tap(ListView folders, String name) {
        for (int i = 0; i < folders.getCount(); i++) {
            if (name.equals(folders.getItemAtPosition(i))) {
                folders.performItemClick(null, i, i);
                return;
            }
        }
        fail(name + " is not listed");
    }
}
