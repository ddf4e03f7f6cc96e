/*
 * A full-screen canvas for setting up a search, holding its start time in a Calendar that begins
 * at the current time. paint draws a header bar and nine label-value rows, and highlights the
 * selected row. keyPressed moves the selection with UP and DOWN, changes the selected field
 * through change with LEFT and RIGHT, and passes the OK and back keys to the MIDlet's
 * commandAction with this canvas. Holding 0 shows a clock until keyReleased sees the key go up.
 */
package timetable;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Sets up a connection search: rows 0-4 are the day, month, year, hour and minute of the start,
 * changed with LEFT and RIGHT; rows 5-7 the origin, destination and transfer station, picked with
 * OK; row 8 starts the search.
 */
public final class DatePickerForm extends Canvas
{
    public String header = "";
    public Calendar calendar;
    /**
     * Highlighted row, 0 to 8; keyPressed keeps it in that range, and change and paint act on it.
     */
    public int selected = 0;

    private jVlaky2009 midlet;

    private static final String[] labels = new String[]
    {
        "Den", "Měsíc", "Rok", "Hodina", "Minuta", "Odkud", "Kam", "Přes", "Vyhledat spojení"
    };

    public DatePickerForm(jVlaky2009 midlet)
    {
        setFullScreenMode(true);
        this.midlet = midlet;
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
    }

    /**
     * Right-hand text of a row; row 8 gets an empty string, and the station rows show the first
     * entry of each recent list.
     */
    private String value(int row)
    {
        switch (row)
        {
            case 0: return Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)) + '.';
            case 1: return Common.monthNames[calendar.get(Calendar.MONTH)];
            case 2: return Integer.toString(calendar.get(Calendar.YEAR));
            case 3: return Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
            // Pads the minute to two digits, so 5 is shown as 05.
            case 4: return (calendar.get(Calendar.MINUTE) < 10 ? "0" : "") + calendar.get(Calendar.MINUTE);
            case 5: return StationData.stationName(Common.recentOrigins[0]);
            case 6: return StationData.stationName(Common.recentDestinations[0]);
            case 7: return Common.viaTransfer ? StationData.stationName(Common.recentTransfers[0]) : "-";
        }
        return "";
    }

    // One step of the field in the selected row; a day step goes on into the next or previous
    // month, the other fields wrap round.
    private void change(int step)
    {
        // Adds whole days of milliseconds to the instant, so 31 March plus one step gives 1 April.
        if (selected == 0) calendar.setTime(new Date(calendar.getTime().getTime() + step * 86400000L));
        // Adding 12 keeps the remainder non-negative: January (0) minus one is (0 + 12 - 1) % 12 =
        // 11, December, in the same year.
        if (selected == 1) calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) + 12 + step) % 12);
        if (selected == 2) calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + step);
        if (selected == 3) calendar.set(Calendar.HOUR_OF_DAY, (calendar.get(Calendar.HOUR_OF_DAY) + 24 + step) % 24);
        if (selected == 4) calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) + 60 + step) % 60);
        // On the Přes row either direction turns the transfer off; rows 5, 6 and 8 ignore LEFT and
        // RIGHT.
        if (selected == 7) Common.viaTransfer = false;
    }

    protected final void paint(Graphics g)
    {
        int h = TextRenderer.lineHeight + 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        Common.drawGradientRect(0, 0, getWidth(), TextRenderer.lineHeight, 0, g);
        TextRenderer.drawText(g, header, 0, 0, 0xFFFFFF, false, true, this);

        for (int i = 0; i < 9; i++)
        {
            // Rows start below the header bar; the station rows drop half a row and the search row
            // another half. With a line height of 10 (pitch 12), row 4 is at 60, row 5 at 78 and
            // row 8 at 120.
            int y = TextRenderer.lineHeight + 2 + i * h + (i >= 5 ? h / 2 : 0) + (i == 8 ? h / 2 : 0);
            int color = 0x000000;
            if (i == selected)
            {
                Common.drawGradientRect(0, y, getWidth(), h, 2, g);
                color = 0xFFFFFF;
            }
            if (i == 8)
            {
                TextRenderer.drawTextCentered(g, labels[i], getWidth() / 2, y + 1, color, true, i == selected, this);
            }
            else
            {
                TextRenderer.drawText(g, labels[i] + ':', 2, y + 1, color, false, i == selected, this);
                String v = value(i);
                // Right-aligns the value 4 pixels from the edge, measured with the same bold flag
                // it is drawn with.
                TextRenderer.drawText(g, v, getWidth() - 4 - TextRenderer.textWidth(v, true), y + 1, color, true, i == selected, this);
            }
        }

        ClockOverlay.paintClock(g);
    }

    protected final void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        // Checked before the other keys, so 0 only starts the clock; it returns without a repaint.
        if (keyCode == '0')
        {
            ClockOverlay.start(this);
            return;
        }
        if (keyCode == -7 || keyCode == -8 || keyCode == 8)
        {
            midlet.commandAction(midlet.cmdVyberZpet, this);
            return;
        }
        if (keyCode == -5 || keyCode == -6 || action == FIRE)
        {
            midlet.commandAction(midlet.cmdVyberOk, this);
            return;
        }
        // UP on row 0 and DOWN on row 8 change nothing but still repaint.
        if (action == UP && selected > 0) selected--;
        else if (action == DOWN && selected < 8) selected++;
        else if (action == LEFT) change(-1);
        else if (action == RIGHT) change(1);
        repaint();
    }

    protected final void keyReleased(int keyCode)
    {
        if (keyCode == '0')
        {
            ClockOverlay.stop();
        }
    }
}
