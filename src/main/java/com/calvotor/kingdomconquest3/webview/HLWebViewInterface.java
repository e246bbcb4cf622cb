/*
 * Static entry points the Unity side uses to drive the web view screen. Header fields are staged
 * into the activity's shared map first. Open or OpenWithHTML then packs the launch settings into
 * intent extras and starts the activity from the game activity. Close finishes whichever web view
 * screen was created last, if any.
 */
package com.calvotor.kingdomconquest3.webview;

import android.app.Activity;
import android.content.Intent;

import com.calvotor.kingdomconquest3.ActivityGame;
import com.calvotor.kingdomconquest3.HLDebug;
import com.calvotor.kingdomconquest3.TokenMap;

final public class HLWebViewInterface
{
    public static void PrepareWebViewHeaderField(String key, String val)
    {
        // Header values may carry credentials, so only the field name is logged
        HLDebug.Log(HLDebug.TAG_WEBVIEW, "Adding header field pair (" + key + ")");
        // Staged headers apply only to the next launch, because the activity clears them when
        // destroyed.
        HLWebViewActivity.AddHeaderPair(key, val);
    }
    
    public static void Open(String url, String exitCommand, boolean allowExternal)
    {
        Activity activity = ActivityGame.GetActivity();
        Intent newWebView = new Intent(activity, HLWebViewActivity.class);
        newWebView.putExtra(TokenMap.WEBVIEW_URL, url);
        newWebView.putExtra(TokenMap.WEBVIEW_EXIT_COMMAND, exitCommand);
        // Passing false restricts navigation to the host of the given URL.
        newWebView.putExtra(TokenMap.WEBVIEW_ALLOW_EXTERNAL, allowExternal);
        ActivityGame.GetActivity().startActivity(newWebView);
    }
    
    public static void OpenWithHTML(String html, String baseUrl, String exitCommand)
    {
        Activity activity = ActivityGame.GetActivity();
        Intent newWebView = new Intent(activity, HLWebViewActivity.class);
        newWebView.putExtra(TokenMap.WEBVIEW_HTML, html);
        newWebView.putExtra(TokenMap.WEBVIEW_BASE_URL, baseUrl);
        newWebView.putExtra(TokenMap.WEBVIEW_EXIT_COMMAND, exitCommand);
        // Always true here, since no URL is passed whose host could serve as the limit.
        newWebView.putExtra(TokenMap.WEBVIEW_ALLOW_EXTERNAL, true);
        ActivityGame.GetActivity().startActivity(newWebView);
    }
    
    public static void Close()
    {
        Activity webView = HLWebViewActivity.GetActivity();
        // This is null until a web view screen has been created, and then there is nothing to
        // finish.
        if (webView != null)
        {
            webView.finish();
        }
    }
}
