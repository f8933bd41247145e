/**
 * Stores text as bytes in one of two layouts: encoding 0 holds two big-endian bytes per char,
 * encoding 1 one byte per char with codes above 127 translated through CharMap when read or
 * written as chars. Bit 0x80 of encoding marks a buffer made by the capacity constructor; the
 * append, setCharAt and setLength methods change only such buffers and return without effect on
 * others. Appends never grow data, so the capacity must already fit the result. substring returns
 * a view that shares data through offset, while substitute and duplicate build new arrays, and
 * copyChars does all copying and widening between the layouts.
 */
public final class TextBuffer {
	byte[] data;			// character data
	/**
	 * Byte position in data where char 0 starts; nonzero for views made by substring.
	 */
	int offset;
	short count;			// character count
	byte encoding;			// 0 = two bytes per char, 1 = one byte per char, bit 0x80 = mutable

	private byte[] digitBuffer;				// scratch buffer for appendInt
	private static String defaultText = null; 

    /**
     * Returns the bytes written in the destination layout. Equal layouts copy raw; otherwise each
     * source byte is widened to two big-endian bytes, with codes above 127 passed through
     * CharMap.toUnicode. Example 0x41 becomes 0x00, 0x41.
     */
    private static int copyChars(byte[] src, int srcOff, byte[] dst, int dstOff, short chars, int srcEnc, int dstEnc) {
        int bytes;
        if (dstEnc == 0) {
            bytes = chars << 1;
        } else {
            bytes = chars;
        }
        if (srcEnc == dstEnc || (srcEnc == 1 && dstEnc != 0)) {
            System.arraycopy(src, srcOff, dst, dstOff, bytes);
        } else {
            for (int i = srcOff; i < srcOff + chars; ++i) {
                short s;
                if ((s = (short)(src[i] & 0xFF)) > 127) {
                    s = CharMap.toUnicode(s);
                }
                dst[dstOff++] = (byte)(s >> 8);
                dst[dstOff++] = (byte)s;
            }
        }
        return bytes;
    }
	
	public TextBuffer() {
	}
	
	/** Creates a one-byte-per-char buffer */
	public TextBuffer(String text) {
		encoding = 1;
		offset = 0;
		count = (short)text.length();
		data = new byte[count];
		for(int i = 0;i < count; ++i) {
			// Keeps only the low eight bits, without the CharMap translation setCharAt applies;
			// the buffer has no 0x80 bit, so it cannot be appended to.
			data[i] = (byte)text.charAt(i);
		}
	}
	
	/**
	 * Copies length chars from start as big-endian pairs into a two-byte buffer without the 0x80
	 * bit.
	 */
	public TextBuffer(char[] chars, int start, int length) {
		encoding = 0;
		offset = 0;
		count = (short)length;
		data = new byte[length << 1];
		
		for(int i = 0; i < length; i++) {
			int pos = i << 1;
			data[pos] = (byte)(chars[start + i] >> 8);
			data[pos + 1] = (byte)chars[start + i];
		}
	}
		
	/**
	 * capacity counts chars and bpc is an encoding value, not a byte count: bpc 0 doubles the
	 * bytes for two-byte chars.
	 */
	public TextBuffer(int capacity, int bpc) {
	    encoding = (byte)(bpc | 0x80);
		if (bpc == 0) {
	        capacity <<= 1;
	    }
	    data = new byte[capacity];
	    offset = 0;
	    count = 0;
	}
	
	private boolean isMutable() {
		// Tests bit 0x80 of the byte; the sign extension of a negative byte also sets the higher
		// bits.
		return (encoding & ~127) != 0;
	}
	
	
	public final TextBuffer appendCompact(TextBuffer text) {
		if(! isMutable()) {
			return this;
		}
		
		byte thisType = (byte)(encoding & 127);
		byte appendType = (byte)(text.encoding & 127);
		// Only a two-byte text into a one-byte buffer is refused, since that would need narrowing.
		// Example this 1, text 0: unchanged.
		if(appendType != thisType && appendType != 1 && thisType != 0) {
			return this;
		}
		
	    int pos;
	    if (thisType == 0) {
	        pos = count << 1;
	    } else {
	        pos = count;
	    }
	    copyChars(text.data, text.offset, data, offset + pos, text.count, appendType, thisType);
	    count += text.count;
	    return this;
	}
	
	public final TextBuffer appendString(String text) {
		if(! isMutable()) {
			return this;
		}
		
		int len = count;
		// count grows before the loop; setCharAt checks no bounds, so non-ASCII chars in a
		// one-byte buffer are mapped through CharMap.fromUnicode.
		count += text.length();
		for(int i = 0;i < text.length();i++) {
			setCharAt(len + i,text.charAt(i));
		}
		return this;
	}
	
