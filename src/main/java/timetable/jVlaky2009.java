/*
 * Runs a timetable app for phones. On first start it loads the timetable data, the stored settings
 * and the recent stations, builds every screen, and then shows the main menu. A single
 * commandAction handler drives all navigation. It checks which screen raised the command, loads
 * data into the next screen and then switches to it. The frmPred* fields remember where a detail,
 * download or position screen should return to. Route searches run on a separate thread and stop
 * through the stopRequested flag, while settings and recent stations persist as fixed
 * little-endian byte records that the save and load methods must share.
 */
package timetable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import rallaro.*;

public class jVlaky2009 extends MIDlet implements CommandListener 
{
    public static jVlaky2009 midlet;
    /**
     * Set by pauseApp and cleared at the end of each startApp call, so only the first startApp
     * call loads data and builds the screens; later calls go to resumeMIDlet.
     */
    private boolean paused = false;
    
    public Form frmNastaveni;
    public Form frmAbout;
    public Form frmStazeniPolohy;
    public Form frmUpozorneni;
    
    /**
     * Items of the settings form. nacti_frm_nastaveni fills them from RouteSearch, Common,
     * TextRenderer and TrainCanvas, and uloz_frm_nastaveni writes them back.
     */
    private TextField maxTravelTimeField;
    private TextField maxTransferTimeField;
    private TextField minTransferTimeField;
    private ChoiceGroup searchModeGroup;
    private ChoiceGroup trainTypesGroup;
    private ChoiceGroup showMapGroup;
    private ChoiceGroup fontSizeGroup;
    private ChoiceGroup serverGroup;
    
    /**
     * The same command objects appear on several screens, so commandAction checks the displayable
     * first; cmdPrejit, cmdMenuOk and cmdMenuExit trigger different actions on different screens.
     */
    public Command cmdVyberZpet;
    public Command cmdMenuOk;
    public Command cmdMenuExit;
    public Command cmdVyberOk;
    public Command cmdPrejit;
    
    public MenuCanvas       frmHlavniMenu;
    public StationSearchCanvas  frmVyberStanice;
    public DatePickerForm      frmVyberDatumu;
    public TrainListCanvas    frmVyberVlaku;
    public SearchForm         frmVyhledavani;
    public RouteForm          frmZobrazeniTrasy;
    public DepartureCanvas2  frmZobrazeniStanice;
    public DepartureCanvas    frmZobrazeniVlaku;
    public TrainInfoCanvas   frmPolohaVlaku;
    
    /**
     * Return targets: each is set just before leaving for a detail or download screen and is read
     * by that screen's Back handler. The download handler replaces a null frmPredStahovanim with
     * the main menu.
     */
    public TrainCanvas frmStahovani;
    public Displayable frmPredStahovanim = null;
    public Displayable frmPredPolohou  = null;
    public Displayable frmPredVlakem   = null;
    public Displayable frmPredStanici  = null;
    
    /**
     * Holds the current route search thread; a new one is made for each search, and the reference
     * is cleared when the search screen is left.
     */
    private Thread searchThread;

    //
    // Main class and application setup
    //
    
    public static int min( int x, int y )
    {
        return x < y ? x : y;
    }
    
    public static int max( int x, int y )
    {
        // Returns the larger value; commandAction uses it to turn a -1 result from indexAtTime
        // into row 0.
        return x < y ? y : x;
    }
    
    /**
     * Shows the main menu; startApp calls it once, after every screen has been built.
     */
    public void startMIDlet()
    {
        switchDisplayable(frmHlavniMenu);
    }
    
    /**
     * Called by startApp after a pause; nothing is reloaded or rebuilt.
     */
    public void resumeMIDlet()
    {
    }
    
    // switches a display to a given displayable
    public void switchDisplayable(Displayable nextDisplayable)
    {
        // The clock overlay is stopped on every screen change, whatever the next screen is.
        ClockOverlay.stop();
        Display display = getDisplay();
        display.setCurrent(nextDisplayable);
    }
    
    // get display
    public Display getDisplay()
    {
        return Display.getDisplay(this);
    }
    
    // exit the application
    public void exitMIDlet()
    {
        // Settings are written before the display is cleared and the MIDlet ends, so the last
        // values survive the exit; recent stations need no save here because each pick saves them.
        saveSettings();
        switchDisplayable(null);
        destroyApp(true);
        // destroyApp does nothing here, so notifyDestroyed is the step that ends the MIDlet.
        notifyDestroyed();
    }
    
