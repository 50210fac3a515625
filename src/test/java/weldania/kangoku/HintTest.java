/*
 * Checks the hint menu through the driver: the hint button opens only where the current view has
 * hints, with one box per hint, and a locked hint unlocks once the watch dialog is accepted. The
 * unlock is stored per view and hint index and comes back after CONTINUE.
 */
package weldania.kangoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HintTest extends GameDriver {

	int hintDialog(ScenarioScreen screen) {
		return get(screen, "hintDialog");
	}

	boolean[] watched(ScenarioScreen screen) {
		return get(screen, "watchedFlags");
	}

	void openHints(ScenarioScreen screen) {
		tap(479, 695);
		assertTrue(get(screen, "hintMenuOpen"));
	}

	/** The middle of hint box i when the view has count hints. */
	void hintBox(int i, int count) {
		// Boxes stack up from y 672, 80 px apart; with three hints, box 0 is tapped at 432, box 1
		// at 512 and box 2 at 592.
		tap(108, 672 - (count - i) * 80);
	}

	@Test
	public void hintButtonOpensOneBoxPerHintAndOnlyWhereThereAreHints() {
		ScenarioScreen screen = toFirstView();
		look(LEFT, "view_nishi");
		assertEquals(0, (int) get(screen, "hintCount"));
		tap(479, 695);
		frames(3);
		// The west view has no hints, so the button leaves the menu shut.
		assertFalse(get(screen, "hintMenuOpen"));
		look(LEFT, "view_minami");
		look(LEFT, "view_higashi");
		assertEquals(3, (int) get(screen, "hintCount"));
		assertFalse(watched(screen)[0] || watched(screen)[1] || watched(screen)[2]);
		openHints(screen);
		Sprite[] boxes = get(screen, "hintBoxes");
		assertEquals(400, boxes[0].top);
		assertEquals(560, boxes[2].top);
		ScriptLoader loader = get(screen, "scriptReader");
		assertEquals("金庫", loader.getHintName(1));
		tap(500, 300);
		assertFalse(get(screen, "hintMenuOpen"));
	}

	@Test
	public void aWatchedVideoUnlocksTheHintAndTheUnlockIsSaved() {
		ScenarioScreen screen = toFirstView();
		look(RIGHT, "view_higashi");
		openHints(screen);
		hintBox(1, 3);
		assertEquals(2, hintDialog(screen));
		// This button closes the dialog and keeps the menu open; the other one, at (224, 524),
		// unlocks.
		tap(368, 524);
		assertEquals(0, hintDialog(screen));
		assertTrue(get(screen, "hintMenuOpen"));

		hintBox(1, 3);
		assertEquals(2, hintDialog(screen));
		tap(224, 524);
		waitFor("unlock notice", () -> hintDialog(screen) == 12);
		assertTrue(watched(screen)[1]);
		assertFalse(watched(screen)[0]);
		assertTrue(gameView.saveData.hasEntry("view_higashi", 1));
		tap(320, 300);
		// The tap may land while the notice's wait still runs, and then it must not close the
		// notice; the wait may also be over already, hence the guard.
		if ((int) get(screen, "hintDialogWait") > 0) assertEquals(12, hintDialog(screen));
		waitFor("the notice's wait", () -> (int) get(screen, "hintDialogWait") == 0);
		tap(320, 300);
		assertEquals(0, hintDialog(screen));
		hintBox(1, 3);
		// Once unlocked, the box shows the hint text at once instead of the dialog.
		assertEquals(0, hintDialog(screen));
		MessageText message = get(screen, "message");
		assertEquals("金庫の番号は\\n南の壁の奥にある。", message.text);

		tap(500, 300);
		look(LEFT, "view_kita");
		ScenarioScreen again = continueFromMenu(screen);
		look(RIGHT, "view_higashi");
		assertTrue(watched(again)[1]);
		assertFalse(watched(again)[2]);
	}
}
