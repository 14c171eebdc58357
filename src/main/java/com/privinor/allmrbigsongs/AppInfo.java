package com.privinor.allmrbigsongs;

import android.content.Context;

/**
 * The app's name, as the pages put it in the "Listening to ..." text they share.
 */
@SuppressWarnings("WeakerAccess")
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * String resource of the application label in the manifest, 0 when the label is no resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from the resource that {@link #getAppNameResId} gave, or the label as the
     * package manager has it when there is no such resource.
     */
    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId != 0) {
            return context.getString(appNameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
