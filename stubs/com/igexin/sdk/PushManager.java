/*
 * Stand-in for the Getui push SDK's PushManager, which no registry here serves.
 * It has only the members that DownloadService calls and reaches no push server:
 * initialize starts the app's push service and gives this device a new client id.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private Class<?> pushIntentService;

    private volatile String clientId;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void registerPushIntentService(Context context, Class<?> intentService) {
        pushIntentService = intentService;
    }

    public void initialize(Context context, Class<?> pushService) {
        context.startService(new Intent(context, pushService));
        clientId = UUID.randomUUID().toString().replace("-", "");
    }

    public String getClientid(Context context) {
        return clientId;
    }
}
