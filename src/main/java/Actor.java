/**
 * Movable object kept in 16.16 fixed point for position, forces and heading. Angles use 256 units
 * per full turn, with cosine taken as Battle.sin(angle + 64).
 */
public final class Actor {

    // -- Type / group --

    public int type;

    // -- Boundaries --
    private final int maxRange;  // reported as 0 while state == 1
    private final int minRange;  // reported as 0 while state == 1

    // -- Cached dimensions --
    public int radius; // average approximate distance of the shape vertices

    // -- Fixed-point position (upper 16 = pixels, lower 16 = fraction) --
    public int posX;
    public int posY;

    // -- Velocity/forces (fixed-point) --
    private int heading;  // heading in 16.16 (angle<<16)
    private int forceX;
    private int forceY;
    private int spin;   // rotational acceleration
    public int velX;
    public int velY;
    private int spinRate; // rotational velocity
    public int thrust;
    private int targetSpeed; // targetSpeed in fixed-point
    private int tickAccum;   // time not yet consumed by physics steps

    // -- Physics constants --
    private int invMass;    // invMass = 65536/unitScale
    private int turnFactor; // turnFactor for rotation
    private int damping;    // fraction of force removed per physics step
    private int scale;      // scale in fixed-point

    // -- Collision AABB (fixed-point) --
    public int minX;
    public int minY;
    public int extentX;
    public int extentY;

    public int health;

    // -- State machine --
    public int state = -1;
    public int rounds;
    public int ammo;
    public int counter;
    private int charge= 0; // stored as value << 10
    public int effectType;
    private int effectTimer;

    public int cooldown;
    public int stamina;
    public int delay;
    public int pauseTimer;

    public int offsetX; // display offset X
    public int offsetY; // display offset Y
    public int spriteWidth;
    public int spriteHeight;
    public int spriteAngle;
    public int scratch;

    // -- Sprite shape data for smooth rotation --
    // shapes[frameIndex][vertexIndex] = {x, y} pixel offsets from the position.
    private int[][][] shapes;
    public int frameIndex;

    // -- Forces scaled by scale, refreshed on each update --
    public int scaledForceX;
    public int scaledForceY;

    // -- Misc fields referenced by app code --
    public int speedFactor; // adjusted unit scale
    public boolean active = true;

    // -- Type-specific constants --
    // Interaction matrix indexed by [higher type][lower type].
    private static final boolean[][] compat = {
        {true},
        {true, true},
        {false, false, false},
        {true, false, false, false},
        {false, true, false, false, false},
        {true, false, false, false, false, false},
        {true, true, false, false, false, true, false},
    };
    /**
     * Draw-order group for each type 0..6.
     */
    private static final byte[] typeGroup = {1, 1, 2, 0, 1, 0, 1};

    // -- Constructors / factory methods --

    private Actor(int type, int maxRange, int minRange, int[][][] shapes) {
        this.type = type;
        this.maxRange = maxRange;
        this.minRange = minRange;
        this.shapes = shapes;

        // Only types 0 and 1 get a nonzero turn factor; for other types spinRate stays 0, so they
        // never rotate.
        switch (type) {
            case 0:
            case 1:
                turnFactor = 131;
                break;
            default:
                break;
        }
        scale = 65536;

        // Calculate radius and bounding box from shape vertices in pixels
        int vertexCount = 0;
        int lowX = Integer.MAX_VALUE;
        int lowY = Integer.MAX_VALUE;
        int highX = Integer.MIN_VALUE;
        int highY = Integer.MIN_VALUE;
        for (int s = 0; s < this.shapes.length; s++) {
            int[][] rows = this.shapes[s];
            for (int v = 0; v < rows.length; v++) {
                int[] pt = rows[v];
                radius += approxLength(pt[0], pt[1]);
                vertexCount++;
                lowX = Math.min(lowX, pt[0]);
                lowY = Math.min(lowY, pt[1]);
                highX = Math.max(highX, pt[0]);
                highY = Math.max(highY, pt[1]);
            }
        }
        // Integer average in pixels; for example, vertex lengths 5 and 6 give radius 5.
        radius /= vertexCount;
        // Store AABB in fixed-point
        minX = lowX << 16;
        minY = lowY << 16;
        extentX = (highX - lowX) << 16;
        extentY = (highY - lowY) << 16;
    }

    public static Actor create(int type, int maxRange, int minRange, int unitScale, int[][][] shapes) {
        Actor actor = new Actor(type, maxRange, minRange, shapes);
        actor.setUnitScale(unitScale);
        actor.setEffect(0, 0);
        // 16384 removes a quarter of the force each physics step.
        actor.damping = 16384;
        return actor;
    }

