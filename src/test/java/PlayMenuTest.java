/*
 * Drives the play menu with key presses through the running game and checks its statics after each
 * step: a race type chosen on its own screen, then a car chosen after one slide.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayMenuTest {
	/**
	 * The race type and car screens set raceType and carSkinIndex and return to the play menu.
	 */
	@Test
	public void raceTypeAndCar() {
		Game.toMainMenu();
		Game.mainMenu(1);
		// Down moves from start to the race type entry.
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(RallyGame.MODE_RACE_TYPE, RallyGame.currentMode);
		// Up is expected to land on solo run, raceTypeTexts entry 0.
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		assertEquals(RallyGame.MODE_PLAY_MENU, RallyGame.currentMode);
		assertEquals(0, RallyGame.raceType);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(RallyGame.MODE_CAR_SELECT, RallyGame.currentMode);
		Game.press(Game.LEFT);
		// Select waits until the slide has finished, when swipeOffset is back at 0.
		Game.waitFor("the slide", () -> RallyGame.swipeOffset == 0, 5000);
		Game.press(Game.SELECT);
		assertEquals(RallyGame.MODE_PLAY_MENU, RallyGame.currentMode);
		// One step left is expected to land on car 3, the last of the four car names.
		assertEquals(3, RallyGame.carSkinIndex);
	}
}
