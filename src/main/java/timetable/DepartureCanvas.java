package timetable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import rallaro.StopTimes;

/**
 * Train route display canvas.
 * Shows a list of all stops for a selected train with arrival/departure times.
 * Also shows special label entries below the stop list.
 */
public final class DepartureCanvas extends Canvas
{

    private jVlaky2009 midlet;      // Parent MIDlet reference
    private int tripIndex;          // Current train index in the timetable
    private int firstStop;          // Station ID of the route's first stop
    private int scrollTop;          // Scroll offset (in row units)
    private int selected;           // Currently selected row index
    private int rowHeight;          // Pixel height of each row
    private int headerHeight;       // Pixel height of the header band
    private int visibleRows;        // Number of rows that fit on screen
    private int scrollBarWidth;     // Width of the scroll bar (0 = hidden)
    private int timeWidth;          // Pixel width for the time columns
    private int stopCount;          // Total number of stops on this route
    private int specialCount;       // Number of special entries
    private int specialOffset;      // Offset into StopTimes.notes for special entries
    private int totalRows;          // Total rows including special entries

    // Header title text
    private String title;

    // Route stop data: 3 shorts per stop (stationId, departureTime, arrivalTime)
    private short[] stopData;

    // Popup menu for context actions (previous, next, departures, position, back)
    private PopupMenu menu;

    public final int getSelectedStopId()
    {
        return stopData[selected * 3];
    }

    public final int getTripIndex()
    {
        return tripIndex;
    }

    /**
     * Updates the popup menu items with current train info.
     */
    private void updateMenuLabels()
    {
        // Adding count before the modulo keeps the previous index non-negative at index 0,
        // wrapping to the last train.
        menu.items[0] = "Předchozí " + TimetableData.trainLabel((tripIndex - 1 + TimetableData.count) % TimetableData.count);
        menu.items[1] = "Následující " + TimetableData.trainLabel((tripIndex + 1) % TimetableData.count);
        menu.items[2] = "Odjezdy z " + StationData.stationName(getSelectedStopId());
        menu.items[3] = "Poloha " + TimetableData.trainLabel(tripIndex);
        menu.updateWidth();
    }

    public final void setSelected(int index)
    {
        if (index != -1)
        {
            selected = index;
            scrollTop = index;
        }
        else
        {
            selected = 0;
            scrollTop = 0;
        }
        // Labels depend on the selected stop, so they are rebuilt whenever selection changes.
        updateMenuLabels();
    }

    public DepartureCanvas(jVlaky2009 midlet)
    {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        scrollTop = 0;
        selected = 0;
        scrollBarWidth = 0;
        title = "";
        tripIndex = 0;
        firstStop = 0;
        stopCount = 0;
        specialCount = 0;
        totalRows = 0;
        stopData = null;

        menu = new PopupMenu();
        // The menu takes 80% of the screen width and sits at the bottom edge.
        menu.width = this.getWidth() * 8 / 10;
        menu.items = new String[] { "", "", "", "", "Zpět" };
        menu.y = this.getHeight() - menu.getHeight();
    }

