/*
 * Checks the title screen and what leads from it, using GameDriver taps and Robolectric's shadows
 * for dialogs and started activities. The tests cover the banner layout, a rebuilt surface, START
 * and CONTINUE with and without a stored save, the store button, the prologue and the back key's
 * dialog. saveAt writes a save and restarts the game so that the next activity loads it.
 */
package weldania.kangoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TitleTest extends GameDriver {

	@Test
	public void startLaysOutTheBannerAboveTheGameAndFadesTheTitleIn() {
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The root's first child is the banner's container; GameDriver takes the game view from
		// its second child.
		assertTrue(((ViewGroup) root.getChildAt(0)).getChildAt(0) instanceof AdView);
		assertEquals(Scene.TITLE, scene());
		waitForTitleMenu();
	}

	@Test
	public void aRecreatedSurfaceEndsTheOldLoopAndTheTitleGoesOn() {
		waitForTitleMenu();
		// adMode is static, so it is set back to 0 before the game is used again.
		ProjectMain.adMode = 1;
		frames(3);
		Thread old = get(gameView, "gameThread");
		gameView.surfaceDestroyed(gameView.getHolder());
		// The old loop thread has ended by the time surfaceDestroyed returns.
		assertFalse(old.isAlive());
		ProjectMain.adMode = 0;
		gameView.surfaceCreated(gameView.getHolder());
		tap(320, 622);
		waitFor("prologue", () -> scene() == Scene.PROLOGUE);
	}

	private void saveAt(String view, boolean withItem) {
		SaveData saved = new SaveData();
		saved.note = view;
		saved.title = view;
		saved.setFlag("扉開", 1);
		Sprite[] items = new Sprite[8];
		// Eight empty slots, the first holding an item when withItem is set.
		for (int i = 0; i < 8; i++) items[i] = new Sprite(0, 0, 0, 0, 0, 0);
		if (withItem) items[0].setSubState(1);
		saved.save(activity, items);
		// Restarting builds a new activity that loads the file just written.
		stopGame();
		startGame();
	}

	@Test
	public void startBeginsANewGameWithThePrologue() {
		saveAt("view_higashi", true);
		waitForTitleMenu();
		assertTrue(gameView.saveData.hasFlag("扉開"));
		newGame();
		SaveData data = gameView.saveData;
		assertEquals("event_opening", data.note);
		// START clears the stored flags and items and begins at the opening view.
		assertFalse(data.hasFlag("扉開"));
		assertEquals(0, data.itemSubStates[0]);
		assertEquals("event_opening", view());
	}

	@Test
	public void continueIsInertWithoutASave() {
		waitForTitleMenu();
		assertNull(gameView.saveData.note);
		tap(320, 722);
		// About 920 ms at the driver's frame rate, after which the scene and the title's step are
		// still unchanged.
		frames(40);
		assertEquals(Scene.TITLE, scene());
		assertEquals(4, (int) get(gameView.titleScene, "m_step"));
	}

	@Test
	public void continueOpensTheSavedView() {
		saveAt("view_higashi", false);
		waitForTitleMenu();
		tap(320, 722);
		waitFor("play screen", () -> scene() == Scene.MAIN && gameView.mainScene != null);
		assertEquals("view_higashi", view());
	}

	@Test
	public void moreGamesOpensTheStorePageAndTheTitleStaysUsable() {
		waitForTitleMenu();
		tap(320, 822);
		// The store button starts an ACTION_VIEW activity; afterwards the title still takes START.
		waitFor("store page", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("https://play.google.com/store/apps/dev"));
		tap(320, 622);
		waitFor("prologue", () -> scene() == Scene.PROLOGUE);
	}

	@Test
	public void prologueShowsItsLinesOneByOneAndStartsThePlayScreen() {
		waitForTitleMenu();
		tap(320, 622);
		waitFor("prologue", () -> scene() == Scene.PROLOGUE && gameView.prologueScene != null);
		PrologueScene prologue = gameView.prologueScene;
		frames(10);
		assertEquals(0, (int) get(prologue, "m_messageIndex"));
		tap(320, 300);
		assertEquals(1, (int) get(prologue, "m_messageIndex"));
		tap(320, 300);
		assertEquals(2, (int) get(prologue, "m_messageIndex"));
		tap(467, 892);
		waitFor("play screen", () -> scene() == Scene.MAIN);
		// The prologue's START button starts play without advancing the line index.
		assertEquals(2, (int) get(prologue, "m_messageIndex"));
	}

	private AlertDialog pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void backKeyAsksAndItsEndButtonFinishes() {
		AlertDialog dialog = pressBack();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs any work the click posted to the main thread before isFinishing is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyCancelLeavesTheGameRunning() {
		AlertDialog dialog = pressBack();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertFalse(dialog.isShowing());
	}
}
