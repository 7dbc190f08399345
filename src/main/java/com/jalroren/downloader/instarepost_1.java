/*
 * Lets the user paste or share an Instagram post link, fetches the post page, and pulls the media,
 * caption and optionally the poster's name out of its Open Graph tags and embedded JSON. It then
 * shows a preview with save, repost and copy-caption actions. A link from the clipboard, the paste
 * button or the keyboard's action key goes through fetchPage to PageFetcher, which fills the
 * shared fields videoUrl, imageUrl, caption, username and profileUrl before displayResult wires
 * the buttons. Save and repost first pass a storage permission request, then call download, which
 * either hands off to DownloadStarter or runs one of two AsyncTasks that write the file and, for
 * images, stamp the captured username strip onto it. Results that arrive while the activity is
 * stopped are parked in pending flags and replayed in onResume.
 */
package com.jalroren.downloader;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdSize;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import org.apache.commons.text.StringEscapeUtils;

import utils.DownloadStarter;
import utils.PermissionRequester;
import utils.StringHelper;
import utils.UrlHelper;
import ads.AdmobLoader;
import ads.FacebookIds;
import ads.StartAppIds;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * The static isInForeground flag is flipped by onStart and onStop, and the background callbacks
 * check it before touching the screen or launching another activity.
 */
public class instarepost_1 extends AppCompatActivity {
    /**
     * tempFile is the target for a repost download and is shared to Instagram afterwards.
     * savedFile is the target when a stored download runs in-app to add the username overlay. Each
     * is assigned in download just before its task starts.
     */
    File tempFile, savedFile;
    ProgressDialog progressDialog;
    ImageView imageShow, playerIcon, userProfileImage, guideImage;
    Button saveButton, repostButton, copyCaptionButton, pasteButton;
    EditText urlEditText;
    TextView captionTextView, userNameTextView;
    LinearLayout frameLayout, screenFrame;
    CardView cardviewtextview;
    ClipboardManager clipboardManager;
    /**
     * urlInput carries the cleaned link into fetchPage. videoUrl, imageUrl and caption are reset
     * there and then filled by PageFetcher. pageHtml keeps the last fetched page body.
     */
    String urlInput = "", caption, videoUrl, imageUrl, pageHtml;
    PermissionRequester permissionRequest;
    /**
     * Stays false until the first onResume, which follows onCreate and must not repeat the
     * clipboard fetch that onCreate already started.
     */
    boolean resumed = false;
    /**
     * Passed to each PermissionRequester and compared in onRequestPermissionsResult to pick out
     * this activity's own request.
     */
    final int PERMISSION_REQUEST_CODE = 1988;
    /**
     * Elapsed-realtime stamp of the last accepted paste click, used for the two-second debounce.
     */
    long lastClickTime = 0;
    Uri mediaUri;
    /**
     * Static, so shared by every instance of this activity. pendingDisplay marks a fetched page
     * whose result is waiting for the activity to return to the foreground.
     */
    static boolean isInForeground, pendingDisplay;
    /**
     * Set by the downloaders' onPostExecute when they finish while the activity is stopped;
     * onResume clears whichever one it acts on.
     */
    boolean pendingShare = false, pendingSaveNotice = false;
    /**
     * Filled only when the username preference is on. Otherwise both stay empty strings, so
     * displayResult can test profileUrl without a null check.
     */
    String username = "", profileUrl = "";

    /**
     * Returns the view's drawing cache as the overlay strip; that bitmap belongs to the view's
     * cache, not to the caller.
     */
    public Bitmap captureView(View view) {
        // Turning the cache off first drops any earlier snapshot. Enabling it again makes
        // getDrawingCache render the view as it looks now, with the current username and profile
        // picture.
        view.setDrawingCacheEnabled(false);
        view.setDrawingCacheEnabled(true);
        return view.getDrawingCache();
    }

