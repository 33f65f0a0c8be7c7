import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TournamentTest {
	/**
	 * A new tournament resets and saves; a race pays prizes by place, charges the track price,
	 * updates and saves the standings, leads back to the tournament menu and marks a track won in
	 * the top three as completed and saves that too.
	 */
	@Test
	public void newTournamentAndRace() {
		Game.toMainMenu();
		RallyGame.money = 5000;
		RallyGame.upgradeLevels[0] = 2;
		RallyGame.standings[0][1] = 999;
		Game.newTournament();
		assertEquals(100, RallyGame.money);
		assertEquals(0, RallyGame.upgradeLevels[0]);
		assertEquals(0, RallyGame.standings[0][1]);
		// Waits until the saved int at index 3 holds the reset money of 100.
		Game.waitFor("the save", () -> Game.savedInt(3) == 100, 2000);
		Game.press(Game.SELECT);
		assertEquals(RallyGame.MODE_GAME, RallyGame.currentMode);
		// The opponents are edited only once the race reaches the idle state.
		Game.waitFor("the start", () -> RallyGame.gameMode == RallyGame.GAME_MODE_IDLE, 5000);
		Game.whilePaused(() -> {
			// The opponents stand still at the start, so the player wins.
			for (int opponent = 0; opponent < 6; ++opponent) {
				RallyGame.opponentState[opponent][3] = 0;
				RallyGame.opponentState[opponent][5] = 0;
			}
		});
		Game.nearFinish();
		// Holding UP from near the finish drives the player over the line.
		Game.holdUntil(Game.UP, "the finish", () -> RallyGame.gameMode == RallyGame.GAME_MODE_FINISHED, 10000);
		assertEquals(0, RallyGame.playerPosition);
		// Worked: 100 starting money, plus 400 for first place, minus the track price of 100.
		assertEquals(100 + 400 - 100, RallyGame.money);
		assertEquals(6, RallyGame.standings[0][0]);
		assertEquals(400, RallyGame.standings[0][1]);
		// The save is written after the race, so this waits for index 3 to reach 400.
		Game.waitFor("the save", () -> Game.savedInt(3) == 400, 2000);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(RallyGame.MODE_ROUND_RESULTS, RallyGame.currentMode);
		// Two soft-right presses go from the race through the round results to the tournament
		// menu.
		Game.press(Game.SOFT_RIGHT);
		assertEquals(RallyGame.MODE_TOURNAMENT, RallyGame.currentMode);
		assertEquals(1, RallyGame.trackCompleted[0]);
		// The completed mark is saved too: it follows seven ints and the upgrade levels.
		Game.waitFor("the save of the mark", () -> Game.saved()[7 * 4 + RallyGame.upgradeLevels.length] == 1, 2000);
	}
}