    private void setUnitScale(int unitScale) {
        // unitScale must be nonzero, and above 65536 the quotient is 0 and the actor cannot move.
        // For example, 10 gives 6553 and 1250 gives 52.
        invMass = 65536 / unitScale;
        speedFactor = invMass;
    }

    public static Actor createSlow(int maxRange, int[][][] shapes) {
        Actor actor = new Actor(2, maxRange, 0, shapes);
        actor.setUnitScale(10);
        // 13107 removes about a fifth of the force per step; the 0 in createFast removes none.
        actor.damping = 13107;
        return actor;
    }

    public static Actor createFast(int maxRange, int[][][] shapes) {
        Actor actor = new Actor(4, maxRange, 0, shapes);
        actor.setUnitScale(1250);
        actor.damping = 0;
        return actor;
    }

    public final int getMaxRange() {
        // While state is 1, both ranges report 0.
        if (state == 1) {
            return 0;
        }
        return maxRange;
    }

    /** Teleport actor to pixel coordinates. */
    public final void setPosition(int x, int y) {
        posX = x << 16;
        posY = y << 16;
    }

    /** Set heading angle. */
    public final void setHeading(int angle) {
        heading = angle << 16;
    }

    /** Get pixel X position. */
    public final int getX() {
        return posX >> 16;
    }

    /** Get pixel Y position. */
    public final int getY() {
        return posY >> 16;
    }

    /** Get heading angle. */
    public final int getHeading() {
        return heading >> 16;
    }

    public final void setSpeed(int speed) {
        // Stored relative to the current scale; at scale 65536 the target equals speed.
        targetSpeed = fixedDiv(speed, scale);
    }

    /** Update actor physics. */
    public final void update(int ticks) {
        tickAccum += ticks;
        // Physics runs in 100-tick steps, and the strict comparison leaves an exact 100 pending.
        // For example, 250 accumulated ticks run two steps and leave 50.
        while (tickAccum > 100) {
            stepPhysics();
            tickAccum -= 100;
        }
        // Apply velocity to position
        posX += velX * ticks;
        posY += velY * ticks;
        heading += spinRate * ticks;
        // Keeps the integer angle within 0..255 and preserves the fraction.
        heading &= 0xFFFFFF;

        // Update smooth shape frame index
        if (shapes != null) {
            int step = 128 / shapes.length;
            // Half a frame width offsets the rounding. With 8 frames the step is 16, so heading
            // 192 gives frame 0 and heading 0 gives frame 6.
            frameIndex = ((192 - getHeading() + step) & 255) * shapes.length / 256;
        }

        // Timers of types 2, 3, 4 and 6
        if (type == 2 || type == 3 || type == 4 || type == 6) {
            pauseTimer -= ticks;
            delay -= ticks;
            // After its delay, type 2 turns into type 3 and stops
            if (type == 2 && delay < 0) {
                type = 3;
                forceX = 0;
                forceY = 0;
                spin = 0;
                thrust = 0;
                recomputeVelocity();
            }
        }

        // Charge build-up for type 1
        if (type == 1 && state == -1) {
            // Charge grows only once it is already positive, by 3.25 raw units per tick. It is
            // capped at 66560, which getCharge reports as 65.
            if (charge > 0 && charge < 65536 + 1024) {
                charge = Math.min(65536 + 1024, charge + ticks * 65 / 20);
            }
        }

        if (type == 1 && stamina > 0) {
            stamina -= ticks;
        }

        // Effect timer
        if (effectTimer > 0) {
            effectTimer -= ticks;
            if (effectTimer <= 0) {
                effectType = 0;
                // When the effect expires, the scale is restored to 1.0.
                setMaxScale(65536);
            }
        }

        // Cooldown
        if (cooldown > 0) {
            cooldown -= ticks;
        }

        // Snap spin to zero
        if (Math.abs(spin) < 1000) {
            spin = 0;
            // Snap heading to the nearest frame angle
            int step = 256 / shapes.length << 16;
            heading = (heading + step / 2) / step * step;
        }

        // Cache scaled forces
        scaledForceX = fixedMul(forceX, scale);
        scaledForceY = fixedMul(forceY, scale);
    }

