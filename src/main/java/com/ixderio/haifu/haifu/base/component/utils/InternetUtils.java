/*
 * Holds the server endpoints for version checks, package downloads and the client API. It also
 * picks an order-search path from a numeric role and reports whether the device has a usable
 * network. Every member is static, so callers use it without creating an instance.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtils {


    public static final String VERSION_URL = "https://install.vendor.example/install/android/version.json";

    public static final String NEW_PACKAGE_URL = "https://install.vendor.example/install/android/app-release.apk";

    private static final String ROLE_ORDER = "1";

    private static final String ROLE_MANAGER = "2";

    private static final String ROLE_CASHIER = "3";

    private static final String BASE_URL = "https://client.vendor.example";


    /**
     * Returns false when there is no active network at all; otherwise it reports whether that
     * network is available.
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return mNetworkInfo != null && mNetworkInfo.isAvailable();
    }

    /**
     * Maps role 3 to the cashier path and 2 to the manager path; any other value, such as 1 or 5,
     * falls back to "/order/app/search".
     */
    public static String getOrderList(int role){

        String path;

        if(role==3){
            path = "/order-cashier/app/search";
        }else if(role==2){
            path = "/manager-order/app/search";
        }else {
            path = "/order/app/search";
        }

        return path;
    }


    public static String getBaseUrl(){
        return BASE_URL;
    }


}
