/*
 * Runs the MIDlet through Phone, drives it with key presses and checks the text each canvas draws.
 * setUpSearch, search and settings are shared paths through the menus: search ends on the route
 * result and settings on the settings Form. Some tests read or hold state inside the running
 * MIDlet by reflection. Choosing firstStart or newStart decides whether the record store left by
 * earlier starts is kept.
 */
package timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static timetable.Phone.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * One short test a job, each through the MIDlet as MicroEmulator runs it. The dates are days of
 * the sample timetable year: 11 March is a Wednesday.
 */
public class JobsTest {

    /** On the search set-up screen: the date and start time, origin and destination. */
    static Phone setUpSearch(Phone phone, int month, int day, int hour, int minute, String from, String to)
            throws Exception {
        // This is the search screen's own Calendar, so the loops see each step the presses make.
        // RIGHT on the day row moves a whole day and crosses months and years. The loop reaches
        // the next matching date within a year of presses; the year is not checked.
        Calendar calendar = (Calendar) phone.field(phone.current(), "calendar");
        while (calendar.get(Calendar.MONTH) + 1 != month || calendar.get(Calendar.DAY_OF_MONTH) != day)
            phone.press(RIGHT);
        // Three steps down reach the hour row; the hour wraps, so the loop after it ends within 23
        // presses.
        phone.press(DOWN, DOWN, DOWN);
        while (calendar.get(Calendar.HOUR_OF_DAY) != hour) phone.press(RIGHT);
        // Down to the minute row; minutes wrap at 60, so any minute from 0 to 59 is reached.
        phone.press(DOWN);
        while (calendar.get(Calendar.MINUTE) != minute) phone.press(RIGHT);
        // FIRE on the origin row opens the station picker, the letters search it, and FIRE picks
        // the name.
        phone.press(DOWN, FIRE).type(from).press(FIRE);
        // This FIRE opens the destination picker, so the pick must have moved the selection down.
        // The callers' next FIRE starts the search, or UP then FIRE opens Přes.
        return phone.press(FIRE).type(to).press(FIRE);
    }

    static Phone search(int month, int day, int hour, int minute, String from, String to) throws Exception {
        // FIRE on the main menu's first item opens the search screen; waitFor is needed because
        // the search runs on its own thread.
        Phone phone = firstStart().press(FIRE);
        return setUpSearch(phone, month, day, hour, minute, from, to).press(FIRE).waitFor("RouteForm");
    }

    /**
     * Settings is main menu item 3, reached by RIGHT presses while the menu's selected field is
     * read back.
     */
    static Form settings(Phone phone) throws Exception {
        while ((Integer) phone.field(phone.current(), "selected") != 3) phone.press(RIGHT);
        phone.press(FIRE);
        assertEquals("Form", phone.screen());
        return (Form) phone.current();
    }

    @Test
    public void firstStartShowsMainMenuWithDefaultSettings() throws Exception {
        Phone phone = firstStart();
        assertTrue(phone.texts().contains("Vyhledat spojení"));
        Form form = settings(phone);
        assertEquals("480", ((TextField) form.get(0)).getString());
        assertEquals("90", ((TextField) form.get(1)).getString());
        assertEquals("1", ((TextField) form.get(2)).getString());
        assertEquals("Nejrychlejší cesta", ((ChoiceGroup) form.get(3)).getString(((ChoiceGroup) form.get(3)).getSelectedIndex()));
        boolean[] types = new boolean[8];
        // getSelectedFlags returns the number of ticked boxes, so 8 means all eight are ticked by
        // default.
        assertEquals(8, ((ChoiceGroup) form.get(6)).getSelectedFlags(types));
        assertTrue(((ChoiceGroup) form.get(7)).isSelected(0));
        // FORM_BACK leaves settings with the menu on item 3; three LEFT presses go back to item 0,
        // and FIRE opens the search screen.
        List<String> texts = phone.press(FORM_BACK).press(LEFT, LEFT, LEFT, FIRE).texts();
        // Each row draws its label and then its value, so the value is the text right after the
        // label.
        assertEquals("Brno hl.n.", texts.get(texts.indexOf("Odkud:") + 1));
        assertEquals("Praha hl.n.", texts.get(texts.indexOf("Kam:") + 1));
    }

