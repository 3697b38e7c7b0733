/*
 * Stand-in for the SmartImageView library (com.github.snowdream.android.widget), which no registry
 * here serves: an ImageView whose setImageUrl downloads the picture off the main thread and shows it
 * on the main thread. Only what the app calls is here.
 */
package com.github.snowdream.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SmartImageView extends ImageView {
    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The picture is shown whole, so the bounds are not used. */
    public void setImageUrl(final String url, Rect rect) {
        final Handler principal = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream entrada = new URL(url).openStream()) {
                    final Bitmap imagen = BitmapFactory.decodeStream(entrada);
                    principal.post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(imagen);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
