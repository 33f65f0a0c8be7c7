import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
	/**
	 * The left soft key pauses and resumes; the right one leaves for the main menu, which then
	 * offers continue, and continue resumes the race where it was.
	 */
	@Test
	public void pauseLeaveAndContinue() {
		Game.toMainMenu();
		Game.startRace(0);
		Game.waitFor("the start", () -> RallyGame.gameMode == RallyGame.GAME_MODE_IDLE, 5000);
		// Driving first, so a moving distance would show if pause did not hold it.
		Game.hold(Game.UP, 500);
		Game.press(Game.SOFT_LEFT);
		assertTrue(RallyGame.paused);
		long distance = RallyGame.distanceTraveled;
		Game.sleep(300);
		assertEquals(distance, RallyGame.distanceTraveled);
		Game.press(Game.SOFT_LEFT);
		assertTrue(!RallyGame.paused);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(RallyGame.MODE_MAIN_MENU, RallyGame.currentMode);
		// Leaving a race puts the selection on continue.
		assertEquals(0, RallyGame.mainMenuIndex);
		long left = RallyGame.distanceTraveled;
		Game.press(Game.SELECT);
		assertEquals(RallyGame.MODE_GAME, RallyGame.currentMode);
		// Continue returns to the race still paused, at the same distance.
		assertTrue(RallyGame.paused);
		assertEquals(left, RallyGame.distanceTraveled);
		Game.press(Game.SOFT_LEFT);
		// Only after unpausing does the distance grow.
		Game.waitFor("the race to go on", () -> RallyGame.distanceTraveled > left, 2000);
	}
}
