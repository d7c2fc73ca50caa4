/*
 * Stand-in for Crosswalk's XWalkView (not served from Maven Central): a small replacement that
 * hands on to Android's WebView.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

public class XWalkView extends WebView {
    public XWalkView(Context context, Activity activity) {
        super(context);
    }

    public void setUserAgentString(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }

    /** Loads url, or content with url as its base when content is given. */
    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }
}
