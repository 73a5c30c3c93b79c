/*
 * Plays level 1 and checks the in-game rules one at a time. These cover moving the helicopter and
 * its heading, firing, the special weapon and weapon switch, and bombs. They also cover pause and
 * quit, enemy movement and fire, kills and bonus pickups, losing a life, and painting the whole
 * map. Most tests first set the stage fields they need on the event thread through run, then press
 * keys and count frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest
{
	/**
	 * Counts bullets by Particle.value. The tests take 3 as the player's shots and 1 as enemy
	 * shots.
	 */
	private static int shots(GameSettings stage, int value)
	{
		int n = 0;
		for (int i = 0; i < stage.bullets.size(); i++)
			if (((Particle) stage.bullets.elementAt(i)).value == value)
				n++;
		return n;
	}

	/** A bonus of the given type falling onto the helicopter. */
	private static void drop(GameSettings stage, int type)
	{
		Particle drop = new Particle();
		drop.type = (byte) type;
		// playerY is a screen row, so adding mapRows * tileSize - scroll gives the map row the
		// drops are kept in. shoot applies the same conversion in reverse.
		drop.x = drop.targetX = stage.playerX;
		drop.y = stage.mapRows * stage.tileSize - stage.scroll + stage.playerY;
		// The Bresenham fields describe a straight fall of 208 pixels. dy is 208 with one step
		// down per move, and the error starts at -104, minus half of dy.
		drop.targetY = drop.y + 208;
		drop.dy = 208;
		drop.stepY = 1;
		drop.error = -104;
		drop.steps = 1;
		stage.drops.addElement(drop);
	}

	@Test
	public void storyDialogHoldsPlayUntilItsPagesAreTurned() throws Exception
	{
		Phone phone = Phone.start();
		phone.playFirstLevel();
		assertEquals(0, phone.stage.phase);
		assertEquals(100, phone.stage.health);
		phone.frames(5);
		assertEquals(220, phone.stage.scroll);
		phone.paint();
		int pages = 0;
		while (phone.stage.phase == 0 && pages < 20)
		{
			// Alternating the right soft key and Fire shows that both turn a page.
			phone.press(pages % 2 == 0 ? Phone.RIGHT_SOFT : Phone.FIRE);
			pages++;
		}
		// Level 1 has two story texts, each longer than one page.
		assertTrue(pages >= 3);
		assertEquals(1, phone.stage.phase);
		phone.frames(5);
		assertTrue(phone.stage.scroll > 220);
	}

	@Test
	public void helicopterMovesWithinTheScreen() throws Exception
	{
		Phone phone = Phone.play();
		int x = phone.stage.playerX;
		phone.display().keyPressed(Phone.LEFT);
		phone.frames(3);
		assertEquals(0, phone.stage.heading);
		assertTrue(phone.stage.playerX < x);
		phone.frames(30);
		// Five pixels a frame, while more than 20 from the edge.
		assertEquals(18, phone.stage.playerX);
		phone.display().keyReleased(Phone.LEFT);
		phone.frames(1);
		// With no key held, heading returns to 1. The asserts show 0 for left, 2 for right and 3
		// for up.
		assertEquals(1, phone.stage.heading);

		phone.display().keyPressed(Canvas.KEY_NUM6);
		phone.frames(40);
		assertEquals(2, phone.stage.heading);
		// KEY_NUM6 moves right like the Right key and stops at x 158.
		assertEquals(158, phone.stage.playerX);
		phone.display().keyReleased(Canvas.KEY_NUM6);

		int y = phone.stage.playerY;
		phone.display().keyPressed(Phone.UP);
		phone.frames(3);
		assertEquals(3, phone.stage.heading);
		assertTrue(phone.stage.playerY < y);
		phone.frames(60);
		assertTrue(phone.stage.playerY <= 25 && phone.stage.playerY >= 22);
		phone.display().keyReleased(Phone.UP);
		phone.hold(Phone.DOWN, 80);
		assertTrue(phone.stage.playerY >= 193 && phone.stage.playerY <= 195);
		assertEquals(1, phone.stage.heading);
	}

	@Test
	public void fireShootsTheSpreadOfTheComboLevelUnlessAutoFireIsOn() throws Exception
	{
		Phone phone = Phone.play();
		phone.run(() -> phone.stage.bullets.removeAllElements());
		phone.press(Phone.FIRE);
		// At combo level 0, one Fire press gives one shot and leaves shotsLeft at 3.
		assertEquals(1, shots(phone.stage, 3));
		assertEquals(3, phone.stage.shotsLeft);

		phone.run(() -> {
			phone.stage.bullets.removeAllElements();
			phone.stage.comboLevel = 2;
		});
		phone.press(Canvas.KEY_NUM5);
		// At comboLevel 2 the spread is three bullets, and KEY_NUM5 fires like Fire.
		assertEquals(3, shots(phone.stage, 3));

		// With auto-fire on, FIRE is blocked and the gun fires by itself.
		phone.run(() -> {
			phone.stage.bullets.removeAllElements();
			phone.stage.shotsLeft = 0;
			GameSettings.autoFire = true;
		});
		phone.press(Phone.FIRE);
		assertEquals(0, phone.stage.shotsLeft);
		phone.frames(10);
		assertTrue(shots(phone.stage, 3) >= 3);
	}

	@Test
	public void specialWeaponSpendsItsAmmoAndStopsWhenEmpty() throws Exception
	{
		Phone phone = Phone.play();
		phone.run(() -> phone.stage.bullets.removeAllElements());
		phone.press(Canvas.KEY_NUM1);
		// KEY_NUM1 fires the special weapon. One shot leaves 9 rounds in powerups[5], and its
		// bullet has type 5.
		assertEquals(9, phone.stage.powerups[5]);
		assertEquals(5, ((Particle) phone.stage.bullets.elementAt(0)).type);

		phone.run(() -> phone.stage.powerups[5] = 1);
		phone.press(Canvas.KEY_NUM1);
		assertEquals(0, phone.stage.powerups[5]);
		// Spending the last round sets weaponLevel to -1, after which KEY_NUM1 fires nothing.
		assertEquals(-1, phone.stage.weaponLevel);
		phone.run(() -> phone.stage.bullets.removeAllElements());
		phone.press(Canvas.KEY_NUM1);
		assertEquals(0, phone.stage.bullets.size());
	}

	@Test
	public void switchingWeaponStepsDownAndWrapsToTheHighestOwned() throws Exception
	{
		Phone phone = Phone.play();
		phone.run(() -> {
			phone.stage.powerups[1] = -1;
			phone.stage.weapon = 1;
		});
		phone.press(Canvas.KEY_NUM3);
		assertEquals(0, phone.stage.weapon);
		assertEquals(2, phone.stage.comboLevel);
		phone.press(Canvas.KEY_NUM3);
		assertEquals(1, phone.stage.weapon);
		assertEquals(0, phone.stage.comboLevel);
	}

	@Test
	public void bombNeedsAChargeAndThenDestroysTheEnemiesOnScreen() throws Exception
	{
		Phone phone = Phone.play();
		// Without a charge, the bomb key does nothing: the first enemy keeps its hit points and
		// the score stays 0.
		phone.press(Canvas.KEY_NUM7);
		assertTrue(phone.stage.enemies[0].hitPoints > 0);
		assertEquals(0, phone.stage.score);

		// A type 5 drop is caught within two frames and charges the bomb.
		phone.run(() -> drop(phone.stage, 5));
		phone.frames(2);
		assertEquals(0, phone.stage.drops.size());
		phone.press(Canvas.KEY_NUM7);
		assertEquals(0, phone.stage.enemies[0].hitPoints);
		assertEquals(0, phone.stage.enemies[1].hitPoints);
		assertTrue(phone.stage.enemies[2].hitPoints > 0);
		assertTrue(phone.stage.score > 0);
	}

	@Test
	public void rightSoftKeyPausesAndResumesAndLeftSoftKeyQuits() throws Exception
	{
		Phone phone = Phone.play();
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(phone.stage.paused);
		int scroll = phone.stage.scroll;
		phone.frames(5);
		assertEquals(scroll, phone.stage.scroll);
		phone.paint();
		phone.press(Phone.RIGHT_SOFT);
		assertFalse(phone.stage.paused);
		phone.frames(5);
		assertTrue(phone.stage.scroll > scroll);

		phone.press(Phone.LEFT_SOFT);
		phone.waitForState(1, 5000);
		// The left soft key returns to menu state 1 and keeps the scroll reached in savedScroll.
		assertTrue(phone.stage.savedScroll > scroll);
	}

	@Test
	public void mapScrollsAndEnemiesMoveAndFire() throws Exception
	{
		Phone phone = Phone.play();
		Unit enemy = phone.stage.enemies[1];
		int scroll = phone.stage.scroll, x = enemy.x, y = enemy.y;
		Phone.waitFor(() -> shots(phone.stage, 1) > 0, 10000);
		phone.frames(5);
		assertTrue(phone.stage.scroll > scroll);
		assertTrue(enemy.x != x || enemy.y != y);
	}

	@Test
	public void shotsKillEnemiesForScoreAndBonusesArePickedUp() throws Exception
	{
		Phone phone = Phone.play();
		Unit enemy = phone.stage.enemies[0];
		phone.shoot(enemy, 30);
		assertEquals(0, enemy.hitPoints);
		assertEquals(phone.stage.enemyScores[enemy.kind], phone.stage.score);
		assertEquals(1, phone.stage.scorePopups.size());
		assertEquals(1, phone.stage.explosions.size());
		// Every frame of the explosion paints, with the helicopter heading right.
		phone.display().keyPressed(Phone.RIGHT);
		for (int i = 0; i < 14; i++)
		{
			phone.frames(1);
			phone.paint();
		}
		phone.display().keyReleased(Phone.RIGHT);
		assertEquals(0, phone.stage.explosions.size());

		// The four drops are expected to add a life, restore some health, raise comboLevel and
		// weaponLevel to 1, and set powerups[6] to 10.
		phone.run(() -> {
			phone.stage.lives = 2;
			phone.stage.health = 50;
			drop(phone.stage, 1);
			drop(phone.stage, 9);
			drop(phone.stage, 0);
			drop(phone.stage, 3);
		});
		phone.frames(12);
		assertEquals(0, phone.stage.drops.size());
		assertEquals(3, phone.stage.lives);
		assertTrue(phone.stage.health > 50);
		assertEquals(1, phone.stage.comboLevel);
		assertEquals(10, phone.stage.powerups[6]);
		assertEquals(1, phone.stage.weaponLevel);
	}

	@Test
	public void enemyBulletsLowerHealthAndTheLastPointCostsALife() throws Exception
	{
		Phone phone = Phone.play();
		Phone.waitFor(() -> phone.stage.health < 100, 10000);
		// At health 1 the next hit costs a life. Health then refills to 100 and play stays in
		// state 10.
		phone.run(() -> phone.stage.health = 1);
		Phone.waitFor(() -> phone.stage.lives < 3, 10000);
		assertEquals(2, phone.stage.lives);
		assertEquals(100, phone.stage.health);
		assertEquals(10, phone.state());
	}

	@Test
	public void everySceneryObjectAndTheUpHeadingPaintAlongTheMap() throws Exception
	{
		Phone phone = Phone.play();
		// Steps the scroll from 220 to 780 in steps of 40 and paints each stop, so every stretch
		// of scenery is drawn at least once.
		for (int scroll = 220; scroll < 800; scroll += 40)
		{
			int at = scroll;
			// the helicopter heading up, the frame the Up key shows
			phone.run(() -> {
				phone.stage.scroll = at;
				phone.stage.heading = 3;
			});
			phone.paint();
		}
	}
}
