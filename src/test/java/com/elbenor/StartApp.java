/*
 * Runs the launch as a device would: the splash picks the next screen, which is built from the
 * captured intent. waitFor(() -> true) flushes the main looper once, so loaded data is shown
 * before the texts are printed. The decor view is then drawn into a bitmap and saved as PNG;
 * NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.elbenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elbenor.activities.ActSplash;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Opens the launcher with the backend replacement
 * running, prints the texts of the first screen and writes it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(ActSplash.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The class comes from the intent's component name, so whichever screen the splash chose
		// is the one opened.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		waitFor(() -> true);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + texts(root(screen)));
		View decor = screen.getWindow().getDecorView();
		// FileOutputStream throws when the target directory does not exist.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
