/*
 * Full-screen canvas that hands painting, key presses and key releases to a FontRenderer engine.
 * The constructor loads options and text through SaveManager before building the engine, because
 * the engine takes the first-run flag. Painting moves the origin to (offsetX, offsetY) and fills
 * any margin around the width by height area with white.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// Main full-screen canvas
public final class MainCanvas extends FullCanvas {

    public TheMain midlet;
    public FontRenderer engine;
    public SaveManager saveManager;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;

    public MainCanvas(TheMain midlet) {
        engine = null;
        saveManager = new SaveManager();
        offsetX = 0;
        offsetY = 0;
        this.midlet = midlet;
        // True only when no options record could be loaded and defaults were written.
        boolean isNewGame = saveManager.initialize();
        engine = new FontRenderer(this, isNewGame);
        engine.updateLayout(this);
        width = engine.screenWidth;
        height = engine.screenHeight;
    }

    public final void sizeChanged(int w, int h) {
        engine.updateLayout(this);
    }

    public final void quitApp() {
        midlet.requestStop();
    }

    public final void hideNotify() {
        if (engine.screenState == 12) {
            engine.screenState = 1;
        }
    }

    public final void paint(Graphics g) {
        try {
            // Translates by the difference from the current origin, so the result is the same
            // however g arrives; e.g. an existing translation of 5 and offsetX 8 moves by 3.
            int transX = offsetX - g.getTranslateX();
            int transY = offsetY - g.getTranslateY();
            if (transX != 0) g.translate(transX, 0);
            if (transY != 0) g.translate(0, transY);

            engine.render(g);

            if (offsetX != 0) {
                g.setColor(0xFFFFFF);
                // Each side strip spans height plus both vertical margins, plus one pixel.
                g.setClip(-offsetX, -offsetY, offsetX, height + (offsetY << 1) + 1);
                g.fillRect(-offsetX, -offsetY, offsetX, height + (offsetY << 1) + 1);
                g.setClip(width, -offsetY, offsetX, height + (offsetY << 1) + 1);
                g.fillRect(width, -offsetY, offsetX, height + (offsetY << 1) + 1);
            }
            if (offsetY != 0) {
                g.setColor(0xFFFFFF);
                g.setClip(0, -offsetY, width, offsetY);
                g.fillRect(0, -offsetY, width, offsetY);
                g.setClip(0, height, width, offsetY);
                g.fillRect(0, height, width, offsetY);
            }
        } catch (Exception e) {}
    }

    public final void keyPressed(int keyCode) {
        // -666 goes to the engine when getGameAction rejects the key code.
        int gameAction = -666;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {}
        engine.handleKey(keyCode, gameAction);
    }

    public final void keyReleased(int keyCode) {
        int gameAction = -666;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {}
        engine.handleAction(keyCode, gameAction);
    }

    public final void flushRepaint() {
        repaint();
        // serviceRepaints blocks until the queued paint has run.
        serviceRepaints();
    }
}
