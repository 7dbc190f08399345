/*
 * Shows a dialog offering downloads for up to four image links, five video links and three m3u8
 * playlist links, all read from the fragment arguments, plus an optional description that can be
 * copied. onCreateView binds every row, removes duplicate links, shows one row per link and wires
 * the buttons. Each download, view, watch and playlist button first builds a PermissionRequester
 * for write storage around a Runnable; onRequestPermissionsResult later runs the granted or denied
 * callback on that shared requester. Image and video rows go through startDownload, which hands
 * the link to DownloadStarter, hides the row and closes the dialog once every row is used, but
 * only when there are no playlists. Playlist rows run the inner DownloadTask, which joins the
 * playlist's segments into one .mp4 file and then switches the row from progress to open, share
 * and delete buttons.
 */
package com.jalroren.downloader;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import utils.DownloadStarter;
import utils.PermissionRequester;
import utils.StringHelper;
import utils.UrlHelper;

public class DownloadDialog extends DialogFragment {
    /**
     * Replaced in onCreateView by the "imagelist" argument after duplicates are removed; index i
     * feeds image row i+1, and only indices 0 to 3 get a row.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Replaced by the "videolist" argument; index i feeds video row i+1, and only indices 0 to 4
     * get a row.
     */
    private ArrayList<String> videoUrls = new ArrayList<>();
    /**
     * Replaced by the "m3u8list" argument; only indices 0 to 2 get a playlist row, and a non-empty
     * list sets hasM3u8.
     */
    private ArrayList<String> m3u8Urls = new ArrayList<>();
    /**
     * Name fields for the image rows, prefilled with a generated name plus the row index;
     * startDownload reads them to build the file name.
     */
    private EditText imageEdit1, imageEdit2, imageEdit3, imageEdit4;
    /**
     * Whole image rows; startDownload hides a row once its download is handed off.
     */
    private LinearLayout imageLayout1, imageLayout2, imageLayout3, imageLayout4;
    /**
     * Whole video rows, hidden the same way as the image rows after their download starts.
     */
    private LinearLayout videoLayout1, videoLayout2, videoLayout3, videoLayout4, videoLayout5;
    /**
     * Whole playlist rows; the stop and delete buttons hide them.
     */
    LinearLayout m3u8Layout1, m3u8Layout2, m3u8Layout3;
    /**
     * Hold each playlist row's start button, hidden as soon as the task for that row begins.
     */
    LinearLayout buttonContainer1, buttonContainer2, buttonContainer3;
    /**
     * Show the bar and percent text while a DownloadTask runs; the task hides them when it returns
     * "done".
     */
    LinearLayout progressContainer1, progressContainer2, progressContainer3;
    /**
     * Hold the open, share and delete buttons, shown by DownloadTask only after a "done" result.
     */
    LinearLayout finalContainer1, finalContainer2, finalContainer3;

    /**
     * Image row icons; the default is replaced with the gif icon when the link contains ".gif".
     */
    ImageView imageThumb1, imageThumb2, imageThumb3, imageThumb4;
    ImageButton imageButton1, imageButton2, imageButton3, imageButton4;
    ImageButton videoButton1, videoButton2, videoButton3, videoButton4, videoButton5;
    /**
     * Open the imageview activity for the matching image link.
     */
    Button viewButton1, viewButton2, viewButton3, viewButton4;
    /**
     * Open the videoPlayer activity for the matching video link.
     */
    Button watchButton1, watchButton2, watchButton3, watchButton4, watchButton5;
    /**
     * Start and stop buttons for the three playlist rows; stop cancels the running task and
     * deletes its partial file.
     */
    Button m3u8Button1, m3u8Button2, m3u8Button3, stopButton1, stopButton2, stopButton3;
    Button openButton1, openButton2, openButton3;
    Button shareButton1, shareButton2, shareButton3;
    Button deleteButton1, deleteButton2, deleteButton3;
    /**
     * Progress widgets filled by DownloadTask.onProgressUpdate, with the bar's max set to 100
     * before each task starts.
     */
    ProgressBar progressBar1, progressBar2, progressBar3;
    TextView progressText1, progressText2, progressText3;
    Button copyButton, cancelButton;
    private EditText videoEdit1, videoEdit2, videoEdit3, videoEdit4, videoEdit5;
    /**
     * Shows the description and is hidden unless the description is non-empty.
     */
    private TextView copyText;
    /**
     * Read from the "desc" argument; it must not be null, since onCreateView calls isEmpty on it.
     */
    String description;

