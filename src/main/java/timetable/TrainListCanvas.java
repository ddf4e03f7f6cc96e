/*
 * Lists every train as its label and the names of its two route ends, with a highlighted
 * selection, a digit search box and a soft menu. Typed digits are parsed as a train number and the
 * selection jumps to the first train with the highest number not above it. Key and pointer input
 * move selectedIndex and topIndex, and after each key the list is rescrolled to keep the selection
 * on screen. Menu items and key shortcuts are forwarded to the midlet as commands.
 */
package timetable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TrainListCanvas extends Canvas {

    private String title;
    private jVlaky2009 midlet;

    public int selectedIndex;     // highlighted train index
    private int topIndex;         // scroll offset (top row visible)
    private int rowHeight;
    private int headerHeight;     // title row
    private int searchBoxHeight; // search input row
    private int visibleRows;
    private PopupMenu softMenu;
    private String digitsTyped;    // digits typed for train number search
    private static int pointerStartY;
    /**
     * Pointer position and scroll offset saved at press time; a drag scrolls relative to them.
     */
    private static int pointerStartTop;

    public TrainListCanvas(jVlaky2009 midlet) {
        title = "Výběr vlaku";
        selectedIndex = 0;
        topIndex = 0;
        setFullScreenMode(true);
        this.midlet = midlet;
        rowHeight = TextRenderer.lineHeight;
        headerHeight = rowHeight;
        searchBoxHeight = rowHeight;
        // Rounds up so a partly shown last row counts: with lineHeight 20 on a 310-pixel screen,
        // (310 - 41) / 20 + 1 = 14 rows.
        visibleRows = (getHeight() - headerHeight - searchBoxHeight - 1) / rowHeight + 1;

        softMenu = new PopupMenu();
        softMenu.width = getWidth() * 9 / 10;
        softMenu.x = getWidth() - softMenu.width - 1;
    }

    /**
     * Must run before keys are handled, as digitsTyped and the menu items are first set here.
     */
    public final void resetLayout() {
        rowHeight = TextRenderer.lineHeight;
        headerHeight = rowHeight;
        searchBoxHeight = rowHeight;
        visibleRows = (getHeight() - headerHeight - searchBoxHeight - 1) / rowHeight + 1;

        digitsTyped = "";
        // The selected train is shown in the top row.
        topIndex = selectedIndex;

        softMenu.items = new String[]{"Zobrazit trasu vlaku", "Najít polohu", "Zpět", "Návrat do menu"};
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The lower half of the route ends names the first station and the upper half the last.
        int trainRecord = TimetableData.getRouteEnds(selectedIndex);

        // draw the highlighted row
        Common.drawGradientRect(0, headerHeight + searchBoxHeight + rowHeight * (selectedIndex - topIndex),
                getWidth(), rowHeight, 2, g);
        g.setColor(0x444444);
        g.drawRect(0, headerHeight + searchBoxHeight + rowHeight * (selectedIndex - topIndex),
                getWidth(), rowHeight);

        // The selected row is drawn here in white on the gradient and skipped in the row loop
        // below.
        TextRenderer.drawText(g,
                TimetableData.trainLabel(selectedIndex) + ' ' +
                StationData.stationName(trainRecord & 0xFFFF) + '-' +
                StationData.stationName(trainRecord >> 16),
                2, headerHeight + searchBoxHeight + rowHeight * (selectedIndex - topIndex),
                0xFFFFFF, false, true, this);

        // draw header (title)
        Common.drawGradientRect(0, 0, getWidth(), headerHeight, 0, g);
        TextRenderer.drawText(g, title, 0, 0, 0xFFFFFF, false, true, this);

        // draw search box
        g.setColor(0x666666);
        g.fillRect(0, headerHeight, getWidth() - 1, searchBoxHeight);
        g.setColor(0x000000);
        g.drawRect(0, headerHeight, getWidth() - 1, searchBoxHeight);
        TextRenderer.drawText(g, digitsTyped, 2, headerHeight + 1, 0xFFFFFF, false, false, this);

        // Stops at the last train even if the screen has room for more rows.
        for (int row = 0; row < visibleRows && row + topIndex < TimetableData.count; row++) {
            int trainInfo = TimetableData.getRouteEnds(row + topIndex);
            if (row != selectedIndex - topIndex) {
                TextRenderer.drawText(g,
                        TimetableData.trainLabel(row + topIndex) + ' ' +
                        StationData.stationName(trainInfo & 0xFFFF) + '-' +
                        StationData.stationName(trainInfo >> 16),
                        2, headerHeight + searchBoxHeight + rowHeight * row, 0, false, false, this);
            }
        }

        softMenu.paint(g);
    }

    // Convert pointer Y to row index, -1 if not in list area
    private int rowAt(int y) {
        int listTop = headerHeight + searchBoxHeight;
        // Returns -1 only above the list; rows below the last train are not filtered out.
        int relY = y - listTop;
        if (relY < 0) {
            return -1;
        }
        return relY / rowHeight;
    }

    protected final void pointerPressed(int x, int y) {
        if (softMenu.handleDrag(x, y)) {
            repaint();
        } else {
            pointerStartY = y;
            // Recorded so that pointerDragged can scroll relative to where the press began.
            pointerStartTop = topIndex;
            int touchedRow = rowAt(y);
            if (touchedRow != -1) {
                selectedIndex = topIndex + touchedRow;
                repaint();
            }
        }
    }

    // Scroll list by dragging
    protected final void pointerDragged(int x, int y) {
        if (softMenu.handleDrag(x, y)) {
            repaint();
            return;
        }
        // Each pixel dragged scrolls four rows: dragging 5 pixels down moves topIndex 20 rows
        // further on.
        topIndex = pointerStartTop + 4 * (y - pointerStartY);
        if (topIndex < 0) {
            topIndex = 0;
        }
        // The upper clamp is applied last, leaving the last train at the bottom of the screen.
        if (topIndex >= TimetableData.count - visibleRows) {
            topIndex = TimetableData.count - visibleRows;
        }
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        if (softMenu.handleRelease(x, y)) {
            // A row chosen with the pointer runs as the same row chosen with the keys.
            runMenuItem(softMenu.consumeResult());
            repaint();
        } else {
            // pointerPressed has already selected the touched row, so a tap released on the same
            // row opens it; a drag that moved topIndex or ended on another row does not.
            int row = rowAt(y);
            if (row != -1) {
                if (topIndex + row == selectedIndex) {
                    midlet.commandAction(midlet.cmdVyberOk, this);
                }
            }
        }
    }

    /**
     * Item indices match the array set in resetLayout; an index of -1 matches no branch and does
     * nothing.
     */
    private void runMenuItem(int result) {
        if (result == 0) {
            midlet.commandAction(midlet.cmdPrejit, this);
        }
        if (result == 1) {
            midlet.commandAction(midlet.cmdVyberOk, this);
        }
        if (result == 2) {
            midlet.commandAction(midlet.cmdVyberZpet, this);
        }
        if (result == 3) {
            midlet.commandAction(midlet.cmdMenuExit, this);
        }
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        if (softMenu.handleKey(keyCode, this)) {
            int result = softMenu.consumeResult();
            if (result != -1) {
                runMenuItem(result);
            } else {
                repaint();
            }
        } else {
            boolean dirty = false;
            boolean digitMode = false;
            int gameAction = getGameAction(keyCode);

            // In MIDP the digit key codes are the ASCII codes of '0' to '9', so the key code is
            // appended as a character.
            if (keyCode >= '0' && keyCode <= '9') {
                // Nine digits always fit the int that the number search parses.
                if (digitsTyped.length() < 9) {
                    digitsTyped += (char) keyCode;
                }
                digitMode = true;
            } else if (keyCode == 8 || keyCode == -8 || gameAction == LEFT) {
                if (digitsTyped.length() > 0) {
                    digitsTyped = digitsTyped.substring(0, digitsTyped.length() - 1);
                }
                digitMode = true;
            } else if (gameAction == RIGHT || gameAction == FIRE || keyCode == -5 || keyCode == -6) {
                // The menu opens only after resetLayout has given it items.
                if (softMenu.items != null) {
                    softMenu.show(this);
                    dirty = true;
                }
            } else if (gameAction == UP) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                if (selectedIndex < topIndex) {
                    topIndex--;
                }
                dirty = true;
            } else if (gameAction == DOWN) {
                selectedIndex++;
                if (selectedIndex == TimetableData.count) {
                    selectedIndex = TimetableData.count - 1;
                }
                // Scrolls once the selection reaches the last, possibly partly visible, row.
                if (selectedIndex >= topIndex + visibleRows - 1) {
                    topIndex++;
                }
                dirty = true;
            } else {
                if (keyCode == -7) {
                    // The right soft key leaves for the main menu without opening the list menu.
                    midlet.commandAction(midlet.cmdMenuExit, this);
                }
            }

            if (digitMode) {
                dirty = true;
                // Clearing every digit returns the selection to the top.
                if (digitsTyped.length() == 0) {
                    selectedIndex = 0;
                } else {
                    int number = Integer.parseInt(digitsTyped);
                    int low = TimetableData.count - 1;
                    // Steps back 100 trains at a time until a train number is not above the typed
                    // one, or index 0 is reached.
                    int high = TimetableData.getTrainNumber(low);

                    // Jump back by 100s to find approximate starting point
                    while (high > number && low > 0) {
                        low -= 100;
                        if (low < 0) {
                            low = 0;
                        }
                        high = TimetableData.getTrainNumber(low);
                    }
                    // Scan forward past trains numbered up to the typed number
                    high = TimetableData.getTrainNumber(low);
                    // Stops at the first train whose number is above the typed one, or past the
                    // end.
                    while (low < TimetableData.count && high <= number) {
                        low++;
                        if (low < TimetableData.count) high = TimetableData.getTrainNumber(low);
                    }

                    // Skip backward past equal train numbers (for finding first occurrence)
                    do {
                        // Runs at least once, leaving the last train with number at most the typed
                        // one.
                        low--;
                    } while (low > 0 && TimetableData.getTrainNumber(low) == TimetableData.getTrainNumber(low - 1));

                    // With trains 40 to 42 numbered 25 and 43 numbered 27, typing 25 stops the
                    // scan at 43 and steps back to 40; a number below every train leaves low at
                    // -1, clamped to 0.
                    selectedIndex = jVlaky2009.max(low, 0);
                }
            }

            // Both jumps put the selection at the top row when it has left the fully visible part
            // of the list.
            if (selectedIndex < topIndex) {
                topIndex = selectedIndex;
            }
            if (selectedIndex >= topIndex + visibleRows - 1) {
                topIndex = selectedIndex;
            }
            if (dirty) {
                repaint();
            }
        }
    }
}