    /** Physics step using accelerations and turnFactor. */
    private void stepPhysics() {
        int head = heading >> 16;

        int cosT = Battle.sin(head + 64);
        int sinT = Battle.sin(head);
        // Thrust and target spin are multiplied by 100 because one step stands for 100 ticks.
        int forceThrustX = fixedMul(cosT, thrust * 100);
        int forceThrustY = fixedMul(sinT, thrust * 100);
        int targetSpin = targetSpeed * 256 * 100;

        // Thrust and steering apply to types 0 and 1 only
        if (type == 0 || type == 1) {
            // Halve accumulated forces while inactive
            if (!active) {
                forceX /= 2;
                forceY /= 2;
                spin /= 2;
            }

            // Forces blend about 0.8 of the old value with 0.2 of the thrust target (13108/65536).
            int damp = 52428; // about 0.8
            forceX = fixedMul(forceX, damp) + fixedMul(forceThrustX, 16384 - 3276);
            forceY = fixedMul(forceY, damp) + fixedMul(forceThrustY, 16384 - 3276);
            spin = fixedMul(spin, damp) + fixedMul(targetSpin, 16384 - 3276);
        }

        // Damping
        forceX = fixedMul(forceX, 65536 - damping);
        forceY = fixedMul(forceY, 65536 - damping);
        spin = fixedMul(spin, 9831);

        recomputeVelocity();
    }

    private void recomputeVelocity() {
        velX = fixedMul(forceX, invMass);
        velY = fixedMul(forceY, invMass);
        spinRate = fixedMul(spin, turnFactor);
    }

    public static int fixedMul(int x, int y) {
        // 16.16 multiply split into high and low halves
        int hi1 = x >> 16;
        int hi2 = y >> 16;
        int lo1 = x & 65535;
        int lo2 = y & 65535;
        // Four partial products replace a 64-bit multiply. For example, 1.5 * 2.0 gives (2 << 16)
        // + 2 * 32768 = 196608, which is 3.0. Results hold only while the product of the integer
        // parts fits in 16 bits.
        return (hi1 * hi2 << 16) + hi1 * lo2 + hi2 * lo1 + (lo1 * lo2 >>> 16);
    }

    public static int fixedDiv(int num, int den) {
        // Widening to long before the shift keeps num << 16 in range, and den 0 throws
        // ArithmeticException. For example, 3 and 2 give 98304, which is 1.5.
        return (int) (((long) num << 16) / den);
    }

