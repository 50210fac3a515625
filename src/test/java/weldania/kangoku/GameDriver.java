/*
 * Drives the real game from JUnit under Robolectric: startGame builds ProjectMain, finds its
 * GameView and fires the surface callback so the loop runs, and stopGame ends it after each test.
 * Taps in 640x960 game coordinates are turned into screen MotionEvents and then waited on until
 * the loop has seen both the press and the release, so each helper call is one finished player
 * action. Higher helpers chain taps into menu moves and view changes. They read private game state
 * through reflection with get.
 */
package weldania.kangoku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Starts ProjectMain, runs GameView's loop and sends it taps, as a player would. */
public abstract class GameDriver {
	protected ProjectMain activity;
	protected GameView gameView;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(ProjectMain.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// GameView is the second child of the content's first layout; the first child holds the
		// banner, as TitleTest checks.
		gameView = (GameView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
		// The holder callback is called by hand so that the game loop starts; stopGame's
		// surfaceDestroyed is its counterpart.
		gameView.surfaceCreated(gameView.getHolder());
	}

	@After
	public void stopGame() {
		gameView.surfaceDestroyed(gameView.getHolder());
	}

	/** Waits, running the main looper, until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Idling the main looper runs posted UI work, and the short sleep gives the game
			// thread time to move on.
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(5); } catch (InterruptedException e) { }
		}
	}

	protected void frames(int count) {
		// Counts wall-clock time at 23 ms a frame, not real frames; frames(3) waits at least 69
		// ms.
		long end = System.currentTimeMillis() + count * 23L;
		waitFor(count + " frames", () -> System.currentTimeMillis() >= end);
	}

	/** A tap at (x, y) in the 640x960 game area. */
	protected void tap(int x, int y) {
		TouchState touch = get(gameView, "touchInput");
		Point size = get(gameView, "screenSize");
		RenderContext rc = get(gameView, "canvasWrapper");
		// Adds the render offset and half a pixel to aim at the middle of the game pixel, then
		// scales to the screen; on a 320x480 screen with no offset, tap(320, 622) sends (160.25,
		// 311.25).
		float ex = (x + rc.getOffsetX() + 0.5f) * size.x / 640f;
		float ey = (y + rc.getOffsetY() + 0.5f) * size.y / 960f;
		send(MotionEvent.ACTION_MOVE, ex, ey);
		send(MotionEvent.ACTION_DOWN, ex, ey);
		// The loop must sample the press and the release on separate frames. The last wait holds
		// until the frame that handled the release has cleared touchReleased, so the next tap
		// cannot merge with this one.
		waitFor("press", () -> touch.touchDown);
		send(MotionEvent.ACTION_UP, ex, ey);
		waitFor("release", () -> !touch.touchDown);
		waitFor("the frame that took the release to end", () -> !touch.touchReleased);
	}

	private void send(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		gameView.onTouchEvent(event);
		event.recycle();
	}

	protected Scene scene() {
		return gameView.scene;
	}

	protected void waitForTitleMenu() {
		// Step 4 is the title state these helpers wait for before tapping the menu.
		waitFor("title menu", () -> scene() == Scene.TITLE && gameView.titleScene != null
				&& (int) get(gameView.titleScene, "m_step") == 4);
	}

	/** From the title: START, then the prologue's START, up to the play screen. */
	protected ScenarioScreen newGame() {
		waitForTitleMenu();
		tap(320, 622);
		waitFor("prologue", () -> scene() == Scene.PROLOGUE && gameView.prologueScene != null);
		tap(467, 892);
		waitFor("play screen", () -> scene() == Scene.MAIN && gameView.mainScene != null);
		return gameView.mainScene;
	}

	/** A new game through its opening, up to the first base view. */
	protected ScenarioScreen toFirstView() {
		ScenarioScreen screen = newGame();
		// The opening message waits for a tap. Each tutorial picture is fully in when tutorialFlag
		// ends in 30 (first 30, then 130), and a tap sends it out, until the flag is back at 0.
		waitFor("key wait", () -> (int) get(screen, "keyWait") == 1);
		tap(320, 320);
		for (int i = 0; i < 2; i++) {
			waitFor("tutorial picture", () -> (int) get(screen, "tutorialFlag") % 100 == 30);
			tap(320, 320);
		}
		waitFor("first view", () -> (int) get(screen, "tutorialFlag") == 0);
		return screen;
	}

	protected String view() {
		ScriptLoader loader = get(gameView.mainScene, "scriptReader");
		return loader.getScriptName();
	}

	protected static final int UP = 0, RIGHT = 1, DOWN = 2, LEFT = 3;
	/**
	 * The four look arrows, indexed by UP, RIGHT, DOWN and LEFT, around the centre (532, 853).
	 */
	protected static final int[][] LOOK = { { 532, 782 }, { 585, 853 }, { 532, 923 }, { 479, 853 } };

	protected void look(int direction, String expected) {
		tap(LOOK[direction][0], LOOK[direction][1]);
		// Waits for both the view change and that view's name in storage, since saved() reads the
		// stored file rather than gameView.saveData.
		waitFor(expected + " saved", () -> expected.equals(view()) && expected.equals(saved().note));
	}

	protected void slot(int i) {
		// Slots are four to a row, 106 px apart from (55, 800); slot(5) taps (161, 906).
		tap(55 + i % 4 * 106, 800 + i / 4 * 106);
	}

	protected SaveData saved() {
		SaveData data = new SaveData();
		data.load(activity);
		return data;
	}

	protected static int colour(Bitmap bitmap) {
		// The centre pixel is the fingerprint used to compare a shown picture with a drawable.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	protected int picture(ScenarioScreen screen) {
		ImageSet images = get(screen, "backgroundImage");
		return colour(images.background);
	}

	protected int pictureOf(String name) {
		return colour(BitmapFactory.decodeResource(activity.getResources(),
				activity.getResources().getIdentifier(name, "drawable", activity.getPackageName())));
	}

	protected boolean idle(ScenarioScreen screen) {
		ScriptLoader loader = get(screen, "scriptReader");
		// No current script block means the view has finished what a tap started.
		return loader.currentBlock == null;
	}

	/** In the west view: the bed moved and the driver taken. */
	protected void takeDriver(ScenarioScreen screen) {
		look(LEFT, "view_nishi");
		tap(220, 430);
		waitFor("driver", () -> idle(screen) && gameView.saveData.itemSubStates[0] == 1);
	}

	protected void openMenu(ScenarioScreen screen) {
		tap(585, 695);
		assertTrue(get(screen, "menuOpen"));
	}

	/** The menu's way back to the title, then CONTINUE. */
	protected ScenarioScreen continueFromMenu(ScenarioScreen screen) {
		openMenu(screen);
		// Back to title, then yes in its confirm dialog, then CONTINUE; the wait needs a new play
		// screen, not the old one.
		tap(320, 224);
		tap(224, 624);
		waitForTitleMenu();
		tap(320, 722);
		waitFor("continued", () -> scene() == Scene.MAIN && gameView.mainScene != screen && gameView.mainScene != null);
		return gameView.mainScene;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T get(Object target, String name) {
		try {
			// getDeclaredField searches only the target's own class, so an inherited field is not
			// found; any reflection failure becomes an AssertionError that fails the test.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
