import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {
	/**
	 * The next-page key cycles the seven help pages; about opens and goes back.
	 */
	@Test
	public void helpPagesAndAbout() {
		Game.toMainMenu();
		Game.mainMenu(4);
		assertEquals(RallyGame.MODE_HELP, RallyGame.currentMode);
		// The seventh press wraps back to page 0, hence page % 7.
		for (int page = 1; page <= 7; ++page) {
			Game.press(Game.SOFT_LEFT);
			assertEquals(page % 7, RallyGame.helpPageIndex);
		}
		// Back to the main menu first; mainMenu only moves within it.
		Game.press(Game.SOFT_RIGHT);
		Game.mainMenu(5);
		assertEquals(RallyGame.MODE_ABOUT, RallyGame.currentMode);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(RallyGame.MODE_MAIN_MENU, RallyGame.currentMode);
	}
}
