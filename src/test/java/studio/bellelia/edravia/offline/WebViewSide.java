package studio.bellelia.edravia.offline;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

/** The WebView's side for the start and the tests: finds the activity's WebView and builds requests. */
final class WebViewSide {
    private WebViewSide() {
    }

    /** The WebView in the activity's root layout, or null when there is none. */
    static WebView game(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        var root = (ViewGroup) content.getChildAt(0);
        return root.getChildCount() == 0 ? null : (WebView) root.getChildAt(0);
    }

    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
