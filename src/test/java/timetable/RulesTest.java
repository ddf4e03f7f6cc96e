/*
 * Checks the single rules that the jobs rely on. It calls the running-day and note-text code of
 * StopTimes directly on notes built here. It checks fares and a position canvas's parsing through
 * the MIDlet's classes, and checks the station picker's matching by typed keys.
 */
package timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static timetable.Phone.*;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import rallaro.StopTimes;

/** The rules the jobs rest on: running days, fares, the position replies, the station search. */
public class RulesTest {

    // Date codes: month code (January 2, ... December 13) * 32 + day; the weekdays are the
    // timetable year's, 11 March a Wednesday.
    static final int WED_11_3 = 4 * 32 + 11, FRI_13_3 = 4 * 32 + 13, SAT_14_3 = 4 * 32 + 14,
            SUN_15_3 = 4 * 32 + 15, THU_30_4 = 5 * 32 + 30, FRI_1_5 = 6 * 32 + 1, MON_15_6 = 7 * 32 + 15;

    /**
     * Packs a weekday note: bit 0 means runs and bit 1 is clear. The first and last day start at
     * bits 2 and 6, and the date range at bits 11 and 20. weekdays(true, 1, 5, 0, 447) is 1 | 4 |
     * 320 | 447 << 20 = 468713797. 447 = 13 * 32 + 31 ends December, so 0 to 447 covers the year.
     */
    static int weekdays(boolean runs, int first, int last, int from, int to) {
        return (runs ? 1 : 0) | first << 2 | last << 6 | from << 11 | to << 20;
    }

    /**
     * A single-date note sets bit 1 and puts the date code from bit 2, so date(false, WED_11_3) is
     * 2 | 139 << 2 = 558.
     */
    static int date(boolean runs, int date) {
        return (runs ? 1 : 0) | 2 | date << 2;
    }

    /**
     * Passes 600 for both of the last two arguments; the after-midnight cases below pass other
     * values.
     */
    static boolean runs(int first, int count, int day) {
        return StopTimes.runsInRange(first, count, day, 600, 600);
    }

    @Test
    public void runningDayNotes() {
        StopTimes.notes = new int[] {
            weekdays(true, 1, 5, 0, 447),                 // 0: jede <1>-<5>
            date(false, WED_11_3),                        // 1: nejede 11.3.
            weekdays(true, 8, 8, 0, 447),                 // 2: jede <X>
            weekdays(true, 9, 9, 0, 447),                 // 3: jede <+>
            weekdays(false, 6, 7, 0, 447),                // 4: nejede <6>-<7>
            weekdays(true, 0, 0, 7 * 32 + 1, 7 * 32 + 30), // 5: jede od 1.6. do 30.6.
            date(true, SAT_14_3),                         // 6: jede 14.3.
            weekdays(true, 6, 6, 0, 447),                 // 7: jede <6>
        };
        // With no notes the train runs on every day.
        assertTrue(runs(0, 0, SAT_14_3));
        assertTrue(runs(0, 1, WED_11_3));
        assertFalse(runs(0, 1, SAT_14_3));
        // a date beats the weekday rules
        assertFalse(runs(0, 2, WED_11_3));
        assertTrue(runs(0, 2, FRI_13_3));
        // Note 6 alone: the train runs on its date, Saturday 14 March, and not the day after.
        assertTrue(runs(6, 1, SAT_14_3));
        assertFalse(runs(6, 1, SUN_15_3));
        // workdays and Sundays with holidays: 1 May is a holiday
        assertTrue(runs(2, 1, THU_30_4));
        assertFalse(runs(2, 1, FRI_1_5));
        assertTrue(runs(3, 1, FRI_1_5));
        assertTrue(runs(3, 1, SUN_15_3));
        assertFalse(runs(3, 1, SAT_14_3));
        // a non-running note first: runs on the other days
        assertTrue(runs(4, 1, WED_11_3));
        assertFalse(runs(4, 1, SAT_14_3));
        // a date range
        assertTrue(runs(5, 1, MON_15_6));
        assertFalse(runs(5, 1, WED_11_3));
        // a departure after midnight counts for the next day
        assertTrue(StopTimes.runsInRange(7, 1, FRI_13_3, 1430, 1450));
        assertFalse(StopTimes.runsInRange(7, 1, FRI_13_3, 1400, 1420));
        // dates outside the table never run
        assertFalse(runs(0, 1, 14 * 32 + 1));

        // describeFlags turns a note back into text, writing a date's month as a word: 11.března.
        assertEquals("jede <1>-<5>", StopTimes.describeFlags(StopTimes.notes[0]));
        assertEquals("nejede 11.března", StopTimes.describeFlags(StopTimes.notes[1]));
        assertEquals("jede <X>", StopTimes.describeFlags(StopTimes.notes[2]));
        assertEquals("jede od 1.června do 30.června", StopTimes.describeFlags(StopTimes.notes[5]));
    }

