/*
 * Drives the main menu through Phone: a fresh emulator is taken to the menu, keys are pressed, and
 * the game's selection fields are read back by reflection. One test has an empty record store. The
 * other writes a progress record first, so the continue item can be reached.
 */
package gametest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void theFirstKeyDismissesThePromptThenUpAndDownWrapAndSkipContinue() throws Exception {
		Phone phone = Phone.start().toMenu();
		assertFalse((Boolean) phone.get("startReady"));
		// The first key only sets startReady, so this DOWN leaves selIndex at 0.
		phone.press(Phone.DOWN);
		assertTrue((Boolean) phone.get("startReady"));
		assertEquals("the first key only dismisses the prompt", 0, phone.get("selIndex"));
		phone.press(Phone.UP);
		assertEquals("continue is skipped without a progress record", 2, phone.get("selIndex"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.get("selIndex"));
		phone.press(Phone.DOWN);
		// Up from 0 gave 2, down from 2 gave 0, and down from 0 gives 7, so moving up and down
		// does not follow the item numbers.
		assertEquals(7, phone.get("selIndex"));
		phone.press(Phone.UP);
		assertEquals(0, phone.get("selIndex"));
	}

	@Test
	public void withAProgressRecordContinueResumesAtTheSavedMapAndStage() throws Exception {
		// With a progress record, the first UP only dismisses the prompt and the second lands on
		// continue, item 1, before FIRE resumes play.
		Phone phone = Phone.continueAt(2, 1);
		assertEquals(1, phone.get("selIndex"));
		assertEquals((byte) 2, phone.get("mapIndex"));
		assertEquals((byte) 1, phone.get("stage"));
		assertEquals(2, phone.playerInt("lives"));
		Music.waitStarted(phone, 3);
	}
}
