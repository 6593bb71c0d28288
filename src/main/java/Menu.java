/*
 * Holds one screen of items in parallel arrays indexed by item, lays them out lazily and turns
 * keys into events. Setters mark the layout stale; layout, run from select, onKey and paint, wraps
 * each visible item's text to the width and stacks item tops into contentHeight, and select
 * scrolls the chosen item into the page. onKey stores at most one pending event, which update
 * hands out once and clears; show and handleCommand put the menu's two soft commands on the phone.
 * init must run before any item is set, and the fonts must be set before layout or paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen of the game: a title, items (text, pictures, sliders), the
 * selection and the soft commands. Its events are {0, command} for a soft
 * command and {1, item command} for a chosen item or a moved slider.
 */
public class Menu {

	private static final int MARGIN = 6;
	private static final int SLIDER = 8;
	private static TextStyle bodyFont;
	private static TextStyle highlightFont;
	private static Sprites leftMark;
	private static Sprites rightMark;

	/**
	 * -1 means no selection; show replaces it with the first selectable item when it is out of
	 * range or not selectable.
	 */
	public int selectedIndex = -1;
	public int backTarget;
	/**
	 * While set, soft commands other than 0 make no event, so the player cannot leave by them.
	 */
	public boolean mandatory;
	private int style;
	private boolean centred;
	private String title;
	private Image titleImage;
	/**
	 * Only kinds 0 and 2 can be selected; hidden items take no height.
	 */
	private int[] kinds; // -1 none, 0 selectable, 1 text, 2 slider
	private String[] texts;
	private Image[][] images;
	private Sprites[] sprites;
	private int[] cmds;
	private int[] values;
	private int[] maxima;
	private String[][] lines;
	/**
	 * Each item's offset from the top of the content, with hidden items counted as zero height.
	 */
	private int[] tops;
	private int contentHeight;
	/**
	 * The command ids of the two soft-key slots; -1 leaves a slot empty.
	 */
	private int[] commands = { -1, -1 };
	private int width;
	private int height;
	private int scroll;
	/**
	 * Set by anything that changes title, items, style or size; layout rebuilds lines and tops
	 * only while it is set.
	 */
	private boolean stale = true;
	/**
	 * The one pending event; a later key overwrites an event that update has not yet read.
	 */
	private int[] event;

	public static void setFonts(TextStyle body, TextStyle small, TextStyle highlight) {
		bodyFont = body;
		highlightFont = highlight;
	}

	public static void setSprites(Sprites left, Sprites right) {
		leftMark = left;
		rightMark = right;
	}

	public void init(int style, int itemCount, int flag, int backTarget) {
		this.style = style;
		// Flag 1 centres every item's text; all items start hidden until they are set.
		this.centred = flag == 1;
		this.backTarget = backTarget;
		kinds = new int[itemCount];
		texts = new String[itemCount];
		images = new Image[itemCount][];
		sprites = new Sprites[itemCount];
		cmds = new int[itemCount];
		values = new int[itemCount];
		maxima = new int[itemCount];
		for (int i = 0; i < itemCount; i++) {
			kinds[i] = -1;
		}
	}

	public void setTitle(String text, Image image) {
		title = text;
		titleImage = image;
		stale = true;
	}

	public void setItem(int i, int kind, String text, Image[] pictures, int cmd) {
		kinds[i] = kind;
		texts[i] = text;
		images[i] = pictures;
		sprites[i] = null;
		cmds[i] = cmd;
		stale = true;
	}

	public void setSpriteItem(int i, int kind, String text, Sprites picture, int cmd) {
		// setItem clears the sprite, so it must run before the sprite is stored.
		setItem(i, kind, text, null, cmd);
		sprites[i] = picture;
	}

