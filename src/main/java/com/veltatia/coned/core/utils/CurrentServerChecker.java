/*
 * Decides whether the configured current server is a development, QA or UAT server, and builds the
 * web-service URL address from it.
 */
package com.veltatia.coned.core.utils;

import android.content.Context;

import com.veltatia.coned.R;

public class CurrentServerChecker {

    /**
     * True only on an exact string match with one of the three server resources.
     */
    public static boolean isDevUrl(Context context) {
        String currentUrl = context.getString(R.string.current_server);
        return currentUrl.equals(context.getString(R.string.dev_server))
                || currentUrl.equals(context.getString(R.string.qa_server))
                || currentUrl.equals(context.getString(R.string.uat_server));

    }

    public static String getCurrentWsUrl(Context context) {
        String currentUrl;
        // Other servers use the fixed path resource; development servers use the path stored in
        // preferences.
        if (!isDevUrl(context)) {
            currentUrl = context.getString(R.string.current_server)
                    + context.getString(R.string.current_urls_path);
        } else {
            currentUrl = context.getString(R.string.current_server)
                    + PreferencesHelper.getInstance().getCurrentUrls(context);
        }
        return currentUrl;
    }
}
