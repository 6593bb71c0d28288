import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/** Static services of the phone: texts, languages, properties, commands, keys, screen, records and sound. */
public final class Device {

	private static final String[] LANGUAGES = { "en", "de" };
	private static final String[][] PROFILES = { { "English", "Select" }, { "Deutsch", "Wählen" } };
	// The phone's command types of the game's command types 0..4: the left soft key takes BACK, the right OK
	private static final int[] SOFT_TYPES = { Command.BACK, Command.BACK, Command.OK, Command.OK, Command.OK };

	static Canvas canvas;
	static TrialScreen trial;
	private static Hud hud;
	private static Hashtable texts;
	private static String[] labels = new String[128];
	private static int[] types = new int[128];
	private static Command[] shown = new Command[128];
	private static Hashtable openStores = new Hashtable();
	private static boolean recordLock;
	private static Player player;
	private static int volume;
	private static int musicVolume;

	/** A new launch: the game canvas, and no trial screen or scores screen yet. */
	static void start(Canvas gameCanvas) {
		canvas = gameCanvas;
		trial = null;
		hud = null;
		texts = null;
	}

	// -- Texts and languages --

	public static String getText(int id) {
		// Texts load in English when no profile has been set.
		if (texts == null) {
			setProfile(0);
		}
		String text = (String) texts.get(new Integer(id));
		return text == null ? "" : text;
	}

	public static String text(int id) {
		return getText(id);
	}

