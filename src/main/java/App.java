/*
 * Runs the game as a MIDlet: on first start it builds the canvas, shows it and starts a thread
 * that asks the display, about every 30 ms, to run one frame. Each frame runs on the display's
 * event thread, calls tick with the elapsed milliseconds, then repaints. The canvas passes key
 * presses, releases and commands to onKey. A subclass supplies the game through the abstract
 * methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet base: holds the game canvas and the frame loop, and hands the
 * phone's events to the game.
 */
public abstract class App extends MIDlet implements Runnable {

	/**
	 * Set in startApp; the static helpers show, refresh and openLink read it, so they work only
	 * after startApp.
	 */
	private static App instance;
	public boolean exitRequested;
	private GameCanvas canvas;
	private Thread loop;
	/**
	 * Guarded by this object's lock; true from queuing a frame until that frame ends, so at most
	 * one frame waits in the display queue.
	 */
	private boolean framePending;
	private long lastFrame;

	public static App getInstance() {
		return instance;
	}

	public abstract Menu createMenu();

	public abstract void onKey(int key, int type);

	public abstract void onCommand(int command);

	public abstract String[][] getSoftkeys();

	public abstract void tick(int ms);

	public abstract void paint(Graphics g);

	public abstract String intToString(int value);

	protected void startApp() {
		// A later startApp, such as a resume after pauseApp, keeps the existing canvas and loop
		// thread.
		if (instance == this) {
			onCommand(1);
			return;
		}
		instance = this;
		canvas = new GameCanvas();
		Device.start(canvas);
		show(canvas);
		onCommand(2);
		// Set before the loop starts so the first tick measures from startup, not from zero.
		lastFrame = System.currentTimeMillis();
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp() {
		onCommand(0);
	}

	public void destroyApp(boolean unconditional) {
		// A null loop ends run's while loop and makes any frame already queued skip tick and
		// repaint.
		loop = null;
		Device.stopSound();
		notifyDestroyed();
	}

	public static void show(Displayable d) {
		Display.getDisplay(instance).setCurrent(d);
	}

	public static void refresh() {
		instance.canvas.repaint();
	}

	public static void openLink(String url) {
		try {
			instance.platformRequest(url);
		} catch (Exception e) {
		}
	}

	/** The frame loop: each frame runs on the display's event thread, like the keys. */
	public void run() {
		Display display = Display.getDisplay(this);
		while (loop != null) {
			synchronized (this) {
				if (!framePending) {
					framePending = true;
					display.callSerially(new Runnable() {
						public void run() {
							frame();
						}
					});
				}
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
	}

	private void frame() {
		long now = System.currentTimeMillis();
		// Time since the previous frame, for example 30 ms of sleep plus any queue delay.
		int ms = (int) (now - lastFrame);
		lastFrame = now;
		if (loop != null) {
			tick(ms);
			if (Device.trial != null) {
				Device.trial.tick(ms);
			}
			if (exitRequested) {
				destroyApp(true);
			}
			canvas.repaint();
		}
		synchronized (this) {
			framePending = false;
		}
	}

	/** The game canvas: paints the game and turns keys and commands into onKey. */
	private final class GameCanvas extends Canvas implements CommandListener {
		GameCanvas() {
			setCommandListener(this);
		}

		protected void paint(Graphics g) {
			App.this.paint(g);
		}

		protected void keyPressed(int key) {
			onKey(key, 0);
		}

		protected void keyReleased(int key) {
			onKey(key, 1);
		}

		public void commandAction(Command c, Displayable d) {
			// Key types passed to onKey: 0 press, 1 release, 3 command.
			onKey(Device.commandId(c), 3);
		}
	}
}
