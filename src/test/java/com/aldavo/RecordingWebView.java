package com.aldavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every URL a WebView is asked to load, so that a test sees each message sent to the page.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private final List<String> loadedUrls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadedUrls.add(url);
        super.loadUrl(url);
    }

    /** Every URL loaded so far, once the main looper has run what was posted to it. */
    public List<String> loadedUrls() {
        shadowOf(Looper.getMainLooper()).idle();
        return loadedUrls;
    }

    /** The JSON of each postMessage('name:{...}', '*') sent to the page, in order. */
    public List<JSONObject> messages(String name) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String start = "postMessage('" + name + ":";
        for (String url : loadedUrls()) {
            int at = url.indexOf(start);
            if (url.startsWith("javascript:") && at >= 0) {
                found.add(new JSONObject(url.substring(at + start.length(), url.lastIndexOf("', '*')"))));
            }
        }
        return found;
    }
}