    public void startApp()
    {
       // The platform calls startApp again after a pause; the paused flag limits loading and
       // screen construction to the first call.
       if (paused)
            resumeMIDlet();
        else
        {
            // The date code starts as today's; a station board opened from the main menu refreshes
            // it, and a route search replaces it with the search date.
            Common.dateCode = Common.currentDateCode();
            
            try {   
                // A missing icon image is ignored, and Common.notRunningIcon then stays as it
                // was.
                Common.notRunningIcon = Image.createImage("/ne.png");
            } catch (Exception e) { }
            
            // Text resources are loaded before any screen that draws text is built.
            TextRenderer.loadResources();            
            // init runs before the load calls that fill RouteSearch.
            RouteSearch.init();
            // The RouteSearch data loads must come before loadStations and loadSettings, which
            // overwrite parts of RouteSearch with the stored values.
            RouteSearch.loadNotes();
            RouteSearch.loadNodes();
            RouteSearch.loadTrains();
            RouteSearch.loadMap();
            RouteSearch.loadTariff();

            // Fills the four recent-station lists from the "stanice" store, and creates its record
            // on first run.
            loadStations();
            // The stored settings are loaded here, before the settings form exists. The form is
            // filled from RouteSearch only when it is opened, in nacti_frm_nastaveni.
            loadSettings();
            
            // Initialised once here; after that, switchDisplayable stops it on each screen change.
            ClockOverlay.init();
            
            // command buttons
            cmdMenuOk = new Command("Vybrat", Command.OK, 0);
            // All commands have priority 0; what each one does depends on the screen handling it
            // in commandAction.
            cmdMenuExit = new Command("Konec", Command.EXIT, 0);
            cmdVyberOk  = new Command("Ok", Command.OK, 0);
            cmdVyberZpet  = new Command("Zpět", Command.BACK, 0);
            cmdPrejit  = new Command("Přejít", Command.OK, 0);
            
            // Settings form
            maxTravelTimeField = new TextField("Max.doba cesty (minut)", "999", 32, TextField.NUMERIC);
            // The "999" defaults never show, because nacti_frm_nastaveni overwrites all three
            // fields each time the form is opened.
            maxTransferTimeField = new TextField("Max.doba přestupu", "999", 32, TextField.NUMERIC);
            minTransferTimeField = new TextField("Min.doba přestupu", "999", 32, TextField.NUMERIC);
            searchModeGroup = new ChoiceGroup("Způsob hledání", Choice.EXCLUSIVE);
            searchModeGroup.append("Nejrychlejší cesta", null);
            searchModeGroup.append("Nejkratší cesta", null);
            // Index 0 is the fastest route and index 1 is the shortest. fastestRoute maps to
            // index 0.
            searchModeGroup.setSelectedFlags(new boolean[] { true, false });
            // Each entry of each group gets the default font, one setFont call per entry.
            searchModeGroup.setFont(0, Font.getDefaultFont());
            searchModeGroup.setFont(1, Font.getDefaultFont());
            // Entry order matches RouteSearch.allowedTypes: uloz_frm_nastaveni writes entry i to
            // allowedTypes[i], and nacti_frm_nastaveni reads it back from there.
            trainTypesGroup = new ChoiceGroup("Typy vlaků", Choice.MULTIPLE);
            trainTypesGroup.append("Osobní vlak", null);
            trainTypesGroup.append("Spěšný vlak", null);
            trainTypesGroup.append("Rychlík", null);
            trainTypesGroup.append("Expres", null);
            trainTypesGroup.append("InterCity", null);
            trainTypesGroup.append("EuroCity", null);
            trainTypesGroup.append("SuperCity", null);
            trainTypesGroup.append("Bus (náhr.doprava)", null); 
            trainTypesGroup.setItemCommandListener(null);
            // All types start selected; the stored values replace this when the form opens.
            trainTypesGroup.setSelectedFlags(new boolean[] { 
                true, true, true, true, true, true, true, true } );
            trainTypesGroup.setFont(0, Font.getDefaultFont());
            trainTypesGroup.setFont(1, Font.getDefaultFont());
            trainTypesGroup.setFont(2, Font.getDefaultFont());
            trainTypesGroup.setFont(3, Font.getDefaultFont());
            trainTypesGroup.setFont(4, Font.getDefaultFont());
            trainTypesGroup.setFont(5, Font.getDefaultFont());
            trainTypesGroup.setFont(6, Font.getDefaultFont());
            trainTypesGroup.setFont(7, Font.getDefaultFont());
            // A MULTIPLE group with one entry acts as an on/off box for Common.showMap.
            showMapGroup = new ChoiceGroup("Ukázat mapu hledání", Choice.MULTIPLE);
            showMapGroup.append("Zobrazit?", null);
            showMapGroup.setItemCommandListener(null);
            showMapGroup.setSelectedIndex(0, true);
            showMapGroup.setFont(0, Font.getDefaultFont());
            // font
            fontSizeGroup = new ChoiceGroup("Velikost písma", Choice.EXCLUSIVE);
            // The index of the selected entry is stored as TextRenderer.fontMode, so its order is
            // the font size order.
            fontSizeGroup.append("Mini písmo", null);
            fontSizeGroup.append("Malé písmo", null);
            fontSizeGroup.append("Velké písmo", null);
            fontSizeGroup.setItemCommandListener(null);
            // The middle font is preselected. For an EXCLUSIVE group, only the call with true
            // takes effect, and nacti_frm_nastaveni selects TextRenderer.fontMode when the form
            // opens.
            fontSizeGroup.setSelectedIndex(0, false);
            fontSizeGroup.setSelectedIndex(1, true);
            fontSizeGroup.setSelectedIndex(2, false);
            fontSizeGroup.setFont(0, Font.getDefaultFont());
            // server
            serverGroup = new ChoiceGroup("Poloha vlaku", Choice.EXCLUSIVE);
            // The selected index becomes TrainCanvas.server.
            serverGroup.append("Server 1", null);
            serverGroup.append("Server 2", null);
            serverGroup.setItemCommandListener(null);
            // Server 1, at index 0, is the default until the stored value is applied.
            serverGroup.setSelectedIndex(0, true);
            serverGroup.setFont(0, Font.getDefaultFont());
            
            // init forms
            frmStahovani = new TrainCanvas(this);
            frmHlavniMenu = new MenuCanvas(this);
            frmVyberStanice = new StationSearchCanvas(this);
            frmVyberDatumu = new DatePickerForm(this);
            frmVyberDatumu.header = "Vyhledání spojení";
            frmVyberVlaku = new TrainListCanvas(this);
            frmVyhledavani = new SearchForm(this);
            // Only the search screen and the settings, about and warning forms get their commands
            // and listener here, yet commandAction also handles commands from the other screens.
            frmVyhledavani.addCommand(cmdVyberOk);
            frmVyhledavani.addCommand(cmdVyberZpet);
            frmVyhledavani.setCommandListener(this);
            frmZobrazeniTrasy = new RouteForm(this);
            frmZobrazeniStanice = new DepartureCanvas2(this);
            frmZobrazeniVlaku = new DepartureCanvas(this);
            
            // Settings form
            frmNastaveni = new Form("Nastavení", new Item[] { maxTravelTimeField, maxTransferTimeField, minTransferTimeField, searchModeGroup, fontSizeGroup, serverGroup, trainTypesGroup, showMapGroup });
            frmNastaveni.addCommand(cmdVyberOk);
            frmNastaveni.addCommand(cmdVyberZpet);
            frmNastaveni.setCommandListener(this);
            
            // About form
            frmAbout = new Form("O programu");
            frmAbout.append("jVlaky2009 verze 090913\n(c) vlakar 2009\n\nVíce informací a nejnovější verze programu na http://vlakar.example\n\nVšechny jízdní řády, spojení, data a informace jsou bez záruky!");
            frmAbout.addCommand(cmdVyberOk);
            frmAbout.setCommandListener(this);
            
            // network
            frmPolohaVlaku = new TrainInfoCanvas(this);
            // OK on this form sets Common.warningShown, which saveSettings stores at byte 18.
            frmUpozorneni = new Form("Upozornění");
            frmUpozorneni.append("Pro zjištění polohy vlaku aplikace potřebuje odeslat a přijmout data z internetu. Tyto data (většinou do 2 kB) budou účtována podle vašeho datového tarifu.\nInformace o poloze je čerpána z webu wap.idos.cz\n\nPozn.: toto upozornění se zobrazí pouze jednou");
            frmUpozorneni.addCommand(cmdVyberOk);
            frmUpozorneni.addCommand(cmdVyberZpet);
            frmUpozorneni.setCommandListener(this);
            
            // Runs only after every screen exists, since the menu can lead to any of them.
            startMIDlet();
        }
        
        // Cleared on every call, whether this is a first start or a resume.
        paused = false;
    }
    
