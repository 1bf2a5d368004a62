/*
 * Builds the game's SmsSender by reflection. Its messageParts hold a number and a text read from a
 * text resource, with line ends removed. send prints the message through the emulator and sets
 * isSent; with fewer than two parts it sends nothing and isSent stays false.
 */
package gametest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsTest {

	@Test
	public void sendSendsTheTextOfSmsTxtToItsNumber() throws Exception {
		Phone phone = Phone.start();
		Object sms = phone.gameClass("SmsSender").newInstance();
		sms.getClass().getMethod("send").invoke(sms);
		assertEquals(true, sms.getClass().getMethod("isSent").invoke(sms));
		assertTrue(phone.printed().contains("SMS to sms://5550100: Hello from the game\n"));
	}

	@Test
	public void theLinesLoseTheirLineEndsAndTooFewLinesSendNothing() throws Exception {
		Phone phone = Phone.start();
		Object sms = phone.gameClass("SmsSender").newInstance();
		assertArrayEquals(new String[] {"5550100", "Hello from the game"},
				(String[]) Phone.get(sms, "messageParts"));
		// A single part, the number alone, is too few to send.
		Phone.set(sms, "messageParts", new String[] {"5550100"});
		sms.getClass().getMethod("send").invoke(sms);
		assertEquals(false, sms.getClass().getMethod("isSent").invoke(sms));
		assertFalse(phone.printed().contains("SMS to"));
	}
}
