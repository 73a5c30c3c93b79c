/*
 * Presses Down five times to reach the sixth main-menu row and fires it. The test then expects the
 * exit state 3 and the emulator to drop this MIDlet.
 */
package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;

import dalbelio.airstrike.Midlet;

public class ExitTest
{
	@Test
	public void exitRowEndsTheMidlet() throws Exception
	{
		Phone phone = Phone.start();
		Midlet midlet = Midlet.getInstance();
		phone.press(Phone.DOWN, 5);
		phone.display().keyPressed(Phone.FIRE);
		phone.waitForState(3, 5000);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
	}
}
