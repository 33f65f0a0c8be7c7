/*
 * Plays a solo run from start to finish through the key path, checking that each control changes
 * speed, position or fuel, then that the finish returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoloRunTest {
	/**
	 * A solo run counts down, accelerates, brakes, steers and burns fuel, and at the finish returns
	 * to the main menu.
	 */
	@Test
	public void soloRun() {
		Game.toMainMenu();
		Game.startRace(0);
		assertEquals(RallyGame.MODE_GAME, RallyGame.currentMode);
		assertEquals(0, RallyGame.opponentCount);
		assertEquals(RallyGame.GAME_MODE_COUNTDOWN, RallyGame.gameMode);
		// Up during the countdown must leave the car standing.
		Game.press(Game.UP);
		assertEquals(0, RallyGame.speed);
		Game.waitFor("the start", () -> RallyGame.gameMode == RallyGame.GAME_MODE_IDLE, 5000);
		Game.hold(Game.UP, 1200);
		int fast = RallyGame.speed;
		assertTrue(fast > 200);
		// Fuel must have dropped below 1500 while accelerating.
		assertTrue(RallyGame.fuelLeft < 1500);
		int x = RallyGame.playerX;
		Game.hold(Game.LEFT, 200);
		assertTrue(RallyGame.playerX < x);
		Game.hold(Game.DOWN, 300);
		assertTrue(RallyGame.speed < fast);
		// nearFinish moves the car to 20 rows before the end of the track.
		Game.nearFinish();
		Game.holdUntil(Game.UP, "the finish", () -> RallyGame.gameMode == RallyGame.GAME_MODE_FINISHED, 10000);
		Game.waitFor("the main menu", () -> RallyGame.currentMode == RallyGame.MODE_MAIN_MENU, 6000);
		// A finished solo run leaves nothing to continue.
		assertEquals(0, RallyGame.continueState);
	}
}
