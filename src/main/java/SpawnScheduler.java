import java.util.Random;

/**
 * Rule tables and contacts. Player2's spawner drives the hero with it, and Hero.bindSprites gives
 * each enemy, bullet, switch and tiger its own as ai. Rule rows read {new state, required state,
 * counter kind, threshold, chance, facing, condition, stats[15] value} as Player2's hero loop
 * documents; run applies an actor's rows through stateChanged and nextState. params (a group's _1
 * table) is one row {invincible ticks after a hit, knocked back when 1, experience kind, gold}, and
 * actions (_3) are rows {state, damage percent} for the attacks made in that state.
 */
public final class SpawnScheduler {
    Hero hero;
    private Hero[][] actors;
    Random random;
    int[][] rules;
    int[][] params;
    int[][] actions;
    int[] playerSprites;
    int[] subSprites;
    boolean stateChanged;
    int nextState;
    private boolean struck;
    private int[] body;
    private Hero hitBy;
    private int hitDamage;

    public SpawnScheduler(Hero hero, Hero[][] actors, Random random) {
        this.hero = hero;
        this.actors = actors;
        this.random = random;
    }

    /**
     * 0-12: the hero stands ahead and level, his centre Player2.enemyRanges[id] (in 4-px steps)
     * from this actor's; 13 landed; 14 nothing underfoot; 15 not rising; 16 no HP left; 17 struck
     * this tick; 18 the hero stands behind.
     */
    public final boolean testCondition(int id) {
        Hero target = actors[0][0];
        int gap = target.stats[11] + target.stats[3] / 2 - hero.stats[11] - hero.stats[3] / 2;
        if (hero.stats[2] == 0) {
            gap = -gap;
        }
        switch (id) {
            case 13:
                return hero.stats[17] >= 0 && hero.flag(3);
            case 14:
                return !hero.flag(3);
            case 15:
                return hero.stats[17] >= 0;
            case 16:
                return hero.stats[5] <= 0;
            case 17:
                return struck;
            case 18:
                return gap < 0;
            default:
                int[] range = hero.game.player.enemyRanges[id];
                return gap >= range[0] << 2 && gap <= range[1] << 2
                        && Math.abs(target.stats[12] - hero.stats[12]) < 64;
        }
    }

    public final void beginFrame() {
        body = box(hero, 0);
    }

    // Finds the strongest blow on the hero this tick. A bullet is spent on a hit.
    public final void checkContacts() {
        if (hero.stats[21] > 0 || !holds(playerSprites, hero.stats[1])) {
            return;
        }
        for (int g = 0; g < subSprites.length; g++) {
            Hero[] group = actors[subSprites[g]];
            for (int j = 0; group != null && j < group.length; j++) {
                if (group[j].stats[1] != 6 && group[j].active && overlaps(body, box(group[j], 1))) {
                    int damage = damage(group[j]);
                    if (damage > hitDamage) {
                        hitDamage = damage;
                        hitBy = group[j];
                    }
                    if (subSprites[g] == 27 || subSprites[g] == 30) {
                        group[j].stats[1] = 6;
                    }
                }
            }
        }
    }

    public final void updateEffects() {
        hero.game.effects.update();
    }

    // The blow found this tick takes HP and knocks the hero away from it (state 2); he blinks while
    // invincible.
    public final void endFrame() {
        if (hitBy == null) {
            return;
        }
        hero.stats[5] -= hitDamage;
        hero.stats[2] = centre(hitBy) > centre(hero) ? 1 : 0;
        hero.stats[1] = 2;
        hero.stats[19] = 0;
        hero.stats[18] = 0;
        hero.stats[21] = 8;
        hero.attached = false;
        hitBy = null;
        hitDamage = 0;
    }

