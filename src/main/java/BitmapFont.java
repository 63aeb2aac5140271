/*
 * Renders text from a bitmap glyph sheet. The constructor loads a PNG sheet and a binary metrics
 * file, and load builds from them per-glyph advances, sheet x offsets, sheet row bounds and a
 * width table indexed by encoded byte. toBytes turns a String into that byte encoding behind a
 * 4-byte header, which wrapText uses to cache its last wrap. drawText and drawBytes go through
 * drawWrapped, which keeps the caller's clip, to layoutAndDraw, which aligns each line by anchor
 * and draws each glyph with drawGlyph. The clip fields are state shared within one draw: saveClip
 * sets them, and clipTo and restoreClip read them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {

    BitmapFont(String path) { 
        
        // If the PNG cannot be read, the exception is ignored and image stays null, so load stops
        // with its error printed when it reaches image.getWidth().
        try {
            image = Image.createImage(path + "0.png");
        } catch (IOException ex) {
        }
        
        // load must run after the image is loaded because it splits glyphs into sheet rows by the
        // sheet width.
        load(path);
    }
    
    /**
     * Reads the metrics stream in this order: base glyph count, extended glyph count, pair count,
     * row count, one height per sheet row, one advance per glyph, then four bytes per extended
     * pair; any error is printed and leaves the font partly built.
     */
    private void load(String path){
        
        InputStream is = null;

        try {
            
            is = getClass()
                .getResourceAsStream(path + ".bin");

            try {
                // The first bytes contain the glyph counts.
                baseIndex = is.read();
                extendedCount = is.read();

                final int charCount = 
                        baseIndex 
                        + extendedCount;

                // Each pair gets one advance slot after the charCount glyph advances, filled below
                // from its two components.
                extendedPairs = is.read();

                // Allocate buffers.
                advances = new byte[charCount + extendedPairs];
                glyphXOffsets = new byte[charCount];
                // Number of rows the glyphs are packed into on the sheet, each with its own
                // height.
                final int rowCount = is.read();
                
                lineStarts = new byte[rowCount];
                lineAdvances = new byte[rowCount];
                maxAdvance = 0;

                // maxAdvance ends as the tallest row height and is the base of every line height.
                for (int i = 0; i < rowCount; ++i) {
                    lineAdvances[i] =
                            (byte)(is.read() & 0xff);
                    if (maxAdvance < lineAdvances[i]) {
                        maxAdvance = lineAdvances[i];
                    }
                }
                
                // One pixel of padding is added to each glyph's advance wherever widths are
                // summed.
                padding = 1;
                is.read(advances, 0, charCount);

                int currentOffset = 0;
                int lineIndex = 0;
                int imageWidth = image.getWidth();
                int i;
                // Glyphs from index 1 are packed left to right and glyph 0 takes no sheet space,
                // so with advances 3, 5, 4 the offsets are 0, 0, 5 and the running total reaches
                // 9.
                for (i = 0; i < charCount; ++i) {
                    glyphXOffsets[i] = (byte)(currentOffset & 0xff);
                    if (i != 0) {
                        currentOffset += advances[i];
                    }
                    if (currentOffset > imageWidth) {
                        // The glyph continues on the next row of the image.
                        --i;
                        // Stepping i back makes the loop redo the overflowing glyph at offset 0,
                        // and the entry holds the last glyph that fit, so drawGlyph puts any
                        // higher index on a later row.
                        lineStarts[lineIndex++] = (byte)(i & 0xff);
                        currentOffset = 0;
                    }
                }
                // The last entry becomes -1, read as 255, which ends drawGlyph's row search at the
                // last row for any glyph index below 255.
                lineStarts[lineStarts.length-1] = -1;

                // Extended characters: a character code followed by the two glyphs it combines.
                extendedChars = new char[extendedPairs << 1];
                
                // Pair advances are written from index charCount on, in table order.
                int j = charCount;
                final byte[] table = new byte[extendedPairs << 2];
                is.read(table);

                int n = 0;
                i = 0;
                while (i < (extendedPairs << 1)) {
                    
                    // Two big-endian bytes, which toBytes compares with a character's packed UTF-8
                    // byte pair.
                    final char charCode = (char) 
                            (((table[n++] & 0xff) << 8 | (table[n++] & 0xff)) & 
                             0xffff);
                    final byte first = table[n++];
                    final byte second = table[n++];
                    
                    // charWidth already includes padding, so it is taken off here: components of
                    // width 5 and 7 store 6.
                    advances[j++] = (byte)
                            (Math.max(
                                charWidth(first), 
                                charWidth(second))
                            - padding & 0xff);

                    // Each pair takes two slots: its code at the even index and its two component
                    // bytes, high then low, at the next odd index.
                    extendedChars[i++] = charCode;
                    extendedChars[i++] = (char)
                            (((first & 0xff) << 8 | (second & 0xff)) & 
                             0xffff);
                }

                // charWidths maps an encoded byte to its drawn width including padding. Codes below
                // 32 stay at width 0.
                charWidths = new byte[255];
                // Covers codes 32 to 127, then from 128 the extended glyphs and one code per pair,
                // the same byte values toBytes and layoutAndDraw use.
                for (i = 32; i < 128 + extendedCount + extendedPairs; ++i) { 
                    charWidths[i] = (byte)(charWidth((byte)i) & 0xff);
                }
            } 
            catch (Exception e) {
                System.out.println("!" + e.toString());
            }
        }  
        finally {
            // The stream is closed whether or not parsing succeeded.
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Encodes one byte per character after a zero header. ASCII below 32 plus baseIndex is copied,
     * so newline and other control codes pass through, while other ASCII and unmatched non-ASCII
     * characters become 0, which has width 0 and draws nothing.
     */
    final byte[] toBytes(String s) {
        
        final int kStartOfText = 4;

        final int length = s.length();
        final char[] attributedString = new char[length];
        final byte[] buffer = new byte[kStartOfText + length];

        if (s == null 
        ){
            return null;
        }

        s.getChars(0, length, attributedString, 0);
        
        for (int i = 0; i < length; ++i) {
            if (attributedString[i] < 128) {
                if (attributedString[i] < 32 + baseIndex) {
                    buffer[i + kStartOfText] =
                       (byte)((attributedString[i]) & 0x7f);
                }
            } else { // Bytes not available as-is.
                // Packs the character's two-byte UTF-8 form into one char, so U+00E9 becomes
                // 0xC3A9; only codes up to U+07FF fit this form.
                attributedString[i] = (char)(0xc0 << 8 | 0x80
                        | (((attributedString[i] << 2) & 0x1f00)
                        | (attributedString[i] & 0x3f)));

                // A match at even index k becomes byte k/2 + extendedCount + 128; with
                // extendedCount 5, index 4 gives 135.
                for (int index = 0; index < (extendedPairs << 1); index += 2) {
                    if (attributedString[i] == extendedChars[index]) {
                        buffer[i + kStartOfText] =
                                (byte)((index >> 1) + extendedCount);
                        
                        buffer[i + kStartOfText] += 128;
                        break;
                    }
                }
            }
        }
        return buffer;
    }

    /**
     * Width including padding of one encoded byte: 0 to 31 give 0, 32 to 127 read advances from
     * index 0, and bytes from 128 are negative, so the XOR yields their offset above 128, and 0x83
     * reads advances[baseIndex + 3].
     */
    private int charWidth(byte c) {
        if (0 <= c && c < 32) {
            return 0;
        } 
        else if ((c & ~127) == 0) {
            if (c - 32 >= advances.length) {
                return 0;
            }
            return advances[c - 32] + padding;
        } 
        else {
            return advances[(c ^ 0xffffff80) + baseIndex] + padding;
        }
    }

    /**
     * Sums widths of the first line only, stopping at a newline or carriage return, then drops the
     * padding and spacing after the last character: widths 5 and 6 with no spacing give 10; a
     * header-only buffer gives 0.
     */
    private int measure(final byte[] text) {
        final int kStartOfText = 4;
        int len = 0;
        int length = text.length;

        if (kStartOfText >= length) {
            return 0;
        }

        for (int i = kStartOfText;
            i < length
            && text[i] != '\n'
            && text[i] != '\r';

            ++i) {

            len += charWidths[text[i] & 0xff] + extraSpacing;
        }

        len -= padding + extraSpacing;

        return len;
    }

    /**
     * Width in pixels of the first line of text after encoding with toBytes.
     */
    public final int textWidth(String text) {
        return measure(toBytes(text));
    }

    /**
     * Tallest sheet row plus leading; getDefaultLineHeight returns the same value.
     */
    public final int getLineHeight() {
        return maxAdvance + lineSpacing;
    }

    final int getDefaultLineHeight() {
        return maxAdvance + lineSpacing;
    }

    /**
     * One row plus one per newline or carriage return byte, less the trailing leading, so CR LF
     * counts twice; maxAdvance 10, leading 2 and one break give 12 + 12 - 2 = 22.
     */
    private int measureHeight(final byte[] text) {
        final int kStartOfText = 4;
        int len = lineSpacing + maxAdvance;
        int length = text.length;

        if (kStartOfText >= length) {
            return 0;
        }

        for (int i = kStartOfText; i < length; ++i) {
            if (text[i] == '\n'
                    || text[i] == '\r') {

                len += lineSpacing + maxAdvance;
            }
        }

        len -= lineSpacing;

        return len;
    }

    /**
     * Returns the line height that results from the new leading.
     */
    final int setLeading(int leading) {
        lineSpacing = leading;
        return maxAdvance + leading;
    }

    final void setSpacing(int spacing) {
        extraSpacing = spacing;
    }

    /**
     * The justify flag only changes the cache key in wrapText.
     */
    final int wrap(byte[] text, int width) {
        return wrapText(text, width, false);
    }

    /**
     * Breaks lines in place by turning chosen spaces into byte 13, which layoutAndDraw treats as a
     * break. Header bytes 0 and 1 hold the width in 15 bits, with justify in the top bit of byte
     * 0; byte 2 holds the low 8 bits of the line count.
     */
    private int wrapText(byte[] text, int width, boolean justify) {
        final int kStartOfText = 4;

        if (text == null
                || text.length <= kStartOfText) {

            return 0;
        }

        final byte[] j = text;

        int lines = 0;
        int len = 0;
        int breakAt = 0;
        int lineWidth = 0;
        int cachedWidth = 0;

        final int length = j.length;
        int n;

        // The first bytes cache the width, justification and line count of the last wrap.
        if ((cachedWidth = ((j[0] & 127) << 8)
                + ((j[1] & 0xff)))
                == width
                && justify == ((j[0] & 128) != 0)
                ) {

            // A repeat call with the same width and flag returns the stored count without
            // rescanning; a fresh zero header with width 0 and no justify returns 0 at once.
            lines = j[2] & 0xff;
            return lines;

        } else if (cachedWidth != 0) {

            // Undoes the previous wrap by turning every byte 13 into a space, including carriage
            // returns that were in the source text.
            for (n = kStartOfText; n < length; ++n) {
                if (j[n] == 13) {
                    j[n] = 32;
                }
            }
        }

        len = 0;
        breakAt = 0;
        lineWidth = 0;

        // Each outer pass lays out one line from n; len marks where it began, so a break point
        // must fall after it.
        for (n = kStartOfText; n < length; ++n) {
            lineWidth = 0;
            do {
                // With no break point yet, a word wider than the line runs on to the next space.
                if ((lineWidth >= width && breakAt > len)
                        || n >= length
                        || j[n] == '\n') {

                    break;
                }

                lineWidth += charWidths[j[n] & 0xff] + extraSpacing;

                // A space reaching the width breaks there; a space followed by one of !?;:@/- is
                // not a break point, which keeps that punctuation on the preceding word's line.
                if (j[n] == ' ') {

                    if (lineWidth >= width) {

                        breakAt = n;
                        break;
                    }

                    if (++n < length) {

                        final int p = "!?;:@/-".indexOf(j[n]);

                        if (p == -1) {
                            breakAt = n - 1;
                        }
                    }
                } else {
                    ++n;
                }

            } while (true);

            // n returns to the chosen space so the next line starts after it; a line ending at a
            // newline leaves n on it, and the loop increment skips it.
            if (lineWidth >= width
                    && breakAt > len) {
                
                j[breakAt] = 13;
                n = breakAt;
            }
            len = n;
            lines++;
        }


        // Stores this call's width, flag and count for the cache check above.
        j[0] = (byte)(width >> 8 & 0xff);

        if (justify) {
            j[0] |= 128;
        }

        j[1] = (byte)(width & 0xff);
        j[2] = (byte)(lines & 0xff);

        return lines;
    }

    /**
     * No box and no scroll; the return is the widest line's width from bits 10 to 19 of the packed
     * result.
     */
    public final int drawText(Graphics g, String text, int x, int y, int anchor) {
        
        return drawBytes(g, toBytes(text), x, y, -1, -1, 0, anchor) >> 10 & 0x3ff;
    }

    final int drawBytes(Graphics g, byte[] bytes, int x, int y,
            int w, int h, int o, int a) {

        return drawWrapped(g, bytes, x, y, w, h, o, a);
    }

    private final int drawWrapped(Graphics g, byte[] bytes, int x, int y,
            int w, int h, int o, int a) {

        // layoutAndDraw narrows the clip to the text box, so the caller's clip is put back after.
        final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int rval = layoutAndDraw(g, bytes, x, y, w, h, o, a);
        g.setClip(cx, cy, cw, ch);

        return rval;
    }

    /**
     * w and h bound the box when positive, o scrolls text up by o pixels, a is a Graphics anchor.
     * The result packs drawn height (or h on overflow) in bits 0 to 9 and the widest line from bit
     * 10. Bit 21 is set when rows are skipped or start above the box, and bit 22 when text is cut
     * at the bottom.
     */
    private final int layoutAndDraw(Graphics g, byte[] bytes, int x, int y,
            int w, int h, int o, int a) {

        int index = 4;
        int length = bytes.length;
        int startY = y;
        int result = 0;
        int rowHeight = maxAdvance + lineSpacing;

        boolean finished = false;

        int boxTop = 0;
        int lineY = 0;
        int mw = 0;
        int advanceX = 0;

        if (4 >= length) {
            return 0;
        }

        // An anchor of 0 is treated as TOP|LEFT.
        if (a == 0) {
            a = Graphics.TOP | Graphics.LEFT;
        }

        // BOTTOM and BASELINE both move the block up by its full height.
        // VCENTER moves it up by half.
        if ((a & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            startY = y - measureHeight(bytes);
        } else if ((a & Graphics.VCENTER) != 0) {
            startY = y - (measureHeight(bytes) >> 1);
        }

        boxTop = startY;
        // Rows whose bottom lies above boxTop after scrolling are skipped below.
        lineY = startY - o;

        // This first save records the caller's clip, so the box clip set next lies within it.
        saveClip(g);
        if (w > 0) {
            if ((a & Graphics.RIGHT) != 0) {
                advanceX = x - w;
            } else if ((a & Graphics.HCENTER) != 0) {
                advanceX = x - (w >> 1);
            } else {
                advanceX = x;
            }

            if (h > 0) {
                clipTo(g, advanceX, boxTop, w, h);
            } else {
                clipTo(g, advanceX, boxTop, w, clipHeight);
            }
        } else {
            // Without a box width, the current clip width places the box.
            if ((a & Graphics.RIGHT) != 0) {
                advanceX = x - clipWidth;
            } else if ((a & Graphics.HCENTER) != 0) {
                advanceX = x - (clipWidth >> 1);
            } else {
                advanceX = x;
            }

            if (h > 0) {
                clipTo(g, advanceX, boxTop, clipWidth, h);
            }
        }
        // The text box clip now bounds every glyph drawn below.
        saveClip(g);

        if (h > 0) {
            // If the first row cannot fit its glyph height in the box, nothing is drawn and only
            // bit 21 is returned.
            if (lineY > boxTop + h - (rowHeight - lineSpacing)) {
                return 8192 << 8;
            }
            // Skip the lines scrolled above the box.
            while (lineY <= boxTop - rowHeight) {
                result |= 8192 << 8;
                int v;
                do {
                    v = bytes[index++] & 0xff;
                } while (index < length && v != '\r' && v != '\n');

                // Running out of text while skipping leaves nothing to draw.
                if (index >= length) {
                    return 8192 << 8;
                }
                lineY += rowHeight;
            }
            if (lineY < boxTop) {
                result |= 8192 << 8;
            }
        }

        // For HCENTER or RIGHT, finished makes the first pass only measure the first line and set
        // advanceX, then continue on the same byte without moving down a row.
        if ((a & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            finished = true;
        }

        while (index < length) {
            int c = bytes[index] & 0xff;
            if (finished
                    || c < 32) {

                if (finished
                        || c == '\n'
                        || c == '\r') {

                    if ((a & Graphics.LEFT) == 0) {
                        int len;
                        int startIndex = index;

                        // Measures from the current byte up to the next break, as measure does.
                        len = charWidths[bytes[startIndex] & 0xff] + extraSpacing;

                        while (++startIndex < length && bytes[startIndex] != '\n' 
                               && bytes[startIndex] != '\r') {

                            len += charWidths[bytes[startIndex] & 0xff] + extraSpacing;
                        }
                        len -= padding + extraSpacing;
                        if (len > mw) {
                            mw = len;
                        }
                        // A RIGHT line ends at x and an HCENTER line straddles it: a 40-pixel line
                        // starts at x - 20.
                        if ((a & Graphics.RIGHT) != 0) {
                            advanceX = x - len;
                        } else if ((a & Graphics.HCENTER) != 0) {
                            advanceX = x - (len >> 1);
                        } else {
                            advanceX = x;
                        }
                    } else {
                        // With LEFT the width is known only after drawing, so the pen position
                        // updates the widest line.
                        if ((advanceX - x) > mw) {
                            mw = advanceX - x;
                        }
                        advanceX = x;
                    }
                    if (finished) {
                        finished = false;
                        continue;
                    }
                    lineY += rowHeight;
                    // Stops at the first row that starts at or below the box bottom, reporting h
                    // and bit 22.
                    if (h > 0 && lineY >= boxTop + h) {
                        return result | (16384 << 8) | (h | (mw << 10));
                    }
                }
            } else if (c == ' ') {

                // A space draws nothing and advances by glyph 0's width.
                advanceX += advances[0] + padding + extraSpacing;

            } else if (c < 128) {

                advanceX +=
                        drawGlyph(g, c - 32, advanceX, lineY)
                        + padding + extraSpacing;
            } else {

                // Bytes 128 to 128 + extendedCount - 1 draw one extended glyph; higher bytes draw
                // a pair.
                int glyph = c - 128;

                if (glyph < extendedCount) {
                    advanceX +=
                            drawGlyph(g, glyph + baseIndex, advanceX, lineY)
                            + padding + extraSpacing;
                } else {
                    glyph -= extendedCount;
                    // Draws the high component byte, then the low one, each centred in the pair's
                    // advance, so a 4-pixel glyph in an 8-pixel pair moves right by 2; components
                    // below 32 are skipped.
                    for (int n = 8; n >= 0; n -= 8) {
                        int currentChar;

                        if ((currentChar = ((extendedChars[(glyph << 1) + 1] >> n) & 0xff))
                                >= 32) {

                            if (currentChar < 128) {
                                currentChar -= 32;
                            } else {
                                currentChar -= 128 - baseIndex;
                            }

                            if (currentChar < (advances.length - extendedPairs)) {
                                drawGlyph(g, currentChar,
                                        advanceX + ((advances[((advances.length - extendedPairs)) + glyph] - advances[currentChar]) >> 1),
                                        lineY);
                            }
                        }
                    }

                    advanceX += advances[(advances.length - extendedPairs) + glyph] + padding + extraSpacing;
                }
            }
            ++index;
        }
        
        // With LEFT, the last line has no trailing break, so its width is checked here.
        if ((a & Graphics.LEFT) != 0) {
            if ((advanceX - x) > mw) {
                mw = advanceX - x;
            }
        }

        // If the last row's bottom passes the box bottom, the result matches an overflow at a
        // break.
        if (h > 0
                && lineY + rowHeight > boxTop + h) {

            return result | (16384 << 8) | (h | (mw << 10));
        }

        // Height runs from boxTop to the bottom of the last row including its leading, so a scroll
        // offset reduces it.
        result |= (lineY + rowHeight) - boxTop;
        result |= mw << 10;

        return result;
    }

    /**
     * Walks lineStarts to the glyph's sheet row, adding earlier row heights into baseY, then clips
     * to a cell as wide as the glyph's advance and as tall as its row, and draws the whole sheet
     * shifted so that cell lands at (x, y); anchor 20 is TOP | LEFT. Returns the advance without
     * padding.
     */
    private int drawGlyph(Graphics g, int glyphNumberIndex, int x, int y) {

        int rIndex = 0;
        int baseY = 0;
        byte charWidth = advances[glyphNumberIndex];
        byte charHeight = lineAdvances[0];

        final Image image = this.image;

        while ((lineStarts[rIndex++] & 0xff) < glyphNumberIndex) {
            baseY += charHeight;
            charHeight = lineAdvances[rIndex];
        }
        
        // A cell outside the saved box draws nothing; restoreClip still resets the clip to the box
        // for the next glyph.
        if (clipTo(g, x, y, charWidth, charHeight)) {
            g.drawImage(image,
                    x - (glyphXOffsets[glyphNumberIndex] & 0xff),
                    y - baseY,
                    20);
        }
        
        restoreClip(g);

        return charWidth;
    }


    /**
     * layoutAndDraw calls this twice, so after setup these fields hold the text box rather than
     * the caller's clip.
     */
    private void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
    }

    private void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets the clip to the rectangle's intersection with the saved clip: saved x 0 to 100 with
     * left 90, w 20 gives 90 to 100. An empty intersection returns false and leaves the clip as it
     * was.
     */
    private boolean clipTo(Graphics g, int left, int top, int w, int h) {

        int R = left + w;

        if (left < clipX) {
            left = clipX;
        }
        if (R > clipRight) {
            R = clipRight;
        }
        if (R <= left) {
            return false;
        }
        
        int B = top + h;

        if (top < clipY) {
            top = clipY;
        }
        if (B > clipBottom) {
            B = clipBottom;
        }
        if (B <= top) {
            return false;
        }
        
        g.setClip(left, top, R - left, B - top);
        
        return true;
    }

    // Layout of advances:
    // [0, baseIndex) ASCII glyphs from code 32.
    // [baseIndex, baseIndex + extendedCount) extended glyphs.
    // Then one entry per extended pair.
    private Image image;
    /**
     * Left edge of each glyph within its sheet row, read unsigned.
     */
    private byte[] glyphXOffsets;
    public byte[] advances;
    /**
     * Last glyph index on each sheet row, read unsigned.
     */
    private byte[] lineStarts;
    /**
     * Height of each sheet row, indexed like lineStarts.
     */
    private byte[] lineAdvances;
    private int baseIndex;
    private int extendedCount;
    public byte[] charWidths;
    private char[] extendedChars = null;
    /**
     * Tallest sheet row, the glyph part of every line height.
     */
    private int maxAdvance;
    
    private int padding;
    private int extendedPairs;
    /**
     * Extra pixels after every character, set by setSpacing.
     */
    private int extraSpacing;
    /**
     * Leading below each row, set by setLeading.
     */
    private int lineSpacing;

    /**
     * Clip saved by saveClip, with its right and bottom edges precomputed for clipTo.
     */
    private int clipX, clipY, clipWidth, clipHeight;
    private int clipRight, clipBottom;
}
