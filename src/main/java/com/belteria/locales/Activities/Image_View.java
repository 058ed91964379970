/*
 * Loads the image whose link arrives in the "Image_Link" extra into a single full-screen
 * ImageView; the chat screen starts it with that extra when an image row is tapped.
 */
package com.belteria.locales.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belteria.locales.R;

/**
 * Shows the image at the "Image_Link" extra full screen.
 */
public class Image_View extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        ImageView imageView = findViewById(R.id.image_view_full);
        // Glide fetches the link off the main thread and ties the request to this activity's
        // lifecycle, so the load is dropped when the screen closes.
        Glide.with(this).load(getIntent().getStringExtra("Image_Link")).into(imageView);
    }
}
