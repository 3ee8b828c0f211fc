/*
 * Checks InstallViewItem, the install row, which shows its text and, for each state, a colour and
 * an icon; any unknown state gets the standby colour. Also checks that rotating the screen keeps
 * the same activity but puts in a fresh content view of the same class. Finally, Back during the
 * splash must end the app with no dialog and no themelauncher folder.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The install row's states, rotation and Back on the splash. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	@Test
	public void installRowFollowsItsState() {
		MainActivity activity = Host.launch().get();
		InstallViewItem item = new InstallViewItem(activity);
		item.setText("[ELRIVO] theme");
		TextView text = item.findViewById(R.id.statetext);
		ImageView img = item.findViewById(R.id.stateimg);
		assertEquals("[ELRIVO] theme", text.getText().toString());

		int[][] states = {
			{InstallViewItem.STATE_INSTALL, R.color.install, R.drawable.install},
			{InstallViewItem.STATE_COMPLETE, R.color.complete, R.drawable.complete},
			{InstallViewItem.STATE_STANDBY, R.color.standby, R.drawable.standby},
		};
		for (int[] state : states) {
			item.setMode(state[0]);
			assertEquals(activity.getResources().getColor(state[1]), text.getCurrentTextColor());
			assertEquals(state[2], shadowOf(img.getDrawable()).getCreatedFromResId());
		}
		// 7 is not one of the states, and the colour falls back to standby; the icon is not
		// checked here.
		item.setMode(7);
		assertEquals(activity.getResources().getColor(R.color.standby), text.getCurrentTextColor());
	}

	@Test
	public void rotationSetsTheSplashAgain() {
		ActivityController<MainActivity> controller = Host.launch();
		MainActivity activity = controller.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		View splash = content.getChildAt(0);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);

		// Robolectric keeps the instance only when the activity handles the change itself;
		// otherwise it recreates the activity, and this check fails.
		assertSame(activity, controller.get());
		assertEquals(1, content.getChildCount());
		assertNotSame(splash, content.getChildAt(0));
		assertEquals(splash.getClass(), content.getChildAt(0).getClass());
	}

	@Test
	public void backOnTheSplashStopsTheInstall() {
		Host.installApp(Host.LAUNCHER, 100, Host.THEME_DETAIL);
		Host.mountStorage(1000);
		MainActivity activity = Host.launch().get();
		activity.onBackPressed();
		// 2000 ms is more than the 1400 ms splash, so any step that was still pending would have
		// run before the checks.
		Host.idleFor(2000);

		assertTrue(activity.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "themelauncher").exists());
	}
}
