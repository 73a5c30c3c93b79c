package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import dalbelio.airstrike.Midlet;

/**
 * Starts the real MIDlet in MicroEmulator without a window, with a file record store under
 * user.home (set by the build), and sends keys through the emulator's event thread.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final GameCanvas canvas;
	final GameSettings stage;

	private Phone(GameCanvas canvas)
	{
		this.canvas = canvas;
		this.stage = canvas.stage;
	}

	/** A first start, with an empty record store. */
	static Phone start() throws Exception
	{
		deleteRecordStores(new File(System.getProperty("user.home"), ".microemulator"));
		return restart();
	}

	/** Starts the MIDlet again with the record store as it is, as a phone does after a reboot. */
	static Phone restart() throws Exception
	{
		GameCanvas old = GameCanvas.instance;
		// The old canvas re-queues itself every frame; without a stage its next frame throws and
		// its loop ends. After exit (state 3) its display runs nothing more.
		if (old != null && new Phone(old).state() != 3)
			new Phone(old).run(() -> old.stage = null);
		GameCanvas.instance = null;
		// A phone starts a new VM: the continue row is hidden again.
		GameSettings.levelMenuItems[0][1] = 3;
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "dalbelio.airstrike.Midlet"});
		waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.stage != null, 10000);
		Phone phone = new Phone(GameCanvas.instance);
		phone.waitForState(1, 20000);
		return phone;
	}

	private static void deleteRecordStores(File dir)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			if (f.isDirectory())
				deleteRecordStores(f);
			else if (f.getName().endsWith(".rs"))
				f.delete();
		}
	}

	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Runs the action on the event thread, between two frames. */
	void run(Runnable action) throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(Midlet.getInstance()).callSerially(() -> {
			try
			{
				action.run();
			}
			finally
			{
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS))
			throw new AssertionError("event thread busy");
	}

	/** Returns once at least n whole frames have run. */
	void frames(int n) throws InterruptedException
	{
		for (int i = 0; i <= n; i++)
			run(() -> {});
	}

	/** Presses and releases a key so that exactly one frame sees it held. */
	void press(int key) throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		Display display = Display.getDisplay(Midlet.getInstance());
		// Queued from the event thread, the press lands after the frame already queued and the
		// release after the next one.
		run(() -> {
			display().keyPressed(key);
			display.callSerially(() -> {
				display().keyReleased(key);
				display.callSerially(done::countDown);
			});
		});
		if (!done.await(10, TimeUnit.SECONDS))
			throw new AssertionError("event thread busy");
	}

	void press(int key, int times) throws InterruptedException
	{
		for (int i = 0; i < times; i++)
			press(key);
	}

	/** Holds a key down for n frames or more. */
	void hold(int key, int n) throws InterruptedException
	{
		display().keyPressed(key);
		frames(n);
		display().keyReleased(key);
		frames(1);
	}

	/** Starts level 1 with auto-fire off and the story skipped. */
	static Phone play() throws Exception
	{
		Phone phone = start();
		GameSettings.autoFire = false;
		phone.playFirstLevel();
		phone.skipStory();
		return phone;
	}

	/**
	 * Leaves the unit one point of health and fires from below it, the gun under its middle.
	 */
	void shoot(Unit unit, int below) throws InterruptedException
	{
		run(() -> {
			stage.playerX = unit.x;
			stage.playerY = unit.y - (stage.mapRows * stage.tileSize - stage.scroll) + below;
			unit.hitPoints = 1;
		});
		press(FIRE);
		frames(1);
	}

	/** Picks a row of the main menu and waits for the screen it opens. */
	void pick(int row, int state) throws InterruptedException
	{
		press(DOWN, row);
		press(FIRE);
		waitForState(state, 5000);
	}

	/** Opens the level list from the main menu and starts its first level. */
	void playFirstLevel() throws InterruptedException
	{
		press(FIRE);
		press(FIRE);
		waitForState(10, 5000);
	}

	/** Turns the pages of the story dialog until play begins. */
	void skipStory() throws InterruptedException
	{
		for (int i = 0; i < 20 && stage.phase == 0; i++)
			press(RIGHT_SOFT);
	}

	static Object field(Object owner, String name)
	{
		try
		{
			Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	int state()
	{
		return (Integer) field(canvas, "state");
	}

	void waitForState(int state, long millis) throws InterruptedException
	{
		waitFor(() -> state() == state, millis);
	}

	/** Paints the current screen into an image on the event thread; a paint fault fails here. */
	void paint() throws InterruptedException
	{
		Throwable[] fault = new Throwable[1];
		run(() -> {
			try
			{
				canvas.paint(Image.createImage(176, 208).getGraphics());
			}
			catch (Throwable t)
			{
				fault[0] = t;
			}
		});
		if (fault[0] != null)
			throw new AssertionError("paint failed", fault[0]);
	}
}
