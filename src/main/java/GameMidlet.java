/*
 * Entry point of the application: it shows the single MainCanvas, starts its tick thread on start
 * and on resume, and stops the thread when the app is destroyed. Pausing does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public MainCanvas canvas;

    /**
     * Creates the one MainCanvas and starts its thread; a resumed app keeps its canvas.
     */
    protected void startApp() {
        if (canvas == null)
            canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null)
            canvas.stop();
    }
}
