/*
 * Clears ArchiveBinderService's single callback when that callback's process dies.
 */
package com.ralredex.app.sdk.binder;

import android.os.IBinder;

import com.ralredex.app.sdk.RemoteCallback;

class LinkDeathRecipient implements IBinder.DeathRecipient {
    final RemoteCallback callback;
    final ArchiveBinderService owner;

    LinkDeathRecipient(ArchiveBinderService owner, RemoteCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void binderDied() {
        callback.asBinder().unlinkToDeath(this, 0);
        // Compared by identity, so a newer callback set after this one is left in place.
        if (owner.callback == callback) {
            owner.callback = null;
        }
    }
}
