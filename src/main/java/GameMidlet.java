import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the one RallyGame canvas and holds the text ids that
 * RallyGame draws. Every id is a line of the text table /text0.txt, the first line being 0.
 */
public final class GameMidlet extends MIDlet {
	/**
	 * Continue, play, standings, settings, help, about, quit: the order of the MODE_MAIN_MENU
	 * cases in handleSelectKey. Entries 2..5 are also the titles of those screens.
	 */
	public static final int[] mainMenuTexts = new int[] { 0, 1, 2, 3, 4, 5, 6 };
	/**
	 * Start, race type, car. Entries 1 and 2 are also the titles of those screens.
	 */
	public static final int[] playMenuTexts = new int[] { 7, 8, 9 };
	/**
	 * Indexed by raceType: solo run, race against six, tournament.
	 */
	public static final int[] raceTypeTexts = new int[] { 10, 11, 12 };
	/**
	 * Race, track map, upgrades. Entry 2 is also the title of the upgrade screen.
	 */
	public static final int[] tournamentMenuTexts = new int[] { 13, 14, 15 };
	/**
	 * One name per track, in levelData order.
	 */
	public static final int[] trackNames = new int[] { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 };
	/**
	 * Top speed, grip, acceleration: the order in which resetForNewRace applies upgradeLevels.
	 */
	public static final int[] upgradeTexts = new int[] { 26, 27, 28 };
	/**
	 * Row 0 holds the car names and rows 1..4 the stat values of cars 0..3. The cars differ only
	 * in their picture, so they share the values. The row before the last holds the stat labels,
	 * and the last row only gives the number of stat lines by its length.
	 */
	public static final int[][] carTexts = new int[][] {
		{ 29, 30, 31, 32 }, { 34, 35 }, { 34, 35 }, { 34, 35 }, { 34, 35 }, { 26, 33 }, new int[2]
	};
	public static final int[] aboutTexts = new int[] { 60, 61, 62, 63, 64 };
	/**
	 * One row of choices per setting: sound and vibration {on, off}, difficulty {easy, normal,
	 * hard}. The last row holds the setting labels.
	 */
	public static final int[][] settingsTexts = new int[][] {
		{ 42, 43 }, { 42, 43 }, { 44, 45, 46 }, { 36, 37, 38 }
	};
	/**
	 * Rows 0..6 are the help pages: page 0 short lines, page 1 the line beside the speed dial and
	 * pages 2..6 one paragraph each. The last row holds the page titles.
	 */
	public static final int[][] helpTexts = new int[][] {
		{ 74, 75, 76, 77, 78, 79 }, { 81 }, { 82 }, { 83 }, { 91 }, { 92 }, { 93 },
		{ 65, 66, 67, 68, 69, 70, 71 }
	};
	/**
	 * Soft-key labels: 1 select, 2 back, 4 buy, 5 next page, 7 done, 8 ok, 9 change. -1 marks the
	 * entries that are not drawn.
	 */
	public static final int[] softKeyTexts = new int[] { -1, 47, 48, -1, 49, 50, -1, 51, 52, 53 };
	/**
	 * As many as opponentCount. Racer id opponentNames.length is the player.
	 */
	public static final int[] opponentNames = new int[] { 54, 55, 56, 57, 58, 59 };

	/**
	 * Kept across pauses; set only by the first startApp.
	 */
	private RallyGame game;

	/**
	 * Creates the game on the first call only; its constructor loads the save and starts the
	 * game loop. The game draws its own soft-key labels, so it takes the whole screen.
	 */
	public final void startApp() {
		// startApp runs again after every pause, so the game, with its save load and loop, is made
		// only once.
		if (game == null) {
			game = new RallyGame(this);
			game.setFullScreenMode(true);
		}

		// Set on every call so that a resume brings the same canvas back to the screen.
		Display.getDisplay(this).setCurrent(game);
	}

	/**
	 * Nothing is released here; on resume startApp shows the same game with its state as it was.
	 */
	public final void pauseApp() {
	}

	/**
	 * Nothing to free, and it never throws, so the host can always destroy the MIDlet.
	 */
	public final void destroyApp(boolean unconditional) {
	}

	/**
	 * Called by RallyGame once the quit box has been shown.
	 */
	public final void exitGame() {
		// The host does not call destroyApp after notifyDestroyed, so it runs here first.
		destroyApp(true);
		notifyDestroyed();
	}
}
