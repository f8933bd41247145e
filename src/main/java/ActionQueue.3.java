/*
 * Renders one element of a byte-encoded layout onto the shared Graphics. The first byte at the
 * element's offset picks the kind: sprite frame, repeated sprite strip, panel, plain or wrapped
 * text, number, grid, or game widget box. The second byte hides the element when zero, and later
 * bytes hold sprite indices, colours, sizes and big-endian 32-bit values. Widget boxes then branch
 * on screenMode and read shared game state such as gameData, modifiers, barValues, lineup and
 * selection. The statics graphics, sprites and layoutData must be set before drawElement runs.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;

final class ActionQueue
{
    private static Random random;
    /**
     * Set to 1 by widgets that change every frame, such as the animated figure, so the caller
     * knows to draw again.
     */
    public static int redrawFlag;
    /**
     * Selects which group of widget boxes a type 16 element draws; only modes 1 and 3 draw
     * anything.
     */
    public static int screenMode;
    private static StringBuffer textBuilder;
    private static byte[] resourceData;
    private static byte[] layoutData;
    private static Graphics graphics;
    private static Sprite[] sprites;
    private static byte[] digitBuffer;
    private static TextBuffer numberText;
    /**
     * Per-player adjustments indexed by player plus teamBase, so two teams of 11 entries could use
     * up to 22 slots.
     */
    public static int[] modifiers = new int[18];
    private static int scrollOffset;
    public static int[] options;
    public static int[] gameData;
    /**
     * Values 0 and 1 mean no player is picked; a value n of 2 or more refers to player index n -
     * 2.
     */
    private static int selection;
    public static TextBuffer scratchText = new TextBuffer(500, 0);
    /**
     * Holds copies of scratchText so each drawn string has its own buffer; slot [1][0] holds
     * numbers and slot [1][1] holds the player label.
     */
    public static TextBuffer[][] textSlots;
    private static TextBuffer shortNumberText;
    private static TextBuffer spareText;
    public static int[] flags;
    public static TextBuffer text = new TextBuffer();
    public static int[] barValues;
    /**
     * Chooses the second digit style (1 instead of 0) for the shirt number on the badge.
     */
    private static boolean highlighted = false;
    private static int figureHeight;
    private static Sprite[] figureLayers;
    /**
     * Current animation frame of the figure layers; it advances on elapsed time and wraps to 0 at
     * frameCount.
     */
    private static int frame;
    private static int lastFrameTime;
    private static int frameRate;
    private static int frameCount;
    private static int[][] tileMaps;
    public static int[][] lineup;
    private static TextBuffer[] primaryLines;
    private static TextBuffer[] secondaryLines;
    /**
     * Per-line layout state filled by layoutLine and read by drawTextLine; index 2 is reset to 0
     * after every relayout.
     */
    private static int[][] lineStates;
    /**
     * Marks lines whose text must be laid out again before the next draw.
     */
    private static boolean[] linesDirty;

  // Draws one layout element whose description starts at offset in layoutData.
  private static void drawElement(int offset, boolean fullSize, int x, int y, int width, int height, int align) {
    // Every element starts from the same fixed 176 by 220 clip, so a narrower clip left by an
    // earlier element does not carry over.
    graphics.setClip(0, 0, 176, 220);
    int anchor;
    // Align 1 moves x to the right edge and align 2 moves it to the centre; the anchors 8, 1 and 4
    // are the Graphics RIGHT, HCENTER and LEFT values.
    if(align == 1) {
     x += width;
     anchor = 8;
    } else if(align == 2) {
     x += width / 2;
     anchor = 1;
    } else {
     anchor = 4;
    }

    switch(layoutData[offset] & 255) {
    case 1:
      // When Sprite.orientation is nonzero, most kinds shift the element 22 right and 22 up, which
      // is half the difference between 220 and 176.
      if(Sprite.orientation != 0) {
        x += 22;
        y -= 22;
      }

      Sprite.clip(graphics, x, y, width, height);
      if(layoutData[offset + 1] == 0) {
        return;
      }

      // Byte 2 selects the sprite, byte 3 the frame, and byte 4 is passed as the next drawFrame
      // argument.
      sprites[layoutData[offset + 2] & 255].drawFrame(graphics, x, y, layoutData[offset + 3] & 255, layoutData[offset + 4] & 255, anchor, 0);
      return;
    case 3:
      if(Sprite.orientation != 0) {
        x += 22;
        y -= 22;
      }

      if(layoutData[offset + 1] == 0) {
        return;
      }

      sprites[layoutData[offset + 2] & 255].drawFrame(graphics, x, y, 0, layoutData[offset + 3] & 255, anchor, 0);
      return;
    case 4:
      if(layoutData[offset + 1] == 0) {
        return;
      }

      drawGrid(offset, x, y, width, height, 3, 3);
      return;
    case 5:
      if(Sprite.orientation != 0) {
        if(width == 176) {
          width = 220;
        } else {
          x += 22;
          y -= 22;
        }
      }

      if(layoutData[offset + 1] == 0) {
        return;
      }

      // Unless the caller asks for full size, bytes 2 and 3 replace the width and height given by
      // the caller.
      if(!fullSize) {
        width = layoutData[offset + 2] & 255;
        height = layoutData[offset + 3] & 255;
      }

      graphics.setClip(0, 0, 176, 220);
      // A negative byte 13 (high bit set) first draws a copy offset by one pixel right and down in
      // the colour from bytes 10 to 12.
      if(layoutData[offset + 13] < 0) {
        graphics.setColor(layoutData[offset + 10] & 255, layoutData[offset + 11] & 255, layoutData[offset + 12] & 255);
        Sprite.fillRect(graphics, x + 1, y + 1, width, height);
      }

      // Any byte 14 other than 255 switches to a tiled fill and returns early, so no solid fill or
      // outline is drawn.
      if((layoutData[offset + 14] & 255) != 255) {
        fillTiles(graphics, x, y, width, height);
        return;
      }

      graphics.setColor(layoutData[offset + 4] & 255, layoutData[offset + 5] & 255, layoutData[offset + 6] & 255);
      Sprite.fillRect(graphics, x, y, width, height);
      graphics.setColor(layoutData[offset + 7] & 255, layoutData[offset + 8] & 255, layoutData[offset + 9] & 255);
      // The outline is drawn one pixel smaller than the fill so it ends on the last filled row and
      // column.
      Sprite.drawRect(graphics, x, y, width - 1, height - 1);
      return;
    case 6:
      if(layoutData[offset + 1] == 0) {
        return;
      }

      // Bytes 5 to 8 form a big-endian amount and byte 4 is its maximum; below the maximum the
      // strip is clipped proportionally, for example amount 3 of 6 over width 60 leaves 30.
      int amount = (layoutData[offset + 5] & 255) << 24 | (layoutData[offset + 6] & 255) << 16 | (layoutData[offset + 7] & 255) << 8 | layoutData[offset + 8] & 255;
      if(amount < layoutData[offset + 4]) {
        width = amount * width / layoutData[offset + 4];
      }

      Sprite.clip(graphics, x, y, width, height);

      // Draws the frame byte 3 times side by side, stepping by the width of frame 0, and the clip
      // trims the run to the scaled width.
      for(int count = layoutData[offset + 3] & 255; count > 0; --count) {
        sprites[layoutData[offset + 2] & 255].drawFrame(graphics, x, y, 0, layoutData[offset + 9] & 255, anchor, 0);
        x += sprites[layoutData[offset + 2] & 255].getFrameWidth(0);
      }

      return;
    case 7:
      if(Sprite.orientation != 0) {
        x += 22;
        y -= 22;
      }

      if(layoutData[offset + 1] == 0) {
        return;
      }

      // Bytes 4 and 5 form a 16-bit text id and byte 6 is a further argument; the resolved text
      // replaces the shared text buffer.
      text = resolveText(text, (layoutData[offset + 4] & 255) << 8 | layoutData[offset + 5] & 255, layoutData[offset + 6] & 255);
      drawSprite(x, y, layoutData[offset + 7] & 255, text, 0, text.length(), layoutData[offset + 8] & 255, 16 | anchor);
      return;
    case 8:
      if(Sprite.orientation != 0) {
        x += 22;
        y -= 22;
      }

      if(layoutData[offset + 1] == 0) {
        return;
      }

      text = resolveText(text, (layoutData[offset + 4] & 255) << 8 | layoutData[offset + 5] & 255, layoutData[offset + 6] & 255);
      // layoutText returns the height the wrapped text needs within the box.
      int textHeight = layoutText(layoutData[offset + 7] & 255, text, 0, text.length(), width, height);
      // When byte 9 is zero, shorter text is centred vertically and a background is filled behind
      // it, except when the packed colour from bytes 10 to 12 equals 16777214.
      if(layoutData[offset + 9] == 0) {
        if(textHeight < height) {
          y += (height - textHeight) / 2;
          height = textHeight;
        }

        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(layoutData[offset + 10] & 255, layoutData[offset + 11] & 255, layoutData[offset + 12] & 255);
        if(((layoutData[offset + 10] & 255) << 16 | (layoutData[offset + 11] & 255) << 8 | layoutData[offset + 12] & 255) != 16777214) {
          Sprite.fillRect(graphics, x - 1, y, width + 4, height);
        }
      }

      int centerX = x + width / 2;
      // Text is drawn centred on the box with scrollOffset, so it can move without changing the
      // layout.
      drawScrollText(graphics, scrollOffset, centerX, y, layoutData[offset + 7] & 255, text, layoutData[offset + 8] & 255, 17);
      return;
    case 10:
      if(layoutData[offset + 1] == 0) {
        return;
      }

      drawGrid(offset, x, y, width, height, 3, 1);
      return;
    case 11:
      if(layoutData[offset + 1] == 0) {
        return;
      }

      drawGrid(offset, x, y, width, height, 1, 3);
      return;
    case 12:
      if(Sprite.orientation != 0) {
        x += 22;
        y -= 22;
      }

      if(layoutData[offset + 1] == 0) {
        return;
      }

      // Bytes 6 to 9 form the value; every negative value and every value below 1000 takes the
      // short path.
      int value = (layoutData[offset + 6] & 255) << 24 | (layoutData[offset + 7] & 255) << 16 | (layoutData[offset + 8] & 255) << 8 | layoutData[offset + 9] & 255;
      if(value < 1000) {
        // Up to three digits, written straight into the short number text
        int start;
        // A minus sign goes in slot 0 and the digits start at slot 1.
        if(value < 0) {
          start = 1;
          shortNumberText.setCharAt(0, '-');
          value = -value;
        } else {
          start = 0;
        }

        int length;
        if(value < 10) {
          length = start + 1;
          shortNumberText.setCharAt(start, (char)(value + 48));
        } else if(value < 100) {
          length = start + 2;
          shortNumberText.setCharAt(start, (char)(value / 10 + 48));
          shortNumberText.setCharAt(start + 1, (char)(value % 10 + 48));
        } else {
          length = start + 3;
          int rest = value % 100;
          shortNumberText.setCharAt(start, (char)(value / 100 + 48));
          shortNumberText.setCharAt(start + 1, (char)(rest / 10 + 48));
          shortNumberText.setCharAt(start + 2, (char)(value % 10 + 48));
        }

        drawSprite(x, y, layoutData[offset + 4] & 255, shortNumberText, 0, length, layoutData[offset + 5] & 255, 16 | anchor);
        return;
      }

      // Fixed number of digits; leading zeros only when the element asks for them
      byte digitCount = layoutData[offset + 2];
      byte showZeros = layoutData[offset + 3];
      int number = value;
      int length = 0;
      if(number < 0) {
        digitBuffer[0] = 45;
        number = -number;
        length = 1;
      }

      // Divisor starts at 10 to the power digitCount minus 1, the weight of the leftmost printed
      // place.
      int divisor = 1;
      for(int place = digitCount - 1; place > 0; --place) {
        divisor *= 10;
      }

      for(int place = digitCount; place > 0; --place) {
        int digit = number / divisor % 10;
        // Leading zeros are skipped until the first nonzero digit, after which showZeros stays 1
        // so inner zeros print; the last place always prints, so 1205 with 6 places gives 1205, or
        // 001205 when byte 3 is set.
        if(place == 1 || showZeros != 0 || digit != 0) {
          digitBuffer[length] = (byte)(digit + 48);
          showZeros = 1;
          ++length;
        }

        divisor /= 10;
      }

      numberText = b(digitBuffer, 0, length);
      drawSprite(x, y, layoutData[offset + 4] & 255, numberText, 0, length, layoutData[offset + 5] & 255, 16 | anchor);
      return;
    case 16:
      if(layoutData[offset + 1] == 0) {
        return;
      }

      // Bytes 2 and 3 give the box size, byte 4 the widget type, bytes 5 to 8 a big-endian
      // parameter and bytes 9 to 12 a big-endian index.
      int boxWidth = layoutData[offset + 2] & 255;
      int boxHeight = layoutData[offset + 3] & 255;
      int widgetType = layoutData[offset + 4] & 255;
      int param = (layoutData[offset + 5] & 255) << 24 | (layoutData[offset + 6] & 255) << 16 | (layoutData[offset + 7] & 255) << 8 | layoutData[offset + 8] & 255;
      int index = (layoutData[offset + 9] & 255) << 24 | (layoutData[offset + 10] & 255) << 16 | (layoutData[offset + 11] & 255) << 8 | layoutData[offset + 12] & 255;
      int boxY = y;
      int boxX = x;
      int boxCenterX = boxX + boxWidth / 2;
      // gameData[144] picks the team, and each team uses a block of 11 entries in modifiers,
      // barValues and lineup[0].
      int teamBase = gameData[144] * 11;
      if(Sprite.orientation != 0) {
        boxX += 22;
        boxY -= 22;
      }

      switch(screenMode) {
      case 1:
        switch(widgetType) {
        case 1:
          switch(param) {
          case 0: {
            int stat = pickTileColor(index, gameData[1]);
            int color = gameData[index + 88];
            scratchText.setLength(0);
            scratchText.append(stat);
            // The number is copied into textSlots[1][0] so scratchText can be reused for the next
            // number.
            textSlots[1][0] = scratchText.copy();
            drawSprite(boxCenterX, boxY - 1, 1, textSlots[1][0], 0, scratchText.length(), color, 17);
            return;
          }
          case 1: {
            int barX = boxX + (boxWidth - sprites[9].getFrameWidth(0)) / 2;
            int barY = boxY + (boxHeight - sprites[9].getFrameHeight(0)) / 2;
            sprites[9].drawFrame(graphics, barX, barY, 0, 0, 20, 0);
            barY += 2;
            barX += 2;
            // The fill sits two pixels inside the frame and is full at 25600; for example 12800
            // with a 44 pixel frame gives 12800 * 40 / 25600 = 20 pixels.
            int fillWidth = barValues[index + teamBase] * (sprites[9].getFrameWidth(0) - 4) / 25600;
            int fillHeight = sprites[9].getFrameHeight(0) - 4;
            graphics.setColor(4109637);
            graphics.fillRect(barX, barY, fillWidth, fillHeight);
            return;
          }
          case 2: {
            int modifier = modifiers[index + teamBase];
            int frameWidth = sprites[8].getFrameWidth(0);
            int meterX = boxX + (boxWidth - sprites[8].getFrameWidth(0)) / 2;
            int meterY = boxY + (boxHeight - sprites[8].getFrameHeight(0)) / 2;
            sprites[8].drawFrame(graphics, meterX, meterY, 0, 0, 20, 0);
            int start;
            int fillColor;
            int edgeColor;
            // Positive pips start just right of the meter centre and grow rightward, each with an
            // edge column before its fill. Negative pips start 4 * |modifier| left of centre so
            // the run ends at the centre. With width 40, +2 starts at 21 and -2 starts at 11 and
            // ends at 18.
            if(modifier > 0) {
              start = frameWidth / 2 + 2 - 1;
              fillColor = 4109637;
              edgeColor = 2054690;
            } else {
              start = frameWidth / 2 - 2 + 1 - 4 * MathUtil.abs(modifier);
              fillColor = 14492455;
              edgeColor = 7213331;
            }

            int step = 0;
            for(int pip = 0; pip < MathUtil.abs(modifier); ++pip) {
              if(modifier > 0) {
                graphics.setColor(edgeColor);
                graphics.fillRect(meterX + start + step, meterY + 2, 1, 5);
                ++step;
              }

              graphics.setColor(fillColor);
              graphics.fillRect(meterX + start + step, meterY + 2, 3, 5);
              step += 3;
              if(modifier < 0) {
                graphics.setColor(edgeColor);
                graphics.fillRect(meterX + start + step, meterY + 2, 1, 5);
                ++step;
              }
            }

            return;
          }
          case 3: {
            // Whatever width is left after four icon widths is split into three equal gaps between
            // the icons.
            int gap = (boxWidth - sprites[7].getFrameWidth(0) - sprites[7].getFrameWidth(1) - sprites[7].getFrameWidth(2) - sprites[7].getFrameWidth(7)) / 3;
            int color = gameData[index + 88];
            int secondFrame;
            int secondCount;
            // A zero count shows an alternate frame, with a different one for the selected
            // player's row; a nonzero count shows the normal frame and its number.
            if(gameData[index + 121] == 0) {
              if(index == selection - 2) {
                secondFrame = 5;
              } else {
                secondFrame = 3;
              }

              secondCount = 0;
            } else {
              secondCount = gameData[index + 121];
              secondFrame = 0;
            }

            int thirdFrame;
            int thirdCount;
            if(gameData[index + 132] == 0) {
              if(index == selection - 2) {
                thirdFrame = 5;
              } else {
                thirdFrame = 3;
              }

              thirdCount = 0;
            } else {
              thirdCount = gameData[index + 132];
              thirdFrame = 1;
            }

            int firstFrame;
            int firstCount;
            if(gameData[index + 110] == 0) {
              if(index == selection - 2) {
                firstFrame = 9;
              } else {
                firstFrame = 8;
              }

              firstCount = 0;
            } else {
              firstCount = gameData[index + 110];
              firstFrame = 7;
            }

            int lastFrame;
            // The fourth icon depends on whether any of the bits in 448 are set in the flags of
            // this team's lineup entry.
            if((flags[lineup[0][index + teamBase]] & 448) == 0) {
              if(index == selection - 2) {
                lastFrame = 6;
              } else {
                lastFrame = 4;
              }
            } else {
              lastFrame = 2;
            }

            int iconY = boxY + (boxHeight - sprites[7].getFrameHeight(0)) / 2;
            sprites[7].drawFrame(graphics, boxX, iconY, firstFrame, 0, 20, 0);
            if(firstCount != 0) {
              scratchText.setLength(0);
              scratchText.append(firstCount);
              textSlots[1][0] = scratchText.copy();
              // Counts are printed two pixels right of their icon, top-left anchored, in the
              // player's colour from gameData[index + 88].
              drawSprite(boxX + sprites[7].getFrameWidth(firstFrame) + 2, iconY, 1, textSlots[1][0], 0, scratchText.length(), color, 20);
            }

            // Each next position adds a fixed frame width and the gap, so spacing does not change
            // with the frame actually drawn.
            int secondX = 0 + (sprites[7].getFrameWidth(firstFrame) + gap);
            sprites[7].drawFrame(graphics, boxX + secondX, iconY, secondFrame, 0, 20, 0);
            if(secondCount != 0) {
              scratchText.setLength(0);
              scratchText.append(secondCount);
              textSlots[1][0] = scratchText.copy();
              drawSprite(boxX + secondX + sprites[7].getFrameWidth(0) + 2, iconY, 1, textSlots[1][0], 0, scratchText.length(), color, 20);
            }

            int thirdX = secondX + (sprites[7].getFrameWidth(0) + gap);
            sprites[7].drawFrame(graphics, boxX + thirdX, iconY, thirdFrame, 0, 20, 0);
            if(thirdCount != 0) {
              scratchText.setLength(0);
              scratchText.append(thirdCount);
              textSlots[1][0] = scratchText.copy();
              drawSprite(boxX + thirdX + sprites[7].getFrameWidth(0) + 2, iconY, 1, textSlots[1][0], 0, scratchText.length(), color, 20);
            }

            int lastX = thirdX + (sprites[7].getFrameWidth(1) + gap);
            sprites[7].drawFrame(graphics, boxX + lastX, iconY, lastFrame, 0, 20, 0);
            return;
          }
          default:
            return;
          }
        case 2: {
          int lineHeight = measureSprite(1);
          // With no player selected, only the sprites[2] frame chosen by gameData[4] is drawn,
          // centred above room for two text lines.
          if(selection < 2) {
            int iconX = boxX + (boxWidth - sprites[2].getFrameWidth(0)) / 2;
            int iconY = boxY + (boxHeight - sprites[2].getFrameWidth(0) - (lineHeight << 1) - 2) / 2;
            sprites[2].drawFrame(graphics, iconX, iconY, gameData[4], 0, 20, 0);
            return;
          }

          int badgeX = boxX + (boxWidth - sprites[2].getFrameWidth(0)) / 2;
          int badgeY = boxY + (boxHeight - sprites[10].getFrameHeight(0) - (lineHeight << 1) - 2) / 2;
          sprites[10].drawFrame(graphics, badgeX, badgeY, 0, 0, 20, 0);
          int player = selection - 2;
          int shirtNumber = gameData[player + 77];
          int digitStyle = highlighted ? 1 : 0;
          // One digit is centred on the badge; two digits share the badge's spare width as equal
          // left and right margins.
          if(shirtNumber < 10) {
            sprites[11].drawFrame(graphics, badgeX + sprites[10].getFrameWidth(0) / 2, badgeY + sprites[10].getFrameHeight(0) / 2, shirtNumber, digitStyle, 3, 0);
          } else {
            int margin = sprites[10].getFrameWidth(0) - (sprites[11].getFrameWidth(shirtNumber / 10) + sprites[11].getFrameWidth(shirtNumber % 10));
            sprites[11].drawFrame(graphics, badgeX + margin / 2 - 1, badgeY + sprites[10].getFrameHeight(0) / 2, shirtNumber / 10, digitStyle, 6, 0);
            sprites[11].drawFrame(graphics, badgeX + sprites[11].getFrameWidth(shirtNumber / 10) + margin / 2, badgeY + sprites[10].getFrameHeight(0) / 2, shirtNumber % 10, digitStyle, 6, 0);
          }

          int baseValue = pickTileColor(player, gameData[1]);
          int labelColor = gameData[157];
          scratchText.setLength(0);
          // Shows current/base, where current is base plus the modifier; base 70 with modifier -3
          // gives "67/70" in colour 3.
          scratchText.append(baseValue + modifiers[player + teamBase]);
          scratchText.append("/");
          scratchText.append(baseValue);
          textSlots[1][0] = scratchText.copy();
          int valueColor;
          if(modifiers[player + teamBase] > 0) {
            valueColor = 2;
          } else if(modifiers[player + teamBase] < 0) {
            valueColor = 3;
          } else {
            valueColor = 0;
          }

          // Label row sits on the box bottom and the value row one line height plus 2 pixels above
          // it; both fills are widened one pixel to the left.
          int labelY = boxY + boxHeight - lineHeight;
          boxX--;
          boxWidth++;
          graphics.setColor(labelColor);
          graphics.fillRect(boxX, labelY, boxWidth, lineHeight);
          formatText(textSlots[1][1], 52, gameData[player + 146]);
          drawSprite(boxX + boxWidth / 2, labelY, 1, textSlots[1][1], 0, textSlots[1][1].length(), 1, 17);
          int valueY = labelY - (lineHeight + 2);
          graphics.setColor(13750496);
          graphics.fillRect(boxX, valueY, boxWidth, lineHeight);
          drawSprite(boxX + boxWidth / 2, valueY, 1, textSlots[1][0], 0, textSlots[1][0].length(), valueColor, 17);
          return;
        }
        case 3:
          // The header is laid out only while state slot 4 is zero; after that the stored layout
          // is drawn each frame.
          if(GameState.headerLineState[4] == 0) {
            layoutLine(GameState.headerLineState, 3, boxX, boxY, boxWidth, boxHeight, GameState.headerText, 1, 1, 0);
          }

          drawTextLine(graphics, boxX, boxY, boxWidth, boxHeight, GameState.headerText, 1, 1, GameState.headerLineState, 1, 0);
          return;
        case 4:
          redrawFlag = 1;
          return;
        case 5: {
          // Animated figure built from layered sprites over a tiled background
          graphics.setClip(boxX, boxY, boxWidth, boxHeight);
          for(int tileX = boxX; tileX < boxX + boxWidth; tileX += sprites[24].getFrameWidth(0)) {
            sprites[24].drawFrame(graphics, tileX, boxY, 0, 0, 20, 0);
          }

          // Packs three gameData fields into bit groups; each layer then takes its own group as
          // the style row of the current frame.
          int look = (gameData[2] & 3) << 9 | (gameData[0] & 3) << 3 | (gameData[1] & 3) << 1;
          // Figure is placed at the box centre horizontally and half its height below the vertical
          // centre.
          int figureY = boxY + (boxHeight >> 1) + (figureHeight >> 1);
          int figureX = boxX + (boxWidth >> 1);
          int topStyle = look >> 9 & 3;
          int baseStyle = look >> 8 & 1;
          int midStyle = look >> 3 & 3;
          int lowStyle = look >> 1 & 3;
          figureLayers[0].drawFrame(graphics, figureX, figureY, frame, baseStyle, 20, 0);
          figureLayers[1].drawFrame(graphics, figureX, figureY, frame, lowStyle, 20, 0);
          figureLayers[2].drawFrame(graphics, figureX, figureY, frame, lowStyle, 20, 0);
          figureLayers[3].drawFrame(graphics, figureX, figureY, frame, midStyle, 20, 0);
          figureLayers[4].drawFrame(graphics, figureX, figureY, frame, topStyle, 20, 0);
          int now;
          // The frame advances once more than 1000 / frameRate ms have passed, for example 125 ms
          // at rate 8, so frameRate must be nonzero.
          if((now = (int)System.currentTimeMillis()) - lastFrameTime > 1000 / frameRate) {
            if(++frame == frameCount) {
              frame = 0;
            }

            lastFrameTime = now;
          }

          // Requests another draw so the animation keeps running.
          redrawFlag = 1;
          return;
        }
        case 6: {
          graphics.setClip(boxX, boxY, boxWidth, boxHeight);
          sprites[23].drawFrame(graphics, boxX, boxY, 0, 0, 20, 0);
          int[][] positions = MatchEvents.layoutFormation(gameData[1], gameData[2], boxWidth, boxHeight, 10, 1);
          int markerFrame = 0;
          for(int player = 0; player < 11; ++player) {
            // positions[player][2] picks marker frame 8, 10, 12 or 14; any other value keeps the
            // frame chosen for the previous player.
            switch(positions[player][2]) {
            case 0:
              markerFrame = 8;
              break;
            case 1:
              markerFrame = 10;
              break;
            case 2:
              markerFrame = 12;
              break;
            case 3:
              markerFrame = 14;
              break;
            default:
              break;
            }

            // The selected player's marker uses the next frame only when team 0 is shown.
            if(selection >= 2 && gameData[144] == 0 && player == selection - 2) {
              ++markerFrame;
            }

            // Markers in the upper half of the box are lifted one pixel.
            if(positions[player][1] <= boxHeight / 2) {
              positions[player][1]--;
            }

            sprites[26].drawFrame(graphics, boxX + positions[player][0], boxY + positions[player][1], markerFrame, 0, 3, 0);
          }

          return;
        }
        case 7: {
          graphics.setClip(boxX, boxY, boxWidth, boxHeight);
          int emptyX = boxX;
          // Five empty stars are drawn first, then the clip is narrowed so the five filled stars
          // cover only part of them.
          for(int star = 0; star < 5; ++star) {
            sprites[12].drawFrame(graphics, emptyX, boxY, 1, 0, 20, 0);
            emptyX += sprites[12].getFrameWidth(0);
          }

          // Filled width is the condition percentage of the box width but never less than one
          // star; 50 over a 60 pixel box gives 30.
          int filledWidth = MathUtil.max(boxWidth * getPlayerCondition(param, index) / 100, sprites[12].getFrameWidth(0));
          graphics.setClip(boxX, boxY, filledWidth, boxHeight);
          int fullX = boxX;
          for(int star = 0; star < 5; ++star) {
            sprites[12].drawFrame(graphics, fullX, boxY, 0, 0, 20, 0);
            fullX += sprites[12].getFrameWidth(0);
          }

          return;
        }
        case 8: {
          graphics.setClip(boxX, boxY, boxWidth, boxHeight);
          int emptyX = boxX;
          for(int star = 0; star < 5; ++star) {
            sprites[12].drawFrame(graphics, emptyX, boxY, 1, 0, 20, 0);
            emptyX += sprites[12].getFrameWidth(0);
          }

          // options[68] is mapped so 50 gives the one-star minimum and 90 fills the box; 70 over
          // 60 pixels gives 30.
          int filledWidth = MathUtil.max(boxWidth * (options[68] - 50) / 40, sprites[12].getFrameWidth(0));
          graphics.setClip(boxX, boxY, filledWidth, boxHeight);
          int fullX = boxX;
          for(int star = 0; star < 5; ++star) {
            sprites[12].drawFrame(graphics, fullX, boxY, 0, 0, 20, 0);
            fullX += sprites[12].getFrameWidth(0);
          }

          return;
        }
        default:
          return;
        }
      case 3:
        switch(widgetType) {
        case 1:
          Sprite.drawImageData(graphics, tileMaps[param], boxX, boxY, boxWidth, boxHeight, true);
          return;
        case 2:
          // A dirty line is laid out again from the text for the current textVariant, then its
          // flag is cleared and its state slot 2 reset to 0.
          if(linesDirty[param]) {
            if(GameState.textVariant == 0) {
              layoutLine(lineStates[param], 3, boxX, boxY, boxWidth, boxHeight, primaryLines[param], 1, 1, 0);
              linesDirty[param] = false;
              lineStates[param][2] = 0;
            } else {
              layoutLine(lineStates[param], 3, boxX, boxY, boxWidth, boxHeight, secondaryLines[param], 1, 1, 0);
              linesDirty[param] = false;
              lineStates[param][2] = 0;
            }
          }

          // Draws from the same text set that the layout used, chosen by textVariant.
          if(GameState.textVariant == 0) {
            drawTextLine(graphics, boxX, boxY, boxWidth, boxHeight, primaryLines[param], 1, 0, lineStates[param], 1, 0);
            return;
          }

          drawTextLine(graphics, boxX, boxY, boxWidth, boxHeight, secondaryLines[param], 1, 0, lineStates[param], 1, 0);
          return;
        default:
          return;
        }
      default:
        return;
      }
    default:
      return;
    }
  }
}
