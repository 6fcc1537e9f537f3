/*
 * Builds a zip of the given paths in memory and writes it to a save file. addToZip walks
 * directories recursively, names each entry by its path with the external-storage prefix
 * rewritten, and adds each file's length to bytesWritten, which zipFiles resets on every call.
 * Four bytes are reserved ahead of the zip data. With fromSdcard they receive the total in
 * big-endian order and the whole buffer goes through ArchiveUtils.xorBytes. Because bytesWritten
 * is shared, one instance should not zip concurrently.
 */
package com.ralredex.app.sdk.util;

import android.os.Environment;

import com.ralredex.app.sdk.archive.ArchiveUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveZipper {
    private long bytesWritten;

    private void addToZip(ZipOutputStream zip, boolean from51, File path, byte[] buf) {
        if (path.exists()) {
            if (path.isDirectory()) {
                File[] listFile = path.listFiles();
                if (listFile == null || listFile.length == 0) {
                    return;
                }
                for (File file : listFile) {
                    addToZip(zip, from51, file, buf);
                }
                return;
            }
            try (FileInputStream fin = new FileInputStream(path)) {
                String entryPath = path.getAbsolutePath();
                String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                // from51 maps '<storage>/a/b' to 'sdcard/a/b'; otherwise it becomes 'a/b'. Paths
                // outside storage keep their absolute name.
                if (from51) {
                    if (entryPath.startsWith(sdcardPath)) {
                        entryPath = entryPath.replace(sdcardPath, "sdcard");
                    }
                } else if (entryPath.startsWith(sdcardPath)) {
                    entryPath = entryPath.replace(sdcardPath + "/", "");
                }
                // Any path containing '/shared_prefs/dataAuth' is left out and not counted.
                if (entryPath.contains("/shared_prefs/dataAuth"))
                    return;
                bytesWritten += (int) path.length();
                ZipEntry entry = new ZipEntry(entryPath);
                zip.putNextEntry(entry);
                while (true) {
                    int bytes = fin.read(buf);
                    if (bytes == -1) {
                        break;
                    } else {
                        zip.write(buf, 0, bytes);
                    }
                }
                entry.setSize(path.length());
                zip.closeEntry();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean zipFiles(String packageName, boolean fromSdcard, File saveFile, List<String> packages) {
        try {
            // Reset on each call because the header must count only this archive.
            bytesWritten = 0L;
            saveFile.getParentFile().mkdirs();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bout);
            byte[] bytes = new byte[8192];
            // Reserve a 4-byte header for the total size of the archived files
            bout.write(new byte[4]);
            for (String p : packages) {
                // Backslashes become the platform separator before the path is resolved.
                // fromSdcard also chooses the 'sdcard' entry prefix in addToZip.
                addToZip(zip, fromSdcard, new File(p.replace("\\", File.separator)), bytes);
            }
            zip.close();
            byte[] zipData = bout.toByteArray();
            FileOutputStream fileOut = new FileOutputStream(saveFile);
            if (fromSdcard) {
                // Stores the low 32 bits big-endian, e.g. 70000 bytes (0x00011170) gives 00 01 11
                // 70.
                zipData[0] = (byte) (bytesWritten >> 24);
                zipData[1] = (byte) (bytesWritten >> 16);
                zipData[2] = (byte) (bytesWritten >> 8);
                zipData[3] = (byte) (bytesWritten >> 0);
                ArchiveUtils.xorBytes(zipData);
            }
            fileOut.write(zipData);
            fileOut.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
