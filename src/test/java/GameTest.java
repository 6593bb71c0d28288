/*
 * Plays DCCrash through the Phone helper and checks its rules. The scenario tests walk the menus
 * with keys and soft keys, wait for DCCrash.state after each step, and read the screen as the
 * texts the game draws. The other tests call computeRewards, Battle and Actor directly, running
 * any call into the game on the event thread through Phone.onEventThread. From the screens
 * asserted below, state 3 is shared by the main menu, the how-to page and the reward pages; 2 is
 * play, 12 the pause menu and 17 the results recap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class GameTest {

	/**
	 * Starts a game from a new phone. One step down the main menu is Play, and its how-to page
	 * must be dismissed with the left soft key before play begins in state 2.
	 */
	private static DCCrash play() {
		DCCrash game = Phone.toMainMenu("DCCrash.jad");
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitState(3);
		assertTrue(Phone.screen().startsWith("How to play Crash the other cars into wrecks!"));
		Phone.soft(0);
		Phone.waitState(2);
		return game;
	}

	@Test
	public void aGamePlayedToItsEndGivesLevelResultsAndTheRecap() {
		DCCrash game = play();
		// Full speed ahead, firing, until the car is lost or all levels are won
		Phone.press(Phone.UP);
		long end = System.currentTimeMillis() + 300000;
		while (DCCrash.state == 2 && System.currentTimeMillis() < end) {
			Phone.key(Phone.FIRE);
			Phone.pause(300);
		}
		Phone.release(Phone.UP);
		assertTrue(game.totalScore > 0);
		// The rewards passed, one page each, then the recap
		Phone.waitState(3);
		assertTrue(Phone.screen().startsWith("New item! Racing stripes"));
		// Each left soft key turns one reward page, and the loop ends when the state leaves 3 for
		// the recap.
		while (DCCrash.state == 3) {
			Phone.soft(0);
			Phone.pause(300);
		}
		Phone.waitState(17);
		String recap = Phone.screen();
		// On new records this game's score is also the whole total, so both numbers equal
		// totalScore. The recap is passed as the assertion message so that a failure shows the
		// screen.
		assertTrue(recap, recap.startsWith("Results This game: " + game.totalScore + " Total: " + game.totalScore + " Next reward at: "));
		String levels = "";
		// The recap ends with all ten level scores in order, each as " Level n: score" built from
		// the game's scores array.
		for (int i = 0; i < 10; i++) {
			levels = levels + " Level " + (i + 1) + ": " + game.scores[i];
		}
		assertTrue(recap, recap.endsWith(levels));
		Phone.soft(0);
		Phone.waitState(3);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitState(6);
		// The table must now have a first place, which comes from the finished game.
		assertTrue(Phone.screen().startsWith("High scores 1. "));
		// The next game's recap, from its pause, shows that game
		Phone.key(Phone.FIRE);
		Phone.waitState(3);
		// One step up from High scores is Play. This time the test expects play at once, with no
		// how-to page to dismiss.
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.waitState(2);
		Phone.soft(0);
		Phone.waitState(12);
		// Three steps down the pause menu reach Results, its fourth item.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitState(17);
		// The new game has scored 0, while the total still holds the first game's score.
		assertTrue(Phone.screen().startsWith("Results This game: 0 Total: " + game.totalScore + " "));
	}

	@Test
	public void thePauseResumesRestartsShowsTheRecapTakesTheCodeAndQuits() {
		DCCrash game = play();
		Phone.soft(0);
		Phone.waitState(12);
		assertEquals("Paused Resume Restart level Volume Results", Phone.screen());
		// FIRE on the first item, Resume, goes back to play.
		Phone.key(Phone.FIRE);
		Phone.waitState(2);
		Phone.soft(0);
		Phone.waitState(12);
		Phone.key(Phone.DOWN);
		// The restart asks for confirmation first. Its left soft key confirms, and the game counts
		// one retry.
		Phone.key(Phone.FIRE);
		assertEquals("Restart this level?", Phone.screen());
		Phone.soft(0);
		Phone.waitState(2);
		assertEquals(1, game.retryCount);
		Phone.soft(0);
		Phone.waitState(12);
		// Two steps down reach Results here, against three in the first test, so the test expects
		// the pause menu to reopen on Restart level, the item last chosen.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitState(17);
		assertTrue(Phone.screen().startsWith("Results This game: 0 Total: 0 Next reward at: 1"));
		// The right soft key leaves the recap for the pause menu, where the digits are typed one
		// at a time. Phone.key passes a digit as its own key code.
		Phone.soft(1);
		Phone.waitState(12);
		String code = "2288379";
		for (int i = 0; i < code.length(); i++) {
			Phone.key(code.charAt(i));
		}
		assertEquals("Code accepted: this game is not saved or scored.", Phone.screen());
		// The left soft key clears the message. The right one then asks to quit, and the left soft
		// key confirms, ending at the main menu.
		Phone.soft(0);
		Phone.soft(1);
		assertEquals("Quit this game?", Phone.screen());
		Phone.soft(0);
		Phone.waitState(3);
	}

	@Test
	public void theRewardsOfAGameFollowTheThresholds() {
		final DCCrash game = Phone.toMainMenu("DCCrash.jad");
		final int[][] items = { { 0, 2 }, { 0, 3 }, { 0, 4 }, { 0, 5 }, { 3, 0 }, { 4, 0 } };
		// Game after game, each reward shown on its page
		for (int n = 0; n < 5; n++) {
			// Each round starts the total at 0. In both calls here the first argument is
			// totalScore plus the second: 0 + 12 = 12, and 45 + 5 = 50.
			game.totalScore = 0;
			game.computeRewards(12, 12);
			for (int i = 0; i < items.length; i++) {
				assertEquals(items[i][0], game.pendingRewards[i][0]);
				assertEquals(items[i][1], game.pendingRewards[i][1]);
			}
			// A -1 in the first column ends the pending list, right after the six expected
			// entries.
			assertEquals(-1, game.pendingRewards[items.length][0]);
			// All six pages are shown on the event thread. The next round then expects the same
			// six entries again, so five rounds check that the list neither shrinks nor shifts.
			Phone.onEventThread(new Runnable() {
				public void run() {
					for (int i = 0; i < items.length; i++) {
						game.showNextReward();
					}
				}
			});
		}
		// From 45 to 50: only the milestone
		game.totalScore = 45;
		game.computeRewards(50, 5);
		// Between a total of 45 and 50 there is a single pending entry, with 6 in its first
		// column, followed by the -1 end.
		assertEquals(6, game.pendingRewards[0][0]);
		assertEquals(-1, game.pendingRewards[1][0]);
	}

	@Test
	public void aBallStunsTheCarItHits() throws Exception {
		final Battle battle = new Battle(Phone.toMainMenu("DCCrash.jad"));
		// actors is private, so reflection reads it. The array is read before start, so the test
		// relies on start filling this same array.
		Field field = Battle.class.getDeclaredField("actors");
		field.setAccessible(true);
		final Actor[] actors = (Actor[]) field.get(battle);
		Phone.onEventThread(new Runnable() {
			public void run() {
				// The middle car of level 6 comes head on at the player, who fires
				battle.start(5, new int[10], 0);
				// 1600 of update time passes before '5' fires.
				battle.update(1600);
				battle.onKey('5', 0);
				// Up to twenty steps of 50 let the shot travel, stopping as soon as the car's
				// effectType leaves 0.
				for (int t = 0; t < 20 && actors[2].effectType == 0; t++) {
					battle.update(50);
				}
			}
		});
		// These assertions run only after onEventThread has waited for the steps, up to its
		// five-second limit.
		assertEquals(1, actors[2].type);
		assertEquals(1, actors[2].effectType);
	}

	private static Actor car() {
		// A type-1 actor at the origin, with 5000 as its fourth argument and a single 14 by 10
		// rectangle from (-7, -5) to (7, 5).
		return Actor.create(1, 0, 0, 5000, new int[][][] { { { -7, -5 }, { 7, -5 }, { 7, 5 }, { -7, 5 } } });
	}

	@Test
	public void aCrashScoresByItsPowerAndATouchScoresNothing() {
		// Only the third argument varies. 9,000,000 scores nothing, 30,000,000 scores some points,
		// and 48,000,000 scores more, but no more than 100.
		assertEquals(0, car().evaluateShot(65536, 0, 1500 * 6000, 0, 0));
		int ram = car().evaluateShot(65536, 0, 5000 * 6000, 0, 0);
		int harder = car().evaluateShot(65536, 0, 8000 * 6000, 0, 0);
		assertTrue(ram > 0 && harder > ram && harder <= 100);
	}

	@Test
	public void aWallTurnsBackACarThatDrivesIntoIt() {
		Actor into = car();
		// A strong push toward negative x, one update step, and then steerToward(0) must reverse
		// the car, leaving velX positive.
		into.applyImpulse(-20000000, 0);
		into.update(1);
		into.steerToward(0);
		assertTrue(into.velX > 0);
		Actor away = car();
		// The mirrored push toward positive x is left alone: steerToward(0) keeps velX exactly as
		// it was.
		away.applyImpulse(20000000, 0);
		away.update(1);
		int before = away.velX;
		away.steerToward(0);
		assertEquals(before, away.velX);
	}
}
