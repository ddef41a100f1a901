/*
 * Runs the update service under Robolectric against a MockWebServer that plays the install host
 * through a TLS proxy tunnel, with shadow connectivity and download managers in place of the
 * device's. startWithVersion queues one version response, starts the service, checks its two
 * requests and waits for a download to be enqueued; startAndJoin instead waits out the threads the
 * service spawns. Assertions then read the shadow download queue, started services and activities,
 * and the shared preferences. The trust store set once per class and the proxy properties set per
 * test must exist before the service connects.
 */
package com.ixderio.haifu.haifu.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.igexin.sdk.PushManager;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.application.update.UpdateActivity;
import com.ixderio.haifu.haifu.base.component.getui.PushService;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * One patch above the installed 1.0.0 checked below, so it counts as newer and should lead to
     * a download.
     */
    private static final String NEWER = "{\"version\":\"v1.0.1\"}";

    private final MockWebServer server = new MockWebServer();

    private Application app;

    private DownloadManager downloadManager;

    private static HeldCertificate certificate;

    @BeforeClass
    public static void trustInstallHost() throws Exception {
        // a certificate for the install host that the JVM is made to trust, once for all tests
        certificate = new HeldCertificate.Builder().addSubjectAlternativeName("install.vendor.example").build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("install", certificate.certificate());
        File trustFile = File.createTempFile("trust", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        // Pointing the JVM's default trust store at this file lets clients using default TLS trust
        // accept the mock server's certificate for the install host.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @Before
    public void setUp() throws Exception {
        // the install server: the vendor host is reached through a proxy that is this machine's MockWebServer,
        // which tunnels to itself over TLS with that certificate
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        // The true argument above makes the server accept a CONNECT and tunnel TLS; start binds
        // the host and port that the proxy properties read next.
        server.start();
        // HTTPS from clients that follow the JVM's default proxy settings now goes to the mock
        // server.
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        app = RuntimeEnvironment.getApplication();
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        setNetwork(ConnectivityManager.TYPE_WIFI, null);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so later tests send no HTTPS to the server about to shut down.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.shutdown();
    }

    /**
     * A negative type yields no active network at all; otherwise one connected network of that
     * type with the given extra info, returned so callers can adjust it further.
     */
    private NetworkInfo setNetwork(int type, String extraInfo) {
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        if (info != null) {
            shadowOf(info).setExtraInfo(extraInfo);
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        return info;
    }

    private DownloadService startWithVersion(String body) throws Exception {
        // Answers the CONNECT and then upgrades that socket to TLS; the next response is the
        // version file served through the tunnel.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        server.enqueue(new MockResponse().setBody(body));
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // Each take waits up to five seconds; the lines pin the tunnelled host and port and the
        // version path.
        assertEquals("CONNECT install.vendor.example:443 HTTP/1.1", server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
        assertEquals("GET /install/android/version.json HTTP/1.1", server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
        // Polls at most 30 times, 50 ms apart (about 1.5 s), idling the main looper each round;
        // tests that expect no download let it run out.
        for (int i = 0; i < 30 && shadowOf(downloadManager).getRequestCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    private static void startAndJoin(Intent intent) throws InterruptedException {
        // Any thread absent from this snapshot is taken as spawned by the service and joined for
        // up to five seconds, so its effects land before assertions.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildService(DownloadService.class, intent).create();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(5000);
            }
        }
    }

    @Test
    public void launcherStartsDownloadService() throws Exception {
        // No active network and no queued response: only the launch chain and the push service
        // start are checked.
        setNetwork(-1, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        startAndJoin(started);
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadsNewerVersionOnWifi() throws Exception {
        startWithVersion(NEWER);
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        // The service keeps the id of its enqueued download in a static field, used here to find
        // the shadow request.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(DownloadService._downloadID));
        assertEquals(Uri.parse("https://install.vendor.example/install/android/app-release.apk"), request.getUri());
        // The JSON version v1.0.1 appears in the file name haifuv1.0.1.apk, placed in the public
        // Downloads directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "haifuv1.0.1.apk"),
                new File(request.getDestination().getPath()));
    }

    @Test
    public void downloadsNothingWhenAConditionFails() throws Exception {
        // Each start blocks on one condition: unparsable body, missing version key, then a version
        // equal to the installed one.
        startWithVersion("not json");
        startWithVersion("{\"name\":\"v1.0.1\"}");
        startWithVersion("{\"version\":\"v1.0.0\"}");

        // An APK already at the target path also blocks it; deleting it afterwards keeps later
        // cases apart.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "haifuv1.0.1.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        startWithVersion(NEWER);
        assertTrue(apk.delete());

        // A particular device brand blocks it and is reset afterwards; below, a mobile connection
        // does too, and the zero count covers all six starts.
        ShadowSystemProperties.override("ro.product.brand", "SUNMI");
        startWithVersion(NEWER);
        ShadowSystemProperties.override("ro.product.brand", "generic");

        setNetwork(ConnectivityManager.TYPE_MOBILE, "cmnet");
        startWithVersion(NEWER);
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void completedDownloadOpensInstaller() throws Exception {
        DownloadService service = startWithVersion(NEWER);
        long id = DownloadService._downloadID;
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(id));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        final String apk = request.getDestination().getPath();
        // Any query on the downloaded-file Uri gets a one-row cursor whose every column reads as
        // the APK path.
        shadowOf(app.getContentResolver()).setCursor(downloadManager.getUriForDownloadedFile(id), new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndexOrThrow(String columnName) {
                return 0;
            }

            @Override
            public String getString(int columnIndex) {
                return apk;
            }

            @Override
            public void close() {
            }
        });
        // Idling the main looper after the broadcast lets the registered completion receiver run
        // before the checks.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("file://" + apk, update.getStringExtra("downloadFileUriPath"));
        // After handing over the APK the service must stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File(apk)), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storesPushClientIdOnceAndKeepsIt() throws Exception {
        setNetwork(-1, null);
        SharedPreferences preferences = MyInfoUtils.getInstance(app).getMySharedPreferences();
        preferences.edit().clear().commit();
        startAndJoin(null);
        String clientId = preferences.getString("clientId", "null");
        assertEquals(PushManager.getInstance().getClientid(app), clientId);

        // A second start must keep the first stored id, not overwrite it.
        startAndJoin(null);
        assertEquals(clientId, preferences.getString("clientId", "null"));
    }

    @Test
    public void reportsNetworkState() {
        assertTrue(InternetUtils.isNetworkConnected(app));
        assertEquals(DownloadService.NETTYPE_WIFI, DownloadService.getNetworkType(app));
        // Both upper-case CMNET and lower-case cmwap extra info map to their own mobile types.
        setNetwork(ConnectivityManager.TYPE_MOBILE, "CMNET");
        assertEquals(DownloadService.NETTYPE_CMNET, DownloadService.getNetworkType(app));
        setNetwork(ConnectivityManager.TYPE_MOBILE, "cmwap");
        assertEquals(DownloadService.NETTYPE_CMWAP, DownloadService.getNetworkType(app));
        // A network that exists but is marked unavailable counts as disconnected.
        shadowOf(setNetwork(ConnectivityManager.TYPE_WIFI, null)).setAvailableStatus(false);
        assertFalse(InternetUtils.isNetworkConnected(app));
        // With no active network, connection is false and the type falls back to 0.
        setNetwork(-1, null);
        assertFalse(InternetUtils.isNetworkConnected(app));
        assertEquals(0, DownloadService.getNetworkType(app));
    }

    @Test
    public void comparesVersionsAndReadsInstalledOne() {
        // Each case pits a v-prefixed first version against a plain second; higher parts win
        // first, so 1.1.0 beats 1.0.9 though its last part is smaller.
        assertTrue(DownloadService.compareVersion("v2.0.0", "1.9.9", false));
        assertTrue(DownloadService.compareVersion("v1.1.0", "1.0.9", false));
        assertTrue(DownloadService.compareVersion("v1.0.2", "1.0.1", false));
        // Equal versions give false, so only a strictly newer first version counts.
        assertFalse(DownloadService.compareVersion("v1.0.1", "1.0.1", false));
        assertFalse(DownloadService.compareVersion("v1.0.9", "1.1.0", false));
        assertEquals("1.0.0", DownloadService.getVerName(app));
        assertEquals(1, DownloadService.getVerCode(app));
    }
}
