/*
 * Plays the menus reached from inside a game: the pause menu, the map, the hero, weapon and item
 * screens, the shop, and saving and continuing, all entered from area 1 with key presses. One menu
 * row may change the canvas state, the view state or a view phase, so each step checks the one it
 * expects. Several tests first write values straight into the hero, the player or the view so a
 * screen has something to spend, sell or save, and then check those arrays once the screen has
 * committed them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Menus in play, the map screen, saving and continuing.
public class MenuTest {

    private static Emulator inArea1() throws Exception {
        // Every test here starts from area 1 with its enemies cleared.
        return Emulator.inHub().enter(1).clearEnemies();
    }

    @Test
    public void pauseMenuRowsOpenAndReturn() throws Exception {
        Emulator game = inArea1();
        GameView view = game.canvas.gameView;
        // Soft left in play opens canvas state 3 with view state 11, and fire on the first row
        // returns to state 2.
        game.press(Keys.SOFT_LEFT);
        assertEquals(3, game.canvas.state);
        assertEquals(11, view.state);
        game.press(Keys.FIRE);
        assertEquals(2, game.canvas.state);
        // On reopening, the cursor is back on the top row, so one down reaches the row that opens
        // canvas state 6.
        game.press(Keys.SOFT_LEFT).press(Keys.DOWN).press(Keys.FIRE);
        assertEquals(6, game.canvas.state);
        assertEquals(205620, game.pixel(220, 250));
        // Soft right from the map returns to the menu with its cursor still on that row, so one
        // more down reaches view state 7, the state the shop test opens.
        game.press(Keys.SOFT_RIGHT);
        assertEquals(3, game.canvas.state);
        assertEquals(11, view.state);
        game.press(Keys.DOWN).press(Keys.FIRE);
        assertEquals(7, view.state);
        game.press(Keys.SOFT_RIGHT);
        assertEquals(2, game.canvas.state);
        // Reopening starts at the top again, so three downs reach view state 17, the screen the
        // main menu also opens for volume.
        game.press(Keys.SOFT_LEFT).press(Keys.DOWN).press(Keys.DOWN).press(Keys.DOWN).press(Keys.FIRE);
        assertEquals(17, view.state);
        // Closing a screen keeps the cursor, so each single down here steps on to the next row:
        // first view state 16, then the row that asks with phase 1.
        game.press(Keys.SOFT_RIGHT);
        assertEquals(11, view.state);
        game.press(Keys.DOWN).press(Keys.FIRE);
        assertEquals(16, view.state);
        game.press(Keys.SOFT_RIGHT);
        assertEquals(11, view.state);
        game.press(Keys.DOWN).press(Keys.FIRE);
        assertEquals(1, view.phase);
        // Confirming leaves play for canvas state 0; waiting for view state 12 and pressing five
        // reach state 5, as at start-up.
        game.press(Keys.FIRE);
        assertEquals(0, game.canvas.state);
        game.until(() -> view.state == 12, 40).press(Keys.FIVE);
        assertEquals(5, view.state);
    }

    @Test
    public void mapShowsVisitedRoomsAndTheHero() throws Exception {
        Emulator game = inArea1();
        Hero hero = game.hero();
        // Key 0 opens the map straight from play, without the menu.
        game.press(Canvas.KEY_NUM0);
        assertEquals(6, game.canvas.state);
        // Area 1's room 0 sits at cell (8, 1), centred: drawn from (60, 60); room 1 at x -4.
        assertEquals("hero dot", 16776960, game.pixel(60 + (hero.stats[11] + 1) / 15 + 1, 60 + (hero.stats[12] + 1) / 20 + 1));
        assertEquals("room 1 unexplored", 10133665, game.pixel(30, 70));
        game.press(Keys.SOFT_RIGHT);
        assertEquals(2, game.canvas.state);
        assertEquals(0, game.canvas.gameView.state);
        // Holding left for 140 ticks carries him through the door into room 1; the room change
        // passes through other canvas states, so the test waits for state 2 before it opens the
        // map again.
        game.hold(Keys.LEFT, 140);
        assertEquals(1, game.canvas.mapRenderer.heroSlot);
        game.until(() -> game.canvas.state == 2, 30).press(Canvas.KEY_NUM0);
        // Centred on room 1 now: it is drawn from x 60, explored.
        assertEquals("room 1 explored", 2141696, game.pixel(80, 70));
    }

    @Test
    public void heroScreenPlacesTakesBackAndCommitsPoints() throws Exception {
        Emulator game = inArea1();
        GameView view = game.canvas.gameView;
        Hero hero = game.hero();
        // Thirty points are given for the hero screen, whose placed points live in row 4 of
        // allocations.
        view.spendablePoints[4] = 30;
        int hpMax = hero.stats[6];
        // Soft right opens view state 20, and down moves it to phase 1, where left and right place
        // points.
        game.press(Keys.SOFT_RIGHT).press(Keys.DOWN);
        assertEquals(20, view.state);
        assertEquals(1, view.phase);
        // Right, right, left leaves one point on the first entry.
        game.press(Keys.RIGHT).press(Keys.RIGHT).press(Keys.LEFT);
        assertEquals(1, view.allocations[4][0]);
        // A held key repeats its step: fifteen ticks right place more than three points, and
        // thirty ticks left take all of them back and restore the 30.
        game.hold(Keys.RIGHT, 15);
        assertTrue(view.allocations[4][0] > 3);
        game.hold(Keys.LEFT, 30);
        assertEquals(0, view.allocations[4][0]);
        assertEquals(30, view.spendablePoints[4]);
        game.press(Keys.RIGHT).press(Keys.DOWN).press(Keys.DOWN);
        for (int i = 0; i < 5; i++) {
            game.press(Keys.RIGHT);
        }
        // baseStats[2] is read before the commit and checked again only after the screen is closed
        // and reopened, when it is 2 higher.
        int attack = view.baseStats[2];
        // The commit shows in phase 2: stats[6] rises by 3, bonusStats[0] becomes 2 and
        // allocations[4][2] is 1.
        game.press(Keys.FIRE);
        assertEquals(2, view.phase);
        assertEquals(hpMax + 3, hero.stats[6]);
        assertEquals(2, hero.bonusStats[0]);
        assertEquals(1, view.allocations[4][2]);
        // Fire closes the result, and four ups bring the view back to phase 0.
        game.press(Keys.FIRE).press(Keys.UP).press(Keys.UP).press(Keys.UP).press(Keys.UP);
        assertEquals(0, view.phase);
        game.press(Keys.SOFT_RIGHT).tick(1).press(Keys.SOFT_RIGHT);
        assertEquals(attack + 2, view.baseStats[2]);
    }

    @Test
    public void weaponScreenCommitsIntoTheWeapon() throws Exception {
        Emulator game = inArea1();
        GameView view = game.canvas.gameView;
        // actors[41][0] is the object whose bonusStats the weapon screen commits into.
        Hero weapon = game.canvas.player.actors[41][0];
        view.spendablePoints[1] = 20;
        // Soft right then one right opens view state 1.
        game.press(Keys.SOFT_RIGHT).press(Keys.RIGHT);
        assertEquals(1, view.state);
        game.press(Keys.DOWN);
        for (int i = 0; i < 5; i++) {
            game.press(Keys.RIGHT);
        }
        // Five rights and fire commit one level into allocations[1][0] and 2 into the weapon's
        // bonusStats[0], and spend 5 of the 20 points, leaving 15.
        game.press(Keys.FIRE);
        assertEquals(3, view.phase);
        assertEquals(2, weapon.bonusStats[0]);
        assertEquals(1, view.allocations[1][0]);
        assertEquals(15, view.spendablePoints[1]);
        game.press(Keys.FIRE).press(Keys.SOFT_RIGHT).press(Keys.SOFT_RIGHT);
        assertEquals(2, game.canvas.state);
        // After one tick back in play, stats[10] is 32, written as 20 + 10 + 2.
        assertEquals(20 + 10 + 2, game.tick(1).hero().stats[10]);
    }

    @Test
    public void itemsAreDrunkAndSold() throws Exception {
        Emulator game = inArea1();
        GameView view = game.canvas.gameView;
        Player2 player = game.canvas.player;
        Hero hero = game.hero();
        // A count of 3 in scoreBuffer[0] plus one bag entry gives the screen an item to use, and
        // stats[5] is lowered to 10 so that a drink can raise it.
        player.scoreBuffer[0] = 3;
        view.addToBag(0);
        hero.stats[5] = 10;
        game.press(Keys.SOFT_RIGHT).press(Keys.RIGHT).press(Keys.RIGHT).press(Keys.RIGHT);
        assertEquals(2, view.state);
        game.press(Keys.DOWN).press(Keys.FIRE).press(Keys.FIRE);
        assertEquals(3, view.phase);
        // One drink adds three tenths of stats[6] with integer division, so with stats[6] at 100
        // stats[5] goes from 10 to 10 + 300 / 10 = 40, and the count drops from 3 to 2.
        assertEquals(10 + 3 * hero.stats[6] / 10, hero.stats[5]);
        assertEquals(2, player.scoreBuffer[0]);
        // Once stats[5] equals stats[6] the drink is refused in phase 7 and the count stays 2.
        hero.stats[5] = hero.stats[6];
        game.press(Keys.FIRE).press(Keys.FIRE).press(Keys.FIRE);
        assertEquals("already full", 7, view.phase);
        assertEquals(2, player.scoreBuffer[0]);
        int gold = player.scoreBuffer[2];
        // The sale clears the stack of two, adds 8 to the gold in scoreBuffer[2] and sets
        // equipSlots[0] to -1.
        game.press(Keys.FIRE).press(Keys.FIRE).press(Keys.DOWN).press(Keys.FIRE);
        assertEquals(4, view.phase);
        game.press(Keys.RIGHT).press(Keys.RIGHT).press(Keys.RIGHT).press(Keys.FIRE);
        assertEquals(5, view.phase);
        assertEquals(gold + 8, player.scoreBuffer[2]);
        assertEquals(0, player.scoreBuffer[0]);
        assertEquals(-1, view.equipSlots[0]);
    }

    @Test
    public void shopSellsPotionsForGold() throws Exception {
        Emulator game = inArea1();
        GameView view = game.canvas.gameView;
        Player2 player = game.canvas.player;
        game.press(Keys.SOFT_LEFT).press(Keys.DOWN).press(Keys.DOWN).press(Keys.FIRE);
        assertEquals(7, view.state);
        // With no gold, right goes straight to phase 3, the refusal.
        game.press(Keys.RIGHT);
        assertEquals("not enough gold", 3, view.phase);
        game.press(Keys.FIRE);
        // With 50 gold the purchase leaves 10, so 40 is spent; scoreBuffer[0] becomes 2,
        // scoreBuffer[1] stays 0, and equipSlots[0] is set to 0.
        player.scoreBuffer[2] = 50;
        game.press(Keys.RIGHT).press(Keys.RIGHT).press(Keys.RIGHT).press(Keys.FIRE);
        assertEquals(2, view.phase);
        assertEquals(10, player.scoreBuffer[2]);
        assertEquals(2, player.scoreBuffer[0]);
        assertEquals(0, player.scoreBuffer[1]);
        assertEquals(0, view.equipSlots[0]);
    }

    @Test
    public void progressSurvivesClosingTheApp() throws Exception {
        Emulator game = inArea1();
        GameView view = game.canvas.gameView;
        Player2 player = game.canvas.player;
        Hero hero = game.hero();
        // Every field set from here down is read back after the restart.
        hero.stats[9] = 3;
        hero.stats[6] = 120;
        hero.stats[5] = 77;
        hero.stats[8] = 90;
        hero.stats[7] = 44;
        hero.bonusStats[0] = 2;
        hero.bonusStats[1] = 1;
        Hero weapon = player.actors[41][0];
        weapon.stats[9] = 2;
        weapon.bonusStats[3] = 4;
        player.scoreBuffer[0] = 2;
        player.scoreBuffer[2] = 321;
        player.bonusCounts[4] = 55;
        player.bonusValues[4] = 1200;
        view.spendablePoints[4] = 6;
        view.allocations[4][2] = 1;
        view.maxStage = 3;
        // The room change through the left door is the step this test relies on to store the
        // values; after it the view passes state 22 in canvas state 3 before play resumes.
        game.canvas.keyPressed(Keys.LEFT);
        game.until(() -> game.canvas.mapRenderer.heroSlot == 1, 140);
        game.canvas.keyReleased(Keys.LEFT);
        // screens copies view because view is reassigned below, and a lambda may only capture a
        // local that is effectively final.
        GameView screens = view;
        game.until(() -> screens.state == 22, 10);
        assertEquals(3, game.canvas.state);
        game.until(() -> game.canvas.state == 2, 20);
        // The restarted game continues with fire on the first menu entry, and every value checked
        // below comes back from before.
        Emulator again = Emulator.restart().toMenu().press(Keys.FIRE);
        again.until(() -> again.canvas.state == 3, 60).toPlay();
        player = again.canvas.player;
        hero = again.hero();
        view = again.canvas.gameView;
        // The map id comes back as 0 although the values were stored while in area 1.
        assertEquals(0, again.canvas.mapId);
        assertEquals(3, hero.stats[9]);
        assertEquals(120, hero.stats[6]);
        assertEquals(77, hero.stats[5]);
        assertEquals(44, hero.stats[7]);
        assertEquals(90, hero.stats[8]);
        assertEquals(2, hero.bonusStats[0]);
        // values[0] was not set by this test and is checked as 22 after loading.
        assertEquals(22, hero.values[0]);
        assertEquals(2, player.actors[41][0].stats[9]);
        assertEquals(4, player.actors[41][0].bonusStats[3]);
        assertEquals(2, player.scoreBuffer[0]);
        assertEquals(321, player.scoreBuffer[2]);
        assertEquals(55, player.bonusCounts[4]);
        assertEquals(1200, player.bonusValues[4]);
        assertEquals(6, view.spendablePoints[4]);
        assertEquals(1, view.allocations[4][2]);
        assertEquals(3, view.maxStage);
        assertEquals(0, view.equipSlots[0]);
    }

    @Test
    public void hidingTheAppShowsTheResumeScreen() throws Exception {
        Emulator game = inArea1();
        int x = game.hero().stats[11];
        // pauseApp gives canvas state 3 with view state 100; fire after five ticks resumes play
        // with x unchanged, so the hero did not move while paused.
        game.canvas.midlet.pauseApp();
        assertEquals(3, game.canvas.state);
        assertEquals(100, game.canvas.gameView.state);
        game.tick(5).press(Keys.FIRE);
        assertEquals(2, game.canvas.state);
        assertEquals(0, game.canvas.gameView.state);
        assertEquals(x, game.hero().stats[11]);
    }
}
