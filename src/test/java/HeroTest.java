/*
 * Puts the hero in the hub or in an entered area, holds or presses keys, and checks his stats
 * array, his flags and the camera. The stats are read by index. Indexes 11 and 12 change as he
 * walks and lands, and 3 and 4 are added to them at his edges. Index 1 becomes 15 on a jump and 0
 * once he lands. Index 2 is 0 after a move left and 1 after a jump right. Most waits go through
 * until, which takes a condition and a tick count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The hero's controls, physics and the camera.
public class HeroTest {

    @Test
    public void walksBothWaysWithTheViewLookingAhead() throws Exception {
        Emulator game = Emulator.inHub().enter(1).clearEnemies();
        Hero hero = game.hero();
        Camera camera = game.canvas.camera;
        int start = hero.stats[11];
        game.hold(Keys.LEFT, 60);
        // Sixty ticks held left must cover more than 400 units, so he keeps moving through the
        // whole hold.
        assertTrue(hero.stats[11] < start - 400);
        assertEquals(0, hero.stats[2]);
        // Walking left, his x sits 240 - margin from the camera's left edge; walking right, his
        // right side, x + stats[3], sits margin from it, so the view keeps more room on the side
        // he heads to.
        assertEquals(240 - camera.margin, hero.stats[11] - camera.x);
        int left = hero.stats[11];
        // The number key 6 moves him right like the right arrow, and 25 ticks must cover more than
        // 150.
        game.hold(Canvas.KEY_NUM6, 25);
        assertTrue(hero.stats[11] > left + 150);
        assertEquals(camera.margin, hero.stats[11] + hero.stats[3] - camera.x);
        assertEquals(0, hero.stats[1]);
    }

    @Test
    public void wallStopsHim() throws Exception {
        Emulator game = Emulator.inHub();
        // Twenty ticks left are enough to reach the pillar described below, where x stops at 32,
        // its right edge, with y still 256.
        game.hold(Keys.LEFT, 20);
        assertEquals(32, game.hero().stats[11]);
        assertEquals(256, game.hero().stats[12]);
    }

    @Test
    public void jumpsUpThroughPlatformAndLandsOnIt() throws Exception {
        Emulator game = Emulator.inHub();
        Hero hero = game.hero();
        // Eight ticks right put him between 128 and 180, under the platform that spans x 128 to
        // 208.
        game.hold(Canvas.KEY_NUM6, 8);
        assertTrue(hero.stats[11] > 128 && hero.stats[11] < 180);
        game.press(Keys.UP);
        assertEquals(15, hero.stats[1]);
        game.until(() -> hero.stats[1] == 0, 40);
        // Landing at 176, the platform's top, shows that he went up through it from below and then
        // stood on it.
        assertEquals(176, hero.stats[12]);
        assertFalse(hero.airborne);
    }

    @Test
    public void jumpsSidewaysAndOnceMoreInTheAir() throws Exception {
        Emulator game = Emulator.inHub().enter(1).clearEnemies();
        Hero hero = game.hero();
        int x = hero.stats[11];
        // Key 1 starts a jump that sets stats[2] to 0 and lands more than 30 units to the left,
        // back at y 256.
        game.press(Canvas.KEY_NUM1);
        assertEquals(15, hero.stats[1]);
        assertEquals(0, hero.stats[2]);
        game.until(() -> hero.stats[1] == 0, 40);
        assertEquals(256, hero.stats[12]);
        assertTrue(hero.stats[11] < x - 30);
        // A second up while in the air changes stats[1] from 15 to 35.
        game.press(Keys.UP).tick(2).press(Keys.UP);
        assertEquals(35, hero.stats[1]);
        int top = hero.stats[12];
        // A third up in the air keeps stats[1] at 35.
        game.tick(1).press(Keys.UP);
        assertEquals(35, hero.stats[1]);
        assertTrue(hero.stats[12] <= top);
        // On the way down stats[1] passes 17 before it returns to 0 at y 256.
        game.until(() -> hero.stats[1] == 17, 60).until(() -> hero.stats[1] == 0, 10);
        assertEquals(256, hero.stats[12]);
        // Key 3 is the mirror of key 1 and sets stats[2] to 1.
        game.press(Canvas.KEY_NUM3);
        assertEquals(1, hero.stats[2]);
        game.until(() -> hero.stats[1] == 0, 60);
        assertEquals(256, hero.stats[12]);
    }

    @Test
    public void fiveRunsTheFourHitCombo() throws Exception {
        Emulator game = Emulator.inHub().enter(1).clearEnemies();
        Hero hero = game.hero();
        StringBuilder seen = new StringBuilder();
        // Five is pressed once and released only after the loop, so it counts as held for all 40
        // ticks.
        game.canvas.keyPressed(Keys.FIVE);
        for (int i = 0; i < 40; i++) {
            game.tick(1);
            // Each new stats[1] value from 11 to 14 becomes a letter, so 11 gives A and 13 gives
            // 'A' + 2 = C; a letter equal to the last one is not added again. "ABCDA" means the
            // four hits ran in order and then began again.
            if (seen.length() == 0 || seen.charAt(seen.length() - 1) != (char) ('A' + hero.stats[1] - 11)) {
                if (hero.stats[1] >= 11 && hero.stats[1] <= 14) {
                    seen.append((char) ('A' + hero.stats[1] - 11));
                }
            }
        }
        game.canvas.keyReleased(Keys.FIVE);
        assertTrue(seen.toString(), seen.toString().startsWith("ABCDA"));
        game.until(() -> hero.stats[1] == 0, 20);
    }

    @Test
    public void skillsTakePointsAndCoolDown() throws Exception {
        Emulator game = Emulator.inHub().enter(1).clearEnemies();
        Hero hero = game.hero();
        Player2 player = game.canvas.player;
        // *, 7, 9 and # are skill slots 0 to 3.
        int[] keys = {Canvas.KEY_STAR, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_POUND};
        int[] costs = {10, 20, 30, 50};
        // With stats[7] and stats[8] at 200, the four costs, 110 in total, can all be paid in
        // turn.
        hero.stats[7] = hero.stats[8] = 200;
        for (int i = 0; i < 4; i++) {
            int points = hero.stats[7];
            game.press(keys[i]);
            // Slot i sets stats[1] to 23 + i, so star gives 23 and pound gives 26.
            assertEquals(23 + i, hero.stats[1]);
            assertEquals(points - costs[i], hero.stats[7]);
            assertTrue(player.attackCds[i] > 0);
            game.until(() -> hero.stats[1] == 0, 60);
        }
        // The pound skill's cooldown is still running after the loop, so this press leaves
        // stats[1] at 0.
        game.press(Canvas.KEY_POUND);
        assertEquals("a cooling skill does nothing", 0, hero.stats[1]);
        // Five points is below the star skill's cost of 10, so once its cooldown ends the press
        // only puts messages[0] into the status text and starts the message timer.
        hero.stats[7] = 5;
        game.until(() -> player.attackCds[0] == 0, 100).press(Canvas.KEY_STAR);
        assertEquals(0, hero.stats[1]);
        assertEquals(game.canvas.gameView.messages[0], game.canvas.gameView.statusText);
        assertTrue(game.canvas.gameView.messageTimer > 0);
    }

    @Test
    public void spinSkillShakesTheView() throws Exception {
        Emulator game = Emulator.inHub().enter(1).clearEnemies();
        Camera camera = game.canvas.camera;
        game.hero().stats[7] = 100;
        int y = camera.y;
        // Key 9 is slot 2; once shaking is set, camera.y must differ from its start in at least
        // one of the next eight ticks.
        game.press(Canvas.KEY_NUM9).until(() -> camera.shaking, 30);
        boolean moved = false;
        for (int i = 0; i < 8; i++) {
            game.tick(1);
            moved |= camera.y != y;
        }
        assertTrue(moved);
    }

    @Test
    public void rageShotOnlyWhenTheBarIsFull() throws Exception {
        Emulator game = Emulator.inHub();
        Player2 player = game.canvas.player;
        player.shotTimer = 0;
        game.tick(10);
        // The timer counts one per tick from 0, and key 8 is ignored until it equals shotInterval.
        assertEquals(10, player.shotTimer);
        game.press(Canvas.KEY_NUM8);
        assertEquals(0, game.hero().stats[1]);
        game.until(() -> player.shotTimer == player.shotInterval, 250).press(Canvas.KEY_NUM8);
        assertEquals(22, game.hero().stats[1]);
        // Firing restarts the timer, so it is below 5 straight after.
        assertTrue(player.shotTimer < 5);
        game.until(() -> game.hero().stats[1] == 23, 10);
    }

    @Test
    public void platformCarriesHim() throws Exception {
        Emulator game = Emulator.inHub().enter(5);
        Hero hero = game.hero();
        Hero platform = game.canvas.player.actors[50][0];
        // He is placed 10 units in from the platform's x and 60 above it, with stats[1] set to 16,
        // and falls until attached.
        hero.setPosition(platform.stats[11] + 10, platform.stats[12] - 60, true);
        hero.stats[1] = 16;
        game.until(() -> hero.attached, 20);
        // Once the platform's stats[1] is 13, eight more ticks must keep his x offset from it and
        // hold his y 19 above its y, while it moves past x 480.
        game.until(() -> platform.stats[1] == 13, 40);
        int offset = hero.stats[11] - platform.stats[11];
        game.tick(8);
        assertEquals(offset, hero.stats[11] - platform.stats[11]);
        assertEquals(platform.stats[12] - 19, hero.stats[12]);
        assertTrue(platform.stats[11] > 480);
    }

    @Test
    public void solidTilesBlockEverySideAndPlatformsOnlyFromAbove() throws Exception {
        Hero hero = Emulator.inHub().hero();
        // The hub's pillar: solid tiles at x 16-32, y 208-256; its platform: x 128-208, top 176.
        hero.setPosition(20, 256, false);
        assertTrue(hero.flag(0));
        assertEquals(32, hero.stats[11]);
        // From x -10, flag(1) pushes him left until his right side, x + stats[3], meets the
        // pillar's left edge at 16.
        hero.setPosition(-10, 256, false);
        assertTrue(hero.flag(1));
        assertEquals(16 - hero.stats[3], hero.stats[11]);
        // From y 290, flag(2) moves him down until y - stats[4] equals the pillar's bottom at 256.
        hero.setPosition(16, 290, false);
        assertTrue(hero.flag(2));
        assertEquals(256 + hero.stats[4], hero.stats[12]);
        hero.setPosition(120, 200, false);
        assertFalse("a platform does not block sideways", hero.flag(1));
        hero.setPosition(140, 190, false);
        // setPosition puts him at y 190, then stats[12] is moved to 170, a rise past the top at
        // 176 that flag(3) must not stop.
        hero.stats[12] = 170;
        assertFalse("rising passes a platform", hero.flag(3));
        hero.setPosition(140, 170, false);
        // A move down from 170 to 185 crosses the top, so flag(3) catches it and sets y to 176.
        hero.stats[12] = 185;
        assertTrue(hero.flag(3));
        assertEquals(176, hero.stats[12]);
        hero.setPosition(140, 200, false);
        assertFalse("below a platform is not on it", hero.flag(3));
    }
}
