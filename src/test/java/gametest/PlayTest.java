/*
 * Plays real games in the emulator. Each test starts a new game and usually clears the field with
 * onlyPlayer, so only the player is left. It then presses keys, sets player or actor fields by
 * reflection, and reads back positions, energy, states and scores. waitResting, shared with other
 * tests, holds each step until the player can act again and is out of state 2, so one move ends
 * before the next key. enemy makes map 0 enemies through the game's own spawnEnemy on the display
 * thread.
 */
package gametest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PlayTest {

	@Test
	public void newGameLoadsMapZeroStageZeroShowsTheRouteMapThenPlays() throws Exception {
		Phone phone = Phone.start().toMenu();
		// The first FIRE dismisses the menu prompt and the second chooses New game. newGame is not
		// used here, so gameReady can still be checked while the route map shows.
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.waitScreen(Phone.GAME);
		assertEquals((byte) 0, phone.get("mapIndex"));
		assertEquals((byte) 0, phone.get("stage"));
		assertFalse((Boolean) phone.get("gameReady"));
		// LEFT during the route map leaves posX at its starting 216.
		phone.press(Phone.LEFT);
		assertEquals("keys wait for the route map", 216, phone.playerInt("posX"));
		phone.waitFor("play", () -> (Boolean) phone.get("gameReady"));
		// Play began only with introTimer at 30 or more.
		assertTrue((Integer) phone.get("introTimer") >= 30);
		assertEquals(6, ((Vector<?>) phone.get("actors")).size());
		assertEquals(2, phone.playerInt("lives"));
		assertEquals(100, phone.playerInt("hp"));
		assertEquals(200, phone.playerInt("energy"));
	}

	@Test
	public void theMoveKeysMoveHopAndStep() throws Exception {
		Phone phone = Phone.start().toMenu().newGame();
		// keepOpen true stops the empty field from clearing the stage.
		phone.onlyPlayer(true);
		phone.press(Phone.UP);
		int y = phone.playerInt("posY");
		// The player starts at y 296, and up lowers y.
		assertTrue("up moves -y", y < 296);
		phone.press(Phone.num(8));
		assertTrue("8 moves +y", phone.playerInt("posY") > y);
		assertEquals(3, phone.playerInt("dir"));
		phone.press(Phone.LEFT);
		waitResting(phone);
		// The hop back goes 216 to 184: 32 pixels, or four steps of 8.
		assertEquals("left hops four steps back", 184, phone.playerInt("posX"));
		phone.press(Phone.num(6));
		waitResting(phone);
		// Key 6 moves forward 16, from 184 to 200.
		assertEquals("6 steps forward to the next cell", 200, phone.playerInt("posX"));
		y = phone.playerInt("posY");
		phone.press(Phone.num(1));
		waitResting(phone);
		assertEquals(168, phone.playerInt("posX"));
		// Key 1 goes back 32 in x (200 to 168) and moves y by -40.
		assertEquals("1 hops back diagonally to -y", y - 40, phone.playerInt("posY"));
		phone.press(Phone.num(7));
		waitResting(phone);
		assertEquals(136, phone.playerInt("posX"));
		// Key 7 goes back another 32 (168 to 136) and restores y by +40.
		assertEquals("7 hops back diagonally to +y", y, phone.playerInt("posY"));
	}

	@Test
	public void fireShootsWithTheWeaponLevelAndSpecialsCostEnergy() throws Exception {
		Phone phone = Phone.start().toMenu().newGame();
		phone.onlyPlayer(true);
		// Weapon level 2 makes FIRE spawn an effect whose state is 6.
		Phone.set(phone.player(), "weapon", 2);
		phone.press(Phone.FIRE);
		phone.waitFor("a shot", () -> ((Vector<?>) phone.get("effects")).size() > 0);
		assertEquals("weapon 2 fires effect 6", 6, Phone.get(((Vector<?>) phone.get("effects")).get(0), "state"));
		waitResting(phone);

		phone.press(Phone.num(3));
		// Energy costs traced from 200: key 3 costs 15 (185), key 9 costs 80 (105), star 5 (100),
		// hash 5 (95).
		assertEquals(185, phone.playerInt("energy"));
		waitResting(phone);
		phone.press(Phone.num(9));
		assertEquals(105, phone.playerInt("energy"));
		waitResting(phone);
		phone.press(Phone.STAR);
		assertEquals(100, phone.playerInt("energy"));
		waitResting(phone);
		assertEquals("star jumps to the first open cell", 24, phone.playerInt("posX"));
		phone.press(Phone.HASH);
		waitResting(phone);
		assertEquals(95, phone.playerInt("energy"));
		assertEquals("hash jumps back to the last cells", 216, phone.playerInt("posX"));

		Phone.set(phone.player(), "energy", 80);
		phone.press(Phone.num(9));
		phone.press(Phone.num(3));
		// With 80 energy, key 9 is refused but key 3 still costs 15 (80 to 65), so 9 needs more
		// than 80.
		assertEquals("9 needs more than 80", 65, phone.playerInt("energy"));
		waitResting(phone);
		Phone.set(phone.player(), "energy", 5);
		phone.press(Phone.STAR);
		phone.press(Phone.num(3));
		// With 5 energy neither star nor 3 runs, and canAct stays true, so no move was begun.
		assertEquals("no special runs on 5", 5, phone.playerInt("energy"));
		assertTrue((Boolean) Phone.get(phone.player(), "canAct"));
	}

	@Test
	public void aShotStunsAnEnemyAndTheSpecialFinishesItForItsScore() throws Exception {
		Phone phone = Phone.start().toMenu().newGame();
		phone.onlyPlayer(true);
		Object enemy = enemy(phone, 216, 250);
		// Fires up to five shots, stopping as soon as the enemy reaches state 3.
		for (int shot = 0; shot < 5 && (Integer) Phone.get(enemy, "state") != 3; shot++) {
			phone.press(Phone.FIRE);
			waitResting(phone);
		}
		assertEquals("stunned", 3, Phone.get(enemy, "state"));
		assertFalse((Boolean) Phone.get(enemy, "hittable"));
		// Key 9 removes the stunned enemy. The player began at score 0, so the score then equals
		// that enemy's score field.
		phone.press(Phone.num(9));
		phone.waitFor("the enemy gone", () -> !((Vector<?>) phone.get("actors")).contains(enemy));
		assertEquals(Phone.get(enemy, "score"), phone.playerInt("score"));
	}

	@Test
	public void contactHurtsKnocksBackAndTheLastHitCostsALife() throws Exception {
		Phone phone = Phone.start().toMenu().newGame();
		phone.onlyPlayer(true);
		// An enemy placed on the player's start at 216, 296 touches it at once.
		Object enemy = enemy(phone, 216, 296);
		phone.waitFor("a hit", () -> phone.playerInt("state") == 10);
		// State 10 is the hit, and contact cost 20 hp: 100 to 80.
		assertEquals(80, phone.playerInt("hp"));
		phone.waitFor("blinking", () -> phone.playerInt("blinkTimer") > 0);
		assertFalse("unhittable while blinking", (Boolean) Phone.get(phone.player(), "hittable"));
		// hp stays 80 while blinkTimer runs, though the enemy still overlaps.
		assertEquals(80, phone.playerInt("hp"));

		// All these fields change in one display-thread call, so no frame sees hp 0 with the enemy
		// still away from the player.
		phone.between(() -> {
			Phone.set(phone.player(), "hp", 0);
			Phone.set(phone.player(), "energy", 50);
			Phone.set(phone.player(), "blinkTimer", 0);
			Phone.set(enemy, "posX", phone.playerInt("posX"));
			Phone.set(enemy, "posY", phone.playerInt("posY"));
			return null;
		});
		phone.waitFor("dying", () -> phone.playerInt("state") == 6);
		phone.waitFor("a life spent", () -> phone.playerInt("lives") == 1);
		// After state 6 a life is spent (2 to 1), and hp and energy refill to 100 and 200 from 0
		// and 50.
		assertEquals(100, phone.playerInt("hp"));
		assertEquals(200, phone.playerInt("energy"));
		assertFalse((Boolean) Phone.get(phone.player(), "dead"));
	}

	@Test
	public void theSpawnerBringsEnemiesUntilTheBossFalls() throws Exception {
		Phone phone = Phone.continueAt(0, 3);
		// spawnDelay is pushed far out, so only the spawner adds enemies.
		phone.set("spawnDelay", 1000000);
		Vector<?> actors = (Vector<?>) phone.get("actors");
		Object spawner = actors.get(0);
		Object boss = actors.get(2);
		assertEquals(7, Phone.get(spawner, "kind"));
		assertEquals(20, Phone.get(boss, "kind"));
		// Removes the last two actors in one display-thread call. The comparison only gives the
		// Callable a value.
		phone.between(() -> actors.remove(actors.size() - 1) != actors.remove(actors.size() - 1));
		int count = actors.size();
		// With its timer set to 150, the spawner adds an enemy, which the wait below expects.
		Phone.set(spawner, "timer", 150);
		phone.waitFor("a spawned enemy", () -> actors.size() > count);
		int kind = (Integer) Phone.get(actors.lastElement(), "kind");
		assertTrue("map 0 spawns kinds 8 to 10", kind >= 8 && kind <= 10);

		phone.between(() -> {
			// Keeps only the player, spawner and boss, and puts the boss at hp 0 in state 10 from
			// frame 0.
			actors.retainAll(java.util.Arrays.asList(phone.player(), spawner, boss));
			Phone.set(boss, "hp", 0);
			Phone.set(boss, "state", 10);
			Phone.set(boss, "frame", 0);
			return null;
		});
		phone.waitFor("the boss gone", () -> !actors.contains(boss));
		assertFalse("the spawner goes with the boss", actors.contains(spawner));
		// Lets more frames run, so a second award of the boss's score would push it past 2000.
		Thread.sleep(300);
		assertEquals("the boss's score, once", 2000, phone.playerInt("score"));
	}

	/** One of map 0's enemies, made by the game's spawnEnemy at (x, y). */
	static Object enemy(Phone phone, int x, int y) throws Exception {
		// The kind-0 actor only carries x and y into spawnEnemy. The new enemy is read as the last
		// element in the same display-thread call, so no frame can append another first.
		Vector<?> actors = (Vector<?>) phone.get("actors");
		return phone.between(() -> {
			phone.call("spawnEnemy", phone.actor(0, x, y));
			return actors.lastElement();
		});
	}

	static void waitResting(Phone phone) throws Exception {
		// State 2 is excluded along with checking canAct, so a hop still in progress does not
		// count as rest.
		phone.waitFor("the player at rest", () -> (Boolean) Phone.get(phone.player(), "canAct")
				&& phone.playerInt("state") != 2);
	}
}
