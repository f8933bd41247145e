// Ball flight: a kick's flight from its launch point to its target, and the ball's hold and release.
public class Trajectory {

    // Flight records, allocated by MainCanvas; [0] is the ball's flight: [0..2] its target point, [7] step, [8] steps.
    public static int[][] bodies;

    // Gravity and drag of the last flight solved by init, used by sample.
    static int gravity;
    static int drag;

    // Solves the launch from (x0, y0, z0) that reaches (x1, y1, z1) after steps steps, each step moving by the
    // velocity >> 8, then scaling the horizontal velocity by drag / 256 and taking gravity off the vertical one.
    // e[base + 0..2] gets the start, e[base + 3..5] the velocity (units << 8 per step), e[base + 7] step 0 and
    // e[base + 8] the steps.
    public static void init(int[] e, int base, int steps, int x0, int y0, int z0, int x1, int y1, int z1,
            int gravity, int drag) {
        if (steps < 1) {
            steps = 1;
        }
        Trajectory.gravity = gravity;
        Trajectory.drag = drag;
        // The horizontal velocity falls as drag^k, so the distance after n steps is v0 (1 - r^n) / (1 - r).
        long rn = 65536;
        for (int i = 0; i < steps; i++) {
            rn = rn * drag >> 8;
        }
        long scale;
        if (drag >= 256 || rn >= 65536) {
            scale = 65536L / steps;
        } else {
            scale = ((256L - drag) << 24) / (65536 - rn);
        }
        e[base] = x0;
        e[base + 1] = y0;
        e[base + 2] = z0;
        e[base + 3] = (int) ((x1 - x0) * scale >> 8);
        e[base + 4] = (int) ((y1 - y0) * scale >> 8);
        e[base + 5] = (int) ((((long) (z1 - z0) << 8) + (long) gravity * steps * (steps - 1) / 2) / steps);
        e[base + 7] = 0;
        e[base + 8] = steps;
    }

    // Writes the position after step steps into e[base + 0..2], stepping on from the step reached so far.
    public static void sample(int[] e, int base, int step) {
        while (e[base + 7] < step) {
            step(e, base, gravity, drag);
        }
    }

    // One step of flight: move, then drag and gravity.
    public static void step(int[] e, int base, int gravity, int drag) {
        e[base] += e[base + 3] >> 8;
        e[base + 1] += e[base + 4] >> 8;
        e[base + 2] += e[base + 5] >> 8;
        e[base + 3] = e[base + 3] * drag >> 8;
        e[base + 4] = e[base + 4] * drag >> 8;
        e[base + 5] -= gravity;
        e[base + 7]++;
    }

    // A kicked ball is still on its way to the target point.
    public static boolean isLive() {
        return bodies != null && bodies[0][8] > 0 && bodies[0][7] < bodies[0][8];
    }

    public static int getX(int body) {
        return bodies[body][0];
    }

    public static int getY(int body) {
        return bodies[body][1];
    }

    public static boolean isHeld() {
        return FieldState.ballHolder != null;
    }

    // Drops the ball from its holder where it is.
    public static void release(int[] ball, int value) {
        FieldState.loseBall();
        ball[3] = value;
        ball[4] = value;
        ball[5] = value;
    }
}