    /**
     * Draws overlay onto photo, left-aligned at the bottom edge, and overwrites file with the
     * result as JPEG. photo must be mutable for the Canvas; a null photo returns without touching
     * the file, which then keeps the downloaded bytes.
     */
    public void overlayAndSaveJpeg(Bitmap overlay, Bitmap photo, File file) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (photo == null)
            return;
        // A Canvas wrapped around photo writes into photo's own pixels, which is why callers
        // decode it with inMutable set.
        Canvas canvas = new Canvas(photo);
        // The overlay's top edge is placed at photo height minus overlay height. For a
        // 1080-pixel-high photo and a 120-pixel strip that is y = 960, so the strip's bottom meets
        // the photo's bottom.
        canvas.drawBitmap(overlay, 0, (canvas.getHeight() - overlay.getHeight()), null);
        // Quality 40 on the 0 to 100 JPEG scale; the whole encoded image is held in memory before
        // it is written.
        photo.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        try {
            // createNewFile does nothing when the file already exists, and the FileOutputStream
            // below truncates it. The downloaded bytes are therefore replaced, not appended to.
            file.createNewFile();
            FileOutputStream fo = new FileOutputStream(file);
            fo.write(baos.toByteArray());
            fo.close();
        } catch (Exception e) {
            // A write failure is only logged and is not passed back to the caller.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instarepost_1);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_instarepost));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.insta)));
        }
        // The ads resource string picks the network: "1" for AdMob, "2" for StartApp, "3" for
        // Facebook. Any other value adds no banner.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            Random r = new Random();
            try {
                // nextInt(2) yields 0 or 1 with equal odds. AdMob users get a plain banner on
                // about half of launches and a chance at the native ad on the rest.
                int rnd = r.nextInt(2);
                if (rnd == 0) {
                    AdmobLoader.loadBanner(this, findViewById(R.id.unitads));
                } else if (rnd == 1) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int adWidth = displayMetrics.widthPixels;
                    // The native ad needs the "on" switch and at least 280 dp left after
                    // subtracting 70 dp from the screen width. A 360 dp screen gives 290 and
                    // qualifies; a 320 dp screen gives 250 and falls back to the banner.
                    if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")
                            && (UrlHelper.pxToDp(adWidth, this) - 70) >= 280) {
                        AdmobLoader.loadNative(this, findViewById(R.id.unitads), new AdSize(280, 150));
                    } else {
                        AdmobLoader.loadBanner(this, findViewById(R.id.unitads));
                    }
                }
            } catch (Exception e) {
                // If the randomly chosen path throws, a plain banner is tried once more, and a
                // second failure is ignored.
                try {
                    AdmobLoader.loadBanner(this, findViewById(R.id.unitads));
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                // The StartApp SDK is initialised with the app id before the Banner view is
                // created and added to the ad container.
                StartAppSDK.init(this, StartAppIds.appId, true);
                LinearLayout nativeAdLayout = findViewById(R.id.unitads);
                Banner adView = new Banner(this);
                nativeAdLayout.addView(adView);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout nativeAdLayout = findViewById(R.id.unitads);
                com.facebook.ads.AdView nativeAd = new com.facebook.ads.AdView(this, FacebookIds.placementId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                nativeAdLayout.addView(nativeAd);
                nativeAd.loadAd();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        guideImage = findViewById(R.id.guide);
        imageShow = findViewById(R.id.imageshow);
        playerIcon = findViewById(R.id.playericon);
        userProfileImage = findViewById(R.id.userprofilei);
        saveButton = findViewById(R.id.save);
        repostButton = findViewById(R.id.repost);
        copyCaptionButton = findViewById(R.id.copycaption);
        pasteButton = findViewById(R.id.paste);
        urlEditText = findViewById(R.id.edittext);
        captionTextView = findViewById(R.id.textview);
        userNameTextView = findViewById(R.id.userprofilen);
        cardviewtextview = findViewById(R.id.cardviewtextview);
        frameLayout = findViewById(R.id.framelayout);
        screenFrame = findViewById(R.id.screenframe);

        // The user cannot dismiss the dialog. It is closed in code: by fetchPage on an empty link,
        // by displayResult, or by a downloader's onPostExecute.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // On launch, any clipboard text starts a fetch. Text without instagram.com becomes an
        // empty urlInput, which fetchPage answers by closing the dialog and showing a toast.
        if (!UrlHelper.getClipboardText(this).isEmpty()) {
            progressDialog.setMessage("Loading ...");
            progressDialog.show();
            urlInput = StringHelper.cleanUrl((UrlHelper.getClipboardText(this).contains("instagram.com")) ? UrlHelper.getClipboardText(this) : "");
            fetchPage();
        }

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks within two seconds of the last accepted one are dropped, so a double tap
                // cannot start two overlapping page fetches.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // The clipboard is used only when the box is empty, so a link typed by hand takes
                // precedence. Clipboard text without instagram.com leaves the box empty and leads
                // to the "copy share post" toast.
                if (urlEditText.getText().toString().isEmpty()) {
                    urlEditText.setText((UrlHelper.getClipboardText(instarepost_1.this).contains("instagram.com")) ? UrlHelper.getClipboardText(instarepost_1.this) : "");
                }

                if (!urlEditText.getText().toString().isEmpty()) {
                    // A link that cleanUrl reduces to an empty string is refused here, before any
                    // dialog or network work.
                    if (!StringHelper.cleanUrl((urlEditText.getText().toString())).isEmpty()) {
                        progressDialog.setMessage("Loading ...");
                        progressDialog.show();

                        urlInput = StringHelper.cleanUrl(urlEditText.getText().toString());
                        fetchPage();
                    } else {
                        Toast.makeText(instarepost_1.this, "Incorrect URL. please try to type Correct URL", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Sorry, try to copy share post from instagram and back.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The keyboard's action key runs the same validation and fetch as the paste button, but
        // without the debounce or the clipboard fallback. An empty box is ignored without a
        // message.
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!v.getText().toString().isEmpty()) {
                    if (!StringHelper.cleanUrl((v.getText().toString())).isEmpty()) {
                        progressDialog.setMessage("Loading ...");
                        progressDialog.show();

                        urlInput = StringHelper.cleanUrl(v.getText().toString());
                        fetchPage();
                    } else {
                        Toast.makeText(instarepost_1.this, "Incorrect URL. please try to type Correct URL", Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's own handling of
                // it still runs.
                return false;
            }
        });
    }

    /**
     * Downloads a stored post into savedFile in-app, not through DownloadStarter, so it can stamp
     * the username strip on images. download starts it only when the username preference is on.
     */
    private class SaveFileDownloader extends AsyncTask<String, String, String> {
        Bitmap layer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Loading...");
            // The username strip is captured here, on the UI thread, and drawn in the background.
            layer = captureView(screenFrame);
        }

        @Override
        protected String doInBackground(String... urls) {
            // Permitting everything in this thread's policy keeps StrictMode from flagging the
            // network and disk work done here.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                InputStream input = new BufferedInputStream(url.openStream());
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                connection.connect();
                // The content length is used only for the percentage shown in the dialog.
                int lengthOfFile = connection.getContentLength();
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // The whole body is buffered in memory and written to disk in one go after the
                // loop. A cancelled task stops reading and writes whatever arrived so far.
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        break;
                    }
                    total += count;
                    // Percent of bytes received so far: 512 of 2048 bytes gives 25.0, which is
                    // cast to 25 and shown as "Loading ... 25%".
                    publishProgress("" + (int) ((double) total / lengthOfFile * 100.0));
                    output.write(data, 0, count);
                }

                output.close();
                input.close();
                byte[] outputByte = output.toByteArray();
                FileOutputStream fos = new FileOutputStream(savedFile);
                fos.write(outputByte);
                fos.close();

                // Only image files, judged by the path, get the overlay; videos are kept exactly
                // as downloaded.
                if (UrlHelper.isImage(savedFile.getPath())) {
                    if (MainActivity.preferences.getBoolean(getResources().getString(R.string.pref_usernamesaved), false)) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // Mutable decoding is required because overlayAndSaveJpeg draws straight
                        // onto this bitmap. If the file cannot be decoded, the bitmap is null and
                        // the file stays as downloaded.
                        options.inMutable = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(savedFile.getAbsolutePath(), options);
                        overlayAndSaveJpeg(layer, bitmap, savedFile);
                    }
                }
            } catch (IOException e) {
                // An I/O failure returns an empty result. onPostExecute then only closes the
                // dialog and shows no message.
                return "";
            }
            return "done";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setMessage("Loading ... " + progress[0] + "%");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // A successful save shows its toast right away when the activity is visible. Otherwise
            // the toast is deferred through pendingSaveNotice to the next onResume.
            if (result.equals("done")) {
                if (instarepost_1.isInForeground) {
                    try {
                        Toast.makeText(getApplicationContext(), "Saved successful.", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Something going wrong.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    pendingSaveNotice = true;
                }
            }
        }
    }

    /**
     * Runs the same download and overlay steps as SaveFileDownloader, but into tempFile. Its
     * "tempfile@" name marks it for deletion at the next download, and on success the file goes to
     * shareToInstagram.
     */
    private class TempFileDownloader extends AsyncTask<String, String, String> {
        Bitmap layer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Loading...");
            // The username strip is captured here, on the UI thread, and drawn in the background.
            layer = captureView(screenFrame);
        }

        @Override
        protected String doInBackground(String... urls) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                InputStream input = new BufferedInputStream(url.openStream());
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                connection.connect();
                int lengthOfFile = connection.getContentLength();
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        break;
                    }
                    total += count;
                    publishProgress("" + (int) ((double) total / lengthOfFile * 100.0));
                    output.write(data, 0, count);
                }

                output.close();
                input.close();
                byte[] outputByte = output.toByteArray();
                FileOutputStream fos = new FileOutputStream(tempFile);
                fos.write(outputByte);
                fos.close();

                // The overlay is drawn before the share, so a reposted image carries the username
                // strip when the preference is on.
                if (UrlHelper.isImage(tempFile.getPath())) {
                    if (MainActivity.preferences.getBoolean(getResources().getString(R.string.pref_usernamesaved), false)) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
                        overlayAndSaveJpeg(layer, bitmap, tempFile);
                    }

                }
            } catch (IOException e) {
                return "";
            }
            return "done";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setMessage("Loading ... " + progress[0] + "%");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // When the activity is stopped, the share is not launched from the background;
            // pendingShare makes onResume launch it later.
            if (result.equals("done")) {
                if (instarepost_1.isInForeground) {
                    try {
                        shareToInstagram(Uri.fromFile(tempFile));
                    } catch (Exception e) {
                        // shareToInstagram targets the Instagram package, so a missing app
                        // surfaces here as an exception from startActivity.
                        Toast.makeText(getApplicationContext(), "please make sure you have instagram in your phone.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    pendingShare = true;
                }
            }
        }
    }

    /**
     * Fetches a page body as a string. The params are the URL, the HTTP method name and, for POST,
     * the request body. Failures give an empty string, not an exception.
     */
    private class PageFetcher extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            StringBuilder result = new StringBuilder("");
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod(params[1].toUpperCase());
                urlConnection.setReadTimeout(5500);
                urlConnection.setConnectTimeout(5500);
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                urlConnection.setUseCaches(false);
                urlConnection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                // getResponseCode sends the request and waits for the status line before anything
                // is read.
                int status = urlConnection.getResponseCode();
                boolean redirect = false;

                // Only 301, 302 and 303 count as redirects. For other 4xx and 5xx statuses
                // getInputStream throws below, which yields an empty result.
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
                // One redirect hop is followed by hand, copying the method, timeouts and headers
                // onto a fresh connection. This covers a redirect that automatic following leaves
                // alone, such as one between http and https. Later redirects on the new connection
                // are left to automatic following.
                if (redirect) {
                    String newUrl = urlConnection.getHeaderField("Location");
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                    httpURLConnection.setRequestMethod(params[1].toUpperCase());
                    httpURLConnection.setReadTimeout(5500);
                    httpURLConnection.setConnectTimeout(5500);
                    httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                    urlConnection.disconnect();
                    urlConnection = httpURLConnection;
                }

                // GET joins lines with "\n", so the page keeps its line breaks; POST joins them
                // with nothing.
                if (params[1].toLowerCase().equals("post")) {
                    try {
                        urlConnection.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                        wr.writeBytes(params[2]);
                        wr.flush();
                        wr.close();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        while ((line = rd.readLine()) != null) {
                            result.append(line);
                        }
                        rd.close();
                    } catch (Exception ex) {
                        return "";
                    } finally {
                        urlConnection.disconnect();
                    }
                } else {
                    try {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null) {
                            result.append(line);
                            result.append("\n");
                        }
                        in.close();
                    } catch (Exception ex) {
                        return "";
                    } finally {
                        urlConnection.disconnect();
                    }
                }
            } catch (IOException e) {
                // An IOException while opening or configuring the connection is logged, and the
                // result, still empty at that point, is returned.
                e.printStackTrace();
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // videoUrl stays empty when the page has no og:video tag, and that emptiness later
            // decides between video and image everywhere.
            pageHtml = result;
            videoUrl = "";
            imageUrl = "";
            videoUrl = UrlHelper.extractMatch(pageHtml, "property=\"og:video\" content=\"([^\"]+)\"");
            imageUrl = UrlHelper.extractMatch(pageHtml, "property=\"og:image\" content=\"([^\"]+)\"");

            if (MainActivity.preferences.getBoolean(getResources().getString(R.string.pref_usernamesaved), false)) {
                try {
                    // The username is the text inside the first pair of parentheses in the
                    // og:description content.
                    username = UrlHelper.extractMatch(pageHtml, "property=\"og:description\" content=\".+?\\(([^\"]+)\\).+?\"");
                    if (username.length() < 1) {
                        username = "";
                    }
                    // The profile picture URL is the quoted string right before the matching
                    // "username" key, matched using the name without its first character. An empty
                    // name makes substring throw, and the catch resets both fields to empty.
                    profileUrl = UrlHelper.extractMatch(pageHtml, "\"([^\"]+)\", \"username\": \"" + username.substring(1) + "\"");
                } catch (Exception e) {
                    username = "";
                    profileUrl = "";
                }
            }

            caption = StringEscapeUtils.unescapeJava(UrlHelper.extractMatch(pageHtml, "\"text\": \"([^\"]+)\""));

            // Spaces are stripped before the emptiness test, so a match made only of spaces also
            // hides the play icon.
            if (videoUrl.replaceAll(" ", "").isEmpty()) {
                playerIcon.setVisibility(View.GONE);
            } else {
                playerIcon.setVisibility(View.VISIBLE);
            }
            if (isInForeground) {
                if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
                    // Each foreground fetch counts towards the interstitial. With adInterval 3,
                    // the counter goes from 0 to 3 over three fetches, and the fourth fetch shows
                    // the ad and resets the counter to 0. If the ad is not loaded yet, a load is
                    // requested and the counter stays at the interval, so the next fetch tries
                    // again.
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
                } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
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
                } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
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
                // When the activity is stopped, nothing is shown and no ad is counted. onResume
                // calls displayResult once the activity is back.
                displayResult();
            } else {
                pendingDisplay = true;
            }
        }
    }

    /**
     * downloadType "stored" keeps the file in the save folder, and "temporary" writes a tempfile@
     * copy for reposting. The stored check uses contains, while temporary needs an exact match.
     * Any other value does nothing beyond clearing temp files.
     */
    void download(String url, String downloadType) {
        try {
            // Old repost copies are deleted before every download, stored or temporary, so earlier
            // temporary files do not pile up.
            deleteTempFiles(getSaveDirectory());
        } catch (Exception e) {
            e.getStackTrace();
        }
        mediaUri = Uri.parse(url);
        if (downloadType.contains("stored")) {
            String fileName = UrlHelper.newFileName() + StringHelper.getFileName(url);
            String fileDir = getSaveDirectory() + File.separator + fileName;
            // With the username preference on, the in-app downloader is used so the strip can be
            // drawn. Otherwise DownloadStarter is started and its result is kept in
            // MainActivity.downloads, with its notification shown unless that preference is off.
            if (MainActivity.preferences.getBoolean(getResources().getString(R.string.pref_usernamesaved), false)) {
                savedFile = new File(fileDir);
                new SaveFileDownloader().execute(url);
            } else {
                boolean notificationVisible = MainActivity.preferences.getBoolean(getResources().getString(R.string.pref_notificationdownloader), true);
                MainActivity.downloads.add(DownloadStarter.start(this, url, fileDir, notificationVisible));
            }
            // The toast appears as soon as the download is started, before any bytes arrive.
            Toast.makeText(this, "Download started ...", Toast.LENGTH_LONG).show();
        } else if (downloadType.equals("temporary")) {
            // The "tempfile@" prefix is what deleteTempFiles matches on.
            String fileName = "tempfile@" + UrlHelper.newFileName() + StringHelper.getFileName(url);
            String fileDir = getSaveDirectory() + File.separator + fileName;
            tempFile = new File(fileDir);
            new TempFileDownloader().execute(url);
        }
    }

    void fetchPage() {
        videoUrl = "";
        imageUrl = "";
        caption = "";
        // Hides the keyboard so it does not cover the preview once it appears.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (!urlInput.isEmpty()) {
            urlEditText.setText(urlInput);
            urlInput = UrlHelper.extractMatch(urlInput, "(http(s)?:\\/\\/[^\\s\"']+)");
            new PageFetcher().execute(urlInput, "get", "");
        } else {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            Toast.makeText(this, "PLease Check URL is Correct.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a send intent aimed only at the Instagram app, with the MIME type chosen from the
     * file's extension. A file that is neither video nor image returns without launching anything.
     */
    void shareToInstagram(Uri mediaUri) {
        Intent share = new Intent(Intent.ACTION_SEND, Uri.parse(String.valueOf(mediaUri)));
        File media = new File(mediaUri.getPath());
        Uri mediaFileUri = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", media);
        } else {
            mediaFileUri = Uri.fromFile(media);
        }

        if (UrlHelper.isVideo(mediaUri.getPath())) {
            share.setDataAndType(mediaFileUri, "video/*");
            share.putExtra(Intent.EXTRA_STREAM, mediaFileUri);
            share.setPackage("com.instagram.android");
            // The read grant lets Instagram open the content URI; NEW_TASK starts it as its own
            // task.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else if (UrlHelper.isImage(mediaUri.getPath())) {
            share.setDataAndType(mediaFileUri, "image/*");
            share.putExtra(Intent.EXTRA_STREAM, mediaFileUri);
            share.setPackage("com.instagram.android");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            return;
        }
        // Because of setPackage, this throws ActivityNotFoundException when Instagram is not
        // installed; both callers catch it and show a toast.
        startActivity(share);
    }

    /**
     * Removes only regular files directly inside dir whose names start with "tempfile@";
     * subfolders are not searched. A missing or unreadable folder gives a null listing, which is
     * skipped.
     */
    void deleteTempFiles(String dir) {
        File folder = new File(dir);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    if (file.getName().startsWith("tempfile@")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * The first call with no saved folder builds one under external storage and stores it in the
     * preference, so later calls take the first branch. mkdir creates only the last folder level,
     * and its result is not checked.
     */
    String getSaveDirectory() {
        String fileDir;
        if (!MainActivity.preferences.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            fileDir = MainActivity.preferences.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
            if (!new File(fileDir).exists()) {
                new File(fileDir).mkdir();
            }
        } else {
            fileDir = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername);
            if (!new File(fileDir).exists()) {
                new File(fileDir).mkdir();
            }
            SharedPreferences.Editor editor = MainActivity.preferences.edit();
            editor.putString(getResources().getString(R.string.pref_dir), fileDir);
            editor.apply();
        }
        return fileDir;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.instagram_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Opens the Instagram app so the user can copy a post's share link there.
            case R.id.go:
                UrlHelper.openApp("com.instagram.android", getApplicationContext());
                return true;
            // The home arrow hides the keyboard before finishing, so it does not stay on screen
            // over the previous activity.
            case android.R.id.home:
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void displayResult() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        // Clearing the clipboard after each result stops onResume from fetching the same link
        // again when the user returns, for example after sharing to Instagram. Both branches set
        // it empty; the HONEYCOMB check only picks the clipboard class for the platform level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", "");
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText("");
        }
        // When neither og:video nor og:image was found, including an empty page after a failed
        // fetch, a toast is shown and the guide image stays in place.
        if (videoUrl.isEmpty() && imageUrl.isEmpty()) {
            Toast.makeText(getApplicationContext(), "please try again!", Toast.LENGTH_LONG).show();
        } else {
            guideImage.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
            // The preview always loads imageUrl, also for video posts.
            Picasso.get().load(imageUrl).into(imageShow);
            cardviewtextview.setVisibility(View.VISIBLE);
            captionTextView.setText(caption);
            if (MainActivity.preferences.getBoolean(getResources().getString(R.string.pref_usernamesaved), false)) {
                if (profileUrl.startsWith("http")) {
                    try {
                        Picasso.get().load(profileUrl).into(userProfileImage);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                userNameTextView.setText(username);
            } else {
                // With the preference off, the username strip is hidden. With it on, this strip is
                // the view the downloaders capture as the overlay.
                screenFrame.setVisibility(View.GONE);
            }

            // The listeners are set again on every result, replacing earlier ones. The Runnables
            // read videoUrl and imageUrl when they run, so they use the most recent post and
            // prefer a video link over the image.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Runnable saveTask = new Runnable() {
                        @Override
                        public void run() {
                            download((!videoUrl.isEmpty()) ? videoUrl : imageUrl, "stored");
                        }
                    };
                    // The download runs only through the requester's granted callback, which
                    // onRequestPermissionsResult below invokes after a grant.
                    permissionRequest = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            saveTask, PERMISSION_REQUEST_CODE);//saveTask: method will be called after access granted
                    permissionRequest.request(instarepost_1.this);//request permission to access write storage
                }
            });

            repostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Runnable repostTask = new Runnable() {
                        @Override
                        public void run() {
                            download((!videoUrl.isEmpty()) ? videoUrl : imageUrl, "temporary");
                        }
                    };
                    permissionRequest = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            repostTask, PERMISSION_REQUEST_CODE);//repostTask: method will be called after access granted
                    permissionRequest.request(instarepost_1.this);//request permission to access write storage
                }
            });

            copyCaptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the unescaped caption text, the same text shown in the caption view.
                    UrlHelper.copyToClipboard(instarepost_1.this, caption);
                    Toast.makeText(getApplicationContext(), "Text Copied!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first grant result is checked, matching the single permission requested.
            // The callback goes to whichever PermissionRequester the last save or repost click
            // created, after a 500 ms delay.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //user granted access
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionRequest.onPermissionGranted(instarepost_1.this);
                    }
                }, 500);// 500 ms time
            } else {
                //user denied access
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionRequest.onPermissionDenied(instarepost_1.this);
                    }
                }, 500);// 500 ms time
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isInForeground is true from onStart until onStop, the span in which the activity is
        // visible.
        isInForeground = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume after the first rereads the clipboard, so a link copied in Instagram is
        // fetched on return. The first resume is skipped because onCreate has just done this.
        if (resumed) {
            if (!UrlHelper.getClipboardText(this).isEmpty()) {
                progressDialog.setMessage("Loading ...");
                progressDialog.show();
                urlInput = StringHelper.cleanUrl((UrlHelper.getClipboardText(this).contains("instagram.com")) ? UrlHelper.getClipboardText(this) : "");
                fetchPage();
            }
        } else {
            resumed = true;
        }

        // onStart set isInForeground just before this, so deferred results are replayed on each
        // return.
        if (isInForeground) {
            // A pending share takes priority. A save notice waiting at the same time stays set and
            // is shown on a later resume.
            if (pendingShare) {
                pendingShare = false;
                try {
                    shareToInstagram(Uri.fromFile(tempFile));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "please make sure you have instagram in your phone.", Toast.LENGTH_LONG).show();
                }
            } else if (pendingSaveNotice) {
                pendingSaveNotice = false;
                try {
                    Toast.makeText(getApplicationContext(), "Saved successful.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something going wrong.", Toast.LENGTH_LONG).show();
                }
            }
            // A deferred page result is shown after any pending share or notice has been handled.
            if (pendingDisplay) {
                pendingDisplay = false;
                displayResult();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Because the flag is static, any stopped instance clears it. Callbacks that finish while
        // the activity is hidden then park their results instead of acting.
        isInForeground = false;
    }
}
