/*
 * Takes a tweet link from a shared intent or the clipboard, finds the image, video and playlist
 * links behind it, previews the first one and hands all of them to DownloadDialog. startFetch
 * resets the shared lists and starts ExternalParseTask; when that reports no video, a chain of
 * AsyncTasks fetches pages one after another, and each onPostExecute picks the next request from
 * the last response. A chain finishes in processResults, which cleans the lists and shows a
 * preview, or, while the activity is stopped, sets pendingResume so that onResume finishes the
 * job. The two download buttons then open the dialog through showResults.
 */
package com.jalroren.downloader;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import ads.AdmobLoader;
import ads.FacebookIds;
import ads.StartAppIds;

import utils.RegexHelper;
import utils.StringHelper;
import utils.UrlHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Fetch state lives in instance fields that the inner AsyncTasks read and replace.
 * ExternalParseTask writes imageUrls, videoUrls, description and results from its background
 * thread; the other tasks change fields only in onPostExecute, on the main thread.
 */
public class tweetapi extends AppCompatActivity {

    private ImageView imageView;
    private PlayerView playerView;
    CardView ttCard;
    CardView imageDetailCard;
    CardView videoDetailCard;
    Button actionButton;
    private SimpleExoPlayer player;

    /**
     * Body of the most recent response. Each task's onPostExecute overwrites it before parsing,
     * and parseJsonResponse reads whatever TweetConfigFetchTask stored last.
     */
    private String pageHtml = "";
    private String description = "";
    /**
     * Preview image for the tweet. processResults adds it to imageUrls when it is not already
     * there, and startFetch clears it, so an unset value is dropped by the null-and-empty filter.
     */
    private String thumbnailUrl = "";
    String pageUrl;
    private String tweetUrl = "";
    /**
     * Address of the request now in flight or just finished. TweetConfigFetchTask tests it for
     * vine.co to decide how to read its own response, so each caller sets it to that task's
     * address before starting the task.
     */
    private String requestUrl = "";
    /**
     * The single link previewed by startVideoPlayback or showImagePreview; processResults and
     * showResults set it and prefer a video.
     */
    String mediaUrl;

    EditText urlInput;
    TextView exampleView;
    Button downloadButton;
    Button downloadImageButton;
    Button downloadVideoButton;

