/*
 * Stores a binder in a Bundle, using Bundle.putBinder from API 18 and BundleBinderLegacy on older
 * releases.
 */
package com.ralredex.app.sdk.util;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

public final class BundleBinderCompat {
    public static void putBinder(Bundle outBundle, String key, IBinder binder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            outBundle.putBinder(key, binder);
        } else {
            BundleBinderLegacy.putBinder(outBundle, key, binder);
        }
    }
}
