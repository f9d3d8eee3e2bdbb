/*
 * Drives the start-up screens and the main menu with key presses and ticks on an Emulator, then
 * checks fields of the canvas, its music player and the GameView. Each test gets a fresh game from
 * the @Before method. Tests that begin at the menu call toMenu first. The left and right presses
 * after toMenu decide which entry fire opens, so their order is what each test depends on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

// From the logo to the main menu, and every main menu entry.
public class FrontEndTest {
    private Emulator game;
    private GameView view;

    @Before
    public void start() throws Exception {
        game = Emulator.start();
        view = game.canvas.gameView;
        // requests is static and outlives each Emulator, so it is cleared here; otherwise the size
        // checks below would also count requests made by an earlier test.
        Emulator.requests.clear();
    }

    @Test
    public void logoSoundIntroLoadingPromptMenu() throws Exception {
        game.tick(5);
        assertEquals(24, view.state);
        assertEquals(100, game.canvas.tickDelay);
        // Twelve ticks in all come before the left soft key; the sound-off test below presses the
        // right soft key at the same tick.
        game.tick(7).press(Keys.SOFT_LEFT);
        MusicPlayer music = game.canvas.music;
        assertTrue(music.playing);
        assertEquals(2, music.volumeLevel);
        assertEquals(Player.STARTED, music.player.getState());
        // Only loadProgress values read while the view state is -1 count, so the check of 100
        // shows that loading ran to the end rather than leaving early.
        int highest = 0;
        // This loop has no tick limit, so it does not end if state 12 is never reached.
        while (view.state != 12) {
            game.tick(1);
            if (view.state == -1) {
                highest = Math.max(highest, (Integer) game.view("loadProgress"));
            }
        }
        assertEquals(100, highest);
        // Thirty more ticks show that the state stays at 12 without input; only the five key moves
        // it to 5.
        game.tick(30);
        assertEquals(12, view.state);
        game.press(Keys.FIVE);
        assertEquals(5, view.state);
    }

    @Test
    public void rightSoftKeyTurnsSoundOff() {
        game.tick(12).press(Keys.SOFT_RIGHT);
        assertFalse(game.canvas.music.playing);
        // With sound off the player reference is null, not just stopped.
        assertEquals(null, game.canvas.music.player);
    }

    @Test
    public void menuSkipsContinueWithoutRecord() {
        // With no saved record, going right and back left puts fire on the entry that opens state
        // 13 and sets isNewGame.
        game.toMenu().press(Keys.RIGHT).press(Keys.LEFT).press(Keys.FIRE);
        assertEquals(13, view.state);
        assertTrue(game.canvas.isNewGame);
    }

    @Test
    public void musicVolumeFollowsSettings() {
        game.toMenu().press(Keys.RIGHT).press(Keys.RIGHT).press(Keys.FIRE);
        assertEquals(17, view.state);
        game.press(Keys.RIGHT).press(Keys.RIGHT);
        assertEquals(3, view.volumeLevel);
        assertEquals(3, game.canvas.music.volumeLevel);
        for (int i = 0; i < 4; i++) {
            // Four presses left from 3 would give -1, but the level stops at 0, and the player
            // stays started even at level 0.
            game.press(Keys.LEFT);
        }
        assertEquals(0, view.volumeLevel);
        assertEquals(0, game.canvas.music.volumeLevel);
        assertEquals(Player.STARTED, game.canvas.music.player.getState());
        game.press(Keys.SOFT_RIGHT);
        assertEquals(5, view.state);
    }

    @Test
    public void helpPagesAndAbout() throws Exception {
        game.toMenu().press(Keys.LEFT).press(Keys.LEFT).press(Keys.LEFT).press(Keys.FIRE);
        assertEquals(16, view.state);
        String[][] pages = (String[][]) game.view("helpPages");
        // Two presses more than there are pages show that the index stops at pages.length - 1
        // instead of wrapping or running past the end.
        for (int i = 0; i < pages.length + 2; i++) {
            game.press(Keys.RIGHT);
        }
        assertEquals(pages.length - 1, game.view("helpIndex"));
        game.press(Keys.LEFT);
        assertEquals(pages.length - 2, game.view("helpIndex"));
        game.press(Keys.SOFT_RIGHT);
        assertEquals(5, view.state);
        game.press(Keys.RIGHT).press(Keys.FIRE);
        assertEquals(15, view.state);
        game.press(Keys.SOFT_RIGHT);
        assertEquals(5, view.state);
    }

    @Test
    public void moreGamesRequestsAndEnds() {
        game.toMenu().press(Keys.RIGHT).press(Keys.FIRE);
        // This entry adds exactly one request and clears running; no further input is needed.
        assertEquals(1, Emulator.requests.size());
        assertFalse(game.canvas.running);
    }

    @Test
    public void exitAsksShowsFinalScreenAndEnds() {
        // Exit takes two confirmations: fire moves from phase 3 to phase 4, and only fire on phase
        // 4 makes the request and stops the canvas.
        game.toMenu().press(Keys.LEFT).press(Keys.FIRE);
        assertEquals(3, view.phase);
        game.press(Keys.FIRE);
        assertEquals(4, view.phase);
        assertTrue(game.canvas.running);
        game.press(Keys.FIRE);
        assertEquals(1, Emulator.requests.size());
        assertFalse(game.canvas.running);
    }

    @Test
    public void backOnFinalScreenEndsWithoutRequest() {
        // Soft right on phase 4 stops the game without adding a request, unlike fire in the test
        // above.
        game.toMenu().press(Keys.LEFT).press(Keys.FIRE).press(Keys.FIRE).press(Keys.SOFT_RIGHT);
        assertEquals(0, Emulator.requests.size());
        assertFalse(game.canvas.running);
    }
}
