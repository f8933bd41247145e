// Ball flight: a kick's flight from its launch point to its target, and the ball's hold and release.
public class Trajectory {

    // Flight records, allocated by MainCanvas; [0] is the ball's flight: [0..2] position, [7] step, [8] steps.
    public static int[][] bodies;

    public static void init(int[] e, int base, int steps, int x0, int y0, int z0, int x1, int y1, int z1,
            int gravity, int drag) {
    }

    public static void sample(int[] e, int base, int step) {
    }

    public static boolean isLive() {
        return false;
    }

    public static int getX(int body) {
        return bodies[body][0];
    }

    public static int getY(int body) {
        return bodies[body][1];
    }

    public static boolean isHeld() {
        return false;
    }

    public static void release(int[] ball, int value) {
    }
}