    @Test
    public void directConnectionAndTheNextOne() throws Exception {
        Phone phone = search(3, 11, 7, 0, "praha0h", "olo");
        List<String> texts = phone.texts();
        // each row: the station, the train leaving it, its arrival and departure
        assertEquals(Arrays.asList("Praha hl.n.", "SC 501 Ostravan", "7:34", "Olomouc hl.n.", "9:51",
                "2h 17min, 263 km", "cena (ČD): 326,- žák.: 179,-"), texts);

        // The third item of the result's left soft-key menu shows the next connection; that train,
        // EC 173, leaves at 9:20.
        phone.press(SOFT_LEFT, DOWN, DOWN, FIRE).waitFor("RouteForm");
        texts = phone.texts();
        assertEquals("EC 173 Hutník", texts.get(1));
        assertEquals("9:20", texts.get(2));
    }

    @Test
    public void connectionWithAChange() throws Exception {
        // The change at Kolín adds its train and two times, arrival 7:38 and departure 7:42,
        // between the two end stations.
        List<String> texts = search(3, 11, 6, 30, "ceskyb", "svetla").texts();
        assertEquals(Arrays.asList("Český Brod", "Os 9301", "7:02", "Kolín", "Os 5101", "7:38", "7:42",
                "Světlá nad Sázavou", "8:55", "1h 53min, 89 km"), texts.subList(0, 10));
    }

    @Test
    public void searchThroughATransferStationAndWithoutIt() throws Exception {
        Phone phone = firstStart().press(FIRE);
        setUpSearch(phone, 3, 11, 8, 0, "praha0h", "brno");
        // UP from the start row selects Přes; its picker then takes Havlíčkův Brod as the transfer
        // station.
        phone.press(UP, FIRE).type("havl").press(FIRE);
        List<String> texts = phone.press(FIRE).waitFor("RouteForm").texts();
        // The first leg ends at the transfer station, drawn fourth after the start station, the
        // train and the time.
        assertEquals("Havlíčkův Brod", texts.get(3));
        assertTrue(texts.contains("3h 41min, 256 km"));

        // SOFT_RIGHT goes back to the search screen. On Přes, LEFT turns the transfer off, DOWN
        // returns to the start row, and FIRE searches again.
        phone.press(SOFT_RIGHT).waitFor("DatePickerForm").press(UP, LEFT, DOWN, FIRE);
        texts = phone.waitFor("RouteForm").texts();
        assertEquals("Brno hl.n.", texts.get(3));
        assertTrue(texts.contains("3h 41min, 256 km"));
    }

    @Test
    public void aTransferSearchStoppedInItsFirstLegShowsNoResult() throws Exception {
        Phone phone = firstStart().press(FIRE);
        setUpSearch(phone, 3, 11, 8, 0, "praha0h", "brno");
        phone.press(UP, FIRE).type("havl").press(FIRE);
        // Loaded through the MIDlet's class loader, so its static fields are the ones the running
        // search uses.
        Class<?> search = phone.midletClass("timetable.RouteSearch");
        // the search waits for the lock when it keeps its first route to Havlíčkův Brod (11)
        synchronized (phone.field(search, "lock")) {
            phone.press(FIRE);
            // Polls up to 2000 times 10 ms until the search is on index 11 and bestArrival is no
            // longer 9999.
            for (int i = 0; i < 2000 && ((Integer) phone.field(search, "destIndex") != 11
                    || (Integer) phone.field(search, "bestArrival") == 9999); i++)
                Thread.sleep(10);
            assertEquals("DatePickerForm", phone.press(SOFT_LEFT).screen());
        }
        // Once the lock is released the blocked search goes on; two seconds later the search
        // screen must still be shown, with no RouteForm.
        Thread.sleep(2000);
        phone.sync();
        assertEquals("DatePickerForm", phone.screen());
    }

