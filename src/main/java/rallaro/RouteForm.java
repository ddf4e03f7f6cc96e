/*
 * Shows a found connection as a scrollable list, one row per stop, read from
 * RouteSearch.routeBuffer in groups of five shorts: stop, train, arrival, departure and distance.
 * reloadList must run after each search; it sorts and restores the buffer, sizes the rows and
 * builds the summary, price and popup menu texts, and paint draws the summary texts after the last
 * stop. keyPressed lets the PopupMenu take keys first, then moves the selection and scroll offset,
 * turns menu picks and direct keys into midlet commands, and keeps the first two menu labels in
 * step with the selected row.
 */
package rallaro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import timetable.*;

public final class RouteForm
        extends Canvas {

    private jVlaky2009 midlet;
    private int scrollOffset;
    private int selectedIndex;
    /**
     * Rows of rowHeight that fit on screen, counting a partly shown last one; set by reloadList.
     */
    private int visibleRows = 1;
    private int rowCount;
    private int rowHeight;
    private int timeWidth;
    private int scrollbarWidth;
    /**
     * Left edge of the two time columns; the scrollbar sits to their right.
     */
    private int textX;
    private PopupMenu menu;
    /**
     * Total time and distance, drawn with priceText in the two half rows after the last stop.
     */
    private String summaryText;
    private String priceText;

    public RouteForm(jVlaky2009 frame) {
        this.setFullScreenMode(true);
        this.midlet = frame;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.menu = new PopupMenu();
        // The menu takes eight tenths of the screen width: width 240 gives (240 << 3) / 10 = 192.
        this.menu.width = (this.getWidth() << 3) / 10;
    }

    /**
     * Train of the selected row, slot 1 of its five-short group; selectedStop reads slot 0.
     */
    public final int selectedRoute() {
        return RouteSearch.routeBuffer[this.selectedIndex * 5 + 1];
    }

    public final int selectedStop() {
        return RouteSearch.routeBuffer[this.selectedIndex * 5];
    }

    public final void reloadList() {
        // Each row holds two text lines: the stop name on top, the train and times below.
        this.rowHeight = TextRenderer.lineHeight << 1;
        // Room for an arrival and a departure time side by side, plus five pixels.
        this.timeWidth = (TextRenderer.textWidth("00:00", false) << 1) + 5;

        RouteSearch.sortRoutes();
        RouteSearch.restoreRoutes();

        this.selectedIndex = 0;
        this.scrollOffset = 0;

        this.rowCount = RouteSearch.routeCount;
        // Rounds up so a partly visible row counts: height 320 with rowHeight 30 gives 319 / 30 +
        // 1 = 11.
        this.visibleRows = (this.getHeight() - 1) / this.rowHeight + 1;
        // The summary needs room after the last stop, so the scrollbar appears once rowCount + 1
        // reaches the window; this also keeps the divisor of the bar position in paint at one or
        // more.
        if (this.rowCount + 1 >= this.visibleRows) {
            this.scrollbarWidth = 3;
        } else {
            this.scrollbarWidth = 0;
        }
        this.textX = this.getWidth() - this.timeWidth - this.scrollbarWidth;

        // The item order fixes the result numbers keyPressed maps: 0 departures from the selected
        // stop, 1 route of the selected train, 2 next connection, 3 train position, 4 back.
        if (this.rowCount > 0) {
            this.menu.items = new String[5];
            this.menu.items[2] = "Vyhledat další spoj";
            this.menu.items[4] = "Zpět";
            this.menu.items[0] = new StringBuffer().append("Odjezdy z ").append(StationData.stationName(this.selectedStop())).toString();
            this.menu.items[1] = new StringBuffer().append("Trasa ").append(TimetableData.trainLabel(this.selectedRoute())).toString();
            this.menu.items[3] = new StringBuffer().append("Poloha ").append(TimetableData.trainLabel(this.selectedRoute())).toString();
            this.menu.updateWidth();

            // Journey time runs from the first row's departure to the last row's arrival: leaving
            // at 490 and arriving at 615 gives 125 minutes, shown as "2h 5min".
            int totalMinutes = RouteSearch.routeBuffer[(this.rowCount - 1) * 5 + 2] - RouteSearch.routeBuffer[3];
            // Common.firstLegKm carries the first leg's distance when the search went via a
            // transfer point.
            int totalDistance = RouteSearch.routeBuffer[(this.rowCount - 1) * 5 + 4] + Common.firstLegKm;
            this.summaryText = new StringBuffer().append(Integer.toString(totalMinutes % 60)).append("min, ").append(Integer.toString(totalDistance)).append(" km").toString();
            // The hour part is prefixed only when there is at least one full hour.
            if (totalMinutes / 60 > 0) {
                this.summaryText = new StringBuffer().append(Integer.toString(totalMinutes / 60)).append("h ").append(this.summaryText).toString();
            }
            // Both fares come from the total distance, so a search via a transfer point is priced
            // over both legs together.
            this.priceText = new StringBuffer().append("cena (ČD): ").append(Integer.toString(RouteSearch.fareFor(totalDistance))).append(",- žák.: ").append(Integer.toString(RouteSearch.studentFare(totalDistance))).append(",-").toString();
        } else {
            // With no connection the menu holds only the back item, which keyPressed recognises by
            // its length of one.
            this.menu.items = new String[1];
            this.menu.items[0] = "Zpět";
            this.priceText = "";
            this.summaryText = "";
        }

        this.menu.y = this.getHeight() - this.menu.getHeight();
    }

    protected final void paint(Graphics g) {
        if (this.rowCount == 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            TextRenderer.drawTextCentered(g, "Spojení nenalezeno", this.getWidth() / 2, this.getHeight() / 2 - this.rowHeight / 4, 0xff0000, true, false, this);
            return;
        }
        // The background takes the colour row number rowCount would get, so the space after the
        // last stop continues the alternating stripes.
        if (this.rowCount % 2 == 0) {
            g.setColor(0xd8d8d8);
        } else {
            g.setColor(0xc8c8c8);
        }
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        for (int i = 0; i + this.scrollOffset < this.rowCount && i < this.visibleRows; ++i) {
            if ((i + this.scrollOffset) % 2 == 0) {
                g.setColor(0xd8d8d8);
            } else {
                g.setColor(0xc8c8c8);
            }
            g.fillRect(0, i * this.rowHeight, this.getWidth(), this.rowHeight);
            // The low three bits of the route's first recordData byte pick the train type and
            // colour, 0–7.
            int lineKind = TimetableData.recordData[RouteSearch.routeBuffer[(i + this.scrollOffset) * 5 + 1] * 3] & 7;
            String node = StationData.stationName(RouteSearch.routeBuffer[(i + this.scrollOffset) * 5]);
            String line = new StringBuffer().append(Common.trainTypes[lineKind]).append(' ').append(TimetableData.getTrainName(RouteSearch.routeBuffer[(i + this.scrollOffset) * 5 + 1])).toString();
            short timeIn = RouteSearch.routeBuffer[(i + this.scrollOffset) * 5 + 2];
            short timeOut = RouteSearch.routeBuffer[(i + this.scrollOffset) * 5 + 3];
            TextRenderer.drawText(g, node, 2, i * this.rowHeight, 0, true, false, this);
            // The last row is the destination, so it gets no train line and no departure time; the
            // first row, the origin, gets no arrival time.
            if (i + this.scrollOffset < this.rowCount - 1) {
                TextRenderer.drawText(g, line, 10, i * this.rowHeight + this.rowHeight / 2, Common.lineColors[lineKind], false, false, this);
            }
            if (i + this.scrollOffset > 0) {
                // Arrival is centred in the left half of the time area and departure in the right
                // half, with a divider between them in the lower half of the row.
                TextRenderer.drawTextCentered(g, Common.formatTime(timeIn), this.textX + this.timeWidth / 4 + 1, this.rowHeight * i + this.rowHeight / 2, 0, false, false, this);
            }
            if (i + this.scrollOffset < this.rowCount - 1) {
                TextRenderer.drawTextCentered(g, Common.formatTime(timeOut), this.textX + this.timeWidth / 2 + this.timeWidth / 4 + 2, this.rowHeight * i + this.rowHeight / 2, 0, false, false, this);
            }
            g.setColor(0x606060);
            g.drawLine(this.textX + this.timeWidth / 2 + 1, this.rowHeight * i + this.rowHeight / 2, this.textX + this.timeWidth / 2 + 1, this.rowHeight * i + this.rowHeight - 1);
            g.setStrokeStyle(1);
            g.setColor(0xa0a0a0);
            g.drawLine(0, i * this.rowHeight + this.rowHeight - 1, this.getWidth(), i * this.rowHeight + this.rowHeight - 1);
            g.setStrokeStyle(0);
        }
        // The summary fills the row slot just after the last stop, once that slot is inside the
        // window.
        if (this.scrollOffset + this.visibleRows > this.rowCount) {
            TextRenderer.drawText(g, this.summaryText, 2, (this.rowCount - this.scrollOffset) * this.rowHeight, 0, false, false, this);
            TextRenderer.drawText(g, this.priceText, 2, (this.rowCount - this.scrollOffset) * this.rowHeight + this.rowHeight / 2, 0, false, false, this);
        }
        if (this.selectedIndex < this.rowCount) {
            g.setColor(0x606060);
            g.drawRect(0, (this.selectedIndex - this.scrollOffset) * this.rowHeight - 1, this.getWidth(), this.rowHeight);
        }
        if (this.scrollbarWidth > 0) {
            g.setColor(0x808080);
            g.fillRect(this.textX + this.timeWidth, 0, this.scrollbarWidth, this.getHeight());
            g.setColor(0x404040);
            int barHeight = this.getHeight() / 5;
            // The bar's top moves with scrollOffset over the free track height.
            int barY = (this.getHeight() - barHeight) * this.scrollOffset / (this.rowCount - this.visibleRows + 2);
            g.fillRect(this.textX + this.timeWidth, barY, this.scrollbarWidth, barHeight);
        }
        this.menu.paint(g);
        ClockOverlay.paintClock(g);
    }

    protected final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        // An open menu takes every key it handles, and a picked item becomes the matching midlet
        // command.
        if (this.menu.handleKey(keyCode, this)) {
            this.repaint();
            int menuResult;
            if ((menuResult = this.menu.consumeResult()) != -1) {
                if (this.menu.items.length == 1) {
                    this.midlet.commandAction(this.midlet.cmdVyberZpet, this);
                    return;
                }
                if (menuResult == 0) {
                    this.midlet.commandAction(this.midlet.cmdVyberOk, this);
                }
                if (menuResult == 1) {
                    this.midlet.commandAction(this.midlet.cmdPrejit, this);
                }
                if (menuResult == 2) {
                    this.midlet.commandAction(this.midlet.cmdMenuOk, this);
                }
                if (menuResult == 3) {
                    this.midlet.commandAction(this.midlet.cmdMenuExit, this);
                }
                if (menuResult == 4) {
                    this.midlet.commandAction(this.midlet.cmdVyberZpet, this);
                }
            }
            return;
        }
        boolean selectionChanged = false;
        int gameAction = this.getGameAction(keyCode);
        // The view scrolls up one row once the selection passes the top.
        if (gameAction == UP) {
            this.selectedIndex--;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 0;
            }
            if (this.selectedIndex < this.scrollOffset) {
                --this.scrollOffset;
            }
            this.repaint();
            selectionChanged = true;
        } else if (gameAction == DOWN) {
            // Scrolling starts when the selection is two rows from the window's bottom and the
            // list, counting two rows for the summary, is taller than the window; the offset stops
            // at rowCount - visibleRows + 3.
            if (this.rowCount + 2 > this.visibleRows && this.selectedIndex >= this.scrollOffset + this.visibleRows - 2) {
                ++this.scrollOffset;
                if (this.scrollOffset > this.rowCount - this.visibleRows + 3) {
                    this.scrollOffset = this.rowCount - this.visibleRows + 3;
                }
            }
            ++this.selectedIndex;
            if (this.selectedIndex == this.rowCount) {
                this.selectedIndex = this.rowCount - 1;
            }
            this.repaint();
            selectionChanged = true;
        } else if (gameAction == RIGHT) {
            // Right and fire do the same as menu items 0 and 1.
            this.midlet.commandAction(this.midlet.cmdVyberOk, this);
        } else if (gameAction == FIRE) {
            this.midlet.commandAction(this.midlet.cmdPrejit, this);
        } else if (keyCode == -5 || keyCode == -6) {
            this.menu.show(this);
            this.repaint();
        } else if (keyCode == -7 || keyCode == -8 || keyCode == 8) {
            this.midlet.commandAction(this.midlet.cmdVyberZpet, this);
        } else if (keyCode == KEY_NUM0) {
            ClockOverlay.start(this);
        }
        // Labels 0 and 1 depend on the selected row, so they are rebuilt after a move; the length
        // check skips the one-item menu of an empty result.
        if (selectionChanged && this.menu.items.length > 1) {
            this.menu.items[0] = new StringBuffer().append("Odjezdy z ").append(StationData.stationName(this.selectedStop())).toString();
            this.menu.items[1] = new StringBuffer().append("Trasa ").append(TimetableData.trainLabel(this.selectedRoute())).toString();
            this.menu.updateWidth();
        }
    }

    protected final void keyReleased(int keyCode) {
        if (keyCode == KEY_NUM0) {
            ClockOverlay.stop();
        }
    }
}