	public void setSlider(int i, String text, Image image, int value, int max, int cmd) {
		setItem(i, 2, text, image == null ? null : new Image[] { image }, cmd);
		values[i] = value;
		// Value and maximum are not checked here; onKey keeps its key steps within 0 and the
		// maximum.
		maxima[i] = max;
	}

	public int getValue(int i) {
		return values[i];
	}

	public void hideItem(int i) {
		kinds[i] = -1;
		stale = true;
	}

	public void setCommand(int cmd, int slot) {
		commands[slot] = cmd;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
		stale = true;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setStyle(int style) {
		this.style = style;
		stale = true;
	}

	public void refresh() {
		stale = true;
	}

	/** Shows the menu: the selection in view and its soft commands on the phone. */
	public void show() {
		// A stale event from an earlier showing is dropped; findSelectable(-1) starts the search
		// at item 0.
		event = null;
		if (selectedIndex < 0 || selectedIndex >= kinds.length || !selectable(selectedIndex)) {
			selectedIndex = findSelectable(-1);
		}
		select(selectedIndex);
		handleCommand();
	}

	/** Puts the menu's commands on the soft keys again. */
	public void handleCommand() {
		// resetState removes every command from the phone screen before the menu's own are added;
		// the slot number is passed as the command's priority.
		Device.resetState();
		for (int slot = 0; slot < 2; slot++) {
			if (commands[slot] != -1) {
				Device.addCommand(commands[slot], slot);
			}
		}
	}

	public void select(int i) {
		selectedIndex = i;
		layout();
		if (i >= 0) {
			// Scrolls only as far as needed: with a page of 100, an item at 150 of height 30 and
			// scroll 0, scroll becomes 80 to bottom-align it, while an item above the view is
			// top-aligned. Index -1 only lays out.
			int bottom = tops[i] + itemHeight(i);
			if (tops[i] < scroll) {
				scroll = tops[i];
			} else if (bottom > scroll + pageHeight()) {
				scroll = bottom - pageHeight();
			}
		}
	}

	/** The first selectable item after from, or -1. */
	public int findSelectable(int from) {
		for (int i = from + 1; i < kinds.length; i++) {
			if (selectable(i)) {
				return i;
			}
		}
		return -1;
	}

	private int findSelectableBefore(int from) {
		for (int i = from - 1; i >= 0; i--) {
			if (selectable(i)) {
				return i;
			}
		}
		return -1;
	}

	private boolean selectable(int i) {
		return i >= 0 && (kinds[i] == 0 || kinds[i] == 2);
	}

	public void onKey(int key, int type) {
		if (type == 3) {
			// Soft command 0 chooses the selected item like the fire key; any other command
			// becomes {0, command} unless the menu is mandatory.
			if (key == 0) {
				choose();
			} else if (!mandatory) {
				event = new int[] { 0, key };
			}
			return;
		}
		// Other key event types are ignored; only presses move the selection or sliders.
		if (type != 0) {
			return;
		}
		// Layout runs first so that tops and contentHeight are current for select and scrolling.
		layout();
		int code = Device.getKeyCode(key);
		int line = bodyFont.getHeight();
		if (code == Canvas.KEY_NUM2 || code == Canvas.KEY_NUM8) {
			int next = code == Canvas.KEY_NUM2 ? findSelectableBefore(selectedIndex) : findSelectable(selectedIndex);
			if (next != -1) {
				select(next);
			} else {
				// With no selectable item further that way, the page scrolls one text line
				// instead, clamped between 0 and contentHeight minus the page; content shorter
				// than the page keeps the scroll at 0.
				scroll += code == Canvas.KEY_NUM2 ? -line : line;
				scroll = Math.max(0, Math.min(scroll, contentHeight - pageHeight()));
			}
		} else if ((code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6) && selectable(selectedIndex) && kinds[selectedIndex] == 2) {
			int value = values[selectedIndex] + (code == Canvas.KEY_NUM4 ? -1 : 1);
			// Slider steps that would leave 0..maximum are dropped and make no event.
			if (value >= 0 && value <= maxima[selectedIndex]) {
				values[selectedIndex] = value;
				event = new int[] { 1, cmds[selectedIndex] };
			}
		} else if (code == Canvas.KEY_NUM5) {
			choose();
		}
	}

	private void choose() {
		// Only kind 0 items make a choice event; sliders report only through left and right.
		if (selectable(selectedIndex) && kinds[selectedIndex] == 0) {
			event = new int[] { 1, cmds[selectedIndex] };
		}
	}

	/** The event of the last key or command, once, or null. */
	public int[] update(int ms) {
		// Returns the pending event once and clears it; ms is not used.
		int[] e = event;
		event = null;
		return e;
	}

	private int titleHeight() {
		// The title strip is the highlight font height plus 4 when there is a title, plus the
		// title image height.
		int h = title == null ? 0 : highlightFont.getHeight() + 4;
		return titleImage == null ? h : h + titleImage.getHeight();
	}

	private int pageHeight() {
		// The item area is what lies below the title, less one margin.
		return height - titleHeight() - MARGIN;
	}

	private int itemHeight(int i) {
		// Each wrapped line takes the body font height plus 1, then come pictures, the sprite, a
		// 10-pixel slider row for kind 2 and 4 pixels of padding; two lines of a 12-pixel font
		// make 30.
		int h = lines[i].length * (bodyFont.getHeight() + 1);
		for (int j = 0; images[i] != null && j < images[i].length; j++) {
			h += images[i][j] == null ? 0 : images[i][j].getHeight();
		}
		h += sprites[i] == null ? 0 : sprites[i].getHeight();
		return h + (kinds[i] == 2 ? SLIDER + 2 : 0) + 4;
	}

	private void layout() {
		if (!stale) {
			return;
		}
		stale = false;
		lines = new String[kinds.length][];
		tops = new int[kinds.length];
		contentHeight = 0;
		for (int i = 0; i < kinds.length; i++) {
			// Text wraps to the width less a margin on each side; hidden items get no lines and,
			// below, no height, yet still keep a top.
			lines[i] = kinds[i] == -1 || texts[i] == null ? new String[0] : wrapText(texts[i], bodyFont, width - 2 * MARGIN);
			tops[i] = contentHeight;
			if (kinds[i] != -1) {
				contentHeight += itemHeight(i);
			}
		}
	}

	public void paint(Graphics g, int x, int y) {
		layout();
		if (style == 0) {
			// Style 0 fills a gradient in 8 bands; other styles draw a framed box.
			fillGradient(g, x, y, width, height, 0x0c2848, 0x2860a8, 8);
		} else {
			g.setColor(0x1a3c78);
			g.fillRect(x, y, width, height);
			g.setColor(0xffffff);
			g.drawRect(x, y, width - 1, height - 1);
		}
		int cx = x + width / 2;
		int top = y + 2;
		if (title != null) {
			highlightFont.drawString(g, title, cx, top, Graphics.TOP | Graphics.HCENTER);
		}
		if (titleImage != null) {
			// The title image sits at the bottom of the title strip, under the title text.
			g.drawImage(titleImage, cx, top + titleHeight() - titleImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
		top = y + titleHeight();
		int page = pageHeight();
		// Centre a short page of a dialog
		if (style != 0 && contentHeight < page) {
			top += (page - contentHeight) / 2;
		}
		// Items are clipped to the page so that scrolled items do not cover the title; the clip is
		// then set back to the whole screen, not to what it was before.
		g.setClip(x, y + titleHeight(), width, page);
		for (int i = 0; i < kinds.length; i++) {
			if (kinds[i] != -1) {
				paintItem(g, i, x, top + tops[i] - scroll);
			}
		}
		g.setClip(0, 0, Device.getWidth(), Device.getHeight());
	}

	private void paintItem(Graphics g, int i, int x, int y) {
		int h = itemHeight(i);
		boolean selected = i == selectedIndex && selectable(i);
		int cx = x + width / 2;
		if (selected) {
			g.setColor(0x4070c0);
			g.fillRect(x + 2, y, width - 4, h - 2);
			if (leftMark != null) {
				leftMark.paint(g, x + MARGIN, y + h / 2);
				rightMark.paint(g, x + width - MARGIN, y + h / 2);
			}
		}
		// A selected item is drawn in the highlight font but still advances by body-font lines,
		// which matches itemHeight.
		TextStyle font = selected ? highlightFont : bodyFont;
		// Text is centred for a centred menu, for style 5 and for every kind 0 item; other text
		// starts at the margin.
		boolean middle = centred || style == 5 || kinds[i] == 0;
		for (int j = 0; j < lines[i].length; j++) {
			font.drawString(g, lines[i][j], middle ? cx : x + MARGIN, y, Graphics.TOP | (middle ? Graphics.HCENTER : Graphics.LEFT));
			y += bodyFont.getHeight() + 1;
		}
		for (int j = 0; images[i] != null && j < images[i].length; j++) {
			if (images[i][j] != null) {
				g.drawImage(images[i][j], cx, y, Graphics.TOP | Graphics.HCENTER);
				y += images[i][j].getHeight();
			}
		}
		if (sprites[i] != null) {
			sprites[i].paint(g, cx, y + sprites[i].getHeight() / 2);
			y += sprites[i].getHeight();
		}
		if (kinds[i] == 2) {
			int w = width - 4 * MARGIN;
			g.setColor(0xffffff);
			g.drawRect(cx - w / 2, y, w, SLIDER);
			// The fill is value over maximum of the bar: a width of 176 gives a 152-pixel bar, and
			// value 3 of 5 fills 91; Math.max keeps a maximum of 0 from dividing by zero.
			g.fillRect(cx - w / 2, y, w * values[i] / Math.max(1, maxima[i]), SLIDER);
		}
	}

	/** Splits a text into lines that fit the width; a two-character \n breaks a line. */
	public static String[] wrapText(String text, TextStyle style, int width) {
		Vector out = new Vector();
		int start = 0;
		// The <= lets a text that ends in the two-character \n produce a last empty line, and an
		// empty text produce one empty line; end + 2 steps past the marker.
		while (start <= text.length()) {
			int end = text.indexOf("\\n", start);
			String paragraph = text.substring(start, end == -1 ? text.length() : end);
			String line = "";
			int i = 0;
			while (i < paragraph.length()) {
				int space = paragraph.indexOf(' ', i);
				String word = paragraph.substring(i, space == -1 ? paragraph.length() : space);
				String longer = line.length() == 0 ? word : line + " " + word;
				// Words are added greedily; the first word of a line is always taken, so a word
				// wider than the width stands alone on its own line.
				if (line.length() > 0 && style.font.stringWidth(longer) > width) {
					out.addElement(line);
					line = word;
				} else {
					line = longer;
				}
				i = space == -1 ? paragraph.length() : space + 1;
			}
			out.addElement(line);
			start = end == -1 ? text.length() + 1 : end + 2;
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	/** Fills a rectangle in bands from one colour to another. */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, int steps) {
		for (int i = 0; i < steps; i++) {
			// Each channel moves linearly from the start colour, with band i getting i/steps of
			// the way, so the last band stops one step short of the end colour.
			int r = (from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * i / steps;
			int gr = (from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * i / steps;
			int b = (from & 255) + ((to & 255) - (from & 255)) * i / steps;
			g.setColor(r, gr, b);
			// Band edges come from h * i / steps, so band heights differ by at most one and
			// together cover exactly h: 100 over 8 gives edges 0, 12, 25, 37 and so on.
			g.fillRect(x, y + h * i / steps, w, h * (i + 1) / steps - h * i / steps);
		}
	}
}
