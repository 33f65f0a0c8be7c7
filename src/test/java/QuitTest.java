import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
	/**
	 * The quit entry shows the box, and the MIDlet is destroyed.
	 */
	@Test
	public void quit() {
		Game.toMainMenu();
		// Left from play skips continue and lands on quit.
		Game.press(Game.LEFT);
		assertEquals(6, RallyGame.mainMenuIndex);
		Game.press(Game.SELECT);
		// The MIDlet stops being current once notifyDestroyed has run.
		Game.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 3000);
		assertEquals(RallyGame.MODE_QUIT, RallyGame.currentMode);
	}
}