    public void pauseApp()
    {
        paused = true;
    }
    
    public void destroyApp(boolean unconditional)
    {
    }
    
    /**
     * Each block checks one screen, and the screens are distinct objects, so at most one block
     * runs per call. Commands not listed for a screen are ignored, except on the about and train
     * position screens, where any command goes back.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        /******
         * Settings form
         *****/
        if (displayable == frmNastaveni)
        {
            if (command == cmdVyberOk)
            {
                // The form values go to the live settings first, and saveSettings then stores
                // them; Back skips both steps, so edits are dropped.
                uloz_frm_nastaveni();
                saveSettings();
                switchDisplayable(frmHlavniMenu);
            }
            else if (command == cmdVyberZpet)
            {
                switchDisplayable(frmHlavniMenu);
            }
        }

        
        if (displayable == frmAbout)
        {
            // Any command leaves the about screen.
            switchDisplayable(frmHlavniMenu);
        }
            
        /*****
         * Main menu
         *****/
        if (displayable == frmHlavniMenu)
        {
            if (command == cmdMenuExit)
            {
               exitMIDlet();
            }
            else if (command == cmdMenuOk)
            {
                // Menu index 0 opens the date picker, 1 the station picker in mode 3, 2 the train
                // list, 3 the settings, 4 about, and 5 exits.
                if (frmHlavniMenu.selected == 0)
                {
                    switchDisplayable(frmVyberDatumu);
                }
                else if (frmHlavniMenu.selected == 1)
                {
                    // Mode 3 ties the picker to recentStations, the list used for the station
                    // board, and preselects its first entry.
                    frmVyberStanice.open("Výběr stanice", Common.recentStations[0], 3, Common.recentStations);
                    switchDisplayable(frmVyberStanice);
                }
                else if (frmHlavniMenu.selected == 2)
                {
                    frmVyberVlaku.resetLayout();
                    switchDisplayable(frmVyberVlaku);
                }
                else if (frmHlavniMenu.selected == 3)
                {
                    // The form is refilled from the current settings each time it opens, so values
                    // left after a Back are replaced.
                    nacti_frm_nastaveni();
                    switchDisplayable(frmNastaveni);
                }
                else if (frmHlavniMenu.selected == 4)
                {
                    switchDisplayable(frmAbout);
                }
                else if (frmHlavniMenu.selected == 5)
                {
                    exitMIDlet();
                }
            }
        }
        
