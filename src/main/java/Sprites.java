import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resources by id (0x10000 | n), named in the resource index, and vector
 * sprites drawn from shapes. A shape is a list of polygons, each row a
 * colour (0xRGB) followed by x, y pairs around the sprite's centre.
 */
public final class Sprites {

	private static Hashtable index = new Hashtable();
	private final short[][] rows;

	public Sprites(short[][] rows, boolean centred) {
		this.rows = rows == null ? new short[0][] : rows;
	}

	public static void loadIndex() throws IOException {
		index = Device.readTable("/res/index.txt");
	}

	static String resource(int id) {
		return "/res/" + index.get(new Integer(id));
	}

	public static Image loadImage(int id, int frame, int count) {
		try {
			return Image.createImage(resource(id));
		} catch (IOException e) {
			return null;
		}
	}

	/** A shape file: a row count, then each row as its length and its values, as shorts. */
	public static short[][] loadShape(int id) {
		if (id == -1) {
			return null;
		}
		try {
			DataInputStream in = new DataInputStream(Sprites.class.getResourceAsStream(resource(id)));
			short[][] rows = new short[in.readShort()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new short[in.readShort()];
				for (int j = 0; j < rows[i].length; j++) {
					rows[i][j] = in.readShort();
				}
			}
			in.close();
			return rows;
		} catch (IOException e) {
			return null;
		}
	}

	/** The rows of several shapes, one after another. */
	public static short[][] loadShapes(int[] ids) {
		short[][][] shapes = new short[ids.length][][];
		int count = 0;
		for (int i = 0; i < ids.length; i++) {
			shapes[i] = loadShape(ids[i]);
			count += shapes[i] == null ? 0 : shapes[i].length;
		}
		short[][] rows = new short[count][];
		count = 0;
		for (int i = 0; i < ids.length; i++) {
			for (int j = 0; shapes[i] != null && j < shapes[i].length; j++) {
				rows[count++] = shapes[i][j];
			}
		}
		return rows;
	}

	public int getHeight() {
		int low = 0;
		int high = 0;
		for (int i = 0; i < rows.length; i++) {
			for (int j = 2; j < rows[i].length; j += 2) {
				low = Math.min(low, rows[i][j]);
				high = Math.max(high, rows[i][j]);
			}
		}
		return high - low;
	}

	/** Fills each polygon as a fan of triangles around (x, y). */
	public void paint(Graphics g, int x, int y) {
		for (int i = 0; i < rows.length; i++) {
			short[] r = rows[i];
			int rgb = r[0];
			g.setColor((rgb >> 8 & 15) * 0x110000 + (rgb >> 4 & 15) * 0x1100 + (rgb & 15) * 0x11);
			for (int j = 3; j + 3 < r.length; j += 2) {
				g.fillTriangle(x + r[1], y + r[2], x + r[j], y + r[j + 1], x + r[j + 2], y + r[j + 3]);
			}
		}
	}
}
