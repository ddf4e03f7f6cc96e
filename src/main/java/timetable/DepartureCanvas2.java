/*
 * Shows the departures from one station as a scrolling list, two text lines per departure, with a
 * cursor row and a popup menu. loadStation reads the station's 8-byte records into timetableData
 * and sizes the rows and the scrollbar. paint then decodes the records on screen into the
 * destination name, train label, departure time and a not-running icon. Key presses move cursor
 * and scrollOffset together, and each move rebuilds the first three menu items for the train under
 * the cursor. Key presses and menu choices are both forwarded to the midlet as commands.
 */
package timetable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import rallaro.StopTimes;

public final class DepartureCanvas2 extends Canvas {

    private jVlaky2009 midlet;
    private int stationIndex;
    private int scrollOffset;
    private int cursor;
    private int rowHeight;
    private int stationNameHeight;
    /**
     * Counts a partly shown last row as well, which is why the scroll limit elsewhere is rowCount
     * - visibleRows + 1.
     */
    private int visibleRows;
    /**
     * Eight bytes per departure, in the order they appear in the station's resource file.
     */
    private byte[] timetableData;
    private int rowCount;
    /**
     * Either 3 or 0 pixels; the icon and the departure time on the right are shifted left by it.
     */
    private int scrollbarWidth;
    private String title;
    private PopupMenu menu;

    public final int currentTrainKey() {
        if (timetableData == null) {
            return 0;
        }
        // The train key is little-endian in bytes 5 and 6 of the 8-byte record under the cursor.
        return (timetableData[cursor * 8 + 5] & 0xFF) +
               ((timetableData[cursor * 8 + 6] & 0xFF) << 8);
    }

    public final int destinationStation() {
        if (timetableData == null) {
            return 0;
        }
        // Only the upper half of the packed route ends is used here, as in paint, to name where
        // the train goes.
        int routeEnds = TimetableData.getRouteEnds(currentTrainKey());
        return routeEnds >> 16; // destination station (upper 16 bits)
    }

    public final int getStationIndex() {
        return stationIndex;
    }

    /**
     * Must run after every cursor change, because the items name the cursor's train; the menu
     * width is recomputed because the item texts change length.
     */
    private void updateMenu() {
        menu.items[0] = "Odjezdy z " + StationData.stationName(destinationStation());
        menu.items[1] = "Trasa " + TimetableData.trainLabel(currentTrainKey());
        menu.items[2] = "Poloha " + TimetableData.trainLabel(currentTrainKey());
        menu.updateWidth();
    }

    public DepartureCanvas2(jVlaky2009 midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        scrollOffset = 0;
        cursor = 0;
        scrollbarWidth = 0;

        // Popup menu; the first three items are filled in by updateMenu()
        menu = new PopupMenu();
        // 80% of the screen width: on a 240-pixel screen, (240 << 3) / 10 = 192.
        menu.width = (getWidth() << 3) / 10;
        menu.items = new String[]{"", "", "", "Zpět"};
        menu.y = getHeight() - menu.getHeight();
    }

    public final void loadStation(int stationIdx) {
        // Row height is two text lines and the title strip one line; with lineHeight 16 on a
        // 320-pixel screen, visibleRows = (320 - 1 - 16) / 32 + 1 = 10, the tenth row partly cut
        // off.
        rowHeight = TextRenderer.lineHeight << 1;
        stationNameHeight = rowHeight / 2;
        visibleRows = (getHeight() - 1 - stationNameHeight) / rowHeight + 1;
        menu.y = getHeight() - menu.getHeight();
        scrollOffset = 0;
        cursor = 0;

        stationIndex = stationIdx;
        // The first two bytes of the station's 4-byte entry give its record count, little-endian.
        rowCount = (StationData.stationBytes[stationIdx << 2] & 0xFF) +
                   ((StationData.stationBytes[(stationIdx << 2) + 1] & 0xFF) << 8);
        timetableData = StationData.loadRecords(stationIdx);

        // A scrollbar appears only when the rows do not all fit.
        if (rowCount > visibleRows) {
            scrollbarWidth = 3;
        } else {
            scrollbarWidth = 0;
        }

        title = "Odjezdy z " + StationData.stationName(stationIdx);
        updateMenu();
    }

