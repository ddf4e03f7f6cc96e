package rallaro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the route search on its own thread and draws its progress over the map.
 */
public final class SearchForm extends Canvas implements Runnable {

    private jVlaky2009 midlet;
    private boolean needsRedraw;
    private int shift = 8;
    private int scale = 1;
    private int frameCounter;
    public boolean stopRequested;
    private static long searchStartTime;

    public SearchForm(jVlaky2009 frame) {
        this.midlet = frame;
    }

    public final void startSearch(int minuteFrom, boolean reverse) {
        RouteData.release();

        // With a transfer point the search runs in two legs: origin to alternateOrigins[0], then,
        // in the reverse run, from there to the destination.
        if (!AppData.hasTransfer) {
            SearchConfig.originIndex = AppData.origins[0];
            SearchConfig.destIndex = AppData.destinations[0];
        }
        else if (!reverse) {
            SearchConfig.originIndex = AppData.origins[0];
            SearchConfig.destIndex = AppData.alternateOrigins[0];
        } else {
            SearchConfig.originIndex = AppData.alternateOrigins[0];
            SearchConfig.destIndex = AppData.destinations[0];
        }

        int day = this.midlet.frmVyberDatumu.calendar.get(5);
        // Turns calendar month 0–11 into a month code with December as 1: January gives 2 and
        // November gives 12.
        int month = (this.midlet.frmVyberDatumu.calendar.get(2) + 1) % 12 + 1;
        int y = this.midlet.frmVyberDatumu.calendar.get(1);
        // December 2009 gets code 13, the last slot of the StopTimes month tables.
        if (y == 2009 && month == 1) {
            month += 12;
        }
        SearchConfig.date = (month << 5) + day;

        if (minuteFrom == -1) {
            // Minutes since midnight: 14:35 gives 875.
            SearchConfig.departureTime = this.midlet.frmVyberDatumu.calendar.get(11) * 60 + this.midlet.frmVyberDatumu.calendar.get(12);
        } else {
            SearchConfig.departureTime = minuteFrom;
        }

        // Fixed-point factor with 8 fraction bits that maps map coordinates 0–255 onto the width.
        // Width 240 gives scale 273, and 255 maps to (255<<8)/273 = 239. The y axis uses the same
        // factor, so the map keeps its aspect.
        this.scale = (256 << this.shift) / this.getWidth();
        RouteData.nodeTable = new short[RouteData.stationCount * 5];
        this.frameCounter = 0;
        this.stopRequested = false;

        // Only the first leg clears distanceOffset, so the second leg keeps the first leg's
        // distance.
        if (!reverse) {
            AppData.distanceOffset = 0;
        }
        // The second leg passes its start minute, so the transferNode set after the first leg
        // survives.
        if (minuteFrom == -1) {
            AppData.transferNode = -1;
        }

        SearchConfig.startSearch();
    }

    protected final void paint(Graphics g) {
        int i;
        if (!AppData.loaded) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            FontSettings.drawTextCentered(g, "Hledám...", this.getWidth() / 2, this.getHeight() / 2, 0, true, false, this);
            return;
        }

