import java.util.Random;

/**
 * One actor: the hero, an enemy, a bullet, a platform. stats follows Player2's comments (1 state,
 * 2 facing, 3 width, 4 height, 5/6 HP, 7/8 skill, 9 level, 10 attack, 11 x, 12 bottom y, 13 patrol
 * range in tiles, 16/17 speeds, 18 loops, 19 ticks in the state, 20 frame, 21 invincibility).
 * values is the group's spriteAp row (0 attack, 1 defence, 3 crit %, 9 enemy flag, 10 hit
 * strength). frames are the group's collision boxes per frame, each {x, y, w, h} from the left
 * edge and the bottom: box 0 the body, box 1 the attack box or a platform's standing surface.
 */
public final class Hero {
    int[] stats = new int[32];
    int[] values = new int[16];
    /**
     * Committed points: the hero's 0 attack and 1 defence; the weapon's 0 attack, 3 crit %, 4 fatal
     * blow % and 5 attack speed %.
     */
    int[] bonusStats = new int[6];
    private int[] bonusApplied = new int[2];
    int[][][] frames;
    SpawnScheduler ai;
    MapRenderer stage;
    GameCanvas game;
    private Random random;
    private int[][] enemyFlags;
    boolean visible;
    boolean active = true;
    boolean dead;
    boolean airborne;
    boolean attached;
    /**
     * The hero's 4 (jumping) and 5 (falling) let gravity pull him; 0 is on the ground.
     */
    int moveState;
    // Player2 sets it to 0 when a movement starts.
    int cooldown;
    int targetRow;
    int targetCol;
    int originX;
    /**
     * The tile kind ahead: a wall at body height, else the floor under the leading foot; -1 none.
     */
    int frontTile = -1;
    private int originY;
    private int gravity;
    private int inertia;
    private int surface = -1;
    private int prevBottom;

    public Hero(MapRenderer stage, GameCanvas game, Random random, int[][] enemyFlags) {
        this.stage = stage;
        this.game = game;
        this.random = random;
        this.enemyFlags = enemyFlags;
    }

    public final void setPosition(int x, int y, boolean origin) {
        stats[11] = x;
        stats[12] = y;
        prevBottom = y;
        if (origin) {
            originX = x;
            originY = y;
        }
    }

    public final void setGravity(int gravity) {
        this.gravity = gravity;
    }

    // Speed lost per tick.
    public final void setInertia(int inertia) {
        this.inertia = inertia;
    }

    /**
     * The state a platform enters at either end of its track: moving away from its spawn point it
     * stops stats[13] tiles away, moving back it stops at the spawn point.
     */
    public final void setSurface(int state) {
        surface = state;
    }

    // Committed points raise attack and defence as soon as they are made.
    public final void tick() {
        for (int k = 0; k < 2; k++) {
            values[k] += bonusStats[k] - bonusApplied[k];
            bonusApplied[k] = bonusStats[k];
        }
    }

    /**
     * Moves along the facing by stats[16] and down by stats[17], then lets gravity act. The hero and
     * the walking enemies (groups below 22) stay inside the map, are stopped by walls and ceilings
     * and land on floors; the hero also lands on platforms (group 50) and rides them.
     */
    public final void move() {
        prevBottom = stats[12];
        boolean solid = stats[0] < 22;
        int step = stats[16];
        if (inertia > 0 && stats[16] > 0) {
            stats[16] = Math.max(0, stats[16] - inertia);
        }
        stats[11] += stats[2] == 1 ? step : -step;
        if (solid) {
            int right = stage.mapCols[stage.currentMap] << 4;
            stats[11] = Math.max(0, Math.min(stats[11], right - stats[3]));
            if (step != 0) {
                flag((stats[2] == 1) == (step > 0) ? 1 : 0);
            }
        }
        stats[12] += stats[17];
        stats[17] += gravity;
        if (stats[0] == 0 && moveState >= 4) {
            stats[17] = Math.min(stats[17] + 4, 16);
        }
        if (solid) {
            if (stats[12] < prevBottom) {
                flag(2);
            } else if (flag(3)) {
                stats[17] = Math.min(stats[17], 0);
                airborne = false;
            } else if (stats[0] == 0) {
                ride();
            }
        }
        if (attached) {
            int[] top = surfaceOf(game.player.actors[targetRow][targetCol]);
            attached = stats[11] + stats[3] > top[0] && stats[11] < top[0] + top[2];
        }
        if (surface >= 0 && (step != 0 || stats[12] != prevBottom)) {
            int dist = Math.abs(stats[11] - originX) + Math.abs(stats[12] - originY);
            if (stats[16] < 0 || stats[17] < 0 ? dist >= stats[13] << 4 : dist == 0) {
                stats[1] = surface;
                stats[19] = 0;
                stats[18] = 0;
            }
        }
        frontTile = kindAt(stats[2] == 1 ? stats[11] + stats[3] : stats[11] - 1, stats[12] - 1, 22);
        if (frontTile < 0) {
            frontTile = kindAt(stats[2] == 1 ? stats[11] + stats[3] - 1 : stats[11], stats[12], 0);
        }
    }

