final class TileFlags {
	// Key code (its low nine bits) to the key's bit in the masks below.
	static short[] keyBits;

	private static int pressedKeys;
	private static int releasedKeys;
	public static int heldKeys;
	// The keys the match reads this frame: in a match (mode 6) those held and those tapped since the last
	// commit, elsewhere those pressed since it.
	public static int frameKeys;
	static boolean dirty;
	static MainCanvas flagSource;
	public static int keyState;
	public static int keyLatch;

	public static void updateKey(int keyCode, boolean pressed) {
		// Only the low nine bits of keyCode pick the entry, so keyBits needs at least 512 entries.
		int bit = TileFlags.keyBits[keyCode &= 511];
		if (pressed) {
			pressedKeys |= bit;
			heldKeys |= bit;
		}
		else {
			releasedKeys |= bit;
			heldKeys &= ~bit;
		}
	}
	
	
	public static void commitKeys() {
		
		if(MainCanvas.mode == 6) {
			frameKeys = (pressedKeys & releasedKeys) | heldKeys;
		} else {
			frameKeys = pressedKeys;
		}
        
		// Pending bits cover a single commit.
		pressedKeys = 0;
        releasedKeys = 0;
	}
}