    ProgressDialog progressDialog;
    /**
     * started is true between onStart and onStop. A task that finishes while it is false sets
     * pendingResume instead of touching the views, and onResume later calls processResults once
     * and clears the flag.
     */
    boolean started = false;
    boolean pendingResume = false;
    /**
     * Set only by TweetConfigFetchTask from the config's vmap_url. When the video page holds no
     * mp4 link, a non-empty value sends VideoPageFetchTask to PlaylistFetchTask instead of
     * MediaListFetchTask.
     */
    String vmapUrl = "";
    String baseUrl;
    /**
     * Several methods assign new lists to these fields rather than clearing them, so a reference
     * kept from before a fetch can point at a list the activity no longer uses.
     */
    ArrayList<String> videoUrls = new ArrayList<>();
    ArrayList<String> imageUrls = new ArrayList<>();
    ArrayList<String> m3u8Urls = new ArrayList<>();
    /**
     * Parsed output of ResultParser. ExternalParseTask copies from it, and with more than one item
     * the last item's lists and description are the ones kept.
     */
    ArrayList<ResultItem> results = new ArrayList<>();
    String videoUrl = "";
    private ArrayList<String> stripJpgSuffixes(ArrayList<String> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).contains("jpg:")) {
                list.set(i, list.get(i).split("jpg:")[0] + "jpg");
            }
        }
        return list;
    }

    /**
     * Called by both download buttons after a fetch has filled the lists. It drops null and empty
     * entries, keeps only links that start with http in any letter case, passes image links
     * through UrlHelper.cleanImageUrl, then opens DownloadDialog with the three lists and the
     * description, or shows a toast when all three lists are empty.
     */
    private void showResults(View view) {
        // removeAll matches every element of this list, so every null and every empty string is
        // removed, not just the first of each.
        String[] removeColl = {null, ""};
        imageUrls.removeAll(Arrays.asList(removeColl));
        videoUrls.removeAll(Arrays.asList(removeColl));
        m3u8Urls.removeAll(Arrays.asList(removeColl));
        if(view.getId() == R.id.download_image){
            ArrayList<String> imgUrl = new ArrayList<>();
            if(imageUrls.size() > 0){
                for (int i = 0; i < imageUrls.size(); i++) {
                    // toLowerCase lets HTTP and Https pass the test as well; relative links and
                    // links with other schemes are dropped here.
                    if(imageUrls.get(i).toLowerCase().startsWith("http")){
                        imgUrl.add(UrlHelper.cleanImageUrl(imageUrls.get(i)));
                    }
                }
            }

            imageUrls = imgUrl;
            ArrayList<String> vidUrl = new ArrayList<>();
            for (int i = 0; i < videoUrls.size(); i++) {
                if(videoUrls.get(i).toLowerCase().startsWith("http")){
                    vidUrl.add(videoUrls.get(i));
                }
            }
            videoUrls = vidUrl;
            ArrayList<String> m3Url = new ArrayList<>();
            for (int i = 0; i < m3u8Urls.size(); i++) {
                if(m3u8Urls.get(i).toLowerCase().startsWith("http")){
                    m3Url.add(m3u8Urls.get(i));
                }

            }
            m3u8Urls = m3Url;
            // The loading dialog may already be closed, hence the isShowing check before dismiss.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(videoUrls.size() > 0 || imageUrls.size() > 0 || m3u8Urls.size() > 0){
                FragmentManager fm = getSupportFragmentManager();
                DownloadDialog dialog = new DownloadDialog();
                Bundle bundle = new Bundle();
                // The dialog reads these keys: imagelist, videolist, m3u8list and desc.
                bundle.putStringArrayList("imagelist", imageUrls);
                bundle.putStringArrayList("videolist", videoUrls);
                bundle.putStringArrayList("m3u8list", m3u8Urls);
                // mediaUrl prefers the first video over the first image, then the first playlist,
                // as in processResults.
                mediaUrl = videoUrls.size() > 0 ? videoUrls.get(0) : imageUrls.size() > 0 ? imageUrls.get(0) : m3u8Urls.get(0);
                // Caps the description at 200 characters, so a 250-character text keeps characters
                // 0 to 199. The field itself is shortened, so later calls see the cut text.
                if(description.length() > 200){
                    description = description.substring(0, 200);
                }
                bundle.putString("desc", description);
                dialog.setArguments(bundle);

                try {
                    // The tag fragment_info is the one onRequestPermissionsResult looks up to
                    // forward permission answers to this dialog.
                    dialog.show(fm, "fragment_info");
                } catch (Exception e) {
                    // When show throws, for example after the activity state has been saved, an
                    // empty transaction is committed with state loss allowed and show is tried
                    // once more; a second failure only shows a toast.
                    try {
                        fm.beginTransaction().commitAllowingStateLoss();
                    } catch (Exception e2) {
                        Toast toast = Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    try {
                        dialog.show(fm, "fragment_info");
                    } catch (Exception e3) {
                        Toast toast = Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }else{
                Toast toast = Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG);
                toast.show();
            }

        }else {
            // Same filtering and dialog steps as the image button branch above, with mediaUrl
            // chosen the same way.
            ArrayList<String> imgUrl = new ArrayList<>();
            if(imageUrls.size() > 0){
                for (int i = 0; i < imageUrls.size(); i++) {
                    if(imageUrls.get(i).toLowerCase().startsWith("http")){
                        imgUrl.add(UrlHelper.cleanImageUrl(imageUrls.get(i)));
                    }
                }
            }

            imageUrls = imgUrl;
            ArrayList<String> vidUrl = new ArrayList<>();
            for (int i = 0; i < videoUrls.size(); i++) {
                if(videoUrls.get(i).toLowerCase().startsWith("http")){
                    vidUrl.add(videoUrls.get(i));
                }
            }
            videoUrls = vidUrl;
            ArrayList<String> m3Url = new ArrayList<>();
            for (int i = 0; i < m3u8Urls.size(); i++) {
                if(m3u8Urls.get(i).toLowerCase().startsWith("http")){
                    m3Url.add(m3u8Urls.get(i));
                }

            }
            m3u8Urls = m3Url;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(videoUrls.size() > 0 || imageUrls.size() > 0 || m3u8Urls.size() > 0){
                FragmentManager fm = getSupportFragmentManager();
                DownloadDialog dialog = new DownloadDialog();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("imagelist", imageUrls);
                bundle.putStringArrayList("videolist", videoUrls);
                bundle.putStringArrayList("m3u8list", m3u8Urls);
                mediaUrl = videoUrls.size() > 0 ? videoUrls.get(0) : imageUrls.size() > 0 ? imageUrls.get(0) : m3u8Urls.get(0);
                if(description.length() > 200){
                    description = description.substring(0, 200);
                }
                bundle.putString("desc", description);
                dialog.setArguments(bundle);

                try {
                    dialog.show(fm, "fragment_info");
                } catch (Exception e) {
                    try {
                        fm.beginTransaction().commitAllowingStateLoss();
                    } catch (Exception e2) {
                        Toast toast = Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    try {
                        dialog.show(fm, "fragment_info");
                    } catch (Exception e3) {
                        Toast toast = Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }else{
                Toast toast = Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG);
                toast.show();
            }

        }
    }

    /**
     * Time of the last accepted fetch tap on the elapsedRealtime clock, which keeps counting
     * through sleep and ignores wall-clock changes.
     */
    private long lastClickTime = 0L;
    /**
     * Sets up the action bar, the ad slot chosen by the ads string resource, the views and the
     * progress dialog, starts a fetch at once when launched with a sharedurl extra, and counts
     * this visit toward the shared interstitial interval.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tweetapi);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_tweetapi));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.tweet)));
        }
        // The ads resource picks one network: 1 for AdmobLoader, 2 for StartApp, 3 for the
        // com.facebook.ads banner. Any other value leaves the unitads container empty.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try{
                // nextInt(2) yields 0 or 1 with equal odds, so about half the visits get a plain
                // banner and half try the native ad.
                int rand = new Random().nextInt(2);
                switch (rand) {
                    case 0:
                        AdmobLoader.loadBanner(this, this.findViewById(R.id.unitads));
                        break;
                    case 1:
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        final int widthPixels = displayMetrics.widthPixels;
                        if(getResources().getString(R.string.admobNative).toLowerCase().equals("on")){
                            // The native ad needs room: if pxToDp of the screen width gives 360,
                            // then 360 minus 70 is 290, at least 280, so the 280 by 150 native ad
                            // loads; at 340 the result is 270 and a banner is loaded instead.
                            if((UrlHelper.pxToDp(widthPixels, this) - 70) >= 280){
                                AdmobLoader.loadNative(this, this.findViewById(R.id.unitads), new com.google.android.gms.ads.AdSize(280,
                                        150));
                            }else{
                                AdmobLoader.loadBanner(this, this.findViewById(R.id.unitads));
                            }
                        }else{
                            AdmobLoader.loadBanner(this, this.findViewById(R.id.unitads));
                        }

                        break;
                    default:
                        break;
                }
            }catch (Exception ignored){
                // A failure anywhere in the random choice or the native path falls back to a plain
                // banner; a failure there too is swallowed.
                try{
                    AdmobLoader.loadBanner(this, this.findViewById(R.id.unitads));
                }catch(Exception e){
                    e.getStackTrace();
                }

            }



        }else if(getResources().getString(R.string.ads).toLowerCase().equals("2")){
            try{
                // The SDK is initialised with the app id before its Banner view is created and
                // added to unitads.
                StartAppSDK.init(this, StartAppIds.appId, true);
                LinearLayout adContainer = this.findViewById(R.id.unitads);
                Banner adView = new Banner(this);
                adContainer.addView(adView);
            }catch (Exception e){
                e.getStackTrace();
            }
        }else if(getResources().getString(R.string.ads).toLowerCase().equals("3")){
            try{
                LinearLayout adContainer = this.findViewById(R.id.unitads);
                // The banner is added to the container first and then asked to load.
                com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this, FacebookIds.placementId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                adContainer.addView(adView);
                adView.loadAd();
            }catch (Exception e){
                e.getStackTrace();
            }
        }




        imageView = findViewById(R.id.player_view_image);
        playerView = findViewById(R.id.player_view_video);

        ttCard = findViewById(R.id.tt);
        imageDetailCard = findViewById(R.id.detail_image);
        videoDetailCard = findViewById(R.id.detail_video);
        downloadImageButton = findViewById(R.id.download_image);
        downloadVideoButton = findViewById(R.id.download_video);
        downloadButton = findViewById(R.id.btndl);
        urlInput = findViewById(R.id.webobo);
        exampleView = findViewById(R.id.example);
        // FROM_HTML_MODE_LEGACY exists only from API 24, Build.VERSION_CODES.N; older versions use
        // the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            exampleView.setText(Html.fromHtml("<b><font>Example:</font></b> https://twitter.com/XXX/status/XXXXXXX", Html.FROM_HTML_MODE_LEGACY));
        }else{
            exampleView.setText(Html.fromHtml("<b><font>Example:</font></b> https://twitter.com/XXX/status/XXXXXXX"));
        }

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot close it by tapping outside or pressing back;
        // processResults, the URL check in startFetch and showResults dismiss it.
        progressDialog.setCancelable(false);

        try{
            // A link shared into the app arrives as the sharedurl extra. Removing the extra after
            // starting keeps onResume, which runs right after onCreate, from starting the same
            // fetch a second time.
            if (getIntent().hasExtra("sharedurl")){
                urlInput.setText(StringHelper.cleanUrl(getIntent().getStringExtra("sharedurl")));
                tweetUrl = urlInput.getText().toString();
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                startFetch();
                getIntent().removeExtra("sharedurl");
            }
        }catch (Exception e){
            e.getStackTrace();
        }

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preventing multiple clicks, using threshold of 2 seconds
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // The link is taken from the clipboard, not from what is typed in urlInput; the
                // cleaned text is written into the field and read back as tweetUrl.
                urlInput.setText(StringHelper.cleanUrl(UrlHelper.getClipboardText(tweetapi.this)));
                tweetUrl = urlInput.getText().toString();
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                startFetch();
            }
        });

        // Both download buttons call showResults, which branches on the id of the clicked view.
        downloadVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResults(v);
            }
        });

        downloadImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResults(v);
            }
        });
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            // adCounter and adInterval are static on MainActivity and shared across screens. If
            // adInterval is 3 and the counter starts at 0, three visits raise it to 3 and the
            // fourth shows the interstitial and resets it to 0; when no ad is ready, a load starts
            // and the counter stays at the interval, so the next visit tries again.
            if (MainActivity.adCounter == MainActivity.adInterval) {
                if (MainActivity.admobInterstitial.isLoaded()) {
                    MainActivity.adCounter = 0;
                    MainActivity.admobInterstitial.show();
                } else {
                    MainActivity.loadAdmobInterstitial();
                }
            } else {
                MainActivity.adCounter++;
            }
        }else if(getResources().getString(R.string.ads).toLowerCase().equals("2")){
            // Same counting as above for the StartApp interstitial, which loads in AUTOMATIC mode
            // when none is ready.
            if (MainActivity.adCounter == MainActivity.adInterval) {
                if (MainActivity.startAppInterstitial.isReady()) {
                    MainActivity.adCounter = 0;
                    MainActivity.startAppInterstitial.showAd();
                } else {
                    MainActivity.startAppInterstitial.loadAd(StartAppAd.AdMode.AUTOMATIC);
                }
            } else {
                MainActivity.adCounter++;
            }
        }else if(getResources().getString(R.string.ads).toLowerCase().equals("3")){
            // Same counting as above for the com.facebook.ads interstitial.
            if (MainActivity.adCounter == MainActivity.adInterval) {
                if (MainActivity.facebookInterstitial.isAdLoaded()) {
                    MainActivity.adCounter = 0;
                    MainActivity.facebookInterstitial.show();
                } else {
                    MainActivity.facebookInterstitial.loadAd();
                }
            } else {
                MainActivity.adCounter++;
            }
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the go item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.twitter_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // go opens the app with package com.twitter.android through UrlHelper.openApp; the home
        // arrow hides the soft keyboard, if any view has focus, and then finishes; any other item
        // goes to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId == R.id.go) {
            UrlHelper.openApp("com.twitter.android", getApplicationContext());
            return true;
        } else if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            finish();
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // DownloadDialog asks through this activity, so the answer is handed on to it.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("fragment_info");
        if (dialog != null) {
            dialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Final step of the fetch chains, called directly while started or later from onResume through
     * pendingResume. It folds thumbnailUrl into imageUrls and applies the same null, empty and
     * http filtering as showResults. It then plays the first video, or else previews the first
     * image, or the first playlist link when only playlists exist, and shows a toast when nothing
     * is left.
     */
    void processResults(){
        // contains keeps the thumbnail from being listed twice when it is also one of the og:image
        // links; an empty thumbnail added here is removed by the next step.
        if (!imageUrls.contains(thumbnailUrl)){
            imageUrls.add(thumbnailUrl);
        }
        String[] removeColl = {null, ""};
        imageUrls.removeAll(Arrays.asList(removeColl));
        videoUrls.removeAll(Arrays.asList(removeColl));
        m3u8Urls.removeAll(Arrays.asList(removeColl));
        ArrayList<String> imgUrl = new ArrayList<>();
        if(imageUrls.size() > 0){
            for (int i = 0; i < imageUrls.size(); i++) {
                if(imageUrls.get(i).toLowerCase().startsWith("http")){
                    imgUrl.add(UrlHelper.cleanImageUrl(imageUrls.get(i)));
                }
            }
        }

        imageUrls = imgUrl;
        ArrayList<String> vidUrl = new ArrayList<>();
        for (int i = 0; i < videoUrls.size(); i++) {
            if(videoUrls.get(i).toLowerCase().startsWith("http")){
                vidUrl.add(videoUrls.get(i));
            }
        }
        videoUrls = vidUrl;
        ArrayList<String> m3Url = new ArrayList<>();
        for (int i = 0; i < m3u8Urls.size(); i++) {
            if(m3u8Urls.get(i).toLowerCase().startsWith("http")){
                m3Url.add(m3u8Urls.get(i));
            }

        }
        m3u8Urls = m3Url;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(videoUrls.size() > 0 || imageUrls.size() > 0 || m3u8Urls.size() > 0){
            if (videoUrls.size() > 0){
                mediaUrl = videoUrls.get(0);
                // An empty input field shows only a toast and no preview; the lists stay filled
                // for the download buttons.
                if(urlInput.getText().toString().equals("")){
                    Toast.makeText(this, "Plz provide A Url", Toast.LENGTH_SHORT)
                            .show();
                }else{
                    // startVideoPlayback shows the progress dialog again, and it is dismissed
                    // right after that call returns, so the dialog does not stay up while the
                    // player buffers.
                    startVideoPlayback();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

            }else{

                // With only playlists found, the first one stands in for the image.
                mediaUrl = imageUrls.size() > 0 ? imageUrls.get(0) : m3u8Urls.get(0);
                if(urlInput.getText().toString().equals("")){
                    Toast.makeText(this, "Plz provide A Url", Toast.LENGTH_SHORT)
                            .show();
                }else{
                    showImagePreview();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

            // The description is cut to 200 characters here as well, before either download button
            // passes it on.
            if(description.length() > 200){
                description = description.substring(0, 200);
            }
        }else{
            Toast toast = Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Second source of results, used when ExternalParseTask reports no video: a GET of the tweet
     * page itself, which starts the TweetPageFetchTask chain. The array holds URL, method and
     * body, the layout each task's doInBackground expects.
     */
    void fetchFromExternal(){
        new TweetPageFetchTask().execute(new String[]{tweetUrl, "get", ""});
    }

    /**
     * Entry point for a new lookup of tweetUrl. Clearing the thumbnail, the description and the
     * three lists first keeps their values from an earlier link out of this one.
     */
    public void startFetch(){
        thumbnailUrl = "";
        description = "";
        imageUrls.clear();
        videoUrls.clear();
        m3u8Urls.clear();

        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        if (UrlHelper.extractMatch(this.tweetUrl, "(http(s)?:\\/\\/[^\\s\"']+)").isEmpty()){
            Toast.makeText(getApplicationContext(), "Please Check your URL if Correct ?.", Toast.LENGTH_LONG).show();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            try {
                if (this.tweetUrl.contains("mobile.twitter.com") || this.tweetUrl.contains("m.twitter.com")) {
                    this.tweetUrl = this.tweetUrl.replace("mobile.twitter.com", "twitter.com").replace("m.twitter.com", "twitter.com");
                }
                this.tweetUrl = UrlHelper.extractMatch(this.tweetUrl, "(http(s)?:\\/\\/[^\\s\"']+)");
                // ExternalParseTask takes no arguments; it reads tweetUrl from the activity.
                new ExternalParseTask().execute(new String[0]);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Fetches the player or embed page at requestUrl and reads its data-config attribute to find
     * the video. onPostExecute picks the next step: the vine path goes to parseJsonResponse, a
     * direct mp4 finishes the chain, and any other case resolves the tweet through UrlResolver and
     * continues with VideoPageFetchTask.
     */
    private class TweetConfigFetchTask extends AsyncTask<String, String, String>{

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            tweetapi.this.pageHtml = result;
            // data-config holds the player settings; extractValue pulls video_url or vmap_url out
            // of that text, and the branches below treat an empty result as a missing key.
            String configData = UrlHelper.extractMatch(tweetapi.this.pageHtml, "data-config=\"(.+?)\"");
            if (tweetapi.this.requestUrl.contains("vine.co")) {
                tweetapi.this.parseJsonResponse();
            } else if (!UrlHelper.extractValue(configData, "video_url").isEmpty()) {
                // A video_url that already points at an mp4 file is the answer itself. Otherwise
                // it is kept as pageUrl, which VideoPageFetchTask uses as the media list address
                // when the resolved page holds no mp4 link.
                if (UrlHelper.extractValue(configData, "video_url").contains(".mp4")) {
                    tweetapi.this.videoUrls.add(UrlHelper.extractValue(configData, "video_url"));
                    if (tweetapi.this.started) {
                        if (tweetapi.loadCount != 5) {
                            tweetapi.loadCount++;
                        }
                        tweetapi.this.processResults();
                        return;
                    }
                    tweetapi.this.pendingResume = true;
                    return;
                }
                tweetapi.this.pageUrl = UrlHelper.extractValue(configData, "video_url");
                // The request goes to the address UrlResolver builds from the tweet link, not to
                // video_url.
                tweetapi.this.requestUrl = UrlResolver.resolve(tweetapi.this.tweetUrl);
                new VideoPageFetchTask().execute(new String[]{tweetapi.this.requestUrl, "get", ""});
            } else if (UrlHelper.extractValue(configData, "vmap_url").isEmpty()) {
                // With neither key present the resolved tweet address is still fetched, and
                // VideoPageFetchTask searches it for mp4 links.
                tweetapi.this.requestUrl = UrlResolver.resolve(tweetapi.this.tweetUrl);
                new VideoPageFetchTask().execute(new String[]{tweetapi.this.requestUrl, "get", ""});
            } else {
                try {
                    tweetapi.this.requestUrl = UrlHelper.extractValue(configData, "vmap_url");
                    if (tweetapi.this.requestUrl.isEmpty()) {
                        if (tweetapi.this.started) {
                            if (tweetapi.loadCount != 5) {
                                tweetapi.loadCount++;
                            }
                            tweetapi.this.processResults();
                            return;
                        }
                        tweetapi.this.pendingResume = true;
                        return;
                    }
                    // vmapUrl is kept so that VideoPageFetchTask can try the playlist when the
                    // resolved page holds no mp4 link.
                    tweetapi.this.vmapUrl = tweetapi.this.requestUrl;
                    tweetapi.this.requestUrl = UrlResolver.resolve(tweetapi.this.tweetUrl);
                    new VideoPageFetchTask().execute(new String[]{tweetapi.this.requestUrl, "get", ""});
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // permitAll lifts StrictMode checks for this worker thread only, since a thread policy
            // applies to the thread that sets it.
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
            StringBuilder response = new StringBuilder("");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                conn.setRequestMethod(params[1].toUpperCase());
                // 5500 ms each for connect and read, so a host that does not answer fails after
                // about 5.5 seconds per stage.
                conn.setReadTimeout(5500);
                conn.setConnectTimeout(5500);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                // setFollowRedirects is static and changes the default for every HttpURLConnection
                // created later in the process, not only this one.
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = conn.getResponseCode();
                // Only one redirect hop is followed by hand, and only for 301, 302 and 303.
                if (responseCode != 200 && (responseCode == 302 || responseCode == 301 || responseCode == 303)) {
                    // The Location header is used as it is; a relative value or a missing header
                    // makes new URL throw MalformedURLException, which is an IOException and lands
                    // in the outer handler.
                    String address = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = (HttpURLConnection) new URL(address).openConnection();
                    conn.setRequestMethod(params[1].toUpperCase());
                    conn.setReadTimeout(5500);
                    conn.setConnectTimeout(5500);
                    // Request headers belong to each connection, so the same settings are applied
                    // again to the redirected one.
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                // writeBytes sends only the low eight bits of each char, so only ASCII bodies go
                // out unchanged. Post responses are joined without line breaks, while get
                // responses keep a newline after each line.
                if (params[1].toLowerCase().equals("post")) {
                    try {
                        conn.setDoOutput(true);
                        DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                        outputStream.writeBytes(params[2]);
                        outputStream.flush();
                        outputStream.close();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            response.append(line);
                        }
                        reader.close();
                    } catch (Exception e) {
                        conn.disconnect();
                        return "";
                    } catch (Throwable th) {
                        conn.disconnect();
                        throw th;
                    }
                } else {
                    try {
                        BufferedReader reader2 = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        // The newline after each line matters to PlaylistFetchTask, whose pattern
                        // ends at a line break.
                        while (true) {
                            String line2 = reader2.readLine();
                            if (line2 == null) {
                                break;
                            }
                            response.append(line2);
                            response.append("\n");
                        }
                        reader2.close();
                    } catch (Exception e2) {
                        conn.disconnect();
                        return "";
                    } catch (Throwable th2) {
                        conn.disconnect();
                        throw th2;
                    }
                }
                conn.disconnect();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            return response.toString();
        }
    }

    /**
     * Reads the vine embed page stored in pageHtml. The thumbnailUrl and videoUrl values are
     * pulled out by pattern, put into a small JSON text and read back. A value whose backslash
     * escapes JSON cannot read throws JSONException, which is printed, and the method still goes
     * on to finish or set pendingResume.
     */
    public void parseJsonResponse() {
        JSONObject dataJsonObj = null;
        try {
            dataJsonObj = new JSONObject("{\"thumbnailUrl\":\"" + UrlHelper.extractMatch(this.pageHtml, "\"thumbnailUrl\":\"([^\"]+)\"") + "\",\"videoUrl\":\"" + UrlHelper.extractMatch(this.pageHtml, "\"videoUrl\":\"([^\"]+)\"") + "\"}");
            this.videoUrl = dataJsonObj.getString("videoUrl");
            // The video link is added only when found, and videoUrl is reset to empty after the
            // add.
            if (!this.videoUrl.isEmpty()) {
                this.videoUrls.add(this.videoUrl);
                this.videoUrl = "";
            }
            this.thumbnailUrl = dataJsonObj.getString("thumbnailUrl");
            this.description = UrlHelper.extractMatch(this.pageHtml, "\"description\":\"([^\"]+)\"");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the activity is not between onStart and onStop, the views are left alone and onResume
        // finishes the work.
        if (this.started) {
        if (loadCount != 5) {
            loadCount++;
        }
            processResults();
        } else {
            this.pendingResume = true;
        }
    }

    /**
     * Static, so one value is shared by every instance of this activity; the finishing paths raise
     * it only while it differs from 5, and it starts at 5.
     */
    static int loadCount = 5;
    /**
     * Fetches the tweet page and reads its Open Graph meta tags. onPostExecute fills description
     * and imageUrls from og:description and og:image, then goes one of three ways: a video card
     * goes to TweetConfigFetchTask with og:video:url, a page without a vine link is searched for
     * photo and animated-video links and finishes, and a vine link goes to TweetConfigFetchTask
     * with an embed address.
     */
    private class TweetPageFetchTask extends AsyncTask<String, String, String>{

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            tweetapi.this.pageHtml = result;
            String cardType = UrlHelper.extractMatch(tweetapi.this.pageHtml, "property=\"og:type\" content=\"([^\"]+)\"");
            String vineCode = UrlHelper.extractMatch(tweetapi.this.pageHtml, "data-expanded-url=\".+?://vine.co/v/([^\"\\?]+)\"");
            tweetapi.this.description = UrlHelper.extractMatch(tweetapi.this.pageHtml, "property=\"og:description\" content=\"([^\"]+)\"");
            // matchAll collects every og:image, so a tweet with several photos lists them all;
            // this replaces any imageUrls that ExternalParseTask set.
            tweetapi.this.imageUrls = RegexHelper.matchAll(tweetapi.this.pageHtml, "property=\"og:image\" content=\"([^\"]+)\"");
            // The videoUrls size check keeps this path out when a video is already known.
            if (cardType.equals("video") && tweetapi.this.videoUrls.size() == 0) {
                tweetapi.this.requestUrl = UrlHelper.extractMatch(tweetapi.this.pageHtml, "property=\"og:video:url\" content=\"([^\"]+)\"");
                if (tweetapi.this.started){
                    tweetapi.this.progressDialog.setMessage("in Progress ...");
                }
                new TweetConfigFetchTask().execute(new String[]{tweetapi.this.requestUrl, "get", ""});
                // thumbnailUrl is set after the next task starts, but that task's onPostExecute
                // runs later on this same main thread, so it already sees this value.
                tweetapi.this.thumbnailUrl = UrlHelper.cleanImageUrl(UrlHelper.extractMatch(tweetapi.this.pageHtml, "property=\"og:image\" content=\"([^\"]+)\""));
            } else if (vineCode.isEmpty() || !tweetapi.this.thumbnailUrl.contains("profile_images")) {
                String imageUrl = UrlHelper.extractMatch(tweetapi.this.pageHtml, "(https://pbs.twimg.com/media/[^\"]+)");
                String vthumbUrl = UrlHelper.extractMatch(tweetapi.this.pageHtml, "(https://pbs.twimg.com/tweet_video_thumb/[^\"']+)");
                if (!vthumbUrl.isEmpty()) {
                    tweetapi.this.videoUrls.add("https://pbs.twimg.com/tweet_video/" + UrlHelper.extractMatch(vthumbUrl, "tweet_video_thumb/(.+?)\\.") + ".mp4");
                    tweetapi.this.thumbnailUrl = vthumbUrl;
                } else if (!imageUrl.isEmpty()) {
                    tweetapi.this.thumbnailUrl = imageUrl;
                }
                if (tweetapi.this.started) {
                    if (tweetapi.loadCount != 5) {
                        tweetapi.loadCount++;
                    }
                    tweetapi.this.processResults();
                    return;
                }
                tweetapi.this.pendingResume = true;
            } else {
                if (tweetapi.this.started){
                    tweetapi.this.progressDialog.setMessage("in Progress ...");
                }
                ArrayList<String> part = new ArrayList<String>();
                part.add("htt");
                part.add("ps:");
                part.add("//");
                part.add("vin");
                part.add("e");
                part.add(".co");
                part.add("/v/");
                part.add("/");
                part.add("em");
                part.add("bed");
                part.add("/");
                part.add("sim");
                part.add("ple");
                tweetapi.this.requestUrl = part.get(0) + part.get(1) + part.get(2) + part.get(3) + part.get(4) + part.get(5) + part.get(6) + vineCode + part.get(7) + part.get(8) + part.get(9) + part.get(10) + part.get(11) + part.get(12);
                new TweetConfigFetchTask().execute(new String[]{tweetapi.this.requestUrl, "get", ""});
            }
        }

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
            StringBuilder response = new StringBuilder("");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                conn.setRequestMethod(params[1].toUpperCase());
                conn.setReadTimeout(5500);
                conn.setConnectTimeout(5500);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = conn.getResponseCode();
                if (responseCode != 200 && (responseCode == 302 || responseCode == 301 || responseCode == 303)) {
                    String address = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = (HttpURLConnection) new URL(address).openConnection();
                    conn.setRequestMethod(params[1].toUpperCase());
                    conn.setReadTimeout(5500);
                    conn.setConnectTimeout(5500);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                if (params[1].toLowerCase().equals("post")) {
                    try {
                        conn.setDoOutput(true);
                        DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                        outputStream.writeBytes(params[2]);
                        outputStream.flush();
                        outputStream.close();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            response.append(line);
                        }
                        reader.close();
                    } catch (Exception e) {
                        conn.disconnect();
                        return "";
                    } catch (Throwable th) {
                        conn.disconnect();
                        throw th;
                    }
                } else {
                    try {
                        BufferedReader reader2 = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while (true) {
                            String line2 = reader2.readLine();
                            if (line2 == null) {
                                break;
                            }
                            response.append(line2);
                            response.append("\n");
                        }
                        reader2.close();
                    } catch (Exception e2) {
                        conn.disconnect();
                        return "";
                    } catch (Throwable th2) {
                        conn.disconnect();
                        throw th2;
                    }
                }
                conn.disconnect();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            return response.toString();
        }
    }

    /**
     * Fetches the address UrlResolver produced and scans it for quoted mp4 links. Without any, it
     * moves on to the vmap playlist when one was seen, or else to the media list at pageUrl.
     */
    private class VideoPageFetchTask extends AsyncTask<String, String, String>{

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            tweetapi.this.pageHtml = result;
            tweetapi.this.videoUrls = RegexHelper.matchAll(tweetapi.this.pageHtml, "\"(http.+?\\.mp4(\\?[^\"]+)?)\"");
            if (tweetapi.this.videoUrls.size() > 0) {
                if (tweetapi.this.started) {
                    if (tweetapi.loadCount != 5) {
                        tweetapi.loadCount++;
                    }
                    tweetapi.this.processResults();
                    return;
                }
                tweetapi.this.pendingResume = true;
            } else if (!tweetapi.this.vmapUrl.isEmpty()) {
                new PlaylistFetchTask().execute(new String[]{tweetapi.this.vmapUrl, "get", ""});
            } else {
                try {
                    // baseUrl is set only on this path. MediaListFetchTask resolves relative
                    // playlist entries against it.
                    tweetapi.this.baseUrl = new URL(tweetapi.this.pageUrl).toString();
                    new MediaListFetchTask().execute(new String[]{tweetapi.this.pageUrl, "get", ""});
                } catch (MalformedURLException e) {
                    // A pageUrl that is not a valid URL ends the chain with whatever the lists
                    // already hold.
                    if (tweetapi.this.started) {
                        if (tweetapi.loadCount != 5) {
                            tweetapi.loadCount++;
                        }
                        tweetapi.this.processResults();
                        return;
                    }
                    tweetapi.this.pendingResume = true;
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
            StringBuilder response = new StringBuilder("");
            // savedeo.com pages are read through Jsoup with a 10-second timeout;
            // ignoreHttpErrors(false) makes an error status throw, which returns an empty string.
            // html() gives the parsed document rendered again, not the raw response bytes.
            if (params[0].contains("savedeo.com")) {
                try {
                    response.append(Jsoup.connect(params[0]).ignoreHttpErrors(false).timeout(10000).get().html());
                } catch (IOException e) {
                    return "";
                }
            } else {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                    conn.setRequestMethod(params[1].toUpperCase());
                    conn.setReadTimeout(5500);
                    conn.setConnectTimeout(5500);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                    int responseCode = conn.getResponseCode();
                    if (responseCode != 200 && (responseCode == 302 || responseCode == 301 || responseCode == 303)) {
                        String address = conn.getHeaderField("Location");
                        conn.disconnect();
                        conn = (HttpURLConnection) new URL(address).openConnection();
                        conn.setRequestMethod(params[1].toUpperCase());
                        conn.setReadTimeout(5500);
                        conn.setConnectTimeout(5500);
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                        conn.setUseCaches(false);
                        conn.setInstanceFollowRedirects(true);
                        HttpURLConnection.setFollowRedirects(true);
                    }
                    if (params[1].toLowerCase().equals("post")) {
                        try {
                            conn.setDoOutput(true);
                            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                            outputStream.writeBytes(params[2]);
                            outputStream.flush();
                            outputStream.close();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            while (true) {
                                String line = reader.readLine();
                                if (line == null) {
                                    break;
                                }
                                response.append(line);
                            }
                            reader.close();
                        } catch (Exception e) {
                            conn.disconnect();
                            return "";
                        } catch (Throwable th) {
                            conn.disconnect();
                            throw th;
                        }
                    } else {
                        try {
                            BufferedReader reader2 = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            while (true) {
                                String line2 = reader2.readLine();
                                if (line2 == null) {
                                    break;
                                }
                                response.append(line2);
                                response.append("\n");
                            }
                            reader2.close();
                        } catch (Exception e2) {
                            conn.disconnect();
                            return "";
                        } catch (Throwable th2) {
                            conn.disconnect();
                            throw th2;
                        }
                    }
                    conn.disconnect();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            return response.toString();
        }

    }

    /**
     * Fetches the vmap document at vmapUrl and takes its first https link as the address for
     * MediaListFetchTask; with no link it ends the chain.
     */
    private class PlaylistFetchTask extends AsyncTask<String, String, String>{

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            tweetapi.this.pageHtml = result;
            // The lazy pattern runs from the first https to the nearest line break, so it depends
            // on the newline that the get branch of doInBackground adds after each line.
            tweetapi.this.videoUrl = UrlHelper.extractMatch(tweetapi.this.pageHtml, "(https.+?\\n)");
            if (!tweetapi.this.videoUrl.isEmpty()) {
                new MediaListFetchTask().execute(new String[]{tweetapi.this.videoUrl, "get", ""});
            } else if (tweetapi.this.started) {
                if (tweetapi.loadCount != 5) {
                    tweetapi.loadCount++;
                }
                tweetapi.this.processResults();
            } else {
                tweetapi.this.pendingResume = true;
            }
        }   

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
            StringBuilder response = new StringBuilder("");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                conn.setRequestMethod(params[1].toUpperCase());
                conn.setReadTimeout(5500);
                conn.setConnectTimeout(5500);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = conn.getResponseCode();
                if (responseCode != 200 && (responseCode == 302 || responseCode == 301 || responseCode == 303)) {
                    String address = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = (HttpURLConnection) new URL(address).openConnection();
                    conn.setRequestMethod(params[1].toUpperCase());
                    conn.setReadTimeout(5500);
                    conn.setConnectTimeout(5500);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                if (params[1].toLowerCase().equals("post")) {
                    try {
                        conn.setDoOutput(true);
                        DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                        outputStream.writeBytes(params[2]);
                        outputStream.flush();
                        outputStream.close();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            response.append(line);
                        }
                        reader.close();
                    } catch (Exception e) {
                        conn.disconnect();
                        return "";
                    } catch (Throwable th) {
                        conn.disconnect();
                        throw th;
                    }
                } else {
                    try {
                        BufferedReader reader2 = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while (true) {
                            String line2 = reader2.readLine();
                            if (line2 == null) {
                                break;
                            }
                            response.append(line2);
                            response.append("\n");
                        }
                        reader2.close();
                    } catch (Exception e2) {
                        conn.disconnect();
                        return "";
                    } catch (Throwable th2) {
                        conn.disconnect();
                        throw th2;
                    }
                }
                conn.disconnect();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            return response.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Reads a playlist, adds each entry that StringHelper.parsePlaylist returns to m3u8Urls, then
     * ends the chain.
     */
    private class MediaListFetchTask extends AsyncTask<String, String, String>{

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            tweetapi.this.pageHtml = result;
            // Absolute entries are kept as they are. Relative ones are resolved against baseUrl,
            // the playlist's own link.
            for (String segment : StringHelper.parsePlaylist(tweetapi.this.pageHtml)) {
                if (segment.startsWith("http")) {
                    tweetapi.this.m3u8Urls.add(segment);
                } else {
                    try {
                        tweetapi.this.m3u8Urls.add(new URL(new URL(tweetapi.this.baseUrl), segment).toString());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (tweetapi.this.started) {
                if (tweetapi.loadCount != 5) {
                    tweetapi.loadCount++;
                }
                tweetapi.this.processResults();
                return;
            }
            tweetapi.this.pendingResume = true;
        }

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
            StringBuilder response = new StringBuilder("");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                conn.setRequestMethod(params[1].toUpperCase());
                conn.setReadTimeout(5500);
                conn.setConnectTimeout(5500);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = conn.getResponseCode();
                if (responseCode != 200 && (responseCode == 302 || responseCode == 301 || responseCode == 303)) {
                    String address = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = (HttpURLConnection) new URL(address).openConnection();
                    conn.setRequestMethod(params[1].toUpperCase());
                    conn.setReadTimeout(5500);
                    conn.setConnectTimeout(5500);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                if (params[1].toLowerCase().equals("post")) {
                    try {
                        conn.setDoOutput(true);
                        DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                        outputStream.writeBytes(params[2]);
                        outputStream.flush();
                        outputStream.close();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            response.append(line);
                        }
                        reader.close();
                    } catch (Exception e) {
                        conn.disconnect();
                        return "";
                    } catch (Throwable th) {
                        conn.disconnect();
                        throw th;
                    }
                } else {
                    try {
                        BufferedReader reader2 = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while (true) {
                            String line2 = reader2.readLine();
                            if (line2 == null) {
                                break;
                            }
                            response.append(line2);
                            response.append("\n");
                        }
                        reader2.close();
                    } catch (Exception e2) {
                        conn.disconnect();
                        return "";
                    } catch (Throwable th2) {
                        conn.disconnect();
                        throw th2;
                    }
                }
                conn.disconnect();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            return response.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * First attempt for each fetch that passes the URL check: ResultParser fetches and parses
     * tweetUrl off the main thread. It reports show when at least one video came back; any other
     * outcome, including an empty reply or a parse error, hands over to fetchFromExternal and the
     * page chain.
     */
    private class ExternalParseTask extends AsyncTask<String, String, String>{

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only the word show, in any letter case, skips the page chain.
            if (result.toLowerCase().equals("show")) {
                if (tweetapi.this.started) {
                    if (tweetapi.loadCount != 5) {
                        tweetapi.loadCount++;
                    }
                    tweetapi.this.processResults();
                    return;
                }
                tweetapi.this.pendingResume = true;
                return;
            }
            tweetapi.this.fetchFromExternal();
        }

        @Override
        protected String doInBackground(String... strings) {
            // An empty reply skips parsing and leads straight to the page chain.
            String output = ResultParser.fetch(tweetapi.this.tweetUrl);
            if (output.isEmpty()) {
                return "";
            }
            try {
                tweetapi.this.results = new ResultParser().parse(output);
                // Each item overwrites the three fields rather than adding to them, so with
                // several items only the last one's images, videos and description remain; with
                // none, the lists cleared by startFetch stay empty.
                for (int i = 0; i < tweetapi.this.results.size(); i++) {
                    tweetapi.this.imageUrls = tweetapi.this.results.get(i).getImages();
                    tweetapi.this.videoUrls = tweetapi.this.results.get(i).getVideos();
                    tweetapi.this.description = tweetapi.this.results.get(i).getDescription();
                }
                // Images alone do not count as success here; the page chain still runs, and
                // TweetPageFetchTask then replaces imageUrls from og:image.
                if (tweetapi.this.videoUrls.size() > 0) {
                    return "show";
                }
                return "";
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * From here on, tasks that finish update the views directly instead of setting pendingResume.
     */
    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // The same sharedurl check as in onCreate; because onCreate removes the extra after
            // use, the first onResume finds nothing there.
            if (getIntent().hasExtra("sharedurl")){
                urlInput.setText(StringHelper.cleanUrl(getIntent().getStringExtra("sharedurl")));
                tweetUrl = urlInput.getText().toString();
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                startFetch();
                getIntent().removeExtra("sharedurl");
            }
        }catch (Exception e){
            e.getStackTrace();
        }
        // Results that arrived while the activity was stopped are shown now; clearing the flag
        // before the call means they are processed only once.
        if (started & pendingResume) {
            pendingResume = false;
            processResults();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops as soon as the activity is paused.
        stopPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With started false, results that arrive from now on wait in pendingResume.
        started = false;
        stopPlayback();
    }


    /**
     * Builds a new ExoPlayer for mediaUrl, shows the video card in place of the image card and
     * starts playing at once. ProgressiveMediaSource plays a single progressive file such as an
     * mp4; processResults passes the first videoUrls entry here.
     */
    private void startVideoPlayback() {
        playerView.setVisibility(View.VISIBLE);
        progressDialog.show();
        // A player left from an earlier fetch is released before the new one starts.
        stopPlayback();
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this)).build();

        playerView.setPlayer(player);

        // The data source sends a User-Agent that Util.getUserAgent builds from the app name.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getResources().getString(R.string.app_name)));
        ProgressiveMediaSource.Factory videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory);
        ProgressiveMediaSource vidSrc = videoSource.createMediaSource(Uri.parse(mediaUrl));
        player.prepare(vidSrc);
        player.setPlayWhenReady(true);
        videoDetailCard.setVisibility(View.VISIBLE);
        imageDetailCard.setVisibility(View.GONE);
        Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_animation_fall_down);
        videoDetailCard.startAnimation(animFadeIn);
        // firstPlay turns false the first time playback reaches STATE_ENDED.
        player.addListener(new Player.EventListener(){
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_ENDED && firstPlay) {
                    firstPlay = false;
                }
            }
        });

    }

    private boolean firstPlay = true;
    /**
     * Pauses, stops and releases the current player if there is one; called before each new player
     * is built and from onPause and onStop.
     */
    private void stopPlayback() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.release();
        }
    }

    /**
     * Shows the image card in place of the video card and loads mediaUrl into imageView with
     * Glide, whose request is tied to this activity's lifecycle. The progress dialog shown here is
     * dismissed by processResults right after this returns.
     */
    private void showImagePreview() {
        progressDialog.show();
        imageDetailCard.setVisibility(View.VISIBLE);
        videoDetailCard.setVisibility(View.GONE);
        Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_animation_fall_down);
        imageDetailCard.startAnimation(animFadeIn);
        Glide.with(this).load(mediaUrl).into(imageView);
    }

}
