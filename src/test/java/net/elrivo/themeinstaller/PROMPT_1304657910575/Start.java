/*
 * Walks through the app as a user would. It optionally installs the launcher at the versionCode
 * from the launcher.versionCode property, mounts 100 MiB, launches, and then handles each new
 * dialog: it prints the texts, saves a screenshot and taps OK when OK is visible. Activities
 * started by a tap are collected, and while the app is still running it is cycled through pause,
 * stop, restart and resume, as if the user came back. Once the app finishes, it lists the files
 * under external storage and the collected intents.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in Robolectric as a person would, with the theme launcher installed at
 * the versionCode of -Dlauncher.versionCode (none without it). Each screen is printed, saved as
 * target/screens/N.png and answered with OK, until the app ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * The last dialog handled. The loop waits for a different dialog object, so the same one is
	 * never handled twice.
	 */
	private Dialog seen;

	@Test
	public void start() throws Exception {
		String versionCode = System.getProperty("launcher.versionCode");
		if (versionCode != null) {
			Host.installApp(Host.LAUNCHER, Integer.parseInt(versionCode), Host.THEME_DETAIL);
		}
		Host.mountStorage(25600);
		ActivityController<MainActivity> controller = Host.launch();
		MainActivity activity = controller.get();
		List<Intent> started = new ArrayList<>();
		int screen = 0;
		// Screen 0 is the splash on its own, with no dialog over it.
		save(activity.getWindow().getDecorView(), null, screen++);
		Host.idleFor(1400);
		// The loop ends when the app finishes, or when 10 s pass with no new dialog.
		while (Host.runUntil(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != seen) && !activity.isFinishing()) {
			seen = ShadowDialog.getLatestDialog();
			System.out.println("Screen " + screen + ": " + Host.texts(seen.getWindow().getDecorView()));
			save(activity.getWindow().getDecorView(), seen.getWindow().getDecorView(), screen++);
			View ok = seen.findViewById(R.id.okBtn);
			// A dialog without a visible OK, such as the installing message, is only recorded, and
			// the loop then waits for the next one.
			if (ok.getVisibility() == View.VISIBLE) {
				Host.tap(R.id.okBtn);
				for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
					started.add(intent);
					if (!activity.isFinishing()) { // the user comes back from the page that was opened
						controller.pause().stop().restart().start().resume();
					}
				}
			}
		}
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			started.add(intent);
		}
		System.out.println("The app has ended. Files under external storage:");
		Path ext = Environment.getExternalStorageDirectory().toPath();
		try (Stream<Path> files = Files.walk(ext)) {
			files.filter(Files::isRegularFile).forEach(f -> System.out.println("  " + ext.relativize(f) + " (" + f.toFile().length() + " bytes)"));
		}
		System.out.println("Activities started:");
		started.forEach(intent -> System.out.println("  " + intent.getAction() + " " + intent.getDataString()));
	}

	/** Draws the activity's window, and the dialog's centred over it, into target/screens/N.png. */
	private static void save(View window, View dialog, int screen) throws Exception {
		// The window must already have a size; createBitmap throws for a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		window.draw(canvas);
		if (dialog != null) {
			// A black wash at alpha 0x99 dims the activity as a dialog's backdrop does.
			canvas.drawARGB(0x99, 0, 0, 0);
			// Centres the dialog: for a 1080-wide window and a 900-wide dialog, the offset is 90.
			canvas.translate((window.getWidth() - dialog.getWidth()) / 2f, (window.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		File file = new File("target/screens/" + screen + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + file);
	}
}
