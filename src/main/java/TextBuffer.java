/**
 * Text held as bytes in data from offset. Encoding 0 stores big-endian 16-bit chars. Encoding 1
 * stores one byte per char, with values above 127 mapped through CharMap.
 */
public final class TextBuffer {
	byte[] data;			// character data
	int offset;
	short count;			// character count
	byte encoding;			// 0 = two bytes per char, 1 = one byte per char, bit 0x80 = mutable

	private byte[] digitBuffer;				// scratch buffer for appendInt
	private static String defaultText = null; 

    /**
     * Returns the bytes written: two per char when dstEnc is 0, otherwise one. The widening loop
     * reads the source as one byte per char.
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
                // Bytes above 127 go through CharMap before being written as two bytes, high byte
                // first.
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
			// Keeps only the low byte of each char, with no CharMap mapping.
			data[i] = (byte)text.charAt(i);
		}
	}
	
	public TextBuffer(char[] c, int start, int l) {
		encoding = 0;
		offset = 0;
		count = (short)l;
		data = new byte[l << 1];
		
		for(int i = 0; i < l; i++) {
			int o = i << 1;
			data[o] = (byte)(c[start + i] >> 8);
			data[o + 1] = (byte)c[start + i];
		}
	}
		
	/**
	 * Mutable buffer of fixed capacity in chars, where bpc 0 doubles the byte size. Appends never
	 * grow data, so callers must keep count within capacity.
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
		// Bit 0x80 marks a mutable buffer. Every writer returns without change when it is clear.
		return (encoding & ~127) != 0;
	}
	
	
	public final TextBuffer appendCompact(TextBuffer append) {
		if(! isMutable()) {
			return this;
		}
		
		byte thisType = (byte)(encoding & 127);
		byte appendType = (byte)(append.encoding & 127);
		// Two-byte text is refused by a one-byte buffer. Every other pairing is copied.
		if(appendType != thisType && appendType != 1 && thisType != 0) {
			return this;
		}
		
	    int offset = this.offset;
	    int pos;
	    if (thisType == 0) {
	        pos = count << 1;
	    } else {
	        pos = count;
	    }
	    copyChars(append.data, append.offset, data, offset + pos, append.count, appendType, thisType);
	    count += append.count;
	    return this;
	}
	
	public final TextBuffer appendString(String append) {
		if(! isMutable()) {
			return this;
		}
		
		int len = count;
		count += append.length();
		for(int i = 0;i < append.length();i++) {
			setCharAt(len + i,append.charAt(i));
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
	    // Held as a long so negating Integer.MIN_VALUE cannot overflow.
	    long absNumber = number;
	    if (number < 0) {
	        absNumber = -absNumber;
	    }
        // Fills all 11 slots from the right, and startPos ends on the leftmost nonzero digit, or
        // 10 for zero. Example: 305 fills "00000000305" with startPos 8, so length is 3. Eleven
        // slots fit Integer.MIN_VALUE with its sign.
        int startPos = 10;
        for (int i = 10; i >= 0; --i) {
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
	    int offset = this.offset;
	    int pos;
	    if (thisType == 0) {
	        pos = count << 1;
	    } else {
	        pos = count;
	    }
	    // Digits are one byte per char and are widened if this buffer is two-byte.
	    copyChars(digitBuffer, startPos, data, offset + pos, length, 1, thisType);
	    count += length;
	    return this;
	}
	
	
	public final void setCharAt(int index, char chr) {
		if(! isMutable()) {
			return;
		}
		
		byte type = (byte)(encoding & 127);
		short x = (short)chr;
		// One-byte buffers store chars above 127 through CharMap. Two-byte buffers keep the full
		// char.
		if (x > 127 && type != 0) {
        	x = CharMap.fromUnicode(x);
    	}
	    int pos = offset + ((type == 0) ? (index << 1) : index);
	    if (type == 0) {
	        data[pos++] = (byte)(x >> 8);
	    }
	    data[pos] = (byte)x;
	}
	
	public final char charAt(int i) {
		final short c;
        if ((c = rawCharAt(i)) > 127 && (encoding & 127) != 0) {
        	return (char)CharMap.toUnicode(c);
        }
        return (char)c;
	}
	
	/**
	 * Stored value without CharMap translation.
	 */
	final short rawCharAt(final int i) {
		short x;
	    if ((encoding & 127) == 0) {
	        final int offset = this.offset + (i << 1);
	        x = (short)(((data[offset] & 255) << 8) | (data[offset + 1] & 255));
	    }
	    else {
	        x = (short)(data[offset + i] & 255);
	    }
	    return x;
	}
	