    /**
     * Mode 0 first takes the blows of the subSprites groups; -1 only applies the rules. arg is not
     * read.
     */
    public final void run(int mode, int arg) {
        struck = false;
        if (mode == 0 && hero.stats[21] <= 0) {
            Hero attacker = attacker(box(hero, 0));
            if (attacker != null) {
                struck = true;
                hurt(attacker);
            }
        }
        for (int i = 0; !stateChanged && rules != null && i < rules.length; i++) {
            int[] row = rules[i];
            if (hero.stats[19] != 0 && row[3] > 0
                    && (row[2] == 0 && hero.stats[18] >= row[3] || row[2] == 1 && hero.stats[19] >= row[3])
                    && hero.stats[1] == row[1] && (row[5] == 2 || row[5] == hero.stats[2])
                    && (row[4] == 100 || Math.abs(random.nextInt() % 100) <= row[4])
                    && (row[7] == -1 || row[7] == hero.stats[15]) && (row[6] == -1 || testCondition(row[6]))) {
                nextState = row[0];
                stateChanged = true;
                hero.stats[19] = 0;
                hero.stats[18] = 0;
            }
        }
    }

    private Hero attacker(int[] target) {
        for (int g = 0; g < subSprites.length; g++) {
            Hero[] group = actors[subSprites[g]];
            for (int j = 0; group != null && j < group.length; j++) {
                if (group[j].stats[1] != 6 && overlaps(target, box(group[j], 1))) {
                    return group[j];
                }
            }
        }
        return null;
    }

    /**
     * A struck enemy loses HP, stays invincible for a while (less with the weapon's attack speed),
     * turns to the attacker and, when it can be, is knocked into state 2, 3 or 4 by the hit strength.
     * The blow that empties its HP pays experience and gold. A switch (no params) only notes it.
     */
    private void hurt(Hero attacker) {
        hero.stats[21] = 10;
        if (params == null) {
            return;
        }
        Hero source = attacker.stats[0] == 41 ? actors[0][0] : attacker;
        hero.stats[5] -= damage(attacker);
        hero.stats[21] = params[0][0] * 100 / (100 + actors[41][0].bonusStats[5]);
        hero.stats[2] = centre(attacker) > centre(hero) ? 1 : 0;
        if (params[0][1] == 1) {
            nextState = Math.max(2, Math.min(4, source.values[10]));
            stateChanged = true;
            hero.stats[19] = 0;
            hero.stats[18] = 0;
        }
        if (hero.stats[5] <= 0 && !hero.dead) {
            hero.dead = true;
            hero.game.gameView.addExperience(params[0][2]);
            hero.game.player.scoreBuffer[2] += params[0][3];
        }
    }

    /**
     * The attacker's attack times the percent its actions give its state, less this actor's
     * defence, at least 1; a critical blow doubles it and a fatal one triples it. The weapon strikes
     * with the hero's attack (stats[10]), his actions, his crit and the weapon's crit and fatal-blow
     * bonuses.
     */
    private int damage(Hero attacker) {
        Hero owner = attacker.stats[0] == 41 ? actors[0][0] : attacker;
        int attack = owner == attacker ? attacker.values[0] : owner.stats[10];
        int crit = owner.values[3] + (owner == attacker ? 0 : attacker.bonusStats[3]);
        int fatal = owner == attacker ? 0 : attacker.bonusStats[4];
        SpawnScheduler runner = owner.stats[0] == 0 ? owner.game.player.spawner : owner.ai;
        int percent = 100;
        for (int i = 0; runner != null && runner.actions != null && i < runner.actions.length; i++) {
            if (runner.actions[i][0] == owner.stats[1]) {
                percent = runner.actions[i][1];
            }
        }
        int damage = Math.max(1, attack * percent / 100 - hero.values[1]);
        if (random.nextInt(100) < fatal) {
            return damage * 3;
        }
        return random.nextInt(100) < crit ? damage * 2 : damage;
    }

    private static int centre(Hero actor) {
        return actor.stats[11] + actor.stats[3] / 2;
    }

    private static boolean holds(int[] list, int value) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    // Box k of the actor's frame on the map, mirrored when it faces left; null when it has none.
    private static int[] box(Hero actor, int k) {
        int[] b = actor.frames[actor.stats[20]][k];
        if (b[2] == 0) {
            return null;
        }
        int x = actor.stats[2] == 1 ? actor.stats[11] + b[0] : actor.stats[11] + actor.stats[3] - b[0] - b[2];
        return new int[] {x, actor.stats[12] + b[1], b[2], b[3]};
    }

    private static boolean overlaps(int[] a, int[] b) {
        return a != null && b != null && a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3]
                && b[1] < a[1] + a[3];
    }
}
