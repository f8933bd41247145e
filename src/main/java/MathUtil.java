/**
 * Fixed-point math where a full turn is 256 steps: sin and cos index sinTable by the angle masked
 * to a byte, atan2 maps a vector through atanTable to such an angle, and the delta and range
 * helpers wrap at 256. Both tables are static and null until assigned, and the constructor resets
 * them to null for every caller. The random helpers share one linear congruential seed.
 * segmentIntersect reads the static segments array and writes the static intersection array, so
 * both must be allocated and the four points set before the call.
 */
public final class MathUtil {
    /**
     * 256 entries indexed by angle & 0xFF; sin and cos throw while it is null.
     */
    static int[] sinTable = null;
    /**
     * atan2 reads indices 0..511 for octant plus slope and 512..518 for exact diagonals, so the
     * table needs at least 519 entries.
     */
    static byte[] atanTable = null;
    /**
     * Shared state of the generator; each call to nextRandom or nextRandomPositive advances it.
     */
    static long seed;
    /**
     * Four {x, y} points: the first line runs from entry 0 to 1, the second from 2 to 3.
     */
    public static int[][] segments;
    /**
     * Receives the {x, y} result of segmentIntersect; must hold two ints.
     */
    public static int[] intersection;
    
    public MathUtil(){
        sinTable = null;
        atanTable = null;
    }
    
    public static int sin(final int angle) {
        return MathUtil.sinTable[angle & 0xFF];
    }
    
    public static int cos(final int angle) {
        // Adds a quarter turn (64 of 256) before the sine lookup.
        return MathUtil.sinTable[angle + 64 & 0xFF];
    }
    
    /**
     * Builds a table index from the octant: 256 when dx is negative, 128 when dy is negative, 64
     * when |dx| exceeds |dy| and the two are swapped, plus the smaller over the larger scaled to
     * 0..63. Example dx=3, dy=-6: quadrant 128, no swap, index 128 + 192/6 = 160. Any exception,
     * such as a null table, returns 0.
     */
    public static int atan2(int dx, int dy) {
		int angle = 0;
		try {
			int quadrant = 0;
			
			if (dx < 0) {
				quadrant = 256;
				dx = -dx;
			}
			if (dy < 0) {
				quadrant |= 0x80;
				dy = -dy;
			}
			if (dx == dy) {
				// Equal magnitudes, including 0,0, use the diagonal entries after the 512 sector
				// table; quadrant here is 0, 128, 256 or 384, giving 512..518.
				angle = (MathUtil.atanTable[512 + (quadrant >> 6)] & 0xFF);
			}
			else {
				if (dy < dx) {
					quadrant |= 0x40;
					final int temp = dx;
					dx = dy;
					dy = temp;
				}
				if (dy == 0) {
					angle = (MathUtil.atanTable[quadrant] & 0xFF);
				}
				else {
					angle = (MathUtil.atanTable[quadrant + ((dx << 6) / dy)] & 0xFF);
				}
			}
		}
		catch (Exception ex) {}
		return angle;
	}
    
    public static int nextRandom() {
        // Returns bits 16..47 of the 64-bit seed, so the result can be negative.
        return (int)((MathUtil.seed = MathUtil.seed * 1103515245L + 12345L) >> 16);
    }
    
    public static int nextRandomPositive() {
        // Masking to 30 bits keeps the result in 0..1073741823.
        return (int)((MathUtil.seed = MathUtil.seed * 1103515245L + 12345L) >> 16) & 0x3FFFFFFF;
    }
    
    /**
     * Newton iteration started at value itself; stops once the guess no longer drops, giving the
     * floor root. Example 10: 10, 5, 3, then 3 again, so 3. Zero and negative input return 1.
     */
    public static int sqrt(final int value) {
        if (value <= 0) {
            return 1;
        }
        int guess = value;
        int previous;
        do {
            previous = guess;
        } while ((guess = guess + value / guess >> 1) < previous && guess > 0);
        return guess;
    }
    
    public static int max(final int v1, final int v2) {
        if (v1 > v2) {
            return v1;
        }
        return v2;
    }
    
    public static int min(final int v1, final int v2) {
        if (v1 < v2) {
            return v1;
        }
        return v2;
    }
    
    public static int clamp(final int value, final int low, final int high) {
        // The upper bound is applied first, so when low exceeds high the result is low.
        return max(min(value, high), low);
    }
    
    /**
     * Unsigned shortest distance between two angles in 0..255, giving 0..128. Example 250 and 10:
     * 240 becomes 256 - 240 = 16.
     */
    public static int angleDiff(final int v1, final int v2) {
        int dist;
        if ((dist = v1 - v2) < 0) {
            dist = -dist;
        }
        if (dist > 128) {
            dist = 256 - dist;
        }
        return dist;
    }
    
