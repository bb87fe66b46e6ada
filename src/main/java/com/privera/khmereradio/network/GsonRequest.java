package com.privera.khmereradio.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.privera.khmereradio.utility.AppUtils;

import java.util.Map;

/**
 * Simple Volley request for requesting JSON-data as byte-array, and
 * marshalling it into a Gson object.
 *
 * @param <T> Model for GSon object
 */
public class GsonRequest<T> extends Request<T> {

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
    private final Response.Listener<T> listener;

    /**
     * Make a GET request and return a parsed object from JSON.
     *
     * @param url URL of the request to make
     * @param clazz Class type of T
     * @param listener Response listener
     * @param errorListener Error listener
     */
    public GsonRequest (String url, Class<T> clazz, Response.Listener<T> listener,
                              Response.ErrorListener errorListener) {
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
    public GsonRequest(String url, Class<T> clazz, Response.Listener<T> listener,
                       Response.ErrorListener errorListener, Map<String, String> headers)
    {
        super(Method.GET, url, errorListener);
        AppUtils.log("Url: " + url);
        this.clazz = clazz;
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Decoded as UTF-8 whatever charset the response headers state.
        String json = new String(response.data, AppUtils.utf8());
        AppUtils.log("Response: " + json);
        Response volleyResponse;
        try {
            volleyResponse = Response.success(
                AppUtils.gson.fromJson(json, clazz),
                HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            volleyResponse = Response.error(new ParseError(e));
        }
        return volleyResponse;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    /**
     * Passing some request headers.
     * */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Without custom headers the base request defaults apply.
        if (headers != null) {
            return headers;
        }
        else {
            return super.getHeaders();
        }
    }
}
