/*
 * Downloads one train's data over HTTP on a background thread and shows the progress on a
 * full-screen canvas drawn over a centred logo. search stores the train number, clears the cancel
 * flag and starts run on a new thread, unless a shared flag says a warning form must be shown
 * first. run picks one of two addresses by server, calls fetch, then sets the status and, on
 * success, hands the OK command to the midlet. A key press sets the static cancel flag, which
 * fetch and readStream check between blocking steps. The static status and error fields are
 * written by the worker thread and read by paint.
 */
package timetable;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrainCanvas extends Canvas implements Runnable {

    private static jVlaky2009 midlet;
    private static Image logo;
    private static int status = 0;

    public static String trainNumber = "";
    private static String error = "";

    public String response = "";
    private static boolean cancel = false;
    public static int server = 0;

    public TrainCanvas(jVlaky2009 midlet) {

        setFullScreenMode( true );
        
        TrainCanvas.midlet = midlet;

        try {
            logo = Image.createImage("/mobil.png");
        } catch (Exception e) {
        }
    }

    // Decodes the stream as UTF-8 (up to three-byte sequences) until end or cancel.
    private static void readStream(InputStream is, StringBuffer output) {
        try {
            int chunk = is.read();

            // Because cancel is checked before each character, a key press stops the read and the
            // partly read text is still returned.
            while (chunk >= 0 && !cancel) {
                char c = 0;
                // Below 128 is a single ASCII byte. Below 224 is a two-byte lead: for the bytes
                // 0xC3 0xA1, (195 & 31) << 6 = 192 and 0xA1 & 63 = 33, giving 225, which is 'á'.
                if (chunk < 128) {
                    c = (char) chunk;
                } else if (chunk < 224) {
                    c = (char) (((chunk & 31) << 6) | (is.read() & 63));
                } else {
                    // Three-byte lead: for 0xE2 0x82 0xAC, 2 << 12 = 8192, 2 << 6 = 128 and 44 sum
                    // to 8364, which is '€'.
                    c = (char) (((chunk & 15) << 12) | ((is.read() & 63) << 6) | (is.read() & 63));
                }

                output.append(c);

                chunk = is.read();
            }
        } catch (Exception e) {
        }
    }

    private String fetch(String address) {
        HttpConnection c = null;
        InputStream is = null;

        // Resetting to status 0 and painting at once puts the connecting text on screen before
        // Connector.open blocks.
        error = "";
        status = 0;
        repaint();
        serviceRepaints();

        try {
            c = (HttpConnection) Connector.open(address);
            boolean cancelled;
            // cancel is read again after each blocking step. If it is set, no stream is opened and
            // the method falls through to return an empty string.
            synchronized (this) {
                cancelled = cancel;
            }
            if (!cancelled) {
                c.setRequestMethod(HttpConnection.GET);
            }

            synchronized (this) {
                cancelled = cancel;
            }
            if (!cancelled) {
                status = 1;
                repaint();
                serviceRepaints();
                is = c.openInputStream();

                StringBuffer output = new StringBuffer();
                readStream(is, output);
                return output.toString();
            }
        } catch (Exception e) {
            // The message is kept for paint, which shows it once run sees the empty result and
            // sets status 3.
            error = e.getMessage();
            return "";
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e2) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e2) {
            }
        }
        return "";
    }

    protected final void keyPressed(int keyCode) {
        int code = getGameAction(keyCode);
        // The soft keys -5 and -6 count only when they map to no game action. The keys -7, -8 and
        // 8 and the game actions A, FIRE and LEFT always count.
        if (
            ((keyCode == -5 || keyCode == -6) && code == 0) 
                || keyCode == -7 || keyCode == -8 || keyCode == 8 || code==GAME_A || code==FIRE|| code==LEFT
           ) {
            synchronized (this) {
                cancel = true;
            }
            midlet.commandAction(midlet.cmdVyberZpet, this);
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0x444444);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(logo, (getWidth() - logo.getWidth()) / 2, (getHeight() - logo.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        if (status == 0) {
            TextRenderer.drawText(g, "Připojuju se...", 0, 0, 0xffffff, false, true, this);
        }
        if (status == 1) {
            TextRenderer.drawText(g, "Stahuju...", 0, 0, 0xffffff, false, true, this);
        }
        if (status == 2) {
            TextRenderer.drawText(g, "Staženo", 0, 0, 0xffffff, false, true, this);
        }
        if (status == 3) {
            TextRenderer.drawText(g, error, 0, 0, 0xffffff, false, true, this);
        }
    }

    public final void run() {
        response = "";

        if (server == 0) {
            response = fetch("http://trains.example/v2.php.utf-8?t=" + trainNumber);
        } else {
            response = fetch("http://ttwap.chaps.cz/TrainPosition.aspx?OP=&Lang=C&Format=4&cmd=search&Train=" + trainNumber);
        }

        // A cancelled download leaves the status unchanged and sends no command, so it ends
        // silently.
        if (!cancel) {
            if (response.length() == 0) {
                status = 3;
            } else {
                status = 2;
            }
            repaint();
            serviceRepaints();
            if (status == 2) {
                midlet.commandAction(midlet.cmdVyberOk, this);
            }
        }
    }

    public final void search(final String trainNumber) {
        TrainCanvas.status = 0;
        TrainCanvas.trainNumber = trainNumber;
        // While the warning has not been shown, only the warning form is displayed and no download
        // thread is started.
        if ( !Common.warningShown ) {
        midlet.switchDisplayable(midlet.frmUpozorneni);
        } else { 
        midlet.switchDisplayable(this);
        cancel = false;
        (new Thread(this)).start();
        
        }
    }
}
