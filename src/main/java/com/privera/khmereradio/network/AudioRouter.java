/*
 * Keeps one Volley request queue, started at creation with a disk cache in a "volley" folder under
 * the app cache directory. It also keeps one image loader whose bitmaps pass through a disk bitmap
 * cache, and callers share both through getInstance. It also reports whether a network is
 * connected and asks for music audio focus. The instance is built from the application context, so
 * it holds no activity.
 */
package com.privera.khmereradio.network;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.privera.khmereradio.utility.DiskBitmapCache;

import java.io.File;

/**
 * Singleton over the application context: one Volley request queue, the image loader, and the
 * network and audio focus checks.
 */
public class AudioRouter {
    /**
     * Set on the first getInstance call and kept for the rest of the process.
     */
    private static AudioRouter instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private AudioRouter(Context context) {
        File cacheDir = new File(context.getCacheDir(), "volley");
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        // Starts the queue's cache and network threads; requests added before this are not sent.
        requestQueue.start();
        imageLoader = new ImageLoader(requestQueue, new DiskBitmapCache(context));
    }

    public static AudioRouter getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRouter(context.getApplicationContext());
        }

        return instance;
    }

    public void addToRequestQueue(Request request) {
        requestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null. A network that is only connecting also counts as
        // unavailable.
        return network != null && network.isConnected();
    }

    public boolean requestAudioFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With a null listener, later focus loss is never reported here. Only an immediate grant
        // returns true.
        int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
