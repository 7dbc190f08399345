/*
 * Launcher screen that wires its three buttons to the Twitter, Instagram and settings screens. It
 * also fills the public statics the other screens read: the default SharedPreferences and one
 * interstitial object for each ad network. These statics stay null until onCreate has run, so
 * loadAdmobInterstitial, and any screen that reads preferences, depends on this activity having
 * been created first. Text shared in through ACTION_SEND goes straight to tweetapi as the
 * "sharedurl" extra.
 */
package com.jalroren.downloader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.InterstitialAd;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;

import ads.FacebookIds;

/** The launcher: one entry per screen, and the statics that the screens read. */
public class MainActivity extends AppCompatActivity {
    public static SharedPreferences preferences;
    /** DownloadManager ids of the downloads the screens started. */
    public static ArrayList<Long> downloads = new ArrayList<>();
    /** Screen openings since the last interstitial; one is shown when it reaches adInterval. */
    public static int adCounter = 0;
    public static int adInterval = 3;
    public static com.google.android.gms.ads.InterstitialAd admobInterstitial;
    public static StartAppAd startAppInterstitial;
    public static InterstitialAd facebookInterstitial;

    public static void loadAdmobInterstitial() {
        // Throws NullPointerException if called before onCreate has assigned admobInterstitial.
        admobInterstitial.load();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        startAppInterstitial = new StartAppAd(this);
        facebookInterstitial = new InterstitialAd(this, FacebookIds.placementId);
        open(R.id.twitter, tweetapi.class);
        open(R.id.instagram, instarepost_1.class);
        open(R.id.settings, SettingsActivity.class);

        Intent intent = getIntent();
        // Only a send that carries EXTRA_TEXT is forwarded; any other launch intent just shows the
        // buttons.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_TEXT)) {
            startActivity(new Intent(this, tweetapi.class)
                    .putExtra("sharedurl", intent.getStringExtra(Intent.EXTRA_TEXT)));
        }
    }

    /**
     * The target class is captured, so each button starts its own screen with an explicit intent.
     */
    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
