/*
 * Full-screen photo viewer opened with a "photo_url" string extra, which Picasso loads into the
 * single ImageView.
 */
package com.syvanor.jellycam.activity.user;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.syvanor.jellycam.R;

/**
 * Shows the photo at the "photo_url" extra full screen; a tap closes it.
 */
public class PhotoViewPagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view_pager);

        ImageView photo = findViewById(R.id.iv_Photo);
        String url = getIntent().getStringExtra("photo_url");
        // A missing or empty extra skips loading and leaves the view as the layout defines it.
        if (url != null && !url.isEmpty()) {
            Picasso.get().load(Uri.parse(url)).into(photo);
        }
        // The close tap is set up either way, so the screen can be dismissed even without a photo.
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
