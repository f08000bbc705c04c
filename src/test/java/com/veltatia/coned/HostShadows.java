package com.veltatia.coned;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Shadows that behave as a device does where Robolectric's differ; use with
 * {@code @Config(shadows = {HostShadows.ManagedDialogs.class, HostShadows.WebViewRestore.class})}.
 */
public final class HostShadows {

    private HostShadows() {
    }

    /**
     * Managed dialogs run Android's own code: Robolectric's showDialog(int, Bundle) calls
     * onCreateDialog(int) and never onCreateDialog(int, Bundle), where the app builds its warning dialog.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(Real.class, activity).showDialog(id, null);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Real.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    /** A device's WebView.restoreState(null) returns null (sign-in calls it on a first start); Robolectric's throws. */
    @Implements(WebView.class)
    public static class WebViewRestore extends ShadowWebView {
        @Implementation
        @Override
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }
}
