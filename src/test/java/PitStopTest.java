import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PitStopTest {
	/**
	 * After a pit event the pit window opens; select enters the pit, the tank fills, and a
	 * direction key drives on.
	 */
	@Test
	public void pitStop() {
		Game.toMainMenu();
		Game.startRace(0);
		Game.waitFor("the start", () -> RallyGame.gameMode == RallyGame.GAME_MODE_IDLE, 5000);
		Game.whilePaused(() -> {
			int row = 0;
			// Column 4 equal to 3 marks the pit event row; the loop runs past the track if there
			// is none.
			while (RallyGame.levelData[RallyGame.currentTrack][row][4] != 3) {
				++row;
			}
			// Three short of that row, so the event comes soon after resuming.
			RallyGame.rowCounter = row * RallyGame.rowLength - 3;
			// A low tank leaves room for the fill to show.
			RallyGame.fuelLeft = 100;
		});
		// A negative pitTimer marks the open pit window.
		Game.holdUntil(Game.UP, "the pit window", () -> RallyGame.pitTimer < 0, 15000);
		Game.press(Game.SELECT);
		assertEquals(RallyGame.GAME_MODE_INTERMISSION, RallyGame.gameMode);
		assertEquals(0, RallyGame.speed);
		int fuel = RallyGame.fuelLeft;
		Game.sleep(500);
		// More than 20 units in half a second shows the fill running.
		assertTrue(RallyGame.fuelLeft > fuel + 20);
		Game.press(Game.RIGHT);
		assertEquals(RallyGame.GAME_MODE_IDLE, RallyGame.gameMode);
	}
}
