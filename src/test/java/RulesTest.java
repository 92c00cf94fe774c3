/*
 * JUnit tests for the rules the game's jobs rest on, called directly rather than through key
 * presses. They cover save and options records written and read through SaveManager, sprite sheets
 * rebuilt by SpriteLoader, walkers stepped by hand with Walker.update, and text and table
 * measuring. Each test still starts from a fresh MIDlet and empty record store, and the walker
 * test first opens a new game so the engine's paths exist.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: the save and options records, the sprite sheets and the walkers.
 */
public class RulesTest extends PhoneTest {

    @Test
    public void saveRecordRoundTrip() throws Exception {
        SaveManager manager = phone.canvas.saveManager;
        GameState saved = new GameState();
        manager.resetState(saved);
        GameState loaded = new GameState();
        manager.resetState(loaded);
        // Both states start from resetState defaults; loading fails while the empty record store
        // holds no game.
        assertFalse("no record yet", SaveManager.loadGameState(loaded));

        // Touches each kind of stored field: arrays at inner indexes, booleans, longs including a
        // negative total, and history counters.
        saved.cash = 4321;
        saved.milkBatches[6] = 12;
        saved.fruitBatches[3] = 7;
        saved.locationReputation[2] = 44;
        saved.ownedSuppliers[8] = true;
        saved.ownsSecondAddOn = true;
        saved.lastMonthRevenue = 123456789L;
        saved.bestMonthExtras = 3000;
        saved.bestYear = 3;
        saved.daySold = 17;
        saved.totalProfit = -5L;
        saved.recipeHistory[111] = 9;
        saved.costHistoryCount = 28;
        SaveManager.saveGameState(saved);
        assertTrue(SaveManager.loadGameState(loaded));

        assertEquals(4321, loaded.cash);
        assertEquals(12, loaded.milkBatches[6]);
        assertEquals(7, loaded.fruitBatches[3]);
        assertEquals(44, loaded.locationReputation[2]);
        // An untouched reputation keeps its default of 70 across the round trip.
        assertEquals(70, loaded.locationReputation[0]);
        assertTrue(loaded.ownedSuppliers[8]);
        assertTrue(loaded.ownsSecondAddOn);
        assertEquals(123456789L, loaded.lastMonthRevenue);
        assertEquals(3000, loaded.bestMonthExtras);
        assertEquals(3, loaded.bestYear);
        assertEquals(17, loaded.daySold);
        assertEquals(-5L, loaded.totalProfit);
        assertEquals(9, loaded.recipeHistory[111]);
        assertEquals(28, loaded.costHistoryCount);
    }

    @Test
    public void optionsRecordKeepsMusicLanguageAndBestTotal() throws Exception {
        SaveManager manager = phone.canvas.saveManager;
        // A fresh record store means first-start defaults: sound on, language 0.
        assertTrue("defaults at first start", manager.soundOn && manager.langIndex == 0);
        manager.soundOn = false;
        manager.langIndex = 1;
        manager.highScore = 987654321L;
        manager.saveOptions();

        // A second manager reads the stored record: initialize returns false once it exists, and
        // langIndex picks which text tables are loaded.
        SaveManager next = new SaveManager();
        assertFalse("a stored record is no first start", next.initialize());
        assertFalse(next.soundOn);
        assertEquals(1, next.langIndex);
        assertEquals(987654321L, next.highScore);
        assertEquals("Nuova partita", next.textLines[2]);
        assertEquals("Parco", next.dialogLines[39]);
    }

    @Test
    public void spriteSheetsRebuildIntoImagesHoldingEveryFrame() {
        // Each sheet is loaded with palette 0 and no prefix skipped; frames holds the frame count
        // expected for each.
        String[] sheets = {"menuGeneralGFX", "selectableItemsGFX", "overlayMenuGFX", "locationGFX", "inGameGFX", "chars"};
        int[] frames = {68, 26, 12, 3, 8, 30};
        for (int i = 0; i < sheets.length; i++) {
            FrameSet set = SpriteLoader.load(new DataInputStream(getClass().getResourceAsStream("/" + sheets[i] + ".spr")), 0, 0);
            assertNotNull(sheets[i], set.image);
            assertEquals(sheets[i], frames[i], set.frameRects.length);
            for (int frame = 0; frame < frames[i]; frame++) {
                // A rect packs the frame's x in bits 8–15 and y in bits 0–7; x plus the frame
                // width and y plus its height must stay inside the image.
                int rect = set.frameRects[frame];
                assertTrue(sheets[i] + " " + frame, ((rect >> 8) & 255) + set.getFrameWidth(frame) <= set.image.getWidth());
                assertTrue(sheets[i] + " " + frame, (rect & 255) + set.getFrameHeight(frame) <= set.image.getHeight());
            }
        }
    }

