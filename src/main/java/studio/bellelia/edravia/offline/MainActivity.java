/*
 * Runs a web game bundled in the app's assets inside a WebView. The pages and assets are served
 * from a virtual https origin through shouldInterceptRequest, and file and content access are
 * switched off. When the INTERNET permission is granted, manifest metadata supplies a peer server
 * that subresources may reach and an invite host. Validated invite links from VIEW intents reach
 * the page either in the start URL fragment or by script once the page has finished loading. Page
 * script can call back through a JavaScript bridge to share an invite. The activity holds one
 * WebView at a time, rebuilds it after a renderer crash and destroys it on teardown.
 */
package studio.bellelia.edravia.offline;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
    private static final String LOCAL_HOST = "appassets.androidplatform.net";
    private static final String START_PAGE = "https://appassets.androidplatform.net/index.html";
    /**
     * Decoded asset paths may only hold letters, digits, underscore, dot, slash and hyphen, so a
     * path with a space or any other symbol fails; loadAsset rejects ".." separately.
     */
    private static final Pattern ASSET_PATH = Pattern.compile("[A-Za-z0-9_./-]+");
    private static final String INVITE_PATH = "/convite/";
    /**
     * A valid code is "ED1" plus three groups, each a dot and 32 lowercase hex digits, so it is 3
     * + 3 * 33 = 102 characters; this narrow alphabet is what lets the code be spliced into script
     * and URLs.
     */
    private static final Pattern INVITE =
        Pattern.compile("ED1(?:\\.[0-9a-f]{32}){3}");
    private static final int PANEL_COLOR = Color.rgb(37, 45, 38);
    /**
     * Stays empty unless metadata sets it, and empty turns off both invite parsing and sharing.
     */
    private String inviteHost = "";
    /**
     * Holds a validated invite until the page can receive it; it is cleared as soon as it is
     * handed over.
     */
    private String pendingInvite;
    /**
     * Becomes true only after the current WebView fires onPageFinished; it is reset for each new
     * WebView.
     */
    private boolean pageReady;
    private WebView game;
    private FrameLayout root;
    /**
     * Null when INTERNET is not granted or the package lookup fails.
     */
    private Bundle onlineMetadata;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(PANEL_COLOR);
        getWindow().setNavigationBarColor(PANEL_COLOR);
        root = new FrameLayout(this);
        root.setBackgroundColor(PANEL_COLOR);
        // From this API level apps are drawn edge to edge, so padding by the system bar and cutout
        // insets keeps the WebView clear of them while the panel colour fills the margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) root.setOnApplyWindowInsetsListener((v, insets) -> {
            var safe = insets.getInsets(WindowInsets.Type.systemBars() |
                WindowInsets.Type.displayCutout());
            v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        setContentView(root);
        // Must run before inviteCode, which reads inviteHost.
        onlineMetadata = readOnlineMetadata();
        if (onlineMetadata != null) inviteHost = onlineMetadata.getString(
            "edravia.invite.host", "");
        pendingInvite = inviteCode(getIntent());
        showGame();
    }

    private Bundle readOnlineMetadata() {
        // Without INTERNET the metadata is ignored entirely, so no peer or invite host is set and
        // the game runs offline.
        if (checkSelfPermission(Manifest.permission.INTERNET) !=
            PackageManager.PERMISSION_GRANTED) return null;
        try {
            var application = getPackageManager().getApplicationInfo(getPackageName(),
                PackageManager.GET_META_DATA);
            if ((application.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                WebView.setWebContentsDebuggingEnabled(true);
            return application.metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    private void showGame() {
        var assets = getAssets();
        var online = checkSelfPermission(Manifest.permission.INTERNET) ==
            PackageManager.PERMISSION_GRANTED;
        String peerHost = onlineMetadata == null ? "" :
            onlineMetadata.getString("edravia.peer.host", "");
        // With no metadata the peer host is empty and the port defaults to 443.
        int peerPort = onlineMetadata == null ? 443 :
            onlineMetadata.getInt("edravia.peer.port", 443);
        game = new WebView(this);
        pageReady = false;
        game.setBackgroundColor(PANEL_COLOR);
        var settings = game.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // All content arrives through interception, so direct file and content loading is not
        // needed.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Without INTERNET even network loads the interceptor passes through are blocked.
        settings.setBlockNetworkLoads(!online);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (online) game.addJavascriptInterface(new InviteShare(), "EdraviaShare");
        game.setWebChromeClient(new WebChromeClient());
        game.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Ignores callbacks from a WebView that has already been replaced after a crash.
                if (view == game) {
                    pageReady = true;
                    openPendingInvite();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so links leaving the local origin do
                // nothing.
                return !isInternal(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
                var uri = request.getUrl();
                var scheme = uri.getScheme();
                // Data and blob URLs are left for WebView to handle itself.
                if ("data".equals(scheme) || "blob".equals(scheme)) return null;
                // Subresource requests to the configured peer server go to the network.
                if (online && !request.isForMainFrame() && "https".equals(scheme) &&
                    peerHost.equals(uri.getHost()) &&
                    (uri.getPort() == -1 ? 443 : uri.getPort()) == peerPort &&
                    uri.getUserInfo() == null) return null;
                // Anything not a GET to the local origin, including a main-frame load of the peer
                // host, gets a 403.
                if (!isInternal(uri) || !"GET".equals(request.getMethod()))
                    return errorResponse(403, "Forbidden");
                return loadAsset(assets, uri);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true marks the crash as handled so the app process survives; the dead
                // WebView is dropped first.
                destroyGame();
                if (!isFinishing()) {
                    // Reopen rebuilds a fresh WebView through showGame; the dialog cannot be
                    // dismissed without a choice.
                    new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Campo interrompido")
                        .setMessage("O componente gráfico do Android precisou reiniciar.")
                        .setPositiveButton("Reabrir",
                            (dialog, which) -> showGame())
                        .setNegativeButton("Sair",
                            (dialog, which) -> finish())
                        .setCancelable(false)
                        .show();
                }
                return true;
            }
        });
        root.addView(game, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // The pending invite is consumed here; offline it is discarded, online it becomes the
        // start fragment, e.g. index.html#convite=ED1.<hex>.<hex>.<hex>.
        var invite = online ? pendingInvite : null;
        pendingInvite = null;
        game.loadUrl(invite == null ? START_PAGE :
            START_PAGE + "#convite=" + invite);
    }

    private String inviteCode(Intent intent) {
        if (inviteHost.isEmpty() || intent == null ||
            !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        var uri = intent.getData();
        if (uri == null || !"https".equals(uri.getScheme()) ||
            !inviteHost.equals(uri.getHost()) ||
            !INVITE_PATH.equals(uri.getPath()) || uri.getQuery() != null ||
            uri.getUserInfo() != null ||
            (uri.getPort() != -1 && uri.getPort() != 443)) return null;
        // The encoded fragment is used, so any percent-escape makes the pattern fail.
        var code = uri.getEncodedFragment();
        return code == null || !INVITE.matcher(code).matches() ? null : code;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        var invite = inviteCode(intent);
        // A new intent to a running activity is checked again, including the permission.
        if (invite == null ||
            checkSelfPermission(Manifest.permission.INTERNET) !=
            PackageManager.PERMISSION_GRANTED) return;
        pendingInvite = invite;
        openPendingInvite();
    }

    private void openPendingInvite() {
        // If the page is not ready yet, the invite stays pending and onPageFinished delivers it.
        if (game == null || !pageReady || pendingInvite == null) return;
        var invite = pendingInvite;
        pendingInvite = null;
        // Rewrites the URL fragment without adding a history entry, then dispatches an
        // edravia-invite event on window.
        game.evaluateJavascript("history.replaceState(null,'','#convite=" + invite +
            "');window.dispatchEvent(new Event('edravia-invite'));", null);
    }

    /**
     * JavascriptInterface methods are called on a WebView background thread, which is why UI work
     * is posted with runOnUiThread.
     */
    private final class InviteShare {
        @JavascriptInterface
        public void shareInvite(String invite, boolean whatsapp) {
            // The input comes from page script, so it is validated again here.
            if (inviteHost.isEmpty() || invite == null ||
                !INVITE.matcher(invite).matches()) return;
            var text = "Convite para uma batalha privada em Edrávia!\n" +
                "https://" + inviteHost + INVITE_PATH + "#" + invite;
            runOnUiThread(() -> {
                // The activity may have finished by the time the posted work runs.
                if (isFinishing() || isDestroyed()) return;
                var share = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
                // The chooser is the fallback when WhatsApp was not asked for or no WhatsApp route
                // opened.
                if (whatsapp && openWhatsApp(share, text)) return;
                startActivity(Intent.createChooser(share, "Compartilhar convite"));
            });
        }

        private boolean openWhatsApp(Intent share, String text) {
            // Tries each package name in order, and the first that resolves wins; otherwise it
            // falls back to a wa.me link carrying the encoded text.
            for (var application : new String[]{"com.whatsapp",
                "com.whatsapp.w4b"}) {
                try {
                    startActivity(new Intent(share).setPackage(application));
                    return true;
                } catch (ActivityNotFoundException ignored) {
                }
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/?text=" + Uri.encode(text))));
                return true;
            } catch (ActivityNotFoundException ignored) {
                return false;
            }
        }
    }

    private static boolean isInternal(Uri uri) {
        // A port of -1 means the URI gives no explicit port.
        var port = uri.getPort();
        return "https".equals(uri.getScheme()) &&
            LOCAL_HOST.equals(uri.getHost()) &&
            (port == -1 || port == 443) && uri.getUserInfo() == null;
    }

    private static WebResourceResponse loadAsset(AssetManager assets, Uri uri) {
        var path = uri.getPath();
        // A bare origin or "/" serves the start page.
        if (path == null || path.isEmpty() || "/".equals(path)) path = "/index.html";
        // After the checks, a request for /css/a.css opens the asset game/css/a.css.
        if (!path.startsWith("/") || !ASSET_PATH.matcher(path).matches() ||
            path.contains("..")) return errorResponse(404, "Not Found");
        var mime = mimeType(path);
        // Only text types and JavaScript declare a UTF-8 charset; binary assets pass none.
        var encoding = mime.startsWith("text/") ||
            "application/javascript".equals(mime) ? "UTF-8" : null;
        try {
            return new WebResourceResponse(mime, encoding, 200, "OK",
                Collections.singletonMap("X-Content-Type-Options", "nosniff"),
                assets.open("game" + path, AssetManager.ACCESS_STREAMING));
        } catch (IOException error) {
            // A missing asset becomes a 404 rather than an exception.
            return errorResponse(404, "Not Found");
        }
    }

    private static String mimeType(String path) {
        // lastIndexOf returns -1 when there is no dot, so "/LICENSE" gives the whole path
        // "/license" and falls to octet-stream; "/a.b/c" gives "b/c", which also falls to the
        // default.
        var extension = path.substring(path.lastIndexOf('.') + 1)
            .toLowerCase(Locale.ROOT);
        return switch (extension) {
            case "html" -> "text/html";
            case "css" -> "text/css";
            case "js" -> "application/javascript";
            case "svg" -> "image/svg+xml";
            case "png" -> "image/png";
            case "webp" -> "image/webp";
            case "mp3" -> "audio/mpeg";
            case "mp4" -> "video/mp4";
            case "woff" -> "font/woff";
            case "woff2" -> "font/woff2";
            case "webmanifest" -> "application/manifest+json";
            case "txt" -> "text/plain";
            default -> "application/octet-stream";
        };
    }

    private static WebResourceResponse errorResponse(int status, String phrase) {
        // The body is the reason phrase itself.
        return new WebResourceResponse("text/plain", "UTF-8", status, phrase,
            Collections.emptyMap(),
            new ByteArrayInputStream(phrase.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (game != null) {
            game.onResume();
            // Tells page script about every resume through a custom window event.
            game.evaluateJavascript("window.dispatchEvent(new Event('edravia-native-resume'))", null);
        }
    }

    @Override
    protected void onPause() {
        // The WebView is paused before the activity's own pause handling.
        if (game != null) game.onPause();
        super.onPause();
    }

    private void destroyGame() {
        if (game == null) return;
        // The view is detached from its parent before destroy is called.
        root.removeView(game);
        game.destroy();
        game = null;
    }

    @Override
    protected void onDestroy() {
        destroyGame();
        super.onDestroy();
    }
}
