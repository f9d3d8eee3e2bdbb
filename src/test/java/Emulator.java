import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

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
        gameMIDlet midlet = new gameMIDlet();
        canvas = midlet.canvas = new GameCanvas(midlet);
        canvas.running = true;
    }

    // A first start: no record.
    static Emulator start() throws Exception {
        boot();
        try {
            RecordStore.deleteRecordStore("save");
        } catch (RecordStoreNotFoundException e) {
            // none yet
        }
        return new Emulator();
    }

    // The app started again: the record stays.
    static Emulator restart() throws Exception {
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

    // Pages through a story and whatever it leads to (a hint, a camera pan) until play or the
    // tutorial runs.
    Emulator toPlay() {
        while (canvas.state != 2 && canvas.state != 7) {
            if (canvas.gameView.state == 3) {
                press(Keys.FIVE);
            } else {
                tick(1);
            }
        }
        // The key that closed the story starts nothing on the first tick of play.
        return tick(1);
    }

    // Loads area n the way a door to it does, and plays on from its story.
    Emulator enter(int area) {
        canvas.stage = area;
        canvas.state = 5;
        until(() -> canvas.state == 3, 40);
        return toPlay();
    }

    // A new game in the hub, the tutorial left with the right soft key (and the hero screen it
    // opens closed again).
    static Emulator inHub() throws Exception {
        Emulator game = start().newGame().toPlay().press(Keys.SOFT_RIGHT).press(Keys.SOFT_RIGHT);
        if (game.canvas.state != 2) {
            throw new AssertionError("not in play");
        }
        return game;
    }

    // Frees every actor but the hero and his weapon, for tests of the hero alone.
    Emulator clearEnemies() {
        Hero[][] actors = canvas.player.actors;
        for (int g = 1; g < actors.length; g++) {
            for (int j = 0; g != 41 && actors[g] != null && j < actors[g].length; j++) {
                actors[g][j].stats[1] = 6;
            }
        }
        return this;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    Hero hero() {
        return canvas.player.actors[0][0];
    }
}
