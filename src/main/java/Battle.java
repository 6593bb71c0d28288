/*
 * Runs one bumper-car match level by level: update advances a state machine (intro, action, car
 * lost, over), and play drives the player from the held keys and the opponents through drive,
 * moves every actor, keeps it in the arena and resolves crashes through collide and damage. The
 * actors array with count is shared state: add appends, remove swaps the last actor into a gap,
 * and damage replaces a wrecked car in its own slot. start must run before update or paint, since
 * it measures the screen and builds the first level; onKey only sets held-key flags, the pause
 * request and shots.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game: bumper cars in an arena, played through Actor. The player's car
 * (kind 0) crashes the opponents (kind 1) of each level into wrecks (kinds 2
 * and 3) and fires bumper balls (kind 4) at them; a level is won when no
 * opponent is left and gives 1 to 5 by the health left.
 */
public final class Battle {

	private static final int UNIT = 5000; // unit scale of a car
	private static final int THRUST = 700000;
	private static final int TURN = 4800;
	private static final int POWER = 6000; // crash power per closing speed
	private static final int RANGE = 90; // how near an opponent rams
	private static final int FRAMES = 16;
	private static final int[][] CAR = { { -7, -5 }, { 5, -5 }, { 8, 0 }, { 5, 5 }, { -7, 5 } };
	private static final int[][] BALL = { { -3, 0 }, { 0, -3 }, { 3, 0 }, { 0, 3 } };
	private static final int[] COLORS = { 0xffd020, 0xe03030, 0x909090, 0x707070, 0xffffff };

	// 1: level intro (no music), 3: action, 5: car lost, 6: over
	public int state;
	public boolean pauseRequested;
	public int score;
	public boolean resultPending;
	public int[] levelScores = new int[10];
	public boolean reusable;
	public int mode;

	private final DCCrash owner;
	private int level;
	private int timer;
	private int fireTimer;
	private Actor player;
	private Actor[] actors = new Actor[16];
	private int count;
	private boolean up;
	private boolean down;
	private boolean left;
	private boolean right;
	private int top;
	private int width;
	private int height;
	private int[][][] carShapes;
	private int[][][] ballShapes;

	/** Sine of an angle of 256 steps a turn, in 16.16. */
	public static int sin(int angle) {
		// Example: angle 64 gives 65536 and 192 gives -65536; with screen y growing downward,
		// heading 192 points up and 64 points down.
		return (int) (Math.sin(angle * Math.PI / 128) * 65536);
	}

	public Battle(DCCrash owner) {
		this.owner = owner;
		carShapes = rotations(CAR, FRAMES);
		ballShapes = rotations(BALL, 1);
	}

	/** A shape's frames: frame k faces the heading 192 - k * 256 / frames. */
	private static int[][][] rotations(int[][] shape, int frames) {
		int[][][] out = new int[frames][shape.length][2];
		for (int k = 0; k < frames; k++) {
			// Frame 0 is drawn for heading 192; with 16 frames each next frame is 16 steps lower,
			// so frame 1 is for 176.
			int angle = 192 - k * 256 / frames;
			int cos = sin(angle + 64);
			int sin = sin(angle);
			for (int v = 0; v < shape.length; v++) {
				// Rotates each vertex by the frame's angle in 16.16 and shifts the whole sum back
				// to pixels; for frame 0, cos is 0 and sin is -65536, so the car's nose (8, 0)
				// lands at (0, -8), pointing up.
				out[k][v][0] = shape[v][0] * cos - shape[v][1] * sin >> 16;
				out[k][v][1] = shape[v][0] * sin + shape[v][1] * cos >> 16;
			}
		}
		return out;
	}

	public void start(int startLevel, int[] scores, int totalScore) {
		// A negative start level is clamped to the first, and the ten level ratings are copied in
		// so that later bests can only raise them.
		level = Math.max(0, startLevel);
		System.arraycopy(scores, 0, levelScores, 0, 10);
		score = 0;
		resultPending = false;
		width = Device.getWidth();
		height = Device.getHeight();
		// The header strip above the arena is one body-font line plus 2 pixels; walls, spawns and
		// the header all measure from top.
		top = DCCrash.bodyFont.getHeight() + 2;
		setupLevel();
		resume();
	}

