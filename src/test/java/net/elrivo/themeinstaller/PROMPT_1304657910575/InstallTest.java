/*
 * Runs the whole install against a fake launcher and mounted storage, then checks its results. It
 * expects the masked theme file under themelauncher/themes, two preview images, a .nomedia file, a
 * notification that reopens MainActivity in uninstall mode, and both the theme-detail activity and
 * a preview-cache broadcast. The theme file is checked by XOR-unmasking both sides and comparing.
 * The asset's key is the theme name followed by "140206". The written file's key is the device's
 * ANDROID_ID, or "themelauncher" when there is none. Other tests cover a version name of 2.0 and
 * the errors for unmounted and full storage.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The install from the splash to the launcher, and its copy errors. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
	private static final String THEME = "PROMPT_1304657910575";
	private final Application app = Host.app();
	private final File ext = Environment.getExternalStorageDirectory();
	private final File themeFile = new File(ext, "themelauncher/themes/" + THEME + ".thm");

	private static final String PREVIEW_CACHE = "net.elrivo.butterfly.launcher.action.START_PREVIEW_CACHE";

	/** Launches, lets the splash pass, and waits for the copy thread's last broadcast and its answer. */
	private MainActivity install() throws InterruptedException {
		MainActivity activity = Host.launch().get();
		Host.idleFor(1400);
		// The copy thread ends with either the preview-cache broadcast or the copy-error
		// broadcast. Waiting for either covers success and failure alike.
		assertTrue(Host.runUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
				PREVIEW_CACHE.equals(i.getAction()) || "elriVo_ThemeInstaller_CopyError".equals(i.getAction()))));
		// After that broadcast the activity either finishes or shows a second dialog after the
		// installing one; the error tests read that dialog.
		assertTrue(Host.runUntil(() -> activity.isFinishing() || ShadowDialog.getShownDialogs().size() > 1));
		return activity;
	}

	private static byte[] xor(byte[] data, String key) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Each byte is XORed with the key character at i modulo the key length, cut to a byte.
			// With key "ab", byte 2 uses 'a' again. Applying the same key twice gives back the
			// input.
			out[i] = (byte) (data[i] ^ key.charAt(i % key.length()));
		}
		return out;
	}

	private void assertThemeMaskedWith(String deviceKey) throws Exception {
		try (InputStream asset = app.getAssets().open(THEME + ".ogg")) {
			byte[] theme = xor(asset.readAllBytes(), THEME + "140206");
			// Both sides are reduced to the plain theme bytes. The asset is unmasked with its own
			// key and the written file with the device key, so any mismatch in either key makes
			// the arrays differ.
			assertArrayEquals(theme, xor(Files.readAllBytes(themeFile.toPath()), deviceKey));
		}
	}

	@Test
	public void installWritesThemeAndOpensLauncherDetail() throws Exception {
		Host.installApp(Host.LAUNCHER, 100, Host.THEME_DETAIL);
		Host.mountStorage(1000);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertTrue(install().isFinishing());

		assertEquals(List.of(app.getString(R.string.msg_installing)),
				Host.texts(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView()));
		assertThemeMaskedWith("a1b2c3");
		String[] previews = new File(ext, "themelauncher/previews/" + THEME).list();
		// File.list gives no defined order, hence the sort before comparing.
		Arrays.sort(previews);
		assertArrayEquals(new String[] {"preview1.png", "preview2.png"}, previews);
		assertTrue(new File(ext, "themelauncher/.nomedia").exists());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		Intent reopen = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra(app.getPackageName() + ".UNINSTALL", false));

		assertEquals(Host.THEME_DETAIL, shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
				PREVIEW_CACHE.equals(i.getAction())
						&& THEME.equals(i.getStringExtra("ThemeName"))));
	}

	@Test
	public void otherLauncherGetsThemeMaskedWithoutDeviceId() throws Exception {
		// This package answers the protocol, theme-detail and resolve actions but is not named
		// LAUNCHER, and the app then starts the RESOLVE action.
		Host.installApp("net.elrivo.other", 1, Host.PROTOCOL, Host.THEME_DETAIL, Host.RESOLVE);
		Host.mountStorage(1000);
		// With no ANDROID_ID the file is masked with "themelauncher" instead.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertTrue(install().isFinishing());

		assertThemeMaskedWith("themelauncher");
		assertEquals(Host.RESOLVE, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void versionTwoDisablesItselfInsteadOfNotifying() throws Exception {
		// Setting this app's own versionName to "2.0" makes the install disable MainActivity
		// instead of posting the notification.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
		Host.installApp(Host.LAUNCHER, 100, Host.THEME_DETAIL);
		Host.mountStorage(1000);
		assertTrue(install().isFinishing());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
	}

	@Test
	public void unmountedStorageShowsItsErrorAndRemovesTheThemeFile() throws Exception {
		Host.installApp(Host.LAUNCHER, 100, Host.THEME_DETAIL);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		themeFile.getParentFile().mkdirs();
		// A three-byte file is written beforehand so the test can show that the error path deletes
		// an existing theme file.
		Files.write(themeFile.toPath(), new byte[] {1, 2, 3});
		MainActivity activity = install();

		Host.assertShows(R.string.msg_copy_error_sdmount, R.string.okay);
		assertFalse(themeFile.exists());
		Host.tap(R.id.okBtn);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fullStorageShowsItsError() throws Exception {
		Host.installApp(Host.LAUNCHER, 100, Host.THEME_DETAIL);
		// Zero free blocks leads to the storage-full error, and no theme file is left behind.
		Host.mountStorage(0);
		install();

		Host.assertShows(R.string.msg_copy_error_isfull, R.string.okay);
		assertFalse(themeFile.exists());
	}
}
