import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM the way the host does, in MicroEmulator's headless launcher
 * with the system class loader, so a test reads the same RallyGame statics the running game uses.
 * Keys go through the host's own key path.
 */
public final class Game {
	/**
	 * Raw key codes handed to the display; these negative values are the ones the game reads as
	 * the directions, select and the soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * The emulator runs the MIDlet once per JVM, so every later test starts from the state the
	 * earlier ones left.
	 */
	private static boolean started;

	/**
	 * Starts the game and waits for the name entry, which follows the splash and the logo.
	 */
	public static void start() {
		launch();
		// The splash and the logo come first, hence the long limit.
		waitFor("name entry", () -> RallyGame.currentMode == RallyGame.MODE_NAME_ENTRY, 30000);
		// Keys are ignored for 200 ms after each change of screen.
		sleep(250);
	}

	public static void launch() {
		if (!started) {
			started = true;
			// Without the system class loader the MIDlet would get its own copy of the RallyGame
			// statics, out of reach of the tests.
			Headless.main(new String[] { "--usesystemclassloader", "GameMidlet" });
		}
	}

	/**
	 * Starts the game and leaves the name entry for the main menu.
	 */
	public static void toMainMenu() {
		start();
		press(SOFT_RIGHT);
		waitFor("main menu", () -> RallyGame.currentMode == RallyGame.MODE_MAIN_MENU, 5000);
	}

	/**
	 * Moves the main menu to entry and selects it.
	 */
	public static void mainMenu(int entry) {
		// The entry must be reachable: while continue is skipped, asking for entry 0 never ends.
		while (RallyGame.mainMenuIndex != entry) {
			press(RIGHT);
		}

		press(SELECT);
	}

	/**
	 * From the main menu: picks the race type on its screen, then starts a race from the play menu.
	 */
	public static void startRace(int raceType) {
		mainMenu(1);
		// Down then select opens the race type screen; the second select picks the type and
		// returns to the play menu, where up and select start the race.
		press(DOWN);
		press(SELECT);
		while (RallyGame.raceTypeIndex != raceType) {
			press(DOWN);
		}

		press(SELECT);
		press(UP);
		press(SELECT);
	}

	/**
	 * From the main menu: starts a new tournament, which opens the tournament menu.
	 */
	public static void newTournament() {
		startRace(2);
		waitFor("the tournament menu", () -> RallyGame.currentMode == RallyGame.MODE_TOURNAMENT, 2000);
		sleep(250);
	}

	/**
	 * A short press, then a pause longer than the game's 200 ms input delay.
	 */
	public static void press(int key) {
		hold(key, 20);
	}

	public static void hold(int key, long millis) {
		// The condition never holds, so the key is held for the whole time.
		holdUntil(key, "the time", () -> false, millis);
	}

	/**
	 * Holds the key until the condition holds or the time is up, whichever comes first.
	 */
	public static void holdUntil(int key, String what, BooleanSupplier condition, long millis) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
			sleep(10);
		}
		display.keyReleased(key);
		// Longer than the 200 ms input delay, so the next key counts.
		sleep(250);
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the clock, so a condition already true returns at
			// once.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	/**
	 * Waits for the countdown to end, then pauses the race, sets it near its end and resumes.
	 */
	public static void nearFinish() {
		waitFor("the start", () -> RallyGame.gameMode == RallyGame.GAME_MODE_IDLE, 5000);
		// 20 short of levelLength minus segmentCount, so holding up reaches the finish within
		// seconds.
		whilePaused(() -> RallyGame.distanceTraveled = RallyGame.levelLength[RallyGame.currentTrack] - RallyGame.segmentCount - 20);
	}

	/**
	 * Pauses a race, lets change run while the game loop is held, and resumes.
	 */
	public static void whilePaused(Runnable change) {
		// The left soft key toggles pause, so the second press resumes.
		press(SOFT_LEFT);
		waitFor("pause", () -> RallyGame.paused, 2000);
		change.run();
		press(SOFT_LEFT);
	}

	/**
	 * Int number index of the saved record (money is 3), or -1 while there is none.
	 */
	public static int savedInt(int index) {
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(saved()));
			// The record is a run of 4-byte ints; index 3 starts at byte 12.
			input.skipBytes(4 * index);
			return input.readInt();
		} catch (Exception e) {
			// An empty record ends the stream early and lands here too.
			return -1;
		}
	}

	/**
	 * The saved record, empty while there is none.
	 */
	public static byte[] saved() {
		try {
			// false: a missing store is not created, and the exception gives the empty record.
			RecordStore store = RecordStore.openRecordStore("rally_store", false);
			// Record id 1 is the first record added to a store.
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			return record;
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
