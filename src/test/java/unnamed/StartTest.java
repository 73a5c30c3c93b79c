package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import dalbelio.airstrike.Midlet;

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

	/** How far the menu background scrolls between two events queued back to back. */
	private static int framesBetweenTwoEvents(Phone phone) throws Exception
	{
		int[] moved = new int[1];
		phone.run(() -> {
			phone.stage.scroll = 220;
			Display.getDisplay(Midlet.getInstance()).callSerially(() -> moved[0] = phone.stage.scroll - 220);
		});
		phone.frames(1);
		return moved[0];
	}

	@Test
	public void pauseStopsTheFrameLoopAndResumeRunsItOnce() throws Exception
	{
		Phone phone = Phone.start();
		assertEquals(1, framesBetweenTwoEvents(phone));
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		// Resumed before the loop saw the pause.
		access.pauseApp();
		access.startApp();
		phone.frames(2);
		assertEquals(1, framesBetweenTwoEvents(phone));

		access.pauseApp();
		phone.frames(2);
		assertEquals(0, framesBetweenTwoEvents(phone));
		access.startApp();
		// The first frame runs on the started thread and queues the next.
		Phone.waitFor(() -> phone.stage.scroll != 220, 5000);
		phone.frames(2);
		assertEquals(1, framesBetweenTwoEvents(phone));
	}
}
