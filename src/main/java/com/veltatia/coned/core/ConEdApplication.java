package com.veltatia.coned.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.veltatia.coned.core.async.SafeAsyncTask;
import com.veltatia.coned.core.image.ImageUtils;
import com.veltatia.coned.core.network.NetworkObserver;
import com.veltatia.coned.core.session.SessionManager;
import com.veltatia.coned.core.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The application: holds the session manager and the network state, and keeps the running tasks
 * of each screen so that a recreated screen gets them back.
 */
public class ConEdApplication extends Application {

    /**
     * Sizes of the image limits, picked from the device's memory class.
     */
    public enum MemoryClass {
        LOW, NORMAL, HIGH
    }

    /**
     * Memory classes in megabytes: up to 24 is LOW, up to 48 NORMAL, above it HIGH.
     */
    private static final int MAX_LOW_MEMORY_CLASS = 24;
    private static final int MAX_NORMAL_MEMORY_CLASS = 48;

    private final AtomicBoolean isNetworkAvailable = new AtomicBoolean();

    /**
     * Running tasks by the class of the activity that started them. Tasks register and unregister
     * on the main thread only.
     */
    private final Map<Class<?>, List<SafeAsyncTask<?, ?, ?>>> tasks = new HashMap<Class<?>, List<SafeAsyncTask<?, ?, ?>>>();

    private SessionManager sessionManager;

    private NetworkObserver networkObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesHelper.getInstance().init(this);
        sessionManager = new SessionManager(this);
        networkObserver = new NetworkObserver(this, isNetworkAvailable);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        ImageUtils.setMemoryClass(getMemoryClass());
    }

    private MemoryClass getMemoryClass() {
        int memoryClass = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
        if (memoryClass <= MAX_LOW_MEMORY_CLASS) {
            return MemoryClass.LOW;
        } else if (memoryClass <= MAX_NORMAL_MEMORY_CLASS) {
            return MemoryClass.NORMAL;
        }
        return MemoryClass.HIGH;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public NetworkObserver getNetworkObserver() {
        return networkObserver;
    }

    /**
     * Kept current by the network observer.
     */
    public AtomicBoolean isNetworkAvailable() {
        return isNetworkAvailable;
    }

    public void addTask(final Class<?> activityClass, final SafeAsyncTask<?, ?, ?> task) {
        List<SafeAsyncTask<?, ?, ?>> activityTasks = tasks.get(activityClass);
        if (activityTasks == null) {
            activityTasks = new ArrayList<SafeAsyncTask<?, ?, ?>>();
            tasks.put(activityClass, activityTasks);
        }
        activityTasks.add(task);
    }

    public void removeTask(final SafeAsyncTask<?, ?, ?> task) {
        for (Iterator<List<SafeAsyncTask<?, ?, ?>>> iterator = tasks.values().iterator(); iterator.hasNext();) {
            List<SafeAsyncTask<?, ?, ?>> activityTasks = iterator.next();
            if (activityTasks.remove(task) && activityTasks.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * Hands the activity to each running task registered under its class.
     */
    public void attach(final Activity activity) {
        List<SafeAsyncTask<?, ?, ?>> activityTasks = tasks.get(activity.getClass());
        if (activityTasks != null) {
            for (SafeAsyncTask<?, ?, ?> task : activityTasks) {
                task.setActivity(activity);
            }
        }
    }

    /**
     * Takes the activity away from the running tasks registered under its class, before it is
     * recreated.
     */
    public void detach(final Activity activity) {
        List<SafeAsyncTask<?, ?, ?>> activityTasks = tasks.get(activity.getClass());
        if (activityTasks != null) {
            for (SafeAsyncTask<?, ?, ?> task : activityTasks) {
                task.setActivity(null);
            }
        }
    }
}
