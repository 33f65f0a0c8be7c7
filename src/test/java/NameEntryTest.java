import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {
	/**
	 * Letters are added up to nine, the delete cell removes the last one, and done leaves for the
	 * main menu with the letters kept.
	 */
	@Test
	public void lettersDeleteAndDone() {
		Game.start();
		// The cursor starts on letter 0.
		Game.press(Game.SELECT);
		Game.press(Game.RIGHT);
		Game.press(Game.SELECT);
		Game.press(Game.LEFT);
		Game.press(Game.SELECT);
		assertEquals("[0, 1, 0]", RallyGame.selectedLetters.toString());
		Game.press(Game.UP);
		// Up from the first letter lands on the delete cell, 27.
		assertEquals(27, RallyGame.cursorIndex);
		Game.press(Game.SELECT);
		assertEquals("[0, 1]", RallyGame.selectedLetters.toString());
		// Up from the delete cell moves to letter 21.
		Game.press(Game.UP);
		// Eight presses but only seven letters fit: nine is the limit and the last press is
		// dropped.
		for (int i = 0; i < 8; ++i) {
			Game.press(Game.SELECT);
		}
		assertEquals(9, RallyGame.selectedLetters.size());
		Game.press(Game.SOFT_RIGHT);
		assertEquals(RallyGame.MODE_MAIN_MENU, RallyGame.currentMode);
		assertEquals("[0, 1, 21, 21, 21, 21, 21, 21, 21]", RallyGame.selectedLetters.toString());
	}
}