        /*****
         * Station selection
         *****/
        if (displayable == frmVyberStanice)
        {
            if (command == cmdVyberOk)
            {
                // The mode picks which recent list gets the choice: 0 origins, 1 destinations, 2
                // transfers, 3 stations.
                if (frmVyberStanice.mode == 0)
                    frmVyberStanice.copySelection(Common.recentOrigins);
                if (frmVyberStanice.mode == 1)
                    frmVyberStanice.copySelection(Common.recentDestinations);
                if (frmVyberStanice.mode == 2)
                    frmVyberStanice.copySelection(Common.recentTransfers);
                if (frmVyberStanice.mode == 3)
                    frmVyberStanice.copySelection(Common.recentStations);
                
                // Recent stations are stored on each confirmed pick, not only at exit.
                saveStations();
                
                // where to go?
                if (frmVyberStanice.mode == 2)
                    Common.viaTransfer = true;
                    
                // frmVyberDatumu.selected moves on to the next step. After the origin it goes to
                // row 6, the destination. After the destination it goes to row 7, a transfer, when
                // viaTransfer is set, and otherwise to row 8, the search. After a transfer it goes
                // to row 8.
                if (frmVyberStanice.mode == 0)
                    frmVyberDatumu.selected = 6;
                    
                if (frmVyberStanice.mode == 1 && Common.viaTransfer)
                    frmVyberDatumu.selected = 7;
                    
                if (frmVyberStanice.mode == 1 && !Common.viaTransfer)
                    frmVyberDatumu.selected = 8;
                    
                if (frmVyberStanice.mode == 2)
                    frmVyberDatumu.selected = 8;
                    
                // continue
                if (frmVyberStanice.mode == 0 ||
                    frmVyberStanice.mode == 1 ||
                    frmVyberStanice.mode == 2)
                    switchDisplayable(frmVyberDatumu);
                
                // Mode 3 goes straight to the station board instead of back to the date picker.
                if (frmVyberStanice.mode == 3)
                {
                    // The board uses today's date, even if an earlier search set the date code to
                    // another day.
                    Common.dateCode = Common.currentDateCode();
                    // Back on the station board returns to this picker.
                    frmPredStanici = frmVyberStanice;
                    frmZobrazeniStanice.loadStation(frmVyberStanice.selectedIndex);
                    // This preselects the first departure at or after the current time. If indexAtTime
                    // returns -1, max clamps the index to 0.
                    frmZobrazeniStanice.selectTrain(max(0, StationData.indexAtTime(frmVyberStanice.selectedIndex, Common.currentMinutes())));
                    switchDisplayable(frmZobrazeniStanice);
                }
            }
            else if (command == cmdVyberZpet)
            {
                // Back returns to where the picker was opened from: the date picker for modes 0 to
                // 2, the main menu for mode 3.
                if (frmVyberStanice.mode == 0 ||
                    frmVyberStanice.mode == 1 ||
                    frmVyberStanice.mode == 2)
                    switchDisplayable(frmVyberDatumu);
                
                if (frmVyberStanice.mode == 3)
                    switchDisplayable(frmHlavniMenu);
            }
        }
        
        if (displayable == frmVyberDatumu)
        {
            if (command == cmdVyberOk)
            {
                // Rows 5, 6 and 7 open the station picker in modes 0, 1 and 2, each with its
                // matching recent list; row 8 runs the search.
                if (frmVyberDatumu.selected == 5)
                {
                    frmVyberStanice.open("Výchozí stanice", Common.recentOrigins[0], 0, Common.recentOrigins);
                    switchDisplayable(frmVyberStanice);
                }
                else if (frmVyberDatumu.selected == 6)
                {
                    frmVyberStanice.open("Cílová stanice", Common.recentDestinations[0], 1, Common.recentDestinations);
                    switchDisplayable(frmVyberStanice);
                }
                else if (frmVyberDatumu.selected == 7)
                {
                    frmVyberStanice.open("Přestupní stanice", Common.recentTransfers[0], 2, Common.recentTransfers);
                    switchDisplayable(frmVyberStanice);
                }
                else if (frmVyberDatumu.selected == 8)
                {
                    // -1 means no previous line for a fresh search; the next-connection action on
                    // the route screen sets it from routeBuffer[1] instead.
                    Common.lastLine = -1;
                    // A fresh search passes -1 as its first argument, while the next-connection
                    // action passes one more than routeBuffer[3].
                    frmVyhledavani.startSearch(-1, false);
                    // Departure boards opened from the result check the search's date, not today.
                    Common.dateCode = RouteSearch.dateCode;
                    
                    // The search runs on its own thread so the UI stays responsive. Both OK and
                    // Back stop it only through the stopRequested flag.
                    searchThread = new Thread(frmVyhledavani);
                    switchDisplayable(frmVyhledavani);
                    searchThread.start();
                }
            }
            else if (command == cmdVyberZpet)
            {
                // The flag is set even when no search is running.
                frmVyhledavani.stopRequested = true;
                switchDisplayable(frmHlavniMenu);
            }
        }
        
