/*
 * JUnit tests for starting, continuing and saving games and for each page of the planning grid.
 * They open pages through Phone.open, press keys, and check both the live gameData and the record
 * read back by stored. Worked costs and limits are read off the asserted numbers, starting from a
 * new game's 5000 cash.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * New and saved games and the pages of the planning grid.
 */
public class PlanningTest extends PhoneTest {

    /**
     * Loads the record into a separate, default-reset GameState and fails the test when none
     * exists; comparing it with gameData shows what was saved.
     */
    private static GameState stored() {
        GameState state = new GameState();
        new SaveManager().resetState(state);
        assertTrue(SaveManager.loadGameState(state));
        return state;
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        phone.newGame();
        game.gameData.cash = 1234;
        // R from the grid returns to the menu and saves, so the menu now has six entries,
        // including Continue.
        phone.press("R");
        phone.waitState(4);
        assertEquals(6, game.menuCount);
        // U moves from Continue to New game; over a save L asks first (state 9), and R answers no,
        // leaving the record as it was.
        phone.press("U L");
        assertEquals(9, game.screenState);
        phone.press("R");
        phone.waitState(4);
        assertEquals(1234, stored().cash);
        // The cursor is back on Continue, so U L L picks New game and confirms; the new game's
        // 5000 is written at once.
        phone.press("U L L");
        phone.waitState(33);
        assertEquals(5000, game.gameData.cash);
        assertEquals(5000, stored().cash);
    }

    @Test
    public void continueLoadsTheSavedGame() throws Exception {
        // The record is written while the intro shows, before the menu is built, so the menu lists
        // Continue and highlights it.
        phone.waitState(0);
        GameState saved = new GameState();
        phone.canvas.saveManager.resetState(saved);
        saved.cash = 1234;
        saved.day = 5;
        SaveManager.saveGameState(saved);
        phone.toMenu();
        assertEquals("Continue is highlighted", 1, game.menuIndex);
        phone.press("L");
        phone.waitState(33);
        assertEquals(1234, game.gameData.cash);
        assertEquals(5, game.gameData.day);
    }

    @Test
    public void backFromTheGridSaves() throws Exception {
        phone.newGame();
        phone.open(5);
        // > raises the price from 100 to 110; one R leaves the page, the next leaves the grid and
        // saves.
        phone.press("> R R");
        phone.waitState(4);
        assertEquals(110, stored().price);
    }

    @Test
    public void calendarPageShowsTheDaysNews() throws Exception {
        phone.newGame();
        phone.open(0);
        assertEquals(15, game.screenState);
        // Opening the calendar leaves the grid cursor on cell 0.
        assertEquals(0, game.sel);
        assertFalse(game.labels[game.gameData.eventId].isEmpty());
        phone.press("R");
        assertEquals(14, game.screenState);
    }

    @Test
    public void reportsPageCyclesTablesAndCharts() throws Exception {
        phone.newGame();
        phone.open(1);
        assertNotNull(game.tabOne);
        assertNotNull(game.costChart);
        // Five presses of L step bottomTab from 0 to 5, and a sixth wraps it back to 0.
        for (int tab = 1; tab <= 5; tab++) {
            phone.press("L");
            assertEquals(tab, game.bottomTab);
        }
        phone.press("L");
        assertEquals(0, game.bottomTab);
    }

    @Test
    public void chooseLocationChargesItsRent() throws Exception {
        phone.newGame();
        phone.open(2);
        // From location 0, < wraps to 2, so there are three; > > then goes 2 → 0 → 1.
        phone.press("<");
        assertEquals("left wraps to the last location", 2, game.selectedLocation);
        phone.press("> >");
        assertEquals(1, game.selectedLocation);
        phone.press("R");
        phone.open(8);
        phone.waitState(19);
        // Rent is charged when the stand opens (state 19), 500 for location 1.
        assertEquals(5000 - 500, game.gameData.cash);
    }

