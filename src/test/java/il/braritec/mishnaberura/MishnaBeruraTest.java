/*
 * Robolectric tests of the list screen MishnaBerura. They check its expandable list of subjects
 * and numbered simanim, an options menu whose size depends on the external storage state, and the
 * orientation it asks for after a rotation. Each test builds its own activity through setup.
 */
package il.braritec.mishnaberura;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.widget.ExpandableListAdapter;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MishnaBeruraTest {

	@Test
	public void startShowsEachSubjectWithItsSimanim() {
		MishnaBerura list = Robolectric.buildActivity(MishnaBerura.class).setup().get();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		String[] subjects = list.getResources().getStringArray(R.array.subjects);
		assertEquals(47, adapter.getGroupCount());
		int siman = 0;
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// The subjects array has one extra leading entry, so group g shows entry g + 1 and
			// entry 0 is never a group.
			assertEquals(subjects[g + 1], ((Map<?, ?>) adapter.getGroup(g)).get("Group Item"));
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// The counter is never reset per group, so children are numbered 1 to 697 straight
				// across all 47 groups.
				assertEquals(Integer.toString(++siman), ((Map<?, ?>) adapter.getChild(g, c)).get("Sub Item"));
			}
		}
		assertEquals(697, siman);
	}

	@Test
	public void menuOffersHistoryOnlyWithExternalStorageAndAboutOpensTheStore() {
		MishnaBerura list = Robolectric.buildActivity(MishnaBerura.class).setup().get();
		list.openOptionsMenu();
		// Before the storage state is set, the menu has three items, and item 3 sends an
		// ACTION_VIEW intent to the store.
		assertEquals(3, shadowOf(list).getOptionsMenu().size());
		shadowOf(list).clickMenuItem(3);
		Intent store = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("play.google.com", store.getData().getHost());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The list is built again after mounting, so setup sees the new state and the menu gains a
		// fourth item.
		list = Robolectric.buildActivity(MishnaBerura.class).setup().get();
		list.openOptionsMenu();
		assertEquals(4, shadowOf(list).getOptionsMenu().size());
	}

	@Test
	public void configurationChangeAsksForPortrait() {
		ActivityController<MishnaBerura> controller = Robolectric.buildActivity(MishnaBerura.class).setup();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, WebscreenTest.turned(controller));
	}
}
