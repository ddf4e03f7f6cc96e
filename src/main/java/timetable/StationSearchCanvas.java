/*
 * Lets the user pick a station from the StationData list. Stations can be chosen by typing letters
 * or multitap digits, by moving with arrow keys, by tapping or dragging, or from a popup of five
 * recent stations. open must be called first to set the title, the starting selection and the
 * recent list. Each key press edits typedText, turns it into a station index through
 * StationData.loadCell and a prefix scan, and then moves topIndex so the selection stays on
 * screen. Confirming or going back is passed to owner.commandAction with cmdVyberOk or
 * cmdVyberZpet, and copySelection hands the updated recent list to the caller.
 */
package timetable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class StationSearchCanvas
extends Canvas {

    private String title;
    private jVlaky2009 owner;
    public int selectedIndex;
    private int topIndex;
    private int lineHeight;
    private int headerHeight;
    private int footerHeight;
    private int visibleRows;
    public int mode;
    private PopupMenu selector;
    private String typedText;
    /**
     * Multitap state: lastDigit is the digit pressed last and digitRepeat counts its extra
     * presses; -1 means no letter is being cycled.
     */
    private int lastDigit;
    private int digitRepeat;
    /**
     * lastKeyTime is when the last digit was accepted, used for the 1000 ms multitap window;
     * lastRepeatTime throttles keyRepeated.
     */
    private long lastKeyTime;
    private long lastRepeatTime;

    /**
     * Indexed by digit, these are the characters each key cycles through; after the letters comes
     * the digit itself, and keys 0 and 1 give a space first.
     */
    private static final String[] t9Letters = {
        " 0", " 1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };

    public StationSearchCanvas(jVlaky2009 owner) {
        selectedIndex = 0;
        topIndex      = 0;
        mode    = 0;
        setFullScreenMode(true);
        this.owner = owner;
        lineHeight    = TextRenderer.lineHeight;
        headerHeight  = lineHeight;
        footerHeight  = lineHeight;
        // A partly visible last row is counted: on a 320-px screen with lineHeight 20,
        // (320-40-1)/20+1 = 14 rows, and 310 px also gives 14, with the last row cut off.
        visibleRows   = (getHeight() - headerHeight - footerHeight - 1) / lineHeight + 1;
        title         = "-";
        typedText     = "";
        digitRepeat   = -1;
        lastDigit     = -1;
        lastKeyTime   = System.currentTimeMillis();
        lastRepeatTime= System.currentTimeMillis();
        selector      = new PopupMenu();
        // The popup takes 90% of the width and is right-aligned with a 1-pixel margin.
        selector.width = getWidth() * 9 / 10;
        selector.x     = getWidth() - selector.width - 1;
    }

    /**
     * recentIndices needs at least five entries; the popup keeps this same array as its values,
     * and its labels are the station names at those indices.
     */
    private void fillSelector(int[] recentIndices) {
        selector.items  = new String[5];
        selector.values = recentIndices;
        for (int i = 0; i < 5; i++) {
            selector.items[i]  = StationData.stationName(recentIndices[i]);
        }
    }

    public final void open(String title, int selected, int mode, int[] recentIndices) {
        // Layout is recomputed from the current TextRenderer.lineHeight each time the screen is
        // opened.
        lineHeight   = TextRenderer.lineHeight;
        headerHeight = lineHeight;
        footerHeight = lineHeight;
        visibleRows  = (getHeight() - headerHeight - footerHeight - 1) / lineHeight + 1;
        this.title   = title;
        typedText    = "";
        selectedIndex= selected;
        // The starting selection is placed on the top row.
        topIndex     = selected;
        this.mode    = mode;
        fillSelector(recentIndices);
    }

    protected final void paint(Graphics g) {
        int i, k;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        // k is the y of the selected row; the list starts below both the title bar and the
        // typed-text bar.
        k = headerHeight + footerHeight + lineHeight * (selectedIndex - topIndex);
        Common.drawGradientRect(0, k, getWidth(), lineHeight, 2, g);
        g.setColor(0x444444);
        g.drawRect(0, k, getWidth(), lineHeight);
        TextRenderer.drawText(g, StationData.stationName(selectedIndex), 2, k,
            0xFFFFFF, false, true, this);

        Common.drawGradientRect(0, 0, getWidth(), headerHeight, 0, g);
        TextRenderer.drawText(g, title, 0, 0, 0xFFFFFF, false, true, this);

        g.setColor(0x666666);
        g.fillRect(0, headerHeight, getWidth() - 1, footerHeight);
        g.setColor(0x000000);
        g.drawRect(0, headerHeight, getWidth() - 1, footerHeight);
        TextRenderer.drawText(g, typedText, 2, headerHeight + 1, 0xFFFFFF, false, false, this);

        // This expects topIndex + visibleRows not to pass stationCount, the range pointerDragged
        // clamps to; the selected row is skipped because it was already drawn in white on the
        // highlight bar.
        for (i = 0; i < visibleRows; i++) {
            if (i != selectedIndex - topIndex) {
                TextRenderer.drawText(g, StationData.stationName(i + topIndex), 2,
                    headerHeight + footerHeight + lineHeight * i, 0x000000, false, false, this);
            }
        }
        // The popup is painted last so it lies over the list.
        selector.paint(g);
    }

    /**
     * Maps a y coordinate to a row of the visible list, or -1 above it: with both bars 20 px high,
     * y=75 gives (75-40)/20 = 1. Positions below the list are not checked.
     */
    private int rowAt(int y) {
        int row = y - headerHeight - footerHeight;
        if (row < 0) return -1;
        return row / lineHeight;
    }

    protected final void pointerPressed(int x, int y) {
        // An open popup takes the touch first; otherwise the press becomes the drag anchor and
        // selects the tapped row.
        if (selector.handleDrag(x, y)) { repaint(); return; }
        dragStartY   = y;
        dragStartTop = topIndex;
        int row = rowAt(y);
        if (row != -1) {
            selectedIndex = topIndex + row;
            repaint();
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (selector.handleDrag(x, y)) { repaint(); return; }
        // Each pixel of drag scrolls four stations, so a 10-px drag moves the window by 40 rows;
        // the result is then clamped to 0..stationCount-visibleRows.
        topIndex = dragStartTop + 4 * (y - dragStartY);
        if (topIndex < 0) topIndex = 0;
        if (topIndex >= StationData.stationCount - visibleRows)
            topIndex = StationData.stationCount - visibleRows;
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        if (selector.handleRelease(x, y)) {
            int sel = selector.consumeResult();
            if (sel != -1) {
                // sel is a position in the popup, and values maps it back to a station index; that
                // station is scrolled into view and passed to Common.pushRecent, and then the
                // labels are rebuilt.
                selectedIndex = selector.values[sel];
                if (selectedIndex < topIndex) topIndex = selectedIndex;
                if (selectedIndex >= topIndex + visibleRows - 1) topIndex = selectedIndex;
                if (topIndex > StationData.stationCount - visibleRows)
                    topIndex = StationData.stationCount - visibleRows;
                Common.pushRecent(selectedIndex, selector.values);
                fillSelector(selector.values);
            }
            repaint();
            return;
        }
        int row = rowAt(y);
        // Releasing on the row that the press just selected confirms it, so a tap without dragging
        // both selects and confirms.
        if (row != -1 && topIndex + row == selectedIndex) {
            owner.commandAction(owner.cmdVyberOk, this);
        }
    }

    protected final void keyRepeated(int keyCode) {
        long currentTime = System.currentTimeMillis();
        // The first repeat waits 750 ms after the press; keyPressed stores the current time, and
        // setting lastRepeatTime to 0 afterwards lets every later repeat through.
        if (currentTime > lastRepeatTime + 750) {
            keyPressed(keyCode);
            lastRepeatTime = 0;
        }
    }

    public final void simulateKey(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        // When the popup is open it handles the key first, and a choice made there is confirmed at
        // once, unlike a popup choice made by touch in pointerReleased.
        if (selector.handleKey(keyCode, this)) {
            int sel = selector.consumeResult();
            if (sel != -1) {
                selectedIndex = selector.values[sel];
                if (selectedIndex < topIndex) topIndex = selectedIndex;
                if (selectedIndex >= topIndex + visibleRows - 1) topIndex = selectedIndex;
                if (topIndex > StationData.stationCount - visibleRows)
                    topIndex = StationData.stationCount - visibleRows;
                Common.pushRecent(selectedIndex, selector.values);
                fillSelector(selector.values);
                owner.commandAction(owner.cmdVyberOk, this);
            } else {
                repaint();
            }
            return;
        }

        boolean typed    = false;
        boolean needRepaint = false;
        boolean digitTyped = false;
        // Any key the popup does not take restarts the repeat delay.
        lastRepeatTime   = System.currentTimeMillis();
        int gameAction   = getGameAction(keyCode);

        if (keyCode >= 'a' && keyCode <= 'z') {
            typedText += (char) keyCode;
            typed      = true;
        } else if (keyCode >= 'A' && keyCode <= 'Z') {
            typedText += (char)('a' + keyCode - 'A');
            typed      = true;
        } else if (keyCode >= '0' && keyCode <= '9') {
            long now = System.currentTimeMillis();
            int digit = keyCode - '0';
            // A different digit, or the same digit after more than 1000 ms, starts a new character
            // with that key's first letter; otherwise the last character is replaced by the next
            // one in the cycle. Pressing 2 four times quickly gives a, b, c, then 2, and a fifth
            // press wraps back to a.
            if (digit != lastDigit || now > lastKeyTime + 1000) {
                digitRepeat = 0;
                lastDigit   = digit;
                typedText   = typedText + t9Letters[lastDigit].charAt(0);
                typed       = true;
                digitTyped  = true;
            } else {
                digitRepeat++;
                lastDigit  = digit;
                if (typedText.length() > 0)
                    typedText = typedText.substring(0, typedText.length() - 1);
                typedText += t9Letters[lastDigit].charAt(digitRepeat % t9Letters[lastDigit].length());
                typed      = true;
                digitTyped = true;
            }
        } else if (keyCode == -8 || keyCode == 8 || gameAction == Canvas.LEFT) {
            // Deleting also ends any multitap cycle, so the next digit starts a fresh character.
            lastDigit   = -1;
            digitRepeat = -1;
            if (typedText.length() > 0)
                typedText = typedText.substring(0, typedText.length() - 1);
            typed      = true;
        } else if (gameAction == Canvas.RIGHT) {
            // RIGHT opens the popup only after fillSelector has filled its items.
            if (selector.items != null) {
                selector.show(this);
                needRepaint = true;
            }
        } else if (gameAction == Canvas.UP) {
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = 0;
            if (selectedIndex < topIndex) topIndex--;
            needRepaint = true;
        } else if (gameAction == Canvas.DOWN) {
            selectedIndex++;
            if (selectedIndex == StationData.stationCount) selectedIndex--;
            // The window scrolls one row once the selection reaches the last row, which may be
            // only partly visible.
            if (selectedIndex >= topIndex + visibleRows - 1) topIndex++;
            needRepaint = true;
        } else if (gameAction == Canvas.FIRE || keyCode == -5 || keyCode == -6) {
            owner.commandAction(owner.cmdVyberOk, this);
        } else if (keyCode == -7) {
            owner.commandAction(owner.cmdVyberZpet, this);
        }

        if (typed) {
            needRepaint = true;
            // The first three characters, normalized to 0..25, address StationData.loadCell, and
            // missing positions pass 0, so "br" looks up (1, 17, 0). Spaces, digits and unknown
            // characters count as 'a'.
            if (typedText.length() == 0) {
                selectedIndex = 0;
            } else if (typedText.length() == 1) {
                selectedIndex = StationData.loadCell(normalizeChar(typedText.charAt(0)) - 'a', 0, 0);
            } else if (typedText.length() == 2) {
                selectedIndex = StationData.loadCell(normalizeChar(typedText.charAt(0)) - 'a',
                                                     normalizeChar(typedText.charAt(1)) - 'a', 0);
            } else if (typedText.length() == 3) {
                selectedIndex = StationData.loadCell(normalizeChar(typedText.charAt(0)) - 'a',
                                                     normalizeChar(typedText.charAt(1)) - 'a',
                                                     normalizeChar(typedText.charAt(2)) - 'a');
            } else {
                // With more than three characters, the scan starts at the three-letter cell and
                // moves forward while the prefix shared with typedText does not shrink. It keeps
                // the first station with the longest match and stops at the first name that
                // matches fewer characters.
                int bestIndex  = StationData.loadCell(normalizeChar(typedText.charAt(0)) - 'a',
                                                      normalizeChar(typedText.charAt(1)) - 'a',
                                                      normalizeChar(typedText.charAt(2)) - 'a');
                int bestPrefix = commonPrefixLength(typedText, StationData.stationName(bestIndex));
                for (int i = bestIndex + 1; i < StationData.stationCount; i++) {
                    int prefix = commonPrefixLength(typedText, StationData.stationName(i));
                    if (prefix > bestPrefix) {
                        bestPrefix  = prefix;
                        bestIndex   = i;
                    } else if (prefix < bestPrefix) {
                        break;
                    }
                }
                selectedIndex = bestIndex;
            }
        }
        if (digitTyped) {
            // Only digit presses restart the multitap window.
            lastKeyTime = System.currentTimeMillis();
        }
        // Keeps the selection visible; once it reaches the last row it is moved to the top row, so
        // with 14 rows, topIndex 0 and selection 13, topIndex becomes 13.
        if (selectedIndex < topIndex) topIndex = selectedIndex;
        if (selectedIndex >= topIndex + visibleRows - 1) topIndex = selectedIndex;
        if (needRepaint) repaint();
    }

    /**
     * dest needs at least five slots; it receives the recent list and is then passed to
     * Common.pushRecent with the current selection.
     */
    public final void copySelection(int[] dest) {
        for (int i = 0; i < 5; i++) {
            dest[i] = selector.values[i];
        }
        Common.pushRecent(selectedIndex, dest);
    }

    /**
     * ASCII letters are lowercased, and each character in accented maps to the character at the
     * same position in plain (both have 20 characters); a space and any other character become
     * 'a'.
     */
    private static char normalizeChar(char c) {
        if (c >= 'a' && c <= 'z') return c;
        if (c >= 'A' && c <= 'Z') return (char)('a' + c - 'A');
        if (c == ' ') return 'a';
        String accented = "\u00e1\u010d\u010c\u010f\u00e9\u011b\u00ed\u0148\u00f3\u0159\u0158\u0161\u0160\u0165\u00fa\u00da\u016f\u00fd\u017e\u017d";
        String plain    = "accdeeinorrsstuuuyzz";
        int index = accented.indexOf(c);
        return index == -1 ? 'a' : plain.charAt(index);
    }

    /**
     * Counts the leading characters that match after normalizeChar, so "abcd" and "ABce" give 2.
     */
    private static int commonPrefixLength(String a, String b) {
        int length = 0;
        while (length < a.length() && length < b.length()
               && normalizeChar(a.charAt(length)) == normalizeChar(b.charAt(length))) {
            length++;
        }
        return length;
    }

    /**
     * These fields are static, so all instances share one drag anchor; pointerPressed sets it and
     * pointerDragged reads it.
     */
    private static int dragStartY;
    private static int dragStartTop;
}