	public final TextBuffer appendInt(int number) {
		if(! isMutable()) {
			return this;
		}
		
		if(digitBuffer == null) {
			digitBuffer = new byte[11];
		}
	    // Widening to long lets Integer.MIN_VALUE be negated without overflow.
	    long absNumber = number;
	    if (number < 0) {
	        absNumber = -absNumber;
	    }
        // Digits fill all 11 slots from the right; startPos ends on the leftmost nonzero digit, or
        // slot 10 for zero so "0" is written. Example -305: digits at 8..10, '-' at 7, length 4.
        int startPos = 10;
        for (int i = 10; i >= 0; --i) {
            // Adding the bits 0x30 to a value 0..9 gives its ASCII digit.
            digitBuffer[i] = (byte)((absNumber % 10 | 0x30));
            absNumber /= 10;
            if (digitBuffer[i] != 48) {
                startPos = i;
            }
        }
        if (number < 0) {
            digitBuffer[--startPos] = 45;
        }
		short length = (short)(11 - startPos);
		
	    byte thisType = (byte)(encoding & 127);
	    int pos;
	    if (thisType == 0) {
	        pos = count << 1;
	    } else {
	        pos = count;
	    }
	    copyChars(digitBuffer, startPos, data, offset + pos, length, 1, thisType);
	    count += length;
	    return this;
	}
	
	
	/**
	 * Writes at index without checking count or capacity; in one-byte buffers codes above 127 go
	 * through CharMap.fromUnicode first.
	 */
	public final void setCharAt(int index, char chr) {
		if(! isMutable()) {
			return;
		}
		
		byte type = (byte)(encoding & 127);
		short code = (short)chr;
		if (code > 127 && type != 0) {
        	code = CharMap.fromUnicode(code);
    	}
	    int pos = offset + ((type == 0) ? (index << 1) : index);
	    if (type == 0) {
	        data[pos++] = (byte)(code >> 8);
	    }
	    data[pos] = (byte)code;
	}
	
	public final char charAt(int i) {
		final short c;
        // Only one-byte buffers translate stored codes above 127 back to Unicode.
        if ((c = rawCharAt(i)) > 127 && (encoding & 127) != 0) {
        	return (char)CharMap.toUnicode(c);
        }
        return (char)c;
	}
	
	/**
	 * Returns the stored code without CharMap translation; compareTo compares these.
	 */
	final short rawCharAt(final int i) {
		short value;
	    if ((encoding & 127) == 0) {
	        final int pos = this.offset + (i << 1);
	        value = (short)(((data[pos] & 255) << 8) | (data[pos + 1] & 255));
	    }
	    else {
	        value = (short)(data[offset + i] & 255);
	    }
	    return value;
	}
	