    /**
     * Bit-by-bit square root of a 16.16 value, returned in 16.16. The first trial bit is 2^44, so
     * the shifted radicand must stay below 2^46. For example, 4.0 (262144) gives 131072, which is
     * 2.0.
     */
    private static int isqrt(long radicand) {
        long quotient = 0L;
        long remainder = radicand << 16;
        for (long bit = 1L << 44; bit != 0; bit >>= 2) {
            long trial = quotient + bit;
            quotient >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                quotient += bit;
            }
        }
        return (int) quotient;
    }

    /**
     * 53/128 is about 0.41; for (3, 4) this gives 4 + 1 = 5.
     */
    private static int approxLength(int first, int second) {
        // Approximate vector length: max(a,b) + (min(a,b) * 53 / 128)
        int absB = Math.abs(second);
        int absA = Math.abs(first);
        return Math.max(absA, absB) + (Math.min(absA, absB) * 53 >> 7);
    }

    /** Exact integer hypotenuse. */
    public static int hypot(int x, int y) {
        // Floor of the exact root in the inputs' units, so 16.16 inputs give a 16.16 distance; (3,
        // 4) gives 5.
        long sum = (long) x * x + (long) y * y;
        long quotient = 0L;
        for (long bit = 1L << 60; bit != 0; bit >>= 2) {
            long trial = quotient + bit;
            quotient >>= 1;
            if (trial <= sum) {
                sum -= trial;
                quotient += bit;
            }
        }
        return (int) quotient;
    }

    /** Check whether any vertex of the current shape lies inside a rectangle. */
    public final boolean overlaps(int x, int y, int w, int h) {
        // Only vertices are tested against the half-open rectangle, so a rectangle lying inside
        // the shape without containing a vertex reports false.
        if (shapes != null) {
            int[][] rows = getCurrentShape();
            for (int v = 0; v < rows.length; v++) {
                int px = (posX >> 16) + rows[v][0];
                int py = (posY >> 16) + rows[v][1];
                if (px >= x && px < x + w && py >= y && py < y + h) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int getMinRange() {
        if (state == 1) {
            return 0;
        }
        return minRange;
    }

    public final int getCharge() {
        return charge>>10;
    }

    public final void setCharge(int i) {
        charge= i<<10;
    }

    public final void setEffect(int type, int timer) {
        effectType = type;
        effectTimer = timer;
    }

    /** Set display offset. */
    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /** Get current animation frame shape data. */
    public final int[][] getCurrentShape() {
        return shapes[frameIndex];
    }

    /** Push back along the given angle when moving against it, adding spin. */
    public final void steerToward(int target) {
        int cosT = Battle.sin(target + 64);
        int sinT = Battle.sin(target);
        int dot = fixedMul(scaledForceX, cosT) + fixedMul(scaledForceY, sinT);
        // Acts only when the scaled force points against the target direction.
        if (dot < 0) {
            // About 2.18 times the opposing force pushes back, and 0.32 of that goes into spin,
            // signed by which side of the heading the target lies.
            int turn = -fixedMul(dot, 142868);
            applyImpulse(fixedMul(cosT, turn), fixedMul(sinT, turn));
            int cur = heading >> 16;
            int cosC = Battle.sin(cur + 64);
            int sinC = Battle.sin(cur);
            int amount = fixedMul(turn, 20971);
            int diff = fixedMul(cosC, sinT) - fixedMul(sinC, cosT);
            spin += diff < 0 ? -amount : amount;
        }
    }

    /**
     * Apply a shot impulse and return a heuristic score.
     */
    public final int evaluateShot(int dirX, int dirY, int power, int targetX, int targetY) {
        // Current speed
        int vx = fixedMul(forceX, scale) / 256;
        int vy = fixedMul(forceY, scale) / 256;
        int len1 = isqrt(fixedMul(vx, vx) + fixedMul(vy, vy));

        // Potential new speed with impulse
        int impulseX = fixedMul(dirX, power);
        int impulseY = fixedMul(dirY, power);
        int nx = vx + impulseX / 256;
        int ny = vy + impulseY / 256;
        int len2 = isqrt(fixedMul(nx, nx) + fixedMul(ny, ny));
        int dLen = Math.abs(len2 - len1) * 256;

        // Cross product for torque estimation
        int dx = targetX - posX;
        int dy = targetY - posY;
        int cross = fixedMul(dx, impulseY) - fixedMul(dy, impulseX);

        // Changes spin and force before scoring, so each call alters the actor as well as
        // returning a score.
        spin -= fixedMul(cross, 458);

        applyImpulse(impulseX, impulseY);

        // 524288 is 8.0, subtracted before the floor at 0.
        int clamped = Math.max(0, fixedMul(dLen, 1310)
                + fixedMul(power, 655)
                + fixedMul(Math.abs(cross), 32) - 524288);
        int score = fixedMul(clamped, 6553);

        // Scale to 0-100
        return fixedDiv(100*score, 65536 + score) >> 16;
    }

    /** Apply an impulse to forceX/forceY. */
    public final void applyImpulse(int impulseX, int impulseY) {
        // A larger scale makes the same impulse move the actor less.
        forceX += fixedDiv(impulseX, scale);
        forceY += fixedDiv(impulseY, scale);
        recomputeVelocity();
    }

    /** Whether this actor interacts with another per type matrix. */
    public final boolean canInteract(Actor other) {
        // Ordering the pair makes the check symmetric.
        int lo = type < other.type ? type : other.type;
        int hi = type > other.type ? type : other.type;
        return compat[hi][lo];
    }

    /** Compare draw order by type group, then by Y position. */
    public final int compareGroup(Actor other) {
        byte g1 = typeGroup[type];
        byte g2 = typeGroup[other.type];
        if (g1 == g2) {
            // Ties within a group sort by raw fixed-point Y.
            return posY - other.posY;
        }
        return g1 - g2;
    }

    /** Set the scale and the adjusted unit scale. */
    public final void setMaxScale(int value) {
        scale = value;
        speedFactor = fixedDiv(invMass, value);
    }

    /** Resolve overlap with another actor - push it away. */
    public final void pushAway(Actor other) {
        int dx = other.posX - this.posX;
        int dy = other.posY - this.posY;
        int dist;
        // Coincident positions give no direction, so nothing is pushed.
        if ((dist = hypot(dx, dy)) == 0) {
            return; // exactly overlapping - skip
        }
        // Unit direction
        int inv = fixedDiv(65536, dist);
        int ax = fixedMul(dx, inv);
        int ay = fixedMul(dy, inv);
        // Push proportional to overlap
        int push;
        // 131072000 is 2000 pixels in 16.16, and the push is a fifth of the gap below that, so at
        // 1000 pixels it is worth 200 pixels. Only the other actor moves.
        if ((push = fixedMul(131072000 - dist, 13107)) > 0) {
            other.applyImpulse(fixedMul(ax, push), fixedMul(ay, push));
        }
    }

    /** Apply a torque impulse to spin. */
    public final void addTorque(int torque) {
        spin += torque;
        recomputeVelocity();
    }

    /** Reset physics state to idle. */
    public final void reset() {
        forceX = 0;
        forceY = 0;
        spin = 0;
        setSpeed(0);
        recomputeVelocity();
    }
}
