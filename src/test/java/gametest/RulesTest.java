/*
 * Calls private rule methods of the game screen directly through Phone.call and checks their
 * results. It also sets up play situations for the HUD's extra life, pickups, the frames of a boss
 * shot and record storage. Player fields set outside between are taken up by the next frame.
 */
package gametest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

public class RulesTest {

	@Test
	public void saveScoreKeepsTheBestEightInOrderAndTurnsAwayAScoreEqualToTheLowest() throws Exception {
		Phone phone = Phone.start().toMenu();
		// Inserting 700 into 900, 500 shifts 500 down one place: 900, 700, 500.
		phone.set("scores", new int[] {900, 500, 0, 0, 0, 0, 0, 0});
		phone.call("saveScore", 700);
		assertArrayEquals(new int[] {900, 700, 500, 0, 0, 0, 0, 0}, (int[]) phone.get("scores"));
		int[] full = {800, 700, 600, 500, 400, 300, 200, 100};
		phone.set("scores", full.clone());
		// A full list whose lowest entry is 100 is left unchanged by another 100, but 101 replaces
		// the last entry.
		phone.call("saveScore", 100);
		assertArrayEquals(full, (int[]) phone.get("scores"));
		phone.call("saveScore", 101);
		assertEquals(101, ((int[]) phone.get("scores"))[7]);
	}

	@Test
	public void collidesNeedsAGapBelowHalfTheSummedSizesOnBothAxes() throws Exception {
		Phone phone = Phone.start();
		// A gap of 10 is below (16 + 8) / 2 = 12, so the boxes collide. At 16 the gap equals the
		// half-sum of 16 and fails; at -15 it is 15 and passes.
		assertEquals(true, phone.call("collides", 0, 0, 16, 16, 10, 0, 8, 16));
		assertEquals("touching edges", false, phone.call("collides", 0, 0, 16, 16, 16, 0, 16, 16));
		assertEquals(true, phone.call("collides", 0, 0, 16, 16, -15, 0, 16, 16));
		// (15 + 16) / 2 is 15 in integer division, so a gap of 15 is not enough.
		assertEquals("halving rounds down", false, phone.call("collides", 0, 0, 15, 16, 15, 0, 16, 16));
		assertEquals("apart on y", false, phone.call("collides", 0, 0, 16, 16, 0, 20, 16, 16));
	}

	@Test
	public void theHudGivesOneExtraLifeEachTimeTheScoreReachesTheGoal() throws Exception {
		Phone phone = Phone.start().toMenu().newGame();
		phone.onlyPlayer(true);
		// At 29999, just below the goal, nothing changes. Reaching 30000 adds one life and moves
		// the goal to 60000.
		Phone.set(phone.player(), "score", 29999);
		Thread.sleep(300);
		assertEquals(2, phone.playerInt("lives"));
		Phone.set(phone.player(), "score", 30000);
		phone.waitFor("an extra life", () -> phone.playerInt("lives") == 3);
		Thread.sleep(300);
		assertEquals(3, phone.playerInt("lives"));
		assertEquals(60000, phone.get("scoreGoal"));
		// keepOpen false lets the empty field clear, and the game passes through LOADING to the
		// next stage.
		phone.onlyPlayer(false);
		phone.waitScreen(Phone.LOADING);
		phone.waitScreen(Phone.GAME);
		phone.set("introTimer", 30);
		phone.waitFor("play", () -> (Boolean) phone.get("gameReady"));
		Thread.sleep(300);
		// Lives stay 3, so a score still at 30000 earns no second life after the reload.
		assertEquals("the next stage keeps the goal", 3, phone.playerInt("lives"));
	}

	@Test
	public void pickupsRaiseHpAndEnergyUpToTheirCapsAndTheWeaponUpToThree() throws Exception {
		Phone phone = Phone.start().toMenu().newGame();
		phone.onlyPlayer(true);
		Object player = phone.player();
		Phone.set(player, "hp", 90);
		Phone.set(player, "energy", 180);
		Phone.set(player, "weapon", 3);
		Phone.set(player, "ammo", 3);
		Vector<?> drops = (Vector<?>) phone.get("drops");
		// Four drops, states 0 to 3, sit on the player. hp 90 and energy 180 may rise only to 100
		// and 200, weapon and ammo stay at 3, and the score ends at 50.
		for (int state = 0; state < 4; state++) {
			Object drop = phone.actor(2, 216, 296);
			Phone.set(drop, "state", state);
			Phone.set(drop, "score", 50);
			Phone.set(drop, "hittable", true);
			phone.between(() -> {
				((Vector<Object>) drops).addElement(drop);
				return null;
			});
		}
		phone.waitFor("all collected", () -> drops.isEmpty());
		assertEquals(100, phone.playerInt("hp"));
		assertEquals(200, phone.playerInt("energy"));
		assertEquals(3, phone.playerInt("weapon"));
		assertEquals(3, phone.playerInt("ammo"));
		assertEquals(50, phone.playerInt("score"));
	}

	@Test
	public void aBossShotLoopsItsLastFrames() throws Exception {
		Phone phone = Phone.start().toMenu().newGame();
		phone.onlyPlayer(true);
		Vector<?> effects = (Vector<?>) phone.get("effects");
		Object shot = phone.between(() -> {
			// The frame reaching 5 and then 4 again shows that the shot loops over its last frames
			// instead of ending.
			phone.call("spawnEffect", phone.actor(20, 100, 60), 12, 3, 1, -1, -1);
			return effects.lastElement();
		});
		phone.waitFor("the last frame", () -> (Integer) Phone.get(shot, "frame") == 5);
		phone.waitFor("frame 4 again", () -> (Integer) Phone.get(shot, "frame") == 4);
	}

	@Test
	public void recordStorageReadsNullForAMissingStoreAndCreatesItOnWrite() throws Exception {
		Phone phone = Phone.start();
		// A store never written reads null. The first write creates it, and a later write replaces
		// record 1 whole, so a shorter array leaves no old bytes.
		assertNull(phone.record("none"));
		phone.writeRecord("none", new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, phone.record("none"));
		phone.writeRecord("none", new byte[] {4});
		assertArrayEquals(new byte[] {4}, phone.record("none"));
	}
}
