/*
 * Runs MainActivity under Robolectric and drives it through touch events. A shadow SurfaceView
 * hands out a canvas on a shared bitmap, so the test can read the frames that are drawn. Helpers
 * convert 480-wide base units to pixels and dispatch touches. They move the main looper forward in
 * 33 ms steps so the frame runnable runs. Tests then check pixels at base-unit points, read the
 * count saved in SharedPreferences, and inspect the intents started for a result.
 */
package com.garnevia.tamago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts MainActivity as the launcher does and plays it through touches, reading what each frame
 * shows on a test-side surface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	// Placeholder colours of src/main/res/drawable, egg frames 0 to 8.
	private static final int[] EGG = {0xFFFFF3D6, 0xFFFFE08A, 0xFFFFB347, 0xFFFF8040, 0xFFE04000,
		0xFFB03060, 0xFF8040C0, 0xFF4060E0, 0xFF30A0A0};
	/**
	 * The share button's colours when idle and when pressed, and the colour checked at (30, 130)
	 * once the count reaches 1000000.
	 */
	private static final int SHARE = 0xFF2060C0;
	private static final int SHARE_PRESSED = 0xFFF0A000;
	private static final int LAST_TEXT = 0xFF40D040;

	/** A surface whose canvas draws on a bitmap, as a device's would. */
	@Implements(SurfaceView.class)
	public static class ScreenShadow extends ShadowSurfaceView {
		/**
		 * The bitmap is made on the first lockCanvas at the display's pixel size and then reused.
		 * Pixels therefore stay from one frame to the next.
		 */
		static Bitmap screen;
		static int frames;

		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
				if (screen == null) screen = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(screen);
				// DENSITY_NONE keeps bitmaps drawn on the canvas from being scaled for screen
				// density.
				canvas.setDensity(Bitmap.DENSITY_NONE);
				// This counts each canvas lock, which tests use to check whether frames run.
				frames++;
				return canvas;
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Resets the shared bitmap, the frame counter and DrawViewManager's animation statics, so
		// each test starts from the same state.
		ScreenShadow.screen = null;
		ScreenShadow.frames = 0;
		DrawViewManager.animFlag = false;
		DrawViewManager.animCount = 0;
	}

	private void start() {
		// setup() takes the activity through create, start and resume. frames(3) then moves the
		// clock 99 ms so the frame loop runs.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		frames(3);
	}

	private void restart() {
		// Destroying and rebuilding the activity makes the new one read the count from preferences
		// again.
		controller.pause().stop().destroy();
		start();
	}

	private void frames(int n) {
		// Moving the main looper's clock forward n times 33 ms runs the frame runnable, which is
		// posted with that delay.
		ShadowLooper.idleMainLooper(33L * n, TimeUnit.MILLISECONDS);
	}

	private void touch(int action, float x, float y) {
		float f = DrawViewManager.getDisplayFractionWidth();
		// Multiplying by the fraction undoes InputManager's division. With a fraction of 2.25,
		// base x = 240 is sent as 540 px.
		dispatch(MotionEvent.obtain(0, 0, action, x * f, y * f, 0));
	}

	/** Hands a touch to the activity as the window does, then runs a frame. */
	private void dispatch(MotionEvent e) {
		activity.dispatchTouchEvent(e);
		e.recycle();
		// One frame runs after each event, so every stored action is in place for a frame before
		// the next event overwrites it.
		frames(1);
	}

	private void press(float x, float y) {
		// A press is DOWN, MOVE and UP at the same point, each followed by a frame.
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void pressEgg() {
		press(240, 400);
	}

	private void pressShare() {
		press(DrawViewManager.SHARE_X + 55, DrawViewManager.SHARE_Y + 35);
	}

	private long saved() {
		return new Save(RuntimeEnvironment.getApplication()).getCount();
	}

	private void save(long count) {
		// A mode of 0 equals Context.MODE_PRIVATE.
		new Save(RuntimeEnvironment.getApplication()).save(count, 0);
	}

	/** The colour shown at a point in 480-wide base units. */
	private int pixel(float x, float y) {
		float f = DrawViewManager.getDisplayFractionWidth();
		// Base units are scaled to pixels and cut down to whole pixels.
		return ScreenShadow.screen.getPixel((int) (x * f), (int) (y * f));
	}

	private int eggFrame() {
		int color = pixel(240, 400);
		// The egg frame is found by matching the colour at the egg's centre. -1 means no frame
		// colour matched.
		for (int i = 0; i < EGG.length; i++) {
			if (EGG[i] == color) return i;
		}
		return -1;
	}

	private int shareColor() {
		return pixel(DrawViewManager.SHARE_X + 10, DrawViewManager.SHARE_Y + 10);
	}

	/** Counts white or red digit pixels where the last three digits of the count stand. */
	private int digitPixels(boolean red) {
		int n = 0;
		for (int x = 320; x < 468; x++) {
			for (int y = 35; y < 90; y++) {
				int c = pixel(x, y), r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
				// White needs r, g and b all above 200, and red needs r above 200 with g and b
				// below 80. For example, 0xFFFF3030 has r = 255 and g = b = 48, so it counts as
				// red.
				if (r > 200 && (red ? g < 80 && b < 80 : g > 200 && b > 200)) n++;
			}
		}
		return n;
	}

	/** The chooser that the last share press started for result. */
	private Intent chooser() {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// 123 is MainActivity.SHARE_REQUEST.
		assertEquals(123, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		return started.intent;
	}

	private String sharedText() {
		// The chooser carries the send intent in EXTRA_INTENT.
		Intent send = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void startShowsWholeEggCountAndShareButton() {
		start();
		assertTrue(ScreenShadow.frames >= 3);
		assertEquals(0, eggFrame());
		assertTrue(digitPixels(false) > 100);
		assertEquals(0, digitPixels(true));
		assertEquals(SHARE, shareColor());
		// (30, 130) stays black until the count reaches 1000000.
		assertEquals(0xFF000000, pixel(30, 130));
	}

	@Test
	public void knockCountsOncePerPressAndIsSaved() {
		start();
		pressEgg();
		assertEquals(1, saved());
		pressEgg();
		assertEquals(2, saved());

		// Held, dragged off the screen and back: one knock.
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		frames(5);
		touch(MotionEvent.ACTION_MOVE, 260, 450);
		// x = -40 becomes a negative pixel, so this move is OVERMOVE. The finger then comes back
		// and lifts, and the whole press still counts once.
		touch(MotionEvent.ACTION_MOVE, -40, 450);
		touch(MotionEvent.ACTION_MOVE, 240, 400);
		touch(MotionEvent.ACTION_UP, 240, 400);
		assertEquals(3, saved());

		pressShare();
		assertEquals(3, saved());

		// After a restart, the count 3 is read from preferences, so the next knock saves 4.
		restart();
		pressEgg();
		assertEquals(4, saved());
	}

	@Test
	public void eggCracksInStagesAndStopsAtMax() {
		// Each pair is a saved count and the egg frame expected for it.
		long[][] stages = {{999, 0}, {1000, 1}, {5000, 2}, {10000, 3}, {50000, 4}, {100000, 5},
			{500000, 6}, {989999, 7}, {990000, 8}};
		for (long[] stage : stages) {
			save(stage[0]);
			// The activity is null only in the first round.
			if (activity == null) start(); else restart();
			assertEquals("count " + stage[0], stage[1], eggFrame());
			// Red digits appear only from 990000 up.
			assertEquals("count " + stage[0], stage[0] >= 990000, digitPixels(true) > 0);
		}

		save(999999);
		restart();
		assertEquals(0xFF000000, pixel(30, 130));
		// One knock takes 999999 to 1000000, and a further knock leaves it at 1000000.
		pressEgg();
		assertEquals(1000000, saved());
		assertEquals(LAST_TEXT, pixel(30, 130));
		assertEquals(8, eggFrame());
		pressEgg();
		assertEquals(1000000, saved());
	}

	@Test
	public void shareStartsChooserAndPausesCountingUntilResult() {
		save(41);
		start();
		pressShare();
		// The shared text has the count with a space on each side.
		assertTrue(sharedText().contains(" 41 "));
		assertEquals(SHARE_PRESSED, shareColor());

		// No result: the next knock is not counted.
		pressEgg();
		assertEquals(41, saved());
		assertEquals(SHARE, shareColor());

		pressShare();
		// The result arrives with the chooser's request code 123, so MainActivity turns counting
		// back on and the next knock gives 42.
		shadowOf(activity).receiveResult(chooser(), Activity.RESULT_OK, null);
		pressEgg();
		assertEquals(42, saved());

		save(1000000);
		restart();
		pressShare();
		assertTrue(sharedText().startsWith("Finally!"));
	}

	@Test
	public void touchesFollowEachPointerAndCancelEndsPress() {
		start();
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		// CANCEL is stored as UP, so the held press ends as a knock. Together with pressEgg, the
		// count becomes 2.
		touch(MotionEvent.ACTION_CANCEL, 240, 400);
		pressEgg();
		assertEquals(2, saved());

		// A second finger on the share button neither shares nor ends the first finger's press.
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		twoPointers(MotionEvent.ACTION_POINTER_DOWN);
		twoPointers(MotionEvent.ACTION_POINTER_UP);
		touch(MotionEvent.ACTION_MOVE, 240, 400);
		// The first finger's press ends here and counts once, giving 3.
		touch(MotionEvent.ACTION_UP, 240, 400);
		assertEquals(3, saved());
		// The second finger on the share button started no chooser.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	/** Pointer 0 on the egg, pointer 1 on the share button going down or up. */
	private void twoPointers(int action) {
		float f = DrawViewManager.getDisplayFractionWidth();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
		}
		coords[0].x = 240 * f;
		coords[0].y = 400 * f;
		coords[1].x = (DrawViewManager.SHARE_X + 55) * f;
		coords[1].y = (DrawViewManager.SHARE_Y + 35) * f;
		// Putting 1 in the pointer-index bits makes pointer 1 the one going down or up. Pointer 0
		// stays on the egg.
		dispatch(MotionEvent.obtain(0, 0, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
			2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void leavingStopsFramesAndRecyclesBitmaps() {
		start();
		// The bitmap is kept so the test can check after destroy that the cache recycled it.
		Bitmap egg = activity.resourceClass.getBitmap(R.drawable.egg);
		// An id that decodes to no image leaves a null in the cache.
		assertNull(activity.resourceClass.getBitmap(0));
		activity.finish();
		controller.pause().stop().destroy();
		int frames = ScreenShadow.frames;
		frames(10);
		// The frame count is unchanged after 10 frames' worth of time, which shows the frame loop
		// was removed.
		assertEquals(frames, ScreenShadow.frames);
		assertTrue(egg.isRecycled());
	}
}
