/*
 * Plays looping MIDI tracks, chosen by index from a fixed list of bundled resources, through a
 * single Player. play only creates the player and closes any previous one. tick must then be
 * called repeatedly to realize, prefetch and start it, looping forever. pause stops a started
 * player, or only prepares an unstarted one without starting it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {

	private Player player;
	
	String[] tracks = {"/music/start.mid" ,"/music/lv0.mid","/music/lv1.mid",
			"/music/lv2.mid","/music/lv3.mid","/music/end.mid"};

	/**
	 * An index of -1 leaves the current player untouched; any other index must lie from 0 to 5.
	 */
	public void play(int trackID) {
		if (trackID != -1) {
			if (player == null) {
				player = createPlayer(tracks[trackID]);
			} else {
				player.close();
				player = createPlayer(tracks[trackID]);
			}
		}

	}

	public void stop() {
		if (player != null) {

			if (player.getState() != Player.CLOSED) {
				player.close();

			}
			// The reference is cleared only if close took effect; otherwise the player is kept.
			if (player.getState() == Player.CLOSED) {
				player = null;
			}
		}
	}

	public void tick() {
		if (player != null)
			try {
				switch (player.getState()) {

				case Player.UNREALIZED:
					player.realize();
					player.prefetch();
					player.setLoopCount(-1);
					player.start();
					break;
				case Player.REALIZED:
					player.prefetch();
					player.setLoopCount(-1);
					player.start();
					break;
				case Player.PREFETCHED:
					player.setLoopCount(-1);
					player.start();
					break;
				}

			} catch (Exception exception) {
				exception.printStackTrace();
			}
	}

	public void pause() {
		if (player != null)
			try {
				switch (player.getState()) {
				case Player.STARTED:
					player.stop();
					break;
				case Player.UNREALIZED:
					player.realize();
					player.prefetch();
					break;
				case Player.REALIZED:
					player.prefetch();
					break;
				}

			} catch (Exception exception) {
				exception.printStackTrace();
			}
	}

	private Player createPlayer(String name) {
		Player pl = null;
		try {
			pl = Manager.createPlayer(getClass().getResourceAsStream(name),
					"audio/midi");
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return pl;
	}
	
}
