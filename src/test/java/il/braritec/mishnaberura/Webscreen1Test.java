/*
 * Tests Webscreen1, which loads promotion_url and passes the page's links to other apps. A market
 * link becomes an ACTION_VIEW intent with no component. An http link loads in the page and is also
 * sent to the browser activity by name. With activity checking on, links that no app takes still
 * leave the page loading the next URL.
 */
package il.braritec.mishnaberura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Webscreen1Test {

	@Test
	public void promotionPageOpensItsLinksOutside() {
		Webscreen1 screen = Robolectric.buildActivity(Webscreen1.class).setup().get();
		WebView page = WebscreenTest.page(screen, R.id.web_container);
		assertEquals(screen.getString(R.string.promotion_url), shadowOf(page).getLastLoadedUrl());
		WebViewClient client = shadowOf(page).getWebViewClient();

		client.shouldOverrideUrlLoading(page, "market://details?id=il.example");
		Intent market = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=il.example", market.getDataString());
		// With no component set, the system picks the app that handles the market scheme.
		assertNull(market.getComponent());

		client.shouldOverrideUrlLoading(page, "http://example.org/oc/other.html");
		// The http link is loaded in the page as well as being started outside.
		assertEquals("http://example.org/oc/other.html", shadowOf(page).getLastLoadedUrl());
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals("http://example.org/oc/other.html", browser.getDataString());
		assertEquals("com.android.browser.BrowserActivity", browser.getComponent().getClassName());

		// where no installed app takes a link, the page stays
		shadowOf(screen.getApplication()).checkActivities(true);
		// checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents that
		// no registered activity handles, so both calls must return without it escaping.
		client.shouldOverrideUrlLoading(page, "market://details?id=il.example");
		client.shouldOverrideUrlLoading(page, "http://example.org/oc/third.html");
		assertEquals("http://example.org/oc/third.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void configurationChangeAsksForPortrait() {
		ActivityController<Webscreen1> controller = Robolectric.buildActivity(Webscreen1.class).setup();
		// Shares the rotation helper with the list and web screen tests.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, WebscreenTest.turned(controller));
	}
}
