package com.aldavo;

import android.net.Uri;
import android.webkit.PermissionRequest;

/**
 * A page's request for protected media that keeps what the chrome client granted.
 */
public class RecordedPermissionRequest extends PermissionRequest {
    public String[] granted;

    @Override
    public Uri getOrigin() {
        return Uri.parse("https://localhost/");
    }

    @Override
    public String[] getResources() {
        return new String[] {RESOURCE_PROTECTED_MEDIA_ID};
    }

    @Override
    public void grant(String[] resources) {
        granted = resources;
    }

    @Override
    public void deny() {
    }
}
