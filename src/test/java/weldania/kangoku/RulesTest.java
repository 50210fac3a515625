/*
 * Tests game rules directly on their classes, without the game loop: tap detection, flag and entry
 * storage, loading a bad save, view script parsing, the magic square check and how the screen size
 * is fitted. The touch tests stand in for the loop by setting the raw pointer fields and calling
 * update once per frame through frame. The last two tests build ProjectMain only to read the
 * screen size it chose.
 */
package weldania.kangoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static weldania.kangoku.GameDriver.get;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * One game frame: set the raw pointer and button state, then update turns them into this
	 * frame's touch state.
	 */
	private static void frame(TouchState touch, boolean down, int x, int y) {
		touch.currentX = x;
		touch.currentY = y;
		touch.touchActive = down;
		touch.update();
	}

	@Test
	public void aTapNeedsItsPressAndReleaseInsideAndCountsOnTheReleaseFrameOnly() {
		TouchState touch = new TouchState();
		frame(touch, true, 100, 700);
		frame(touch, true, 110, 710);
		// The box is x, y, width, height; no tap counts while the button is still held.
		assertFalse(touch.isTappedIn(90, 690, 30, 30));
		frame(touch, false, 500, 500);
		// The release frame counts even though its reported point is outside, because the press
		// and the last held point were inside; swapping x and y misses.
		assertTrue(touch.isTappedIn(90, 690, 30, 30));
		assertFalse(touch.isTappedIn(690, 90, 30, 30));
		frame(touch, false, 500, 500);
		// The tap holds for the release frame only.
		assertFalse(touch.isTappedIn(90, 690, 30, 30));

		frame(touch, true, 100, 700);
		frame(touch, true, 300, 700);
		frame(touch, false, 300, 700);
		// Dragging out of the box before release cancels the tap.
		assertFalse(touch.isTappedIn(90, 690, 30, 30));
	}

	@Test
	public void flagsReuseFreedSlotsAndEntriesAreKeptOncePerViewAndIndex() {
		SaveData data = new SaveData();
		for (int i = 0; i < 50; i++) assertTrue(data.setFlag("f" + i, i));
		// There are fifty flag slots: a fifty-first new key is refused, setting an existing key
		// only changes its value, and removing a key frees a slot for a new one.
		assertFalse(data.setFlag("one more", 1));
		assertTrue(data.setFlag("f3", 30));
		int[] value = new int[1];
		assertTrue(data.getFlag("f3", value));
		assertEquals(30, value[0]);
		assertTrue(data.removeFlag("f7"));
		assertFalse(data.hasFlag("f7"));
		assertTrue(data.setFlag("one more", 1));

		assertTrue(data.addEntry("view_kita", 0));
		// Adding the same view and index again still reports success.
		assertTrue(data.addEntry("view_kita", 0));
		assertTrue(data.hasEntry("view_kita", 0));
		assertFalse(data.hasEntry("view_kita", 1));
		assertFalse(data.hasEntry("view_higashi", 0));
	}

	@Test
	public void anUnreadableSaveLeavesTheGameUnchanged() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		try (OutputStream out = activity.openFileOutput("project.sav", Activity.MODE_PRIVATE)) {
			out.write("not a save".getBytes());
		}
		SaveData data = new SaveData();
		data.load(activity);
		// Loading gives up on the bad file and leaves the fields as a new SaveData has them.
		assertNull(data.note);
		assertEquals("", data.flagKeys[0]);
	}

	@Test
	public void viewScriptsGiveRegionsPicturesSectionsAndHints() {
		Resources resources = Robolectric.buildActivity(Activity.class).setup().get().getResources();
		ScriptLoader loader = new ScriptLoader("weldania.kangoku", resources);
		loader.load("view_minami");
		assertEquals(7, loader.getRegionCount());
		String[] names = new String[7];
		Rect[] rects = new Rect[7];
		String[] extras = new String[7];
		loader.loadRegions(names, rects, extras);
		assertNull(names[0]);
		assertEquals("右", names[1]);
		assertNull(names[2]);
		assertEquals("左", names[3]);
		assertEquals("レンガ", names[4]);
		assertEquals(new Rect(220, 300, 200, 160), rects[4]);
		// The brick's two regions differ only by a leading "!" in their extra string.
		assertEquals("!$穴", extras[4]);
		assertEquals("$穴", extras[5]);
		assertNull(extras[6]);

		SaveData data = new SaveData();
		// findGraphic picks the picture from the flags: the plain south picture without the hole
		// flag, the hole picture with it.
		assertEquals("minami", loader.findGraphic(data));
		data.setFlag("穴", 1);
		assertEquals("minami_hole", loader.findGraphic(data));

		assertTrue(loader.hasSection("穴"));
		assertFalse(loader.hasSection("上"));
		loader.loadSection("パズル１_OK");
		assertEquals(5, loader.currentBlock.length);
		assertEquals("#closepuzzle", loader.getCurrentLine());
		assertEquals(2, loader.getHintCount());
		assertEquals("穴の中", loader.getHintName(1));
		assertEquals("１から９を並べて\\n魔方陣を作ろう。", loader.getHintText(1));
		// A hint index past the count gives null.
		assertNull(loader.getHintName(2));

		StringTable items = new StringTable(resources, R.raw.itemlist);
		assertEquals(1, items.indexOfKey("ドライバー"));
		assertEquals("item_driver", items.valueAt(1));
		assertEquals(-1, items.indexOfKey("鍵"));
	}

	@Test
	public void aMagicSquareNeedsEachDigitOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PuzzleScreen square = new PuzzleScreen(activity.getResources(), "weldania.kangoku", "パズル１");
		SoundManager sound = new SoundManager(activity);
		TouchState touch = new TouchState();
		square.showingHelp = false;
		int result = 0;
		for (int i = 0; i < 9; i++) {
			frame(touch, true, 500, 450);
			frame(touch, false, 500, 450);
			// The tap at (500, 450) is digit 5, so all nine cells get 5. Every row, column and
			// diagonal then sums to 15, yet the result is 0 because the digits repeat.
			result = square.handleInput(touch, sound, activity.getResources(), new SaveData());
		}
		String[][] grid = get(square, "grid");
		assertEquals("5", grid[2][2]);
		assertEquals(0, result);
		// An unknown puzzle id returns -1 from its first handleInput.
		assertEquals(-1, new PuzzleScreen(activity.getResources(), "weldania.kangoku", "パズル９")
				.handleInput(touch, sound, activity.getResources(), new SaveData()));
	}

	@Test
	public void aScreenShorterThanTwoToThreeFitsTheWholeGameInItsHeight() {
		GameView view = get(Robolectric.buildActivity(ProjectMain.class).setup().get(), "gameView");
		Point size = get(view, "screenSize");
		// The default test screen is shorter than 2:3, so its height sets the size and the width
		// follows at 2:3: 420 high gives 280 wide.
		assertEquals(420, size.y);
		assertEquals(280, size.x);
	}

	@Test
	@Config(qualifiers = "w320dp-h700dp")
	public void aTallScreenFitsTheWholeGameInItsWidth() {
		GameView view = get(Robolectric.buildActivity(ProjectMain.class).setup().get(), "gameView");
		Point size = get(view, "screenSize");
		assertEquals(320, size.x);
		assertEquals(480, size.y);
		// 320 by 700 is taller than 2:3, so the width sets the size: 320 wide gives 480 high and
		// no side offset.
		assertEquals(0, ((RenderContext) get(view, "canvasWrapper")).getOffsetX());
	}
}
