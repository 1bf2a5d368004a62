/*
 * Checks that leaving the menu for a game starts track 1 and closes the menu's track-0 player.
 */
package gametest;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

	@Test
	public void eachScreenStartsItsTrackAndClosesThePreviousOne() throws Exception {
		Phone phone = Phone.start().toMenu();
		Music.waitStarted(phone, 0);
		Player menu = Music.player(phone);
		phone.newGame();
		Music.waitStarted(phone, 1);
		assertEquals(Player.CLOSED, menu.getState());
	}
}
