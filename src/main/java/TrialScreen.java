import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MIDlet info/trial screen controller.
 *
 * Enabled only when a link setting is present. Counts launches in the
 * record store and, once a limit is passed, shows the expiry pages.
 */
public final class TrialScreen implements Runnable {

	private String linkUrl; // URL to open
	private int timeout; // timer limit (setting * 1000)
	private int elapsed; // elapsed time counter
	private boolean exitRequested; // timer running
	private boolean enabled; // false = no link setting, screen disabled
	private boolean hasLink; // linkUrl != "nolink"
	private int screenIndex; // current menu index (0-2)
	private int launchCount; // current launch number
	private int maxLaunches; // max trial launches (0 = no limit)
	private Menu[] menus;
	private Menu currentMenu;

	/**
	 * Initializes trial state and loads launch counter from record store
	 */
	public TrialScreen() {
		screenIndex = 0;
		linkUrl = Device.getProperty(10);
		enabled = linkUrl != null;
		// With no link setting this is also true, but enabled is then false and no page is shown.
		hasLink = !"nolink".equals(linkUrl);

		String delayStr;
		if ((delayStr = Device.getProperty(11)) != null) {
			// The setting is in seconds; a non-numeric value throws NumberFormatException.
			timeout = Integer.parseInt(delayStr) * 1000;
		}

		// Launch counter
		String maxStr;
		if ((maxStr = Device.getProperty(12)) != null) {
			maxLaunches = Integer.parseInt(maxStr);
			// A limit of 0 skips counting, so launches are never recorded.
			if (maxLaunches != 0) {
				byte[] record;
				if ((record = Device.loadRecord("pc")) != null) {
					// The count lives in the first byte of record "pc" and rises on every
					// construction.
					launchCount = record[0];
				} else {
					record = new byte[1];
				}
				launchCount++;
				record[0] = (byte) launchCount;
				Device.setRecordLock(true);
				Device.saveRecord("pc", record);
				// Past the limit, the screen opens on the expiry page.
				if (launchCount > maxLaunches) {
					screenIndex = 1;
				}
			}
		}
	}

	/**
	 * Handle device event codes. Code 2 selects the first or expiry page,
	 * code 4 selects the last page. Returns whether the code was handled.
	 */
	public final boolean prepare(int code) {
		if (!enabled) {
			return false;
		}
		if (code == 2) {
			// Back to the first page, or the expiry page once the limit is passed
			Device.setRecordLock(false);
			if (launchCount > maxLaunches) {
				screenIndex = 1;
			} else {
				screenIndex = 0;
			}
			return true;
		}
		if (code == 4) {
			exitRequested = false;
			screenIndex = 2;
			return true;
		}
		return false;
	}

	/**
	 * Handle menu input. Returns 2 when disabled, 3 when the app exits,
	 * 4 when the screen is left, otherwise 0.
	 */
	public final int update(int key) {
		if (!enabled) {
			return 2;
		}
		int result = 0;
		int exitApp = 0;
		if (menus == null) {
			buildMenus();
		}

		// The first call after a page change only shows the page; input is read from the next
		// call.
		if (currentMenu == null || currentMenu != menus[screenIndex]) {
			currentMenu = menus[screenIndex];
			currentMenu.show();
		} else {
			int[] ev;
			if ((ev = currentMenu.update(key)) != null) {
				if (ev[1] == 1) {
					// Leave the screen and start the timer
					exitRequested = true;
					result = 4;
				} else if (ev[1] == 24) {
					// Open the link, then exit the app
					App.openLink(linkUrl);
					result = 3;
					exitApp = 1;
				} else if (ev[1] == 5) {
					// Continue -- leave the screen and start the timer
					exitRequested = true;
					result = 4;
				} else if (ev[1] == 6) {
					// Exit app
					result = 3;
					exitApp = 1;
				}
			}
		}
		// Leaving drops the menus, so the next visit rebuilds them with current text.
		if (result != 0) {
			screenIndex = 0;
			Device.resetState();
			currentMenu = null;
			menus = null;
		}
		if (exitApp != 0) {
			// Exceptions from destroyApp are ignored.
			try {
				App.getInstance().destroyApp(false);
			} catch (Exception e2) {
			}
		}
		return result;
	}

