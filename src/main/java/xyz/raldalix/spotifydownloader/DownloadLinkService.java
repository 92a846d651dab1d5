/*
 * Turns shared text into a download request. onStartCommand reads the "URL" extra and runs a
 * DownloadSpotifyLink task, whose background thread cuts the song title out of the text and calls
 * DownloadSongName. That method searches YouTube for the title plus "lyrics", takes the first
 * video id on the results page and fetches that video's info. It then picks the first adaptive
 * format that has audioQuality and starts DownloadingYoutubeService with the title, the stream
 * URL, the saved folder and a file name. The service stops itself after the hand-off or when the
 * task catches any failure.
 */
package xyz.raldalix.spotifydownloader;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadLinkService extends Service {

    /**
     * One client serves both requests in DownloadSongName. Its calls are synchronous, so they run
     * from the task's background thread rather than the main thread.
     */
    final OkHttpClient client = new OkHttpClient();

    @Override
    public IBinder onBind(Intent intent) {
        throw null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If there is no "URL" extra this is null, and the task's indexOf throws into its catch,
        // which stops the service.
        String SharedText = intent.getStringExtra("URL");
        DownloadSpotifyLink DownloadSpotifyLink = new DownloadSpotifyLink();
        DownloadSpotifyLink.execute(SharedText);

        return START_NOT_STICKY;
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadSpotifyLink extends AsyncTask<String, Void, Void> {

        protected int TitleStart;
        protected int TitleEnd;
        protected String SongTitle;

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // The title is the text from index 10 up to the character before "#np on
                // #SoundCloud". Without that marker indexOf gives -1, so TitleEnd is -2 and
                // substring throws; the catch then drops the request and stops the service.
                String s = strings[0];
                TitleStart = 10;
                TitleEnd = s.indexOf("#np on #SoundCloud",TitleStart) - 1;
                SongTitle = s.substring(TitleStart,TitleEnd);
                DownloadSongName(SongTitle, SongTitle);
            } catch (Exception e) {
                stopSelf();
            }
            return null;
        }
    }

    void DownloadSongName(String SongName,String VideoTitle) throws Exception {
        Log.d("here","Title: " + VideoTitle);
        // URLEncoder already turns spaces into "+", so the replaceAll finds none left; "My Song"
        // becomes "My+Song+lyrics".
        SongName = URLEncoder.encode(SongName,"UTF-8");
        SongName = SongName.replaceAll(" ","+");
        SongName += "+lyrics";
        String YoutubeVideoURL = "https://www.youtube.com/results?search_query=";
        YoutubeVideoURL += SongName;
        Log.d("here",YoutubeVideoURL);
        Request SearchYoutube = new Request.Builder().url(YoutubeVideoURL).build();
        String YoutubePage = client.newCall(SearchYoutube).execute().body().string();
        // 22 is the length of data-context-item-id=", so VideoIdStart points at the first character
        // of the video id.
        int VideoIdStart = YoutubePage.indexOf("data-context-item-id=\"") + 22;
        // The id runs up to the next double quote after VideoIdStart. If the marker is absent,
        // indexOf gives -1, so VideoIdStart is 21 and the cut starts near the top of the page.
        String YoutubeLink = YoutubePage.substring(VideoIdStart,YoutubePage.indexOf("\"",VideoIdStart));
        Log.d("here",YoutubeLink);
        YoutubeLink = "https://youtube.com/get_video_info?&video_id=" + YoutubeLink + "&el=detailpage&ps=default&eurl=&gl=US&hl=en/get_video_info";
        Request GetYoutubeInfo = new Request.Builder().url(YoutubeLink).build();
        YoutubeLink = URLDecoder.decode(client.newCall(GetYoutubeInfo).execute().body().string(), "UTF-8");
        YoutubeLink = YoutubeLink.replace("\\u0026","&");

        // Takes the text after "adaptiveFormats": (18 characters) up to and including the first
        // "]" after the key, and parses it as a JSON array.
        YoutubeLink = YoutubeLink.substring(YoutubeLink.indexOf("\"adaptiveFormats\":")+18,YoutubeLink.indexOf("]",YoutubeLink.indexOf("\"adaptiveFormats\":"))+1);
        JSONArray jsonArray = new JSONArray(YoutubeLink);
        // The first entry with audioQuality wins. Entries that throw, such as one without a url,
        // are skipped; if none match, YoutubeLink still holds the array text.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject JSONData = jsonArray.getJSONObject(i);
                if (JSONData.has("audioQuality")){
                    YoutubeLink = JSONData.getString("url");
                    break;
                }
            } catch (Exception ignored) {
            }
        }

        Intent intent = new Intent(getBaseContext(), DownloadingYoutubeService.class);
        intent.putExtra("VideoTitle", VideoTitle);
        intent.putExtra("DownloadLink",YoutubeLink);
        // The folder is the "Location" preference written by Settings, with the public Music
        // directory as the default, as in Settings and Songs.
        intent.putExtra("DownloadLocation",PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Location", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()));
        // ".mp3" is added whatever the stream's format; Songs lists files by this extension.
        intent.putExtra("FileName",VideoTitle + ".mp3");
        startService(intent);
        stopForeground(true);
        stopSelf();
    }

}
