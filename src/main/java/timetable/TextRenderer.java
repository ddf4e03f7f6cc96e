package timetable;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text rendering engine with multiple font implementations.
 * Supports three rendering modes:
 *   0 - custom bitmap font using image sprites
 *   1 - MIDP small proportional font
 *   2 - MIDP medium proportional font
 */
public final class TextRenderer
{

    // MIDP font instances
    private static Font smallFont;      // Small plain
    private static Font smallBoldFont;  // Small bold
    private static Font font;           // Medium plain
    private static Font boldFont;       // Medium bold

    // Current font rendering mode: 0=bitmap, 1=small MIDP, 2=medium MIDP
    public static int fontMode = 1;

    // Bitmap font data: cumulative character widths for the custom font.
    // Each element is the x-offset where the character ends in the font image.
    private static short[] charWidths;

    // Line height for spacing (derived from font)
    public static int lineHeight = 10;

    // Bitmap font images (color variants)
    private static Image imgBlack;
    private static Image imgRed;
    private static Image imgBlue;
    private static Image imgWhite;
    private static Image imgBlackWhite;

    public TextRenderer()
    {
    }

    /**
     * Loads font resources: character widths, bitmap font images, and MIDP fonts.
     */
    public static void loadResources()
    {
        // Read character widths from the "/fsz" binary file
        try
        {
            InputStream ds = new String().getClass().getResourceAsStream("/fsz");
            // 105 entries cover indices 0..104, which includes the fallback index 100 returned by
            // charIndex.
            charWidths = new short[105];
            for (int i = 0; i < 105; i++)
            {
                // The file stores per-character widths; read() returns -1 at end of stream, which
                // the mask turns into 255.
                int w = ds.read() & 255;
                // After this, charWidths[i] is the x where glyph i ends in the font image, so its
                // width is charWidths[i] - charWidths[i - 1].
                if (i != 0) w += charWidths[i - 1];  // Convert delta to cumulative
                charWidths[i] = (short) w;
            }
            ds.close();
        }
        catch (Exception ignored) { }

        // Load the custom bitmap font images (one per color)
        try { imgBlack = Image.createImage("/fblk.png"); } catch (Exception ignored) { }
        try { imgRed = Image.createImage("/fr.png"); } catch (Exception ignored) { }
        try { imgBlue = Image.createImage("/fb.png"); } catch (Exception ignored) { }
        try { imgWhite = Image.createImage("/fw.png"); } catch (Exception ignored) { }
        try { imgBlackWhite = Image.createImage("/fbw.png"); } catch (Exception ignored) { }

        // Create MIDP font objects
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        // Set line height based on current font mode
        if (fontMode == 0) lineHeight = imgBlack.getHeight();
        if (fontMode == 1) lineHeight = smallFont.getHeight();
        if (fontMode == 2) lineHeight = font.getHeight();
    }

    /**
     * Sets the font rendering mode and updates line height.
     */
    public static void setFontMode(int mode)
    {
        fontMode = mode;
        // Line height must follow the mode because row heights and clipping are computed from it.
        if (mode == 0) lineHeight = imgBlack.getHeight();
        if (fontMode == 1) lineHeight = smallFont.getHeight();
        if (fontMode == 2) lineHeight = font.getHeight();
    }

    /**
     * Maps a character to its index in the bitmap font character set.
     * Supports digits (0-9), lowercase (a-z), uppercase (A-Z), Czech diacritics, and punctuation.
     * Maps to index 100 for unrecognized characters.
     */
    private static int charIndex(final char c)
    {
        // Digits 0-9: indices 0-9
        if (c >= '0' && c <= '9') return c - '0';
        // Lowercase a-z: indices 10-35
        if (c >= 'a' && c <= 'z') return c + 10 - 'a';
        // Uppercase A-Z: indices 36-61
        if (c >= 'A' && c <= 'Z') return c + 36 - 'A';
        // Special characters: single-char lookup into an indexed string
        int idx;
        // The returned index is position in this string plus 62, so reordering the string shifts
        // every glyph after the change.
        if ((idx = "\u00e1\u00c1\u010d\u010c\u010f\u010e\u00e9\u00c9\u011b\u011a\u00ed\u00cd\u0148\u0147\u00f3\u00d3\u0159\u0158\u0161\u0160\u0165\u0164\u016f\u016e\u00fa\u00da\u00fd\u00dd\u00da\u017e\u017d.,:|-()?<>+/".indexOf(c)) != -1) return idx + 62;
        // Unknown character: fallback index
        return 100;
    }

