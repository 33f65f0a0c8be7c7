import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UpgradesTest {
	/**
	 * Buying raises the level and takes the price; a purchase that would eat into the track price
	 * is refused; the next tournament race gets the higher top speed, grip and acceleration.
	 */
	@Test
	public void buyAndRace() {
		Game.toMainMenu();
		Game.newTournament();
		// 400 pays for three upgrades and still leaves the track price of 100.
		RallyGame.money = 400;
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		assertEquals(RallyGame.MODE_UPGRADES, RallyGame.currentMode);
		for (int page = 0; page < 3; ++page) {
			Game.press(Game.SELECT);
			assertEquals(1, RallyGame.upgradeLevels[page]);
			Game.press(Game.RIGHT);
		}
		// Worked: 400 minus three purchases leaves 100, which is exactly the track price.
		assertEquals(100, RallyGame.money);
		// A fourth purchase would eat into the track price, so the level stays at 1 and the money
		// stays at 100.
		Game.press(Game.SELECT);
		assertEquals(1, RallyGame.upgradeLevels[0]);
		assertEquals(100, RallyGame.money);
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(RallyGame.MODE_GAME, RallyGame.currentMode);
		// These are the race values with every upgrade at level 1.
		assertEquals(400, RallyGame.maxSpeed);
		assertEquals(RallyGame.steerStep + 4, RallyGame.slideStep);
		assertEquals(12, RallyGame.accelStep);
	}
}
