package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer
    implements Controller
{

    public FontRenderer()
    {
    }

    /**
     * Returns null when the image can't be loaded; gc runs afterwards to reclaim load buffers.
     */
    public static Image loadImage(String path)
    {
        Image image = null;
        try
        {
            image = Image.createImage(path);
        }
         catch( Exception ex)
        {
        	System.out.println(ex.getMessage());
        }
        Runtime.getRuntime().gc();
        return image;
    }

    // Text bytes: 0 ends the text, 128 breaks the line, 127 is a space.
    // Returns the number of bytes consumed plus one.
    public static int drawWrappedText(Graphics g, Image image, byte text[], int x, int y, int start, int end, boolean singleLine, int width,int hspacing)
    {
        int glyph = 0;
        int index = 0;
       try
       {
	        // penX and penY are the pen; a line wraps at x + width and advances 12 pixels.
	        int penX = x;
	        int penY = y;
	
	        // end of -1 means no end index; a byte of 0 ends the text.
	        for(index = start; index < text.length && (end == -1 || index != end) && (glyph = text[index] & 0xff) != 0;)
	        {
	            if(penX >= width + x || glyph == 128)
	            {
	                // With singleLine set, drawing stops at the first wrap or break instead of
	                // starting a new line.
	                if(singleLine)
	                {
	                    break;
	                }
	                penX = x;
	                penY += 12;
	            } else
	            {
	                if(glyph == 127)
	                {
	                    penX += 4;
	                } else
	                {
                        // Glyph codes start at 1; the sheet holds 15 glyphs of 10x10 per row, so
                        // code 17 sits at column 1, row 1.
                        glyph--;
	                    
	                         // The clip exposes one 10x10 cell of the sheet shifted so that cell
	                         // lands at the pen.
	                         g.setClip(penX, penY, 10, 10);
	                        g.drawImage(image, penX - glyph % 15 * 10, penY - glyph / 15 * 10, 0);
	                        penX += charWidths[glyph] + hspacing;
	                    }
	                if(penX >= x + width)
	                {
	                    if(singleLine)
	                    {
	                        break;
	                    }
	                    penX = x;
	                    penY += 12;
	                }
	            }
	            index++;
	        }
	
   		}
       catch (Exception ex)
	   {
        	System.out.println(""+glyph);
	   }
	   
        return index - start + 1;
    }

    /**
     * Width from start up to end (negative means no limit), stopping at 0 or 128; spaces count 4
     * and hspacing is added per glyph.
     */
    public static int measureWidth(byte text[], int start, int end, int hspacing)
    {
        int width = 0;
        int length = text.length;
        int index = start;
       for(int glyph = 0; index < length && (end < 0 || index < end) && 0 != (glyph = text[index] & 255) && 128 != glyph; index++)
        {
            if(glyph == 127)
            {
                width += 4;
                continue;
            }
            glyph--;
            width += charWidths[glyph] + hspacing;
        }

        return width;
    }

    /**
     * Cuts text into lines no wider than maxWidth pixels, with hspacing added per glyph.
     */
    public static Vector splitLines(int maxWidth, byte text[], int hspacing)
    {
        Vector lines = new Vector();

        int length;
        for(int start = 0; (length = findLineBreak(text, start, -1, maxWidth, hspacing)) >= 0;)
        {
            byte line[] = new byte[length];
            System.arraycopy(text, start, line, 0, length);
            lines.addElement(line);
            start += length;
            if(length < 0)
            {
                break;
            }
        }

        return lines;
    }

    public static void drawLines(Graphics g, Image image, Vector lines, int x, int y, int first, int span, int hspacing, boolean centred)
    {
        int count = lines.size();
        for(int n = first; n < count; n++)
        {
            byte line[] = (byte[])lines.elementAt(n);
            if(centred)
            {
                // Centres each line in a 176-pixel width.
                x = (176 - measureWidth(line, 0, -1, hspacing)) / 2;
            }
            drawWrappedText(g, image, line, x, y, 0, -1, false, 176, hspacing);
            y += 10;
            // Draws lines first through first + span inclusive, 10 pixels apart.
            if(n == first + span)
            {
                break;
            }
        }

    }

    // Returns the byte length of the line starting at start, or -1 when no text is left to split;
    // a last line with no terminator runs to the end of the text.
    private static int findLineBreak(byte text[], int start, int end, int maxWidth,int hspacing)
    {
        int length = 0;
        int breakLength = 0;
        int width = 0;
        boolean insideWord = true;
        int wordWidth = 0;
        if(start >= text.length)
        {
            return -1;
        }
        int index = start;
        // Leading spaces are counted into the length but not measured.
        for(; index < text.length && text[index] != 0 & text[index] != -128 && text[index] == 127; index++)
        {
            length++;
        }

        if(index < text.length)
        {
            for(int n = index; ;)
            {
                if(n >= text.length && width < maxWidth)
                {
                    insideWord = false;
                    break;
                }
                // Stops once the width reaches maxWidth or index end is hit.
                if(width >= maxWidth || (end != -1 && n == end))
                {
                    break;
                }
                int glyph = text[n] & 255;
                length++;
                if(glyph == 0)
                {
                    insideWord = false;
                    wordWidth = 0;
                    break;
                }
                if(glyph == 128)
                {
                    insideWord = false;
                    wordWidth = 0;
                    break;
                }

                if(glyph == 127)
                {
                        // A space costs hspacing + 1 pixels and marks the last point where a line
                        // may be cut.
                        width += hspacing + 1;
                    breakLength = length;
                    insideWord = false;
                    wordWidth = 0;
                } else
                {
                    glyph--;
                    width += charWidths[glyph] + hspacing;
                    wordWidth += charWidths[glyph] + hspacing;
                    insideWord = true;
                }
                n++;
            }

        } else
        {
            // Only spaces are left.
            return -1;
        }
        // When the line ended inside a word, it is cut before the overflowing glyph if that word
        // alone fills the width, otherwise after the last space.
        if(insideWord)
        {
            if(wordWidth >= maxWidth)
            {
                length--;
            } else
            {
                length = breakLength;
            }
        }
        return length;
    }
}
