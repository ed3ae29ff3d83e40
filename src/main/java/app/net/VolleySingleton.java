/*
 * Keeps one lazily created instance and, inside it, one lazily created Volley request queue.
 * Callers get the instance first and then the queue, and both hang off the context stored on first
 * creation.
 */
package app.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One request queue for the whole app, built on the application context when first asked for.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private final Context context;
    private RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        // The application context is stored rather than the caller's, so the queue is not tied to
        // whichever Activity asked first.
        this.context = context.getApplicationContext();
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
}
