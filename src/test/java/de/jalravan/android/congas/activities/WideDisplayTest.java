/*
 * Runs the game on a 900x480 landscape display in a JVM of its own, because MediaManager holds the
 * display it first saw for the rest of the process. It checks that both backgrounds come from
 * their long variants, scaled to the screen.
 */
package de.jalravan.android.congas.activities;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import de.jalravan.android.congas.media.MediaManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A display whose long side is more than 1.7 times its short side: a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h480dp-land")
public class WideDisplayTest {

	@Test
	public void wideDisplayLoadsTheLongBackgroundsScaledToIt() {
		// Building the activity loads the bitmaps for this display: 900/480 = 1.875, above 1.7.
		Robolectric.buildActivity(GameActivity.class).setup();
		MediaManager mm = MediaManager.getInstance();

		Bitmap congas = mm.getBitmapResource("congas");
		// At the default density one dp is one pixel, so the bitmap matches the qualifier exactly.
		assertEquals(900, congas.getWidth());
		assertEquals(480, congas.getHeight());
		assertEquals(0xffc06020, congas.getPixel(450, 240)); // congas_long's colour
		assertEquals(0xff6a1b9a, mm.getBitmapResource("splash_logo").getPixel(450, 240)); // splash_logo_long's
	}
}
