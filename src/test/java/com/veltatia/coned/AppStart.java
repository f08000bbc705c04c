package com.veltatia.coned;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.backend.BackendServer;

/**
 * The host's part, as Android would do it: starts the backend stand-in on its data file, starts the
 * app from its launcher activity and follows it to the first screen after the splash, saving each
 * screen under target/screens/ and printing its visible texts. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(8765, new File("stubs/backend/data.json"));
        try {
            android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity splash = show(Robo.start(intent));
            show(Robo.start(Robo.nextStarted(splash)));
        } finally {
            backend.stop();
        }
    }

    private static Activity show(Activity activity) throws Exception {
        Robo.waitUntil(() -> true);
        String name = activity.getClass().getSimpleName();
        Robo.savePng(activity, new File("target/screens/" + name + ".png"));
        List<String> texts = new ArrayList<>();
        Robo.visibleTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + name + " (target/screens/" + name + ".png)");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        return activity;
    }
}
