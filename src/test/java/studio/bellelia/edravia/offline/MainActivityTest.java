/*
 * Drives MainActivity under Robolectric and checks its WebView: how it serves assets, how it
 * filters requests, how it receives and shares invites, how it recovers from renderer crashes and
 * how it passes on lifecycle calls. Online tests call goOnline before building the activity, which
 * grants INTERNET and writes meta-data into the package info the activity reads when it starts.
 * The helpers call the WebView client's callbacks directly with synthetic requests from
 * WebViewSide. They invoke the share bridge reflectively and read started intents from the shadow
 * application one at a time.
 */
package studio.bellelia.edravia.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every start loads this page, and an accepted invite is appended to it as a #convite=
     * fragment.
     */
    private static final String START_PAGE = "https://appassets.androidplatform.net/index.html";
    private static final String HEX = "0123456789abcdef0123456789abcdef";
    /**
     * The code has the form ED1. followed by three 32-character lowercase hex groups;
     * onlinePageSharesAnInvite shows that an upper-cased copy is refused.
     */
    private static final String CODE = "ED1." + HEX + "." + HEX + "." + HEX;
    /**
     * The invite link is on the invite host that goOnline sets, under the /convite/ path, with the
     * code in the fragment.
     */
    private static final String LINK = "https://localhost/convite/#" + CODE;
    private static final String TEXT = "Convite para uma batalha privada em Edrávia!\n" + LINK;
    /**
     * The activity evaluates this script to hand a running page an invite: it rewrites the hash
     * without navigating and then fires an event for the page to pick up.
     */
    private static final String INVITE_SCRIPT = "history.replaceState(null,'','#convite=" + CODE +
        "');window.dispatchEvent(new Event('edravia-invite'));";
    /**
     * This URL matches the peer host and port set in goOnline; the variants in requestFilterRules
     * that differ in scheme, port or user info are refused.
     */
    private static final String PEER = "https://localhost:8443/socket";
    private final android.app.Application application = RuntimeEnvironment.getApplication();

    /** Grants INTERNET and sets the meta-data the way an online build does, hosts on this machine. */
    private Bundle goOnline() {
        // Without this grant the meta-data is ignored, as the end of inviteLinkChecks shows.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        var metaData = new Bundle();
        metaData.putString("edravia.invite.host", "localhost");
        metaData.putString("edravia.peer.host", "localhost");
        metaData.putInt("edravia.peer.port", 8443);
        // Returning the bundle lets a test remove keys afterwards, and that changes what
        // activities started later see.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(
            application.getPackageName()).applicationInfo.metaData = metaData;
        return metaData;
    }

    private static ActivityController<MainActivity> start(Intent intent) {
        // setup() runs create, start and resume, so the WebView exists and has been told to load
        // its first URL.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView game(ActivityController<MainActivity> controller) {
        return WebViewSide.game(controller.get());
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private static String loaded(WebView game) {
        return shadowOf(game).getLastLoadedUrl();
    }

    private static String script(WebView game) {
        return shadowOf(game).getLastEvaluatedJavascript();
    }

    private static WebViewClient client(WebView game) {
        return shadowOf(game).getWebViewClient();
    }

    private static WebResourceResponse fetch(WebView game, String url, String method,
        boolean mainFrame) {
        // A null result means the client declines to intercept and leaves the load to the WebView.
        return client(game).shouldInterceptRequest(game,
            WebViewSide.request(url, method, mainFrame));
    }

    private static int status(WebView game, String url, boolean mainFrame) {
        return fetch(game, url, "GET", mainFrame).getStatusCode();
    }

    /** Calls the page's bridge as the WebView does, by reflection on an annotated method. */
    private static void share(WebView game, String code, boolean whatsapp) throws Exception {
        var bridge = shadowOf(game).getJavascriptInterface("EdraviaShare");
        var method = bridge.getClass().getMethod("shareInvite", String.class, boolean.class);
        assertNotNull(method.getAnnotation(JavascriptInterface.class));
        // setAccessible lets invoke reach the method even when the bridge's class is not public.
        method.setAccessible(true);
        method.invoke(bridge, code, whatsapp);
    }

    private Intent started() {
        // Each call removes one intent from the queue; null means nothing more was started.
        return shadowOf(application).getNextStartedActivity();
    }

    /** Shows the crash dialog of the activity's WebView and clicks one of its buttons. */
    private static AlertDialog crashAndClick(WebView game, int button) {
        // The client must report that it handled the gone renderer, and only then is a dialog
        // expected.
        assertTrue(client(game).onRenderProcessGone(game, null));
        var dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as replacing the WebView or
        // finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void launcherStartsFullScreenWebViewOnTheStartPageOffline() {
        var game = game(start(application.getPackageManager()
            .getLaunchIntentForPackage(application.getPackageName())));
        assertEquals(START_PAGE, loaded(game));
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, game.getLayoutParams().height);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, game.getLayoutParams().width);
        assertEquals(Color.rgb(37, 45, 38),
            ((ColorDrawable) ((View) game.getParent()).getBackground()).getColor());
        // The offline build blocks network loads and installs no share bridge.
        assertTrue(game.getSettings().getBlockNetworkLoads());
        assertNull(shadowOf(game).getJavascriptInterface("EdraviaShare"));
    }

    @Test
    public void servesTheGameFilesFromTheAssets() throws Exception {
        var response = fetch(game(start(new Intent())), START_PAGE, "GET", true);
        assertEquals(200, response.getStatusCode());
        assertEquals("text/html", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertEquals("nosniff", response.getResponseHeaders().get("X-Content-Type-Options"));
        assertArrayEquals(application.getAssets().open("game/index.html").readAllBytes(),
            response.getData().readAllBytes());
    }

    @Test
    public void assetRules() {
        var game = game(start(new Intent()));
        // Both the bare host and "/" resolve to the HTML start page.
        for (var url : new String[]{"", "/"})
            assertEquals("text/html", fetch(game, "https://appassets.androidplatform.net" + url,
                "GET", true).getMimeType());
        // Path traversal, a percent-encoded name and a missing file each get 404 rather than an
        // error.
        for (var path : new String[]{"/../game/index.html", "/a%20b.html", "/missing.css"})
            assertEquals(path, 404, status(game, "https://appassets.androidplatform.net" + path,
                false));
    }

    @Test
    public void keepsThePageOffTheNetwork() {
        var game = game(start(new Intent()));
        // Only GET is served; a POST to the asset page, or any other host while offline, gets 403.
        assertEquals(403, fetch(game, START_PAGE, "POST", false).getStatusCode());
        assertEquals(403, status(game, "https://localhost/x.js", false));
        // A non-http scheme returns null and is left to the WebView.
        assertNull(fetch(game, "data:text/plain,a", "GET", false));
        // A top-level navigation to another host is claimed by the client (true), while the start
        // page loads normally (false).
        assertTrue(client(game).shouldOverrideUrlLoading(game,
            WebViewSide.request("https://localhost/", "GET", true)));
        assertFalse(client(game).shouldOverrideUrlLoading(game,
            WebViewSide.request(START_PAGE, "GET", true)));
    }

    @Test
    public void requestFilterRules() {
        goOnline();
        var game = game(start(new Intent()));
        // Each URL differs from an allowed origin in its scheme, its port, its user info, or by
        // using the peer host without the peer port.
        for (var url : new String[]{"http://appassets.androidplatform.net/index.html",
            "https://appassets.androidplatform.net:8443/index.html",
            "https://user@appassets.androidplatform.net/index.html", "https://localhost/socket",
            "https://user@localhost:8443/socket", "http://localhost:8443/socket"})
            assertEquals(url, 403, status(game, url, false));
        // Even the exact peer URL is refused when it is a main-frame load.
        assertEquals(403, status(game, PEER, true));
        assertNull(fetch(game, "blob:https://appassets.androidplatform.net/1", "POST", false));
    }

    @Test
    public void onlinePeerRequestsPassToTheNetwork() {
        goOnline();
        var game = game(start(new Intent()));
        assertFalse(game.getSettings().getBlockNetworkLoads());
        // Online, the peer URL as a subresource passes through untouched (null).
        assertNull(fetch(game, PEER, "GET", false));
    }

    @Test
    public void onlineInviteLinkOpensTheGameAtTheInvite() {
        goOnline();
        assertEquals(START_PAGE + "#convite=" + CODE, loaded(game(start(view(LINK)))));
    }

    @Test
    public void inviteLinkChecks() throws Exception {
        var metaData = goOnline();
        // An explicit default port 443 is accepted as the same link.
        assertEquals(START_PAGE + "#convite=" + CODE,
            loaded(game(start(view("https://localhost:443/convite/#" + CODE)))));
        // These are refused: another host, another path, a query, another port, user info, http, a
        // percent-encoded character in the code, and a code one character short; each still opens
        // the plain start page.
        for (var link : new String[]{"https://example.org/convite/#" + CODE,
            "https://localhost/convites/#" + CODE, "https://localhost/convite/?a=1#" + CODE,
            "https://localhost:8443/convite/#" + CODE, "https://user@localhost/convite/#" + CODE,
            "http://localhost/convite/#" + CODE, LINK.replace("ED1.0", "ED1.%30"),
            LINK.substring(0, LINK.length() - 1)})
            assertEquals(link, START_PAGE, loaded(game(start(view(link)))));
        // Only ACTION_VIEW delivers an invite; the same data under ACTION_SEND is ignored.
        assertEquals(START_PAGE, loaded(game(start(view(LINK).setAction(Intent.ACTION_SEND)))));
        // An empty invite host turns off both receiving and sharing.
        metaData.remove("edravia.invite.host");
        var game = game(start(view(LINK)));
        assertEquals(START_PAGE, loaded(game));
        share(game, CODE, false);
        assertNull(started());
        // Restoring the meta-data while denying INTERNET also keeps invites out.
        goOnline();
        shadowOf(application).denyPermissions(Manifest.permission.INTERNET);
        assertEquals(START_PAGE, loaded(game(start(view(LINK)))));
    }

    @Test
    public void inviteArrivingWhileRunningWaitsForThePageAndIsHandedOnce() {
        goOnline();
        var controller = start(new Intent());
        var game = game(controller);
        // An invite arriving while the page is still loading is held back until the client reports
        // the page as finished.
        controller.newIntent(view(LINK));
        assertNotEquals(INVITE_SCRIPT, script(game));
        client(game).onPageFinished(game, START_PAGE);
        assertEquals(INVITE_SCRIPT, script(game));
        // Evaluating "0" overwrites the last script, so the second onPageFinished is shown not to
        // replay the invite.
        game.evaluateJavascript("0", null);
        client(game).onPageFinished(game, START_PAGE);
        assertEquals("0", script(game));
    }

    @Test
    public void onlinePageSharesAnInvite() throws Exception {
        goOnline();
        var game = game(start(new Intent()));
        // The upper-cased code is refused, and nothing is started.
        share(game, CODE.toUpperCase(), false);
        assertNull(started());
        share(game, CODE, false);
        // A plain share goes through a chooser that wraps a text/plain SEND carrying TEXT.
        var chooser = started();
        assertEquals("Compartilhar convite", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        var text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", text.getType());
        assertEquals(TEXT, text.getStringExtra(Intent.EXTRA_TEXT));
        share(game, CODE, true);
        // With the WhatsApp flag set and no resolution checking, the intent targets the
        // com.whatsapp package.
        assertEquals("com.whatsapp", started().getPackage());
    }

    @Test
    public void whatsAppFallsBackToBusinessThenTheLinkThenTheChooser() throws Exception {
        goOnline();
        var game = game(start(new Intent()));
        // With checking on, starting an intent that has no registered handler fails, so
        // com.whatsapp, which is never registered, always falls through.
        shadowOf(application).checkActivities(true);
        var link = view("https://wa.me/?text=" + Uri.encode(TEXT));
        // Targets are registered from least to most preferred: the chooser, then the wa.me link,
        // then WhatsApp Business. After each registration the newest target must be the one
        // started, which proves the order of the fallbacks.
        var targets = new Intent[]{new Intent(Intent.ACTION_CHOOSER), link,
            new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp.w4b")};
        for (var target : targets) {
            var handler = new ResolveInfo();
            handler.activityInfo = new ActivityInfo();
            handler.activityInfo.packageName = "handler";
            handler.activityInfo.name = "handler.Main";
            shadowOf(application.getPackageManager()).addResolveInfoForIntent(target, handler);
            share(game, CODE, true);
            // filterEquals compares action, data, type, package, component and categories, but not
            // extras.
            assertTrue(target.filterEquals(started()));
        }
    }

    @Test
    public void rendererCrashOffersReopenOrExit() {
        var activity = start(new Intent()).get();
        var dead = WebViewSide.game(activity);
        // "Reabrir" destroys the dead WebView and builds a new one on the start page.
        var dialog = crashAndClick(dead, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertEquals("Reabrir", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        var fresh = WebViewSide.game(activity);
        assertEquals(START_PAGE, loaded(fresh));
        // "Sair" removes the WebView and finishes the activity.
        dialog = crashAndClick(fresh, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Sair", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertNull(WebViewSide.game(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invitesAreNotReplayedAfterARendererCrash() {
        goOnline();
        var controller = start(view(LINK));
        var dead = game(controller);
        // This invite arrived in the loaded URL, so finishing that page evaluates no invite
        // script.
        client(dead).onPageFinished(dead, START_PAGE + "#convite=" + CODE);
        assertNotEquals(INVITE_SCRIPT, script(dead));
        crashAndClick(dead, AlertDialog.BUTTON_POSITIVE);
        var fresh = game(controller);
        // After the crash, the new WebView loads the plain start page, without the earlier invite.
        assertEquals(START_PAGE, loaded(fresh));
        // The fresh page isn't ready yet, and a late callback of the dead WebView doesn't make it so.
        controller.newIntent(view(LINK));
        // A late callback from the destroyed WebView must not release the pending invite into the
        // new one.
        client(dead).onPageFinished(dead, START_PAGE);
        assertNotEquals(INVITE_SCRIPT, script(fresh));
        client(fresh).onPageFinished(fresh, START_PAGE);
        assertEquals(INVITE_SCRIPT, script(fresh));
    }

    @Test
    public void pauseAndResumeReachTheWebView() {
        // Only create runs here, so resume must not have reached the WebView yet.
        var controller = Robolectric.buildActivity(MainActivity.class, new Intent()).create();
        var game = game(controller);
        assertFalse(shadowOf(game).wasOnResumeCalled());
        controller.start().resume();
        assertTrue(shadowOf(game).wasOnResumeCalled());
        // Resuming also tells the page through a window event.
        assertEquals("window.dispatchEvent(new Event('edravia-native-resume'))", script(game));
        controller.pause();
        assertTrue(shadowOf(game).wasOnPauseCalled());
    }
}