    /**
     * True when angle lies on the arc going up from start to end, wrapping at 256. Example: start=250,
     * end=10, angle=5 gives 11 within 16.
     */
    public static boolean inRange(final int angle, final int start, final int end) {
        final int offset = (angle - start) & 0xFF;
        return (end - start & 0xFF) >= offset;
    }
    
    public static int abs(final int n) {
        if (n > 0) {
            return n;
        }
        return -n;
    }
    
    // Intersects line segments[0]-segments[1] with segments[2]-segments[3]; mode 1 accepts points outside the segments.
    public static boolean segmentIntersect(final int mode) {
        final long x1 = MathUtil.segments[0][0];
        final long y1 = MathUtil.segments[0][1];
        final long x2 = MathUtil.segments[1][0];
        final long y2 = MathUtil.segments[1][1];
        final long x3 = MathUtil.segments[2][0];
        final long y3 = MathUtil.segments[2][1];
        final long x4 = MathUtil.segments[3][0];
        final long y4 = MathUtil.segments[3][1];
        // Zero means parallel or coincident lines; intersection is then left unchanged.
        final long denominator = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (denominator == 0L) {
            return false;
        }
        final long cross1 = x1 * y2 - y1 * x2;
        final long cross2 = x3 * y4 - y3 * x4;
        final long numeratorX = cross1 * (x3 - x4) - cross2 * (x1 - x2);
        final long numeratorY = cross1 * (y3 - y4) - cross2 * (y1 - y2);
        // Long division truncates toward zero, so the point is rounded to integer coordinates
        // before the bounds test.
        MathUtil.intersection[0] = (int)(numeratorX / denominator);
        MathUtil.intersection[1] = (int)(numeratorY / denominator);
        if (mode == 1) {
            return true;
        }
        // Each bracket rejects a coordinate that lies outside its segment's endpoints in both
        // orders; points on an endpoint count as inside.
        if (((MathUtil.intersection[0] < MathUtil.segments[0][0] || MathUtil.intersection[0] > MathUtil.segments[1][0]) && (MathUtil.intersection[0] > MathUtil.segments[0][0] || MathUtil.intersection[0] < MathUtil.segments[1][0])) || ((MathUtil.intersection[1] < MathUtil.segments[0][1] || MathUtil.intersection[1] > MathUtil.segments[1][1]) && (MathUtil.intersection[1] > MathUtil.segments[0][1] || MathUtil.intersection[1] < MathUtil.segments[1][1])) || ((MathUtil.intersection[0] < MathUtil.segments[2][0] || MathUtil.intersection[0] > MathUtil.segments[3][0]) && (MathUtil.intersection[0] > MathUtil.segments[2][0] || MathUtil.intersection[0] < MathUtil.segments[3][0])) || ((MathUtil.intersection[1] < MathUtil.segments[2][1] || MathUtil.intersection[1] > MathUtil.segments[3][1]) && (MathUtil.intersection[1] > MathUtil.segments[2][1] || MathUtil.intersection[1] < MathUtil.segments[3][1]))) {
            return false;
        }
        return true;
    }
    
    /**
     * Signed shortest turn from one angle to the other, in -128..128, after masking both to a
     * byte. Example from 250 to 10: -240 is below -128 so it becomes 16.
     */
    public static int wrappedDelta(final int from, final int to) {
        int delta;
        if ((delta = (to & 0xFF) - (from & 0xFF)) >= 0) {
            if (delta > 128) {
                delta -= 256;
            }
        }
        else if (delta < -128) {
            delta += 256;
        }
        return delta;
    }
    
    public static int angleBetween(final int[] from, final int[] to) {
        // Points are {x, y} arrays; the angle points from the first toward the second.
        return atan2(to[0] - from[0], to[1] - from[1]);
    }
    
    public static int atan2Points(final int x1, final int y1, final int x2, final int y2) {
        return atan2(x2 - x1, y2 - y1);
    }
    
    /**
     * Squared Euclidean distance between two {x, y} points; dist and distanceTo take sqrt of
     * these.
     */
    public static int distSq(final int[] from, final int[] to) {
        final int dx = to[0] - from[0];
        final int dy = to[1] - from[1];
        return dx * dx + dy * dy;
    }
    
    public static int distSqToPoint(final int[] from, final int x, final int y) {
        final int dx = x - from[0];
        final int dy = y - from[1];
        return dx * dx + dy * dy;
    }
    
    public static int dist(final int[] from, final int[] to) {
        return sqrt(distSq(from, to));
    }
    
    public static int distanceTo(final int[] from, final int x, final int y) {
        return sqrt(distSqToPoint(from, x, y));
    }
    
}
