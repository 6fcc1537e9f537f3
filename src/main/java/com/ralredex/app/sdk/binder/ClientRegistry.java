/*
 * Keeps one remote callback per key, each linked to a ClientDeathRecipient that drops it on death,
 * and limits archive calls to packages ArchiveManager allows.
 */
package com.ralredex.app.sdk.binder;

import com.ralredex.app.sdk.ArchiveManager;
import com.ralredex.app.sdk.RemoteCallback;

import java.util.HashMap;

public class ClientRegistry extends ArchiveBinderService {
    /**
     * Guarded by this object's monitor: setLinkFunction is synchronized, and ClientDeathRecipient
     * locks on the registry.
     */
    final HashMap<String, RemoteCallback> clients = new HashMap<>();

    @Override
    protected boolean isAllowed(String packageName) {
        return ArchiveManager.getInstance().isPackageAllowed(packageName);
    }

    @Override
    public synchronized void setLinkFunction(String key, RemoteCallback callback) {
        try {
            callback.asBinder().linkToDeath(new ClientDeathRecipient(this, callback, key), 0);
            // Stored only after linkToDeath succeeds; on failure any earlier callback under the
            // key is removed as well.
            clients.put(key, callback);
        } catch (Exception e) {
            e.printStackTrace();
            clients.remove(key);
        }
    }
}
