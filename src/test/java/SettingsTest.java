/*
 * Checks that settings and saved progress survive a relaunch: volume and language are written to
 * the record "crashopt", and rewards are read from "crashdata" and cleared by Reset progress.
 * About and Exit are checked too. Each test moves through the main menu in counted DOWN steps and
 * reads screens and records through the Phone and Device helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest {

	private static void down(int times) {
		for (int i = 0; i < times; i++) {
			Phone.key(Phone.DOWN);
		}
	}

	@Test
	public void volumeAndLanguageAreKeptAcrossARestart() throws IOException {
		Phone.toMainMenu("DCCrash.jad");
		// Four steps down the main menu reach Settings, state 13.
		down(4);
		Phone.key(Phone.FIRE);
		Phone.waitState(13);
		// The volume slider, at 0 after the sound prompt, stops at its maximum of 5
		for (int i = 0; i < 6; i++) {
			Phone.key(Phone.RIGHT);
		}
		// Down skips the missing item to the language
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitState(16);
		// The language page is state 16, the same as on a first start.
		assertEquals("Language English Deutsch", Phone.screen());
		// DOWN, then FIRE, picks Deutsch, and the settings menu is redrawn in German at once.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitState(13);
		assertEquals("Einstellungen Lautstärke Sprache Fortschritt löschen", Phone.screen());
		Phone.soft(1);
		Phone.waitState(3);
		// The record holds 1 and then 5, matching the second language and the volume at its
		// maximum.
		DataInputStream options = new DataInputStream(new ByteArrayInputStream(Device.loadRecord("crashopt")));
		assertEquals(1, options.readInt());
		assertEquals(5, options.readInt());
		// After the relaunch the language page is skipped, and the trial page comes first, now in
		// German.
		Phone.relaunch();
		Phone.waitState(9);
		assertTrue(Phone.screen().startsWith("Testversion Dies ist die Testversion"));
	}

	@Test
	public void theRewardsListFollowsTheSavedProgressAndItsReset() throws IOException {
		Phone.toMainMenu("DCCrash.jad");
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Seventeen ints are written big-endian and saved as "crashdata" before the relaunch that
		// reads them.
		int[] progress = { 5, 5, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0 };
		for (int i = 0; i < progress.length; i++) {
			out.writeInt(progress[i]);
		}
		Phone.onEventThread(new Runnable() {
			public void run() {
				Device.saveRecord("crashdata", bytes.toByteArray());
			}
		});
		Phone.relaunch();
		Phone.pastTheTrialPage();
		down(3);
		// With this progress the list shows six items and one bonus.
		assertEquals("Rewards Items: Starter car  Your first car. Bumper  Rubber all round. Racing stripes  "
				+ "Two white lines for speed. Big wheels  Rolls over anything. Turbo  Faster off the line. "
				+ "Spoiler  Holds the road in the turns. Bonuses: 10 points! Your first points!", rewardsList());
		// One step down from Rewards is Settings, and two more steps reach Reset progress, whose
		// confirmation page the test reads without a wait.
		down(1);
		Phone.key(Phone.FIRE);
		Phone.waitState(13);
		down(2);
		Phone.key(Phone.FIRE);
		assertEquals("Reset progress Reset all progress and scores?", Phone.screen());
		// The left soft key confirms, and the right soft key leaves Settings for the main menu.
		Phone.soft(0);
		Phone.soft(1);
		Phone.waitState(3);
		// Back on Settings, one step up is Rewards again. After the reset only the two starter
		// items remain, and the bonus list shows its empty message.
		Phone.key(Phone.UP);
		assertEquals("Rewards Items: Starter car  Your first car. Bumper  Rubber all round. Bonuses: "
				+ "No rewards yet. Win levels to earn them.", rewardsList());
	}

	/** The rewards list, with the main menu on its item. */
	private static String rewardsList() {
		// Opens the list (state 4), reads it, and goes back with the right soft key, leaving the
		// menu selection where it was.
		Phone.key(Phone.FIRE);
		Phone.waitState(4);
		String screen = Phone.screen();
		Phone.soft(1);
		Phone.waitState(3);
		return screen;
	}

	@Test
	public void aboutShowsAndExitEndsTheMidlet() {
		Phone.toMainMenu("DCCrash.jad");
		// Seven steps down from the top reach About, state 5.
		down(7);
		Phone.key(Phone.FIRE);
		Phone.waitState(5);
		assertEquals("About DC Crash 1.0 (trial version) Bumper car mayhem in ten levels. (c) DC Crash", Phone.screen());
		Phone.soft(1);
		Phone.waitState(3);
		// On the main menu the right soft key asks to quit. On that prompt the right soft key
		// declines and returns to the menu, while the left one ends the MIDlet.
		Phone.soft(1);
		assertEquals("Quit DC Crash?", Phone.screen());
		Phone.soft(1);
		assertTrue(Phone.screen().startsWith("DC Crash Full version"));
		Phone.soft(1);
		Phone.soft(0);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DCCrash);
	}
}
