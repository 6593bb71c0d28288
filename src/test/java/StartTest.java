/*
 * Walks a first start from boot to the main menu: the language page (16), the trial page (9) with
 * ten starts left, and the sound prompt (11), declined with the right soft key. Two presses of
 * FIRE then pass the splash (10) and reach the main menu with Select and Exit as its soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void freshStartReachesTheMainMenu() {
		Phone.boot("DCCrash.jad");
		Phone.waitState(16);
		assertTrue(Phone.screen().startsWith("English Deutsch"));
		Phone.soft(0);
		Phone.waitState(9);
		assertTrue(Phone.screen().contains("Starts left: 10"));
		Phone.soft(0);
		Phone.waitState(11);
		assertEquals("Yes", Phone.softLabel(0));
		Phone.soft(1);
		Phone.waitState(10);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		Phone.waitState(3);
		assertEquals("DC Crash Full version Play High scores Rewards Settings Tell a friend About", Phone.screen());
		assertEquals("Select", Phone.softLabel(0));
		assertEquals("Exit", Phone.softLabel(1));
	}
}