        if (displayable == frmVyhledavani)
        {
            if (command == cmdVyberOk)
            {
                // OK stops the search, and reloadList then fills the route screen before it is
                // shown.
                frmVyhledavani.stopRequested = true;
                // Only the reference is dropped; the thread is neither interrupted nor joined.
                searchThread = null;
                
                frmZobrazeniTrasy.reloadList();
                switchDisplayable(frmZobrazeniTrasy);
            }
            else if (command == cmdVyberZpet)
            {
                // CANCEL
                frmVyhledavani.stopRequested = true;
                searchThread = null;
                switchDisplayable(frmVyberDatumu);
            }
        }
        
        
        if (displayable == frmVyberVlaku)
        {
            // On the train list, cmdPrejit opens the train detail, cmdMenuExit returns to the
            // menu, and OK starts a position download.
            if (command == cmdPrejit)
            {
                // Back on the train detail returns to the train list.
                frmPredVlakem = frmVyberVlaku;
                frmZobrazeniVlaku.loadTrip(frmVyberVlaku.selectedIndex);
                switchDisplayable(frmZobrazeniVlaku);
            }
            else if (command == cmdMenuExit)
            {
                switchDisplayable(frmHlavniMenu);
            }
            else if (command == cmdVyberOk)
            {
                frmPredStahovanim = frmVyberVlaku;
                // search receives the train number as text, which getTrainNumber takes from the
                // selected index.
                frmStahovani.search(Integer.toString(TimetableData.getTrainNumber(frmVyberVlaku.selectedIndex)));
            }
        }
        
        /******
         * Download form
         ******/
        if (displayable == frmStahovani)
        {
            // A download started without a set return screen goes back to the main menu.
            if (frmPredStahovanim == null)
                frmPredStahovanim = frmHlavniMenu;
            
            if (command == cmdVyberZpet)
            {
                switchDisplayable(frmPredStahovanim);
            }
            else if (command == cmdVyberOk)
            {
                // parse response. then continue with train position form!
                frmPredPolohou = frmPredStahovanim;
                frmPolohaVlaku.parse(frmStahovani.response);
                switchDisplayable(frmPolohaVlaku);
            }
        }
        
        if (displayable == frmPolohaVlaku)
        {
            // Any command leaves the position screen.
            switchDisplayable(frmPredPolohou);
        }
        
        if (displayable == frmUpozorneni)
        {
            if (command == cmdVyberZpet)
            {
                // Back skips the download and returns to the screen it was started from.
                switchDisplayable(frmPredStahovanim);   
            }
            if (command == cmdVyberOk)
            {
                // The flag is saved at byte 18 by saveSettings, which runs on exit and when
                // settings are confirmed.
                Common.warningShown = true;
                // Retries the download with the train number that TrainCanvas kept from the first
                // attempt.
                frmStahovani.search(TrainCanvas.trainNumber);
            }
        }
        
        /*****
         * Route detail
         *****/
        if (displayable == frmZobrazeniTrasy)
        {
            // On the route screen, OK opens the selected stop's board, Back the date picker,
            // cmdPrejit the train detail, cmdMenuOk the next connection, and cmdMenuExit the
            // position download.
            if (command == cmdVyberOk)
            {
                // stanicni detail
                frmPredStanici = frmZobrazeniTrasy;
                // The board must be loaded before a row in it can be selected.
                frmZobrazeniStanice.loadStation(frmZobrazeniTrasy.selectedStop());
                // This finds the train's own row in the station list. A train that passes without
                // stopping has no row, so the nearest departure after its time there is used
                // instead. The low 16 bits of arrivalAt hold that time.
                int selectedTrain = StationData.stopIndex(frmZobrazeniTrasy.selectedStop(), frmZobrazeniTrasy.selectedRoute());
                // vlak nemusi zastavit, a proto nenajdeme index
                if (selectedTrain == -1)
                    selectedTrain = StationData.indexAtTime(frmZobrazeniTrasy.selectedStop(), StationData.arrivalAt(frmZobrazeniTrasy.selectedRoute(), frmZobrazeniTrasy.selectedStop()) & 0xFFFF);
                // Selects the train's own row, or the nearest later departure when the train does
                // not stop here.
                frmZobrazeniStanice.selectTrain(selectedTrain);
                switchDisplayable(frmZobrazeniStanice);
            }
            else if (command == cmdVyberZpet)
            {
                // CANCEL
                switchDisplayable(frmVyberDatumu);
            }
            else if (command == cmdPrejit)
            {
                // vlakovy detail
                frmPredVlakem = frmZobrazeniTrasy;
                // loadTrip must run before setSelected, which picks a row of the loaded trip.
                // stepsBetween receives the selected stop, the trip and the low 16 bits of
                // getRouteEnds, and its result is the row highlighted.
                frmZobrazeniVlaku.loadTrip(frmZobrazeniTrasy.selectedRoute());
                // highlight stop
                frmZobrazeniVlaku.setSelected(StationData.stepsBetween(frmZobrazeniTrasy.selectedStop(), frmZobrazeniTrasy.selectedRoute(), TimetableData.getRouteEnds(frmZobrazeniTrasy.selectedRoute()) & 0xFFFF));
                switchDisplayable(frmZobrazeniVlaku);
            }
            else if (command == cmdMenuOk)
            {
                // NEXT: search again after the current connection
                Common.lastLine = RouteSearch.routeBuffer[1];
                // The new search starts one above routeBuffer[3], so with 480 there it starts from
                // 481; lastLine keeps routeBuffer[1] from the current connection.
                frmVyhledavani.startSearch(RouteSearch.routeBuffer[3] + 1, false);
                
                // A new Thread is made, because a Thread object cannot be started twice.
                searchThread = new Thread(frmVyhledavani);
                switchDisplayable(frmVyhledavani);
                searchThread.start();
            }
            else if (command == cmdMenuExit)
            {
                // download train position
                int train = frmZobrazeniTrasy.selectedRoute();
                // Back from the download returns to this route screen.
                frmPredStahovanim = frmZobrazeniTrasy;
                frmStahovani.search(Integer.toString(TimetableData.getTrainNumber(train)));
            }
        }
        
