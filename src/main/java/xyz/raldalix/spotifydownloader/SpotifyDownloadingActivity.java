/*
 * Receives plain text shared from another app, checks that it looks like a SoundCloud share, and
 * passes it to DownloadLinkService under the "URL" extra. onCreate first asks for storage write
 * permission, then loads an interstitial ad whose listener shows it once loaded and closes the
 * activity after the ad is closed, clicked or fails to load. The shared text is handled in the
 * same onCreate without waiting for the ad or the permission answer.
 */
package xyz.raldalix.spotifydownloader;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import es.dmoral.toasty.Toasty;

public class SpotifyDownloadingActivity extends AppCompatActivity {

    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spotify_downloading);
        // requestPermissions returns at once; the user's answer comes later, after the shared text
        // below has been handled.
        CheckPermissions();
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        Toasty.info(getApplicationContext(), "Finding Download Links...", Toast.LENGTH_LONG, true).show();

        // The ad sets how long this screen lives: every outcome except loading ends in finish().
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                finish();
            }


            @Override
            public void onAdClicked() {
                finish();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                finish();
            }
        });

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only ACTION_SEND with type text/plain is handled; any other launch just shows the toast
        // and waits for the ad outcome.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent);
            }
        }
    }

    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            // Both checks are case-sensitive substring tests on the whole text. "Listen to a song
            // on SoundCloud" passes both, while text holding only a lowercase link fails the
            // first.
            if (sharedText.contains("SoundCloud")) {
                if (sharedText.contains("Listen")){
                    Toasty.success(getApplicationContext(), "Downloading Song...", Toast.LENGTH_LONG, true).show();
                    Intent downloadIntent = new Intent(getApplicationContext(), DownloadLinkService.class);
                    // The whole shared message is passed, not just the link inside it.
                    downloadIntent.putExtra("URL", sharedText);
                    startService(downloadIntent);
                }else{
                    Toasty.error(getApplicationContext(), "Unable to Download...", Toast.LENGTH_LONG, true).show();
                }
                Log.d("here", sharedText);
            }else{
                Toasty.error(getApplicationContext(), "Failed To Get SoundCloud Link", Toast.LENGTH_LONG, true).show();
            }
        }
    }

    private void CheckPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }
}
