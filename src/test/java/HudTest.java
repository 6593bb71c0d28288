/*
 * Checks the high-score table. Scores submitted through the game's hud are shown highest first,
 * remain after a relaunch, and disappear after Reset progress in Settings.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HudTest {

	/** The scores screen, two items away on the main menu. */
	private static String scoresScreen(int key) {
		// Two steps reach High scores, either down from the menu's top item or up from Settings.
		// FIRE then returns to the main menu.
		Phone.key(key);
		Phone.key(key);
		Phone.key(Phone.FIRE);
		Phone.waitState(6);
		String screen = Phone.screen();
		Phone.key(Phone.FIRE);
		Phone.waitState(3);
		return screen;
	}

	@Test
	public void scoresShowInOrderSurviveARestartAndGoWithAReset() {
		final DCCrash game = Phone.toMainMenu("DCCrash.jad");
		Phone.onEventThread(new Runnable() {
			public void run() {
				// The scores are submitted out of order on the event thread, so the table must
				// sort them.
				game.hud.submitScore(0, new int[] { 200 }, null);
				game.hud.submitScore(0, new int[] { 500 }, null);
				game.hud.submitScore(0, new int[] { 100 }, null);
			}
		});
		assertEquals("High scores 1. 500 2. 200 3. 100", scoresScreen(Phone.DOWN));
		// The relaunch keeps the records and skips the language page, so the start resumes at the
		// trial page.
		Phone.relaunch();
		Phone.pastTheTrialPage();
		assertEquals("High scores 1. 500 2. 200 3. 100", scoresScreen(Phone.DOWN));
		// Settings, reset progress, yes
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitState(13);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.soft(0);
		Phone.soft(1);
		Phone.waitState(3);
		assertEquals("High scores", scoresScreen(Phone.UP));
	}
}
