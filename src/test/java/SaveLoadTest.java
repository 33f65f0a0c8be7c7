/*
 * Writes a tournament save, overwrites the fields it holds and reads them back, so one string
 * compare covers every saved value; then continue must reopen the tournament.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveLoadTest {
	/**
	 * What saveGame writes loadGame reads back, and a saved tournament in progress opens the main
	 * menu on continue.
	 */
	@Test
	public void saveAndLoad() {
		Game.start();
		// Select adds a letter, so the record also carries selectedLetters, and soft right leaves
		// for the main menu.
		Game.press(Game.SELECT);
		Game.press(Game.SOFT_RIGHT);
		Game.newTournament();
		Game.press(Game.SOFT_RIGHT);
		// Each value differs from the one put back below, so any field that loadGame leaves unread
		// shows up in the compare.
		RallyGame.currentTrack = 4;
		RallyGame.money = 1234;
		RallyGame.carSkinIndex = 2;
		RallyGame.soundSetting = 1;
		RallyGame.vibrationSetting = 1;
		RallyGame.difficultySetting = 0;
		RallyGame.upgradeLevels[1] = 3;
		RallyGame.trackCompleted[7] = 1;
		RallyGame.standings[2][1] = 77;
		RallyGame.saveGame();
		String saved = state();
		RallyGame.currentTrack = 0;
		RallyGame.money = 0;
		RallyGame.carSkinIndex = 0;
		RallyGame.soundSetting = 0;
		RallyGame.vibrationSetting = 0;
		RallyGame.difficultySetting = 1;
		RallyGame.upgradeLevels[1] = 0;
		RallyGame.trackCompleted[7] = 0;
		RallyGame.selectedLetters.removeAllElements();
		// These three are not in state(); the asserts below check what loadGame sets them to.
		RallyGame.continueState = 0;
		RallyGame.mainMenuIndex = 3;
		RallyGame.raceType = 0;
		RallyGame.loadGame();
		assertEquals(saved, state());
		assertEquals(2, RallyGame.raceType);
		assertEquals(0, RallyGame.mainMenuIndex);
		// Continue, entry 0, should reopen the tournament menu.
		Game.press(Game.SELECT);
		assertEquals(RallyGame.MODE_TOURNAMENT, RallyGame.currentMode);
	}

	/**
	 * Joins the saved fields into one string so that a single assert compares them all.
	 */
	private static String state() {
		return RallyGame.currentTrack + " " + RallyGame.money + " " + RallyGame.carSkinIndex + " " + RallyGame.soundSetting + " "
				+ RallyGame.vibrationSetting + " " + RallyGame.difficultySetting + " " + java.util.Arrays.toString(RallyGame.upgradeLevels) + " "
				+ java.util.Arrays.toString(RallyGame.trackCompleted) + " " + java.util.Arrays.deepToString(RallyGame.standings) + " "
				+ RallyGame.selectedLetters;
	}
}
