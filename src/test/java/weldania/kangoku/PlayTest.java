/*
 * Plays the main screen through GameDriver taps and checks the results in the live SaveData, in
 * the stored save and in the shown picture. The tests cover the opening tutorial, moves between
 * views, tap regions that run script blocks and change flags, items picked up, selected, viewed
 * and used, the in-game menu, saving with CONTINUE, and the guard that ends the run. Each test
 * starts from a fresh game built by startGame.
 */
package weldania.kangoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest extends GameDriver {
	@Test
	public void openingShowsItsMessageTutorialAndSavesTheFirstView() {
		ScenarioScreen screen = newGame();
		waitFor("key wait", () -> (int) get(screen, "keyWait") == 1);
		assertNotNull(get(screen, "message"));
		// The tutorial has not begun while the opening message waits.
		assertEquals(0, (int) get(screen, "tutorialFlag"));
		tap(320, 320);
		assertNull(get(screen, "message"));
		waitFor("first tutorial picture in", () -> (int) get(screen, "tutorialFlag") == 30);
		// The picture stays in, with the flag held at 30, until the next tap.
		frames(5);
		assertEquals(30, (int) get(screen, "tutorialFlag"));
		tap(320, 320);
		waitFor("second tutorial picture in", () -> (int) get(screen, "tutorialFlag") == 130);
		tap(320, 320);
		waitFor("tutorial out", () -> (int) get(screen, "tutorialFlag") == 0);
		assertEquals("view_kita", view());
		assertEquals("view_kita", saved().note);
		assertEquals(pictureOf("kita"), picture(screen));
	}

	@Test
	public void lookButtonsMoveBetweenTheViewsThatAViewLists() {
		toFirstView();
		// The north view lists no view below it, so the down arrow changes nothing.
		tap(LOOK[DOWN][0], LOOK[DOWN][1]);
		frames(3);
		assertEquals("view_kita", view());
		look(RIGHT, "view_higashi");
		tap(LOOK[UP][0], LOOK[UP][1]);
		frames(3);
		assertEquals("view_higashi", view());
		look(RIGHT, "view_minami");
		look(RIGHT, "view_nishi");
		look(RIGHT, "view_kita");
		look(LEFT, "view_nishi");
		assertEquals("view_nishi", gameView.saveData.title);
		look(RIGHT, "view_kita");
		look(UP, "view_ue");
		// Moving into view_ue leaves title at the view it came from, while the stored note follows
		// every move.
		assertEquals("view_kita", gameView.saveData.title);
		look(DOWN, "view_kita");
		assertEquals("view_kita", gameView.saveData.note);
	}

	@Test
	public void sceneTapsRunTheirBlocksAndThePictureFollowsTheFlags() {
		ScenarioScreen screen = toFirstView();
		SaveData data = gameView.saveData;
		// The SoundPool is reached through two private fields so that Robolectric's shadow can
		// report which sounds played.
		SoundPool pool = get(get(gameView, "soundPlayer"), "m_soundPool");
		look(LEFT, "view_nishi");
		assertEquals(pictureOf("nishi"), picture(screen));
		// If the two drawables shared a centre colour, the picture checks below would prove
		// nothing.
		assertNotEquals(pictureOf("nishi"), pictureOf("nishi_water"));
		tap(530, 270);
		waitFor("water", () -> data.hasFlag("水") && idle(screen));
		assertEquals(pictureOf("nishi_water"), picture(screen));
		tap(530, 270);
		waitFor("water off", () -> !data.hasFlag("水") && idle(screen));
		assertEquals(pictureOf("nishi"), picture(screen));

		tap(220, 430);
		// During the wait the flag and the sound are already in place but the picture is
		// unchanged. It switches when the fade starts and has an overlay, which is gone when the
		// block ends.
		waitFor("the wait", () -> (int) get(screen, "waitTimer") > 0);
		assertTrue(data.hasFlag("ベッド"));
		assertEquals(pictureOf("nishi"), picture(screen));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.snd_zurashi));
		waitFor("the fade", () -> (int) get(screen, "fadeLevel") > 0);
		assertEquals(pictureOf("nishi_moved"), picture(screen));
		ImageSet images = get(screen, "backgroundImage");
		assertNotNull(images.overlay);
		waitFor("the driver", () -> idle(screen));
		assertNull(images.overlay);
		assertEquals(1, ((Sprite[]) get(screen, "itemBoxes"))[0].getSubState());
		tap(220, 430);
		// A second tap on the bed gives a different message and leaves the item sub-state at 1.
		waitFor("empty bed", () -> idle(screen) && "もう何もない。".equals(((MessageText) get(screen, "message")).text));
		assertEquals(1, data.itemSubStates[0]);

		look(RIGHT, "view_kita");
		look(UP, "view_ue");
		tap(320, 180);
		waitFor("moon", () -> idle(screen) && data.hasFlag("月"));
		tap(320, 180);
		waitFor("moon twice", () -> {
			// getFlag writes the value into the one-element array.
			int[] value = new int[1];
			return idle(screen) && data.getFlag("月", value) && value[0] == 2;
		});
	}

	@Test
	public void tapAreasFollowTheirFlagsAndItemsAreSelectedUsedAndViewed() {
		ScenarioScreen screen = toFirstView();
		SaveData data = gameView.saveData;
		takeDriver(screen);
		look(LEFT, "view_minami");
		tap(320, 380);
		waitFor("loose brick", () -> idle(screen) && "レンガがぐらついている。".equals(((MessageText) get(screen, "message")).text));
		assertFalse(data.hasFlag("穴"));

		Sprite[] items = get(screen, "itemBoxes");
		// The first tap on a filled slot selects it (stage 0); a second tap on the selected slot
		// opens the item's view and sets chapter 0.
		slot(0);
		assertEquals(0, data.stage);
		slot(0);
		waitFor("item view", () -> "item_driver".equals(view()));
		assertEquals(0, data.chapter);
		ImageSet images = get(screen, "backgroundImage");
		assertEquals(pictureOf("item_driver"), colour(images.portrait));
		tap(520, 530);
		waitFor("closed", () -> "view_minami".equals(view()) && idle(screen));
		assertNull(images.portrait);
		// Closing the item view sets chapter back to -1. Tapping the empty slot 1 clears the
		// selection (stage -1), and slot 0 selects again.
		assertEquals(-1, data.chapter);
		slot(1);
		assertEquals(-1, data.stage);
		slot(0);
		assertEquals(0, data.stage);

		// With the driver selected, the brick comes out: the hole flag is set, the item is used up
		// (sub-state 0) and the selection is cleared.
		tap(320, 380);
		waitFor("brick out", () -> idle(screen) && data.hasFlag("穴"));
		assertEquals(0, items[0].getSubState());
		assertEquals(-1, data.stage);
		assertEquals(pictureOf("minami_hole"), picture(screen));
		assertNotNull(get(screen, "message"));
		tap(320, 380);
		waitFor("puzzle", () -> get(screen, "puzzle") != null);
		assertEquals("パズル１", ((PuzzleScreen) get(screen, "puzzle")).puzzleId);
		assertNull(get(screen, "message"));
	}

	@Test
	public void getItemFillsTheFirstFreeSlotOnceAndMoveItemViewOpensIt() {
		ScenarioScreen screen = toFirstView();
		SaveData data = gameView.saveData;
		look(RIGHT, "view_higashi");
		tap(180, 460);
		waitFor("memo view", () -> "item_memo".equals(view()) && idle(screen));
		Sprite[] items = get(screen, "itemBoxes");
		assertEquals(1, items[0].getSubState());
		assertEquals(0, items[0].getState());
		tap(520, 530);
		waitFor("closed", () -> "view_higashi".equals(view()) && idle(screen));
		assertEquals(pictureOf("higashi_open"), picture(screen));
		// The memo is already held, so a second getItem for it leaves slot 1 empty; another item
		// then goes into slot 1, the first free one.
		screen.getItem("メモ", data);
		assertEquals(0, items[1].getSubState());
		screen.getItem("証拠", data);
		assertEquals(1, items[1].getSubState());
		assertEquals(2, items[1].getState());
	}

	@Test
	public void menuGoesBackToTheTitleOrTheGame() {
		ScenarioScreen screen = toFirstView();
		openMenu(screen);
		// The button at (320, 624) closes the menu; in the confirm dialogs, (368, 624) says no and
		// (224, 624) says yes.
		tap(320, 624);
		assertFalse(get(screen, "menuOpen"));
		openMenu(screen);
		tap(320, 224);
		assertTrue(get(screen, "titleConfirm"));
		tap(368, 624);
		assertFalse(get(screen, "titleConfirm"));
		assertTrue(get(screen, "menuOpen"));
		tap(320, 224);
		tap(224, 624);
		waitFor("title", () -> scene() == Scene.TITLE);
	}

	@Test
	public void menuEndsTheGame() {
		ScenarioScreen screen = toFirstView();
		openMenu(screen);
		tap(320, 424);
		assertTrue(get(screen, "endConfirm"));
		tap(368, 624);
		assertFalse(get(screen, "endConfirm"));
		tap(320, 424);
		tap(224, 624);
		waitFor("finished", () -> activity.isFinishing());
	}

	@Test
	public void savesUnlessNoAutoSaveAndContinueRestoresViewFlagsAndItems() {
		ScenarioScreen screen = toFirstView();
		takeDriver(screen);
		look(LEFT, "view_minami");
		// This block sets its flag without saving: the stored note is the south view, but the flag
		// is written only with the next view move.
		tap(100, 320);
		waitFor("warned", () -> idle(screen) && gameView.saveData.hasFlag("警告"));
		assertEquals("view_minami", saved().note);
		assertFalse(saved().hasFlag("警告"));
		look(LEFT, "view_higashi");
		assertTrue(saved().hasFlag("警告"));

		ScenarioScreen again = continueFromMenu(screen);
		assertEquals("view_higashi", view());
		assertTrue(gameView.saveData.hasFlag("ベッド"));
		Sprite[] items = get(again, "itemBoxes");
		assertEquals(1, items[0].getSubState());
		assertEquals(1, items[0].getState());
	}

	@Test
	public void theGuardSendsYouBackToTheTitle() {
		ScenarioScreen screen = toFirstView();
		look(RIGHT, "view_higashi");
		look(RIGHT, "view_minami");
		tap(100, 320);
		waitFor("warned", () -> idle(screen) && gameView.saveData.hasFlag("警告"));
		// A second tap after the warning shows a message while still on the play screen; the tap
		// that dismisses it returns to the title.
		tap(100, 320);
		waitFor("caught", () -> (int) get(screen, "keyWait") == 1);
		assertEquals(Scene.MAIN, scene());
		tap(320, 320);
		waitFor("title", () -> scene() == Scene.TITLE);
	}
}
