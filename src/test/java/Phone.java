/*
 * Builds one emulated 240 by 320 phone with no window and drives the Engine canvas from the test
 * thread instead of the emulator's own loop. start creates the device and the Engine only once,
 * and every later call returns at once, so the statics of Engine, Game and StageScript carry over
 * from one test to the next. newStage resets the two mode fields before it sets the NEW_STAGE
 * state. frames is the only place time advances, and key is built on it, so every key press is
 * followed by exactly one painted frame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for tests: MicroEmulator's 240 by 320 device, set up as its headless start does, and
 * the Engine canvas whose frames and keys a test runs by hand.
 */
final class Phone {

    static Engine engine;
    static Image screen;

    static void start() throws Exception {
        // The null engine marks the first call; a second call keeps the first device, canvas and
        // screen image.
        if (engine != null) {
            return;
        }
        // The context supplies a display component with no UI, J2SE input, display and fonts, and
        // loads resources through Phone's class. Its platformRequest refuses every request by
        // returning false.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The device is created with the resizable location, then given a fixed 0,0 to 240,320
        // rectangle, which matches the screen image made below.
        DeviceImpl device = DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        // The device is registered before the canvas and the image are created, so that both are
        // made against it.
        DeviceFactory.setDevice(device);
        engine = new Engine();
        screen = Image.createImage(240, 320);
    }

    // the phone, and a new stage of the tutorial in game mode 0
    static void newStage() throws Exception {
        start();
        StageScript.mode = 0;
        Game.gameMode = 0;
        Engine.setState(Game.NEW_STAGE);
        frames(1);
    }

    // frames of the loop, 40 ms each, each painted
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each frame reports 40 ms of elapsed time, so 25 frames count as one second of game
            // time however fast the test runs.
            Engine.frame(40);
            engine.paint(screen.getGraphics());
        }
    }

    // a key press with a game action, then a frame
    static void key(int action) {
        // getKeyCode turns the game action into the key code that keyPressed expects.
        engine.keyPressed(engine.getKeyCode(action));
        frames(1);
    }
}
