/*
 * Runs a route search and shows its progress. startSearch picks the origin and destination,
 * encodes the date and start minute for RouteSearch, sets the map scale and allocates
 * StationData.shortTable before calling RouteSearch.startSearch. run, meant for its own thread,
 * then calls RouteSearch.relaxNext until it reports the end or stopRequested is set, repainting
 * after each step. With a transfer point run chains a second leg from the first leg's arrival, and
 * unless stopped it passes the result on through the midlet's cmdVyberOk command.
 */
package rallaro;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import timetable.*;

public final class SearchForm extends Canvas implements Runnable {

    private jVlaky2009 midlet;
    private boolean needsRedraw;
    private int shift = 8;
    private int scale = 1;
    /**
     * Counts paints; the tenth paint forces one full redraw.
     */
    private int frameCounter;
    public boolean stopRequested;
    /**
     * Holds the start time in milliseconds during a search and the elapsed time after it; with a
     * transfer it spans both legs.
     */
    private static long searchStartTime;

    public SearchForm(jVlaky2009 frame) {
        this.midlet = frame;
    }

    public final void startSearch(int minuteFrom, boolean reverse) {
        StationData.release();

        // With a transfer point the search runs in two legs: origin to recentTransfers[0], then,
        // in the reverse run, from there to the destination.
        if (!Common.viaTransfer) {
            RouteSearch.originIndex = Common.recentOrigins[0];
            RouteSearch.destIndex = Common.recentDestinations[0];
        }
        else if (!reverse) {
            RouteSearch.originIndex = Common.recentOrigins[0];
            RouteSearch.destIndex = Common.recentTransfers[0];
        } else {
            RouteSearch.originIndex = Common.recentTransfers[0];
            RouteSearch.destIndex = Common.recentDestinations[0];
        }

        int day = this.midlet.frmVyberDatumu.calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months run 0 to 11, so January becomes 2 and December 1; in the year tested
        // below, December becomes 13 instead. StopTimes reads this month number back as (d >> 5) -
        // 1.
        int month = (this.midlet.frmVyberDatumu.calendar.get(Calendar.MONTH) + 1) % 12 + 1;
        int y = this.midlet.frmVyberDatumu.calendar.get(Calendar.YEAR);
        if (y == 2009 && month == 1) {
            month += 12;
        }
        // Day in the low five bits, month above: January 15 becomes (2 << 5) + 15 = 79.
        RouteSearch.dateCode = (month << 5) + day;

        // -1 takes the start from the chosen calendar, as minutes since midnight.
        if (minuteFrom == -1) {
            RouteSearch.departureTime = this.midlet.frmVyberDatumu.calendar.get(Calendar.HOUR_OF_DAY) * 60 + this.midlet.frmVyberDatumu.calendar.get(Calendar.MINUTE);
        } else {
            RouteSearch.departureTime = minuteFrom;
        }

        // Maps byte coordinates 0 to 255 onto the screen width without floats: width 240 gives
        // scale 65536 / 240 = 273, so 255 lands at (255 << 8) / 273 = 239.
        this.scale = (256 << this.shift) / this.getWidth();
        // Five shorts per station, allocated fresh for each leg and released in run after it.
        StationData.shortTable = new short[StationData.stationCount * 5];
        this.frameCounter = 0;
        this.stopRequested = false;

        // Only the first leg clears firstLegKm and firstLeg, so the second leg keeps the first
        // leg's distance and route, and no earlier search's first leg is shown before a stopped
        // one.
        if (!reverse) {
            Common.firstLegKm = 0;
            Common.firstLeg = new short[0];
        }
        // The second leg passes its start minute, so the lastLine set after the first leg
        // survives.
        if (minuteFrom == -1) {
            Common.lastLine = -1;
        }

        RouteSearch.startSearch();
    }

    protected final void paint(Graphics g) {
        int i;
        if (!Common.showMap) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            TextRenderer.drawTextCentered(g, "Hledám...", this.getWidth() / 2, this.getHeight() / 2, 0, true, false, this);
            return;
        }

