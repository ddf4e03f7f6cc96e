package timetable;

import java.util.TimerTask;

/**
 * Timer task that ClockOverlay schedules every second to repaint the clock.
 */
public final class RefreshTask extends TimerTask {

    public void run() {
        // This runs on the timer's own thread.
        ClockOverlay.refresh();
    }
}
