package com.privinor.allmrbigsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service that filled each page's content ad container. No ads are shown:
 * {@link #load} leaves the container empty and gone, {@link #refresh} does nothing.
 */
@SuppressWarnings("WeakerAccess")
public final class AdBanner {

    private AdBanner() {
    }

    /**
     * Would put a banner into the page's {@code R.id.contentAdLayout}; here the container stays
     * empty and takes no room.
     */
    public static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Would reload the banner after the playlist was refreshed; nothing to do here.
     */
    public static void refresh() {
    }
}
