// Stand-in for the GifImageView library view: shows the first frame of the GIF bytes it is given.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    private byte[] bytes;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void startAnimation() {
        if (bytes == null)
            return;
        // Shows one still frame; the library animates.
        Bitmap frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (frame != null)
            setImageBitmap(frame);
    }
}
