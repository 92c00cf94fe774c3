import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * New and saved games and the pages of the planning grid.
 */
public class PlanningTest extends PhoneTest {

    private static GameState stored() {
        GameState state = new GameState();
        new SaveManager().resetState(state);
        assertTrue(SaveManager.loadGameState(state));
        return state;
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        phone.newGame();
        game.gameData.gold = 1234;
        phone.press("R");
        phone.waitState(4);
        assertEquals(6, game.menuCount);
        phone.press("U L");
        assertEquals(9, game.screenState);
        phone.press("R");
        phone.waitState(4);
        assertEquals(1234, stored().gold);
        phone.press("U L L");
        phone.waitState(33);
        assertEquals(5000, game.gameData.gold);
        assertEquals(5000, stored().gold);
    }

    @Test
    public void continueLoadsTheSavedGame() throws Exception {
        phone.waitState(0);
        GameState saved = new GameState();
        phone.canvas.saveManager.resetState(saved);
        saved.gold = 1234;
        saved.difficulty = 5;
        SaveManager.saveGameState(saved);
        phone.toMenu();
        assertEquals("Continue is highlighted", 1, game.menuIndex);
        phone.press("L");
        phone.waitState(33);
        assertEquals(1234, game.gameData.gold);
        assertEquals(5, game.gameData.difficulty);
    }

    @Test
    public void backFromTheGridSaves() throws Exception {
        phone.newGame();
        phone.open(5);
        phone.press("> R R");
        phone.waitState(4);
        assertEquals(110, stored().energy);
    }

    @Test
    public void calendarPageShowsTheDaysNews() throws Exception {
        phone.newGame();
        phone.open(0);
        assertEquals(15, game.screenState);
        assertEquals(0, game.sel);
        assertFalse(game.labels[game.gameData.variant].isEmpty());
        phone.press("R");
        assertEquals(14, game.screenState);
    }

    @Test
    public void reportsPageCyclesTablesAndCharts() throws Exception {
        phone.newGame();
        phone.open(1);
        assertNotNull(game.tabOne);
        assertNotNull(game.rowThree);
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
        phone.press("<");
        assertEquals("left wraps to the last location", 2, game.selectedFlavor);
        phone.press("> >");
        assertEquals(1, game.selectedFlavor);
        phone.press("R");
        phone.open(8);
        phone.waitState(19);
        assertEquals(5000 - 500, game.gameData.gold);
    }

    @Test
    public void buySupplierNeedsEnoughGold() throws Exception {
        phone.newGame();
        phone.open(3);
        phone.press("L");
        assertEquals("20000 is more than the gold", 15, game.screenState);
        game.gameData.gold = 25000;
        phone.press("L");
        assertEquals(17, game.screenState);
        phone.press("L");
        assertEquals(14, game.screenState);
        assertTrue(game.gameData.unlocked[0]);
        assertEquals(5000, game.gameData.gold);
        assertTrue(stored().unlocked[0]);
    }

    @Test
    public void toggleExtras() throws Exception {
        phone.newGame();
        phone.open(4);
        phone.press("L");
        assertTrue(game.gameData.muted);
        phone.press("> L");
        assertTrue(game.gameData.paused);
        phone.press("L");
        assertFalse(game.gameData.paused);
        phone.press("R");
        phone.open(8);
        phone.waitState(19);
        assertEquals("the helper costs 1500 a day", 5000 - 1500, game.gameData.gold);
    }

    @Test
    public void marketingSetsPriceAdvertisingAndPortionsWithinLimits() throws Exception {
        phone.newGame();
        phone.open(5);
        phone.press(">");
        assertEquals(110, game.gameData.energy);
        phone.press("D <");
        assertEquals("advertising stops at 0", 0, game.gameData.bonus);
        phone.press(">");
        assertEquals(50, game.gameData.bonus);
        phone.press("D <");
        assertEquals("portions stop at 10", 10, game.gameData.spawnRate);
        phone.press(">");
        assertEquals(11, game.gameData.spawnRate);
        game.gameData.energy = 9900;
        phone.press("U U >");
        assertEquals(9900, game.gameData.energy);
    }

    @Test
    public void recipeMixKeepsItsSumAndStopsAtEight() throws Exception {
        phone.newGame();
        phone.open(6);
        phone.press("U");
        assertEquals(5, game.gameData.shotPower);
        assertEquals(2, game.gameData.jumpHeight);
        phone.press("U U U U U");
        assertEquals(8, game.gameData.shotPower);
        assertEquals(1, game.gameData.jumpHeight);
        assertEquals(1, game.gameData.dashCount);
        phone.press("D");
        assertEquals(7, game.gameData.shotPower);
        assertEquals(2, game.gameData.jumpHeight);
    }

    @Test
    public void buyStockPacksWithinTheGold() throws Exception {
        phone.newGame();
        phone.buyStock(1, 1, 0, 0);
        assertEquals(5000 - 250 - 420, game.gameData.gold);
        assertEquals(5, game.gameData.score);
        assertEquals(6, game.gameData.level);
        assertEquals(5, stored().score);
        game.gameData.gold = 100;
        phone.press("L U");
        phone.press("L");
        assertEquals("dearer than the gold", 18, game.screenState);
        phone.press("R");
        assertEquals(14, game.screenState);
        assertEquals(5, game.gameData.score);
    }
}
