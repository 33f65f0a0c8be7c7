/*
 * Runs a full race against six opponents through the game's own key path, checking the ranking
 * during the race and the round scores at the finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceAgainstSixTest {
	/**
	 * Opponents drive and are ranked; the finish shows the position, then the round results, then
	 * the main menu.
	 */
	@Test
	public void raceAgainstSix() {
		Game.toMainMenu();
		Game.startRace(1);
		// Race type 1 brings one opponent per opponentNames entry.
		assertEquals(6, RallyGame.opponentCount);
		Game.waitFor("the start", () -> RallyGame.gameMode == RallyGame.GAME_MODE_IDLE, 5000);
		Game.hold(Game.UP, 1500);
		for (int opponent = 0; opponent < 6; ++opponent) {
			assertTrue(RallyGame.opponentState[opponent][1] > 10);
		}
		// Racer id 6, opponentNames.length, is the player, so the player's place must hold it.
		assertEquals(6, RallyGame.opponentOrder[RallyGame.playerPosition][0]);
		Game.nearFinish();
		Game.holdUntil(Game.UP, "the finish", () -> RallyGame.gameMode == RallyGame.GAME_MODE_FINISHED, 10000);
		// roundScores is filled at the finish, one row per place.
		assertEquals(6, RallyGame.roundScores[RallyGame.playerPosition][0]);
		Game.waitFor("the results", () -> RallyGame.currentMode == RallyGame.MODE_ROUND_RESULTS, 6000);
		// Keys are ignored for 200 ms after a change of screen, so back is pressed only after this
		// pause.
		Game.sleep(250);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(RallyGame.MODE_MAIN_MENU, RallyGame.currentMode);
	}
}
