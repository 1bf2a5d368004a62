/*
 * Drives stage endings. onlyPlayer(false) lets the empty field win the stage, while lives and hp
 * of 0 make the next hit lose the game. The tests then check what was written through
 * RecordStorage. record and scores convert between int arrays and the four-byte-per-score form of
 * the saved score list.
 */
package gametest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class StageTest {

	@Test
	public void aClearedStageShowsTheWinBannerSavesProgressAndLoadsTheNextStage() throws Exception {
		Phone phone = Phone.start().toMenu().newGame();
		phone.onlyPlayer(false);
		phone.waitFor("the win banner", () -> (Integer) phone.get("endState") == 1);
		phone.waitScreen(Phone.LOADING);
		// The progress record holds map, then stage: map 0, stage 1 after clearing stage 0.
		assertArrayEquals(new byte[] {0, 1}, phone.record("map"));
		phone.waitScreen(Phone.GAME);
		assertEquals((byte) 1, phone.get("stage"));
		assertEquals("lives carry over", 2, phone.playerInt("lives"));
	}

	@Test
	public void afterMapThreeStageThreeTheScoreIsFiledAndTheEndingReturnsToTheMenu() throws Exception {
		// Clearing map 3 stage 3 ends the game. The score is filed first, track 5 plays, and a
		// negative slideX lets the ending move on to the menu.
		Phone phone = Phone.continueAt(3, 3);
		Phone.set(phone.player(), "score", 4321);
		phone.onlyPlayer(false);
		phone.waitScreen(Phone.ENDING);
		assertEquals(4321, scores(phone.record("fen"))[0]);
		Music.waitStarted(phone, 5);
		assertTrue((Integer) phone.get("slideX") > 0);
		phone.set("slideX", -111);
		phone.waitScreen(Phone.MENU);
		assertFalse(phone.printed().contains("Exception"));
	}

	@Test
	public void lostLastLifeShowsTheLossBannerAndFilesTheScoreAmongTheSavedOnes() throws Exception {
		Phone phone = Phone.start();
		phone.writeRecord("fen", record(5000, 0, 0, 0, 0, 0, 0, 0));
		phone.toMenu().newGame();
		phone.onlyPlayer(true);
		Object player = phone.player();
		// With no lives and hp 0, the enemy's contact ends the game with endState -1.
		Phone.set(player, "lives", 0);
		Phone.set(player, "hp", 0);
		Phone.set(player, "score", 1234);
		PlayTest.enemy(phone, 216, 296);
		phone.waitFor("the loss banner", () -> (Integer) phone.get("endState") == -1);
		phone.waitScreen(Phone.RECORDS);
		// 1234 is filed below 5000, both in the store and in the scores held in memory.
		assertArrayEquals(new int[] {5000, 1234, 0, 0, 0, 0, 0, 0}, scores(phone.record("fen")));
		assertArrayEquals(new int[] {5000, 1234, 0, 0, 0, 0, 0, 0}, (int[]) phone.get("scores"));

		// These presses check that menu navigation still works after a loss, with no exception
		// printed.
		phone.press(Phone.LEFT_SOFT);
		assertEquals(Phone.MENU, phone.get("screen"));
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertEquals("about", Phone.ABOUT, phone.get("screen"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.MENU, phone.get("screen"));
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		assertEquals(7, phone.get("selIndex"));
		Thread.sleep(300);
		assertFalse(phone.printed().contains("Exception"));
	}

	static byte[] record(int... scores) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int score : scores) {
			out.writeInt(score);
		}
		return bytes.toByteArray();
	}

	static int[] scores(byte[] record) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		// Four bytes per score; any trailing bytes short of a full int are left unread.
		int[] scores = new int[record.length / 4];
		for (int i = 0; i < scores.length; i++) {
			scores[i] = in.readInt();
		}
		return scores;
	}
}
