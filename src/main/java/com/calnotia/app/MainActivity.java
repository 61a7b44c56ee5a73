/*
 * Hosts the app's web layer in a Capacitor activity and adds native behaviour around it.
 * Configuration changes force a relayout, auth deep links hand a validated code to the page, and
 * the system back button asks the page first. It also exposes an APK self-update bridge to the
 * page as MyNotesUpdate. The update flow has a required order: download() writes a fixed cache
 * file and signals calnotiaUpdateReady, and only then can install() hand that same file to the
 * system installer.
 */
package com.calnotia.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BridgeActivity {

    // Принудительно перерисовать web-слой при смене конфигурации:
    // сразу и ещё дважды с задержкой.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The reference is final so that the delayed runnables below redraw this same WebView
        // instance.
        final WebView web = getBridge().getWebView();
        Runnable redraw = () -> {
            // Layout params are reset to MATCH_PARENT each pass, and both the WebView and its
            // parent request layout.
            ViewGroup.LayoutParams lp = web.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            web.requestLayout();
            web.getParent().requestLayout();
        };
        redraw.run();
        // The 300 ms and 800 ms repeats run the same pass again after the layout settles; nothing
        // cancels them, so rapid configuration changes queue several passes.
        web.postDelayed(redraw, 300);
        web.postDelayed(redraw, 800);
    }

    // Deep link авторизации: хост auth, параметр code.
    // URL с кодом не пишется в журнал: достаём только сам код проверкой
    // формата и сразу передаём в страницу. Доставка с повтором:
    // на холодном запуске страница, принимающая код, появляется позже.
    private void handleAuthLink(Intent intent) {
        // A null intent, missing data or any host other than auth ends here without side effects.
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"auth".equals(data.getHost())) return;
        String code = data.getQueryParameter("code");
        // Строгий формат одноразового кода: строка из base64url-алфавита
        // длиной 16–128 символов, поэтому её можно вставить в строку JS.
        if (code == null || !code.matches("[A-Za-z0-9_-]{16,128}")) return;
        deliverAuthCode(code, 0);
    }

    private void deliverAuthCode(final String code, final int attempt) {
        // If the bridge or its WebView is gone, the code is dropped silently with no further
        // retry.
        if (getBridge() == null) return;
        final WebView web = getBridge().getWebView();
        if (web == null) return;
        // The script returns false while window.calnotiaAuth is not yet defined, and true after
        // calling it; the callback receives that result as a JSON string.
        web.evaluateJavascript(
            "(function(){if(!window.calnotiaAuth)return false;window.calnotiaAuth('" + code + "');return true;})()",
            value -> {
                // Any result other than "true" schedules another try 500 ms later. With attempts 0
                // to 20 that makes at most 21 tries over about 10 seconds, and the first true
                // stops the chain.
                if (!"true".equals(value) && attempt < 20) {
                    web.postDelayed(() -> deliverAuthCode(code, attempt + 1), 500);
                }
            }
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Warm starts arrive here, while a cold start's link is read from getIntent() in onCreate.
        handleAuthLink(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The interface is registered after super.onCreate, because the bridge and its WebView
        // exist only after that call.
        getBridge().getWebView().addJavascriptInterface(
            new UpdateBridge(getBridge().getWebView()), "MyNotesUpdate");
        handleAuthLink(getIntent());
        // Системная «назад»: сначала спрашиваем веб-слой, иначе
        // сворачиваем приложение (задача остаётся запущенной).
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // !! turns the page hook's answer into a boolean; a missing hook or a falsy result
                // sends the task to the background instead of finishing the activity.
                getBridge().getWebView().evaluateJavascript(
                    "(function(){return !!(window.calnotiaBack && window.calnotiaBack());})()",
                    v -> { if (!"true".equals(v)) moveTaskToBack(true); });
            }
        });
    }

    /** Обновление прямым APK. Скачивание идёт на фоновом потоке,
     *  прогресс и итог пробрасываются в страницу через хуки window.*.
     *  Установка начинается только явным вызовом install() из страницы. */
    public class UpdateBridge {
        private final WebView web;
        /**
         * A single thread runs downloads one after another; the executor is never shut down here.
         */
        private final ExecutorService io = Executors.newSingleThreadExecutor();
        /**
         * volatile lets JS-binder threads see the flag that the io thread clears.
         */
        private volatile boolean downloading = false;

        UpdateBridge(WebView web) { this.web = web; }

        private void js(String code) {
            // Calls come from binder and io threads, so the script is posted to the WebView's own
            // thread before it is evaluated.
            web.post(() -> web.evaluateJavascript(code, null));
        }

        // Только https и хосты из списка. URL приезжает извне
        // (страница → bridge): без allowlist можно было бы скачать
        // и установить произвольный APK.
        private boolean allowed(String url) {
            // A URL that cannot be parsed, any scheme other than https, or a null host all yield
            // false.
            try {
                Uri u = Uri.parse(url);
                String h = u.getHost();
                if (!"https".equals(u.getScheme()) || h == null) return false;
                return h.equals("notes.alpha.example")
                    || h.equals("notes.beta.example")
                    || h.equals("app.alpha.example")
                    || h.equals("app.beta.example")
                    || h.equals("ru.alpha.example")
                    || h.equals("ru.beta.example")
                    || h.equals("web.beta.example")
                    || h.equals("ru.web.beta.example")
                    || h.equals("updates-dl.storage.example");
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface
        public void download(String urlStr) {
            // A call made while a download is running reports failure at once and leaves the
            // running download untouched.
            if (downloading || !allowed(urlStr)) {
                js("window.calnotiaUpdateFailed&&window.calnotiaUpdateFailed()");
                return;
            }
            downloading = true;
            io.execute(() -> {
                HttpURLConnection conn = null;
                // install() looks for this same fixed path, which is the only link between the two
                // calls.
                File file = new File(getCacheDir(), "calnoTia-update.apk");
                try {
                    // Старый файл удаляем перед скачиванием.
                    if (file.exists() && !file.delete()) throw new Exception("old file");
                    // Переадресации проходим сами: каждый адрес — через тот же allowlist.
                    URL url = new URL(urlStr);
                    // Each hop opens a new connection. A non-3xx response ends the loop with conn
                    // still open; a missing Location or the 20-hop limit also ends it on a 3xx,
                    // which the 2xx check then rejects. Relative Locations resolve against the
                    // current URL.
                    for (int hops = 0; ; hops++) {
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(30000);
                        conn.setInstanceFollowRedirects(false);
                        conn.connect();
                        if (conn.getResponseCode() / 100 != 3) break;
                        String location = conn.getHeaderField("Location");
                        if (location == null || hops >= 20) break;
                        url = new URL(url, location);
                        // On rejection conn is still set, so finally disconnects it.
                        if (!allowed(url.toString())) throw new Exception("redirect");
                        conn.disconnect();
                        conn = null;
                    }
                    if (conn.getResponseCode() / 100 != 2)
                        throw new Exception("http " + conn.getResponseCode());
                    // getContentLength gives -1 when the length is unknown, which turns off the
                    // size check and the exact total.
                    int total = conn.getContentLength();
                    long done = 0;
                    try (InputStream in = conn.getInputStream();
                         FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[65536];
                        long last = 0;
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            done += n;
                            long now = System.currentTimeMillis();
                            // last starts at 0, so the first chunk always reports; after that,
                            // reports come at most about every 400 ms.
                            if (now - last > 400) {
                                last = now;
                                js("window.calnotiaUpdateProgress&&window.calnotiaUpdateProgress("
                                    + done + "," + total + ")");
                            }
                        }
                    }
                    // Проверка полноты: усечённое тело не должно уйти установщику.
                    if (total > 0 && done != total) throw new Exception("size");
                    // With an unknown total, done stands in for it, so the page still sees
                    // completion; for example, total -1 and done 5000000 report (5000000,5000000).
                    js("window.calnotiaUpdateProgress&&window.calnotiaUpdateProgress("
                        + done + "," + (total > 0 ? total : done) + ")");
                    js("window.calnotiaUpdateReady&&window.calnotiaUpdateReady()");
                } catch (Exception e) {
                    // Any partial file is removed so that install() finds nothing to install.
                    if (file.exists()) file.delete();
                    js("window.calnotiaUpdateFailed&&window.calnotiaUpdateFailed()");
                } finally {
                    if (conn != null) conn.disconnect();
                    // Cleared on every outcome, so a new download() is accepted afterwards.
                    downloading = false;
                }
            });
        }

        @JavascriptInterface
        public void install() {
            // Runs on the UI thread because it starts an activity from a JS-binder call.
            runOnUiThread(() -> {
                File file = new File(getCacheDir(), "calnoTia-update.apk");
                if (!file.exists()) { js("window.calnotiaUpdateFailed&&window.calnotiaUpdateFailed()"); return; }
                // The authority must match a FileProvider declared for the cache directory;
                // otherwise getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(MainActivity.this,
                        getPackageName() + ".fileprovider", file);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(uri, "application/vnd.android.package-archive");
                // NEW_TASK starts the installer in its own task, and the read grant lets it open
                // the content URI.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(i);
            });
        }
    }
}