	private void setupLevel() {
		count = 0;
		// Rebuilding from count 0 drops every actor, wrecks and balls included; the player starts
		// at the bottom centre, facing up.
		player = add(Actor.create(0, 0, 0, UNIT, carShapes), width / 2, height - 30, 192);
		player.health = 100;
		// One more opponent every second level: 1 on level 0, 5 on level 9, spread evenly along
		// the top, facing down, with 40 health plus 15 a level.
		int opponents = 1 + level / 2;
		for (int i = 0; i < opponents; i++) {
			Actor car = add(Actor.create(1, RANGE, 0, UNIT, carShapes), width * (i + 1) / (opponents + 1), top + 20, 64);
			car.health = 40 + level * 15;
			car.setCharge(1);
		}
		state = 1;
		// The 1500 ms intro counts down in update before play starts.
		timer = 1500;
	}

	private Actor add(Actor actor, int x, int y, int heading) {
		actor.setPosition(x, y);
		actor.setHeading(heading);
		actors[count++] = actor;
		return actor;
	}

	private void remove(int i) {
		// Moves the last actor into the gap, so order is not kept; play walks downward so the
		// actor moved in has already been checked.
		actors[i] = actors[--count];
	}

	public void update(int ms) {
		// The timer runs in every state; only the intro and car-lost states act when it expires.
		timer -= ms;
		if (state == 1 && timer < 0) {
			state = 3;
			owner.playFeedback();
		} else if (state == 5 && timer < 0) {
			state = 6;
			// Set when the game has ended, both here and after the tenth level.
			resultPending = true;
		} else if (state == 3) {
			play(ms);
		}
	}

	private void play(int ms) {
		fireTimer -= ms;
		// Up gives full thrust, down half of it in reverse; left and right turn at a fixed rate.
		player.thrust = up ? THRUST : down ? -THRUST / 2 : 0;
		player.setSpeed(left ? -TURN : right ? TURN : 0);
		// Opponents are counted before crashes are resolved, so a car wrecked in this frame still
		// counts and the level ends on the next frame.
		int opponents = 0;
		for (int i = 0; i < count; i++) {
			Actor a = actors[i];
			if (a.type == 1) {
				opponents++;
				drive(a);
			}
			a.update(ms);
			bounceOffWalls(a);
		}
		// Walks downward so that remove's swap only brings in actors already checked; collide
		// marks a ball that hit with delay -1.
		for (int i = count - 1; i >= 0; i--) {
			if (actors[i].type == 4 && actors[i].delay < 0) {
				remove(i);
			}
		}
		for (int i = 0; i < count; i++) {
			// Each unordered pair is tried once; both actors must be free of cooldown, which
			// collide sets to 300 after a hit so one contact is not resolved again at once.
			for (int j = i + 1; j < count; j++) {
				Actor a = actors[i];
				Actor b = actors[j];
				if (a.canInteract(b) && touching(a, b) && a.cooldown <= 0 && b.cooldown <= 0) {
					collide(a, b);
				}
			}
		}
		if (player.health <= 0) {
			state = 5;
			timer = 1500;
		} else if (opponents == 0) {
			// Stars come from the health left: 100 gives 5, 60 gives 3 and below 25 gives 1; the
			// rating kept is the best so far, capped at 5, and the score gains 100 a star.
			int stars = 1 + player.health / 25;
			levelScores[level] = Math.max(levelScores[level], Math.min(5, stars));
			score += stars * 100;
			// After level index 9 the game is over; otherwise the next level is built at once and
			// starts with its intro.
			if (++level == 10) {
				state = 6;
				resultPending = true;
			} else {
				setupLevel();
			}
		}
	}

	/** An opponent steers at the player and rams when it is charged and near. */
	private void drive(Actor car) {
		// A car under an effect, such as a ball's stun, stands still.
		if (car.effectType != 0) {
			car.thrust = 0;
			car.setSpeed(0);
			return;
		}
		int dx = player.getX() - car.getX();
		int dy = player.getY() - car.getY();
		int h = car.getHeading();
		// The sign of the cross product of the heading (cos, sin) and the way to the player picks
		// the side to turn; with y down, a positive sign turns toward higher headings, at three
		// quarters of the player's rate.
		car.setSpeed(sin(h + 64) * dy - sin(h) * dx > 0 ? TURN * 3 / 4 : -TURN * 3 / 4);
		// Rams only when charge has reached 20 and the player is within range: 800 of stamina
		// doubles the thrust, and the charge starts again from 1.
		if (car.getCharge() >= 20 && Actor.hypot(dx, dy) < car.getMaxRange()) {
			car.stamina = 800;
			car.setCharge(1);
		}
		// Cruising thrust rises with the level: 50% of THRUST on level 0 and 122% on level 9.
		car.thrust = car.stamina > 0 ? THRUST * 2 : THRUST * (50 + level * 8) / 100;
	}

