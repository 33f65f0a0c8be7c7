import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game sounds by id: 0 race start, 1 brake, 2 road edge, 3 contact with an opponent, 4 finish, 5
 * logo tune, 6 pit stop, 7 accelerate. Each id has one Player, made from /s{id}.wav on its first
 * use. A sound that fails to play, as on a machine with no sound device, is printed once and then
 * skipped, so the game goes on without it.
 */
public final class SoundPlayer {
	/**
	 * One player per sound id, made lazily and reused for the life of the MIDlet.
	 */
	public static final Player[] players = new Player[8];
	/**
	 * Never cleared, so a sound that failed once is not tried again.
	 */
	public static final boolean[] failed = new boolean[8];
	/**
	 * The id of the sound started last, or -1.
	 */
	public static int current = -1;

	/**
	 * Does nothing while sound is off (first setting 1). A sound that is still playing is not
	 * restarted: accelerate asks for sound 7 every frame. With vibration on (second setting 0),
	 * the road edge and contact sounds also vibrate the phone.
	 */
	public static final void play(int sound) {
		if (RallyGame.soundSetting == 1) {
			return;
		}

		// Vibration comes before the failed check, so it still happens when the sound itself
		// cannot play.
		if ((sound == 2 || sound == 3) && RallyGame.vibrationSetting == 0) {
			Display.getDisplay(RallyGame.midlet).vibrate(200);
		}

		// Set even for a failed sound, whose player may be null; stopPlayer skips null.
		current = sound;
		if (failed[sound]) {
			return;
		}

		try {
			if (players[sound] == null) {
				players[sound] = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/s" + sound + ".wav"), "audio/x-wav");
			}

			// A player that reached its end is no longer STARTED, and start plays it again from
			// the beginning.
			if (players[sound].getState() != Player.STARTED) {
				players[sound].start();
			}
		} catch (Exception e) {
			failed[sound] = true;
			e.printStackTrace();
		}
	}

	/**
	 * Stops the sound started last.
	 */
	public static final void stop() {
		if (current >= 0) {
			stopPlayer(players[current]);
		}
	}

	public static final void stopAll() {
		for (int i = 0; i < players.length; ++i) {
			stopPlayer(players[i]);
		}
	}

	public static final void stopPlayer(Player player) {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