    /**
     * Tests one side against the tiles whose kind lies in enemyFlags[side] (0 left, 1 right, 2 up,
     * 3 floor) and, when blocked, puts the actor back against them. The floor counts the tiles whose
     * top the feet reached during the last move, so the one-way kinds below 22 hold only from above.
     */
    public final boolean flag(int side) {
        int x = stats[11];
        int w = stats[3];
        int y = stats[12];
        int h = stats[4];
        int[] kinds = enemyFlags[side];
        switch (side) {
            case 0:
            case 1: {
                int col = (side == 0 ? x : x + w - 1) >> 4;
                for (int row = (y - h) >> 4; row <= (y - 1) >> 4; row++) {
                    if (blocks(col, row, kinds)) {
                        stats[11] = side == 0 ? (col + 1) << 4 : (col << 4) - w;
                        return true;
                    }
                }
                return false;
            }
            case 2: {
                int row = (y - h) >> 4;
                for (int col = x >> 4; col <= (x + w - 1) >> 4; col++) {
                    if (blocks(col, row, kinds)) {
                        stats[12] = ((row + 1) << 4) + h;
                        stats[17] = 0;
                        return true;
                    }
                }
                return false;
            }
            default:
                if (attached) {
                    return true;
                }
                for (int row = (prevBottom + 15) >> 4; row << 4 <= y; row++) {
                    for (int col = x >> 4; col <= (x + w - 1) >> 4; col++) {
                        if (blocks(col, row, kinds)) {
                            stats[12] = row << 4;
                            return true;
                        }
                    }
                }
                return false;
        }
    }

    // Gives the actor its own rule runner, hurt by the groups listed.
    public final void bindSprites(Hero[][] actors, int[] groups) {
        ai = new SpawnScheduler(this, actors, random);
        ai.subSprites = groups;
    }

    // Lands on a platform whose surface the feet reached, and rides it.
    private void ride() {
        Hero[] platforms = game.player.actors[50];
        for (int j = 0; platforms != null && j < platforms.length; j++) {
            int[] top = surfaceOf(platforms[j]);
            if (platforms[j].stats[1] != 6 && stats[11] + stats[3] > top[0] && stats[11] < top[0] + top[2]
                    && prevBottom <= top[1] + 8 && stats[12] >= top[1]) {
                attached = true;
                targetRow = 50;
                targetCol = j;
                stats[12] = top[1];
                stats[17] = 0;
                airborne = false;
                return;
            }
        }
    }

    private static int[] surfaceOf(Hero platform) {
        int[] box = platform.frames[platform.stats[20]][1];
        return new int[] {platform.stats[11] + box[0], platform.stats[12] + box[1], box[2]};
    }

    private boolean blocks(int col, int row, int[] kinds) {
        int kind = kindAt(col << 4, row << 4, 0);
        return kind >= kinds[0] && kind <= kinds[1];
    }

    // The kind of the tile holding the pixel, or -1; kinds below min do not count.
    private int kindAt(int px, int py, int min) {
        int col = px >> 4;
        int row = py >> 4;
        if (col < 0 || row < 0 || col >= stage.mapCols[stage.currentMap] || row >= stage.mapRows[stage.currentMap]) {
            return -1;
        }
        int kind = stage.currentCells[col][row][0];
        return kind >= min ? kind : -1;
    }
}