	private void bounceOffWalls(Actor a) {
		// Each test is a 1000-pixel box just outside one side of the arena; an actor reaching into
		// it is steered straight back in: heading 0 right, 128 left, 64 down, 192 up.
		if (a.overlaps(-1000, -1000, 1000, 3000)) {
			a.steerToward(0);
		}
		if (a.overlaps(width, -1000, 1000, 3000)) {
			a.steerToward(128);
		}
		if (a.overlaps(-1000, top - 1000, 3000, 1000)) {
			a.steerToward(64);
		}
		if (a.overlaps(-1000, height, 3000, 1000)) {
			a.steerToward(192);
		}
	}

	/** Whether a vertex of one lies in the other's box. */
	private static boolean touching(Actor a, Actor b) {
		// The bounds are 16.16 and are shifted to pixels; testing both ways catches a small shape
		// reaching into a larger one.
		return a.overlaps(b.getX() + (b.minX >> 16), b.getY() + (b.minY >> 16), b.extentX >> 16, b.extentY >> 16)
				|| b.overlaps(a.getX() + (a.minX >> 16), a.getY() + (a.minY >> 16), a.extentX >> 16, a.extentY >> 16);
	}

	private void collide(Actor a, Actor b) {
		// Only kind 3 stands still; a kind 2 wreck takes part in the crash below like a car.
		if (a.type == 3 || b.type == 3) {
			// A wreck stands: it pushes the car away
			Actor wreck = a.type == 3 ? a : b;
			Actor car = a.type == 3 ? b : a;
			wreck.pushAway(car);
			car.cooldown = 300;
			return;
		}
		if (b.type == 4) {
			// The ball is always the first of the pair
			Actor ball = b;
			b = a;
			a = ball;
		}
		// From here on, ux, uy is the 16.16 unit vector from a to b, and closing is the speed at
		// which a gains on b along it.
		int dx = b.posX - a.posX;
		int dy = b.posY - a.posY;
		int dist = Actor.hypot(dx, dy);
		// Equal positions give no direction, so no crash is resolved.
		if (dist == 0) {
			return;
		}
		int ux = Actor.fixedDiv(dx, dist);
		int uy = Actor.fixedDiv(dy, dist);
		int closing = Actor.fixedMul(a.velX - b.velX, ux) + Actor.fixedMul(a.velY - b.velY, uy);
		// A floor of 1500 gives even a grazing touch some power, which is 6000 times the closing
		// speed.
		int power = Math.max(closing, 1500) * POWER;
		// Halving each position before adding finds the crash point without overflowing the sum.
		int x = (a.posX >> 1) + (b.posX >> 1);
		int y = (a.posY >> 1) + (b.posY >> 1);
		// b's hit comes from a push along a to b; a's hit comes from the opposite push.
		int hitB = b.evaluateShot(ux, uy, power, x, y);
		if (a.type == 4) {
			// A ball stuns the car it hits and is gone
			b.setEffect(1, 800);
			b.setMaxScale(32768);
			a.delay = -1;
		} else {
			damage(a, a.evaluateShot(-ux, -uy, power, x, y), b);
		}
		damage(b, hitB, a);
		a.cooldown = 300;
		b.cooldown = 300;
	}

	private void damage(Actor car, int hit, Actor by) {
		car.health -= hit;
		// Each point of damage to an opponent scores 10, except when another opponent dealt it.
		if (car.type == 1 && by.type != 1) {
			score += hit * 10;
		}
		if (car.health <= 0 && car != player) {
			// The car is a wreck: it slides away and stops
			Actor wreck = Actor.createSlow(0, carShapes);
			wreck.setPosition(car.getX(), car.getY());
			wreck.setHeading(car.getHeading());
			// The wreck leaves with ten times the car's velocity and a delay of 600.
			wreck.applyImpulse(car.velX * 10, car.velY * 10);
			wreck.delay = 600;
			for (int i = 0; i < count; i++) {
				if (actors[i] == car) {
					actors[i] = wreck;
				}
			}
		}
	}

