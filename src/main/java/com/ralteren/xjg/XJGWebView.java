/*
 * A WebView subclass whose constructors all pass the caller's context through getFixedContext
 * before handing it to WebView, so only on API 21 and 22 the view is built on a derived context.
 */
package com.ralteren.xjg;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class XJGWebView extends WebView {

    public XJGWebView(Context context) {
        super(getFixedContext(context));
    }

    public XJGWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public XJGWebView(Context context, AttributeSet attrs, int defStyle) {
        super(getFixedContext(context), attrs, defStyle);
    }

    public XJGWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(getFixedContext(context), attrs, defStyle, defStyleRes);
    }

    public XJGWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(getFixedContext(context), attrs, defStyle, privateBrowsing);
    }

    /**
     * Static because it is called inside super(...), before the instance exists.
     */
    private static Context getFixedContext(Context context) {
        // Equality checks, so API 20 and below and API 23 and up skip this branch.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            // On API 21 and 22, the WebView gets a context built from a fresh configuration.

            // Create a new configuration
            Configuration configuration = new Configuration();

            // Attach the configuration to the context
            return context.createConfigurationContext(configuration);
        }
        // Returned unchanged, not wrapped.
        return context;
    }
}
