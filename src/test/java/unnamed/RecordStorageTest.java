/*
 * Calls RecordStorage directly on the event thread. Loading from an empty store turns auto-fire
 * and music on. A save followed by a load restores both flags even after they were flipped in
 * memory.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordStorageTest
{
	@Test
	public void autoFireAndMusicAreSavedAndLoadedBackFromSRecord2() throws Exception
	{
		Phone phone = Phone.start();
		phone.run(() -> {
			RecordStorage storage = new RecordStorage();
			// An empty store means both on.
			GameSettings.autoFire = false;
			GameSettings.musicOn = false;
			storage.loadSettings();
			assertTrue(GameSettings.autoFire && GameSettings.musicOn);

			GameSettings.autoFire = false;
			GameSettings.musicOn = true;
			storage.saveSettings();
			GameSettings.autoFire = true;
			GameSettings.musicOn = false;
			storage.loadSettings();
			assertFalse(GameSettings.autoFire);
			assertTrue(GameSettings.musicOn);
		});
	}
}
