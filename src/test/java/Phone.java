import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts TheMain in MicroEmulator in-process, as a phone would, and presses its keys.
 */
final class Phone {

    private static TheMain previous;

    final TheMain midlet;
    final MainCanvas canvas;
    final FontRenderer game;

    private Phone(TheMain midlet, MainCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.game = canvas.engine;
    }

    static Phone start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TheMain", "--propertiesjad", "game.jad"});
        for (int i = 0; i < 200; i++) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof TheMain && midlet != previous) {
                Object current = Display.getDisplay((MIDlet) midlet).getCurrent();
                if (current instanceof MainCanvas) {
                    previous = (TheMain) midlet;
                    return new Phone(previous, (MainCanvas) current);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Ends the frame loop and waits until the MIDlet has closed itself. */
    void stop() throws InterruptedException {
        midlet.requestStop();
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Keys: L and R the soft keys, U D < > the arrows, F fire, 0 the '0' key. Waits for the
     * page's press animations to finish after each key.
     */
    void press(String keys) throws Exception {
        for (String key : keys.split(" ")) {
            int code = code(key);
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            Thread.sleep(150);
            for (int i = 0; i < 40 && (game.leftPress != 0 || game.rightPress != 0 || game.pressFeedback != 0); i++) {
                Thread.sleep(50);
            }
        }
    }

    private int code(String key) {
        switch (key.charAt(0)) {
            case 'L': return -6;
            case 'R': return -7;
            case '0': return 48;
            case 'U': return canvas.getKeyCode(Canvas.UP);
            case 'D': return canvas.getKeyCode(Canvas.DOWN);
            case '<': return canvas.getKeyCode(Canvas.LEFT);
            case '>': return canvas.getKeyCode(Canvas.RIGHT);
            default: return canvas.getKeyCode(Canvas.FIRE);
        }
    }

    void waitState(int state) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (game.screenState == state) {
                return;
            }
            Thread.sleep(50);
        }
        fail("state " + game.screenState + " instead of " + state);
    }

    /** Skips the intro pages and, at a first start, picks the first language. */
    void toMenu() throws Exception {
        waitState(0);
        while (game.screenState == 0) {
            press("L");
        }
        if (game.screenState == 10) {
            press("L");
        }
        waitState(4);
    }

    /** From a main menu with no save: a new game, on the planning grid. */
    void newGame() throws Exception {
        toMenu();
        press("L");
        waitState(33);
        press("L");
        waitState(14);
    }

    /** Moves the grid cursor to a cell and opens its page. */
    void open(int cell) throws Exception {
        while (game.sel / 3 != cell / 3) {
            press("D");
        }
        while (game.sel != cell) {
            press(">");
        }
        press("L");
    }

    /** On the grid: buys packs of the four stock kinds (fruit, milk, sugar, cones). */
    void buyStock(int fruit, int milk, int sugar, int cones) throws Exception {
        open(7);
        int[] packs = {fruit, milk, sugar, cones};
        for (int kind = 0; kind < 4; kind++) {
            for (int i = 0; i < packs[kind]; i++) {
                press("U");
            }
            press(">");
        }
        press("L");
        waitState(17);
        press("L");
        waitState(14);
    }

    /** On the grid: opens the stand, runs the day to its end and waits for the day report. */
    void playDay() throws Exception {
        open(8);
        waitState(19);
        press("L");
        for (int i = 0; i < 600 && game.screenState != 30 && game.screenState != 20; i++) {
            Thread.sleep(50);
        }
        if (game.screenState == 30) {
            press("L");
        }
        waitState(20);
    }
}
