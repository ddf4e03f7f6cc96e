/*
 * Draws a centred box with the current time, date and weekday over a canvas, repainted once per
 * second by a timer. init sizes the box and must run before painting; start attaches the canvas
 * and schedules RefreshTask, and stop cancels the timer and repaints. The host canvas calls
 * paintClock at the end of its own paint, and the box is drawn only while visible is set.
 */
package timetable;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ClockOverlay {

    /**
     * Changed only by start and stop, and each returns early when already in that state, so
     * repeated calls never create a second timer.
     */
    private static boolean visible;
    private static Canvas canvas;
    private static int boxWidth;
    private static int lineHeight;
    private static Timer timer;
    private static RefreshTask tickTask;

    public static void init() {
        visible   = false;
        // The box is as wide as a sample date string plus 10 pixels of padding.
        boxWidth  = TextRenderer.textWidth("00.listopadu 2009", false) + 10;
        lineHeight= TextRenderer.lineHeight;
    }

    public static void refresh() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void start(Canvas targetCanvas) {
        if (visible) return;
        canvas   = targetCanvas;
        visible  = true;
        timer    = new Timer();
        tickTask = new RefreshTask();
        // The first run happens at once, then every 1000 ms.
        timer.schedule(tickTask, 0, 1000);
    }

    public static void stop() {
        if (!visible) return;
        visible  = false;
        timer.cancel();
        timer    = null;
        tickTask = null;
        // visible is cleared before this repaint, so paintClock returns false and the box is
        // erased.
        refresh();
    }

    public static boolean paintClock(Graphics g) {
        if (!visible) return false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The box reaches 2 lines plus 5 px above and below the vertical centre, so its height is
        // 4*lineHeight+10; with lineHeight 16 on a 320-px-high canvas it spans y=123 to 197.
        Common.drawGradientRect((canvas.getWidth() - boxWidth) / 2,
                                canvas.getHeight() / 2 - 2 * lineHeight - 5,
                                boxWidth, (lineHeight << 2) + 10, 0, g);
        g.setColor(0);
        g.drawRect((canvas.getWidth() - boxWidth) / 2,
                   canvas.getHeight() / 2 - 2 * lineHeight - 5,
                   boxWidth, (lineHeight << 2) + 10);
        g.setColor(0xAAAAAA);
        g.drawRect((canvas.getWidth() - boxWidth) / 2 + 1,
                   canvas.getHeight() / 2 - 2 * lineHeight - 4,
                   boxWidth - 2, (lineHeight << 2) + 8);

        int hour   = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Hours are not padded, but minutes and seconds get a leading zero: 9 h 5 min 7 s gives
        // 9:05:07.
        String timeStr = Integer.toString(hour);
        if (minute > 9) {
            timeStr = timeStr + ':' + Integer.toString(minute);
        } else {
            timeStr = timeStr + ":0" + Integer.toString(minute);
        }
        if (second > 9) {
            timeStr = timeStr + ':' + Integer.toString(second);
        } else {
            timeStr = timeStr + ":0" + Integer.toString(second);
        }
        TextRenderer.drawTextCentered(g, timeStr,
            canvas.getWidth() / 2,
            canvas.getHeight() / 2 - 3 * lineHeight / 2,
            0xFFFFFF, true, true, canvas);

        String dateStr = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        dateStr = dateStr + '.' + Common.monthNames[calendar.get(Calendar.MONTH)];
        dateStr = dateStr + ' ' + Integer.toString(calendar.get(Calendar.YEAR));
        TextRenderer.drawTextCentered(g, dateStr,
            canvas.getWidth() / 2, canvas.getHeight() / 2,
            0xFFFFFF, false, true, canvas);

        // Calendar numbers days 1..7 from Sunday, so this maps Monday (2) to 0 and Sunday (1) to 6
        // when indexing dayNames.
        int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        TextRenderer.drawTextCentered(g, Common.dayNames[dayOfWeek],
            canvas.getWidth() / 2, canvas.getHeight() / 2 + lineHeight,
            0xFFFFFF, false, true, canvas);

        return true;
    }
}
