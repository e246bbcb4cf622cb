/*
 * Checks the web view plug-in through HLWebViewActivity. Open and OpenWithHTML start the activity
 * from the game, Started rebuilds it from the intent Robolectric recorded, and View digs the
 * WebView out of its layout. The tests expect prepared headers to go with one Open only, and Close
 * to finish the activity. Links stay inside the view only for the opened host, unless the third
 * Open argument is true. Back steps through history before it finishes, and a link containing the
 * exit command closes the view and sends its path to Unity.
 */
package com.calvotor.kingdomconquest3.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.calvotor.kingdomconquest3.ActivityGame;
import com.calvotor.kingdomconquest3.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HLWebViewInterfaceTest
{
	private static final String URL = "https://news.example.com/today";

	/**
	 * Starts the web view activity that the game asked for.
	 */
	private static ActivityController<HLWebViewActivity> Started()
	{
		// getNextStartedActivity removes the intent it returns, so each Open must be matched by
		// exactly one Started; with nothing started it gives null.
		return Robolectric.buildActivity(HLWebViewActivity.class, shadowOf(ActivityGame.GetActivity()).getNextStartedActivity()).setup();
	}

	private static WebView View(ActivityController<HLWebViewActivity> web)
	{
		ViewGroup layout = (ViewGroup)((ViewGroup)web.get().findViewById(android.R.id.content)).getChildAt(0);
		// The WebView is expected to be the first child of the activity's root layout, which is
		// itself the first child of the content view.
		return (WebView)layout.getChildAt(0);
	}

	@Test
	public void OpenLoadsWithHeadersOnceAndCloseFinishes()
	{
		GameHost.Launch();
		HLWebViewInterface.PrepareWebViewHeaderField("X-Player", "player-1");
		HLWebViewInterface.Open(URL, "close-webview", false);
		ActivityController<HLWebViewActivity> web = Started();
		assertEquals(URL, shadowOf(View(web)).getLastLoadedUrl());
		assertEquals(Collections.singletonMap("X-Player", "player-1"), shadowOf(View(web)).getLastAdditionalHttpHeaders());
		HLWebViewInterface.Close();
		assertTrue(web.get().isFinishing());
		// Destroying the finished activity ends its lifecycle before the next Open starts another
		// one.
		web.destroy();

		HLWebViewInterface.Open(URL, "close-webview", false);
		// The header prepared for the first Open is not sent again.
		assertTrue(shadowOf(View(Started())).getLastAdditionalHttpHeaders().isEmpty());
		HLWebViewInterface.OpenWithHTML("<p>News</p>", "https://news.example.com/", "close-webview");
		ShadowWebView.LoadDataWithBaseURL html = shadowOf(View(Started())).getLastLoadDataWithBaseURL();
		assertEquals("<p>News</p> https://news.example.com/", html.data + " " + html.baseUrl);
	}

	@Test
	public void LinksFollowTheExitCommandTheHostRuleAndTheHistory()
	{
		GameHost.Launch();
		HLWebViewInterface.Open(URL, "close-webview", false);
		ActivityController<HLWebViewActivity> web = Started();
		WebView view = View(web);
		// A link to another host is reported as handled and is not loaded, so the last loaded URL
		// stays the opened one.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example.org/page"));
		assertEquals(URL, shadowOf(view).getLastLoadedUrl());
		// The host is compared without regard to case, so NEWS.example.com counts as the opened
		// host and loads inside the view.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://NEWS.example.com/more");
		assertEquals("https://NEWS.example.com/more", shadowOf(view).getLastLoadedUrl());
		shadowOf(view).pushEntryToHistory(URL);
		// With two history entries, the first back goes back without finishing; the second back
		// finishes the activity.
		shadowOf(view).pushEntryToHistory("https://NEWS.example.com/more");
		web.get().onBackPressed();
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(web.get().isFinishing());
		web.get().onBackPressed();
		assertTrue(web.get().isFinishing());

		// With true, links to other hosts load inside the view as well.
		HLWebViewInterface.Open(URL, "close-webview", true);
		web = Started();
		view = View(web);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example.org/page");
		assertEquals("https://other.example.org/page", shadowOf(view).getLastLoadedUrl());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example.org/close-webview?done=1");
		assertTrue(web.get().isFinishing());
		// Only the path reaches Unity: no host and no "?done=1" query.
		assertEquals(Arrays.asList("/close-webview"), GameHost.UnityMessages("WebViewClosed"));
	}
}
