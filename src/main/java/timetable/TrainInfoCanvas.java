/*
 * Shows the current position of one train. parse fills the display fields from a server reply,
 * which is either a semicolon list starting with 0, a status code 1 or 2, or an HTML page starting
 * with <. parse must run before the first paint, because paint reads the fields it sets. paint
 * draws a title bar, then either the status line or the train details with an OK button, and
 * finally ClockOverlay on top. Holding the 0 key shows the clock, and the other listed keys return
 * control to the owner through cmdMenuOk.
 */
package timetable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TrainInfoCanvas
extends Canvas {

    private jVlaky2009 owner;
    private String status;
    private String trainName;
    private String direction;
    private String position;
    private String scheduledArrival;
    private String actualArrival;
    private String scheduledDeparture;
    private String actualDeparture;
    private String delay;
    /**
     * Set from TextRenderer.lineHeight at the start of each paint.
     */
    private int headerHeight = 0;

    public TrainInfoCanvas(jVlaky2009 owner) {
        setFullScreenMode(true);
        this.owner = owner;
    }

    public final void parse(String data) {
        // All fields are reset first so nothing from an earlier reply remains; a reply that
        // matches none of the formats leaves them all empty.
        delay             = "";
        actualDeparture   = "";
        scheduledDeparture= "";
        actualArrival     = "";
        scheduledArrival  = "";
        position          = "";
        direction         = "";
        trainName         = "";
        status            = "";

        if (data.startsWith("0")) {
            // The leading token before the first ';' is skipped, then the fields are read in a
            // fixed order, and a missing separator stops parsing with the remaining fields left
            // empty. "0;R 1;A;B;10:00;10:05;10:10;10:15;5" gives name "R 1", direction A, position
            // B, the four times in order, and delay "5" from the remainder.
            int sep = data.indexOf(';');
            if (sep == -1) return;
            data = data.substring(sep + 1);
            sep = data.indexOf(';');
            if (sep == -1) return;
            trainName = data.substring(0, sep);
            data = data.substring(sep + 1);
            sep = data.indexOf(';');
            if (sep == -1) return;
            direction = data.substring(0, sep);
            data = data.substring(sep + 1);
            sep = data.indexOf(';');
            if (sep == -1) return;
            position = data.substring(0, sep);
            data = data.substring(sep + 1);
            sep = data.indexOf(';');
            if (sep == -1) return;
            scheduledArrival = data.substring(0, sep);
            data = data.substring(sep + 1);
            sep = data.indexOf(';');
            if (sep == -1) return;
            actualArrival = data.substring(0, sep);
            data = data.substring(sep + 1);
            sep = data.indexOf(';');
            if (sep == -1) return;
            scheduledDeparture = data.substring(0, sep);
            data = data.substring(sep + 1);
            sep = data.indexOf(';');
            if (sep == -1) return;
            actualDeparture = data.substring(0, sep);
            delay = data.substring(sep + 1);
        } else if (data.startsWith("1")) {
            // Codes 1 and 2 set only status, so paint shows that line instead of the details.
            status = "Vlak nenalezen";
        } else if (data.startsWith("2")) {
            status = "Chyba serveru";
        } else if (data.startsWith("<")) {
            // If this phrase appears in the page, only the status is set.
            if (data.indexOf("nejsou k dispozici") != -1) {
                status = "Informace nejsou k dispozici";
                return;
            }
            int pos, end;
            // Each label is searched for in order and data is cut just after it, so a later label
            // is found only if it follows the earlier labels that were found; the offset added is
            // the label's length, e.g. 8 for "<b>Vlak:".
            pos = data.indexOf("<b>Vlak:");
            if (pos != -1) {
                end = (data = data.substring(pos + 8)).indexOf("</b>");
                if (end != -1) trainName = data.substring(0, end).trim();
            }
            pos = data.indexOf("Sm&#283;r:</b>");
            if (pos != -1) {
                end = (data = data.substring(pos + 14)).indexOf("<br /");
                if (end != -1) direction = data.substring(0, end).trim();
            }
            pos = data.indexOf("Poloha:</b>");
            if (pos != -1) {
                end = (data = data.substring(pos + 11)).indexOf("<br /");
                if (end != -1) position = data.substring(0, end).trim();
            }
            pos = data.indexOf("Prav. p&#345;&#237;j.:</b>");
            if (pos != -1) {
                end = (data = data.substring(pos + 26)).indexOf("<br /");
                if (end != -1) scheduledArrival = data.substring(0, end).trim();
            }
            pos = data.indexOf("Skut. p&#345;&#237;j.:</b>");
            if (pos != -1) {
                end = (data = data.substring(pos + 26)).indexOf("<br /");
                if (end != -1) actualArrival = data.substring(0, end).trim();
                // Only the text after the last space (char 32) is kept, so "x 10:05" becomes
                // "10:05".
                int spacePos = actualArrival.lastIndexOf(32);
                if (spacePos != -1) actualArrival = actualArrival.substring(spacePos + 1);
            }
            pos = data.indexOf("Prav. odj.:</b>");
            if (pos != -1) {
                end = (data = data.substring(pos + 15)).indexOf("<br /");
                if (end != -1) scheduledDeparture = data.substring(0, end).trim();
            }
            pos = data.indexOf("Skut. odj.:</b>");
            if (pos != -1) {
                end = (data = data.substring(pos + 15)).indexOf("<br /");
                if (end != -1) actualDeparture = data.substring(0, end).trim();
                int spacePos = actualDeparture.lastIndexOf(32);
                if (spacePos != -1) actualDeparture = actualDeparture.substring(spacePos + 1);
            }
            // The delay is read up to the uppercase marker that follows it; when its label is
            // missing, the delay is shown as "---".
            pos = data.indexOf("Zpo&#382;d&#283;n&#237;:</b>");
            if (pos != -1) {
                end = (data = data.substring(pos + 28)).indexOf("ZPO&#381;D&#282;N&#205;");
                if (end != -1) delay = data.substring(0, end).trim();
            } else {
                delay = "---";
            }
        }
    }

    protected final void paint(Graphics g) {
        headerHeight = TextRenderer.lineHeight;
        g.setColor(0x444444);
        g.fillRect(0, 0, getWidth(), getHeight());

        int y = 0;
        Common.drawGradientRect(0, y, getWidth(), headerHeight, 0, g);
        TextRenderer.drawText(g, "Poloha vlaku", 0, y, 0xFFFFFF, false, true, this);

        // A non-empty status replaces both the detail lines and the OK button.
        if (status.length() > 0) {
            y += headerHeight;
            TextRenderer.drawText(g, status, 2, y, 0xFFFFFF, true, true, this);
        } else {
            y += headerHeight;
            TextRenderer.drawText(g, "Vlak: " + trainName,  2, y, 0xFFFFFF, true,  true, this);
            y += TextRenderer.lineHeight;
            TextRenderer.drawText(g, "Sm" + "\u011B" + "r: " + direction, 2, y, 0xFFFFFF, false, true, this);
            y += TextRenderer.lineHeight;
            TextRenderer.drawText(g, "Poloha: " + position,  2, y, 0xFFFFFF, true,  true, this);
            y += TextRenderer.lineHeight;
            // The arrival times are shown when a scheduled arrival was parsed; otherwise the
            // departure times are shown.
            if (scheduledArrival.length() > 0) {
                TextRenderer.drawText(g, "Pravideln\u00FD p\u0159\u00EDjezd: " + scheduledArrival, 2, y, 0xFFFFFF, false, true, this);
                y += TextRenderer.lineHeight;
                TextRenderer.drawText(g, "Skute\u010Dn\u00FD p\u0159\u00EDjezd: " + actualArrival, 2, y, 0xFFFFFF, false, true, this);
            } else {
                TextRenderer.drawText(g, "Pravideln\u00FD odjezd: " + scheduledDeparture, 2, y, 0xFFFFFF, false, true, this);
                y += TextRenderer.lineHeight;
                TextRenderer.drawText(g, "Skute\u010Dn\u00FD odjezd: " + actualDeparture, 2, y, 0xFFFFFF, false, true, this);
            }
            y += TextRenderer.lineHeight;
            TextRenderer.drawText(g, "Zpo\u017Ed\u011Bn\u00ED: " + delay, 2, y, 0xFFFFFF, true,  true, this);
            y += TextRenderer.lineHeight;

            g.setColor(0x606060);
            // The button is three times as wide as "OK" and centred 10 px below the last line; its
            // gradient sits 1 px inside the outline.
            int okWidth = TextRenderer.textWidth("OK", false) * 3;
            g.drawRect((getWidth() - okWidth) / 2, y + 10, okWidth, TextRenderer.lineHeight + 2);
            Common.drawGradientRect((getWidth() - okWidth) / 2 + 1, y + 11, okWidth - 1, TextRenderer.lineHeight, 2, g);
            TextRenderer.drawTextCentered(g, "OK", getWidth() / 2, y + 11, 0xFFFFFF, true, true, this);
        }

        // The clock is drawn last so that, when visible, it covers the panel.
        ClockOverlay.paintClock(g);
    }

    protected final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Pressing 0 starts the clock and keyReleased stops it, so the clock shows only while the
        // key is held.
        if (keyCode == Canvas.KEY_NUM0) {
            ClockOverlay.start(this);
            return;
        }
        // Both branches send cmdMenuOk; any key not listed is ignored.
        if ((keyCode == -5 || keyCode == -6) && gameAction == 0) {
            owner.commandAction(owner.cmdMenuOk, this);
        } else if (keyCode == -7 || keyCode == -8 || keyCode == 8 || gameAction == Canvas.GAME_A || gameAction == Canvas.FIRE || gameAction == Canvas.LEFT) {
            owner.commandAction(owner.cmdMenuOk, this);
        }
    }

    /**
     * Works with keyPressed: releasing 0 hides the clock.
     */
    protected final void keyReleased(int keyCode) {
        if (keyCode == Canvas.KEY_NUM0) ClockOverlay.stop();
    }
}
