/*
 * Shows a full-screen WebView with either a remote URL or inline HTML, set up entirely from intent
 * extras. Callers stage request headers in the shared static map before launching. onCreate then
 * builds the WebView with a client that applies the exit command and host limit, wipes cookies and
 * cache, and loads the page. The static activity reference lets other classes finish the screen.
 * The map is emptied when an instance is destroyed, so headers must be added again before each
 * launch.
 */
package com.calvotor.kingdomconquest3.webview;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calvotor.kingdomconquest3.TokenMap;

import java.util.HashMap;
import java.util.Map;

public class HLWebViewActivity extends Activity
{
    /**
     * Set by the most recent onCreate and read through GetActivity, so the client and the
     * interface can finish this screen.
     */
    private static Activity     s_activity = null;
    /**
     * These headers are sent only with the first loadUrl of a remote page. Later navigations,
     * reloaded by the client, carry none.
     */
    private static Map<String, String> s_headerMap = new HashMap<String, String>();

    private WebView             m_webView = null;
    private FrameLayout         m_layout = null;
    
    @Override
    protected void onCreate(Bundle icicle)
    {
        // Bootstrap the activity
        s_activity = this;
        super.onCreate(icicle);
        
        // Extract bundle data
        Bundle bundle = getIntent().getExtras();
        final String url = bundle.getString(TokenMap.WEBVIEW_URL);
        final String html = bundle.getString(TokenMap.WEBVIEW_HTML);
        final String baseUrl = bundle.getString(TokenMap.WEBVIEW_BASE_URL);
        final String exitCommand = bundle.getString(TokenMap.WEBVIEW_EXIT_COMMAND);
        // When external links are allowed, the ternary never parses the URL, which lets
        // OpenWithHTML launch with no URL extra. Otherwise navigation is limited to the starting
        // URL's host.
        final String homeHost = bundle.getBoolean(TokenMap.WEBVIEW_ALLOW_EXTERNAL) ? null : Uri.parse(url).getHost();
        
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_webView = new WebView(s_activity);
                m_webView.setWebChromeClient(new WebChromeClient());                
                m_webView.setWebViewClient(new HLWebViewClient(exitCommand, homeHost));
                
                WebSettings webSettings = m_webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setDomStorageEnabled(true);
                
                m_layout = new FrameLayout(s_activity);
                s_activity.addContentView(m_layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                m_layout.addView(m_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                
                // Called after the WebView exists so that its cache and history are wiped too, and
                // before the load so that the page starts with no stored cookies.
                clearCookies();
                
                // Inline HTML wins when both HTML and a URL are present. The base URL resolves the
                // HTML's relative links.
                if (html != null)
                    m_webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
                else
                    m_webView.loadUrl(url, s_headerMap);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clearing here keeps headers staged for one visit from being sent on the next.
        s_headerMap.clear();
    }
    
    @Override
    public void onBackPressed()
    {
        // Back steps through the page history first and only closes the screen once none is left.
        if (m_webView.canGoBack())
            m_webView.goBack();
        else
            super.onBackPressed();
    }
    
    public static void AddHeaderPair(String key, String val)
    {
        s_headerMap.put(key, val);
    }
    
    public static Activity GetActivity()
    {
        return s_activity;
    }
    
    @SuppressWarnings("deprecation")
    private void clearCookies()
    {
        // API level 21 added removeAllCookies and flush. Older releases need the CookieSyncManager
        // sequence below.
        if (Build.VERSION.SDK_INT >= 21)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(s_activity.getApplicationContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
        if (m_webView != null)
        {
            m_webView.clearCache(true);
            m_webView.clearHistory();
        }
    }
}
