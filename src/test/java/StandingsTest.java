import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StandingsTest {
	/**
	 * The standings screen shows the tournament table, the player's row with the player's letters.
	 */
	@Test
	public void playerRowShowsLetters() {
		Game.start();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		// Nine letters, the most a name takes.
		for (int i = 0; i < 9; ++i) {
			Game.press(Game.SELECT);
		}
		Game.press(Game.SOFT_RIGHT);
		Game.mainMenu(2);
		assertEquals(RallyGame.MODE_HIGH_SCORES, RallyGame.currentMode);
		Game.sleep(100);
		// The player, id 6, has no points yet and stands last.
		assertEquals(6, RallyGame.standings[6][0]);
		// Nine letters reach past x 100; the rivals' names are shorter.
		assertEquals(true, textInRow(6) > 0);
		assertEquals(0, textInRow(0));
	}

	private static int textInRow(int place) {
		int height = SpriteFont.getFontHeight(0);
		int[] pixels = new int[57 * height];
		// Rows are height + 15 apart from y 30; with height 20, row 6 starts at 240. 57 px from x
		// 100 are sampled.
		RallyGame.backBuffer.getRGB(pixels, 0, 57, 100, place * (height + 15) + 30, 57, height);
		int count = 0;
		for (int pixel : pixels) {
			// Only pixels in the text color count, not the boxes behind the texts.
			if ((pixel & 0xFFFFFF) == SpriteFont.TEXT_COLOR) {
				++count;
			}
		}
		return count;
	}
}
