package gametest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator without a window and works it as a phone's user would: keys
 * pressed and released, the game's own fields and records read back. The game's classes are those
 * of the MIDlet class loader, so they are reached by reflection.
 */
public class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7, STAR = 42, HASH = 35;

	static final byte LOGO = 50, ENDING = 51, MENU = 52, HELP = 53, ABOUT = 54, RECORDS = 55,
			PAUSE = 56, GAME = 57, LOADING = 58, QUIT = 59;

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static {
		System.setOut(tee(System.out));
		System.setErr(tee(System.err));
	}

	private static PrintStream tee(final PrintStream out) {
		return new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				synchronized (printed) {
					printed.write(b, off, len);
				}
			}
		}, true);
	}

	final MIDlet midlet;

	final Object game;

	private Phone(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		this.game = get(midlet, "screen");
	}

	static int num(int digit) {
		return 48 + digit;
	}

	/** A new emulator with an empty record store, running a new GameMIDlet. */
	static Phone start() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("MIDletThread")) {
				t.interrupt();
				t.join(1000);
			}
		}
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
				"--appclasspath", new java.io.File("target/classes").toURI().toString(), "GameMIDlet"});
		long end = System.currentTimeMillis() + 20000;
		MIDlet m;
		while ((m = MIDletBridge.getCurrentMIDlet()) == null || m == old
				|| !m.getClass().getName().equals("GameMIDlet")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("GameMIDlet did not start");
			}
			Thread.sleep(20);
		}
		synchronized (printed) {
			printed.reset();
		}
		return new Phone(m);
	}

	/** Skips the logos' wait (not the sound choice's effect) and waits for the menu. */
	Phone toMenu() throws Exception {
		set("phase", 5);
		waitScreen(MENU);
		return this;
	}

	/** From the menu, chooses New game and waits out the route map. */
	Phone newGame() throws Exception {
		press(FIRE);
		return enterGame();
	}

	/** A new emulator whose progress record holds map and stage, continued from the menu. */
	static Phone continueAt(int map, int stage) throws Exception {
		Phone phone = start();
		phone.writeRecord("map", new byte[] {(byte) map, (byte) stage});
		phone.toMenu();
		phone.press(UP);
		phone.press(UP);
		return phone.enterGame();
	}

	private Phone enterGame() throws Exception {
		press(FIRE);
		waitScreen(GAME);
		set("introTimer", 30);
		waitFor("play", () -> (Boolean) get("gameReady"));
		return this;
	}

	/**
	 * Leaves the player alone on the field: no enemies, effects or drops, no timed spawns, and
	 * no stage clear while keepOpen is true.
	 */
	@SuppressWarnings("unchecked")
	void onlyPlayer(boolean keepOpen) throws Exception {
		between(() -> {
			Vector<?> actors = (Vector<?>) get("actors");
			actors.removeAllElements();
			((Vector<Object>) actors).addElement(player());
			((Vector<?>) get("effects")).removeAllElements();
			((Vector<?>) get("drops")).removeAllElements();
			set(game, "spawnDelay", 1000000);
			set(game, "endTimer", keepOpen ? -1000000 : 0);
			return null;
		});
	}

	/** A new actor of the given kind, as the game's Actor class makes it. */
	Object actor(int kind, int x, int y) throws Exception {
		Object a = gameClass("Actor").newInstance();
		set(a, "kind", kind);
		set(a, "posX", x);
		set(a, "posY", y);
		return a;
	}

	String printed() {
		synchronized (printed) {
			return printed.toString();
		}
	}

	/** Presses a key until the game takes it or one frame has seen it, then releases it. */
	void press(int key) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(key);
		long end = System.currentTimeMillis() + 300;
		Object tick = null;
		while (System.currentTimeMillis() < end) {
			if (((Integer) get("pendingKey")) != key) {
				if (tick != null) {
					break;
				}
			} else if (tick == null) {
				tick = get("frameTick");
			} else if (!tick.equals(get("frameTick"))) {
				Thread.sleep(30);
				break;
			}
			Thread.sleep(1);
		}
		display.keyReleased(key);
		Thread.sleep(150);
	}

	void waitScreen(byte screen) throws Exception {
		waitFor("screen " + screen, () -> ((Byte) get("screen")) == screen);
	}

	void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited in vain for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Runs on the display's event thread, between two paints, and returns its result. */
	@SuppressWarnings("unchecked")
	<T> T between(Callable<T> work) throws Exception {
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getDisplay().callSerially(() -> {
			try {
				result[0] = work.call();
			} catch (Throwable e) {
				result[1] = e;
			}
			done.countDown();
		});
		if (!done.await(5, TimeUnit.SECONDS)) {
			throw new AssertionError("the display ran nothing");
		}
		if (result[1] != null) {
			throw new AssertionError(result[1]);
		}
		return (T) result[0];
	}

	Object get(String field) throws Exception {
		return get(game, field);
	}

	void set(String field, Object value) throws Exception {
		between(() -> {
			set(game, field, value);
			return null;
		});
	}

	Object player() throws Exception {
		return get("player");
	}

	int playerInt(String field) throws Exception {
		return (Integer) get(player(), field);
	}

	static Object get(Object target, String field) throws Exception {
		return field(target.getClass(), field).get(target);
	}

	static void set(Object target, String field, Object value) throws Exception {
		field(target.getClass(), field).set(target, value);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls a method of the game screen, private ones too. */
	Object call(String name, Object... args) throws Exception {
		for (Method m : game.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(game, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	Object staticField(String className, String field) throws Exception {
		return field(gameClass(className), field).get(null);
	}

	/** A class of the game, as the MIDlet class loader has it. */
	Class<?> gameClass(String name) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	/** Record 1 of a record store, read through the game's own RecordStorage. */
	byte[] record(String store) throws Exception {
		return (byte[]) gameClass("RecordStorage").getMethod("read", String.class).invoke(null, store);
	}

	void writeRecord(String store, byte[] data) throws Exception {
		gameClass("RecordStorage").getMethod("write", String.class, byte[].class).invoke(null, store, data);
	}
}
