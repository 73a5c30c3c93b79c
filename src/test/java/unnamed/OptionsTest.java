/*
 * Toggles auto-fire and music from the options menu and checks that a restart reloads both from
 * the record store. The music player's state is read through reflection on SoundPlayer's static
 * player field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest
{
	private static int music()
	{
		return ((Player) Phone.field(SoundPlayer.class, "player")).getState();
	}

	@Test
	public void autoFireAndMusicToggleAreSavedAndRestoredAtTheNextStart() throws Exception
	{
		Phone phone = Phone.start();
		assertEquals(Player.STARTED, music());
		// Playing again closes the player still playing.
		Player first = (Player) Phone.field(SoundPlayer.class, "player");
		// A new SoundPlayer writes the same static field, so the player that was playing before is
		// the one found closed.
		phone.run(() -> new SoundPlayer().play("/1.mid", "audio/midi"));
		assertEquals(Player.CLOSED, first.getState());
		assertEquals(Player.STARTED, music());
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertSame(GameSettings.optionsMenuItems, GameSettings.menuItems);
		assertEquals(2, phone.stage.menuScreen);
		phone.press(Phone.FIRE);
		assertFalse(GameSettings.autoFire);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertFalse(GameSettings.musicOn);
		// Switching music off leaves the player prefetched, not closed.
		assertEquals(Player.PREFETCHED, music());
		phone.paint();

		phone = Phone.restart();
		assertFalse(GameSettings.autoFire);
		assertFalse(GameSettings.musicOn);
		// With music stored as off, the restart creates no stage music at all.
		assertNull(phone.stage.music);
		assertEquals(0, GameSettings.optionsMenuItems[0][5]);
		assertEquals(0, GameSettings.optionsMenuItems[1][5]);

		// Down and Fire reopen options, Down and Fire turn music back on, and the third Down and
		// Fire take the back row to the main menu.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertTrue(GameSettings.musicOn);
		assertEquals(Player.STARTED, music());
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertSame(GameSettings.mainMenuItems, GameSettings.menuItems);
		assertEquals(0, phone.stage.menuScreen);

		// Music stops when a level starts.
		phone.playFirstLevel();
		assertEquals(Player.PREFETCHED, music());
	}
}
