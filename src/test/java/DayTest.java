/*
 * JUnit tests that play selling days through the emulated phone's keys, then check the engine's
 * counters, cash and history arrays. JUnit runs PhoneTest's @Before first, so newGame here finds a
 * fresh MIDlet and leaves each test on the planning grid, state 14. nextDay walks from the day
 * report to the next day's grid. row pulls one labelled row out of a report table by reflection.
 */
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Selling days: the day itself, its report, the next day, the end of play and the histories.
 */
public class DayTest extends PhoneTest {

    @Before
    public void newGame() throws Exception {
        phone.newGame();
    }

    /**
     * From the day report R leads to state 33, and L from there to the grid, the same two steps
     * newGame ends with.
     */
    private void nextDay() throws Exception {
        phone.press("R");
        phone.waitState(33);
        phone.press("L");
        phone.waitState(14);
    }

    @Test
    public void aDayServesCustomersAndReports() throws Exception {
        phone.buyStock(4, 2, 2, 3);
        int cash = game.gameData.cash;
        int cones = game.gameData.coneStock;
        phone.playDay();
        assertTrue(game.servedCount > 0);
        assertEquals(game.servedCount, game.gameData.daySold);
        assertEquals(cones - game.servedCount, game.gameData.coneStock);
        // Cash moves only by the takings, which implies opening with the starting location and no
        // extras charges nothing.
        assertEquals(cash + game.servedCount * game.gameData.price, game.gameData.cash);
        assertEquals(0, game.remainingCustomers);
        assertTrue(game.waitingLine.isEmpty());
    }

    @Test
    public void nextDayFollowsTheReport() throws Exception {
        phone.playDay();
        nextDay();
        assertEquals(2, game.gameData.day);
    }

    @Test
    public void aDayThatCannotBePaidForDoesNotOpen() throws Exception {
        phone.open(4);
        // L switches the first extra on and R returns to the grid; PlanningTest shows that extra
        // costs 1500 a day, more than the 1000 set next.
        phone.press("L R");
        game.gameData.cash = 1000;
        phone.open(8);
        // State 18 refuses the day; R dismisses it and no money is taken.
        assertEquals(18, game.screenState);
        phone.press("R");
        assertEquals(14, game.screenState);
        assertEquals(1000, game.gameData.cash);
    }

    @Test
    public void playEndsAfterTheLastDay() throws Exception {
        // Day 30 of month 12 is the year's last day: after its report the year turns to 2 and
        // state 35 ends play.
        game.gameData.day = 30;
        game.gameData.month = 12;
        phone.playDay();
        phone.press("R");
        phone.waitState(35);
        assertEquals(2, game.gameData.year);
        phone.press("R");
        phone.waitState(4);
        // Five entries, against four with no save in MenuTest and six with a save in PlanningTest.
        assertEquals("Continue is gone", 5, game.menuCount);
    }

    @Test
    public void priceChartKeepsEveryDaysFourValues() throws Exception {
        phone.buyStock(4, 2, 2, 3);
        phone.playDay();
        int[] first = new int[4];
        System.arraycopy(game.gameData.recipeHistory, 0, first, 0, 4);
        // Each day's row holds four values, with the price at index 1.
        assertEquals(game.gameData.price, first[1]);
        nextDay();
        phone.open(5);
        // > R raises the price by 10 and leaves, so the second row's price at index 4 + 1 = 5 is
        // first[1] + 10 while the first row stays untouched.
        phone.press("> R");
        phone.playDay();
        int[] rows = new int[4];
        System.arraycopy(game.gameData.recipeHistory, 0, rows, 0, 4);
        assertArrayEquals(first, rows);
        assertEquals(first[1] + 10, game.gameData.recipeHistory[5]);
        assertEquals(2, game.gameData.recipeHistoryCount);
    }

    @Test
    public void monthComparisonShowsThePreviousMonthInMoney() throws Exception {
        phone.buyStock(4, 2, 2, 3);
        phone.open(2);
        // > R selects the next location and confirms it.
        phone.press("> R");
        // Day 30 is the month's last day, so the next day starts month 2 and the comparison shows
        // month 1.
        game.gameData.day = 30;
        phone.playDay();
        nextDay();
        assertEquals(2, game.gameData.month);
        GameState data = game.gameData;
        String[] row = row(game.tabThree, game.texts[39]);
        assertEquals("rent 5.00 is the only fixed cost", "5.00$", row[2]);
        row = row(game.tabThree, game.texts[34]);
        // Column 2 holds the previous month's figure in the same format as money.
        assertEquals(money(data.lastMonthRevenue - data.lastMonthIngredientCost - data.lastMonthWasteCost) + "$", row[2]);
    }

    /**
     * 10000 units make one cent: 1234567 gives 123 cents, "1.23", and -50000 gives "-0.05"; the
     * division truncates toward zero before the sign is removed.
     */
    private static String money(long scaled) {
        long cents = Math.abs(scaled / 10000L);
        return (scaled < 0 ? "-" : "") + cents / 100 + "." + (cents % 100 < 10 ? "0" : "") + cents % 100;
    }

    // The cells of the table row that starts with the given label.
    private static String[] row(ScrollableTable table, String label) throws Exception {
        // cells is private and flat, four cells per row, the first being the label upper-cased
        // with a colon, so a label "Abc" is matched as "ABC:".
        Field field = ScrollableTable.class.getDeclaredField("cells");
        field.setAccessible(true);
        String[] cells = (String[]) field.get(table);
        for (int i = 0; i < cells.length; i += 4) {
            if ((label.toUpperCase() + ":").equals(cells[i])) {
                String[] row = new String[4];
                System.arraycopy(cells, i, row, 0, 4);
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }
}
