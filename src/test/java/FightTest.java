/*
 * Drives fights through Emulator, which ticks a real GameCanvas, and checks the results in the
 * actors' stats slots: stats[1] state, stats[5] HP, stats[11] and stats[12] position, stats[21]
 * invincibility. Most tests start from arena(), which leaves one walker in area 1 and takes the
 * hero's crit away so every blow is exact. strike() then lines the hero up and lands one attack.
 * Expected damage follows SpawnScheduler.damage: the attack times the state's percent, less
 * defence, at least 1, doubled on a crit and tripled on a fatal blow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Enemies, fights, experience and levelling.
public class FightTest {

    // Area 1 with only walker 5 member 0 about; the hero is deterministic (no crits).
    private static Emulator arena() throws Exception {
        Emulator game = Emulator.inHub().enter(1);
        Hero walker = game.canvas.player.actors[5][0];
        // clearEnemies sets every group but the hero's and weapon's to state 6, this walker
        // included, so its state is saved and put back.
        int[] keep = {walker.stats[1], walker.stats[11]};
        game.clearEnemies();
        walker.stats[1] = keep[0];
        // values[3] is the hero's own part of the crit chance in damage(), so his blows no longer
        // double at random.
        game.hero().values[3] = 0;
        return game;
    }

    // Puts the hero just right of the actor, facing it, and strikes once.
    private static void strike(Emulator game, Hero target) {
        Hero hero = game.hero();
        // The hero stands 4 px past the target's right edge, and facing 0 turns him left toward
        // it.
        hero.setPosition(target.stats[11] + target.stats[3] + 4, target.stats[12], true);
        hero.stats[2] = 0;
        // run ignores contacts while the target's stats[21] is above 0, and the key only attacks
        // from state 0, so both are awaited; three ticks let the blow land.
        game.until(() -> target.stats[21] == 0 && hero.stats[1] == 0, 30).press(Keys.FIVE).tick(3);
    }

    @Test
    public void comboKnocksBackAndKillsForExperienceAndGold() throws Exception {
        Emulator game = arena();
        Player2 player = game.canvas.player;
        Hero walker = player.actors[5][0];
        int hp = walker.stats[5];
        strike(game, walker);
        // A knock-back enemy goes to the source's values[10] clamped to 2..4, here state 2.
        assertEquals(2, walker.stats[1]);
        // The hero's blow is 30 before defence, so with defence 10 the walker loses 20 HP.
        assertEquals(hp - (30 - walker.values[1]), walker.stats[5]);
        int gold = player.scoreBuffer[2];
        for (int i = 0; i < 20 && walker.stats[5] > 0; i++) {
            strike(game, walker);
        }
        // The killing blow leads through state 5 to state 6, the state that contacts and rules
        // skip.
        game.until(() -> walker.stats[1] == 5, 30).until(() -> walker.stats[1] == 6, 30);
        // addExperience(params[0][2]) and params[0][3] gold are paid once, guarded by hero.dead.
        assertEquals(player.growth[1], player.bonusCounts[4]);
        assertEquals(player.growth[1], player.bonusCounts[1]);
        assertEquals(gold + 5, player.scoreBuffer[2]);
        // Thirty more ticks prove the dead walker does not rise again.
        game.tick(30);
        assertEquals(6, walker.stats[1]);
    }

    @Test
    public void walkersPatrolTheirRangeAndTurn() throws Exception {
        Emulator game = arena();
        Hero walker = game.canvas.player.actors[5][0];
        // At x 900 the hero is far outside every range condition, so the walker only patrols.
        game.hero().setPosition(900, 256, true);
        int origin = walker.originX;
        int least = origin;
        int most = origin;
        boolean turned = false;
        for (int i = 0; i < 200; i++) {
            game.tick(1);
            least = Math.min(least, walker.stats[11]);
            most = Math.max(most, walker.stats[11]);
            turned |= walker.stats[2] == 1;
        }
        assertTrue(turned);
        // The patrol reaches at most stats[13] * 16 px left of its origin, with 3 px slack:
        // stats[13] of 4 allows 64 px.
        assertTrue(least >= origin - walker.stats[13] * 16 - 3);
        assertTrue(most <= origin + 3);
        assertTrue(least < origin - 32);
    }

    @Test
    public void shootersFireBulletsThatHurtAndVanish() throws Exception {
        Emulator game = Emulator.inHub().enter(1);
        Player2 player = game.canvas.player;
        Hero shooter = player.actors[6][0];
        Hero hero = game.hero();
        // With no defence the loss equals the shooter's attack exactly.
        hero.values[1] = 0;
        shooter.stats[2] = 1;
        hero.setPosition(shooter.stats[11] + 120, 256, true);
        int hp = hero.stats[5];
        game.until(() -> hero.stats[5] < hp, 80);
        assertEquals(shooter.values[0], hp - hero.stats[5]);
        assertEquals(2, hero.stats[1]);
        int flying = 0;
        // Group 27 holds bullets; checkContacts sets a hitting bullet to state 6, so none should
        // still fly near the hero.
        for (Hero bullet : player.actors[27]) {
            flying += bullet.stats[1] == 1 && Math.abs(bullet.stats[11] - hero.stats[11]) < 20 ? 1 : 0;
        }
        assertEquals("the bullet that hit is spent", 0, flying);
        // endFrame left the hero invincible for 8 ticks after the hit.
        assertTrue(hero.stats[21] > 0);
    }

    @Test
    public void heroDiesSavesAndGetsUp() throws Exception {
        Emulator game = arena();
        Hero hero = game.hero();
        // One HP means a single touch of the live grid kills.
        hero.stats[5] = 1;
        Hero grid = game.canvas.player.actors[49][0];
        grid.stats[1] = 0;
        hero.setPosition(grid.stats[11] + 8, 256, true);
        game.until(() -> hero.stats[1] == 6, 20);
        assertEquals("he lies on the floor", 256, hero.stats[12]);
        game.until(() -> game.canvas.state == 3 && game.canvas.gameView.state == 23, 30);
        // Death saves the game before the hero gets up with full HP.
        assertEquals(1, game.canvas.hasSave);
        hero.setPosition(100, 256, true);
        game.until(() -> game.canvas.state == 2, 40).tick(2);
        assertEquals(hero.stats[6], hero.stats[5]);
        assertEquals(0, hero.stats[1]);
    }

    @Test
    public void switchTogglesTheGridsAndOnlyLiveGridsHurt() throws Exception {
        Emulator game = Emulator.inHub().enter(1);
        Hero[][] actors = game.canvas.player.actors;
        Hero hero = game.hero();
        Hero live = actors[49][0];
        Hero off = actors[49][1];
        // One grid starts live in state 0 and the other off in state 11.
        game.tick(1);
        assertEquals(0, live.stats[1]);
        assertEquals(11, off.stats[1]);
        actors[5][0].stats[1] = actors[6][0].stats[1] = 6;
        hero.setPosition(off.stats[11], 256, true);
        int hp = hero.stats[5];
        game.tick(5);
        assertEquals(hp, hero.stats[5]);
        // The switch has no params, so hurt only marks the hit and its rules flip both grids; a
        // second strike flips them back.
        strike(game, actors[36][0]);
        game.tick(6);
        assertEquals(11, actors[36][0].stats[1]);
        assertEquals(11, live.stats[1]);
        assertEquals(0, off.stats[1]);
        strike(game, actors[36][0]);
        game.tick(6);
        assertEquals(0, actors[36][0].stats[1]);
        assertEquals(0, live.stats[1]);
        hero.setPosition(live.stats[11], 256, true);
        game.tick(2);
        assertTrue(hero.stats[5] < hp);
    }

    @Test
    public void tigersLeaveTheSkillAndStrike() throws Exception {
        Emulator game = arena();
        Hero hero = game.hero();
        Hero walker = game.canvas.player.actors[5][0];
        // A full stats[7] lets key 7 start the skill that sends the tiger of group 45.
        hero.stats[7] = 100;
        hero.setPosition(walker.stats[11] + 60, 256, true);
        hero.stats[2] = 0;
        int hp = walker.stats[5];
        game.press(Canvas.KEY_NUM7);
        game.until(() -> game.canvas.player.actors[45][0].stats[1] != 6, 20);
        game.until(() -> walker.stats[5] < hp, 20);
        assertEquals(hp - (game.canvas.player.actors[45][0].values[0] - walker.values[1]), walker.stats[5]);
    }

    @Test
    public void levelUpBoxSavesAndPlaysTheEffect() throws Exception {
        Emulator game = arena();
        Player2 player = game.canvas.player;
        GameView view = game.canvas.gameView;
        Hero hero = game.hero();
        // One point short of the threshold bonusValues[4], so killing the one-HP walker levels up.
        player.bonusCounts[4] = player.bonusValues[4] - 1;
        hero.stats[5] = 30;
        Hero walker = player.actors[5][0];
        walker.stats[5] = 1;
        strike(game, walker);
        game.until(() -> view.state == 8, 5);
        assertEquals(3, game.canvas.state);
        assertEquals(2, hero.stats[9]);
        assertEquals(10, view.spendablePoints[4]);
        assertEquals(hero.stats[6], hero.stats[5]);
        assertEquals(600, player.bonusValues[4]);
        // The right soft key saves, and the save records the new level in saveValues[6].
        game.press(Keys.SOFT_RIGHT);
        assertEquals(20, view.state);
        assertEquals(1, game.canvas.hasSave);
        assertEquals(2, game.canvas.saveValues[6]);
        assertTrue(player.scriptRunning);
    }

    @Test
    public void potionsAreDrunkWhenLowOutsideTheHub() throws Exception {
        Emulator game = arena();
        Player2 player = game.canvas.player;
        Hero hero = game.hero();
        player.scoreBuffer[0] = 2;
        player.scoreBuffer[1] = 1;
        // At a fifth of max HP a potion adds three tenths: max 100 goes from 20 to 50.
        hero.stats[5] = hero.stats[6] / 5;
        hero.stats[7] = 0;
        game.tick(1);
        assertEquals(hero.stats[6] / 5 + 3 * hero.stats[6] / 10, hero.stats[5]);
        assertEquals(3 * hero.stats[8] / 10, hero.stats[7]);
        assertEquals(1, player.scoreBuffer[0]);
        assertEquals(0, player.scoreBuffer[1]);
        assertEquals("使用了一个蓝瓶", game.canvas.gameView.statusText);
        Camera camera = game.canvas.camera;
        // The potion's effect is drawn 4 px above a point 17 px over the hero's head, in screen
        // coordinates.
        int x = hero.stats[11] + hero.stats[3] / 2 - camera.x;
        int y = hero.stats[12] - hero.stats[4] - 15 - 2 - camera.y;
        assertEquals("the potion's effect", 0x4060ff, game.pixel(x, y - 4));
    }

    @Test
    public void committedPointsStrengthenTheFight() throws Exception {
        Emulator game = arena();
        Player2 player = game.canvas.player;
        Hero walker = player.actors[5][0];
        walker.stats[5] = walker.stats[6] = 1000;
        // Five more points raise the attack shown in baseStats[2] to 35, and a weapon fatal chance
        // of 100 triples every blow.
        game.hero().bonusStats[0] += 5;
        player.actors[41][0].bonusStats[4] = 100;
        game.tick(2);
        assertEquals(35, game.canvas.gameView.baseStats[2]);
        strike(game, walker);
        assertEquals(1000 - 3 * (35 - walker.values[1]), walker.stats[5]);
    }

    @Test
    public void defenceLeavesAtLeastOnePoint() throws Exception {
        Emulator game = arena();
        Hero walker = game.canvas.player.actors[5][0];
        // Defence above the attack leaves the minimum of 1.
        walker.values[1] = 500;
        int hp = walker.stats[5];
        strike(game, walker);
        assertEquals(hp - 1, walker.stats[5]);
    }

    @Test
    public void ruleRowsMatchStateCountersFacingAndFlag() throws Exception {
        Emulator game = arena();
        Hero actor = game.canvas.player.actors[5][1];
        SpawnScheduler ai = actor.ai;
        // Rows read {new state, state, counter kind, threshold, chance, facing, condition,
        // stats[15]}. Kind 0 compares stats[18] and kind 1 stats[19]. The case {0,0,0,5,0} skips
        // row 0 on facing and row 1 on stats[18] 0 < 2, and row 2 matches with stats[19] 5 >= 5,
        // giving 7.
        ai.rules = new int[][] {{9, 0, 1, 3, 100, 1, -1, -1}, {8, 0, 0, 2, 100, 2, -1, 4}, {7, 0, 1, 5, 100, 2, -1, -1}};
        int[][] cases = {
            // state, facing, loops, ticks, stats[15], expected new state (-1 none)
            {0, 0, 0, 3, 0, -1}, {0, 0, 0, 5, 0, 7}, {0, 0, 2, 3, 4, 8}, {0, 0, 2, 3, 0, -1}, {0, 1, 0, 3, 0, 9},
            {0, 1, 0, 0, 0, -1}, {1, 1, 5, 9, 4, -1}};
        for (int[] c : cases) {
            actor.stats[1] = c[0];
            actor.stats[2] = c[1];
            actor.stats[18] = c[2];
            actor.stats[19] = c[3];
            actor.stats[15] = c[4];
            // run checks no rows while stateChanged is set, so each case clears it first.
            ai.stateChanged = false;
            ai.run(-1, 0);
            assertEquals(java.util.Arrays.toString(c), c[5], ai.stateChanged ? ai.nextState : -1);
        }
    }
}
