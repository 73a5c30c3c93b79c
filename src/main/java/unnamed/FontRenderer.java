package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer
    implements Controller
{

    static
    {
        int values[] = { 49, 48, 49 };
    }

    public FontRenderer()
    {
    }

    /**
     * Returns null when the image can't be loaded; gc runs afterwards to reclaim load buffers.
     */
    public static Image loadImage(String s)
    {
        Image image = null;
        try
        {
            image = Image.createImage(s);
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
    public static int drawWrappedText(Graphics g, Image image, byte abyte0[], int i, int j, int k, int l, boolean flag, int i1,int hspacing)
    {
        int k1 = 0;
        int j1 = 0;
       try
       {
	        // i2 and j2 are the pen; a line wraps at x i + i1 and advances 12 pixels.
	        int i2 = i;
	        int j2 = j;
	
	        // l of -1 means no end index; a byte of 0 ends the text.
	        for(j1 = k; j1 < abyte0.length && (l == -1 || j1 != l) && (k1 = abyte0[j1] & 0xff) != 0;)
	        {
	            if(i2 >= i1 + i || k1 == 128)
	            {
	                // With flag set, drawing stops at the first wrap or break instead of starting
	                // a new line.
	                if(flag)
	                {
	                    break;
	                }
	                i2 = i;
	                j2 += 12;
	            } else
	            {
	                if(k1 == 127)
	                {
	                    i2 += 4;
	                } else
	                {
                        // Glyph codes start at 1; the sheet holds 15 glyphs of 10x10 per row, so
                        // code 17 sits at column 1, row 1.
                        k1--;
	                    
	                         // The clip exposes one 10x10 cell of the sheet shifted so that cell
	                         // lands at the pen.
	                         g.setClip(i2, j2, 10, 10);
	                        g.drawImage(image, i2 - k1 % 15 * 10, j2 - k1 / 15 * 10, 0);
	                        i2 += charWidths[k1] + hspacing;
	                    }
	                if(i2 >= i + i1)
	                {
	                    if(flag)
	                    {
	                        break;
	                    }
	                    i2 = i;
	                    j2 += 12;
	                }
	            }
	            j1++;
	        }
	
   		}
       catch (Exception ex)
	   {
        	System.out.println(""+k1);
	   }
	   
        return j1 - k + 1;
    }

    /**
     * Width from i up to j (negative means no limit), stopping at 0 or 128; spaces count 4 and
     * hspacing k is added per glyph.
     */
    public static int measureWidth(byte abyte0[], int i, int j, int k)
    {
        int i1 = 0;
        int j1 = abyte0.length;
        int l = i;
       for(int l1 = 0; l < j1 && (j < 0 || l < j) && 0 != (l1 = abyte0[l] & 255) && 128 != l1; l++)
        {
            if(l1 == 127)
            {
                i1 += 4;
                continue;
            }
            l1--;
            i1 += charWidths[l1] + k;
        }

        return i1;
    }

    /**
     * Cuts text into lines no wider than i pixels, using spacing k.
     */
    public static Vector splitLines(int i, byte abyte0[], int k)
    {
        Vector vector = new Vector();
        int j1 = 0;

        int l1;
        for(int i1 = 0; (l1 = findLineBreak(abyte0, i1, -1, i, k)) >= 0;)
        {
            byte abyte1[] = new byte[l1];
            System.arraycopy(abyte0, i1, abyte1, 0, l1);
            vector.addElement(abyte1);
            i1 += l1;
            if(l1 < 0)
            {
                break;
            }
        }

        return vector;
    }

    public static void drawLines(Graphics g, Image image, Vector vector, int i, int j, int k, int l, int i1, boolean flag)
    {
        int j1 = vector.size();
        for(int k1 = k; k1 < j1; k1++)
        {
            byte abyte0[] = (byte[])(byte[])vector.elementAt(k1);
            if(flag)
            {
                // Centres each line in a 176-pixel width.
                i = (176 - measureWidth(abyte0, 0, -1, i1)) / 2;
            }
            drawWrappedText(g, image, abyte0, i, j, 0, -1, false, 176, i1);
            j += 10;
            // Draws lines k through k + l inclusive, 10 pixels apart.
            if(k1 == k + l)
            {
                break;
            }
        }

    }

    // Returns the byte length of the line starting at i, or -1 when no text is left to split;
    // a last line with no terminator runs to the end of the text.
    private static int findLineBreak(byte abyte0[], int i, int j, int k,int hspacing)
    {
        int i1 = 0;
        int j1 = 0;
        int l = 0;
        boolean flag = true;
        int j2 = 0;
        if(i >= abyte0.length)
        {
            return -1;
        }
        int k1 = 0;
        int i2 = i;
        // Leading spaces are counted into the length but not measured.
        for(; i2 < abyte0.length && abyte0[i2] != 0 & abyte0[i2] != -128 && abyte0[i2] == 127; i2++)
        {
            i1++;
        }

        if(i2 < abyte0.length)
        {
            for(int l1 = i2; ;)
            {
                if(l1 >= abyte0.length && l < k)
                {
                    flag = false;
                    break;
                }
                // Stops once the width reaches k or index j is hit.
                if(l >= k || (j != -1 && l1 == j))
                {
                    break;
                }
                int k2 = abyte0[l1] & 255;
                i1++;
                if(k2 == 0)
                {
                    flag = false;
                    j2 = 0;
                    break;
                }
                if(k2 == 128)
                {
                    flag = false;
                    j2 = 0;
                    break;
                }

                if(k2 == 127)
                {
                        // A space costs hspacing + 1 pixels and marks the last point where a line
                        // may be cut.
                        l += hspacing + 1;
                    j1 = i1;
                    flag = false;
                    j2 = 0;
                } else
                {
                    k2--;
                    l += charWidths[k2] + hspacing;
                    j2 += charWidths[k2] + hspacing;
                    flag = true;
                }
                l1++;
            }

        } else
        {
            // Only spaces are left.
            return -1;
        }
        // When the line ended inside a word, it is cut before the overflowing glyph if that word
        // alone fills the width, otherwise after the last space.
        if(flag)
        {
            if(j2 >= k)
            {
                i1--;
            } else
            {
                i1 = j1;
            }
        }
        return i1;
    }
}
