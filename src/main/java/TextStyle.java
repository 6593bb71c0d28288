/*
 * Draws a string in one font and colour; with an outline, the text is first drawn in the outline
 * colour shifted one pixel left, right, up and down.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A font drawn in a colour, with an optional outline. */
public final class TextStyle {

	public final Font font;
	private final int color;
	private final int outline; // -1 = none

	public TextStyle(Font font, int color, int outline) {
		this.font = font;
		this.color = color;
		this.outline = outline;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		// Without an outline, only the single coloured pass at (x, y) is drawn.
		if (outline != -1) {
			g.setColor(outline);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
