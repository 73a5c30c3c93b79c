/*
 * Exercises the menus through real key presses. The main-menu cursor clamps at both ends and digit
 * keys move it too. The level list starts only unlocked levels and offers a continue row once a
 * level has run. Help and about text is wrapped to 156 pixels and scrolls one line per key. An
 * empty record store shows ten default names with zero scores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void upAndDownMoveTheSelectionAndStopAtTheEnds() throws Exception
	{
		Phone phone = Phone.start();
		phone.press(Phone.UP);
		assertEquals(0, phone.stage.menuIndex);
		phone.press(Phone.DOWN, 3);
		assertEquals(3, phone.stage.menuIndex);
		assertEquals(3, phone.stage.menuRow);
		// KEY_NUM2 acts as Up, moving the cursor from row 3 to row 2.
		phone.press(Canvas.KEY_NUM2);
		assertEquals(2, phone.stage.menuIndex);
		// Nine Downs from row 2 stop on row 5, the last row. menuScroll stays 0, so the whole list
		// fits without scrolling.
		phone.press(Phone.DOWN, 9);
		assertEquals(5, phone.stage.menuIndex);
		assertEquals(5, phone.stage.menuRow);
		assertEquals(0, phone.stage.menuScroll);
		phone.paint();
	}

	@Test
	public void levelListStartsUnlockedLevelsOnlyAndContinuesTheLevelInMemory() throws Exception
	{
		Phone phone = Phone.start();
		phone.press(Phone.LEFT_SOFT);
		assertSame(GameSettings.levelMenuItems, GameSettings.menuItems);
		assertEquals(1, phone.stage.menuScreen);
		// The hidden continue row is skipped until a level was started.
		assertEquals(1, phone.stage.menuIndex);
		// Down lands on a locked level, so Fire leaves the list open in state 1 with level 1 still
		// in memory.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.frames(3);
		assertEquals(1, phone.state());
		assertEquals(1, phone.stage.level);

		// Up returns to the first level's row, and KEY_NUM5 works as Fire to start it.
		phone.press(Phone.UP);
		phone.press(Canvas.KEY_NUM5);
		phone.waitForState(10, 5000);
		assertEquals(1, phone.stage.level);
		phone.skipStory();
		phone.frames(10);
		Unit[] enemies = phone.stage.enemies;
		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(1, 5000);
		int saved = phone.stage.savedScroll;
		// Behind the menu the map scrolls and nothing plays.
		Unit enemy = enemies[1];
		int x = enemy.x, y = enemy.y, shots = phone.stage.bullets.size();
		phone.frames(5);
		assertNotSame(saved, phone.stage.scroll);
		assertEquals(x, enemy.x);
		assertEquals(y, enemy.y);
		assertEquals(shots, phone.stage.bullets.size());

		// Fire on main-menu row 0 reopens the level list, where the continue row is now reachable
		// at index 0. Firing it resumes the same enemies array with the story already done (phase
		// 1).
		phone.press(Phone.FIRE);
		assertEquals(0, phone.stage.menuIndex);
		phone.press(Phone.FIRE);
		phone.waitForState(10, 5000);
		assertSame(enemies, phone.stage.enemies);
		assertEquals(1, phone.stage.phase);
		// Play resumes from savedScroll, with up to five pixels of room for the frames that ran
		// since.
		int scroll = phone.stage.scroll;
		assertTrue(scroll >= saved && scroll < saved + 5);
	}

	@Test
	public void helpAndAboutPagesWrapToTheScreenAndScroll() throws Exception
	{
		Phone phone = Phone.start();
		// Row 3 opens the first text page in state 15. It needs more than 11 lines for scrolling
		// to be tested.
		phone.pick(3, 15);
		Vector lines = phone.stage.wrappedLines;
		assertTrue(lines.size() > 11);
		for (int i = 0; i < lines.size(); i++)
			// drawn with no extra spacing, as paintState draws them
			assertTrue(FontRenderer.measureWidth((byte[]) lines.elementAt(i), 0, -1, 0) <= 156);
		phone.paint();
		phone.press(Phone.UP);
		assertEquals(0, phone.stage.wrapOffset);
		phone.press(Phone.DOWN, 2);
		assertEquals(2, phone.stage.wrapOffset);
		phone.press(Phone.UP);
		assertEquals(1, phone.stage.wrapOffset);
		// Down stops while a full page still fits.
		phone.press(Phone.DOWN, lines.size());
		// The last offset shows the final 11 lines, so a page is 11 lines tall.
		assertEquals(lines.size() - 11, phone.stage.wrapOffset);
		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(1, 5000);

		// Row 4 opens the other page in state 2, wrapped into a new vector with its offset back at
		// 0.
		phone.pick(4, 2);
		assertNotSame(lines, phone.stage.wrappedLines);
		assertEquals(0, phone.stage.wrapOffset);
		assertTrue(phone.stage.wrappedLines.size() > 1);
		phone.paint();
		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(1, 5000);

		// Text that ends in spaces with no terminator ends there.
		assertEquals(0, FontRenderer.splitLines(156, new byte[] {127, 127}, 1).size());
	}

	@Test
	public void highScoreTableShowsTheDefaultNamesAndZerosOfAnEmptyStore() throws Exception
	{
		Phone phone = Phone.start();
		phone.pick(2, 4);
		Vector names = (Vector) Phone.field(phone.stage, "highScoreNames");
		Vector scores = (Vector) Phone.field(phone.stage, "highScores");
		byte[][] scoreStrings = (byte[][]) Phone.field(phone.stage, "scoreStrings");
		// Each default name is expected to match string 7 of the stage's text table, glyph for
		// glyph.
		byte[] player = ((byte[][]) Phone.field(phone.stage, "strings"))[7];
		assertEquals(10, names.size());
		for (int i = 0; i < 10; i++)
		{
			byte[] name = (byte[]) names.elementAt(i);
			for (int c = 0; c < player.length; c++)
				assertEquals(player[c], name[c]);
			assertEquals(0, ((Integer) scores.elementAt(i)).intValue());
			// "000000" in glyph codes
			assertEquals(6, scoreStrings[i].length);
			assertEquals(1, scoreStrings[i][5]);
		}
		phone.paint();
		phone.press(Phone.FIRE);
		phone.waitForState(1, 5000);
	}
}
