/*
 * Drives MainActivity through Robolectric the way the system would. It starts from the launcher
 * intent and from auth deep links on cold and warm start, then goes through configuration changes,
 * back presses, and the update bridge's download and install calls. The page's half is played by
 * hand: tests read the last script the WebView evaluated and answer its callback with "true" or
 * "false". Downloads go to an HTTPS MockWebServer, and their outcome is read from the scripts that
 * get posted to the main looper.
 */
package com.calnotia.app;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Each job from the start of the app, as Android starts it; the page's side is played by hand. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Sample auth code; the bad-link test also tries a shorter copy and a copy with a trailing
     * dot.
     */
    private static final String CODE = "Ab0_-cD1eF2gH3iJ4";
    /**
     * One HTTPS server stands in for every host name used here; it hands out queued responses in
     * order, whatever host or path is requested.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Set by start, then used for newIntent and configurationChange, so those calls need start to
     * have run first.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // The device's WebView is the host's part.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // Registers a WebView package with a version name, for code that asks which WebView the
        // device has.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The allowlisted names resolve to this machine through the hosts file that surefire sets.
        HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("updates-dl.storage.example")
            .addSubjectAlternativeName("notes.alpha.example")
            .addSubjectAlternativeName("notes.gamma.example").build();
        // The false leaves proxy tunnelling off; the server presents the one held certificate,
        // which names all three hosts.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
            .sslSocketFactory(), false);
        // The client side trusts just this certificate, so HttpsURLConnection calls reach the mock
        // server; the setting is static and outlives the test.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private MainActivity start(Intent intent) {
        // setup() runs create, start and resume, so the bridge and its WebView exist once this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.calnotia.app");
    }

    private static Intent link(String path) {
        // Deep links use the app's own scheme; path may carry a query string.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.calnotia.app://" + path));
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs whatever falls due, which is how
        // delayed retries and relayouts get run here.
        shadowOf(getMainLooper()).idleFor(ms, MILLISECONDS);
    }

    @Test
    public void launcherStartsTheBridgeWithTheUpdateInterface() {
        assertEquals(MainActivity.class.getName(), launcher().getComponent().getClassName());
        MainActivity activity = start(launcher());
        // Page scripts reach the update bridge under this interface name.
        assertTrue(web(activity).getJavascriptInterface("MyNotesUpdate") instanceof MainActivity.UpdateBridge);
    }

    @Test
    public void configurationChangeRelaysOutTheWebViewNowAndAfter300And800Ms() {
        MainActivity activity = start(launcher());
        ViewGroup.LayoutParams params = activity.getBridge().getWebView().getLayoutParams();
        params.width = 10;
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance means the activity handles the change itself instead of being
        // recreated.
        assertSame(activity, controller.get());
        // The first relayout happens during the change: the width set to 10 is back to
        // MATCH_PARENT at once.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        // The change itself runs the clock on by one frame (15 ms), so each wait keeps that margin.
        for (long[] wait : new long[][] {{270, 50}, {400, 100}}) {
            params.height = 10;
            idle(wait[0]);
            assertEquals(10, params.height);
            idle(wait[1]);
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        }
    }

    @Test
    public void coldStartAuthLinkIsRetriedUntilThePageTakesIt() {
        Intent authLink = link("auth?code=" + CODE);
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication()
            .getPackageManager().resolveActivity(authLink, 0).activityInfo.name);
        ShadowWebView web = web(start(authLink));
        // Startup alone evaluates the hand-off, with the code inside a single-quoted JS string.
        assertTrue(web.getLastEvaluatedJavascript().contains("window.calnotiaAuth('" + CODE + "')"));
        ValueCallback<String> first = web.getLastEvaluatedJavascriptCallback();
        // "false" tells the activity the page did not take the code.
        first.onReceiveValue("false");
        idle(500);
        ValueCallback<String> retry = web.getLastEvaluatedJavascriptCallback();
        // A new callback after 500 ms shows the hand-off was evaluated again.
        assertNotSame(first, retry);
        retry.onReceiveValue("true");
        idle(500);
        // After "true" nothing more is evaluated within the next 500 ms.
        assertSame(retry, web.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void warmStartAuthLinkIsTriedAtMost21Times() {
        ShadowWebView web = web(start(launcher()));
        controller.newIntent(link("auth?code=" + CODE));
        assertTrue(web.getLastEvaluatedJavascript().contains("window.calnotiaAuth('" + CODE + "')"));
        int tries = 0;
        // Answers "false" to every attempt and counts them; the loop ends once 500 ms pass without
        // a new callback, so tries counts all attempts, the first included.
        for (ValueCallback<String> seen = null; web.getLastEvaluatedJavascriptCallback() != seen; tries++) {
            seen = web.getLastEvaluatedJavascriptCallback();
            seen.onReceiveValue("false");
            idle(500);
        }
        assertEquals(21, tries);
    }

    @Test
    public void badAuthLinksGiveThePageNothing() {
        ShadowWebView web = web(start(launcher()));
        // A shorter code, the full code with a trailing dot, and a path other than auth.
        for (String path : new String[] {"auth?code=Ab0_-cD1eF2gH3i", "auth?code=" + CODE + ".", "login?code=" + CODE}) {
            controller.newIntent(link(path));
        }
        // None of them reaches evaluateJavascript, so the last script stays null.
        assertNull(web.getLastEvaluatedJavascript());
    }

    @Test
    public void backAsksThePageBeforeMovingTheTaskBack() {
        MainActivity activity = start(launcher());
        activity.onBackPressed();
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("window.calnotiaBack()"));
        // "true" means the page dealt with back itself.
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // "false" hands back to the activity, which then moves its task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    private String url(String host, String path) {
        // Builds a URL on the mock server's port under the given host name.
        return "https://" + host + ":" + server.getPort() + path;
    }

    private static MainActivity.UpdateBridge updates(MainActivity activity) {
        return (MainActivity.UpdateBridge) web(activity).getJavascriptInterface("MyNotesUpdate");
    }

    private static File apk() {
        // Where the update is written in the cache directory; the installer URI checked below
        // names the same file.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "calnoTia-update.apk");
    }

    /** Runs what the update posts to the page until it reports an end, and returns each script. */
    private static List<String> scriptsUntilEnd(MainActivity activity) throws InterruptedException {
        List<String> scripts = new ArrayList<>();
        // Real-time limit, because the download runs off the main thread and posts its scripts to
        // the looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (scripts.isEmpty() || !scripts.get(scripts.size() - 1).matches(".*Update(Ready|Failed)\\(\\)")) {
            // While nothing is queued, waits in real time for the download thread to post; the
            // test fails after 20 s.
            if (shadowOf(getMainLooper()).isIdle()) {
                assertTrue(System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            } else {
                shadowOf(getMainLooper()).runOneTask();
                // Records the WebView's last script after each task; the loop stops on one ending
                // in UpdateReady() or UpdateFailed().
                scripts.add(web(activity).getLastEvaluatedJavascript());
            }
        }
        return scripts;
    }

    @Test
    public void downloadFollowsAnAllowedRedirectAndRefusesASecondCallMeanwhile() throws Exception {
        MainActivity activity = start(launcher());
        byte[] body = new byte[200000];
        // A nonzero last byte lets the file comparison catch a truncated write.
        body[199999] = 7;
        // The first response redirects to another accepted host; the second carries the body.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", url("notes.alpha.example", "/b.apk")));
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        updates(activity).download(url("updates-dl.storage.example", "/a.apk"));
        // Made while the first download is still running, this call is refused, so its failure
        // script is the first end seen.
        updates(activity).download(url("updates-dl.storage.example", "/a.apk"));
        assertEquals(List.of("window.calnotiaUpdateFailed&&window.calnotiaUpdateFailed()"), scriptsUntilEnd(activity));
        List<String> scripts = scriptsUntilEnd(activity);
        assertTrue(scripts.get(0).contains("calnotiaUpdateProgress("));
        // The final progress call reports received and total bytes, both 200000.
        assertEquals(List.of("window.calnotiaUpdateProgress&&window.calnotiaUpdateProgress(200000,200000)",
            "window.calnotiaUpdateReady&&window.calnotiaUpdateReady()"), scripts.subList(scripts.size() - 2, scripts.size()));
        assertArrayEquals(body, Files.readAllBytes(apk().toPath()));
        // One request for the redirect and one for its target; the refused call sent none.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void installHandsTheDownloadedFileToTheSystemInstaller() throws Exception {
        MainActivity activity = start(launcher());
        updates(activity).install();
        // With no downloaded file, install reports failure and starts no activity.
        shadowOf(getMainLooper()).idle();
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("calnotiaUpdateFailed()"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        server.enqueue(new MockResponse().setBody("apk"));
        updates(activity).download(url("notes.alpha.example", "/a.apk"));
        scriptsUntilEnd(activity);
        updates(activity).install();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The file goes out as a FileProvider content URI, with read permission granted to the
        // installer.
        assertEquals("content://com.calnotia.app.fileprovider/cache/calnoTia-update.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
    }

    @Test
    public void refusedOrBrokenDownloadsFailAndLeaveNoFile() throws Exception {
        // Plain-HTTP server for the non-HTTPS case; it must get no request.
        MockWebServer plain = new MockWebServer();
        plain.enqueue(new MockResponse().setBody("apk"));
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", url("notes.gamma.example", "/b.apk")));
        server.enqueue(new MockResponse().setResponseCode(404));
        // Declares 100 bytes, sends three and disconnects, so the body ends short.
        server.enqueue(new MockResponse().setBody("apk").setHeader("Content-Length", 100)
            .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        server.enqueue(new MockResponse().setBody("apk"));
        // In order: plain http, a host the downloader refuses, a redirect to that host, a 404, and
        // a short body.
        String[] urls = {"http://notes.alpha.example:" + plain.getPort() + "/a.apk",
            url("notes.gamma.example", "/a.apk"), url("notes.alpha.example", "/redirect"),
            url("notes.alpha.example", "/404"), url("notes.alpha.example", "/short")};
        for (String url : urls) {
            // A fresh activity for each URL, so no download is still running from the previous
            // one.
            MainActivity activity = start(launcher());
            updates(activity).download(url);
            List<String> scripts = scriptsUntilEnd(activity);
            assertTrue(url, scripts.get(scripts.size() - 1).contains("calnotiaUpdateFailed()"));
            // A failed download leaves no file behind.
            assertFalse(url, apk().exists());
        }
        assertEquals(0, plain.getRequestCount());
        // The plain URL and the refused host get no request; the redirect, the 404 and the short
        // body cost one each.
        assertEquals(3, server.getRequestCount());
        plain.shutdown();
    }
}