        /*****
         * Station detail
         ******/
        if (displayable == frmZobrazeniStanice)
        {
            if (command == cmdPrejit)
            {
                // The selected departure's trip and the board's station give the train to open and
                // the row to highlight in it.
                int trip = frmZobrazeniStanice.currentTrainKey();
                int stop = frmZobrazeniStanice.getStationIndex();
                
                // The train detail returns to where the board came from, not to the board itself.
                frmPredVlakem = frmPredStanici;
                frmZobrazeniVlaku.loadTrip(trip);
                frmZobrazeniVlaku.setSelected(StationData.stepsBetween(stop, trip, TimetableData.getRouteEnds(trip) & 0xFFFF));
                switchDisplayable(frmZobrazeniVlaku);
            }
            else if (command == cmdVyberOk)
            {
                // znova nacist stanici
                int train = frmZobrazeniStanice.currentTrainKey();
                // OK moves the board to the selected train's destination station and keeps that
                // train selected there.
                int stop = frmZobrazeniStanice.destinationStation();
                frmZobrazeniStanice.loadStation(stop);
                // vybrat vlak
                int selectedTrain = StationData.stopIndex(stop, train);
                // nemusi zastavovat
                if (selectedTrain == -1)
                    selectedTrain = StationData.indexAtTime(stop, StationData.arrivalAt(train, stop) & 0xFFFF);
                // vybrat vlak
                frmZobrazeniStanice.selectTrain(selectedTrain);
                // The board stays the current screen and no switch runs, so it is repainted to
                // show the new station.
                frmZobrazeniStanice.repaint();
            }
            else if (command == cmdMenuOk)
            {
                // download train position
                int train = frmZobrazeniStanice.currentTrainKey(); 
                frmPredStahovanim = frmZobrazeniStanice;
                frmStahovani.search(Integer.toString(TimetableData.getTrainNumber(train)));
            }
            else if (command == cmdVyberZpet)
            {
                // zpet na predchozi obrazovku
                switchDisplayable(frmPredStanici);
            }
        }
        
