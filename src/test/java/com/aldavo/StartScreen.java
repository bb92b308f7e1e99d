package com.aldavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one screen under Robolectric as Android's launcher does and prints the URL its WebView loaded.
 * Not run by mvn test; run it with:
 * mvn -q test -Dtest=StartScreen -Dscreen=phone
 * mvn -q test -Dtest=StartScreen -Dscreen=tv [-Durl=https://localhost/some/page]
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() {
        Activity activity;
        String url = System.getProperty("url");
        if ("tv".equals(System.getProperty("screen"))) {
            Intent intent = url == null
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity = Robolectric.buildActivity(com.aldavo.firetv.MainActivity.class, intent).setup().get();
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            activity = Robolectric.buildActivity(com.aldavo.android.MainActivity.class, intent).setup().get();
        }
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(activity.getClass().getName() + " loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
