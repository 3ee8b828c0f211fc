/*
 * Checks the receiver registered in the manifest. Each broadcast is resolved through the package
 * manager, the one matching receiver class is built by reflection, and its onReceive is called
 * directly. A THEME_DELETE or PACKAGE_REPLACED broadcast naming this package re-enables
 * MainActivity. One naming another package gets this package killed as a background process and
 * leaves MainActivity at its default state.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The receiver that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class StateChangeReceiverTest {
	private final Application app = Host.app();
	private final PackageManager pm = app.getPackageManager();
	private final ComponentName main = new ComponentName(app, MainActivity.class);

	/** Delivers the broadcast as Android does: to the receiver that the manifest's filters resolve. */
	private void deliver(Intent intent) throws Exception {
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must match, so a missing or duplicated filter fails here.
		assertEquals(1, receivers.size());
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
				.getDeclaredConstructor().newInstance();
		receiver.onReceive(app, intent);
	}

	private void assertReEnables(Intent intent) throws Exception {
		// MainActivity is disabled first, so only the receiver's work can make it enabled again.
		pm.setComponentEnabledSetting(main, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		deliver(intent);
		// Polled rather than checked once, since the change need not be made before onReceive
		// returns.
		assertTrue(Host.runUntil(() -> pm.getComponentEnabledSetting(main) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED));
	}

	private void assertKillsBackground(Intent intent) throws Exception {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		deliver(intent);
		// The shadow records the package passed to killBackgroundProcesses.
		assertTrue(Host.runUntil(() -> app.getPackageName().equals(shadowOf(am).getBackgroundPackage())));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(main));
	}

	@Test
	public void themeDeleteForThisPackageReEnables() throws Exception {
		// THEME_DELETE names its package in the packageName extra, while PACKAGE_REPLACED carries
		// it in the data URI.
		assertReEnables(new Intent("net.elrivo.action.THEME_DELETE").putExtra("packageName", app.getPackageName()));
	}

	@Test
	public void themeDeleteForAnotherKillsBackground() throws Exception {
		assertKillsBackground(new Intent("net.elrivo.action.THEME_DELETE").putExtra("packageName", "other.theme"));
	}

	@Test
	public void packageReplacedForThisPackageReEnables() throws Exception {
		assertReEnables(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", app.getPackageName(), null)));
	}

	@Test
	public void packageReplacedForAnotherKillsBackground() throws Exception {
		assertKillsBackground(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", "other.app", null)));
	}
}