    @Test
    public void searchesThatFindNothing() throws Exception {
        assertEquals("Spojení nenalezeno", search(3, 11, 8, 0, "praha0h", "bechyne").texts().get(0));

        // a transfer station that the first leg does not reach
        Phone phone = firstStart().press(FIRE);
        setUpSearch(phone, 3, 11, 8, 0, "praha0h", "tabor");
        phone.press(UP, FIRE).type("bechyne").press(FIRE);
        assertEquals("Spojení nenalezeno", phone.press(FIRE).waitFor("RouteForm").texts().get(0));
    }

    @Test
    public void departuresOfATypedStationAndAtATrainsDestination() throws Exception {
        // RIGHT selects the main menu's second item; FIRE opens the station picker, and FIRE on
        // Pardubice shows its departure board.
        Phone phone = firstStart().press(RIGHT, FIRE).type("pardub").press(FIRE);
        assertEquals("DepartureCanvas2", phone.screen());
        for (int i = 0; i < 14; i++) phone.press(UP);
        List<String> texts = phone.texts();
        assertEquals("Odjezdy z Pardubice hl.n.", texts.get(0));
        assertEquals(Arrays.asList("Praha hl.n.", "Ex 242 Beskyd", "odj: 8:28"), texts.subList(2, 5));
        // Ex 242 arrives in Praha at 9:37: the board there starts at the next departure
        texts = phone.press(RIGHT).texts();
        assertEquals("Odjezdy z Praha hl.n.", texts.get(0));
        assertEquals(Arrays.asList("Bohumín", "R 881 Moravan", "odj: 10:02"), texts.subList(2, 5));

        // paging down on a board shorter than the screen
        texts = firstStart().press(RIGHT, FIRE).type("bechyne").press(FIRE, '8').texts();
        assertEquals("Odjezdy z Bechyně", texts.get(0));
        assertEquals(Arrays.asList("Tábor", "Os 27102"), texts.subList(2, 4));
    }

    @Test
    public void trainListFindsANumberAndStepsThroughRoutes() throws Exception {
        // The third main menu item opens the train list; each typed digit extends the number it
        // looks for.
        Phone phone = firstStart().press(RIGHT, RIGHT, FIRE);
        assertEquals("EC 172 Hutník Bohumín-Praha hl.n.", phone.type("9").texts().get(0));
        assertEquals("EC 172 Hutník Bohumín-Praha hl.n.", phone.type("8").texts().get(0));
        assertEquals("R 981 Vysočina Praha hl.n.-Brno hl.n.", phone.type("1").texts().get(0));
        phone.press(CLEAR, CLEAR, CLEAR);
        assertEquals("Bus 74911 Havlíčkův Brod-Žďár nad Sázavou", phone.type("99999").texts().get(0));
        phone.press(CLEAR, CLEAR, CLEAR, CLEAR, CLEAR);
        for (int i = 0; i < 45; i++) phone.press(DOWN);
        assertEquals("Bus 74911 Havlíčkův Brod-Žďár nad Sázavou", phone.texts().get(0));

        // FIRE on R 981 opens its menu, and FIRE takes the first row, the train's route.
        phone.type("981").press(FIRE, FIRE);
        List<String> route = phone.texts();
        assertEquals("trasa R 981 Vysočina", route.get(0));
        assertEquals("Praha hl.n.", route.get(2));
        assertEquals("8:36", route.get(3));
        assertEquals("Kolín", route.get(4));
        assertEquals("trasa R 982 Svratka", phone.press(RIGHT).texts().get(0));
        assertEquals("trasa R 981 Vysočina", phone.press(LEFT).texts().get(0));
        assertEquals("DepartureCanvas", phone.screen());
        phone.press(SOFT_RIGHT);
        assertEquals("TrainListCanvas", phone.screen());
    }

