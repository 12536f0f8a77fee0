/*
 * Answers isReachable() from the system connectivity service on each call and keeps no cached
 * state, so the answer follows network changes.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class DCReachability {
    private Context mContext;

    public DCReachability(Context context) {
        mContext = context;
    }

    public boolean isReachable() {
        ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the manager returns null, and that counts as unreachable.
        return network != null && network.isConnected();
    }
}
