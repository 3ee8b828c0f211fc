/*
 * Drives MainActivity through each dialog branch in Robolectric: no launcher, a launcher at
 * versionCode 99, the licence request, and uninstall mode opened with the UNINSTALL extra. Each
 * test lets the splash pass, checks the dialog on screen with Host.assertShows and answers it with
 * Host.tap. leaveAndReturn acts out the user going to the market page the app opened and coming
 * back, optionally after installing the launcher. Whether the launcher is there on return decides
 * which dialog comes next.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs for a missing or old launcher, the licence check and the uninstall. */
@RunWith(RobolectricTestRunner.class)
public class DialogFlowTest {
	private final Application app = Host.app();

	private ActivityController<MainActivity> splash() {
		ActivityController<MainActivity> controller = Host.launch();
		// 1400 ms of looper time lets the splash end; the first dialog is not showing before that.
		Host.idleFor(1400);
		return controller;
	}

	/** The user leaves for the page that the app opened, and comes back. */
	private void leaveAndReturn(ActivityController<MainActivity> controller, String launcherAction) {
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().startsWith("market://details?id="));
		controller.pause().stop();
		if (launcherAction != null) {
			// The launcher is installed at version 100 only while the activity is stopped, so the
			// app sees it on resume. With null it is still missing and the app shows the cancel
			// message.
			Host.installApp(Host.LAUNCHER, 100, launcherAction);
		}
		controller.restart().start().resume();
	}

	@Test
	public void missingLauncherOpensMarketAndCancelsWhenStillMissing() {
		ActivityController<MainActivity> controller = splash();
		Host.assertShows(R.string.msg_install_themeshop, R.string.okay, R.string.cancel);
		Host.tap(R.id.okBtn);
		leaveAndReturn(controller, null);
		Host.assertShows(R.string.msg_cancel_themeshop, R.string.okay);
		Host.tap(R.id.okBtn);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void missingLauncherCancel() {
		splash();
		Host.tap(R.id.cancelBtn);
		Host.assertShows(R.string.msg_cancel_themeshop, R.string.okay);
	}

	@Test
	public void oldLauncherAsksForUpdate() {
		// Version 99 makes the app ask for an update, while the 100 used in the other tests lets
		// it go on.
		Host.installApp(Host.LAUNCHER, 99, Host.THEME_DETAIL);
		ActivityController<MainActivity> controller = splash();
		Host.assertShows(R.string.msg_update_launcher, R.string.okay, R.string.cancel);
		Host.tap(R.id.okBtn);
		leaveAndReturn(controller, null);
		Host.assertShows(R.string.msg_cancel_themeshop, R.string.okay);
	}

	@Test
	public void oldLauncherCancel() {
		Host.installApp(Host.LAUNCHER, 99, Host.THEME_DETAIL);
		splash();
		Host.tap(R.id.cancelBtn);
		Host.assertShows(R.string.msg_update_cancel, R.string.okay);
	}

	@Test
	public void licenceCheckIsRefusedAndEndsTheApp() {
		ActivityController<MainActivity> controller = splash();
		Host.tap(R.id.okBtn);
		// Installing the launcher with the theme-detail action during the market visit is what
		// moves the flow on to the licence request.
		leaveAndReturn(controller, Host.THEME_DETAIL);
		Host.assertShows(R.string.msg_check_tstore_request, R.string.okay, R.string.cancel);
		Host.tap(R.id.okBtn);

		Intent verdict = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(AuthImpl.AUTH_ACTION, verdict.getAction());
		// LicenseChecker.checkAccess here always answers dontAllow, so the verdict carries 0. The
		// default of -9 differs from 0, so a missing extra fails the check.
		assertEquals(0, verdict.getIntExtra(AuthImpl.AUTH_RESULT, -9));
		Host.assertShows(R.string.msg_check_tstore_error, R.string.okay);
		Host.tap(R.id.okBtn);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void licenceRequestCancelAndBack() {
		ActivityController<MainActivity> controller = splash();
		Host.tap(R.id.okBtn);
		leaveAndReturn(controller, Host.THEME_DETAIL);
		Host.tap(R.id.cancelBtn);
		Host.assertShows(R.string.msg_check_tstore_cancel, R.string.okay);

		// Back on the cancel message ends the app just as OK does. The idle runs whatever the
		// cancel listener posted.
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}

	private ActivityController<MainActivity> uninstallMode() {
		// The extra is keyed by package name plus ".UNINSTALL", the same key the install's
		// notification puts on its reopen intent.
		Intent reopen = new Intent(app, MainActivity.class).putExtra(app.getPackageName() + ".UNINSTALL", true);
		return Robolectric.buildActivity(MainActivity.class, reopen).setup();
	}

	@Test
	public void uninstallStartsDeleteAndEnds() {
		Host.installApp(Host.LAUNCHER, 100, Host.THEME_DETAIL);
		ActivityController<MainActivity> controller = uninstallMode();
		Host.assertShows(R.string.msg_ending, R.string.okay, R.string.cancel);
		Host.tap(R.id.okBtn);

		Intent delete = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + app.getPackageName(), delete.getDataString());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void uninstallCancelAndWithoutLauncher() {
		Host.installApp(Host.LAUNCHER, 100, Host.THEME_DETAIL);
		uninstallMode();
		Host.tap(R.id.cancelBtn);
		Host.assertShows(R.string.msg_uninstall_cancel, R.string.okay);

		// Once the launcher is removed, uninstall mode falls back to the install-launcher prompt
		// instead of the uninstall question.
		shadowOf(app.getPackageManager()).removePackage(Host.LAUNCHER);
		uninstallMode();
		Host.assertShows(R.string.msg_install_themeshop, R.string.okay, R.string.cancel);
	}
}