    /**
     * Loads and parses route data for the given train trip index.
     * Builds the stopData array with station IDs and departure/arrival times.
     */
    public final void loadTrip(int tripIndex)
    {
        // Each row holds two text lines: the station name on top, times below.
        rowHeight = TextRenderer.lineHeight * 2;
        headerHeight = rowHeight / 2;
        // Rounds up so a partly visible last row is also painted.
        visibleRows = (this.getHeight() - 1 - headerHeight) / rowHeight + 1;
        // Two time columns of "00:00" plus 5 pixels of spacing.
        timeWidth = TextRenderer.textWidth("00:00", false) * 2 + 5;
        menu.y = this.getHeight() - menu.getHeight();

        selected = 0;
        scrollTop = 0;
        this.tripIndex = tripIndex;

        int trType = TimetableData.recordData[tripIndex * 3] & 7;
        StringBuffer sb = new StringBuffer();
        title = sb.append("trasa ").append(Common.trainTypes[trType]).append(' ').append(TimetableData.getTrainName(tripIndex)).toString();

        firstStop = TimetableData.getRouteEnds(tripIndex);
        // Only the low 16 bits of the route entry are the first station.
        firstStop &= 65535;
        int curStop = firstStop;
        stopCount = 0;

        // Count total stops by traversing station records
        while (curStop != -1)
        {
            ++stopCount;
            curStop = StationData.nextStop(curStop, tripIndex);
        }

        stopData = new short[stopCount * 3];
        curStop = firstStop;

        // Collect station data for each stop
        int stop;
        // The last stop is handled after the loop because it has no departure and no next station.
        for (stop = 0; stop < stopCount - 1; ++stop)
        {
            stopData[stop * 3] = (short) curStop;

            // Read station record length
            int recLen = StationData.stationBytes[curStop << 2] & 255;
            recLen += (StationData.stationBytes[(curStop << 2) + 1] & 255) << 8;

            byte[] stopRecord = StationData.loadRecords(curStop);
            int recPos = 0;
            // Each train record is 8 bytes; bytes 5..6 hold the train index it belongs to.
            int trainNumAtPos = stopRecord[5] & 255;
            trainNumAtPos += (stopRecord[6] & 255) << 8;

            // Find this train's record within the station's data
            while (recPos < recLen && trainNumAtPos != tripIndex)
            {
                ++recPos;
                if (recPos < recLen)
                {
                    trainNumAtPos = stopRecord[(recPos << 3) + 5] & 255;
                    trainNumAtPos += (stopRecord[(recPos << 3) + 6] & 255) << 8;
                }
            }

            // Extract the departure time here and the arrival time at the next stop
            int depTime = stopRecord[(recPos << 3) + 2] & 255;
            depTime += (stopRecord[(recPos << 3) + 3] & 15) << 8;
            int nextArrTime = (stopRecord[(recPos << 3) + 3] & 240) >> 4;
            nextArrTime += (stopRecord[(recPos << 3) + 4] & 255) << 4;
            stopData[stop * 3 + 1] = (short) depTime;
            // The arrival belongs to the next stop, so it is stored one row (3 shorts) ahead.
            stopData[stop * 3 + 2 + 3] = (short) nextArrTime;

            // Advance to next stop (from the same train record)
            curStop = stopRecord[recPos << 3] & 255;
            curStop += (stopRecord[(recPos << 3) + 1] & 15) << 8;
        }

        // Last stop: no departure; first stop: no arrival
        stopData[stop * 3] = (short) curStop;
        // -1 marks a missing time; paint skips drawing such entries.
        stopData[2] = -1;
        stopData[stop * 3 + 1] = -1;

        // Special entries
        specialOffset = TimetableData.recordData[tripIndex * 3 + 1] & 255;
        specialOffset += (TimetableData.recordData[tripIndex * 3 + 2] & 255) << 8;
        // Upper five bits of the type byte count special entries, up to 31; the low three bits are
        // the train type.
        specialCount = (TimetableData.recordData[tripIndex * 3] & 248) >> 3;
        // Special entries go two per row, so 3 entries need 2 rows: (3 - 1) / 2 + 1. With zero
        // entries this still adds one row.
        totalRows = stopCount + (specialCount - 1) / 2 + 1;

        // The scroll bar width is subtracted from the time column positions in paint.
        if (totalRows >= visibleRows) scrollBarWidth = 3;
            else scrollBarWidth = 0;

        updateMenuLabels();
    }

    /**
     * Paints the route canvas: alternating row backgrounds, station names with
     * arrival/departure times, special entries, scroll bar, and menu.
     */
    protected final void paint(Graphics g)
    {
        // Background color depends on even/odd stop count
        if (stopCount % 2 == 0) g.setColor(0xD8D8D8);
            else g.setColor(0xC8C8C8);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        // Header with gradient
        Common.drawGradientRect(0, 0, this.getWidth(), headerHeight, 0, g);
        TextRenderer.drawText(g, title, 0, 0, 0xffffff, false, true, this);

        // Draw station rows with alternating backgrounds
        for (int row = 0; row < visibleRows; row++)
        {
            if (scrollTop + row < stopCount)
            {
                if ((row + scrollTop) % 2 == 0) g.setColor(0xD8D8D8);
                    else g.setColor(0xC8C8C8);
                g.fillRect(0, headerHeight + row * rowHeight, this.getWidth(), rowHeight);

                // Station name in bold
                TextRenderer.drawText(g, StationData.stationName(stopData[(row + scrollTop) * 3]),
                    2, row * rowHeight + headerHeight, 0, true, false, this);

                // Arrival time (if available) - left-centered in time column
                if (stopData[(row + scrollTop) * 3 + 2] != -1)
                {
                    TextRenderer.drawTextCentered(g, Common.formatTime(stopData[(row + scrollTop) * 3 + 2]),
                        this.getWidth() - 3 * timeWidth / 4 + 1 - scrollBarWidth,
                        row * rowHeight + headerHeight + rowHeight / 2, 0, false, false, this);
                }
                // Departure time (if available) - right-centered in time column
                if (stopData[(row + scrollTop) * 3 + 1] != -1)
                {
                    TextRenderer.drawTextCentered(g, Common.formatTime(stopData[(row + scrollTop) * 3 + 1]),
                        this.getWidth() - timeWidth / 4 + 1 - scrollBarWidth,
                        row * rowHeight + headerHeight + rowHeight / 2, 0, false, false, this);
                }

                // Vertical line separating arrival and departure columns
                g.setColor(0x606060);
                g.drawLine(this.getWidth() - timeWidth / 2 - scrollBarWidth + 1,
                    rowHeight * row + headerHeight + rowHeight / 2,
                    this.getWidth() - timeWidth / 2 - scrollBarWidth + 1,
                    rowHeight * row + headerHeight + rowHeight - 1);

                // Dotted separator between rows
                g.setStrokeStyle(Graphics.DOTTED);
                g.setColor(0xA0A0A0);
                g.drawLine(0, headerHeight + row * rowHeight + rowHeight - 1,
                    this.getWidth(), headerHeight + row * rowHeight + rowHeight - 1);
                g.setStrokeStyle(Graphics.SOLID);
            }
        }

        // Special entry rows (below route stops)
        if (specialCount > 0)
        {
            for (int row = 0; row < visibleRows; row++)
            {
                if ((scrollTop + row >= stopCount) && (scrollTop + row < totalRows))
                {
                    // Shift binds looser than minus, so this is (row offset past the stops) * 2,
                    // the first of the row's two entries.
                    int idx = scrollTop + row - stopCount << 1;
                    // Two entries per row (upper/lower half)
                    TextRenderer.drawText(g, StopTimes.describeFlags(StopTimes.notes[idx + specialOffset]),
                        2, row * rowHeight + headerHeight, 0, false, false, this);
                    ++idx;
                    if (idx < specialCount)
                    {
                        TextRenderer.drawText(g, StopTimes.describeFlags(StopTimes.notes[idx + specialOffset]),
                            2, row * rowHeight + headerHeight + rowHeight / 2, 0, false, false, this);
                    }
                }
            }
        }

        // Selection highlight rectangle
        g.setColor(0x606060);
        g.drawRect(0, (selected - scrollTop) * rowHeight + headerHeight - 1,
            this.getWidth(), rowHeight);

        // Scroll bar
        if (scrollBarWidth > 0)
        {
            g.setColor(0x808080);
            g.fillRect(this.getWidth() - scrollBarWidth, 0, scrollBarWidth, this.getHeight());
            g.setColor(0x404040);
            int barH = this.getHeight() / 5;
            // The bar position scales scrollTop over totalRows - 1; a single-row route would
            // divide by zero here.
            int barY = (this.getHeight() - barH) * scrollTop / (totalRows - 1);
            g.fillRect(this.getWidth() - scrollBarWidth, barY, scrollBarWidth, barH);
        }

        menu.paint(g);
        ClockOverlay.paintClock(g);
    }