	// Replaces "\0".."\Z" with args[0..42]; a backslash escapes any other following character.
	public final TextBuffer substitute(final TextBuffer[] args) {
		int encoding;
		encoding = (this.encoding & 0x7F);
		// The result is a new buffer without the mutable bit. It becomes two-byte if any argument
		// is two-byte while this one is not.
		final TextBuffer x = new TextBuffer();
		x.encoding = (byte)encoding;
		x.offset = 0;
		int totalLength = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null) {
				totalLength += args[i].count - 2;
				final int argEncoding = args[i].encoding & 0x7F;
				if (argEncoding != x.encoding && argEncoding != 1) {
					x.encoding = 0;
				}
			}
		}
		final int dstShift = (x.encoding == 0) ? 1 : 0;
		if (totalLength < 0) {
			totalLength = 0;
		}
		// Initial size assumes each argument replaces a two-char escape. Each copy below grows
		// data as needed, and the end trims it.
		x.data = new byte[(totalLength + count) << dstShift];
		int srcPos = 0;
		int dstPos = 0;
		final int srcShift = (encoding == 0) ? 1 : 0;
		for (int i = 0; i < count; i++) {
			final int charPos = offset + (i << srcShift);
			final short ch = (encoding == 0) ? ((short)(((data[charPos] & 0xFF) << 8) | (data[charPos + 1] & 0xFF))) : ((short)(data[charPos] & 0xFF));
			if (ch == 92) {
				final short segmentLength = (short)(i - srcPos);
				if (dstPos + (segmentLength << dstShift) > x.data.length) {
					final byte[] grown = new byte[dstPos + (segmentLength << dstShift)];
					System.arraycopy(x.data, 0, grown, 0, dstPos);
					x.data = grown;
				}
				dstPos += copyChars(data, offset + (srcPos << srcShift), x.data, dstPos, segmentLength, encoding, x.encoding);
				// srcPos rests on the backslash, so it is copied with the next segment unless a
				// code follows. A doubled backslash moves srcPos to the second one, leaving a
				// single backslash.
				srcPos = i++;
				if (i < count) {
					final int nextPos = charPos + (1 << srcShift);
					final short next = (encoding == 0) ? ((short)(((data[nextPos] & 0xFF) << 8) | (data[nextPos + 1] & 0xFF))) : ((short)(data[nextPos] & 0xFF));
					if (next == 92) {
						srcPos = i;
					}
					else if (next >= 48 && next <= 90) {
						// '0'..'Z' give indexes 0..42. Any code that appears needs a non-null args
						// entry at that index.
						final int argIndex = next - 48;
						if (dstPos + (args[argIndex].count << dstShift) > x.data.length) {
							final byte[] grown = new byte[dstPos + (args[argIndex].count << dstShift)];
							System.arraycopy(x.data, 0, grown, 0, dstPos);
							x.data = grown;
						}
						dstPos += copyChars(args[argIndex].data, args[argIndex].offset, x.data, dstPos, args[argIndex].count, args[argIndex].encoding & 0x7F, x.encoding);
						srcPos = i + 1;
					}
				}
			}
		}
		final short tailLength = (short)(count - srcPos);
		if (dstPos + (tailLength << dstShift) > x.data.length) {
			final byte[] grown = new byte[dstPos + (tailLength << dstShift)];
			System.arraycopy(x.data, 0, grown, 0, dstPos);
			x.data = grown;
		}
		final int totalBytes = dstPos + copyChars(data, offset + (srcPos << srcShift), x.data, dstPos, tailLength, encoding, x.encoding);
		if (totalBytes < x.data.length) {
			final byte[] trimmed = new byte[totalBytes];
			System.arraycopy(x.data, 0, trimmed, 0, totalBytes);
			x.data = trimmed;
		}
		// count is derived from bytes, halved for two-byte output.
		x.count = (short)(totalBytes >> dstShift);
		return x;
	}
	
	
	public final String toString() {
		// Goes through charAt, so CharMap translation applies.
		StringBuffer s = new StringBuffer(count);
		
		for(int i = 0;i < count;i++) {
			s.append(charAt(i));
		}
		
		return s.toString();
	}
	
	public final TextBuffer duplicate() {
		TextBuffer b = new TextBuffer("");
      int encoding = this.encoding & 0x7F;
      final int emptyEncoding = b.encoding & 0x7F;
      // The copy gets its own data array and no mutable bit.
      final TextBuffer x = new TextBuffer();
      x.count = (short)(count + b.count);
      x.offset = 0;
      if (encoding == emptyEncoding || emptyEncoding == 1) {
         x.encoding = (byte)encoding;
      }
      else {
         x.encoding = 0;
      }
      x.data = new byte[(x.encoding == 0) ? (x.count << 1) : x.count];

      encoding = copyChars(data, offset, x.data, 0, count, encoding, x.encoding);
      copyChars(b.data, b.offset, x.data, encoding, b.count, emptyEncoding, x.encoding);
      return x;
	}

	public final int length() {
		return count;
	}
		
	public final int getEncoding() {
		return encoding & 127;
	}
	
	public final TextBuffer substring(final int start, final int length) {
	      // Shares data with this buffer, so later writes to this one show through. The result is
	      // not mutable.
	      final TextBuffer x = new TextBuffer();
		  x.encoding = (byte)(encoding & 0x7F);
	      x.count = (short)length;
	      x.offset = offset + (x.encoding == 0 ? start << 1 : start);
	      x.data = data;
	      return x;
	}
	
	
	public final void setLength(final int newLength) {
		if(! isMutable()) {
			return;
		}
		// Only count changes. data is neither grown nor cleared.
		count = (short)newLength;
	}
	
	
	public final int compareTo(final TextBuffer textBuffer) {
		   // Compares stored values, not translated chars. When one buffer is a prefix of the
		   // other, the shorter sorts first.
		   final int shortest = (count < textBuffer.count) ? count : textBuffer.count;
		   for (int i = 0; i < shortest; ++i) {
		      if (rawCharAt(i) != textBuffer.rawCharAt(i)) {
		         return rawCharAt(i) - textBuffer.rawCharAt(i);
		      }
		   }
		   if (count != textBuffer.count) {
		      return count - textBuffer.count;
		   }
		   return 0;
	}
}
