/*
 * Runs the game's front end as a state machine keyed by the static int state. tick advances
 * whatever screen is active, onKey and onCommand send input to it, and paint draws it, each
 * branching on state. Screen changes go through beginTransition, which parks state at 18 and
 * stores the target in pendingState; the next tick calls enterState, which builds and shows the
 * target's menus. Menus return two-int events from update, and the on...Event handlers turn those
 * events into further transitions. Per-level scores, unlock slots and options live in fields, are
 * compared with the Tables thresholds to queue rewards when a game ends, and are written as int
 * records through Device.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns every front-end screen object and the progress fields. Only one screen group is live at a
 * time, chosen by state.
 */
public class DCCrash extends App {
    /**
     * Set once the whole unlockCode has been typed on state 12. While it is set, saveScores writes
     * nothing and the end-of-game scores are not submitted to hud.
     */
    public boolean unlocked = false;
    /**
     * Position in unlockCode of the next expected digit. It returns to 0 on any wrong press, after
     * a full match, and on each entry to state 12.
     */
    public int keyIndex = 0;
    // Digit sequence typed on the in-game menu that sets unlocked
    public static final int[] unlockCode = {2, 2, 8, 8, 3, 7, 9};

    /**
     * State 18 means a transition is waiting for the next tick. The other values used here are -1
     * (before start), 0 and 1 (loading steps), 2 (game), 3 (main menus), 4 and 5 (currentMenu
     * screens), 6 (hud), 7 (SMS screen), 9 (alerter), 10 (splash), 11 (sound question), 12
     * (screens shown when the game requests a pause), 13 (subScreens), 16 (profile list) and 17
     * (recap). enterState maps 15 to 2.
     */
    public static int state = -1;
    /**
     * Target that tick passes to enterState when state is 18. playFeedback also reads it to pick
     * the sound for the coming state.
     */
    public static int pendingState;
    /**
     * State in force before the last beginTransition. enterState uses it to free loading data
     * after state 1 and to choose how the recap is built. It starts as the class's initial state
     * value, -1.
     */
    private int savedState = DCCrash.state;
    /**
     * Five main menus, built by buildMenu(0..4) and indexed by menuIndex. releaseMenus sets this
     * to null when a game starts, and entering state 3 rebuilds it.
     */
    private Menu[] menus;
    /**
     * Stays -1 until the first entry into state 3, which sets it to 0.
     */
    private int menuIndex = -1;
    /**
     * Menu for states 4 and 5, built fresh on each entry. The back command sets it to null.
     */
    private Menu currentMenu;
    /**
     * The four state-12 screens, indexed by activeScreen. buildScreens rebuilds them only while
     * screensStale is set.
     */
    private Menu[] screens;
    /**
     * The two state-13 screens, indexed by subIndex. buildSubMenus rebuilds them only while
     * subMenusStale is set.
     */
    private Menu[] subScreens;
    private int subIndex = 0;
    /**
     * Each flag is set when the volume slider changes on the other screen group. The next build
     * then recreates that group with a slider at the current volume.
     */
    public boolean subMenusStale = true;
    public boolean screensStale = true;
    private Menu listMenu;
    /**
     * Second column of Device.getProfiles(), parallel to listMenu's items. While a profile is
     * being picked, the highlighted entry's value becomes softkey 0's label.
     */
    private String[] listValues;
    private Menu recapMenu;
    private int optionIndex = 0;
    /**
     * Level passed to game.start. It comes from menu 2's selected index, or is 0 for the tutorial
     * route.
     */
    private int pendingLevel = -1;
    /**
     * Per-level scores, ten entries. At the end of a game this field is pointed at
     * game.levelScores.
     */
    public int[] scores = new int[10];
    public int totalScore;
    public boolean recapStale = true;
    /**
     * One entry per slot threshold. computeRewards writes into it, through Tables.itemSlots, the
     * index of the item most recently unlocked for that slot.
     */
    public int[] unlockedIndices = new int[Tables.slotThresholds.length];
    /**
     * Queue of [kind, index] rows, with the head in row 0. A kind of -1 ends the queue. Kind 0 is
     * an item, 1 a bonus, 3 and 4 mark crossing totals 10 and 2, and 6 a gain that reaches 50 or
     * more.
     */
    public int[][] pendingRewards = new int[30][2];
    /**
     * Becomes 1 once the tutorial route on menu 1 is taken. After that, selecting the value-1 item
     * starts level 0 directly.
     */
    public int tutorialSeen = 0;
    public int extraCount = 0;
    /**
     * Counts the steps of state 0 and state 1, from 0 to 5. enterState resets it to 0, and paint
     * turns it into the loading-bar percentage.
     */
    private int loadStep = -1;
    private int screenHeight;
    private int screenWidth;
    private Battle game;
    /**
     * Set at the end of each handled tick and cleared by paint. paint draws nothing while both
     * this and progressActive are false.
     */
    public boolean repaintNeeded = false;
    private boolean multiProfile = false;
    /**
     * True while the profile must be chosen before startup continues. The profile list is then
     * mandatory and registers its own commands.
     */
    private boolean pickingProfile = false;
    private boolean autoAdvance = true;
    /**
     * -1 until a profile is chosen or loaded. It is saved first in the options record.
     */
    private int profileId = -1;
    /**
     * Mirrors whether the last value passed to setVolume was positive. playFeedback stays silent
     * while this is false.
     */
    public boolean hasAudio = false;
    private int volume = 3;
    public boolean optionFlag = false;
    private TrialScreen alerter;
    /**
     * True when the trial screen reports purchase info. It selects the about text and skips
     * writing scores.
     */
    private boolean premium = false;
    public Hud hud;
    private boolean hasCredit = false;
    private boolean hasSms = false;
    /**
     * Milliseconds spent in state 10. Below 4000 the image shows, after that the message text, and
     * above 8000 the splash ends.
     */
    private int splashTimer = 0;
    private String[] messageLines;
    public static TextStyle smallFont;
    public static TextStyle highlightFont;
    public static TextStyle bodyFont;
    private Image[] images;
    /**
     * frameTicks collects the ms of short ticks until at least 5 have built up. elapsed counts
     * processed ticks and is halved, together with sumTicks, when it reaches 40.
     */
    public int frameTicks = 0;
    public int sumTicks = 0;
    public int elapsed = 0;
    /**
     * Read by playFeedback to choose between two game tracks, one below three and one from three
     * upward. enterState(2) resets it.
     */
    public int retryCount = 0;
    private int activeScreen = 0;
    private String[] soundQuestionLines;
    /**
     * While set, paint draws only the progress bar and onKey drops input. showProgress sets it,
     * and the end of tick clears it.
     */
    public static boolean progressActive = false;
    public static int progressValue = 0;

    public final Menu createMenu() {
        return new Menu();
    }

