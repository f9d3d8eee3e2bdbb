/*
 * Moves the hero through doors, stories, the tutorial, the stage select and the boss fight, mostly
 * by holding a key until the room, the area or the canvas state changes. walkThroughDoor is the
 * shared step. It stops on the first change it sees, which can be a passing state, so a caller
 * waits for canvas state 2 before it walks again. Some tests set the stage and canvas state
 * directly to start a story, without walking there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Rooms and areas, stories, the tutorial, the boss and the ending.
public class WorldTest {

    // Walks the hero into the wall on the given side until the room or area changes.
    private static Emulator walkThroughDoor(Emulator game, int keyCode) {
        // room and area are read before the press so the condition can tell when either changes;
        // the wait ends at the first of four signs or after 200 ticks.
        int room = game.canvas.mapRenderer.heroSlot;
        int area = game.canvas.mapId;
        // The key is released only after the wait, so he keeps walking until the change shows.
        game.canvas.keyPressed(keyCode);
        game.until(() -> game.canvas.mapRenderer.heroSlot != room || game.canvas.state == 5 || game.canvas.mapId != area
                || game.canvas.state == 3, 200);
        game.canvas.keyReleased(keyCode);
        return game;
    }

    @Test
    public void doorsLeadBetweenRoomsBothWays() throws Exception {
        Emulator game = Emulator.inHub().enter(1).clearEnemies();
        Hero hero = game.hero();
        walkThroughDoor(game, Keys.LEFT);
        // Just after the room change the canvas is in state 1 and room 1 is marked visited; he
        // enters at 4 * 240 minus his width, stats[3], minus 4, with stats[2] at 0.
        assertEquals(1, game.canvas.state);
        assertEquals(1, game.canvas.mapRenderer.heroSlot);
        assertEquals(1, game.canvas.mapRenderer.visited[1][1]);
        assertEquals(4 * 240 - hero.stats[3] - 4, hero.stats[11]);
        assertEquals(0, hero.stats[2]);
        // In the new room actors[7][0] is active, since its stats[1] is not 6, and its originX is
        // 640.
        Hero walker = game.canvas.player.actors[7][0];
        assertTrue(walker.stats[1] != 6);
        assertEquals(640, walker.originX);
        game.until(() -> game.canvas.state == 2, 30);
        // Going back through the right door puts him in room 0 at x 4 with stats[2] at 1.
        walkThroughDoor(game, Keys.RIGHT);
        assertEquals(0, game.canvas.mapRenderer.heroSlot);
        assertEquals(4, hero.stats[11]);
        assertEquals(1, hero.stats[2]);
    }

    @Test
    public void areaDoorSavesAndLoadsTheNextArea() throws Exception {
        Emulator game = Emulator.inHub();
        walkThroughDoor(game, Keys.RIGHT);
        // The hub's right door saves straight away, giving hasSave 1 and maxStage 1, then loads
        // area 1 with chapterIndex 1.
        assertEquals(1, game.canvas.hasSave);
        assertEquals(1, game.canvas.gameView.maxStage);
        game.until(() -> game.canvas.state == 3, 40);
        assertEquals(1, game.canvas.mapId);
        assertEquals(1, game.canvas.gameView.chapterIndex);
    }

    @Test
    public void hubDoorOpensTheStageSelect() throws Exception {
        Emulator game = Emulator.inHub();
        // With maxStage 3 the same door opens the stage select, view state 25, and the presses
        // after it end on the row that loads map 2.
        game.canvas.gameView.maxStage = 3;
        walkThroughDoor(game, Keys.RIGHT);
        assertEquals(25, game.canvas.gameView.state);
        game.press(Keys.DOWN).press(Keys.DOWN).press(Keys.DOWN).press(Keys.UP).press(Keys.FIRE);
        game.until(() -> game.canvas.state == 3, 40);
        assertEquals(2, game.canvas.mapId);
    }

    @Test
    public void hubStoryLeadsIntoTheTutorial() throws Exception {
        Emulator game = Emulator.start().newGame().toPlay();
        GameView view = game.canvas.gameView;
        assertEquals(7, game.canvas.state);
        // One key for each tutorial row, in the order the rows ask for them.
        int[] keys = {Keys.LEFT, Canvas.KEY_NUM6, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Keys.UP, Keys.FIVE, Canvas.KEY_NUM7,
            Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, Keys.UP, Keys.UP};
        for (int row = 0; row < keys.length; row++) {
            // rowIndex is odd while a row waits for its key; five extra ticks must not move it,
            // and after each key but the last the test waits for the next even index.
            game.until(() -> view.rowIndex % 2 == 1, 40);
            assertEquals(2 * row + 1, view.rowIndex);
            game.tick(5);
            assertEquals("waits for its key", 2 * row + 1, view.rowIndex);
            game.press(keys[row]);
            if (row < keys.length - 1) {
                game.until(() -> view.rowIndex % 2 == 0, 20);
            }
        }
        // After the last row, play resumes in the hub on map 0.
        game.until(() -> game.canvas.state == 2, 20);
        assertEquals(0, view.state);
        assertEquals(0, game.canvas.mapId);
    }

    @Test
    public void storiesLeadToTheSwitchHintAndTheCameraPan() throws Exception {
        Emulator game = Emulator.inHub();
        GameView view = game.canvas.gameView;
        // Setting the stage and canvas state 5 directly starts that stage's story, and fives are
        // pressed until its text, view state 3, ends.
        game.canvas.stage = 1;
        game.canvas.state = 5;
        game.until(() -> game.canvas.state == 3 && view.state == 3, 40);
        while (view.state == 3) {
            game.press(Keys.FIVE);
        }
        // Stage 1's story ends on view state 14 with stepCode 7, which is still shown 25 ticks
        // later.
        assertEquals(14, view.state);
        assertEquals(7, view.stepCode);
        game.tick(25);
        assertEquals(14, view.state);
        game.until(() -> game.canvas.state == 2, 10);
        game.canvas.stage = 4;
        game.canvas.state = 5;
        game.until(() -> game.canvas.state == 3 && view.state == 3, 40);
        while (view.state == 3) {
            game.press(Keys.FIVE);
        }
        // Stage 4's story is followed by a camera pan: x first falls, reaches minX, and after play
        // resumes it is past 1000.
        Camera camera = game.canvas.camera;
        int x = camera.x;
        game.tick(3);
        assertTrue(camera.x < x);
        game.until(() -> camera.x == camera.minX, 100).until(() -> game.canvas.state == 2, 5).tick(1);
        assertTrue(camera.x > 1000);
    }

    @Test
    public void bossEndingReturnsToTheMenu() throws Exception {
        Emulator game = Emulator.inHub().enter(11);
        Hero boss = game.canvas.player.actors[4][0];
        assertEquals("boss bar", 12189708, game.pixel(31, 286));
        // The boss's stats[5] is set to 1 so that one hit of five ends the fight; the hero stands
        // 4 units past the boss's right side, x + stats[3], with stats[2] at 0.
        boss.stats[5] = 1;
        game.hero().values[3] = 0;
        // No level-up box in between.
        game.canvas.player.bonusValues[4] = game.canvas.player.bonusValues[1] = 100000;
        game.hero().setPosition(boss.stats[11] + boss.stats[3] + 4, 224, true);
        game.hero().stats[2] = 0;
        game.press(Keys.FIVE);
        // Once the boss's stats[1] is 6, canvas state 4 starts the cutscene.
        game.until(() -> boss.stats[1] == 6, 60).until(() -> game.canvas.state == 4, 25);
        Cutscene cutscene = game.canvas.cutscene;
        GameView view = game.canvas.gameView;
        // Ten ticks bring step 0 to frame 10; two fives move to step 1, and after as many ticks as
        // messages[2] has characters, one more five ends it in canvas state 0.
        game.tick(10);
        assertEquals(0, cutscene.step);
        assertEquals(10, cutscene.frame);
        game.press(Keys.FIVE).press(Keys.FIVE);
        assertEquals(1, cutscene.step);
        game.tick(view.messages[2].length()).press(Keys.FIVE);
        assertEquals(0, game.canvas.state);
        game.until(() -> view.state == 12, 40).press(Keys.FIVE);
        assertEquals(5, view.state);
    }
}
