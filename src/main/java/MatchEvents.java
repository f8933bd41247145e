// Formation and role tables: lines per formation, position code per slot, code to role, slot markers.
public class MatchEvents {

    // [f][0] is the number of outfield lines, [f][1..] the players in each line (keeper to attack); 13 formations (0-12).
    public static int[][] formationLines = {
        {3, 4, 4, 2},       // 4-4-2
        {3, 4, 3, 3},       // 4-3-3
        {3, 4, 5, 1},       // 4-5-1
        {3, 3, 5, 2},       // 3-5-2
        {3, 3, 4, 3},       // 3-4-3
        {3, 5, 3, 2},       // 5-3-2
        {3, 5, 4, 1},       // 5-4-1
        {4, 4, 2, 3, 1},    // 4-2-3-1
        {4, 4, 1, 4, 1},    // 4-1-4-1
        {4, 4, 3, 1, 2},    // 4-3-1-2
        {4, 3, 4, 1, 2},    // 3-4-1-2
        {4, 4, 3, 2, 1},    // 4-3-2-1
        {4, 4, 4, 1, 1}     // 4-4-1-1
    };

    // Position code of each slot, in formationLines order: 0 keeper, 1-5 defender, 6-10 and 14 midfielder,
    // 11-13 and 15-17 forward.
    public static int[][] slotPositions = {
        {0, 1, 2, 4, 5, 6, 7, 9, 10, 11, 13},
        {0, 1, 2, 4, 5, 7, 8, 9, 11, 12, 13},
        {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 12},
        {0, 2, 3, 4, 6, 7, 8, 9, 10, 11, 13},
        {0, 2, 3, 4, 6, 7, 9, 10, 11, 12, 13},
        {0, 1, 2, 3, 4, 5, 7, 8, 9, 11, 13},
        {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 12},
        {0, 1, 2, 4, 5, 7, 9, 15, 16, 17, 12},
        {0, 1, 2, 4, 5, 14, 6, 7, 9, 10, 12},
        {0, 1, 2, 4, 5, 7, 8, 9, 14, 11, 13},
        {0, 2, 3, 4, 6, 7, 9, 10, 14, 11, 13},
        {0, 1, 2, 4, 5, 7, 8, 9, 15, 17, 12},
        {0, 1, 2, 4, 5, 6, 7, 9, 10, 16, 12}
    };

    // Position menu index to formation id: one entry per outfield position code 1-17, the first formation that has it.
    public static int[] positionFormations = {0, 0, 3, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 8, 7, 7, 7};

    // Position menu index to its position code.
    public static int[] positionCodes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

    // Shirt number shown for each formation and row.
    public static int[][] shirtNumbers = new int[13][18];

    static {
        for (int f = 0; f < 13; f++) {
            for (int row = 0; row < 18; row++) {
                shirtNumbers[f][row] = row + 1;
            }
        }
    }

    public static void init() {
    }

    public static void prepare() {
    }

    // Role of a position code: 0 keeper, 1 defender, 2 midfielder, 3 forward.
    public static int roleOf(int code) {
        switch (code) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            return 1;
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 14:
            return 2;
        case 11:
        case 12:
        case 13:
        case 15:
        case 16:
        case 17:
            return 3;
        default:
            return 0;
        }
    }

    public static boolean isKeeper(int formation, int slot) {
        return slot == 0;
    }

    public static boolean isDefender(int formation, int slot) {
        return slot != 0 && roleOf(slotPositions[formation][slot]) == 1;
    }

    public static boolean isMidfielder(int formation, int slot) {
        return slot != 0 && roleOf(slotPositions[formation][slot]) == 2;
    }

    public static boolean isForward(int formation, int slot) {
        return slot != 0 && roleOf(slotPositions[formation][slot]) == 3;
    }

    // Marker {x, y, role} of each of the 11 slots inside a width x height pitch image: the keeper and then each
    // line get an equal band across x, and the players of a line are spread evenly down y.
    public static int[][] layoutFormation(int formation, int variant, int width, int height, int a, int b) {
        int[][] markers = new int[11][3];
        int lines = formationLines[formation][0];
        markers[0][0] = width / (2 * (lines + 1));
        markers[0][1] = height / 2;
        markers[0][2] = 0;
        int slot = 1;
        for (int line = 1; line <= lines; line++) {
            int count = formationLines[formation][line];
            for (int i = 1; i <= count; i++) {
                markers[slot][0] = (2 * line + 1) * width / (2 * (lines + 1));
                markers[slot][1] = i * height / (count + 1);
                markers[slot][2] = roleOf(slotPositions[formation][slot]);
                slot++;
            }
        }
        return markers;
    }

    public static void storeFormation(int side, int formation) {
    }

    public static void resetEvents() {
    }

    public static void resetPositions() {
    }
}
