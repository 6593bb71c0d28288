import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/** Runs DCCrash in MicroEmulator's headless host and plays it with keys and soft keys. */
final class Phone {

	/**
	 * Game actions. raw() turns them into this device's key codes.
	 */
	static final int UP = Canvas.UP;
	static final int DOWN = Canvas.DOWN;
	static final int LEFT = Canvas.LEFT;
	static final int RIGHT = Canvas.RIGHT;
	static final int FIRE = Canvas.FIRE;

	/** A new phone, with empty records, starting the MIDlet with the attributes of a JAD file. */
	static DCCrash boot(String jad) {
		// Remembered so that started() can wait for a new instance.
		App old = App.getInstance();
		// Loads DCCrash from the test classpath, with its attributes from the JAD file.
		Headless.main(new String[] { "--usesystemclassloader", "DCCrash", "--propertiesjad", jad });
		return started(old);
	}

	/** The MIDlet ended and started again on the same phone. */
	static DCCrash relaunch() {
		App old = App.getInstance();
		onEventThread(new Runnable() {
			public void run() {
				// The MIDlet is ended on the event thread. initMIDlet then starts it again on the
				// same device, so record stores are kept.
				App.getInstance().destroyApp(true);
			}
		});
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started(old);
	}

	private static DCCrash started(App old) {
		// Waits at most 10 s. After that the old instance is returned.
		long end = System.currentTimeMillis() + 10000;
		while (App.getInstance() == old && System.currentTimeMillis() < end) {
			pause(50);
		}
		return (DCCrash) App.getInstance();
	}

	/** From a new start to the main menu: language, trial page, no sound, splash. */
	static DCCrash toMainMenu(String jad) {
		boot(jad);
		// Language page: the left soft key picks English.
		waitState(16);
		soft(0);
		return pastTheTrialPage();
	}

	/** From the trial page of a start to the main menu. */
	static DCCrash pastTheTrialPage() {
		// Trial page (9), sound prompt (11), where the right soft key declines, then the splash
		// (10), which takes two FIREs.
		waitState(9);
		soft(0);
		waitState(11);
		soft(1);
		waitState(10);
		key(FIRE);
		key(FIRE);
		waitState(3);
		return (DCCrash) App.getInstance();
	}

	static void waitState(int state) {
		// Waits up to 15 s, then 150 ms more so the new screen is drawn. A timeout fails the
		// assertion with the state reached.
		long end = System.currentTimeMillis() + 15000;
		while (DCCrash.state != state && System.currentTimeMillis() < end) {
			pause(20);
		}
		pause(150);
		assertEquals(state, DCCrash.state);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A game key (Canvas.UP...) or a digit, pressed and released. */
	static void key(int key) {
		press(key);
		release(key);
	}

	static void press(int key) {
		display().keyPressed(raw(key));
		// The pause gives the game loop time to see the key.
		pause(120);
	}

	static void release(int key) {
		display().keyReleased(raw(key));
		pause(120);
	}

	private static int raw(int key) {
		// Digits pass as their character codes, which are the MIDP key codes of the number keys.
		return key >= '0' && key <= '9' ? key : Device.canvas.getKeyCode(key);
	}

	/** The soft key of a side (0 left, 1 right), as the phone's button gives it. */
	static void soft(int side) {
		SoftButton button = softButton(side);
		// The button's command goes to the current displayable, as a press of the phone's soft key
		// would.
		display().commandAction(button.getCommand(), display().getCurrent());
		pause(200);
	}

	static String softLabel(int side) {
		SoftButton button = softButton(side);
		return button.getCommand() == null ? null : button.getCommand().getLabel();
	}

	private static SoftButton softButton(int side) {
		Vector buttons = DeviceFactory.getDevice().getSoftButtons();
		for (int i = 0; i < buttons.size(); i++) {
			SoftButton b = (SoftButton) buttons.elementAt(i);
			// SOFT1 is the left key and SOFT2 the right. A device without them throws.
			if (b.getName().equals(side == 0 ? "SOFT1" : "SOFT2")) {
				return b;
			}
		}
		throw new IllegalStateException("no soft button");
	}

	/** The texts that the game draws on the screen now, joined by spaces. */
	static String screen() {
		final Vector lines = new Vector();
		final Graphics g = new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				// an outlined text is drawn five times; blank lines are left out
				if (s.trim().length() > 0 && (lines.isEmpty() || !s.equals(lines.lastElement()))) {
					lines.addElement(s);
				}
			}

			// The rest draws nothing here
			public void setColor(int rgb) {
			}

			public void setColor(int r, int g, int b) {
			}

			public void setFont(javax.microedition.lcdui.Font font) {
			}

			public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
			}

			public void setClip(int x, int y, int w, int h) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}

			public void drawRect(int x, int y, int w, int h) {
			}

			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
			}
		};
		onEventThread(new Runnable() {
			public void run() {
				DCCrash game = (DCCrash) App.getInstance();
				// Forces a full frame so that paint draws every text, not only changed ones.
				game.repaintNeeded = true;
				game.paint(g);
			}
		});
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			out.append(lines.elementAt(i)).append(' ');
		}
		return out.toString().trim();
	}

	static void onEventThread(final Runnable r) {
		final boolean[] done = new boolean[1];
		// Runs on the event thread so it cannot overlap the game's own calls. It returns after 5 s
		// even if r has not finished.
		Display.getDisplay(App.getInstance()).callSerially(new Runnable() {
			public void run() {
				r.run();
				synchronized (done) {
					done[0] = true;
					done.notify();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 5000;
			while (!done[0] && System.currentTimeMillis() < end) {
				try {
					done.wait(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
