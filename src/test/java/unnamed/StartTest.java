package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest
{
	@Test
	public void loadingPassesEveryStepAndOpensTheMainMenuOverLevelOne() throws Exception
	{
		Phone phone = Phone.start();
		assertEquals(9, phone.canvas.loadProgress);
		assertSame(GameSettings.mainMenuItems, GameSettings.menuItems);
		assertEquals(1, phone.stage.level);
		assertEquals(9, phone.stage.mapCols);
		assertEquals(40, phone.stage.mapRows);
		assertEquals(9, phone.stage.enemies.length);
		// The loading picture is dropped once the menu opens.
		assertNull(phone.stage.splashImage);
		phone.paint();
	}
}
