import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
	/**
	 * Left and right cycle the entries and skip continue while nothing can be continued; select
	 * opens play, standings, settings, help and about, and back returns.
	 */
	@Test
	public void cycleAndOpen() {
		Game.toMainMenu();
		// The menu opens on play (1), since continue is skipped while nothing can be continued.
		assertEquals(1, RallyGame.mainMenuIndex);
		Game.press(Game.LEFT);
		// Left from play wraps to quit (6), passing over continue.
		assertEquals(6, RallyGame.mainMenuIndex);
		Game.press(Game.RIGHT);
		assertEquals(1, RallyGame.mainMenuIndex);
		int[] modes = { RallyGame.MODE_PLAY_MENU, RallyGame.MODE_HIGH_SCORES, RallyGame.MODE_SETTINGS, RallyGame.MODE_HELP, RallyGame.MODE_ABOUT };
		// Entry 6 quits the MIDlet, so the loop stops at 5.
		for (int entry = 1; entry <= 5; ++entry) {
			Game.mainMenu(entry);
			assertEquals(modes[entry - 1], RallyGame.currentMode);
			Game.press(Game.SOFT_RIGHT);
			assertEquals(RallyGame.MODE_MAIN_MENU, RallyGame.currentMode);
		}
	}
}
