/*
 * Negative codes stand for the soft keys, the arrows and fire; FIVE reuses the number key constant
 * from Canvas.
 */
import javax.microedition.lcdui.Canvas;

// Key codes as MicroEmulator's device sends them.
final class Keys {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int FIVE = Canvas.KEY_NUM5;
}
