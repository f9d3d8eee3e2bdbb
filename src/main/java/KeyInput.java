/**
 * Key state for the game loop. GameCanvas turns key codes into bits (0-9 the digits, 10 #, 11 *,
 * 12-15 up, down, left and right, 16 and 17 the soft keys, 18 fire) and reports them here as they
 * arrive; poll latches them once per tick, so every reader in a tick sees the same keys.
 */
public final class KeyInput {
    private static int down;
    private static int pressedSince;
    private static int releasedSince;
    private static int heldNow;
    private static int pressedNow;
    private static int releasedNow;

    static synchronized void keyDown(int bit) {
        down |= bit;
        pressedSince |= bit;
    }

    static synchronized void keyUp(int bit) {
        down &= ~bit;
        releasedSince |= bit;
    }

    static synchronized void poll() {
        heldNow = down;
        pressedNow = pressedSince;
        releasedNow = releasedSince;
        pressedSince = 0;
        releasedSince = 0;
    }

    // True when any bit of the mask went down since the last tick.
    public static boolean pressed(int mask) {
        return (pressedNow & mask) != 0;
    }

    public static boolean held(int mask) {
        return (heldNow & mask) != 0;
    }

    public static boolean released(int mask) {
        return (releasedNow & mask) != 0;
    }
}
