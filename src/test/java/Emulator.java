import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots MicroEmulator's headless 240x320 device with an in-memory record store, the way
 * org.microemu.app.Headless does, and drives a GameCanvas tick by tick as its loop would.
 * Platform requests are recorded instead of shown.
 */
final class Emulator {
    static final List<String> requests = new ArrayList<String>();
    private static boolean booted;

    final GameCanvas canvas;
    final Image screen = Image.createImage(240, 320);

    Emulator() throws Exception {
        for (String name : new String[] {"soundOn", "introRunning", "showLogo", "askSound", "introStep"}) {
            Field field = GameView.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("soundOn") ? (Object) false : name.equals("introStep") ? (Object) 0 : (Object) true);
        }
        canvas = new GameCanvas(new gameMIDlet());
        canvas.running = true;
    }

    static Emulator start() throws Exception {
        boot();
        return new Emulator();
    }

    static synchronized void boot() {
        if (booted) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return GameCanvas.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        Common common = new Common(context);
        List<String> params = new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", "--rms", "memory"));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        booted = true;
    }

    // A private field of GameView, read as the screen shows it.
    Object view(String name) throws Exception {
        Field field = GameView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas.gameView);
    }

    // One tick of the loop and its frame.
    Emulator tick(int count) {
        for (int i = 0; i < count; i++) {
            canvas.tick();
            canvas.paint(screen.getGraphics());
        }
        return this;
    }

    // Presses a key for one tick and lets it go on the next.
    Emulator press(int keyCode) {
        canvas.keyPressed(keyCode);
        tick(1);
        canvas.keyReleased(keyCode);
        return tick(1);
    }

    Emulator hold(int keyCode, int ticks) {
        canvas.keyPressed(keyCode);
        tick(ticks);
        canvas.keyReleased(keyCode);
        return tick(1);
    }

    // Ticks until the condition holds, failing after limit ticks.
    Emulator until(java.util.function.BooleanSupplier condition, int limit) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i >= limit) {
                throw new AssertionError("condition not reached in " + limit + " ticks");
            }
            tick(1);
        }
        return this;
    }

    // From the logo through the sound question (left soft key: sound on) to the main menu.
    Emulator toMenu() {
        GameView view = canvas.gameView;
        tick(12);
        press(Keys.SOFT_LEFT);
        until(() -> view.state == 12, 200);
        press(Keys.FIVE);
        return until(() -> view.state == 5, 5);
    }

    // New game from the menu, through the prologue and loading, to area 0's story.
    Emulator newGame() {
        toMenu();
        press(Keys.FIRE);
        GameView view = canvas.gameView;
        until(() -> view.state == 13, 5);
        while (canvas.state == 0) {
            press(Keys.FIVE);
        }
        return until(() -> canvas.state == 3 && view.state == 3, 10);
    }
}