    @Test
    public void faresAround120Km() throws Exception {
        Phone phone = JobsTest.search(3, 11, 10, 0, "benesov", "ceskeb");
        assertTrue(phone.texts().contains("1h 47min, 120 km"));
        assertTrue(phone.texts().contains("cena (ČD): 154,- žák.: 102,-"));
        // Static methods called through the MIDlet's class loader. 119 km costs 152 and 121 km
        // costs 156, around the 154 shown for 120 km.
        assertEquals(152, phone.call("timetable.RouteSearch", "fareFor", 119));
        assertEquals(156, phone.call("timetable.RouteSearch", "fareFor", 121));
        assertEquals(0, phone.call("timetable.RouteSearch", "fareFor", 0));
        assertEquals(85, phone.call("timetable.RouteSearch", "studentFare", 121));
    }

    /**
     * Feeds a reply straight to the MIDlet's position canvas, with no network, and returns what
     * the canvas then draws.
     */
    static List<String> position(Phone phone, String reply) throws Exception {
        Object canvas = phone.field(phone.midlet, "frmPolohaVlaku");
        canvas.getClass().getMethod("parse", String.class).invoke(canvas, reply);
        return Phone.texts((Canvas) canvas);
    }

    @Test
    public void positionReplies() throws Exception {
        Phone phone = firstStart();
        // After status 0 come the train, direction and position, then the regular and actual
        // arrival, the regular and actual departure, and the delay.
        List<String> texts = position(phone, "0;R 981 Vysočina;Brno hl.n.;Havlíčkův Brod;10:34;10:46;10:36;10:48;12");
        assertTrue(texts.contains("Vlak: R 981 Vysočina"));
        assertTrue(texts.contains("Pravidelný příjezd: 10:34"));
        assertTrue(texts.contains("Zpoždění: 12"));
        // a departure only, from a train at its first station
        texts = position(phone, "0;R 980 Vysočina;Praha hl.n.;Brno hl.n.;;;6:32;6:35;3");
        assertTrue(texts.contains("Skutečný odjezd: 6:35"));
        // a reply that ends early leaves the rest empty
        texts = position(phone, "0;R 980 Vysočina;Praha");
        assertTrue(texts.contains("Vlak: R 980 Vysočina"));
        assertTrue(texts.contains("Poloha: "));
        // Status 1 or 2 alone gives the not-found text or the server-error text.
        assertTrue(position(phone, "1").contains("Vlak nenalezen"));
        assertTrue(position(phone, "2").contains("Chyba serveru"));

        // In the HTML reply numeric entities come out as letters and the date before the arrival
        // time is dropped. With no delay field the delay shows as ---.
        texts = position(phone, "<html><b>Vlak: Os 9301</b><br /><b>Sm&#283;r:</b> Kolín<br /><b>Poloha:</b> Úvaly<br />"
                + "<b>Prav. p&#345;&#237;j.:</b> 6:50<br /><b>Skut. p&#345;&#237;j.:</b> 11.3.2009 6:58<br /></html>");
        assertTrue(texts.contains("Vlak: Os 9301"));
        assertTrue(texts.contains("Směr: Kolín"));
        assertTrue(texts.contains("Poloha: Úvaly"));
        assertTrue(texts.contains("Skutečný příjezd: 6:58"));
        assertTrue(texts.contains("Zpoždění: ---"));
        assertTrue(position(phone, "<html>Informace nejsou k dispozici</html>").contains("Informace nejsou k dispozici"));
    }

    /**
     * Ten CLEARs empty the search field for up to ten typed keys; the method returns the first
     * text drawn.
     */
    static String typed(Phone phone, String text) throws Exception {
        for (int i = 0; i < 10; i++) phone.press(CLEAR);
        phone.type(text);
        return phone.texts().get(0);
    }

    @Test
    public void stationSearchByLettersAndMultiTap() throws Exception {
        Phone phone = firstStart().press(RIGHT, FIRE);
        // Capitals match like small letters.
        assertEquals("Kolín", typed(phone, "KOL"));
        // Plain letters match accented names; one more letter moves the match from Česká to České.
        assertEquals("Česká Třebová", typed(phone, "cesk"));
        assertEquals("České Budějovice", typed(phone, "ceske"));
        // 0 matches both the hyphen and the space before hl.n.
        assertEquals("Ostrava-Svinov", typed(phone, "ostrava0s"));
        assertEquals("Ostrava hl.n.", typed(phone, "ostrava0h"));
        assertEquals("Žďár nad Sázavou", typed(phone, "zd"));
        // multi-tap: 5 5 = k, 6 6 6 = o, 5 5 5 = l
        assertEquals("Kolín", typed(phone, "55666555"));
        // "koo": no name starts so, the next name after it is selected
        assertEquals("Křižanov", phone.press(CLEAR).type("666").texts().get(0));
    }
}
