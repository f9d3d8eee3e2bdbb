/**
 * Box positions for GameView's menus on the 240x320 screen. boxD and boxE are boxes {x, y, w, h,
 * colour0, colour1, colour2, highlight}; GameView draws boxD at the bottom as the description panel
 * and 80 px higher as its message box.
 */
public final class UiLayout {
    // Shop: x, y of the two column labels.
    int[] boxA = {12, 30, 120, 30};
    // Shop rows: visible rows, row height, frame x, first row y, name x, price x, arrow x, arrow x,
    // count x.
    int[] boxB = {4, 34, 12, 50, 42, 112, 160, 210, 183};
    // Selection frame: x, first shop row y, width, height, outer and inner colour.
    int[] boxC = {20, 47, 200, 28, 16774107, 3876608};
    int[] boxD = {8, 232, 224, 70, 3947548, 16770502, 11177513, 3947067};
    int[] boxE = {40, 110, 160, 60, 3947548, 16770502, 11177513, 3947067};
    // Skill list highlight colours at 4 and 5.
    int[] boxF = {0, 0, 0, 0, 16774107, 3876608};
    // Bag list: row spacing at 3, x and y of the first row at 4 and 5.
    int[] boxG = {0, 0, 0, 30, 25, 45};
    // Use/sell menu: width, row height, frame colour, fill colour.
    int[] boxH = {50, 22, 16774107, 3947548};
}
