/**
 * Bundles a game reference, an int array with index, and zeroed scroll offsets.
 */
public final class LevelState {
    GameCanvas game;
    int[] data;
    int index;
    int scrollX;
    int scrollY;

    public LevelState(GameCanvas game) {
        scrollX = 0;
        scrollY = 0;
        this.game = game;
    }
}