	/** Fills the numbered placeholders {0}, {1}... of a text. */
	public static String format(String text, String[] args) {
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			// A { starts a placeholder only if a } comes at least two characters on, so {} is
			// copied as it is. "{0} of {1}" with 3 and 10 gives "3 of 10".
			int end = text.indexOf('}', i);
			char c = text.charAt(i);
			if (c == '{' && end > i + 1) {
				out.append(args[Integer.parseInt(text.substring(i + 1, end))]);
				i = end + 1;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	public static String[][] getProfiles() {
		return PROFILES;
	}

	public static int getCurrentProfile() {
		String locale = System.getProperty("microedition.locale");
		// The locale matches by prefix, so "de-DE" picks German. No locale, or another language,
		// gives English.
		for (int i = 0; locale != null && i < LANGUAGES.length; i++) {
			if (locale.startsWith(LANGUAGES[i])) {
				return i;
			}
		}
		return 0;
	}

	public static void setProfile(int profile) {
		texts = readTable("/lang/" + LANGUAGES[profile] + ".txt");
	}

	/** Reads a UTF-8 resource of "id=value" lines. */
	static Hashtable readTable(String path) {
		Hashtable table = new Hashtable();
		try {
			InputStream in = Device.class.getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				// The last line counts without a newline. Carriage returns are dropped, so CRLF
				// files read the same.
				if (c == '\n' || c == -1) {
					String s = line.toString();
					int eq = s.indexOf('=');
					// Keys must be integers. The value keeps everything after the first =.
					if (eq > 0) {
						table.put(Integer.valueOf(s.substring(0, eq).trim()), s.substring(eq + 1));
					}
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (IOException e) {
		}
		return table;
	}

	/** The MIDlet's application attribute "DC-n", or null. */
	public static String getProperty(int n) {
		return App.getInstance().getAppProperty("DC-" + n);
	}

	// -- Commands: the canvas's soft keys --

	public static void registerCommand(int id, int textId, Image image, int type) {
		// type indexes SOFT_TYPES, so it must be 0 to 4. The image is not used.
		types[id] = type;
		setCommandLabel(id, getText(textId));
	}

	public static void setCommandLabel(int id, String label) {
		labels[id] = label;
		// A shown Command's label cannot change, so the Command is replaced, at priority 0.
		if (shown[id] != null) {
			canvas.removeCommand(shown[id]);
			shown[id] = null;
			addCommand(id, 0);
		}
	}

	public static void addCommand(int id, int slot) {
		if (shown[id] == null) {
			// The slot becomes the Command's priority. An id already shown is left as it is.
			shown[id] = new Command(labels[id], SOFT_TYPES[types[id]], slot);
			canvas.addCommand(shown[id]);
		}
	}

	static int commandId(Command c) {
		int id = 0;
		// Returns shown.length when c is not one of these commands.
		while (id < shown.length && shown[id] != c) {
			id++;
		}
		return id;
	}

	/** Makes the game canvas current again, with its commands cleared. */
	public static void resetState() {
		for (int id = 0; id < shown.length; id++) {
			if (shown[id] != null) {
				canvas.removeCommand(shown[id]);
				shown[id] = null;
			}
		}
		App.show(canvas);
	}

	// -- Keys --

	/** The keypad code of a key: a game action as the digit key of its place (up 2, down 8, left 4, right 6, fire 5); digits as they are. */
	public static int getKeyCode(int raw) {
		// Digits are checked first, so a digit key that the phone also maps to a game action stays
		// that digit.
		if (getKeyDigit(raw) >= 0) {
			return raw;
		}
		switch (canvas.getGameAction(raw)) {
		case Canvas.UP:
			return Canvas.KEY_NUM2;
		case Canvas.DOWN:
			return Canvas.KEY_NUM8;
		case Canvas.LEFT:
			return Canvas.KEY_NUM4;
		case Canvas.RIGHT:
			return Canvas.KEY_NUM6;
		case Canvas.FIRE:
			return Canvas.KEY_NUM5;
		default:
			return raw;
		}
	}

	public static int getKeyDigit(int raw) {
		return raw >= Canvas.KEY_NUM0 && raw <= Canvas.KEY_NUM9 ? raw - Canvas.KEY_NUM0 : -1;
	}

	// -- Screen --

	public static int getWidth() {
		return canvas.getWidth();
	}

	public static int getHeight() {
		return canvas.getHeight();
	}

	public static void repaint() {
		canvas.repaint();
	}

	public static void serviceRepaints() {
		canvas.serviceRepaints();
	}

	public static Image loadImage(int id) {
		return id == -1 ? null : Sprites.loadImage(id, 0, 1);
	}

	/** The game ships no bitmap fonts: the phone's fonts are used. */
	public static void prepareFont(int id) throws IOException {
	}

	// -- Records: one record store a record name --

	public static byte[] loadRecord(String name) {
		RecordStore store = null;
		try {
			store = openStore(name);
			// There is one record per store, at id 1, the first id a record store hands out.
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(store);
		}
	}

	public static void saveRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = openStore(name);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			closeStore(store);
		}
	}

	/** While locked, the record stores that are used stay open until the lock is released. */
	public static void setRecordLock(boolean lock) {
		// The flag is set before the loop, so closeStore really closes the stores on unlock.
		recordLock = lock;
		if (!lock) {
			for (Enumeration e = openStores.elements(); e.hasMoreElements();) {
				closeStore((RecordStore) e.nextElement());
			}
			openStores.clear();
		}
	}

	private static RecordStore openStore(String name) throws Exception {
		RecordStore store = (RecordStore) openStores.get(name);
		if (store == null) {
			store = RecordStore.openRecordStore(name, true);
			// Only a locked store is kept for reuse. Otherwise the caller's closeStore closes it.
			if (recordLock) {
				openStores.put(name, store);
			}
		}
		return store;
	}

	private static void closeStore(RecordStore store) {
		if (!recordLock) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// -- Sound --

	public static void playSound(int id, int loops) {
		play(id, loops, volume);
	}

	public static void playMusic(int id, int loops) {
		play(id, loops, musicVolume);
	}

	private static void play(int id, int loops, int level) {
		// Only one player at a time: any sound or music playing stops first.
		stopSound();
		try {
			player = Manager.createPlayer(Device.class.getResourceAsStream(Sprites.resource(id)), "audio/x-wav");
			player.realize();
			// A loop count of -1 repeats forever. The level times 20 maps levels 0 to 5 onto
			// VolumeControl's 0 to 100.
			player.setLoopCount(loops);
			((VolumeControl) player.getControl("VolumeControl")).setLevel(level * 20);
			player.start();
		} catch (Exception e) {
		}
	}

	public static void stopSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public static void setVolume(int value) {
		volume = value;
	}

	public static void setMusicVolume(int value) {
		musicVolume = value;
	}

	// -- Sending a message --

	/** Busy with a send: the game canvas, which shows its progress, comes back. */
	public static void setBusy(boolean busy) {
		if (busy) {
			App.show(canvas);
		}
	}

	/** Shows the current page before the send blocks. */
	public static void prepareSend() {
		// repaint only queues a paint; serviceRepaints waits until it is done.
		repaint();
		serviceRepaints();
	}

	// -- The parts of one launch --

	public static TrialScreen getTrialScreen() {
		if (trial == null) {
			trial = new TrialScreen();
		}
		return trial;
	}

	public static Hud getHud() {
		if (hud == null) {
			hud = new Hud();
		}
		return hud;
	}
}
