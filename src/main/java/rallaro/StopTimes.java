/*
 * Decides whether a train runs on a given date from note words loaded by loadNotes, and formats
 * those words as text. Dates are codes with the day in the low five bits and the month number
 * above, the scheme SearchForm builds. runsOnDay finds a record's notes through
 * TimetableData.recordData, and runsInRange first shifts the date by whole days; both end in
 * isRunningOn, which combines date and weekday rules.
 */
package rallaro;

import java.io.IOException;
import java.io.InputStream;

import timetable.*;

public final class StopTimes {

    /* index 0 is December of the previous year, index 12 the following January */
    private static int[] monthLengths =
    { 31, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * Days before each month index, summing monthLengths: index 2 starts at 31 + 31 = 62.
     */
    public static final int[] monthStartDays =
    { 0, 31, 62, 90, 121, 151, 182, 212, 243, 274, 304, 335, 365 };
    private static int noteCount;
    public static int[] notes;

    public static void loadNotes() throws IOException {
        InputStream in;
        // Each note is four little-endian bytes, so the count is the available byte length divided
        // by four.
        StopTimes.noteCount = (in = new String().getClass().getResourceAsStream("/poznamky")).available() >> 2;
        StopTimes.notes = new int[StopTimes.noteCount];
        byte[] b = new byte[4];
        for (int i = 0; i < StopTimes.noteCount; ++i) {
            in.read(b);
            StopTimes.notes[i] = (b[0] & 255) + ((b[1] & 255) << 8) + ((b[2] & 255) << 16) + ((b[3] & 255) << 24);
        }
        in.close();
    }

    private static String formatDayMonth(int d) {
        // Month number 2 selects monthNames[0] and number 1 selects monthNames[11].
        return new StringBuffer().append(Integer.toString(d & 31)).append('.').append(Common.monthNames[(10 + (d >> 5)) % 12]).toString();
    }

    /**
     * Bit 0 chooses "jede" or "nejede"; bit 1 marks a single date in bits 2 to 10, otherwise bits
     * 2 to 5 and 6 to 9 give a first and last day 1 to 7, or 8 and 9 for the special sets, and
     * bits 11 to 19 and 20 to 28 bound the dates.
     */
    public static String describeFlags(int flag) {
        String s;
        if ((flag & 1) == 1) {
            s = "jede";
        } else {
            s = "nejede";
        }
        if ((flag & 2) == 2) {
            s = new StringBuffer().append(s).append(' ').append(StopTimes.formatDayMonth(flag >> 2 & 511)).toString();
        } else {
            int days = flag >> 2 & 15;
            int endday = flag >> 6 & 15;
            if (days >= 1 && days <= 7) {
                s = new StringBuffer().append(s).append(" <").append(Integer.toString(days)).append(">").toString();
                if (endday != days) {
                    s = new StringBuffer().append(s).append("-<").append(Integer.toString(endday)).append(">").toString();
                }
            }
            if (days == 8) {
                s = new StringBuffer().append(s).append(" <X>").toString();
            }
            if (days == 9) {
                s = new StringBuffer().append(s).append(" <+>").toString();
            }
            int b = flag >> 11 & 511;
            int e = flag >> 20 & 511;
            if (b > 0) {
                s = new StringBuffer().append(s).append(" od ").append(StopTimes.formatDayMonth(b)).toString();
            }
            if (e < 428) {
                s = new StringBuffer().append(s).append(" do ").append(StopTimes.formatDayMonth(e)).toString();
            }
        }
        return s;
    }

    public static boolean runsInRange(int i, int len, int day, int b, int e) {
        int d = day;
        // Dividing by 1440 turns the minute values into day numbers; their difference is how many
        // days to move the date, backward when negative.
        if (e / 1440 - b / 1440 < 0) {
            for (int j = 0; j < -(e / 1440 - b / 1440); ++j) {
                int m = (d >> 5) - 1;
                int day_ = d & 31;
                // A code that is not a valid date becomes 0, which isRunningOn rejects unless the
                // record has no notes.
                if (m < 0 || m > 12 || day_ > StopTimes.monthLengths[m]) {
                    d = 0;
                } else if (--day_ < 1) {
                    if (--m < 0) {
                        d = 0;
                    } else {
                        day_ = StopTimes.monthLengths[m];
                        d = (m + 1) * 32 + day_;
                    }
                } else {
                    d = (m + 1) * 32 + day_;
                }
            }
        }
        if (e / 1440 - b / 1440 > 0) {
            for (int j = 0; j < e / 1440 - b / 1440; ++j) {
                int m = (d >> 5) - 1;
                int day_ = d & 31;
                if (m < 0 || m > 12 || day_ > StopTimes.monthLengths[m]) {
                    d = 0;
                } else if (++day_ > StopTimes.monthLengths[m]) {
                    day_ = 1;
                    if (++m > 12) {
                        d = 0;
                    } else {
                        d = (m + 1) * 32 + day_;
                    }
                } else {
                    d = (m + 1) * 32 + day_;
                }
            }
        }
        return StopTimes.isRunningOn(i, len, d);
    }

    public static boolean runsOnDay(int stop, int day) {
        // Bits 3 to 7 of the first record byte give the note count; the next two bytes, low byte
        // first, give where its notes start.
        int len = (TimetableData.recordData[stop * 3] & 248) >> 3;
        int i = TimetableData.recordData[stop * 3 + 1] & 255;
        i += (TimetableData.recordData[stop * 3 + 2] & 255) << 8;
        return StopTimes.isRunningOn(i, len, day);
    }

    private static boolean isRunningOn(int i, int l, int day) {
        if (l == 0) {
            return true;
        }
        boolean f = false;
        boolean fp = false;
        boolean b = false;
        boolean e = false;
        boolean nalet = false;
        int m = (day >> 5) - 1;
        int day_ = day & 31;
        int tdw = 0;
        if (m < 0 || m > 12 || day_ > StopTimes.monthLengths[m]) {
            return false;
        }
        // Weekday 1 to 7 from the day's offset in monthStartDays: month index 1, day 1 gives (1 +
        // 6 + 31) % 7 + 1 = 4.
        int dw = (day_ + 6 + StopTimes.monthStartDays[m]) % 7 + 1;
        for (int k = 0; k < l; ++k) {
            boolean fl = false;
            int flg;
            /* date */
            if (((flg = StopTimes.notes[k + i]) & 2) != 0) {
                // A date rule matches only its exact code; a matching including rule sets b and an
                // excluding one sets e.
                fl = (flg >> 2 & 511) == day;
                if (fl) {
                    if ((flg & 1) == 1) {
                        b = true;
                    } else {
                        e = true;
                    }
                }
            } /* weekday */
            else {
                // An excluding weekday rule in first place makes the train run on days no
                // including rule covers, unless an excluding rule matches.
                if (k == 0) {
                    if ((flg & 1) == 0) {
                        nalet = true;
                    }
                }
                int days = flg >> 2 & 15;
                int endday = flg >> 6 & 15;
                // Within the rule's date bounds the weekday range decides; 0 covers every day, 8
                // is weekdays 1 to 5 outside the listed month and day pairs, 9 is those pairs or
                // weekday 7.
                if ((flg >> 11 & 511) <= day && (flg >> 20 & 511) >= day) {
                    if (dw >= days && dw <= endday) {
                        fl = true;
                    }
                    if (days == 0) {
                        fl = true;
                    }
                    if (days == 8 || days == 9 || days == 0) {
                        boolean svatek = m == 0 && day_ == 24 || m == 0 && day_ == 25 || m == 0 && day_ == 26 || m == 1 && day_ == 1 || m == 4 && day_ == 13 || m == 5 && day_ == 1 || m == 5 && day_ == 8 || m == 7 && day_ == 5 || m == 7 && day_ == 6 || m == 9 && day_ == 28 || m == 10 && day_ == 28 || m == 11 && day_ == 17;
                        if (days == 8) {
                            fl = dw >= 1 && dw <= 5 && !svatek;
                        }
                        if (days == 9) {
                            fl = svatek || dw == 7;
                        }
                    }
                }
            }
            if ((flg & 1) == 1) {
                f = f || fl;
                ++tdw;
            }
            if ((flg & 1) == 0) {
                fp = fp || fl;
            }
        }

        // A matched excluded date wins, then a matched included date, then the weekday rules,
        // where any matching excluding rule overrides and a record with no including rules runs by
        // default.
        if (e) {
            return false;
        }
        if (b) {
            return true;
        }
        f = f && tdw > 0 || tdw == 0 || nalet;
        f = f && !fp;

        return f;
    }
}