	private void fire() {
		// One ball every 2000 ms, and none while the actor array is full.
		if (fireTimer > 0 || count == actors.length) {
			return;
		}
		fireTimer = 2000;
		int h = player.getHeading();
		// The ball starts 12 pixels ahead of the car along its heading and is pushed the same way.
		Actor ball = add(Actor.createFast(0, ballShapes), player.getX() + (sin(h + 64) * 12 >> 16),
				player.getY() + (sin(h) * 12 >> 16), h);
		ball.applyImpulse(Actor.fixedMul(sin(h + 64), 20000000), Actor.fixedMul(sin(h), 20000000));
		ball.delay = 1500;
	}

	public void onKey(int key, int type) {
		if (type == 3) {
			// Type 3 is a soft command; command 3, added by resume, asks for the pause.
			pauseRequested = key == 3;
			return;
		}
		// Any type other than 0 releases the key and clears its held flag.
		boolean pressed = type == 0;
		int code = Device.getKeyCode(key);
		if (code == Canvas.KEY_NUM2) {
			up = pressed;
		} else if (code == Canvas.KEY_NUM8) {
			down = pressed;
		} else if (code == Canvas.KEY_NUM4) {
			left = pressed;
		} else if (code == Canvas.KEY_NUM6) {
			right = pressed;
		} else if (code == Canvas.KEY_NUM5 && pressed && state == 3) {
			fire();
		}
	}

	/** Back from the pause: the game's own soft command, and no key held. */
	public void resume() {
		// Held flags are cleared so that no key stays pressed from before; resetState drops all
		// commands and shows the canvas, then command 3 is added again with its label.
		up = down = left = right = false;
		Device.resetState();
		Device.setCommandLabel(3, owner.getSoftkeys()[0][0]);
		Device.addCommand(3, 0);
	}

	/** The current level again. */
	public void restart() {
		// Replays the level from its intro; ratings and score already won stay.
		owner.retryCount++;
		setupLevel();
	}

	public void release() {
		// A fresh array drops every reference, and paint then draws an empty health bar.
		actors = new Actor[actors.length];
		count = 0;
		player = null;
	}

	public void paint(Graphics g) {
		g.setColor(0x202830);
		g.fillRect(0, 0, width, height);
		g.setColor(0x607080);
		g.drawRect(0, top, width - 1, height - top - 1);
		// Draw order: ground, cars, flying wrecks
		for (int i = 1; i < count; i++) {
			for (int j = i; j > 0 && actors[j - 1].compareGroup(actors[j]) > 0; j--) {
				Actor a = actors[j];
				actors[j] = actors[j - 1];
				actors[j - 1] = a;
			}
		}
		for (int i = 0; i < count; i++) {
			Actor a = actors[i];
			// A stunned opponent is drawn pink; every other colour comes from the kind.
			g.setColor(a.type == 1 && a.effectType != 0 ? 0xff90c0 : COLORS[a.type]);
			int[][] shape = a.getCurrentShape();
			// Each shape is filled as a fan of triangles from its first vertex, which covers the
			// convex car and ball outlines.
			for (int v = 2; v < shape.length; v++) {
				g.fillTriangle(a.getX() + shape[0][0], a.getY() + shape[0][1], a.getX() + shape[v - 1][0],
						a.getY() + shape[v - 1][1], a.getX() + shape[v][0], a.getY() + shape[v][1]);
			}
		}
		TextStyle font = DCCrash.bodyFont;
		font.drawString(g, (level + 1) + "/10", 2, 1, Graphics.TOP | Graphics.LEFT);
		font.drawString(g, owner.intToString(score), width - 2, 1, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0x40c040);
		// The bar is half the health in pixels, so full health fills the 50-pixel frame; a
		// released player or a negative health draws none.
		g.fillRect(width / 2 - 25, 4, Math.max(0, player == null ? 0 : player.health) / 2, top - 8);
		g.setColor(0xffffff);
		g.drawRect(width / 2 - 25, 4, 50, top - 8);
		if (state == 1) {
			DCCrash.highlightFont.drawString(g, (level + 1) + "/10", width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
		}
	}
}
