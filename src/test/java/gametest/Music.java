/*
 * Finds the game's media Player through its sound object by reflection, and tells which track is
 * loaded from the length of the player's MIDI Sequence. waitStarted polls the state first, then
 * checks the track.
 */
package gametest;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;
import javax.sound.midi.Sequence;

/** The game's music player, and which track it holds: track i lasts (i + 1) * 384 ticks. */
class Music {
	static final int UNREALIZED = Player.UNREALIZED, STARTED = Player.STARTED;

	static Player player(Phone phone) throws Exception {
		return (Player) Phone.get(phone.get("sound"), "player");
	}

	static int state(Phone phone) throws Exception {
		Player player = player(phone);
		// -1 stands for no player at all, as after sound is switched off.
		return player == null ? -1 : player.getState();
	}

	static int track(Phone phone) throws Exception {
		Sequence sequence = (Sequence) Phone.get(player(phone), "sequence");
		// A 1152-tick sequence gives 1152 / 384 - 1 = track 2.
		return (int) (sequence.getTickLength() / 384) - 1;
	}

	static void waitStarted(Phone phone, int track) throws Exception {
		phone.waitFor("a started player", () -> state(phone) == STARTED);
		assertEquals("track", track, track(phone));
	}
}
