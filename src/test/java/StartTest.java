/*
 * Launches the game, polls the shared current mode until name entry appears, records each change
 * of mode on the way, and checks that only splash then logo came first.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class StartTest {
	/**
	 * Splash, then logo, then name entry appear by themselves.
	 */
	@Test
	public void splashLogoThenNameEntry() {
		Game.launch();
		Vector<Integer> modes = new Vector<Integer>();
		while (RallyGame.currentMode != RallyGame.MODE_NAME_ENTRY) {
			// Repeated polls of the same mode add nothing, so each mode shown appears once in
			// order.
			if (modes.isEmpty() || modes.lastElement() != RallyGame.currentMode) {
				modes.add(RallyGame.currentMode);
			}
			Game.sleep(5);
		}
		assertEquals("[" + RallyGame.MODE_SPLASH + ", " + RallyGame.MODE_LOGO + "]", modes.toString());
	}
}
