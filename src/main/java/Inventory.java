/**
 * What a loaded area hands on: area is the story route that GameView's story screen reads when it
 * closes (2 and 3 the scripted step, 4 the tutorial, anything else play), then the bag cursor.
 */
public final class Inventory {
    int area;
    int count;
    int[] slots;
    int selected;
}
