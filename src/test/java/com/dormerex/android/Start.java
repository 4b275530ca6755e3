package com.dormerex.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does: launches the editor with the memory card mounted, shows it
 * on a phone-sized screen, prints the options menu and saves what the screen shows as a PNG.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	/**
	 * The qualifiers give a 360x640 dp screen at xhdpi, that is 720x1280 pixels.
	 */
	@Test
	public void start() throws Exception {
		TestSupport.mountCard();
		CollageCreatorControllerActivity activity = TestSupport.editor().get();

		Menu menu = ((android.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		System.out.println("Options menu:");
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("  " + menu.getItem(i).getTitle());
		}

		View root = activity.getWindow().getDecorView();
		// The decor view has a size only after setup laid it out; the bitmap matches it.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// Saved under Maven's target folder, which mvn clean removes.
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless; the quality value 100 is ignored for this format.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png);
	}
}
