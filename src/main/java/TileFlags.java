final class TileFlags {
	static short[] flagTable;

	private static int pendingFlags;
	private static int pendingClear;
	public static int stateFlags;
	public static int committedFlags;
	static boolean dirty;
	static MainCanvas flagSource;
	public static int keyState;
	public static int keyLatch;

	public static void updateFlag(int i, boolean on) {
		// Only the low nine bits of i pick the entry, so flagTable needs at least 512 entries.
		int flag = TileFlags.flagTable[i &= 511];
		if (on) {
			pendingFlags |= flag;
			stateFlags |= flag;
		}
		else {
			pendingClear |= flag;
			stateFlags &= ~flag;
		}
	}
	
	
	public static void commitFlags() {
		
		if(MainCanvas.mode == 6) {
			committedFlags = (pendingFlags & pendingClear) | stateFlags;
		} else {
			committedFlags = pendingFlags;
		}
        
		// Pending bits cover a single commit.
		pendingFlags = 0;
        pendingClear = 0;
	}
}