    @Test
    public void aRowOfTheTrainMenuTappedRunsAsWithTheKeys() throws Exception {
        // Opens the train's menu without choosing a row, so the tap below makes the choice.
        Phone phone = firstStart().press(RIGHT, RIGHT, FIRE).type("981").press(FIRE);
        Object menu = phone.field(phone.current(), "softMenu");
        int x = (Integer) phone.field(menu, "x") + 10;
        // The middle of the first row: PopupMenu.rowAt takes (py - y - 1) / lineHeight, which for
        // a line height of 14 is 7 / 14 = 0.
        int y = (Integer) phone.field(menu, "y") + 1 + (Integer) phone.field(phone.midletClass("timetable.TextRenderer"), "lineHeight") / 2;
        // Press and release land on the same point; the release on a row chooses it and hides the
        // menu.
        phone.display.pointerPressed(x, y);
        phone.display.pointerReleased(x, y);
        phone.sync();
        assertEquals("trasa R 981 Vysočina", phone.texts().get(0));
        assertEquals("TrainListCanvas", phone.press(SOFT_RIGHT).screen());
    }

    @Test
    public void trainRouteAndAStopsDeparturesBothWays() throws Exception {
        Phone phone = firstStart().press(RIGHT, RIGHT, FIRE).type("981").press(FIRE, FIRE);
        phone.press(DOWN, FIRE);
        List<String> texts = phone.texts();
        assertEquals("Odjezdy z Kolín", texts.get(0));
        assertTrue(texts.contains("R 981 Vysočina"));

        phone.press(FIRE);
        assertEquals("trasa R 981 Vysočina", phone.texts().get(0));
        // The third item of the route's left soft-key menu shows a board whose title, after the
        // ten characters of "Odjezdy z ", is Kolín.
        assertEquals("Kolín", phone.press(SOFT_LEFT, DOWN, DOWN, FIRE).texts().get(0).substring(10));
        assertEquals("TrainListCanvas", phone.press(SOFT_RIGHT).screen());
    }

