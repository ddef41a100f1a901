/*
 * Runs as a background service that checks a remote version file, downloads a newer package over
 * Wi-Fi and hands the finished file to the update screen, while separately registering with the
 * push SDK and caching its client id. On creation it starts the version request, and the OkHttp
 * callback posts the parsed version to the main-thread handler. The handler registers the
 * completion receiver and starts a download thread, which compares remote and installed versions
 * and enqueues a DownloadManager request whose id is kept in a static field. When the matching
 * completion broadcast arrives, the receiver opens the update activity and stops the service.
 */
package com.ixderio.haifu.haifu.base.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.update.UpdateActivity;
import com.ixderio.haifu.haifu.base.component.getui.PushIntentService;
import com.ixderio.haifu.haifu.base.component.getui.PushService;
import com.ixderio.haifu.haifu.base.component.http.bean.UpdateBean;
import com.ixderio.haifu.haifu.base.component.utils.GetAlbumImageUrl;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {

    public static final int NETTYPE_WIFI = 0x01;

    public static final int NETTYPE_CMWAP = 0x02;

    public static final int NETTYPE_CMNET = 0x03;

    /**
     * Static result of the most recent getNetworkType call; each call resets it to 0 before
     * classifying.
     */
    public static int netType;

    /**
     * Id of the latest enqueued download, set by downloading and matched by the completion
     * receiver so broadcasts for other downloads are ignored.
     */
    public static long _downloadID;

    private Uri downloadFileUri;

    private static final int GET_VERSION_FAIL = 100;

    private static final int GET_VERSION_SUCCESS = 101;

    private static final int GET_VERSION_ERROR = 102;

    private static String versionUrl = InternetUtils.VERSION_URL;

    private static String newPackageUrl = InternetUtils.NEW_PACKAGE_URL;

    /**
     * Remote version string, written by the handler before startDownload runs and read by the
     * download thread; empty means no version has been fetched.
     */
    private static String versionName = "";

    private Request request;

    /**
     * Both connect and read give up after five seconds, after which the callback's onFailure
     * fires.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(5000, TimeUnit.MILLISECONDS)
            .build();

    /**
     * Created during service construction, so it handles messages on the main thread; only
     * GET_VERSION_SUCCESS is acted on, and the fail and error codes fall to the default case,
     * ending the flow with no download.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_VERSION_SUCCESS:

                    versionName = (String) msg.obj;

                    // The completion receiver is registered only here, after a version arrives,
                    // which is why onDestroy has to tolerate a receiver that was never registered.
                    registerReceiver(_receiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                    startDownload(DownloadService.this);
                    break;
                default:
                    break;
            }
        }
    };


    private boolean isExist;


    /**
     * Sends an asynchronous GET for the version JSON; the callback runs off the main thread, so
     * every outcome is passed through the handler rather than acted on directly.
     */
    public void getVersion() {


        request = new Request.Builder().url(versionUrl).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(GET_VERSION_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String toJson = response.body().string();
                Message msg = Message.obtain();
                try {
                    JSONObject jsonObject = new JSONObject(toJson);
                    // A missing or JSON-null "version" key yields GET_VERSION_ERROR, while
                    // unparsable JSON yields GET_VERSION_FAIL.
                    if (!jsonObject.isNull("version")) {
                        String version = jsonObject.getString("version");
                        msg.what = GET_VERSION_SUCCESS;
                        msg.obj = version;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(GET_VERSION_ERROR);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(GET_VERSION_FAIL);
                }

            }
        });
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Without a connection the version check is skipped for this service instance, though the
        // push registration below still runs.
        if (InternetUtils.isNetworkConnected(DownloadService.this)) {
            getVersion();
        }
        // getClientId can block while waiting on the push SDK, so it runs on its own thread
        // instead of the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getClientId();
            }
        }).start();
    }

    /**
     * Initializes the push SDK and, when no id is cached, waits for the SDK to assign one and
     * stores it under "clientId"; the literal string "null" is the default that marks an empty
     * cache.
     */
    private void getClientId() {
        SharedPreferences sharedPreferences = MyInfoUtils.getInstance(DownloadService.this).getMySharedPreferences();

        PushManager.getInstance().registerPushIntentService(getApplicationContext(), PushIntentService.class);

        PushManager.getInstance().initialize(this.getApplicationContext(), PushService.class);
        String clientId = "";

        PushManager pushManager = PushManager.getInstance();
        if (sharedPreferences.getString("clientId", "null").equals("null")) {
            // poll until the push SDK has assigned a client id
            clientId = pushManager.getClientid(this);
            // Calls getClientid again with no pause, so this thread does not continue until the
            // SDK returns a non-null id.
            while (clientId == null) {
                clientId = pushManager.getClientid(this);
            }
            System.out.println("pushManager" + pushManager.toString());
            System.out.println("clientId" + clientId.toString());

            sharedPreferences.edit().putString("clientId", clientId).apply();
        } else {
            clientId = sharedPreferences.getString("clientId", "null");

        }


    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the version check again.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        // Unregistering throws IllegalArgumentException when the receiver was never registered,
        // which happens whenever no version was fetched.
        try {
            unregisterReceiver(_receiver);
        } catch (IllegalArgumentException e) {
            // receiver was never registered
        }
        super.onDestroy();
    }

    /**
     * Runs the checks on a new thread because they read package info and the filesystem. A
     * download is enqueued only when on Wi-Fi, a remote version is known, it is newer than the
     * installed one, the package file is not already in Downloads, and isSunmi returns false.
     */
    private void startDownload(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (getNetworkType(DownloadService.this) == NETTYPE_WIFI) {
                    if (!TextUtils.isEmpty(versionName)) {
                        String versionLocal = getVerName(DownloadService.this);
                        Boolean downBoolean = compareVersion(versionName, versionLocal, false);
                        if (downBoolean) {
                            if (!isApkExist(context, versionName)) {
                                //sunmi not upgrade
                                if(!isSunmi()){
                                    downloading(DownloadService.this, newPackageUrl, versionName);
                                }
                            }
                        }
                    }
                }

            }
        }).start();

    }

    /**
     * Enqueues a DownloadManager request with a visible notification into the public Downloads
     * folder. The file is named app name plus version plus ".apk", the same name isApkExist looks
     * for, so the two must change together. An empty URL enqueues nothing and leaves _downloadID
     * unchanged.
     */
    public static void downloading(Context context, String newPackageUrl, String versionName) {
        if (!TextUtils.isEmpty(newPackageUrl)) {
            DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(newPackageUrl));
            request.setMimeType("application/vnd.android.package-archive");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, context.getResources().getString(R.string.app_name) + versionName + ".apk");
            request.setTitle(context.getResources().getString(R.string.app_name));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            _downloadID = dManager.enqueue(request);
            System.out.println("下载完成");
        }

    }


    /**
     * Drops the first character of the remote version, then compares major, minor and patch
     * numbers in order; for example "v1.2.3" against "1.2.0" ties on 1 and 2, then 3 > 0 returns
     * true. When the local major or minor is larger, the passed-in downBoolean is returned
     * unchanged. The patch parts are read only when major and minor tie, and every part that is
     * read must parse as an integer.
     */
    public static Boolean compareVersion(String versionInternet, String versionLocal, Boolean downBoolean) {

        String[] versionSplitInternet = versionInternet.substring(1).split("\\.");
        String[] versionSplitLocal = versionLocal.split("\\.");
        int length = versionSplitInternet.length;

        if (Integer.parseInt(versionSplitInternet[0]) > Integer.parseInt(versionSplitLocal[0]))
            downBoolean = true;
        else if (Integer.parseInt(versionSplitInternet[0]) == Integer.parseInt(versionSplitLocal[0])) {
            if (Integer.parseInt(versionSplitInternet[1]) > Integer.parseInt(versionSplitLocal[1]))
                downBoolean = true;
            else if (Integer.parseInt(versionSplitInternet[1]) == Integer.parseInt(versionSplitLocal[1]))
                if (Integer.parseInt(versionSplitInternet[2]) > Integer.parseInt(versionSplitLocal[2]))
                    downBoolean = true;
                else downBoolean = false;
        }
        return downBoolean;
    }

    /**
     * Returns NETTYPE_WIFI for Wi-Fi. On mobile, an extra info of "cmnet" in any letter case gives
     * NETTYPE_CMNET and any other non-empty value gives NETTYPE_CMWAP. No network, another network
     * type, or mobile with empty extra info leaves the result at 0.
     */
    public static int getNetworkType(Context context) {
        netType = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            String extraInfo = networkInfo.getExtraInfo();
            if (!TextUtils.isEmpty(extraInfo)) {
                if (extraInfo.toLowerCase().equals("cmnet")) {
                    netType = NETTYPE_CMNET;
                } else {
                    netType = NETTYPE_CMWAP;
                }
            }
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = NETTYPE_WIFI;
        }
        return netType;
    }

    /**
     * Reads the version code of a fixed package name rather than this context's own package,
     * returning -1 when that package is not installed.
     */
    public static int getVerCode(Context context) {
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo("com.lifukeji.www", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("msg", e.getMessage());
        }
        return verCode;
    }

    /**
     * Same lookup as getVerCode, but for the version name, returning an empty string when the
     * package is not found.
     */
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    "com.lifukeji.www", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("msg", e.getMessage());
        }
        return verName;
    }

    /**
     * Returns false for an empty version; otherwise checks for the exact file name that
     * downloading writes into the public Downloads folder.
     */
    public static boolean isApkExist(Context context, String versionName) {

        boolean exists = false;
        File file;
        if (!TextUtils.isEmpty(versionName)) {
            String name = context.getResources().getString(R.string.app_name) + versionName + ".apk";
            File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            file = new File(externalStoragePublicDirectory, name);
            exists = file.exists();
        }
        return exists;
    }

    public static UpdateBean updateBean;

    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other downloads are ignored by the id check below; a missing id extra
            // is read as -1.
            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (_downloadID == downloadID) {
                DownloadManager dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                downloadFileUri = dManager.getUriForDownloadedFile(downloadID);
                // A null URI means there is no finished file, so the service stops without opening
                // the update screen.
                if (downloadFileUri == null) {
                    stopSelf();
                    return;
                }
                String downloadFileUriPath = "file://" + GetAlbumImageUrl.getPath(DownloadService.this, downloadFileUri);

                Intent updateIntent = new Intent(getApplicationContext(), UpdateActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                updateIntent.putExtra("downloadFileUriPath", downloadFileUriPath);
                startActivity(updateIntent);
                // Stopping the service triggers onDestroy, which unregisters this receiver.
                stopSelf();
            }
        }
    };

    /**
     * Returns true only when the ro.product.brand system property equals the checked brand string
     * exactly, including case; startDownload skips the download on such devices.
     */
    private boolean isSunmi() {
        String brand = SystemProperties.get("ro.product.brand");
        if ("SUNMI".equals(brand)) {
            return true;
        } else {
            return false;
        }
    }


}
