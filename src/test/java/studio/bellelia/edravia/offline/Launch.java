/*
 * Resolves the app's launcher intent through the package manager, then builds and sets up the
 * activity that intent names under Robolectric and finds its WebView through WebViewSide. The last
 * URL the WebView loaded is passed back to the WebView's own client as a main-frame GET, and the
 * component, the URL, and the served status, MIME type and first body line are printed.
 */
package studio.bellelia.edravia.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start (README): launches the package as Android's launcher does, under Robolectric, and
 * prints the launched component, the URL its WebView loaded and what its WebViewClient serves.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        var application = RuntimeEnvironment.getApplication();
        var intent = application.getPackageManager()
            .getLaunchIntentForPackage(application.getPackageName());
        var component = intent.getComponent();
        // setup() runs create, start and resume, so the page load has been requested before the
        // URL is read; asSubclass fails at once if the launcher component is not an Activity.
        var activity = Robolectric.buildActivity(Class.forName(component.getClassName())
            .asSubclass(Activity.class), intent).setup().get();
        var game = WebViewSide.game(activity);
        var url = shadowOf(game).getLastLoadedUrl();
        var response = shadowOf(game).getWebViewClient().shouldInterceptRequest(game,
            WebViewSide.request(url, "GET", true));
        // Only the first line is read, decoded as UTF-8.
        var page = new BufferedReader(new InputStreamReader(response.getData(),
            StandardCharsets.UTF_8));
        System.out.println(component.flattenToShortString());
        System.out.println(url);
        System.out.println(response.getStatusCode() + " " + response.getMimeType() + " " +
            page.readLine());
    }
}