    /**
     * The argument is used as a row index: -1 or a value past the last row resets to the top; any
     * other puts that row first on screen and selects it.
     */
    public final void selectTrain(int trainKey) {
        if (trainKey == -1 || trainKey >= rowCount) {
            cursor = 0;
            scrollOffset = 0;
        } else {
            cursor = trainKey;
            scrollOffset = cursor;
        }
        updateMenu();
    }

    protected final void paint(Graphics g) {
        // The background takes the stripe colour that a row numbered rowCount would get, so the
        // empty area below the last row continues the alternation.
        if (rowCount % 2 == 0) {
            g.setColor(0xD8D8D8);
        } else {
            g.setColor(0xC8C8C8);
        }
        g.fillRect(0, 0, getWidth(), getHeight());
        Common.drawGradientRect(0, 0, getWidth(), stationNameHeight, 0, g);
        TextRenderer.drawText(g, title, 0, 0, 0xFFFFFF, false, true, this);

        for (int row = 0; row < visibleRows; row++) {
            // Rows past the end keep the background fill.
            if (row + scrollOffset >= rowCount) {
                continue;
            }

            if ((row + scrollOffset) % 2 == 0) {
                g.setColor(0xD8D8D8);
            } else {
                g.setColor(0xC8C8C8);
            }
            g.fillRect(0, stationNameHeight + row * rowHeight, getWidth(), rowHeight);

            // The departure time is 12 bits: byte 2 plus the low nibble of byte 3.
            int departureTime = (timetableData[(row + scrollOffset << 3) + 2] & 0xFF) +
                               ((timetableData[(row + scrollOffset << 3) + 3] & 0xF) << 8);
            int trainKey = (timetableData[(row + scrollOffset << 3) + 5] & 0xFF) +
                          ((timetableData[(row + scrollOffset << 3) + 6] & 0xFF) << 8);
            // The low three bits select the line colour, so Common.lineColors needs at least eight
            // entries.
            int trainType = TimetableData.recordData[trainKey * 3] & 7;

            // The icon sits 17 pixels in from the right edge, left of the scrollbar.
            if (!StopTimes.runsOnDay(trainKey, Common.dateCode)) {
                g.drawImage(Common.notRunningIcon, getWidth() - 17 - scrollbarWidth,
                          stationNameHeight + row * rowHeight, Graphics.TOP | Graphics.LEFT);
            }

            int routeEnds = TimetableData.getRouteEnds(trainKey);
            String stationName = StationData.stationName(routeEnds >> 16);
            TextRenderer.drawText(g, stationName, 2, stationNameHeight + row * rowHeight, 0, true, false, this);

            String trainLabel = TimetableData.trainLabel(trainKey);
            TextRenderer.drawText(g, trainLabel, 2,
                    stationNameHeight + row * rowHeight + rowHeight / 2,
                    Common.lineColors[trainType], false, false, this);

            String departureText = "odj: " + Common.formatTime(departureTime);
            // Right-aligned: the text ends 2 pixels left of the scrollbar, or of the screen edge
            // when there is none.
            TextRenderer.drawText(g, departureText,
                    getWidth() - scrollbarWidth - 2 - TextRenderer.textWidth(departureText, false),
                    stationNameHeight + row * rowHeight + rowHeight / 2,
                    0, false, false, this);

            g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(0xA0A0A0);
            g.drawLine(0, stationNameHeight + row * rowHeight + rowHeight - 1,
                       getWidth(), stationNameHeight + row * rowHeight + rowHeight - 1);
            // Restores solid strokes so the highlight and scrollbar below are not drawn dotted.
            g.setStrokeStyle(Graphics.SOLID);
        }

        // Draw selection highlight rectangle
        g.setColor(0x606060);
        // Drawn one pixel higher than the row so its top edge covers the previous row's dotted
        // separator.
        g.drawRect(0, stationNameHeight + (cursor - scrollOffset) * rowHeight - 1,
                   getWidth(), rowHeight);

        if (scrollbarWidth > 0) {
            g.setColor(0x808080);
            g.fillRect(getWidth() - scrollbarWidth, 0, scrollbarWidth, getHeight());
            g.setColor(0x404040);
            int thumbHeight = getHeight() / 5;
            // The divisor is the highest scrollOffset, so the thumb reaches the bottom at the end:
            // height 320, 30 rows, 10 visible gives (320 - 64) * 21 / 21 = 256.
            int thumbY = (getHeight() - thumbHeight) * scrollOffset / (rowCount - visibleRows + 1);
            g.fillRect(getWidth() - scrollbarWidth, thumbY, scrollbarWidth, thumbHeight);
        }

        menu.paint(g);
        ClockOverlay.paintClock(g);
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        // An open menu takes the key first, and a chosen item is dispatched in the same order as
        // the items array.
        if (menu.handleKey(keyCode, this)) {
            repaint();
            int choice = menu.consumeResult();
            if (choice != -1) {
                if (choice == 0) {
                    midlet.commandAction(midlet.cmdVyberOk, this);
                }
                if (choice == 1) {
                    midlet.commandAction(midlet.cmdPrejit, this);
                }
                if (choice == 2) {
                    midlet.commandAction(midlet.cmdMenuOk, this);
                }
                if (choice == 3) {
                    midlet.commandAction(midlet.cmdVyberZpet, this);
                }
            }
            return;
        }

        boolean cursorMoved = false;
        int gameAction = getGameAction(keyCode);

        // Keys 2 and 8 page by visibleRows - 1 rows, so one row of the old page stays on screen.
        if (keyCode == KEY_NUM2) {
            cursor -= visibleRows - 1;
            scrollOffset -= visibleRows - 1;
            if (cursor < 0) {
                cursor = 0;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            repaint();
            cursorMoved = true;
        } else if (keyCode == KEY_NUM8) {
            cursor += visibleRows - 1;
            scrollOffset += visibleRows - 1;
            if (cursor >= rowCount) {
                cursor = rowCount - 1;
            }
            // The same limit as the DOWN key, letting the partly visible last row scroll fully
            // into view.
            if (scrollOffset > rowCount - visibleRows + 1) {
                scrollOffset = rowCount - visibleRows + 1;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            repaint();
            cursorMoved = true;
        } else if (gameAction == UP) {
            cursor--;
            if (cursor < 0) {
                cursor = 0;
            }
            if (cursor < scrollOffset) {
                scrollOffset--;
            }
            repaint();
            cursorMoved = true;
        } else if (gameAction == DOWN) {
            // Scrolls once the cursor would step onto the last, partly visible row; lists with
            // fewer rows than visibleRows never scroll.
            if (rowCount + 1 > visibleRows && cursor >= scrollOffset + visibleRows - 2) {
                scrollOffset++;
                if (scrollOffset > rowCount - visibleRows + 1) {
                    scrollOffset = rowCount - visibleRows + 1;
                }
            }
            cursor++;
            if (cursor == rowCount) {
                cursor = rowCount - 1;
            }
            repaint();
            cursorMoved = true;
        } else if (gameAction == RIGHT) {
            // RIGHT and FIRE are shortcuts for menu items 0 and 1.
            midlet.commandAction(midlet.cmdVyberOk, this);
        } else if (gameAction == FIRE) {
            midlet.commandAction(midlet.cmdPrejit, this);
        } else if (keyCode == -5 || keyCode == -6) { // open the menu
            menu.show(this);
            repaint();
        } else if (keyCode == -7 || keyCode == -8 || keyCode == 8) { // back
            midlet.commandAction(midlet.cmdVyberZpet, this);
        } else if (keyCode == KEY_NUM0) {
            // The clock shows while 0 is held; keyReleased stops it.
            ClockOverlay.start(this);
        }

        if (cursorMoved) {
            updateMenu();
        }
    }

    protected final void keyReleased(int keyCode) {
        if (keyCode == KEY_NUM0) {
            ClockOverlay.stop();
        }
    }
}