    @Test
    public void buySupplierNeedsEnoughGold() throws Exception {
        phone.newGame();
        phone.open(3);
        phone.press("L");
        // The first supplier costs 20000; with 5000 the purchase is refused into state 15, the
        // same state number as the calendar page.
        assertEquals("20000 is more than the cash", 15, game.screenState);
        game.gameData.cash = 25000;
        phone.press("L");
        assertEquals(17, game.screenState);
        // L in state 17 confirms: 25000 - 20000 leaves 5000, and ownership is saved.
        phone.press("L");
        assertEquals(14, game.screenState);
        assertTrue(game.gameData.ownedSuppliers[0]);
        assertEquals(5000, game.gameData.cash);
        assertTrue(stored().ownedSuppliers[0]);
    }

    @Test
    public void toggleExtras() throws Exception {
        phone.newGame();
        phone.open(4);
        phone.press("L");
        assertTrue(game.gameData.ownsFirstAddOn);
        // L toggles the add-on under the cursor; the second goes on and off again, so opening
        // charges only the first, 1500.
        phone.press("> L");
        assertTrue(game.gameData.ownsSecondAddOn);
        phone.press("L");
        assertFalse(game.gameData.ownsSecondAddOn);
        phone.press("R");
        phone.open(8);
        phone.waitState(19);
        assertEquals("the helper costs 1500 a day", 5000 - 1500, game.gameData.cash);
    }

    @Test
    public void marketingSetsPriceAdvertisingAndPortionsWithinLimits() throws Exception {
        phone.newGame();
        phone.open(5);
        phone.press(">");
        assertEquals(110, game.gameData.price);
        // D moves to advertising, where < stops at 0 and > adds 50; portions below stop at 10 and
        // rise by 1.
        phone.press("D <");
        assertEquals("advertising stops at 0", 0, game.gameData.advertising);
        phone.press(">");
        assertEquals(50, game.gameData.advertising);
        phone.press("D <");
        assertEquals("portions stop at 10", 10, game.gameData.portionsPerBatch);
        phone.press(">");
        assertEquals(11, game.gameData.portionsPerBatch);
        // With the price forced to 9900, U U returns to the price row and > leaves it there, its
        // upper limit.
        game.gameData.price = 9900;
        phone.press("U U >");
        assertEquals(9900, game.gameData.price);
    }

    @Test
    public void recipeMixKeepsItsSumAndStopsAtEight() throws Exception {
        phone.newGame();
        phone.open(6);
        // U moves one unit from milk to fruit: fruit 5, milk 2.
        phone.press("U");
        assertEquals(5, game.gameData.fruitRatio);
        assertEquals(2, game.gameData.milkRatio);
        // Fruit stops at 8 with 1 milk and 1 sugar, a sum of 10, so the later presses change
        // nothing; D then hands one unit back to milk.
        phone.press("U U U U U");
        assertEquals(8, game.gameData.fruitRatio);
        assertEquals(1, game.gameData.milkRatio);
        assertEquals(1, game.gameData.sugarRatio);
        phone.press("D");
        assertEquals(7, game.gameData.fruitRatio);
        assertEquals(2, game.gameData.milkRatio);
    }

    @Test
    public void buyStockPacksWithinTheGold() throws Exception {
        phone.newGame();
        phone.buyStock(1, 1, 0, 0);
        // One fruit pack costs 250 and one milk pack 420: 5000 - 670 = 4330.
        assertEquals(5000 - 250 - 420, game.gameData.cash);
        assertEquals(5, game.gameData.fruitStock);
        assertEquals(6, game.gameData.milkStock);
        assertEquals(5, stored().fruitStock);
        game.gameData.cash = 100;
        // buyStock left the cursor on cell 7, so L reopens the stock page and U adds a fruit pack;
        // 250 is more than 100, so L shows state 18, and R returns with stock unchanged.
        phone.press("L U");
        phone.press("L");
        assertEquals("dearer than the cash", 18, game.screenState);
        phone.press("R");
        assertEquals(14, game.screenState);
        assertEquals(5, game.gameData.fruitStock);
    }
}
