/*
 * Runs every test once for each row of platforms, forcing SDK_INT so that the list starts the
 * matching web screen class. Tests reach screens as a user would: open taps a list child, and
 * start builds the activity named by the captured intent and drains the main looper.
 * RecordingWebView replaces Robolectric's WebView shadow so that find and picture-listener calls
 * can be checked. setUp resets the screens' static fields before each test, because they persist
 * between tests in one process.
 */
package il.braritec.mishnaberura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The web screen's jobs, opened from the list as MishnaBerura opens it: Webscreen above SDK 18,
 * Webscreenold at 18.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = WebscreenTest.RecordingWebView.class)
public class WebscreenTest {

	/** Robolectric's WebView keeps what its find and picture calls are given. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Last text given to findAll, or null if findAll was never called.
		 */
		String found;
		/**
		 * Counts findNext calls, whatever their direction.
		 */
		int nextFound;
		/**
		 * Last listener set, or null if the screen set none; drawn uses it to fire a first
		 * picture.
		 */
		WebView.PictureListener pictureListener;

		@Implementation
		protected int findAll(String find) {
			found = find;
			// Reports zero matches; no real search takes place.
			return 0;
		}

		@Implementation
		protected void findNext(boolean forward) {
			nextFound++;
		}

		@Implementation
		protected void setPictureListener(WebView.PictureListener listener) {
			pictureListener = listener;
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "SDK_INT {0}")
	public static List<Object[]> platforms() {
		// Each row is the single constructor argument, and it names the run "SDK_INT 35" or
		// "SDK_INT 18".
		return Arrays.asList(new Object[][] { { 35 }, { 18 } });
	}

	private final int sdk;
	/**
	 * Every open in one test goes through this one list, so started intents are read from its
	 * shadow; it stays null until list() first runs.
	 */
	private ActivityController<MishnaBerura> list;

	public WebscreenTest(int sdk) {
		this.sdk = sdk;
	}

	@Before
	public void setUp() {
		// SDK_INT is set by reflection before any activity is built, because the screens and
		// History branch on it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		// the screens' statics outlive an activity, as in one process; a stop resets the first two
		Webscreen.restorePosition = Webscreenold.restorePosition = 0;
		// History writes a slot index from 0 upward into these fields, so -1 lies outside any
		// slot.
		Webscreen.historyPosition = Webscreenold.historyPosition = -1;
	}

