import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the races rest on, run on the game's own statics while it waits in the main menu.
 */
public class RulesTest {
	@BeforeClass
	public static void start() {
		Game.toMainMenu();
	}

	/**
	 * Sets the race statics directly and skips the menus. x 222 is clear of both edges and fuel
	 * 1500 is a full tank.
	 */
	private static void race(int type) {
		RallyGame.raceType = type;
		RallyGame.currentTrack = 0;
		RallyGame.opponentCount = type == 0 ? 0 : 6;
		RallyGame.startRace();
		RallyGame.playerX = 222;
		RallyGame.steerDirection = 0;
		RallyGame.fuelLeft = 1500;
	}

	/**
	 * Prizes go by place, only the player's reaches money, less the track price; the standings add
	 * the prizes and sort by points.
	 */
	@Test
	public void prizesAndStandings() {
		race(2);
		// Racer ids by place; the player, 6, finishes third.
		int[] order = { 2, 0, 6, 1, 3, 4, 5 };
		for (int place = 0; place < 7; ++place) {
			RallyGame.opponentOrder[place][0] = order[place];
			RallyGame.standings[place][0] = place;
			// Only the racer in row 1 has points before the race.
			RallyGame.standings[place][1] = place == 1 ? 250 : 0;
		}
		RallyGame.money = 100;
		RallyGame.setGameMode(RallyGame.GAME_MODE_FINISHED);
		// Prizes are 400, 200 and 100 for the first three places and nothing after.
		assertEquals("[[2, 400], [0, 200], [6, 100], [1, 0], [3, 0], [4, 0], [5, 0]]", java.util.Arrays.deepToString(RallyGame.roundScores));
		// Third place wins 100 and the track costs 100: 100 + 100 - 100.
		assertEquals(100 + 100 - 100, RallyGame.money);
		// id 1 keeps its 250 and moves between id 2 (400) and id 0 (200).
		assertEquals("[[2, 400], [1, 250], [0, 200], [6, 100]]", java.util.Arrays.deepToString(java.util.Arrays.copyOf(RallyGame.standings, 4)));
	}

	/**
	 * At an edge the car loses 30% and is pushed back by two steering steps; steering into an edge
	 * costs 10% and does not move the car.
	 */
	@Test
	public void roadEdges() {
		race(0);
		// 40 is the left edge: pushed to 52, two steps of 6, and 300 drops 30% to 210.
		RallyGame.playerX = 40;
		RallyGame.speed = 300;
		RallyGame.updatePhysics();
		assertEquals(52, RallyGame.playerX);
		assertEquals(210, RallyGame.speed);
		// 430 is the right edge: pushed back to 418, and 210 drops to 147.
		RallyGame.playerX = 430;
		RallyGame.updatePhysics();
		assertEquals(418, RallyGame.playerX);
		assertEquals(147, RallyGame.speed);
		// Steering right (1) at 410 leaves the car in place and costs 10%: 300 to 270.
		RallyGame.playerX = 410;
		RallyGame.speed = 300;
		RallyGame.steerDirection = 1;
		RallyGame.updatePhysics();
		assertEquals(410, RallyGame.playerX);
		assertEquals(270, RallyGame.speed);
		RallyGame.steerDirection = 2;
		// Steering left (2) moves the car 12 in one update.
		RallyGame.updatePhysics();
		assertEquals(410 - 12, RallyGame.playerX);
	}

	/**
	 * With an empty tank, accelerating works only below 100 and the car is braked above it.
	 */
	@Test
	public void emptyTank() {
		race(0);
		RallyGame.fuelLeft = 0;
		RallyGame.speed = 300;
		RallyGame.accelerate();
		RallyGame.updatePhysics();
		// Above 100 with an empty tank the car is braked: 300 to 290.
		assertEquals(290, RallyGame.speed);
		RallyGame.speed = 0;
		// Fifty frames stay at or below 100 but still get past 80.
		for (int frame = 0; frame < 50; ++frame) {
			RallyGame.accelerate();
			RallyGame.updatePhysics();
			assertTrue(RallyGame.speed <= 100);
		}
		assertTrue(RallyGame.speed > 80);
	}

