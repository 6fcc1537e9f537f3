package com.ralredex.app.sdk;

import android.os.IInterface;

// The archive app's callback, handed to setLinkFunction.
public interface RemoteCallback extends IInterface {
}
