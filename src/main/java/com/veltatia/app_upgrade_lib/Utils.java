package com.veltatia.app_upgrade_lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    /**
     * Opens the URL in the app that views it, e.g. the browser or the store.
     */
    public static void openUrl(final Context context, final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }
}
