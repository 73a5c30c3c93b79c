/*
 * Runs a game as a state machine on a full-screen canvas, one frame per call of run: it paces the
 * frame by state, applies input, advances logic and requests a repaint, then re-queues itself
 * through Display.callSerially while thread is non-null. Key events pass through mapKey into the
 * action index and the keyStates flags, which handleInput reads on the next frame. update runs the
 * current state's logic and may set nextState, and changeState frees what the old screen held and
 * prepares the new one. Game data lives in the GameSettings stage, created in the loading state.
 * Frames run only after start, and stop ends them after the current frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dalbelio.airstrike.Midlet;

public final class GameCanvas extends Canvas implements Runnable, Controller
{
	public Image vikingImage;
	public Image deadImage;
	/**
	 * Frame delay in milliseconds, set from state at the start of each run; it is compared against
	 * the time since the previous frame ended.
	 */
	public long sleepTime = -1;
	private long startTime = System.currentTimeMillis();
	/**
	 * Only its null-ness matters: non-null keeps frames re-queuing, null ends the chain.
	 */
	private volatile Thread thread = null;
	// A frame is queued or running; stop lets it end the loop, start before then keeps it.
	private boolean frameQueued;
	private Midlet midlet;
	public GameSettings stage;
	private static Runtime runtime = Runtime.getRuntime();
	private static Display display;
	/**
	 * Action index from mapKey, also used as the keyStates index; mapKey's highest value is 19,
	 * which fits the 20 flags.
	 */
	private int action;
	private int idleTicks;
	private int lastKey;
	private boolean keyDown;
	public boolean[] keyStates = new boolean[20];
	public int loadProgress = 0;
	/**
	 * Starts at -1 so the first update sees nextState 0 differ and calls changeState(0), so
	 * loading begins on the second frame.
	 */
	private int state=-1;
	public int nextState=0;
	public static GameCanvas instance;

	public static GameCanvas getInstance()
	{
		if (instance == null)
			instance = new GameCanvas();
		return instance;
	}

	public GameCanvas()
	{
		setFullScreenMode(true);
		midlet = Midlet.getInstance();
		display = Display.getDisplay(midlet);
	}

	/**
	 * A new Thread is made on every call but started only when no frame is queued; otherwise the
	 * queued frame sees the non-null reference and keeps re-queuing.
	 */
	public final synchronized void start()
	{
		thread = new Thread (this);
		if (!frameQueued)
		{
			frameQueued = true;
			thread.start();
		}
	}

	public final synchronized void stop()
	{
		thread = null;
	}

	/**
	 * One frame per call, re-queued through Display.callSerially until stop, so every step runs
	 * on the event thread and never races with paint or key events.
	 */
	public final void run()
	{
		try {
			// Time since the previous frame finished; with sleepTime 50 and 20 ms elapsed, the
			// frame sleeps 30 ms first.
			long elapsed = System.currentTimeMillis() - startTime;
			// Default of 50 ms for states the switch does not list, such as 0, 16 and 17.
			sleepTime = 1000 / 20;
			switch (state)
			{
				case 1:
					sleepTime = 30;
					break;
				case 2:
				case 11:
					sleepTime = 0;
					break;
				case 4:
					sleepTime = 50;
					break;
				case 6:
					sleepTime = 0;
					break;
				case 10:
					sleepTime = 1000 / 20;
					break;
			}
			if (sleepTime > -1 && elapsed < sleepTime)
				Thread.sleep (sleepTime - elapsed);
			// Input runs before update so that a nextState set by a key is applied in this same
			// frame's update.
			handleInput(lastKey);
			update();
			repaint();
			// Queue the next frame only after this one is updated and repaint is requested; the
			// exception catch below ends the chain, and so does stop.
			synchronized (this)
			{
				frameQueued = thread != null;
				if (frameQueued)
					display.callSerially(this);
			}
			startTime = System.currentTimeMillis();
		} catch (Exception e) {
			// Clearing the flag lets a later start launch a fresh thread instead of relying on a
			// chain that has ended.
			frameQueued = false;
			e.printStackTrace();
		}
	}

	private void update()
	{
		switch (state)
		{
			case 0:
				if (stage == null)
					stage = new GameSettings();
				loadProgress = stage.loadStep(loadProgress);
				// loadStep returns the new progress, and paint turns it into the bar width, e.g.
				// progress 4 fills 40 pixels.
				if (loadProgress == 9)
				{
					nextState = 1;
				}
				break;
			case 1:
			case 4:
				stage.scrollBackground();
				break;
			case 10:
				stage.update();
				// Level is finished once the landing delay runs out in gameState 2; the result is
				// stored and state 16 then moves level on.
				if ((stage.landingDelay==0)&&(stage.gameState==2))
				{
					stage.loadScores();
					// unlocked has 18 entries: after level 18 there is no next level to mark.
					if (stage.level<18)
						stage.unlocked[stage.level]=1;
					stage.saveScores();
					stage.updateLevelMenu();
					nextState = 16;
				}
				break;
			case 11:
				// State 11 lasts one frame: findScoreRank, run on entry, leaves insertIndex at 0
				// or above when the score earns a place, leading to name entry (17); otherwise the
				// score table (4) follows.
				if (stage.insertIndex >= 0)
					nextState = 17;
				else
					nextState = 4;
				break;
			case 16:
				// After level is bumped on entering state 16, index 19 means there are no
				// more levels and the end screen (20) follows.
				if (stage.level==19)
					nextState = 20;
				else
				{
					stage.loadLevel(stage.level);
					nextState = 10;
				}
				break;
			case 17:
				stage.tickNameInput();
				stage.scrollBackground();
				break;
		}
		if ((idleTicks <= 0) || keyDown)
			idleTicks++;
		if (state != nextState)
		{
			changeState(nextState);
		}
		// Resetting nextState to state means handlers set it only to request a change, and each
		// request is used once.
		nextState = state;
	}

	private void changeState(int newState)
	{
		// Clearing the action and key flag stops a press from the old screen from acting on the
		// new one.
		action = 0;
		keyDown = false;
		runtime.gc();
		// release what the screen being left holds
		switch (state)
		{
			case 0:
				stage.splashImage = null;
				break;
			case 19:
				deadImage = null;
				break;
			case 20:
				vikingImage = null;
				break;
		}
		// Collecting between release and load lets the dropped image be reclaimed before a new one
		// is loaded.
		runtime.gc();
		switch (newState)
		{
			case 1:
				GameSettings.menuItems = GameSettings.mainMenuItems;
				stage.menuIndex=0;
				stage.menuScroll=0;
				stage.menuRow=0;
				stage.menuScreen=0;
				stage.scroll = 220;
				if (GameSettings.musicOn)
					stage.startMusic();
				break;
			case 2:
				stage.prepareText(4);
				break;
			case 3:
				midlet.notifyDestroyed();
				break;
			case 4:
				stage.loadScores();
				break;
			case 10:
				for (int i = 0; i < keyStates.length; i++)
				{
					keyStates[i] = false;
				}	
				// A level not yet started begins afresh, with a full new game at level 1;
				// otherwise play resumes from the scroll stored by saveScroll when leaving for the
				// menu.
				if (!stage.levelStarted)
				{
					if (stage.level==1)
						stage.newGame();
					stage.startLevel();
				}
				else
					stage.restoreScroll();
				break;
			case 11:
				stage.scroll = 220;
				stage.findScoreRank();
				break;
			case 15:
				stage.prepareText(3);
				break;
			case 16:
				// State 16 also lasts one frame: the next update either loads this bumped level or
				// goes to the end screen.
				stage.level++;
				break;
			case 17:
				stage.loadScores();
				stage.resetName(8);
				stage.insertScore();
				stage.formatScores();
				stage.inputActive = true;
				break;
			case 19:
				deadImage = FontRenderer.loadImage("/dead.png");
				break;
			case 20:
				vikingImage = FontRenderer.loadImage("/vik.png");
				break;
		}
		state = newState;
	}

	public final void paint (Graphics g)
	{
		switch (state)
		{
			case 0:
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				// The splash is drawn only once the logo exists; yo places the logo 5 pixels above
				// the bar at y 188, e.g. height 40 gives 143, and xo centres it, e.g. width 100
				// gives 38.
				if (stage!=null && stage.logoImage!=null)
				{
					g.drawImage(stage.splashImage, 0, 0, 0);
					int xo = 0;
					int yo = 188 - stage.logoImage.getHeight() - 5;
					g.setColor(231, 213, 9);
					g.drawRect(45, 188, 86, 9);
					g.fillRect(46, 189, 10 * loadProgress, 8);
					xo = (176 - stage.logoImage.getWidth()) / 2;
					g.drawImage(stage.logoImage, xo, yo, 0);
				}
				break;
			case 1:
				stage.paintMenu(g);
				break;
			case 2:
			case 4:
			case 10:
			case 15:
			case 17:
				// States 11 and 16 have no case here, as each lasts a single frame.
				stage.paintState(g, state);
				break;
			case 19:
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				if (deadImage != null)
					g.drawImage(deadImage, 0, 0, 0);
				break;
			case 20:
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				if (vikingImage != null)
					g.drawImage(vikingImage, 0, 0, 0);
				break;
		}
	}

	private void handleInput(int key)
	{
		if (keyDown)
			idleTicks = 0;
		// In the menu the action is consumed and reset each frame, so one press moves or selects
		// once.
		if (state == 1)
		{
			lastKey = 0;
			switch (action)
			{
				case 1:
					stage.menuUp();
					break;
				case 3:
					stage.menuDown();
					break;
				case 5:
				case 9:
					stage.menuSelect();
					break;
			}
			action = 0;
		}
		else if ((state == 2) | (state == 15))
		{
			switch (action)
			{
				case 1:
					if (stage.wrapOffset > 0)
						stage.wrapOffset--;
					break;
				case 3:
					// Keeps offset at most size - 11, e.g. 25 wrapped lines stop scrolling at
					// offset 14.
					if (stage.wrapOffset+10 < stage.wrappedLines.size()-1)
						stage.wrapOffset++;
					break;
				case 5:
					nextState = 1;
					break;
			}
			action = 0;
		}
		else if ((state == 19) | (state == 20))
		{
			// Any of these actions on the death or end screen leads to the score check in state
			// 11.
			switch (action)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 9:
					nextState = 11;
					break;
			}
			action = 0;
		}
		else if (state == 17)
		{
			if (stage.inputActive)
			{
				// Name entry receives the raw key code, not the mapped action.
				if (key != 0)
				{
					stage.typeKey(key);
					lastKey = 0;
				}
				if (action == 6)
					stage.deleteChar();
				else if (action == 5)
				{
					stage.saveScores();
					nextState = 4;
				}
	            return;
			}
		}
		else if (state == 4)
		{
			lastKey = 0;
			switch (action)
			{
				case 5:
				case 9:
					nextState = 1;
					break;
			}
			action = 0;
		}
		else if (state == 10)
		{
			// In gameState 1 input is dropped; phase 0 shows pages, where 6 or 9 turns the page
			// and clears all flags so the press does not carry into play.
			if (stage.gameState == 1)
			{
				lastKey = 0;
				action = 0;
			}
			else if (stage.phase == 0)
			{
				lastKey = 0;
				switch (action)
				{
					case 6:
					case 9:
						stage.nextPage();
						action = 0;
						for (int i = 0; i < keyStates.length; i++)
						{
							keyStates[i] = false;
						}
						break;
				}
			}
			else {
				// During play the flags stay set while keys are held, giving continuous movement;
				// one-shot actions clear their own flag so each press acts once.
				if (keyStates[5])
				{
					stage.saveScroll();
					nextState = 1;
				}
				if (keyStates[6])
				{
					lastKey = 0;
					action = 0;
					keyStates[6] = false;
					stage.paused = ( ! stage.paused);
				}
				if (keyStates[1])
				{
					// Up and down cancel each other, and reversing direction resets velocity
					// before it builds up again to a limit of 3.
					keyStates[3] = false;
					if (stage.verticalSpeed >0)
						stage.verticalSpeed = 0;
					// Example: holding up at speed 2 resets to 0, then goes -1, -2, -3, and stays
					// at -3.
					stage.verticalSpeed--;
					if (stage.verticalSpeed < -3)
						stage.verticalSpeed = -3;
					if (stage.playerY > 25)
						stage.playerY += stage.verticalSpeed;
					else keyStates[1] = false;
					stage.heading = 3;
				}
				if (keyStates[3])
				{
					keyStates[1] = false;
					if (stage.verticalSpeed < 0)
						stage.verticalSpeed = 0;
					stage.verticalSpeed++;
					if (stage.verticalSpeed > 3)
						stage.verticalSpeed = 3;
					if (stage.playerY < 193)
						stage.playerY += stage.verticalSpeed;
					else keyStates[3] = false;
				}
				if (keyStates[4])
				{
					keyStates[2] = false;
					if ( ! stage.landing)
						stage.heading = 0;
				}
				if (keyStates[2])
				{
					keyStates[4] = false;
					if ( ! stage.landing)
						stage.heading = 2;
				}
				// With autoFire on, key 9 is not used to fire here.
				if (keyStates[9] && !GameSettings.autoFire)
				{
					keyStates[9] = false;
					stage.fire(0);
	                stage.shotsLeft = 3;
				}
				if (keyStates[11])
	            {
					keyStates[11] = false;
				    stage.fire(1);
	            }
				if (keyStates[13])
				{
					keyStates[13] = false;
					stage.switchWeapon();
				}
				if (keyStates[17])
				{
					keyStates[17] = false;
	                stage.triggerBomb();
				}					
			}
		}

	}

	public final void keyPressed(int key)
	{
		lastKey = key;
		mapKey(key);
		// An unmapped key leaves action 0, so flag 0 is set.
		keyStates[action] = true;
	}

	public final void keyReleased (int key)
	{
		if (state == 10)
		{
			// In play the released key's flag is cleared; outside gameState 0, mapKey is not
			// called again, so the flag cleared is that of the last mapped action.
			if (stage.phase!=0)
			{
				if (stage.gameState == 0)
				{
					mapKey(key);
				}
				keyStates[action] = false;
			}
			else
			{
				action = 0;
				lastKey = 0;
			}
		}
		else
		{
			action = 0;
			lastKey = 0;
		}
		if (state == 10)
			stage.heading = 1;
	}

	// maps a key code to an action index into keyStates
	private void mapKey(int key)
	{
		// Raw codes are checked first, including small codes equal to the Canvas UP, LEFT, RIGHT,
		// DOWN and FIRE values, then getGameAction covers device-specific keys.
		switch (key)
		{
			case -7:
			case KEY_POUND:
				action = 6;
				keyDown = true;
				return;
			case -6:
			case KEY_STAR:
				action = 5;
				keyDown = true;
				return;
			case 1:
			case KEY_NUM2:
				action = 1;
				keyDown = true;
				return;
			case 2:
			case KEY_NUM4:
				action = 4;
				keyDown = true;
				return;
			case 5:
			case KEY_NUM6:
				action = 2;
				keyDown = true;
				return;
			case 6:
			case KEY_NUM8:
				action = 3;
				keyDown = true;
				return;
			case 8:
			case KEY_NUM5:
				action = 9;
				keyDown = true;
				return;
			case KEY_NUM0:
				action = 10;
				keyDown = true;
				return;
			case KEY_NUM1:
				action = 11; 
				keyDown = true;
				return;
            case KEY_NUM3:
    			action = 13; 
    			keyDown = true;
                return;
            case KEY_NUM7:
    			action = 17; 
    			keyDown = true;
                return;
            case KEY_NUM9:
    			action = 19; 
    			keyDown = true;
                return;
		}
		try
		{
			switch (getGameAction(key))
			{
				case Canvas.UP:
					action = 1;
					keyDown = true;
					break;
				case Canvas.LEFT:
					action = 4;
					keyDown = true;
					break;
				case Canvas.RIGHT:
					action = 2;
					keyDown = true;
					break;
				case Canvas.DOWN:
					action = 3;
					keyDown = true;
					break;
				case Canvas.FIRE:
					action = 9;
					keyDown = true;
					break;
				default:
					action = 0;
					keyDown = false;
					break;
			}
		}
		catch (Exception e)
		{}
	}
}
