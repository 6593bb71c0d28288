/*
 * Sends the tell-a-friend SMS through the phone's message connection, which appends each sent line
 * to the outbox file named by the property "sms.outbox". Before each test, the prompt of the sixth
 * main-menu item is confirmed, leaving the number form on screen. send then fills the form's first
 * field and presses the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SmsTest {

	private File outbox;

	@Before
	public void toTheForm() throws IOException {
		// The temp file is deleted at once, so its existence later shows that a message was sent.
		// The property points the connection at this file.
		outbox = File.createTempFile("outbox", ".txt");
		outbox.delete();
		System.setProperty("sms.outbox", outbox.getPath());
		Phone.toMainMenu("DCCrash.jad");
		for (int i = 0; i < 5; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
		Phone.waitState(7);
		assertTrue(Phone.screen().contains("Tell a friend about DC Crash by SMS?"));
		Phone.soft(0);
	}

	private static void send(String number) {
		Form form = (Form) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		((TextField) form.get(0)).setString(number);
		Phone.soft(1);
	}

	@Test
	public void aMessageArrivesAtTheNumber() throws IOException {
		send("5551234");
		assertTrue(Phone.screen().contains("Message sent."));
		byte[] data = new byte[(int) outbox.length()];
		FileInputStream in = new FileInputStream(outbox);
		in.read(data);
		in.close();
		// The outbox line is "SMS to", the number, a colon and the text, ending in a newline.
		assertEquals("SMS to 5551234: I am playing DC Crash, the bumper car game. Try it!\n", new String(data, "UTF-8"));
		Phone.soft(0);
		Phone.waitState(3);
	}

	@Test
	public void anEmptyNumberAsksAgainAndBackSendsNothing() {
		send("");
		assertTrue(Phone.screen().contains("Please enter a phone number."));
		// The first left soft key returns from the prompt to the form, and the second leaves the
		// form for the main menu.
		Phone.soft(0);
		assertTrue(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Form);
		Phone.soft(0);
		Phone.waitState(3);
		// The outbox was never created, so nothing was sent.
		assertFalse(outbox.exists());
	}
}
