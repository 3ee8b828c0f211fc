/*
 * Test helpers that play the device around MainActivity. They install fake packages in the shadow
 * package manager, mount external storage with a set free space, launch the activity and advance
 * the main looper. The dialog helpers read whatever ShadowDialog showed last. texts walks the
 * visible view tree depth-first, assertShows compares that list with a message and its button
 * labels, and tap clicks a button and then idles the looper so the listener's work runs.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/** The host's part, played for the start and the tests: other apps, storage, and time. */
final class Host {
	static final String LAUNCHER = "net.elrivo.butterfly.launcher";
	static final String THEME_DETAIL = "net.elrivo.butterfly.launcher.intent.action.ACTION_VIEW_THEME_DETAIL";
	static final String PROTOCOL = "net.elrivo.theme.protocol";
	static final String RESOLVE = "ELRIVO_RESOLVE_INTENT";

	private Host() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs a package whose activities answer the given actions. */
	static void installApp(String pkg, int versionCode, String... actions) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = versionCode;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.installPackage(pi);
		for (String action : actions) {
			// Each action gets its own activity, named after the action's hashCode, so one package
			// can answer several actions. Installing the same package again reuses the component.
			ComponentName cn = new ComponentName(pkg, pkg + ".Activity" + action.hashCode());
			pm.addActivityIfNotPresent(cn);
			IntentFilter filter = new IntentFilter(action);
			// An implicit intent started as an activity only matches filters that carry
			// CATEGORY_DEFAULT, so without it the app would not find the launcher.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			pm.addIntentFilterForActivity(cn, filter);
		}
	}

	/** Mounts external storage with the given free 4 KiB blocks. */
	static void mountStorage(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Total, free and available blocks are all set to freeBlocks, so the volume is exactly as
		// large as its free space. For example, 25600 blocks of 4 KiB give 100 MiB, and 0 gives a
		// full volume.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeBlocks, freeBlocks, freeBlocks);
	}

	/** Starts MainActivity as the home screen does. */
	static ActivityController<MainActivity> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Runs the main looper, with the install's own thread beside it, until done or 10 s have passed. */
	static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		// 1000 rounds of idling plus a 10 ms sleep give background threads about 10 s of wall
		// time. The condition is read once more after the loop, so a result reached in the last
		// round still counts.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return done.getAsBoolean();
	}

	/** Lets the given time pass on the main looper. */
	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The texts that a view and its children show, in order; buttons and all. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// A view that is not visible contributes nothing, and neither do its children, so a button
		// that CustDlg set GONE is absent from the list.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// Buttons are TextViews, so their labels are collected in layout order alongside the
		// message. A parent's own text comes before its children's.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(texts(group.getChildAt(i)));
			}
		}
		return texts;
	}

	/** The texts of the dialog on screen, or none. */
	static List<String> dialogTexts() {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed or missing dialog gives an empty list, so assertShows fails whenever no
		// dialog is on screen.
		return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
	}

	/** Asserts that the dialog on screen shows this message and these buttons, and nothing else. */
	static void assertShows(int message, int... buttons) {
		// The expected list is the message first, then the buttons in the order given, which must
		// match their order in the layout.
		List<String> texts = new ArrayList<>(List.of(app().getString(message)));
		for (int button : buttons) {
			texts.add(app().getString(button));
		}
		assertEquals(texts, dialogTexts());
	}

	/** Taps a button of the dialog on screen. */
	static void tap(int buttonId) {
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		// Idling after the click runs anything the listener posted before the test reads the next
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