    /**
     * Sends the key to whatever owns input in the current state. In state 18 no branch matches, so
     * keys pressed mid-transition are dropped.
     */
    public final void onKey(int key, int type) {
        if (progressActive)
            return;

        // keyCode is used only by the sound question. For type 3 it is forced to 0, so there only
        // key itself can match.
        int keyCode = (type == 3) ? 0 : Device.getKeyCode(key);
        if (state == 3) {
            menus[menuIndex].onKey(key, type);
            return;
        }
        if (state == 4 || state == 5) {
            if (currentMenu != null)
                currentMenu.onKey(key, type);
            return;
        }
        if (state == 2) {
            game.onKey(key, type);
            return;
        }
        if (state == 13) {
            if (subScreens != null)
                subScreens[subIndex].onKey(key, type);
            return;
        }
        // Each press of type 0 either advances keyIndex when its digit equals the next code digit,
        // or resets it. For example, 2, 2, 8 leaves keyIndex at 3, and a 5 next drops it to 0. The
        // seventh correct digit sets unlocked and opens screen 2.
        if (state == 12) {
            int mapped;
            if ((mapped = Device.getKeyDigit(key)) == unlockCode[keyIndex] && type == 0) {
                keyIndex++;
                if (keyIndex == unlockCode.length) {
                    unlocked = true;
                    keyIndex = 0;
                    activeScreen = 2;
                    screens[activeScreen].show();
                }
            } else if (type == 0) {
                keyIndex = 0;
            }
            // The key still reaches the active screen, including digits that were counted toward
            // the code.
            screens[activeScreen].onKey(key, type);
            return;
        }
        if (state == 17) {
            recapMenu.onKey(key, type);
            return;
        }
        if (state == 16) {
            listMenu.onKey(key, type);
            // Keeps softkey 0's label in step with the highlighted profile while choosing is
            // mandatory.
            if (pickingProfile)
                Device.setCommandLabel(0, listValues[listMenu.selectedIndex]);
            return;
        }
        if (state == 9) {
            alerter.onKey(key, type);
            return;
        }
        // Command 2 or the 5 key answers yes and command 7 answers no; both go on to the splash.
        // setVolume with true keeps a saved non-zero volume. For example, a stored 4 stays 4 on
        // yes, while no forces 0.
        if (state == 11) {
            if ((type == 3 && key == 2) || (type == 0 && keyCode == Canvas.KEY_NUM5)) {
                setVolume(3, true);
                playFeedback();
                beginTransition(10);
                return;
            }
            if (type == 3 && key == 7) {
                setVolume(0, true);
                beginTransition(10);
                return;
            }
            return;
        }
        // The first press jumps to the text phase at 4000. A second press sets 7999, so the next
        // processed tick adds at least 5 ms and passes 8000.
        if (state == 10) {
            if (type != 0)
                return;
            if (splashTimer < 4000)
                splashTimer = 4000;
            else
                splashTimer = 7999;
            return;
        }
        if (state == 6) {
            hud.onKey(key, type);
            return;
        }
        if (hasSms && state == 7) {
            SmsScreen.onKey(key, type);
            return;
        }
    }

    public final void onCommand(int command) {
        // Switches at once: enterState sets state to 0 and resets loadStep, replacing the 18 that
        // beginTransition left.
        if (command == 2) {
            beginTransition(0);
            enterState(0);
        }
        if (command == 0 || command == 1) {
            // In the game, this sets state to 18, so the checks below see 18 rather than 2 and
            // savedState is 2.
            if (state == 2)
                beginTransition(12);
            if (command == 1 && state != 2 && state != 11 && savedState != 8)
                playFeedback();
            if (state == 5 || state == 4)
                currentMenu.handleCommand();
            else if (state == 3)
                menus[menuIndex].handleCommand();
            else if (state == 17)
                recapMenu.handleCommand();
            else if (state == 6) {
                // The hud receives the command as two synthetic type-1 key events, 8 then 2.
                hud.onKey(Canvas.KEY_NUM8, 1);
                hud.onKey(Canvas.KEY_NUM2, 1);
            }
        }
        if (command == 5)
            beginTransition(9);
    }

    public final String[][] getSoftkeys() {
        return new String[][]{{Device.getText(58)}};
    }

    public final String intToString(int value) {
        return value + "";
    }

    /**
     * Handles a pending transition before anything else and returns. That tick's ms are not added
     * to frameTicks.
     */
    public final void tick(int ms) {
        if (state == 18) {
            enterState(pendingState);
            repaintNeeded = true;
            progressActive = false;
            return;
        }

        frameTicks += ms;
        // Short ticks only accumulate. The time step used below is the accumulated total, capped
        // at 100 ms.
        if (frameTicks < 5)
            return;

        elapsed++;
        if (elapsed == 40) {
            elapsed /= 2;
            sumTicks /= 2;
        }
        int min = Math.min(100, frameTicks);
        frameTicks = 0;
        if (state == -1) {
            repaintNeeded = true;
            progressActive = false;
            return;
        }

        if (state == 2) {
            // While the game is in its state 3, a step over 50 ms is split. For example, 90 gives
            // update(50) then update(40), and 52 gives 50 then the 5 ms floor.
            if (game.state == 3 && min > 50) {
                game.update(50);
                if (game.state == 3)
                    game.update(Math.max(min - 50, 5));
            } else
                game.update(min);

            if (game.pauseRequested) {
                game.pauseRequested = false;
                beginTransition(12);
            } else if (game.state == 6) {
                Device.stopSound();
                showProgress(10);
                if (!unlocked && game.resultPending) {
                    // The first submission is 150 plus score/80, capped at 400. A score of 8000
                    // gives 250, and 20000 hits the cap.
                    hud.submitScore(-1, new int[]{Math.min(400, 150 + game.score / 80)}, null);
                    hud.submitScore(0, new int[]{game.score}, null);
                    game.resultPending = false;
                }
                int total = 0;
                for (int i = 0; i < 10; i++) {
                    total += game.levelScores[i];
                }
                showProgress(20);

                int delta = total - totalScore;
                computeRewards(total, delta);
                // Assigns the array reference, so scores and the game's levelScores are the same
                // array from here on.
                scores = game.levelScores;
                totalScore = total;
                showProgress(30);

                saveScores();
                showProgress(40);

                showProgress(50);
                recapStale = true;
                // Called with state still 2, so the recap takes delta as its gained figure and
                // reads scores rather than the live game.
                buildRecapMenu(state, delta);
                game.release();
                game = null;
                showProgress(60);

                // With rewards queued, enterState(3) runs right away, so state is 3 within this
                // tick. It rebuilds the menus that releaseMenus dropped, and menu 3 shows the
                // first reward.
                if (pendingRewards[0][0] != -1) {
                    menuIndex = 3;
                    beginTransition(3);
                    enterState(3);
                    showNextReward();
                } else {
                    beginTransition(17);
                }
                showProgress(100);

                // show is called again after the progress repaints, so the new screen replaces the
                // bar.
                if (state == 3)
                    menus[menuIndex].show();
                else if (state == 17)
                    recapMenu.show();
            }
            repaintNeeded = true;
            progressActive = false;
            return;
        }
        if (state == 12) {
            int[] event;
            if ((event = screens[activeScreen].update(min)) != null)
                onScreenEvent(event);
            repaintNeeded = true;
            progressActive = false;
            return;
        }
        // No return follows this branch; it reaches the shared repaint lines at the end of tick.
        if (state == 13) {
            int[] event;
            if ((event = subScreens[subIndex].update(min)) != null)
                onSubScreenEvent(event);
        } else if (state == 0) {
            onLoadStep();
            repaintNeeded = true;
            progressActive = false;
            return;
        } else if (state == 17) {
            int[] event;
            // Only command events (kind 0) matter here. Command 5 returns to the pause screens and
            // command 1 to main menu 0.
            if ((event = recapMenu.update(min)) != null && event[0] == 0) {
                if (event[1] == 5)
                    beginTransition(12);
                else if (event[1] == 1) {
                    beginTransition(3);
                    playFeedback();
                    menuIndex = 0;
                }
            }
            repaintNeeded = true;
            progressActive = false;
            return;
        } else if (state == 1) {
            // Builds one main menu per tick for steps 0 to 4, so the loading bar can advance
            // between them. At step 5 it requests state 3.
            if (loadStep < 5) {
                buildMenu(loadStep);
                loadStep++;
            } else if (loadStep == 5) {
                beginTransition(3);
                if (autoAdvance)
                    playFeedback();
            }
            repaintNeeded = true;
            progressActive = false;
            return;
        } else if (state == 3) {
            int[] event;
            if ((event = menus[menuIndex].update(min)) != null)
                onMenuEvent(event);
        } else if (state == 4) {
            int[] event;
            if ((event = currentMenu.update(min)) != null)
                onRewardsEvent(event);
        } else if (state == 5) {
            int[] event;
            if (((event = currentMenu.update(min)) != null) && event[0] == 0 && event[1] == 5) {
                currentMenu = null;
                beginTransition(3);
            }
        } else if (state == 16) {
            int[] event;
            if ((event = listMenu.update(min)) != null)
                onListEvent(event);
        } else if (state == 9) {
            int result;
            // Uses the raw ms rather than the capped step. Before the menus exist, a finished
            // alerter leads on to the sound question instead of menu 3.
            if ((result = alerter.update(ms)) != 0) {
                if (menus == null)
                    beginTransition(11);
                else
                    beginTransition(3);
            }
        } else if (state == 10) {
            // The step is at least 5 ms here, so 7999 always passes 8000 on the next tick.
            splashTimer += min;
            if (splashTimer > 8000) {
                Device.repaint();
                beginTransition(1);
            }
        } else if (state == 6) {
            if (hud.update(min) == 1) {
                beginTransition(3);
                playFeedback();
            }
        } else if (hasSms && state == 7) {
            if (SmsScreen.update(min) != 0) {
                beginTransition(3);
                playFeedback();
            }
        }

        repaintNeeded = true;
        progressActive = false;
    }