        // The full map is redrawn on the first and tenth frames and whenever the destination is at
        // the queue head; other frames only add the head's dot.
        if (PathQueue.queueHead != -1 && PathQueue.queueNodes[PathQueue.queueHead * 3 + 2] == SearchConfig.destIndex || this.frameCounter == 10) {
            this.needsRedraw = true;
        }
        ++this.frameCounter;
        if (this.needsRedraw) {
            this.needsRedraw = false;
            g.setColor(0xa0a0a0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            for (i = 0; i < SearchConfig.mapLength - 2; ++i) {
                g.drawLine(((SearchConfig.mapData[i << 1] & 255) << this.shift) / this.scale, ((SearchConfig.mapData[(i << 1) + 1] & 255) << this.shift) / this.scale, ((SearchConfig.mapData[(i << 1) + 2] & 255) << this.shift) / this.scale, ((SearchConfig.mapData[(i << 1) + 3] & 255) << this.shift) / this.scale);
            }
            // The closing segment joins back to point 0.
            g.drawLine(((SearchConfig.mapData[i << 1] & 255) << this.shift) / this.scale, ((SearchConfig.mapData[(i << 1) + 1] & 255) << this.shift) / this.scale, ((SearchConfig.mapData[0] & 255) << this.shift) / this.scale, ((SearchConfig.mapData[1] & 255) << this.shift) / this.scale);
            g.setColor(0xff);
            i = SearchConfig.originIndex;
            g.fillRect((((RouteData.stopCoords[(i << 2) + 2] & 255) << this.shift) / this.scale) - 2, (((RouteData.stopCoords[(i << 2) + 3] & 255) << this.shift) / this.scale) - 2, 5, 5);
            g.setColor(0xff00);
            for (i = 0; i < SearchConfig.routeCount - 1; ++i) {
                g.drawLine((((RouteData.stopCoords[(SearchConfig.routeBuffer[i * 5] << 2) + 2] & 255) << this.shift) / this.scale), (((RouteData.stopCoords[(SearchConfig.routeBuffer[i * 5] << 2) + 3] & 255) << this.shift) / this.scale), (((RouteData.stopCoords[(SearchConfig.routeBuffer[i * 5 + 5] << 2) + 2] & 255) << this.shift) / this.scale), (((RouteData.stopCoords[(SearchConfig.routeBuffer[i * 5 + 5] << 2) + 3] & 255) << this.shift) / this.scale));
            }
        }
        if ((i = PathQueue.queueHead) != -1) {
            // The colour moves from blue toward red as the key grows: key 0x4000 gives shade 64
            // and colour 0x4000BF.
            int shade = PathQueue.queueNodes[i * 3 + 1] >> 8;
            g.setColor(0xff - shade + (shade << 16));
            int node = PathQueue.queueNodes[i * 3 + 2];
            int x = ((RouteData.stopCoords[(node << 2) + 2] & 255) << this.shift) / this.scale;
            int y = ((RouteData.stopCoords[(node << 2) + 3] & 255) << this.shift) / this.scale;
            g.drawLine(x, y, x, y);
            if (node == SearchConfig.destIndex) {
                g.setColor(65280);
                g.fillRect(x - 2, y - 2, 5, 5);
                g.setColor(10526880);
                int lineHeight = FontSettings.lineHeight;
                g.fillRect(0, this.getHeight() - lineHeight, this.getWidth(), lineHeight);
                FontSettings.drawText(g, new StringBuffer().append(" Příjezd: ").append(AppData.formatTime(SearchConfig.bestArrival)).append(", km: ").append(Integer.toString(SearchConfig.bestDeparture)).toString(), 0, this.getHeight() - lineHeight, 16777215, false, false, this);
            }
        }
    }

    public final void run() {
        SearchForm.searchStartTime = System.currentTimeMillis();
        this.needsRedraw = true;
        // repaint plus serviceRepaints finishes painting each step before the next one runs.
        while (!this.stopRequested && SearchConfig.relaxNext()) {
            this.repaint();
            this.serviceRepaints();
        }

        if (!AppData.hasTransfer) {
            // With a transfer, the elapsed time is taken after the second leg instead, so it
            // covers both.
            SearchForm.searchStartTime = System.currentTimeMillis() - SearchForm.searchStartTime;
        }
        RouteData.nodeTable = null;
        PathQueue.reset();

        if (AppData.hasTransfer && SearchConfig.routeCount > 0) {
            SearchConfig.sortRoutes();
            AppData.distanceOffset = SearchConfig.routeBuffer[(SearchConfig.routeCount - 1) * 5 + 4];
            AppData.savedRoute = new short[SearchConfig.routeCount * 5];
            AppData.transferNode = SearchConfig.routeBuffer[(SearchConfig.routeCount - 1) * 5 + 1];
            for (int i = 0; i < SearchConfig.routeCount * 5; ++i) {
                AppData.savedRoute[i] = SearchConfig.routeBuffer[i];
            }
            // The second leg starts at the arrival time in the last row of the first leg.
            this.startSearch(SearchConfig.routeBuffer[SearchConfig.routeCount * 5 - 3], true);
            while (!this.stopRequested && SearchConfig.relaxNext()) {
                this.repaint();
                this.serviceRepaints();
            }
            SearchForm.searchStartTime = System.currentTimeMillis() - SearchForm.searchStartTime;
            RouteData.nodeTable = null;
            PathQueue.reset();
        }

        // A stopped search does not switch to the results.
        if (!this.stopRequested) {
            this.midlet.commandAction(this.midlet.cmdVyberOk, this);
        }
    }

}
