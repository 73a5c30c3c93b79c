/*
 * Draws and measures text from a bitmap font atlas and splits byte text into lines that fit a
 * pixel width. Each byte above 0 selects a glyph, except 127, which is a space, and 128, which is
 * a line break; 0 ends the text. splitLines calls countFit repeatedly to cut word-wrapped line
 * copies, and drawLines renders those lines with drawWrapped, centring them with measureWidth.
 * Glyph advances come from advanceTable, which is indexed by byte value minus one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text rendering utilities using bitmap font (11x14 glyphs)
 */
public final class TextRenderer implements FontMetrics {
    /**
     * Prints the message and returns null if creation fails; the garbage collection hint runs in
     * both cases.
     */
    public static Image loadImage(final String filename) {
        Image image = null;
        try {
            image = Image.createImage(filename);
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }

        Runtime.getRuntime().gc();
        return image;
    }

    /**
     * Draws text, moving to a new line when the line width is exceeded
     * @return number of bytes consumed
     */
    public static int drawWrapped(final Graphics g, final Image image, final byte[] chars, final int x, int y, final int offset, final int limit, final boolean singleLine, final int lineWidth, final int letterSpace) {
        // The result is n - offset + 1, so it counts the stopping byte: offset 0 over A, B, 0
        // stops at n = 2 and returns 3.
        var ax = x;
        var i = offset;
        var n = 0;
        int c = 0;

        try {
            // Stops at the array end, at limit (-1 means no limit), or at a 0 byte.
            for(n = offset; n < chars.length && (limit == -1 || n != limit) && (c = 0xff & chars[n]) != 0; n++) {
                // A 128 byte falls to the else branches as a forced break.
                if(ax < lineWidth + x && c != 128) {
                    if(c == 127) {
                        ax += 4;
                    } else {
                        // Glyph index c - 1 sits in an atlas of 15 cells per row, each 11x14;
                        // clipping to one cell and shifting the image puts that cell at ax, y.
                        // Byte 17 gives index 16, column 1, row 1, so the image is drawn at ax -
                        // 11, y - 14.
                        c--;
                        g.setClip(ax, y, 11, 14);
                        g.drawImage(image, ax - c % 15 * 11, y - c / 15 * 14, 0);
                        ax += advanceTable[c] + letterSpace;
                    }

                    // line full after this glyph
                    if (ax >= x + lineWidth) {
                        if (singleLine) {
                            break;
                        }
                        ax = x;
                        // Wrapped lines are 16 px apart, while drawLines steps by 14.
                        y += 16;
                    }
                } else if (!singleLine) {
                    ax = x;
                    y += 16;
                } else {
                    // In single-line mode a 128 ends the call, and the count includes that byte.
                    n -= i;
                    n++;
                    return n;
                }
            }
        } catch(Exception e) {
            // After an exception, the count reached so far is still returned.
            System.out.println(c + "");
        }

        n -= i;
        n++;
        return n;
    }

    /**
     * Calculates the pixel width of a text string
     */
    public static int measureWidth(final byte[] bytes, final int offset, final int limit, final int letterSpace) {
        // Spaces add 4 px whatever letterSpace is; a negative limit means no limit, and both 0 and
        // 128 end the scan.
        var x = 0;
        var len = bytes.length;

        int c;
        for(int n = offset; n < len && (limit < 0 | n < limit) && (c = 0xff & bytes[n]) != 0 && c != 128; n++) {
            if(c == 127) {
                x += 4;
            } else {
                c--;
                x += advanceTable[c] + letterSpace;
            }
        }

        return x;
    }

    /**
     * Each element is a new byte[] copy of one line, including its 0 or 128 byte. A final run with
     * neither byte runs to the end of the text.
     */
    public static Vector splitLines(final int width, final byte[] frag, final int letterSpace) {
        // Each countFit result is copied as one line, and the next search starts right after it;
        // the loop ends when countFit returns -1.
        final var lines = new Vector();
        var offset = 0;
        final var n = 0;
        int numBytes;

        while((numBytes = countFit(frag, offset, -1, width, letterSpace)) >= 0) {
            var bytes = new byte[numBytes];
            System.arraycopy(frag, offset, bytes, 0, numBytes);
            lines.addElement(bytes);
            offset += numBytes;
            if (numBytes < 0) {
                break;
            }
        }

        return lines;
    }

    public static void drawLines(final Graphics g, final Image image, final Vector lines, int x, int y, final int offset, final int limit, final int spacing, final boolean centered) {
        var len = lines.size();

        for(var j = offset; j < len; j++) {
            var line = (byte[])(byte[])lines.elementAt(j);
            if(centered) {
                // Centres within a fixed 240 px width, which is also the wrap width below.
                x = (240 - measureWidth(line, 0, -1, spacing)) / 2;
            }

            drawWrapped(g, image, line, x, y, 0, -1, false, 240, spacing);

            y += 14;
            if(j == offset + limit) {
                break;
            }
        }

    }

    /**
     * Counts the bytes that fit within a line width, wrapping at word boundaries;
     * returns -1 when no text is left to split
     */
    private static int countFit(final byte[] frag, final int offset, final int limit, final int lineWidth, final int letterSpace) {
        // index counts the bytes consumed, lastWordEnd is the index just after the last space, and
        // startOfLine ends up true only when the scan stopped inside a word.
        var index = 0;
        var x = 0;
        var lastWordEnd = 0;
        var startOfLine = true;
        var wordWidth = 0;
        if (offset >= frag.length) {
            return -1;
        } else {
            int c;

            // skip leading space characters
            var leadingSpaces = 0;
            // Leading spaces count toward index, so they stay in the copied line and the next
            // search starts past them.
            while(frag.length > offset + leadingSpaces && (frag[offset + leadingSpaces] != 0 & frag[offset + leadingSpaces] != 128) && frag[offset + leadingSpaces] == 127) {
                ++index;
                ++leadingSpaces;
            }

            // process characters until line width exceeded or line break encountered
            var start = offset + leadingSpaces;
            if(start < frag.length) {
                for(int i = start; ; i++) {
                    if (i >= frag.length && x < lineWidth) {
                        startOfLine = false;
                        break;
                    }

                    if (x >= lineWidth || limit != -1 && i == limit) {
                        break;
                    }

                    c = 255 & frag[i];
                    ++index;
                    if (c == 0) {
                        startOfLine = false;
                        wordWidth = 0;
                        break;
                    }

                    if (c == 128) {
                        startOfLine = false;
                        wordWidth = 0;
                        break;
                    }

                    if (c == 127) {
                        // Here a space is letterSpace + 1 wide, not the 4 px used when drawing.
                        x += letterSpace + 1;
                        lastWordEnd = index;
                        startOfLine = false;
                        wordWidth = 0;
                    } else {
                        --c;
                        x += advanceTable[c] + letterSpace;
                        wordWidth += advanceTable[c] + letterSpace;
                        startOfLine = true;
                    }
                }
            } else {
                // Only spaces are left.
                return -1;
            }

            // With advance plus spacing 6, letterSpace 1 and lineWidth 20 over A, B, space, C, D:
            // x reaches 12, then the space makes it 14 with lastWordEnd 3, and C makes it 20 with
            // index 4; C's word width 6 is below 20, so index falls back to 3 and C starts the
            // next line.
            if(startOfLine) {
                if (wordWidth >= lineWidth) {
                    // A word as wide as the line is cut instead, dropping the last counted glyph,
                    // the one that reached the width.
                    --index;
                } else {
                    index = lastWordEnd;
                }
            }

            return index;
        }
    }
}
