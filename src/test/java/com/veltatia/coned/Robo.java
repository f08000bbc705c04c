package com.veltatia.coned;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.backend.BackendServer;

/** Test helpers: the backend stand-in on a copy of its data, waiting on the main looper, screens. */
public final class Robo {

    private Robo() {
    }

    /**
     * Starts the backend stand-in on the port the app's server strings name, on a fresh copy of its
     * data, and gives the app a fresh event bus: screens an earlier test left started stay
     * registered on the old one (the test JVM keeps the library's statics).
     */
    public static BackendServer startBackend(File dataCopy) throws IOException {
        ReflectionHelpers.setStaticField(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        Files.copy(new File("stubs/backend/data.json").toPath(), dataCopy.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return BackendServer.start(8765, dataCopy);
    }

    /** Runs the main looper, its clock kept near real time, letting background tasks finish, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity an intent names, as Android would, and returns it resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Saves the activity's window as a PNG. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Collects the texts of the visible TextViews under a view. */
    public static void visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * WebView shadow for screens that call restoreState(savedInstanceState) on a first start: a
     * device's WebView returns null for a null Bundle, Robolectric's shadow throws. Set for
     * every test in robolectric.properties.
     */
    @Implements(android.webkit.WebView.class)
    public static class WebViewShadow extends ShadowWebView {
        @Implementation
        @Override
        protected android.webkit.WebBackForwardList restoreState(android.os.Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    /**
     * Activity shadow whose showDialog(id, args) builds the dialog with onCreateDialog(id, args),
     * as Activity does; Robolectric's calls onCreateDialog(id) and drops the args. Set for every test
     * in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ActivityShadow extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected boolean showDialog(int id, android.os.Bundle args) {
            java.util.Map<Integer, android.app.Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
            if (args != null && !dialogs.containsKey(id)) {
                android.app.Dialog dialog = ReflectionHelpers.callInstanceMethod(real, "onCreateDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(android.os.Bundle.class, args));
                if (dialog == null) {
                    return false;
                }
                dialogs.put(id, dialog);
            }
            return super.showDialog(id, args);
        }
    }
}