    @Test
    public void walkersFollowTheirPathsAndCallBack() throws Exception {
        phone.newGame();
        int[] route = game.routeNorth;

        // Spawning waits for the start time given here, 500: at 500 trySpawn still refuses, at 600
        // it succeeds.
        Walker passer = new Walker(game, 0, 500, game.pathData, game.pathStarts[0], route, 4000, false);
        assertFalse("not before its start time", passer.trySpawn(500));
        assertTrue(passer.trySpawn(600));
        // A walker that passes its last point ends in state 8 and lowers remainingCustomers, here
        // from 1 to 0.
        game.remainingCustomers = 1;
        walk(passer);
        assertEquals("gone after the last point", 8, passer.state);
        assertEquals(0, game.remainingCustomers);

        // A buying walker joins the waiting line; the first one stops at the route's first point
        // in state 2.
        Walker buyer = new Walker(game, 1, 0, game.pathData, game.pathStarts[1], route, 4000, true);
        buyer.trySpawn(1);
        walk(buyer);
        assertEquals("first in line waits to be served", 2, buyer.state);
        assertEquals(route[0], buyer.x);
        assertEquals(route[1], buyer.y);

        // The next buyer stops 4 to the left in state 3. It is passed 400 where the others get
        // 4000: 300 of elapsed time leaves it waiting, 500 in all makes it leave the line with
        // thought 2.
        Walker second = new Walker(game, 2, 0, game.pathData, game.pathStarts[1], route, 400, true);
        second.trySpawn(1);
        walk(second);
        assertEquals(3, second.state);
        assertEquals(route[0] - 4, second.x);
        assertEquals(2, game.waitingLine.size());
        second.update(0, 300);
        assertEquals(3, second.state);
        second.update(0, 200);
        assertEquals("gave up after its patience", 1, second.state);
        assertEquals(2, second.thoughtType);
        assertEquals(1, game.waitingLine.size());

        // With the stand idle (serveState 0), the first in line is taken into state 5 and the
        // stand moves to serveState 1.
        game.serveState = 0;
        buyer.update(0, 100);
        assertEquals("the stand takes the order", 5, buyer.state);
        assertEquals(1, game.serveState);
    }

    @Test
    public void textAndTablesTakeAnyCharacterAndWideCells() {
        // A tab, or an é past the extra glyph table, measures as a repeat of the glyph before it,
        // so both match "aa".
        assertEquals("a tab advances like the glyph before it", game.measureText("aa"), game.measureText("a\t"));
        assertEquals("so does a code past the extra table", game.measureText("aa"), game.measureText("a\u00e9"));
        assertEquals(game.measureSmall("aa"), game.measureSmall("a\t"));
        // % ends a line in the scrolling text.
        assertEquals("trailing spaces after a line end", 2, new ScrollingText(game, "Thanks% ", 100, 60).lineCount);

        ScrollableTable table = new ScrollableTable(game, 2, 4, 100, 60);
        // § separates cells; a last cell wider than the view width of 100 sets canScrollRight.
        table.addRow("A\u00a7B\u00a7", false, false);
        assertFalse(table.canScrollRight);
        table.addRow("A\u00a7WIDER THAN THE VIEW\u00a7", false, false);
        assertTrue("the stretched last column counts in the width", table.canScrollRight);
    }

    /**
     * Steps a walker by 100 time units while it is walking (state 1), at most 1000 times, so a
     * stuck walker ends the loop instead of hanging the test.
     */
    private static void walk(Walker walker) {
        for (int i = 0; i < 1000 && walker.state == 1; i++) {
            walker.update(0, 100);
        }
    }
}
