package com.minevel.myapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks
 */
final class NetworkUtil {
    /**
     * The application Context, handed on by {@link AudioCacheService#onCreate()}
     */
    static Context context;

    private NetworkUtil() {
    }

    /**
     * @return true if the device has a connected network
     */
    static boolean isAvailable() {
        ConnectivityManager connectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
