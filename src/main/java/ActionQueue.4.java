/*
 * Draws a screen by interpreting a byte script. runScript walks a tree of element records in
 * scriptData, starting at scriptPos; each record holds a bounding box, optional images, a child
 * count and a layout code, and children are run with the element's corner as their offset. Images
 * are found through a 16-bit offset table at the start of chunkBuffer. chunkBuffer is a working
 * copy of the script bytes between chunkStart and chunkEnd: copyChunkToBuffer restores it, and
 * decodeRecords patches it with literals, a scroll flag or bytes of sceneParams before a
 * sub-template runs. All state lives in static fields shared across the recursion, so every child
 * overwrites elementRect and overlay bounds are kept on their own stack. In screenMode 1 and 3,
 * layout codes either move the element within its enclosing box or draw widgets directly: a
 * tournament bracket, interval and experience bars, weapon slots, stat radars and an avatar.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ActionQueue {

	/**
	 * Two six-value sets of radar values; code 45 draws one polygon per set.
	 */
	private static int[][] radarValues = new int[2][6];
	/**
	 * Six values built from sceneParams on screen 0 when selectedItem is above 1; they replace
	 * radarValues for that draw.
	 */
	private static int[] radarOverride = new int[6];
	private static int[] uiVars;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static Random random;
	public static int radarFrame = -1;
	public static int redrawFlag;
	public static int screenMode;
	private static byte[] scriptData;
	private static int scriptPos;
	/**
	 * Offset in scriptData of the sub-template table, which holds two little-endian bytes per
	 * template index.
	 */
	private static int templateTableOffset;
	private static int chunkStart;
	private static int chunkEnd;
	/**
	 * Working copy of the current chunk; its first bytes form a table of 16-bit little-endian
	 * offsets indexed by image or record number.
	 */
	private static byte[] chunkBuffer;
	/**
	 * Stack of up to 8 saved element boxes whose overlay is drawn after their children;
	 * overlayDepth is the number in use.
	 */
	private static int[][] overlayRects = new int[8][4];
	private static int overlayDepth;
	private static Graphics graphics;
	private static Sprite[] sprites;
	/**
	 * Per stat: the experience target, the gain drawn so far while the bar animates toward it, and
	 * the level-ups counted for the "+n" popup.
	 */
	private static int[] pendingExp = new int[6];
	private static int[] shownExp = new int[6];
	private static int[] levelGains = new int[6];
	private static int entryCount;
	private static int visibleEntries;
	public static int[] gameVars;
	public static int[] sceneParams;
	private static int selectedItem;
	private static int selectionMode;
	private static boolean highlightActive;
	private static int highlightPos;
	public static int screenId;
	/**
	 * Scroll values read here: [1] is the horizontal and [6] the vertical offset, [7] is positive
	 * while scrolling is active, and [8] is the visible height.
	 */
	private static int[] scrollState = new int[10];
	/**
	 * [0..3] is the box of the element being drawn; [4..7] is the box of the most recent
	 * container-form element, which layout codes use as the parent box.
	 */
	private static int[] elementRect = new int[8];
	public static int activeCursor = -1;
	public static TextBuffer textBuffer = new TextBuffer(500, 0);
	public static TextBuffer[][] popupTexts;
	private static TextBuffer tempText;
	private static boolean refreshPending = false;
	public static TextBuffer lineText = new TextBuffer();
	public static int[] radarColors;
	/**
	 * Per weapon slot: x offset, y offset and base frame number in sprites[26].
	 */
	private static int[][] slotLayout;
	private static boolean visible;
	/**
	 * Index of the stat shown by the next code-43 bar; each such bar increments it.
	 */
	private static int statIndex;
	/**
	 * Distance the highlighted element slides to; slideOffset grows one pixel per draw until it
	 * reaches it.
	 */
	private static int slideTarget;
	private static boolean loading = false;
	private static byte[] scratch = new byte[24];
	private static int slideOffset;
	private static byte[] bracketData;
	/**
	 * Per team: [0] and [1] are compared with tournamentInfo[1] and [0] to choose the highlight
	 * color, and [round + 3] holds that round's score.
	 */
	private static byte[][] teamResults;
	private static byte[] tournamentInfo;
	private static TextBuffer[] teamNames;
	private static int bracketX;
	private static int bracketY;

	/**
	 * Returns the size in bytes of the record at the given offset of the chunk buffer.
	 */
	private static int measureOpSize(int pos) {
		// The size comes from the record type in the first byte. Types 4, 10 and 11 count two
		// header bytes plus nine or three times the size of the record two bytes further on, and
		// unknown types give 0.
		int size = 0;
		switch (chunkBuffer[pos] & 0xFF) {
			case 1: size = 5; break;
			case 3: size = 4; break;
			case 4:
				pos += 2;
				size += 2;
				for (int j = 0; j < 9; j++)
					size += measureOpSize(pos);
				break;
			case 5: size = 15; break;
			case 6: size = 10; break;
			case 7: size = 9; break;
			case 8: size = 13; break;
			case 10:
			case 11:
				pos += 2;
				size += 2;
				for (int j = 0; j < 3; j++)
					size += measureOpSize(pos);
				break;
			case 16: size = 21; break;
			default: break;
		}
		return size;
	}

	/**
	 * Resets chunkBuffer to the unpatched script bytes, undoing earlier decodeRecords writes;
	 * chunkBuffer must hold at least chunkEnd - chunkStart bytes.
	 */
	private static void copyChunkToBuffer() {
		int len = chunkEnd - chunkStart;
		System.arraycopy(scriptData, chunkStart, chunkBuffer, 0, len);
	}

	/**
	 * Reads a list of patch records from the script and applies them to the chunk buffer.
	 *
	 * @param fill true to write the values, false to only advance past them
	 */
	private static void decodeRecords(boolean fill) {
		// Each record names a table slot idx; the write position is that slot's 16-bit offset plus
		// the next byte plus one. With fill false the same bytes are still consumed, so scriptPos
		// ends at the same place either way.
		int count = readDataByte();
		for (int j = 0; j < count; j++) {
			int idx = readDataByte();
			int dst = (readDataByte() + 1)
					+ (chunkBuffer[idx << 1] & 0xFF
					| (chunkBuffer[(idx << 1) + 1] & 0xFF) << 8);
			// The low three bits give how many bytes to write, 0 to 7. Bit 0x40 writes a scroll
			// flag, bit 0x80 writes bytes of a sceneParams entry, and otherwise literal bytes
			// follow in the script.
			int flags = readDataByte();
			int byteSel = 0;
			// Either computed form reads a selector byte, even the 0x40 form, which then ignores
			// it.
			if ((flags & 0xC0) != 0)
				byteSel = readDataByte();
			// For 0x80 the bytes go most significant first: with a count of 2 and
			// sceneParams[byteSel] of 0x1234, e = 0 shifts by 8 and writes 0x12, then e = 1 writes
			// 0x34.
			for (int e = 0; e < (flags & 7); e++) {
				int val;
				if ((flags & 0x40) != 0) {
					val = 0;
					// Writes 1 when scrolling is active or there are more entries than
					// visibleEntries, else 0.
					if (scrollState[7] > 0
							|| entryCount > visibleEntries)
						val = 1;
				} else if ((flags & 0x80) != 0)
					val = sceneParams[byteSel]
							>> ((flags & 7) - 1 - e << 3) & 0xFF;
				else
					val = readDataByte();
				if (fill)
					chunkBuffer[dst] = (byte) val;
				dst++;
			}
		}
	}

	/**
	 * Main recursive draw-scene interpreter.
	 *
	 * @param depth running count of selectable entries
	 * @param parentF inherited flags
	 * @param offsetX X offset from parent
	 * @param offsetY Y offset from parent
	 * @return the count of selectable entries after this element and its children
	 */
	private static int runScript(int depth, int parentF, int offsetX, int offsetY) {
		// Throughout, 255 means no image.
		int overlayImage = 255;
		int[] rect = elementRect;
		// The low two bits of op choose the form: 0 or 1 is a container with children, 2 a compact
		// leaf, 3 a sub-template call; the upper bits flag optional fields.
		int op = readDataByte();

		// bounding box: 4 little-endian shorts
		for (int i = 0; i < 4; i++) {
			int v = scriptData[scriptPos] & 0xFF
					| (scriptData[scriptPos + 1] & 0xFF) << 8;
			scriptPos += 2;
			rect[i] = v;
		}

		// Flag bit 1 from the parent marks an element inside a scrolled container. The scroll
		// offsets are taken off before the parent offset is added, and an element whose y falls
		// outside 0 to scrollState[8] gets flag 2, which suppresses drawing for it and its
		// children.
		int f = parentF;
		if ((f & 1) != 0) {
			f = 0;
			rect[0] -= scrollState[1];
			rect[1] -= scrollState[6];
			// hide elements scrolled out of the visible area
			if (scrollState[7] > 0
					&& (rect[1] < 0 || rect[1] >= scrollState[8]))
				f = 2;
		}
		rect[0] += offsetX;
		rect[1] += offsetY;

		// x and y become the children's offset, so child boxes are stored relative to this
		// element.
		int x = rect[0];
		int y = rect[1];
		int image;
		int childCount;
		int mode;

		if ((op & 3) < 2) {
			int highlightImage = 255;
			image = 255;
			childCount = readDataByte();
			if ((op & 0x80) != 0)
				image = readDataByte();
			if ((op & 0x40) != 0)
				highlightImage = readDataByte();
			// The highlight image replaces the normal one only while a selectable sub-template is
			// highlighted and the element defines one.
			if (highlightActive && highlightImage != 255)
				image = highlightImage;
			// The byte after this flag is read but not used; f = 1 makes every child apply the
			// scroll offsets.
			if ((op & 0x20) != 0) {
				readDataByte();
				f = 1;
			}
			if ((op & 0x10) != 0)
				x -= scrollState[1];
			if ((op & 8) != 0)
				overlayImage = readDataByte();
			// Keeps this box as the parent box in rect[4..7] for the layout codes of the leaves
			// that follow.
			System.arraycopy(rect, 0, rect, 4, 4);
			mode = 0;
		} else {
			if ((op & 3) == 3) {
				// sub-template recursion
				int sub = readDataByte();
				// The chunk is reset and patched with this call site's records first, so the
				// template sees this call's values.
				copyChunkToBuffer();
				decodeRecords(true);
				if ((op & 0x80) != 0) {
					// Selectable entries are counted in depth. With selectionMode 0 every entry is
					// highlighted; otherwise only the entry whose count equals selectedItem is.
					// highlightPos keeps the position of the four bytes skipped next.
					if (selectionMode == 0 || selectedItem == depth) {
						highlightActive = true;
						highlightPos = scriptPos;
					}
					scriptPos += 4;
					int skip = readDataByte();
					scriptPos += skip;
					depth++;
				}
				int savedPos = scriptPos;
				// Jumps to the template body through the table, then applies the template's own
				// records, writing them only while highlighted.
				scriptPos = scriptData[templateTableOffset + (sub << 1)] & 0xFF
						| (scriptData[templateTableOffset + (sub << 1) + 1] & 0xFF) << 8;
				readDataByte();
				decodeRecords(highlightActive);
				runScript(depth, f, x, y);
				// Clears the highlight, restores the unpatched chunk and resumes after the call,
				// so nothing carries into the next sibling. The count returned includes this entry
				// but not selectable entries inside the template.
				highlightActive = false;
				copyChunkToBuffer();
				scriptPos = savedPos;
				return depth;
			}
			// compact form
			image = readDataByte();
			// A compact leaf carries an image byte and a mode byte whose bits above the low two
			// form the layout code a; it has no children.
			mode = readDataByte();
			childCount = 0;
		}

		// Hidden elements still recurse, so their child records are consumed and their selectable
		// entries are still counted.
		if ((f & 2) != 0) {
			image = 255;
			overlayImage = 255;
		}

		// --- render element ---
		if (image != 255 && (f & 2) == 0) {
			// The image number indexes the offset table at the start of chunkBuffer. In the
			// container form mode is 0, so a is 0 and no layout code applies.
			int ptr = chunkBuffer[image << 1] & 0xFF
					| (chunkBuffer[(image << 1) + 1] & 0xFF) << 8;
			int a = mode >> 2;
			int cx = rect[0];
			int cy = rect[1];
			int cw = rect[2];
			int ch = rect[3];

			switch (screenMode) {
			case 1:
				if (a == 35) {
					if (highlightActive)
						slideTarget = 10;
				} else if (a == 36)
					slideTarget = 0;
				else if (a == 40) {
					// tournament bracket
					Graphics g = graphics;
					int round = 0;
					int firstColumnHeight = 0;
					int depthLevels = 0;
					int rowY = 0;
					// Names sit nameInset from the top and bottom of a box two strip frames high.
					int nameInset = sprites[19].getFrameHeight(0) - fontHeight(1) >> 1;
					int boxHeight = sprites[19].getFrameHeight(0) << 1;
					int columnX = 0;
					int columnY = 0;
					// The clip starts below the height of sprites[5] frame 0, so the bracket draws
					// only beneath it.
					g.setClip(0, 0 + sprites[5].getFrameHeight(0), 176, 220);
					int gap = 40;
					// depthLevels counts the halvings from half the team count down to 1; with
					// tournamentInfo[4] at 16 it is 3.
					for (int n = tournamentInfo[4] >> 1; n > 1; n >>= 1) {
						depthLevels++;
					}
					int matches = tournamentInfo[4] >> 1;
					// One pass per round. matches halves each time, and each side draws matches /
					// 2 boxes of two teams; when that reaches 0, only the final box is drawn. For
					// 16 teams, rounds 0 to 2 draw 4, 2 and 1 boxes per side, and round 3 is the
					// final.
					while (matches > 0) {
						int pairs;
						if ((pairs = matches >> 1) > 0) {
							int startY = columnY;
							int team = 0;
							// draw team boxes and connectors
							for (int box = 0; box < pairs; box++) {
								g.setColor(0);
								for (int side = 0; side < 2; side++) {
									// The right half mirrors the left. With depthLevels 3 it
									// starts 1210 pixels further right; depthLevels drops each
									// round while columnX grows by 194, so each side moves one
									// column toward the middle per round.
									int sideOffset = side * ((depthLevels - 1 << 1) * 194 + 120 + 166 + 148);
									drawStretched(g, sprites[19], 0, bracketX + sideOffset + columnX,
											bracketY + columnY, 120);
									drawStretched(g, sprites[19], 0, bracketX + sideOffset + columnX,
											bracketY + columnY + (boxHeight >> 1), 120);

									// nine-patch frame around the box
									Sprite frame = sprites[6];
									// Frames the box with nine border cells from sprites[6], 123
									// pixels wide and boxHeight + 3 high, starting two pixels up
									// and left; the centre cell maps to frame -1.
									int frameX = bracketX + sideOffset + columnX - 1 - 1;
									int frameY = bracketY + columnY - 1 - 1;
									int frameHeight = boxHeight + 1 + 2;
									int[] cellWidths = { 0, 0, 0 };
									int[] cellHeights = { 0, 0, 0 };
									int[] cellFrames = { 0, 1, 2, 3, -1, 4, 5, 6, 7 };
									int cellHeight = 0;
									int clipTop = Sprite.getClipTop(g);
									for (int n = 0; n < 3; n++) {
										cellWidths[n] = frame.getFrameWidth(n);
									}
									for (int n = 0; n < 3; n++) {
										cellHeights[n] = frame.getFrameHeight(n);
									}
									int cellY = frameY;
									for (int row = 0; row < 3; row++) {
										// The middle row and column repeat enough whole tiles to
										// cover the space between the corners, and the last tile
										// is cut so it ends where the bottom row or right column
										// begins.
										int rowRepeat = 1;
										if (row == 1) {
											rowRepeat = (frameHeight - (cellHeights[0] + cellHeights[2]))
													/ cellHeights[1] + 1;
										}
										for (; rowRepeat > 0; rowRepeat--) {
											int cellX = frameX;
											for (int col = 0; col < 3; col++) {
												int colRepeat = 1;
												if (col == 1) {
													colRepeat = (123 - (cellWidths[0] + cellWidths[2]))
															/ cellWidths[1] + 1;
												}
												int cellWidth = cellWidths[col];
												if (row == 1 && cellY + cellHeights[row]
														> frameY + frameHeight - cellHeights[2]) {
													cellHeight = frameY + frameHeight - cellHeights[2] - cellY;
												} else {
													cellHeight = cellHeights[row];
												}
												for (; colRepeat > 0; colRepeat--) {
													if (col == 1 && cellX + cellWidths[col]
															>= frameX + 123 - cellWidths[2]) {
														cellWidth = frameX + 123 - cellWidths[2] - cellX;
													}
													int clipY = cellY;
													int clipHeight = cellHeight;
													// Each cell's clip is trimmed so it starts no higher
													// than clipTop.
													if (cellY < clipTop) {
														clipHeight -= clipTop - cellY;
														clipY = clipTop;
													}
													Sprite.clipRect(g, cellX, clipY, cellWidth, clipHeight);
													frame.drawFrame(g, cellX, cellY, cellFrames[row * 3 + col], 0, 20, 0);
													cellX += cellWidths[col];
												}
												if (col == 1) {
													cellX = frameX + 123 - cellWidths[2];
												}
											}
											cellY += cellHeight;
										}
										if (row == 1) {
											cellY = frameY + frameHeight - cellHeights[2];
										}
									}
									// Restores the bracket clip after the per-cell clipping
									// narrowed it.
									g.setClip(0, 0 + sprites[5].getFrameHeight(0), 176, 220);

									// drawBevel gets the box's inner-edge midpoint, an x 134
									// pixels further toward the middle, and, for even boxes in
									// rounds with several boxes, the midpoint of the box below.
									// When only one box remains per side, all points lie on one
									// horizontal line toward the final.
									if (side == 0) {
										if (pairs > 1) {
											if ((box & 1) == 0) {
												drawBevel(g, bracketX + columnX + 120,
														bracketY + columnY + (boxHeight >> 1),
														bracketX + columnX + 120 + 74 + 60,
														bracketX + columnX + 120,
														bracketY + columnY + (boxHeight >> 1) + boxHeight + gap);
											}
										} else {
											drawBevel(g, bracketX + columnX + 120,
													bracketY + columnY + (boxHeight >> 1),
													bracketX + columnX + 120 + 74 + 60,
													bracketX + columnX + 120 + 74 + 60,
													bracketY + columnY + (boxHeight >> 1));
										}
									} else if (pairs > 1) {
										if ((box & 1) == 0) {
											drawBevel(g, bracketX + sideOffset + columnX,
													bracketY + columnY + (boxHeight >> 1),
													bracketX + sideOffset + columnX - 74 - 60,
													bracketX + sideOffset + columnX,
													bracketY + columnY + (boxHeight >> 1) + boxHeight + gap);
										}
									} else {
										drawBevel(g, bracketX + sideOffset + columnX - 74 - 60,
												bracketY + columnY + (boxHeight >> 1),
												bracketX + sideOffset + columnX - 2,
												bracketX + sideOffset + columnX - 2,
												bracketY + columnY + (boxHeight >> 1));
									}
								}
								// Each box takes boxHeight + gap of column height.
								columnY += boxHeight + gap;
							}

							// draw team names and scores
							for (int slot = 0; slot < pairs << 1; slot++) {
								int sideX;
								// The first half of the slots are left-side boxes and the rest
								// right-side; rowY restarts at the column top for each half.
								if (slot >= pairs) {
									sideX = (depthLevels - 1 << 1) * 194 + 120 + 166 + 148;
								} else {
									sideX = 0;
								}
								if (slot == 0 || slot == pairs)
									rowY = startY;
								// Names appear only for rounds up to tournamentInfo[26]. Round 0
								// lists teams in order with their round score. The round equal to
								// tournamentInfo[26] picks teams through findFirstValid and shows
								// no score. Rounds in between use findNonEmpty and show the score.
								if (round <= tournamentInfo[26]) {
									if (round == 0) {
										for (int line = 0; line < 2; line++) {
											int lineY = line * (boxHeight - fontHeight(1) - (nameInset << 1)) + nameInset;
											int color = 1;
											// Color 4 marks the team whose first two result bytes
											// equal tournamentInfo[1] and tournamentInfo[0]; all
											// others use color 1.
											if (teamResults[team][0] == tournamentInfo[1]
													&& teamResults[team][1] == tournamentInfo[0]) {
												color = 4;
											}
											drawSprite(bracketX + sideX + columnX + 5, bracketY + lineY + rowY, 1,
													teamNames[team], 0, teamNames[team].length(), color, 20);
											// Scores are drawn 15 pixels left of the box's right
											// edge and only for rounds before tournamentInfo[26].
											if (round < tournamentInfo[26]) {
												textBuffer.setLength(0);
												textBuffer.append(teamResults[team][round + 3]);
												drawSprite(bracketX + 120 - 10 + sideX + columnX - 5,
														bracketY + lineY + rowY, 1, textBuffer.duplicate(), 0,
														textBuffer.duplicate().length(), color, 20);
											}
											team++;
										}
									} else if (round == tournamentInfo[26]) {
										for (int line = 0; line < 2; line++) {
											int lineY = line * (boxHeight - fontHeight(1) - (nameInset << 1)) + nameInset;
											team = findFirstValid(team);
											System.out.println(new StringBuffer().append("draw team id 2")
													.append(team).toString());
											int color = 1;
											if (teamResults[team][0] == tournamentInfo[1]
													&& teamResults[team][1] == tournamentInfo[0]) {
												color = 4;
											}
											drawSprite(bracketX + sideX + columnX + 5, bracketY + lineY + rowY, 1,
													teamNames[team], 0, teamNames[team].length(), color, 20);
											team++;
										}
									} else {
										for (int line = 0; line < 2; line++) {
											int lineY = line * (boxHeight - fontHeight(1) - (nameInset << 1)) + nameInset;
											team = findNonEmpty(round, team);
											int color = 1;
											if (teamResults[team][0] == tournamentInfo[1]
													&& teamResults[team][1] == tournamentInfo[0]) {
												color = 4;
											}
											System.out.println(new StringBuffer().append("draw team id3 ")
													.append(team).toString());
											drawSprite(bracketX + sideX + columnX + 5, bracketY + lineY + rowY, 1,
													teamNames[team], 0, teamNames[team].length(), color, 20);
											textBuffer.setLength(0);
											textBuffer.append(teamResults[team][round + 3]);
											drawSprite(bracketX + 120 - 10 + sideX + columnX - 5,
													bracketY + lineY + rowY, 1, textBuffer.duplicate(), 0,
													textBuffer.duplicate().length(), color, 20);
											team++;
										}
									}
								}
								rowY += boxHeight + gap;
							}
							columnX += 194;
							// Round 0 sets firstColumnHeight, the span that later columns and the
							// final are centred in.
							int columnBottom = columnY - gap;
							if (round == 0)
								firstColumnHeight = columnBottom;
							// The next column starts half a step lower so its boxes sit between
							// the two they follow, and its gap is recomputed to spread them over
							// firstColumnHeight. With boxHeight 20 and gap 40, four boxes end at
							// 200; the next column starts at 30 and gap becomes (200 - 100) / 1 =
							// 100, so its two boxes span 30 to 170 with 30 spare at each end.
							columnY = startY + (boxHeight + gap >> 1);
							int nextPairs;
							if ((nextPairs = pairs >> 1) - 2 >= 0)
								gap = (firstColumnHeight - (columnY + boxHeight << 1)
										- (nextPairs - 2) * boxHeight) / (nextPairs - 1);
						} else {
							// final
							g.setColor(16777215);
							g.drawRect(bracketX + columnX - 1,
									bracketY + (firstColumnHeight - boxHeight >> 1) - 1,
									167, boxHeight + 1);
							g.setColor(0);
							g.fillRect(bracketX + columnX,
									bracketY + (firstColumnHeight - boxHeight >> 1),
									166, boxHeight);
							// Finalists are named only when tournamentInfo[30] is 2. The first
							// name starts 2 pixels from the left edge, because i = 0 gives an
							// offset of 0 that is replaced by 2; the second ends 2 pixels from the
							// right.
							if (tournamentInfo[30] == 2) {
								int team = 0;
								for (int i = 0; i < 2; i++) {
									team = findFirstValid(team);
									int color = 1;
									if (teamResults[team][0] == tournamentInfo[1]
											&& teamResults[team][1] == tournamentInfo[0]) {
										color = 4;
									}
									TextBuffer name = teamNames[team];
									sprites[scriptData[chunkEnd + 6] & 0xFF].selectFrame(0);
									activeCursor = -1;
									int sx;
									if ((sx = i * (166 - BitmapFont.textWidth(name) - 2)) == 0) {
										sx = 2;
									}
									drawSprite(bracketX + columnX + sx,
											bracketY + (firstColumnHeight >> 1) - (fontHeight(1) >> 1), 1,
											teamNames[team], 0, teamNames[team].length(), color, 20);
									team++;
								}
							}
						}
						// Next round: one level less in the mirror offset and half the matches.
						depthLevels--;
						matches >>= 1;
						round++;
					}
				} else if (a == 42) {
					graphics.setClip(0, 0, 176, 220);
					int numberOfBars;
					// With uiVars[207] equal to 2 the bar has three segments; otherwise it has
					// uiVars[3] - 1.
					if (uiVars[207] == 2)
						numberOfBars = 3;
					else
						numberOfBars = uiVars[3] - 1;

					if (uiVars[207] != 2) {
						graphics.setColor(3115577);
						if (gameVars[71] == 1) {
							// Marks three segments starting one before the middle: with uiVars[3]
							// at 9, the 8 segments give a band from 3/8 to 6/8 of the width.
							int markStart = cx + ((uiVars[3] - 1 >> 1) - 1) * cw / (uiVars[3] - 1);
							int markWidth = cx + ((uiVars[3] - 1 >> 1) - 1 + 3) * cw / (uiVars[3] - 1)
									- markStart;
							graphics.fillRect(markStart, cy + 1, markWidth + 1, ch - 1);
						}
					}
					if (uiVars[207] == 1 && gameVars[72] == 1) {
						graphics.setColor(3115577);
						graphics.fillRect(cx, cy, cw, ch);
					}
					graphics.setColor(16765440);
					// The fill is uiVars[201] whole segments wide and is inset 4 pixels from the
					// top and 3 from the bottom.
					int value = uiVars[201] * cw / numberOfBars;
					graphics.fillRect(cx, cy + 3 + 1, value + 1, ch - 6 - 1);
					graphics.setColor(12567496);
					graphics.drawRoundRect(cx, cy, cw, ch, 5, 5);
					// draw interval lines
					graphics.setColor(12567496);
					// Draws 3-pixel tick marks at each inner segment boundary, at the top and the
					// bottom.
					for (int i = 0; i < numberOfBars - 1; i++) {
						int x_1 = cx + (i + 1) * cw / numberOfBars;
						graphics.drawLine(x_1, cy, x_1, cy + 3);
						graphics.drawLine(x_1, cy + ch, x_1, cy + ch - 3);
					}
				} else if (a == 41) {
					graphics.setClip(cx, cy, cw, ch);
					sprites[25].drawFrame(graphics, cx, cy, 0, 0, 20, 0);
					// Each of slots 1 to 10 is placed from slotLayout. It uses the frame after its
					// base when that slot's class weapon is the one equipped for player
					// sceneParams[3].
					for (int i = 1; i < 11; i++) {
						int selected = 0;
						if (GameData.equippedWeapon[sceneParams[3]]
								== GameData.classWeapons[GameData.playerClass[sceneParams[3]]][i]) {
							selected = 1;
						}
						sprites[26].drawFrame(graphics,
								cx + slotLayout[i][0],
								cy + slotLayout[i][1],
								(slotLayout[i][2] << 1) + selected,
								0, 3, 0);
					}
				} else if (a == 43) {
					// experience bar, animated towards the pending value
					int frontBarValue = gameVars[39 + statIndex];
					// The level is gameVars[33 + statIndex] and the bar's base fill is gameVars[39
					// + statIndex]; at level 100 the bar is held full.
					if (gameVars[33 + statIndex] != 100) {
						// The shown gain steps 2 per draw toward pendingExp and requests another
						// redraw until it arrives.
						if (pendingExp[statIndex] > shownExp[statIndex]) {
							if (pendingExp[statIndex] > shownExp[statIndex] + 2) {
								shownExp[statIndex] += 2;
							} else {
								shownExp[statIndex] = pendingExp[statIndex];
							}
							redrawFlag = 1;
						}

						// A level-up happens when base plus shown gain passes 99. pendingExp drops
						// by the shown gain, the part that filled the bar is taken off the shown
						// gain, and the base resets. With base 90 and gain 15, the level rises and
						// the bar restarts at 5.
						if (shownExp[statIndex] + frontBarValue > 99) {
							// level up
							gameVars[33 + statIndex] = MathUtil.min(
									gameVars[33 + statIndex] + 1, 100);
							pendingExp[statIndex] -= shownExp[statIndex];
							shownExp[statIndex] -= 100 - frontBarValue;
							if (gameVars[33 + statIndex] == 100)
								shownExp[statIndex] = 100;
							gameVars[39 + statIndex] = 0;

							setPlayerName(1,
									6 + statIndex, gameVars[33 + statIndex]);
							levelGains[statIndex]++;
							// The popup shows how many level-ups this stat has gained so far.
							popupTexts[1][statIndex] = new TextBuffer(new StringBuffer().append("+")
									.append(levelGains[statIndex]).toString());
						}
					} else {
						gameVars[33 + statIndex] = 100;
						shownExp[statIndex] = 100;
					}
					int barWidth = (frontBarValue + shownExp[statIndex]) * cw / 100;

					graphics.setClip(0, 0, 176, 220);
					graphics.setColor(0);
					graphics.fillRect(cx, cy, cw, ch);
					graphics.setColor(10557201);
					graphics.fillRect(cx, cy, barWidth, ch);
					graphics.setColor(12567238);
					graphics.drawRect(cx, cy, cw, ch);
					statIndex++;
				} else if (a == 44 || a == 45) {
					// hexagonal stat radar
					int[] pCord = new int[12];
					// The centre is the middle of the box. Each of three angles from MathUtil.sin
					// and cos gives two opposite vertices, with r scaled and shifted right 16, and
					// reverse maps the six values to vertex order around the polygon.
					int cx2 = cx + (cw >> 1) - 1;
					int cy2 = cy + (ch >> 1) - 1;
					int[] reverse = { 3, 0, 4, 1, 5, 2 };
					int s = 0;
					graphics.setClip(0, 0, 176, 220);
					sprites[21].drawFrame(graphics, cx, cy, 0, 0, 20, 0);
					sprites[21].drawFrame(graphics, cx, cy, radarFrame + 1, 0, 20, 0);
					if (a == 44) {
						graphics.setColor(15391244);
						int constant;
						// Code 44 draws two polygons from stats clamped to 40..100 and mapped to
						// radius 0..20, so 70 gives 10. The first uses the set at gameVars[56] on
						// screen 38 and gameVars[62] otherwise; the second uses the player's stats
						// at gameVars[33].
						if (screenId == 38)
							constant = 56;
						else
							constant = 62;
						for (int i = 0; i < 3; i++) {
							for (int j_1 = 0; j_1 < 2; j_1++) {
								int p = reverse[s];
								int r = (MathUtil.max(MathUtil.min(gameVars[constant + p], 100), 40) - 40)
										* 20 / 60;
								int xSign = j_1 == 0 ? 1 : -1;
								pCord[p << 1] = cx2 + xSign * (r * MathUtil.sin(i * 42) >> 16);
								pCord[(p << 1) + 1] = cy2 + xSign * (r * MathUtil.cos(i * 42) >> 16);
								s++;
							}
						}
						// Vertex 5 closes back to vertex 0.
						for (int i = 0; i < 6; i++) {
							int xBegin = pCord[i << 1];
							int yBegin = pCord[(i << 1) + 1];
							int xEnd;
							int yEnd;
							if (i == 5) {
								xEnd = pCord[0];
								yEnd = pCord[1];
							} else {
								xEnd = pCord[(i + 1) << 1];
								yEnd = pCord[((i + 1) << 1) + 1];
							}
							graphics.drawLine(xBegin, yBegin, xEnd, yEnd);
						}
						// origin player
						graphics.setColor(783090);
						s = 0;
						for (int i = 0; i < 3; i++) {
							for (int j_1 = 0; j_1 < 2; j_1++) {
								int p = reverse[s];
								int r = (MathUtil.max(MathUtil.min(gameVars[p + 33], 100), 40) - 40)
										* 20 / 60;
								int xSign = j_1 == 0 ? 1 : -1;
								pCord[p << 1] = cx2 + xSign * (r * MathUtil.sin(i * 42) >> 16);
								pCord[(p << 1) + 1] = cy2 + xSign * (r * MathUtil.cos(i * 42) >> 16);
								s++;
							}
						}
						for (int i = 0; i < 6; i++) {
							int xBegin = pCord[i << 1];
							int yBegin = pCord[(i << 1) + 1];
							int xEnd;
							int yEnd;
							if (i == 5) {
								xEnd = pCord[0];
								yEnd = pCord[1];
							} else {
								xEnd = pCord[(i + 1) << 1];
								yEnd = pCord[((i + 1) << 1) + 1];
							}
							graphics.drawLine(xBegin, yBegin, xEnd, yEnd);
						}
					} else {
						int switchCnt;
						// Code 45 draws one polygon, or two on screens 17 and 45, with radius
						// value * 20 / 90, so 90 reaches the full 20.
						if (screenId != 17 && screenId != 45) {
							switchCnt = 1;
						} else {
							switchCnt = 2;
						}
						int[] values = radarValues[0];
						// Only on screen 0 with selectedItem above 1 are the values taken from
						// sceneParams entries starting at 33, 44, 55 and 66, offset by
						// selectedItem - 2.
						if (screenId == 0 && selectedItem > 1) {
							radarOverride[0] = sceneParams[33 + (selectedItem - 2)];
							radarOverride[1] = sceneParams[44 + (selectedItem - 2)];
							radarOverride[2] = sceneParams[55 + (selectedItem - 2)];
							radarOverride[3] = sceneParams[66 + (selectedItem - 2)];
							radarOverride[4] = sceneParams[55 + (selectedItem - 2)];
							radarOverride[5] = sceneParams[55 + (selectedItem - 2)];
							values = radarOverride;
						}
						for (int switchCntI = 0; switchCntI < switchCnt; switchCntI++) {
							if (screenId != 0 || selectedItem <= 1) {
								values = radarValues[switchCntI];
							}
							// Uses the pair's second color when the first color's blue byte
							// exceeds its red bits and its green byte exceeds its blue.
							if ((radarColors[switchCntI << 1] & 0xff) > radarColors[switchCntI << 1] >> 16
									&& (radarColors[switchCntI << 1] >> 8 & 0xff)
											> (radarColors[switchCntI << 1] & 0xff)) {
								graphics.setColor(radarColors[(switchCntI << 1) + 1]);
							} else {
								graphics.setColor(radarColors[switchCntI << 1]);
							}
							s = 0;
							for (int i = 0; i < 3; i++) {
								for (int j_1 = 0; j_1 < 2; j_1++) {
									int p = reverse[s];
									int r = values[s] * 20 / 90;
									int xSign = j_1 == 0 ? 1 : -1;
									pCord[p << 1] = cx2 + xSign * (r * MathUtil.sin(i * 42) >> 16);
									pCord[(p << 1) + 1] = cy2 + xSign * (r * MathUtil.cos(i * 42) >> 16);
									s++;
								}
							}
							for (int i = 0; i < 6; i++) {
								int xBegin = pCord[i << 1];
								int yBegin = pCord[(i << 1) + 1];
								int xEnd;
								int yEnd;
								if (i == 5) {
									xEnd = pCord[0];
									yEnd = pCord[1];
								} else {
									xEnd = pCord[(i + 1) << 1];
									yEnd = pCord[((i + 1) << 1) + 1];
								}
								// second, offset line to thicken the outline
								int dx = MathUtil.sin(i * 42) >> 16;
								int dy = MathUtil.cos(i * 42) >> 16;
								int dxEnd;
								int dyEnd;
								if (i == 5) {
									dxEnd = MathUtil.sin(0) >> 16;
									dyEnd = MathUtil.cos(0) >> 16;
								} else {
									dxEnd = MathUtil.sin(i * 42) >> 16;
									dyEnd = MathUtil.cos(i * 42) >> 16;
								}
								graphics.drawLine(xBegin, yBegin, xEnd, yEnd);
								graphics.drawLine(xBegin + dx, yBegin + dy, xEnd + dxEnd, yEnd + dyEnd);
							}
						}
					}
				}

				// code 1 — simple text item
				if (a == 1) {
					// Code 1 keeps the parent box's x and centres the element vertically in it:
					// parent y 100 and height 40 with element height 10 give y 115.
					rect[0] = (short) rect[4];
					rect[1] = (short) (rect[5] + rect[7] / 2 - rect[3] / 2);
				}

				// codes 2-11 — place within a column layout
				if (a >= 2 && a <= 11) {
					// Codes 2 to 11 pick a slot in GameData.columnLayouts[sceneParams[1]], whose
					// entry 0 is the column count and whose later entries are the rows per column.
					// The 1-based slot in a is walked column by column: with layout {2, 3, 2},
					// code 5 becomes slot 4 and lands in column 1, row 1 of 2. That puts x about
					// 2/3 across the parent box and y about 1/3 down.
					int maxI = 0;
					int maxJ = 0;
					int x2 = GameData.columnLayouts[sceneParams[1]][0];
					int min = 0;
					a--;
					for (int i = 0; i < x2; i++) {
						if (a <= GameData.columnLayouts[sceneParams[1]][i + 1]) {
							maxI = a;
							maxJ = GameData.columnLayouts[sceneParams[1]][i + 1];
							break;
						}
						a -= GameData.columnLayouts[sceneParams[1]][i + 1];
						min++;
					}
					rect[0] = (short) (rect[4] + 32015 * (min + 1)
							/ (x2 + 1) * rect[6] / 32015);
					rect[1] = (short) (rect[5] + maxI * 24622
							/ (maxJ + 1) * rect[7] / 24622);

					// A 1-pixel mark is drawn at the computed point before the element is moved up
					// by about half its height to centre on it.
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16711680);
					graphics.drawRect(rect[0], rect[1], 1, 1);
					rect[1] -= rect[3] / 2 - 1;
				}

				// codes 30-32 — anchored alignment
				if (a == 30) {
					// Codes 30 to 32 place the element within the parent's free space. 30 is
					// centred across and a quarter down, 31 centred across and three quarters
					// down, and 32 three quarters across and centred vertically. Layouts 3 and 4,
					// and then layout 1, shift these by fractions of the free space.
					rect[0] = (short) (rect[4] + (rect[6] - rect[2]) / 2);
					rect[1] = (short) (rect[5] + (rect[7] - rect[3]) / 4);
					if (sceneParams[1] == 4)
						rect[1] -= (short) ((rect[7] - rect[3]) / 6);
					if (sceneParams[1] == 3)
						rect[1] -= (short) ((rect[7] - rect[3]) / 8);
				} else if (a == 31) {
					rect[0] = (short) (rect[4] + (rect[6] - rect[2]) / 2);
					rect[1] = (short) (rect[5] + (rect[7] - rect[3]) * 3 / 4);
					if (sceneParams[1] == 4)
						rect[1] += (short) ((rect[7] - rect[3]) / 4);
					if (sceneParams[1] == 3)
						rect[1] += (short) ((rect[7] - rect[3]) / 8);
				} else if (a == 32) {
					rect[0] = (short) (rect[4] + (rect[6] - rect[2]) * 3 / 4);
					rect[1] = (short) (rect[5] + (rect[7] - rect[3]) / 2);
					if (sceneParams[1] == 3)
						rect[0] -= (short) ((rect[6] - rect[2]) / 8);
				}
				if (sceneParams[1] == 1 && a >= 30 && a <= 32)
					rect[0] -= (short) ((rect[6] - rect[2]) / 8);
				break;
			case 3:
				if (a == 35) {
					if (highlightActive)
						slideTarget = 10;
					break;
				}
				if (a == 36) {
					slideTarget = 0;
					break;
				}
				if (a == 10) {
					// Code 10 in screenMode 3 draws the current roster entry's avatar centred
					// across the box; look packs bit fields of entry 53, with the current player
					// number in bit 8.
					int[] e = Roster.entries[Session.currentPlayer()][Roster.currentSlot];
					int look = (e[53] >> 5 & 3) << 9
							| Session.currentPlayer() << 8
							| (e[53] >> 3 & 3) << 3
							| (e[53] >> 1 & 3) << 1
							| e[53] & 1;
					Avatar.draw(graphics, cx - Avatar.originX + cw / 2, cy, 131, look, false);
				}
				break;
			default:
				break;
			}

			// apply slide-in offset
			if (slideTarget > 0)
				rect[0] += slideOffset;
			// While slideTarget is set, the element moves right by slideOffset, which grows one
			// pixel per draw and requests a redraw until it reaches the target.
			if (slideOffset < slideTarget) {
				slideOffset++;
				redrawFlag = 1;
			}

			// The low two mode bits go to drawElement; the boolean is false only when mode is
			// exactly 2.
			drawElement(ptr, mode != 2,
					rect[0], rect[1], rect[2], rect[3], mode & 3);
		}

		// --- overlay stack: remember the bounds to draw the overlay after the children ---
		if (overlayImage != 255 && overlayDepth < 8)
			System.arraycopy(rect, 0, overlayRects[overlayDepth++], 0, 4);
		else
			overlayImage = 255;

		// --- recurse into children ---
		for (int j = 0; j < childCount; j++)
			depth = runScript(depth, f, x, y);

		// --- draw overlay ---
		if (overlayImage != 255) {
			// The box was pushed before the children ran because they overwrite elementRect;
			// popping it here draws the overlay on top of them. When 8 boxes are already stacked,
			// the overlay is dropped.
			int[] records = overlayRects[--overlayDepth];
			int ptr = chunkBuffer[overlayImage << 1] & 0xFF
					| (chunkBuffer[(overlayImage << 1) + 1] & 0xFF) << 8;
			drawElement(ptr, mode != 2,
					records[0], records[1],
					records[2], records[3], mode & 3);
		}
		// Returns the selectable-entry count, including entries counted by the children.
		return depth;
	}

}
