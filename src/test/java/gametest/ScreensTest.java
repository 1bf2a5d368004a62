/*
 * Walks the menu's other screens, the pause menu, the quit pages and interruptions by key presses,
 * checking the screen byte and the screen's own fields after each. menuAt dismisses the prompt
 * with FIRE and then sets selIndex directly, so the next FIRE opens that item. assertExited waits
 * for GameMIDlet's static instance to become null. It then searches the captured output for the
 * emulator's platform-request line, which tells whether the exit opened the portal.
 */
package gametest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class ScreensTest {

	private static Phone menuAt(int item) throws Exception {
		Phone phone = Phone.start().toMenu();
		phone.press(Phone.FIRE);
		phone.set("selIndex", item);
		return phone;
	}

	@Test
	public void recordsShowTheSavedScoresAndASoftKeyReturns() throws Exception {
		Phone phone = Phone.start();
		// Two scores are saved before the menu loads them. With no progress record, UP from item 0
		// reaches item 2, the records item.
		phone.writeRecord("fen", StageTest.record(3000, 700, 0, 0, 0, 0, 0, 0));
		phone.toMenu();
		phone.press(Phone.FIRE);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertEquals(Phone.RECORDS, phone.get("screen"));
		assertEquals(700, ((int[]) phone.get("scores"))[1]);
		// FIRE does nothing on the records screen; only the right soft key goes back.
		phone.press(Phone.FIRE);
		assertEquals(Phone.RECORDS, phone.get("screen"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.MENU, phone.get("screen"));
	}

	@Test
	public void helpOpensAPageScrollsItWithinItsLimitsAndGoesBack() throws Exception {
		Phone phone = menuAt(3);
		phone.press(Phone.FIRE);
		assertEquals(Phone.HELP, phone.get("screen"));
		// LEFT at row 0 stays at 0. RIGHT then FIRE opens page 2.
		phone.press(Phone.LEFT);
		assertEquals(0, phone.get("selRow"));
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertEquals("page 2", 2, phone.get("subMenu"));
		// Nine presses of 6 stop at 7, the page's limit, and 4 then scrolls back by one.
		for (int i = 0; i < 9; i++) {
			phone.press(Phone.num(6));
		}
		assertEquals("page 2 scrolls to 7", 7, phone.get("scroll2"));
		phone.press(Phone.num(4));
		assertEquals(6, phone.get("scroll2"));
		// The first right soft key closes the page and the second leaves help.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, phone.get("subMenu"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.MENU, phone.get("screen"));
	}

	@Test
	public void aboutShowsTheInfoPictureUntilTheRightSoftKey() throws Exception {
		Phone phone = menuAt(4);
		phone.press(Phone.FIRE);
		assertEquals(Phone.ABOUT, phone.get("screen"));
		phone.press(Phone.FIRE);
		// FIRE and the left soft key leave the about screen open.
		phone.press(Phone.LEFT_SOFT);
		assertEquals(Phone.ABOUT, phone.get("screen"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.MENU, phone.get("screen"));
	}

	@Test
	public void theSoundItemStopsTheMusicAndRestartsIt() throws Exception {
		Phone phone = menuAt(5);
		Music.waitStarted(phone, 0);
		// FIRE on the sound item switches soundOn. Turning it off also drops the player to null,
		// and turning it on starts track 0 again.
		phone.press(Phone.FIRE);
		assertFalse((Boolean) phone.get("soundOn"));
		assertNull(Music.player(phone));
		phone.press(Phone.FIRE);
		assertTrue((Boolean) phone.get("soundOn"));
		Music.waitStarted(phone, 0);
	}

	@Test
	public void thePauseMenuResumesOpensHelpTogglesSoundAndQuitsToTheMenu() throws Exception {
		Phone phone = Phone.start().toMenu().newGame();
		Phone.set(phone.player(), "score", 1234);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.PAUSE, phone.get("screen"));
		phone.press(Phone.FIRE);
		assertEquals("resume", Phone.GAME, phone.get("screen"));
		phone.press(Phone.RIGHT_SOFT);
		// Help is one RIGHT from resume. Back on the pause screen, one more RIGHT reaches sound.
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertEquals(Phone.HELP, phone.get("screen"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.PAUSE, phone.get("screen"));
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertFalse((Boolean) phone.get("soundOn"));
		phone.press(Phone.FIRE);
		// Turning sound back on restarts track 1, the game's track.
		Music.waitStarted(phone, 1);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		// Two more RIGHTs put menuSel at 3, quit.
		assertEquals(3, phone.get("menuSel"));
		phone.press(Phone.FIRE);
		phone.waitScreen(Phone.MENU);
		Music.waitStarted(phone, 0);
		phone.newGame();
		// The score of 1234 set before quitting does not carry into the new game.
		assertEquals("a new game starts from no score", 0, phone.playerInt("score"));
	}

	@Test
	public void quitPageZeroReturnsToTheMenuAndPageOneRequestsThePortalAndExits() throws Exception {
		Phone phone = menuAt(6);
		phone.press(Phone.FIRE);
		assertEquals(Phone.QUIT, phone.get("screen"));
		phone.press(Phone.FIRE);
		phone.waitScreen(Phone.MENU);
		// The menu comes back with its prompt, so FIRE dismisses it before selIndex is set again.
		phone.press(Phone.FIRE);
		phone.set("selIndex", 6);
		phone.press(Phone.FIRE);
		// The right soft key turns the quit screen to page 1, where 5 exits and asks for the
		// portal.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals("page 1", 1, phone.get("quitPage"));
		phone.press(Phone.num(5));
		assertExited(phone, true);
	}

	@Test
	public void quitPageOneRightSoftExitsWithoutARequest() throws Exception {
		Phone phone = menuAt(6);
		phone.press(Phone.FIRE);
		// The first right soft key turns to page 1; the second exits with no request.
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.RIGHT_SOFT);
		assertExited(phone, false);
	}

	@Test
	public void moreGamesRequestsThePortalAndExits() throws Exception {
		Phone phone = menuAt(0);
		// DOWN from item 0 lands on item 7, which asks for the portal and exits.
		phone.press(Phone.DOWN);
		assertEquals(7, phone.get("selIndex"));
		phone.press(Phone.FIRE);
		assertExited(phone, true);
	}

	@Test
	public void anInterruptionWaitsForFiveOrFireToResume() throws Exception {
		Phone phone = Phone.start().toMenu().newGame();
		Music.waitStarted(phone, 1);
		Display display = Display.getDisplay(phone.midlet);
		// Showing another Displayable pauses the game and holds the music in PREFETCHED. The sleep
		// keeps the game hidden for a while before it returns.
		display.setCurrent(new Form("Incoming call"));
		phone.waitFor("the pause", () -> (Boolean) phone.get("paused"));
		phone.waitFor("the music held", () -> Music.state(phone) == Player.PREFETCHED);
		Thread.sleep(3000);
		display.setCurrent((Displayable) phone.game);
		phone.waitFor("the resume prompt", () -> !(Boolean) phone.get("needRedraw"));
		// LEFT is ignored while paused, so posX stays 216. After 5 resumes, LEFT hops back to 184
		// as in normal play.
		phone.press(Phone.LEFT);
		assertTrue("only fire or 5 resumes", (Boolean) phone.get("paused"));
		assertEquals(216, phone.playerInt("posX"));
		phone.press(Phone.num(5));
		assertFalse((Boolean) phone.get("paused"));
		Music.waitStarted(phone, 1);
		phone.press(Phone.LEFT);
		PlayTest.waitResting(phone);
		assertEquals(184, phone.playerInt("posX"));
	}

	@Test
	public void aMinimizeAndRestoreOfTheWindowWaitsForFiveToResume() throws Exception {
		Phone phone = Phone.start().toMenu().newGame();
		Music.waitStarted(phone, 1);
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		// pauseApp and startApp act as a minimized and restored window, and the game then waits
		// for 5.
		access.pauseApp();
		phone.waitFor("the music held", () -> Music.state(phone) == Player.PREFETCHED);
		access.startApp();
		phone.waitFor("the resume prompt", () -> !(Boolean) phone.get("needRedraw"));
		phone.press(Phone.num(5));
		assertFalse((Boolean) phone.get("paused"));
		Music.waitStarted(phone, 1);
	}

	private static void assertExited(Phone phone, boolean request) throws Exception {
		phone.waitFor("the exit", () -> phone.staticField("GameMIDlet", "instance") == null);
		assertEquals(request, phone.printed().contains(
				"MIDlet requests that the device handle the following URL: http://go.portal.example/"));
	}
}
