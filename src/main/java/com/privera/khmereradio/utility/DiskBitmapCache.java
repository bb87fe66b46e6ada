/*
 * Serves as Volley's ImageLoader image cache. getBitmap first looks in an in-memory LRU map keyed
 * by URL, then falls back to a PNG file in the app's cache directory. Each file's name comes from
 * the URL's hash code. putBitmap writes that file only when none exists yet, and deletes it if
 * writing fails. A null from getBitmap means neither layer held the image.
 */
package com.privera.khmereradio.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DiskBitmapCache implements ImageLoader.ImageCache {

    // In-memory cache of up to 50 bitmaps
    private final LruCache<String, Bitmap> memoryCache = new LruCache<>(50);

    private Context appContext;

    public DiskBitmapCache(Context context) {
        // Holding the application context keeps the cache from retaining an Activity.
        this.appContext = context.getApplicationContext();
    }

    /*
    Decode cache file to bitmap object
     */
    private Bitmap decodeFile(File cacheFile) {
        Bitmap bmp = null;
        try (FileInputStream input = new FileInputStream(cacheFile)) {
            // decodeStream returns null for undecodable data.
            bmp = BitmapFactory.decodeStream(input, null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /*
    Write bitmap to file
     */
    private void writeBitmapFile(Bitmap bitmap, File targetFile) {
        boolean written;
        try (FileOutputStream out = new FileOutputStream(targetFile)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            written = false;
        }
        // A partial file is removed, since putBitmap never overwrites an existing one.
        if (!written) {
            targetFile.delete();
        }
    }

    private File getCacheFile(String url) {
        // URLs with equal hashCode values share one file, and a negative hash gives a name
        // starting with "-".
        String filename = "" + url.hashCode() + ".era";
        return new File(appContext.getCacheDir(), filename);
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap obj = memoryCache.get(url);
        if (obj == null) {
            File cacheFile = getCacheFile(url);
            if (cacheFile.exists()) {
                // A disk hit is decoded from the file again on every call. A file that is
                // unreadable or not an image yields null.
                obj = decodeFile(cacheFile);
            }
        }
        return obj;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        File targetFile = getCacheFile(url);
        // An existing file is kept as is, so a newer image under the same URL is not written.
        if (!targetFile.exists())
            writeBitmapFile(bitmap, targetFile);
    }

}
