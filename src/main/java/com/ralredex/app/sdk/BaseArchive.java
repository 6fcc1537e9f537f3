/*
 * Decodes each incoming transaction by hand into a call on one of five abstract methods that a
 * subclass implements, and writes the result back. Codes outside the contiguous range
 * FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 4 go to Binder's own handling. Inside that
 * range the interface token is checked, the package name is read, and then the arguments are read
 * in the exact order the caller wrote them. Booleans travel as ints, non-zero meaning true, and
 * every handled reply starts with the no-exception marker that the caller's readException
 * consumes.
 */
package com.ralredex.app.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// The Binder that the archive app calls, marshalled as AIDL would do it.
// Every call starts with the interface token and the caller's package name.
public abstract class BaseArchive extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.ralredex.app.sdk.BaseArchive";
    public static final int TRANSACTION_setLinkFunction = IBinder.FIRST_CALL_TRANSACTION;
    public static final int TRANSACTION_zipFiles = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int TRANSACTION_collectPaths = IBinder.FIRST_CALL_TRANSACTION + 2;
    public static final int TRANSACTION_exitGame = IBinder.FIRST_CALL_TRANSACTION + 3;
    public static final int TRANSACTION_isGameActive = IBinder.FIRST_CALL_TRANSACTION + 4;

    public BaseArchive() {
        // Lets queryLocalInterface(DESCRIPTOR) hand this object to an in-process caller.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < TRANSACTION_setLinkFunction || code > TRANSACTION_isGameActive) {
            return super.onTransact(code, data, reply, flags);
        }
        // enforceInterface throws SecurityException when the token is not DESCRIPTOR, before any
        // argument is read.
        data.enforceInterface(DESCRIPTOR);
        String packageName = data.readString();
        switch (code) {
            case TRANSACTION_setLinkFunction:
                IBinder binder = data.readStrongBinder();
                // RemoteCallback's only abstract method is asBinder, so the lambda is a callback
                // wrapping the received binder.
                setLinkFunction(packageName, () -> binder);
                reply.writeNoException();
                break;
            case TRANSACTION_zipFiles:
                boolean from51 = data.readInt() != 0;
                String saveFile = data.readString();
                // The array is read last, after the flag and saveFile, because Java evaluates
                // arguments left to right.
                boolean zipped = zipFiles(packageName, from51, saveFile, data.createStringArray());
                reply.writeNoException();
                reply.writeInt(zipped ? 1 : 0);
                break;
            case TRANSACTION_collectPaths:
                boolean inCache = data.readInt() != 0;
                String[] targets = data.createStringArray();
                // Left-to-right evaluation reads targets first, so this second array is the
                // excludes.
                String[] paths = collectPaths(packageName, inCache, targets, data.createStringArray());
                reply.writeNoException();
                reply.writeStringArray(paths);
                break;
            case TRANSACTION_exitGame:
                exitGame(packageName);
                reply.writeNoException();
                break;
            // Only TRANSACTION_isGameActive reaches here: the range check let five codes through,
            // and four have their own cases.
            default:
                boolean active = isGameActive(packageName);
                reply.writeNoException();
                reply.writeInt(active ? 1 : 0);
        }
        return true;
    }

    public abstract void setLinkFunction(String packageName, RemoteCallback callback);

    public abstract boolean zipFiles(String packageName, boolean from51, String saveFile, String[] packages);

    public abstract String[] collectPaths(String packageName, boolean inCache, String[] targets, String[] excludes);

    public abstract void exitGame(String packageName);

    public abstract boolean isGameActive(String packageName);
}
