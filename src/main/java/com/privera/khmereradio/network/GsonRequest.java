package com.privera.khmereradio.network;

import com.android.volley.i;
import com.android.volley.k;
import com.android.volley.l;
import com.android.volley.n;
import com.android.volley.toolbox.e;
import com.google.a.r;
import com.privera.khmereradio.utility.AppUtils;

import java.util.Map;

/**
 * Simple Volley request for requesting JSON-data as byte-array, and
 * marshalling it into a Gson object.
 *
 * @param <T> Model for GSon object
 */
public class GsonRequest<T> extends l<T> {

    /**
     * Type reference corresponding the the generics type given.
     */
    private final Class<T> clazz;

    /**
     * Headers for this request.
     */
    private final Map<String, String> headers;

    /**
     * Callback object for response.
     */
    private final n.b<T> listener;

    /**
     * Make a GET request and return a parsed object from JSON.
     *
     * @param url URL of the request to make
     * @param clazz Class type of T
     * @param listener Response listener
     * @param errorListener Error listener
     */
    public GsonRequest (String url, Class<T> clazz, n.b<T> listener,
                              n.a errorListener) {
        this(url, clazz, listener, errorListener, null);
    }

    /**
     * Make a GET request and return a parsed object from JSON.
     *
     * @param url URL of the request to make
     * @param clazz Class type of T
     * @param listener Response listener
     * @param errorListener Error listener
     * @param headers Headers to add to the request.
     */
    public GsonRequest(String url, Class<T> clazz, n.b<T> listener,
                       n.a errorListener, Map<String, String> headers)
    {
        // Method 0 makes this a GET.
        super(0, url, errorListener);
        AppUtils.log("Url: " + url);
        this.clazz = clazz;
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    protected n<T> a(i response) {
        // Decoded as UTF-8 whatever charset the response headers state.
        String json = new String(response.b, AppUtils.utf8());
        AppUtils.log("Response: " + json);
        n volleyResponse;
        try {
            volleyResponse = n.a(
                AppUtils.gson.a(json, clazz),
                e.a(response));
        } catch (r e) {
            volleyResponse = n.a(new k(e));
        }
        return volleyResponse;
    }

    @Override
    protected void a(T response) {
        listener.a(response);
    }

    /**
     * Passing some request headers.
     * */
    @Override
    public Map<String, String> h() {
        // Without custom headers the base request defaults apply.
        if (headers != null) {
            return headers;
        }
        else {
            return super.h();
        }
    }
}
