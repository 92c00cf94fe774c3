/*
 * Drives a menu-and-simulation game from one integer screen state: render draws it, handleKey and
 * handleAction route key presses and releases, and tick runs timed work. Loading states clear the
 * inherited ready flag and wait until render has painted a message and set it again, so slow loads
 * in tick always follow a visible loading text. A nine-page planning grid buys stock and items and
 * sets prices; prepareDay turns those choices into Walker customers, stepDay moves them in
 * 100-tick steps while a serve state machine sells, and settleDay books the results into gameData
 * before SaveManager saves it.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class FontRenderer extends TextRenderer {
    /**
     * Set only by loadIconAssets; while it is false, showMainMenu detours through state 2 so the
     * panel image is loaded before the menu is drawn.
     */
    public boolean assetsLoaded;
    /**
     * Current screen. render, handleKey, handleAction and tick all switch on it, and every screen
     * change in this class is a plain assignment to this field.
     */
    public int screenState;
    /**
     * Highlighted row of the active vertical menu. In state 4 selectMenuItem shifts it past hidden
     * rows before acting, so it is a visible row number, not a choice number.
     */
    public int menuIndex;
    /**
     * Number of rows handleSelectKey lets menuIndex reach, 0 to menuCount - 1; showMainMenu sets 6
     * and removes one or two rows depending on the save state.
     */
    public int menuCount;
    /**
     * Highest margin customers accept as fair, computed in prepareDay from the mix quality plus
     * owned items; comparing it with the margin sets fairPrice.
     */
    public int acceptablePrice;
    /**
     * Localized strings addressed by fixed indices throughout the drawing code; both arrays are
     * reloaded from saveManager after a language change in states 11 and 13.
     */
    public String[] texts;
    public String[] labels;
    public FrameSet menuSprites;
    /**
     * Sprite frame indices in menuSprites for the digits 0 to 9 in three styles. A digit value
     * indexes the array directly, so every caller must pass a single digit 0..9.
     */
    public static final int[] digitFramesGreen = { 47, 48, 49, 50, 51, 52, 53, 54, 55, 56 };
    public static final int[] digitFramesRed = { 58, 59, 60, 61, 62, 63, 64, 65, 66, 67 };
    public static final int[] digitFramesWhite = { 36, 37, 38, 39, 40, 41, 42, 43, 44, 45 };
    public FrameSet overlaySprites;
    public FrameSet selectSprites;
    /**
     * selectSprites frame drawn in each of the nine grid cells, in cell order;
     * drawPlanningGrid reads it as cellIcons[i >> 1] while stepping through
     * tilePositions in x,y pairs.
     */
    public static final int[] cellIcons = { 9, 1, 7, 6, 22, 15, 4, 8, 0 };
    /**
     * Frames for the two choice arrows on the detail pages, indexed by rightPress and
     * leftPress; a left or right press raises the counter and tick in state 15 counts it back to
     * 0, which plays a short press animation.
     */
    public int[] rightArrowFrames = { 25, 2, 14 };
    public int[] leftArrowFrames = { 19, 3, 20 };
    public FrameSet locationSprites;
    /**
     * Size of the extras array and the number of options page 4 cycles through in handleShopKey.
     */
    public int extraCount = 2;
    /**
     * Index into locations of the location the day will be played at; also picks the background
     * image, route table, stand position and path base.
     */
    public int selectedLocation = 0;
    /**
     * Index into suppliers of the item shown on page 3; handleShopKey derives it from rowIndex
     * through supplierSlots.
     */
    public int selectedSupplier = 0;
    public int selectedExtra = 0;
    public FrameSet gameSprites;
    public SpriteFrame charSprites;
    /**
     * Maps walker.type * 6 + walker.frame to a character sprite frame: six frames for each of five
     * types. As written every entry equals its own index.
     */
    public static final int[] charFrames = {
        0, 1, 2, 3, 4, 5,
        6, 7, 8, 9, 10, 11,
        12, 13, 14, 15, 16, 17,
        18, 19, 20, 21, 22, 23,
        24, 25, 26, 27, 28, 29
    };
    /**
     * Seven coordinate tables read from loc.dat, one per location, each a flat list of x,y pairs
     * as shorts. createLocations uses the first pair as the queue head and prepareDay passes the
     * same table to every Walker of that location.
     */
    public int[] routeNorth;
    public int[] routeEast;
    public int[] routeSouth;
    public int[] routeWest;
    public int[] routeCenter;
    public int[] routeEdge;
    public int[] routeCorner;
    /**
     * Unsigned byte path records from loc.dat. pickPath treats the value at a record start as the
     * record length and jumps to the next record by adding that length plus one.
     */
    public int[] pathData;
    /**
     * Start offsets into pathData for 21 path groups, three kinds for each of seven locations,
     * indexed as 3 * location + kind.
     */
    public int[] pathStarts;
    /**
     * Number of records in each of the 21 path groups; pickPath chooses one of them at random, so
     * every entry it reaches must be above zero.
     */
    public int[] pathCounts;
    public Image panelImage;
    /**
     * Scratch array allocated with 40 ints in prepareDay and dropped in settleDay.
     */
    public int[] pathBuffer;
    /**
     * Simulation speed: 0 runs one step per tick, 1 runs four, and 2 runs steps until the day
     * ends; handleDayKey changes it and drawHud shows which.
     */
    public int viewMode;
    /**
     * Current cell of the 3x3 planning grid, 0..8 in row-major order; handleMenuKey moves it,
     * while drawGameScreen and handleShopKey switch on it to pick the page.
     */
    public int sel;
    /**
     * Sub-row of page 5, 0..2; up and down move it and left and right change the value it names.
     */
    public int subTab = 0;
    /**
     * Option row within the open page; handleShopKey reloads it from the page's current selection
     * before each key and writes it back afterwards.
     */
    public int rowIndex = 0;
    public int blinkTimer = 0;
    /**
     * Press-animation counters for the two choice arrows; set to 3 by a left or right press and
     * counted down by tick in state 15.
     */
    public byte leftPress = 0;
    public byte rightPress = 0;
    /**
     * Press-animation counter for pages 6 and 7: +2 after a down press, -2 after an up press,
     * moved back to 0 by tick; a new press is ignored until it is 0.
     */
    public byte pressFeedback = 0;
    /**
     * The three Location entries created by createLocations, indexed by selectedLocation.
     */
    public Location[] locations;
    /**
     * Nine slots of which createLocations fills the first three; indexed by selectedSupplier and
     * by the item number in gameData.ownedSuppliers.
     */
    public ShopItem[] suppliers;
    /**
     * The purchasable extras, created once by resetDayItems; entry 0 pairs with gameData.ownsFirstAddOn and
     * entry 1 with gameData.ownsSecondAddOn as active flags.
     */
    public Extra[] extras;
    /**
     * Size of frame 0 of locationSprites and overlaySprites, read at load time and used for the
     * outline drawn around the detail picture.
     */
    public int locationWidth;
    public int locationHeight;
    public int overlayWidth;
    public int overlayHeight;
    /**
     * Units of each of the four stock kinds in the pending purchase on page 7; changed in steps of
     * 5, 6, 5 and 20, which equal the smallest pack size of each kind.
     */
    public int[] bagCounts;
    /**
     * Maps a shop item index to its row on page 3, or -1 when the item has no row.
     */
    public int[] supplierSlots;
    /**
     * Price of the pending purchase. drawCashLine recomputes it every time page 7 is drawn, and
     * handleShopKey and handleChoiceAction read the last computed value.
     */
    public int bagTotal;

    /**
     * Three pack prices per stock kind, in the hundredths formatCents prints; kind j uses entries
     * 3 * j to 3 * j + 2, matching the pack sizes in packSizes.
     */
    public static final int[] packPrices = {
        250, 400, 700,
        420, 820, 1620,
        500, 900, 1700,
        300, 500, 900
    };

    /**
     * Three pack sizes per stock kind in rising order, parallel to packPrices; drawCashLine and
     * drawPackTable read them in rows of three.
     */
    public static final int[] packSizes = {
        5, 10, 20,
        6, 12, 24,
        5, 10, 20,
        20, 40, 80
    };

    /**
     * Price of each kind's share of the pending purchase, filled by drawCashLine and added to the
     * stored costs in handleChoiceAction.
     */
    public int[] bagValues = { 0, 0, 0, 0 };
    /**
     * Set by prepareDay; on each sale stepCustomer shows a happy or unhappy thought and counts
     * goodSales or badSales by it.
     */
    public boolean fairPrice;
    /**
     * Whether saveManager reports a saved game; once true, showMainMenu stops asking again.
     */
    public boolean hasSavedGame;
    /**
     * Whether SaveManager.loadGameState has filled gameData in this session; guards against loading a second
     * time over played state.
     */
    public boolean saveLoaded;
    /**
     * Simulated time of the current day, advanced by 100 per stepCustomer and compared with
     * dayLength and serveDeadline.
     */
    public int gameTicks = 0;
    /**
     * Every Walker of the current day in creation order; stepCustomer updates them from a random
     * starting index each step.
     */
    public Vector customers;
    /**
     * Walkers waiting to be served, head first; arrangeQueue places them on screen and the head is
     * removed when a sale completes.
     */
    public Vector waitingLine;
    /**
     * Walkers that have left state 0, kept sorted by y for drawing; rebuilt each step with
     * activeCount as the number of valid entries.
     */
    public Walker[] activeCustomers;
    public Walker servedCustomer;
    public int activeCount;
    /**
     * Reset to 60000 in prepareDay to derive spawnInterval, then replaced by one past the last
     * scheduled spawn time.
     */
    public int dayLength = 60000;
    /**
     * Position of the stand sprite per location; lastY copies standY and decides where the stand
     * falls in the drawing order of the walkers.
     */
    public int standX;
    public int standY;
    public int lastY;
    /**
     * Serving machine: 0 idle and accepting requestPour or requestServe, 1 pouring, 2 serving, 3
     * waiting for a restock, 4 closed. stepCustomer advances it when gameTicks reaches
     * serveDeadline.
     */
    public int serveState;
    public int serveDeadline;
    /**
     * Incremented each time leaveQueue sends a walker away; shown on the full side panel.
     */
    public int walkedAway;
    public int enqueuedCount;
    public int arrivedCount;
    public int goodSales;
    public int badSales;
    public int portionsLeft;
    public int servedCount;
    /**
     * Running day figure shown in the HUD, in hundredths: starts at minus the day's fixed costs,
     * loses stock costs and gains the price of each sale.
     */
    public int dayProfit;
    /**
     * Soft-key banner positions, set in updateLayout from the screen size.
     */
    public int leftButtonX = 0;
    public int rightButtonX = 0;
    public int buttonY = 0;
    public int buttonWidth;
    /**
     * Number of middle groups drawTextBanner adds to every banner, set to 2 by updateLayout.
     */
    public int bannerGroups;
    /**
     * Ticker state: scrollX moves left from scrollStart by 4 per tick and jumps back once it
     * passes scrollMin.
     */
    public int scrollX;
    public int scrollMin;
    public int scrollStart;
    public Random rng;
    public GameState gameData;
    /**
     * Three finance tables and three history charts shown on page 1, rebuilt by buildTabs and
     * after a purchase in handleChoiceAction.
     */
    public ScrollableTable tabOne = null;
    public ScrollableTable tabTwo = null;
    public ScrollableTable tabThree = null;
    public BarChart salesChart;
    public BarChart recipeChart;
    public BarChart costChart;
    /**
     * Four-step counter advanced once per grid draw; the selection cursor is shifted by one pixel
     * during the first two steps.
     */
    public int animFrame = 0;
    /**
     * Side panel motion: -1 hides it, +1 shows it and 0 means at rest; drawSidePanel moves
     * panelOffset toward the target and clears this on arrival.
     */
    public int panelSlide = 0;
    public int panelOffset = 0;
    /**
     * Page 1 view, 0..5: 0, 1 and 5 are tables, 2 to 4 are charts; the left soft key cycles it.
     */
    public int bottomTab = 0;
    /**
     * True once gameData.year exceeds 1; it ends play after the day report and hides a main
     * menu row.
     */
    public boolean pastFirstYear = false;
    /**
     * Direction held on a scrolling view: 1 left, 2 right, 3 down, 4 up, 0 none; tick scrolls by
     * it each frame until a release clears it.
     */
    public int heldDirection = 0;
    /**
     * Units of the two expiring stock kinds removed by the last advanceDay(true); drawExpiredStock
     * reports them.
     */
    public int lastExpiredFruit = 0;
    public int lastExpiredMilk = 0;
    /**
     * Random index 0..14 picked each day; the ticker shows labels[62 + tickerIndex].
     */
    public int tickerIndex = 0;
    /**
     * Stock cost used during the day in the scaled units gameData keeps; settleDay books it as
     * dayIngredientCost.
     */
    public long dayIngredientCost;
    /**
     * Queue length limit from the location's queueSize; stepCustomer sends away waiting walkers
     * whose position in waitingLine is beyond it.
     */
    public int queueLimit;
    public int patience;
    /**
     * Sales takings of the day in hundredths, one gameData.price per sale; settleDay adds it to
     * cash.
     */
    public int dayTakings;
    /**
     * Buying chance out of 110 for each customer, computed in prepareDay.
     */
    public int demandChance;
    public int spawnInterval;
    public int customerCount;
    /**
     * Walkers not yet gone, decreased by markGone; stepDay keeps running after dayLength until it
     * reaches zero and the queue is empty.
     */
    public int remainingCustomers;
    /**
     * Durations in simulated time for a sale, a pour and a restock pause; prepareDay halves them
     * for owned extras and items.
     */
    public int serveDelay;
    public int pourDelay;
    public int restockDelay;
    public Image backgroundImage;
    /**
     * Set while stepCustomer rebuilds activeCustomers; drawQueue skips drawing until it is
     * cleared.
     */
    public boolean isUpdating = false;
    public boolean interrupted = false;
    /**
     * Scrolling text views built on demand; helpLang and creditsLang record the language of the
     * cached help and credits, -1 when none is built.
     */
    public ScrollingText scoresDialog;
    public ScrollableTable dayEndPanel = null;
    public ScrollingText helpDialog = null;
    public ScrollingText creditsDialog = null;
    public ScrollingText introDialog = null;
    public int helpLang = -1;
    public int creditsLang = -1;
    /**
     * x,y pairs of the nine grid cells' top-left corners, computed in updateLayout.
     */
    public int[] tilePositions;

    /**
     * Loads the fonts before anything else because drawMessage needs them on the first loading
     * screen, then reads the saved game and strings, sizes the layout and starts in state 31,
     * whose tick waits for a first render before running initMenuState.
     */
    public FontRenderer(MainCanvas mainCanvas, boolean busy) {
        super.busy = busy;
        assetsLoaded = false;
        super.ready = false;
        super.imageBank = new ImageBank();
        super.fontAlt = super.imageBank.loadImage((byte) 4);
        super.fontSmall = super.imageBank.loadImage((byte) 1);
        super.fontMain = super.imageBank.loadImage((byte) 5);
        fontTiny = super.imageBank.loadImage((byte) 3);
        canvas = mainCanvas;
        System.gc();
        System.gc();

        waitingLine = new Vector(20);
        rng = new Random();

        gameData = new GameState();

        // Gives gameData fresh defaults and the arrays loading needs; showMainMenu loads the save
        // into it later.
        canvas.saveManager.resetState(gameData);

        texts = canvas.saveManager.textLines;
        labels = canvas.saveManager.dialogLines;

        // Cleared so the first showMainMenu asks saveManager whether a save exists.
        hasSavedGame = false;
        bagCounts = new int[4];

        updateLayout(mainCanvas);
        // ready is cleared again after updateLayout so state 31 waits for render to draw once.
        super.ready = false;
        screenState = 31;
        splashPage = 0;
        splashTimer = 0;

        loadLocationData();
    }

    /**
     * Reads loc.dat as big-endian data: seven route tables, each an unsigned byte count followed
     * by 2 * count shorts, then a short length and that many unsigned bytes for pathData, 21
     * shorts for pathStarts and 21 signed bytes for pathCounts. A read error ends loading and
     * leaves the arrays not yet reached null.
     */
    private void loadLocationData() {
        DataInputStream stream = new DataInputStream(
            getClass().getResourceAsStream("/loc.dat")
        );

        try {
            for (int table = 0; table < 7; table++) {
                // Masking with 255 reads the count as 0..255 rather than a signed byte, so up to
                // 255 pairs fit.
                int count = stream.readByte() & 255;
                int[] values = new int[2 * count];

                for (int index = 0; index < 2 * count; index++) {
                    values[index] = stream.readShort();
                }

                if (table == 0) {
                    routeNorth = values;
                } else if (table == 1) {
                    routeEast = values;
                } else if (table == 2) {
                    routeSouth = values;
                } else if (table == 3) {
                    routeWest = values;
                } else if (table == 4) {
                    routeCenter = values;
                } else if (table == 5) {
                    routeEdge = values;
                } else if (table == 6) {
                    routeCorner = values;
                }
            }

            short pathDataLength = stream.readShort();
            pathData = new int[pathDataLength];

            for (int i = 0; i < pathDataLength; i++) {
                pathData[i] = stream.readByte() & 255;
            }

            // 21 groups are seven locations times three path kinds, the range pickPath indexes.
            pathStarts = new int[21];

            for (int i = 0; i < 21; i++) {
                pathStarts[i] = stream.readShort();
            }

            pathCounts = new int[21];

            for (int i = 0; i < 21; i++) {
                pathCounts[i] = stream.readByte();
            }

            stream.close();
        } catch (Exception ex) {
            /* malformed location data is ignored */
        }
    }

   
  /**
   * Paints the current state. Loading states draw a message and set ready, which tick waits for
   * before the slow step; any exception while painting ends this frame without drawing the rest.
   */
  public final void render(Graphics g)
        {
            try
            {
                switch(screenState)
                {
                case 0: // '\0'
                    drawSplash(g);
                    break;

                // State 3 draws the loading text without setting ready because tick in state 3
                // calls showMainMenu with no wait.
                case 3: // '\003'
                    drawMessage(g, 13);
                    break;

                case 13: // '\r'
                    drawMessage(g, 13);
                    ready = true;
                    break;

                // Shown while tick in state 25 submits the score over the network.
                case 25: // '\031'
                    drawMessage(g, 62);
                    ready = true;
                    break;

                case 4: // '\004'
                    drawMainMenu(g);
                    break;

                case 5: // '\005'
                    drawSettings(g);
                    break;

                case 6: // '\006'
                    drawHelpPanel(g, 0);
                    break;

                case 7: // '\007'
                    drawHelpPanel(g, 2);
                    break;

                case 9: // '\t'
                    drawStartPanel(g, true);
                    break;

                // States 24 and 34 both show the score list; in 34 drawHelpPanel also draws the
                // ticker band.
                case 24: // '\030'
                    drawHelpPanel(g, 1);
                    break;

                case 34: // '"'
                    drawHelpPanel(g, 1);
                    break;

                case 8: // '\b'
                    drawPrompt(g, (new StringBuffer()).append(texts[7]).append("?").toString(), texts[11], texts[12]);
                    break;

                case 10: // '\n'
                    drawNotice(g);
                    break;

                // State 14 is the planning grid and 15 the open page; drawPlanningGrid tells
                // them apart by screenState.
                case 14: // '\016'
                case 15: // '\017'
                    drawPlanningGrid(g);
                    break;

                case 30: // '\036'
                    drawBottomBar(g, false);
                    drawExpiredStock(g);
                    break;

                case 17: // '\021'
                    drawPlanningGrid(g);
                    drawOkButton(g);
                    break;

                case 18: // '\022'
                    drawPlanningGrid(g);
                    drawBackButton(g);
                    break;

                case 20: // '\024'
                    drawBottomBar(g, true);
                    break;

                case 33: // '!'
                    drawPlanningGrid(g);
                    drawDayHeader(g, true);
                    break;

                case 28: // '\034'
                    drawPrompt(g, texts[61], texts[15], null);
                    break;

                case 36: // '$'
                case 35: // '#'
                    drawEndDayPopup(g);
                    break;

                case 19: // '\023'
                    drawCustomers(g);
                    break;

                case 1: // '\001'
                    drawPause(g);
                    break;

                case 2: // '\002'
                case 11: // '\013'
                case 21: // '\025'
                case 23: // '\027'
                case 26: // '\032'
                case 27: // '\033'
                case 29: // '\035'
                case 31: // '\037'
                case 32: // ' '
                    drawMessage(g, 13);
                    ready = true;
                    break;

                // Unlike the other message states this one leaves ready alone, since tick in state
                // 22 moves on without waiting.
                case 22: // '\026'
                    drawMessage(g, 13);
                    break;

                default:
                    break;
                }
            }
            catch(Exception exception) { return; }

        }

   
    /**
     * Routes a key press to the handler of the current state. Handlers treat keyCode -6 and action
     * 8 as confirm, -7 as back, actions 1 and 6 as up and down, 2 and 5 as left and right, and
     * keyCode 48, the '0' key, as the side panel toggle; state 1 and unlisted states ignore keys.
     */
    public final void handleKey(int keyCode, int action) {
        switch (screenState) {
            case 33:
            case 34:
                handleTickerKey(keyCode, action);
                break;

            case 35:
            case 36:
                handleEndDayKey(keyCode, action);
                break;

            default:
            case 1:
                break;

            case 8:
            case 9:
            case 10:
            case 4:
            case 5:
                handleSelectKey(keyCode, action);
                break;

            case 18:
                handleChoiceBack(keyCode);
                break;

            case 17:
                handleChoiceAction(keyCode);
                break;

            case 20:
                handleConfirmKey(false, keyCode, action);
                break;

            case 30:
                handleExpiredStockKey(keyCode, action);
                break;

            case 19:
                handleDayKey(keyCode, action);
                break;

            case 15:
                handleShopKey(keyCode, action);
                break;

            case 14:
                handleMenuKey(keyCode, action);
                break;

            case 24:
                handleScoresKey(keyCode, action);
                break;

            case 28:
                handleScoreErrorKey(keyCode, action);
                break;

            case 7:
                handleHelpTextKey(keyCode, action);
                break;

            case 6:
                handleCreditsKey(keyCode, action);
                break;

            case 0:
                handleTitleKey(keyCode, action);
                break;
        }
    }

    /**
     * Swaps the simulation sprites and background for the menu and HUD sprites, then rebuilds the
     * three finance tables and three history charts from gameData. Runs from tick in state 26 at
     * the start of play and after each day report.
     */
    private void buildTabs()
    {
        unloadSprites();
        backgroundImage = null;
        System.gc();
        System.gc();
        loadMenuSprites();
        loadHudSprites();
        sel = 0;
        if(tabOne != null)
            tabOne.release();
        tabOne = null;
        if(tabTwo != null)
            tabTwo.release();
        tabTwo = null;
        if(tabThree != null)
            tabThree.release();
        tabThree = null;
        salesChart = null;
        recipeChart = null;
        costChart = null;
        System.gc();
        // Height screenHeight - 2 - 11 ends the tables above the soft-key banners, which start at
        // buttonY = screenHeight - 11.
        tabOne = new ScrollableTable(this, 2, 12, screenWidth - 14, screenHeight - 2 - 11);
        tabTwo = new ScrollableTable(this, 3, 14, screenWidth - 14, screenHeight - 2 - 11);
        tabThree = new ScrollableTable(this, 4, 14, screenWidth - 14, screenHeight - 2 - 11);
        // Page 0 is the day report, page 1 the month comparison and page 2 the balance sheet;
        // drawTabs shows them for bottomTab 0, 1 and 5.
        fillPanel(tabTwo, 0);
        fillPanel(tabThree, 1);
        fillPanel(tabOne, 2);
        String s[] = new String[4];
        s[0] = texts[77];
        s[1] = texts[58];
        s[2] = texts[57];
        s[3] = texts[59];
        // Each chart gets a row array from gameData, four labels and the count of filled rows kept
        // by settleDay.
        salesChart = new BarChart(this, gameData.salesHistory, s, 4, (screenWidth - 14), screenHeight - 25, gameData.salesHistoryCount);
        s[0] = labels[51];
        s[1] = labels[48];
        s[2] = texts[72];
        s[3] = texts[78];
        recipeChart = new BarChart(this, gameData.recipeHistory, s, 4, (screenWidth - 14), screenHeight - 25, gameData.recipeHistoryCount);
        s[0] = texts[37];
        s[1] = texts[38];
        s[2] = texts[36];
        s[3] = texts[79];
        costChart = new BarChart(this, gameData.costHistory, s, 4, (screenWidth - 14), screenHeight - 25, gameData.costHistoryCount);
    }

    /**
     * Receives the second key event, which handleConfirmKey treats as a release; it stops held
     * scrolling on page 1 and on the day report.
     */
    public final void handleAction(int keyCode, int action) {
        switch (screenState) {
            case 15:
                handleScrollRelease(action);
                break;

            case 20:
                handleConfirmKey(true, keyCode, action);
                break;

            default:
                break;
        }
    }

    /**
     * Advances one frame of the current state. States guarded by ready run their work only after
     * render has drawn the loading message, then move to the next screen.
     */
    public final void tick() {
        switch (screenState) {
            case 0:
                updateSplash();
                return;

            case 2:
                // Loads the panel image through loadIconAssets, which sets assetsLoaded, so the
                // showMainMenu call in state 3 now reaches the menu.
                if (ready) {
                    resetStats();
                    loadIconAssets();
                    screenState = 3;
                }
                return;

            case 3:
                showMainMenu();
                return;

            // Reloads both string arrays in the language selectSMenuItem just chose, then returns
            // to the settings list.
            case 11:
                if (ready) {
                    texts = canvas.saveManager.loadTextLines();
                    labels = canvas.saveManager.loadDialogLines();
                    screenState = 5;
                }
                return;

            // Runs once the splash ends: drops the intro text, loads the strings, stores the
            // options and opens the main menu.
            case 13:
                if (ready) {
                    introDialog = null;
                    releaseImages();
                    System.gc();
                    texts = canvas.saveManager.loadTextLines();
                    labels = canvas.saveManager.loadDialogLines();
                    canvas.saveManager.saveOptions();
                    loadMenuSprites();
                    showMainMenu();
                }
                return;

            // Cycles blinkTimer through 1..10 while the grid is open.
            case 14:
                blinkTimer++;
                if (blinkTimer > 10) {
                    blinkTimer = 1;
                }
                return;

            // Counts the press animations back to zero each frame; pressFeedback only moves on
            // pages 6 and 7 because only they set it.
            case 15:
                if (leftPress > 0)
                    leftPress--;
                if (rightPress > 0)
                    rightPress--;
                if (sel >= 6) {
                    if (pressFeedback > 0)
                        pressFeedback--;
                    else if (pressFeedback < 0)
                        pressFeedback++;
                }
                blinkTimer = 0;
                // Page 1 scrolls its current table every frame while heldDirection is non-zero.
                if (sel == 1)
                    scrollTabs();
                return;

            case 19:
                boolean more = false;
                int steps;
                // Example: viewMode 1 runs four steps, 400 units of simulated time per frame; in
                // viewMode 2 steps is never decreased, so the loop runs until stepDay returns
                // false.
                if (viewMode == 0)
                    steps = 1;
                else
                if (viewMode == 1)
                    steps = 4;
                else
                    steps = 100;
                // in fast mode the day runs until no customer is left
                while (steps > 0 && (more = stepDay())) {
                    if (viewMode != 2)
                        steps--;
                }

                // stepDay returned false, so the day is over; state 21 waits for a render before
                // settling it.
                if (!more) {
                    screenState = 21;
                    ready = false;
                }
                return;

            case 20:
                updateConfirm();
                return;

            case 21:
                if (ready) {
                    settleDay();
                    screenState = 22;
                }
                return;

            // Skips the stock report when nothing expired: with no waste and no sales the day
            // report (state 20) comes next, otherwise the report screen (state 30).
            case 22:
                if (lastExpiredMilk == 0 && lastExpiredFruit == 0)
                    screenState = 20;
                else
                    screenState = 30;
                return;

            case 23:
                if (ready) {
                    loadHelp();
                    screenState = 7;
                }
                return;

            case 25:
                if (ready) {
                    if (submitScore()) {
                        // scrollMin is minus the text width minus 20, so the ticker leaves the
                        // screen fully before restarting at the right edge.
                        scrollMin = -1 * (measureText(texts[80]) + 20);
                        scrollStart = screenWidth;
                        scrollX = scrollStart;
                        screenState = 34;
                    } else {
                        screenState = 28;
                    }
                }
                return;

            // Builds the page 1 tables and charts, then shows the grid with the day's event ticker
            // (state 33).
            case 26:
                if (ready) {
                    buildTabs();
                    screenState = 33;
                }
                return;

            // Turns the chosen settings into a day of customers, then runs it in state 19.
            case 27:
                if (ready) {
                    prepareDay();
                    screenState = 19;
                }
                return;

            case 29:
                if (ready) {
                    loadCredits();
                    screenState = 6;
                }
                return;

            case 31:
                if (ready) {
                    initMenuState();
                    screenState = 0;
                }
                return;

            case 32:
                if (ready)
                    {
                        restartGame();
                    }
                return;

            // Example: on a 176-pixel screen with a 100-pixel text, scrollMin is -120, so a pass
            // takes (176 + 120) / 4 = 74 frames.
            case 34:
            case 33:
                if (scrollX > scrollMin)
                    scrollX -= 4;
                else
                    scrollX = scrollStart;
                return;

            default:
                return;
        }
    }

    /**
     * Runs one simulation step and reports whether the day goes on: always before dayLength, and
     * afterwards only while someone is queued or remainingCustomers is above zero.
     */
    private boolean stepDay() {
        if (gameTicks < dayLength)
            stepCustomer();
        else
        if (waitingLine.isEmpty() && remainingCustomers <= 0)
            return false;
        else
            stepCustomer();
        return true;
    }

    /**
     * Splash pages 0 and 1 (splashPage) show a picture centred on white, page 2 shows the
     * intro text with an Ok label. initMenuState never loads pictures[2], so page 2 must take the
     * text branch.
     */
    private void drawSplash(Graphics graphics) {
        if (splashPage == 2) {
            fillScreen(546721, graphics);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 13, screenHeight);
            if (menuSprites != null) {
                menuSprites.drawFrame(graphics, 0, 25, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            introDialog.paint(graphics, 15, 4);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(536400);
            graphics.fillRect(0, screenHeight - 14, 6 + measureText("Ok"), 12);
            drawTextAlt(graphics, "Ok", 3, screenHeight - 12);
        } else {
            fillScreen(16777215, graphics);
            // Anchor 20 is TOP | LEFT, so subtracting half the image size centres it on centerX,
            // centerY.
            graphics.drawImage(pictures[splashPage], centerX - (pictures[splashPage].getWidth() >> 1), centerY - (pictures[splashPage].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawPause(Graphics graphics) {
        fillScreen(10027008, graphics);
        drawTextAlt(graphics, "Pause", 5, 5);
    }

    /**
     * Draws the loading backdrop and text i. texts and menuSprites are checked for null because
     * this runs while they are still being loaded.
     */
    private void drawMessage(Graphics graphics, int i) {
        fillScreen(546721, graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 13, screenHeight);
        if (menuSprites != null) {
            menuSprites.drawFrame(graphics, 0, 25, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (texts != null)
            drawTextCentered(graphics, texts[i], centerY);
    }

    /**
     * Draws the main menu underneath and a framed box over it: state 35 adds a title row and two
     * separators, state 36 has one separator. The two values are the current total profit and the
     * best total from saveManager.highScore, both scaled down by formatMoney.
     */
    private void drawEndDayPopup(Graphics graphics) {
        drawMainMenu(graphics);

        int x;
        int y;
        if (screenState == 35) {
            // The shift binds after the subtraction, so this is (screenWidth - 112) / 2, centring
            // the 112-pixel box.
            x = screenWidth - 112 >> 1;
            y = screenHeight - 70 >> 1;
            drawFrame(graphics, x, y, 112, 72, 865885);
            graphics.setColor(16777215);
            graphics.fillRect(x + 2, y + 15, 108, 1);
            graphics.fillRect(x + 2, y + 43, 108, 1);
        } else {
            x = screenWidth - 112 >> 1;
            y = screenHeight - 61 >> 1;
            drawFrame(graphics, x, y, 112, 63, 865885);
            graphics.setColor(16777215);
            graphics.fillRect(x + 2, y + 27, 108, 1);
        }

        y += 4;
        x += 3;

        if (screenState == 35) {
            drawTextCentered(graphics, texts[81], y);
            y += 14;
        }

        String s = (new StringBuffer()).append(formatMoney(gameData.totalProfit)).append('\177').toString();
        drawTextAlt(graphics, texts[82], x, y);
        // Right-aligns the value so it ends at x + 108, the inner right edge of the box.
        drawTextAlt(graphics, s, x + 108 - measureText(s), y);
        y += 13;

        s = (new StringBuffer()).append(formatMoney(canvas.saveManager.highScore)).append('\177').toString();
        drawTextAlt(graphics, texts[83], x, y);
        drawTextAlt(graphics, s, x + 108 - measureText(s), y);
        y += 16;

        drawTextAlt(graphics, texts[84], x, y);
        y += 13;
        drawTextAlt(graphics, texts[85], x, y);

        drawTextBanner(graphics, leftButtonX, buttonY, texts[11]);
        drawTextBanner(graphics, rightButtonX, buttonY, texts[12]);
    }

    /**
     * Chooses the text indices of the main menu rows. Without a save rows 3 and 4 are hidden, and
     * once pastFirstYear is set row 3 is hidden; these lists must match menuCount from showMainMenu
     * and the remapping in selectMenuItem.
     */
    private void drawMainMenu(Graphics graphics) {
        int full[] = { 2, 3, 4,5, 6, 7};
        int noLive[] = { 2, 5, 6, 7 };
        int noCont[] = { 2, 4, 5, 6, 7 };
        if (hasSavedGame) {
            if (pastFirstYear) {
                drawMenuList(graphics, noCont);
            } else {
                drawMenuList(graphics, full);
            }
        } else {
            drawMenuList(graphics, noLive);
        }
    }

    /**
     * Draws the common backdrop; unlike drawMessage it does not check menuSprites, so it is only
     * used after the menu sprites are loaded.
     */
    private void drawBackdrop(Graphics graphics) {
        fillScreen(546721, graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 13, screenHeight);
        menuSprites.drawFrame(graphics, 0, 25, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the highlight under row menuIndex, sized to that row's text plus 4, then every row 12
     * pixels apart; menuIndex must be below items.length. The right soft key reads texts[7] on the
     * main menu and texts[15] elsewhere.
     */
    private void drawMenuList(Graphics graphics, int items[]) {
        drawBackdrop(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(panelImage, 21, 4, Graphics.TOP | Graphics.LEFT);
        if (items != null) {
            int length = items.length;
            int width = 4 + measureText(texts[items[menuIndex]]);

            drawFrame(graphics, 20, 25 + menuIndex * 12 + 0, width, 12, 865885);
            for (int i = 0; i < length; i++) {
                drawTextAlt(graphics, texts[items[i]], 22, 27 + i * 12);
            }

            String s = texts[14];
            drawTextBanner(graphics, leftButtonX, buttonY, s);
            String s1;
            if (screenState == 4) {
                s1 = texts[7];
            } else {
                s1 = texts[15];
            }

            drawTextBanner(graphics, rightButtonX, buttonY, s1);
        }
    }

    /**
     * Row 0 shows text 9 or 10 by saveManager.soundOn and row 1 shows texts[langIndex], the same
     * language names drawNotice offers; selectMenuItem maps visible rows 1 and 2 to choices 2 and
     * 3.
     */
    private void drawSettings(Graphics graphics) {
        int items[] = { 9, canvas.saveManager.langIndex, 8 };
        if (!canvas.saveManager.soundOn) {
            items[0] = 10;
        }

        drawMenuList(graphics, items);
    }

    /**
     * which selects the credits (0), score list (1) or help (2) text. In state 34 the ticker and
     * an Ok label on the left are added; otherwise a back label is shown on the right.
     */
    private void drawHelpPanel(Graphics graphics, int which) {
        drawBackdrop(graphics);

        if (which == 0) {
            creditsDialog.paint(graphics, 17, 3);
        } else if (which == 1) {
            scoresDialog.paint(graphics, 17, 3);
        } else {
            helpDialog.paint(graphics, 17, 3);
        }

        if (screenState == 34) {
            drawDayHeader(graphics, false);
            drawTextBanner(graphics, leftButtonX, buttonY, "Ok");
        } else {
            drawTextBanner(graphics, rightButtonX, buttonY, texts[15]);
        }
    }

    private void drawPrompt(Graphics graphics, String prompt, String button1, String button2) {
        drawBackdrop(graphics);

        // Example: a prompt 80 pixels wide gets a 120-pixel box; on a screen 128 wide with centerX
        // 64 the left edge is 1 and the total 126, so the width is kept.
        int width = 3 * measureText(prompt) / 2;

        if (centerX - (width >> 1) - 3 < 0 || width + 6 > screenWidth) {
            width = screenWidth - 6;
        }

        drawFrame(graphics, centerX - (width >> 1) - 3, centerY - 4, width + 6, 16, 865885);
        drawTextCentered(graphics, prompt, centerY);

        if (button1 != null) {
            drawTextBanner(graphics, leftButtonX, buttonY, button1);
        }

        if (button2 != null) {
            drawTextBanner(graphics, rightButtonX, buttonY, button2);
        }
    }

    /**
     * Fills the top and bottom rows one pixel narrower than the middle, which gives the box cut
     * corners; the clip is reset first so earlier clips do not crop it.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(x + 1, y, w - 2, 1);
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y + h - 1, w - 2, 1);
    }

    /**
     * Joins texts 21 and 22 on one line when that fits in screenWidth - 3; otherwise puts them on
     * two lines in a taller 44-pixel box whose width follows texts[21].
     */
    private void drawStartPanel(Graphics graphics, boolean drawBackground) {
        int segmentCount = 0;

        if (drawBackground) {
            drawBackdrop(graphics);
        }

        String full = (new StringBuffer()).append(texts[21]).append(" ").append(texts[22]).toString();
        int width;
        if ((width = measureText(full)) > screenWidth - 3) {
            segmentCount = 1;
            width = measureText(texts[21]);
        }

        if (segmentCount != 0) {
            drawFrame(graphics, centerX - (width >> 1) - 2, centerY - 12, width + 4, 44, 865885);
            drawTextCentered(graphics, texts[21], centerY - 10);
            drawTextCentered(graphics, texts[22], centerY - 8 + 12);
            drawTextCentered(graphics, texts[23], centerY + 20);
        } else {
            drawFrame(graphics, centerX - (width >> 1) - 2, centerY - 12, width + 4, 34, 865885);
            drawTextCentered(graphics, full, centerY - 10);
            drawTextCentered(graphics, texts[23], centerY + 10);
        }

        drawTextBanner(graphics, leftButtonX, buttonY, texts[11]);
        drawTextBanner(graphics, rightButtonX, buttonY, texts[12]);
    }

    /**
     * Language chooser shown at first start: texts[0] and texts[1] are the rows and menuIndex
     * becomes langIndex in selectMenuItem.
     */
    private void drawNotice(Graphics graphics) {
        // Clip and fill are widened by twice canvas.offsetX and offsetY so the margins around the
        // play area are painted as well.
        graphics.setClip(0, 0, screenWidth + (canvas.offsetX << 1), screenHeight + (canvas.offsetY << 1));
        graphics.setColor(546721);
        graphics.fillRect(0, 0, screenWidth + (canvas.offsetX << 1), screenHeight + (canvas.offsetY << 1));
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 13, screenHeight + (canvas.offsetY << 1));

        drawFrame(graphics, centerX - 30, 18 + menuIndex * 12, 2 + measureText(texts[menuIndex]), 12, 865885);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 2; i++) {
            drawTextAlt(graphics, texts[i], centerX - 28, 20 + i * 12);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(536400);
        graphics.fillRect(0, screenHeight - 14, 6 + measureText("Ok"), 12);
        drawTextAlt(graphics, "Ok", 3, screenHeight - 12);
    }

    /**
     * Reports expired stock from the last advanceDay(true). With both counts non-zero it shows two
     * lines in a 56-pixel box; otherwise one line in a 44-pixel box, the fruit line whenever the milk count
     * is zero.
     */
    private void drawExpiredStock(Graphics graphics) {
        String s2 = null;
        String s1 = texts[63];
        String line;
        int boxHeight;

        if (lastExpiredMilk != 0 && lastExpiredFruit != 0) {
            line = labels[54] + ": x" + lastExpiredFruit;
            s2 = labels[55] + ": x" + lastExpiredMilk;
            boxHeight = 56;
        } else {
            if (lastExpiredMilk == 0) {
                line = (new StringBuffer()).append(labels[54]).append(": x").append(lastExpiredFruit).toString();
            } else {
                line = (new StringBuffer()).append(labels[55]).append(": x").append(lastExpiredMilk).toString();
            }

            boxHeight = 44;
        }

        int width = 3 * measureText(s1) / 2;
        int boxX;
        if ((boxX = centerX - (width >> 1) - 3) < 0 || width + 6 > screenWidth) {
            width = screenWidth - 6;
            boxX = 0;
        }

        int textY = centerY - 24;
        drawBox(graphics, boxX, textY - 2, width + 6, boxHeight, 16777215, 0);
        drawTextCenteredAlt(graphics, s1, textY + 2);
        drawText(graphics, line, boxX + 10, textY + 12 + 3);

        if (s2 != null) {
            drawText(graphics, s2, boxX + 10, textY + 24 + 4);
        }

        // The left label is texts[3] up to its first space; texts[3] must contain a space, since
        // indexOf returns -1 otherwise and substring throws, which ends this frame in render's
        // catch.
        int indexOf = texts[3].indexOf(' ');
        String label = texts[3].substring(0, indexOf);
        drawTextBanner(graphics, leftButtonX, buttonY, label);
    }

    /**
     * Draws the ticker band between y 54 and 70; showDay picks the day's event label, otherwise
     * texts[80] scrolls there.
     */
    private void drawDayHeader(Graphics graphics, boolean showDay) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(1392745);
        graphics.fillRect(0, 54, screenWidth, 1);
        graphics.fillRect(0, 69, screenWidth, 1);
        graphics.setColor(14733777);
        graphics.fillRect(0, 55, screenWidth, 14);
        if (showDay)
            drawText(graphics, labels[62 + tickerIndex], scrollX, 59);
        else
            drawText(graphics, texts[80], scrollX, 59);
    }

    /**
     * States 15, 17 and 18 draw the open page; the grid states draw the nine cell icons with a tag
     * naming the highlighted cell. Soft-key labels are then chosen by state and page.
     */
    private void drawPlanningGrid(Graphics graphics) {
        drawBackdrop(graphics);

        if (screenState == 15 || screenState == 17 || screenState == 18) {
            drawGameScreen(graphics);
            drawSidePanel(graphics, true);
        } else {
            graphics.setColor(16711935);
            for (int i = 0; i < 18; i += 2) {
                int icon = cellIcons[i >> 1];
                // The subtraction binds before the shift, so (30 - width) / 2 centres the icon in
                // a 30-pixel cell; a 20-pixel frame gets an offset of 5.
                int dx = 30 - selectSprites.getFrameWidth(icon) >> 1;
                int dy = 30 - selectSprites.getFrameHeight(icon) >> 1;
                selectSprites.drawFrame(graphics, tilePositions[i] + dx, tilePositions[i + 1] + dy, icon);
            }

            if (screenState != 33) {
                String s = texts[14];
                drawTextBanner(graphics, leftButtonX, buttonY, s);
                String s3 = texts[15];
                drawTextBanner(graphics, rightButtonX, buttonY, s3);
            }

            String s2;
            // Cells 0..7 are named by texts[64..71] and cell 8 by texts[24], the same text used as
            // its confirm label.
            if (sel < 8) {
                s2 = texts[64 + sel];
            } else {
                s2 = texts[24];
            }

            String upper = s2.toUpperCase();
            int strWidth = 6 + measureTiny(upper);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(15983283);
            graphics.fillRect(65 - (strWidth >> 1), 2, strWidth, 7);
            drawTinyText(graphics, upper, 68 - (strWidth >> 1), 3);
            drawSidePanel(graphics, true);
            // Draws the cursor frame on the selected cell one pixel lower and to the right during
            // the first two of every four draws.
            int i2 = sel << 1;
            int offset;
            if (animFrame < 2)
                offset = 1;
            else
                offset = 0;
            selectSprites.drawFrame(graphics, tilePositions[i2] + offset, tilePositions[i2 + 1] + offset, 12);

            if (animFrame < 3)
                animFrame++;
            else
                animFrame = 0;
        }

        String s1 = "";
        String s4 = texts[15];

        if (screenState == 15) {
            switch (sel) {
                // The confirm label appears only while some bagCounts entry is non-zero, mirroring
                // the check handleShopKey makes before opening the buy popup.
                case 7:
                    for (int j = 0; j < 4; j++)
                        if (bagCounts[j] != 0) {
                            s1 = texts[17];
                            s4 = texts[20];
                            break;
                        } else {
                            s4 = texts[15];
                        }

                    break;

                case 1:
                    s1 = texts[16];
                    s4 = texts[15];
                    break;

                // Offers to buy only an item that is not owned and is affordable, the same test
                // handleShopKey applies.
                case 3:
                    if (!gameData.ownedSuppliers[selectedSupplier] && suppliers[selectedSupplier].value <= gameData.cash) {
                        s1 = texts[17];
                    }
                    s4 = texts[20];
                    break;

                // Shows texts[18] when the chosen extra is off and texts[19] when it is on;
                // rowIndex 0 reads ownsFirstAddOn and row 1 ownsSecondAddOn.
                case 4:
                    if (rowIndex == 0) {
                        if (!gameData.ownsFirstAddOn)
                            s1 = texts[18];
                        else
                            s1 = texts[19];
                    } else if (!gameData.ownsSecondAddOn)
                        s1 = texts[18];
                    else
                        s1 = texts[19];
                    break;

                case 2:
                default:
                    break;
            }
        } else if (screenState == 17) {
            s1 = texts[11];
            s4 = texts[12];
        } else if (screenState == 18) {
            s4 = texts[15];
        } else if (screenState == 33) {
            s1 = "Ok";
        } else if (sel == 8) {
            s1 = texts[24];
        } else {
            s1 = texts[14];
        }

        drawTextBanner(graphics, leftButtonX, buttonY, s1);
        if (screenState != 33) {
            drawTextBanner(graphics,rightButtonX, buttonY, s4);
        }
    }

    /**
     * Draws the cash counter and the sliding stock panel. panelSlide moves panelOffset by step per
     * draw until it reaches octa (hidden) or 0 (shown). The compact planning panel hides at -21 in
     * steps of 4; the full simulation panel hides at -49 in steps of 8 and adds five sales
     * counters.
     */
    private void drawSidePanel(Graphics graphics, boolean compact) {
        int octa = -21;
        int step = 4;

        if (!compact) {
            octa = -49;
            step = 8;
        }

        // Example: hiding the compact panel from 0 takes six draws, 0, -4, ... -24, stopping at
        // the first value at or below -21.
        if (panelSlide < 0) {
            panelOffset -= step;
            if (panelOffset <= octa) {
                panelSlide = 0;
            }
        }

        if (panelSlide > 0) {
            panelOffset += step;
            if (panelOffset >= 0) {
                panelSlide = 0;
            }
        }

        // The cash counter moves with panelOffset as well, so it slides together with the panel.
        drawBigNumber(graphics, this.screenWidth - 27, 3 + panelOffset, gameData.cash);

        // Once the panel is fully hidden none of it is drawn.
        if (panelOffset > octa) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(panelOffset, 1, 19, 108);
            graphics.setColor(11587051);
            graphics.fillRect(panelOffset, 0, 19, 1);
            graphics.fillRect(panelOffset + 19, 1, 1, 108);
            graphics.fillRect(panelOffset, 109, 19, 1);
            graphics.setColor(5540799);
            graphics.fillRect(panelOffset + 19, 0, 1, 1);
            graphics.fillRect(panelOffset + 19, 109, 1, 1);
            graphics.fillRect(panelOffset, 110, 20, 1);
            graphics.fillRect(panelOffset + 20, 1, 1, 108);
            graphics.setColor(862840);
            graphics.fillRect(panelOffset + 20, 109, 1, 1);
            graphics.fillRect(panelOffset, 111, 19, 1);
            int xOff = panelOffset + 2;

            if (!compact) {
                gameSprites.drawFrame(graphics, panelOffset + 21, 2, 4);
                gameSprites.drawFrame(graphics, panelOffset + 23, 5, 1);
                drawDigitsTwo(graphics, panelOffset + 39, 8, goodSales, 1);
                gameSprites.drawFrame(graphics, panelOffset + 21, 22, 4);
                gameSprites.drawFrame(graphics, panelOffset + 23, 25, 3);
                drawDigitsTwo(graphics, panelOffset + 39, 28, badSales, 1);
                gameSprites.drawFrame(graphics, panelOffset + 21, 41, 4);
                gameSprites.drawFrame(graphics, panelOffset + 23, 44, 6);
                drawDigitsTwo(graphics, panelOffset + 39, 47, walkedAway, 1);
                gameSprites.drawFrame(graphics, panelOffset + 21, 60, 4);
                gameSprites.drawFrame(graphics, panelOffset + 21, 56, 7);
                drawDigitsTwo(graphics, panelOffset + 39, 66, portionsLeft, 1);
                gameSprites.drawFrame(graphics, panelOffset + 21, 80, 4);
                gameSprites.drawFrame(graphics, panelOffset + 23, 83, 2);
                drawDigitsTwo(graphics, panelOffset + 39, 86, servedCount, 1);
            }

            // Shows the four stock amounts, gameData.fruitStock, milkStock, sugarStock and coneStock, each under its
            // icon; drawDigitsMixed handles up to three digits.
            menuSprites.drawFrame(graphics, xOff, 2, 6);
            menuSprites.drawFrame(graphics, xOff, 18, 1);
            drawDigitsMixed(graphics, xOff + 5, 20, gameData.fruitStock);
            menuSprites.drawFrame(graphics, xOff + 1, 28, 35);
            menuSprites.drawFrame(graphics, xOff, 44, 1);
            drawDigitsMixed(graphics, xOff + 5, 46, gameData.milkStock);
            menuSprites.drawFrame(graphics, xOff + 2, 54, 5);
            menuSprites.drawFrame(graphics, xOff, 69, 1);
            drawDigitsMixed(graphics, xOff + 5, 71, gameData.sugarStock);
            menuSprites.drawFrame(graphics, xOff, 79, 34);
            menuSprites.drawFrame(graphics, xOff, 95, 1);
            drawDigitsMixed(graphics, xOff + 5, 97, gameData.coneStock);
        }
    }

    /**
     * Pages 2 to 4 share the counter decoration and pages 6 and 7 a plain base; then the page's
     * own drawing runs.
     */
    private void drawGameScreen(Graphics graphics) {
        drawBackground(graphics);

        if (sel >= 2 && sel <= 4)
            drawCounterDecor(graphics);
        else if (sel >= 6 && sel <= 7)
            drawPlainBackground(graphics);
        switch (sel) {
            case 2:
                drawLocationDetail(graphics);
                break;

            case 3: // '\003'
                drawSupplierDetail(graphics);
                break;

            case 4: // '\004'
                drawExtraDetail(graphics);
                break;

            case 8: // '\b'
                drawStartPage(graphics);
                break;

            case 7: // '\007'
                drawInventorySheet(graphics);
                break;

            case 6: // '\006'
                drawPriceChart(graphics);
                break;

            case 5: // '\005'
                drawFinanceSheet(graphics);
                break;

            case 1: // '\001'
                drawTabs(graphics);
                break;

            case 0: // '\0'
                drawStatsPage(graphics);
                break;

            default:
                break;
        }
    }

    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(15, 0, 1, screenHeight);
        graphics.setColor(13418174);
        graphics.fillRect(16, 0, screenWidth - 16, screenHeight);
        graphics.setColor(14600906);
        graphics.fillRect(17, 0, 1, screenHeight);
        graphics.fillRect(20, 0, screenWidth - 20, 1);
        menuSprites.drawFrame(graphics, 16, 0, 12);
    }

    private void drawCounterDecor(Graphics graphics) {
        drawPanelFill(graphics, 23, 2, 22, 7);
        graphics.setClip(27, 46, 89, 12);
        graphics.setColor(14600906);
        graphics.fillRect(27, 46, 89, 12);
        graphics.setClip(20, 60, 99, 55);
        graphics.setColor(14733777);
        graphics.fillRect(20, 60, 99, 55);
        graphics.setColor(11902108);
        graphics.drawRect(20, 60, 99, 55);
        menuSprites.drawFrame(graphics, 20, 60, 15);
        menuSprites.drawFrame(graphics, 112, 60, 16);
        menuSprites.drawFrame(graphics, 20, 108, 29);
        menuSprites.drawFrame(graphics, 112, 108, 30);
    }

    private void drawPlainBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(15, 0, 1, screenHeight);
        graphics.setColor(13418174);
        graphics.fillRect(16, 0, screenWidth - 16, screenHeight);
        graphics.setColor(14600906);
        graphics.fillRect(17, 0, 1, screenHeight);
        graphics.fillRect(20, 0, screenWidth - 20, 1);
        menuSprites.drawFrame(graphics, 16, 0, 12);
    }

    /**
     * Page 0: the date line prints day, month and year, which advanceDay rolls over at
     * 30 and 12; the letters change with langIndex. Below it are the weather frame, temperature,
     * the event text and scroll markers.
     */
    private void drawStatsPage(Graphics graphics) {
        drawPanelFill(graphics, 23, 2, 22, 7);

        String s;
        if (canvas.saveManager.langIndex == 0)
            s = (new StringBuffer()).append("D:").append(gameData.day).append(" M:").append(gameData.month).append(" Y:").append(gameData.year).toString();
        else
            s = (new StringBuffer()).append("G:").append(gameData.day).append(" M:").append(gameData.month).append(" A:").append(gameData.year).toString();

        drawWrappedText(graphics, s, 70, 11);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(8428240);
        graphics.drawLine(26, 21, 117, 21);
        drawBox(graphics, 50, 25, 50, 13, 14733777, 8428240);
        graphics.setClip(19, 47, 99, 62);
        graphics.setColor(14733777);
        graphics.fillRect(19, 47, 99, 62);
        graphics.setColor(11902108);
        graphics.drawRect(19, 47, 99, 62);
        menuSprites.drawFrame(graphics, 19, 47, 15);
        menuSprites.drawFrame(graphics, 111, 47, 16);
        menuSprites.drawFrame(graphics, 19, 102, 29);
        menuSprites.drawFrame(graphics, 111, 102, 30);
        // The frame for gameData.weather is right-aligned to end at x 46.
        menuSprites.drawFrame(graphics, 46 - menuSprites.getFrameWidth(gameData.weather), 23, gameData.weather);
        drawSmallText(graphics, (new StringBuffer()).append("").append(gameData.temperature).append("' C").toString(), 59, 28);
        drawWrappedText(graphics, labels[gameData.eventId], 54, 98, 26, 55);
        drawCoinBadge(graphics, 98, 105);
    }

    /**
     * Page 2 shows the location picture, its price, name and a bar of demandChance out of 100,
     * with the two choice arrows.
     */
    private void drawLocationDetail(Graphics graphics) {
        String s = (new StringBuffer()).append(formatCents(((locations[selectedLocation]).price))).append(" ").append('\177').toString();
        drawBox(graphics, 26, 79, 87, 30, 12501739, 10790845);

        int textX = 33;
        int textY = 11;
        int cursorY = 21;

        // leftPress 1 and 2 move the left arrow down and left during its press animation;
        // rightPress above 0 lifts the right arrow by one pixel.
        if (leftPress == 1) {
            textX -= 2;
            textY += 5;
        } else if (leftPress == 2) {
            textX -= 6;
            textY += 9;
        }

        if (rightPress > 0) {
            cursorY--;
        }

        int slot;
        int spin;
        boolean focus;
        // In state 15 the arrows take animated frames and drawChoiceBox draws them plain; in the
        // popup states they take frames 10 and 11 with a shadow.
        if (screenState == 15) {
            slot = leftArrowFrames[leftPress];
            spin = rightArrowFrames[rightPress];
            focus = true;
        } else {
            slot = 10;
            spin = 11;
            focus = false;
        }

        drawChoiceBox(graphics, 96, cursorY, spin, focus);
        drawChoiceBox(graphics, textX, textY, slot, focus);
        locationSprites.drawFrame(graphics, 54, 11, ((locations[selectedLocation]).spriteId));
        drawBoxOutline(graphics, 54, 11, locationWidth, locationHeight, 6843788);
        drawText(graphics, s, 116 - measureText(s), 48);
        drawWrappedText(graphics, (locations[selectedLocation].name), 70, 68);
        drawCenteredX(graphics, labels[47], 69, 84);

        TextRenderer.drawProgressBar(graphics, 28, 94, 80, 10, 18058, 13418174, 4229839, (locations[selectedLocation]).demandChance, 100);
    }

    /**
     * Page 8 summarises the chosen location before starting the day, with texts 25 and 26 under
     * its name.
     */
    private void drawStartPage(Graphics graphics) {
        drawPanelFill(graphics, thirdWidth + 2, 44, 22, 7);
        graphics.setClip(thirdWidth - 4, centerY + 5, 99, 55);
        graphics.setColor(14733777);
        graphics.fillRect(thirdWidth - 4, centerY + 5, 99, 55);
        graphics.setColor(11902108);
        graphics.drawRect(thirdWidth - 4, centerY + 5, 99, 55);
        menuSprites.drawFrame(graphics, thirdWidth - 4, centerY + 5, 15);
        menuSprites.drawFrame(graphics, screenWidth - 20, centerY + 5, 16);
        menuSprites.drawFrame(graphics, screenWidth - 20, screenHeight - 38, 30);
        menuSprites.drawFrame(graphics, thirdWidth - 4, screenHeight - 38, 29);
        locationSprites.drawFrame(graphics, centerX - 7, thirdHeight - 16, ((locations[selectedLocation]).spriteId));
        drawWrappedText(graphics, (locations[selectedLocation]).name, centerX + 20, centerY + 16);
        drawCenteredX(graphics, texts[25], centerX + 20, centerY + 33);
        drawCenteredX(graphics, texts[26], centerX + 20, centerY + 50);
    }

    /**
     * bottomTab 0 and 1 are the day and month tables, 2 to 4 the charts with a small title tag,
     * and 5 the balance table.
     */
    private void drawTabs(Graphics graphics) {
        drawBackdrop(graphics);

        switch (bottomTab) {
            case 0:
                tabTwo.paint(graphics, 14, 2);
                break;

            case 1:
                tabThree.paint(graphics, 14, 2);
                break;

            case 2: {
                String label = texts[73].toUpperCase();
                graphics.setClip(14, 1, screenWidth - 14, 9);
                TextRenderer.drawFramedRect(graphics, 14, 1, 4 + measureTiny(label), 8, 9466130, 15263976);
                drawTinyText(graphics, label, 16, 3);
                salesChart.draw(graphics, 14, 11);
                break;
            }

            case 3: {
                String label = texts[74].toUpperCase();
                graphics.setClip(14, 1, screenWidth - 14, 9);
                TextRenderer.drawFramedRect(graphics, 14, 1, 4 + measureTiny(label), 8, 9466130, 15263976);
                drawTinyText(graphics, label, 16, 3);
                recipeChart.draw(graphics, 14, 11);
                break;
            }

            case 4: {
                String label = texts[75].toUpperCase();
                graphics.setClip(14, 1, screenWidth - 14, 9);
                TextRenderer.drawFramedRect(graphics, 14, 1, 4 + measureTiny(label), 8, 9466130, 15263976);
                drawTinyText(graphics, label, 16, 3);
                costChart.draw(graphics, 14, 11);
                break;
            }

            case 5:
                tabOne.paint(graphics, 14, 2);
                break;

            default:
                break;
        }
    }

    private void drawSupplierDetail(Graphics graphics) {
        String s = (new StringBuffer()).append(formatCents(((suppliers[selectedSupplier]).value))).append(" ").append('\177').toString();
        drawBox(graphics, 26, 79, 87, 30, 12501739, 10790845);

        int textX = 33;
        int textY = 11;
        int cursorY = 21;

        if (leftPress == 1) {
            textX -= 2;
            textY += 5;
        } else if (leftPress == 2) {
            textX -= 6;
            textY += 9;
        }

        if (rightPress > 0) {
            cursorY--;
        }

        int slot;
        int spin;
        boolean focus;
        if (screenState == 15) {
            slot = leftArrowFrames[leftPress];
            spin = rightArrowFrames[rightPress];
            focus = true;
        } else {
            slot = 10;
            spin = 11;
            focus = false;
        }

        drawChoiceBox(graphics, 96, cursorY, spin, focus);
        drawChoiceBox(graphics, textX, textY, slot, focus);
        overlaySprites.drawFrame(graphics, 62, 14, ((suppliers[selectedSupplier]).kind));
        drawBoxOutline(graphics, 62, 14, overlayWidth, overlayHeight, 6843788);
        drawText(graphics, s, 116 - measureText(s), 48);

        // Owned items are marked with frame 5.
        if (gameData.ownedSuppliers[selectedSupplier]) {
            selectSprites.drawFrame(graphics, 90, 11, 5);
        }

        drawWrappedText(graphics, (suppliers[selectedSupplier]).label, 70, 68);
        drawWrappedText(graphics, labels[26 + selectedSupplier], 79, 103, 28, 80);
        drawCoinBadge(graphics, 98, 105);
    }

    private void drawExtraDetail(Graphics graphics) {
        drawBox(graphics, 26, 79, 87, 30, 12501739, 10790845);

        int textX = 33;
        int textY = 11;
        int cursorY = 21;

        if (leftPress == 1) {
            textX -= 2;
            textY += 5;
        } else if (leftPress == 2) {
            textX -= 6;
            textY += 9;
        }

        if (rightPress > 0) {
            cursorY--;
        }

        int slot;
        int spin;
        boolean focus;
        if (screenState == 15) {
            slot = leftArrowFrames[leftPress];
            spin = rightArrowFrames[rightPress];
            focus = true;
        } else {
            slot = 10;
            spin = 11;
            focus = false;
        }

        drawChoiceBox(graphics, 96, cursorY, spin, focus);
        drawChoiceBox(graphics, textX, textY, slot, focus);
        selectSprites.drawFrame(graphics, 56, 11, ((extras[selectedExtra]).kind));
        drawBoxOutline(graphics, 56, 11, 33, 27, 6843788);

        // An extra's price is stored in its count field.
        String s = (new StringBuffer()).append(formatCents(((extras[selectedExtra]).count))).append(" ").append('\177').toString();
        drawText(graphics, s, 116 - measureText(s), 48);

        // Marks extra 1 when gameData.ownsSecondAddOn is set and extra 0 when gameData.ownsFirstAddOn is set, the
        // flags handleShopKey toggles on this page.
        if (gameData.ownsSecondAddOn && selectedExtra == 1) {
            selectSprites.drawFrame(graphics, 84, 8, 5);
        }

        if (gameData.ownsFirstAddOn && selectedExtra == 0) {
            selectSprites.drawFrame(graphics, 84, 8, 5);
        }

        drawWrappedText(graphics, (extras[selectedExtra]).text, 70, 68);
        drawWrappedText(graphics, labels[37 + selectedExtra], 79, 103, 28, 80);
        drawCoinBadge(graphics, 98, 105);
    }

    /**
     * Page 5 has two controls whose layout follows subTab: on subTab 0 the top sets
     * gameData.price and the bottom shows gameData.advertising with a picture; on subTab 1 and 2 the
     * top shows advertising and the bottom portionsPerBatch.
     */
    private void drawFinanceSheet(Graphics graphics) {
        int slot = 0;
        int x1;
        int y1;
        int y1s;
        int x2;
        int y2;
        int y2s;
        int otherFrame;

        if (subTab == 0) {
            x1 = 27;
            y1 = 13;
            y1s = 23;
            x2 = 27;
            y2 = 53;
            y2s = 63;
            drawPanelFill(graphics, 21, 2, 22, 6);
            drawBox(graphics, 48, 18, 45, 16, 14733777, 8428208);
            otherFrame = 33;
            drawPanelFill(graphics, 21, 43, 22, 14);
            drawBox(graphics, 48, 58, 45, 16, 14733777, 8428208);
            drawBox(graphics, 44, 76, 53, 31, 12501739, 10790845);
        } else {
            x1 = 27;
            y1 = 13;
            y1s = 23;
            x2 = 27;
            y2 = 86;
            y2s = 96;
            otherFrame = 32;
            drawPanelFill(graphics, 21, 2, 22, 14);
            drawBox(graphics, 48, 18, 45, 16, 14733777, 8428208);
            drawBox(graphics, 44, 35, 53, 31, 12501739, 10790845);
            drawPanelFill(graphics, 21, 75, 22, 6);
            drawBox(graphics, 48, 91, 45, 16, 14733777, 8428208);
        }

        int firstIcon;
        int firstSlot;
        int secondIcon;
        int secondSlot;
        boolean firstFocus;
        boolean secondFocus;
        // subTab 0 and 1 give focus to the top control and subTab 2 to the bottom, matching which
        // value handleShopKey changes for each subTab.
        if (screenState == 15) {
            if (subTab == 0) {
                firstIcon = leftArrowFrames[leftPress];
                firstSlot = rightArrowFrames[rightPress];
                secondIcon = 10;
                secondSlot = 11;
                firstFocus = true;
            } else if (subTab == 1) {
                firstIcon = leftArrowFrames[leftPress];
                firstSlot = rightArrowFrames[rightPress];
                secondIcon = 10;
                secondSlot = 11;
                firstFocus = true;
            } else {
                firstIcon = 10;
                firstSlot = 11;
                secondIcon = leftArrowFrames[leftPress];
                secondSlot = rightArrowFrames[rightPress];
                firstFocus = false;
            }

            secondFocus = !firstFocus;
        } else {
            secondFocus = false;
            firstFocus = false;
            secondIcon = 10;
            firstIcon = 10;
            secondSlot = 11;
            firstSlot = 11;
        }

        // The press animations move only the focused control: the top one on subTab 0 and 1, the
        // bottom one on subTab 2.
        if (rightPress > 0) {
            if (subTab < 2)
                y1s--;
            else
                y2s--;
        }

        if (leftPress == 1) {
            if (subTab < 2) {
                x1 -= 2;
                y1 += 5;
            } else {
                x2 -= 2;
                y2 += 5;
            }
        } else if (leftPress == 2) {
            if (subTab < 2) {
                x1 -= 6;
                y1 += 9;
            } else {
                x2 -= 6;
                y2 += 9;
            }
        }

        drawChoiceBox(graphics, 94, y1s, firstSlot, firstFocus);
        drawChoiceBox(graphics, x1, y1, firstIcon, firstFocus);
        drawChoiceBox(graphics, 94, y2s, secondSlot, secondFocus);
        drawChoiceBox(graphics, x2, y2, secondIcon, secondFocus);

        if (subTab == 0) {
            drawWrappedText(graphics, labels[48], 70, 8);
            drawMoney(graphics, 70, 23, gameData.price);
            drawWrappedText(graphics, labels[49], 70, 48);
            drawMoney(graphics, 70, 63, gameData.advertising);

            // Picks a picture by advertising range: 1..950 frame 3, 951..1950 frame 8, 1951..3000 frame
            // 11; a advertising of 0 draws none, and handleShopKey keeps it at or below 3000.
            if (gameData.advertising > 0 && gameData.advertising <= 950)
                slot = 3;
            else if (gameData.advertising > 950 && gameData.advertising <= 1950)
                slot = 8;
            else if (gameData.advertising > 1950 && gameData.advertising <= 3000)
                slot = 11;
            if (gameData.advertising > 0)
                overlaySprites.drawFrame(graphics, 54, 77, slot);
        } else {
            drawWrappedText(graphics, labels[49], 70, 7);
            drawMoney(graphics, 70, 22, gameData.advertising);
            drawWrappedText(graphics, labels[50], 70, 81);
            drawCenteredX(graphics, (new StringBuffer()).append(gameData.portionsPerBatch).append("").toString(), 70, 96);

            if (gameData.advertising > 0 && gameData.advertising <= 950)
                slot = 3;
            else if (gameData.advertising > 950 && gameData.advertising <= 1950)
                slot = 8;
            else if (gameData.advertising > 1950 && gameData.advertising <= 3000)
                slot = 11;
            if (gameData.advertising > 0)
                overlaySprites.drawFrame(graphics, 54, 36, slot);
        }

        // Frame 33 on subTab 0 and 32 otherwise, the two frames drawCoinBadge also uses.
        menuSprites.drawFrame(graphics, 106, 103, otherFrame);
    }

    private void drawPriceChart(Graphics graphics) {
        // total is the cost of one batch: each mix share times the average unit cost of its stock,
        // the averages being scaled by 10000 as updateAveragePrices stores them.
        int total = gameData.fruitRatio * (int) (gameData.fruitUnitCost/ 10000L) + gameData.milkRatio * (int) (gameData.milkUnitCost/ 10000L) + gameData.sugarRatio * (int) (gameData.sugarUnitCost/ 10000L);
        // base spreads the batch over portionsPerBatch portions and adds the average cost of the fourth
        // stock. Example: mix 2, 3, 3 with averages 100, 50 and 20 gives 410; with portionsPerBatch 10
        // that is 41, plus 30 gives 71, and a price of 150 leaves delta 79. prepareDay uses the
        // same formula.
        int base = total / gameData.portionsPerBatch + (int) (gameData.coneUnitCost/ 10000L);
        int delta = gameData.price - base;

        drawPanelFill(graphics, 23, 2, 22, 7);
        graphics.setColor(12501739);
        graphics.setClip(29, 47, 87, 10);
        graphics.fillRect(29, 47, 87, 10);
        graphics.setClip(18, 49, 99, 66);
        graphics.setColor(14733777);
        graphics.fillRect(18, 49, 99, 66);
        graphics.setColor(11902108);
        graphics.drawRect(18, 49, 99, 66);
        menuSprites.drawFrame(graphics, 18, 49, 15);
        menuSprites.drawFrame(graphics, 110, 49, 16);
        menuSprites.drawFrame(graphics, 18, 108, 29);
        menuSprites.drawFrame(graphics, 110, 108, 30);
        drawWrappedText(graphics, labels[54 + rowIndex], 69, 53);
        drawLabelledValue(graphics, 69, 65, total);
        drawLabelledCount(graphics, 69, 85, delta);
        graphics.setColor(3754652);
        // Three mix columns 27 pixels apart; the selected one shows its full frame and a marker
        // whose place follows the sign of pressFeedback, the others a cropped part of a frame.
        for (int i = 0; i < 3; i++) {
            if (rowIndex == i) {
                selectSprites.drawFrame(graphics, 31 + i * 27, 6, 21);
                if (pressFeedback < 0)
                    selectSprites.drawFrame(graphics, 31 + i * 27 + 5, 6, 18);
                else if (pressFeedback > 0)
                    selectSprites.drawFrame(graphics, 31 + i * 27 + 12, 36, 13);
            } else {
                selectSprites.drawFrameClipped(graphics, 31 + i * 27, 14, 0, 8, 26, 21, 21);
                graphics.setClip(31 + i * 27 + 3, 34, 10, 2);
                graphics.drawLine(31 + i * 27 + 3, 34, 31 + i * 27 + 5, 34);
            }
        }

        // Mix shares are drawn right-aligned at these x positions by drawSmallNumber.
        drawSmallNumber(graphics, 44, 17, gameData.fruitRatio);
        drawSmallNumber(graphics, 71, 17, gameData.milkRatio);
        drawSmallNumber(graphics, 98, 17, gameData.sugarRatio);
    }

    /**
     * Page 7: four stock columns 22 pixels apart with the pending amounts, pack prices for the
     * selected row, and the purchase total.
     */
    private void drawInventorySheet(Graphics graphics) {
        drawPanelFill(graphics, 23, 2, 22, 7);
        graphics.setColor(12501739);
        graphics.setClip(29, 47, 87, 10);
        graphics.fillRect(29, 47, 87, 10);
        graphics.setClip(20, 60, 99, 55);
        graphics.setColor(14733777);
        graphics.fillRect(20, 60, 99, 55);
        graphics.setColor(11902108);
        graphics.drawRect(20, 60, 99, 55);
        menuSprites.drawFrame(graphics, 20, 60, 15);
        menuSprites.drawFrame(graphics, 112, 60, 16);
        menuSprites.drawFrame(graphics, 20, 108, 29);
        menuSprites.drawFrame(graphics, 112, 108, 30);
        drawWrappedText(graphics, labels[54 + rowIndex], 69, 64);
        // Also recomputes bagValues and bagTotal, which the purchase code relies on; these values
        // are only current after this page has been drawn.
        drawCashLine(graphics, screenWidth - 36, 48);
        drawPackTable(graphics, screenWidth - 26, 75, rowIndex);
        graphics.setColor(3754652);

        for (int i = 0; i < 4; i++) {
            if (rowIndex == i) {
                selectSprites.drawFrame(graphics, 26 + i * 22, 6, 21);

                if (pressFeedback < 0)
                    selectSprites.drawFrame(graphics, 26 + i * 22 + 5, 6, 18);
                else if (pressFeedback > 0)
                    selectSprites.drawFrame(graphics, 26 + i * 22 + 12, 36, 13);
            } else {
                selectSprites.drawFrameClipped(graphics, 26 + i * 22, 14, 0, 8, 26, 21, 21);
                graphics.setClip(26 + i * 22 + 3, 34, 10, 2);
                graphics.drawLine(26 + i * 22 + 3, 34, 26 + i * 22 + 5, 34);
            }

            drawSmallNumber(graphics, 43 + i * 22, 17, bagCounts[i]);
        }
    }

    /**
     * Popup for state 17, the purchase confirmation.
     */
    private void drawOkButton(Graphics graphics) {
        String s = labels[60];
        int width = measureText(s) * 3 / 2;
        drawBox(graphics, (screenWidth - width >> 1) - 3, centerY - 1 - 9, width + 6, 26, 16777215, 0);

        drawTextCenteredAlt(graphics, s, centerY);
    }

    /**
     * Popup for state 18, which handleMenuKey and handleShopKey enter when the cost exceeds cash.
     */
    private void drawBackButton(Graphics graphics) {
        String s = labels[61];
        int width = measureText(s) * 3 / 2;
        drawBox(graphics, (screenWidth - width >> 1) - 3, centerY - 1 - 9, width + 6, 26, 16777215, 0);

        drawTextCenteredAlt(graphics, s, centerY);
    }

    private void drawCustomers(Graphics graphics) {
        drawQueue(graphics);
        drawHud(graphics);
    }

    /**
     * Skips the frame while isUpdating is set so a half-rebuilt activeCustomers array is not
     * drawn.
     */
    private void drawQueue(Graphics graphics) {
        if (!isUpdating) {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            if (backgroundImage != null) {
                // Anchor 40 is BOTTOM | RIGHT, so the image is placed with its bottom-right corner
                // at the screen's bottom-right corner.
                graphics.drawImage(backgroundImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }

            boolean drawnStand = false;

            for (int i = 0; i < activeCount; i++) {
                Walker walker;

                if ((walker = activeCustomers[i]) != null) {
                    // activeCustomers is sorted by y, so the stand is drawn just before the first
                    // walker lower than lastY; walkers in front then overlap it and walkers behind
                    // are covered.
                    if (!drawnStand && lastY < walker.y) {
                        gameSprites.drawFrame(graphics, standX, standY, 5);
                        drawnStand = true;
                    }

                    // States 0 and 8 are walkers not yet spawned and walkers gone after markGone;
                    // neither is drawn.
                    if (walker.state != 0 && walker.state != 8) {
                        int d = charFrames[walker.type * 6 + walker.frame];
                        charSprites.drawFrame(graphics, walker.x, walker.y, d, walker.facing);

                        if (walker.thoughtTimer > 0) {
                            int i1;

                            // Thought type 2 comes from leaveQueue, 0 from a fair sale and 1 from
                            // an unfair one, each with its own icon over a shared bubble frame.
                            if (walker.thoughtType == 2)
                                i1 = 6;
                            else if (walker.thoughtType == 0)
                                i1 = 1;
                            else
                                i1 = 3;

                            gameSprites.drawFrame(graphics, walker.x - 3, walker.y - 20, 0);
                            gameSprites.drawFrame(graphics, walker.x - 1, walker.y - 18, i1);
                        }
                    }
                }
            }

            if (!drawnStand) {
                gameSprites.drawFrame(graphics, standX, standY, 5);
            }
        }
    }

    /**
     * Draws the day figure, the full side panel and two small banners; the right banner's glyph
     * differs for viewMode 0.
     */
    private void drawHud(Graphics graphics) {
        drawBigNumber(graphics, (screenWidth - 27), 3, dayProfit);
        drawSidePanel(graphics, false);
        drawNavArrows(graphics, 22, (screenHeight - 13), 2);

        if (viewMode == 0)
            drawNavArrows(graphics, (screenWidth - 36), (screenHeight - 13), 0);
        else
            drawNavArrows(graphics, (screenWidth - 36), (screenHeight - 13), 1);
    }

    /**
     * Shows the day report table in states 20 and 30; only state 20 draws the right soft key,
     * which handleConfirmKey answers.
     */
    private void drawBottomBar(Graphics graphics, boolean hasButton) {
        drawBackdrop(graphics);
        dayEndPanel.paint(graphics, 14, 2);

        if (hasButton) {
            drawTextBanner(graphics, rightButtonX, buttonY, texts[15]);

        }
    }

    /**
     * Builds a framed area from 4-pixel tiles: a top row, rows middle rows of edge tiles and a
     * bottom row, over a filled background of (cols + 2) * 4 by (rows + 3) * 4 + 1 pixels.
     */
    private void drawPanelFill(Graphics graphics, int x, int y, int cols, int rows) {
        int rowOffset = 0;
        graphics.setColor(11583695);
        graphics.setClip(x, y, cols + 2 << 2, (rows + 3 << 2) + 1);
        graphics.fillRect(x, y, cols + 2 << 2, (rows + 3 << 2) + 1);

        // Shifts bind after additions, so with cols 22 the right edge tiles sit at x + 92 and the
        // background is 96 pixels wide.
        int rightX = x + (cols + 1 << 2);

        for (int i = 0; i < rows + 2; i++) {
            if (i == 0) {
                menuSprites.drawFrame(graphics, x, y, 9);
                for (int c = 1; c <= cols; c++)
                    menuSprites.drawFrame(graphics, x + (c << 2), y, 10);

                rowOffset += menuSprites.getFrameHeight(10);
                menuSprites.drawFrame(graphics, rightX, y, 11);
            } else if (i > 0 && i < rows + 1) {
                menuSprites.drawFrame(graphics, x, y + rowOffset, 21);
                menuSprites.drawFrame(graphics, rightX, y + rowOffset, 23);
                rowOffset += menuSprites.getFrameHeight(23);
            } else {
                menuSprites.drawFrame(graphics, x, y + rowOffset, 26);
                for (int c = 1; c <= cols; c++)
                    menuSprites.drawFrame(graphics, x + (c << 2), y + rowOffset, 27);

                menuSprites.drawFrame(graphics, rightX, y + rowOffset, 28);
            }
        }
    }

    /**
     * gameData money fields are kept scaled by 10000; dividing gives hundredths for formatCents.
     * Example: 1234500000 becomes 123450 and prints 1234.50; the cast to int keeps only values
     * that fit an int.
     */
    private String formatMoney(long amount) {
        return formatCents((int) (amount / 10000L));
    }

    /**
     * Formats hundredths with two decimals. Examples: 1200 gives 12.00, 1234 gives 12.34, -705
     * gives -7.05; the sign is removed first and prefixed at the end.
     */
    private static String formatCents(int value) {
        int negative = 0;
        if (value < 0) {
            value = -value;
            negative = 1;
        }

        int cents;
        String s;
        if ((cents = Math.abs(value) % 100) == 0) {
            s = (new StringBuffer()).append(value / 100).append(".00").toString();
        } else {
            int whole = (value - cents) / 100;
            if (cents > 9) {
                s = (new StringBuffer()).append(whole).append(".").append(cents).toString();
            } else {
                s = (new StringBuffer()).append(whole).append(".0").append(cents).toString();
            }
        }

        if (negative != 0) {
            s = (new StringBuffer()).append("-").append(s).toString();
        }

        return s;
    }

    private void drawMoney(Graphics graphics, int x, int y, int value) {
        String s = formatCents(value);
        drawCenteredX(graphics, (new StringBuffer()).append(s).append(" ").append('\177').toString(), x, y);
    }

    /**
     * Splits the value without formatCents. Integer division drops the sign of amounts between -99
     * and -1, so the minus is added only when the whole part is 0: -50 prints -0.50, while -150
     * already gives -1 and prints -1.50.
     */
    private void drawSmallMoney(Graphics g, int x, int y, int value) {
        String sign = "";
        int money = value / 100;
        int cents = Math.abs(value) % 100;

        if (money == 0 && value < 0)
            sign = "-";

        String dollars;

        if (cents < 10)
            dollars = (new StringBuffer()).append(sign).append("").append(money).append(".0").append(cents).append(" ").append('\177').toString();
        else
            dollars = (new StringBuffer()).append(sign).append("").append(money).append(".").append(cents).append(" ").append('\177').toString();

        drawCenteredX(g, dollars, x, y);
    }

    private void drawLabelledValue(Graphics graphics, int x, int y, int value) {
        drawCenteredX(graphics, labels[52], x, y);
        drawSmallMoney(graphics, x, y + 10, value);
    }

    private void drawLabelledCount(Graphics graphics, int x, int y, int value) {
        drawCenteredX(graphics, labels[53], x, y);
        drawSmallMoney(graphics, x, y + 10, value);
    }

    /**
     * Draws the whole part right to left ending at x, a minus bar before it when negative, then a
     * dot frame and two cents digits to the right of x. drawNumberTag paints the background first.
     */
    private void drawBigNumber(Graphics graphics, int x, int y, int value) {
        int digit = 0;
        int offset = 0;
        int sign = 0;

        drawNumberTag(graphics, x, y, value);
        if (value < 0) {
            value = -value;
            sign = 1;
        }

        int smallValue = value % 100;

        String whole;
        for (int i = (whole = String.valueOf(value / 100)).length() - 1; i >= 0; i--) {
            digit = whole.charAt(i) - 48;
            menuSprites.drawFrame(graphics, x - offset, y, digitFramesWhite[digit]);
            offset += menuSprites.getFrameWidth(digitFramesWhite[digit]) + 1;
        }

        if (sign != 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(x - offset, y + 2, 3, 1);
        }

        // Cents below 10 are padded with a leading zero, so 705 shows 7 then .05.
        String s2 = String.valueOf(smallValue);
        if (smallValue < 10) {
            s2 = (new StringBuffer()).append('0').append(s2).toString();
        }

        int length = s2.length();
        // The dot is placed one digit width plus one to the right of x, past the units digit drawn
        // at x.
        int dotX = menuSprites.getFrameWidth(digitFramesWhite[digit]) + 1;
        menuSprites.drawFrame(graphics, x + dotX, y, 46);
        int pos = dotX + (menuSprites.getFrameWidth(46) - 1);

        for (int i = 0; i < length; i++) {
            int p = s2.charAt(i) - 48;
            menuSprites.drawFrame(graphics, x + pos, y, digitFramesWhite[p]);
            pos += menuSprites.getFrameWidth(digitFramesWhite[p]) + 1;
        }
    }

    /**
     * Measures the whole part plus one digit width for a sign, fills a tag from that left edge to
     * the screen edge, closes its left end with a slanted edge and its right end with frame 8.
     */
    private void drawNumberTag(Graphics graphics, int x, int y, int value) {
        int sign = 0;

        int width = 0;
        if (value < 0) {
            value = -value;
            sign = 1;
        }

        String s;
        int length = (s = String.valueOf(value / 100)).length();
        for (int i = 0; i < length; i++) {
            int k = s.charAt(i) - 48;
            width += menuSprites.getFrameWidth(digitFramesWhite[k]) + 1;
        }

        if (sign != 0) {
            width += menuSprites.getFrameWidth(digitFramesWhite[0]) + 1;
        }

        graphics.setColor(12858376);
        graphics.setClip(x - width + 1, y - 2, screenWidth - (x - width + 1), y + 9);
        graphics.fillRect(x - width + 1, y - 2, screenWidth - (x - width + 1), 9);
        graphics.setClip(x - width - 4, y - 2, 5, 9);
        drawSlantedEdge(graphics, x - width - 4, y - 2, 12988680, false);
        menuSprites.drawFrame(graphics, screenWidth - 8, y - 1, 8);
    }

    /**
     * The first coordinate, named y, is passed to drawFrame as the horizontal position and x as
     * the vertical one; drawSidePanel calls it with a column then a row. Always draws two digits,
     * so 7 shows as 07.
     */
    private void drawDigitsTwo(Graphics g, int y, int x, int value, int colorMode) {
        // Values from 100 up are shown as 99 so both digit indices stay 0..9.
        if(value >= 100) value=99;
        final int[] frame;
        if(colorMode==1) frame=digitFramesGreen;
        else
            if(colorMode==0) frame=digitFramesWhite;
            else frame=digitFramesRed;

        int second = (value%100)/10;
        int first = value%10;

        menuSprites.drawFrame(g, y, x, frame[second]);
        y += menuSprites.getFrameWidth(frame[second])+1;

        menuSprites.drawFrame(g, y, x, frame[first]);
    }

    /**
     * Draws up to three green digits without leading zeros: 5 shows 5, 40 shows 40, 105 shows 105.
     * With a hundreds digit it shifts left 3 pixels and draws frame 7 behind. Values must stay
     * below 1000, which the caps in handleShopKey keep for the stock amounts.
     */
    private void drawDigitsMixed(Graphics g, int y, int x, int value){
        boolean draw=false;

        int k = value / 100;
        int f = (value % 100) / 10;
        int o = value % 10;

        if(k!=0){
            menuSprites.drawFrame(g, y-5, x-2, 7);
            y-=3;
            draw=true;
            menuSprites.drawFrame(g, y, x, digitFramesGreen[k]);
            y+=menuSprites.getFrameWidth(digitFramesGreen[k])+1;
        }
        if(f!=0 || draw){
            menuSprites.drawFrame(g, y, x, digitFramesGreen[f]);

            y+=menuSprites.getFrameWidth(digitFramesGreen[f])+1;
        }

        menuSprites.drawFrame(g, y, x, digitFramesGreen[o]);
    }

    /**
     * Right-aligns a red number ending at the first coordinate: units at y, tens one digit width
     * left, hundreds two widths left. Values must be 0..999.
     */
    private void drawSmallNumber(Graphics g, int y, int x, int value){
        if(value<10){
            menuSprites.drawFrame(g, y, x, digitFramesRed[value]);
        }
        else if(value>=10 && value<100){
            int a = value;
            int b=value%10;
            int c = (a-b)/10;

            menuSprites.drawFrame(g, y-menuSprites.getFrameWidth(digitFramesRed[c])-1, x, digitFramesRed[c]);
            menuSprites.drawFrame(g, y, x, digitFramesRed[b]);
        }
        else{
            int a = value;
            int b=value%10;
            int c = (a-b)/10%10;
            int d = (a-c*10-b)/100;

            menuSprites.drawFrame(g, y-(menuSprites.getFrameWidth(digitFramesRed[d])<<1)-2, x, digitFramesRed[d]);
            menuSprites.drawFrame(g, y-menuSprites.getFrameWidth(digitFramesRed[c])-1, x, digitFramesRed[c]);
            menuSprites.drawFrame(g, y, x, digitFramesRed[b]);
        }
    }

    /**
     * Builds a soft-key banner from frames: a left cap, two fill tiles, bannerGroups groups of a joint
     * and five fill tiles, a final joint and a right cap, then writes the text 8 pixels in and 3
     * pixels below the top.
     */
    private void drawTextBanner(Graphics g, int y, int x, String text) {
        menuSprites.drawFrame(g, y, x, 17);
        int point = y + menuSprites.getFrameWidth(17);
        int i = 0;
        for (i = 0; i < 2; i++)
            menuSprites.drawFrame(g, point + i * menuSprites.getFrameWidth(18), x, 18);

        point += i * menuSprites.getFrameWidth(18);
        for (int u = 0; u < bannerGroups; u++) {
            menuSprites.drawFrame(g, point, x, 19);
            point += menuSprites.getFrameWidth(19);
            for (i = 0; i < 5; i++) {
                menuSprites.drawFrame(g, point + i * menuSprites.getFrameWidth(18), x, 18);
            }
            point += i * menuSprites.getFrameWidth(18);
        }

        menuSprites.drawFrame(g, point, x, 19);
        point += menuSprites.getFrameWidth(19);

        menuSprites.drawFrame(g, point, x, 20);

        x -= 2;
        drawSmallText(g, text, y + 8, x + 5);
    }

    /**
     * Draws a short banner and a glyph 7 pixels in: mode 0 three right-pointing wedges, mode 1 one
     * wedge, mode 2 a 3-pixel bar followed by two wedges.
     */
    private void drawNavArrows(Graphics g, int y, int x, int mode) {
        int u = y;
        int arrW = menuSprites.getFrameWidth(17);
        int barW = menuSprites.getFrameWidth(18);
        int iconW = menuSprites.getFrameWidth(19);

        menuSprites.drawFrame(g, u, x, 17);
        u += arrW;
        for (int p = 0; p < 3; p++) {
            menuSprites.drawFrame(g, u, x, 18);
            u += barW;
        }
        menuSprites.drawFrame(g, u, x, 19);

        menuSprites.drawFrame(g, u + iconW, x, 20);
        u = y;

        g.setClip(0, 0, screenWidth, screenHeight);
        x += 4;
        u += 7;
        switch (mode) {
            case 0:
                drawSlantedEdge(g, u + 4, x, 862840, true);
                drawSlantedEdge(g, u + 1, x, 4553921, true);
                drawSlantedEdge(g, u, x, 862840, true);
                break;

            case 1:
                drawSlantedEdge(g, u + 2, x, 862840, true);
                break;

            case 2:
                g.setColor(862840);
                g.fillRect(u + 4, x, 3, 9);

                drawSlantedEdge(g, u + 1, x, 4553921, true);
                drawSlantedEdge(g, u, x, 862840, true);
                break;

            default:
                break;
        }
    }

    /**
     * Draws a 5-pixel-wide wedge 9 pixels tall; with up true the tall column is at x and it
     * narrows to the right, otherwise the tall column is at x + 4.
     */
    private static void drawSlantedEdge(Graphics graphics, int x, int y, int color, boolean up) {
        graphics.setColor(color);
        if (up) {
            graphics.fillRect(x, y, 1, 9);
            graphics.fillRect(x + 1, y + 1, 1, 7);
            graphics.fillRect(x + 2, y + 2, 1, 5);
            graphics.fillRect(x + 3, y + 3, 1, 3);
            graphics.fillRect(x + 4, y + 4, 1, 1);
        } else {
            graphics.fillRect(x, y + 4, 1, 1);
            graphics.fillRect(x + 1, y + 3, 1, 3);
            graphics.fillRect(x + 2, y + 2, 1, 5);
            graphics.fillRect(x + 3, y + 1, 1, 7);
            graphics.fillRect(x + 4, y, 1, 9);
        }
    }

    /**
     * Shows frame 32 while the text block is scrolled down (lineOffset below 0) and frame 33 while
     * the inherited overflow flag is set; handleShopKey moves lineOffset by 9 per press.
     */
    private void drawCoinBadge(Graphics g, int y, int x) {
        if (lineOffset < 0) {
            menuSprites.drawFrame(g, y, x, 32);
        }

        if (overflow) {
            menuSprites.drawFrame(g, y + 8, x, 33);
        }
    }

    /**
     * The clip is one pixel larger than the box so the outline on the right and bottom edges, at x
     * + w and y + h, stays visible after the fill.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setClip(x, y, w + 1, h + 1);
        drawBoxOutline(g, x, y, w, h, border);
        g.setColor(fill);
        g.fillRect(x, y, w, h);
    }

    private static void drawBoxOutline(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w + 1, h + 1);
        g.setColor(color);
        g.drawLine(x + w, y + 1, x + w, y + h);
        g.drawLine(x + 1, y + h, x + w, y + h);
    }

    /**
     * In focus the sprite is drawn as is; out of focus two dark rectangles are drawn first and the
     * sprite is offset onto them as a shadow, the offset depending on whether spr is frame 25 or
     * 11.
     */
    private void drawChoiceBox(Graphics g, int x, int y, int spr, boolean spec) {
        int dy;
        int dx;
        if (spec) {
            dy = 0;
            dx = 0;
        } else {
            g.setColor(3821468);
            if (spr == 25 || spr == 11) {
                g.setClip(x, y, 20, 15);
                g.fillRect(x + 1, y + 3, 7, 4);
                g.fillRect(x + 5, y + 3 + 4, 7, 4);
                dx = 12;
                dy = 5;
            } else {
                g.setClip(x + 5 + selectSprites.getFrameWidth(spr), y + 5 + 2, 15, 10);
                g.fillRect(x + 5 + selectSprites.getFrameWidth(spr), y + 5 + 2, 7, 4);
                g.fillRect(x + 5 + selectSprites.getFrameWidth(spr) + 4, y + 5 + 6, 7, 4);
                dx = 5;
                dy = 5;
            }
        }

        selectSprites.drawFrame(g, x + dx, y + dy, spr);
    }

    /**
     * Draws a single centred line no wider than 91 pixels: words are dropped from the end at the
     * last space, or single characters when there is none. Example: a name too wide with its last
     * word is cut back to the words that fit.
     */
    private void drawWrappedText(Graphics g, String s, int x, int y) {
        String line = s.trim();
        int lastSpace = s.lastIndexOf(' ', s.length());

        while (measureSmall(line) > 91) {
            String fitted;

            if (lastSpace == -1)
                fitted = line.substring(0, line.length() - 1);
            else
                fitted = line.substring(0, lastSpace);

            line = fitted.trim();
            lastSpace = line.lastIndexOf(' ', line.length());
        }

        drawSmallCentered(g, line, x, y);
    }

    /**
     * Prices the pending purchase per kind with the fewest packs: large packs first, then medium,
     * then small. Example for kind 0 (sizes 5, 10, 20, prices 250, 400, 700): 35 units are one
     * large, one medium and one small, 700 + 400 + 250 = 1350, shown as 13.50.
     */
    private void drawCashLine(Graphics graphics, int offset, int y) {
        String s = (new StringBuffer()).append(labels[58]).append(" = ").toString();
        int cursor = screenWidth - offset;
        bagTotal = 0;
        drawText(graphics, s, cursor, y);

        int i = cursor + measureText(s);
        for (int j = 0; j < 4; j++) {
            // bagCounts only change in steps of the smallest pack, so no units are left over after
            // the three divisions.
            int i1 = bagCounts[j] / packSizes[3 * j + 2];
            int i2 = bagCounts[j] % packSizes[3 * j + 2] / packSizes[3 * j + 1];
            int i3 = bagCounts[j] % packSizes[3 * j + 2] % packSizes[3 * j + 1] / packSizes[3 * j];
            bagValues[j] = i1 * packPrices[3 * j + 2] + i2 * packPrices[3 * j + 1] + i3 * packPrices[3 * j];
        }

        for (int k = 0; k < 4; k++) {
            bagTotal += bagValues[k];
        }

        String cash = formatCents(bagTotal);
        drawSmallText(graphics, cash, i, y);
        drawText(graphics, " \177", i + measureSmall(cash), y);
    }

    /**
     * Lists the three packs of one stock kind as size, label and price, one row per pack 10 pixels
     * apart, with spacing tweaks so the columns line up.
     */
    private void drawPackTable(Graphics graphics, int offset, int y, int row) {
        for (int column = 0; column < 3; column++) {
            int cursor = offset;
            String s = (new StringBuffer()).append(packSizes[column + row * 3]).append(" ").append(labels[59]).append(" = ").toString();

            if (packSizes[column + row * 3] < 10) {
                s = (new StringBuffer()).append(" ").append(s).toString();
            }

            if (packSizes[column + row * 3] > 19) {
                cursor += 2;
            }

            int price = packPrices[column + row * 3];
            int priceX = screenWidth - cursor + measureText(s);
            String priceText = formatCents(price);

            // Prices below 10.00 get a leading space; the one-pixel adjustments to priceX keep the
            // suffix aligned for one- and two-digit whole parts.
            if (packPrices[column + row * 3] / 100 < 10) {
                priceText = (new StringBuffer()).append(" ").append(priceText).toString();
            } else {
                priceX--;
            }

            if (packPrices[column + row * 3] / 100 == 1) {
                priceX++;
            }

            drawText(graphics, s, screenWidth - cursor, y + column * 10);
            drawSmallText(graphics, priceText, priceX, y + column * 10);

            if (packPrices[column + row * 3] / 100 == 1 || packPrices[column + row * 3] / 100 >= 10) {
                priceX++;
            }

            drawText(graphics, " \177", priceX + measureText(priceText), y + column * 10);
        }
    }

    /**
     * Advances splashTimer by 90 per tick and turns the page when it passes 3000, so each picture page
     * lasts 35 ticks; automatic paging stops at page 2, the intro text.
     */
    private void updateSplash() {
        if (splashPage < 2) {
            if (splashTimer > 3000) {
                splashTimer = 0;
                splashPage++;
            } else {
                splashTimer += 90;
            }

            if (pictures != null && splashPage >= 3) {
                if (super.busy) {
                    menuCount = 2;
                    menuIndex = 0;
                    screenState = 10;
                    return;
                }

                super.ready = false;
                screenState = 13;
            }
        }
    }

    /**
     * On the picture pages any key skips ahead one page. On the intro page up and down scroll the
     * text and confirm moves on, to the language chooser (state 10) when busy is set, otherwise to
     * the loading state 13.
     */
    private void handleTitleKey(int keyCode, int action) {
        if (splashPage == 2 && keyCode != -6 && action != Canvas.FIRE) {
            if (action == Canvas.UP) {
                introDialog.scroll(0);
                return;
            }

            if (action == Canvas.DOWN) {
                introDialog.scroll(1);
            }
            return;
        }

        if (splashPage != 2) {
            splashPage++;
            return;
        }

        if (super.busy) {
            menuCount = 2;
            menuIndex = 0;
            screenState = 10;
            return;
        }

        super.ready = false;
        screenState = 13;
    }

    /**
     * Back leaves the menu through goBack; up and down move menuIndex within 0..menuCount - 1
     * without wrapping; confirm runs selectMenuItem.
     */
    private void handleSelectKey(int keyCode, int action) {
        if (keyCode == -7) {
            goBack();
            return;
        }

        if (keyCode != -6 && action != Canvas.FIRE) {
            if (action == Canvas.DOWN) {
                if (menuIndex < menuCount - 1) {
                    menuIndex++;
                    return;
                }
            } else if (action == Canvas.UP && menuIndex > 0) {
                menuIndex--;
            }
            return;
        }

        selectMenuItem();
    }

    private void handleScoresKey(int keyCode, int action) {
        if (keyCode == -7) {
            goBack();
            return;
        }

        if (action == Canvas.DOWN) {
            scoresDialog.scroll(1);
            return;
        }

        if (action == Canvas.UP) {
            scoresDialog.scroll(0);
        }
    }

    private void handleHelpTextKey(int keyCode, int action) {
        if (keyCode == -7) {
            goBack();
            return;
        }

        if (action == Canvas.DOWN) {
            helpDialog.scroll(1);
            return;
        }

        if (action == Canvas.UP) {
            helpDialog.scroll(0);
        }
    }

    private void handleCreditsKey(int keyCode, int action) {
        if (keyCode == -7) {
            goBack();
            return;
        }

        if (action == Canvas.DOWN) {
            creditsDialog.scroll(1);
            return;
        }

        if (action == Canvas.UP) {
            creditsDialog.scroll(0);
        }
    }

    /**
     * Confirm on the stock report clears the expired counts and opens the day report.
     */
    private void handleExpiredStockKey(int keyCode, int action) {
        if (keyCode == -6 || action == Canvas.FIRE) {
            lastExpiredMilk = 0;
            lastExpiredFruit = 0;
            screenState = 20;
        }
    }

    /**
     * Confirm leaves the ticker: from state 34 to the score list, from 33 to the planning grid.
     */
    private void handleTickerKey(int keyCode, int action) {
        if (keyCode == -6 || action == Canvas.FIRE) {
            if (screenState == 34) {
                screenState = 24;
                return;
            }

            screenState = 14;
        }
    }

    /**
     * Back returns to the main menu; confirm submits the score through state 25.
     */
    private void handleEndDayKey(int keyCode, int action) {
        if (keyCode == -7) {
            showMainMenu();
            return;
        }

        if (keyCode == -6 || action == Canvas.FIRE) {
            super.ready = false;
            screenState = 25;
        }
    }

    /**
     * Drops the page 1 tables and the HUD sprites, saves gameData and returns to the main menu.
     */
    private void restartGame() {
        tabOne = null;
        tabTwo = null;
        tabThree = null;
        salesChart = null;
        recipeChart = null;
        costChart = null;
        System.gc();
        unloadHudSprites();
        SaveManager.saveGameState(gameData);
        showMainMenu();
    }

    /**
     * Grid navigation: back saves and leaves through state 32, '0' toggles the side panel, up and
     * down move by a row and left and right within a row, all wrapping; confirm opens a page or,
     * on cell 8, starts the day.
     */
    private void handleMenuKey(int keyCode, int action) {
        if (keyCode == -7) {
            super.ready = false;
            screenState = 32;
            return;
        }

        if (keyCode != -6 && action != Canvas.FIRE) {
            if (keyCode == Canvas.KEY_NUM0) {
                if (panelSlide <= 0 && panelOffset != 0) {
                    panelSlide = 1;
                } else {
                    panelSlide = -1;
                }
                rowIndex = 0;
                return;
            }

            // Example: down from cell 7 gives (7 + 3) % 9 = 1; up from cell 1 gives -2, corrected
            // to 7.
            if (action == Canvas.DOWN) {
                sel = (sel + 3) % 9;
                rowIndex = 0;
                return;
            }

            if (action == Canvas.UP) {
                sel = (sel - 3) % 9;
                if (sel < 0) {
                    sel += 9;
                }
                rowIndex = 0;
                return;
            }

            // Moves within the current row of three. Only row 0 can give a negative remainder, for
            // example (0 - 1) % 3 = -1, which the check below turns into 2.
            if (action == Canvas.LEFT) {
                if (sel < 3) {
                    sel = (sel - 1) % 3;
                } else if (sel < 6) {
                    sel = 3 + (sel - 1) % 3;
                } else {
                    sel = 6 + (sel - 1) % 3;
                }

                if (sel < 0) {
                    sel += 3;
                }
                rowIndex = 0;
                return;
            }

            if (action == Canvas.RIGHT) {
                if (sel < 3) {
                    sel = (sel + 1) % 3;
                } else if (sel < 6) {
                    sel = 3 + (sel + 1) % 3;
                } else {
                    sel = 6 + (sel + 1) % 3;
                }
                rowIndex = 0;
            }
            return;
        }

        // Any cell except 8 opens its page in state 15 with the first option selected.
        if (sel != 8) {
            rowIndex = 0;
            screenState = 15;
            return;
        }

        // The day's cost is the location price plus every active extra plus the advertising. Example:
        // 500 + 1500 + 200 = 2200; with less cash the state 18 popup shows, otherwise cash is
        // charged now and prepareDay runs.
        int cost = locations[selectedLocation].price;
        if (gameData.ownsFirstAddOn) {
            cost += extras[0].count;
        }

        if (gameData.ownsSecondAddOn) {
            cost += extras[1].count;
        }

        int total;
        if ((total = cost + gameData.advertising) > gameData.cash) {
            screenState = 18;
            return;
        }

        gameData.cash -= total;
        super.ready = false;
        screenState = 27;
    }

    /**
     * During the day back toggles between one and four steps per frame, confirm switches to
     * running the day to its end, and '0' toggles the side panel.
     */
    private void handleDayKey(int keyCode, int action) {
        if (keyCode == -7) {
            if (viewMode == 0) {
                viewMode = 1;
                return;
            }

            viewMode = 0;
            return;
        }

        if (keyCode != -6 && action != Canvas.FIRE) {
            // The same toggle rule as handleMenuKey written the other way round: a panel at rest
            // at 0 or already opening starts closing, otherwise it opens.
            if (keyCode == Canvas.KEY_NUM0) {
                if (panelSlide > 0 || panelOffset == 0) {
                    panelSlide = -1;
                    return;
                }

                panelSlide = 1;
            }
            return;
        }

        viewMode = 2;
    }

    /**
     * Releasing any direction key stops the held scroll of page 1.
     */
    private void handleScrollRelease(int action) {
        if (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.DOWN || action == Canvas.UP) {
            heldDirection = 0;
        }
    }

    private void handleScoreErrorKey(int keyCode, int action) {
        if (keyCode == -6 || action == Canvas.FIRE) {
            goBack();
        }
    }

    /**
     * On the day report back frees the table and rolls a new day event; when gameData.year
     * exceeds 1 play ends at the state 35 popup, otherwise state 26 rebuilds the tables and
     * returns to the grid. Direction presses set heldDirection and releases clear it.
     */
    private void handleConfirmKey(boolean released, int keyCode, int action) {
        if (keyCode == -7) {
            if (dayEndPanel != null) {
                dayEndPanel.release();
            }

            dayEndPanel = null;
            System.gc();
            advanceDay(false);
            super.ready = false;

            // The end of play also drops the tables and HUD sprites, since the popup draws only
            // the main menu.
            if (gameData.year > 1) {
                pastFirstYear = true;
                tabOne = null;
                tabTwo = null;
                tabThree = null;
                salesChart = null;
                recipeChart = null;
                costChart = null;
                System.gc();
                unloadHudSprites();
                super.ready = false;
                screenState = 35;
                return;
            }

            screenState = 26;
            pastFirstYear = false;
            return;
        }

        if (action == Canvas.LEFT) {
            if (released) {
                heldDirection = 0;
                return;
            }

            heldDirection = 1;
            return;
        }

        if (action == Canvas.RIGHT) {
            if (released) {
                heldDirection = 0;
                return;
            }

            heldDirection = 2;
            return;
        }

        if (action == Canvas.DOWN) {
            if (released) {
                heldDirection = 0;
                return;
            }

            heldDirection = 3;
            return;
        }

        if (action == Canvas.UP) {
            if (released) {
                heldDirection = 0;
                return;
            }

            heldDirection = 4;
        }
    }

    /**
     * Scrolls the day report once per frame in the held direction; left, right, down and up map to
     * scroll codes 2, 3, 1 and 0.
     */
    private void updateConfirm() {
        if (heldDirection == 1) {
            dayEndPanel.scroll(2);
            return;
        }

        if (heldDirection == 2) {
            dayEndPanel.scroll(3);
            return;
        }

        if (heldDirection == 3) {
            dayEndPanel.scroll(1);
            return;
        }

        if (heldDirection == 4) {
            dayEndPanel.scroll(0);
        }
    }

    /**
     * Same direction mapping as updateConfirm, applied to the table shown for bottomTab 0, 1 or 5;
     * the charts do not scroll.
     */
    private void scrollTabs() {
        if (heldDirection == 1) {
            if (bottomTab == 0) {
                tabTwo.scroll(2);
                return;
            }

            if (bottomTab == 1) {
                tabThree.scroll(2);
                return;
            }

            if (bottomTab == 5) {
                tabOne.scroll(2);
                return;
            }
        } else if (heldDirection == 2) {
            if (bottomTab == 0) {
                tabTwo.scroll(3);
                return;
            }

            if (bottomTab == 1) {
                tabThree.scroll(3);
                return;
            }

            if (bottomTab == 5) {
                tabOne.scroll(3);
                return;
            }
        } else if (heldDirection == 3) {
            if (bottomTab == 0) {
                tabTwo.scroll(1);
                return;
            }

            if (bottomTab == 1) {
                tabThree.scroll(1);
                return;
            }

            if (bottomTab == 5) {
                tabOne.scroll(1);
                return;
            }
        } else if (heldDirection == 4) {
            if (bottomTab == 0) {
                tabTwo.scroll(0);
                return;
            }

            if (bottomTab == 1) {
                tabThree.scroll(0);
                return;
            }

            if (bottomTab == 5) {
                tabOne.scroll(0);
            }
        }
    }

    /**
     * Keys on an open page. The page's option row is loaded into rowIndex first, edited by the key
     * and written back to the page's selection at the end.
     */
    private void handleShopKey(int keyCode, int action) {
        int optionCount = 0;

        switch (sel) {
            case 2:
                rowIndex = selectedLocation;
                optionCount = 3;
                break;

            case 3:
                // Page 3 lists items by row, so the row is looked up through supplierSlots.
                rowIndex = supplierSlots[selectedSupplier];
                optionCount = 3;
                break;

            case 4:
                rowIndex = selectedExtra;
                optionCount = extraCount;
                break;

            default:
                break;
        }

        if (keyCode == -6) {
            // Page 1 confirm steps bottomTab 0..5 and back to 0, resetting the scroll of the table
            // being left.
            if (sel == 1) {
                if (bottomTab == 0) {
                    tabTwo.updateBounds();
                } else if (bottomTab == 1) {
                    tabThree.updateBounds();
                } else if (bottomTab == 5) {
                    tabOne.updateBounds();
                }

                if (bottomTab < 5) {
                    bottomTab++;
                } else {
                    bottomTab = 0;
                }
            } else if (sel == 7) {
                // The purchase popup opens only when the last computed bagTotal is affordable and
                // some bag entry is non-zero; an unaffordable bag opens state 18.
                if (bagTotal <= gameData.cash) {
                    byte slot = 0;
                    while (true) {
                        if (slot >= 4) {
                            break;
                        }

                        if (bagCounts[slot] != 0) {
                            screenState = 17;
                            break;
                        }
                        slot++;
                    }
                } else {
                    screenState = 18;
                }
            } else if (sel == 3) {
                if (!gameData.ownedSuppliers[selectedSupplier] && suppliers[selectedSupplier].value <= gameData.cash) {
                    screenState = 17;
                }
            } else if (sel == 4) {
                // Page 4 confirm toggles the selected extra on or off; the cost is charged when
                // the day starts.
                if (rowIndex == 0) {
                    gameData.ownsFirstAddOn = !gameData.ownsFirstAddOn;
                } else {
                    gameData.ownsSecondAddOn = !gameData.ownsSecondAddOn;
                }
            }
        } else if (keyCode == -7) {
            // Leaves for the grid only when no press animation is running, and resets subTab and
            // the text scroll.
            if (leftPress == 0 && rightPress == 0 && pressFeedback == 0) {
                screenState = 14;
                subTab = 0;
                lineOffset = 0;
            }

            // Back on page 7 always empties the pending purchase, and leaves the page if anything
            // was in it.
            if (sel == 7) {
                for (byte slot = 0; slot < 4; slot++) {
                    if (bagCounts[slot] > 0) {
                        screenState = 14;
                    }

                    bagCounts[slot] = bagValues[slot] = 0;
                }
            }
        } else if (action == Canvas.LEFT) {
            if (sel == 1) {
                heldDirection = 1;
            } else if (sel < 6 && rightPress == 0) {
                leftPress = 3;
                lineOffset = 0;

                // Page 5 lowers the value named by subTab: price by 10 while above 10, advertising by 50
                // while above 0, portionsPerBatch by 1 down to 10.
                if (sel == 5) {
                    if (subTab == 0) {
                        if (gameData.price > 10) {
                            gameData.price -= 10;
                        }
                    } else if (subTab == 1) {
                        if (gameData.advertising > 0) {
                            gameData.advertising -= 50;
                        }
                    } else if (subTab == 2 && gameData.portionsPerBatch > 10) {
                        gameData.portionsPerBatch--;
                    }
                } else if (rowIndex > 0) {
                    rowIndex--;
                } else if (rowIndex == 0) {
                    // Other pages step rowIndex back and wrap to the last option.
                    rowIndex = optionCount - 1;
                }
            } else if (sel >= 6) {
                int extra = 0;
                if (sel == 7) {
                    extra = 1;
                }

                if (rowIndex > 0) {
                    rowIndex--;
                } else if (rowIndex == 0) {
                    rowIndex = 2 + extra;
                }
            }
        } else if (action == Canvas.RIGHT) {
            if (sel == 1) {
                heldDirection = 2;
            } else if (sel < 6 && leftPress == 0) {
                rightPress = 3;
                lineOffset = 0;

                // Page 5 raises the value: price by 10 below 9900, advertising by 50 below 3000,
                // portionsPerBatch by 1 up to 20. Example: advertising of 2950 goes to 3000 and stops.
                if (sel == 5) {
                    if (subTab == 0) {
                        if (gameData.price < 9900) {
                            gameData.price += 10;
                        }
                    } else if (subTab == 1) {
                        if (gameData.advertising < 3000) {
                            gameData.advertising += 50;
                        }
                    } else if (subTab == 2 && gameData.portionsPerBatch < 20) {
                        gameData.portionsPerBatch++;
                    }
                } else if (rowIndex < optionCount - 1) {
                    rowIndex++;
                } else if (rowIndex == optionCount - 1) {
                    rowIndex = 0;
                }
            } else if (sel >= 6) {
                int extra = 0;
                if (sel == 7) {
                    extra = 1;
                }

                if (rowIndex < 2 + extra) {
                    rowIndex++;
                } else if (rowIndex == 2 + extra) {
                    rowIndex = 0;
                }
            }
        } else if (action == Canvas.DOWN) {
            // Down and up act on pages 1, 2 and 5 to 8; on pages 0, 3 and 4 they scroll the
            // description text instead.
            if (sel != 3 && sel != 4 && sel != 0) {
                if (sel == 1) {
                    heldDirection = 3;
                } else if (sel == 5 && leftPress == 0 && rightPress == 0) {
                    if (subTab < 2) {
                        subTab++;
                    } else if (subTab == 2) {
                        subTab = 2;
                    }
                } else if (sel >= 6 && pressFeedback == 0) {
                    pressFeedback = 2;

                    if (sel == 6) {
                        decreaseMix(rowIndex);
                    } else if (bagCounts[rowIndex] > 0) {
                        switch (rowIndex) {
                            case 0:
                            case 2:
                                bagCounts[rowIndex] -= 5;
                                break;

                            case 1:
                                bagCounts[rowIndex] -= 6;
                                break;

                            case 3:
                                bagCounts[rowIndex] -= 20;
                                break;

                            default:
                                break;
                        }
                    }
                }
            } else if (super.overflow) {
                // Scrolls the text block down one 9-pixel line while it overflows.
                lineOffset -= 9;
            }
        } else if (action == Canvas.UP) {
            if (sel != 3 && sel != 4 && sel != 0) {
                if (sel == 1) {
                    heldDirection = 4;
                } else if (sel == 5 && leftPress == 0 && rightPress == 0) {
                    if (subTab > 0) {
                        subTab--;
                    } else if (subTab == 0) {
                        subTab = 0;
                    }
                } else if (sel >= 6 && pressFeedback == 0) {
                    pressFeedback = -2;

                    // Up raises the mix share on page 6 or adds a smallest pack on page 7.
                    if (sel == 6) {
                        increaseMix(rowIndex);
                    } else {
                        switch (rowIndex) {
                            case 0:
                                // Each kind's stock plus pending amount must stay under its cap,
                                // so stock after purchase stays at or below 999, the most
                                // drawDigitsMixed can show. Example: a fruit stock of 990 allows one
                                // more pack of 5, reaching 995.
                                if (bagCounts[rowIndex] + gameData.fruitStock < 995) {
                                    bagCounts[rowIndex] += 5;
                                }
                                break;

                            case 1:
                                if (bagCounts[rowIndex] + gameData.milkStock < 994) {
                                    bagCounts[rowIndex] += 6;
                                }
                                break;

                            case 2:
                                if (bagCounts[rowIndex] + gameData.sugarStock < 995) {
                                    bagCounts[rowIndex] += 5;
                                }
                                break;

                            case 3:
                                if (bagCounts[rowIndex] + gameData.coneStock < 980) {
                                    bagCounts[rowIndex] += 20;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            } else if (lineOffset < 0) {
                // Scrolls back up while the text block is below its start.
                lineOffset += 9;
            }
        } else if (keyCode == Canvas.KEY_NUM0) {
            if (panelSlide <= 0 && panelOffset != 0) {
                panelSlide = 1;
            } else {
                panelSlide = -1;
            }
        }

        // Writes the edited row back; on page 3 the item whose slot equals the row becomes
        // selected, and if none matches the previous item stays.
        switch (sel) {
            case 2:
                selectedLocation = rowIndex;
                return;

            case 3:
                for (int i = 0; i < 9; i++) {
                    if (supplierSlots[i] == rowIndex) {
                        selectedSupplier = i;
                    }
                }
                break;

            case 4:
                selectedExtra = rowIndex;
                break;

            default:
                break;
        }
    }

    /**
     * Raises one of the three mix shares by one while it is below 8 and lowers another to keep the
     * sum unchanged: the next share when it is above 1, otherwise the one after. Example: 2, 3, 5
     * raising share 0 gives 3, 2, 5; 3, 1, 6 gives 4, 1, 5.
     */
    private void increaseMix(int index) {
        byte[] mix = new byte[3];
        mix[0] = gameData.fruitRatio;
        mix[1] = gameData.milkRatio;
        mix[2] = gameData.sugarRatio;

        if (mix[index] < 8) {
            int next = (index + 1) % 3;
            int other = (index + 2) % 3;
            mix[index]++;

            if (mix[next] > 1) {
                mix[next]--;
            } else {
                mix[other]--;
            }
        }

        gameData.fruitRatio = mix[0];
        gameData.milkRatio = mix[1];
        gameData.sugarRatio = mix[2];
    }

    /**
     * Mirror of increaseMix: lowers a share above 1 and raises the next share when it is below 8,
     * otherwise the one after. Example: 3, 8, 1 lowering share 0 gives 2, 8, 2.
     */
    private void decreaseMix(int index) {
        byte[] mix = new byte[3];
        mix[0] = gameData.fruitRatio;
        mix[1] = gameData.milkRatio;
        mix[2] = gameData.sugarRatio;

        if (mix[index] > 1) {
            int next = (index + 1) % 3;
            int other = (index + 2) % 3;
            mix[index]--;

            if (mix[next] < 8) {
                mix[next]++;
            } else {
                mix[other]++;
            }
        }

        gameData.fruitRatio = mix[0];
        gameData.milkRatio = mix[1];
        gameData.sugarRatio = mix[2];
    }

    /**
     * Confirm in the purchase popup buys the item or the pending stock, saves and returns to the
     * grid; back returns to the page; '0' toggles the panel.
     */
    private void handleChoiceAction(int keyCode) {
        if (keyCode == -6) {
            if (sel == 3) {
                gameData.ownedSuppliers[selectedSupplier] = true;
                gameData.cash -= suppliers[selectedSupplier].value;
            } else if (sel == 7) {
                // New fruit stock enters batch 0, or batch 3 when item 1 is owned; advanceDay
                // expires batch 0 each day and shifts the rest down, so the batch number is the
                // days left before expiry.
                int fruitBatch = 0;
                if (gameData.ownedSuppliers[1]) {
                    fruitBatch = 3;
                }

                gameData.fruitBatches[fruitBatch] += bagCounts[0];
                gameData.fruitStock += bagCounts[0];

                int milkBatch = 2;
                if (gameData.ownedSuppliers[1]) {
                    milkBatch = 6;
                }

                // Milk stock likewise enters batch 2, or 6 with item 1; sugar and cones have no
                // batches and never expire.
                gameData.milkBatches[milkBatch] += bagCounts[1];
                gameData.milkStock += bagCounts[1];
                gameData.sugarStock += bagCounts[2];
                gameData.coneStock += bagCounts[3];
                // Costs are stored scaled by 10000, so a bagValues entry of 1350 adds 13500000;
                // updateAveragePrices then recomputes the average unit costs.
                gameData.fruitValue += bagValues[0] * 10000;
                gameData.milkValue += bagValues[1] * 10000;
                gameData.sugarValue += bagValues[2] * 10000;
                gameData.coneValue += bagValues[3] * 10000;
                updateAveragePrices();

                for (int i = 0; i < 4; i++) {
                    bagCounts[i] = bagValues[i] = 0;
                }

                gameData.cash -= bagTotal;
                bagTotal = 0;
                tabOne = null;
                tabTwo = null;
                tabThree = null;
                System.gc();

                if (tabOne != null) {
                    tabOne.release();
                }
                tabOne = null;

                if (tabTwo != null) {
                    tabTwo.release();
                }
                tabTwo = null;

                if (tabThree != null) {
                    tabThree.release();
                }
                tabThree = null;

                // The tables are rebuilt so page 1 shows the new stock value straight away.
                tabOne = new ScrollableTable(this, 2, 12, screenWidth - 14, screenHeight - 2 - 11);
                tabTwo = new ScrollableTable(this, 3, 14, screenWidth - 14, screenHeight - 2 - 11);
                tabThree = new ScrollableTable(this, 4, 14, screenWidth - 14, screenHeight - 2 - 11);
                fillPanel(tabTwo, 0);
                fillPanel(tabThree, 1);
                fillPanel(tabOne, 2);
            }

            SaveManager.saveGameState(gameData);
            screenState = 14;
        } else if (keyCode == -7) {
            screenState = 15;
        } else if (keyCode == Canvas.KEY_NUM0) {
            if (panelSlide <= 0 && panelOffset != 0) {
                panelSlide = 1;
            } else {
                panelSlide = -1;
            }
        }

        // Leaving or staying, the text block scroll is reset.
        lineOffset = 0;
    }

    /**
     * In the not-affordable popup back returns to the grid and '0' toggles the panel.
     */
    private void handleChoiceBack(int keyCode) {
        if (keyCode == -7) {
            screenState = 14;
            lineOffset = 0;
            return;
        }

        if (keyCode == Canvas.KEY_NUM0) {
            if (panelSlide > 0 || panelOffset == 0) {
                panelSlide = -1;
                return;
            }

            panelSlide = 1;
        }
    }

    /**
     * Opens the main menu, first loading the icon assets through state 2 if needed. Starts with
     * six rows, one fewer when pastFirstYear is set and two fewer without a save; with a save in
     * progress the second row is highlighted and the save is loaded once.
     */
    private void showMainMenu() {
        if (!assetsLoaded) {
            super.ready = false;
            screenState = 2;
            return;
        }

        menuCount = 6;
        menuIndex = 0;
        subTab = 0;
        rowIndex = 0;
        pressFeedback = 0;

        if (!hasSavedGame) {
            hasSavedGame = canvas.saveManager.reloadState();
        }

        if (hasSavedGame) {
            if (pastFirstYear) {
                menuCount--;
            } else {
                menuIndex = 1;

                if (!saveLoaded) {
                    saveLoaded = SaveManager.loadGameState(gameData);

                    // A loaded save past year 1 counts as finished play, so the continue row
                    // is hidden and the first row highlighted.
                    if (gameData.year > 1) {
                        pastFirstYear = true;
                        menuCount--;
                        menuIndex = 0;
                    }
                }
            }
        } else {
            menuCount -= 2;
        }

        screenState = 4;
        playMusic(0);
    }

    private void resetStats() {
        bagCounts = new int[4];
    }

    /**
     * Starts play from a new or loaded game: builds the locations, rolls the first event through
     * advanceDay(false), then state 26 builds the page 1 tables and shows the grid with the
     * ticker.
     */
    private void startDay() {
        playMusic(0);
        createLocations();
        advanceDay(false);
        super.ready = false;
        screenState = 26;
        scrollX = scrollStart;
    }

    /**
     * With nextDay true, moves the date and expires the oldest stock batches; in every case clears
     * the pending purchase, refreshes demand and rolls a new event.
     */
    private void advanceDay(boolean nextDay) {
        // day counts 1..30, then month 1..12 rolls, then year grows. Example: 30
        // and 12 become 1 and 1 and year increases.
        if (nextDay) {
            if (gameData.day < 30) {
                gameData.day++;
            } else {
                gameData.day = 1;

                if (gameData.month < 12) {
                    gameData.month++;
                } else {
                    gameData.month = 1;
                    gameData.year++;
                }
            }

            // Batch 0 of the milk stock expires: its units leave the stock and its cost leaves
            // the total at the current average, then the six later batches move down one place.
            int expiredMilk = gameData.milkBatches[0];
            lastExpiredMilk = expiredMilk;

            for (int i = 0; i < 6; i++) {
                gameData.milkBatches[i] = gameData.milkBatches[i + 1];
            }

            gameData.milkBatches[6] = 0;
            gameData.milkStock -= expiredMilk;
            gameData.milkValue -= expiredMilk * gameData.milkUnitCost;

            // The average is recomputed from what remains, and is 0 for an empty stock so nothing
            // divides by zero.
            if (gameData.milkStock != 0) {
                gameData.milkUnitCost = gameData.milkValue / gameData.milkStock;
            } else {
                gameData.milkUnitCost = 0L;
            }

            // The fruit stock has four batches and expires the same way.
            int expiredFruit = gameData.fruitBatches[0];
            lastExpiredFruit = expiredFruit;

            for (int i = 0; i < 3; i++) {
                gameData.fruitBatches[i] = gameData.fruitBatches[i + 1];
            }

            gameData.fruitBatches[3] = 0;
            gameData.fruitStock -= expiredFruit;
            gameData.fruitValue -= expiredFruit * gameData.fruitUnitCost;

            if (gameData.fruitStock != 0) {
                gameData.fruitUnitCost = gameData.fruitValue / gameData.fruitStock;
            } else {
                gameData.fruitUnitCost = 0L;
            }
        }

        resetDayItems();
        // Math.abs keeps the index in 0..14 for labels[62 + tickerIndex].
        tickerIndex = Math.abs(rng.nextInt()) % 15;
        scrollMin = -1 * (measureText(labels[62 + tickerIndex]) + 20);
        scrollStart = screenWidth;
        scrollX = scrollStart;
    }

    /**
     * Clears the pending purchase and copies each location's stored rating into its demandChance;
     * the extras are created on first use with price 1500 each.
     */
    private void resetDayItems() {
        for (int i = 0; i < 4; i++) {
            bagCounts[i] = 0;
        }

        for (int i = 0; i < 3; i++) {
            locations[i].demandChance = gameData.locationReputation[i];
        }

        if (extras == null) {
            extras = new Extra[extraCount];
            extras[0] = new Extra(this);
            extras[0].kind = 23;
            extras[0].text = labels[35];
            extras[1] = new Extra(this);
            extras[1].kind = 24;
            extras[1].text = labels[36];
            extras[0].count = 1500;
            extras[1].count = 1500;
        }
    }

    /**
     * Builds the three locations with prices 0, 500 and 1000 and visitor counts 25, 52 and 79;
     * their initial demand is replaced by the stored ratings when resetDayItems runs next in
     * startDay. Each queue starts at the first pair of its route table and steps (-4, +2) per
     * person.
     */
    private void createLocations() {
        String[] labels = this.labels;
        locations = new Location[3];
        locations[0] = new Location(this);
        locations[0].spriteId = 0;
        locations[0].name = labels[39];
        locations[0].price = 0;
        locations[0].queueSize = 6;
        locations[0].waitTime = 4000;
        locations[0].demandChance = 70;
        locations[0].queueX = routeNorth[0];
        locations[0].queueY = routeNorth[1];
        locations[0].queueStepX = -4;
        locations[0].queueStepY = 2;
        locations[1] = new Location(this);
        locations[1].spriteId = 1;
        locations[1].name = labels[40];
        locations[1].price = 500;
        locations[1].queueSize = 6;
        locations[1].waitTime = 4000;
        locations[1].demandChance = 50;
        locations[1].queueX = routeEast[0];
        locations[1].queueY = routeEast[1];
        locations[1].queueStepX = -4;
        locations[1].queueStepY = 2;
        locations[2] = new Location(this);
        locations[2].spriteId = 2;
        locations[2].name = labels[41];
        locations[2].price = 1000;
        locations[2].queueSize = 6;
        locations[2].waitTime = 4000;
        locations[2].demandChance = 30;
        locations[2].queueX = routeSouth[0];
        locations[2].queueY = routeSouth[1];
        locations[2].queueStepX = -4;
        locations[2].queueStepY = 2;

        for (int i = 0; i < 3; i++) {
            locations[i].visitors = 25 + 27 * i;
        }

        // Items without a page 3 row keep -1; the three created items take rows 0 to 2.
        supplierSlots = new int[9];
        for (int i = 0; i < 9; i++) {
            supplierSlots[i] = -1;
        }

        suppliers = new ShopItem[9];
        supplierSlots[0] = 0;
        supplierSlots[1] = 1;
        supplierSlots[2] = 2;
        suppliers[0] = new ShopItem(this);
        suppliers[0].kind = 0;
        suppliers[0].label = labels[17];
        suppliers[0].value = 20000;
        suppliers[1] = new ShopItem(this);
        suppliers[1].kind = 1;
        suppliers[1].label = labels[18];
        suppliers[1].value = 25000;
        suppliers[2] = new ShopItem(this);
        suppliers[2].kind = 10;
        suppliers[2].label = labels[19];
        suppliers[2].value = 30000;
        selectedSupplier = 0;
    }

    private void updateAveragePrices() {
        if (gameData.fruitStock != 0) {
            gameData.fruitUnitCost = gameData.fruitValue / gameData.fruitStock;
        } else {
            gameData.fruitUnitCost = 0L;
        }

        if (gameData.milkStock != 0) {
            gameData.milkUnitCost = gameData.milkValue / gameData.milkStock;
        } else {
            gameData.milkUnitCost = 0L;
        }

        if (gameData.sugarStock != 0) {
            gameData.sugarUnitCost = gameData.sugarValue / gameData.sugarStock;
        } else {
            gameData.sugarUnitCost = 0L;
        }

        if (gameData.coneStock != 0) {
            gameData.coneUnitCost = gameData.coneValue / gameData.coneStock;
            return;
        }

        gameData.coneUnitCost = 0L;
    }

    /**
     * Builds the day: loads the simulation graphics, derives patience, buying chance and customer
     * count from the settings, schedules every customer, and sets the fair price rule, the delays
     * and the opening serve state.
     */
    private void prepareDay() {
        loadGameSprites();
        backgroundImage = super.imageBank.loadImage((byte) (6 + selectedLocation));
        stopMusic();
        System.gc();

        if (customers == null) {
            customers = new Vector();
        }

        customers.removeAllElements();
        System.gc();
        // Example for patience: 4000 with extra 1 active gains 3 * 4000 / 20 = 600, then a rating
        // of 50 adds 5 percent, 230, giving 4830.
        queueLimit = locations[selectedLocation].queueSize;
        patience = locations[selectedLocation].waitTime;

        if (gameData.ownsSecondAddOn) {
            patience += 3 * patience / 20;
        }

        int popularity = locations[selectedLocation].demandChance / 10;
        patience += patience * popularity / 100;
        demandChance = locations[selectedLocation].demandChance;
        // The advertising 0..3000 maps to 0..25, then the weather adds or removes points;
        // temperature adds temperature / 3 - 6 and items 2, 4 and 6 add 17 each. Example: advertising 1500
        // gives 12, weather 2 makes 22, temperature 30 adds 4 for 26.
        int advertisingShare = 25 * gameData.advertising / 3000;

        switch (gameData.weather) {
            case 2:
                advertisingShare += 10;
                break;

            case 3:
                advertisingShare -= 5;
                break;

            case 4:
                advertisingShare -= 2;
                break;

            case 31:
                advertisingShare -= 10;
                break;

            default:
                break;
        }

        int appeal = advertisingShare + (gameData.temperature / 3 - 6);

        if (gameData.ownedSuppliers[2]) {
            appeal += 17;
        }

        if (gameData.ownedSuppliers[4]) {
            appeal += 17;
        }

        if (gameData.ownedSuppliers[6]) {
            appeal += 17;
        }

        // Higher ratings gain less from appeal. Example: rating 50 with appeal 26 gives 26 * 40 /
        // 110 = 9, and 50 * 80 / 100 + 9 = 49, capped at 110.
        int boost;
        if (demandChance > 92) {
            boost = appeal * 10 / 110;
        } else if (demandChance > 65) {
            boost = appeal * 25 / 110;
        } else if (demandChance > 32) {
            boost = appeal * 40 / 110;
        } else {
            boost = appeal * 50 / 110;
        }

        demandChance = Math.min(demandChance * 80 / 100 + boost, 110);
        // The visitor count moves with the weather and the day's event and is kept at least
        // 1 after each change.
        customerCount = locations[selectedLocation].visitors;

        switch (gameData.weather) {
            case 2:
                customerCount += customerCount / 20;
                break;

            case 3:
                customerCount -= customerCount / 10;
                break;

            case 4:
                customerCount -= customerCount / 20;
                break;

            case 31:
                customerCount -= customerCount / 5;
                break;

            default:
                break;
        }

        if (customerCount < 1) {
            customerCount = 1;
        }

        byte eventId = gameData.eventId;
        byte spriteId = locations[selectedLocation].spriteId;

        if (eventId == 4 && spriteId == 0 || eventId == 6 && spriteId == 1 || eventId == 8 && spriteId == 2 || eventId == 10 && spriteId == 3
                || eventId == 12 && spriteId == 4 || eventId == 14 && spriteId == 5 || eventId == 16 && spriteId == 6) {
            customerCount += customerCount / 5;
        }

        if (eventId == 3 && spriteId == 0 || eventId == 5 && spriteId == 1 || eventId == 7 && spriteId == 2 || eventId == 9 && spriteId == 3
                || eventId == 11 && spriteId == 4 || eventId == 13 && spriteId == 5 || eventId == 15 && spriteId == 6) {
            customerCount -= customerCount / 5;
        }

        if (customerCount < 1) {
            customerCount = 1;
        }

        // Example: 52 customers give a spawn interval of 60000 / 52 = 1153.
        dayLength = 60000;
        spawnInterval = dayLength / customerCount;
        System.gc();
        activeCustomers = new Walker[customerCount];
        activeCount = 0;
        System.gc();

        if (pathBuffer == null) {
            pathBuffer = new int[40];
        }

        switch (selectedLocation) {
            case 0:
                standX = 58;
                standY = 59;
                break;

            case 1:
                standX = 86;
                standY = 73;
                break;

            case 2:
                standX = 66;
                standY = 72;
                break;

            case 3:
                standX = 53;
                standY = 32;
                break;

            case 4:
                standX = 80;
                standY = 53;
                break;

            case 5:
                standX = 36;
                standY = 70;
                break;

            case 6:
                standX = 33;
                standY = 57;
                break;

            default:
                break;
        }

        lastY = standY;
        int spawnTime = 0;
        int overpriced = 0;
        int rating;
        int maxPrice;

        // A price above the location's limit, from 400 at the lowest ratings to 800 at 95 and up,
        // means no customer buys all day.
        if ((rating = locations[selectedLocation].demandChance) < 20) {
            maxPrice = 400;
        } else if (rating < 25) {
            maxPrice = 450;
        } else if (rating < 50) {
            maxPrice = 500;
        } else if (rating < 75) {
            maxPrice = 600;
        } else if (rating < 90) {
            maxPrice = 700;
        } else if (rating < 95) {
            maxPrice = 750;
        } else {
            maxPrice = 800;
        }

        if (gameData.price > maxPrice) {
            overpriced = 1;
        }

        System.gc();

        for (int index = 0; index < customerCount; index++) {
            // Each spawn time is the previous one plus the interval plus a jitter of -999..999,
            // since % keeps the sign of nextInt; the loop repeats until the time is positive.
            while ((spawnTime = spawnTime + spawnInterval + rng.nextInt() % 1000) <= 0) {}

            int path;
            boolean buyer;
            // A customer buys with chance demandChance out of 110 and gets a buyer path (kind 1);
            // the others get a passing path (kind 0).
            if (Math.abs(rng.nextInt()) % 110 < demandChance && overpriced == 0) {
                path = pickPath(selectedLocation, 1);
                buyer = true;
            } else {
                path = pickPath(selectedLocation, 0);
                buyer = false;
            }

            int look = Math.abs(rng.nextInt()) % 5;
            Walker walker = null;

            switch (selectedLocation) {
                case 0:
                    walker = new Walker(this, look, spawnTime, pathData, path, routeNorth, patience, buyer);
                    break;

                case 1:
                    walker = new Walker(this, look, spawnTime, pathData, path, routeEast, patience, buyer);
                    break;

                case 2:
                    walker = new Walker(this, look, spawnTime, pathData, path, routeSouth, patience, buyer);
                    break;

                case 3:
                    walker = new Walker(this, look, spawnTime, pathData, path, routeWest, patience, buyer);
                    break;

                case 4:
                    walker = new Walker(this, look, spawnTime, pathData, path, routeCenter, patience, buyer);
                    break;

                case 5:
                    walker = new Walker(this, look, spawnTime, pathData, path, routeEdge, patience, buyer);
                    break;

                case 6:
                    walker = new Walker(this, look, spawnTime, pathData, path, routeCorner, patience, buyer);
                    break;

                default:
                    break;
            }

            customers.addElement(walker);
        }

        // dayLength becomes one past the last spawn time, so stepDay runs until every scheduled
        // customer has had the chance to appear.
        dayLength = spawnTime + 1;
        remainingCustomers = customerCount;
        serveDeadline = -1;
        // Sale and pour take 500 and 800 and a restock 5000; extra 0 halves the first two, and
        // items 0, 3 and 7 halve the restock, sale and pour.
        serveDelay = 500;
        pourDelay = 800;
        restockDelay = 5000;

        if (gameData.ownsFirstAddOn) {
            serveDelay /= 2;
            pourDelay /= 2;
        }

        if (gameData.ownedSuppliers[0]) {
            restockDelay /= 2;
        }

        if (gameData.ownedSuppliers[3]) {
            serveDelay /= 2;
        }

        if (gameData.ownedSuppliers[7]) {
            pourDelay /= 2;
        }

        // quality weighs the average costs by mix share, favouring the third stock three times and
        // the second twice and subtracting the first.
        int quality = 3 * (gameData.sugarRatio * (int) (gameData.sugarUnitCost / 10000L)) + 2 * (gameData.milkRatio * (int) (gameData.milkUnitCost / 10000L))
                - 1 * (gameData.fruitRatio * (int) (gameData.fruitUnitCost / 10000L));
        int unitCost = (gameData.fruitRatio * (int) (gameData.fruitUnitCost / 10000L) + gameData.milkRatio * (int) (gameData.milkUnitCost / 10000L)
                + gameData.sugarRatio * (int) (gameData.sugarUnitCost / 10000L)) / gameData.portionsPerBatch + (int) (gameData.coneUnitCost / 10000L);
        int margin = gameData.price - unitCost;
        acceptablePrice = 0;

        // The two lines meet at quality 1058 with 120 and reach 200 at 2490; below 1058 the value
        // falls, to 20 at 109. Items 8 and 5 add 50 each, and a margin at or below the result is
        // fair.
        if (quality < 1058) {
            acceptablePrice = 120 - (1058 - quality) * 100 / 949;
        } else {
            acceptablePrice = 200 - (2490 - quality) * 80 / 1432;
        }

        if (gameData.ownedSuppliers[8]) {
            acceptablePrice += 50;
        }

        if (gameData.ownedSuppliers[5]) {
            acceptablePrice += 50;
        }

        if (margin > acceptablePrice) {
            fairPrice = false;
        } else {
            fairPrice = true;
        }

        // The day figure starts at minus the costs handleMenuKey just charged: location price,
        // active extras and advertising.
        dayProfit = 0;
        dayProfit -= locations[selectedLocation].price;

        if (gameData.ownsFirstAddOn) {
            dayProfit -= extras[0].count;
        }

        if (gameData.ownsSecondAddOn) {
            dayProfit -= extras[1].count;
        }

        dayProfit -= gameData.advertising;
        walkedAway = 0;
        enqueuedCount = 0;
        arrivedCount = 0;
        servedCount = 0;
        dayTakings = 0;
        dayIngredientCost = 0L;
        goodSales = 0;
        badSales = 0;
        viewMode = 0;
        gameTicks = 0;
        panelSlide = 0;
        panelOffset = 0;

        // Service opens only if one batch can be taken from stock and cone stock is above 0;
        // otherwise the stand stays closed and queued walkers are sent away.
        if (useStock() && gameData.coneStock > 0) {
            serveState = 0;
            return;
        }

        serveState = 4;
    }

    /**
     * Chooses a random path record for a location and kind: the group is 3 * location + kind (0
     * passing, 1 buying, 2 leaving), and the record is reached by hopping over a random number of
     * earlier records. Example: location 1 kind 1 uses group 4.
     */
    private int pickPath(int location, int kind) {
        int base;
        if (location == 5) {
            base = 15;
        } else if (location == 0) {
            base = 0;
        } else if (location == 4) {
            base = 12;
        } else if (location == 2) {
            base = 6;
        } else if (location == 6) {
            base = 18;
        } else if (location == 1) {
            base = 3;
        } else {
            base = 9;
        }

        if (kind == 2) {
            base += 2;
        } else if (kind == 0) {
            base += 0;
        } else {
            base++;
        }

        int count = pathCounts[base];
        int record = pathStarts[base];

        // pathCounts[base] must be above zero, or % throws ArithmeticException.
        for (int skip = Math.abs(rng.nextInt()) % count; skip > 0; skip--) {
            record += pathData[record] + 1;
        }

        return record;
    }

    private void fillPanel(ScrollableTable table, int page) {
        if (page == 0) {
            long gross = gameData.dayRevenue - gameData.dayIngredientCost - gameData.dayWasteCost;
            // Fixed costs are kept in hundredths and scaled by 10000 here to match the other money
            // fields.
            long fixed = (gameData.dayRent + gameData.dayExtras + gameData.dayAdvertising) * 10000;
            long net = gross - fixed;
            table.addRow(texts[30], true, true);
            table.addRow(" ", true, true);
            table.addRow(new StringBuffer().append(texts[41]).append(" ").append(gameData.year).append(" ").append(texts[42]).append(" ")
                    .append(gameData.month).append(" ").append(texts[43]).append(" ").append(gameData.day).toString(), true, true);

            if (gameData.daySold == 1) {
                table.addRow(new StringBuffer().append(texts[31]).append(":\u00a7").append(formatMoney(gameData.dayRevenue)).append("$\u00a7")
                        .append(gameData.daySold).append(" ").append(texts[29]).append("\u00a7").toString(), true, false);
            } else {
                table.addRow(new StringBuffer().append(texts[31]).append(":\u00a7").append(formatMoney(gameData.dayRevenue)).append("$\u00a7")
                        .append(gameData.daySold).append(" ").append(texts[28]).append("\u00a7").toString(), true, false);
            }

            table.addRow(new StringBuffer().append(texts[32]).append(":\u00a7").append(formatMoney(gameData.dayIngredientCost)).append("$\u00a7  \u00a7")
                    .toString(), false, false);
            table.addRow(new StringBuffer().append(texts[33]).append(":\u00a7").append(formatMoney(gameData.dayWasteCost)).append("$\u00a7  \u00a7")
                    .toString(), false, false);
            table.addRow(new StringBuffer().append(texts[76]).append(":\u00a7").append(formatMoney(gameData.dayIngredientCost + gameData.dayWasteCost))
                    .append("$\u00a7  \u00a7").toString(), true, false);
            table.addRow(new StringBuffer().append(texts[34]).append(":\u00a7").append(formatMoney(gross)).append("$\u00a7  \u00a7").toString(),
                    false, false);

            if (gameData.dayIngredientCost != 0L) {
                // The margin is gross over stock cost as a percentage with two decimals. Example:
                // gross 2000000 over cost 1000000 gives 20000 * 10000, which formatMoney and
                // formatCents print as 200.00.
                table.addRow(new StringBuffer().append(texts[35]).append(":\u00a7").append(formatMoney(gross * 10000L / gameData.dayIngredientCost * 10000L))
                        .append("%\u00a7  \u00a7").toString(), true, false);
            } else {
                table.addRow(new StringBuffer().append(texts[35]).append(":\u00a7-\u00a7  \u00a7").toString(), true, false);
            }

            table.addRow(new StringBuffer().append(texts[36]).append(":\u00a7").append(formatCents(gameData.dayRent)).append("$\u00a7  \u00a7")
                    .toString(), false, false);
            table.addRow(new StringBuffer().append(texts[37]).append(":\u00a7").append(formatCents(gameData.dayAdvertising)).append("$\u00a7  \u00a7")
                    .toString(), false, false);
            table.addRow(new StringBuffer().append(texts[38]).append(":\u00a7").append(formatCents(gameData.dayExtras)).append("$\u00a7  \u00a7")
                    .toString(), false, false);
            table.addRow(new StringBuffer().append(texts[39]).append(":\u00a7").append(formatMoney(fixed)).append("$\u00a7  \u00a7").toString(),
                    true, false);
            table.addRow(new StringBuffer().append(texts[40]).append(":\u00a7").append(formatMoney(net)).append("$\u00a7  \u00a7").toString(),
                    true, false);
            return;
        }

        if (page == 1) {
            long gross = gameData.monthRevenue - gameData.monthIngredientCost - gameData.monthWasteCost;
            long fixed = (gameData.monthRent + gameData.monthExtras + gameData.monthAdvertising) * 10000;
            long net = gross - fixed;
            table.addRow(texts[54], true, true);
            table.addRow(" ", true, true);

            // In the first month of the first year there is no earlier month, so both compare
            // columns repeat the current values.
            if (gameData.month == 1 && gameData.year == 1) {
                table.addRow(new StringBuffer().append(texts[42]).append("\u00a7").append(texts[44]).append("\u00a7")
                        .append(texts[45]).append("-/M-)\u00a7").append(texts[46]).append(gameData.year).append("/M")
                        .append(gameData.month).append(")\u00a7").toString(), true, false);
                table.addRow(new StringBuffer().append(texts[31]).append(":\u00a7").append(formatMoney(gameData.monthRevenue)).append("$\u00a7 \u00a7")
                        .append(formatMoney(gameData.monthRevenue)).append("$\u00a7").toString(), true, false);
                table.addRow(new StringBuffer().append(texts[32]).append(":\u00a7").append(formatMoney(gameData.monthIngredientCost)).append("$\u00a7 \u00a7")
                        .append(formatMoney(gameData.monthIngredientCost)).append("$\u00a7").toString(), false, false);
                table.addRow(new StringBuffer().append(texts[33]).append(":\u00a7").append(formatMoney(gameData.monthWasteCost)).append("$\u00a7 \u00a7")
                        .append(formatMoney(gameData.monthWasteCost)).append("$\u00a7").toString(), false, false);
                table.addRow(new StringBuffer().append(texts[76]).append(":\u00a7").append(formatMoney(gameData.monthWasteCost + gameData.monthIngredientCost))
                        .append("$\u00a7 \u00a7").append(formatMoney(gameData.monthWasteCost + gameData.monthIngredientCost)).append("$\u00a7").toString(), true, false);
                table.addRow(new StringBuffer().append(texts[34]).append(":\u00a7").append(formatMoney(gross)).append("$\u00a7 \u00a7")
                        .append(formatMoney(gross)).append("$\u00a7").toString(), false, false);

                if (gameData.monthIngredientCost != 0L) {
                    table.addRow(new StringBuffer().append(texts[35]).append(":\u00a7").append(formatMoney(gross * 10000L / gameData.monthIngredientCost * 10000L))
                            .append("%\u00a7 \u00a7").append(formatMoney(gross * 10000L / gameData.monthIngredientCost * 10000L)).append("%\u00a7")
                            .toString(), true, false);
                } else {
                    table.addRow(new StringBuffer().append(texts[35]).append(":\u00a7-\u00a7 \u00a7-\u00a7").toString(), true,
                            false);
                }

                table.addRow(new StringBuffer().append(texts[36]).append(":\u00a7").append(formatCents(gameData.monthRent)).append("$\u00a7 \u00a7")
                        .append(formatCents(gameData.monthRent)).append("$\u00a7").toString(), false, false);
                table.addRow(new StringBuffer().append(texts[37]).append(":\u00a7").append(formatCents(gameData.monthAdvertising)).append("$\u00a7 \u00a7")
                        .append(formatCents(gameData.monthAdvertising)).append("$\u00a7").toString(), false, false);
                table.addRow(new StringBuffer().append(texts[38]).append(":\u00a7").append(formatCents(gameData.monthExtras)).append("$\u00a7 \u00a7")
                        .append(formatCents(gameData.monthExtras)).append("$\u00a7").toString(), false, false);
                table.addRow(new StringBuffer().append(texts[39]).append(":\u00a7").append(formatMoney(fixed)).append("$\u00a7 \u00a7")
                        .append(formatMoney(fixed)).append("$\u00a7").toString(), true, false);
                table.addRow(new StringBuffer().append(texts[40]).append(":\u00a7").append(formatMoney(net)).append("$\u00a7 \u00a7")
                        .append(formatMoney(net)).append("$\u00a7").toString(), true, false);
                return;
            }

            long lastGross = gameData.lastMonthRevenue - gameData.lastMonthIngredientCost - gameData.lastMonthWasteCost;
            long lastFixed = (gameData.lastMonthRent + gameData.lastMonthExtras + gameData.lastMonthAdvertising) * 10000;
            long lastNet = lastGross - lastFixed;
            long bestGross = gameData.bestMonthRevenue - gameData.bestMonthIngredientCost - gameData.bestMonthWasteCost;
            long bestFixed = (gameData.bestMonthRent + gameData.bestMonthExtras + gameData.bestMonthAdvertising) * 10000;
            long bestNet = bestGross - bestFixed;
            int previousMonth;
            int previousYear;

            // The previous month's year drops by one when this is month 1.
            if ((previousMonth = gameData.month - 1) < 1) {
                previousYear = gameData.year - 1;
            } else {
                previousYear = gameData.year;
            }

            table.addRow(new StringBuffer().append(texts[42]).append("\u00a7").append(texts[44]).append("\u00a7").append(texts[45])
                    .append(previousYear).append("/M").append(previousMonth).append(")\u00a7").append(texts[46]).append(gameData.bestYear).append("/M")
                    .append(gameData.bestMonth).append(")\u00a7").toString(), true, false);
            table.addRow(new StringBuffer().append(texts[31]).append(":\u00a7").append(formatMoney(gameData.monthRevenue)).append("$\u00a7")
                    .append(formatMoney(gameData.lastMonthRevenue)).append("$\u00a7").append(formatMoney(gameData.bestMonthRevenue)).append("$\u00a7").toString(), true, false);
            table.addRow(new StringBuffer().append(texts[32]).append(":\u00a7").append(formatMoney(gameData.monthIngredientCost)).append("$\u00a7")
                    .append(formatMoney(gameData.lastMonthIngredientCost)).append("$\u00a7").append(formatMoney(gameData.bestMonthIngredientCost)).append("$\u00a7").toString(), false, false);
            table.addRow(new StringBuffer().append(texts[33]).append(":\u00a7").append(formatMoney(gameData.monthWasteCost)).append("$\u00a7")
                    .append(formatMoney(gameData.lastMonthWasteCost)).append("$\u00a7").append(formatMoney(gameData.bestMonthWasteCost)).append("$\u00a7").toString(), false, false);
            table.addRow(new StringBuffer().append(texts[76]).append(":\u00a7").append(formatMoney(gameData.monthWasteCost + gameData.monthIngredientCost)).append("$\u00a7")
                    .append(formatMoney(gameData.lastMonthWasteCost + gameData.lastMonthIngredientCost)).append("$\u00a7")
                    .append(formatMoney(gameData.bestMonthWasteCost + gameData.bestMonthIngredientCost)).append("$\u00a7")
                    .toString(), true, false);
            table.addRow(new StringBuffer().append(texts[34]).append(":\u00a7").append(formatMoney(gross)).append("$\u00a7").append(formatMoney(lastGross))
                    .append("$\u00a7").append(formatMoney(bestGross)).append("$\u00a7").toString(), false, false);

            String monthMargin;
            if (gameData.monthIngredientCost != 0L) {
                monthMargin = new StringBuffer().append("").append(formatMoney(gross * 10000L / gameData.monthIngredientCost * 10000L)).append("%\u00a7").toString();
            } else {
                monthMargin = "-";
            }

            String lastMargin;
            if (gameData.lastMonthIngredientCost != 0L) {
                lastMargin = new StringBuffer().append("").append(formatMoney(lastGross * 10000L / gameData.lastMonthIngredientCost * 10000L)).append("%\u00a7").toString();
            } else {
                lastMargin = "-";
            }

            String bestMargin;
            if (gameData.bestMonthIngredientCost != 0L) {
                bestMargin = new StringBuffer().append("").append(formatMoney(bestGross * 10000L / gameData.bestMonthIngredientCost * 10000L)).append("%\u00a7").toString();
            } else {
                bestMargin = "-";
            }

            table.addRow(new StringBuffer().append(texts[35]).append(":\u00a7").append(monthMargin).append("\u00a7").append(lastMargin)
                    .append("\u00a7").append(bestMargin).append("\u00a7").toString(), true, false);
            table.addRow(new StringBuffer().append(texts[36]).append(":\u00a7").append(formatCents(gameData.monthRent)).append("$\u00a7")
                    .append(formatCents(gameData.lastMonthRent)).append("$\u00a7").append(formatCents(gameData.bestMonthRent)).append("$\u00a7").toString(), false,
                    false);
            table.addRow(new StringBuffer().append(texts[37]).append(":\u00a7").append(formatCents(gameData.monthAdvertising)).append("$\u00a7")
                    .append(formatCents(gameData.lastMonthAdvertising)).append("$\u00a7").append(formatCents(gameData.bestMonthAdvertising)).append("$\u00a7").toString(), false,
                    false);
            table.addRow(new StringBuffer().append(texts[38]).append(":\u00a7").append(formatCents(gameData.monthExtras)).append("$\u00a7")
                    .append(formatCents(gameData.lastMonthExtras)).append("$\u00a7").append(formatCents(gameData.bestMonthExtras)).append("$\u00a7").toString(), false,
                    false);
            table.addRow(new StringBuffer().append(texts[39]).append(":\u00a7").append(formatMoney(fixed)).append("$\u00a7").append(formatMoney(lastFixed))
                    .append("$\u00a7").append(formatMoney(bestFixed)).append("$\u00a7").toString(), true, false);
            table.addRow(new StringBuffer().append(texts[40]).append(":\u00a7").append(formatMoney(net)).append("$\u00a7").append(formatMoney(lastNet))
                    .append("$\u00a7").append(formatMoney(bestNet)).append("$\u00a7").toString(), true, false);
            return;
        }

        if (page == 2) {
            table.addRow(texts[55], true, true);
            table.addRow(" ", true, true);
            table.addRow(new StringBuffer().append(texts[47]).append("\u00a7 \u00a7").toString(), true, false);
            table.addRow(new StringBuffer().append(texts[48]).append("\u00a7").append(formatCents(gameData.cash)).append("$\u00a7").toString(),
                    false, false);
            // Stock value is the stored cost of all four stocks, scaled back to hundredths.
            int stockValue = (int) ((gameData.coneValue + gameData.milkValue + gameData.sugarValue + gameData.fruitValue) / 10000L);
            table.addRow(new StringBuffer().append(texts[49]).append("\u00a7").append(formatCents(stockValue)).append("$\u00a7").toString(),
                    false, false);
            int itemsValue = 0;

            for (int i = 0; i < 9; i++) {
                if (gameData.ownedSuppliers[i]) {
                    itemsValue += suppliers[i].value;
                }
            }

            table.addRow(new StringBuffer().append(texts[50]).append("\u00a7").append(formatCents(itemsValue)).append("$\u00a7").toString(), true,
                    false);
            table.addRow(new StringBuffer().append(texts[51]).append("\u00a7").append(formatCents(gameData.cash + stockValue + itemsValue)).append("$\u00a7")
                    .toString(), true, false);
            table.addRow(" \u00a7 \u00a7", false, false);
            table.addRow(new StringBuffer().append(texts[52]).append("\u00a7 \u00a7").toString(), true, false);
            table.addRow(new StringBuffer().append(texts[53]).append("\u00a7").append(formatCents(5000)).append("$\u00a7").toString(),
                    false, false);
            table.addRow(new StringBuffer().append(texts[54]).append("\u00a7").append(formatMoney(gameData.totalProfit)).append("$\u00a7").toString(),
                    true, false);
            // 50000000 is formatCents(5000) in scaled units, so this row adds the opening amount
            // to the running total profit.
            long total = 50000000L + gameData.totalProfit;
            table.addRow(new StringBuffer().append(texts[51]).append("\u00a7").append(formatMoney(total)).append("$\u00a7").toString(), true,
                    false);
        }
    }

    /**
     * Books the finished day into gameData: revenue, stock and waste costs, fixed costs, month
     * totals, the total profit, cash, history rows and the location rating; then rolls the next
     * day's conditions, advances the date, saves and frees the day's objects.
     */
    private void settleDay() {
        // Sales takings are in hundredths and are scaled by 10000 like the other money fields.
        gameData.dayRevenue = dayTakings * 10000;
        gameData.monthRevenue += gameData.dayRevenue;
        // Waste is the value of the batches that advanceDay(true) expires at the end of this
        // method, priced at the current averages.
        long wasteCost = gameData.milkBatches[0] * gameData.milkUnitCost + gameData.fruitBatches[0] * gameData.fruitUnitCost;
        gameData.dayIngredientCost = dayIngredientCost;
        gameData.monthIngredientCost += gameData.dayIngredientCost;
        gameData.dayWasteCost = wasteCost;
        gameData.monthWasteCost += gameData.dayWasteCost;
        gameData.dayRent = locations[selectedLocation].price;
        gameData.monthRent += gameData.dayRent;
        gameData.dayAdvertising = gameData.advertising;
        gameData.monthAdvertising += gameData.dayAdvertising;
        gameData.dayExtras = 0;

        if (gameData.ownsFirstAddOn) {
            gameData.dayExtras += extras[0].count;
        }

        if (gameData.ownsSecondAddOn) {
            gameData.dayExtras += extras[1].count;
        }

        gameData.monthExtras += gameData.dayExtras;
        gameData.daySold = servedCount;
        int monthNet = (int) ((gameData.monthRevenue - gameData.monthIngredientCost - gameData.monthWasteCost
                - (gameData.monthRent + gameData.monthExtras + gameData.monthAdvertising) * 10000) / 10000L);

        // On day 30 the month closes: it becomes the best month if its net is at least the best so
        // far, becomes the last month, and the month totals restart.
        if (gameData.day == 30) {
            if ((int) ((gameData.bestMonthRevenue - gameData.bestMonthIngredientCost - gameData.bestMonthWasteCost
                    - (gameData.bestMonthRent + gameData.bestMonthExtras + gameData.bestMonthAdvertising) * 10000) / 10000L) <= monthNet) {
                gameData.bestMonth = gameData.month;
                gameData.bestYear = gameData.year;
                gameData.bestMonthRevenue = gameData.monthRevenue;
                gameData.bestMonthIngredientCost = gameData.monthIngredientCost;
                gameData.bestMonthWasteCost = gameData.monthWasteCost;
                gameData.bestMonthRent = gameData.monthRent;
                gameData.bestMonthAdvertising = gameData.monthAdvertising;
                gameData.bestMonthExtras = gameData.monthExtras;
            }

            gameData.lastMonthRevenue = gameData.monthRevenue;
            gameData.lastMonthIngredientCost = gameData.monthIngredientCost;
            gameData.lastMonthWasteCost = gameData.monthWasteCost;
            gameData.lastMonthRent = gameData.monthRent;
            gameData.lastMonthAdvertising = gameData.monthAdvertising;
            gameData.lastMonthExtras = gameData.monthExtras;
            gameData.monthRevenue = 0L;
            gameData.monthIngredientCost = 0L;
            gameData.monthWasteCost = 0L;
            gameData.monthRent = 0;
            gameData.monthAdvertising = 0;
            gameData.monthExtras = 0;
        }

        long dayGross = gameData.dayRevenue - gameData.dayIngredientCost - gameData.dayWasteCost;
        long dayFixed = (gameData.dayRent + gameData.dayExtras + gameData.dayAdvertising) * 10000;
        // The total profit grows by the day's net in scaled units; cash grows by the takings in
        // hundredths.
        gameData.totalProfit += dayGross - dayFixed;
        gameData.cash += dayTakings;
        System.gc();
        // The day report is built now because state 20 shows it after the stock report.
        dayEndPanel = new ScrollableTable(this, 3, 14, screenWidth - 14, screenHeight - 2 - 11);
        fillPanel(dayEndPanel, 0);

        // history rows keep the last 28 days; older rows shift out
        byte salesRow;
        if (gameData.salesHistoryCount == 28) {
            for (int i = 0; i < 27; i++) {
                gameData.salesHistory[4 * i] = gameData.salesHistory[4 * (i + 1)];
                gameData.salesHistory[4 * i + 1] = gameData.salesHistory[4 * (i + 1) + 1];
                gameData.salesHistory[4 * i + 2] = gameData.salesHistory[4 * (i + 1) + 2];
                gameData.salesHistory[4 * i + 3] = gameData.salesHistory[4 * (i + 1) + 3];
            }
            salesRow = 27;
        } else {
            salesRow = gameData.salesHistoryCount;
            gameData.salesHistoryCount++;
        }

        // Day row: takings, customer count, temperature and number served.
        gameData.salesHistory[4 * salesRow] = dayTakings;
        gameData.salesHistory[4 * salesRow + 1] = customerCount;
        gameData.salesHistory[4 * salesRow + 2] = gameData.temperature;
        gameData.salesHistory[4 * salesRow + 3] = servedCount;

        byte priceRow;
        if (gameData.recipeHistoryCount == 28) {
            for (int i = 0; i < 27; i++) {
                gameData.recipeHistory[4 * i] = gameData.recipeHistory[4 * (i + 1)];
                gameData.recipeHistory[4 * i + 1] = gameData.recipeHistory[4 * (i + 1) + 1];
                gameData.recipeHistory[4 * i + 2] = gameData.recipeHistory[4 * (i + 1) + 2];
                gameData.recipeHistory[4 * i + 3] = gameData.recipeHistory[4 * (i + 1) + 3];
            }
            priceRow = 27;
        } else {
            priceRow = gameData.recipeHistoryCount;
            gameData.recipeHistoryCount++;
        }

        // Price row: the day's mix quality, price, waste and gross, the last two scaled back to
        // hundredths.
        int quality = 3 * (gameData.sugarRatio * (int) (gameData.sugarUnitCost / 10000L)) + 2 * (gameData.milkRatio * (int) (gameData.milkUnitCost / 10000L))
                - 1 * (gameData.fruitRatio * (int) (gameData.fruitUnitCost / 10000L));
        gameData.recipeHistory[4 * priceRow] = quality;
        gameData.recipeHistory[4 * priceRow + 1] = gameData.price;
        long waste = gameData.dayWasteCost / 10000L;
        gameData.recipeHistory[4 * priceRow + 2] = (int) waste;
        long gross = (gameData.dayRevenue - gameData.dayIngredientCost - gameData.dayWasteCost) / 10000L;
        gameData.recipeHistory[4 * priceRow + 3] = (int) gross;

        byte costRow;
        if (gameData.costHistoryCount == 28) {
            for (int i = 0; i < 27; i++) {
                gameData.costHistory[4 * i] = gameData.costHistory[4 * (i + 1)];
                gameData.costHistory[4 * i + 1] = gameData.costHistory[4 * (i + 1) + 1];
                gameData.costHistory[4 * i + 2] = gameData.costHistory[4 * (i + 1) + 2];
                gameData.costHistory[4 * i + 3] = gameData.costHistory[4 * (i + 1) + 3];
            }
            costRow = 27;
        } else {
            costRow = gameData.costHistoryCount;
            gameData.costHistoryCount++;
        }

        // Cost row: advertising, extras, rent and the day's net in hundredths.
        long net = (gameData.dayRevenue - gameData.dayIngredientCost - gameData.dayWasteCost
                - (gameData.dayRent + gameData.dayExtras + gameData.dayAdvertising) * 10000) / 10000L;
        gameData.costHistory[4 * costRow] = gameData.dayAdvertising;
        gameData.costHistory[4 * costRow + 1] = gameData.dayExtras;
        gameData.costHistory[4 * costRow + 2] = gameData.dayRent;
        gameData.costHistory[4 * costRow + 3] = (int) net;

        // The rating moves by good minus bad sales, with steps that shrink as the rating rises and
        // caps per band. Example: rating 50 with 9 good and 3 bad sales gains 9 / 3 = 3 (cap 4) to
        // 53; rating 30 with 20 bad and fewer good sales loses 15.
        int trend = goodSales - badSales;
        int rating = gameData.locationReputation[selectedLocation];

        if (trend < 0) {
            int cap;
            int change;
            if (rating < 16) {
                cap = 0;
                change = 0;
            } else if (rating < 21) {
                cap = 1;
                change = badSales;
            } else if (rating < 42) {
                cap = 15;
                change = badSales;
            } else if (rating < 74) {
                cap = 30;
                change = badSales;
            } else {
                cap = 50;
                change = badSales;
            }

            if (change > cap) {
                change = cap;
            }

            rating -= change;
        } else if (trend > 0) {
            int cap;
            int change;
            if (rating < 16) {
                cap = 10;
                change = goodSales;
            } else if (rating < 21) {
                cap = 8;
                change = goodSales;
            } else if (rating < 42) {
                cap = 6;
                change = goodSales / 2;
            } else if (rating < 74) {
                cap = 4;
                change = goodSales / 3;
            } else if (rating < 95) {
                cap = 2;
                change = goodSales / 4;
            } else if (rating < 100) {
                cap = 1;
                change = goodSales / 10;
            } else {
                cap = 0;
                change = 0;
            }

            if (change > cap) {
                change = cap;
            }

            rating += change;
        }

        // The new rating is stored and becomes the location's demand for the next day.
        gameData.locationReputation[selectedLocation] = rating;
        locations[selectedLocation].demandChance = gameData.locationReputation[selectedLocation];
        // Next day's event 0..8, weather and temperature; the weather depends on the month.
        gameData.eventId = (byte) (Math.abs(rng.nextInt()) % 9);
        gameData.weather = (byte) pickWeather(gameData);
        gameData.temperature = (byte) pickTemperature(gameData, gameData.weather);

        // Keeps the highest total profit in saveManager and stores the options when it rises.
        if (gameData.totalProfit > canvas.saveManager.highScore) {
            canvas.saveManager.highScore = gameData.totalProfit;
            canvas.saveManager.saveOptions();
        }

        // Date and batch expiry run after booking, so the waste booked above is the stock removed
        // here.
        advanceDay(true);
        SaveManager.saveGameState(gameData);
        activeCustomers = null;
        customers.removeAllElements();
        servedCustomer = null;
        pathBuffer = null;
        customers = null;
        System.gc();
    }

    /**
     * Rolls 0..99 and picks a weather code by month band (month below 4, 7, 10, else). Example:
     * month 5 with roll 70 gives 4.
     */
    private int pickWeather(GameState state) {
        int roll = Math.abs(rng.nextInt() % 100);
        int weather;

        if (state.month < 4) {
            if (roll > 94) {
                weather = 3;
            } else if (roll > 84) {
                weather = 4;
            } else if (roll > 59) {
                weather = 14;
            } else {
                weather = 2;
            }
        } else if (state.month < 7) {
            if (roll > 95) {
                weather = 31;
            } else if (roll > 85) {
                weather = 3;
            } else if (roll > 65) {
                weather = 4;
            } else if (roll > 39) {
                weather = 14;
            } else {
                weather = 2;
            }
        } else if (state.month < 10) {
            if (roll > 89) {
                weather = 31;
            } else if (roll > 74) {
                weather = 3;
            } else if (roll > 54) {
                weather = 4;
            } else if (roll > 29) {
                weather = 14;
            } else {
                weather = 2;
            }
        } else if (roll > 89) {
            weather = 3;
        } else if (roll > 79) {
            weather = 4;
        } else if (roll > 39) {
            weather = 14;
        } else {
            weather = 2;
        }

        return weather;
    }

    /**
     * Picks a temperature from the month band and weather plus a spread of -3..3, as % keeps the
     * sign of nextInt, never below 0. Example: month 2, weather 14, spread -2 gives 28.
     */
    private int pickTemperature(GameState state, int weather) {
        int spread = rng.nextInt() % 4;
        int temperature;

        if (state.month < 4) {
            if (weather == 2) {
                temperature = 35 + spread;
            } else if (weather == 14) {
                temperature = 30 + spread;
            } else if (weather == 4) {
                temperature = 25 + spread;
            } else {
                temperature = 20 + spread;
            }
        } else if (state.month < 7) {
            if (weather == 2) {
                temperature = 25 + spread;
            } else if (weather == 14) {
                temperature = 22 + spread;
            } else if (weather == 4) {
                temperature = 18 + spread;
            } else if (weather == 3) {
                temperature = 12 + spread;
            } else {
                temperature = 0 + spread;
            }
        } else if (state.month < 10) {
            if (weather == 2) {
                temperature = 15 + spread;
            } else if (weather == 14) {
                temperature = 12 + spread;
            } else if (weather == 4) {
                temperature = 10 + spread;
            } else if (weather == 3) {
                temperature = 7 + spread;
            } else {
                temperature = 0 + spread;
            }
        } else if (weather == 2) {
            temperature = 28 + spread;
        } else if (weather == 14) {
            temperature = 25 + spread;
        } else if (weather == 4) {
            temperature = 21 + spread;
        } else {
            temperature = 15 + spread;
        }

        if (temperature < 0) {
            temperature = 0;
        }

        return temperature;
    }

    /**
     * Takes one batch of the mix from stock if all three stocks hold their share; otherwise
     * changes nothing and returns false. A taken batch yields portionsPerBatch portions and its cost is
     * charged to the day.
     */
    private boolean useStock() {
        int[] needed = new int[3];
        needed[0] = gameData.fruitRatio;
        needed[1] = gameData.milkRatio;
        needed[2] = gameData.sugarRatio;

        if (needed[0] <= gameData.fruitStock && needed[1] <= gameData.milkStock && needed[2] <= gameData.sugarStock) {
            // Priced at the current averages, which stay the same apart from rounding since units
            // and cost are removed at that average.
            long cost = gameData.fruitRatio * gameData.fruitUnitCost + gameData.milkRatio * gameData.milkUnitCost + gameData.sugarRatio * gameData.sugarUnitCost;
            dayIngredientCost += cost;
            int fruitBatch = 0;
            gameData.fruitValue -= needed[0] * gameData.fruitUnitCost;
            gameData.fruitStock -= needed[0];

            // take from the oldest batches first
            while (needed[0] > 0) {
                gameData.fruitBatches[fruitBatch] -= needed[0];

                if (gameData.fruitBatches[fruitBatch] < 0) {
                    needed[0] = -gameData.fruitBatches[fruitBatch];
                    gameData.fruitBatches[fruitBatch] = 0;
                } else {
                    needed[0] = 0;
                }
                fruitBatch++;
            }

            // Example for the batch walk: needing 3 with batches 2, 0, 5 empties batch 0, finds
            // batch 1 empty and leaves 4 in batch 2.
            int milkBatch = 0;
            gameData.milkValue -= needed[1] * gameData.milkUnitCost;
            gameData.milkStock -= needed[1];

            while (needed[1] > 0) {
                gameData.milkBatches[milkBatch] -= needed[1];

                if (gameData.milkBatches[milkBatch] < 0) {
                    needed[1] = -gameData.milkBatches[milkBatch];
                    gameData.milkBatches[milkBatch] = 0;
                } else {
                    needed[1] = 0;
                }
                milkBatch++;
            }

            // Lives stock has no batches, so only its total and cost change.
            gameData.sugarValue -= needed[2] * gameData.sugarUnitCost;
            gameData.sugarStock -= needed[2];
            portionsLeft = gameData.portionsPerBatch;
            updateAveragePrices();
            // The cost is charged to the day figure in hundredths.
            dayProfit = (int) (dayProfit - cost / 10000L);
            return true;
        }

        return false;
    }

    /**
     * One 100-unit step: resolves the serve machine when its deadline passes, sends everyone away
     * while closed, updates every walker from a random start so none is always first, then
     * rebuilds the y-sorted draw list.
     */
    private void stepCustomer() {
        isUpdating = true;
        gameTicks += 100;

        if (serveDeadline <= gameTicks) {
            // With no cone stock left the stand closes for the rest of the day.
            if (gameData.coneStock < 1) {
                serveState = 4;
                serveDeadline = dayLength;
            } else if (serveState == 1) {
                servedCustomer.state = 4;
                portionsLeft--;
                gameData.coneStock--;
                gameData.coneValue -= gameData.coneUnitCost;

                if (gameData.coneStock != 0) {
                    gameData.coneUnitCost = gameData.coneValue / gameData.coneStock;
                } else {
                    gameData.coneUnitCost = 0L;
                }

                serveState = 0;
            } else if (serveState == 2) {
                int path = pickPath(selectedLocation, 2);
                servedCustomer.setDestination(path);

                if (fairPrice) {
                    servedCustomer.showThought(0, 4000);
                    goodSales++;
                } else {
                    servedCustomer.showThought(1, 4000);
                    badSales++;
                }

                dayIngredientCost += gameData.coneUnitCost;
                dayProfit = (int) (dayProfit - gameData.coneUnitCost / 10000L);
                dayProfit += gameData.price;
                servedCount++;
                dayTakings += gameData.price;
                waitingLine.removeElementAt(0);
                arrangeQueue(waitingLine);

                if (!waitingLine.isEmpty()) {
                    ((Walker) waitingLine.firstElement()).state = 2;
                }

                // After the last portion a restock is due after restockDelay; if no batch can be
                // taken the stand closes for the rest of the day.
                if (portionsLeft == 0) {
                    serveDeadline = gameTicks + restockDelay;

                    if (!useStock()) {
                        serveState = 4;
                        serveDeadline = dayLength;
                    } else {
                        serveState = 3;
                    }
                } else {
                    serveState = 0;
                }
            } else if (serveState == 3) {
                serveState = 0;
            }
        }

        // While closed, every waiting walker leaves through leaveQueue, which removes it from
        // waitingLine, so the loop ends.
        if (serveState == 4) {
            while (!waitingLine.isEmpty()) {
                leaveQueue((Walker) waitingLine.firstElement());
            }

            arrangeQueue(waitingLine);
        }

        int start = Math.abs(rng.nextInt()) % customerCount;

        for (int i = 0; i < customerCount; i++) {
            int index = (i + start) % customerCount;
            Walker walker;

            if ((walker = (Walker) customers.elementAt(index)).state == 0) {
                if (walker.trySpawn(gameTicks)) {
                    arrivedCount++;
                }
            } else if (walker.state == 3) {
                int position;

                // A waiting walker further back than queueLimit leaves; indexOf gives -1 for
                // walkers not in the queue, which are updated normally.
                if ((position = waitingLine.indexOf(walker)) > queueLimit) {
                    leaveQueue((Walker) waitingLine.elementAt(position));
                } else {
                    walker.update(gameTicks, 100);
                }
            } else {
                walker.update(gameTicks, 100);
            }
        }

        // activeCount is reset and refilled because walkers move every step and their drawing
        // order changes.
        activeCount = 0;

        for (int i = 0; i < customerCount; i++) {
            Walker walker;

            if ((walker = (Walker) customers.elementAt(i)).state != 0) {
                insertSorted(walker);
            }
        }

        isUpdating = false;
    }

    // keeps the visible customers ordered by y so nearer ones are drawn last
    private void insertSorted(Walker walker) {
        // Inserts after every walker with the same or a smaller y, shifting the rest right;
        // activeCustomers has customerCount slots, enough for every walker.
        Walker[] sorted = this.activeCustomers;
        int found = 0;
        int position = 0;

        while (position < this.activeCount && found == 0) {
            if (sorted[position].y > walker.y) {
                found = 1;
                continue;
            }
            position++;
        }

        for (int i = this.activeCount; i > position; i--) {
            sorted[i] = sorted[i - 1];
        }

        this.activeCount++;
        sorted[position] = walker;
    }

    /**
     * Called from Walker when it reaches the queue; enterQueue is told whether the queue was
     * empty, then every queued walker is repositioned.
     */
    public final void joinQueue(Walker walker) {
        walker.enterQueue(waitingLine.isEmpty());
        waitingLine.addElement(walker);
        enqueuedCount++;
        arrangeQueue(waitingLine);
    }

    /**
     * Sends the walker away on a leaving path with an unhappy thought, counts it in walkedAway
     * and closes the gap in the queue.
     */
    public final void leaveQueue(Walker walker) {
        walker.setDestination(pickPath(selectedLocation, 2));
        walker.showThought(2, 4000);
        waitingLine.removeElement(walker);
        walkedAway++;
        arrangeQueue(waitingLine);
    }

    /**
     * Places the queue from the location's head position, each walker one queueStep further back,
     * and sets each to state 1.
     */
    private void arrangeQueue(Vector vector) {
        int x = locations[selectedLocation].queueX;
        int y = locations[selectedLocation].queueY;
        int stepX = locations[selectedLocation].queueStepX;
        int stepY = locations[selectedLocation].queueStepY;

        for (int i = 0; i < vector.size(); i++) {
            Walker walker;
            (walker = (Walker) vector.elementAt(i)).x = x;
            walker.y = y;
            x += stepX;
            y += stepY;
            walker.setAnimation(1, true);
        }
    }

    /**
     * Accepted only while the stand is idle; a refused Walker gets false. The pour finishes at
     * gameTicks + pourDelay in stepCustomer.
     */
    public final boolean requestPour(Walker walker) {
        if (serveState != 0) {
            return false;
        }

        serveDeadline = gameTicks + pourDelay;
        this.servedCustomer = walker;
        serveState = 1;
        return true;
    }

    /**
     * Accepted only while idle; the sale completes at gameTicks + serveDelay.
     */
    public final boolean requestServe(Walker walker) {
        if (serveState != 0) {
            return false;
        }

        serveDeadline = gameTicks + serveDelay;
        this.servedCustomer = walker;
        serveState = 2;
        return true;
    }

    /**
     * Called when a walker leaves the scene; state 8 stops it being drawn and the count lets
     * stepDay end the day.
     */
    public final void markGone(Walker walker) {
        remainingCustomers--;
        walker.state = 8;
    }

    /**
     * Acts on the highlighted row. On the main menu the row is first turned into a choice number:
     * without a save rows from 1 are shifted by 2, after pastFirstYear by 1. Example: without a
     * save, row 1 becomes choice 3, the settings.
     */
    private void selectMenuItem() {
        int choice = menuIndex;

        if (screenState == 4) {
            if (!hasSavedGame && choice > 0) {
                choice += 2;
            } else if (pastFirstYear && choice > 0) {
                choice++;
            }

            switch (choice) {
                case 0:
                    // A new game starts at once when there is no save or play has ended; otherwise
                    // state 9 asks for confirmation first.
                    if (!saveLoaded && !hasSavedGame || pastFirstYear) {
                        sel = 0;
                        menuIndex = 0;

                        for (int i = 0; i < 4; i++) {
                            bagValues[i] = 0;
                        }

                        canvas.saveManager.resetAndSave(gameData);
                        pastFirstYear = false;
                        startDay();
                    } else {
                        screenState = 9;
                    }

                    menuIndex = 0;
                    menuCount = 0;
                    return;

                case 1:
                    // Continue loads the save only if showMainMenu has not already done so.
                    if (hasSavedGame) {
                        if (!saveLoaded) {
                            SaveManager.loadGameState(gameData);
                        }

                        startDay();
                        return;
                    }
                    break;

                case 2:
                    showEndDayPrompt();
                    return;

                // Settings show three rows, so menuCount ends at 3.
                case 3:
                    menuIndex = 0;
                    menuCount = 4;
                    menuCount--;
                    screenState = 5;
                    return;

                case 4:
                    menuIndex = 0;
                    menuCount = 0;
                    screenState = 23;
                    return;

                case 5:
                    menuIndex = 0;
                    menuCount = 0;
                    screenState = 8;
                    break;

                default:
                    break;
            }
            return;
        }

        if (screenState == 5) {
            // Settings rows 1 and 2 map to choices 2 and 3.
            if (choice > 0) {
                choice++;
            }

            switch (choice) {
                case 0:
                    canvas.saveManager.soundOn = !canvas.saveManager.soundOn;

                    if (!canvas.saveManager.soundOn) {
                        stopMusic();
                        return;
                    }
                    break;

                case 1:
                    canvas.saveManager.vibrationOn = !canvas.saveManager.vibrationOn;
                    return;

                case 2:
                    // Cycles between languages 0 and 1 and reloads the strings through state 11.
                    canvas.saveManager.langIndex = (canvas.saveManager.langIndex + 1) % 2;
                    super.ready = false;
                    screenState = 11;
                    return;

                case 3:
                    menuIndex = 0;
                    menuCount = 0;
                    super.ready = false;
                    screenState = 29;
                    break;

                default:
                    break;
            }
            return;
        }

        // The first-start language chooser stores the chosen row as langIndex before loading.
        if (screenState == 10) {
            super.ready = false;
            screenState = 13;
            canvas.saveManager.langIndex = menuIndex;
            return;
        }

        if (screenState == 8) {
            menuIndex = 0;
            stopMusic();
            canvas.quitApp();
            return;
        }

        if (screenState == 9) {
            sel = 0;
            menuIndex = 0;

            for (int i = 0; i < 4; i++) {
                bagValues[i] = 0;
            }

            canvas.saveManager.resetAndSave(gameData);
            pastFirstYear = false;
            startDay();
        }
    }

    /**
     * Back from the main menu asks to exit (state 8); from settings stores the options and
     * returns; from credits returns to settings; from other lists returns to the main menu.
     */
    private void goBack() {
        if (screenState == 4) {
            menuIndex = 0;
            menuCount = 0;
            screenState = 8;
            return;
        }

        if (screenState == 5) {
            canvas.saveManager.saveOptions();
            showMainMenu();
            return;
        }

        if (screenState == 6) {
            menuIndex = 0;
            menuCount = 4;
            menuCount--;
            screenState = 5;
            return;
        }

        if (screenState == 8 || screenState == 9 || screenState == 7 || screenState == 28 || screenState == 24) {
            showMainMenu();
        }
    }

    /**
     * After an interruption, restarts sound except in the day states, where stopMusic has run
     * since prepareDay.
     */
    public final void resumeGame() {
        if (interrupted && screenState != 27 && screenState != 19 && screenState != 21 && screenState != 22 && screenState != 30 && screenState != 20) {
            playMusic(0);
        }
    }

    public final void pauseGame() {
        interrupted = true;
        stopMusic();
    }

    private void showEndDayPrompt() {
        screenState = 36;
    }

    /**
     * Sends the best total, scaled to hundredths, with the UserID app property to the address app
     * property and builds the score list from the reply. Element 0 of the reply is shown before
     * the user id and the others are split at the first '|' into name and score. Any exception
     * leaves submitted false, so tick shows the error state 28.
     */
    private boolean submitScore() {
        boolean submitted = false;
        String userId = ((MIDlet) canvas.midlet).getAppProperty("UserID");
        String address = ((MIDlet) canvas.midlet).getAppProperty("address");

        try {
            RpcClient client = new RpcClient(address, true);
            Object[] params = new Object[3];
            params[0] = userId;
            params[1] = new Integer(1);
            params[2] = new Integer((int) (canvas.saveManager.highScore / 10000L));
            Vector results = (Vector) client.call("scoring.setResults", params);
            String s = "Hi Scores%";

            for (int i = 1; i < results.size(); i++) {
                String entry;
                int separator = (entry = (String) results.elementAt(i)).indexOf('|');
                String score = entry.substring(separator + 1).replace('|', ' ').trim();
                String name = entry.substring(0, separator);
                s = new StringBuffer().append(s).append("%").append(i).append(" -- ").append(formatCents(Integer.parseInt(score)))
                        .append(" ").append(name).toString();
            }

            String text = new StringBuffer().append(s).append("% %").append(texts[27]).append("% % ")
                    .append(results.elementAt(0)).append(" ").append(userId).append(" ")
                    .append(formatCents((int) (gameData.totalProfit / 10000L))).toString();
            scoresDialog = new ScrollingText(this, text, screenWidth - 40, screenHeight - 20);
            submitted = true;
        } catch (Exception ex) {}

        return submitted;
    }

    /**
     * Loads the simulation sprites once; a failed load leaves the field null.
     */
    private void loadGameSprites() {
        if (gameSprites == null) {
            try {
                gameSprites = SpriteLoader.load(new DataInputStream(getClass().getResourceAsStream("/inGameGFX.spr")), 0, 0);
            } catch (Exception ex) {}
        }

        if (charSprites == null) {
            try {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/chars.spr"));
                charSprites = new SpriteFrame(SpriteLoader.load(stream, 0, 0));
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Frees the simulation sprites before the menu sprites are loaded in buildTabs.
     */
    private void unloadSprites() {
        if (gameSprites != null) {
            gameSprites.release();
            gameSprites = null;
        }

        if (charSprites != null) {
            charSprites.release();
            charSprites = null;
        }

        System.gc();
    }

    /**
     * Loads the planning page sprites when missing and records the frame 0 sizes for the picture
     * outlines; each load fails on its own and leaves its field null.
     */
    private void loadHudSprites() {
        if (overlaySprites == null) {
            try {
                overlaySprites = SpriteLoader.load(new DataInputStream(getClass().getResourceAsStream("/overlayMenuGFX.spr")), 0, 0);
                overlayWidth = overlaySprites.getFrameWidth(0);
                overlayHeight = overlaySprites.getFrameHeight(0);
                System.gc();
            } catch (Exception ex) {}
        }

        if (selectSprites == null) {
            try {
                selectSprites = SpriteLoader.load(new DataInputStream(getClass().getResourceAsStream("/selectableItemsGFX.spr")), 0, 0);
                System.gc();
            } catch (Exception ex) {}
        }

        if (locationSprites == null) {
            try {
                locationSprites = SpriteLoader.load(new DataInputStream(getClass().getResourceAsStream("/locationGFX.spr")), 0, 0);
                locationWidth = locationSprites.getFrameWidth(0);
                locationHeight = locationSprites.getFrameHeight(0);
                System.gc();
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Frees the planning page sprites when play ends or restarts.
     */
    private void unloadHudSprites() {
        if (overlaySprites != null) {
            overlaySprites.release();
            overlaySprites = null;
        }

        if (selectSprites != null) {
            selectSprites.release();
            selectSprites = null;
        }

        if (locationSprites != null) {
            locationSprites.release();
            locationSprites = null;
        }

        System.gc();
    }

    private void loadMenuSprites() {
        if (menuSprites == null) {
            try {
                menuSprites = SpriteLoader.load(new DataInputStream(getClass().getResourceAsStream("/menuGeneralGFX.spr")), 0, 0);
                System.gc();
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Sets up the splash: pictures for pages 0 and 1, none for the intro page, then the menu
     * sprites and intro text.
     */
    private void initMenuState() {
        scratch[0] = 2;
        scratch[1] = 0;
        scratch[2] = -1;
        pictures = new Image[3];

        for (int i = 0; i < pictures.length; i++) {
            if (scratch[i] >= 0) {
                pictures[i] = super.imageBank.loadImage(scratch[i]);
            }
        }

        loadMenuSprites();
        loadIntro();
    }

    /**
     * Reuses the credits when they were built in the current language, rewinding them; otherwise
     * reads /cred plus the language index plus .txt byte by byte, one char per byte, up to a '^'
     * terminator, after a title line with the MIDlet-Version property. A read error keeps the text
     * read so far.
     */
    private void loadCredits() {
        if (creditsLang == canvas.saveManager.langIndex && creditsDialog != null) {
            creditsDialog.reset();
            return;
        }

        String prefix = "/cred";
        String text = new StringBuffer().append("Frosty Stand v")
                .append(((MIDlet) canvas.midlet).getAppProperty("MIDlet-Version")).append(" % %").toString();
        creditsLang = canvas.saveManager.langIndex;
        String path = new StringBuffer().append(prefix).append(creditsLang).append(".txt").toString();

        try {
            DataInputStream stream;
            for (char c = (char) (stream = new DataInputStream(getClass().getResourceAsStream(path))).readUnsignedByte(); c
                    != '^'; c = (char) stream.readUnsignedByte()) {
                text = new StringBuffer().append(text).append(c).toString();
            }
            stream.close();
        } catch (Exception ex) {}

        creditsDialog = new ScrollingText(this, text, screenWidth - 40, screenHeight - 20);
        System.gc();
    }

    /**
     * Reads the intro text the same way as the credits, without a title or caching, and wraps it
     * 10 pixels wider.
     */
    private void loadIntro() {
        String prefix = "/x";
        String text = "";
        String path = new StringBuffer().append(prefix).append(canvas.saveManager.langIndex).append(".txt").toString();

        try {
            DataInputStream stream;
            for (char c = (char) (stream = new DataInputStream(getClass().getResourceAsStream(path))).readUnsignedByte(); c
                    != '^'; c = (char) stream.readUnsignedByte()) {
                text = new StringBuffer().append(text).append(c).toString();
            }
            stream.close();
        } catch (Exception ex) {}

        introDialog = new ScrollingText(this, text, screenWidth - 30, screenHeight - 20);
        System.gc();
    }

    /**
     * Same caching and reading as loadCredits, for the help text.
     */
    private void loadHelp() {
        if (helpLang == canvas.saveManager.langIndex && helpDialog != null) {
            helpDialog.reset();
            return;
        }

        String prefix = "/help";
        String text = new StringBuffer().append("Frosty Stand v")
                .append(((MIDlet) canvas.midlet).getAppProperty("MIDlet-Version")).append(" % %").toString();
        helpLang = canvas.saveManager.langIndex;
        String path = new StringBuffer().append(prefix).append(helpLang).append(".txt").toString();

        try {
            DataInputStream stream;
            for (char c = (char) (stream = new DataInputStream(getClass().getResourceAsStream(path))).readUnsignedByte(); c
                    != '^'; c = (char) stream.readUnsignedByte()) {
                text = new StringBuffer().append(text).append(c).toString();
            }
            stream.close();
        } catch (Exception ex) {}

        helpDialog = new ScrollingText(this, text, screenWidth - 40, screenHeight - 20);
        System.gc();
    }

    private void loadIconAssets() {
        if (panelImage == null) {
            panelImage = super.imageBank.loadImage((byte) 13);
        }

        assetsLoaded = true;
    }

    /**
     * Places the soft-key banners and the nine grid cells. The 13-pixel strip on the left is
     * excluded; each 30-pixel icon is centred across its cell and sits at the cell's bottom.
     * Example on 176 x 208: cells 54 x 65, so the centre cell is at (79, 100).
     */
    public final void updateLayout(MainCanvas mainCanvas) {
        super.updateLayout(mainCanvas);
        buttonY = screenHeight - 11;
        buttonWidth = 60;
        leftButtonX = centerX - buttonWidth - 2;
        rightButtonX = screenWidth - buttonWidth + 2;
        bannerGroups = 2;
        int cellWidth = (screenWidth - 13) / 3;
        int cellHeight = (screenHeight - 13) / 3;
        int left = 13 + (cellWidth - 30) / 2;

        if (tilePositions == null) {
            tilePositions = new int[18];
        }

        for (int i = 0; i < 9; i++) {
            tilePositions[i << 1] = i % 3 * cellWidth + left;
            tilePositions[(i << 1) + 1] = i / 3 * cellHeight + (cellHeight - 30);
        }
    }
}
