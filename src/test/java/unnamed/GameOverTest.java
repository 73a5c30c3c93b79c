/*
 * Drives a game over with a chosen score and checks the high-score path. A score that ranks opens
 * name entry in state 17, where keypad letters and the right soft key edit the name. The left soft
 * key then stores the name into the ten-row table, and a restart reads it back from the record
 * store. A zero score skips entry and leaves the table all zeros.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameOverTest
{
	/** Plays level 1 with the score given until the last life is lost, then leaves the picture. */
	private static Phone gameOver(int score) throws Exception
	{
		Phone phone = Phone.play();
		phone.run(() -> {
			// With one life and one health point left, the next enemy hit ends the game.
			phone.stage.score = score;
			phone.stage.lives = 1;
			phone.stage.health = 1;
		});
		phone.waitForState(19, 15000);
		assertTrue(phone.canvas.deadImage != null);
		phone.paint();
		phone.press(Phone.FIRE);
		return phone;
	}

	private static Vector names(Phone phone)
	{
		return (Vector) Phone.field(phone.stage, "highScoreNames");
	}

	private static int score(Phone phone, int rank)
	{
		return ((Integer) ((Vector) Phone.field(phone.stage, "highScores")).elementAt(rank)).intValue();
	}

	@Test
	public void rankedScoreTakesATypedNameIntoTheSavedTable() throws Exception
	{
		Phone phone = gameOver(1234);
		phone.waitForState(17, 5000);
		assertEquals(0, phone.stage.insertIndex);
		assertTrue(phone.stage.inputActive);
		byte[] name = phone.stage.nameBuffer;
		assertEquals(8, name.length);
		// Deleting from an empty name leaves it empty.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, phone.stage.cursor);
		for (byte b : name)
			assertEquals(127, b);

		// 2, 2 picks B; 3 commits it and starts D, which the pause commits. A key with no letters
		// leaves the hint on 3.
		phone.press(Canvas.KEY_NUM2, 2);
		phone.press(Canvas.KEY_NUM3);
		phone.press(Phone.UP);
		phone.paint();
		// The 700 ms sleep is that pause, and frames(1) lets a frame apply it, so the cursor
		// stands at 2 with B and D written.
		Thread.sleep(700);
		phone.frames(1);
		assertEquals(2, phone.stage.cursor);
		assertEquals(12, name[0]);
		assertEquals(14, name[1]);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, phone.stage.cursor);
		assertEquals(12, name[0]);
		assertEquals(127, name[1]);
		phone.paint();

		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(4, 5000);
		assertEquals(1234, score(phone, 0));
		assertEquals(12, ((byte[]) names(phone).elementAt(0))[0]);
		assertEquals(10, names(phone).size());

		// restart keeps the record store, so the table shown by main-menu row 2 must come from the
		// saved record. It should hold B followed by an empty slot at rank 0, and the old zero at
		// rank 1.
		phone = Phone.restart();
		phone.pick(2, 4);
		assertEquals(1234, score(phone, 0));
		assertEquals(12, ((byte[]) names(phone).elementAt(0))[0]);
		assertEquals(127, ((byte[]) names(phone).elementAt(0))[1]);
		assertEquals(0, score(phone, 1));
	}

	@Test
	public void scoreThatDoesNotRankShowsTheTableUnchanged() throws Exception
	{
		Phone phone = gameOver(0);
		phone.waitForState(4, 5000);
		// An insertIndex of -1 marks a score that took no rank.
		assertEquals(-1, phone.stage.insertIndex);
		assertEquals(10, names(phone).size());
		for (int i = 0; i < 10; i++)
			assertEquals(0, score(phone, i));
	}
}
