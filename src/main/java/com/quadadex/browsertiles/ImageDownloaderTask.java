package com.quadadex.browsertiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one tile's icon and sets it on the tile's image. A failed download leaves the image as
 * it was.
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;

    public ImageDownloaderTask(ImageView img) {
        imageView = img;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
    }
}
