package timetable;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared utility methods and static data used across the application.
 */
public final class Common
{

    public static Image notRunningIcon;

    // Day of week names
    public static final String[] dayNames = new String[]
    {
        "pondělí", "úterý", "středa", "čtvrtek", "pátek", "sobota", "neděle"
    };

    // Train type abbreviations used in the timetable data
    public static final String[] trainTypes = new String[]
    {
        "Os", "Sp", "R", "Ex", "IC", "EC", "SC", "Bus"
    };

    // Month names in genitive case (e.g., "15. ledna")
    public static final String[] monthNames = new String[]
    {
        "ledna", "února", "března", "dubna", "května", "června", "července", "srpna", "září", "října", "listopadu", "prosince"
    };

    // Base colors (blue, red and green groups)
    public static final int[] lineColors = new int[]
    {
        0x0000ff,   // blue
        0x0000ff,   // blue
        0xff0000,   // red
        0xff0000,   // red
        0x00a000,   // green
        0x00a000,   // green
        0x00a000,   // green
        0x0000ff,   // blue
        0x0000ff    // blue
    };

    // Gradient color palette for UI elements (4 values per gradient)
    private static int[] colorPalette = new int[]
    {
        0x606060, 0x282828, 0x000000, 0x303030,     // 0: gray
        0xFFB060, 0xFF8A00, 0xE87000, 0xB04010,     // 1: orange
        0x40A4FF, 0x2068E8, 0x0053DD, 0x002088,     // 2: blue
        0xC8C8C8, 0xB0B0B0, 0x989898, 0x484848      // 3: light gray
    };

    // Settings: show the search map; the data warning was accepted
    public static boolean showMap = true;
    public static boolean warningShown = false;

    // Recently used stations, most recent first
    public static int[] recentOrigins = new int[] { 3, 24, 19, 18, 21 };
    /**
     * Each recent array is a separate five-entry list handed to pushRecent.
     */
    public static int[] recentDestinations = new int[] { 24, 3, 18, 19, 21 };
    public static int[] recentTransfers = new int[] { 18, 3, 19, 24, 21 };
    public static int[] recentStations = new int[] { 24, 3, 19, 18, 21 };

    public static boolean viaTransfer = false;
    public static int lastLine = -1;

    public static short[] firstLeg = new short[0];
    public static int firstLegKm = 0;
    public static int dateCode = 0;

    /**
     * Draws a vertical gradient rectangle using the color palette.
     * @param x left edge
     * @param y top edge
     * @param width rectangle width
     * @param height rectangle height
     * @param colorIndex index into the color palette (selects a group of 4 colors)
     * @param g graphics context
     */
    public static void drawGradientRect(final int x, final int y, final int width, final int height,
            final int colorIndex, final Graphics g)
    {
        // Rows per half: (height - 1) / 2 + 1, so height 9 gives 5 and height 10 gives 5; the two
        // halves overlap on the middle rows when height is odd.
        int steps = (height - 1) / 2 + 1;
        // colorIndex selects a group of four entries, so only 0..3 are valid for this palette.
        int from = colorPalette[colorIndex << 2];
        int to = colorPalette[(colorIndex << 2) + 1];
        // First half: interpolate from color1 to color2
        for (int i = 0; i <= steps; i++)
        {
            // Each channel is interpolated separately as i * (to - from) / steps + from, so i = 0
            // gives the first color and i = steps the second; mixing channels in one int would
            // carry between bytes.
            g.setColor((i * ((to & 255) - (from & 255)) / steps + (from & 255))
                     + (i * (((to >> 8) & 255) - ((from >> 8) & 255)) / steps + ((from >> 8) & 255) << 8)
                     + (i * (((to >> 16) & 255) - ((from >> 16) & 255)) / steps + ((from >> 16) & 255) << 16));
            g.fillRect(x, y + i, width, 1);
        }
        // The second half runs from the fourth palette color at the bottom edge towards the third
        // in the middle.
        from = colorPalette[(colorIndex << 2) + 3];
        to = colorPalette[(colorIndex << 2) + 2];
        // Second half: interpolate from color4 to color3
        for (int i = steps - 1; i >= 0; i--)
        {
            g.setColor((i * ((to & 255) - (from & 255)) / steps + (from & 255))
                     + (i * (((to >> 8) & 255) - ((from >> 8) & 255)) / steps + ((from >> 8) & 255) << 8)
                     + (i * (((to >> 16) & 255) - ((from >> 16) & 255)) / steps + ((from >> 16) & 255) << 16));
            // Row y + height - i with i from steps - 1 down to 0 fills up to y + height, one row
            // below a rectangle of the given height.
            g.fillRect(x, y + height - i, width, 1);
        }
    }

    /**
     * Formats minutes-since-midnight into "H:MM" string.
     */
    public static String formatTime(int minutes)
    {
        // Minutes above 9 need no padding; 5 becomes "0:05" via the ":0" branch, 75 becomes
        // "1:15".
        if ((minutes % 60) > 9)
        {
            // Hours wrap modulo 24, so 1500 minutes prints "1:00"; negative input gives negative
            // parts.
            return new StringBuffer().append(Integer.toString((minutes / 60) % 24)).append(":").append(Integer.toString(minutes % 60)).toString();
        }
        else
        {
            return new StringBuffer().append(Integer.toString((minutes / 60) % 24)).append(":0").append(Integer.toString(minutes % 60)).toString();
        }
    }

    /**
     * Returns the current time as minutes since midnight.
     */
    public static int currentMinutes()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /**
     * Returns the current date encoded as ((((month + 1) % 12 + 1) << 5) + day),
     * where month is the zero-based calendar month.
     */
    public static int currentDateCode()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Example: 15 March has MONTH 2, giving ((3 % 12) + 1) << 5 = 128, plus 15 = 143. December
        // (11) wraps to 1 << 5 = 32.
        return (((cal.get(Calendar.MONTH) + 1) % 12 + 1) << 5) + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Pushes a value to the front of a 5-element recent history array.
     * If the value already exists, moves it to the front.
     * Otherwise, shifts all elements right and inserts at index 0.
     */
    public static void pushRecent(int value, int[] array)
    {
        int pos;
        // The array must hold at least five entries; only the first five are searched and kept.
        for (pos = 0; pos < 5; pos++)
        {
            if (array[pos] == value) break;
        }
        // A duplicate is moved to the front without dropping anything; a new value pushes the
        // fifth entry out.
        if (pos < 5)
        {
            // Value found: shift elements right up to that position
            for (int i = pos; i > 0; i--)
            {
                array[i] = array[i - 1];
            }
        }
        else
        {
            // Value not found: shift all elements right
            for (int i = 4; i > 0; i--)
            {
                array[i] = array[i - 1];
            }
        }
        // Whichever branch ran, slot 0 is now free for the value.
        array[0] = value;
    }

}