    /**
     * Number of image and video links left to start, set after duplicates are removed. When there
     * are no playlists, each successful startDownload lowers it by one and the dialog closes at
     * zero; for example, two images and one video give 3, and the third start closes the dialog.
     */
    int pendingCount;
    /**
     * Request code passed to every PermissionRequester; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    final int permissionRequestCode = 123;
    /**
     * True when any playlist link was given; it keeps the dialog open after image and video
     * downloads, because playlist rows need the dialog to show progress.
     */
    boolean hasM3u8 = false;
    /**
     * Each task is null until its start button runs; the stop button sets it back to null, so a
     * second stop press does nothing.
     */
    AsyncTask downloadTask1=null, downloadTask2=null, downloadTask3=null;
    /**
     * Output file of each playlist row, set when its task starts and then used by the stop, open,
     * share, delete and cancel buttons.
     */
    String filePath1, filePath2, filePath3;
    /**
     * The requester from the most recent button press; each press replaces it, so
     * onRequestPermissionsResult always answers the latest request.
     */
    PermissionRequester permissionRequest;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog is changed in two ways: its title bar is removed and outside touches are
        // ignored.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            // requestFeature must run before the window gets content; any exception is ignored, so
            // the dialog then keeps its default window.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }catch (Exception e){
            e.getMessage();
        }
        // Only the cancel button closes the dialog from the UI, and that button is what stops
        // running playlist tasks and removes their files.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    /**
     * Builds the target path, starts the download through DownloadStarter, records the returned
     * object in MainActivity.downloads, then hides the row. With the name field set to "clip", the
     * path is the save directory, a separator, "clip", then whatever StringHelper.getFileExtension
     * returns for the url. An empty field uses UrlHelper.newFileName() instead.
     */
    void startDownload(String url, EditText name, LinearLayout layout){
        // Closes the soft keyboard that is left open after typing in a name field.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        try {

            String fileName;
            if(!name.getText().toString().isEmpty()){
                fileName = getSaveDirectory()
                        + File.separator + name.getText().toString()
                        + StringHelper.getFileExtension(url);
            }else{
                fileName = getSaveDirectory()
                        + File.separator + UrlHelper.newFileName()
                        + StringHelper.getFileExtension(url);
            }
            // The notification preference is read fresh for each download and defaults to true
            // when it was never set.
            boolean showNoti =MainActivity.preferences.getBoolean(getResources()
                    .getString(R.string.pref_notificationdownloader), true);
            // The returned object is kept in MainActivity's shared list, so the download continues
            // after this dialog closes.
            MainActivity.downloads.add(DownloadStarter.start(getActivity(), url,
                    fileName, showNoti	));
            // A toast is shown only while the fragment is visible, since getActivity() may no
            // longer be usable after the dialog is gone.
            if (isVisible()) {
                Toast.makeText(getActivity(),
                        "Download started ...", Toast.LENGTH_LONG).show();
            }
            layout.setVisibility(View.GONE);
            // The countdown applies only without playlists, so a dialog with playlist rows is
            // never closed here.
            if (!hasM3u8){
                pendingCount--;
                if (pendingCount==0) {
                    getDialog().dismiss();
                }
            }

        } catch (Exception e1) {
            // Any failure in the first attempt, such as a typed name that cannot form a valid
            // path, leads to one retry with a generated name; the typed name is dropped.
            try {
                // A fresh generated name is used here, ignoring the name field, so a bad typed
                // name cannot make this attempt fail again.
                String fileName =getSaveDirectory()+ File.separator
                        + UrlHelper.newFileName()
                        + StringHelper.getFileExtension(url);
                boolean showNoti =MainActivity.preferences.getBoolean(getResources()
                        .getString(R.string.pref_notificationdownloader), true);
                MainActivity.downloads.add(DownloadStarter.start(getActivity(), url,
                        fileName, showNoti	));
                if (isVisible()) {
                    Toast.makeText(getActivity(),
                            "Download started ...", Toast.LENGTH_LONG).show();
                }
                // This step and the countdown below match the first attempt, so a retried download
                // counts the same as a direct one.
                layout.setVisibility(View.GONE);
                if (!hasM3u8){
                    pendingCount--;
                    if (pendingCount==0) {
                        getDialog().dismiss();
                    }
                }
            } catch (final Exception e) {
                // When the retry also fails, the row stays visible, so the user can press the
                // button again or edit the name.
                if (isVisible()) {
                    Toast.makeText(
                            getActivity(),
                            "Failed. Please try again or try Other link.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns the folder for saved files. A stored pref_dir value other than the "DEFAULT" marker
     * is used as is; otherwise a folder named by R.string.foldername under external storage is
     * chosen and written back to pref_dir. Later calls then take the first branch. mkdir creates
     * only the last folder level, and its result is not checked.
     */
    String getSaveDirectory(){
        String path;
        // "DEFAULT" is the marker for an unset preference; it is never a usable path.
        if (!MainActivity.preferences
                .getString(getResources().getString(R.string.pref_dir),
                        "DEFAULT").equals("DEFAULT")) {
            path = MainActivity.preferences.getString(
                    getResources().getString(R.string.pref_dir), "DEFAULT");
            File f = new File(path);
            if (!f.exists()) {
                f.mkdir();
            }
        } else {
            path = Environment.getExternalStorageDirectory()
                    + File.separator   +
                    getResources().getString(R.string.foldername);
            File f = new File(path);
            if (!f.exists()) {
                f.mkdir();
            }
            // The default path is saved with apply(), which writes in the background, so later
            // reads in this process already see the new value.
            SharedPreferences.Editor editor = MainActivity.preferences.edit();
            editor.putString(
                    getResources().getString(R.string.pref_dir),
                    path);
            editor.apply();
        }
        return path;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Steps run in order: bind views, read the arguments, remove duplicates, show rows, then
        // attach listeners. The listeners read the lists by index, so the lists must be final
        // before any click.
        View view = inflater.inflate(R.layout.newdownloaddialog, container, false);
        imageEdit1 = view.findViewById(R.id.editimage1);
        imageEdit2 = view.findViewById(R.id.editimage2);
        imageEdit3 = view.findViewById(R.id.editimage3);
        imageEdit4 = view.findViewById(R.id.editimage4);
        imageButton1 = view.findViewById(R.id.image1);
        imageButton2 = view.findViewById(R.id.image2);
        imageButton3 = view.findViewById(R.id.image3);
        imageButton4 = view.findViewById(R.id.image4);
        imageThumb1 = view.findViewById(R.id.vimage1);
        imageThumb2 = view.findViewById(R.id.vimage2);
        imageThumb3 = view.findViewById(R.id.vimage3);
        imageThumb4 = view.findViewById(R.id.vimage4);
        viewButton1 = view.findViewById(R.id.view1);
        viewButton2 = view.findViewById(R.id.view2);
        viewButton3 = view.findViewById(R.id.view3);
        viewButton4 = view.findViewById(R.id.view4);
        imageLayout1 = view.findViewById(R.id.linearimage1);
        imageLayout2 = view.findViewById(R.id.linearimage2);
        imageLayout3 = view.findViewById(R.id.linearimage3);
        imageLayout4 = view.findViewById(R.id.linearimage4);
        videoEdit1 = view.findViewById(R.id.editvideo1);
        videoEdit2 = view.findViewById(R.id.editvideo2);
        videoEdit3 = view.findViewById(R.id.editvideo3);
        videoEdit4 = view.findViewById(R.id.editvideo4);
        videoEdit5 = view.findViewById(R.id.editvideo5);
        videoButton1 = view.findViewById(R.id.video1);
        videoButton2 = view.findViewById(R.id.video2);
        videoButton3 = view.findViewById(R.id.video3);
        videoButton4 = view.findViewById(R.id.video4);
        videoButton5 = view.findViewById(R.id.video5);
        watchButton1 = view.findViewById(R.id.watch1);
        watchButton2 = view.findViewById(R.id.watch2);
        watchButton3 = view.findViewById(R.id.watch3);
        watchButton4 = view.findViewById(R.id.watch4);
        watchButton5 = view.findViewById(R.id.watch5);
        videoLayout1 = view.findViewById(R.id.linearvideo1);
        videoLayout2 = view.findViewById(R.id.linearvideo2);
        videoLayout3 = view.findViewById(R.id.linearvideo3);
        videoLayout4 = view.findViewById(R.id.linearvideo4);
        videoLayout5 = view.findViewById(R.id.linearvideo5);
        m3u8Button1 = view.findViewById(R.id.m3u81);
        m3u8Button2 = view.findViewById(R.id.m3u82);
        m3u8Button3 = view.findViewById(R.id.m3u83);
        m3u8Layout1 = view.findViewById(R.id.linearm3u81);
        m3u8Layout2 = view.findViewById(R.id.linearm3u82);
        m3u8Layout3 = view.findViewById(R.id.linearm3u83);

        buttonContainer1 = view.findViewById(R.id.btnleanerm3u81);
        buttonContainer2 = view.findViewById(R.id.btnleanerm3u82);
        buttonContainer3 = view.findViewById(R.id.btnleanerm3u83);

        progressContainer1 = view.findViewById(R.id.progressleanerm3u81);
        progressContainer2 = view.findViewById(R.id.progressleanerm3u82);
        progressContainer3 = view.findViewById(R.id.progressleanerm3u83);

        finalContainer1 = view.findViewById(R.id.finalleanerm3u81);
        finalContainer2 = view.findViewById(R.id.finalleanerm3u82);
        finalContainer3 = view.findViewById(R.id.finalleanerm3u83);

        openButton1 = view.findViewById(R.id.openm3u81);
        openButton2= view.findViewById(R.id.openm3u82);
        openButton3 = view.findViewById(R.id.openm3u83);
        shareButton1 = view.findViewById(R.id.sharem3u81);
        shareButton2= view.findViewById(R.id.sharem3u82);
        shareButton3 = view.findViewById(R.id.sharem3u83);
        deleteButton1 = view.findViewById(R.id.deletem3u81);
        deleteButton2= view.findViewById(R.id.deletem3u82);
        deleteButton3 = view.findViewById(R.id.deletem3u83);

        progressBar1 = view.findViewById(R.id.progressbar1);
        progressBar2 = view.findViewById(R.id.progressbar2);
        progressBar3 = view.findViewById(R.id.progressbar3);
        progressText1 = view.findViewById(R.id.txtprogress1);
        progressText2 = view.findViewById(R.id.txtprogress2);
        progressText3 = view.findViewById(R.id.txtprogress3);
        stopButton1 = view.findViewById(R.id.m3u8stop1);
        stopButton2 = view.findViewById(R.id.m3u8stop2);
        stopButton3 = view.findViewById(R.id.m3u8stop3);

        copyText = view.findViewById(R.id.copytext);
        copyButton = view.findViewById(R.id.btncopytext);
        cancelButton= view.findViewById(R.id.cancel);
        // The arguments must contain all three lists and "desc"; a missing list makes the size and
        // addAll calls below throw.
        imageUrls = getArguments().getStringArrayList("imagelist");
        videoUrls = getArguments().getStringArrayList("videolist");
        m3u8Urls = getArguments().getStringArrayList("m3u8list");
        description = getArguments().getString("desc");
        // Checked before duplicates are removed, which is fine because removing duplicates never
        // empties a non-empty list.
        if (m3u8Urls.size()>0){
            hasM3u8 = true;
        }

        // remove duplicate links
        Set<String> set1 = new HashSet<>();
        // A HashSet keeps no order, so row positions may differ from the argument order; for
        // example [a, b, a] becomes two entries in hash order. Each listener reads the same
        // reordered list, so a row and its link still match.
        set1.addAll(imageUrls);
        imageUrls.clear();
        imageUrls.addAll(set1);

        Set<String> set2 = new HashSet<>();
        set2.addAll(videoUrls);
        videoUrls.clear();
        videoUrls.addAll(set2);

        Set<String> set3 = new HashSet<>();
        set3.addAll(m3u8Urls);
        m3u8Urls.clear();
        m3u8Urls.addAll(set3);

        // Counted after duplicates are removed, so repeated links are not counted twice toward
        // closing the dialog.
        pendingCount = imageUrls.size()+videoUrls.size();
        // Each visible row gets a default name of UrlHelper.newFileName() plus its index; the
        // third row, for example, gets the suffix "2".
        for (int i = 0; i < imageUrls.size(); i++) {
            if (i == 0) {
                imageLayout1.setVisibility(View.VISIBLE);
                try {
                    // The test is case-insensitive and matches ".gif" anywhere in the link, query
                    // part included; any failure leaves the default icon.
                    if (imageUrls.get(i).toLowerCase().contains(".gif")) {
                        imageThumb1.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.icon_gif));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                imageEdit1.setText(UrlHelper.newFileName() + String.valueOf(i));
            } else if (i == 1) {
                imageLayout2.setVisibility(View.VISIBLE);
                try {
                    if (imageUrls.get(i).toLowerCase().contains(".gif")) {
                        imageThumb2.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.icon_gif));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                imageEdit2.setText(UrlHelper.newFileName() + String.valueOf(i));
            } else if (i == 2) {
                imageLayout3.setVisibility(View.VISIBLE);
                try {
                    if (imageUrls.get(i).toLowerCase().contains(".gif")) {
                        imageThumb3.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.icon_gif));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                imageEdit3.setText(UrlHelper.newFileName() + String.valueOf(i));
            } else if (i == 3) {
                imageLayout4.setVisibility(View.VISIBLE);
                try {
                    if (imageUrls.get(i).toLowerCase().contains(".gif")) {
                        imageThumb4.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.icon_gif));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                imageEdit4.setText(UrlHelper.newFileName() + String.valueOf(i));
            }
        }

        // Same pattern for video rows, with five rows and no icon change.
        for (int i = 0; i < videoUrls.size(); i++) {
            if (i == 0) {
                videoLayout1.setVisibility(View.VISIBLE);
                videoEdit1.setText(UrlHelper.newFileName() + String.valueOf(i));

            } else if (i == 1) {
                videoLayout2.setVisibility(View.VISIBLE);
                videoEdit2.setText(UrlHelper.newFileName() + String.valueOf(i));

            } else if (i == 2) {
                videoLayout3.setVisibility(View.VISIBLE);
                videoEdit3.setText(UrlHelper.newFileName() + String.valueOf(i));

            } else if (i == 3) {
                videoLayout4.setVisibility(View.VISIBLE);
                videoEdit4.setText(UrlHelper.newFileName() + String.valueOf(i));

            } else if (i == 4) {
                videoLayout5.setVisibility(View.VISIBLE);
                videoEdit5.setText(UrlHelper.newFileName() + String.valueOf(i));
            }
        }

        // Playlist rows are only made visible here; their file name is chosen when the start
        // button runs.
        for (int i = 0; i <m3u8Urls.size(); i++) {
            if (i == 0) {
                m3u8Layout1.setVisibility(View.VISIBLE);
            }else if(i==1){
                m3u8Layout2.setVisibility(View.VISIBLE);
            }else if (i==2) {
                m3u8Layout3.setVisibility(View.VISIBLE);
            }
        }

        // The copy text and its button appear only when a description was passed.
        if (!description.isEmpty()){
            copyText.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);
            copyText.setText(description);
        }

        // Every image button wraps startDownload for its fixed index in a Runnable and requests
        // write storage first; startDownload runs only through the requester's callback.
        imageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                          // Index 0 is safe here because this row is shown only when the list has
                          // at least one entry.
                          startDownload(imageUrls.get(0),imageEdit1,imageLayout1);
                    }
                };

                // A new requester is stored in the shared field so that onRequestPermissionsResult
                // can reach this Runnable.
                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        startDownload(imageUrls.get(1), imageEdit2, imageLayout2);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());


            }
        });

        imageButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        startDownload(imageUrls.get(2), imageEdit3, imageLayout3);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());

            }
        });

        imageButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        startDownload(imageUrls.get(3), imageEdit4, imageLayout4);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());

            }
        });

        // The view buttons open the imageview activity with the link in the "src" extra, and they
        // also go through the storage permission request.
        viewButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        // Any failure starting the activity is swallowed, so a press may simply do
                        // nothing.
                        try {
                            Intent intent = new Intent(getActivity(), imageview.class);
                            intent.putExtra("src", imageUrls.get(0));
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        viewButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               Runnable observer = new Runnable() {

                    @Override
                    public void run() {
              try {
                            Intent intent = new Intent(getActivity(), imageview.class);
                            intent.putExtra("src", imageUrls.get(1));
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        viewButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(getActivity(), imageview.class);
                            intent.putExtra("src", imageUrls.get(2));
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        viewButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

             Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(getActivity(), imageview.class);
                            intent.putExtra("src", imageUrls.get(3));
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        // Video buttons match the image buttons, using videoUrls and the five video rows.
        videoButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        startDownload(videoUrls.get(0),videoEdit1,videoLayout1);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        videoButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        startDownload(videoUrls.get(1),videoEdit2,videoLayout2);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        videoButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        startDownload(videoUrls.get(2),videoEdit3,videoLayout3);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());

            }
        });

        videoButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        startDownload(videoUrls.get(3),videoEdit4,videoLayout4);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        videoButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        startDownload(videoUrls.get(4),videoEdit5,videoLayout5);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());

            }
        });

        // Watch buttons open the videoPlayer activity with the link in the "vid" extra, after the
        // same permission request; unlike the view buttons, they have no try around startActivity.
        watchButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), videoPlayer.class);
                        intent.putExtra("vid", videoUrls.get(0));
                        getActivity().startActivity(intent);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        watchButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), videoPlayer.class);
                        intent.putExtra("vid", videoUrls.get(1));
                        getActivity().startActivity(intent);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        watchButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), videoPlayer.class);
                        intent.putExtra("vid", videoUrls.get(2));
                        getActivity().startActivity(intent);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        watchButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), videoPlayer.class);
                        intent.putExtra("vid", videoUrls.get(3));
                        getActivity().startActivity(intent);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        watchButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), videoPlayer.class);
                        intent.putExtra("vid", videoUrls.get(4));
                        getActivity().startActivity(intent);
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        // Starting a playlist row swaps the start button for the progress area, picks a new .mp4
        // path, resets the bar to 0 of 100 and runs DownloadTask. The task gets the playlist link,
        // the request method "get" (uppercased inside the task) and an empty third argument.
        m3u8Button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        buttonContainer1.setVisibility(View.GONE);
                        progressContainer1.setVisibility(View.VISIBLE);
                        // getSaveDirectory may create the folder and write the preference, so this
                        // runs on the main thread before the task starts.
                        filePath1 = getSaveDirectory()+ File.separator + UrlHelper.newFileName() + ".mp4";
                        progressBar1.setMax(100);
                        progressBar1.setProgress(0);
                         // The handle is kept so that the stop and cancel buttons can cancel this
                         // task.
                         downloadTask1 = new DownloadTask(progressContainer1,finalContainer1,filePath1,progressBar1,progressText1)
                                .execute(
                                        m3u8Urls.get(0), "get", "");

                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());


            }
        });

        // Second playlist row, the same flow as the first using row 2's widgets and m3u8Urls index
        // 1.
        m3u8Button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        buttonContainer2.setVisibility(View.GONE);
                        progressContainer2.setVisibility(View.VISIBLE);
                        filePath2 = getSaveDirectory() + File.separator + UrlHelper.newFileName() + ".mp4";
                        progressBar2.setMax(100);
                        progressBar2.setProgress(0);
                        downloadTask2 = new DownloadTask(progressContainer2,finalContainer2, filePath2, progressBar2, progressText2)
                                .execute(
                                        m3u8Urls.get(1), "get", "");
                    }
                };

                    permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                    permissionRequest.request(getActivity());
                }

        });

        // Third playlist row, using row 3's widgets and m3u8Urls index 2.
        m3u8Button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              Runnable observer = new Runnable() {

                    @Override
                    public void run() {
                        buttonContainer3.setVisibility(View.GONE);
                        progressContainer3.setVisibility(View.VISIBLE);
                        filePath3 = getSaveDirectory() + File.separator + UrlHelper.newFileName() + ".mp4";
                        progressBar3.setMax(100);
                        progressBar3.setProgress(0);
                        downloadTask3 = new DownloadTask(progressContainer3,finalContainer3, filePath3, progressBar3, progressText3)
                                .execute(
                                        m3u8Urls.get(2), "get", "");
                    }
                };

                permissionRequest = new PermissionRequester(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, observer, permissionRequestCode);
                permissionRequest.request(getActivity());
            }
        });

        // Stop cancels the task with interruption, clears its handle so a second press does
        // nothing, hides the whole row and deletes the partly written file.
        stopButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(downloadTask1 !=null) {
                    downloadTask1.cancel(true);
                    downloadTask1=null;
                    m3u8Layout1.setVisibility(View.GONE);
                    // The file may not exist yet when the first segment has not been written,
                    // hence the exists check.
                    File partialFile = new File(filePath1);
                    if (partialFile.exists()) {
                        partialFile.delete();
                    }
                }
            }
        });

        // Stop for row 2, with the same steps as row 1.
        stopButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(downloadTask2 !=null) {
                    downloadTask2.cancel(true);
                    downloadTask2=null;
                    m3u8Layout2.setVisibility(View.GONE);
                    File partialFile = new File(filePath2);
                    if (partialFile.exists()) {
                        partialFile.delete();
                    }
                }
            }
        });

        // Stop for row 3, with the same steps as row 1.
        stopButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(downloadTask3 !=null) {
                    downloadTask3.cancel(true);
                    downloadTask3=null;
                    m3u8Layout3.setVisibility(View.GONE);
                    File partialFile = new File(filePath3);
                    if (partialFile.exists()) {
                        partialFile.delete();
                    }
                }
            }
        });

        // The open and share buttons pass the finished file's path to UrlHelper; they appear only
        // after a "done" result, so the path is set by then.
        openButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UrlHelper.openFile(filePath1,getActivity());
            }
        });

        openButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UrlHelper.openFile(filePath2,getActivity());
            }
        });

        openButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UrlHelper.openFile(filePath3,getActivity());
            }
        });

        shareButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UrlHelper.shareFile(filePath1,getActivity());
            }
        });

        shareButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UrlHelper.shareFile(filePath2,getActivity());
            }
        });

        shareButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UrlHelper.shareFile(filePath3,getActivity());
            }
        });

        // Delete removes the finished file; the row is hidden only when the file existed, and the
        // toast appears only when the delete succeeded and the dialog is visible.
        deleteButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File relatedFile = new File(filePath1);
                if(relatedFile.exists()){
                    boolean deleted1 = relatedFile.delete();
                    m3u8Layout1.setVisibility(View.GONE);
                    if (isVisible()){
                        if(deleted1){
                            Toast.makeText(getContext(), "File has been deleted!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // Delete for row 2, with the same checks as row 1.
        deleteButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File relatedFile = new File(filePath2);
                if(relatedFile.exists()){
                    boolean deleted2 = relatedFile.delete();
                    m3u8Layout2.setVisibility(View.GONE);
                    if (isVisible()){
                        if(deleted2){
                            Toast.makeText(getContext(), "File has been deleted!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // Delete for row 3, with the same checks as row 1.
        deleteButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File relatedFile = new File(filePath3);
                if(relatedFile.exists()){
                    boolean deleted3 = relatedFile.delete();
                    m3u8Layout3.setVisibility(View.GONE);
                    if (isVisible()){
                        if(deleted3){
                            Toast.makeText(getContext(), "File has been deleted!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        // Copies the shown description through UrlHelper and confirms with a toast while visible.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UrlHelper.copyToClipboard(getActivity(),copyText.getText().toString());
                if (isVisible()){
                    Toast.makeText(getActivity(),
                            "Text Copied!", Toast.LENGTH_LONG).show();
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels any running playlist tasks before closing and removes their partly
                // written files. Downloads started through DownloadStarter are not touched here.
                if(downloadTask1 !=null && downloadTask1.cancel(true)) {
                    new File(filePath1).delete();
                }
                if(downloadTask2 !=null && downloadTask2.cancel(true)) {
                    new File(filePath2).delete();
                }
                if(downloadTask3 !=null && downloadTask3.cancel(true)) {
                    new File(filePath3).delete();
                }
                // Closing the dialog does not affect downloads handed to DownloadStarter.
                getDialog().dismiss();
            }
        });
        return view;
    }

    /**
     * Only the first grant result is checked, because each request asks for the single write
     * storage permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // The callback goes to whichever requester was stored last, so a quick second press
            // before the answer replaces the first Runnable.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The no-argument Handler posts to the calling thread's looper, here the main
                // thread; the callback runs 500 ms later instead of inside this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        permissionRequest.onPermissionGranted(getActivity());
                    }
                }, 500);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        permissionRequest.onPermissionDenied(getActivity());
                    }
                }, 500);
            }
        }
    }

    /**
     * The width is set in onStart because the dialog window exists by then; the dialog fills the
     * screen width and wraps its height.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            try {
                // Any failure here is ignored, which leaves the default dialog size.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Fetches an m3u8 playlist as text, parses its entries, and downloads each entry in order into
     * one file at filePath. Progress is published as whole-percent strings. The result is "done"
     * when the playlist had entries and each of them was downloaded, otherwise "".
     */
    private class DownloadTask extends AsyncTask<String, String, String> {
        /**
         * container is the progress area hidden on success; nextContainer is the open, share and
         * delete area shown in its place.
         */
        LinearLayout container, nextContainer;
       /**
        * Output path; segments are appended to it, so it must start absent or empty for the result
        * to hold only this playlist.
        */
       String filePath;
       ProgressBar progressBar;
       TextView  progressText;
       DownloadTask(
                LinearLayout linearContainer,LinearLayout nextLayout,  String path,
                ProgressBar progress, TextView text) {
             container = linearContainer;
             nextContainer = nextLayout;
             filePath = path;
             progressBar = progress;
             progressText = text;
         }
        @Override
        protected String doInBackground(String... strings) {
            // permitAll replaces the StrictMode policy of the worker thread that runs this task.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StringBuilder buffer = new StringBuilder("");
            try {
                // strings[0] is the playlist link and strings[1] the request method; strings[2] is
                // not read.
                URL url = new URL(strings[0]);
                HttpURLConnection con = (HttpURLConnection) url
                        .openConnection();
                con.setRequestMethod(strings[1].toUpperCase());
                // Both the connect and read waits are limited to 15 seconds, and a timeout is an
                // IOException that yields "".
                con.setReadTimeout(15000);
                con.setConnectTimeout(15000);
                con.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");

                con.setUseCaches(false);
                boolean redirect = false;
                // getResponseCode sends the request. Only 301, 302 and 303 count as a redirect;
                // any other non-200 status goes on to reading, where an error status makes
                // getInputStream throw and the task returns "".
                int status = con.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirect = true;
                    }
                }
                // follow a single redirect
                if (redirect) {
                    // The Location header gives the new link; the first connection is closed
                    // before the second opens.
                    String link = con.getHeaderField("Location");
                    con.disconnect();
                    url = new URL(link);
                    con = (HttpURLConnection) url.openConnection();
                    // The second request is always GET, whatever method strings[1] asked for.
                    con.setRequestMethod("GET");
                    con.setReadTimeout(15000);
                    con.setConnectTimeout(15000);
                    con.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");

                    con.setUseCaches(false);

                }
                try {
                    // The playlist body is read line by line and stored with "\n" after each line,
                    // giving StringHelper.parsePlaylist plain text.
                    InputStreamReader isr = new InputStreamReader(con
                            .getInputStream());

                    BufferedReader bfr = new BufferedReader(isr);
                    String line = null;
                    while ((line = bfr.readLine()) != null) {
                        buffer.append(line).append("\n");
                    }
                    bfr.close();
                } catch (Exception e) {
                    // Any read failure ends the task with "", and the finally still disconnects.
                    return "";
                } finally {
                    con.disconnect();
                }
            } catch (IOException e) {
                // A bad playlist link or a connection failure also gives "", so onPostExecute
                // shows the failure toast.
                return "";
            }
            // parsePlaylist turns the playlist text into the list of segment entries fetched
            // below.
            ArrayList<String> segmentUrls = StringHelper.parsePlaylist(buffer.toString());
            if (segmentUrls.size()>0) {
                try {
                    // append every segment of the playlist to the output file
                    for (int i = 0; i < segmentUrls.size()&&!isCancelled(); i++) {
                        // Progress is published before each segment is fetched and truncated to a
                        // whole number. With 8 segments, i = 0 gives 12.5 and sends "12", and i =
                        // 7 sends "100" before the last segment is written.
                        double percent = (i+1)/(segmentUrls.size()*1.00)*100;
                        publishProgress(String.valueOf((int)percent));
                        // Entries not starting with "http" are relative: they are resolved against
                        // strings[0], the playlist's link. The base always comes from strings[0],
                        // even when the playlist was read after a redirect. The joined link
                        // replaces the entry in the list.
                        if(!segmentUrls.get(i).startsWith("http")){
                            try {
                                // Java URL resolution replaces the last path part: a base ending
                                // in /a/list.m3u8 with the entry seg1.ts gives /a/seg1.ts on the
                                // same host.
                                String link = new URL(new URL(strings[0]), segmentUrls.get(i)).toString();
                                segmentUrls.set(i, link);

                            } catch (MalformedURLException e) {
                                // The entry is left unchanged; new URL on it below then throws
                                // MalformedURLException, an IOException, so the task returns "".
                                e.printStackTrace();
                            }
                        }
                        try {

                            URL url = new URL(segmentUrls.get(i));
                            // Each segment is read in 1 KB chunks into memory before anything is
                            // written, so a whole segment is buffered at once; cancellation is
                            // checked between chunks.
                            InputStream input = new BufferedInputStream(url.openStream());
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte data[] = new byte[1024];
                            int count;
                            while ((count = input.read(data))!= -1&&!isCancelled()) {
                                output.write(data, 0, count);
                            }
                            output.close();
                            input.close();
                            // A stop or cancel press deletes the file, so nothing more is
                            // appended once the task is cancelled.
                            if (isCancelled()) {
                                break;
                            }
                            byte fileData[] = output.toByteArray();
                            // The stream opens in append mode, so the segments end up joined in
                            // playlist order; Uri.parse(...).getPath() gives back a plain file
                            // path unchanged.
                            FileOutputStream fos = new FileOutputStream(new File(Uri.parse(filePath).getPath()),true);
                            fos.write(fileData);
                            fos.close();

                        } catch (IOException e) {
                            // A segment that fails to download fails the whole download, so a
                            // file that lacks a part is not reported as downloaded.
                            e.printStackTrace();
                            // Returning here skips later segments, and onPostExecute shows the
                            // failure toast.
                            return "";
                        }
                    }
                } catch (Exception e) {
                    // Any exception other than IOException ends the loop here, and execution
                    // continues to the return below.
                    e.getStackTrace();
                }
                // "done" is returned when the playlist had at least one entry and no segment failed
                // to download.
                return "done";
            }else{
                // A playlist with no parsed entries gives "", which is shown as a failed download.
                return "";
            }
        }

        /**
         * Runs on the main thread. AsyncTask calls onCancelled instead of this method for a
         * cancelled task, so stop and cancel presses never reach this toast.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
           // On success the progress area gives way to the open, share and delete buttons, and the
           // file is passed to UrlHelper.scanMedia before any toast.
           if(result.equals("done")){
               container.setVisibility(View.GONE);
               nextContainer.setVisibility(View.VISIBLE);
               File f = new File(filePath);
               UrlHelper.scanMedia(f,getActivity());
               // The rows are updated even when the dialog is hidden; only the toast is skipped.
               if (!isVisible()) {
                   return;
               }
               Toast.makeText(getActivity(),
                       "Downloaded Successful.", Toast.LENGTH_LONG).show();
           }else{
               if (!isVisible()) {
                   return;
               }
               Toast.makeText(getActivity(),
                       "failed download.", Toast.LENGTH_LONG).show();
           }
        }

        /**
         * Runs on the main thread with the value from publishProgress; for example "12" puts the
         * bar at 12 of 100 and shows "Downloading ... 12%".
         */
        @Override
        protected void onProgressUpdate(String... strings) {
            super.onProgressUpdate(strings);
            progressBar.setProgress(Integer.valueOf(strings[0]));
            progressText.setText("Downloading ... "+strings[0]+"%");
        }
    }
}
