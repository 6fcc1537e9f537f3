/*
 * Removes a client from its ClientRegistry when the client's process dies, using the key the
 * client registered under.
 */
package com.ralredex.app.sdk.binder;

import android.os.IBinder;

import com.ralredex.app.sdk.RemoteCallback;

class ClientDeathRecipient implements IBinder.DeathRecipient {
    final RemoteCallback callback;
    final String key;
    final ClientRegistry owner;

    ClientDeathRecipient(ClientRegistry owner, RemoteCallback callback, String key) {
        this.owner = owner;
        this.callback = callback;
        this.key = key;
    }

    @Override
    public void binderDied() {
        // Unlinks itself first. The entry is removed only if the map still holds this same
        // callback, so a newer registration under the same key survives.
        callback.asBinder().unlinkToDeath(this, 0);
        synchronized (owner) {
            if (owner.clients.get(key) == callback) {
                owner.clients.remove(key);
            }
        }
    }
}