    @Test
    public void trainPositionFromBothServers() throws Exception {
        // Destroyed in finally, so the server process does not outlive a failing test.
        Process server = positionServer();
        try {
            // The second row of the train's menu asks for its position; a Form comes first, and
            // its OK starts the download.
            Phone phone = firstStart().press(RIGHT, RIGHT, FIRE).type("981").press(FIRE, DOWN, FIRE);
            assertEquals("Form", phone.screen());
            List<String> texts = phone.press(FORM_OK).waitFor("TrainInfoCanvas").texts();
            assertTrue(texts.contains("Vlak: R 981 Vysočina"));
            assertTrue(texts.contains("Směr: Brno hl.n."));
            assertTrue(texts.contains("Poloha: Havlíčkův Brod"));
            assertTrue(texts.contains("Skutečný příjezd: 10:46"));
            assertTrue(texts.contains("Zpoždění: 12"));
            phone.press(FIRE).waitFor("TrainListCanvas");

            phone.press(CLEAR, CLEAR, CLEAR).type("172").press(FIRE, DOWN, FIRE).waitFor("TrainInfoCanvas");
            assertTrue(phone.texts().contains("Vlak nenalezen"));
            phone.press(FIRE).press(SOFT_RIGHT);

            // Index 1 of settings item 5 selects the other position server.
            Form form = settings(phone);
            ((ChoiceGroup) form.get(5)).setSelectedIndex(1, true);
            phone.press(FORM_OK).press(LEFT, FIRE).type("980").press(FIRE, DOWN, FIRE).waitFor("TrainInfoCanvas");
            texts = phone.texts();
            assertTrue(texts.contains("Vlak: R 980 Vysočina"));
            assertTrue(texts.contains("Poloha: Brno hl.n."));
            assertTrue(texts.contains("Skutečný odjezd: 6:35"));
            assertTrue(texts.contains("Zpoždění: 3 min"));
            phone.press(FIRE).press(CLEAR, CLEAR, CLEAR).type("172").press(FIRE, DOWN, FIRE).waitFor("TrainInfoCanvas");
            assertTrue(phone.texts().contains("Informace nejsou k dispozici"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void backOnTheDownloadScreenReturnsWhereItStarted() throws Exception {
        // An HTTP proxy on port 1 of the local host, so the download cannot connect.
        System.setProperty("http.proxyPort", "1");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // no server: the download screen stays with its error
        Phone phone = firstStart().press(RIGHT, RIGHT, FIRE).press(FIRE, DOWN, FIRE).press(FORM_OK);
        assertEquals("TrainCanvas", phone.screen());
        assertEquals("TrainListCanvas", phone.press(SOFT_RIGHT).screen());
    }

    @Test
    public void settingsAreKeptAcrossStarts() throws Exception {
        Phone phone = firstStart();
        Form form = settings(phone);
        ((TextField) form.get(0)).setString("300");
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(6)).setSelectedIndex(7, false);
        ((ChoiceGroup) form.get(7)).setSelectedIndex(0, false);
        // OK saves the settings; newStart below keeps the record store, so every change must be
        // read back.
        phone.press(FORM_OK);

        form = settings(newStart());
        assertEquals("300", ((TextField) form.get(0)).getString());
        assertTrue(((ChoiceGroup) form.get(3)).isSelected(1));
        assertFalse(((ChoiceGroup) form.get(6)).isSelected(7));
        // Box 6 is still ticked, so only the cleared box changed.
        assertTrue(((ChoiceGroup) form.get(6)).isSelected(6));
        assertFalse(((ChoiceGroup) form.get(7)).isSelected(0));
    }

    @Test
    public void aPickedStationIsFirstInItsListAfterANewStart() throws Exception {
        firstStart().press(RIGHT, FIRE).type("tabor").press(FIRE);
        // After a restart the picker lists Tábor first, and RIGHT opens the pop-up of recent
        // stations.
        List<String> texts = newStart().press(RIGHT, FIRE, RIGHT).texts();
        assertEquals("Tábor", texts.get(0));
        // the pop-up of recent stations, each name drawn with its shadow
        assertEquals(Arrays.asList("Tábor", "Tábor", "Praha hl.n."), texts.subList(texts.size() - 10, texts.size() - 7));
    }

    @Test
    public void about() throws Exception {
        Phone phone = firstStart().press(DOWN, RIGHT, FIRE);
        Form about = (Form) phone.current();
        assertEquals("O programu", about.getTitle());
        assertEquals("MenuCanvas", phone.press(FORM_OK).screen());
    }

    @Test
    public void clockWhileZeroIsHeld() throws Exception {
        Phone phone = firstStart();
        // Pressed through the display directly so the key stays down across the sync; an H:MM:SS
        // time is drawn only while it is held.
        phone.display.keyPressed('0');
        phone.sync();
        assertTrue(phone.texts().stream().anyMatch(t -> t.matches("\\d+:\\d\\d:\\d\\d")));
        phone.display.keyReleased('0');
        phone.sync();
        assertFalse(phone.texts().stream().anyMatch(t -> t.matches("\\d+:\\d\\d:\\d\\d")));
    }

    @Test
    public void exitSavesTheSettings() throws Exception {
        // The proxy is unreachable again, so the position download fails on the download screen.
        System.setProperty("http.proxyPort", "1");
        System.setProperty("http.proxyHost", "127.0.0.1");
        Phone phone = firstStart().press(RIGHT, RIGHT, FIRE).press(FIRE, DOWN, FIRE);
        // the warning's OK sets the flag kept with the settings; only the exit saves it here
        phone.press(FORM_OK).waitFor("TrainCanvas").press(SOFT_RIGHT).press(SOFT_RIGHT);
        phone.press(SOFT_RIGHT);

        // The same keys now reach the download screen at once, because the saved flag skips the
        // warning Form.
        phone = newStart().press(RIGHT, RIGHT, FIRE).press(FIRE, DOWN, FIRE);
        assertEquals("TrainCanvas", phone.screen());
    }
}