        // A full redraw happens when the destination reaches the queue head or on the tenth paint;
        // other paints add only one point.
        if (PathQueue.queueHead != -1 && PathQueue.queueNodes[PathQueue.queueHead * 3 + 2] == RouteSearch.destIndex || this.frameCounter == 10) {
            this.needsRedraw = true;
        }
        ++this.frameCounter;
        if (this.needsRedraw) {
            this.needsRedraw = false;
            g.setColor(0xa0a0a0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            // The outline joins consecutive coordinate pairs of mapData, and the line after the
            // loop closes it back to the first pair.
            for (i = 0; i < RouteSearch.mapLength - 2; ++i) {
                g.drawLine(((RouteSearch.mapData[i << 1] & 255) << this.shift) / this.scale, ((RouteSearch.mapData[(i << 1) + 1] & 255) << this.shift) / this.scale, ((RouteSearch.mapData[(i << 1) + 2] & 255) << this.shift) / this.scale, ((RouteSearch.mapData[(i << 1) + 3] & 255) << this.shift) / this.scale);
            }
            g.drawLine(((RouteSearch.mapData[i << 1] & 255) << this.shift) / this.scale, ((RouteSearch.mapData[(i << 1) + 1] & 255) << this.shift) / this.scale, ((RouteSearch.mapData[0] & 255) << this.shift) / this.scale, ((RouteSearch.mapData[1] & 255) << this.shift) / this.scale);
            g.setColor(0xff);
            i = RouteSearch.originIndex;
            // The origin is marked by a 5 by 5 square; station coordinates are bytes 2 and 3 of
            // each four-byte station record.
            g.fillRect((((StationData.stationBytes[(i << 2) + 2] & 255) << this.shift) / this.scale) - 2, (((StationData.stationBytes[(i << 2) + 3] & 255) << this.shift) / this.scale) - 2, 5, 5);
            g.setColor(0xff00);
            for (i = 0; i < RouteSearch.routeCount - 1; ++i) {
                g.drawLine((((StationData.stationBytes[(RouteSearch.routeBuffer[i * 5] << 2) + 2] & 255) << this.shift) / this.scale), (((StationData.stationBytes[(RouteSearch.routeBuffer[i * 5] << 2) + 3] & 255) << this.shift) / this.scale), (((StationData.stationBytes[(RouteSearch.routeBuffer[i * 5 + 5] << 2) + 2] & 255) << this.shift) / this.scale), (((StationData.stationBytes[(RouteSearch.routeBuffer[i * 5 + 5] << 2) + 3] & 255) << this.shift) / this.scale));
            }
        }
        if ((i = PathQueue.queueHead) != -1) {
            // The high byte of the head's key sets the colour, shifting it from blue toward red as
            // keys grow.
            int shade = PathQueue.queueNodes[i * 3 + 1] >> 8;
            g.setColor(0xff - shade + (shade << 16));
            int node = PathQueue.queueNodes[i * 3 + 2];
            int x = ((StationData.stationBytes[(node << 2) + 2] & 255) << this.shift) / this.scale;
            int y = ((StationData.stationBytes[(node << 2) + 3] & 255) << this.shift) / this.scale;
            g.drawLine(x, y, x, y);
            // Reaching the destination marks it and writes the best arrival and distance in a bar
            // at the bottom.
            if (node == RouteSearch.destIndex) {
                g.setColor(0xff00);
                g.fillRect(x - 2, y - 2, 5, 5);
                g.setColor(0xa0a0a0);
                int lineHeight = TextRenderer.lineHeight;
                g.fillRect(0, this.getHeight() - lineHeight, this.getWidth(), lineHeight);
                TextRenderer.drawText(g, new StringBuffer().append(" Příjezd: ").append(Common.formatTime(RouteSearch.bestArrival)).append(", km: ").append(Integer.toString(RouteSearch.bestDistance)).toString(), 0, this.getHeight() - lineHeight, 0xffffff, false, false, this);
            }
        }
    }

    public final void run() {
        SearchForm.searchStartTime = System.currentTimeMillis();
        this.needsRedraw = true;
        while (!this.stopRequested && RouteSearch.relaxNext()) {
            this.repaint();
            this.serviceRepaints();
        }

        if (!Common.viaTransfer) {
            SearchForm.searchStartTime = System.currentTimeMillis() - SearchForm.searchStartTime;
        }
        // Table and queue are dropped before any second leg, which allocates its own.
        StationData.shortTable = null;
        PathQueue.reset();

        if (!this.stopRequested && Common.viaTransfer && RouteSearch.routeCount > 0) {
            RouteSearch.sortRoutes();
            // Keeps the first leg's distance, rows and last train before the next startSearch
            // overwrites routeBuffer; RouteForm adds firstLegKm to the total.
            Common.firstLegKm = RouteSearch.routeBuffer[(RouteSearch.routeCount - 1) * 5 + 4];
            Common.firstLeg = new short[RouteSearch.routeCount * 5];
            Common.lastLine = RouteSearch.routeBuffer[(RouteSearch.routeCount - 1) * 5 + 1];
            for (int i = 0; i < RouteSearch.routeCount * 5; ++i) {
                Common.firstLeg[i] = RouteSearch.routeBuffer[i];
            }
            // The second leg starts at the first leg's arrival: offset routeCount * 5 - 3 is slot
            // 2 of the last row.
            this.startSearch(RouteSearch.routeBuffer[RouteSearch.routeCount * 5 - 3], true);
            while (!this.stopRequested && RouteSearch.relaxNext()) {
                this.repaint();
                this.serviceRepaints();
            }
            SearchForm.searchStartTime = System.currentTimeMillis() - SearchForm.searchStartTime;
            StationData.shortTable = null;
            PathQueue.reset();
        }

        if (!this.stopRequested) {
            this.midlet.commandAction(this.midlet.cmdVyberOk, this);
        }
    }

}
