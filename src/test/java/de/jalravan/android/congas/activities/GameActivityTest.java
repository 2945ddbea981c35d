/*
 * Launches GameActivity with Robolectric before each test and checks the game end to end: the drum
 * filling the screen, the redraw thread painting registry objects into a bitmap-backed surface,
 * touches mapping to sounds and fingerprint markers, the menu, the ad and the MediaManager
 * singleton. Media players are recorded through a shadow create listener, so tests can check which
 * sound resource each touch played and whether that player was released. Tests that need frames
 * call startRedraw, which installs a FrameHolder and waits for the first posted frame.
 * MediaManager outlives each test in the JVM, so any test that changes it restores it.
 */
package de.jalravan.android.congas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;

import de.jalravan.android.congas.R;
import de.jalravan.android.congas.gameobjects.CongasObject;
import de.jalravan.android.congas.gameobjects.FingerprintObject;
import de.jalravan.android.congas.gameobjects.GameObject;
import de.jalravan.android.congas.gameobjects.ObjectRegistry;
import de.jalravan.android.congas.media.MediaManager;
import de.jalravan.android.congas.views.DrawingView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** The game's jobs, each through GameActivity as Robolectric launches it in landscape (470x320). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {
	/**
	 * Robolectric's default display in landscape, in pixels; the drum bitmap is scaled to exactly
	 * this size.
	 */
	private static final int WIDTH = 470, HEIGHT = 320;
	private static final int DRUM = 0xff8b4513; // the congas placeholder's colour

	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private DrawingView view;
	/**
	 * Shadows of every MediaPlayer created during the test, in creation order, so index 0 is the
	 * first sound played.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void launch() {
		// Every sound reports a 200 ms duration and no preparation delay, so one second of
		// main-looper time is enough for playback to complete.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.drawingView);
	}

	@Test
	public void launchFillsTheScreenWithTheDrum() {
		List<GameObject> objects = view.getObjectRegistry().getGameObjects();
		assertEquals(1, objects.size());
		Bitmap drum = objects.get(0).getGraphic();
		assertTrue(objects.get(0) instanceof CongasObject);
		assertSame(MediaManager.getInstance().getBitmapResource("congas"), drum);
		assertEquals(WIDTH, drum.getWidth());
		assertEquals(HEIGHT, drum.getHeight());
		assertEquals(DRUM, drum.getPixel(WIDTH / 2, HEIGHT / 2));

		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		// MediaManager keeps the audio service it got at the first launch of this process
		AudioManager audio = MediaManager.getInstance().getAudioManager();
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The launch sets music volume to 80% of the maximum, truncated; for example, a maximum of
		// 15 gives 12.
		assertEquals((int) (max * 0.8f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void redrawThreadDrawsVisibleObjectsInZOrder() throws Exception {
		Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		ObjectRegistry registry = view.getObjectRegistry();
		// Blue at z 1 and red at z 0 share the same 10x10 spot, so blue must be drawn last to win.
		GameObject top = placed(Color.BLUE, 0, 0);
		top.setZBuffer(1);
		registry.addGameObject(top);
		registry.addGameObject(placed(Color.RED, 0, 0));
		GameObject hidden = placed(Color.WHITE, 100, 100);
		hidden.setVisible(false);
		registry.addGameObject(hidden);

		Thread redraw = startRedraw(frame);
		// The thread must already be dead when this returns, so destroying the surface stops the
		// thread and waits for it.
		view.surfaceDestroyed(view.getHolder());
		assertFalse(redraw.isAlive());

		// Pixel (5,5) lies under blue and red; the hidden white square at 100,100 leaves the drum
		// showing through.
		assertEquals(Color.BLUE, frame.getPixel(5, 5));
		assertEquals(DRUM, frame.getPixel(105, 105));
		assertEquals(DRUM, frame.getPixel(300, 200));
	}

	@Test
	public void touchesPlayTheSoundsMappedToTheirAreasAndReleaseThePlayers() {
		// cellX(3)=274, cellY(0)=53 and cellX(0)=39, cellY(2)=266 are cell centres; only the two
		// downs should create players.
		touch(MotionEvent.ACTION_DOWN, cellX(3), cellY(0));
		touch(MotionEvent.ACTION_UP, cellX(3), cellY(0));
		touch(MotionEvent.ACTION_DOWN, cellX(0), cellY(2));

		assertEquals(2, players.size());
		assertEquals(R.raw.sound3_1, players.get(0).getSourceResId());
		assertEquals(R.raw.sound0_3, players.get(1).getSourceResId());
		// After one second both 200 ms sounds have finished, and reaching END shows their players
		// were released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}

	@Test
	public void fingersGoingDownAddMarkersThatFadeAndHide() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 200, 150);
		// A second pointer goes down at index 1 (shifted into the action's pointer-index bits), so
		// the marker goes at that pointer's (60,90), not at the first's.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 150, 60, 90);

		List<GameObject> objects = view.getObjectRegistry().getGameObjects();
		assertEquals(3, objects.size());
		GameObject first = objects.get(1), second = objects.get(2);
		assertTrue(first instanceof FingerprintObject);
		int half = first.getGraphic().getWidth() / 2;
		// Markers are centred on the finger: the top-left corner is the touch point minus half the
		// marker's width.
		assertEquals(new Point(200 - half, 150 - half), first.getPosition());
		assertEquals(new Point(60 - half, 90 - half), second.getPosition());

		// Polls for up to 500 x 10 ms = 5 s while the marker fades out.
		for (int i = 0; i < 500 && first.isVisible(); i++) {
			Thread.sleep(10);
		}
		assertFalse(first.isVisible());
		assertEquals(1, first.getAlpha());
	}

	@Test
	public void movesUpsAndAFourthFingerAddNoMarker() {
		touch(MotionEvent.ACTION_MOVE, 200, 150);
		touch(MotionEvent.ACTION_UP, 200, 150);
		// Pointer index 3 is a fourth finger, which gets no marker; the move and up before it get
		// no marker and play no sound.
		touch(MotionEvent.ACTION_POINTER_DOWN | (3 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				10, 10, 20, 20, 30, 30, 40, 40);

		// Only the drum remains.
		assertEquals(1, view.getObjectRegistry().getGameObjects().size());
		assertTrue(players.isEmpty());
	}

	@Test
	public void homepageItemOpensTheHomepage() {
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem homepage = menu.findItem(R.id.homepage_link);
		assertNotNull(homepage);

		assertTrue(activity.onOptionsItemSelected(homepage));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.drumapp.example", intent.getDataString());
		// Any item other than the homepage link is left unhandled.
		assertFalse(activity.onOptionsItemSelected(menu.add("other")));
	}

	@Test
	public void pausingEndsTheRedrawThreadAndResumingStartsANewOne() throws Exception {
		Thread redraw = startRedraw(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));

		controller.pause();
		assertFalse(redraw.isAlive());
		controller.resume();
		// Resuming with a live surface starts a fresh thread rather than reusing the ended one.
		Thread again = redrawThread();
		assertNotNull(again);
		assertNotSame(redraw, again);
		view.surfaceDestroyed(view.getHolder());
		assertFalse(again.isAlive());
		// without a surface, resuming starts none
		controller.pause();
		controller.resume();
		assertNull(redrawThread());
	}

	@Test
	public void loadedAdIsBroughtInFrontOfTheDrawing() {
		AdView adView = activity.findViewById(R.id.adView);
		ViewGroup main = activity.findViewById(R.id.mainLinear);
		assertSame(view, main.getChildAt(main.getChildCount() - 1));

		// The listener moves the ad to the last child slot, which is drawn in front of the drawing
		// view.
		adView.getAdListener().onAdLoaded();
		assertSame(adView, main.getChildAt(main.getChildCount() - 1));

		adView.getAdListener().onAdFailedToLoad(3);
		// The failure message is the second entry logged under this tag.
		assertEquals("Ad failed to load with error:  3", ShadowLog.getLogsForTag("MyActivity").get(1).msg);
	}

	@Test
	public void mediaManagerServesItsCallers() {
		MediaManager mm = MediaManager.getInstance();
		// Asking for a bitmap that was never loaded throws instead of returning null.
		assertThrows(RuntimeException.class, () -> mm.getBitmapResource("not_loaded"));
		assertEquals(18, mm.getSoundMapByStr("congas").size());

		mm.playSound(R.raw.sound2_2);
		assertEquals(R.raw.sound2_2, players.get(0).getSourceResId());
		assertEquals(1f, players.get(0).getLeftVolume(), 0f);

		Display display = mm.getDisplay();
		// Initializing without a display must fail; finally puts the display back because the
		// singleton is shared with later tests in the same JVM.
		mm.setDisplay(null);
		try {
			assertThrows(RuntimeException.class, mm::initialize);
		} finally {
			mm.setDisplay(display);
		}
	}

	@Test
	public void nearColoursPlayTheirSoundAndFartherOnesNothing() {
		// the map's red area (0xffff0000), touched through a drum with sound maps of its own
		Bitmap drum = MediaManager.getInstance().getBitmapResource("congas");
		HashMap<String, Integer> near = new HashMap<String, Integer>();
		// Sound map keys are ARGB hex strings; this one differs from the map's red by 10 in each
		// of red, green and blue.
		near.put("fff50a0a", R.raw.sound1_1);
		HashMap<String, Integer> far = new HashMap<String, Integer>();
		// This one differs by 11 in red alone, and that is too far to match.
		far.put("fff40000", R.raw.sound1_2);

		new CongasObject(drum, far).handleTouch(cellX(3), cellY(0), null);
		assertTrue(players.isEmpty());
		new CongasObject(drum, near).handleTouch(cellX(3), cellY(0), null);
		assertEquals(R.raw.sound1_1, players.get(0).getSourceResId());
	}

	@Test
	public void touchOutsideTheMapPlaysNothing() {
		GameObject drum = view.getObjectRegistry().getGameObjects().get(0);
		// x = WIDTH is one past the bitmap's last column, and the touch is still reported as
		// handled.
		assertTrue(drum.handleTouch(WIDTH, HEIGHT / 2, null));
		assertTrue(players.isEmpty());
	}

	private static int cellX(int column) {
		// Centre of one of six equal columns; for example, column 3 gives 7*470/12 = 274.
		return (2 * column + 1) * WIDTH / 12;
	}

	private static int cellY(int row) {
		// Centre of one of three equal rows; for example, row 2 gives 5*320/6 = 266.
		return (2 * row + 1) * HEIGHT / 6;
	}

	private static GameObject placed(int color, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// A null sound map is enough here, because these objects are only drawn, never touched.
		GameObject object = new CongasObject(bitmap, null);
		object.setPosition(new Point(x, y));
		return object;
	}

	/** Sends a touch to the drawing view, with a pointer for each pair of coordinates. */
	private void touch(int action, int... xy) {
		// Pairs of coordinates become pointers, so an odd trailing value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, precision is 1 and all other flags are 0.
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Creates the surface, drawing into the frame, and returns the redraw thread once it has posted one. */
	private Thread startRedraw(Bitmap frame) throws InterruptedException {
		FrameHolder holder = new FrameHolder(frame);
		view.surfaceCreated(holder);
		// Waiting for the first post ensures that at least one frame has been drawn into the
		// bitmap, and that the thread exists, before the caller checks either.
		assertTrue(holder.posted.await(5, TimeUnit.SECONDS));
		Thread redraw = redrawThread();
		assertNotNull("no redraw thread runs", redraw);
		return redraw;
	}

	/** The running redraw thread, or null. */
	private static Thread redrawThread() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The first thread whose class is named EventThread is taken as the redraw thread.
			if (thread.getClass().getSimpleName().equals("EventThread")) {
				return thread;
			}
		}
		return null;
	}

	/** A surface whose canvas draws into a bitmap; Robolectric's own gives no canvas. */
	private static class FrameHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		private final Canvas canvas;
		/**
		 * Released by the first posted frame; later posts have no effect.
		 */
		final CountDownLatch posted = new CountDownLatch(1);

		FrameHolder(Bitmap frame) {
			canvas = new Canvas(frame);
		}

		@Override
		public Canvas lockCanvas() {
			// Every lock returns the same canvas, so the bitmap ends up holding the last frame
			// drawn.
			return canvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted.countDown();
		}
	}
}
