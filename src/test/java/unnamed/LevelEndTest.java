/*
 * Checks how a level ends. Landing once the scroll passes the map's end moves on to the next level
 * and stores its unlock across a restart. Killing level 6's boss ends that level at once. After
 * level 18, the landing leads to state 20 with the end picture and then to name entry. Levels are
 * opened by setting unlocked, rebuilding the level menu and picking the row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest
{
	/** Unlocks the level and starts it from the level list, story skipped. */
	private static Phone playLevel(int level) throws Exception
	{
		Phone phone = Phone.start();
		GameSettings.autoFire = false;
		phone.run(() -> {
			// unlocked is indexed from zero, so level n sits at n - 1. updateLevelMenu is called
			// so the list offers the row.
			phone.stage.unlocked[level - 1] = 1;
			phone.stage.updateLevelMenu();
		});
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN, level - 1);
		phone.press(Phone.FIRE);
		phone.waitForState(10, 5000);
		assertEquals(level, phone.stage.level);
		phone.skipStory();
		return phone;
	}

	/** Scrolls to the end of the map and kills the level's boss with one shot. */
	private static void killBoss(Phone phone, int kind) throws Exception
	{
		Unit boss = phone.stage.enemies[phone.stage.enemies.length - 1];
		assertEquals(kind, boss.kind);
		// Setting the scroll near the end brings the boss, the last enemy, on screen. The wait
		// takes the low flag bit as the sign that it appeared.
		phone.run(() -> phone.stage.scroll = 760);
		Phone.waitFor(() -> (boss.flags & 1) != 0, 5000);
		phone.frames(45);
		// The boss on screen holds the landing.
		assertFalse(phone.stage.landing);
		// shoot leaves the boss one hit point and fires from 80 pixels below it, so a single
		// bullet kills it.
		phone.shoot(boss, 80);
		assertEquals(0, boss.hitPoints);
	}

	@Test
	public void landingAtTheEndOfTheMapStartsTheNextLevelAndUnlocksItForGood() throws Exception
	{
		Phone phone = Phone.play();
		phone.run(() -> phone.stage.scroll = 780);
		Phone.waitFor(() -> phone.stage.landing, 5000);
		Phone.waitFor(() -> phone.stage.gameState == 1, 10000);
		phone.paint();
		Phone.waitFor(() -> phone.stage.level == 2 && phone.state() == 10, 10000);
		assertEquals(0, phone.stage.phase);
		assertEquals(100, phone.stage.health);
		// 220 is the start scroll, the same value a fresh level 1 shows before its story is
		// closed.
		assertEquals(220, phone.stage.scroll);
		assertFalse(phone.stage.landing);
		assertEquals(1, phone.stage.unlocked[1]);
		assertEquals(1, GameSettings.levelMenuItems[2][6]);

		Phone again = Phone.restart();
		assertEquals(1, again.stage.unlocked[1]);
		assertEquals(0, again.stage.unlocked[2]);
		assertEquals(1, GameSettings.levelMenuItems[2][6]);
	}

	@Test
	public void killingTheBossOfLevelSixEndsIt() throws Exception
	{
		Phone phone = playLevel(6);
		killBoss(phone, 13);
		assertEquals(1, phone.stage.gameState);
		Phone.waitFor(() -> phone.stage.level == 7 && phone.state() == 10, 10000);
		assertEquals(1, phone.stage.unlocked[6]);
	}

	@Test
	public void afterLevelEighteenTheEndPictureLeadsToTheRankCheck() throws Exception
	{
		Phone phone = playLevel(18);
		// Level 18's boss only frees the way: the helicopter then lands.
		killBoss(phone, 12);
		assertEquals(0, phone.stage.gameState);
		Phone.waitFor(() -> phone.stage.landing, 5000);
		phone.waitForState(20, 15000);
		assertEquals(19, phone.stage.level);
		assertTrue(phone.canvas.vikingImage != null);
		phone.paint();
		phone.press(Phone.FIRE);
		phone.waitForState(17, 5000);
		assertEquals(0, phone.stage.insertIndex);
	}
}
