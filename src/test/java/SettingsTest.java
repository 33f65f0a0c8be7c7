import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
	/**
	 * Up and down pick the row, left and right change it, and leaving keeps the choices: hard
	 * opponents are faster in the next race, and with sound off no sound starts.
	 */
	@Test
	public void changeAndKeep() {
		Game.toMainMenu();
		Game.mainMenu(3);
		assertEquals(RallyGame.MODE_SETTINGS, RallyGame.currentMode);
		// Up from the sound row wraps to the difficulty row, 2.
		Game.press(Game.UP);
		assertEquals(2, RallyGame.menuSelections[3]);
		// Right makes difficulty hard; down wraps to sound and left turns it off.
		Game.press(Game.RIGHT);
		Game.press(Game.DOWN);
		Game.press(Game.LEFT);
		assertEquals(2, RallyGame.menuSelections[2]);
		assertEquals(1, RallyGame.menuSelections[0]);
		// The choices apply only on leaving the screen.
		assertEquals(0, RallyGame.soundSetting);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(RallyGame.MODE_MAIN_MENU, RallyGame.currentMode);
		assertEquals(1, RallyGame.soundSetting);
		assertEquals(0, RallyGame.vibrationSetting);
		assertEquals(2, RallyGame.difficultySetting);
		// Reset so that any sound started during the race would set it.
		SoundPlayer.current = -1;
		Game.startRace(1);
		for (int opponent = 0; opponent < 6; ++opponent) {
			// Hard: at least 175 + 2 * 350 / 8 = 262.
			assertTrue(RallyGame.opponentState[opponent][5] >= 175 + 2 * 350 / 8);
		}
		Game.waitFor("the start", () -> RallyGame.gameMode == RallyGame.GAME_MODE_IDLE, 5000);
		Game.hold(Game.UP, 300);
		// With sound off play returns before setting current.
		assertEquals(-1, SoundPlayer.current);
	}
}