    protected final void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode)
    {
        // While the menu is open it takes every key; results map to the same commands as the
        // direct keys.
        if (menu.handleKey(keyCode, this))
        {
            repaint();
            int res = menu.consumeResult();
            if (res != -1)
            {
                if (res == 0) midlet.commandAction(midlet.cmdMenuExit, this);
                if (res == 1) midlet.commandAction(midlet.cmdMenuOk, this);
                if (res == 2) midlet.commandAction(midlet.cmdPrejit, this);
                if (res == 3) midlet.commandAction(midlet.cmdVyberOk, this);
                if (res == 4) midlet.commandAction(midlet.cmdVyberZpet, this);
            }
            return;
        }

        // Track whether we need to update the menu labels
        boolean labelsChanged = false;

        int action = this.getGameAction(keyCode);
        if (action == UP)
        {
            // Scroll up within the route stop list
            if (scrollTop > selected) --scrollTop;
                else
                {
                    selected--;
                    if (selected < 0) selected = 0;
                    if (selected < scrollTop) --scrollTop;
                }
            repaint();
            labelsChanged = true;
        }
        else if (action == DOWN)
        {
            // Scroll down within route stop + special entry rows
            if (totalRows > visibleRows - 1)
            {
                // At the last stop DOWN scrolls through the special rows while the selection stays
                // clamped.
                if (selected == stopCount - 1)
                {
                    scrollTop++;
                    if (scrollTop == totalRows) scrollTop = totalRows - 1;
                }
                else if (selected >= scrollTop + visibleRows - 2) scrollTop++;
            }
            selected++;
            // Selection never enters the special rows; it stops at the last station.
            if (selected == stopCount) selected = stopCount - 1;
            repaint();
            labelsChanged = true;
        }
        else if (action == RIGHT)
        {
            midlet.commandAction(midlet.cmdMenuOk, this);
        }
        else if (action == LEFT)
        {
            midlet.commandAction(midlet.cmdMenuExit, this);
        }
        else if (action == FIRE)
        {
            // Fire -> "Prejit" (go to selected station's departures)
            midlet.commandAction(midlet.cmdPrejit, this);
        }
        else if (keyCode == -5 || keyCode == -6)
        {
            // Select / left soft key -> open popup menu
            menu.show(this);
            repaint();
        }
        else if (keyCode == -7 || keyCode == -8 || keyCode == 8)
        {
            // Right soft key / clear / backspace -> go back
            midlet.commandAction(midlet.cmdVyberZpet, this);
        }
        else if (keyCode == KEY_NUM0)
        {
            // 0 -> show clock
            ClockOverlay.start(this);
        }

        if (labelsChanged) updateMenuLabels();
    }

    protected final void keyReleased(int keyCode)
    {
        // The clock shows only while 0 is held: pressed starts it, released stops it.
        if (keyCode == KEY_NUM0)
        {
            ClockOverlay.stop();
        }
    }
}
