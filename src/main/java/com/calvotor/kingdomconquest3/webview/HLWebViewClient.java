/*
 * Decides every navigation inside the web view. A URL containing the exit command closes the
 * screen and reports the URL path to Unity. A URL on the allowed host, or on any host when none is
 * set, is loaded; anything else is dropped with a log entry.
 */
package com.calvotor.kingdomconquest3.webview;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvotor.kingdomconquest3.HLDebug;
import com.calvotor.kingdomconquest3.TokenMap;
import com.unity3d.player.UnityPlayer;

class HLWebViewClient extends WebViewClient
{
    private final String m_exitCommand;
    private final String m_homeHost;
    
    HLWebViewClient(String exitCommand, String homeHost)
    {
        m_exitCommand = exitCommand;
        m_homeHost = homeHost;
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        HLDebug.LogError(HLDebug.TAG_WEBVIEW, "Error (" + errorCode + ") - " + description);
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        HLDebug.Log(HLDebug.TAG_WEBVIEW, "Loading URL - " + url);
        
        Uri parseURL = Uri.parse(url);
        
        // This is a substring match, so the command may appear anywhere in the URL, including its
        // query.
        if (url.contains(m_exitCommand))
        {
            HLWebViewActivity.GetActivity().finish();
            UnityPlayer.UnitySendMessage(TokenMap.UNITY_PLUGIN_NAME, "WebViewClosed", parseURL.getPath());
        }
        else if (m_homeHost == null || m_homeHost.equalsIgnoreCase(parseURL.getHost()))
        {
            // The host comparison ignores letter case. A null home host means external links were
            // allowed.
            view.loadUrl(url);
        }
        else
        {
            HLDebug.Log(HLDebug.TAG_WEBVIEW, "External URL blocked (host = " + m_homeHost + ") (url = " + url + ")");
        }

        // Returning true stops the WebView from loading by itself. Allowed URLs were already
        // loaded above, so a blocked link just does nothing.
        return true;
    }
}
