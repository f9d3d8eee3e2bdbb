import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: one GameCanvas, shown full screen, with its loop on its own thread.
 */
public final class gameMIDlet extends MIDlet {
    GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.running = true;
            new Thread(canvas).start();
        }
    }

    // The host hides the app: the canvas shows its resume screen.
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.running = false;
            canvas.music.close();
        }
    }

    // Ends the app.
    public final void destroy() {
        destroyApp(true);
        notifyDestroyed();
    }
}
