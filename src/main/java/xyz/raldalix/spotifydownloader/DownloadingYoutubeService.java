/*
 * Downloads one file per start command into a chosen folder, with progress shown in a
 * notification. onStartCommand stores the extras and start id in the Temp fields, then posts a
 * no-permission notice or starts a DownloadYoutubeLinkTask on the thread pool. The task copies the
 * Temp fields when it is built, so a later command can't change a running download. It streams the
 * body to disk, reconnecting with a Range header when a read times out. onPostExecute then indexes
 * the file and posts a completion notice. The start id is the notification id, so each download
 * gets its own.
 */
package xyz.raldalix.spotifydownloader;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

public class DownloadingYoutubeService extends Service {

    /**
     * Set in onCreate, which runs before any onStartCommand, and shared by every task of this
     * service.
     */
    private NotificationManager NotificationManager;
    /**
     * These pass the extras of the latest start command to the task. Each start command overwrites
     * them, and the task copies them when onStartCommand creates it.
     */
    private String TempVideoTitle;
    private String TempDownloadLink;
    private String TempDownloadLocation;
    private String TempFileName;
    private int TempStartID;


    @Override
    public void onCreate() {
        NotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating NotificationChannel required for android versions above Oreo (26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "default" is the channel every builder in this file names; on API 26 and up
            // the notifications need this channel to exist.
            NotificationChannel DownloadChannel = new NotificationChannel("default","Youtube Downloader", NotificationManager.IMPORTANCE_DEFAULT);
            DownloadChannel.setDescription("Download");
            NotificationManager.createNotificationChannel(DownloadChannel);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadYoutubeLinkTask extends AsyncTask<String, Integer, Void> {

        private String VideoTitle = TempVideoTitle;
        private String DownloadLink = TempDownloadLink;
        private String DownloadLocation = TempDownloadLocation;
        private String FileName = TempFileName;
        /**
         * Used as the notification id, so each task updates, cancels and replaces only its own
         * notification.
         */
        private int StartID = TempStartID;
        private int TotalBytes;
        /**
         * Counts bytes written so far; it is also the offset sent in the Range header when a
         * download resumes.
         */
        private int CurrentByte = 0;
        private long InitialTime;
        private long FinalTime;
        private long SumTime;
        /**
         * SumTime and NumberInSum collect per-read time estimates that are averaged every 500
         * reads.
         */
        private long NumberInSum = 0;
        private int TimeRemaining;
        private InputStream DownloadingStream;
        private NotificationCompat.Builder DownloadNotification;
        private File SavedFile;
        private OutputStream FileStream;
        private int BytesRead;
        /**
         * Each read takes at most 8192 bytes, so one progress update goes out per chunk of up to 8
         * KB.
         */
        private byte[] ReadBuffer = new byte[8192];

        @Override
        protected Void doInBackground(String... strings) {
            DownloadNotification = new NotificationCompat.Builder(getApplicationContext(),"default")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(VideoTitle)
                    .setContentText("Downloading...");
            // A max of 1 with progress 0 shows an empty bar until the first chunk arrives; ongoing
            // keeps the notice from being swiped away mid-download.
            DownloadNotification.setOngoing(true).setAutoCancel(true).setProgress(1,0,false);
            NotificationManager.notify(StartID, DownloadNotification.build());
            try {
                OkHttpClient FileDownloader = new OkHttpClient();
                // With a 500 ms read timeout, a stall quickly becomes a SocketTimeoutException,
                // which the inner catch answers by reconnecting.
                FileDownloader.setReadTimeout(500, TimeUnit.MILLISECONDS);
                Request VideoDownload = new Request.Builder().url(DownloadLink).build();
                Response Download = FileDownloader.newCall(VideoDownload).execute();
                // The length is cast to int. An error answer or an unknown length (-1) fails the
                // download instead of saving an error page or an empty file.
                TotalBytes = (int) Download.body().contentLength();
                if (!Download.isSuccessful() || TotalBytes < 0) {
                    throw new IOException("No file to download: HTTP " + Download.code());
                }
                DownloadingStream = Download.body().byteStream();
                SavedFile = new File(DownloadLocation, FileName);
                // Canonical paths resolve ".." and links, so a FileName such as "../x.mp3" that
                // would land outside DownloadLocation fails before any file is created.
                if (!isInsideFolder(new File(DownloadLocation), SavedFile)) {
                    throw new IOException("Invalid file name: " + FileName);
                }
                FileStream = new FileOutputStream(SavedFile);
                while (true) {
                    try {
                        // When CurrentByte reaches TotalBytes, doInBackground returns normally and
                        // onPostExecute runs.
                        if (CurrentByte < TotalBytes) {
                            InitialTime = System.currentTimeMillis();
                            BytesRead = DownloadingStream.read(ReadBuffer);
                            // A stream that ends before TotalBytes is resumed like a stalled one.
                            if (BytesRead == -1) {
                                throw new SocketTimeoutException("Stream ended early");
                            }
                            FileStream.write(ReadBuffer, 0, BytesRead);
                            CurrentByte += BytesRead;
                            FinalTime = System.currentTimeMillis();
                            publishProgress(CurrentByte, TotalBytes, null);
                            // Seconds left by this read's rate: ms per byte times bytes remaining
                            // times .001. Example: 8192 bytes in 100 ms with 8,192,000 bytes left
                            // gives 100/8192*8192000*.001 = 100 seconds.
                            SumTime += (long) ((float) (FinalTime-InitialTime)/BytesRead*(TotalBytes-CurrentByte)*.001);
                            ++NumberInSum;
                            // Every 500 reads the mean estimate goes out as a third value; the
                            // other updates pass null, so onProgressUpdate keeps the current text.
                            if (NumberInSum == 500) {
                                publishProgress(CurrentByte, TotalBytes, (int) (SumTime/500));
                                SumTime = 0;
                                NumberInSum = 0;
                            }
                        } else {
                            return null;
                        }
                    } catch (SocketTimeoutException e) {
                        // Reconnect and resume from the current byte, waiting a second between failed attempts
                        try {
                            // The old body is closed first. The new request asks for bytes from
                            // CurrentByte on, so writing continues at the same file position.
                            Download.body().close();
                            boolean NoInternet = false;
                            Exception RetryError = null;
                            // Retries until a call returns, with no limit on attempts, sleeping a
                            // second and printing the last error between tries.
                            while (true) {
                                if (NoInternet) {
                                    Thread.sleep(1000);
                                    RetryError.printStackTrace();
                                    NoInternet = false;
                                }
                                try {
                                    Download = FileDownloader.newCall(new Request.Builder().url(DownloadLink).header("Range", "bytes=" + CurrentByte + "-").build()).execute();
                                    DownloadingStream = Download.body().byteStream();
                                    break;
                                } catch (Exception f) {
                                    RetryError = f;
                                    NoInternet = true;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("here", String.valueOf(e.getMessage()));
                // The ongoing progress notice is cancelled, then a failed notice that is not
                // ongoing is posted under the same id.
                NotificationManager.cancel(StartID);
                DownloadNotification = new NotificationCompat.Builder(getApplicationContext(),"default")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(VideoTitle)
                        .setContentText("Download Failed.");
                NotificationManager.notify(StartID, DownloadNotification.build());
                // Cancelled, the task skips onPostExecute, which would report the download complete.
                cancel(false);

                e.printStackTrace();
                return null;

            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // setProgress takes the maximum first, so the total goes before the bytes so far.
            DownloadNotification.setProgress(values[1],values[0],false);
            if (values[2] != null) {
                // Seconds are shown in the largest whole unit, rounded down: 7300 gives "2 hours
                // left", 125 gives "2 mins left", 45 gives "45 sec left". Exactly 3600 shows "60
                // mins left", and exactly 60 shows "60 sec left".
                if (values[2] > 3600) {
                    TimeRemaining = values[2]/3600;
                    if (TimeRemaining == 1) {
                        DownloadNotification.setContentText("1 hour left");
                    } else {
                        DownloadNotification.setContentText(TimeRemaining + " hours left");
                    }
                } else if (values[2] > 60) {
                    TimeRemaining = values[2]/60;
                    if (TimeRemaining == 1) {
                        DownloadNotification.setContentText("1 min left");
                    } else {
                        DownloadNotification.setContentText(TimeRemaining + " mins left");
                    }
                } else {
                    TimeRemaining = values[2];
                    DownloadNotification.setContentText(TimeRemaining + " sec left");
                }
            }
            NotificationManager.notify(StartID, DownloadNotification.build());
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Closing the stream first flushes the file before the scanner reads it. The MIME
                // type comes from the last three characters of FileName, "mp3" for names built by
                // DownloadLinkService.
                FileStream.close();
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{SavedFile.getAbsolutePath()}, new String[]{MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileName.substring(FileName.length()-3))}, null);
                NotificationManager.cancel(StartID);
                DownloadNotification = new NotificationCompat.Builder(getApplicationContext(),"default")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(VideoTitle)
                        .setContentText("Download Complete.");
                DownloadNotification.setAutoCancel(true);
                // Tapping the completion notice opens MainActivity.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(),MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                DownloadNotification.setContentIntent(pendingIntent);
                NotificationManager.notify(StartID, DownloadNotification.build());
            } catch (Exception ignored) {}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TempVideoTitle = intent.getStringExtra("VideoTitle");
        TempDownloadLink = intent.getStringExtra("DownloadLink");
        TempDownloadLocation = intent.getStringExtra("DownloadLocation");
        TempFileName = intent.getStringExtra("FileName");
        TempStartID = startId;
        // Without storage write permission no task starts. The notice uses id 1, not the start id,
        // so repeated refusals replace one another.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            NotificationCompat.Builder NoPermissionNotification = new NotificationCompat.Builder(getApplicationContext(), "default")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText("This app needs write permission to download.")
                    .setContentTitle("Download Failed");
            NotificationManager.notify(1, NoPermissionNotification.build());
        } else {
            DownloadYoutubeLinkTask DownloadYoutubeLinkTask = new DownloadYoutubeLinkTask();
            DownloadYoutubeLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Adds a trailing separator to the base before the prefix test, so a sibling folder such as
     * "Music2" is not taken as inside "Music".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
}
