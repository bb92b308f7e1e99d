package com.aldavo.firetv;

import android.content.Context;
import android.widget.VideoView;

/**
 * The video view of the TV screen's preloader (off in this build).
 */
public class CustomVideoView extends VideoView {
    public CustomVideoView(Context context) {
        super(context);
    }
}
