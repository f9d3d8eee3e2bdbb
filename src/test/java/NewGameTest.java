/*
 * Starts new games from the menu or through newGame, and checks the prologue, the loading screen
 * and the first frames of play, including pixel colours read from the screen. One test enters
 * areas 1 to 11 in turn within a single game. Another saves, restarts, and then starts a new game
 * over the record to check that it is erased.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A new game through the prologue and loading into play, in every area.
public class NewGameTest {

    @Test
    public void prologueSkipsThenLoadsAreaZero() throws Exception {
        Emulator game = Emulator.start().toMenu().press(Keys.FIRE);
        GameView view = game.canvas.gameView;
        // Fifty ticks leave the view on state 13, phase 0; each press of five then moves on one
        // phase, and the fourth sets stateTimer to 500.
        game.tick(50);
        assertEquals(13, view.state);
        assertEquals(0, view.phase);
        game.press(Keys.FIVE).tick(3);
        assertEquals(1, view.phase);
        game.press(Keys.FIVE).tick(3);
        assertEquals(2, view.phase);
        game.press(Keys.FIVE).tick(10);
        assertEquals(3, view.phase);
        game.press(Keys.FIVE).tick(1);
        assertEquals(500, game.view("stateTimer"));
        int tips = 0;
        // Counts the ticks in load phases above 1 that have tip text while canvas state is 0; more
        // than 20 shows that the tips stay up during loading.
        while (game.canvas.state == 0) {
            if (game.canvas.loadPhase > 1 && game.view("loadTips") != null) {
                tips++;
            }
            game.tick(1);
        }
        assertTrue(tips > 20);
        // One tick after loading the view is in state 3 on map 0, and toPlay reaches canvas state
        // 7 with the hero standing at x 80, y 256.
        game.tick(1);
        assertEquals(3, view.state);
        assertEquals(0, game.canvas.mapId);
        Hero hero = game.toPlay().hero();
        assertEquals(7, game.canvas.state);
        assertEquals(256, hero.stats[12]);
        assertTrue(hero.flag(3));
        assertFalse(hero.airborne);
        assertEquals(80, hero.stats[11]);
        assertEquals("background, layer 0", 0x101828, game.pixel(120, 100));
        assertEquals("decoration, layer 2", 0x304030, game.pixel(190, 250));
        assertEquals("tiles, layer 3", 0x5a5a6a, game.pixel(120, 300));
        assertEquals("the hero", 0x3070ff, game.pixel(90, 240));
    }

    @Test
    public void everyAreaLoadsIntoPlay() throws Exception {
        Emulator game = Emulator.start().newGame().toPlay();
        // floors[area] holds the x and y expected on entering, and x may be off by up to 2; entry
        // 0 is empty because the loop starts at area 1.
        int[][] floors = {{}, {928, 256}, {0, 256}, {0, 256}, {1408, 576}, {0, 256}, {0, 256}, {1168, 256}, {1168, 256},
                {0, 256}, {1168, 256}, {16, 224}};
        for (int area = 1; area < 12; area++) {
            game.enter(area).tick(2);
            Hero hero = game.hero();
            assertEquals(area, game.canvas.mapId);
            assertEquals("area " + area, floors[area][1], hero.stats[12]);
            assertTrue(Math.abs(hero.stats[11] - floors[area][0]) <= 2);
            int placed = 0;
            // stageSprites[area] is read in pairs, and only the first of each pair is used as a
            // group in actors; any actor whose stats[1] is not 6 counts as placed.
            int[] groups = game.canvas.player.stageSprites[area];
            for (int g = 0; g < groups.length; g += 2) {
                for (Hero actor : game.canvas.player.actors[groups[g]]) {
                    placed += actor.stats[1] != 6 ? 1 : 0;
                }
            }
            assertTrue("area " + area, placed > 0);
            assertEquals("HP bar", 0xfe0002, game.pixel(36, 3));
        }
    }

    @Test
    public void newGameOverRecordAsksAndClearsIt() throws Exception {
        Emulator game = Emulator.start().newGame().toPlay();
        // save writes a record, so the restarted game reports hasSave as 1.
        game.canvas.save();
        game = Emulator.restart().toMenu();
        GameView view = game.canvas.gameView;
        assertEquals(1, game.canvas.hasSave);
        // With a record, the new-game entry asks first: view state 5 in phase 2, where soft right
        // goes back to phase 0 and two fires confirm and open state 13.
        game.press(Keys.LEFT).press(Keys.FIRE);
        assertEquals(5, view.state);
        assertEquals(2, view.phase);
        game.press(Keys.SOFT_RIGHT);
        assertEquals(0, view.phase);
        game.press(Keys.FIRE).press(Keys.FIRE);
        assertEquals(13, view.state);
        // Confirming clears hasSave and saveValues, and a further restart still finds no record,
        // so the stored copy is erased as well.
        assertEquals(0, game.canvas.hasSave);
        assertEquals(null, game.canvas.saveValues);
        assertEquals("the record stays cleared", 0, Emulator.restart().canvas.hasSave);
    }
}
