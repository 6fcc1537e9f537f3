/*
 * Tracks whether the game has a live activity and which archive apps may drive it. init must run
 * first: it keeps the application context, replaces the allowed package list, registers this
 * object for the lifecycle of every activity in the process, and starts the config fetch. Created
 * activities are added and destroyed ones removed, so the list is empty exactly when none is
 * alive.
 */
package com.ralredex.app.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ralredex.app.sdk.util.ArchiveFileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The game's side of the SDK: it is set up once with the game's Context and the archive apps it trusts.
public class ArchiveManager implements Application.ActivityLifecycleCallbacks {
    private static final ArchiveManager instance = new ArchiveManager();
    private Context context;
    /**
     * Empty until init, so isPackageAllowed is false for every name before then.
     */
    private List<String> allowedPackages = new ArrayList<>();
    /**
     * Guarded by this, because the lifecycle callbacks and the queries may run on different
     * threads.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static ArchiveManager getInstance() {
        return instance;
    }

    public void init(Context context, String... allowedPackages) {
        this.context = context.getApplicationContext();
        // Arrays.asList keeps the varargs array as a fixed-size list; a second init replaces the
        // list rather than adding to it.
        this.allowedPackages = Arrays.asList(allowedPackages);
        ((Application) this.context).registerActivityLifecycleCallbacks(this);
        ArchiveFileUtils.startConfigFetch();
    }

    public Context getContext() {
        return context;
    }

    public boolean isPackageAllowed(String packageName) {
        return allowedPackages.contains(packageName);
    }

    public synchronized boolean isGameRunning() {
        return !activities.isEmpty();
    }

    // Finishes the game's live activities before its process is killed.
    public synchronized void prepareExit() {
        // finish only asks each activity to end; each leaves the list later through
        // onActivityDestroyed.
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
