/*
 * Image screen: onCreate sets the layout and hands the "src" extra to Picasso, which fetches the
 * image off the main thread and sets it into R.id.image.
 */
package com.jalroren.downloader;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

/** Shows the image at the "src" extra. */
public class imageview extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);
        Picasso.get().load(getIntent().getStringExtra("src")).into((ImageView) findViewById(R.id.image));
    }
}
