/*
 * Tests the share-to-download path under Robolectric against a local YoutubeStandIn server. A
 * shared text starts DownloadLinkService. Its HTTP client is rerouted to that server, and the
 * DownloadingYoutubeService it starts writes the audio into a temporary Music folder and reports
 * through a notification. setUp must run before each test: it builds the two-song catalogue, saves
 * the folder as the Location preference with FirstRun off, and grants write permission. tearDown
 * stops the server. The services work on AsyncTask threads, so the helpers wait: lookUp waits on
 * the serial executor, and notice keeps idling the main looper until a notification says the
 * expected text.
 */
package xyz.raldalix.spotifydownloader;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import youtube.YoutubeStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * TITLE is the catalogue's second entry, so a search for it finds id 1, whose bytes are
     * SONG_TWO.
     */
    private static final String TITLE = "Song Two by Beta";
    /**
     * SONG_ONE is id 0, which downloadIntent uses, so a file that test names after TITLE still
     * holds SONG_ONE's 20000 bytes.
     */
    private static final byte[] SONG_ONE = song(20000, 1);
    private static final byte[] SONG_TWO = song(30000, 2);

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private final Application application = RuntimeEnvironment.getApplication();
    private YoutubeStandIn youtube;
    private File folder;

    @Before
    public void setUp() throws IOException {
        // LinkedHashMap keeps insertion order, and YoutubeStandIn numbers entries by that order:
        // "Song One by Alpha" is id 0 and TITLE is id 1.
        Map<String, byte[]> catalogue = new LinkedHashMap<>();
        catalogue.put("Song One by Alpha", SONG_ONE);
        catalogue.put(TITLE, SONG_TWO);
        youtube = new YoutubeStandIn(catalogue);
        folder = temporaryFolder.newFolder("Music");
        // FirstRun false makes a later launch open the Songs page, and commit writes
        // synchronously, so the app reads these values on its first look.
        PagesTest.preferences().edit().putBoolean("FirstRun", false).putString("Location", folder.getPath()).commit();
        // Write permission is granted here so downloads can save;
        // withoutWritePermissionNothingIsDownloaded revokes it.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        youtube.stop();
    }

    @Test
    public void aSharedSongIsFoundOnYoutubeAndSaved() throws Exception {
        // The text carries the title, the "#np on #SoundCloud" marker and a link, which together
        // are what the app needs to start a lookup.
        String text = "Listen to " + TITLE + " #np on #SoundCloud https://soundcloud.com/beta/song-two";
        // The share activity only hands the text on, so it is already finishing once set up.
        assertTrue(share(text).isFinishing());
        assertEquals("Downloading Song...", ShadowToast.getTextOfLatestToast());
        Intent lookup = shadowOf(application).getNextStartedService();
        assertEquals(text, lookup.getStringExtra("URL"));

        // lookUp runs the lookup service and returns the intent that service started next.
        Intent download = lookUp(lookup);
        assertEquals(DownloadingYoutubeService.class.getName(), download.getComponent().getClassName());
        assertEquals(TITLE, download.getStringExtra("VideoTitle"));
        assertEquals(youtube.audioUrl(1) + "&mime=audio", download.getStringExtra("DownloadLink"));
        assertEquals(folder.getPath(), download.getStringExtra("DownloadLocation"));
        assertEquals(TITLE + ".mp3", download.getStringExtra("FileName"));

        // Start id 7 is used, and the wait ends when that notice reads "Download Complete.".
        Notification done = download(download, "Download Complete.");
        File saved = new File(folder, TITLE + ".mp3");
        assertArrayEquals(SONG_TWO, Files.readAllBytes(saved.toPath()));
        // Tapping the finished notice opens the app's main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        // The Music folder holds only the saved song, so the Songs list has exactly one row.
        RecyclerView songs = PagesTest.launch().findViewById(R.id.MusicLayout);
        assertEquals(1, songs.getAdapter().getItemCount());
    }

    @Test
    public void textsThatAreNotASoundCloudSongStartNoDownload() {
        // This text lacks the #SoundCloud marker.
        share("Listen to " + TITLE + " on another app");
        assertEquals("Failed To Get SoundCloud Link", ShadowToast.getTextOfLatestToast());
        // This text has the marker but no link.
        share(TITLE + " #np on #SoundCloud");
        assertEquals("Unable to Download...", ShadowToast.getTextOfLatestToast());
        // Neither share may start a service.
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void aTextWithoutTheMarkerIsNotLookedUp() throws Exception {
        // "#np" is missing, so the lookup service runs but starts nothing, and lookUp gives null.
        share("Listen to " + TITLE + " on #SoundCloud");
        assertNull(lookUp(shadowOf(application).getNextStartedService()));
    }

    @Test
    public void withoutWritePermissionNothingIsDownloaded() {
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Start id is 7, yet the failure notice is expected under id 1.
        Robolectric.buildService(DownloadingYoutubeService.class, downloadIntent(TITLE + ".mp3")).create().startCommand(0, 7);
        Notification notice = shadowOf(notifications()).getNotification(1);
        assertEquals("Download Failed", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("This app needs write permission to download.", notice.extras.getString(Notification.EXTRA_TEXT));
        // No partial file may be left behind.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void aFileNameLeavingTheFolderFails() throws Exception {
        // "../x.mp3" would resolve to the Music folder's parent, so the check looks there.
        download(downloadIntent("../x.mp3"), "Download Failed.");
        assertFalse(new File(folder.getParentFile(), "x.mp3").exists());
    }

    @Test
    public void aDownloadCutShortOrRefusedFails() throws Exception {
        // With cut set, the server sends half of the whole-file answer and then closes the
        // connection.
        youtube.cut = true;
        download(downloadIntent(TITLE + ".mp3"), "Download Failed.");
        // Clearing id 7's old "Download Failed." notice keeps the second wait from matching it.
        notifications().cancelAll();
        // Id 5 is not in the two-song catalogue, so the server answers 404.
        download(downloadIntent(TITLE + ".mp3").putExtra("DownloadLink", youtube.audioUrl(5)), "Download Failed.");
        // Neither failed download may be handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void aResumedAnswerThatEndsEarlyIsResumedAgain() throws Exception {
        // Stall sends the first 10000 of SONG_ONE's 20000 bytes and hangs. The app then asks for
        // "bytes=10000-", and rangeLimit 6000 makes that answer end at 16000. The app asks for
        // "bytes=16000-", which the server caps at 20000, so exactly two ranges are logged.
        youtube.stall = true;
        youtube.rangeLimit = 6000;
        download(downloadIntent(TITLE + ".mp3"), "Download Complete.");
        assertEquals(Arrays.asList("bytes=10000-", "bytes=16000-"), youtube.ranges);
        assertArrayEquals(SONG_ONE, Files.readAllBytes(new File(folder, TITLE + ".mp3").toPath()));
    }

    @Test
    public void twoDownloadsStartedTogetherEachSaveTheirOwnSong() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are queued rather than run, so both start commands are in before either download
        // begins.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        DownloadingYoutubeService service = Robolectric.buildService(DownloadingYoutubeService.class).create().get();
        service.onStartCommand(downloadIntent("one.mp3"), 0, 7);
        // The second download takes id 1 (SONG_TWO) under start id 8, so the two differ in bytes,
        // file name and notice.
        service.onStartCommand(downloadIntent("two.mp3").putExtra("DownloadLink", youtube.audioUrl(1)), 0, 8);
        for (Runnable task : tasks) {
            // Run on the real pool, the two downloads overlap.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
        notice(7, "Download Complete.");
        notice(8, "Download Complete.");
        assertArrayEquals(SONG_ONE, Files.readAllBytes(new File(folder, "one.mp3").toPath()));
        assertArrayEquals(SONG_TWO, Files.readAllBytes(new File(folder, "two.mp3").toPath()));
    }

    private SpotifyDownloadingActivity share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // This checks that the manifest routes a text/plain SEND to SpotifyDownloadingActivity
        // before that activity is run.
        assertEquals(SpotifyDownloadingActivity.class.getName(), application.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        return Robolectric.buildActivity(SpotifyDownloadingActivity.class, send).setup().get();
    }

    /** Runs DownloadLinkService on the intent, its client pointed at the stand-in; gives the service it starts. */
    private Intent lookUp(Intent lookup) throws InterruptedException {
        // The service is only created here, so the interceptor is in place before startCommand
        // sends any request.
        ServiceController<DownloadLinkService> controller = Robolectric.buildService(DownloadLinkService.class, lookup).create();
        // The interceptor keeps each request's path and query but swaps scheme, host and port, so
        // /results and /get_video_info reach the local server.
        controller.get().client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                return chain.proceed(request.newBuilder().url(request.httpUrl().newBuilder()
                        .scheme("http").host(youtube.host()).port(youtube.port()).build()).build());
            }
        });
        controller.startCommand(0, 1);
        // The lookup runs on AsyncTask's serial executor, so this runs once it has ended.
        final CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ended.countDown();
            }
        });
        // The helper fails if the lookup hasn't ended within 10 seconds. getNextStartedService
        // then gives null when nothing was started.
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        return shadowOf(application).getNextStartedService();
    }

    /**
     * By default the intent downloads id 0 (SONG_ONE) under TITLE into the temporary folder, and
     * the caller picks the file name.
     */
    private Intent downloadIntent(String fileName) {
        return new Intent(application, DownloadingYoutubeService.class).putExtra("VideoTitle", TITLE)
                .putExtra("DownloadLink", youtube.audioUrl(0)).putExtra("DownloadLocation", folder.getPath())
                .putExtra("FileName", fileName);
    }

    /** Runs DownloadingYoutubeService on the intent under start id 7 until its notice says text. */
    private Notification download(Intent download, String text) throws InterruptedException {
        // A fresh service is built for each call, always under start id 7.
        Robolectric.buildService(DownloadingYoutubeService.class, download).create().startCommand(0, 7);
        return notice(7, text);
    }

    /** Runs the main looper until the notice under id says text. */
    private Notification notice(int id, String text) throws InterruptedException {
        // The loop makes at most 200 tries with 50 ms sleeps, about ten seconds, before it fails.
        for (int i = 0; i < 200; i++) {
            // Idling runs the main-thread callbacks the download posts, so their notice updates
            // land before the check.
            shadowOf(Looper.getMainLooper()).idle();
            Notification notice = shadowOf(notifications()).getNotification(id);
            if (notice != null && text.equals(notice.extras.getString(Notification.EXTRA_TEXT))) {
                // The task's onPostExecute may still be on its way: the notice must outlast it.
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idle();
                notice = shadowOf(notifications()).getNotification(id);
                assertEquals(text, notice.extras.getString(Notification.EXTRA_TEXT));
                return notice;
            }
            Thread.sleep(50);
        }
        fail("no notice saying " + text);
        return null;
    }

    private NotificationManager notifications() {
        return (NotificationManager) application.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    /**
     * Byte i is (i*31+seed) mod 256; for seed 1 that gives 1, 32, 63, and so on. Because 31 is
     * odd, the pattern repeats only every 256 bytes, so data copied from a wrong offset such as
     * 10000 (16 mod 256) mismatches. Seeds 1 and 2 also differ at every index.
     */
    private static byte[] song(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 31 + seed);
        }
        return bytes;
    }
}