    /**
     * Returns the pixel width of a string in the currently selected font mode.
     * @param s the text string
     * @param bold true for bold mode
     */
    public static int textWidth(final String s, final boolean bold)
    {
        // MIDP font modes: delegate to Font.stringWidth
        if (fontMode == 1) return bold ? smallBoldFont.stringWidth(s) : smallFont.stringWidth(s);
        // The MIDP modes ignore the bitmap tables entirely.
        if (fontMode == 2) return bold ? boldFont.stringWidth(s) : font.stringWidth(s);

        // Bitmap font mode: manually sum character widths from the width table
        int w = 0;
        int len = s.length();
        for (int pos = 0; pos < len; pos++)
        {
            char ch = s.charAt(pos);
            // Space (32) has no glyph; it advances a fixed 3 pixels.
            if (ch == 32)
            {
                w += 3;  // Space character: fixed width of 3
            }
            else
            {
                int idx = charIndex(ch);
                // Width is the cumulative end minus the previous end; index 0 starts at x 0.
                w += charWidths[idx];
                if (idx != 0) w -= charWidths[idx - 1];
                // Subtracting one per glyph matches the advance used by drawText, so measurement
                // and drawing agree.
                --w;  // 1-pixel kerning between characters
            }
        }
        return w;
    }

    /**
     * Draws text at the specified coordinates.
     * @param g graphics context
     * @param s text string
     * @param x left x coordinate
     * @param y top y coordinate
     * @param color text color
     * @param bold use bold style
     * @param shadow draw a drop shadow
     * @param canvas canvas reference (for clip reset)
     */
    public static void drawText(final Graphics g, final String s, final int x, final int y,
            final int color, final boolean bold, final boolean shadow, final Canvas canvas)
    {
        // MIDP small font mode
        if (fontMode == 1)
        {
            if (bold) g.setFont(smallBoldFont);
            else g.setFont(smallFont);
            if (shadow)
            {
                g.setColor(0);
                // x and y are the text's top-left corner.
                g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(color);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // MIDP medium font mode
        if (fontMode == 2)
        {
            if (bold) g.setFont(boldFont);
            else g.setFont(font);
            if (shadow)
            {
                g.setColor(0);
                g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(color);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Custom bitmap font mode: select the appropriate color image
        Image fontImage = null;
        // The shadow image is used whatever the color, so shadowed bitmap text ignores the color
        // argument.
        if (shadow) fontImage = imgBlackWhite;     // Shadow variant
            else if (color == 0) fontImage = imgBlack;      // Black text
                else if (color == 0xff0000) fontImage = imgRed;    // Red text
                    else if (color == 0xff) fontImage = imgBlue;     // Blue text
                        else if (color == 0xA000) fontImage = imgRed;    // Green text -> red image
                            else if (color >= 0x808080) fontImage = imgWhite;  // Light colors -> white image
                                else fontImage = imgBlack;

        int xoff = 0;
        int len = s.length();
        for (int idx = 0; idx < len; idx++)
        {
            char ch = s.charAt(idx);
            if (ch == 32)
            {
                xoff += 3;  // Space: fixed advance of 3
            }
            else
            {
                int charIdx = charIndex(ch);

                // Calculate character width from cumulative width table
                int charWidth;
                if (charIdx != 0) charWidth = charWidths[charIdx] - charWidths[charIdx - 1];
                else charWidth = charWidths[charIdx];

                // Calculate source x offset in the font image
                int srcX;
                // The glyph's left edge in the strip; drawing the whole image shifted left by srcX
                // puts the glyph at x + xoff.
                if (charIdx == 0) srcX = 0; else srcX = charWidths[charIdx - 1];

                // Shadow mode keeps 1 extra pixel width for the shadow offset
                if (!shadow) --charWidth;

                // Clip to character bounds and draw the character glyph
                g.setClip(x + xoff, y, charWidth, lineHeight);
                g.drawImage(fontImage, x + xoff - srcX, y, Graphics.TOP | Graphics.LEFT);

                // Advance by the character width
                xoff += charWidths[charIdx];
                if (charIdx != 0) xoff -= charWidths[charIdx - 1];
                --xoff;  // 1-pixel kerning between characters
            }
        }
        // Resets the clip to the full canvas so later drawing is not confined to the last glyph.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Draws text right-aligned (ends at the given x coordinate).
     */
    public static void drawTextRight(final Graphics g, final String s, final int x, final int y,
            final int color, final boolean bold, final boolean shadow, final Canvas canvas)
    {
        // Width is measured and drawn non-bold whatever the bold argument says.
        drawText(g, s, x - textWidth(s, false), y, color, false, shadow, canvas);
    }

    /**
     * Draws text centered at the given x coordinate.
     */
    public static void drawTextCentered(final Graphics g, final String s, final int x, final int y,
            final int color, final boolean bold, final boolean shadow, final Canvas canvas)
    {
        drawText(g, s, x - textWidth(s, bold) / 2, y, color, bold, shadow, canvas);
    }
}
