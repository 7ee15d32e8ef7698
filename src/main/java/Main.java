/*
 * On the first startApp, creates the canvas, shows it and sets NEW_STAGE before starting the loop,
 * so the first frame builds a stage, while later calls do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: one Engine canvas, full screen, its thread, and the first
 * stage.
 */
public final class Main extends MIDlet {

    private Engine engine;

    protected void startApp() {
        if (engine == null) {
            engine = new Engine();
            Display.getDisplay(this).setCurrent(engine);
            Engine.setState(Game.NEW_STAGE);
            new Thread(engine).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
