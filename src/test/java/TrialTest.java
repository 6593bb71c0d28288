/*
 * Checks both trial limits with a JAD file written for each test. One test runs a launch count
 * down to the expiry page, and the other uses a play timer that brings up the expiry page during a
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest {

	/** The shipped attributes, with a launch limit and a play timer of its own. */
	private static String jad(int launches, int seconds) throws IOException {
		File file = File.createTempFile("trial", ".jad");
		FileWriter out = new FileWriter(file);
		out.write("MIDlet-1: DC Crash, , DCCrash\nDC-10: http://localhost:8080/dccrash\n");
		out.write("DC-11: " + seconds + "\nDC-12: " + launches + "\n");
		out.close();
		return file.getPath();
	}

	@Test
	public void launchesAreCountedUntilTheExpiryPage() throws IOException {
		// With two launches allowed, the first relaunch shows one start left and the second shows
		// the expiry page, whose right soft key ends the MIDlet.
		Phone.toMainMenu(jad(2, 600));
		Phone.relaunch();
		Phone.waitState(9);
		assertTrue(Phone.screen().contains("Starts left: 1"));
		Phone.relaunch();
		Phone.waitState(9);
		String page = Phone.screen();
		assertTrue(page.contains("Your trial has ended."));
		assertEquals("Buy", Phone.softLabel(0));
		assertEquals("Exit", Phone.softLabel(1));
		Phone.soft(1);
		Phone.pause(500);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DCCrash);
	}

	@Test
	public void theTimerBringsTheExpiryPageDuringPlay() throws IOException {
		// A launch value of 0 still lets the start through. The five-second timer then moves play
		// (state 2) to the expiry page (state 9) within the wait's fifteen seconds.
		Phone.toMainMenu(jad(0, 5));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.soft(0);
		Phone.waitState(2);
		Phone.waitState(9);
		assertTrue(Phone.screen().contains("Get the full version to play without limits."));
		assertEquals("Exit", Phone.softLabel(1));
	}
}
