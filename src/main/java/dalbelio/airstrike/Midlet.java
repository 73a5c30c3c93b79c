/*
 * Wires the MIDP lifecycle to the shared game canvas: starting shows and starts it, pausing stops
 * it, and quitApp exits through the instance the constructor records.
 */
package dalbelio.airstrike;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Midlet extends MIDlet 
{
	public static Midlet m_instance;


	public static Midlet getInstance()
	{
		return m_instance;
	}


	public Midlet()
	{
		m_instance = this;
	}


	public void startApp() 
	{
		 Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
         GameCanvas.getInstance().start();
	}


	public void pauseApp() 
	{
		GameCanvas.getInstance().stop();	
	}


	public void destroyApp(boolean unconditional) 
	{
		notifyDestroyed();	
	}
	
	
	public static void quitApp()
	{
		m_instance.destroyApp(true);
		m_instance.notifyDestroyed();
		// Cleared last, so getInstance returns null afterwards.
		m_instance = null;
	}
}
