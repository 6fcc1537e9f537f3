/*
 * Implements the remote archive calls of BaseArchive: zipping paths into a save file, collecting
 * file paths under targets minus excludes, exiting the process, and reporting whether the game is
 * running. Every call first checks the caller's package with isAllowed, which accepts everything
 * here and which subclasses may narrow. setLinkFunction keeps one callback and ties its lifetime
 * to a LinkDeathRecipient, which clears the field when the remote side dies. zipFiles and
 * collectPaths both expand '%s' in paths with this app's own package name, not the caller's.
 */
package com.ralredex.app.sdk.binder;

import android.os.Environment;

import com.ralredex.app.sdk.ArchiveManager;
import com.ralredex.app.sdk.BaseArchive;
import com.ralredex.app.sdk.RemoteCallback;
import com.ralredex.app.sdk.util.ArchiveFileUtils;
import com.ralredex.app.sdk.util.ArchiveZipper;
import com.ralredex.app.sdk.util.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ArchiveBinderService extends BaseArchive {
    /**
     * Holds only the most recent callback. Each setLinkFunction replaces it, and it is reset to
     * null by LinkDeathRecipient or when linking fails.
     */
    RemoteCallback callback;

    /**
     * Every package is accepted here; ClientRegistry overrides this to ask ArchiveManager.
     */
    protected boolean isAllowed(String packageName) {
        return true;
    }

    @Override
    public void setLinkFunction(String packageName, RemoteCallback callback) {
        // Assigned before linking so the catch can null it again, and a callback that could not be
        // linked is not kept.
        this.callback = callback;
        try {
            DebugLog.logAll("setLinkFunction", packageName);
            callback.asBinder().linkToDeath(new LinkDeathRecipient(this, callback), 0);
        } catch (Exception e) {
            e.printStackTrace();
            this.callback = null;
        }
    }

    @Override
    public boolean zipFiles(String packageName, boolean from51, String saveFile, String[] packages) {
        if (isAllowed(packageName)) {
            try {
                // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
                // the clear below would fail on it.
                List<String> names = new ArrayList<>(Arrays.asList(packages));
                // Blocks while the config is downloaded on another thread; an empty result keeps
                // the caller's packages.
                List<String> list = ArchiveFileUtils.loadIncludeList();
                // A non-empty include list replaces the caller's paths entirely. Each entry is
                // formatted with this app's package name and resolved under external storage, e.g.
                // 'Android/data/%s/files' becomes '<storage>/Android/data/<pkg>/files'.
                if (list.size() > 0) {
                    names.clear();
                    for (String path : list) {
                        path = String.format(path, ArchiveManager.getInstance().getContext().getPackageName());
                        names.add(new File(Environment.getExternalStorageDirectory(), path).getPath());
                    }
                }
                DebugLog.logAll("zipFile", packageName, saveFile, Arrays.asList(packages));
                // Any exception, including one from the config load, is turned into false.
                return new ArchiveZipper().zipFiles(packageName, from51, new File(saveFile), names);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public String[] collectPaths(String packageName, boolean inCache, String[] targets, String[] excludes) {
        if (!isAllowed(packageName)) {
            return new String[0];
        }
        List<String> paths = new ArrayList<>();
        HashSet<String> exceptSet = new HashSet<>();
        exceptSet.addAll(Arrays.asList(excludes));
        for (String target : targets) {
            // Targets without '%s' skip String.format and are used as written.
            if (target.contains("%s")) {
                target = String.format(target, ArchiveManager.getInstance().getContext().getPackageName());
            }
            // With inCache the target is resolved relative to external storage; otherwise it is
            // used as given.
            collectFiles(
                inCache ? new File(Environment.getExternalStorageDirectory(), target) : new File(target),
                paths,
                exceptSet
            );
        }
        // Order follows targets and then the directory listing order, which File.listFiles does
        // not guarantee.
        return paths.toArray(new String[0]);
    }

    @Override
    public void exitGame(String packageName) {
        DebugLog.logAll("exitGame", packageName);
        if (isAllowed(packageName)) {
            // prepareExit must come first because System.exit never returns.
            ArchiveManager.getInstance().prepareExit();
            System.exit(-1);
        }
    }

    @Override
    public boolean isGameActive(String packageName) {
        try {
            DebugLog.logAll("isGameActive", packageName);
            DebugLog.logAll("isGameActive", ArchiveManager.getInstance().isGameRunning());
            if (isAllowed(packageName)) {
                // Exceptions from ArchiveManager are swallowed and reported as false.
                return ArchiveManager.getInstance().isGameRunning();
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Walks file recursively and appends the absolute path of each existing regular file to paths
     * unless an exclude matches it. A directory whose listFiles returns null is skipped silently.
     */
    private void collectFiles(File file, List<String> paths, HashSet<String> exceptSet) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                collectFiles(f, paths, exceptSet);
            }
            return;
        }
        String name = file.getAbsolutePath();
        DebugLog.logAll("collect", name, exceptSet, exceptSet.contains(name));
        // Checked after the directory case, so a target that does not exist adds nothing.
        if (!file.exists()) {
            return;
        }
        if (exceptSet.isEmpty()) {
            paths.add(name);
            return;
        }
        boolean skip = false;
        Iterator<String> iter = exceptSet.iterator();
        while (iter.hasNext()) {
            String exp = iter.next();
            DebugLog.logAll("collect", name, exp, name.endsWith(exp), 
                name.startsWith(exp), name.contains(exp));
            // A file is dropped when any exclude appears anywhere in its absolute path, e.g.
            // exclude 'cache' drops both '/x/cache/a' and '/x/mycache.txt'.
            if (name.endsWith(exp) || name.startsWith(exp) || name.contains(exp)) {
                skip = true;
                break;
            }
        }
        if (!skip) {
            paths.add(name);
        }
    }
}
