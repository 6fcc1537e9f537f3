/*
 * File and config helpers: recursive copy and delete, stream copying, and a JSON config fetched
 * over HTTP and cached in the archive_config shared preferences under archive_patch. The config's
 * sdcard object holds include paths with a '%s' package placeholder and abandon paths relative to
 * external storage. startConfigFetch saves the config in the background and parseSdcardConfig
 * reads that saved copy, while loadIncludeList downloads afresh on every call. Most methods
 * swallow errors, so a failed copy, download or parse shows up only as missing files or empty
 * lists.
 */
package com.ralredex.app.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ralredex.app.sdk.ArchiveManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveFileUtils {

    /**
     * Creates parent directories only when the target is absent, then copies the bytes. Any
     * failure is silently ignored.
     */
    public static void copyFile(File from, File to) {
        try {
            if (!to.exists()) {
                to.getParentFile().mkdirs();
            }
            try (FileInputStream in = new FileInputStream(from)) {
                // copyStream closes both streams; try-with-resources then closes the input once
                // more.
                copyStream(in, new FileOutputStream(to));
            }
        } catch (Exception e) {
        }
    }

    /**
     * With targetDirectly false, the copy lands inside to under from's name, e.g. from '/a/save'
     * and to '/b' gives '/b/save'; with true, to is the exact destination. Children always use
     * false so each keeps its own name.
     */
    public static void copyRecursively(File from, File to, boolean targetDirectly) {
        if (!targetDirectly) {
            to = new File(to, from.getName());
        }
        if (from.isDirectory()) {
            to.mkdirs();
            for (File src : from.listFiles()) {
                copyRecursively(src, to, false);
            }
        } else {
            copyFile(from, to);
        }
    }

    public static void copyStream(InputStream from, OutputStream to) {
        copyStreamOptionalClose(from, to, true);
    }

    /**
     * When shouldClose is false both resources are null, which try-with-resources skips, so the
     * caller keeps ownership of the streams. Read and write errors are swallowed.
     */
    public static void copyStreamOptionalClose(InputStream from, OutputStream to, boolean shouldClose) {
        try (InputStream closeFrom = shouldClose ? from : null; OutputStream closeTo = shouldClose ? to : null) {
            byte[] buf = new byte[1048576];
            int len;
            while ((len = from.read(buf)) != -1) {
                to.write(buf, 0, len);
            }
            if (shouldClose) {
                to.flush();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies a file under any abandon directory into the first include path, formatted with
     * packageName, and keeps the part after the abandon prefix. E.g. abandon 'Old', include
     * 'Android/data/%s' and source '<storage>/Old/x/y.dat' give targetPath
     * 'Android/data/<pkg>/x/y.dat', so y.dat is copied into '<storage>/Android/data/<pkg>/x'. Does
     * nothing when the config has no abandon entries.
     */
    public static void copyToPackageDir(String packageName, File source) {
        String filePath = source.getAbsolutePath();
        SdcardConfig config = parseSdcardConfig();
        if (config.abandon.isEmpty()) {
            return;
        }
        for (int i = 0; i < config.abandon.size(); i++) {
            String excluded = Environment.getExternalStorageDirectory() + File.separator + config.abandon.get(i);
            if (filePath.startsWith(excluded)) {
                String targetPath = source.getAbsolutePath()
                        .replace(excluded, String.format(config.include.get(0), packageName))
                        .replace(Environment.getExternalStorageDirectory().toString(), "");
                copyRecursively(source, new File(Environment.getExternalStorageDirectory(), targetPath).getParentFile(), false);
            }
        }
    }

    /**
     * Deletes files and subdirectories depth-first, then the directory itself. A plain file passed
     * in directly is left alone, and failures are only printed.
     */
    public static void deleteRecursively(File f) {
        try {
            if (f == null) {
                return;
            }
            if (f.exists() && f.isDirectory()) {
                for (File file : f.listFiles()) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        deleteRecursively(file);
                    }
                }
                f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every include path, formatted with packageName, under external storage.
     */
    public static void deleteForPackage(String packageName) {
        SdcardConfig config = parseSdcardConfig();
        for (String path : config.include) {
            String replacedPath = String.format(path, packageName);
            deleteRecursively(new File(Environment.getExternalStorageDirectory(), replacedPath));
        }
    }

    /**
     * Fetches the config body with an HTTP GET and joins its lines with no separator. Any failure
     * returns an empty string.
     */
    public static String downloadConfig(Context context) {
        StringBuilder result = new StringBuilder();
        BufferedReader reader = null;
        try {
            String configUrl = buildConfigUrl(context);
            InputStream stream = new URL(configUrl).openConnection().getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                reader.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * The URL depends on this app's package name and version code, so each app version gets its
     * own config.
     */
    public static String buildConfigUrl(Context context) {
        return "http://config-server.example/archive/" + context.getPackageName() + "/" + getVersionCode(context);
    }

    /**
     * Returns an empty string until PatchConfigSaver has stored a config; parseSdcardConfig then
     * yields empty lists.
     */
    public static String readPatchConfig() {
        return ArchiveManager.getInstance().getContext().getSharedPreferences("archive_config", Context.MODE_PRIVATE).getString("archive_patch", "");
    }

    /**
     * Runs the download on a separate thread and waits for it, so the caller still blocks. Only
     * that thread fills the list, and join makes its writes visible before the list is returned.
     */
    public static List<String> loadIncludeList() throws InterruptedException {
        List<String> list = new ArrayList<>();
        Thread loader = new Thread(new SdcardConfigLoader(list));
        loader.start();
        loader.join();
        return list;
    }

    /**
     * Reads the cached config. If the JSON is malformed or the sdcard, include or abandon key is
     * missing, both lists come back empty.
     */
    public static SdcardConfig parseSdcardConfig() {
        SdcardConfig config = new SdcardConfig();
        String configContent = readPatchConfig();
        try {
            JSONObject json = new JSONObject(configContent);
            JSONObject sdcard = json.getJSONObject("sdcard");
            JSONArray include = sdcard.getJSONArray("include");
            JSONArray abandon = sdcard.getJSONArray("abandon");
            for (int i = 0; i < include.length(); i++) {
                String item = include.getString(i);
                config.include.add(item);
            }
            for (int i = 0; i < abandon.length(); i++) {
                String item = abandon.getString(i);
                config.abandon.add(item);
            }
        } catch (JSONException e) {
        }
        return config;
    }

    /**
     * Returns 0 when the package info lookup fails.
     */
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * Fire-and-forget: readPatchConfig sees the new config only after the background save
     * finishes.
     */
    public static void startConfigFetch() {
        new Thread(new PatchConfigSaver()).start();
    }

}
