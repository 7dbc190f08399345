/*
 * Video screen that plays as soon as it is created. The "vid" extra is parsed into a Uri and set
 * on the VideoView, and start is called without waiting for the user.
 */
package com.jalroren.downloader;

import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/** Plays the video at the "vid" extra. */
public class videoPlayer extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplayer);
        VideoView videoView = findViewById(R.id.video);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("vid")));
        videoView.start();
    }
}