	// Replaces "\0".."\Z" with args[0..42]; a backslash escapes any other following character.
	public final TextBuffer substitute(final TextBuffer[] args) {
		int encoding;
		encoding = (this.encoding & 0x7F);
		final TextBuffer result = new TextBuffer();
		result.encoding = (byte)encoding;
		result.offset = 0;
		int totalLength = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null) {
				// Sizes the array as this text plus each argument minus its two-char placeholder;
				// the copies below grow the array when this falls short. Any two-byte argument
				// makes the result two-byte.
				totalLength += args[i].count - 2;
				final int argEncoding = args[i].encoding & 0x7F;
				if (argEncoding != result.encoding && argEncoding != 1) {
					result.encoding = 0;
				}
			}
		}
		final int dstShift = (result.encoding == 0) ? 1 : 0;
		if (totalLength < 0) {
			totalLength = 0;
		}
		result.data = new byte[(totalLength + count) << dstShift];
		int srcPos = 0;
		int dstPos = 0;
		final int srcShift = (encoding == 0) ? 1 : 0;
		for (int i = 0; i < count; i++) {
			final int charPos = offset + (i << srcShift);
			final short ch = (encoding == 0) ? ((short)(((data[charPos] & 0xFF) << 8) | (data[charPos + 1] & 0xFF))) : ((short)(data[charPos] & 0xFF));
			if (ch == 92) {
				final short segmentLength = (short)(i - srcPos);
				if (dstPos + (segmentLength << dstShift) > result.data.length) {
					final byte[] grown = new byte[dstPos + (segmentLength << dstShift)];
					System.arraycopy(result.data, 0, grown, 0, dstPos);
					result.data = grown;
				}
				dstPos += copyChars(data, offset + (srcPos << srcShift), result.data, dstPos, segmentLength, encoding, result.encoding);
				// srcPos stays on the backslash and i moves to the char after it; a doubled
				// backslash moves srcPos to the second one so only one is copied.
				srcPos = i++;
				if (i < count) {
					final int nextPos = charPos + (1 << srcShift);
					final short next = (encoding == 0) ? ((short)(((data[nextPos] & 0xFF) << 8) | (data[nextPos + 1] & 0xFF))) : ((short)(data[nextPos] & 0xFF));
					if (next == 92) {
						srcPos = i;
					}
					else if (next >= 48 && next <= 90) {
						// Chars '0'..'Z' give indices 0..42, so args needs that entry and it must
						// be non-null. Example "\A" reads args[17]. Other chars leave the
						// backslash and the char in the output.
						final int argIndex = next - 48;
						if (dstPos + (args[argIndex].count << dstShift) > result.data.length) {
							final byte[] grown = new byte[dstPos + (args[argIndex].count << dstShift)];
							System.arraycopy(result.data, 0, grown, 0, dstPos);
							result.data = grown;
						}
						dstPos += copyChars(args[argIndex].data, args[argIndex].offset, result.data, dstPos, args[argIndex].count, args[argIndex].encoding & 0x7F, result.encoding);
						srcPos = i + 1;
					}
				}
			}
		}
		final short tailLength = (short)(count - srcPos);
		if (dstPos + (tailLength << dstShift) > result.data.length) {
			final byte[] grown = new byte[dstPos + (tailLength << dstShift)];
			System.arraycopy(result.data, 0, grown, 0, dstPos);
			result.data = grown;
		}
		final int totalBytes = dstPos + copyChars(data, offset + (srcPos << srcShift), result.data, dstPos, tailLength, encoding, result.encoding);
		// Trims the array to the exact bytes written, since the estimate may be larger.
		if (totalBytes < result.data.length) {
			final byte[] trimmed = new byte[totalBytes];
			System.arraycopy(result.data, 0, trimmed, 0, totalBytes);
			result.data = trimmed;
		}
		// Converts bytes back to chars with the result's layout; the result has no 0x80 bit.
		result.count = (short)(totalBytes >> dstShift);
		return result;
	}
	
	
	/**
	 * Goes through charAt, so one-byte codes above 127 are translated.
	 */
	public final String toString() {
		StringBuffer s = new StringBuffer(count);
		
		for(int i = 0;i < count;i++) {
			s.append(charAt(i));
		}
		
		return s.toString();
	}
	
	/**
	 * Concatenates with an empty one-byte buffer, giving a copy in its own array with the same
	 * layout but without the 0x80 bit.
	 */
	public final TextBuffer duplicate() {
		TextBuffer empty = new TextBuffer("");
      int encoding = this.encoding & 0x7F;
      final int emptyEncoding = empty.encoding & 0x7F;
      final TextBuffer result = new TextBuffer();
      result.count = (short)(count + empty.count);
      result.offset = 0;
      if (encoding == emptyEncoding || emptyEncoding == 1) {
         result.encoding = (byte)encoding;
      }
      else {
         result.encoding = 0;
      }
      result.data = new byte[(result.encoding == 0) ? (result.count << 1) : result.count];

      final int written = copyChars(data, offset, result.data, 0, count, encoding, result.encoding);
      copyChars(empty.data, empty.offset, result.data, written, empty.count, emptyEncoding, result.encoding);
      return result;
	}

	public final int length() {
		return count;
	}
		
	public final int getEncoding() {
		return encoding & 127;
	}
	
	/**
	 * Shares data with this buffer and checks no bounds, so later writes through the source show
	 * in the view; the view has no 0x80 bit.
	 */
	public final TextBuffer substring(final int start, final int length) {
	      final TextBuffer result = new TextBuffer();
		  result.encoding = (byte)(encoding & 0x7F);
	      result.count = (short)length;
	      result.offset = offset + (result.encoding == 0 ? start << 1 : start);
	      result.data = data;
	      return result;
	}
	
	
	/**
	 * Changes only count: shrinking hides chars, growing exposes whatever bytes already sit in
	 * data.
	 */
	public final void setLength(final int newLength) {
		if(! isMutable()) {
			return;
		}
		count = (short)newLength;
	}
	
	
	/**
	 * Compares raw stored codes, so one-byte and two-byte buffers with the same text may differ
	 * for codes above 127. A proper prefix sorts first by its shorter length.
	 */
	public final int compareTo(final TextBuffer other) {
		   final int shortest = (count < other.count) ? count : other.count;
		   for (int i = 0; i < shortest; ++i) {
		      if (rawCharAt(i) != other.rawCharAt(i)) {
		         return rawCharAt(i) - other.rawCharAt(i);
		      }
		   }
		   if (count != other.count) {
		      return count - other.count;
		   }
		   return 0;
	}
}
