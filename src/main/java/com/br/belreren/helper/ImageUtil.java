/*
 * Shows an image in an ImageView. It first looks for a local file named after the URL's last path
 * segment in DirUtil.getImagesFolder(); if there is none, a LoadImageTask downloads it on
 * AsyncTask's thread pool. A local file is decoded synchronously on the calling thread. Downloads
 * happen only when Util.isNetworkAvailable() is true. Both paths can store the bitmap in a
 * caller-supplied LruCache keyed by the full URL. The task compares the view's tag at start and
 * finish so a reused ImageView does not get a stale image, so the ImageView needs a non-null tag
 * before a download starts.
 */
package com.br.belreren.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.br.belreren.Config;
import com.br.belreren.Util;
import com.br.belreren.main_app.R;

import java.io.File;
import java.util.Calendar;

public class ImageUtil {

    public static void setImage(ImageView image, String imageUrl) {
        // -1 means the grey_300 placeholder is used. This overload passes no progress bar and no
        // cache, and decodes at full size.
        int defaultImage = -1;
        setImage(image, imageUrl, defaultImage, null, null, false);
    }

    public static void setImage(ImageView image, String imageUrl, int defaultImage, View progressBar, LruCache lruCache, boolean scaleImage) {
        String filename = getFileNameFromUrl(imageUrl);
        // scaleImage affects only this local decode. The download path always scales through the
        // one-argument getImageBitmap.
        Bitmap b = getLocalImage(filename, scaleImage);
        if (b != null) {
            image.setScaleType(getImageViewScaleType(image));
            image.setImageBitmap(b);
            if(lruCache != null){
                lruCache.put(imageUrl, b);
            }
        } else {
            new ImageUtil.LoadImageTask(image, imageUrl, defaultImage, progressBar, lruCache).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * For example, "a/b/photo.jpg" gives "photo.jpg". A URL ending in "/" gives "", which
     * getLocalImage and the task treat as no image.
     */
    public static String getFileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1, url.length());
    }


    private static ImageView.ScaleType getImageViewScaleType(ImageView image) {
        return ImageView.ScaleType.CENTER_CROP;
    }

    private static Bitmap getLocalImage(String filename, boolean scaleImage) {
        if(TextUtils.isEmpty(filename)){
            return null;
        }

        File imageFile = new File(DirUtil.getImagesFolder(), filename);
        if(imageFile.exists()){
            // Sets the file's modification time to now each time it is read.
            imageFile.setLastModified(Calendar.getInstance().getTimeInMillis());
            return getImageBitmap(imageFile.getAbsolutePath(), scaleImage);
        } else {
            return null;
        }
    }

    /**
     * Returns the local path if the file exists, otherwise whatever downloadImage returns, which
     * may be null.
     */
    private static String getImagePath(String filename){
        File imageFile = new File(DirUtil.getImagesFolder(), filename);
        if(imageFile.exists()){
            return imageFile.getAbsolutePath();
        } else {
            return downloadImage(filename);
        }
    }

    private static Bitmap getImageBitmap(String imagePath) {
        return getImageBitmap(imagePath, true);
    }

    private static Bitmap getImageBitmap(String imagePath, boolean scaleImage) {
        if(imagePath == null) {
            return null;
        }
        if(scaleImage){
            // Scales by powers of two against 210×210 bounds (see getScaledBitmap).
            return getScaledBitmap(imagePath, 210, 210);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 uses 4 bytes per pixel at full resolution.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(imagePath, options);
        }
    }

    /**
     * Returns the value of Config.downloadFile, which getImageBitmap then treats as a file path.
     * Returns null when offline or on any exception.
     */
    private static String downloadImage(String filename){
        try {
            if (Util.isNetworkAvailable()) {

                return Config.downloadFile(filename, null);

            } else {
                return null;
            }

        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * For a 1000×800 file and 210×210 bounds: at scale 1 the halves are 500×400, both above the
     * bounds, so scale becomes 2. At scale 2 the halves are 250×200, and 200 ≤ 210, so the loop
     * stops. The image decodes at 500×400. An unreadable file reports -1 dimensions, which stops
     * the loop at scale 1, and decodeFile then returns null.
     */
    public static Bitmap getScaledBitmap(String pathName, int reqWidth, int reqHeight){
        // Read in the image's dimensions, but not the image itself.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, opts);

        // halve the sample size while both halved dimensions stay above the bounds
        int scale = 1;
        while (true) {
            if (opts.outWidth/scale/2 <= reqWidth || opts.outHeight/scale/2 <= reqHeight)
                break;

            scale *= 2;
        }

        //decode again with the scale
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scale;
        return BitmapFactory.decodeFile(pathName, opts);
    }

    private static class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView imageView;
        private String imageUrl;
        private int defaultImgResId;
        private View progressBar;
        private LruCache mMemoryCache;
        private String filename;
        private String tag;

        LoadImageTask(ImageView image, String imageUrl) {
            this(image, imageUrl, -1, null, null);
        }

        LoadImageTask(ImageView image, String imageUrl, int defaultImgResId, View progressBar, LruCache mMemoryCache) {
            imageView = image;
            // getTag().toString() throws if the view has no tag. The value is read here and
            // compared again in onPostExecute.
            tag = imageView.getTag().toString();
            this.imageUrl = imageUrl;
            this.defaultImgResId = defaultImgResId;
            this.progressBar = progressBar;
            this.mMemoryCache = mMemoryCache;
            filename = getFileNameFromUrl(imageUrl);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.imageView.setScaleType(ImageView.ScaleType.CENTER);
            // Shows the grey_300 color resource when no default image is given, centred while
            // loading.
            this.imageView.setImageResource((defaultImgResId == -1) ? R.color.grey_300 : defaultImgResId);
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if(TextUtils.isEmpty(filename)){
                return null;
            }
            // Always downloads the image and decodes it scaled to 210×210 bounds, whatever
            // scaleImage was. The cache is filled on the background thread.
            Bitmap bitmap = getImageBitmap(downloadImage(imageUrl));

            if(mMemoryCache != null && bitmap != null){
                mMemoryCache.put(imageUrl, bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // A changed tag means the view now shows another item, so the result is dropped and
            // the progress bar is left as it is. The bitmap still stays in the cache.
            if (!this.imageView.getTag().toString().equals(tag)) {
                return;
            }

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            if (bitmap == null)
                return;

            this.imageView.setImageBitmap(bitmap);
            this.imageView.setScaleType(getImageViewScaleType(this.imageView));
        }
    }
}
