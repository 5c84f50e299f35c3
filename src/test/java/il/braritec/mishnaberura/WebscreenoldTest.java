/*
 * Checks Webscreenold with SDK_INT forced to 17. The page first loads the bare subject file and
 * loads the anchor only once progress reaches 100. The title reads "Loading..." until then, and
 * the window is fullscreen. After leaving and returning, a siman chosen from the long-click dialog
 * is the URL loaded at the next progress of 100.
 */
package il.braritec.mishnaberura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebscreenoldTest {

	@Test
	public void belowSdk18TheAnchorLoadsOnceThePageIsDone() {
		// 17 lies below both SDK values that WebscreenTest runs with.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		// The static field is reset here, because it outlives earlier tests in the process.
		Webscreenold.restorePosition = 0;
		MishnaBerura list = Robolectric.buildActivity(MishnaBerura.class).setup().get();
		ActivityController<Activity> controller = WebscreenTest.open(list, 1, 2);
		Activity screen = controller.get();
		WebView page = WebscreenTest.page(screen, R.id.web_container);
		String subject = list.getResources().getStringArray(R.array.urls)[1];
		assertEquals(subject, shadowOf(page).getLastLoadedUrl());

		shadowOf(page).getWebChromeClient().onProgressChanged(page, 60);
		assertEquals("Loading...", screen.getTitle().toString());
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		// Group 1 child 2 gets anchor 0017, but only after the load finishes.
		assertEquals(subject + "#HtmpReportNum0017_L2", shadowOf(page).getLastLoadedUrl());
		assertEquals(screen.getString(R.string.app_name), screen.getTitle().toString());
		assertNotEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// a siman chosen later, once the screen was left and shown again, stays when its load is done
		controller.pause().stop().restart().start().resume();
		shadowOf(page).getOnLongClickListener().onLongClick(page);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		// Dialog item 4 gives anchor 0019, which is still the loaded URL after progress reaches
		// 100.
		assertEquals(subject + "#HtmpReportNum0019_L2", shadowOf(page).getLastLoadedUrl());
	}
}
