/*
 * Downloads the config and stores it under archive_patch in archive_config. A failed download
 * stores an empty string, replacing any earlier copy.
 */
package com.ralredex.app.sdk.util;

import android.content.Context;

import com.ralredex.app.sdk.ArchiveManager;

class PatchConfigSaver implements Runnable {
    @Override
    public void run() {
        String content = ArchiveFileUtils.downloadConfig(ArchiveManager.getInstance().getContext());
        ArchiveManager.getInstance().getContext().getSharedPreferences("archive_config", Context.MODE_PRIVATE).edit().putString("archive_patch", content).apply();
    }
}
