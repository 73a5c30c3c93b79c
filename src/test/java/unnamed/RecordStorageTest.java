package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordStorageTest
{
	@Test
	public void soundAndMusicAreSavedAndLoadedBackFromSRecord2() throws Exception
	{
		Phone phone = Phone.start();
		phone.run(() -> {
			RecordStorage storage = new RecordStorage();
			// An empty store means both on.
			GameSettings.sfxOn = false;
			GameSettings.musicOn = false;
			storage.loadSettings();
			assertTrue(GameSettings.sfxOn && GameSettings.musicOn);

			GameSettings.sfxOn = false;
			GameSettings.musicOn = true;
			storage.saveSettings();
			GameSettings.sfxOn = true;
			GameSettings.musicOn = false;
			storage.loadSettings();
			assertFalse(GameSettings.sfxOn);
			assertTrue(GameSettings.musicOn);
		});
	}
}
