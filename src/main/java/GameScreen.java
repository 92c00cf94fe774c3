/*
 * Runs the whole game screen as one state machine kept in state. paintScreen draws, onKeyAction
 * and onKeyRelease take input, and update does per-call work, and all of them switch on the same
 * state numbers. Many states first paint a message panel and set painted, and update starts the
 * slow step only after that, so the message is already on screen. The shop pages edit playerData,
 * startDay builds the day's customers, tickSimulation and the Customer callbacks (enqueue, reject,
 * beginScoop, beginSale, removeCustomer) run the selling day, and finishDay books the results and
 * rolls the calendar. Money is held as cents in int fields and as ten-thousandths of a cent in the
 * long stock values and totals.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Inherits width, height, centerX, centerY, marginX, contentY, painted, loader, scrollOffset,
 * moreBelow and the text and drawing helpers from BaseScreen. Nearly every painter here depends on
 * those inherited sizes being set by attach before the first paint.
 */
public final class GameScreen extends BaseScreen {
    /**
     * Becomes true only in loadLogo. Until then openMainMenu routes through state 2, which loads
     * the logo and comes back, so the menu is never painted without logoImage.
     */
    public boolean resourcesLoaded;
    /**
     * Current screen state. paintScreen, onKeyAction, onKeyRelease and update all switch on it, so
     * a new state needs a case in each method that must react to it; a state missing from a switch
     * is simply ignored there.
     */
    public int state;
    /**
     * Highlighted row of the current list menu. handleMenuKey keeps it between 0 and menuCount - 1
     * without wrapping, and selectMenuItem maps it to an item id.
     */
    public int menuIndex;
    /**
     * Number of selectable rows, set by openMainMenu and the menu branches. It bounds menuIndex
     * only; the texts drawn come from the item arrays in paintMainMenu and paintSettings.
     */
    public int menuCount;
    /**
     * Largest margin per portion, in cents, that customers accept today. startDay derives it from
     * recipe quality and compares it with price minus portion cost to set priceOk.
     */
    public int priceTolerance;
    /**
     * Localized strings looked up by fixed index everywhere. Both arrays are reloaded from
     * settings after a language change (state 11) and when leaving the intro (state 13).
     */
    public String[] gameTexts;
    public String[] menuTexts;
    /**
     * Interface sheet holding digits, frame pieces, soft key parts and the logo frame.
     * loadMenuSprites loads it once, and no method of this class releases it.
     */
    public SpriteSheet uiSprites;
    /**
     * uiSprites frame numbers for the digits 0 to 9 in the large style, indexed by digit value.
     * smallDigitFrames and digitFrames below follow the same layout for the other two styles.
     */
    public static final int[] bigDigitFrames = {2, 11, 14, 17, 22, 27, 30, 35, 38, 41};
    public static final int[] smallDigitFrames = {3, 12, 15, 18, 23, 28, 31, 36, 39, 42};
    public static final int[] digitFrames = {1, 10, 13, 16, 21, 26, 29, 34, 37, 40};
    /**
     * Shop overlay sheet, loaded together with itemSprites and locationSprites by
     * loadOverlaySprites and released together by unloadOverlaySprites.
     */
    public SpriteSheet overlaySprites;
    public SpriteSheet itemSprites;
    /**
     * itemSprites frame of each of the nine shop tab icons. paintGameScreen shows eight of them,
     * starting at index topLimit.
     */
    public static final int[] iconFrames = {0, 1, 2, 3, 13, 9, 4, 20, 12};
    /**
     * Vertical nudge in pixels for each tab icon, paired with iconFrames by index.
     */
    public static final int[] iconOffsets = {2, 2, 7, 3, 4, 3, 5, 5, 3};
    /**
     * itemSprites frame numbers for the right selector arrow, picked by cursorRow (0 to 2) while
     * that arrow animates.
     */
    public int[] barBaseWidths = {22, 21, 10};
    /**
     * itemSprites frame numbers for the left selector arrow, picked by cursorCol (0 to 2) while it
     * animates.
     */
    public int[] barFillWidths = {25, 19, 15};
    /**
     * Location icon sheet used by the location and start pages; locIconWidth and locIconHeight
     * come from its frame 0.
     */
    public SpriteSheet locationSprites;
    /**
     * Number of add-ons. prepareDay sizes addOns with it, and handleGameKey uses it as the option
     * count when cycling the add-on page.
     */
    public int sugarLevel = 2;
    /**
     * Index of the chosen location. It picks rent, reputation, map table, vendor position,
     * background image and path group for the day.
     */
    public int milkLevel = 0;
    /**
     * Index of the supplier shown on the supplier page. handleGameKey sets it by looking the
     * selected column up in supplierSlots.
     */
    public int eggLevel = 0;
    /**
     * Index of the add-on shown on the add-on page, written back from columnIndex.
     */
    public int flavorIndex = 0;
    /**
     * In-game sheet for the vendor, speech bubbles and HUD icons. It is loaded only for the
     * selling day and freed again when the shop opens.
     */
    public SpriteSheet iconSprites;
    public CharacterSprites characterSprites;
    /**
     * Maps type * 6 + frame to a characterSprites frame. With 30 entries it covers types 0 to 4
     * and frames 0 to 5, and each entry equals its own index.
     */
    public static final int[] frameTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            21, 22, 23, 24, 25, 26, 27, 28, 29};
    /**
     * Point lists read from loc.dat for locations 0 to 6 (tables A to G), stored as pairs of
     * shorts. createShopItems takes the first pair of tables A to C as the queue start of
     * locations 0 to 2.
     */
    public int[] mapTableA;
    public int[] mapTableB;
    public int[] mapTableC;
    public int[] mapTableD;
    public int[] mapTableE;
    public int[] mapTableF;
    public int[] mapTableG;
    /**
     * Packed path records. Each record starts with a length byte followed by that many bytes,
     * which is why pickPath steps from one record to the next by the length plus 1.
     */
    public int[] nodeLinks;
    /**
     * Offset into nodeLinks of the first record of each of the 21 path groups, three kinds for
     * each of seven locations.
     */
    public int[] nodeStarts;
    /**
     * Number of records in each path group. pickPath takes a random value modulo this count, so
     * every group it is asked for must hold at least one record.
     */
    public int[] nodeCounts;
    /**
     * Menu logo, loaded once by loadLogo and drawn at (33, 6) by paintMenu.
     */
    public Image logoImage;
    public int[] slotFlags;
    /**
     * Simulation speed. 0 runs one step per update, 1 runs four, and 2 runs until the day ends.
     * handleOptionKey sets it and startDay resets it to 0.
     */
    public int sortMode;
    /**
     * Shop page 0 to 8. paintShopPage maps the values to paintWeatherPage through paintStartPage
     * in that order, and handleGameKey gives each page its own key behavior.
     */
    public int submenuIndex;
    /**
     * Row group on the price page. 0 edits the price, 1 edits advertising and 2 edits portions per
     * batch.
     */
    public int subPage = 0;
    /**
     * Selected option or column on the current page. For pages 2 to 4, handleGameKey first reloads
     * it from the page's stored choice, so it always starts from the real selection.
     */
    public int columnIndex = 0;
    /**
     * In state 14 it cycles 1 to 10 and the tab highlight shows on even values, so it blinks.
     * State 15 pins it to 0, so the highlight stays on while a page is edited.
     */
    public int blinkTimer = 0;
    /**
     * Arrow animation counters. Action 2 sets cursorCol to 3, action 5 sets cursorRow to 3, and
     * update counts each back to 0 one step per call. The page painters shift the selector arrows
     * while they run.
     */
    public byte cursorCol = 0;
    public byte cursorRow = 0;
    /**
     * Set to 2 or -2 on pages 6 and 7 and stepped toward 0 in update. While it is non-zero further
     * changes are refused, and paintRecipeFrame shows an arrow over the selected column.
     */
    public byte cursorAnim = 0;
    /**
     * The three locations built by createShopItems. Their reputation is copied from playerData
     * each day by prepareDay.
     */
    public Location[] locations;
    /**
     * Nine supplier slots, of which createShopItems fills only 0 to 2. ownedSuppliers uses the
     * same indexes.
     */
    public Supplier[] suppliers;
    /**
     * Two add-ons created once by prepareDay, each priced 1500 cents.
     */
    public AddOn[] addOns;
    /**
     * Size of location icon frame 0, used as the shadow box around the location icon.
     */
    public int locIconWidth;
    public int locIconHeight;
    /**
     * Size of overlay frame 1, used as the shadow box of supplier and add-on icons.
     */
    public int flavorIconWidth;
    public int flavorIconHeight;
    /**
     * Units in the cart for the four goods, in the order of the fruit, milk, sugar and cone stock
     * counters and of the sizeTable groups.
     */
    public int[] purchaseCounts;
    /**
     * Maps a supplier index to its page column. Entries without a column hold -1 and never match a
     * column.
     */
    public int[] supplierSlots;
    /**
     * Cost in cents of the cart. drawCartTotal recomputes it each time the stock page is painted,
     * and handleConfirmKey charges it.
     */
    public int cartTotal;
    /**
     * Pack prices in cents, three per good (small, medium, large), grouped in the order of
     * purchaseCounts.
     */
    public static final int[] priceTable = {250, 400, 700, 420, 820, 1620, 500, 900, 1700, 300, 500, 900};
    /**
     * Units per pack in the same layout as priceTable. Each group is ascending and each larger
     * size is a multiple of the smaller ones, so drawCartTotal's split leaves no gaps for
     * multiples of the smallest size.
     */
    public static final int[] sizeTable = {5, 10, 20, 6, 12, 24, 5, 10, 20, 20, 40, 80};
    /**
     * Cents per good for the current cart, filled by drawCartTotal and added to the stock values
     * on purchase.
     */
    public int[] lineTotals = {0, 0, 0, 0};
    /**
     * Whether customers accept today's margin. In tickSimulation it decides whether a finished
     * sale counts as accepted or as price-rejected.
     */
    public boolean priceOk;
    /**
     * Set once settings reports a saved game. It decides which main menu variant shows and how
     * menu rows map to item ids.
     */
    public boolean hasSaveData;
    /**
     * Result of the first PlayerStore.load in openMainMenu. It keeps the saved player from being
     * loaded twice and also gates the overwrite question for a new game.
     */
    public boolean highScoreChecked;
    /**
     * Selling-day clock, advanced by 100 per tickSimulation call.
     */
    public int simTime = 0;
    /**
     * All customers of the day, created by startDay. Its size equals serviceTime, which the loops
     * in tickSimulation rely on when they index it.
     */
    public Vector customers;
    /**
     * Customers waiting at the counter, in order. Index 0 is the one being served.
     */
    public Vector queue;
    /**
     * Customers other than those in state 0, sorted by y for drawing. insertSorted refills it on
     * every tick, and its length is the day's customer count.
     */
    public Customer[] sortedCustomers;
    /**
     * Customer whose scoop or sale is in progress, set by beginScoop and beginSale.
     */
    public Customer servingCustomer;
    /**
     * Number of valid entries in sortedCustomers.
     */
    public int sortedCount;
    /**
     * Starts at 60000 so startDay can space the arrivals. startDay then resets it to just after
     * the last arrival, and that value ends the day.
     */
    public int simEndTime = 60000;
    /**
     * Vendor draw position for the current location, set by startDay.
     */
    public int counterX;
    public int counterY;
    /**
     * y position used to place the vendor among customers in depth order; startDay makes it equal
     * to counterY.
     */
    public int alertY;
    /**
     * Counter state. 0 is idle, 1 and 2 are serving with a timer, 3 is the pause after a new batch
     * and 4 is out of stock. tickSimulation moves between them, and beginScoop and beginSale leave
     * 0.
     */
    public int simState;
    /**
     * simTime at which the current counter state ends. It is -1 at day start, so the first tick
     * already handles counter events.
     */
    public int nextEventTime;
    /**
     * Customers sent away from the queue by reject.
     */
    public int rejectCount;
    /**
     * Number of enqueue calls this day.
     */
    public int queuedCount;
    /**
     * Customers whose tryArrive succeeded.
     */
    public int arrivedCount;
    /**
     * Sales made while priceOk was true. finishDay weighs it against priceRejectCount to move
     * reputation.
     */
    public int acceptedCount;
    /**
     * Sales made while priceOk was false.
     */
    public int priceRejectCount;
    /**
     * Portions left in the current batch. consumeIngredients sets it to portionsPerBatch, and each
     * finished scoop lowers it by one.
     */
    public int capacity;
    /**
     * Sales made today, shown on the HUD and stored in the history.
     */
    public int soldCount;
    /**
     * Running profit in cents shown on the HUD. It starts at minus the fixed costs, loses
     * ingredient and cone costs, and gains the price of each sale.
     */
    public int profitAccumulator;
    /**
     * Highlighted tab row on screen, 0 to 7. topLimit + topIndex follows submenuIndex while moving
     * through the tabs.
     */
    public int topIndex = 0;
    /**
     * Index of the first tab shown, 0 or 1, because eight of the nine tabs fit.
     */
    public int topLimit = 0;
    /**
     * Soft key positions, set in attach from the screen size.
     */
    public int leftSoftX = 0;
    public int rightSoftX = 0;
    public int softKeyY = 0;
    /**
     * Number of middle segments drawn inside a soft key frame.
     */
    public int visibleColumns;
    /**
     * Current x of the scrolling ticker text. It moves from tickerStart down to tickerEnd and then
     * restarts.
     */
    public int tickerX;
    public int tickerEnd;
    public int tickerStart;
    /**
     * Shared random source for arrivals, paths, weather, temperature, events and tips.
     */
    public Random random;
    /**
     * The player's game state. The constructor fills it from settings, PlayerStore loads saved
     * data into it, and it is saved after purchases and after each day.
     */
    public PlayerData playerData;
    /**
     * Scrollable report panels for the shop reports page. fillReport fills firstToggle with page
     * 0, secondToggle with page 1 and thirdToggle with page 2.
     */
    public Button thirdToggle = null;
    public Button firstToggle = null;
    public Button secondToggle = null;
    /**
     * History lists on report rows 2, 3 and 4, built from salesHistory, recipeHistory and
     * costHistory.
     */
    public Dropdown choiceListA;
    public Dropdown choiceListB;
    public Dropdown choiceListC;
    /**
     * Reports page row 0 to 5. Rows 0, 1 and 5 show the panels, and rows 2 to 4 show the history
     * lists.
     */
    public int toggleRow = 0;
    /**
     * True when a saved game past year 1 is active. It hides one main menu item and changes how
     * menu rows map to item ids.
     */
    public boolean fromSavedGame = false;
    /**
     * Scroll direction held while a key is down, 1 to 4, or 0 after release. applyToggleA or
     * handleMenuAction applies it on every update call, so holding a key keeps scrolling.
     */
    public int pendingAction = 0;
    /**
     * Fruit units discarded by the last advanceDay(true); lastSalesA holds milk. Any non-zero
     * value sends state 22 to the summary in state 30 first.
     */
    public int lastSalesB = 0;
    public int lastSalesA = 0;
    /**
     * Which of the 15 ticker tips (menuTexts 62 to 76) is shown.
     */
    public int tickerIndex = 0;
    /**
     * Ingredient and cone cost used during the day, in ten-thousandths of a cent. finishDay stores
     * it as dayIngredientCost.
     */
    public long sessionProfit;
    /**
     * Highest queue index that is kept. A queued customer at a higher index is rejected by
     * tickSimulation.
     */
    public int maxSlots;
    /**
     * Value passed to every Customer, taken from the location's patience and raised by add-on and
     * reputation bonuses.
     */
    public int spawnInterval;
    /**
     * Sales revenue of the day in cents, the sum of the prices charged. finishDay adds it to cash.
     */
    public int dayProfit;
    /**
     * Chance out of 110 that a new customer is a buyer.
     */
    public int customerChance;
    /**
     * Mean gap between arrivals: 60000 divided by the customer count.
     */
    public int spawnBase;
    /**
     * Number of customers created for the day. It sizes sortedCustomers and bounds the loops over
     * customers.
     */
    public int serviceTime;
    /**
     * Customers not yet removed. stepSimulation keeps the day going past simEndTime until this
     * reaches 0 and the queue is empty.
     */
    public int remainingCustomers;
    /**
     * Duration of simState 2, 500 by default. waitLongTicks is the duration of simState 1 (800),
     * and cooldownTicks is the pause after a new batch (5000). Add-ons and suppliers halve them.
     */
    public int waitTicks;
    public int waitLongTicks;
    public int cooldownTicks;
    /**
     * Image of the current location, drawn under the customers and dropped when the shop opens.
     */
    public Image backgroundImage;
    /**
     * True while tickSimulation runs. paintCustomers draws nothing while it is set.
     */
    public boolean simBusy = false;
    /**
     * Set by pause. resume checks it before restarting the music.
     */
    public boolean hostPaused = false;
    /**
     * Ranking dialog built by submitScores.
     */
    public TextDialog scoreDialog;
    /**
     * End-of-day report panel shown in states 20 and 30, built by finishDay and released when it
     * closes.
     */
    public Button reportPanel = null;
    public TextDialog helpDialog = null;
    public TextDialog creditsDialog = null;
    public TextDialog notesDialog = null;
    /**
     * Language index of the cached help text, -1 before the first load. lastCreditsLevel plays the
     * same role for the credits.
     */
    public int lastHelpLevel = -1;
    public int lastCreditsLevel = -1;

    /**
     * Loads the base images, player data and texts, reads the map file, and starts in state 31.
     * Its panel is painted before update loads the intro images. loadMapData must run before
     * createShopItems, which reads mapTableA to mapTableC.
     */
    public GameScreen(JassasinoAttack game, boolean askLanguage) {
        super.askLanguage = askLanguage;
        // The logo is not loaded yet, so the first openMainMenu goes through state 2.
        resourcesLoaded = false;
        super.painted = false;
        super.loader = new ResourceLoader();
        super.menuImage = super.loader.loadImage((byte) 4);
        super.titleImage = super.loader.loadImage((byte) 1);
        super.footerImage = super.loader.loadImage((byte) 5);
        overlayImage = super.loader.loadImage((byte) 3);
        this.game = game;
        System.gc();
        System.gc();
        queue = new Vector<>(20);
        random = new Random();
        playerData = new PlayerData();
        // Copies the stored player into playerData. A later PlayerStore.load in openMainMenu or
        // selectMenuItem may overwrite it with saved game data.
        this.game.settings.loadPlayer(playerData);
        gameTexts = this.game.settings.gameTexts;
        menuTexts = this.game.settings.menuTexts;
        hasSaveData = false;
        purchaseCounts = new int[4];
        // attach sets the soft key positions from the screen size, so it has to run before
        // anything paints.
        attach(game);
        super.painted = false;
        // State 31 shows a panel. Once it is painted, update loads the intro images and switches
        // to state 0.
        state = 31;
        introStep = 0;
        introTimer = 0;
        loadMapData();
    }

    // Reads the walking paths of the seven locations and the path node tables.
    private void loadMapData() {
        // getResourceAsStream returns null when the file is missing. The first read then throws,
        // the catch below swallows it, and every table stays null.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/loc.dat"));
        try {
            // Seven point tables in file order, one per location index 0 to 6.
            for (int table = 0; table < 7; table++) {
                // The point count is an unsigned byte, so up to 255 points, each stored as two
                // signed shorts.
                int pointCount = stream.readByte() & 0xff;
                int[] points = new int[2 * pointCount];
                for (int index = 0; index < 2 * pointCount; index++) {
                    points[index] = stream.readShort();
                }
                // Tables are assigned by their position in the file, so the file order decides
                // which location gets which path points.
                if (table == 0) {
                    mapTableA = points;
                } else if (table == 1) {
                    mapTableB = points;
                } else if (table == 2) {
                    mapTableC = points;
                } else if (table == 3) {
                    mapTableD = points;
                } else if (table == 4) {
                    mapTableE = points;
                } else if (table == 5) {
                    mapTableF = points;
                } else if (table == 6) {
                    mapTableG = points;
                }
            }
            // The link count is a signed short. The link bytes that follow are read unsigned, 0 to
            // 255.
            short linkCount = stream.readShort();
            nodeLinks = new int[linkCount];
            for (int index = 0; index < linkCount; index++) {
                nodeLinks[index] = stream.readByte() & 0xff;
            }
            // 21 groups = 7 locations × 3 path kinds, matching the indexes pickPath computes.
            nodeStarts = new int[21];
            for (int index = 0; index < 21; index++) {
                nodeStarts[index] = stream.readShort();
            }
            // Counts are read as signed bytes.
            nodeCounts = new int[21];
            for (int index = 0; index < 21; index++) {
                nodeCounts[index] = stream.readByte();
            }
            stream.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public final void paintScreen(Graphics graphics) {
        try {
            // Draws by state. An exception while painting is caught, and the frame stays as far as
            // it was drawn.
            switch (state) {
                case 0:
                    paintIntro(graphics);
                    return;
                case 1:
                    paintPause(graphics);
                    return;
                case 2:
                // Loading states: each shows a message panel and sets painted. update waits for
                // painted before doing the slow step, so the message is visible while it runs.
                case 11:
                case 21:
                case 23:
                case 26:
                case 27:
                case 29:
                case 31:
                case 32:
                    paintPanel(graphics, 13);
                    super.painted = true;
                    return;
                // State 3 does not set painted. update opens the main menu on the next call
                // whatever was drawn.
                case 3:
                    paintPanel(graphics, 13);
                    return;
                // Main menu; state 5 below is the settings menu drawn through the same paintMenu.
                case 4:
                    paintMainMenu(graphics);
                    return;
                case 5:
                    paintSettings(graphics);
                    return;
                case 6:
                    paintHelpOverlay(graphics, 0);
                    return;
                case 7:
                    paintHelpOverlay(graphics, 2);
                    return;
                case 8:
                    // Exit confirmation: gameTexts[7] followed by a question mark, with the two
                    // answer labels.
                    paintMessageBox(graphics, new StringBuffer().append(gameTexts[7]).append("?").toString(),
                            gameTexts[11], gameTexts[12]);
                    return;
                case 9:
                    paintConfirm(graphics);
                    return;
                case 10:
                    paintCredits(graphics);
                    return;
                // State 13 leaves the intro; update loads texts and sprites once this panel is on
                // screen.
                case 13:
                    paintPanel(graphics, 13);
                    super.painted = true;
                    return;
                case 14:
                case 15:
                    paintGameScreen(graphics);
                    return;
                // Purchase confirmation drawn over the shop page.
                case 17:
                    paintGameScreen(graphics);
                    paintStatusBanner(graphics);
                    return;
                // Shown when cash does not cover the cart or the day's costs.
                case 18:
                    paintGameScreen(graphics);
                    paintHintBanner(graphics);
                    return;
                // Selling day: customers and HUD.
                case 19:
                    paintWorld(graphics);
                    return;
                // Day report with the back soft key.
                case 20:
                    paintWarning(graphics, true);
                    return;
                case 22:
                    paintPanel(graphics, 13);
                    return;
                case 24:
                    paintHelpOverlay(graphics, 1);
                    return;
                // Score submission panel; update contacts the server only after this is painted.
                case 25:
                    paintPanel(graphics, 62);
                    super.painted = true;
                    return;
                // Shown when score submission failed.
                case 28:
                    paintMessageBox(graphics, gameTexts[61], gameTexts[15], null);
                    return;
                // Day report with the discarded-stock summary drawn on top.
                case 30:
                    paintWarning(graphics, false);
                    paintOrderSummary(graphics);
                    return;
                // Shop with the scrolling tip bar. State 34 shows the ranking dialog with its own
                // bar.
                case 33:
                    paintGameScreen(graphics);
                    paintTicker(graphics, true);
                    return;
                case 34:
                    paintHelpOverlay(graphics, 1);
                    return;
                // Results screen; state 35 adds a title row that 36 lacks.
                case 35:
                case 36:
                    paintResults(graphics);
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public final void onKeyAction(int keyCode, int action) {
        // Routes keys by state. States without a case, including all loading states, ignore input.
        switch (state) {
            case 0:
                handleIntroKey(keyCode, action);
                break;
            // Pause screen ignores keys.
            case 1:
                break;
            case 4:
                handleMenuKey(keyCode, action);
                return;
            case 5:
                handleMenuKey(keyCode, action);
                return;
            case 6:
                handleCreditsKey(keyCode, action);
                return;
            case 7:
                handleHelpKey(keyCode, action);
                return;
            case 8:
                handleMenuKey(keyCode, action);
                return;
            case 9:
                handleMenuKey(keyCode, action);
                return;
            case 10:
                handleMenuKey(keyCode, action);
                return;
            case 14:
                handleShopKey(keyCode, action);
                return;
            case 15:
                handleGameKey(keyCode, action);
                return;
            case 17:
                handleConfirmKey(keyCode);
                return;
            case 18:
                handleAbortKey(keyCode);
                return;
            case 19:
                handleOptionKey(keyCode, action);
                return;
            case 20:
                handleSettingsKey(false, keyCode, action);
                return;
            case 24:
                handleHighScoreKey(keyCode, action);
                return;
            case 28:
                handleResetKey(keyCode, action);
                return;
            case 30:
                handleResultKey(keyCode, action);
                return;
            case 33:
                handleTutorialKey(keyCode, action);
                return;
            case 34:
                handleTutorialKey(keyCode, action);
                return;
            case 35:
            // States 35 and 36 fall through to default after handling, and default only returns.
            case 36:
                handleStatsKey(keyCode, action);
            default:
                return;
        }
    }

    private void initShopScreen() {
        // Frees the selling-day sprites and background before the shop sheets are loaded.
        unloadGameSprites();
        backgroundImage = null;
        System.gc();
        System.gc();
        loadMenuSprites();
        loadOverlaySprites();
        submenuIndex = 0;
        topLimit = 0;
        topIndex = 0;
        // Releases the old panels before they are replaced.
        if (thirdToggle != null) {
            thirdToggle.release();
        }
        thirdToggle = null;
        if (firstToggle != null) {
            firstToggle.release();
        }
        firstToggle = null;
        if (secondToggle != null) {
            secondToggle.release();
        }
        secondToggle = null;
        choiceListA = null;
        choiceListB = null;
        choiceListC = null;
        System.gc();
        // The panels are rebuilt from scratch so fillReport writes the current playerData values
        // into them.
        thirdToggle = new Button(this, 2, 12, 116, 140);
        firstToggle = new Button(this, 3, 14, 116, 140);
        secondToggle = new Button(this, 4, 14, 116, 140);
        fillReport(firstToggle, 0);
        fillReport(secondToggle, 1);
        fillReport(thirdToggle, 2);
        // One label array is refilled for each of the three Dropdowns.
        String[] labels;
        (labels = new String[4])[0] = gameTexts[77];
        labels[1] = gameTexts[58];
        labels[2] = gameTexts[57];
        labels[3] = gameTexts[59];
        // Each Dropdown gets a history array, four column labels and the row count kept up to date
        // by finishDay.
        choiceListA = new Dropdown(this, playerData.salesHistory, labels, 4, 117, 129, playerData.salesHistoryCount);
        labels[0] = menuTexts[51];
        labels[1] = menuTexts[48];
        labels[2] = gameTexts[72];
        labels[3] = gameTexts[78];
        choiceListB = new Dropdown(this, playerData.recipeHistory, labels, 4, 117, 129, playerData.recipeHistoryCount);
        labels[0] = gameTexts[37];
        labels[1] = gameTexts[38];
        labels[2] = gameTexts[36];
        labels[3] = gameTexts[79];
        choiceListC = new Dropdown(this, playerData.costHistory, labels, 4, 117, 129, playerData.costHistoryCount);
    }

    public final void onKeyRelease(int keyCode, int action) {
        // Releases matter only where a held key keeps scrolling: the shop reports page (state 15)
        // and the day report (state 20).
        switch (state) {
            case 15:
                clearPendingAction(action);
                break;
            case 20:
                handleSettingsKey(true, keyCode, action);
                return;
            default:
                break;
        }
    }

    public final void update() {
        // Per-call work by state. Loading states act only after painted has become true.
        switch (state) {
            case 0:
                updateIntro();
                return;
            case 2:
                // Resources load once: purchases are reset, the logo is loaded, and state 3
                // reopens the menu, which now finds resourcesLoaded true.
                if (super.painted) {
                    resetPurchases();
                    loadLogo();
                    state = 3;
                    return;
                }
                break;
            case 3:
                openMainMenu();
                return;
            case 11:
                // After a language change the texts are reloaded and the settings menu returns.
                if (super.painted) {
                    gameTexts = game.settings.loadGameTexts();
                    menuTexts = game.settings.loadMenuTexts();
                    state = 5;
                    return;
                }
                break;
            case 13:
                // Leaving the intro: the notes and intro images are dropped, texts are loaded,
                // settings are saved and the main menu opens.
                if (super.painted) {
                    notesDialog = null;
                    releaseIntroImages();
                    System.gc();
                    gameTexts = game.settings.loadGameTexts();
                    menuTexts = game.settings.loadMenuTexts();
                    game.settings.save();
                    loadMenuSprites();
                    openMainMenu();
                    return;
                }
                break;
            case 14:
                // Cycles 1 to 10; paintGameScreen shows the tab highlight on even values.
                blinkTimer++;
                if (blinkTimer > 10) {
                    blinkTimer = 1;
                    return;
                }
                break;
            case 15:
                // Counts the arrow animations back to rest, one step per call.
                if (cursorCol > 0) {
                    cursorCol--;
                }
                if (cursorRow > 0) {
                    cursorRow--;
                }
                // cursorAnim only animates on pages 6 and 7.
                if (submenuIndex >= 6) {
                    if (cursorAnim > 0) {
                        cursorAnim--;
                    } else if (cursorAnim < 0) {
                        cursorAnim++;
                    }
                }
                // Keeps the tab highlight steady while a page is edited.
                blinkTimer = 0;
                // On the reports page a held key scrolls once per call through handleMenuAction.
                if (submenuIndex == 1) {
                    handleMenuAction();
                    return;
                }
                break;
            case 19:
                {
                    boolean running = false;
                    int steps;
                    // Steps per update from sortMode: 1, 4, or 100 with the counter left unchanged
                    // so the loop runs to the end of the day.
                    if (sortMode == 0) {
                        steps = 1;
                    } else if (sortMode == 1) {
                        steps = 4;
                    } else {
                        steps = 100;
                    }
                    // The fastest speed runs until the day is over.
                    while (steps > 0 && (running = stepSimulation())) {
                        if (sortMode != 2) {
                            steps--;
                        }
                    }
                    // Once stepSimulation reports the day over, state 21 paints a panel and
                    // finishDay runs after it.
                    if (!running) {
                        state = 21;
                        super.painted = false;
                        return;
                    }
                    break;
                }
            case 20:
                // The day report scrolls while a key is held.
                applyToggleA();
                return;
            case 21:
                if (super.painted) {
                    finishDay();
                    state = 22;
                    return;
                }
                break;
            case 22:
                // With nothing discarded the report goes straight to state 20; otherwise the
                // summary in state 30 comes first.
                if (lastSalesA == 0 && lastSalesB == 0) {
                    state = 20;
                    return;
                }
                state = 30;
                return;
            case 23:
                // Help text is loaded after the panel is shown, then shown in state 7.
                if (super.painted) {
                    loadHelpText();
                    state = 7;
                    return;
                }
                break;
            case 25:
                if (super.painted) {
                    // On success the ticker scrolls gameTexts[80] from the right edge until it is
                    // fully past the left edge. Example: a 100-pixel text ends at x -120.
                    if (submitScores()) {
                        tickerEnd = -1 * (textWidth(gameTexts[80]) + 20);
                        tickerStart = width;
                        tickerX = tickerStart;
                        state = 34;
                        return;
                    }
                    state = 28;
                    return;
                }
                break;
            case 26:
                if (super.painted) {
                    // Builds the shop panels and lists, then shows the shop with a tip bar in
                    // state 33.
                    initShopScreen();
                    state = 33;
                    return;
                }
                break;
            case 27:
                // startDay loads the sprites and creates the customers, and state 19 then runs the
                // simulation.
                if (super.painted) {
                    startDay();
                    state = 19;
                    return;
                }
                break;
            case 29:
                if (super.painted) {
                    loadCreditsText();
                    state = 6;
                    return;
                }
                break;
            case 31:
                // Loads the intro images and notes text, then starts the intro in state 0.
                if (super.painted) {
                    loadStartImages();
                    state = 0;
                    return;
                }
                break;
            case 32:
                // closeShop saves the player and opens the menu, which moves state away from 32.
                if (super.painted) {
                    closeShop();
                }
                break;
            case 33:
            case 34:
                // The ticker moves 4 pixels per call and restarts at tickerStart, the screen
                // width, once it has passed tickerEnd.
                if (tickerX > tickerEnd) {
                    tickerX -= 4;
                    return;
                }
                tickerX = tickerStart;
                return;
            default:
                break;
        }
    }

    private boolean stepSimulation() {
        // Before the end time every call ticks. After it, ticks continue until the queue is empty
        // and every customer has been removed, and only then does the method return false.
        if (simTime < simEndTime) {
            tickSimulation();
        } else {
            if (queue.isEmpty() && remainingCustomers <= 0) {
                return false;
            }
            tickSimulation();
        }
        return true;
    }

    private void paintIntro(Graphics graphics) {
        // Step 2 shows the scrollable notes with an Ok label; steps 0 and 1 show a centered image.
        if (introStep == 2) {
            fillBackground(546721, graphics);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 13, height);
            if (uiSprites != null) {
                uiSprites.drawFrame(graphics, 0, 25, 0);
                graphics.setClip(0, 0, width, height);
            }
            notesDialog.paint(graphics, 15, 4);
            graphics.setClip(0, 0, width, height);
            graphics.setColor(536400);
            graphics.fillRect(0, height - 14, 6 + textWidth("Ok"), 12);
            drawText(graphics, "Ok", 3, height - 12);
            return;
        }
        fillBackground(16777215, graphics);
        // Anchor 20 is TOP | LEFT, so the image is offset by half its size to center it.
        graphics.drawImage(introImages[introStep], centerX - (introImages[introStep].getWidth() >> 1),
                centerY - (introImages[introStep].getHeight() >> 1), 20);
    }

    private void paintPause(Graphics graphics) {
        fillBackground(10027008, graphics);
        drawText(graphics, "Pause", 5, 5);
    }

    private void paintPanel(Graphics graphics, int textIndex) {
        // Shared background: a white left strip and uiSprites frame 0. uiSprites may still be null
        // in early loading states, so it is checked.
        fillBackground(546721, graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 13, height);
        if (uiSprites != null) {
            uiSprites.drawFrame(graphics, 0, 25, 0);
            graphics.setClip(0, 0, width, height);
        }
        // gameTexts can be null before the texts are loaded.
        if (gameTexts != null) {
            drawCenteredText(graphics, gameTexts[textIndex], centerY);
        }
    }

    private void paintResults(Graphics graphics) {
        paintMainMenu(graphics);
        int boxX;
        int boxY;
        // State 35 gets a title row and two dividers; state 36 uses a shorter box with one
        // divider.
        if (state == 35) {
            boxX = width - 112 >> 1;
            boxY = height - 70 >> 1;
            fillFrame(graphics, boxX, boxY, 112, 72, 865885);
            graphics.setColor(16777215);
            graphics.fillRect(boxX + 2, boxY + 15, 108, 1);
            graphics.fillRect(boxX + 2, boxY + 43, 108, 1);
        } else {
            boxX = width - 112 >> 1;
            boxY = height - 61 >> 1;
            fillFrame(graphics, boxX, boxY, 112, 63, 865885);
            graphics.setColor(16777215);
            graphics.fillRect(boxX + 2, boxY + 27, 108, 1);
        }
        // Text starts 3 pixels in and 4 pixels down inside the box.
        boxY += 4;
        boxX += 3;
        if (state == 35) {
            drawCenteredText(graphics, gameTexts[81], boxY);
            boxY += 14;
        }
        // totalProfit is in ten-thousandths of a cent, so formatCents scales it first. Amounts are
        // right-aligned at 108 pixels.
        String profit = new StringBuffer().append(formatCents(playerData.totalProfit)).append('\u007f').toString();
        drawText(graphics, gameTexts[82], boxX, boxY);
        drawText(graphics, profit, boxX + 108 - textWidth(profit), boxY);
        boxY += 13;
        String best = new StringBuffer().append(formatCents(game.settings.highScore)).append('\u007f').toString();
        drawText(graphics, gameTexts[83], boxX, boxY);
        drawText(graphics, best, boxX + 108 - textWidth(best), boxY);
        boxY += 16;
        drawText(graphics, gameTexts[84], boxX, boxY);
        boxY += 13;
        drawText(graphics, gameTexts[85], boxX, boxY);
        // Both soft keys use the yes and no texts of the confirmation screens.
        drawSoftKey(graphics, leftSoftX, softKeyY, gameTexts[11]);
        drawSoftKey(graphics, rightSoftX, softKeyY, gameTexts[12]);
    }

    private void paintMainMenu(Graphics graphics) {
        // Text ids per menu variant. selectMenuItem shifts indexes to match: no save hides two
        // items, and a saved game in progress hides one.
        int[] fullMenu = {2, 3, 4, 5, 6, 7};
        int[] shortMenu = {2, 5, 6, 7};
        int[] savedMenu = {2, 4, 5, 6, 7};
        if (hasSaveData) {
            if (fromSavedGame) {
                paintMenu(graphics, savedMenu);
                return;
            }
            paintMenu(graphics, fullMenu);
            return;
        }
        paintMenu(graphics, shortMenu);
    }

    private void paintMenuBackground(Graphics graphics) {
        fillBackground(546721, graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 13, height);
        uiSprites.drawFrame(graphics, 0, 25, 0);
        graphics.setClip(0, 0, width, height);
    }

    private void paintMenu(Graphics graphics, int[] items) {
        paintMenuBackground(graphics);
        graphics.setClip(0, 0, width, height);
        graphics.drawImage(logoImage, 33, 6, 20);
        if (items != null) {
            int count = items.length;
            // The highlight width follows the selected label. Rows are 12 pixels apart, starting
            // at y 77.
            int highlightWidth = 4 + textWidth(gameTexts[items[menuIndex]]);
            fillFrame(graphics, 20, 75 + menuIndex * 12 + 0, highlightWidth, 12, 865885);
            for (int item = 0; item < count; item++) {
                drawText(graphics, gameTexts[items[item]], 22, 77 + item * 12);
            }
            String leftLabel = gameTexts[14];
            drawSoftKey(graphics, leftSoftX, softKeyY, leftLabel);
            String rightLabel;
            // The right key shows gameTexts[7] on the main menu and gameTexts[15] elsewhere.
            if (state == 4) {
                rightLabel = gameTexts[7];
            } else {
                rightLabel = gameTexts[15];
            }
            drawSoftKey(graphics, rightSoftX, softKeyY, rightLabel);
        }
    }

    private void paintSettings(Graphics graphics) {
        // Row 0 shows text 9 or 10 depending on the sound setting, row 1 shows the text at the
        // language index, and row 2 shows text 8.
        int[] items = {9, game.settings.language, 8};
        if (!game.settings.soundOn) {
            items[0] = 10;
        }
        paintMenu(graphics, items);
    }

    private void paintHelpOverlay(Graphics graphics, int page) {
        paintMenuBackground(graphics);
        // Page 0 is the credits, 1 the ranking and 2 the help text.
        if (page == 0) {
            creditsDialog.paint(graphics, 17, 3);
        } else if (page == 1) {
            scoreDialog.paint(graphics, 17, 3);
        } else {
            helpDialog.paint(graphics, 17, 3);
        }
        // In state 34 the ranking also gets the ticker and an Ok key on the left.
        if (state == 34) {
            paintTicker(graphics, false);
            drawSoftKey(graphics, leftSoftX, softKeyY, "Ok");
            return;
        }
        drawSoftKey(graphics, rightSoftX, softKeyY, gameTexts[15]);
    }

    private void paintMessageBox(Graphics graphics, String message, String leftLabel, String rightLabel) {
        paintMenuBackground(graphics);
        // The box is 1.5 times the text width but falls back to width - 6 when it would cross an
        // edge. Example: an 80-pixel message gets a 120-pixel box.
        int boxWidth = 3 * textWidth(message) / 2;
        if (centerX - (boxWidth >> 1) - 3 < 0 || boxWidth + 6 > width) {
            boxWidth = width - 6;
        }
        // The box starts 4 pixels above the text line and is 16 pixels tall.
        fillFrame(graphics, centerX - (boxWidth >> 1) - 3, centerY - 4, boxWidth + 6, 16, 865885);
        drawCenteredText(graphics, message, centerY);
        if (leftLabel != null) {
            drawSoftKey(graphics, leftSoftX, softKeyY, leftLabel);
        }
        if (rightLabel != null) {
            drawSoftKey(graphics, rightSoftX, softKeyY, rightLabel);
        }
    }

    // Fills a rectangle with cut corners.
    private void fillFrame(Graphics graphics, int x, int y, int frameWidth, int frameHeight, int color) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(color);
        // The top and bottom rows start 1 pixel in and are 2 pixels shorter, while the middle band
        // covers the full width.
        graphics.fillRect(x + 1, y, frameWidth - 2, 1);
        graphics.fillRect(x, y + 1, frameWidth, frameHeight - 2);
        graphics.fillRect(x + 1, y + frameHeight - 1, frameWidth - 2, 1);
    }

    private void paintConfirm(Graphics graphics) {
        int twoLines = 0;
        paintMenuBackground(graphics);
        String question = new StringBuffer().append(gameTexts[21]).append(" ").append(gameTexts[22]).toString();
        int textW;
        // If the question and its second part together are wider than the screen minus 3, they go
        // on separate lines and the box takes the first part's width.
        if ((textW = textWidth(question)) > width - 3) {
            twoLines = 1;
            textW = textWidth(gameTexts[21]);
        }
        // The two-line layout is 10 pixels taller to fit the extra line.
        if (twoLines != 0) {
            fillFrame(graphics, centerX - (textW >> 1) - 2, centerY - 12, textW + 4, 44, 865885);
            drawCenteredText(graphics, gameTexts[21], centerY - 10);
            drawCenteredText(graphics, gameTexts[22], centerY - 8 + 12);
            drawCenteredText(graphics, gameTexts[23], centerY + 20);
        } else {
            fillFrame(graphics, centerX - (textW >> 1) - 2, centerY - 12, textW + 4, 34, 865885);
            drawCenteredText(graphics, question, centerY - 10);
            drawCenteredText(graphics, gameTexts[23], centerY + 10);
        }
        drawSoftKey(graphics, leftSoftX, softKeyY, gameTexts[11]);
        drawSoftKey(graphics, rightSoftX, softKeyY, gameTexts[12]);
    }

    private void paintCredits(Graphics graphics) {
        // Fills past the visible area by the game offsets on both sides.
        graphics.setClip(0, 0, width + (game.offsetX << 1), height + (game.offsetY << 1));
        graphics.setColor(546721);
        graphics.fillRect(0, 0, width + (game.offsetX << 1), height + (game.offsetY << 1));
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 13, height + (game.offsetY << 1));
        // Highlight behind the chosen option; its width follows that option's label.
        fillFrame(graphics, centerX - 30, 18 + menuIndex * 12, 2 + textWidth(gameTexts[menuIndex]), 12, 865885);
        graphics.setClip(0, 0, width, height);
        // Two options from gameTexts[0] and [1]. In state 10 selectMenuItem stores menuIndex as
        // the language.
        for (int option = 0; option < 2; option++) {
            drawText(graphics, gameTexts[option], centerX - 28, 20 + option * 12);
        }
        graphics.setClip(0, 0, width, height);
        graphics.setColor(536400);
        graphics.fillRect(0, height - 14, 6 + textWidth("Ok"), 12);
        drawText(graphics, "Ok", 3, height - 12);
    }

    private void paintOrderSummary(Graphics graphics) {
        String secondLine = null;
        String title = gameTexts[63];
        String firstLine;
        int boxHeight;
        // When both amounts are non-zero, both lines and a taller box are shown; otherwise only
        // the non-zero line.
        if (lastSalesA != 0 && lastSalesB != 0) {
            firstLine = new StringBuffer().append(menuTexts[54]).append(": x").append(lastSalesB).toString();
            secondLine = new StringBuffer().append(menuTexts[55]).append(": x").append(lastSalesA).toString();
            boxHeight = 56;
        } else {
            if (lastSalesA == 0) {
                firstLine = new StringBuffer().append(menuTexts[54]).append(": x").append(lastSalesB).toString();
            } else {
                firstLine = new StringBuffer().append(menuTexts[55]).append(": x").append(lastSalesA).toString();
            }
            boxHeight = 44;
        }
        // The box is 1.5 times the title width, or width - 6 at x 0 when that would not fit.
        int boxWidth = 3 * textWidth(title) / 2;
        int boxX;
        if ((boxX = centerX - (boxWidth >> 1) - 3) < 0 || boxWidth + 6 > width) {
            boxWidth = width - 6;
            boxX = 0;
        }
        int boxY = centerY - 24;
        drawShadowBox(graphics, boxX, boxY - 2, boxWidth + 6, boxHeight, 16777215, 0);
        drawCenteredTitle(graphics, title, boxY + 2);
        drawSmallText(graphics, firstLine, boxX + 10, boxY + 12 + 3);
        if (secondLine != null) {
            drawSmallText(graphics, secondLine, boxX + 10, boxY + 24 + 4);
        }
        // The soft key shows the first word of gameTexts[3], which therefore must contain a space.
        int space = gameTexts[3].indexOf(32);
        String label = gameTexts[3].substring(0, space);
        drawSoftKey(graphics, leftSoftX, softKeyY, label);
    }

    private void paintTicker(Graphics graphics, boolean tip) {
        graphics.setClip(0, 0, width, height);
        // Bar between y 82 and 97 with a one-pixel border above and below.
        graphics.setColor(1392745);
        graphics.fillRect(0, 82, width, 1);
        graphics.fillRect(0, 97, width, 1);
        graphics.setColor(14733777);
        graphics.fillRect(0, 83, width, 14);
        // Tip mode shows menuTexts[62 + tickerIndex]; otherwise the ranking notice gameTexts[80].
        if (tip) {
            drawSmallText(graphics, menuTexts[62 + tickerIndex], tickerX, 87);
            return;
        }
        drawSmallText(graphics, gameTexts[80], tickerX, 87);
    }

    private void paintGameScreen(Graphics graphics) {
        String leftLabel = "";
        String rightLabel = gameTexts[15];
        // Shop background: the left strip is 15 pixels wide here, 2 wider than on the menu
        // screens.
        fillBackground(15263976, graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 15, height);
        uiSprites.drawFrame(graphics, 0, 25, 0);
        overlaySprites.drawFrame(graphics, 12, 21, 0);
        // Tab column: a top cap, eight body frames, then a bottom cap.
        int tabY = 21 + overlaySprites.frameHeight(0);
        int row;
        for (row = 0; row < 8; row++) {
            overlaySprites.drawFrame(graphics, 12, tabY + row * overlaySprites.frameHeight(4), 4);
        }
        overlaySprites.drawFrame(graphics, 12, tabY + row * overlaySprites.frameHeight(4), 8);
        // Stock bar at the top: start frame 4, join frame 5, three pairs of frames 6 and 5, then
        // end frame 7.
        uiSprites.drawFrame(graphics, 24, 9, 4);
        int barX = 24 + uiSprites.frameWidth(4);
        uiSprites.drawFrame(graphics, barX, 9, 5);
        int slotsX = barX + uiSprites.frameWidth(5);
        int slot;
        // Each pair advances by one frame 6 width plus one frame 5 width.
        for (slot = 0; slot < 3; slot++) {
            uiSprites.drawFrame(graphics, slotsX + (slot * uiSprites.frameWidth(6) + slot * uiSprites.frameWidth(5)), 9,
                    6);
            uiSprites.drawFrame(graphics,
                    slotsX + (slot * uiSprites.frameWidth(5) + (slot + 1) * uiSprites.frameWidth(6)), 9, 5);
        }
        int endX = slotsX + (slot * uiSprites.frameWidth(5) + slot * uiSprites.frameWidth(6));
        uiSprites.drawFrame(graphics, endX, 9, 7);
        int cornerX = endX + (uiSprites.frameWidth(7) - 1);
        // Corner decoration placed one pixel inside the end of the bar.
        itemSprites.drawFrame(graphics, cornerX, 0, 18);
        // Only the on-screen row is needed, since the highlight is drawn in screen rows.
        int selectedRow = topIndex;
        if (blinkTimer % 2 == 0) {
            overlaySprites.drawFrame(graphics, 12, 34 + 18 * selectedRow, 12);
        }
        // Eight visible tabs starting at topLimit, each 18 pixels apart, with its own vertical
        // nudge.
        for (int tab = 0; tab < 8; tab++) {
            int frame = iconFrames[topLimit + tab];
            int offset = iconOffsets[topLimit + tab];
            itemSprites.drawFrame(graphics, 15, 34 + 18 * tab + offset, frame);
        }
        uiSprites.drawFrame(graphics, 23, 1, 25);
        uiSprites.drawFrame(graphics, marginX + 1, 7, 43);
        uiSprites.drawFrame(graphics, centerX - 1, 2, 33);
        uiSprites.drawFrame(graphics, width - (marginX + 5), 2, 24);
        // In state 15 the soft key labels follow the page. The supplier page offers buying only
        // when that supplier is not owned and is affordable; the add-on page shows one of two
        // labels by ownership; the stock page offers buying once any count is non-zero.
        if (state == 15) {
            switch (submenuIndex) {
                case 1:
                    leftLabel = gameTexts[16];
                    rightLabel = gameTexts[15];
                    break;
                case 3:
                    // Same condition handleGameKey checks before asking for confirmation.
                    if (!playerData.ownedSuppliers[eggLevel] && suppliers[eggLevel].price <= playerData.cash) {
                        leftLabel = gameTexts[17];
                    }
                    rightLabel = gameTexts[20];
                    break;
                case 4:
                    // columnIndex 0 is the first add-on, any other value the second.
                    if (columnIndex == 0) {
                        if (!playerData.ownsFirstAddOn) {
                            leftLabel = gameTexts[18];
                            break;
                        }
                        leftLabel = gameTexts[19];
                        break;
                    }
                    if (!playerData.ownsSecondAddOn) {
                        leftLabel = gameTexts[18];
                        break;
                    }
                    leftLabel = gameTexts[19];
                    break;
                case 7:
                    {
                        // Stops at the first good with a count. With an empty cart the right label
                        // stays gameTexts[15].
                        int item = 0;
                        while (true) {
                            if (item >= 4) {
                                break;
                            }
                            if (purchaseCounts[item] != 0) {
                                leftLabel = gameTexts[17];
                                rightLabel = gameTexts[20];
                                break;
                            }
                            rightLabel = gameTexts[15];
                            item++;
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if (state == 17) {
            leftLabel = gameTexts[11];
            rightLabel = gameTexts[12];
        } else if (state == 33) {
            leftLabel = "Ok";
        } else if (state == 18) {
            rightLabel = gameTexts[15];
        } else if (submenuIndex == 8) {
            leftLabel = gameTexts[24];
        } else {
            leftLabel = gameTexts[14];
        }
        drawSoftKey(graphics, leftSoftX, softKeyY, leftLabel);
        // The tip screen shows only the Ok key.
        if (state != 33) {
            drawSoftKey(graphics, rightSoftX, softKeyY, rightLabel);
        }
        // Stock counts in the order fruit, milk, sugar, cones, 29 pixels apart.
        drawStockCount(graphics, 49, 12, playerData.fruitStock);
        drawStockCount(graphics, 78, 12, playerData.milkStock);
        drawStockCount(graphics, 107, 12, playerData.sugarStock);
        drawStockCount(graphics, 136, 12, playerData.coneStock);
        // Page content is drawn before the cash counter, so the counter stays on top.
        paintShopPage(graphics);
        drawCashCounter(graphics, width - 27, 35, playerData.cash);
    }

    private void paintShopPage(Graphics graphics) {
        paintShopFrame(graphics);
        // Pages 2 to 4 share the selector frame, and pages 6 and 7 the recipe frame.
        if (submenuIndex >= 2 && submenuIndex <= 4) {
            paintSelectorFrame(graphics);
        } else if (submenuIndex >= 6 && submenuIndex <= 7) {
            paintRecipeFrame(graphics);
        }
        // Page painter by submenuIndex.
        switch (submenuIndex) {
            case 0:
                paintWeatherPage(graphics);
                return;
            case 1:
                paintReportsPage(graphics);
                return;
            case 2:
                paintLocationPage(graphics);
                return;
            case 3:
                paintSupplierPage(graphics);
                return;
            case 4:
                paintAddOnPage(graphics);
                return;
            case 5:
                paintPricePage(graphics);
                return;
            case 6:
                paintRecipePage(graphics);
                return;
            case 7:
                paintStockPage(graphics);
                return;
            case 8:
                paintStartPage(graphics);
                break;
            default:
                break;
        }
    }

    private void paintShopFrame(Graphics graphics) {
        // Outer page panel with a shadow; corner frames are drawn over its four corners.
        drawShadowBox(graphics, 46, 37, 125, 154, 13418174, 10717577);
        graphics.setColor(14600906);
        graphics.drawRect(47, 38, 122, 151);
        uiSprites.drawFrame(graphics, 46, 37, 47);
        uiSprites.drawFrame(graphics, width - 13, 37, 48);
        uiSprites.drawFrame(graphics, width - 13, 183, 62);
        uiSprites.drawFrame(graphics, 46, 183, 61);
    }

    private void paintSelectorFrame(Graphics graphics) {
        // Title plate, a value strip under it, and a bordered lower panel with corner frames.
        paintTitleBox(graphics, marginX + 2, 44, 22, 7);
        // The clip limits each fill to its own box.
        graphics.setClip(centerX - 24, centerY - 12, 89, 12);
        graphics.setColor(14600906);
        graphics.fillRect(centerX - 24, centerY - 12, 89, 12);
        // Lower panel 109 × 68, starting 5 pixels below center.
        graphics.setClip(marginX - 4, centerY + 5, 109, 68);
        graphics.setColor(14733777);
        graphics.fillRect(marginX - 4, centerY + 5, 109, 68);
        graphics.setColor(11902108);
        graphics.drawRect(marginX - 4, centerY + 5, 109, 68);
        uiSprites.drawFrame(graphics, marginX - 4, centerY + 5, 52);
        uiSprites.drawFrame(graphics, width - 20, centerY + 5, 53);
        uiSprites.drawFrame(graphics, width - 20, height - 38, 66);
        uiSprites.drawFrame(graphics, marginX - 4, height - 38, 65);
    }

    private void paintRecipeFrame(Graphics graphics) {
        // Page 7 moves the panel 10 pixels down, makes it 10 pixels shorter, moves the title 8
        // pixels left and widens it, and uses four columns instead of three.
        int shiftX = 0;
        int extraWidth = 0;
        int panelY = centerY + 15;
        int panelHeight = 58;
        // Page 7 layout values.
        if (submenuIndex == 7) {
            panelY = centerY + 25;
            panelHeight = 48;
            shiftX = 8;
            extraWidth = 4;
        }
        paintTitleBox(graphics, marginX + 2 - shiftX, 44, 22 + extraWidth, 14);
        // Page 7 also gets a strip for the cart total.
        if (submenuIndex == 7) {
            graphics.setClip(marginX + 7, centerY + 13, 87, 10);
            graphics.setColor(12501739);
            graphics.fillRect(marginX + 7, centerY + 13, 87, 10);
        }
        graphics.setClip(marginX - 4, panelY, 109, panelHeight);
        graphics.setColor(14733777);
        graphics.fillRect(marginX - 4, panelY, 109, panelHeight);
        graphics.setColor(11902108);
        graphics.drawRect(marginX - 4, panelY, 109, panelHeight);
        uiSprites.drawFrame(graphics, marginX - 4, panelY, 52);
        uiSprites.drawFrame(graphics, width - 20, panelY, 53);
        uiSprites.drawFrame(graphics, width - 20, height - 38, 66);
        uiSprites.drawFrame(graphics, marginX - 4, height - 38, 65);
        graphics.setColor(3821468);
        int labelShift;
        int firstColumnX;
        int columns;
        // Page 7 has four columns starting at the panel edge; page 6 has three columns starting 13
        // pixels further in.
        if (submenuIndex == 7) {
            labelShift = 13;
            firstColumnX = marginX - 4;
            columns = 4;
        } else {
            labelShift = 0;
            firstColumnX = marginX + 9;
            columns = 3;
        }
        // Outside the tab list the selected column gets the full frame 17 and, while cursorAnim
        // runs, an arrow above or below it. Other columns show only the middle of frame 17 and a
        // short line.
        for (int column = 0; column < columns; column++) {
            if (columnIndex == column && state != 14) {
                // Columns step by the frame width minus 9, so neighbouring frames overlap by 9
                // pixels.
                itemSprites.drawFrame(graphics, firstColumnX + column * (itemSprites.frameWidth(17) - 9), contentY - 20,
                        17);
                // Negative cursorAnim (after action 1) shows frame 14 above; positive shows frame
                // 11 below.
                if (cursorAnim < 0) {
                    itemSprites.drawFrame(graphics,
                            centerX - 10 - labelShift + column * (itemSprites.frameWidth(17) - 9), contentY - 16, 14);
                } else if (cursorAnim > 0) {
                    itemSprites.drawFrame(graphics,
                            centerX - 5 - labelShift + column * (itemSprites.frameWidth(17) - 9), centerY - 3, 11);
                }
            } else {
                // Draws frame 17 without 13 pixels at its top and bottom.
                itemSprites.drawFramePart(graphics, firstColumnX + column * (itemSprites.frameWidth(17) - 9),
                        13 + contentY - 20, 0, 13, itemSprites.frameWidth(17), itemSprites.frameHeight(17) - 26, 17);
                int lineX = firstColumnX + 3 + column * (itemSprites.frameWidth(17) - 9);
                int lineY = 13 + contentY - 20 + (itemSprites.frameHeight(17) - 26 - 1);
                graphics.setClip(lineX, lineY, 4, 1);
                graphics.drawLine(lineX, lineY, lineX + 4, lineY);
            }
        }
        // Ingredient icons, shifted left by labelShift on page 7; page 7 adds a fourth icon.
        uiSprites.drawFrame(graphics, marginX + 12 - labelShift, contentY - 2, 25);
        uiSprites.drawFrame(graphics, centerX + 13 - labelShift, contentY + 6, 43);
        uiSprites.drawFrame(graphics, width - marginX + 5 - labelShift, contentY + 2, 33);
        if (submenuIndex == 7) {
            uiSprites.drawFrame(graphics, width - 44, contentY + 1, 24);
        }
        // In state 15 the side arrows and the highlight icon of the selected column are drawn.
        if (state != 14) {
            int leftShift = 0;
            int rightShift = 0;
            if (submenuIndex == 7) {
                leftShift = 5;
                rightShift = 6;
            }
            itemSprites.drawFrame(graphics, marginX - 6 - leftShift, contentY + 5, 7);
            itemSprites.drawFrame(graphics, width - 16 + rightShift, contentY + 5, 8);
            // Highlight icon for the selected column, one per column index.
            switch (columnIndex) {
                case 0:
                    uiSprites.drawFrame(graphics, marginX + 11 - labelShift, contentY - 3, 72);
                    return;
                case 1:
                    uiSprites.drawFrame(graphics, centerX + 12 - labelShift, contentY - 1, 75);
                    return;
                case 2:
                    uiSprites.drawFrame(graphics, width - marginX + 4 - labelShift, contentY, 74);
                    return;
                case 3:
                    uiSprites.drawFrame(graphics, width - 45, contentY, 73);
                    break;
                default:
                    break;
            }
        }
    }

    private void paintWeatherPage(Graphics graphics) {
        paintTitleBox(graphics, marginX - 4, 44, 22, 7);
        String date;
        // The date prefix letters depend on whether the language index is 0.
        if (game.settings.language == 0) {
            date = new StringBuffer().append("D:").append(playerData.day).append(" M:").append(playerData.month)
                    .append(" Y:").append(playerData.year).toString();
        } else {
            date = new StringBuffer().append("G:").append(playerData.day).append(" M:").append(playerData.month)
                    .append(" A:").append(playerData.year).toString();
        }
        // Date line at the top of the page, split in two if it is too wide.
        drawWrappedName(graphics, date, 103, 50);
        graphics.setClip(marginX - 4, 44, width - 30, centerY - 24);
        graphics.setColor(8428240);
        // Separator line, clipped to the top area.
        graphics.drawLine(marginX - 1, contentY - 9, height - contentY + 9, contentY - 9);
        drawShadowBox(graphics, centerX - 6, contentY - 4, 50, 13, 14733777, 8428240);
        graphics.setClip(marginX - 4, centerY - 13, 109, 86);
        graphics.setColor(14733777);
        graphics.fillRect(marginX - 4, centerY - 13, 109, 86);
        graphics.setColor(11902108);
        graphics.drawRect(marginX - 4, centerY - 13, 109, 86);
        uiSprites.drawFrame(graphics, marginX - 4, centerY - 13, 52);
        uiSprites.drawFrame(graphics, width - 20, centerY - 13, 53);
        uiSprites.drawFrame(graphics, width - 20, height - 38, 66);
        uiSprites.drawFrame(graphics, marginX - 4, height - 38, 65);
        // The weather value is used directly as the uiSprites frame, right-aligned 10 pixels left
        // of center.
        uiSprites.drawFrame(graphics, centerX - 10 - uiSprites.frameWidth(playerData.weather), contentY - 6,
                playerData.weather);
        drawLabelText(graphics, new StringBuffer().append("").append(playerData.temperature).append("' C").toString(),
                centerX + 3, contentY - 1);
        // The day's event text is menuTexts[eventId], wrapped inside the lower panel and offset by
        // scrollOffset.
        drawWrappedText(graphics, menuTexts[playerData.eventId], centerY - 5, height - 38, centerX - 27, centerY - 4);
        drawScrollArrows(graphics, width - 40, height - 26);
    }

    private void paintLocationPage(Graphics graphics) {
        // Rent of the shown location, followed by a space and the 0x7f glyph.
        String rent = new StringBuffer().append(formatMoney(locations[milkLevel].rent)).append(" ").append('\u007f')
                .toString();
        // Box behind the reputation label and bar.
        drawShadowBox(graphics, marginX + 3, centerY + 30, 96, 38, 12501739, 10790845);
        int leftX = marginX + 1;
        int leftY = contentY - 16;
        int rightX = width - 38;
        int rightY = contentY - 6;
        // Arrow offsets follow the animation counters: cursorRow > 0 lifts the right arrow by 1
        // pixel, and cursorCol 1 or 2 moves the left arrow 7 or 11 pixels left and 5 or 9 pixels
        // down.
        if (cursorRow > 0) {
            rightY--;
        }
        if (cursorCol == 1) {
            leftX -= 7;
            leftY += 5;
        } else if (cursorCol == 2) {
            leftX -= 11;
            leftY += 9;
        }
        int leftFrame;
        int rightFrame;
        boolean active;
        // Only state 15 uses the animated frames. Otherwise fixed frames 5 and 6 are drawn in
        // their inactive form.
        if (state == 15) {
            leftFrame = barFillWidths[cursorCol];
            rightFrame = barBaseWidths[cursorRow];
            active = true;
        } else {
            active = false;
            leftFrame = 5;
            rightFrame = 6;
        }
        drawSelectorArrow(graphics, rightX, rightY, rightFrame, active);
        drawSelectorArrow(graphics, leftX, leftY, leftFrame, active);
        // Icon, price, name and shadow of the location at milkLevel.
        locationSprites.drawFrame(graphics, centerX - 7, contentY - 16, locations[milkLevel].icon);
        drawSmallText(graphics, rent, width - 24 - textWidth(rent), centerY - 10);
        drawWrappedName(graphics, locations[milkLevel].name, centerX + 20, centerY + 16);
        drawShadow(graphics, centerX - 7, contentY - 16, locIconWidth, locIconHeight, 6843788);
        drawInfoText(graphics, menuTexts[47], centerX + 20, centerY + 40);
        // Reputation bar out of 100.
        BaseScreen.drawProgressBar(graphics, 69, 154, 80, 14, 18058, 13418174, 4229839,
                locations[milkLevel].reputation, 100);
    }

    private void paintStartPage(Graphics graphics) {
        // Same frame as the selector pages, without the value strip.
        paintTitleBox(graphics, marginX + 2, 44, 22, 7);
        graphics.setClip(marginX - 4, centerY + 5, 109, 68);
        graphics.setColor(14733777);
        graphics.fillRect(marginX - 4, centerY + 5, 109, 68);
        graphics.setColor(11902108);
        graphics.drawRect(marginX - 4, centerY + 5, 109, 68);
        uiSprites.drawFrame(graphics, marginX - 4, centerY + 5, 52);
        uiSprites.drawFrame(graphics, width - 20, centerY + 5, 53);
        uiSprites.drawFrame(graphics, width - 20, height - 38, 66);
        uiSprites.drawFrame(graphics, marginX - 4, height - 38, 65);
        // Shows the chosen location with two info lines.
        locationSprites.drawFrame(graphics, centerX - 7, contentY - 16, locations[milkLevel].icon);
        drawWrappedName(graphics, locations[milkLevel].name, centerX + 20, centerY + 16);
        drawInfoText(graphics, gameTexts[25], centerX + 20, centerY + 33);
        drawInfoText(graphics, gameTexts[26], centerX + 20, centerY + 50);
    }

    private void paintReportsPage(Graphics graphics) {
        // Rows 0, 1 and 5 show the report panels; rows 2 to 4 show a titled history list.
        switch (toggleRow) {
            case 0:
                firstToggle.paint(graphics, 51, 41);
                return;
            case 1:
                secondToggle.paint(graphics, 51, 41);
                return;
            case 2:
                {
                    // Title tab sized to the upper-cased label plus 4 pixels.
                    String title = gameTexts[73].toUpperCase();
                    graphics.setClip(50, 43, 117, 9);
                    BaseScreen.drawTab(graphics, 50, 43, 4 + labelWidth(title), 8, 9466130, 15263976);
                    drawHeaderText(graphics, title, 52, 45);
                    choiceListA.paint(graphics, 50, 53);
                    return;
                }
            case 3:
                {
                    String title = gameTexts[74].toUpperCase();
                    graphics.setClip(50, 43, 117, 9);
                    BaseScreen.drawTab(graphics, 50, 43, 4 + labelWidth(title), 8, 9466130, 15263976);
                    drawHeaderText(graphics, title, 52, 45);
                    choiceListB.paint(graphics, 50, 53);
                    return;
                }
            case 4:
                {
                    String title = gameTexts[75].toUpperCase();
                    graphics.setClip(50, 43, 117, 9);
                    BaseScreen.drawTab(graphics, 50, 43, 4 + labelWidth(title), 8, 9466130, 15263976);
                    drawHeaderText(graphics, title, 52, 45);
                    choiceListC.paint(graphics, 50, 53);
                    return;
                }
            case 5:
                thirdToggle.paint(graphics, 51, 41);
                break;
            default:
                break;
        }
    }

    private void paintSupplierPage(Graphics graphics) {
        // Price of the shown supplier.
        String price = new StringBuffer().append(formatMoney(suppliers[eggLevel].price)).append(" ").append('\u007f')
                .toString();
        int leftX = marginX + 1;
        int leftY = contentY - 16;
        int rightX = width - 38;
        int rightY = contentY - 6;
        if (cursorRow > 0) {
            rightY--;
        }
        if (cursorCol == 1) {
            leftX -= 7;
            leftY += 5;
        } else if (cursorCol == 2) {
            leftX -= 11;
            leftY += 9;
        }
        int leftFrame;
        int rightFrame;
        boolean active;
        if (state == 15) {
            leftFrame = barFillWidths[cursorCol];
            rightFrame = barBaseWidths[cursorRow];
            active = true;
        } else {
            active = false;
            leftFrame = 5;
            rightFrame = 6;
        }
        drawSelectorArrow(graphics, rightX, rightY, rightFrame, active);
        drawSelectorArrow(graphics, leftX, leftY, leftFrame, active);
        // Supplier icons come from overlaySprites, unlike add-on icons, which come from
        // itemSprites.
        overlaySprites.drawFrame(graphics, centerX + 4, contentY - 16, suppliers[eggLevel].icon);
        drawSmallText(graphics, price, width - 24 - textWidth(price), centerY - 10);
        drawWrappedName(graphics, suppliers[eggLevel].name, centerX + 20, centerY + 12);
        drawShadow(graphics, centerX + 4, contentY - 16, flavorIconWidth, flavorIconHeight, 6843788);
        // Description is menuTexts[26 + eggLevel].
        drawWrappedText(graphics, menuTexts[26 + eggLevel], centerY + 20, height - 38, centerX - 27, centerY + 26);
        drawScrollArrows(graphics, width - 40, height - 26);
        // Owned suppliers get the mark frame 16 next to the icon.
        if (playerData.ownedSuppliers[eggLevel]) {
            itemSprites.drawFrame(graphics, centerX + 32, contentY - 19, 16);
        }
    }

    private void paintAddOnPage(Graphics graphics) {
        // Same arrow animation rules as the location page.
        int leftX = marginX + 1;
        int leftY = contentY - 16;
        int rightX = width - 38;
        int rightY = contentY - 6;
        if (cursorRow > 0) {
            rightY--;
        }
        if (cursorCol == 1) {
            leftX -= 7;
            leftY += 5;
        } else if (cursorCol == 2) {
            leftX -= 11;
            leftY += 9;
        }
        int leftFrame;
        int rightFrame;
        boolean active;
        if (state == 15) {
            leftFrame = barFillWidths[cursorCol];
            rightFrame = barBaseWidths[cursorRow];
            active = true;
        } else {
            active = false;
            leftFrame = 5;
            rightFrame = 6;
        }
        drawSelectorArrow(graphics, rightX, rightY, rightFrame, active);
        drawSelectorArrow(graphics, leftX, leftY, leftFrame, active);
        // Add-on at flavorIndex with its price, name and shadow.
        itemSprites.drawFrame(graphics, centerX + 4, contentY - 16, addOns[flavorIndex].icon);
        String price = new StringBuffer().append(formatMoney(addOns[flavorIndex].price)).append(" ").append('\u007f')
                .toString();
        drawSmallText(graphics, price, width - 24 - textWidth(price), centerY - 10);
        drawWrappedName(graphics, addOns[flavorIndex].name, centerX + 20, centerY + 12);
        drawShadow(graphics, centerX + 4, contentY - 16, flavorIconWidth, flavorIconHeight, 6843788);
        // Description is menuTexts[37 + flavorIndex].
        drawWrappedText(graphics, menuTexts[37 + flavorIndex], centerY + 20, height - 38, centerX - 27, centerY + 26);
        drawScrollArrows(graphics, width - 40, height - 26);
        // Owned mark for whichever add-on is shown.
        if (playerData.ownsSecondAddOn && flavorIndex == 1) {
            itemSprites.drawFrame(graphics, centerX + 32, contentY - 19, 16);
        }
        if (playerData.ownsFirstAddOn && flavorIndex == 0) {
            itemSprites.drawFrame(graphics, centerX + 32, contentY - 19, 16);
        }
    }

    private void paintPricePage(Graphics graphics) {
        int adFrame = 0;
        int topLeftX;
        int topLeftY;
        int topRightX;
        int topRightY;
        int bottomLeftX;
        int bottomLeftY;
        int bottomRightX;
        int bottomRightY;
        int pageFrame;
        // subPage 0 shows price above advertising. subPages 1 and 2 move advertising to the top
        // and show portions per batch below.
        if (subPage == 0) {
            topLeftX = marginX + 1;
            topLeftY = contentY - 16;
            topRightX = width - 38;
            topRightY = contentY - 6;
            bottomLeftX = marginX + 1;
            bottomLeftY = centerY + 6;
            bottomRightX = width - 38;
            bottomRightY = centerY + 14;
            paintTitleBox(graphics, marginX + 2, 44, 22, 7);
            drawShadowBox(graphics, centerX - 2, contentY - 9, 45, 16, 14733777, 8428208);
            pageFrame = 71;
            paintTitleBox(graphics, marginX + 2, centerY - 4, 22, 16);
            drawShadowBox(graphics, centerX - 2, centerY + 13, 45, 16, 14733777, 8428208);
            drawShadowBox(graphics, centerX - 14, centerY + 38, 69, 32, 12501739, 10790845);
        } else {
            topLeftX = marginX + 1;
            topLeftY = 54;
            topRightX = width - 38;
            topRightY = 64;
            bottomLeftX = marginX + 1;
            bottomLeftY = 141;
            bottomRightX = width - 38;
            bottomRightY = 149;
            pageFrame = 70;
            paintTitleBox(graphics, marginX + 2, 44, 22, 16);
            drawShadowBox(graphics, centerX - 2, 61, 45, 16, 14733777, 8428208);
            drawShadowBox(graphics, centerX - 14, 86, 69, 32, 12501739, 10790845);
            paintTitleBox(graphics, marginX + 2, 131, 22, 7);
            drawShadowBox(graphics, centerX - 2, 148, 45, 16, 14733777, 8428208);
        }
        int topLeftFrame;
        int topRightFrame;
        int bottomLeftFrame;
        int bottomRightFrame;
        boolean topActive;
        boolean bottomActive;
        // In state 15 the arrows of the row being edited animate: the top pair for subPages 0 and
        // 1, the bottom pair for 2.
        if (state == 15) {
            if (subPage == 0) {
                topLeftFrame = barFillWidths[cursorCol];
                topRightFrame = barBaseWidths[cursorRow];
                bottomLeftFrame = 5;
                bottomRightFrame = 6;
                topActive = true;
            } else if (subPage == 1) {
                topLeftFrame = barFillWidths[cursorCol];
                topRightFrame = barBaseWidths[cursorRow];
                bottomLeftFrame = 5;
                bottomRightFrame = 6;
                topActive = true;
            } else {
                topLeftFrame = 5;
                topRightFrame = 6;
                bottomLeftFrame = barFillWidths[cursorCol];
                bottomRightFrame = barBaseWidths[cursorRow];
                topActive = false;
            }
            bottomActive = !topActive;
        } else {
            bottomActive = false;
            topActive = false;
            bottomLeftFrame = 5;
            topLeftFrame = 5;
            bottomRightFrame = 6;
            topRightFrame = 6;
        }
        // The animation offsets go to whichever pair is being edited.
        if (cursorRow > 0) {
            if (subPage < 2) {
                topRightY--;
            } else {
                bottomRightY--;
            }
        }
        // cursorCol 1 or 2 shifts the left arrow 7 or 11 pixels left and 5 or 9 pixels down.
        if (cursorCol == 1) {
            if (subPage < 2) {
                topLeftX -= 7;
                topLeftY += 5;
            } else {
                bottomLeftX -= 7;
                bottomLeftY += 5;
            }
        } else if (cursorCol == 2) {
            if (subPage < 2) {
                topLeftX -= 11;
                topLeftY += 9;
            } else {
                bottomLeftX -= 11;
                bottomLeftY += 9;
            }
        }
        // All four arrows are drawn; only the active pair uses the animated frames.
        drawSelectorArrow(graphics, topRightX, topRightY, topRightFrame, topActive);
        drawSelectorArrow(graphics, topLeftX, topLeftY, topLeftFrame, topActive);
        drawSelectorArrow(graphics, bottomRightX, bottomRightY, bottomRightFrame, bottomActive);
        drawSelectorArrow(graphics, bottomLeftX, bottomLeftY, bottomLeftFrame, bottomActive);
        // subPage 0 shows price and advertising amounts; the others show advertising and portions.
        if (subPage == 0) {
            drawWrappedName(graphics, menuTexts[48], centerX + 21, contentY - 20);
            drawPrice(graphics, centerX + 21, contentY - 4, playerData.price);
            drawWrappedName(graphics, menuTexts[49], centerX + 21, centerY + 2);
            drawPrice(graphics, centerX + 21, centerY + 18, playerData.advertising);
            // Advertising picks a poster frame by range: 1 to 950 gives 5, 951 to 1950 gives 11,
            // 1951 to 3000 gives 15. Zero draws no poster.
            if (playerData.advertising > 0 && playerData.advertising <= 950) {
                adFrame = 5;
            } else if (playerData.advertising > 950 && playerData.advertising <= 1950) {
                adFrame = 11;
            } else if (playerData.advertising > 1950 && playerData.advertising <= 3000) {
                adFrame = 15;
            }
            if (playerData.advertising > 0) {
                overlaySprites.drawFrame(graphics, centerX + 4, centerY + 39, adFrame);
            }
        } else {
            // Portions are shown as a plain number without the money format.
            drawWrappedName(graphics, menuTexts[50], centerX + 21, 136);
            drawInfoText(graphics, new StringBuffer().append(playerData.portionsPerBatch).append("").toString(),
                    centerX + 20, 152);
            drawWrappedName(graphics, menuTexts[49], centerX + 21, 49);
            drawPrice(graphics, centerX + 21, 65, playerData.advertising);
            if (playerData.advertising > 0 && playerData.advertising <= 950) {
                adFrame = 5;
            } else if (playerData.advertising > 950 && playerData.advertising <= 1950) {
                adFrame = 11;
            } else if (playerData.advertising > 1950 && playerData.advertising <= 3000) {
                adFrame = 15;
            }
            if (playerData.advertising > 0) {
                overlaySprites.drawFrame(graphics, centerX + 4, 86, adFrame);
            }
        }
        // Page indicator frame, 71 on the first row group and 70 on the others.
        uiSprites.drawFrame(graphics, width - 40, height - 26, pageFrame);
    }

    private void paintRecipePage(Graphics graphics) {
        int ingredientCost;
        // Portion cost in cents: the batch ingredient cost (ratio × unit cost / 10000 per good)
        // divided by portionsPerBatch, plus one cone. Example: ratios 4, 3, 3 at 20, 30 and 10
        // cents give 80 + 90 + 30 = 200; with 10 portions that is 20, plus a 5-cent cone makes 25.
        int portionCost = (ingredientCost = playerData.fruitRatio * (int) (playerData.fruitUnitCost / 10000L)
                + playerData.milkRatio * (int) (playerData.milkUnitCost / 10000L)
                + playerData.sugarRatio * (int) (playerData.sugarUnitCost / 10000L)) / playerData.portionsPerBatch
                + (int) (playerData.coneUnitCost / 10000L);
        // Margin per portion. Example: with a price of 100 and the cost above, the page shows 75.
        int margin = playerData.price - portionCost;
        drawWrappedName(graphics, menuTexts[51], centerX + 21, centerY + 21);
        // The cost line shows the whole batch's ingredient cost, not the per-portion cost.
        drawCostLine(graphics, centerX + 21, centerY + 31, ingredientCost);
        drawMarginLine(graphics, centerX + 21, centerY + 51, margin);
        // Ratios drawn 25 pixels apart, each right-aligned at its x.
        drawSmallNumber(graphics, centerX + 3 + 0, contentY - 4, playerData.fruitRatio);
        drawSmallNumber(graphics, centerX + 3 + 25, contentY - 4, playerData.milkRatio);
        drawSmallNumber(graphics, centerX + 3 + 50, contentY - 4, playerData.sugarRatio);
    }

    private void paintStockPage(Graphics graphics) {
        // Name and pack prices of the good in the selected column.
        drawWrappedName(graphics, menuTexts[54 + columnIndex], centerX + 21, centerY + 30);
        // Also recomputes cartTotal and lineTotals as a side effect of painting.
        drawCartTotal(graphics, centerX + 15, centerY + 15);
        drawPackPrices(graphics, centerX + 21, centerY + 42, columnIndex);
        // Cart counts for all four goods, 25 pixels apart.
        for (int item = 0; item < 4; item++) {
            drawSmallNumber(graphics, centerX - 9 + item * 25, contentY - 4, purchaseCounts[item]);
        }
    }

    private void paintStatusBanner(Graphics graphics) {
        String message = menuTexts[60];
        // Box 1.5 times the message width, centered, with a shadow.
        int boxWidth = textWidth(message) * 3 / 2;
        drawShadowBox(graphics, (width - boxWidth >> 1) - 3, centerY - 1 - 9, boxWidth + 6, 26, 16777215, 0);
        drawCenteredTitle(graphics, message, centerY);
    }

    private void paintHintBanner(Graphics graphics) {
        String message = menuTexts[61];
        int boxWidth = textWidth(message) * 3 / 2;
        drawShadowBox(graphics, (width - boxWidth >> 1) - 3, centerY - 1 - 9, boxWidth + 6, 26, 16777215, 0);
        drawCenteredTitle(graphics, message, centerY);
    }

    private void paintWorld(Graphics graphics) {
        // Customers first, then the HUD over them.
        paintCustomers(graphics);
        paintHud(graphics);
    }

    // Draws the customers ordered by depth, with the vendor placed between them.
    private void paintCustomers(Graphics graphics) {
        // Draws nothing while a simulation step is in progress.
        if (!simBusy) {
            graphics.setClip(0, 0, width, height);
            if (backgroundImage != null) {
                // Anchor 40 is BOTTOM | RIGHT, so the background's bottom-right corner sits at the
                // screen corner.
                graphics.drawImage(backgroundImage, width, height, 40);
            }
            // The vendor is drawn exactly once per frame.
            int vendorDrawn = 0;
            for (int index = 0; index < sortedCount; index++) {
                Customer customer;
                if ((customer = sortedCustomers[index]) != null) {
                    // The vendor is drawn just before the first customer below alertY, so nearer
                    // customers cover it. If there is none, it is drawn after all customers.
                    if (vendorDrawn == 0 && alertY < customer.y) {
                        iconSprites.drawFrame(graphics, counterX, counterY, 2);
                        vendorDrawn = 1;
                    }
                    // State 0 (not yet arrived) and state 8 (removed) are skipped.
                    if (customer.state != 0 && customer.state != 8) {
                        // Frame from frameTable by type and animation frame, mirrored by facing.
                        int frame = frameTable[customer.type * 6 + customer.frame];
                        characterSprites.draw(graphics, customer.x, customer.y, frame, customer.facing);
                        // Bubble background frame 0 with a symbol inside.
                        if (customer.bubbleTimer > 0) {
                            int bubble;
                            // bubbleType 2 gives frame 6, 0 gives 5 and others give 7, the same
                            // frames the HUD uses beside the rejected, accepted and price-rejected
                            // counters.
                            if (customer.bubbleType == 2) {
                                bubble = 6;
                            } else if (customer.bubbleType == 0) {
                                bubble = 5;
                            } else {
                                bubble = 7;
                            }
                            iconSprites.drawFrame(graphics, customer.x - 3, customer.y - 20, 0);
                            iconSprites.drawFrame(graphics, customer.x - 1, customer.y - 18, bubble);
                        }
                    }
                }
            }
            // No customer is lower than the vendor, so it goes on top of all of them.
            if (vendorDrawn == 0) {
                iconSprites.drawFrame(graphics, counterX, counterY, 2);
            }
        }
    }

    private void paintHud(Graphics graphics) {
        // HUD: left strip, top bar, counters, stock bar and speed buttons.
        graphics.setClip(0, 0, width, height);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 16, height);
        graphics.setColor(15263976);
        graphics.fillRect(16, 0, 160, 22);
        graphics.setColor(11587051);
        graphics.fillRect(16, 22, 160, 2);
        graphics.fillRect(14, 2, 162, 1);
        graphics.fillRect(13, 0, 0, 208);
        // Logo frame at the top of the left strip.
        uiSprites.drawFrame(graphics, 1, 2, 0);
        // Accepted, price-rejected and rejected counters, each an icon pair and two digits, 18
        // pixels apart.
        iconSprites.drawFrame(graphics, 0, 70, 1);
        iconSprites.drawFrame(graphics, 2, 73, 5);
        // drawTwoDigits caps the counters at 99.
        drawTwoDigits(graphics, 18, 76, acceptedCount, 1);
        iconSprites.drawFrame(graphics, 0, 88, 1);
        iconSprites.drawFrame(graphics, 2, 91, 7);
        drawTwoDigits(graphics, 18, 94, priceRejectCount, 1);
        iconSprites.drawFrame(graphics, 0, 106, 1);
        iconSprites.drawFrame(graphics, 2, 109, 6);
        drawTwoDigits(graphics, 18, 112, rejectCount, 1);
        // Sold count in three digits near the bottom.
        iconSprites.drawFrame(graphics, 0, 148, 3);
        drawThreeDigits(graphics, 4, 182, soldCount, 0);
        // Running day profit in place of cash.
        drawCashCounter(graphics, width - 27, 35, profitAccumulator);
        uiSprites.drawFrame(graphics, 24, 9, 4);
        int barX = 24 + uiSprites.frameWidth(4);
        uiSprites.drawFrame(graphics, barX, 9, 5);
        int slotsX = barX + uiSprites.frameWidth(5);
        int slot;
        // Four repeat units here against three in the shop, so the bar reaches a fifth counter.
        for (slot = 0; slot < 4; slot++) {
            uiSprites.drawFrame(graphics, slotsX + (slot * uiSprites.frameWidth(6) + slot * uiSprites.frameWidth(5)), 9,
                    6);
            uiSprites.drawFrame(graphics,
                    slotsX + (slot * uiSprites.frameWidth(5) + (slot + 1) * uiSprites.frameWidth(6)), 9, 5);
        }
        int endX = slotsX + (slot * uiSprites.frameWidth(5) + slot * uiSprites.frameWidth(6));
        uiSprites.drawFrame(graphics, endX, 9, 7);
        uiSprites.drawFrame(graphics, 23, 1, 25);
        uiSprites.drawFrame(graphics, marginX + 1, 7, 43);
        uiSprites.drawFrame(graphics, centerX - 1, 2, 33);
        uiSprites.drawFrame(graphics, width - (marginX + 5), 2, 24);
        iconSprites.drawFrame(graphics, 144, 2, 4);
        drawStockCount(graphics, 49, 12, playerData.fruitStock);
        drawStockCount(graphics, 78, 12, playerData.milkStock);
        drawStockCount(graphics, 107, 12, playerData.sugarStock);
        drawStockCount(graphics, 136, 12, playerData.coneStock);
        // During the pause after a new batch (simState 3) the portion counter shows 0.
        if (simState != 3) {
            drawStockCount(graphics, 165, 12, capacity);
        } else {
            drawStockCount(graphics, 165, 12, 0);
        }
        // The left button always uses mode 2. The right button uses mode 0 at speed 0 and mode 1
        // otherwise.
        drawSpeedButton(graphics, 6, height - 13, 2);
        if (sortMode == 0) {
            drawSpeedButton(graphics, width - 28, height - 13, 0);
            return;
        }
        drawSpeedButton(graphics, width - 28, height - 13, 1);
    }

    private void paintWarning(Graphics graphics, boolean withSoftKey) {
        paintMenuBackground(graphics);
        // Report panel drawn at (14, 2) over the menu background.
        reportPanel.paint(graphics, 14, 2);
        if (withSoftKey) {
            drawSoftKey(graphics, rightSoftX, softKeyY, gameTexts[15]);
        }
    }

    private void paintTitleBox(Graphics graphics, int x, int y, int columns, int rows) {
        // Rows are stacked by their actual frame heights.
        int offsetY = 0;
        graphics.setColor(11583695);
        // The box is (columns + 2) × 4 pixels wide and (rows + 3) × 4 + 1 pixels high. Example: 22
        // columns and 7 rows give 96 × 41.
        graphics.setClip(x, y, columns + 2 << 2, (rows + 3 << 2) + 1);
        graphics.fillRect(x, y, columns + 2 << 2, (rows + 3 << 2) + 1);
        int rightX = x + (columns + 1 << 2);
        // rows + 2 bands: a top edge, rows side-only bands, and a bottom edge, with 4-pixel tiles.
        for (int row = 0; row < rows + 2; row++) {
            if (row == 0) {
                uiSprites.drawFrame(graphics, x, y, 44);
                for (int column = 1; column <= columns; column++) {
                    uiSprites.drawFrame(graphics, x + (column << 2), y, 45);
                }
                offsetY += uiSprites.frameHeight(45);
                uiSprites.drawFrame(graphics, rightX, y, 46);
            } else if (row > 0 && row < rows + 1) {
                // Middle bands draw only the left and right edge frames over the filled
                // background.
                uiSprites.drawFrame(graphics, x, y + offsetY, 58);
                uiSprites.drawFrame(graphics, rightX, y + offsetY, 60);
                offsetY += uiSprites.frameHeight(60);
            } else {
                uiSprites.drawFrame(graphics, x, y + offsetY, 67);
                for (int column = 1; column <= columns; column++) {
                    uiSprites.drawFrame(graphics, x + (column << 2), y + offsetY, 68);
                }
                uiSprites.drawFrame(graphics, rightX, y + offsetY, 69);
            }
        }
    }

    // Amounts stored in ten-thousandths of a cent are shown as money.
    private String formatCents(long amount) {
        // Example: 12345678 becomes 1234 cents, shown as 12.34. The division truncates toward
        // zero.
        return formatMoney((int) (amount / 10000L));
    }

    private static String formatMoney(int cents) {
        // The sign is stripped first and put back at the end.
        int negative = 0;
        if (cents < 0) {
            cents = -cents;
            negative = 1;
        }
        int fraction;
        String text;
        // Example: 700 gives 7.00, 1205 gives 12.05, 1250 gives 12.50, and -350 gives -3.50.
        if ((fraction = Math.abs(cents) % 100) == 0) {
            text = new StringBuffer().append(cents / 100).append(".00").toString();
        } else {
            int whole = (cents - fraction) / 100;
            if (fraction > 9) {
                text = new StringBuffer().append(whole).append(".").append(fraction).toString();
            } else {
                text = new StringBuffer().append(whole).append(".0").append(fraction).toString();
            }
        }
        // The minus goes before the whole text.
        if (negative != 0) {
            text = new StringBuffer().append("-").append(text).toString();
        }
        return text;
    }

    private void drawPrice(Graphics graphics, int x, int y, int cents) {
        String text = formatMoney(cents);
        // Adds a space and the 0x7f glyph after the amount.
        drawInfoText(graphics, new StringBuffer().append(text).append(" ").append('\u007f').toString(), x, y);
    }

    private void drawSignedPrice(Graphics graphics, int x, int y, int cents) {
        String sign = "";
        // Integer division truncates toward zero, so a value between -99 and -1 has whole 0 and
        // would lose its sign; the explicit minus keeps it. Example: -45 gives -0.45, and -145
        // gives -1.45 with the sign coming from whole.
        int whole = cents / 100;
        int fraction = Math.abs(cents) % 100;
        // Only needed when whole is 0; otherwise whole carries the sign.
        if (whole == 0 && cents < 0) {
            sign = "-";
        }
        String text;
        if (fraction < 10) {
            text = new StringBuffer().append(sign).append("").append(whole).append(".0").append(fraction).append(" ")
                    .append('\u007f').toString();
        } else {
            text = new StringBuffer().append(sign).append("").append(whole).append(".").append(fraction).append(" ")
                    .append('\u007f').toString();
        }
        drawInfoText(graphics, text, x, y);
    }

    private void drawCostLine(Graphics graphics, int x, int y, int cents) {
        // Label line with the signed amount 10 pixels below.
        drawInfoText(graphics, menuTexts[52], x, y);
        drawSignedPrice(graphics, x, y + 10, cents);
    }

    private void drawMarginLine(Graphics graphics, int x, int y, int cents) {
        drawInfoText(graphics, menuTexts[53], x, y);
        drawSignedPrice(graphics, x, y + 10, cents);
    }

    // Whole units are drawn right to left from x, the cents to the right of it.
    private void drawCashCounter(Graphics graphics, int x, int y, int cents) {
        int digit = 0;
        int offset = 0;
        int negative = 0;
        // The background is sized on the same digits before the sign is stripped.
        drawCashBackground(graphics, x, y, cents);
        if (cents < 0) {
            cents = -cents;
            negative = 1;
        }
        int amount = cents;
        int fraction = cents % 100;
        String whole;
        // Digits are drawn from last to first, each to the left of the previous one by its width
        // plus 1.
        for (int index = (whole = String.valueOf(amount / 100)).length() - 1; index >= 0; index--) {
            digit = whole.charAt(index) - 48;
            uiSprites.drawFrame(graphics, x - offset, y, digitFrames[digit]);
            offset += uiSprites.frameWidth(digitFrames[digit]) + 1;
        }
        // The minus is a 3 × 1 bar left of the digits.
        if (negative != 0) {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(16777215);
            graphics.fillRect(x - offset, y + 2, 3, 1);
        }
        // The fraction is padded to two digits: 5 becomes 05.
        String fractionText = String.valueOf(fraction);
        if (fraction < 10) {
            fractionText = new StringBuffer().append('0').append(fractionText).toString();
        }
        int length = fractionText.length();
        // The point and fraction are placed right of x, offset by the width of the last digit
        // drawn in the loop, the leading digit.
        int pointX = uiSprites.frameWidth(digitFrames[digit]) + 1;
        uiSprites.drawFrame(graphics, x + pointX, y, 49);
        int fractionX = pointX + (uiSprites.frameWidth(49) - 1);
        // Fraction digits are drawn left to right.
        for (int index = 0; index < length; index++) {
            int fractionDigit = fractionText.charAt(index) - 48;
            uiSprites.drawFrame(graphics, x + fractionX, y, digitFrames[fractionDigit]);
            fractionX += uiSprites.frameWidth(digitFrames[fractionDigit]) + 1;
        }
    }

    private void drawCashBackground(Graphics graphics, int x, int y, int cents) {
        // Works on the absolute value and adds room for the minus.
        int negative = 0;
        int digitsWidth = 0;
        if (cents < 0) {
            cents = -cents;
            negative = 1;
        }
        String whole;
        // Sums each whole digit's width plus 1.
        int length = (whole = String.valueOf(cents / 100)).length();
        for (int index = 0; index < length; index++) {
            int digit = whole.charAt(index) - 48;
            digitsWidth += uiSprites.frameWidth(digitFrames[digit]) + 1;
        }
        // One more digit width for the minus sign.
        if (negative != 0) {
            digitsWidth += uiSprites.frameWidth(digitFrames[0]) + 1;
        }
        graphics.setColor(12858376);
        // Colored band from the left of the digits to the right screen edge.
        graphics.setClip(x - digitsWidth + 1, y - 2, width - (x - digitsWidth + 1), y + 9);
        graphics.fillRect(x - digitsWidth + 1, y - 2, width - (x - digitsWidth + 1), 9);
        graphics.setClip(x - digitsWidth - 4, y - 2, 5, 9);
        // Arrow tip on the left of the band and an end cap at the right.
        drawArrow(graphics, x - digitsWidth - 4, y - 2, 12988680, false);
        uiSprites.drawFrame(graphics, width - 8, y - 1, 64);
    }

    private void drawTwoDigits(Graphics graphics, int x, int y, int value, int style) {
        // Values of 100 or more show as 99.
        if (value >= 100) {
            value = 99;
        }
        int[] frames;
        // Style 1 is large, 0 is the default and anything else is small.
        if (style == 1) {
            frames = bigDigitFrames;
        } else if (style == 0) {
            frames = digitFrames;
        } else {
            frames = smallDigitFrames;
        }
        // Tens and ones, drawn left to right.
        int tens = value % 100 / 10;
        int ones = value % 10;
        uiSprites.drawFrame(graphics, x, y, frames[tens]);
        int onesX = x + (uiSprites.frameWidth(frames[tens]) + 1);
        uiSprites.drawFrame(graphics, onesX, y, frames[ones]);
    }

    private void drawThreeDigits(Graphics graphics, int x, int y, int value, int style) {
        // Values above 1000 are shown as 999.
        if (value > 1000) {
            value = 999;
        }
        int[] frames;
        if (style == 1) {
            frames = bigDigitFrames;
        } else if (style == 0) {
            frames = digitFrames;
        } else {
            frames = smallDigitFrames;
        }
        // Hundreds, tens and ones, each placed after the previous digit's width plus 1.
        int hundreds = value / 100;
        int tens = value % 100 / 10;
        int ones = value % 10;
        uiSprites.drawFrame(graphics, x, y, frames[hundreds]);
        int tensX = x + (uiSprites.frameWidth(frames[hundreds]) + 1);
        uiSprites.drawFrame(graphics, tensX, y, frames[tens]);
        int onesX = tensX + (uiSprites.frameWidth(frames[tens]) + 1);
        uiSprites.drawFrame(graphics, onesX, y, frames[ones]);
    }

    private void drawStockCount(Graphics graphics, int x, int y, int value) {
        // Leading zeros are dropped: 105 draws 1, 0, 5; 40 draws 4, 0; 7 draws 7.
        int shown = 0;
        int hundreds = value / 100;
        int tens = value % 100 / 10;
        int ones = value % 10;
        if (hundreds != 0) {
            // With a hundreds digit a backing frame 63 is drawn and the number starts 3 pixels
            // further left.
            uiSprites.drawFrame(graphics, x - 5, y - 2, 63);
            x -= 3;
            shown = 1;
            uiSprites.drawFrame(graphics, x, y, bigDigitFrames[hundreds]);
            x += uiSprites.frameWidth(bigDigitFrames[hundreds]) + 1;
        }
        // A zero tens digit is drawn only after a hundreds digit.
        if (tens != 0 || shown != 0) {
            uiSprites.drawFrame(graphics, x, y, bigDigitFrames[tens]);
            x += uiSprites.frameWidth(bigDigitFrames[tens]) + 1;
        }
        uiSprites.drawFrame(graphics, x, y, bigDigitFrames[ones]);
    }

    private void drawSmallNumber(Graphics graphics, int x, int y, int value) {
        // Right-aligned: the ones digit sits at x and higher digits extend to the left.
        if (value < 10) {
            uiSprites.drawFrame(graphics, x, y, smallDigitFrames[value]);
            return;
        }
        // Example 47: the 4 is drawn at x minus its width minus 1.
        if (value >= 10 && value < 100) {
            int number = value;
            int ones = value % 10;
            int tens = (number - ones) / 10;
            uiSprites.drawFrame(graphics, x - uiSprites.frameWidth(smallDigitFrames[tens]) - 1, y,
                    smallDigitFrames[tens]);
            uiSprites.drawFrame(graphics, x, y, smallDigitFrames[ones]);
            return;
        }
        // Three digits: the hundreds digit goes two of its own widths plus 2 to the left.
        int number = value;
        int ones = value % 10;
        int tens = (number - ones) / 10 % 10;
        int hundreds = (number - tens * 10 - ones) / 100;
        uiSprites.drawFrame(graphics, x - (uiSprites.frameWidth(smallDigitFrames[hundreds]) << 1) - 2, y,
                smallDigitFrames[hundreds]);
        uiSprites.drawFrame(graphics, x - uiSprites.frameWidth(smallDigitFrames[tens]) - 1, y,
                smallDigitFrames[tens]);
        uiSprites.drawFrame(graphics, x, y, smallDigitFrames[ones]);
    }

    private void drawSoftKey(Graphics graphics, int x, int y, String label) {
        // Built from a left cap (54), two fill pieces (55), visibleColumns groups of a join (56)
        // with five fills, then a last join and an end cap (57).
        uiSprites.drawFrame(graphics, x, y, 54);
        int partX = x + uiSprites.frameWidth(54);
        int part;
        for (part = 0; part < 2; part++) {
            uiSprites.drawFrame(graphics, partX + part * uiSprites.frameWidth(55), y, 55);
        }
        int segmentX = partX + part * uiSprites.frameWidth(55);
        // With visibleColumns 3, fifteen fill pieces follow the first two.
        for (int column = 0; column < visibleColumns; column++) {
            uiSprites.drawFrame(graphics, segmentX, y, 56);
            int fillX = segmentX + uiSprites.frameWidth(56);
            int fill;
            for (fill = 0; fill < 5; fill++) {
                uiSprites.drawFrame(graphics, fillX + fill * uiSprites.frameWidth(55), y, 55);
            }
            segmentX = fillX + fill * uiSprites.frameWidth(55);
        }
        uiSprites.drawFrame(graphics, segmentX, y, 56);
        int endX = segmentX + uiSprites.frameWidth(56);
        uiSprites.drawFrame(graphics, endX, y, 57);
        // The label starts 8 pixels in and 5 pixels down.
        drawLabelText(graphics, label, x + 8, y + 5);
    }

    private void drawSpeedButton(Graphics graphics, int x, int y, int mode) {
        // Same parts as a soft key with three fills, then an icon 7 pixels in and 4 down.
        int startX = x;
        int leftWidth = uiSprites.frameWidth(54);
        int middleWidth = uiSprites.frameWidth(55);
        int endWidth = uiSprites.frameWidth(56);
        uiSprites.drawFrame(graphics, x, y, 54);
        int partX = x + leftWidth;
        for (int part = 0; part < 3; part++) {
            uiSprites.drawFrame(graphics, partX, y, 55);
            partX += middleWidth;
        }
        uiSprites.drawFrame(graphics, partX, y, 56);
        uiSprites.drawFrame(graphics, partX + endWidth, y, 57);
        int iconX = startX;
        graphics.setClip(0, 0, width, height);
        y += 4;
        iconX += 7;
        // Mode 0 draws three overlapping arrows in two colors, mode 1 one arrow, and mode 2 a bar
        // with two arrows.
        switch (mode) {
            case 0:
                drawArrow(graphics, iconX + 4, y, 862840, true);
                drawArrow(graphics, iconX + 1, y, 4553921, true);
                drawArrow(graphics, iconX, y, 862840, true);
                return;
            case 1:
                drawArrow(graphics, iconX + 2, y, 862840, true);
                break;
            case 2:
                graphics.setColor(862840);
                graphics.fillRect(iconX + 4, y, 3, 9);
                drawArrow(graphics, iconX + 1, y, 4553921, true);
                drawArrow(graphics, iconX, y, 862840, true);
                return;
            default:
                break;
        }
    }

    private static void drawArrow(Graphics graphics, int x, int y, int color, boolean pointsRight) {
        graphics.setColor(color);
        // Five columns shrinking from 9 pixels to 1 form a triangle pointing right; the other
        // branch is its mirror image pointing left.
        if (pointsRight) {
            graphics.fillRect(x, y, 1, 9);
            graphics.fillRect(x + 1, y + 1, 1, 7);
            graphics.fillRect(x + 2, y + 2, 1, 5);
            graphics.fillRect(x + 3, y + 3, 1, 3);
            graphics.fillRect(x + 4, y + 4, 1, 1);
            return;
        }
        graphics.fillRect(x, y + 4, 1, 1);
        graphics.fillRect(x + 1, y + 3, 1, 3);
        graphics.fillRect(x + 2, y + 2, 1, 5);
        graphics.fillRect(x + 3, y + 1, 1, 7);
        graphics.fillRect(x + 4, y, 1, 9);
    }

    private void drawScrollArrows(Graphics graphics, int x, int y) {
        // scrollOffset goes below 0 as text scrolls down, so any negative offset means there are
        // lines above.
        if (scrollOffset < 0) {
            uiSprites.drawFrame(graphics, x, y, 70);
        }
        // moreBelow comes from BaseScreen and marks text beyond the panel's bottom.
        if (super.moreBelow) {
            uiSprites.drawFrame(graphics, x + 8, y, 71);
        }
    }

    private static void drawShadowBox(Graphics graphics, int x, int y, int boxWidth, int boxHeight, int fillColor,
            int shadowColor) {
        // The clip is one pixel larger so the shadow on the right and bottom edges, drawn first,
        // stays visible around the fill.
        graphics.setClip(x, y, boxWidth + 1, boxHeight + 1);
        drawShadow(graphics, x, y, boxWidth, boxHeight, shadowColor);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, boxWidth, boxHeight);
    }

    private static void drawShadow(Graphics graphics, int x, int y, int boxWidth, int boxHeight, int color) {
        // Only the right and bottom edges, starting 1 pixel in.
        graphics.setClip(x, y, boxWidth + 1, boxHeight + 1);
        graphics.setColor(color);
        graphics.drawLine(x + boxWidth, y + 1, x + boxWidth, y + boxHeight);
        graphics.drawLine(x + 1, y + boxHeight, x + boxWidth, y + boxHeight);
    }

    private void drawSelectorArrow(Graphics graphics, int x, int y, int frame, boolean active) {
        int offsetY;
        int offsetX;
        // Active arrows are drawn at x, y. Inactive ones get a two-rectangle backdrop and the
        // sprite is moved 5 pixels down and 5 or 12 pixels right.
        if (active) {
            offsetY = 0;
            offsetX = 0;
        } else {
            graphics.setColor(3821468);
            // Frames 22 and 6 put the backdrop at the arrow's left; other frames put it right of
            // the sprite.
            if (frame != 22 && frame != 6) {
                offsetX = 5;
                offsetY = 5;
                graphics.setClip(x + 5 + itemSprites.frameWidth(frame), y + 5 + 2, 15, 10);
                graphics.fillRect(x + 5 + itemSprites.frameWidth(frame), y + 5 + 2, 7, 4);
                graphics.fillRect(x + 5 + itemSprites.frameWidth(frame) + 4, y + 5 + 6, 7, 4);
            } else {
                offsetX = 12;
                offsetY = 5;
                graphics.setClip(x, y, 20, 15);
                graphics.fillRect(x + 1, y + 3, 7, 4);
                graphics.fillRect(x + 5, y + 3 + 4, 7, 4);
            }
        }
        // The sprite always goes on top of the backdrop.
        itemSprites.drawFrame(graphics, x + offsetX, y + offsetY, frame);
    }

    // Splits a long name at its last space onto two lines.
    private void drawWrappedName(Graphics graphics, String text, int x, int y) {
        // Names wider than 93 pixels must contain a space. The two lines go 4 pixels above and
        // below y.
        if (smallTextWidth(text) > 93) {
            // The space stays with the second half, and trim removes it.
            int split = text.lastIndexOf(32, text.length());
            drawNameText(graphics, text.substring(0, split).trim(), x, y - 4);
            drawNameText(graphics, text.substring(split, text.length()).trim(), x, y + 4);
            return;
        }
        drawNameText(graphics, text, x, y);
    }

    // Also computes the cart total from the cheapest mix of pack sizes.
    private void drawCartTotal(Graphics graphics, int x, int y) {
        // Label and total are drawn starting at width - x.
        String label = new StringBuffer().append(menuTexts[58]).append(" = ").toString();
        int labelX = width - x;
        cartTotal = 0;
        drawSmallText(graphics, label, labelX, y);
        int totalX = labelX + textWidth(label);
        for (int item = 0; item < 4; item++) {
            // Split greedily from the largest pack. Example: 35 fruit with sizes 5, 10, 20 gives
            // one 20, one 10 and one 5, priced 700 + 400 + 250 = 1350 cents. A remainder below the
            // smallest size is not charged.
            int largePacks = purchaseCounts[item] / sizeTable[3 * item + 2];
            int mediumPacks = purchaseCounts[item] % sizeTable[3 * item + 2] / sizeTable[3 * item + 1];
            int smallPacks = purchaseCounts[item] % sizeTable[3 * item + 2] % sizeTable[3 * item + 1]
                    / sizeTable[3 * item];
            lineTotals[item] = largePacks * priceTable[3 * item + 2] + mediumPacks * priceTable[3 * item + 1]
                    + smallPacks * priceTable[3 * item];
        }
        // cartTotal is rebuilt from zero on every paint.
        for (int item = 0; item < 4; item++) {
            cartTotal += lineTotals[item];
        }
        // The total is drawn in the label font followed by the glyph.
        String total = formatMoney(cartTotal);
        drawLabelText(graphics, total, totalX, y);
        drawSmallText(graphics, " \u007f", totalX + smallTextWidth(total), y);
    }

    private void drawPackPrices(Graphics graphics, int x, int y, int item) {
        // Three pack rows, 10 pixels apart, for the good given.
        for (int pack = 0; pack < 3; pack++) {
            int packX = x;
            String label = new StringBuffer().append(sizeTable[pack + item * 3]).append(" ").append(menuTexts[59])
                    .append(" = ").toString();
            // Sizes below 10 get a leading space and sizes above 19 shift 2 pixels, so the rows
            // line up.
            if (sizeTable[pack + item * 3] < 10) {
                label = new StringBuffer().append(" ").append(label).toString();
            }
            if (sizeTable[pack + item * 3] > 19) {
                packX += 2;
            }
            int price = priceTable[pack + item * 3];
            int priceX = width - packX + textWidth(label);
            String priceText = formatMoney(price);
            // Prices under 10.00 get a leading space. The small x adjustments cover prices from
            // 1.00 to 1.99 and from 10.00 up.
            if (priceTable[pack + item * 3] / 100 < 10) {
                priceText = new StringBuffer().append(" ").append(priceText).toString();
            } else {
                priceX--;
            }
            if (priceTable[pack + item * 3] / 100 == 1) {
                priceX++;
            }
            // Size label, then price, then the glyph after the price.
            drawSmallText(graphics, label, width - packX, y + pack * 10);
            drawLabelText(graphics, priceText, priceX, y + pack * 10);
            if (priceTable[pack + item * 3] / 100 == 1 || priceTable[pack + item * 3] / 100 >= 10) {
                priceX++;
            }
            drawSmallText(graphics, " \u007f", priceX + textWidth(priceText), y + pack * 10);
        }
    }

    private void updateIntro() {
        // Each of the first two steps lasts until introTimer passes 3000 at 90 per call: 34
        // additions reach 3060 and the next call advances, so 35 calls per step.
        if (introStep < 2) {
            if (introTimer > 3000) {
                introTimer = 0;
                introStep++;
            } else {
                introTimer += 90;
            }
            // This check sits inside the introStep < 2 branch; leaving the notes step happens
            // through handleIntroKey.
            if (introImages != null && introStep >= 3) {
                if (super.askLanguage) {
                    menuCount = 2;
                    menuIndex = 0;
                    state = 10;
                    return;
                }
                super.painted = false;
                state = 13;
            }
        }
    }

    private void handleIntroKey(int keyCode, int action) {
        // On the notes page, keys other than -6 and action 8 scroll: action 1 one way, action 6
        // the other.
        if (introStep == 2 && keyCode != -6 && action != 8) {
            if (action == 1) {
                notesDialog.scroll(0);
                return;
            }
            if (action == 6) {
                notesDialog.scroll(1);
            }
            return;
        }
        // On the image steps any key skips to the next step.
        if (introStep != 2) {
            introStep++;
            return;
        }
        // askLanguage shows the language list (state 10) first. Otherwise state 13 loads texts and
        // the menu.
        if (super.askLanguage) {
            menuCount = 2;
            menuIndex = 0;
            state = 10;
            return;
        }
        super.painted = false;
        state = 13;
    }

    private void handleMenuKey(int keyCode, int action) {
        // Key -7 goes back, -6 or action 8 selects, and actions 6 and 1 move the highlight down or
        // up inside 0 to menuCount - 1 without wrapping.
        if (keyCode == -7) {
            goBack();
            return;
        }
        // Every other key returns here without selecting.
        if (keyCode != -6 && action != 8) {
            if (action == 6) {
                if (menuIndex < menuCount - 1) {
                    menuIndex++;
                    return;
                }
            } else if (action == 1 && menuIndex > 0) {
                menuIndex--;
            }
            return;
        }
        // Reached only by -6 or action 8.
        selectMenuItem();
    }

    private void handleHighScoreKey(int keyCode, int action) {
        // Key -7 closes the ranking; actions 6 and 1 scroll it.
        if (keyCode == -7) {
            goBack();
            return;
        }
        // scroll(1) and scroll(0) are the two directions of the dialog.
        if (action == 6) {
            scoreDialog.scroll(1);
            return;
        }
        if (action == 1) {
            scoreDialog.scroll(0);
        }
    }

    private void handleHelpKey(int keyCode, int action) {
        // Key -7 closes the help; actions 6 and 1 scroll it.
        if (keyCode == -7) {
            goBack();
            return;
        }
        if (action == 6) {
            helpDialog.scroll(1);
            return;
        }
        if (action == 1) {
            helpDialog.scroll(0);
        }
    }

    private void handleCreditsKey(int keyCode, int action) {
        // Key -7 closes the credits; actions 6 and 1 scroll them.
        if (keyCode == -7) {
            goBack();
            return;
        }
        if (action == 6) {
            creditsDialog.scroll(1);
            return;
        }
        if (action == 1) {
            creditsDialog.scroll(0);
        }
    }

    private void handleResultKey(int keyCode, int action) {
        // Clears the discarded amounts so the summary does not show again, then shows the plain
        // report (state 20).
        if (keyCode == -6 || action == 8) {
            lastSalesA = 0;
            lastSalesB = 0;
            state = 20;
        }
    }

    private void handleTutorialKey(int keyCode, int action) {
        // From the ranking ticker (34) this goes to the ranking dialog (24); from the tip (33) it
        // goes to the shop tab list (14).
        if (keyCode == -6 || action == 8) {
            if (state == 34) {
                state = 24;
                return;
            }
            state = 14;
        }
    }

    private void handleStatsKey(int keyCode, int action) {
        // Key -7 goes to the main menu; selecting starts score submission through state 25.
        if (keyCode == -7) {
            openMainMenu();
            return;
        }
        // painted is cleared so state 25 first shows its panel.
        if (keyCode == -6 || action == 8) {
            super.painted = false;
            state = 25;
        }
    }

    private void closeShop() {
        // Drops the report panels and shop sprites, saves the player, then opens the menu.
        thirdToggle = null;
        firstToggle = null;
        secondToggle = null;
        choiceListA = null;
        choiceListB = null;
        choiceListC = null;
        System.gc();
        unloadOverlaySprites();
        // Saves before leaving so the shop's changes are kept.
        PlayerStore.save(playerData);
        openMainMenu();
    }

    private void handleShopKey(int keyCode, int action) {
        // Key -7 leaves the shop through state 32, which saves once its panel is painted.
        if (keyCode == -7) {
            super.painted = false;
            state = 32;
            return;
        }
        // Actions 6 and 1 move through the tabs; -6 and action 8 open the page.
        if (keyCode != -6 && action != 8) {
            if (action == 6) {
                // Moving down: topIndex 0 to 6 moves the highlight. Past 6 the list scrolls once
                // by raising topLimit, and after that the highlight may reach 7. Example: page 6
                // (topIndex 6, topLimit 0) moves to topIndex 6, topLimit 1, page 7.
                topIndex++;
                if (topIndex > 6) {
                    if (topLimit >= 1) {
                        topIndex = 7;
                    } else {
                        topIndex = 6;
                        topLimit++;
                    }
                }
                // The page stops at 8, the start-day page.
                if (submenuIndex < 8) {
                    submenuIndex++;
                    return;
                }
            } else if (action == 1) {
                // Moving up mirrors this: below row 1 the list scrolls back when topLimit is 1.
                topIndex--;
                if (topIndex < 1) {
                    if (topLimit == 0) {
                        topIndex = 0;
                    } else {
                        topIndex = 1;
                        topLimit--;
                    }
                }
                if (submenuIndex > 0) {
                    submenuIndex--;
                }
            }
            return;
        }
        // Pages 0 to 7 enter editing (state 15) with the first column selected.
        if (submenuIndex != 8) {
            columnIndex = 0;
            state = 15;
            return;
        }
        // Page 8 starts the day. Rent, owned add-ons and advertising are charged up front.
        // Example: rent 500, both add-ons at 1500 and 1000 advertising need 4500 cents.
        int dayCost = locations[milkLevel].rent;
        if (playerData.ownsFirstAddOn) {
            dayCost += addOns[0].price;
        }
        if (playerData.ownsSecondAddOn) {
            dayCost += addOns[1].price;
        }
        int required;
        // Too little cash shows the warning (state 18) and charges nothing.
        if ((required = dayCost + playerData.advertising) > playerData.cash) {
            state = 18;
            return;
        }
        // Paid now, and finishDay later records the same costs in the reports without charging
        // them again.
        playerData.cash -= required;
        super.painted = false;
        state = 27;
    }

    private void handleOptionKey(int keyCode, int action) {
        // Key -7 toggles between speed 0 and 1.
        if (keyCode == -7) {
            if (sortMode == 0) {
                sortMode = 1;
                return;
            }
            sortMode = 0;
            return;
        }
        // Selecting jumps to speed 2, which runs to the end of the day; only -7 brings the speed
        // back down.
        if (keyCode == -6 || action == 8) {
            sortMode = 2;
        }
    }

    private void clearPendingAction(int action) {
        // Only releasing one of the four scroll actions stops the held scroll.
        if (action == 2 || action == 5 || action == 6 || action == 1) {
            pendingAction = 0;
        }
    }

    private void handleResetKey(int keyCode, int action) {
        if (keyCode == -6 || action == 8) {
            goBack();
        }
    }

    private void handleSettingsKey(boolean released, int keyCode, int action) {
        // Key -7 closes the day report: the panel is freed, and advanceDay(false) clears the cart,
        // copies reputations and picks a new tip.
        if (keyCode == -7) {
            if (reportPanel != null) {
                reportPanel.release();
            }
            reportPanel = null;
            System.gc();
            // No calendar change here, because finishDay already moved the date.
            advanceDay(false);
            super.painted = false;
            // From year 2 on, the shop objects and sprites are dropped and the results screen
            // (state 35) shows instead of the shop.
            if (playerData.year > 1) {
                fromSavedGame = true;
                thirdToggle = null;
                firstToggle = null;
                secondToggle = null;
                choiceListA = null;
                choiceListB = null;
                choiceListC = null;
                System.gc();
                unloadOverlaySprites();
                super.painted = false;
                state = 35;
                return;
            }
            // Otherwise the shop opens again through state 26.
            state = 26;
            fromSavedGame = false;
            return;
        }
        // Pressing a direction stores it in pendingAction and releasing clears it, so the report
        // scrolls while the key is held.
        if (action == 2) {
            if (released) {
                pendingAction = 0;
                return;
            }
            pendingAction = 1;
            return;
        }
        if (action == 5) {
            if (released) {
                pendingAction = 0;
                return;
            }
            pendingAction = 2;
            return;
        }
        if (action == 6) {
            if (released) {
                pendingAction = 0;
                return;
            }
            pendingAction = 3;
            return;
        }
        if (action == 1) {
            if (released) {
                pendingAction = 0;
                return;
            }
            pendingAction = 4;
        }
    }

    private void applyToggleA() {
        // pendingAction 1 maps to scroll(2), 2 to scroll(3), 3 to scroll(1) and 4 to scroll(0).
        if (pendingAction == 1) {
            reportPanel.scroll(2);
            return;
        }
        if (pendingAction == 2) {
            reportPanel.scroll(3);
            return;
        }
        if (pendingAction == 3) {
            reportPanel.scroll(1);
            return;
        }
        if (pendingAction == 4) {
            reportPanel.scroll(0);
        }
    }

    private void handleMenuAction() {
        // Same mapping as applyToggleA for the panel in the current reports row. Rows 2 to 4 have
        // no panel and ignore it.
        if (pendingAction == 1) {
            if (toggleRow == 0) {
                firstToggle.scroll(2);
                return;
            }
            if (toggleRow == 1) {
                secondToggle.scroll(2);
                return;
            }
            if (toggleRow == 5) {
                thirdToggle.scroll(2);
                return;
            }
        } else if (pendingAction == 2) {
            if (toggleRow == 0) {
                firstToggle.scroll(3);
                return;
            }
            if (toggleRow == 1) {
                secondToggle.scroll(3);
                return;
            }
            if (toggleRow == 5) {
                thirdToggle.scroll(3);
                return;
            }
        } else if (pendingAction == 3) {
            if (toggleRow == 0) {
                firstToggle.scroll(1);
                return;
            }
            if (toggleRow == 1) {
                secondToggle.scroll(1);
                return;
            }
            if (toggleRow == 5) {
                thirdToggle.scroll(1);
                return;
            }
        } else if (pendingAction == 4) {
            if (toggleRow == 0) {
                firstToggle.scroll(0);
                return;
            }
            if (toggleRow == 1) {
                secondToggle.scroll(0);
                return;
            }
            if (toggleRow == 5) {
                thirdToggle.scroll(0);
            }
        }
    }

    private void handleGameKey(int keyCode, int action) {
        int optionCount = 0;
        // Loads columnIndex from the page's current choice so left and right step from it.
        // optionCount is the number of choices: 3 locations, 3 suppliers, sugarLevel add-ons.
        switch (submenuIndex) {
            case 2:
                columnIndex = milkLevel;
                optionCount = 3;
                break;
            case 3:
                columnIndex = supplierSlots[eggLevel];
                optionCount = 3;
                break;
            case 4:
                columnIndex = flavorIndex;
                optionCount = sugarLevel;
                break;
            default:
                break;
        }
        // Key -6 acts on the page: it cycles report rows, asks to confirm a cart or supplier
        // purchase, or toggles an add-on.
        if (keyCode == -6) {
            if (submenuIndex == 1) {
                // Resets the panel being left, then cycles rows 0 to 5.
                if (toggleRow == 0) {
                    firstToggle.reset();
                } else if (toggleRow == 1) {
                    secondToggle.reset();
                } else if (toggleRow == 5) {
                    thirdToggle.reset();
                }
                // After row 5 it wraps back to 0.
                if (toggleRow < 5) {
                    toggleRow++;
                } else {
                    toggleRow = 0;
                }
            } else if (submenuIndex == 7) {
                // A cart needs cash for cartTotal and at least one non-zero count before the
                // confirmation (state 17). Too little cash shows the warning (state 18).
                if (cartTotal <= playerData.cash) {
                    byte item = 0;
                    while (true) {
                        if (item >= 4) {
                            break;
                        }
                        if (this.purchaseCounts[item] != 0) {
                            state = 17;
                            break;
                        }
                        item++;
                    }
                } else {
                    state = 18;
                }
            } else if (submenuIndex == 3) {
                // Supplier confirmation only when it is not owned and is affordable.
                if (!playerData.ownedSuppliers[eggLevel] && suppliers[eggLevel].price <= playerData.cash) {
                    state = 17;
                }
            } else if (submenuIndex == 4) {
                // Add-ons toggle ownership without payment here; their price is charged when each
                // day starts.
                if (columnIndex == 0) {
                    playerData.ownsFirstAddOn = !playerData.ownsFirstAddOn;
                } else {
                    playerData.ownsSecondAddOn = !playerData.ownsSecondAddOn;
                }
            }
        } else if (keyCode == -7) {
            // Key -7 returns to the tab list only when no arrow animation is running.
            if (cursorCol == 0 && cursorRow == 0 && cursorAnim == 0) {
                state = 14;
                subPage = 0;
                scrollOffset = 0;
            }
            // Leaving the stock page empties the cart. With items in it, state 14 is set even
            // while an animation runs.
            if (submenuIndex == 7) {
                for (byte item = 0; item < 4; item++) {
                    if (this.purchaseCounts[item] > 0) {
                        state = 14;
                    }
                    int[] counts = this.purchaseCounts;
                    lineTotals[item] = 0;
                    counts[item] = 0;
                }
            }
        } else if (action == 2) {
            // Action 2: on reports it scrolls. On pages below 6, with the right arrow at rest, it
            // starts the left arrow animation and lowers the value or wraps the choice. On pages 6
            // and 7 it moves the column left with wrap.
            if (submenuIndex == 1) {
                pendingAction = 1;
            } else if (submenuIndex < 6 && cursorRow == 0) {
                cursorCol = 3;
                scrollOffset = 0;
                if (submenuIndex == 5) {
                    if (subPage == 0) {
                        // The price goes down in steps of 10 while above 10, advertising in steps
                        // of 50 while above 0, and portions while above 10.
                        if (playerData.price > 10) {
                            playerData.price -= 10;
                        }
                    } else if (subPage == 1) {
                        if (playerData.advertising > 0) {
                            playerData.advertising -= 50;
                        }
                    } else if (subPage == 2 && playerData.portionsPerBatch > 10) {
                        playerData.portionsPerBatch--;
                    }
                } else if (columnIndex > 0) {
                    columnIndex--;
                } else if (columnIndex == 0) {
                    // Wraps from the first choice to the last: with 3 options, 0 goes to 2.
                    columnIndex = (byte) (optionCount - 1);
                }
            } else if (submenuIndex >= 6) {
                int extra = 0;
                if (submenuIndex == 7) {
                    extra = 1;
                }
                if (columnIndex > 0) {
                    columnIndex--;
                } else if (columnIndex == 0) {
                    // Wraps to the last column: 2 on the recipe page, 3 on the stock page.
                    columnIndex = (byte) (2 + extra);
                }
            }
        } else if (action == 5) {
            // Action 5 mirrors action 2 with the right arrow animation.
            if (submenuIndex == 1) {
                pendingAction = 2;
            } else if (submenuIndex < 6 && cursorCol == 0) {
                cursorRow = 3;
                scrollOffset = 0;
                if (submenuIndex == 5) {
                    if (subPage == 0) {
                        // The price goes up to 9900, advertising up to 3000 and portions up to 20.
                        if (playerData.price < 9900) {
                            playerData.price += 10;
                        }
                    } else if (subPage == 1) {
                        if (playerData.advertising < 3000) {
                            playerData.advertising += 50;
                        }
                    } else if (subPage == 2 && playerData.portionsPerBatch < 20) {
                        playerData.portionsPerBatch++;
                    }
                } else if (columnIndex < optionCount - 1) {
                    // Wraps from the last choice back to 0.
                    columnIndex++;
                } else if (columnIndex == optionCount - 1) {
                    columnIndex = 0;
                }
            } else if (submenuIndex >= 6) {
                int extra = 0;
                if (submenuIndex == 7) {
                    extra = 1;
                }
                // The last column is 2 on the recipe page and 3 on the stock page.
                if (columnIndex < (byte) (2 + extra)) {
                    columnIndex++;
                } else if (columnIndex == (byte) (2 + extra)) {
                    columnIndex = 0;
                }
            }
        } else if (action == 6) {
            // Action 6: pages 0, 3 and 4 scroll the text while more is below; page 5 moves to the
            // next row group; pages 6 and 7 lower a ratio or remove one pack step.
            if (submenuIndex != 3 && submenuIndex != 4 && submenuIndex != 0) {
                if (submenuIndex == 1) {
                    pendingAction = 3;
                } else if (submenuIndex == 5 && cursorCol == 0 && cursorRow == 0) {
                    if (subPage < 2) {
                        subPage++;
                    } else if (subPage == 2) {
                        subPage = 2;
                    }
                } else if (submenuIndex >= 6 && cursorAnim == 0) {
                    cursorAnim = 2;
                    if (submenuIndex == 6) {
                        decreaseRatio(columnIndex);
                    } else if (this.purchaseCounts[columnIndex] > 0) {
                        // Removal steps match the smallest pack: 5 fruit, 6 milk, 5 sugar, 20
                        // cones.
                        switch (columnIndex) {
                            case 0:
                            case 2:
                                this.purchaseCounts[columnIndex] -= 5;
                                break;
                            case 1:
                                this.purchaseCounts[columnIndex] -= 6;
                                break;
                            case 3:
                                this.purchaseCounts[columnIndex] -= 20;
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (super.moreBelow) {
                // Text scrolls 9 pixels per press.
                scrollOffset -= 9;
            }
        } else if (action == 1) {
            // Action 1 mirrors action 6: previous row group, higher ratio, or one pack step added.
            if (submenuIndex != 3 && submenuIndex != 4 && submenuIndex != 0) {
                if (submenuIndex == 1) {
                    pendingAction = 4;
                } else if (submenuIndex == 5 && cursorCol == 0 && cursorRow == 0) {
                    if (subPage > 0) {
                        subPage--;
                    } else if (subPage == 0) {
                        subPage = 0;
                    }
                } else if (submenuIndex >= 6 && cursorAnim == 0) {
                    cursorAnim = -2;
                    if (submenuIndex == 6) {
                        increaseRatio(columnIndex);
                    } else {
                        switch (columnIndex) {
                            case 0:
                                // Additions stop once cart plus stock would pass 999: 994 + 5 =
                                // 999 for fruit and sugar, 993 + 6 = 999 for milk, 979 + 20 = 999
                                // for cones.
                                if (this.purchaseCounts[columnIndex] + playerData.fruitStock < 995) {
                                    this.purchaseCounts[columnIndex] += 5;
                                }
                                break;
                            case 1:
                                if (this.purchaseCounts[columnIndex] + playerData.milkStock < 994) {
                                    this.purchaseCounts[columnIndex] += 6;
                                }
                                break;
                            case 2:
                                if (this.purchaseCounts[columnIndex] + playerData.sugarStock < 995) {
                                    this.purchaseCounts[columnIndex] += 5;
                                }
                                break;
                            case 3:
                                if (this.purchaseCounts[columnIndex] + playerData.coneStock < 980) {
                                    this.purchaseCounts[columnIndex] += 20;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (scrollOffset < 0) {
                scrollOffset += 9;
            }
        }
        // Writes the choice back: the location index, the supplier found through supplierSlots, or
        // the add-on index.
        switch (submenuIndex) {
            case 2:
                milkLevel = columnIndex;
                return;
            case 3:
                // Finds the supplier whose column matches; slots holding -1 never match.
                for (int slot = 0; slot < 9; slot++) {
                    if (supplierSlots[slot] == columnIndex) {
                        eggLevel = slot;
                    }
                }
                break;
            case 4:
                flavorIndex = columnIndex;
                break;
            default:
                break;
        }
    }

    // Raises one recipe share and lowers another so the recipe keeps its size.
    private void increaseRatio(int ingredient) {
        byte[] ratios;
        (ratios = new byte[3])[0] = playerData.fruitRatio;
        ratios[1] = playerData.milkRatio;
        ratios[2] = playerData.sugarRatio;
        // Capped at 8. The next ingredient in the order fruit, milk, sugar gives up a share while
        // above 1; otherwise the one after it does. Example: 4, 3, 3 raising fruit gives 5, 2, 3,
        // and 5, 1, 4 gives 6, 1, 3.
        if (ratios[ingredient] < 8) {
            int next = (ingredient + 1) % 3;
            int other = (ingredient + 2) % 3;
            ratios[ingredient]++;
            if (ratios[next] > 1) {
                ratios[next]--;
            } else {
                ratios[other]--;
            }
        }
        playerData.fruitRatio = ratios[0];
        playerData.milkRatio = ratios[1];
        playerData.sugarRatio = ratios[2];
    }

    private void decreaseRatio(int ingredient) {
        byte[] ratios;
        (ratios = new byte[3])[0] = playerData.fruitRatio;
        ratios[1] = playerData.milkRatio;
        ratios[2] = playerData.sugarRatio;
        // Mirror of increaseRatio with a floor of 1: the next ingredient takes the share while
        // below 8, otherwise the one after. Example: 4, 3, 3 lowering fruit gives 3, 4, 3.
        if (ratios[ingredient] > 1) {
            int next = (ingredient + 1) % 3;
            int other = (ingredient + 2) % 3;
            ratios[ingredient]--;
            if (ratios[next] < 8) {
                ratios[next]++;
            } else {
                ratios[other]++;
            }
        }
        playerData.fruitRatio = ratios[0];
        playerData.milkRatio = ratios[1];
        playerData.sugarRatio = ratios[2];
    }

    private void handleConfirmKey(int keyCode) {
        // Key -6 confirms and -7 returns to editing (state 15).
        if (keyCode == -6) {
            // Marks the supplier owned and pays its price.
            if (submenuIndex == 3) {
                playerData.ownedSuppliers[eggLevel] = true;
                playerData.cash -= suppliers[eggLevel].price;
            } else if (submenuIndex == 7) {
                // Fruit goes into batch slot 0, or slot 3 when supplier 1 is owned. advanceDay
                // discards slot 0 on every day change, so the slot sets how long the goods last.
                int fruitBatch = 0;
                if (playerData.ownedSuppliers[1]) {
                    fruitBatch = 3;
                }
                // Both the batch slot and the total stock rise, keeping the batch counts equal to
                // the stock.
                playerData.fruitBatches[fruitBatch] += this.purchaseCounts[0];
                playerData.fruitStock += this.purchaseCounts[0];
                // Milk goes into slot 2, or slot 6 with supplier 1. Example: milk in slot 2 is
                // discarded at the third day change.
                int milkBatch = 2;
                if (playerData.ownedSuppliers[1]) {
                    milkBatch = 6;
                }
                playerData.milkBatches[milkBatch] += this.purchaseCounts[1];
                playerData.milkStock += this.purchaseCounts[1];
                // Sugar and cones have no batches.
                playerData.sugarStock += this.purchaseCounts[2];
                playerData.coneStock += this.purchaseCounts[3];
                // Stock values are kept in ten-thousandths of a cent, so the cent totals are
                // scaled by 10000 before the unit costs are averaged again.
                playerData.fruitValue += (long) (lineTotals[0] * 10000);
                playerData.milkValue += (long) (lineTotals[1] * 10000);
                playerData.sugarValue += (long) (lineTotals[2] * 10000);
                playerData.coneValue += (long) (lineTotals[3] * 10000);
                // Unit cost becomes the new total value divided by the new stock.
                updateUnitCosts();
                // lineTotals and counts are cleared here, while cartTotal is still charged below.
                for (int item = 0; item < 4; item++) {
                    int[] counts = this.purchaseCounts;
                    lineTotals[item] = 0;
                    counts[item] = 0;
                }
                // Pays the cart total computed when the stock page was last painted.
                playerData.cash -= cartTotal;
                cartTotal = 0;
                thirdToggle = null;
                firstToggle = null;
                secondToggle = null;
                System.gc();
                if (thirdToggle != null) {
                    thirdToggle.release();
                }
                thirdToggle = null;
                if (firstToggle != null) {
                    firstToggle.release();
                }
                firstToggle = null;
                if (secondToggle != null) {
                    secondToggle.release();
                }
                secondToggle = null;
                // The report panels are rebuilt so they show the new cash and stock.
                thirdToggle = new Button(this, 2, 12, 116, 140);
                firstToggle = new Button(this, 3, 14, 116, 140);
                secondToggle = new Button(this, 4, 14, 116, 140);
                fillReport(firstToggle, 0);
                fillReport(secondToggle, 1);
                fillReport(thirdToggle, 2);
            }
            // Saves after either kind of purchase.
            PlayerStore.save(playerData);
            state = 14;
        } else if (keyCode == -7) {
            state = 15;
        }
        // Text scroll resets whatever the key was.
        scrollOffset = 0;
    }

    private void handleAbortKey(int keyCode) {
        // Only key -7 closes the warning.
        if (keyCode == -7) {
            state = 14;
            scrollOffset = 0;
        }
    }

    private void openMainMenu() {
        // Until resources are loaded this detours through state 2, which comes back here.
        if (!resourcesLoaded) {
            super.painted = false;
            state = 2;
            return;
        }
        // Six items, minus one for a saved game in progress or minus two without a save.
        menuCount = 6;
        menuIndex = 0;
        subPage = 0;
        columnIndex = 0;
        cursorAnim = 0;
        // The settings check runs until a save is found, then is skipped.
        if (!hasSaveData) {
            hasSaveData = game.settings.hasSavedGame();
        }
        // With a save the highlight starts on item 1.
        if (hasSaveData) {
            if (fromSavedGame) {
                menuCount--;
            } else {
                menuIndex = 1;
                // The first visit with a save loads it. If the save is past year 1, one item is
                // hidden and the highlight goes back to 0.
                if (!highScoreChecked) {
                    highScoreChecked = PlayerStore.load(playerData);
                    if (playerData.year > 1) {
                        fromSavedGame = true;
                        menuCount--;
                        menuIndex = 0;
                    }
                }
            }
        } else {
            menuCount -= 2;
        }
        // Main menu state, with music 0.
        state = 4;
        playMusic(0);
    }

    private void resetPurchases() {
        // A new zeroed array; counts are never carried over between sessions.
        purchaseCounts = new int[4];
    }

    private void startNewGame() {
        // Music 0 continues into the shop.
        playMusic(0);
        // Builds the locations and suppliers from the current texts and map tables.
        createShopItems();
        // Prepares the day without moving the calendar.
        advanceDay(false);
        super.painted = false;
        state = 26;
        tickerX = tickerStart;
    }

    // Moves the calendar on and throws away the stock that has gone bad.
    private void advanceDay(boolean nextDay) {
        if (nextDay) {
            // Months have 30 days and years 12 months: day 30 of month 12 rolls to day 1 of month
            // 1 and the year goes up.
            if (playerData.day < 30) {
                playerData.day++;
            } else {
                playerData.day = 1;
                if (playerData.month < 12) {
                    playerData.month++;
                } else {
                    playerData.month = 1;
                    playerData.year++;
                }
            }
            // Milk slot 0 is discarded and the other six slots shift down. Its units and value
            // leave stock and the unit cost is averaged again, or set to 0 when nothing is left.
            int expiredMilk = playerData.milkBatches[0];
            lastSalesA = expiredMilk;
            for (int batch = 0; batch < 6; batch++) {
                playerData.milkBatches[batch] = playerData.milkBatches[batch + 1];
            }
            playerData.milkBatches[6] = 0;
            // The value is reduced at the old unit cost before the new average is taken.
            playerData.milkStock -= expiredMilk;
            playerData.milkValue -= expiredMilk * playerData.milkUnitCost;
            // A zero stock would divide by zero, so the unit cost is set to 0 instead.
            if (playerData.milkStock != 0) {
                playerData.milkUnitCost = playerData.milkValue / playerData.milkStock;
            } else {
                playerData.milkUnitCost = 0L;
            }
            // Fruit works the same way with four slots.
            int expiredFruit = playerData.fruitBatches[0];
            lastSalesB = expiredFruit;
            for (int batch = 0; batch < 3; batch++) {
                playerData.fruitBatches[batch] = playerData.fruitBatches[batch + 1];
            }
            playerData.fruitBatches[3] = 0;
            playerData.fruitStock -= expiredFruit;
            playerData.fruitValue -= expiredFruit * playerData.fruitUnitCost;
            if (playerData.fruitStock != 0) {
                playerData.fruitUnitCost = playerData.fruitValue / playerData.fruitStock;
            } else {
                playerData.fruitUnitCost = 0L;
            }
        }
        // Runs for new days and resumes alike, so the cart, reputations and ticker always start
        // fresh.
        prepareDay();
        // Picks one of 15 tips and sets the ticker to scroll it from the right edge until it is
        // fully past the left edge.
        tickerIndex = Math.abs(random.nextInt()) % 15;
        tickerEnd = -1 * (textWidth(menuTexts[62 + tickerIndex]) + 20);
        tickerStart = width;
        tickerX = tickerStart;
    }

    private void prepareDay() {
        // The cart is emptied for the new day.
        for (int item = 0; item < 4; item++) {
            purchaseCounts[item] = 0;
        }
        // Copies the saved reputations into the location objects.
        for (int place = 0; place < 3; place++) {
            locations[place].reputation = playerData.locationReputation[place];
        }
        // The two add-ons are created once, each priced 1500 cents.
        if (addOns == null) {
            addOns = new AddOn[sugarLevel];
            addOns[0] = new AddOn(this);
            addOns[0].icon = 23;
            addOns[0].name = menuTexts[35];
            addOns[1] = new AddOn(this);
            addOns[1].icon = 24;
            addOns[1].name = menuTexts[36];
            addOns[0].price = 1500;
            addOns[1].price = 1500;
        }
    }

    private void createShopItems() {
        String[] texts = this.menuTexts;
        // Three locations with rent 0, 500 and 1000 cents and starting reputation 70, 50 and 30.
        // All share queue size 6, patience 4000, and a queue that steps 6 left and 3 down per
        // place.
        locations = new Location[3];
        locations[0] = new Location(this);
        locations[0].icon = 0;
        locations[0].name = texts[39];
        locations[0].rent = 0;
        locations[0].maxQueue = 6;
        locations[0].patience = 4000;
        locations[0].reputation = 70;
        // The queue starts at the first point pair of the location's map table.
        locations[0].queueX = mapTableA[0];
        locations[0].queueY = mapTableA[1];
        locations[0].queueStepX = -6;
        locations[0].queueStepY = 3;
        locations[1] = new Location(this);
        locations[1].icon = 1;
        locations[1].name = texts[40];
        locations[1].rent = 500;
        locations[1].maxQueue = 6;
        locations[1].patience = 4000;
        locations[1].reputation = 50;
        locations[1].queueX = mapTableB[0];
        locations[1].queueY = mapTableB[1];
        locations[1].queueStepX = -6;
        locations[1].queueStepY = 3;
        locations[2] = new Location(this);
        locations[2].icon = 2;
        locations[2].name = texts[41];
        locations[2].rent = 1000;
        locations[2].maxQueue = 6;
        locations[2].patience = 4000;
        locations[2].reputation = 30;
        locations[2].queueX = mapTableC[0];
        locations[2].queueY = mapTableC[1];
        locations[2].queueStepX = -6;
        locations[2].queueStepY = 3;
        // customerBase 25, 52 and 79 is the customer count startDay starts from at each location.
        for (int place = 0; place < 3; place++) {
            locations[place].customerBase = 25 + 27 * place;
        }
        // Only suppliers 0 to 2 exist, on columns 0 to 2. The other six slots stay -1 and null.
        supplierSlots = new int[9];
        for (int slot = 0; slot < 9; slot++) {
            supplierSlots[slot] = -1;
        }
        // Prices 20000, 25000 and 30000 cents.
        suppliers = new Supplier[9];
        supplierSlots[0] = 0;
        supplierSlots[1] = 1;
        supplierSlots[2] = 2;
        suppliers[0] = new Supplier(this);
        suppliers[0].icon = 1;
        suppliers[0].name = texts[17];
        suppliers[0].price = 20000;
        suppliers[1] = new Supplier(this);
        suppliers[1].icon = 2;
        suppliers[1].name = texts[18];
        suppliers[1].price = 25000;
        suppliers[2] = new Supplier(this);
        suppliers[2].icon = 14;
        suppliers[2].name = texts[19];
        suppliers[2].price = 30000;
        eggLevel = 0;
    }

    private void updateUnitCosts() {
        // Average cost per unit = value / stock for each good. Empty stock gives 0 rather than
        // dividing by zero.
        if (playerData.fruitStock != 0) {
            playerData.fruitUnitCost = playerData.fruitValue / playerData.fruitStock;
        } else {
            playerData.fruitUnitCost = 0L;
        }
        if (playerData.milkStock != 0) {
            playerData.milkUnitCost = playerData.milkValue / playerData.milkStock;
        } else {
            playerData.milkUnitCost = 0L;
        }
        if (playerData.sugarStock != 0) {
            playerData.sugarUnitCost = playerData.sugarValue / playerData.sugarStock;
        } else {
            playerData.sugarUnitCost = 0L;
        }
        if (playerData.coneStock != 0) {
            playerData.coneUnitCost = playerData.coneValue / playerData.coneStock;
            return;
        }
        playerData.coneUnitCost = 0L;
    }

    // Sets up the selling day: customer count, buyers and their arrival times.
    private void startDay() {
        loadGameSprites();
        // Background image id is 6 plus the location index.
        backgroundImage = super.loader.loadImage((byte) (6 + milkLevel));
        // The music stops while the day runs.
        stopMusic();
        System.gc();
        // The customer list is reused if it still exists and emptied first.
        if (customers == null) {
            customers = new Vector<>();
        }
        customers.removeAllElements();
        System.gc();
        // maxSlots and spawnInterval come from the location. The second add-on raises the interval
        // by 15%, then reputation adds reputation / 10 percent. Example: 4000 at reputation 70
        // gives 4280, or 4922 with the add-on.
        maxSlots = locations[milkLevel].maxQueue;
        spawnInterval = locations[milkLevel].patience;
        // 3 × 4000 / 20 = 600 extra.
        if (playerData.ownsSecondAddOn) {
            spawnInterval += 3 * spawnInterval / 20;
        }
        // Integer percent: reputation 70 gives 7%.
        int reputationBonus = locations[milkLevel].reputation / 10;
        spawnInterval += spawnInterval * reputationBonus / 100;
        // The buyer chance starts from reputation.
        customerChance = locations[milkLevel].reputation;
        // Advertising adds up to 25 appeal at 3000; weather adds or removes a fixed amount.
        int appeal = 25 * playerData.advertising / 3000;
        switch (playerData.weather) {
            case 8:
                appeal += 10;
                break;
            case 9:
                appeal -= 5;
                break;
            case 20:
                appeal -= 10;
                break;
            case 32:
                appeal -= 2;
                break;
            default:
                break;
        }
        // Temperature adds temperature / 3 - 6; suppliers 2, 4 and 6 add 17 each.
        int totalAppeal = appeal + (playerData.temperature / 3 - 6);
        // ownedSuppliers is checked at indexes beyond the three suppliers createShopItems builds.
        if (playerData.ownedSuppliers[2]) {
            totalAppeal += 17;
        }
        if (playerData.ownedSuppliers[4]) {
            totalAppeal += 17;
        }
        if (playerData.ownedSuppliers[6]) {
            totalAppeal += 17;
        }
        // Lower reputation lets appeal weigh more. Example: reputation 70, advertising 1500,
        // weather 8 and 30 degrees give appeal 12 + 10 + 4 = 26, bonus 26 × 25 / 110 = 5, and
        // chance 56 + 5 = 61 out of 110.
        int bonus;
        if (customerChance > 92) {
            bonus = totalAppeal * 10 / 110;
        } else if (customerChance > 65) {
            bonus = totalAppeal * 25 / 110;
        } else if (customerChance > 32) {
            bonus = totalAppeal * 40 / 110;
        } else {
            bonus = totalAppeal * 50 / 110;
        }
        // Capped at 110, where every roll makes a buyer.
        customerChance = Math.min(customerChance * 80 / 100 + bonus, 110);
        // serviceTime becomes the customer count: the location base adjusted by weather and by the
        // day's event, at least 1. Example: base 52 with weather 9 loses 5, giving 47.
        serviceTime = locations[milkLevel].customerBase;
        switch (playerData.weather) {
            case 8:
                serviceTime += serviceTime / 20;
                break;
            case 9:
                serviceTime -= serviceTime / 10;
                break;
            case 20:
                serviceTime -= serviceTime / 5;
                break;
            case 32:
                serviceTime -= serviceTime / 20;
                break;
            default:
                break;
        }
        // At least one customer, so the divisions and modulo by serviceTime below stay valid.
        if (serviceTime < 1) {
            serviceTime = 1;
        }
        // The event changes the count only at the location whose icon matches it.
        byte event = playerData.eventId;
        byte icon = locations[milkLevel].icon;
        // Events 4, 6, ..., 16 add 20% at the location with icon (event - 4) / 2.
        if (event == 4 && icon == 0 || event == 6 && icon == 1 || event == 8 && icon == 2 || event == 10 && icon == 3
                || event == 12 && icon == 4 || event == 14 && icon == 5 || event == 16 && icon == 6) {
            serviceTime += serviceTime / 5;
        }
        // Events 3, 5, ..., 15 remove 20% at the location with icon (event - 3) / 2.
        if (event == 3 && icon == 0 || event == 5 && icon == 1 || event == 7 && icon == 2 || event == 9 && icon == 3
                || event == 11 && icon == 4 || event == 13 && icon == 5 || event == 15 && icon == 6) {
            serviceTime -= serviceTime / 5;
        }
        if (serviceTime < 1) {
            serviceTime = 1;
        }
        // Arrivals are spread over 60000 time units.
        simEndTime = 60000;
        // Example: 47 customers give a mean gap of 1276.
        spawnBase = simEndTime / serviceTime;
        System.gc();
        // Sized to the customer count, enough for every customer to be visible at once.
        sortedCustomers = new Customer[serviceTime];
        sortedCount = 0;
        System.gc();
        if (slotFlags == null) {
            slotFlags = new int[40];
        }
        // Vendor position per location index 0 to 6.
        switch (milkLevel) {
            case 0:
                counterX = 106;
                counterY = 86;
                break;
            case 1:
                counterX = 122;
                counterY = 122;
                break;
            case 2:
                counterX = 105;
                counterY = 115;
                break;
            case 3:
                counterX = 81;
                counterY = 61;
                break;
            case 4:
                counterX = 117;
                counterY = 107;
                break;
            case 5:
                counterX = 59;
                counterY = 126;
                break;
            case 6:
                counterX = 59;
                counterY = 116;
                break;
            default:
                break;
        }
        // Customers below this y are drawn after the vendor.
        alertY = counterY;
        int arrivalTime = 0;
        int tooExpensive = 0;
        int reputation;
        int priceLimit;
        // Price ceiling by reputation: 400 cents below 20, 450 below 25, 500 below 50, 600 below
        // 75, 700 below 90, 750 below 95, and 800 from 95 up.
        if ((reputation = locations[milkLevel].reputation) < 20) {
            priceLimit = 400;
        } else if (reputation < 25) {
            priceLimit = 450;
        } else if (reputation < 50) {
            priceLimit = 500;
        } else if (reputation < 75) {
            priceLimit = 600;
        } else if (reputation < 90) {
            priceLimit = 700;
        } else if (reputation < 95) {
            priceLimit = 750;
        } else {
            priceLimit = 800;
        }
        // Above the ceiling every customer is created as a non-buyer.
        if (playerData.price > priceLimit) {
            tooExpensive = 1;
        }
        System.gc();
        // Creates every customer of the day up front with its arrival time.
        for (int index = 0; index < serviceTime; index++) {
            // Each gap is spawnBase plus a random value from -999 to 999, redrawn while the
            // running time is not positive, so arrival times grow and stay above 0.
            while ((arrivalTime = arrivalTime + spawnBase + random.nextInt() % 1000) <= 0) {}
            int path;
            boolean buyer;
            // Buyers get a path of kind 1, others kind 0.
            if (Math.abs(random.nextInt()) % 110 < customerChance && tooExpensive == 0) {
                path = pickPath(milkLevel, 1);
                buyer = true;
            } else {
                path = pickPath(milkLevel, 0);
                buyer = false;
            }
            // Entry point 0 to 4.
            int entryPoint = Math.abs(random.nextInt()) % 5;
            Customer customer = null;
            // The map table matches the location index.
            switch (milkLevel) {
                case 0:
                    customer = new Customer(this, entryPoint, arrivalTime, nodeLinks, path, mapTableA, spawnInterval,
                            buyer);
                    break;
                case 1:
                    customer = new Customer(this, entryPoint, arrivalTime, nodeLinks, path, mapTableB, spawnInterval,
                            buyer);
                    break;
                case 2:
                    customer = new Customer(this, entryPoint, arrivalTime, nodeLinks, path, mapTableC, spawnInterval,
                            buyer);
                    break;
                case 3:
                    customer = new Customer(this, entryPoint, arrivalTime, nodeLinks, path, mapTableD, spawnInterval,
                            buyer);
                    break;
                case 4:
                    customer = new Customer(this, entryPoint, arrivalTime, nodeLinks, path, mapTableE, spawnInterval,
                            buyer);
                    break;
                case 5:
                    customer = new Customer(this, entryPoint, arrivalTime, nodeLinks, path, mapTableF, spawnInterval,
                            buyer);
                    break;
                case 6:
                    customer = new Customer(this, entryPoint, arrivalTime, nodeLinks, path, mapTableG, spawnInterval,
                            buyer);
                    break;
                default:
                    break;
            }
            customers.addElement(customer);
        }
        // The day ends just after the last arrival.
        simEndTime = arrivalTime + 1;
        // Every customer must be removed before the day can end.
        remainingCustomers = serviceTime;
        // -1 lets the first tick handle counter events at once.
        this.nextEventTime = -1;
        // Serving durations: 500 for a sale, 800 for a scoop, and a 5000 pause after a new batch.
        waitTicks = 500;
        waitLongTicks = 800;
        cooldownTicks = 5000;
        // The first add-on halves both serving times; suppliers 0, 3 and 7 each halve one
        // duration.
        if (playerData.ownsFirstAddOn) {
            waitTicks /= 2;
            waitLongTicks /= 2;
        }
        if (playerData.ownedSuppliers[0]) {
            cooldownTicks /= 2;
        }
        if (playerData.ownedSuppliers[3]) {
            waitTicks /= 2;
        }
        if (playerData.ownedSuppliers[7]) {
            waitLongTicks /= 2;
        }
        // Quality weights sugar cost by 3 and milk by 2 and subtracts fruit, each ratio × unit
        // cost in cents.
        int quality = 3 * (playerData.sugarRatio * (int) (playerData.sugarUnitCost / 10000L))
                + 2 * (playerData.milkRatio * (int) (playerData.milkUnitCost / 10000L))
                - 1 * (playerData.fruitRatio * (int) (playerData.fruitUnitCost / 10000L));
        // Same portion cost as on the recipe page.
        int portionCost = (playerData.fruitRatio * (int) (playerData.fruitUnitCost / 10000L)
                + playerData.milkRatio * (int) (playerData.milkUnitCost / 10000L)
                + playerData.sugarRatio * (int) (playerData.sugarUnitCost / 10000L)) / playerData.portionsPerBatch
                + (int) (playerData.coneUnitCost / 10000L);
        int margin = playerData.price - portionCost;
        // Tolerance is piecewise linear in quality: 20 at 109, 120 at 1058, 200 at 2490.
        priceTolerance = 0;
        if (quality < 1058) {
            priceTolerance = 120 - (1058 - quality) * 100 / 949;
        } else {
            priceTolerance = 200 - (2490 - quality) * 80 / 1432;
        }
        // Suppliers 8 and 5 add 50 each.
        if (playerData.ownedSuppliers[8]) {
            priceTolerance += 50;
        }
        if (playerData.ownedSuppliers[5]) {
            priceTolerance += 50;
        }
        // Example: with tolerance 120, a margin of 120 is accepted and 121 is not.
        if (margin > priceTolerance) {
            priceOk = false;
        } else {
            priceOk = true;
        }
        // HUD profit starts at minus the fixed costs already paid in handleShopKey.
        profitAccumulator = 0;
        profitAccumulator -= locations[milkLevel].rent;
        if (playerData.ownsFirstAddOn) {
            profitAccumulator -= addOns[0].price;
        }
        if (playerData.ownsSecondAddOn) {
            profitAccumulator -= addOns[1].price;
        }
        // Advertising is charged the same way.
        profitAccumulator -= playerData.advertising;
        // Counters start from zero for the new day.
        rejectCount = 0;
        queuedCount = 0;
        arrivedCount = 0;
        soldCount = 0;
        dayProfit = 0;
        sessionProfit = 0L;
        acceptedCount = 0;
        priceRejectCount = 0;
        // Every day starts at speed 0.
        sortMode = 0;
        simTime = 0;
        // Draws the first batch now. Without ingredients or cones the day runs in out-of-stock
        // mode (4), and everyone who queues is rejected.
        if (consumeIngredients() && playerData.coneStock > 0) {
            simState = 0;
            return;
        }
        simState = 4;
    }

    // Picks a random walking path of the given kind for a location.
    private int pickPath(int place, int kind) {
        int table;
        // Each location has three consecutive groups: base 0, 3, 6, 9, 12, 15 and 18 for locations
        // 0 to 6.
        if (place == 5) {
            table = 15;
        } else if (place == 0) {
            table = 0;
        } else if (place == 4) {
            table = 12;
        } else if (place == 2) {
            table = 6;
        } else if (place == 6) {
            table = 18;
        } else if (place == 1) {
            table = 3;
        } else {
            table = 9;
        }
        // Kind 0 uses the first group, 1 the second and 2 the third. Leaving customers get kind 2.
        if (kind == 2) {
            table += 2;
        } else if (kind == 0) {
            table += 0;
        } else {
            table++;
        }
        // Group size and first record.
        int count = nodeCounts[table];
        int node = nodeStarts[table];
        // Skips a random number of records below the group size, each by its length byte plus 1.
        // Example: a record at 10 with length 4 is followed by one at 15.
        for (int skip = Math.abs(random.nextInt()) % count; skip > 0; skip--) {
            node += nodeLinks[node] + 1;
        }
        return node;
    }

    private void fillReport(Button report, int page) {
        // Page 0 is the daily report. Cells in a row are separated by character 0xA7, and amounts
        // end with $ or %.
        if (page == 0) {
            // Gross profit = revenue - ingredient cost - spoilage. Fixed costs are in cents and
            // scaled by 10000 to match.
            long profit = playerData.dayRevenue - playerData.dayIngredientCost - playerData.daySpoilage;
            long fixedCosts = (playerData.dayRent + playerData.dayAddOnCost + playerData.dayAdvertising) * 10000;
            long net = profit - fixedCosts;
            // Title row, a blank row, then the date row.
            report.addRow(gameTexts[30], true, true);
            report.addRow(" ", true, true);
            report.addRow(new StringBuffer().append(gameTexts[41]).append(" ").append(playerData.year).append(" ")
                    .append(gameTexts[42]).append(" ").append(playerData.month).append(" ").append(gameTexts[43])
                    .append(" ").append(playerData.day).toString(), true, true);
            // The label after the sold count depends on whether exactly one was sold.
            if (playerData.daySold == 1) {
                report.addRow(new StringBuffer().append(gameTexts[31]).append(":\u00a7")
                        .append(formatCents(playerData.dayRevenue)).append("$\u00a7").append(playerData.daySold)
                        .append(" ").append(gameTexts[29]).append("\u00a7").toString(), true, false);
            } else {
                report.addRow(new StringBuffer().append(gameTexts[31]).append(":\u00a7")
                        .append(formatCents(playerData.dayRevenue)).append("$\u00a7").append(playerData.daySold)
                        .append(" ").append(gameTexts[28]).append("\u00a7").toString(), true, false);
            }
            // Ingredient cost and spoilage, then their sum.
            report.addRow(new StringBuffer().append(gameTexts[32]).append(":\u00a7")
                    .append(formatCents(playerData.dayIngredientCost)).append("$\u00a7  \u00a7").toString(), false,
                    false);
            report.addRow(new StringBuffer().append(gameTexts[33]).append(":\u00a7")
                    .append(formatCents(playerData.daySpoilage)).append("$\u00a7  \u00a7").toString(), false, false);
            // Spoilage plus ingredient cost.
            report.addRow(new StringBuffer().append(gameTexts[76]).append(":\u00a7")
                    .append(formatCents(playerData.dayIngredientCost + playerData.daySpoilage))
                    .append("$\u00a7  \u00a7").toString(), true, false);
            report.addRow(new StringBuffer().append(gameTexts[34]).append(":\u00a7").append(formatCents(profit))
                    .append("$\u00a7  \u00a7").toString(), false, false);
            // Margin percentage: profit × 10000 / cost × 10000 passed to formatCents gives two
            // decimals. Example: a profit three times the cost shows 300.00.
            if (playerData.dayIngredientCost != 0L) {
                report.addRow(new StringBuffer().append(gameTexts[35]).append(":\u00a7")
                        .append(formatCents(profit * 10000L / playerData.dayIngredientCost * 10000L))
                        .append("%\u00a7  \u00a7").toString(), true, false);
            } else {
                report.addRow(new StringBuffer().append(gameTexts[35]).append(":\u00a7-\u00a7  \u00a7").toString(),
                        true, false);
            }
            // Fixed costs are in cents and use formatMoney; the other amounts use formatCents.
            report.addRow(new StringBuffer().append(gameTexts[36]).append(":\u00a7")
                    .append(formatMoney(playerData.dayRent)).append("$\u00a7  \u00a7").toString(), false, false);
            report.addRow(new StringBuffer().append(gameTexts[37]).append(":\u00a7")
                    .append(formatMoney(playerData.dayAdvertising)).append("$\u00a7  \u00a7").toString(), false,
                    false);
            report.addRow(new StringBuffer().append(gameTexts[38]).append(":\u00a7")
                    .append(formatMoney(playerData.dayAddOnCost)).append("$\u00a7  \u00a7").toString(), false, false);
            // Fixed cost total, then the day's net result.
            report.addRow(new StringBuffer().append(gameTexts[39]).append(":\u00a7").append(formatCents(fixedCosts))
                    .append("$\u00a7  \u00a7").toString(), true, false);
            // Net result after fixed costs.
            report.addRow(new StringBuffer().append(gameTexts[40]).append(":\u00a7").append(formatCents(net))
                    .append("$\u00a7  \u00a7").toString(), true, false);
            return;
        }
        // Page 1 is the monthly report. In month 1 of year 1 both comparison columns repeat the
        // current month.
        if (page == 1) {
            long profit = playerData.monthRevenue - playerData.monthIngredientCost - playerData.monthSpoilage;
            long fixedCosts = (playerData.monthRent + playerData.monthAddOnCost + playerData.monthAdvertising) * 10000;
            long net = profit - fixedCosts;
            report.addRow(gameTexts[54], true, true);
            report.addRow(" ", true, true);
            // Comparison columns: current month, last month and best month.
            if (playerData.month == 1 && playerData.year == 1) {
                report.addRow(new StringBuffer().append(gameTexts[42]).append("\u00a7").append(gameTexts[44])
                        .append("\u00a7").append(gameTexts[45]).append("-/M-)\u00a7").append(gameTexts[46])
                        .append(playerData.year).append("/M").append(playerData.month).append(")\u00a7").toString(),
                        true, false);
                report.addRow(new StringBuffer().append(gameTexts[31]).append(":\u00a7")
                        .append(formatCents(playerData.monthRevenue)).append("$\u00a7 \u00a7")
                        .append(formatCents(playerData.monthRevenue)).append("$\u00a7").toString(), true, false);
                report.addRow(new StringBuffer().append(gameTexts[32]).append(":\u00a7")
                        .append(formatCents(playerData.monthIngredientCost)).append("$\u00a7 \u00a7")
                        .append(formatCents(playerData.monthIngredientCost)).append("$\u00a7").toString(), false,
                        false);
                report.addRow(new StringBuffer().append(gameTexts[33]).append(":\u00a7")
                        .append(formatCents(playerData.monthSpoilage)).append("$\u00a7 \u00a7")
                        .append(formatCents(playerData.monthSpoilage)).append("$\u00a7").toString(), false, false);
                report.addRow(new StringBuffer().append(gameTexts[76]).append(":\u00a7")
                        .append(formatCents(playerData.monthSpoilage + playerData.monthIngredientCost))
                        .append("$\u00a7 \u00a7")
                        .append(formatCents(playerData.monthSpoilage + playerData.monthIngredientCost))
                        .append("$\u00a7").toString(), true, false);
                report.addRow(new StringBuffer().append(gameTexts[34]).append(":\u00a7").append(formatCents(profit))
                        .append("$\u00a7 \u00a7").append(formatCents(profit)).append("$\u00a7").toString(), false,
                        false);
                if (playerData.monthIngredientCost != 0L) {
                    report.addRow(new StringBuffer().append(gameTexts[35]).append(":\u00a7")
                            .append(formatCents(profit * 10000L / playerData.monthIngredientCost * 10000L))
                            .append("%\u00a7 \u00a7")
                            .append(formatCents(profit * 10000L / playerData.monthIngredientCost * 10000L))
                            .append("%\u00a7").toString(), true, false);
                } else {
                    report.addRow(new StringBuffer().append(gameTexts[35]).append(":\u00a7-\u00a7 \u00a7-\u00a7")
                            .toString(), true, false);
                }
                report.addRow(new StringBuffer().append(gameTexts[36]).append(":\u00a7")
                        .append(formatMoney(playerData.monthRent)).append("$\u00a7 \u00a7")
                        .append(formatMoney(playerData.monthRent)).append("$\u00a7").toString(), false, false);
                report.addRow(new StringBuffer().append(gameTexts[37]).append(":\u00a7")
                        .append(formatMoney(playerData.monthAdvertising)).append("$\u00a7 \u00a7")
                        .append(formatMoney(playerData.monthAdvertising)).append("$\u00a7").toString(), false, false);
                report.addRow(new StringBuffer().append(gameTexts[38]).append(":\u00a7")
                        .append(formatMoney(playerData.monthAddOnCost)).append("$\u00a7 \u00a7")
                        .append(formatMoney(playerData.monthAddOnCost)).append("$\u00a7").toString(), false, false);
                report.addRow(new StringBuffer().append(gameTexts[39]).append(":\u00a7")
                        .append(formatCents(fixedCosts)).append("$\u00a7 \u00a7").append(formatCents(fixedCosts))
                        .append("$\u00a7").toString(), true, false);
                report.addRow(new StringBuffer().append(gameTexts[40]).append(":\u00a7").append(formatCents(net))
                        .append("$\u00a7 \u00a7").append(formatCents(net)).append("$\u00a7").toString(), true, false);
                return;
            }
            // Last and best month figures use the same units as the current month's above.
            long lastProfit = playerData.lastMonthRevenue
                    - playerData.lastMonthIngredientCost - playerData.lastMonthSpoilage;
            long lastFixed = (playerData.lastMonthRent + playerData.lastMonthAddOnCost
                    + playerData.lastMonthAdvertising) * 10000;
            long lastNet = lastProfit - lastFixed;
            long bestProfit = playerData.bestMonthRevenue
                    - playerData.bestMonthIngredientCost - playerData.bestMonthSpoilage;
            long bestFixed = (playerData.bestMonthRent + playerData.bestMonthAddOnCost
                    + playerData.bestMonthAdvertising) * 10000;
            long bestNet = bestProfit - bestFixed;
            int previousMonth;
            int previousYear;
            // In month 1 the year of the previous-month label goes back by one.
            if ((previousMonth = playerData.month - 1) < 1) {
                previousYear = playerData.year - 1;
            } else {
                previousYear = playerData.year;
            }
            // Header row naming the three columns.
            report.addRow(new StringBuffer().append(gameTexts[42]).append("\u00a7").append(gameTexts[44])
                    .append("\u00a7").append(gameTexts[45]).append(previousYear).append("/M").append(previousMonth)
                    .append(")\u00a7").append(gameTexts[46]).append(playerData.bestMonthYear).append("/M")
                    .append(playerData.bestMonth).append(")\u00a7").toString(), true, false);
            report.addRow(new StringBuffer().append(gameTexts[31]).append(":\u00a7")
                    .append(formatCents(playerData.monthRevenue)).append("$\u00a7")
                    .append(formatCents(playerData.lastMonthRevenue)).append("$\u00a7")
                    .append(formatCents(playerData.bestMonthRevenue)).append("$\u00a7").toString(), true, false);
            report.addRow(new StringBuffer().append(gameTexts[32]).append(":\u00a7")
                    .append(formatCents(playerData.monthIngredientCost)).append("$\u00a7")
                    .append(formatCents(playerData.lastMonthIngredientCost)).append("$\u00a7")
                    .append(formatCents(playerData.bestMonthIngredientCost)).append("$\u00a7").toString(), false,
                    false);
            report.addRow(new StringBuffer().append(gameTexts[33]).append(":\u00a7")
                    .append(formatCents(playerData.monthSpoilage)).append("$\u00a7")
                    .append(formatCents(playerData.lastMonthSpoilage)).append("$\u00a7")
                    .append(formatCents(playerData.bestMonthSpoilage)).append("$\u00a7").toString(), false, false);
            report.addRow(new StringBuffer().append(gameTexts[76]).append(":\u00a7")
                    .append(formatCents(playerData.monthSpoilage + playerData.monthIngredientCost)).append("$\u00a7")
                    .append(formatCents(playerData.lastMonthSpoilage + playerData.lastMonthIngredientCost))
                    .append("$\u00a7")
                    .append(formatCents(playerData.bestMonthSpoilage + playerData.bestMonthIngredientCost))
                    .append("$\u00a7").toString(), true, false);
            report.addRow(new StringBuffer().append(gameTexts[34]).append(":\u00a7").append(formatCents(profit))
                    .append("$\u00a7").append(formatCents(lastProfit)).append("$\u00a7")
                    .append(formatCents(bestProfit)).append("$\u00a7").toString(), false, false);
            // Each column gets "-" when its ingredient cost is 0 rather than dividing by zero.
            String monthMargin;
            if (playerData.monthIngredientCost != 0L) {
                monthMargin = new StringBuffer().append("")
                        .append(formatCents(profit * 10000L / playerData.monthIngredientCost * 10000L))
                        .append("%\u00a7").toString();
            } else {
                monthMargin = "-";
            }
            String lastMargin;
            if (playerData.lastMonthIngredientCost != 0L) {
                lastMargin = new StringBuffer().append("")
                        .append(formatCents(lastProfit * 10000L / playerData.lastMonthIngredientCost * 10000L))
                        .append("%\u00a7").toString();
            } else {
                lastMargin = "-";
            }
            String bestMargin;
            if (playerData.bestMonthIngredientCost != 0L) {
                bestMargin = new StringBuffer().append("")
                        .append(formatCents(bestProfit * 10000L / playerData.bestMonthIngredientCost * 10000L))
                        .append("%\u00a7").toString();
            } else {
                bestMargin = "-";
            }
            report.addRow(new StringBuffer().append(gameTexts[35]).append(":\u00a7").append(monthMargin)
                    .append("\u00a7").append(lastMargin).append("\u00a7").append(bestMargin).append("\u00a7")
                    .toString(), true, false);
            report.addRow(new StringBuffer().append(gameTexts[36]).append(":\u00a7")
                    .append(formatMoney(playerData.monthRent)).append("$\u00a7")
                    .append(formatMoney(playerData.lastMonthRent)).append("$\u00a7")
                    .append(formatMoney(playerData.bestMonthRent)).append("$\u00a7").toString(), false, false);
            report.addRow(new StringBuffer().append(gameTexts[37]).append(":\u00a7")
                    .append(formatMoney(playerData.monthAdvertising)).append("$\u00a7")
                    .append(formatMoney(playerData.lastMonthAdvertising)).append("$\u00a7")
                    .append(formatMoney(playerData.bestMonthAdvertising)).append("$\u00a7").toString(), false, false);
            report.addRow(new StringBuffer().append(gameTexts[38]).append(":\u00a7")
                    .append(formatMoney(playerData.monthAddOnCost)).append("$\u00a7")
                    .append(formatMoney(playerData.lastMonthAddOnCost)).append("$\u00a7")
                    .append(formatMoney(playerData.bestMonthAddOnCost)).append("$\u00a7").toString(), false, false);
            report.addRow(new StringBuffer().append(gameTexts[39]).append(":\u00a7").append(formatCents(fixedCosts))
                    .append("$\u00a7").append(formatCents(lastFixed)).append("$\u00a7")
                    .append(formatCents(bestFixed)).append("$\u00a7").toString(), true, false);
            report.addRow(new StringBuffer().append(gameTexts[40]).append(":\u00a7").append(formatCents(net))
                    .append("$\u00a7").append(formatCents(lastNet)).append("$\u00a7").append(formatCents(bestNet))
                    .append("$\u00a7").toString(), true, false);
            return;
        }
        // Page 2 is the balance: cash, stock value and owned suppliers' prices, then starting
        // capital and total profit.
        if (page == 2) {
            report.addRow(gameTexts[55], true, true);
            report.addRow(" ", true, true);
            report.addRow(new StringBuffer().append(gameTexts[47]).append("\u00a7 \u00a7").toString(), true, false);
            report.addRow(new StringBuffer().append(gameTexts[48]).append("\u00a7").append(formatMoney(playerData.cash))
                    .append("$\u00a7").toString(), false, false);
            // The four stock values added and scaled to cents.
            int stockValue = (int) ((playerData.coneValue + playerData.milkValue + playerData.sugarValue
                    + playerData.fruitValue) / 10000L);
            report.addRow(new StringBuffer().append(gameTexts[49]).append("\u00a7").append(formatMoney(stockValue))
                    .append("$\u00a7").toString(), false, false);
            // Only owned suppliers count.
            int supplierValue = 0;
            for (int supplier = 0; supplier < 9; supplier++) {
                if (playerData.ownedSuppliers[supplier]) {
                    supplierValue += suppliers[supplier].price;
                }
            }
            report.addRow(new StringBuffer().append(gameTexts[50]).append("\u00a7").append(formatMoney(supplierValue))
                    .append("$\u00a7").toString(), true, false);
            // Sum of cash, stock value and supplier value.
            report.addRow(new StringBuffer().append(gameTexts[51]).append("\u00a7")
                    .append(formatMoney(playerData.cash + stockValue + supplierValue)).append("$\u00a7").toString(),
                    true, false);
            report.addRow(" \u00a7 \u00a7", false, false);
            report.addRow(new StringBuffer().append(gameTexts[52]).append("\u00a7 \u00a7").toString(), true, false);
            report.addRow(new StringBuffer().append(gameTexts[53]).append("\u00a7").append(formatMoney(5000))
                    .append("$\u00a7").toString(), false, false);
            report.addRow(new StringBuffer().append(gameTexts[54]).append("\u00a7")
                    .append(formatCents(playerData.totalProfit)).append("$\u00a7").toString(), true, false);
            // 50000000 ten-thousandths equals the 5000 cents shown as starting capital.
            long total = 50000000L + playerData.totalProfit;
            report.addRow(new StringBuffer().append(gameTexts[51]).append("\u00a7").append(formatCents(total))
                    .append("$\u00a7").toString(), true, false);
        }
    }

    // Books the day's results, updates the history tables and rolls the next day.
    private void finishDay() {
        // dayProfit is in cents, while the daily and monthly totals are kept in ten-thousandths.
        playerData.dayRevenue = dayProfit * 10000;
        // Revenue goes into the running month.
        playerData.monthRevenue += playerData.dayRevenue;
        // Spoilage is the value of the milk and fruit in batch slot 0, which advanceDay(true)
        // below discards.
        long spoilage = playerData.milkBatches[0] * playerData.milkUnitCost
                + playerData.fruitBatches[0] * playerData.fruitUnitCost;
        // Ingredient and cone cost from the day's batches.
        playerData.dayIngredientCost = sessionProfit;
        playerData.monthIngredientCost += playerData.dayIngredientCost;
        playerData.daySpoilage = spoilage;
        playerData.monthSpoilage += playerData.daySpoilage;
        // Fixed costs are recorded here; they were paid when the day started.
        playerData.dayRent = locations[milkLevel].rent;
        playerData.monthRent += playerData.dayRent;
        playerData.dayAdvertising = playerData.advertising;
        playerData.monthAdvertising += playerData.dayAdvertising;
        // Add-on cost is rebuilt from what is owned now.
        playerData.dayAddOnCost = 0;
        if (playerData.ownsFirstAddOn) {
            playerData.dayAddOnCost += addOns[0].price;
        }
        if (playerData.ownsSecondAddOn) {
            playerData.dayAddOnCost += addOns[1].price;
        }
        playerData.monthAddOnCost += playerData.dayAddOnCost;
        // Units sold today.
        playerData.daySold = soldCount;
        // Month net in cents, compared with the best month below.
        int monthNet = (int) ((playerData.monthRevenue - playerData.monthIngredientCost - playerData.monthSpoilage
                - (playerData.monthRent + playerData.monthAddOnCost + playerData.monthAdvertising) * 10000) / 10000L);
        // At the end of day 30 the month closes. A month at least as good as the best replaces it,
        // the month becomes last month, and the running month resets.
        if (playerData.day == 30) {
            // <= means a tie also replaces the best month.
            if ((int) ((playerData.bestMonthRevenue - playerData.bestMonthIngredientCost
                    - playerData.bestMonthSpoilage - (playerData.bestMonthRent + playerData.bestMonthAddOnCost
                            + playerData.bestMonthAdvertising) * 10000) / 10000L) <= monthNet) {
                playerData.bestMonth = playerData.month;
                playerData.bestMonthYear = playerData.year;
                playerData.bestMonthRevenue = playerData.monthRevenue;
                playerData.bestMonthIngredientCost = playerData.monthIngredientCost;
                playerData.bestMonthSpoilage = playerData.monthSpoilage;
                playerData.bestMonthRent = playerData.monthRent;
                playerData.bestMonthAdvertising = playerData.monthAdvertising;
                playerData.bestMonthAddOnCost = playerData.monthAddOnCost;
            }
            // Current month becomes last month.
            playerData.lastMonthRevenue = playerData.monthRevenue;
            playerData.lastMonthIngredientCost = playerData.monthIngredientCost;
            playerData.lastMonthSpoilage = playerData.monthSpoilage;
            playerData.lastMonthRent = playerData.monthRent;
            playerData.lastMonthAdvertising = playerData.monthAdvertising;
            playerData.lastMonthAddOnCost = playerData.monthAddOnCost;
            // Running month starts again from zero.
            playerData.monthRevenue = 0L;
            playerData.monthIngredientCost = 0L;
            playerData.monthSpoilage = 0L;
            playerData.monthRent = 0;
            playerData.monthAdvertising = 0;
            playerData.monthAddOnCost = 0;
        }
        // Day gross profit and fixed costs, both in ten-thousandths.
        long dayNet = playerData.dayRevenue - playerData.dayIngredientCost - playerData.daySpoilage;
        long dayFixed = (playerData.dayRent + playerData.dayAddOnCost + playerData.dayAdvertising) * 10000;
        // Total profit includes fixed costs and is what the high score tracks.
        playerData.totalProfit += dayNet - dayFixed;
        // Only sales revenue reaches cash here: fixed costs were paid at day start and goods at
        // purchase.
        playerData.cash += dayProfit;
        System.gc();
        // Report panel for states 20 and 30, filled with page 0.
        reportPanel = new Button(this, 3, 14, width - 14, height - 2 - 13);
        fillReport(reportPanel, 0);
        byte salesRow;
        // History tables keep 28 rows. When full, the rows shift up by one and the new row goes in
        // at 27.
        if (playerData.salesHistoryCount == 28) {
            for (int row = 0; row < 27; row++) {
                playerData.salesHistory[4 * row] = playerData.salesHistory[4 * (row + 1)];
                playerData.salesHistory[4 * row + 1] = playerData.salesHistory[4 * (row + 1) + 1];
                playerData.salesHistory[4 * row + 2] = playerData.salesHistory[4 * (row + 1) + 2];
                playerData.salesHistory[4 * row + 3] = playerData.salesHistory[4 * (row + 1) + 3];
            }
            salesRow = 27;
        } else {
            salesRow = playerData.salesHistoryCount;
            playerData.salesHistoryCount++;
        }
        // Sales row: revenue in cents, customer count, temperature and units sold.
        playerData.salesHistory[4 * salesRow] = dayProfit;
        playerData.salesHistory[4 * salesRow + 1] = serviceTime;
        playerData.salesHistory[4 * salesRow + 2] = playerData.temperature;
        playerData.salesHistory[4 * salesRow + 3] = soldCount;
        byte recipeRow;
        // Recipe history uses the same 28-row rule.
        if (playerData.recipeHistoryCount == 28) {
            for (int row = 0; row < 27; row++) {
                playerData.recipeHistory[4 * row] = playerData.recipeHistory[4 * (row + 1)];
                playerData.recipeHistory[4 * row + 1] = playerData.recipeHistory[4 * (row + 1) + 1];
                playerData.recipeHistory[4 * row + 2] = playerData.recipeHistory[4 * (row + 1) + 2];
                playerData.recipeHistory[4 * row + 3] = playerData.recipeHistory[4 * (row + 1) + 3];
            }
            recipeRow = 27;
        } else {
            recipeRow = playerData.recipeHistoryCount;
            playerData.recipeHistoryCount++;
        }
        // Same quality formula as startDay.
        int quality = 3 * (playerData.sugarRatio * (int) (playerData.sugarUnitCost / 10000L))
                + 2 * (playerData.milkRatio * (int) (playerData.milkUnitCost / 10000L))
                - 1 * (playerData.fruitRatio * (int) (playerData.fruitUnitCost / 10000L));
        playerData.recipeHistory[4 * recipeRow] = quality;
        playerData.recipeHistory[4 * recipeRow + 1] = playerData.price;
        // Spoilage and gross profit are stored in cents.
        long spoilageUnits = playerData.daySpoilage / 10000L;
        playerData.recipeHistory[4 * recipeRow + 2] = (int) spoilageUnits;
        long profitUnits = (playerData.dayRevenue - playerData.dayIngredientCost - playerData.daySpoilage) / 10000L;
        playerData.recipeHistory[4 * recipeRow + 3] = (int) profitUnits;
        byte costRow;
        // Cost history uses the same 28-row rule.
        if (playerData.costHistoryCount == 28) {
            for (int row = 0; row < 27; row++) {
                playerData.costHistory[4 * row] = playerData.costHistory[4 * (row + 1)];
                playerData.costHistory[4 * row + 1] = playerData.costHistory[4 * (row + 1) + 1];
                playerData.costHistory[4 * row + 2] = playerData.costHistory[4 * (row + 1) + 2];
                playerData.costHistory[4 * row + 3] = playerData.costHistory[4 * (row + 1) + 3];
            }
            costRow = 27;
        } else {
            costRow = playerData.costHistoryCount;
            playerData.costHistoryCount++;
        }
        // Cost row: advertising, add-on cost, rent and net result in cents.
        long netUnits = (playerData.dayRevenue - playerData.dayIngredientCost - playerData.daySpoilage
                - (playerData.dayRent + playerData.dayAddOnCost + playerData.dayAdvertising) * 10000) / 10000L;
        playerData.costHistory[4 * costRow] = playerData.dayAdvertising;
        playerData.costHistory[4 * costRow + 1] = playerData.dayAddOnCost;
        playerData.costHistory[4 * costRow + 2] = playerData.dayRent;
        playerData.costHistory[4 * costRow + 3] = (int) netUnits;
        // Reputation moves with accepted minus price-rejected sales, capped by the current
        // reputation. Example: reputation 50 with 10 accepted and 2 rejected gives satisfaction 8,
        // change 10 / 3 = 3 (cap 4), and 53.
        int satisfaction = acceptedCount - priceRejectCount;
        int reputation = playerData.locationReputation[milkLevel];
        // Losses equal the price-rejected count, capped at 0, 1, 15, 30 or 50 as reputation rises.
        if (satisfaction < 0) {
            int maxChange;
            int change;
            if (reputation < 16) {
                maxChange = 0;
                change = 0;
            } else if (reputation < 21) {
                maxChange = 1;
                change = priceRejectCount;
            } else if (reputation < 42) {
                maxChange = 15;
                change = priceRejectCount;
            } else if (reputation < 74) {
                maxChange = 30;
                change = priceRejectCount;
            } else {
                maxChange = 50;
                change = priceRejectCount;
            }
            if (change > maxChange) {
                change = maxChange;
            }
            reputation -= change;
        } else if (satisfaction > 0) {
            int maxChange;
            int change;
            if (reputation < 16) {
                maxChange = 10;
                change = acceptedCount;
            } else if (reputation < 21) {
                maxChange = 8;
                change = acceptedCount;
            } else if (reputation < 42) {
                maxChange = 6;
                change = acceptedCount / 2;
            } else if (reputation < 74) {
                maxChange = 4;
                change = acceptedCount / 3;
            } else if (reputation < 95) {
                maxChange = 2;
                change = acceptedCount / 4;
            } else if (reputation < 100) {
                maxChange = 1;
                change = acceptedCount / 10;
            } else {
                maxChange = 0;
                change = 0;
            }
            if (change > maxChange) {
                change = maxChange;
            }
            reputation += change;
        }
        // Saved and copied into the location so the next day uses it.
        playerData.locationReputation[milkLevel] = reputation;
        locations[milkLevel].reputation = playerData.locationReputation[milkLevel];
        // Next day's event 0 to 8, then weather and temperature from the month.
        int event = Math.abs(random.nextInt()) % 9;
        playerData.eventId = (byte) event;
        playerData.weather = (byte) pickWeather(playerData);
        playerData.temperature = (byte) pickTemperature(playerData, playerData.weather);
        // The high score follows total profit and is saved only when it is beaten.
        if (playerData.totalProfit > game.settings.highScore) {
            game.settings.highScore = playerData.totalProfit;
            game.settings.save();
        }
        // Moves the date and discards the slot-0 stock that was just counted as spoilage.
        advanceDay(true);
        // Saved after the date changes, so a reload starts the next day.
        PlayerStore.save(playerData);
        // The day's customer objects are dropped.
        sortedCustomers = null;
        customers.removeAllElements();
        servingCustomer = null;
        slotFlags = null;
        customers = null;
        System.gc();
    }

    private int pickWeather(PlayerData player) {
        // Roll 0 to 99, with four month bands each giving its own distribution.
        int roll = Math.abs(random.nextInt() % 100);
        int weather;
        // Months 1 to 3: 0–59 gives 8, 60–84 gives 19, 85–94 gives 32, 95–99 gives 9.
        if (player.month < 4) {
            if (roll > 94) {
                weather = 9;
            } else if (roll > 84) {
                weather = 32;
            } else if (roll > 59) {
                weather = 19;
            } else {
                weather = 8;
            }
        } else if (player.month < 7) {
            if (roll > 95) {
                weather = 20;
            } else if (roll > 85) {
                weather = 9;
            } else if (roll > 65) {
                weather = 32;
            } else if (roll > 39) {
                weather = 19;
            } else {
                weather = 8;
            }
        } else if (player.month < 10) {
            if (roll > 89) {
                weather = 20;
            } else if (roll > 74) {
                weather = 9;
            } else if (roll > 54) {
                weather = 32;
            } else if (roll > 29) {
                weather = 19;
            } else {
                weather = 8;
            }
        } else if (roll > 89) {
            weather = 9;
        } else if (roll > 79) {
            weather = 32;
        } else if (roll > 39) {
            weather = 19;
        } else {
            weather = 8;
        }
        return weather;
    }

    private int pickTemperature(PlayerData player, int weather) {
        // random.nextInt() % 4 gives -3 to 3 around a base set by month band and weather.
        int variation = random.nextInt() % 4;
        int temperature;
        // Example: months 1 to 3 with weather 8 give 32 to 38.
        if (player.month < 4) {
            if (weather == 8) {
                temperature = 35 + variation;
            } else if (weather == 19) {
                temperature = 30 + variation;
            } else if (weather == 32) {
                temperature = 25 + variation;
            } else {
                temperature = 20 + variation;
            }
        } else if (player.month < 7) {
            if (weather == 8) {
                temperature = 25 + variation;
            } else if (weather == 19) {
                temperature = 22 + variation;
            } else if (weather == 32) {
                temperature = 18 + variation;
            } else if (weather == 9) {
                temperature = 12 + variation;
            } else {
                temperature = 0 + variation;
            }
        } else if (player.month < 10) {
            if (weather == 8) {
                temperature = 15 + variation;
            } else if (weather == 19) {
                temperature = 12 + variation;
            } else if (weather == 32) {
                temperature = 10 + variation;
            } else if (weather == 9) {
                temperature = 7 + variation;
            } else {
                temperature = 0 + variation;
            }
        } else if (weather == 8) {
            temperature = 28 + variation;
        } else if (weather == 19) {
            temperature = 25 + variation;
        } else if (weather == 32) {
            temperature = 21 + variation;
        } else {
            temperature = 15 + variation;
        }
        // Results below 0 become 0.
        if (temperature < 0) {
            temperature = 0;
        }
        return temperature;
    }

    // Takes one batch of ingredients out of stock, oldest batches first.
    private boolean consumeIngredients() {
        // All three stocks must cover their ratios; otherwise nothing changes and false is
        // returned. Cones are checked separately by the callers.
        int[] needed;
        (needed = new int[3])[0] = playerData.fruitRatio;
        needed[1] = playerData.milkRatio;
        needed[2] = playerData.sugarRatio;
        if (needed[0] <= playerData.fruitStock && needed[1] <= playerData.milkStock
                && needed[2] <= playerData.sugarStock) {
            // Batch cost in ten-thousandths of a cent.
            long cost = playerData.fruitRatio * playerData.fruitUnitCost + playerData.milkRatio * playerData.milkUnitCost
                    + playerData.sugarRatio * playerData.sugarUnitCost;
            // Added to the day's ingredient cost.
            sessionProfit += cost;
            int fruitBatch = 0;
            // Value leaves at the current unit cost before the stock drops.
            playerData.fruitValue -= needed[0] * playerData.fruitUnitCost;
            playerData.fruitStock -= needed[0];
            // Drains fruit slots from 0 upward. Example: slots 2, 5, 0, 0 needing 4 become 0, 3,
            // 0, 0. The slots must add up to fruitStock for the loop to stop in range.
            while (needed[0] > 0) {
                playerData.fruitBatches[fruitBatch] -= needed[0];
                if (playerData.fruitBatches[fruitBatch] < 0) {
                    needed[0] = -playerData.fruitBatches[fruitBatch];
                    playerData.fruitBatches[fruitBatch] = 0;
                } else {
                    needed[0] = 0;
                }
                fruitBatch++;
            }
            int milkBatch = 0;
            // Milk slots are drained the same way.
            playerData.milkValue -= needed[1] * playerData.milkUnitCost;
            playerData.milkStock -= needed[1];
            while (needed[1] > 0) {
                playerData.milkBatches[milkBatch] -= needed[1];
                if (playerData.milkBatches[milkBatch] < 0) {
                    needed[1] = -playerData.milkBatches[milkBatch];
                    playerData.milkBatches[milkBatch] = 0;
                } else {
                    needed[1] = 0;
                }
                milkBatch++;
            }
            // Sugar has no batches.
            playerData.sugarValue -= needed[2] * playerData.sugarUnitCost;
            playerData.sugarStock -= needed[2];
            // A new batch refills capacity to portionsPerBatch.
            capacity = playerData.portionsPerBatch;
            // Recomputes all unit costs after the values change.
            updateUnitCosts();
            // HUD profit drops by the batch cost in cents.
            profitAccumulator = (int) (profitAccumulator - cost / 10000L);
            return true;
        }
        return false;
    }

    // Advances the selling day by 100 time units.
    private void tickSimulation() {
        // Blocks paintCustomers until the step ends.
        simBusy = true;
        // 100 time units per tick.
        simTime += 100;
        // Counter events fire when nextEventTime is reached.
        if (nextEventTime <= simTime) {
            // No cones left: switch to out of stock until the day ends.
            if (playerData.coneStock < 1) {
                simState = 4;
                nextEventTime = simEndTime;
            } else if (simState == 1) {
                servingCustomer.state = 4;
                capacity--;
                playerData.coneStock--;
                playerData.coneValue -= playerData.coneUnitCost;
                if (playerData.coneStock != 0) {
                    playerData.coneUnitCost = playerData.coneValue / playerData.coneStock;
                } else {
                    playerData.coneUnitCost = 0L;
                }
                simState = 0;
            } else if (simState == 2) {
                int path = pickPath(milkLevel, 2);
                servingCustomer.setPath(path);
                if (priceOk) {
                    servingCustomer.leave(0, 4000);
                    acceptedCount++;
                } else {
                    servingCustomer.leave(1, 4000);
                    priceRejectCount++;
                }
                // Cone cost and price are booked; dayProfit gets the price in cents.
                sessionProfit += playerData.coneUnitCost;
                profitAccumulator = (int) (profitAccumulator - playerData.coneUnitCost / 10000L);
                profitAccumulator += playerData.price;
                soldCount++;
                dayProfit += playerData.price;
                // The served customer leaves the queue and the next one moves to the front with
                // state 2.
                queue.removeElementAt(0);
                layoutQueue(queue);
                // The new head gets state 2.
                if (!queue.isEmpty()) {
                    ((Customer) queue.firstElement()).state = 2;
                }
                // Empty batch: draw a new one and pause for cooldownTicks, or go out of stock when
                // ingredients are short.
                if (capacity == 0) {
                    nextEventTime = simTime + cooldownTicks;
                    if (!consumeIngredients()) {
                        simState = 4;
                        nextEventTime = simEndTime;
                    } else {
                        simState = 3;
                    }
                } else {
                    simState = 0;
                }
            } else if (simState == 3) {
                simState = 0;
            }
        }
        // Out of stock: everyone queued is rejected.
        if (simState == 4) {
            while (!queue.isEmpty()) {
                reject((Customer) queue.firstElement());
            }
            layoutQueue(queue);
        }
        // Customers update from a random start index each tick, wrapping round, so none always
        // goes first.
        int start = Math.abs(random.nextInt()) % serviceTime;
        for (int offset = 0; offset < serviceTime; offset++) {
            int index = (offset + start) % serviceTime;
            Customer customer;
            // State 0 customers only try to arrive.
            if ((customer = (Customer) customers.elementAt(index)).state == 0) {
                if (customer.tryArrive(simTime)) {
                    arrivedCount++;
                }
            } else if (customer.state == 3) {
                int position;
                if ((position = queue.indexOf(customer)) > maxSlots) {
                    reject((Customer) queue.elementAt(position));
                } else {
                    customer.update(simTime, 100);
                }
            } else {
                customer.update(simTime, 100);
            }
        }
        // The draw order is rebuilt from all customers past state 0.
        sortedCount = 0;
        for (int index = 0; index < serviceTime; index++) {
            Customer customer;
            if ((customer = (Customer) customers.elementAt(index)).state != 0) {
                insertSorted(customer);
            }
        }
        // Painting may run again.
        simBusy = false;
    }

    // Keeps the visible customers sorted by their y position.
    private void insertSorted(Customer customer) {
        // Input must fit: sortedCustomers has one slot per customer.
        Customer[] sorted = this.sortedCustomers;
        int found = 0;
        int position = 0;
        // Finds the first entry with a larger y. Equal y values keep their insertion order.
        while (position < this.sortedCount && found == 0) {
            if (sorted[position].y > customer.y) {
                found = 1;
                continue;
            }
            position++;
        }
        // Shifts the tail right by one to open the slot.
        for (int index = this.sortedCount; index > position; index--) {
            sorted[index] = sorted[index - 1];
        }
        this.sortedCount++;
        sorted[position] = customer;
    }

    public final void enqueue(Customer customer) {
        // joinQueue is told whether the queue was empty, that is whether the customer will be
        // first, before the customer is added.
        customer.joinQueue(queue.isEmpty());
        queue.addElement(customer);
        queuedCount++;
        // Everyone in the queue is placed again.
        layoutQueue(queue);
    }

    public final void reject(Customer customer) {
        // Rejected customers leave on a kind-2 path with leave type 2 and count in rejectCount.
        customer.setPath(pickPath(milkLevel, 2));
        customer.leave(2, 4000);
        queue.removeElement(customer);
        rejectCount++;
        layoutQueue(queue);
    }

    private void layoutQueue(Vector line) {
        // Places customer i at the queue start plus i steps. Example with steps -6 and 3: the
        // third customer stands 12 left and 6 below the start.
        int queueX = locations[milkLevel].queueX;
        int queueY = locations[milkLevel].queueY;
        int stepX = locations[milkLevel].queueStepX;
        int stepY = locations[milkLevel].queueStepY;
        // Positions follow queue order, so removing someone closes the gap.
        for (int index = 0; index < line.size(); index++) {
            Customer customer;
            (customer = (Customer) line.elementAt(index)).x = queueX;
            customer.y = queueY;
            queueX += stepX;
            queueY += stepY;
            // Sets each queued customer walking in place.
            customer.walk(1, true);
        }
    }

    public final boolean beginScoop(Customer customer) {
        // Only an idle counter (simState 0) starts a scoop; otherwise false is returned and
        // nothing changes.
        if (simState != 0) {
            return false;
        }
        // The scoop ends after waitLongTicks.
        nextEventTime = simTime + waitLongTicks;
        this.servingCustomer = customer;
        simState = 1;
        return true;
    }

    public final boolean beginSale(Customer customer) {
        // Only an idle counter starts a sale, which ends after waitTicks.
        if (simState != 0) {
            return false;
        }
        nextEventTime = simTime + waitTicks;
        this.servingCustomer = customer;
        simState = 2;
        return true;
    }

    public final void removeCustomer(Customer customer) {
        // Lowers remainingCustomers, which must reach 0 for the day to end, and marks the customer
        // with state 8 so it is no longer drawn.
        remainingCustomers--;
        customer.state = 8;
    }

    private void selectMenuItem() {
        // The raw row index is mapped to an item id before use.
        int item = menuIndex;
        if (state == 4) {
            // Hidden menu entries shift the selected index.
            if (!hasSaveData && item > 0) {
                item += 2;
            } else if (fromSavedGame && item > 0) {
                item++;
            }
            switch (item) {
                case 0:
                    // Starts fresh at once when there is nothing to overwrite or a saved game past
                    // year 1 is loaded; otherwise asks first (state 9).
                    if (!highScoreChecked && !hasSaveData || fromSavedGame) {
                        submenuIndex = 0;
                        menuIndex = 0;
                        topLimit = 0;
                        topIndex = 0;
                        for (int index = 0; index < 4; index++) {
                            lineTotals[index] = 0;
                        }
                        // Resets the player, then builds a new shop.
                        game.settings.resetPlayer(playerData);
                        fromSavedGame = false;
                        startNewGame();
                    } else {
                        state = 9;
                    }
                    menuIndex = 0;
                    menuCount = 0;
                    return;
                case 1:
                    // Loads the save once if it was not loaded yet, then opens the shop.
                    if (hasSaveData) {
                        if (!highScoreChecked) {
                            PlayerStore.load(playerData);
                        }
                        startNewGame();
                        return;
                    }
                    break;
                case 2:
                    // Results screen in state 36.
                    showStats();
                    return;
                case 3:
                    // Settings menu with 3 rows.
                    menuIndex = 0;
                    menuCount = 4;
                    menuCount--;
                    state = 5;
                    return;
                case 4:
                    menuIndex = 0;
                    menuCount = 0;
                    state = 23;
                    return;
                case 5:
                    menuIndex = 0;
                    menuCount = 0;
                    state = 8;
                    break;
                default:
                    break;
            }
            return;
        }
        // Settings: visible row 1 maps to id 2 (language) and row 2 to id 3 (credits).
        if (state == 5) {
            if (item > 0) {
                item++;
            }
            switch (item) {
                case 0:
                    // Turning sound off stops the music at once.
                    game.settings.soundOn = !game.settings.soundOn;
                    if (!game.settings.soundOn) {
                        stopMusic();
                        return;
                    }
                    break;
                case 1:
                    game.settings.vibrationOn = !game.settings.vibrationOn;
                    return;
                case 2:
                    // Two languages; state 11 reloads the texts after its panel.
                    game.settings.language = (game.settings.language + 1) % 2;
                    super.painted = false;
                    state = 11;
                    return;
                case 3:
                    menuIndex = 0;
                    menuCount = 0;
                    super.painted = false;
                    state = 29;
                    break;
                default:
                    break;
            }
            return;
        }
        // Language list: the chosen row becomes the language, and state 13 loads the menu.
        if (state == 10) {
            super.painted = false;
            state = 13;
            game.settings.language = menuIndex;
            return;
        }
        // Exit confirmed.
        if (state == 8) {
            menuIndex = 0;
            stopMusic();
            game.exit();
            return;
        }
        // Overwrite confirmed: same reset as a new game.
        if (state == 9) {
            submenuIndex = 0;
            menuIndex = 0;
            topLimit = 0;
            topIndex = 0;
            for (int index = 0; index < 4; index++) {
                lineTotals[index] = 0;
            }
            game.settings.resetPlayer(playerData);
            fromSavedGame = false;
            startNewGame();
        }
    }

    private void goBack() {
        // Back from the main menu asks about exiting.
        if (state == 4) {
            menuIndex = 0;
            menuCount = 0;
            state = 8;
            return;
        }
        // Leaving settings saves them.
        if (state == 5) {
            game.settings.save();
            openMainMenu();
            return;
        }
        // From the credits, back to settings with 3 rows.
        if (state == 6) {
            menuIndex = 0;
            menuCount = 4;
            menuCount--;
            state = 5;
            return;
        }
        // The other listed states return to the main menu.
        if (state == 8 || state == 9 || state == 7 || state == 28 || state == 24) {
            openMainMenu();
        }
    }

    public final void resume() {
        // Music resumes after a host pause, except while the selling day runs or its reports show.
        if (hostPaused && state != 27 && state != 19 && state != 21 && state != 22 && state != 30 && state != 20) {
            playMusic(0);
        }
    }

    public final void pause() {
        // Music stops on pause.
        hostPaused = true;
        stopMusic();
    }

    private void showStats() {
        state = 36;
    }

    // Sends the best score to the score server and builds the ranking text.
    private boolean submitScores() {
        boolean submitted = false;
        // User id and server address come from application properties.
        String userId = ((MIDlet) game.midlet).getAppProperty("UserID");
        String address = ((MIDlet) game.midlet).getAppProperty("address");
        try {
            // A new client is created for each submission.
            RpcClient client = new RpcClient(address, true);
            Object[] params;
            (params = new Object[3])[0] = userId;
            // Parameters: user id, 1, and the high score in cents.
            params[1] = new Integer(1);
            params[2] = new Integer((int) (game.settings.highScore / 10000L));
            // The reply is a Vector: element 0 goes into the closing line, and entries from 1 on
            // are "name|score".
            Vector results = (Vector) client.execute("scoring.setResults", params);
            String ranking = "Hi Scores%";
            // Ranks start at 1, matching the entry index.
            for (int rank = 1; rank < results.size(); rank++) {
                String entry;
                // Splits at the first bar; further bars in the score part become spaces before
                // parsing.
                int separator = (entry = (String) results.elementAt(rank)).indexOf(124);
                String score = entry.substring(separator + 1).replace('|', ' ').trim();
                String player = entry.substring(0, separator);
                ranking = new StringBuffer().append(ranking).append("%").append(rank).append(" -- ")
                        .append(formatMoney(Integer.parseInt(score))).append(" ").append(player).toString();
            }
            // Ranking, gameTexts[27], then element 0 with the user id and this player's total
            // profit.
            String dialogText = new StringBuffer().append(ranking).append("% %").append(gameTexts[27]).append("% % ")
                    .append(results.elementAt(0)).append(" ").append(userId).append(" ")
                    .append(formatMoney((int) (playerData.totalProfit / 10000L))).toString();
            // Dialog sized 40 pixels narrower and 20 lower than the screen.
            scoreDialog = new TextDialog(this, dialogText, width - 40, height - 20);
            submitted = true;
        } catch (Exception exception) {}
        // Any exception leaves this false, and update then shows state 28.
        return submitted;
    }

    private void loadGameSprites() {
        // Each sheet loads once; a failed load leaves it null and is ignored.
        if (iconSprites == null) {
            try {
                iconSprites = SpriteLoader.load(new DataInputStream(getClass().getResourceAsStream("/inGameGFX.spr")),
                        0, 0);
            } catch (Exception exception) {}
        }
        // Characters are wrapped in CharacterSprites after loading.
        if (characterSprites == null) {
            try {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/chars.spr"));
                characterSprites = new CharacterSprites(SpriteLoader.load(stream, 0, 0));
                return;
            } catch (Exception exception) {
                return;
            }
        }
    }

    private void unloadGameSprites() {
        // Frees the selling-day sheets when the shop opens.
        if (iconSprites != null) {
            iconSprites.release();
            iconSprites = null;
        }
        if (characterSprites != null) {
            characterSprites.release();
            characterSprites = null;
        }
        System.gc();
    }

    private void loadOverlaySprites() {
        if (overlaySprites == null) {
            try {
                overlaySprites = SpriteLoader.load(
                        new DataInputStream(getClass().getResourceAsStream("/overlayMenuGFX.spr")), 0, 0);
                // Shadow size of supplier and add-on icons comes from overlay frame 1.
                flavorIconWidth = overlaySprites.frameWidth(1);
                flavorIconHeight = overlaySprites.frameHeight(1);
                System.gc();
            } catch (Exception exception) {}
        }
        if (itemSprites == null) {
            try {
                itemSprites = SpriteLoader.load(
                        new DataInputStream(getClass().getResourceAsStream("/selectableItemsGFX.spr")), 0, 0);
                System.gc();
            } catch (Exception exception) {}
        }
        if (locationSprites == null) {
            try {
                locationSprites = SpriteLoader.load(
                        new DataInputStream(getClass().getResourceAsStream("/locationGFX.spr")), 0, 0);
                // Shadow size of location icons comes from location frame 0.
                locIconWidth = locationSprites.frameWidth(0);
                locIconHeight = locationSprites.frameHeight(0);
                System.gc();
                return;
            } catch (Exception exception) {
                return;
            }
        }
    }

    private void unloadOverlaySprites() {
        // Frees the shop sheets when leaving the shop.
        if (overlaySprites != null) {
            overlaySprites.release();
            overlaySprites = null;
        }
        if (itemSprites != null) {
            itemSprites.release();
            itemSprites = null;
        }
        if (locationSprites != null) {
            locationSprites.release();
            locationSprites = null;
        }
        System.gc();
    }

    private void loadMenuSprites() {
        // Loads once; later calls do nothing.
        if (uiSprites == null) {
            try {
                uiSprites = SpriteLoader.load(
                        new DataInputStream(getClass().getResourceAsStream("/menuGeneralGFX.spr")), 0, 0);
                System.gc();
                return;
            } catch (Exception exception) {
                return;
            }
        }
    }

    private void loadStartImages() {
        // Two intro images. The third step shows the notes text, so its id is -1 and no image
        // loads.
        introImageIds[0] = 2;
        introImageIds[1] = 0;
        introImageIds[2] = -1;
        // Slots with a negative id stay null.
        introImages = new Image[3];
        for (int index = 0; index < introImages.length; index++) {
            if (introImageIds[index] >= 0) {
                introImages[index] = super.loader.loadImage(introImageIds[index]);
            }
        }
        // The notes text is loaded here for intro step 2.
        loadMenuSprites();
        loadIntroText();
    }

    private void loadCreditsText() {
        // Reuses the dialog when the language has not changed, only resetting it.
        if (lastCreditsLevel == game.settings.language && creditsDialog != null) {
            creditsDialog.reset();
            return;
        }
        String prefix = "/cred";
        // The text starts with a title line built from the MIDlet-Version application property.
        String text = new StringBuffer().append("Northfield IceCream Empire v")
                .append(((MIDlet) game.midlet).getAppProperty("MIDlet-Version")).append(" % %").toString();
        lastCreditsLevel = game.settings.language;
        // The path is the prefix, the language index and .txt; for example language 1 gives
        // /cred1.txt.
        String path = new StringBuffer().append(prefix).append(lastCreditsLevel).append(".txt").toString();
        try {
            DataInputStream stream;
            // The text files end with a '^'.
            for (char ch = (char) (stream = new DataInputStream(getClass().getResourceAsStream(path)))
                    .readUnsignedByte(); ch != '^'; ch = (char) stream.readUnsignedByte()) {
                text = new StringBuffer().append(text).append(ch).toString();
            }
            // Reading stops at '^'. Reaching the end first throws EOFException, which is caught,
            // and the text read so far is kept.
            stream.close();
        } catch (Exception exception) {}
        // The dialog is built even when reading failed.
        creditsDialog = new TextDialog(this, text, width - 40, height - 20);
        System.gc();
    }

    private void loadIntroText() {
        String prefix = "/x";
        String text = "";
        // Same reading rules as the credits, without caching or a title line.
        String path = new StringBuffer().append(prefix).append(game.settings.language).append(".txt").toString();
        try {
            DataInputStream stream;
            for (char ch = (char) (stream = new DataInputStream(getClass().getResourceAsStream(path)))
                    .readUnsignedByte(); ch != '^'; ch = (char) stream.readUnsignedByte()) {
                text = new StringBuffer().append(text).append(ch).toString();
            }
            stream.close();
        } catch (Exception exception) {}
        // The notes dialog is 10 pixels wider than the credits and help dialogs.
        notesDialog = new TextDialog(this, text, width - 30, height - 20);
        System.gc();
    }

    private void loadHelpText() {
        // Same caching by language as the credits.
        if (lastHelpLevel == game.settings.language && helpDialog != null) {
            helpDialog.reset();
            return;
        }
        String prefix = "/help";
        String text = new StringBuffer().append("Northfield IceCream Empire v")
                .append(((MIDlet) game.midlet).getAppProperty("MIDlet-Version")).append(" % %").toString();
        lastHelpLevel = game.settings.language;
        String path = new StringBuffer().append(prefix).append(lastHelpLevel).append(".txt").toString();
        try {
            DataInputStream stream;
            for (char ch = (char) (stream = new DataInputStream(getClass().getResourceAsStream(path)))
                    .readUnsignedByte(); ch != '^'; ch = (char) stream.readUnsignedByte()) {
                text = new StringBuffer().append(text).append(ch).toString();
            }
            stream.close();
        } catch (Exception exception) {}
        helpDialog = new TextDialog(this, text, width - 40, height - 20);
        System.gc();
    }

    private void loadLogo() {
        // Loads once; resourcesLoaded is set even when the image is null.
        if (logoImage == null) {
            logoImage = super.loader.loadImage((byte) 13);
        }
        // Lets openMainMenu open the menu instead of taking the detour through state 2.
        resourcesLoaded = true;
    }

    public final void attach(JassasinoAttack game) {
        // super.attach sets the screen sizes used below.
        super.attach(game);
        // Soft keys sit 13 pixels above the bottom, the left one at x 6 and the right one 6 pixels
        // right of center.
        softKeyY = height - 13;
        leftSoftX = 6;
        rightSoftX = centerX + 6;
        visibleColumns = 3;
    }
}
