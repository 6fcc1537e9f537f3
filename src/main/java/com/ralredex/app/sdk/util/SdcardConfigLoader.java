/*
 * Downloads the config on the thread that runs it and appends the sdcard include paths to a list
 * supplied by the caller, which loadIncludeList reads after joining that thread.
 */
package com.ralredex.app.sdk.util;

import com.ralredex.app.sdk.ArchiveManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SdcardConfigLoader implements Runnable {
    /**
     * Shared with the creator rather than copied; this runnable only appends to it.
     */
    final List<String> include;

    SdcardConfigLoader(List<String> items) {
        include = items;
    }

    @Override
    public void run() {
        String raw = ArchiveFileUtils.downloadConfig(ArchiveManager.getInstance().getContext());
        try {
            JSONObject root = new JSONObject(raw);
            JSONObject sdcard = root.getJSONObject("sdcard");
            JSONArray inc = sdcard.getJSONArray("include");
            // The "abandon" array must be present for the config to be accepted
            sdcard.getJSONArray("abandon");
            // Entries are added only after both arrays are found, so a rejected config leaves the
            // list empty.
            for (int i = 0; i < inc.length(); i++) {
                String path = inc.getString(i);
                include.add(path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