	/**
	 * Contact from behind, from ahead and from either side, and what each does to both cars; five
	 * contacts wreck the opponent.
	 */
	@Test
	public void opponentContact() {
		race(1);
		RallyGame.distanceTraveled = 100;
		int[] opponent = RallyGame.opponentState[0];
		// Each case is {opponent row, x offset, expected contact}: 3 from behind, 4 from ahead, 1
		// and 2 from the sides; 31 aside or 8 rows ahead is no contact.
		int[][] cases = { { 105, 0, 3 }, { 99, 0, 4 }, { 103, -10, 1 }, { 104, 10, 2 }, { 103, 31, 0 }, { 108, 0, 0 } };
		for (int[] c : cases) {
			opponent[1] = c[0];
			opponent[0] = RallyGame.playerX + c[1];
			assertEquals(c[2], RallyGame.getOpponentContact(0));
		}
		opponent[1] = 105;
		opponent[0] = RallyGame.playerX;
		// Hitting it from behind costs the player 30% and 2 of distance, and adds 20 to its column
		// 3.
		opponent[3] = 100;
		RallyGame.speed = 300;
		RallyGame.updateOpponent(0);
		assertEquals(210, RallyGame.speed);
		assertEquals(98, RallyGame.distanceTraveled);
		assertEquals(120, opponent[3]);
		opponent[3] = 0;
		RallyGame.distanceTraveled = 100;
		// Against an opponent at 0 in column 3 the player's speed drops to 0.
		RallyGame.updateOpponent(0);
		assertEquals(0, RallyGame.speed);
		// Two contacts came before, so the third side hit is the fifth and sets column 4 to 4.
		for (int hit = 0; hit < 3; ++hit) {
			assertEquals(0, opponent[4]);
			opponent[1] = 103;
			opponent[0] = RallyGame.playerX - 10;
			RallyGame.updateOpponent(0);
			// Each side hit puts the opponent at playerX - 40.
			assertEquals(RallyGame.playerX - 24 - 10 - 6, opponent[0]);
		}
		assertEquals(4, opponent[4]);
	}

	/**
	 * In a tournament the opponents are faster on the harder tracks.
	 */
	@Test
	public void trackDifficulty() {
		race(2);
		// Track 7 gives every opponent at least 375 and track 8 keeps all below 288, so the speed
		// follows each track's difficulty, not its index.
		RallyGame.currentTrack = 7;
		RallyGame.placeOpponents();
		for (int opponent = 0; opponent < 6; ++opponent) {
			assertTrue(RallyGame.opponentState[opponent][5] >= 175 + 43 + 157);
		}
		RallyGame.currentTrack = 8;
		RallyGame.placeOpponents();
		for (int opponent = 0; opponent < 6; ++opponent) {
			assertTrue(RallyGame.opponentState[opponent][5] < 175 + 70 + 43);
		}
	}

	/**
	 * Cars are ranked by how far ahead they are; in a solo run the player is always first.
	 */
	@Test
	public void ranking() {
		race(1);
		RallyGame.distanceTraveled = 100;
		// Against the player's 100, rows 130, 120, 110 and 104 are ahead, so the player is fourth
		// (position 3).
		int[] rows = { 110, 95, 120, 104, 90, 130 };
		for (int opponent = 0; opponent < 6; ++opponent) {
			RallyGame.opponentState[opponent][1] = rows[opponent];
		}
		RallyGame.sortOpponents();
		assertEquals(3, RallyGame.playerPosition);
		int[] order = { 5, 2, 0, 6, 3, 1, 4 };
		for (int place = 0; place < 7; ++place) {
			assertEquals(order[place], RallyGame.opponentOrder[place][0]);
		}
		race(0);
		RallyGame.sortOpponents();
		assertEquals(0, RallyGame.playerPosition);
	}

	/**
	 * Wrapped lines stay within the width, break at spaces and keep every word.
	 */
	@Test
	public void wrapText() {
		int text = GameMidlet.helpTexts[4][0];
		// At 120 px in font 0 this page takes more than three lines.
		Vector lines = SpriteFont.wrapText(text, 120, 0);
		assertTrue(lines.size() > 3);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); ++i) {
			int[] line = (int[]) lines.elementAt(i);
			assertTrue(SpriteFont.fonts[0].substringWidth(SpriteFont.texts[text], line[0], line[1]) <= 120);
			// Joining with one space gives the text back only when it has no double spaces.
			joined.append(i == 0 ? "" : " ").append(SpriteFont.texts[text].substring(line[0], line[0] + line[1]));
		}
		assertEquals(SpriteFont.texts[text], joined.toString());
	}
}