    /**
     * Performs one startup step per tick of state 0 and advances loadStep after each. At 5 or more
     * it picks the next state instead.
     */
    public final void onLoadStep() {
        if (loadStep >= 0 && loadStep < 5) {
            if (loadStep == 0) {
                screenWidth = Device.getWidth();
                screenHeight = Device.getHeight();
                // multiProfile has to be set before loadOptions, which reads it to decide whether
                // to apply or ask for the saved profile.
                multiProfile = Device.getProfiles().length > 1;
                if (!loadOptions()) {
                    // With no options record, profileId is still -1. One profile means profile 0;
                    // several mean either the device's current profile, when property 7 exists, or
                    // a mandatory pick.
                    if (profileId == -1) {
                        if (multiProfile) {
                            if (Device.getProperty(7) != null)
                                profileId = Device.getCurrentProfile();
                            else
                                pickingProfile = true;
                        } else
                            profileId = 0;
                    }
                    saveOptions();
                }
                loadFonts();
            } else if (loadStep == 1) {
                alerter = Device.getTrialScreen();
                premium = alerter.getPurchaseInfo() != null;
                // An IOException while reading the sprite index is ignored, and loading continues.
                try { Sprites.loadIndex(); } catch (IOException e) {}
                short[][] shapes = Sprites.loadShapes(new int[]{65557, 65555});
                short[][] shapes2 = Sprites.loadShapes(new int[]{65553, 65551});
                Menu.setSprites(new Sprites(shapes, true), new Sprites(shapes2, true));
            } else if (loadStep == 2) {
                hud = Device.getHud();
                hasCredit = Device.getProperty(3) != null;
            } else if (loadStep == 3) {
                hasSms = Device.getProperty(6) != null;
                images = new Image[3];
                int[] ids = {-1, 65545, -1};
                // Only slot 1 has an id, and since 1 is below 2 it loads through Sprites. Slots 0
                // and 2 stay null, so paintProgress skips images[2].
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] != -1 && i < 2)
                        images[i] = Sprites.loadImage(ids[i], 0, 1);
                    else if (ids[i] != -1)
                        images[i] = Device.loadImage(ids[i]);
                }
            } else if (loadStep == 4) {
                // With no usable score record, resetScores zeroes the fields and writes a fresh
                // record.
                if (!loadScores())
                    resetScores();
            }
            loadStep++;
            return;
        }
        if (loadStep >= 5) {
            // A mandatory profile pick comes first. registerResources runs later, once a profile
            // is chosen in onListEvent.
            if (pickingProfile)
                beginTransition(16);
            else {
                registerResources();
                // Premium builds show the alerter first, provided prepare(2) returns true.
                if (premium && alerter.prepare(2))
                    beginTransition(9);
                else
                    beginTransition(11);
            }
            return;
        }
    }

    /**
     * event[0] of 1 means an item was chosen and event[1] is its value. Otherwise event[1] is a
     * command id. A value not handled below is taken as the index of the menu to open.
     */
    public final void onMenuEvent(int[] event) {
        int prev = menuIndex;
        if (event[0] == 1) {
            if (event[1] == 101) {
                if (prev == 2) {
                    pendingLevel = menus[2].selectedIndex;
                    beginTransition(2);
                }
            } else if (event[1] == 1 && tutorialSeen == 1) {
                menuIndex = 2;
                pendingLevel = 0;
                beginTransition(2);
                menuIndex = prev;
            } else if (event[1] == 104) {
                beginTransition(4);
            } else if (event[1] == 105) {
                beginTransition(5);
            } else if (event[1] == 110) {
                alerter.prepare(4);
                beginTransition(9);
            } else if (event[1] == 111) {
                beginTransition(6);
            } else if (hasSms && event[1] == 112) {
                showProgress(50);
                SmsScreen.update(10);
                beginTransition(7);
            } else if (event[1] == 114) {
                beginTransition(13);
            } else
                menuIndex = event[1];
        } else if (event[1] == 1) {
            // On menu 1 this command marks the tutorial seen and starts level 0. On menu 3 it
            // shows the next queued reward, or moves to the recap once the queue is empty.
            if (prev == 1) {
                tutorialSeen = 1;
                menuIndex = 2;
                pendingLevel = 0;
                beginTransition(2);
                menuIndex = prev;
            } else if (prev == 3) {
                if (pendingRewards[0][0] != -1) {
                    menuIndex = 3;
                    showNextReward();
                } else {
                    beginTransition(17);
                }
            }
        } else if (event[1] == 104) {
            beginTransition(17);
        } else if (event[1] == 5)
            menuIndex = menus[prev].backTarget;
        else if (event[1] == 13)
            menuIndex = 0;
        else if (event[1] == 6) {
            menuIndex = 4;
        } else if (event[1] == 2) {
            if (prev == 4) {
                exitRequested = true;
            }
        } else if (event[1] == 7) {
            if (prev == 4)
                menuIndex = 0;
        }
        // Only a change of menuIndex triggers show on the new menu.
        if (prev != menuIndex)
            menus[menuIndex].show();
    }

    /**
     * Value 109 means a profile row was chosen. During startup it completes the skipped steps and
     * continues to the alerter or sound question. From settings it rebuilds the menus and returns
     * to state 13.
     */
    public final void onListEvent(int[] event) {
        if (event[0] == 1) {
            if (event[1] == 109) {
                profileId = listMenu.selectedIndex;
                Device.setProfile(profileId);
                if (pickingProfile) {
                    showProgress(20);
                    // Command registration happens here, since onLoadStep skipped it while
                    // pickingProfile was true.
                    registerResources();
                    showProgress(50);
                    saveOptions();
                    showProgress(90);
                    if (premium && alerter.prepare(2))
                        beginTransition(9);
                    else
                        beginTransition(11);
                    pickingProfile = false;
                } else {
                    // After Device.setProfile, the five menus are rebuilt and all three stale
                    // flags are set, so every screen group fetches its texts again.
                    registerResources();
                    for (int i = 0; i < 5; i++) {
                        showProgress(i * 100 / 6);
                        buildMenu(i);
                    }
                    screensStale = true;
                    recapStale = true;
                    subMenusStale = true;
                    buildSubMenus();
                    beginTransition(13);
                    menus[0].select(menus[0].findSelectable(-1));
                    Device.getText(180);
                }
                listMenu = null;
            }
        } else if (event[1] == 5) {
            beginTransition(13);
            listMenu = null;
        }
    }

    /**
     * Item events are ignored; only command 5 leaves, returning to the main menus.
     */
    public final void onRewardsEvent(int[] event) {
        if (event[0] == 1)
            return;
        if (event[1] == 5) {
            currentMenu = null;
            beginTransition(3);
        }
    }

    /**
     * Handles the state-12 screens. Screen 0 offers resume (106), restart (107), a volume slider
     * (118) and the recap (119). Screen 1 asks before quitting, and screen 3 asks before
     * restarting.
     */
    public final void onScreenEvent(int[] event) {
        if (event[0] == 1) {
            if (event[1] == 106) {
                beginTransition(15);
                return;
            }
            if (event[1] == 107) {
                activeScreen = 3;
                screens[activeScreen].show();
                return;
            }
            if (event[1] == 119) {
                showProgress(50);
                beginTransition(17);
                return;
            }
            if (event[1] == 118) {
                // Item 2 of screen 0 is the slider. Marking the sub-screens stale makes their own
                // slider show the new volume.
                setVolume(screens[0].getValue(2), false);
                subMenusStale = true;
                playFeedback();
                return;
            }
            return;
        }
        if (event[1] == 13) {
            activeScreen = 1;
            screens[activeScreen].show();
            return;
        }
        if (event[1] == 1 && activeScreen == 2) {
            activeScreen = 0;
            screens[activeScreen].show();
            return;
        }
        if (activeScreen == 1) {
            // Quitting drops the game and goes to menu 0; enterState(3) rebuilds the menus.
            if (event[1] == 2) {
                game.release();
                game = null;
                menuIndex = 0;
                beginTransition(3);
                playFeedback();
                return;
            }
            if (event[1] == 7) {
                activeScreen = 0;
                screens[activeScreen].show();
                return;
            }
            return;
        }
        if (activeScreen == 3) {
            if (event[1] == 2) {
                // restart runs before the transition to 15, which resumes play in state 2.
                game.restart();
                beginTransition(15);
                return;
            }
            if (event[1] == 7) {
                activeScreen = 0;
                screens[activeScreen].show();
            }
        }
    }

    /**
     * Handles the state-13 screens: 115 opens the reset confirmation, 116 the profile list and 118
     * the volume slider. Command 5 saves the options and leaves for menu 3.
     */
    public final void onSubScreenEvent(int[] event) {
        if (event[0] == 1) {
            if (event[1] == 115) {
                subIndex = 1;
                subScreens[subIndex].show();
                return;
            }
            if (event[1] == 116) {
                beginTransition(16);
                return;
            }
            if (event[1] == 118) {
                setVolume(subScreens[0].getValue(0), false);
                screensStale = true;
                playFeedback();
                return;
            }
        } else {
            if (event[1] == 5) {
                showProgress(50);
                saveOptions();
                showProgress(100);
                beginTransition(3);
                playFeedback();
            }
            // Confirming the reset clears scores and the hud, rebuilds the level menu and marks
            // the recap stale before returning to screen 0.
            if (event[1] == 2 && subIndex == 1) {
                showProgress(10);
                resetScores();
                showProgress(50);
                hud.reset();
                buildMenu(2);
                subIndex = 0;
                recapStale = true;

                showProgress(90);
                subScreens[subIndex].show();
            }
            if (event[1] == 7 && subIndex == 1) {
                subIndex = 0;
                subScreens[subIndex].show();
                return;
            }
        }
    }

    /**
     * Stops any sound, then picks feedback for the state being entered, reading pendingState while
     * the state is still 18. Menus 3, 4 and 5 share one track, states 12 and 13 share music, and
     * the game's track depends on retryCount.
     */
    public final void playFeedback() {
        Device.stopSound();
        if (!hasAudio)
            return;
        int current;
        if ((current = state) == 18)
            current = pendingState;
        if (current == 11) {
            Device.playSound(65538, 1);
            return;
        }
        if (current != 3 && current != 5 && current != 4) {
            if (current == 13 || current == 12) {
                Device.playMusic(65540, 1);
                return;
            }
            if (current == 2 && game.state != 1) {
                if (retryCount < 3)
                    Device.playSound(65539, -1);
                else
                    Device.playSound(65541, -1);
            }
        } else {
            Device.playSound(65537, -1);
        }
    }

    /**
     * Builds main menu index from the tables below, so rows for one index have to stay aligned
     * across configs, ids, items and defaults. configs[1] is the item count, and each item takes
     * four ints in items.
     */
    public final void buildMenu(int index) {
        if (menus == null)
            menus = new Menu[5];
        int[][] configs = {{0, 9, 0, -1}, {1, 1, 0, 0}, {0, 0, 0, 0}, {1, 2, 0, 0}, {1, 1, 1, 0}};
        int[][] ids = {{2, -1, 1}, {49, -1, 1}, {50, -1, 1}, {59, -1, 1}, {-1, -1, 1}};
        // Per item: a flag where -99999 hides the item, a text id, an unused int, and the value
        // the item reports. For example, menu 0's second item reports 1, the tutorial route. Rows
        // shorter than 4 times the count simply leave the later items unset.
        int[][] items = {
            {premium ? 0 : -99999, 26, 13, 110, 0, 3, 9, 1, 0, hasCredit ? 188 : 215, 6, 111, 0, 52, 3, 104, 0, 4, 12, 114, -99999, 8, 2, 113, hasSms ? 0 : -99999, 10, 14, 112, 0, 51, 0, 105, -99999, 26, 13, 110},
            {1, 81, -1, 2},
            new int[0],
            {-99999, 59, -1, 2},
            {1, 7, -1, -1},
        };
        // Each pair gives the commands for slot 0 and slot 1. For example, menu 4 gets 2 (exit)
        // and 7 (back to menu 0).
        int[][] defaults = {{0, 6}, {1, 13}, {0, 13}, {1, 102}, {2, 7}};
        menus[index] = new Menu();
        menus[index].init(configs[index][0], configs[index][1], configs[index][2], configs[index][3]);
        if (ids[index][0] != -1) {
            menus[index].setTitle(Device.getText(ids[index][0]), null);
        }
        for (int i = 0; i < configs[index][1]; i++) {
            if (items[index].length > i * 4 && items[index][4 * i + 0] != -99999) {
                String text = Device.getText(items[index][4 * i + 1]);
                if (index == 2)
                    text = (i + 1) + ") " + text;
                int id = items[index][4 * i + 0];
                menus[index].setItem(i, id, text, null, items[index][4 * i + 3]);
            }
        }
        menus[index].setCommand(defaults[index][0], 0);
        menus[index].setCommand(defaults[index][1], 1);
        // Menus whose first config value is 1 take four fifths of the screen; on a 240-pixel-wide
        // screen that is 192. The others fill the screen.
        if (configs[index][0] == 1)
            menus[index].setSize(4 * screenWidth / 5, 4 * screenHeight / 5);
        else
            menus[index].setSize(screenWidth, screenHeight);
    }

    /**
     * Builds the settings screen and its reset confirmation. Nothing happens unless subMenusStale
     * is set.
     */
    public final void buildSubMenus() {
        if (!subMenusStale)
            return;
        subScreens = new Menu[2];
        subScreens[0] = new Menu();
        subScreens[0].init(0, 4, 0, -1);
        subScreens[0].setTitle(Device.getText(4), Device.loadImage(-1));
        subScreens[0].setSlider(0, Device.getText(16), null, volume, 5, 118);
        subScreens[0].setSpriteItem(2, 0, Device.getText(5), null, 116);
        subScreens[0].setSpriteItem(3, 0, Device.getText(68), null, 115);
        subScreens[0].setCommand(0, 0);
        subScreens[0].setCommand(5, 1);
        subScreens[0].setSize(screenWidth, screenHeight);
        subScreens[1] = new Menu();
        subScreens[1].init(1, 1, 1, -1);
        subScreens[1].setTitle(Device.getText(68), null);
        subScreens[1].setItem(0, 1, Device.getText(173), null, -1);
        subScreens[1].setCommand(2, 0);
        subScreens[1].setCommand(7, 1);
        subScreens[1].setSize(4 * screenWidth / 5, 4 * screenHeight / 5);
        subMenusStale = false;
    }

    /**
     * Builds the single rewards page. optionIndex is only ever 0 here, matching the one-row
     * tables.
     */
    public final void buildRewardsMenu() {
        showProgress(10);
        int option = optionIndex;
        int[][] configs = {{1, 1, 0, -1}};
        int[][] ids = {{52, -1, 1}};
        int[][] items = {{1, 149, -1, -1}};
        int[][] defaults = {{101, 5}};
        showProgress(40);
        currentMenu = new Menu();
        currentMenu.init(configs[option][0], configs[option][1], configs[option][2], configs[option][3]);
        currentMenu.setTitle(Device.getText(ids[option][0]), Device.loadImage(ids[option][1]));
        for (int i = 0; i < configs[option][1]; i++) {
            String template = Device.getText(items[option][4 * i + 1]);
            String lines = "";
            // Lists each item and bonus whose threshold the current total has reached, plus the
            // fixed 10 and 2 milestones. Each entry ends with the two-character sequence
            // backslash-n, not a newline character.
            for (int j = 0; j < 10; j++) {
                if (Tables.itemThresholds[j] <= totalScore)
                    lines = lines + Device.getText(Tables.itemNames[j]) + "  " + Device.getText(Tables.itemDescriptions[j]) + "\\n\\n";
            }
            String rewards = "";
            for (int j = 0; j < Tables.bonusThresholds.length; j++) {
                if (Tables.bonusThresholds[j] <= totalScore)
                    rewards = rewards + Device.getText(Tables.bonusTexts[j]) + "\\n\\n";
            }
            if (10 <= totalScore)
                rewards = rewards + Device.getText(134) + "\\n\\n";
            if (2 <= totalScore)
                rewards = rewards + Device.getText(133) + "\\n\\n";
            // Text 135 takes the place of the reward list when nothing has been reached.
            if (rewards.equals(""))
                rewards = Device.getText(135);
            String body = Device.format(template, new String[]{lines, rewards});
            currentMenu.setItem(i, items[option][4 * i + 0], body, null, items[option][4 * i + 3]);
        }
        showProgress(80);
        currentMenu.setCommand(defaults[option][0], 0);
        currentMenu.setCommand(defaults[option][1], 1);
        currentMenu.setSize(screenWidth, screenHeight);
        showProgress(100);
    }

    public final void buildAboutMenu() {
        currentMenu = new Menu();
        currentMenu.init(1, 4, 0, -1);
        currentMenu.setTitle(Device.getText(51), Device.loadImage(-1));
        if (premium)
            currentMenu.setItem(0, 1, Device.getText(168), null, -1);
        else
            currentMenu.setItem(0, 1, Device.getText(167), null, -1);
        currentMenu.setItem(1, 1, null, new Image[]{Sprites.loadImage(65547, 0, 1)}, -1);
        currentMenu.setItem(2, 1, Device.getText(169), null, -1);
        currentMenu.setItem(3, 1, Device.getText(170), null, -1);
        currentMenu.setCommand(101, 0);
        currentMenu.setCommand(5, 1);
        currentMenu.setSize(screenWidth, screenHeight);
    }

    /**
     * Clears the queue, then adds every milestone above the old totalScore and at or below total.
     * For example, going from 8 to 12 adds the 10 milestone but not the 2 one. Kind 6 is added
     * last, so its row is not followed by a count increase.
     */
    public final void computeRewards(int total, int delta) {
        for (int i = 0; i < pendingRewards.length; i++) {
            pendingRewards[i][0] = -1;
        }
        int n = 0;
        for (int i = 0; i < Tables.itemThresholds.length; i++) {
            if (Tables.itemThresholds[i] > totalScore && Tables.itemThresholds[i] <= total) {
                pendingRewards[n][0] = 0;
                pendingRewards[n][1] = i;
                unlockedIndices[Tables.itemSlots[i]] = i;
                n++;
            }
        }
        for (int i = 0; i < Tables.bonusThresholds.length; i++) {
            if (Tables.bonusThresholds[i] > totalScore && Tables.bonusThresholds[i] <= total) {
                pendingRewards[n][0] = 1;
                pendingRewards[n][1] = i;
                n++;
            }
        }
        if (10 > totalScore && 10 <= total) {
            pendingRewards[n][0] = 3;
            pendingRewards[n][1] = 0;
            n++;
        }
        if (2 > totalScore && 2 <= total) {
            pendingRewards[n][0] = 4;
            pendingRewards[n][1] = 0;
            n++;
        }
        if (total >= 50 && delta > 0) {
            pendingRewards[n][0] = 6;
            pendingRewards[n][1] = 0;
        }
    }

    /**
     * Shows the queue head on the current menu, then shifts every row up one and marks the last
     * row -1. Callers first check that row 0 is not -1.
     */
    public final void showNextReward() {
        String text = "";
        Sprites picture = null;
        // An item puts its picture beside the text and hides item 0. The other kinds put a picture
        // in item 0 and text only in item 1.
        if (pendingRewards[0][0] == 0) {
            picture = new Sprites(Sprites.loadShape(Tables.itemShapes[pendingRewards[0][1]]), true);
            text = Device.getText(Tables.itemNames[pendingRewards[0][1]]) + "\\n" + Device.getText(Tables.itemDescriptions[pendingRewards[0][1]]);
            menus[menuIndex].setTitle(Device.getText(59), null);
            menus[menuIndex].hideItem(0);
        } else if (pendingRewards[0][0] == 1) {
            text = Device.getText(Tables.bonusTexts[pendingRewards[0][1]]);
            menus[menuIndex].setTitle(Device.getText(60), null);
            Sprites topPicture = new Sprites(Sprites.loadShape(Tables.bonusShapes[pendingRewards[0][1]]), true);
            menus[menuIndex].setSpriteItem(0, 1, null, topPicture, -1);
        } else if (pendingRewards[0][0] == 4) {
            text = Device.getText(133);
            menus[menuIndex].setTitle(Device.getText(60), null);
            Sprites topPicture = new Sprites(Sprites.loadShape(-1), true);
            menus[menuIndex].setSpriteItem(0, 1, null, topPicture, -1);
        } else if (pendingRewards[0][0] == 3) {
            text = Device.getText(134);
            menus[menuIndex].setTitle(Device.getText(60), null);
            Sprites topPicture = new Sprites(Sprites.loadShape(65569), true);
            menus[menuIndex].setSpriteItem(0, 1, null, topPicture, -1);
        } else if (pendingRewards[0][0] == 6) {
            text = Device.getText(82);
            menus[menuIndex].setTitle(Device.getText(63), null);
            Sprites topPicture = new Sprites(Sprites.loadShape(65607), true);
            menus[menuIndex].setSpriteItem(0, 1, null, topPicture, -1);
        }
        menus[menuIndex].setSpriteItem(1, 1, text, picture, -1);
        menus[menuIndex].setSize(4 * screenWidth / 5, 4 * screenHeight / 5);
        menus[menuIndex].setStyle(5);
        menus[menuIndex].refresh();
        // Once only end rows remain, the shift keeps row 0 at -1.
        for (int i = 0; i < pendingRewards.length - 1; i++) {
            System.arraycopy(pendingRewards[i + 1], 0, pendingRewards[i], 0, 2);
        }
        pendingRewards[pendingRewards.length - 1][0] = -1;
    }

    /**
     * When the recap is still current, only its back target and commands are reset. Otherwise it
     * is rebuilt from the scores. action 12 means it was opened from the pause screens, where
     * gained is the live game's total minus the saved one; any other action shows value as gained.
     */
    public final void buildRecapMenu(int action, int value) {
        if (!recapStale && recapMenu != null) {
            recapMenu.backTarget = action;
            if (action == 12) {
                recapMenu.setCommand(101, 0);
                recapMenu.setCommand(5, 1);
                return;
            }
            recapMenu.setCommand(102, 1);
            recapMenu.setCommand(1, 0);
            return;
        }
        int spent = 0;
        int earned = 0;
        // next becomes the smallest threshold above spent in any table, or the fixed 2 or 10,
        // capped at 50. For example, with spent 3 and no table value between 3 and 10, next is 10.
        int next = 50;
        for (int i = 0; i < 10; i++) {
            spent += scores[i];
            if (action == 12)
                earned += game.levelScores[i];
            else
                earned += scores[i];
        }
        int gained = (action == 12) ? earned - spent : value;
        recapMenu = new Menu();
        for (int i = 0; i < Tables.itemThresholds.length; i++) {
            if (Tables.itemThresholds[i] > spent && Tables.itemThresholds[i] < next) {
                next = Tables.itemThresholds[i];
            }
        }
        for (int i = 0; i < Tables.bonusThresholds.length; i++) {
            if (Tables.bonusThresholds[i] > spent && Tables.bonusThresholds[i] < next) {
                next = Tables.bonusThresholds[i];
            }
        }
        for (int i = 0; i < Tables.extraThresholds.length; i++) {
            if (Tables.extraThresholds[i] > spent && Tables.extraThresholds[i] < next) {
                next = Tables.extraThresholds[i];
            }
        }
        for (int i = 0; i < Tables.slotThresholds.length; i++) {
            if (Tables.slotThresholds[i] > spent && Tables.slotThresholds[i] < next) {
                next = Tables.slotThresholds[i];
            }
        }
        if (2 > spent && 2 < next)
            next = 2;
        if (10 > spent && 10 < next)
            next = 10;
        if (next > 50)
            next = 50;
        recapMenu.init(1, 11, 0, action);
        // Text 161 receives 13 arguments: gained, earned, next, then the ten level scores.
        String[] args = new String[13];
        args[0] = gained + "";
        args[1] = earned + "";
        args[2] = next + "";
        for (int i = 0; i < 10; i++) {
            if (action == 12)
                args[i + 3] = game.levelScores[i] + "";
            else
                args[i + 3] = scores[i] + "";
        }
        recapMenu.setTitle(Device.getText(64), Device.loadImage(-1));
        recapMenu.setItem(0, 1, Device.format(Device.getText(161), args), null, -1);
        recapMenu.setTitle(Device.getText(64), Device.loadImage(-1));
        // Command 5 from a recap opened during play leads back to the pause screens. Otherwise
        // command 1 leads to menu 0, as handled in tick.
        if (action == 12) {
            recapMenu.setCommand(101, 0);
            recapMenu.setCommand(5, 1);
        } else {
            recapMenu.setCommand(102, 1);
            recapMenu.setCommand(1, 0);
        }
        recapMenu.setSize(screenWidth, screenHeight);
        recapStale = false;
    }

    /**
     * Lists profiles by their first column. Each row reports 109 when chosen.
     */
    public final void buildProfileList() {
        String[][] profiles = Device.getProfiles();
        listValues = new String[profiles.length];
        listMenu = new Menu();
        listMenu.init(0, profiles.length, 1, -1);
        for (int i = 0; i < profiles.length; i++) {
            listMenu.setItem(i, 0, profiles[i][0], null, 109);
            listValues[i] = profiles[i][1];
        }
        // The startup variant registers commands 0 and 102 itself, since registerResources has not
        // yet run on that path, and it has no back command.
        if (pickingProfile) {
            Device.registerCommand(0, 29, null, 0);
            Device.registerCommand(102, 45, null, 2);
            Device.setCommandLabel(0, listValues[0]);
            listMenu.setCommand(0, 0);
            listMenu.setCommand(102, 1);
            listMenu.mandatory = true;
        } else {
            listMenu.setCommand(0, 0);
            listMenu.setCommand(5, 1);
            listMenu.setTitle(Device.getText(5), Device.loadImage(-1));
            listMenu.mandatory = false;
        }
        listMenu.setSize(screenWidth, screenHeight);
    }

    /**
     * Builds the pause screens once per staleness. enterState(2) calls this before releaseMenus.
     */
    public final void buildScreens() {
        if (!screensStale) return;
        screens = new Menu[4];
        screens[0] = new Menu();
        screens[0].init(0, 5, 0, -1);
        screens[0].setTitle(Device.getText(57), Device.loadImage(-1));
        screens[0].setSpriteItem(0, 0, Device.getText(65), null, 106);
        screens[0].setSpriteItem(1, 0, Device.getText(66), null, 107);
        screens[0].setSlider(2, Device.getText(16), null, volume, 5, 118);
        screens[0].setSpriteItem(4, 0, Device.getText(75), null, 119);
        screens[0].setCommand(0, 0);
        screens[0].setCommand(13, 1);
        screens[0].setSize(screenWidth, screenHeight);
        screens[1] = new Menu();
        screens[1].init(1, 1, 1, -1);
        screens[1].setItem(0, 1, Device.getText(100), null, -1);
        screens[1].setCommand(2, 0);
        screens[1].setCommand(7, 1);
        screens[1].setSize(4 * screenWidth / 5, 4 * screenHeight / 5);
        screens[2] = new Menu();
        screens[2].init(1, 1, 1, -1);
        screens[2].setItem(0, 1, Device.getText(174), null, -1);
        screens[2].setCommand(1, 0);
        screens[2].setCommand(102, 1);
        screens[2].setSize(4 * screenWidth / 5, 4 * screenHeight / 5);
        screens[3] = new Menu();
        screens[3].init(1, 1, 1, -1);
        screens[3].setItem(0, 1, Device.getText(171), null, -1);
        screens[3].setCommand(2, 0);
        screens[3].setCommand(7, 1);
        screens[3].setSize(4 * screenWidth / 5, 4 * screenHeight / 5);
        screensStale = false;
    }

    /**
     * Drops the menu objects held during play. subMenusStale makes the settings screens rebuild on
     * their next use.
     */
    public final void releaseMenus() {
        menus = null;
        currentMenu = null;
        subScreens = null;
        subMenusStale = true;
    }

    // The actual switch happens on the next tick, through enterState
    public final void beginTransition(int next) {
        // Calling this twice before a tick keeps only the second target, and leaves savedState at
        // 18.
        savedState = state;
        state = 18;
        pendingState = next;
    }

    /**
     * Builds the screen for newState and then commits it to state. loadStep and elapsed restart on
     * every entry.
     */
    private void enterState(int newState) {
        loadStep = 0;
        elapsed = 0;
        if (newState == 3) {
            if (menus == null) {
                for (int i = 0; i < 5; i++) {
                    buildMenu(i);
                }
                menus[0].select(menus[0].findSelectable(-1));
            } else {
                // Coming from menu building, data used only while loading is freed and menu 0's
                // first selectable item is selected.
                if (savedState == 1) {
                    listValues = null;
                    soundQuestionLines = null;
                    messageLines = null;
                    images = null;
                    menus[0].select(menus[0].findSelectable(-1));
                }
                if (menuIndex == -1) {
                    menuIndex = 0;
                }
            }
            menus[menuIndex].show();
        } else if (newState == 2) {
            retryCount = 0;
            Device.stopSound();
            showProgress(0);
            buildScreens();
            releaseMenus();
            // The Battle is reused only when it reports reusable. totalScore is recomputed from
            // scores before start.
            if (game == null || !game.reusable) {
                game = new Battle(this);
            }
            totalScore = 0;
            for (int i = 0; i < 10; i++) {
                totalScore += scores[i];
            }
            game.mode = -1;
            game.start(pendingLevel, scores, totalScore);
            recapStale = true;
            showProgress(1);
        } else if (newState == 15) {
            DCCrash.state = 2;
            game.resume();
            recapStale = true;
            // Rewritten so that state, assigned last, holds 2 rather than 15.
            newState = 2;
        } else if (newState == 4) {
            optionIndex = 0;
            buildRewardsMenu();
            currentMenu.show();
        } else if (newState == 5) {
            buildAboutMenu();
            currentMenu.show();
        } else if (newState == 12) {
            Device.stopSound();
            keyIndex = 0;
            activeScreen = 0;
            screens[activeScreen].show();
        } else if (newState == 16) {
            buildProfileList();
            listMenu.show();
        } else if (newState == 11) {
            Device.repaint();
            Device.addCommand(2, 0);
            Device.addCommand(7, 0);
            // The sound question text is wrapped to nine tenths of the screen width for
            // paintSoundQuestion.
            soundQuestionLines = Menu.wrapText(Device.getText(18), smallFont, 9 * screenWidth / 10);
        } else if (newState == 10) {
            Device.repaint();
            messageLines = Menu.wrapText(Device.getText(2), bodyFont, 9 * screenWidth / 10);
        } else if (newState == 6) {
            Device.stopSound();
            hud.open(0);
        } else if (hasSms && newState == 7) {
            Device.stopSound();
            SmsScreen.open(Device.getText(172));
        } else if (newState == 17) {
            buildRecapMenu(savedState, -1);
            recapMenu.show();
        } else if (newState == 13) {
            Device.stopSound();
            buildSubMenus();
            subIndex = 0;
            subScreens[subIndex].select(subScreens[subIndex].findSelectable(-1));
            subScreens[subIndex].show();
        }
        // States with no branch above (0, 1 and 9) need only this assignment and the loadStep
        // reset.
        DCCrash.state = newState;
    }

    /**
     * Draws once per tick, and only after repaintNeeded has been set. A progress bar requested by
     * showProgress takes priority over any screen.
     */
    public final void paint(Graphics graphics) {
        if (progressActive)
            paintProgress(graphics, progressValue);
        else if (repaintNeeded) {
            repaintNeeded = false;
            if (state == 0) {
                // Loading shows loadStep as a percentage, so step 3 draws 60.
                paintProgress(graphics, loadStep * 100 / 5);
            } else if (state == 1) {
                paintProgress(graphics, loadStep * 100 / 5);
            } else if (state == 3) {
                paintBackground(graphics);
                // Centres the menu. Subtraction binds tighter than the shift, so on a 240-wide
                // screen a 192-wide menu is drawn at 24.
                menus[menuIndex].paint(graphics, screenWidth - menus[menuIndex].getWidth() >> 1, screenHeight - menus[menuIndex].getHeight() >> 1);
            } else if (state == 12) {
                paintBackground(graphics);
                screens[activeScreen].paint(graphics, screenWidth - screens[activeScreen].getWidth() >> 1, screenHeight - screens[activeScreen].getHeight() >> 1);
            } else if (state == 13) {
                paintBackground(graphics);
                subScreens[subIndex].paint(graphics, screenWidth - subScreens[subIndex].getWidth() >> 1, screenHeight - subScreens[subIndex].getHeight() >> 1);
            } else if (state == 17) {
                recapMenu.paint(graphics, 0, 0);
            } else if (state == 2) {
                game.paint(graphics);
            } else if (state == 4 || state == 5) {
                paintBackground(graphics);
                if (currentMenu != null)
                    currentMenu.paint(graphics, 0, 0);
            } else if (state == 16) {
                // The profile list drawn during startup has no gradient and uses a plain white
                // fill instead.
                if (subScreens != null)
                    paintBackground(graphics);
                else {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (listMenu != null)
                    listMenu.paint(graphics, 0, 0);
            } else if (state == 9) {
                paintBackground(graphics);
                alerter.paint(graphics);
            } else if (state == 11) {
                paintSoundQuestion(graphics);
            } else if (state == 10) {
                paintMessage(graphics);
            } else if (state == 6) {
                paintBackground(graphics);
                hud.paint(graphics);
            } else if (hasSms && state == 7) {
                paintBackground(graphics);
                SmsScreen.paint(graphics);
            }
        }
    }

    public final void paintBackground(Graphics graphics) {
        Menu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 824796, 9100799, 4);
    }

    /**
     * Centres the wrapped lines vertically, using the font height plus 1 per line. For example, 4
     * lines of height 12 span 52 pixels and start 26 above the middle.
     */
    public final void paintSoundQuestion(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int totalHeight = (smallFont.getHeight() + 1) * soundQuestionLines.length;
        int y = screenHeight / 2 - totalHeight / 2;
        for (int i = 0; i < soundQuestionLines.length; i++) {
            smallFont.drawString(graphics, soundQuestionLines[i], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += smallFont.getHeight() + 1;
        }
    }

    /**
     * The splash shows the image for the first 4000 ms, then the wrapped message, centred the same
     * way.
     */
    public final void paintMessage(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        if (splashTimer < 4000) {
            graphics.drawImage(images[1], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            for (int i = 0; i < messageLines.length; i++) {
                bodyFont.drawString(graphics, messageLines[i], screenWidth / 2, screenHeight / 2 - messageLines.length * (bodyFont.getHeight() + 1) / 2 + i * (bodyFont.getHeight() + 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public final void paintProgress(Graphics graphics, int percent) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (state == 1 && images != null && images[2] != null)
            graphics.drawImage(images[2], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        // The bar is three quarters of the width, at most 10 pixels high, and sits two bar heights
        // above the bottom. At 50 percent on a 240-wide screen the inner fill is 50*178/100 = 89
        // pixels.
        int barWidth = 3 * screenWidth / 4;
        int barHeight = Math.min(10, screenHeight / 8);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - barWidth >> 1, screenHeight - 2 * barHeight, barWidth, barHeight);
        graphics.setColor(16777215);
        int filled = Math.min(100, percent);
        graphics.fillRect((screenWidth - barWidth >> 1) + 1, screenHeight - 2 * barHeight + 1, filled * (barWidth - 2) / 100, barHeight - 2);
    }

    /**
     * Registers every softkey command id used by setCommand elsewhere, each with its label text
     * id. It runs after a profile is known, including again after a profile change.
     */
    private static final void registerResources() {
        Device.registerCommand(1, 28, null, 0);
        Device.registerCommand(0, 29, null, 0);
        Device.registerCommand(2, 30, null, 0);
        Device.registerCommand(5, 31, null, 2);
        Device.registerCommand(6, 32, null, 3);
        Device.registerCommand(7, 33, null, 2);
        Device.registerCommand(9, 34, Sprites.loadImage(65549, 0, 1), 2);
        Device.registerCommand(13, 35, null, 2);
        Device.registerCommand(3, 40, null, 1);
        Device.registerCommand(8, 41, null, 4);
        Device.registerCommand(11, 42, null, 2);
        Device.registerCommand(12, 43, null, 0);
        Device.registerCommand(101, 45, null, 0);
        Device.registerCommand(102, 45, null, 2);
        Device.registerCommand(103, 46, null, 0);
        Device.registerCommand(104, 47, null, 2);
    }

    /**
     * Record layout: ten level scores, one int per slot threshold, tutorialSeen, then extraCount.
     * loadScores reads the same order, so the two must change together. Nothing is written while
     * unlocked or premium.
     */
    public final void saveScores() {
        if (unlocked || premium)
            return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 10; i++) {
                out.writeInt(scores[i]);
            }
            for (int i = 0; i < Tables.slotThresholds.length; i++) {
                out.writeInt(unlockedIndices[i]);
            }
            out.writeInt(tutorialSeen);
            out.writeInt(extraCount);
            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            Device.saveRecord("crashdata", data);
        } catch (IOException e) {}
    }

    /**
     * Record layout: profileId, volume, then optionFlag as 0 or 1, read back in that order by
     * loadOptions.
     */
    public final void saveOptions() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(profileId);
            out.writeInt(volume);
            out.writeInt(optionFlag ? 1 : 0);
            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            Device.saveRecord("crashopt", data);
        } catch (IOException e) {}
    }

    /**
     * Returns false when there is no record or it is too short. Fields read before a failure keep
     * their new values, and onLoadStep then calls resetScores.
     */
    public final boolean loadScores() {
        boolean result = false;
        try {
            byte[] data;
            if ((data = Device.loadRecord("crashdata")) != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                totalScore = 0;
                for (int i = 0; i < 10; i++) {
                    scores[i] = in.readInt();
                    totalScore += scores[i];
                }
                for (int i = 0; i < Tables.slotThresholds.length; i++) {
                    unlockedIndices[i] = in.readInt();
                }
                tutorialSeen = in.readInt();
                extraCount = in.readInt();
                in.close();
                bytes.close();
                result = true;
            }
        } catch (IOException e) {}
        return result;
    }

    /**
     * The saved profile is applied or requested only when several profiles exist. Volume goes
     * through setVolume, which also sets hasAudio.
     */
    public final boolean loadOptions() {
        boolean result = false;
        try {
            byte[] data;
            if ((data = Device.loadRecord("crashopt")) != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                profileId = in.readInt();
                if (multiProfile) {
                    if (profileId == -1) pickingProfile = true;
                    else Device.setProfile(profileId);
                }
                setVolume(in.readInt(), false);
                optionFlag = in.readInt() != 0;
                in.close();
                bytes.close();
                result = true;
            }
        } catch (IOException e) {}
        return result;
    }

    /**
     * Zeroes every progress field and writes the record, subject to saveScores' own skip.
     */
    public final void resetScores() {
        for (int i = 0; i < 10; i++) {
            scores[i] = 0;
        }
        for (int i = 0; i < Tables.slotThresholds.length; i++) {
            unlockedIndices[i] = 0;
        }
        totalScore = 0;
        tutorialSeen = 0;
        extraCount = 0;
        saveScores();
    }

    /**
     * With z true, the stored volume changes only when turning sound off or when it is currently
     * off. For example, a stored 4 with value 3 stays 4, while stored 0 with value 3 becomes 3.
     * hasAudio follows value rather than the stored volume.
     */
    public final void setVolume(int value, boolean z) {
        if (z) {
            if (value <= 0 || this.volume <= 0)
                this.volume = value;
        } else
            this.volume = value;
        Device.setVolume(this.volume);
        Device.setMusicVolume(this.volume);
        hasAudio = value > 0;
    }

    /**
     * Builds the three text styles and hands them to Menu. An IOException leaves any style not yet
     * built unchanged.
     */
    public static void loadFonts() {
        try {
            Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Device.loadImage(-1);
            Font fontHighlight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Device.loadImage(-1);
            Font fontBody = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Device.loadImage(-1);
            Device.prepareFont(-1);
            smallFont = new TextStyle(fontSmall, 0, -1);
            Device.prepareFont(-1);
            highlightFont = new TextStyle(fontHighlight, 16776960, 0);
            Device.prepareFont(-1);
            bodyFont = new TextStyle(fontBody, 16777215, 0);
            Menu.setFonts(bodyFont, smallFont, highlightFont);
        } catch (IOException e) {}
    }

    /**
     * Forces an immediate repaint of the bar, so progress shows during long work inside one tick.
     * The flag stays set until the end of that tick.
     */
    public static void showProgress(int value) {
        progressActive = true;
        progressValue = value;
        Device.repaint();
        Device.serviceRepaints();
    }
}