	static ActivityController<Activity> start(Intent intent) {
		try {
			// The intent must name a component; loading its class lets one helper start Webscreen,
			// Webscreenold, Prefs or History.
			Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			// The intent is passed through so the screen sees its extras; setup runs the lifecycle
			// up to resume.
			ActivityController<Activity> controller = Robolectric.buildActivity(screen, intent).setup();
			// This runs whatever the screen posted to the main looper during setup before the test
			// checks it.
			shadowOf(Looper.getMainLooper()).idle();
			return controller;
		} catch (ClassNotFoundException e) {
			// A class that cannot be loaded fails the test instead of surfacing a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/** Taps child of group in the list and starts the screen that it asks for. */
	static ActivityController<Activity> open(MishnaBerura list, int group, int child) {
		ExpandableListView simanim = list.getExpandableListView();
		// The group must be expanded for the child to have a flat list position; collapsing first
		// leaves it expanded whatever its earlier state.
		simanim.collapseGroup(group);
		simanim.expandGroup(group);
		// The packed group and child position becomes the row index that the click needs; for
		// group 25 child 2, this is the row of the third child under that group.
		simanim.performItemClick(null, simanim.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		return start(shadowOf(list).getNextStartedActivity());
	}

	/**
	 * The WebView in container; it is given the frame that a device lays out, since
	 * Robolectric's WebView has no renderer to size it.
	 */
	static WebView page(Activity screen, int container) {
		WebView page = (WebView) ((FrameLayout) screen.findViewById(container)).getChildAt(0);
		// Only the right and bottom edges are set, so the page is 320 wide and 240 high from its
		// origin.
		ReflectionHelpers.setField(page, "mRight", 320);
		ReflectionHelpers.setField(page, "mBottom", 240);
		return page;
	}

	/** The list, started once the test has set the storage state. */
	private MishnaBerura list() {
		if (list == null) {
			list = Robolectric.buildActivity(MishnaBerura.class).setup();
		}
		return list.get();
	}

	/** Turns the device to landscape and returns the orientation that the screen then asks for. */
	static int turned(ActivityController<? extends Activity> controller) {
		// The current configuration is copied so that only the orientation changes.
		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		return controller.get().getRequestedOrientation();
	}

	private ActivityController<Activity> open(int group, int child) {
		return open(list(), group, child);
	}

	/** A restored page as a device draws it: the new page starts at the top, then its first picture comes. */
	private static WebView drawn(Activity screen) {
		WebView page = page(screen, R.id.web_container);
		// Any earlier scroll is wiped, so a later getScrollY sees only what the screen sets after
		// its first picture.
		page.scrollTo(0, 0);
		RecordingWebView shadow = Shadow.extract(page);
		// If the screen set no listener, the page stays at the top.
		if (shadow.pictureListener != null) {
			shadow.pictureListener.onNewPicture(page, null);
		}
		return page;
	}

	private static String url(WebView page) {
		return shadowOf(page).getLastLoadedUrl();
	}

	private String subject(int group) {
		// The urls array is indexed by group and holds the subject file that each group's screen
		// loads.
		return list().getResources().getStringArray(R.array.urls)[group];
	}

	private SharedPreferences saved() {
		// This is the same preferences file that the screens and History use.
		return list().getSharedPreferences(Webscreen.PREFS_NAME, 0);
	}

	private static File shot(int slot) {
		// This builds the same path that History.shot builds for a slot.
		return new File(Environment.getExternalStorageDirectory() + "/MishnaBerura/", "History_" + slot + ".jpg");
	}

	@Test
	public void openingASimanLoadsItsAnchorAndTheCompanionPage() {
		Activity screen = open(25, 2).get();
		assertEquals(sdk > 18 ? Webscreen.class : Webscreenold.class, screen.getClass());
		// The main page gets the subject file with a four-digit anchor, and the companion starts
		// on mishna_berura_url.
		assertEquals(subject(25) + "#HtmpReportNum0415_L2", url(page(screen, R.id.web_container)));
		assertEquals(screen.getString(R.string.mishna_berura_url), url(page(screen, R.id.web_container1)));
	}

	@Test
	public void anchorsArePaddedAndOffsetByFile() {
		// Each row gives the group, the child and the expected anchor number. %04d pads the
		// number, so 11 becomes "0011" and 391 + 69 = 460 becomes "0460".
		int[][] opens = { { 0, 0, 0 }, { 0, 11, 11 }, { 7, 0, 105 }, { 26, 1, 391 + 69 },
				{ 27, 0, 405 + 91 }, { 28, 0, 420 + 124 }, { 29, 0, 435 + 146 }, { 36, 3, 543 + 22 } };
		for (int[] o : opens) {
			String anchor = String.format("#HtmpReportNum%04d_L2", o[2]);
			assertEquals(subject(o[0]) + anchor, url(page(open(o[0], o[1]).get(), R.id.web_container)));
		}
	}

	@Test
	public void restorePositionReopensTheSavedPageAndScroll() {
		ActivityController<Activity> first = open(4, 6);
		page(first.get(), R.id.web_container).scrollTo(0, 230);
		// Stopping the first screen is what saves its page and its scroll of 230.
		first.pause().stop();

		// Item 2 of the list menu starts a screen that reopens the saved page without an anchor.
		shadowOf(list()).clickMenuItem(2);
		Activity restored = start(shadowOf(list()).getNextStartedActivity()).get();
		WebView page = drawn(restored);
		assertEquals(subject(4), url(page));
		assertEquals(230, page.getScrollY());
	}

	@Test
	public void theChosenFontSizeReachesTheNextSimanOpened() {
		WebSettings companion = page(open(0, 0).get(), R.id.web_container1).getSettings();
		// Before any choice, the companion page uses font size 14.
		assertEquals(14, companion.getDefaultFontSize());

		shadowOf(list()).clickMenuItem(1);
		Prefs prefs = (Prefs) start(shadowOf(list()).getNextStartedActivity()).get();
		assertEquals(18, ((ListPreference) prefs.getPreferenceScreen().getPreference(0)).getEntries().length);
		// Tapping row 0 of the settings list opens the font list dialog, and entry 12 is chosen
		// there.
		prefs.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 12, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The list is paused and resumed, as when returning from Prefs, before the next siman
		// opens.
		list.pause().resume();

		Activity screen = open(0, 1).get();
		// After the choice, the main page uses 24 and the companion uses 19.
		assertEquals(24, page(screen, R.id.web_container).getSettings().getDefaultFontSize());
		assertEquals(19, page(screen, R.id.web_container1).getSettings().getDefaultFontSize());
	}

	@Test
	public void historyShowsTheScreenshotsAndReopensTheChosenEntry() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted before list() first runs, and with no slots stored, History shows
		// zero entries.
		assertEquals(0, ((Gallery) start(new Intent(list(), History.class)).get().findViewById(R.id.gallery)).getCount());
		for (int group = 0; group < 2; group++) {
			ActivityController<Activity> screen = open(group, 3);
			// The two screens leave with scrolls of 100 and 101, filling slots 0 and 1.
			page(screen.get(), R.id.web_container).scrollTo(0, 100 + group);
			screen.pause().stop();
		}
		// Item 4 exists only with mounted storage, as the list test shows.
		shadowOf(list()).clickMenuItem(4);
		Activity history = start(shadowOf(list()).getNextStartedActivity()).get();
		Gallery gallery = history.findViewById(R.id.gallery);
		assertEquals(2, gallery.getCount());
		// A non-null drawable in cell 1 shows that slot 1's screenshot file was decoded.
		assertNotNull(((ImageView) gallery.getChildAt(1)).getDrawable());
		// Position 0 reopens group 0 at the scroll of 100 stored for slot 0.
		gallery.performItemClick(null, 0, 0);
		WebView page = drawn(start(shadowOf(history).getNextStartedActivity()).get());
		assertEquals(subject(0), url(page));
		assertEquals(100, page.getScrollY());
	}

	@Test
	public void searchFindsTheTextAndCloseRestoresTheTable() {
		Activity screen = open(1, 1).get();
		shadowOf(screen).clickMenuItem(Menu.FIRST);
		LinearLayout bar = screen.findViewById(R.id.layoutId);
		// The search bar holds three children: close at 0, next at 1 and the text box at 2. While
		// the bar is shown, the table is hidden.
		assertEquals(3, bar.getChildCount());
		assertEquals(View.GONE, screen.findViewById(R.id.maintable).getVisibility());

		EditText box = (EditText) bar.getChildAt(2);
		box.setText("shabat");
		// Enter in the box passes its text to findAll.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		RecordingWebView page = Shadow.extract(page(screen, R.id.web_container));
		assertEquals("shabat", page.found);
		bar.getChildAt(1).performClick();
		// The next button calls findNext once.
		assertEquals(1, page.nextFound);

		bar.getChildAt(0).performClick();
		// Close empties the bar and shows the table again.
		assertEquals(0, bar.getChildCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.maintable).getVisibility());
	}

	@Test
	public void goToSimanOffersTheGroupOnceAPositionIsSaved() {
		ActivityController<Activity> first = open(2, 0);
		WebView page = page(first.get(), R.id.web_container);
		shadowOf(page).getOnLongClickListener().onLongClick(page);
		// With no saved position yet, a long click on the page shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		first.pause().stop();

		Activity screen = open(2, 5).get();
		page = page(screen, R.id.web_container);
		shadowOf(page).getOnLongClickListener().onLongClick(page);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Group 2 offers the simanim03_sh list.
		assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.simanim03_sh)), Arrays.asList(dialog.getItems()));
		dialog.clickOnItem(7);
		// Item 7 moves the same page to anchor 0037, and item 0 of the dialog from the Menu.FIRST
		// + 1 item moves it to anchor 0030.
		assertEquals(subject(2) + "#HtmpReportNum0037_L2", url(page));

		shadowOf(screen).clickMenuItem(Menu.FIRST + 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(subject(2) + "#HtmpReportNum0030_L2", url(page));
	}

	@Test
	public void linksOfThePageLoadInTheCompanion() {
		Activity screen = open(3, 0).get();
		WebView page = page(screen, R.id.web_container);
		WebView companion = page(screen, R.id.web_container1);
		String file = "http://example.org/oc/subject04_sh_mishna.html";
		String start = screen.getString(R.string.mishna_berura_url);
		// Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; failing on the start URL leaves the
		// companion on that URL.
		shadowOf(companion).getWebViewClient().onReceivedError(companion, -2, "no host", start);
		assertEquals(start, url(companion));

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, file + "#a2");
		// A link with a fragment first loads the file without it.
		assertEquals(file, url(companion));
		shadowOf(companion).getWebChromeClient().onProgressChanged(companion, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// The fragment follows after progress reaches 100 and 400 ms pass.
		assertEquals(file + "#a2", url(companion));

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, file + "#a5");
		// When the same file is already loaded, a new fragment needs only the 400 ms wait, with no
		// further progress call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(file + "#a5", url(companion));

		shadowOf(companion).getWebViewClient().onReceivedError(companion, -2, "no host", file + "#a5");
		// An error on file#a5 reloads the file without its fragment.
		assertEquals(file, url(companion));

		String other = "http://example.org/oc/subject05_sh_mishna.html";
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, other);
		assertEquals(other, url(companion));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, other + "#");
		// A bare "#" loads the file with no fragment.
		assertEquals(other, url(companion));

		// the next screen's companion follows the same link again
		screen = open(3, 0).get();
		// The new screen's companion loads the link even though the previous screen's companion
		// had already loaded it.
		page = page(screen, R.id.web_container);
		companion = page(screen, R.id.web_container1);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, other);
		assertEquals(other, url(companion));
	}

	@Test
	public void leavingSavesThePositionAndAScrolledPageInHistory() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(5, 1).pause().stop();
		// Leaving without a scroll saves "surl" but fills no history slot, so numOfHistory stays
		// -1.
		assertEquals(subject(5), saved().getString("surl", ""));
		assertEquals(-1, saved().getInt("numOfHistory", -1));

		ActivityController<Activity> screen = open(6, 2);
		page(screen.get(), R.id.web_container).scrollTo(0, 40);
		screen.pause().stop();
		// A scroll of 40 fills slot 0 with its URL, its scroll and a non-empty screenshot.
		assertEquals(0, saved().getInt("numOfHistory", -1));
		assertEquals(subject(6), saved().getString("surl_0", ""));
		assertEquals(40, saved().getInt("scroly_0", 0));
		assertTrue(shot(0).length() > 0);
	}

	@Test
	public void aFullHistoryShiftsOutTheOldestSlotAndItsScreenshot() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferences.Editor slots = saved().edit();
		shot(0).getParentFile().mkdirs();
		// Slots 0 to 9 are pre-filled, each screenshot being a single byte equal to its slot
		// number; numOfHistory 9 marks the history as full.
		for (int n = 0; n < 10; n++) {
			slots.putString("surl_" + n, "page" + n);
			Files.write(shot(n).toPath(), new byte[] { (byte) n });
		}
		slots.putInt("numOfHistory", 9).commit();

		ActivityController<Activity> screen = open(7, 0);
		page(screen.get(), R.id.web_container).scrollTo(0, 70);
		screen.pause().stop();
		// The count stays 9, and every slot moves down one. Slot 0 now holds page1 and screenshot
		// byte 1, and the new page takes slot 9 with a real image longer than one byte.
		assertEquals(9, saved().getInt("numOfHistory", -1));
		assertEquals("page1", saved().getString("surl_0", ""));
		assertEquals("page9", saved().getString("surl_8", ""));
		assertEquals(subject(7), saved().getString("surl_9", ""));
		assertEquals(1, Files.readAllBytes(shot(0).toPath())[0]);
		assertTrue(shot(9).length() > 1);
	}

	@Test
	public void thePromotionButtonOpensTheStoreAndStoresNoHistory() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Activity> screen = open(8, 0);
		page(screen.get(), R.id.web_container).scrollTo(0, 90);
		// The promotion button starts an ACTION_VIEW intent for play.google.com.
		screen.get().findViewById(R.id.imageButton1).performClick();
		Intent store = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("play.google.com", store.getData().getHost());
		screen.pause().stop();
		// Leaving after the button still saves the scroll of 90 but fills no history slot.
		assertEquals(-1, saved().getInt("numOfHistory", -1));
		assertEquals(90, saved().getInt("scroly", 0));
	}

	@Test
	public void touchingThePageHidesTheTable() {
		Activity screen = open(9, 0).get();
		long now = SystemClock.uptimeMillis();
		// A touch down at (10, 10) on the page is enough to hide the table.
		page(screen, R.id.web_container).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.GONE, screen.findViewById(R.id.maintable).getVisibility());
	}

	@Test
	public void theTitleShowsLoadingUntilThePageIsDone() {
		Activity screen = open(10, 0).get();
		WebView companion = page(screen, R.id.web_container1);
		// At progress 40 the title reads "Loading...", and at 100 it returns to the app name.
		shadowOf(companion).getWebChromeClient().onProgressChanged(companion, 40);
		assertEquals("Loading...", screen.getTitle().toString());
		shadowOf(companion).getWebChromeClient().onProgressChanged(companion, 100);
		assertEquals(screen.getString(R.string.app_name), screen.getTitle().toString());
	}

	@Test
	public void configurationChangeAsksForPortrait() {
		ActivityController<Activity> screen = open(11, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, turned(screen));
	}
}
