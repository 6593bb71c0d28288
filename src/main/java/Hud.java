import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The scores screen: the best scores of each board (board 0: the game
 * scores, board -1: the rating), kept in the record store.
 */
public final class Hud {

	private static final int ENTRIES = 10;
	private static final String RECORD = "crashhud";
	// scores[0]: board -1, scores[1]: board 0; best first
	private int[][] scores = new int[2][0];
	private Menu menu;

	/**
	 * No record means empty boards. A broken record keeps what was read before the error.
	 */
	public Hud() {
		byte[] data = Device.loadRecord(RECORD);
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int b = 0; b < scores.length; b++) {
				scores[b] = new int[in.readInt()];
				for (int i = 0; i < scores[b].length; i++) {
					scores[b][i] = in.readInt();
				}
			}
		} catch (IOException e) {
		}
	}

	/** Adds a score to a board, in order, keeping the best ten. */
	public void submitScore(int board, int[] values, String name) {
		// board must be -1 or 0. Only values[0] is used, and name is ignored.
		int[] old = scores[board + 1];
		// A full board stays at ten, and a score below all ten falls off. {500, 300} with 400
		// becomes {500, 400, 300}.
		int[] merged = new int[Math.min(ENTRIES, old.length + 1)];
		int at = 0;
		// A tie goes after the scores already there.
		while (at < old.length && old[at] >= values[0]) {
			at++;
		}
		for (int i = 0; i < merged.length; i++) {
			merged[i] = i < at ? old[i] : i == at ? values[0] : old[i - 1];
		}
		scores[board + 1] = merged;
		save();
	}

	public void reset() {
		scores = new int[2][0];
		save();
	}

	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int b = 0; b < scores.length; b++) {
				// Layout: for each board, board -1 first, a count and then that many ints.
				out.writeInt(scores[b].length);
				for (int i = 0; i < scores[b].length; i++) {
					out.writeInt(scores[b][i]);
				}
			}
			Device.saveRecord(RECORD, bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	/** Shows a board: its scores, numbered, best first. */
	public void open(int board) {
		int[] list = scores[board + 1];
		String text = "";
		for (int i = 0; i < list.length; i++) {
			// The backslash-n pair is the break wrapText splits on, not a newline.
			text = text + (i + 1) + ". " + App.getInstance().intToString(list[i]) + "\\n";
		}
		menu = new Menu();
		menu.init(0, 1, 1, -1);
		menu.setTitle(Device.getText(Device.getProperty(3) != null ? 188 : 215), null);
		menu.setItem(0, 1, text, null, -1);
		menu.setCommand(5, 1);
		menu.setSize(Device.getWidth(), Device.getHeight());
		menu.show();
	}

	/** Returns 1 when the player leaves the screen, else 0. */
	public int update(int ms) {
		int[] event = menu.update(ms);
		// Any soft command leaves the screen, and item events are ignored.
		return event != null && event[0] == 0 ? 1 : 0;
	}

	public void onKey(int key, int type) {
		// Fire becomes soft command 5, the screen's only command, so fire leaves too.
		if (type == 0 && Device.getKeyCode(key) == Canvas.KEY_NUM5) {
			menu.onKey(5, 3);
		} else {
			menu.onKey(key, type);
		}
	}

	public void paint(Graphics g) {
		menu.paint(g, 0, 0);
	}
}