	/**
	 * Paint the trial screen.
	 */
	public final void paint(Graphics g) {
		if (!enabled) {
			return;
		}
		if (currentMenu != null) {
			currentMenu.paint(g, 0, 0);
		}
	}

	/**
	 * Handle pointer events.
	 */
	public final void onKey(int code, int type) {
		if (!enabled) {
			return;
		}
		if (currentMenu != null) {
			currentMenu.onKey(code, type);
		}
	}

	/**
	 * Build the three trial pages.
	 */
	private void buildMenus() {
		String text1 = Device.text(20);

		String text2;
		if (maxLaunches > 0) {
			// "\\n" in source is a backslash followed by n, not a newline character. The remaining
			// count includes this launch: a limit of 5 at launch 3 shows 3.
			text1 = text1 + "\\n"
					+ Device.format(Device.text(23),
							new String[] { maxLaunches - launchCount + 1 + "" });
			if (launchCount > maxLaunches) {
				text2 = Device.text(22);
			} else {
				text2 = Device.text(21);
			}
		} else {
			text2 = Device.text(21);
		}

		String body1;
		String body2;
		if (hasLink) {
			Device.registerCommand(24, 187, null, 0);
			body1 = text2 + "\\n" + Device.text(24);
			body2 = Device.text(27);
		} else {
			body1 = text2 + "\\n" + Device.text(25);
			body2 = Device.text(25);
		}

		// Menu 0: Info page
		menus = new Menu[3];
		menus[0] = App.getInstance().createMenu();
		menus[0].init(1, 2, 0, -1);
		menus[0].setTitle(Device.text(19), null);
		menus[0].setItem(1, 1, text1, (Image[]) null, 0);
		menus[0].setCommand(1, 0);
		menus[0].setSize(Device.getWidth(), Device.getHeight());

		// Menu 1: First expiry page
		menus[1] = App.getInstance().createMenu();
		menus[1].init(1, 2, 0, -1);
		menus[1].setTitle(Device.text(19), null);
		menus[1].setItem(1, 1, body1, (Image[]) null, 0);
		if (hasLink) {
			menus[1].setCommand(24, 0); // link
		}
		menus[1].setCommand(6, 1); // Exit
		menus[1].setSize(Device.getWidth(), Device.getHeight());

		// Menu 2: Second page (continue or exit)
		menus[2] = App.getInstance().createMenu();
		menus[2].init(1, 2, 0, -1);
		menus[2].setTitle(Device.text(19), null);
		menus[2].setItem(1, 1, body2, (Image[]) null, 0);
		if (hasLink) {
			menus[2].setCommand(24, 0);
		}
		// Continue is offered only within the limit.
		if (launchCount > maxLaunches) {
			menus[2].setCommand(6, 1); // Exit
		} else {
			menus[2].setCommand(5, 1); // Continue
		}
		menus[2].setSize(Device.getWidth(), Device.getHeight());
	}

	public final void run() {
	}

	/**
	 * Called each frame -- advances the timer.
	 */
	public final void tick(int ticks) {
		// The timer runs only after the screen was left with event 1 or 5, and a timeout of 0
		// disables it.
		if (exitRequested && timeout != 0) {
			elapsed += ticks;
			if (elapsed > timeout) {
				// Timer expired -- show the expiry page
				screenIndex = 1;
				exitRequested = false;
				App.getInstance().onCommand(5);
			}
		}
	}

	/**
	 * Returns the trial screen title, or null if disabled.
	 */
	public final String getPurchaseInfo() {
		if (!enabled) {
			return null;
		}
		return Device.text(26);
	}
}
