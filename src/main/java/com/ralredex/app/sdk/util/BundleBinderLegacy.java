/*
 * Stores a binder in a Bundle through putIBinder found by reflection; any failure is only printed,
 * and the caller is not told.
 */
package com.ralredex.app.sdk.util;

import android.os.Bundle;
import android.os.IBinder;

final class BundleBinderLegacy {
    // Below API 18 Bundle has no public putBinder: call its hidden putIBinder.
    static void putBinder(Bundle outBundle, String key, IBinder binder) {
        try {
            Bundle.class.getMethod("putIBinder", String.class, IBinder.class).invoke(outBundle, key, binder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