        /******
         * Train details
         ******/
        if (displayable == frmZobrazeniVlaku)
        {
            // On the train detail, cmdPrejit opens the selected stop's board, Back returns,
            // cmdMenuOk and cmdMenuExit step to the next and previous trip, and OK starts a
            // position download.
            if (command == cmdPrejit)
            {
                // info o stanici a vlaku v moment zobrazeni
                int trip = frmZobrazeniVlaku.getTripIndex();
                int stop = frmZobrazeniVlaku.getSelectedStopId();

                // stanicni detail
                frmPredStanici = frmPredVlakem;
                frmZobrazeniStanice.loadStation(stop);
                int selectedTrain = StationData.stopIndex(stop, trip);
                // vlak nemusi zastavit, a proto nenajdeme index
                if (selectedTrain == -1)
                    selectedTrain = StationData.indexAtTime(stop, StationData.arrivalAt(trip, stop) & 0xFFFF);
                frmZobrazeniStanice.selectTrain(selectedTrain);
                switchDisplayable(frmZobrazeniStanice);
            }
            else if (command == cmdVyberZpet)
            {
                // z vlakoveho detailu jen zpet
                switchDisplayable(frmPredVlakem);
            }
            else if (command == cmdMenuOk)
            {
                // dalsi vlak v db
                frmZobrazeniVlaku.loadTrip((frmZobrazeniVlaku.getTripIndex() + 1) % TimetableData.count);
                frmZobrazeniVlaku.repaint();
            }
            else if (command == cmdMenuExit)
            {
                // predeslý vlak v db
                frmZobrazeniVlaku.loadTrip((frmZobrazeniVlaku.getTripIndex() - 1 + TimetableData.count) % TimetableData.count);
                frmZobrazeniVlaku.repaint();
            }
            else if (command == cmdVyberOk)
            {
                // download train position
                int train = frmZobrazeniVlaku.getTripIndex();
                frmPredStahovanim = frmZobrazeniVlaku;
                frmStahovani.search(Integer.toString(TimetableData.getTrainNumber(train)));
            }
        }
    }
    
    //
    // Persistent storage
    //
    
    private static void saveSettings()
    {
        // Settings record layout, 32 bytes, little-endian: 0-1 maxDelay, 2-3 searchWindow,
        // 4 minTransfer (one byte), 5 fastestRoute, 6 onward allowedTypes, 15 showMap, 16
        // fontMode, 17 server, 18 warningShown. loadSettings must read the same offsets.
        byte[] buffer = new byte[32];
        
        // Each 16-bit value is split low byte first: maxDelay 600 (0x258) gives buffer[0] = 0x58
        // and buffer[1] = 0x02.
        buffer[0] = (byte)RouteSearch.maxDelay;
        buffer[1] = (byte)(RouteSearch.maxDelay >> 8);
        
        buffer[2] = (byte)RouteSearch.searchWindow;
        buffer[3] = (byte)(RouteSearch.searchWindow >> 8);
        
        // minTransfer gets a single byte; uloz_frm_nastaveni keeps it at most 255.
        buffer[4] = (byte)RouteSearch.minTransfer;
        buffer[5] = RouteSearch.fastestRoute ? (byte)1 : (byte)0;
        
        // allowedTypes[i] is stored as it is at byte 6+i; since byte 15 comes next, the loop must
        // end before reaching it.
        for (int i=0; i<RouteSearch.allowedTypes.length; i++)
            buffer[6+i] = RouteSearch.allowedTypes[i];
        
        buffer[15] = Common.showMap ? (byte)1 : (byte)0;
        // Each of these values fits one byte; bytes 19 to 31 are unused and stay 0.
        buffer[16] = (byte)TextRenderer.fontMode;
        buffer[17] = (byte)TrainCanvas.server;
        
        buffer[18] = Common.warningShown ? (byte)1 : (byte)0;
        
        try {
            // Opening with true creates the store if it is absent. setRecord needs record 1 to
            // exist, which loadSettings provides on first run. Any failure is dropped, and nothing
            // is saved.
            RecordStore rs = RecordStore.openRecordStore("nastaveni", true);
            rs.setRecord(1, buffer, 0, 32);
            rs.closeRecordStore();   
        } catch (Exception e) { }
    }
    
    private static void saveStations()
    {
        // Holds four lists of five 16-bit station indexes at offsets 0, 10, 20 and 30, and bytes
        // 40 to 63 stay 0. Each index is written low byte first, so 300 gives 0x2C then 0x01, and
        // values above 65535 lose their upper bits.
        byte[] buffer = new byte[64];
        for (int i=0; i<5; i++)
            buffer[i<<1] = (byte)Common.recentOrigins[i];
        for (int i=0; i<5; i++)
            buffer[(i<<1)+1] = (byte)(Common.recentOrigins[i] >> 8);
        
        for (int i=0; i<5; i++)
            buffer[(i<<1)+10] = (byte)Common.recentDestinations[i];
        for (int i=0; i<5; i++)
            buffer[(i<<1)+11] = (byte)(Common.recentDestinations[i] >> 8);
        
        for (int i=0; i<5; i++)
            buffer[(i<<1)+20] = (byte)Common.recentTransfers[i];
        for (int i=0; i<5; i++)
            buffer[(i<<1)+21] = (byte)(Common.recentTransfers[i] >> 8);
        
        for (int i=0; i<5; i++)
            buffer[(i<<1)+30] = (byte)Common.recentStations[i];
        for (int i=0; i<5; i++)
            buffer[(i<<1)+31] = (byte)(Common.recentStations[i] >> 8);
        
        try {
            // loadStations creates record 1 on first run; failures here are dropped.
            RecordStore rs = RecordStore.openRecordStore("stanice", true);
            rs.setRecord(1, buffer, 0, 64);
            rs.closeRecordStore();      
        } catch (Exception e) { }
    }
    
    /**
     * Reads the settings record. Any exception leaves the current RouteSearch and Common values
     * unchanged.
     */
    private static void loadSettings()
    {
        try {
            // Opening with true creates the store on first run.
            RecordStore rs = RecordStore.openRecordStore("nastaveni", true);
            
            // je potreba alokovat jeden prazdny zaznam
            if (rs.getNumRecords() == 0)
            {
                // On first run a blank record becomes record 1, and saveSettings overwrites it
                // with the current in-memory values, so the read below returns those defaults.
                byte[] blank = new byte[32];
                rs.addRecord(blank, 0, blank.length);
                saveSettings();
                rs.closeRecordStore();
                rs = RecordStore.openRecordStore("nastaveni", true);
            }
            byte[] buffer = rs.getRecord(1);
            
            if (buffer != null)
            {
                // Bytes are masked with 0xFF so they read as unsigned: 0x58 and 0x02 give 88 + (2
                // << 8) = 600.
                RouteSearch.maxDelay = (buffer[0] & 0xFF) + ((buffer[1] & 0xFF) << 8); 
                RouteSearch.searchWindow = (buffer[2] & 0xFF) + ((buffer[3] & 0xFF) << 8);
                RouteSearch.minTransfer = buffer[4] & 0xFF;
                RouteSearch.fastestRoute = buffer[5] == (byte)1;
                for (int i=0; i<RouteSearch.allowedTypes.length; i++)
                    RouteSearch.allowedTypes[i] = buffer[6+i];
                
                Common.showMap = buffer[15] == (byte)1;
                // Bytes 16 and 17 are read signed, unlike the fields above. Values stored from the
                // form are 0 to 2 and 0 to 1, so this makes no difference for them.
                TextRenderer.setFontMode(buffer[16]);
                TrainCanvas.server = buffer[17];
                Common.warningShown = buffer[18] == (byte)1;
            }
            rs.closeRecordStore();
        }
        catch (Exception e) { }
    }
    
    private static void loadStations()
    {
        try {
            RecordStore rs = RecordStore.openRecordStore("stanice", true);
            
            // je potreba alokovat jeden prazdny zaznam
            if (rs.getNumRecords() == 0)
            {
                // Same first-run step as in loadSettings: the blank record is replaced with the
                // current lists.
                byte[] blank = new byte[64];
                rs.addRecord(blank, 0, blank.length);
                saveStations();
                rs.closeRecordStore();
                rs = RecordStore.openRecordStore("stanice", true);
            }
            
            byte[] buffer = rs.getRecord(1);
            
            if (buffer != null)
            {
                // Each entry is rebuilt from two unsigned bytes, low byte first, which reverses
                // saveStations.
                for (int i=0; i<5; i++)
                    Common.recentOrigins[i] = (buffer[i<<1] & 0x00FF) + ((buffer[(i<<1)+1] & 0x00FF) << 8);
                
                for (int i=0; i<5; i++)
                    Common.recentDestinations[i] = (buffer[(i<<1)+10] & 0x00FF) + ((buffer[(i<<1)+11] & 0x00FF) << 8);
                
                for (int i=0; i<5; i++)
                    Common.recentTransfers[i] = (buffer[(i<<1)+20] & 0x00FF) + ((buffer[(i<<1)+21] & 0x00FF) << 8);

                for (int i=0; i<5; i++)
                    Common.recentStations[i] = (buffer[(i<<1)+30] & 0x00FF) + ((buffer[(i<<1)+31] & 0x00FF) << 8);
                
            }
            rs.closeRecordStore();
        }
        catch (Exception e) { }
    }
    
    public void nacti_frm_nastaveni()
    {
        // searchWindow goes to the maximum travel time field and maxDelay to the maximum transfer
        // field; uloz_frm_nastaveni reads them back the same way.
        maxTravelTimeField.setString(Integer.toString(RouteSearch.searchWindow));
        maxTransferTimeField.setString(Integer.toString(RouteSearch.maxDelay));
        minTransferTimeField.setString(Integer.toString(RouteSearch.minTransfer));
        
        // For an EXCLUSIVE group only the call with true takes effect, so one mode ends up
        // selected.
        searchModeGroup.setSelectedIndex(0, RouteSearch.fastestRoute);
        searchModeGroup.setSelectedIndex(1, !RouteSearch.fastestRoute);
        for (int i=0; i<RouteSearch.allowedTypes.length; i++)
            if (RouteSearch.allowedTypes[i] == (byte)1)
                trainTypesGroup.setSelectedIndex(i, true);
            else
                trainTypesGroup.setSelectedIndex(i, false);
        
        showMapGroup.setSelectedIndex(0, Common.showMap);
        // fontMode and server are used here as indexes, so they must stay within the 3 font
        // entries and the 2 server entries.
        fontSizeGroup.setSelectedIndex(TextRenderer.fontMode, true);
        serverGroup.setSelectedIndex(TrainCanvas.server, true);
    }
    
    /**
     * Invalid numbers are ignored, and the previous value is kept. Values are clamped where shown:
     * searchWindow to 1-1200, maxDelay to at most 600 and minTransfer to at most 255.
     */
    public void uloz_frm_nastaveni()
    {
        try {
            // parseInt throws on empty or non-numeric text, and the catch then keeps the old
            // value. Otherwise 0 becomes 1 and 5000 becomes 1200.
            RouteSearch.searchWindow = Integer.parseInt(maxTravelTimeField.getString());
            if (RouteSearch.searchWindow < 1)
                RouteSearch.searchWindow = 1;
            if (RouteSearch.searchWindow > 1200)
                RouteSearch.searchWindow = 1200;
        }
        catch (Exception e) { }
        
        try {
            // Only an upper bound applies here: 900 becomes 600.
            RouteSearch.maxDelay = Integer.parseInt(maxTransferTimeField.getString());
            if (RouteSearch.maxDelay > 600)
                RouteSearch.maxDelay = 600;
        }
        catch (Exception e) { }
        
        try {
            // Capped at 255 because saveSettings stores it in a single byte.
            RouteSearch.minTransfer = Integer.parseInt(minTransferTimeField.getString());
            if (RouteSearch.minTransfer > 255)
                RouteSearch.minTransfer = 255;
        }
        catch (Exception e) { }
        
        // Entry 0 selected means the fastest route; otherwise the shortest route is used.
        RouteSearch.fastestRoute = searchModeGroup.isSelected(0);
        
        for (int i=0; i<RouteSearch.allowedTypes.length; i++)
            if (trainTypesGroup.isSelected(i))
                RouteSearch.allowedTypes[i] = (byte)1;
            else
                RouteSearch.allowedTypes[i] = (byte)0;
        
        Common.showMap = showMapGroup.isSelected(0);
        // getSelectedIndex returns 0 to 2 here, in the order of the font entries.
        TextRenderer.setFontMode(fontSizeGroup.getSelectedIndex());
        TrainCanvas.server = serverGroup.getSelectedIndex();
    }
}
