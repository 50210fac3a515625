/*
 * Opens each puzzle through real play and solves or fails it with taps on its on-screen keys.
 * Helpers turn a cell, digit, key or dial into its tap point, and toMagicSquare, solveMagicSquare
 * and solveDials chain them so the last test can play a new game through all three puzzles to an
 * ending. A puzzle counts as closed when the screen's puzzle field is back to null, and its
 * outcome is read from flags in the live SaveData.
 */
package weldania.kangoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest extends GameDriver {
	/**
	 * The key pad read three keys to a row from the top left.
	 */
	static final String KEYS = "789456123T0FLKS";

	PuzzleScreen puzzle(ScenarioScreen screen) {
		return get(screen, "puzzle");
	}

	void cell(int col, int row) {
		tap(210 + 110 * col, 130 + 110 * row);
	}

	void digit(int d) {
		int k = d - 1;
		// Digits sit in two rows of five, the second shifted 45 px right; digit(7) has k 6 and
		// taps (275, 540).
		tap(140 + 90 * (k % 5) + 45 * (k / 5), 450 + 90 * (k / 5));
	}

	void key(char c) {
		int k = KEYS.indexOf(c);
		// The character must be in KEYS; key('K') has index 13, column 1, row 4, and taps (317,
		// 561).
		tap(225 + 92 * (k % 3), 193 + 92 * (k / 3));
	}

	void dial(int i, boolean up, int times) {
		// Each dial has an up button at y 170 and a down button at y 330, with the dials 110 px
		// apart.
		for (int n = 0; n < times; n++) tap(160 + 110 * i, up ? 170 : 330);
	}

	String dials(ScenarioScreen screen) {
		String[] values = get(puzzle(screen), "digitValues");
		return String.join("", values);
	}

	/** From a new game: the driver, the brick, and the magic square opened in the hole. */
	ScenarioScreen toMagicSquare() {
		ScenarioScreen screen = toFirstView();
		takeDriver(screen);
		look(LEFT, "view_minami");
		slot(0);
		tap(320, 380);
		waitFor("hole", () -> idle(screen) && gameView.saveData.hasFlag("穴"));
		tap(320, 380);
		waitFor("magic square", () -> puzzle(screen) != null);
		return screen;
	}

	void solveMagicSquare(ScenarioScreen screen) {
		tap(550, 540);
		cell(0, 0);
		// Entered row by row from (0, 0), these make rows 2 7 6, 9 5 1 and 4 3 8, where every row,
		// column and diagonal sums to 15.
		for (int d : new int[] { 2, 7, 6, 9, 5, 1, 4, 3, 8 }) digit(d);
		waitFor("solved", () -> puzzle(screen) == null && gameView.saveData.hasFlag("魔方陣"));
	}

	void enterCode(String code) {
		for (char c : code.toCharArray()) key(c);
	}

	void solveDials(ScenarioScreen screen) {
		// From 0000: up once gives 1, up four times gives 4, down twice wraps through 9 to 8, and
		// down five times reaches 5.
		dial(0, true, 1);
		dial(1, true, 4);
		dial(2, false, 2);
		dial(3, false, 5);
		assertEquals("1485", dials(screen));
		tap(325, 450);
		waitFor("safe open", () -> puzzle(screen) == null && gameView.saveData.hasFlag("金庫開") && idle(screen));
	}

	void watchEnding(boolean trueEnding) {
		waitFor("ending", () -> scene() == Scene.ENDING && gameView.endingScene != null);
		EndingScreen ending = gameView.endingScene;
		String[] lines = get(ending, "messages");
		assertEquals(trueEnding ? "TRUE END" : "NORMAL END", lines[0]);
		assertEquals(0, (int) get(ending, "messageIndex"));
		tap(320, 480);
		// Each tap moves to the next line; the tap after the last line returns to the title.
		assertEquals(1, (int) get(ending, "messageIndex"));
		tap(320, 480);
		assertEquals(2, (int) get(ending, "messageIndex"));
		assertEquals(Scene.ENDING, scene());
		tap(320, 480);
		waitFor("title", () -> scene() == Scene.TITLE);
	}

	@Test
	public void magicSquareTakesDigitsAfterItsHelpAndOpensOnlyWhenMagic() {
		ScenarioScreen screen = toMagicSquare();
		PuzzleScreen square = puzzle(screen);
		assertTrue(square.showingHelp);
		// While the help shows, cell and digit taps are ignored; the tap at (550, 540) closes it.
		cell(2, 1);
		digit(5);
		String[][] grid = get(square, "grid");
		assertEquals(0, (int) get(square, "cursorCol"));
		assertEquals("", grid[0][0]);
		tap(550, 540);
		assertFalse(square.showingHelp);
		cell(2, 1);
		assertEquals(2, (int) get(square, "cursorCol"));
		assertEquals(1, (int) get(square, "cursorRow"));
		digit(5);
		assertEquals("5", grid[2][1]);
		// After a digit the cursor moves on in reading order, here from (2, 1) to (0, 2).
		assertEquals(0, (int) get(square, "cursorCol"));
		assertEquals(2, (int) get(square, "cursorRow"));
		cell(0, 0);
		for (int d = 1; d <= 9; d++) digit(d);
		assertEquals("9", grid[2][2]);
		frames(5);
		assertSame(square, puzzle(screen));
		// No cell is tapped first, so this relies on the cursor going back to (0, 0) after the
		// ninth cell.
		for (int d : new int[] { 2, 7, 6, 9, 5, 1, 4, 3, 8 }) digit(d);
		waitFor("solved", () -> puzzle(screen) == null && gameView.saveData.hasFlag("魔方陣"));
	}

	@Test
	public void keyCodeOpensTheDoorOnlyWithK96TAndTheDoorLeadsToTheNormalEnding() {
		ScenarioScreen screen = toFirstView();
		tap(320, 320);
		waitFor("key pad", () -> puzzle(screen) != null);
		PuzzleScreen first = puzzle(screen);
		enterCode("K96S");
		// A wrong code replaces the pad with a fresh one that has no entered code.
		waitFor("try again", () -> puzzle(screen) != first && puzzle(screen) != null && idle(screen));
		assertEquals("", puzzle(screen).enteredCode);
		assertFalse(gameView.saveData.hasFlag("扉開"));
		enterCode("K96T");
		waitFor("door open", () -> puzzle(screen) == null && gameView.saveData.hasFlag("扉開"));
		tap(320, 320);
		watchEnding(false);
	}

	@Test
	public void dialsWrapAndOpenTheSafeOnlyWith1485() {
		ScenarioScreen screen = toFirstView();
		look(RIGHT, "view_higashi");
		tap(490, 430);
		waitFor("dials", () -> puzzle(screen) != null);
		dial(0, false, 1);
		dial(1, true, 1);
		// Dials start at 0 and wrap both ways: 0 turned down gives 9.
		assertEquals("9100", dials(screen));
		dial(0, true, 1);
		assertEquals("0100", dials(screen));
		tap(325, 450);
		waitFor("wrong", () -> puzzle(screen) == null && idle(screen));
		assertFalse(gameView.saveData.hasFlag("金庫開"));
		tap(490, 430);
		waitFor("dials again", () -> puzzle(screen) != null);
		solveDials(screen);
		Sprite[] items = get(screen, "itemBoxes");
		assertEquals(2, items[0].getState());
	}

	@Test
	public void playingThroughWithTheEvidenceReachesTheTrueEnding() {
		ScenarioScreen screen = toMagicSquare();
		solveMagicSquare(screen);
		look(LEFT, "view_higashi");
		tap(490, 430);
		waitFor("dials", () -> puzzle(screen) != null);
		solveDials(screen);
		look(LEFT, "view_kita");
		tap(320, 320);
		waitFor("key pad", () -> puzzle(screen) != null);
		enterCode("K96T");
		waitFor("door open", () -> puzzle(screen) == null && gameView.saveData.hasFlag("扉開"));
		tap(320, 320);
		watchEnding(true);
	}
}
