/*
 * Checks the sound choice on the second logo, phase 1: fire sets sound on and passes through
 * loading to the menu with track 0 started, while right soft sets it off and the menu's music
 * stays unrealized.
 */
package gametest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void fireOnTheSecondLogoTurnsSoundOnAndTheMenuLoadsWithTrackZero() throws Exception {
		Phone phone = Phone.start();
		phone.waitFor("logo 2", () -> (Integer) phone.get("phase") == 1);
		// The two-second wait shows that phase 1 does not advance without a key.
		Thread.sleep(2000);
		assertEquals("logo 2 waits for the sound choice", 1, phone.get("phase"));
		phone.press(Phone.FIRE);
		assertEquals(2, phone.get("phase"));
		assertTrue((Boolean) phone.get("soundOn"));
		phone.waitScreen(Phone.LOADING);
		phone.waitScreen(Phone.MENU);
		Music.waitStarted(phone, 0);
	}

	@Test
	public void rightSoftOnTheSecondLogoTurnsSoundOff() throws Exception {
		Phone phone = Phone.start();
		phone.waitFor("logo 2", () -> (Integer) phone.get("phase") == 1);
		phone.press(Phone.RIGHT_SOFT);
		assertFalse((Boolean) phone.get("soundOn"));
		phone.toMenu();
		// Gives the menu time to start music, had sound been on.
		Thread.sleep(500);
		assertEquals(Music.UNREALIZED, Music.state(phone));
	}
}
