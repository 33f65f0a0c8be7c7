import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrackMapTest {
	/**
	 * Moving picks tracks; an unaffordable one is refused and an affordable one becomes current.
	 */
	@Test
	public void pickTrack() {
		Game.toMainMenu();
		Game.newTournament();
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertEquals(RallyGame.MODE_TRACK_MAP, RallyGame.currentMode);
		// Moving left from the first pick lands on track 9, which 100 money cannot pay for.
		Game.press(Game.LEFT);
		assertEquals(9, RallyGame.trackIndex);
		Game.press(Game.SELECT);
		// A refused pick leaves the track map open.
		assertEquals(RallyGame.MODE_TRACK_MAP, RallyGame.currentMode);
		Game.press(Game.UP);
		assertEquals(8, RallyGame.trackIndex);
		Game.press(Game.SELECT);
		assertEquals(RallyGame.MODE_TOURNAMENT, RallyGame.currentMode);
		assertEquals(8, RallyGame.currentTrack);
	}
}
