/*
 * Runs every actor of a stage, stored as actors[group][member]: group 0 is the hero, and group 40
 * + playerSlot is an attached group that copies the hero's facing, state and position.
 * prepareStage is called repeatedly, and game.loadPhase picks one loading step per call. Together
 * the steps allocate the groups, read the AI and attribute tables, build images and animation
 * arrays, and place actors through spawnActors. Each frame, handleInput turns keys into
 * performAction and startAttack calls on the hero. update then moves bullets, enemy physics, AI,
 * the hero and the SpawnScheduler rule table, and render draws groups in a caller-given order plus
 * the script effect. update and render read the animation arrays made in step 17 and the spawner
 * made in step 18, so loading must finish first; unload and clearSprites drop the loaded data
 * again.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

// 角色与精灵管理: 资源分批加载、按键处理、逻辑更新与绘制
public final class Player2 {

    // 脚本特效图片(upfir.png)
    Image upfirImage;

    // 各精灵组的图片
    Image[] images;

    // 附加图片
    Image[] extraImages;

    // 移动速度的附加值
    private int moveSpeedBonus = 2;

    // 敌人受击状态2的位移表: {x速度, y速度}
    private int[][] knockbackTable = {{8, -10}, {8, -10}, {8, -5}, {4, 0}, {2, 2}, {2, 8}, {0, 8}};

    // 敌人受击状态3的位移表: {x速度, y速度}
    private int[][] knockUpTable = {{2, -45}, {2, -45}, {2, -25}, {16, -16}, {2, -10}, {2, 8}, {2, 12}, {0, 16},
            {0, 20}, {0, 20}};

    // 敌人受击状态4的位移表: {x速度, y速度}
    private int[][] knockAwayTable = {{20, -5}, {20, -5}, {20, -5}, {30, 0}, {30, 0}, {25, 5}, {10, 16}, {0, 16}};

    // 主角状态2的位移表: {x速度, y速度}
    private int[][] heroKnockbackTable = {{10, -8}, {8, -8}, {6, -4}, {4, 0}, {2, 4}, {0, 8}, {0, 16}};

    // 尚未载入图片的精灵组
    private int[] emptySlots = new int[30];

    // 尚未载入图片的精灵组数量
    private int emptyCount = 0;

    // 全部角色: actors[组][序号]
    Hero[][] actors;

    /**
     * Boot instance handed to the PakLoader built in the constructor; the loading code here only
     * calls Boot's static parseTable directly.
     */
    private Boot decoder;

    /**
     * Built in load step 18 around the hero and the actors table. Each frame, update reads its
     * rules and calls beginFrame, checkContacts, updateEffects and endFrame on it, so update must
     * not run before step 18. unload and clearSprites set it back to null.
     */
    SpawnScheduler spawner;

    GameCanvas game;

    /**
     * Map renderer passed to every Hero that spawnActors creates. This class reads its map width,
     * columns times tile width, to park group 27 bullets that leave the map.
     */
    private MapRenderer stage;

    /**
     * Camera whose x, y, width and height bound the visibility tests. The hero code also writes
     * its bodyHeight, shaking, shakeFrames and falling fields.
     */
    private Camera viewport;

    /**
     * One generator shared by every Hero and by the spawner, so all random choices of a stage draw
     * from the same sequence, including the chance column of the hero's rule table.
     */
    private Random random;

    // 本关用到的精灵组
    private int[] spriteIds = new int[40];

    // 组号不大于30的精灵组
    private int[] lowSpriteIds = new int[30];

    // 组号大于30的精灵组
    private int[] highSpriteIds = new int[30];

    /**
     * Number of filled entries at the front of spriteIds. Load step 4 resets it and appends one
     * entry per group it allocates; steps 7 and 9 read only that many entries.
     */
    private int spriteCount = 0;

    /**
     * Counts of the entries that step 7 splits into lowSpriteIds and highSpriteIds. Step 7 appends
     * without zeroing them itself, so it relies on step 4 having reset both first.
     */
    private int lowCount = 0;

    private int highCount = 0;

    // 当前角色, 其附属精灵组为 40 + playerSlot
    byte playerSlot = 1;

    // 连招索引(0-3)
    private byte comboIndex;

    // 连招各段的状态码
    private byte[] attackStates = {11, 12, 13, 14};

    // 技能对应的消耗与状态列
    private byte[] spellIndex = {0, 1, 2, 3};

    // 各角色技能的状态码
    private byte[][] spellStates = {{18, 19, 20, 21}, {23, 24, 25, 26}};

    // 移动速度: [0]=空中 [1]=地面
    private int[] moveSpeeds = {7, 6};

    /**
     * Group numbers in the form render takes as its sprites argument. render walks them in array
     * order, so a group listed later is drawn after, and so over, the groups before it.
     */
    int[] renderGroups = {53, 55, 36, 37, 49, 50, 9, 4, 5, 6, 7, 12, 27, 30, 0, 41, 45};

    /**
     * Holds the per-group data read from the pak files: image bytes, frame and animation tables
     * and the AI tables. Steps 7, 8, 9 and 11 fill it, and unload and clearSprites call its clear.
     */
    PakLoader spriteLoader;

    // 动画播放状态
    int[][] currentAnim;
    /**
     * Updates spent on the current animation frame, compared with that frame's duration in
     * animateActor.
     */
    int[][] animTimer;
    /**
     * Position in the current animation's frame list; animateActor wraps it to 0 at the end, and
     * the hero's attached group is drawn at the hero's value.
     */
    int[][] animIndex;
    /**
     * State animateActor saw last time for each actor; a different stats[1] restarts the animation
     * at its first frame.
     */
    int[][] lastState;
    /**
     * Facing copied from stats[2] whenever animateActor sees a state change.
     */
    int[][] lastFacing;

    // 各精灵组的初始属性
    private int[][] spriteSpecs = {{0, 0, 1, 33, 50, 80, 80, 50, 50, 1}, {1}, {2}, {3}, {4, 0, 0, 40, 80, 4000, 4000},
            {5, 0, 0, 24, 52, 100, 100}, {6, 0, 0, 24, 53, 100, 100}, {7, 0, 0, 20, 60, 130, 130}, {8},
            {9, 0, 1, 69, 60, 170, 170}, {10}, {11}, {12, 0, 1, 32, 57, 200, 200}, {13}, {14}, {15}, {16}, {17}, {18},
            {19}, {20}, {21}, {22}, {23}, {24}, {25}, {26}, {27, 6, 0, 8, 4, 2500, 2500}, {28}, {29},
            {30, 6, 0, 11, 35, 15000, 15000}, {31}, {32}, {33}, {34}, {35}, {36, 0, 0, 39, 22, 10, 10},
            {37, 0, 0, 16, 16, 10, 10}, {38}, {39}, {40}, {41, 6, 0, 33, 50, 60, 60, 60, 60, 1}, {42}, {43}, {44},
            {45, 6, 0, 33, 50, 60, 60}, {46}, {47}, {48}, {49, 0, 0, 48, 48, 60, 60}, {50, 0, 0, 64, 19, 60, 60}, {51},
            {52}, {53, 0, 0, 15, 37, 60, 60}, {54}, {55, 0, 0, 28, 25, 60, 60}};

    // spriteAp.txt 的数据
    short[][] spriteAp;

    // setenemyAP.txt 的数据(只保留当前关卡)
    short[][][] enemyAp;

    /**
     * Four ints created in load step 5 and kept by clearSprites; capScore clamps entry 2 below one
     * million.
     */
    int[] scoreBuffer;

    /**
     * Compared with shotInterval before a shot outside game state 7, and set back to 0 when that
     * shot key is taken.
     */
    int shotTimer;

    /**
     * Lowest shotTimer value at which the shoot key is accepted outside game state 7.
     */
    int shotInterval = 200;

    /**
     * updateBonuses sets entry 4 to 1 once the hero's stats[9] reaches 99; unload sets every entry
     * back to 0.
     */
    int[] bonusCounts = {0, 0, 0, 0, 0};

    /**
     * updateBonuses recomputes entries 1 and 4 from the stats[9] values; unload sets all five
     * entries to 100.
     */
    int[] bonusValues = {2000, 2000, 2000, 2000, 200};

    /**
     * Multiplier used by both formulas in updateBonuses.
     */
    private int bonusScale = 100;

    // Experience a kill gives, by the kind in its group's _1 table (1-12, read as growth[kind - 1]).
    int[] growth = {5, 8, 12, 16, 20, 25, 30, 40, 50, 60, 80, 300};

    // 技能消耗: [角色][技能]
    private int[][] spellCosts = {{10, 20, 30, 50}, {10, 20, 30, 50}, {20, 35, 55, 80}, {30, 50, 70, 100}};

    // 技能剩余冷却帧数
    int[] attackCds = {0, 0, 0, 0};

    // 技能冷却帧数
    int[] attackCdTimes = {50, 100, 150, 200};

    /**
     * Delays indexed by group number minus one. spawnActors overwrites entries 4 to 11, for groups
     * 5 to 12, with column 3 of the current stage's enemyAp row when that row holds more than
     * three values.
     */
    int[] spawnDelays = {300, 900, 1500, 2000, 400, 50, 300, 0, 800, 500, 400, 600, 700, 200, 500, 700, 900, 1100,
            1400, 0};

    /**
     * Passed to the constructor of every Hero that spawnActors creates.
     */
    int[][] enemyFlags = {{22, 49}, {22, 49}, {22, 49}, {0, 49}};

    int[][] enemyRanges = {{9, 27}, {23, 52}, {12, 50}, {9, 54}, {9, 37}, {4, 26}, {4, 24}, {4, 24}, {4, 24},
            {10, 60}, {4, 26}, {4, 20}, {4, 22}};

    /**
     * Row 0 is handed to the spawner as its playerSprites in load step 18.
     */
    private int[][] playerSpriteIds = {{2, 0, 1, 11, 12, 13, 14, 15, 16, 17, 35}};

    /**
     * Row 0 goes to the spawner as subSprites. In load step 19, groups 4, 5, 6, 7, 9, 12 and 36
     * are bound to row 1, {41, 45}, and groups 27, 30, 45, 53 and 55 to the empty row 2.
     */
    private int[][] subSpriteIds = {{4, 6, 7, 9, 12, 27, 30, 49, 53, 55}, {41, 45}, new int[0]};

    // 可见区域向四周的扩展量
    private int viewMarginLeft;
    /**
     * updateVisibility sets these margins again for every group it visits.
     */
    private int viewMarginRight;
    private int viewMarginTop;
    private int viewMarginBottom;

    // 脚本特效播放状态: [0]=结束标志 [1]=当前画面 [2]=当前步骤 [3]=步骤内帧计数 [4]=剩余循环次数
    private int[] phaseState = {0, 0, 0, 0, 0};

    /**
     * Set by startScriptEffect. Cleared when the last loop ends and by load step 17.
     */
    boolean scriptRunning = false;

    // 脚本特效的图块: {?, x, y, 宽, 高}
    private int[][] scriptSprites = {{0, 0, 0, 4, 85}, {0, 4, 1, 25, 12}, {0, 4, 13, 27, 11}, {0, 4, 24, 44, 36},
            {0, 8, 63, 33, 26}, {0, 0, 0, 4, 41}, {0, 0, 0, 4, 41}};

    // 脚本特效各画面: {图块, x偏移, y偏移, 变换}
    private int[][][] scriptSteps = {{{0, 4, -77, 0}, {0, 16, -56, 0}, {5, 7, -41, 0}, {5, 8, -51, 0}, {0, 23, -76, 0},
            {5, 9, -41, 0}, {5, 10, -63, 0}, {5, 25, -41, 0}, {6, 11, -22, 0}, {0, 24, -99, 0}},
            {{0, 6, -108, 0}, {0, 7, -104, 0}, {5, 10, -41, 0}, {0, 5, -84, 0}, {0, 23, -128, 0}, {5, 11, -87, 0},
            {6, 25, -90, 0}, {0, 12, -108, 0}, {0, 12, -106, 0}, {5, 24, -141, 0}, {0, 21, -150, 0}, {0, 32, -75, 0}},
            {{0, 6, -108, 0}, {0, 5, -140, 0}, {5, 30, -74, 0}, {0, 6, -125, 0}, {0, 24, -90, 0}, {5, 11, -41, 0},
            {6, 26, -117, 0}, {0, 13, -101, 0}, {0, 7, -122, 0}, {5, 32, -105, 0}, {0, 15, -174, 0}, {0, 32, -75, 0},
            {2, -22, -19, 0}, {2, -7, -30, 0}, {2, 11, -39, 0}, {1, -11, -13, 0}},
            {{0, 8, -162, 0}, {0, 32, -164, 0}, {5, 30, -74, 0}, {0, 4, -86, 0}, {0, 24, -90, 0}, {5, 14, -51, 0},
            {6, 29, -83, 0}, {0, 12, -86, 0}, {0, 29, -79, 0}, {5, 30, -98, 0}, {0, 14, -141, 0}, {0, 29, -121, 0},
            {2, -7, -30, 0}, {2, 11, -39, 0}, {2, 26, -49, 0}, {2, 32, -56, 0}, {1, 24, -66, 0}, {4, -19, -37, 0}},
            {{0, 6, -108, 0}, {0, 5, -113, 0}, {5, 30, -74, 0}, {0, 29, -145, 0}, {0, 24, -90, 0}, {6, 26, -117, 0},
            {0, 13, -101, 0}, {0, 27, -139, 0}, {5, 32, -105, 0}, {0, 11, -136, 0}, {0, 37, -182, 0}, {2, 11, -39, 0},
            {2, 26, -49, 0}, {2, 32, -56, 0}, {1, 24, -66, 0}, {3, -14, -56, 0}, {1, 6, -76, 0}, {1, -6, -83, 0},
            {2, -14, -91, 0}, {4, -14, -105, 0}},
            {{0, 6, -108, 0}, {0, 5, -140, 0}, {5, 30, -74, 0}, {0, 6, -125, 0}, {0, 24, -90, 0}, {5, 11, -41, 0},
            {6, 26, -117, 0}, {0, 13, -101, 0}, {0, 7, -122, 0}, {5, 32, -105, 0}, {0, 15, -174, 0}, {0, 32, -75, 0},
            {2, 32, -56, 0}, {1, 24, -66, 0}, {1, 6, -76, 0}, {1, -6, -83, 0}, {2, -14, -91, 0}, {4, 17, -66, 0},
            {2, 3, -100, 0}, {2, 23, -108, 0}, {2, 29, -116, 0}, {1, 17, -127, 0}, {3, -13, -150, 0}},
            {{0, 32, -80, 0}, {0, 5, -140, 0}, {5, 30, -74, 0}, {0, 36, -88, 0}, {0, 18, -55, 0}, {5, 3, -82, 0},
            {6, 26, -117, 0}, {0, 22, -87, 0}, {0, 25, -83, 0}, {5, 32, -105, 0}, {0, 11, -93, 0}, {0, 34, -184, 0},
            {1, -6, -83, 0}, {2, -14, -91, 0}, {2, 3, -100, 0}, {2, 23, -108, 0}, {2, 29, -116, 0}, {1, 17, -127, 0},
            {3, -15, -87, 0}, {1, -2, -138, 0}, {1, -8, -147, 0}, {2, -2, -154, 0}, {2, 16, -165, 0}},
            {{0, 44, -82, 0}, {0, 4, -85, 0}, {5, 42, -73, 0}, {0, 42, -95, 0}, {0, 43, -146, 0}, {5, 3, -82, 0},
            {6, 26, -117, 0}, {0, 43, -95, 0}, {0, 4, -116, 0}, {5, 22, -98, 0}, {0, 4, -99, 0}, {0, 15, -145, 0},
            {2, 23, -108, 0}, {2, 29, -116, 0}, {1, 17, -127, 0}, {1, -2, -138, 0}, {1, -8, -147, 0}, {2, -2, -154, 0},
            {2, 16, -165, 0}, {4, 12, -117, 0}, {2, 34, -173, 0}, {1, 27, -184, 0}, {1, 2, -198, 0}},
            {{0, 20, -138, 0}, {0, 8, -88, 0}, {5, 11, -114, 0}, {0, 17, -130, 0}, {0, 20, -134, 0}, {5, 24, -119, 0},
            {6, 16, -77, 0}, {0, 18, -151, 0}, {0, 16, -155, 0}, {5, 22, -119, 0}, {0, 29, -132, 0}, {0, 15, -168, 0},
            {1, -8, -147, 0}, {2, -2, -154, 0}, {2, 16, -165, 0}, {2, 34, -173, 0}, {1, 27, -184, 0}, {1, 2, -198, 0},
            {3, -9, -158, 0}},
            {{0, 25, -157, 0}, {5, 17, -133, 0}, {0, 16, -179, 0}, {0, 14, -179, 0}, {5, 17, -134, 0}, {0, 16, -172, 0},
            {0, 10, -178, 0}, {2, 34, -173, 0}, {1, 27, -184, 0}, {1, 2, -198, 0}, {4, 23, -182, 0}},
            {{0, 16, -255, 0}, {0, 18, -234, 0}, {5, 21, -181, 0}, {0, 23, -202, 0}, {0, 15, -211, 0}, {1, 2, -198, 0},
            {3, -5, -212, 0}}, {{0, 15, -256, 0}}};

    // 脚本特效步骤: {持续帧数, 画面}
    private int[][] phaseTable = {{1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {1, 7}, {1, 8}, {1, 9},
            {1, 10}, {1, 11}};

    int[] stageIds = {27, 30, 45};

    // 各关卡主角出生点: {格x, 格y, 朝向}
    private int[][] stageSpawnInfo = {{5, 16, 1}, {58, 16, 0}, {0, 16, 1}, {0, 16, 1}, {88, 36, 0}, {0, 16, 1},
            {0, 16, 1}, {73, 16, 0}, {73, 16, 0}, {0, 16, 1}, {73, 16, 0}, {1, 14, 1}};

    // 当前绘制的变换方式
    private int facing;

    // 当前绘制的图块区域
    private int frameX;
    private int frameY;
    private int frameW;
    private int frameH;

    // 各关卡的精灵组配置: {组号, 数量, 组号, 数量, ...}
    int[][] stageSprites = {{0, 1}, {5, 5, 6, 4, 7, 2, 9, 2, 36, 2, 37, 4, 49, 9},
            {5, 5, 6, 4, 7, 2, 9, 2, 36, 2, 37, 4, 49, 9, 55, 3},
            {5, 4, 6, 2, 7, 2, 9, 1, 12, 6, 36, 3, 37, 10, 49, 14, 55, 3},
            {5, 5, 6, 4, 7, 4, 9, 5, 12, 4, 36, 3, 37, 12, 49, 27}, {5, 2, 7, 2, 9, 2, 12, 2, 37, 14, 49, 34, 50, 6},
            {5, 2, 7, 2, 9, 2, 12, 2, 37, 11, 49, 18, 50, 5, 53, 2}, {5, 2, 7, 2, 9, 2, 12, 2, 37, 14, 49, 34, 50, 6},
            {5, 1, 7, 2, 9, 3, 12, 4, 37, 11, 49, 18, 50, 5, 53, 2}, {7, 2, 9, 3, 12, 4, 37, 22, 49, 51, 50, 10, 53, 1},
            {6, 3, 7, 2, 9, 3, 12, 4, 37, 22, 49, 51, 50, 10, 53, 1}, {4, 1}};

    // 为真时本帧不触发连招, 每帧结束时清除
    boolean comboLocked = false;

    // 空中二段跳是否已用
    private byte airJumpCount = 0;

    /**
     * Only the Boot, the loader built on it and the shared Random are made here. Images, actors
     * and every stage table stay null until prepareStage runs its steps.
     */
    public Player2(GameCanvas game, Camera viewport, MapRenderer stage) {
        this.game = game;
        this.viewport = viewport;
        this.stage = stage;
        decoder = new Boot();
        spriteLoader = new PakLoader(decoder);
        random = new Random();
    }

    // 按出生数据初始化各角色的属性与位置
    public final void spawnActors(int[][] actorSpawns, int[] spawnCounts, boolean resetPlayer) {
        // Group 0 is included only on a full reset. Without one, the attached groups 40 to 43 are
        // skipped as well, so a partial respawn leaves the hero and those groups as they are.
        // Groups that were never allocated are skipped in both cases.
        for (int i = resetPlayer ? 0 : 1; i < actors.length; i++) {
            // 不重置主角时跳过附属组(40-43)
            if (!resetPlayer && i >= 40 && i <= 43 || actors[i] == null) { continue; }
            for (int j = 0; j < actors[i].length; j++) {
                // A Hero is created on first use and reused after that, so a later call only
                // rewrites the fields set below.
                if (actors[i][j] == null) {
                    actors[i][j] = new Hero(stage, game, random, enemyFlags);
                }
                Hero actor = actors[i][j];
                int[] spec = spriteSpecs[i];
                short[] ap = spriteAp[i];
                // 载入基础属性(朝向除外)
                for (int k = 0; k < spec.length; k++) {
                    // spriteSpecs rows differ in length. {5, 0, 0, 24, 52, 100, 100} sets
                    // stats[0]=5, stats[1]=0, stats[3]=24, stats[4]=52 and stats[5]=stats[6]=100,
                    // while a row like {8} only sets stats[0]. The facing comes from the spawn
                    // rows further down.
                    if (k != 2) {
                        actor.stats[k] = spec[k];
                    }
                }
                // A group with no spriteAp row keeps whatever values its members already had.
                if (ap != null) {
                    for (int k = 0; k < ap.length; k++) {
                        actor.values[k] = ap[k];
                    }
                    // values[9] becomes 1 when stats[0] is neither 0 nor in 40 to 48, and 0
                    // otherwise. For example, group 5 gets 1 and group 41 gets 0.
                    if (actor.stats[0] != 0 && (actor.stats[0] < 40 || actor.stats[0] > 48)) {
                        actor.values[9] = 1;
                    } else {
                        actor.values[9] = 0;
                    }
                }
                // A respawned actor is marked alive and stats[15] is cleared. stats[29] starts
                // equal to stats[5], the same copy update makes after each tick.
                actor.dead = false;
                actor.stats[15] = 0;
                actor.stats[29] = actor.stats[5];
                // 当前关卡对组5-12另有属性设定时覆盖
                if (game.mapId < 11 && i > 4 && i < 13 && enemyAp[game.mapId][i - 5].length > 3) {
                    // Groups 5 to 12 map to rows 0 to 7 of the current stage's enemyAp table; for
                    // example, group 7 on map 2 reads enemyAp[2][2]. Map ids 11 and up never use
                    // it, and a row of three values or fewer keeps the defaults.
                    short[] stageAp = enemyAp[game.mapId][i - 5];
                    actor.values[0] = stageAp[0];
                    actor.values[1] = stageAp[1];
                    // Column 2 sets both stats[5] and stats[6], so an actor with a stage override
                    // starts with both equal.
                    actor.stats[5] = stageAp[2];
                    actor.stats[6] = stageAp[2];
                    actor.stats[29] = actor.stats[5];
                    // Column 3 replaces spawnDelays[i - 1]; group 5 writes entry 4.
                    spawnDelays[i - 1] = enemyAp[game.mapId][i - 5][3];
                }
                // Groups 0-4 start visible. The rest stay hidden until updateVisibility finds them
                // on screen.
                actors[i][j].visible = i <= 4;
            }
        }
        // 各组已分配的数量
        int[] spawnTracker = new int[spriteSpecs.length];
        // Each spawn row is {group, facing, x, y, extra}. The n-th row that names a group fills
        // actors[group][n], counted in spawnTracker, so a stage must not list more rows for a
        // group than stageSprites allocates for it.
        if (actorSpawns != null) {
            for (int i = 0; i < actorSpawns.length; i++) {
                // Any nonzero facing becomes 1, so the facing stored below is always 0 or 1.
                if (actorSpawns[i][1] != 0) { actorSpawns[i][1] = 1; }
                if (actorSpawns[i][0] > 0) {
                    actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[2] = actorSpawns[i][1];
                    actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].setPosition(actorSpawns[i][2], actorSpawns[i][3], true);
                    actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[29] = actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[5];
                }
                // 主角放到关卡出生点
                else if (resetPlayer) {
                    // A row for group 0 never uses its own x and y. The hero goes to the stage's
                    // entry in stageSpawnInfo instead, and only on a full reset.
                    actors[0][0].stats[2] = stageSpawnInfo[game.mapId][2];
                    // The spawn cells are shifted left by 4, which multiplies them by 16: map 4's
                    // {88, 36, 0} puts the hero at (1408, 576) facing 0. The hero is also reset to
                    // state 0 and frame 0 with vertical speed 0, made visible and taken off any
                    // actor it stood on.
                    actors[0][0].setPosition(stageSpawnInfo[game.mapId][0] << 4, stageSpawnInfo[game.mapId][1] << 4, true);
                    actors[0][0].stats[1] = 0;
                    actors[0][0].stats[20] = 0;
                    actors[0][0].stats[17] = 0;
                    actors[0][0].visible = true;
                    actors[0][0].attached = false;
                }
                // 出生数据第5项的附加参数
                switch (actorSpawns[i][0]) {

                    // For these groups, extra % 100 becomes stats[13], the walk distance in tiles
                    // that update checks. The facing becomes stats[23], which decides on which
                    // side of originX that distance lies. An extra of 305 gives a distance of 5.
                    case 5: case 6: case 7: case 9: case 12:
                        actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[13] = actorSpawns[i][4] % 100;
                        actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[23] = actorSpawns[i][1];
                    break;

                    // extra / 100 picks the starting state and frame: 0 or 1 give state 0 frame 0,
                    // 2 gives state 11 frame 2, 3 gives state 1 frame 1 and 4 gives state 12 frame
                    // 3. Any other value leaves both as set earlier. An extra of 250 takes case 2.
                    case 37:
                        actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[23] = actorSpawns[i][4] / 100;
                        switch (actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[23]) {
                            case 0: case 1:
                                actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[1] = 0;
                                actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[20] = 0;
                                break;
                            case 2:
                                actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[1] = 11;
                                actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[20] = 2;
                                break;
                            case 3:
                                actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[1] = 1;
                                actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[20] = 1;
                                break;
                            case 4:
                                actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[1] = 12;
                                actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[20] = 3;
                                break;

                        }
                    break;

                    // extra % 100 becomes stats[23], which update compares with 0 and 1 whenever
                    // group 36's first member changes state. An extra of 200 or more starts the
                    // actor in state 1 at frame 4; anything lower starts it in state 0 at frame 0.
                    case 49:
                        actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[23] = actorSpawns[i][4] % 100;
                        if (actorSpawns[i][4] >= 200) {
                            actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[1] = 1;
                            actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[20] = 4;
                        }
                        else {
                            actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[1] = 0;
                            actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[20] = 0;
                        }
                    break;

                    // Both halves of extra are kept: 123 gives stats[13] = 23 and stats[23] = 1.
                    // For group 50, update moves state 0 on after ten updates, to state 1 when
                    // stats[23] is 1 or 2 and to state 13 otherwise.
                    case 50:
                        actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[13] = actorSpawns[i][4] % 100;
                        actors[actorSpawns[i][0]][spawnTracker[actorSpawns[i][0]]].stats[23] = actorSpawns[i][4] / 100;
                    break;

                }
                // Counted after the switch, so the cases above address the member this row fills.
                // A group 0 row also raises spawnTracker[0].
                spawnTracker[actorSpawns[i][0]]++;
            }
        }
        // 未分配出生数据的剩余角色设为死亡状态
        for (int i = 0; i < spawnCounts.length; i += 2) {
            // spawnCounts is a stageSprites row of {group, count} pairs. Members that received no
            // spawn row are parked in state 6, hidden and detached: with {5, 5, ...} and three
            // rows for group 5, actors[5][3] and actors[5][4] are parked. Group 0 never passes the
            // first test.
            if (spawnCounts[i] > 0 && spawnTracker[spawnCounts[i]] < spawnCounts[i + 1]) {
                for (int j = spawnTracker[spawnCounts[i]]; j < spawnCounts[i + 1]; j++) {
                    actors[spawnCounts[i]][j].stats[1] = 6;
                    actors[spawnCounts[i]][j].stats[20] = 0;
                    actors[spawnCounts[i]][j].stats[17] = 0;
                    actors[spawnCounts[i]][j].visible = false;
                    actors[spawnCounts[i]][j].attached = false;

                    // Groups 1 to 4 stay visible even when parked.
                    if (spawnCounts[i] < 5) {
                        actors[spawnCounts[i]][j].visible = true;
                    }
                }
            }
        }
    }

    /**
     * Decodes one image into target[imageIndex]. If the bytes are null or cannot be decoded, the
     * exception is printed and the slot keeps its previous content, which the load steps only call
     * on while it is null.
     */
    private static void createImage(Image[] target, byte[] imageBytes, int imageIndex) {
        try {
            target[imageIndex] = Image.createImage(imageBytes, 0, imageBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 把动画数据中的变换码换成绘制用的变换方式, group 0 为朝左, 1 为朝右
    private void setFacing(int group, int index) {
        // The left-facing table is the right-facing one shifted by four: left code k gives the
        // same value as right code (k + 4) % 8. So left 0 equals right 4, giving 2, and left 4
        // equals right 0, giving 0. A code outside 0 to 7 leaves facing at its value from the
        // previous call.
        if (group == 0) {
            switch (index) {
                case 0:
                    facing = 2;
                    break;
                case 1:
                    facing = 4;
                    break;
                case 2:
                    facing = 1;
                    break;
                case 3:
                    facing = 7;
                    break;
                case 4:
                    facing = 0;
                    break;
                case 5:
                    facing = 5;
                    break;
                case 6:
                    facing = 3;
                    break;
                case 7:
                    facing = 6;
                    break;
            }
        } else {
            switch (index) {
                case 0:
                    facing = 0;
                    break;
                case 1:
                    facing = 5;
                    break;
                case 2:
                    facing = 3;
                    break;
                case 3:
                    facing = 6;
                    break;
                case 4:
                    facing = 2;
                    break;
                case 5:
                    facing = 4;
                    break;
                case 6:
                    facing = 1;
                    break;
                case 7:
                    facing = 7;
                    break;
            }
        }
    }

    /**
     * Entry 0 of a rectangle row is not read here. render uses it to choose between images and
     * extraImages[0], and script rectangles ignore it.
     */
    private void setFrameRect(int[] frameRect) {
        frameX = frameRect[1];
        frameY = frameRect[2];
        frameW = frameRect[3];
        frameH = frameRect[4];
    }

    // 按当前加载步骤分批载入关卡精灵资源
    public final void prepareStage(int[][] enemyEventSets) {

        // Each call runs one step, chosen by game.loadPhase, and the steps depend on each other.
        // Step 7 needs the spriteIds from step 4, and step 8 needs the split made in step 7. Step
        // 6 needs emptyCount reset by step 15, and step 11 needs the slot list from step 6. Steps
        // 12-14 need the bytes loaded in step 11. Step 17 needs the tables from step 16, and step
        // 19 needs the AI tables from step 9.
        switch (game.loadPhase) {


        case 4: // 为本关用到的精灵组创建数组

            // The three arrays are made once and kept across stages. A group still allocated from
            // an earlier call is not listed in spriteIds again, and clearSprites nulls each group
            // row so that every group is allocated and listed afresh.
            if (images == null) images        = new Image[56];
            if (extraImages == null) extraImages   = new Image[5];
            if (actors == null) actors           = new Hero[56][];

            int[] groups = stageSprites[game.mapId];

            // The counters restart at zero, so spriteIds describes only the groups allocated by
            // this call.
            spriteCount = lowCount = highCount = 0;

            for (int i = 0; i < groups.length; i += 2) {

                if (actors[groups[i]] == null) {

                    // Group 0 gets a single member whatever count the stage gives it.
                    if (groups[i] > 0) {

                        actors[groups[i]] = new Hero[groups[i + 1]];
                        spriteIds[spriteCount] = groups[i];
                        spriteCount++;
                    }
                    else { actors[0] = new Hero[1]; spriteIds[spriteCount] = 0; spriteCount++; }
                }
            }

            // 主角组必须存在
            if (actors[0] == null) { actors[0] = new Hero[1]; spriteIds[spriteCount] = 0; spriteCount++; }

            // 主角的附属组41和45
            if (actors[0] != null) {

                // Groups 41 and 45 get fresh arrays on every run of this step, even when they
                // already exist. Group 45 has two members for syncClone to release.
                actors[41] = new Hero[1]; spriteIds[spriteCount] = 41; spriteCount++;
                actors[45] = new Hero[2]; spriteIds[spriteCount] = 45; spriteCount++;
            }

            // 组4发射的子弹组27
            if (actors[4] != null && actors[27] == null) { actors[27] = new Hero[6]; spriteIds[spriteCount] = 27; spriteCount++; }

            // 组5、6、7、9、53发射的子弹组27
            if ((actors[5] != null || actors[6] != null || actors[7] != null
              || actors[9] != null || actors[53] != null) && actors[27] == null) {
                // The 50-slot pool is made only when group 4 did not already make the 6-slot one
                // above. A stage with group 4 and any of these shooters therefore shares those 6
                // bullets.
                actors[27] = new Hero[50];
                spriteIds[spriteCount] = 27; spriteCount++;
            }
            // 组9发射的子弹组30
            if (actors[9] != null) { actors[30] = new Hero[5]; spriteIds[spriteCount] = 30; spriteCount++; }

            break;

            // Resets emptyCount for step 6 and loads the script effect image once; the image stays
            // until unload or clearSprites.
            case 15:

                emptyCount = 0;

                    if (upfirImage == null) {

                        try { upfirImage = Image.createImage("/SpriteImage/upfir.png"); }
                        catch (Exception e) { e.printStackTrace(); }
                    }
                break;

            case 8:

                // Loads the batch of groups numbered above 30 that step 7 split off, passing 1 as
                // the last argument where the first batch passes 0.
                spriteLoader.loadGroups(highSpriteIds, highCount, actors.length, 1);
            break;

            case 7: // 按组号分成两批, 先载入组号不大于30的一批

                // Groups 0 to 30 go to the low list and 31 and up to the high list: spriteIds {0,
                // 5, 41, 45, 27} split into {0, 5, 27} and {41, 45}.
                for (int i = 0; i < spriteCount; i++) {

                    if (spriteIds[i] > 30) {

                        highSpriteIds[highCount] = spriteIds[i];
                        highCount++;
                    }
                    else {

                        lowSpriteIds[lowCount] = spriteIds[i];
                        lowCount++;
                    }
                }

                    spriteLoader.loadGroups(lowSpriteIds, lowCount, actors.length, 0);
                break;

            case 18: // 把动画数据交给各角色

                for (int i = 0; i < actors.length; i++) {

                    if (actors[i] == null) continue;

                    // All members of a group share one frameData array. This needs every member to
                    // exist, which spawnActors ensures in step 17, so step 18 must follow step 17.
                    for (int j = 0; j < actors[i].length; j++) { actors[i][j].frames = spriteLoader.frameData[i]; }
                }

                    if (actors[0] != null) {

                        // The spawner works on the hero with group 0's AI, aiStates[0] read from
                        // Enemy0_2 and aiActions[0] from Enemy0_3 in step 9. Step 4 makes sure
                        // group 0 exists, so after it this branch is taken.
                        spawner = new SpawnScheduler(actors[0][0], actors, random);
                        spawner.rules = spriteLoader.aiStates[0];
                        spawner.actions = spriteLoader.aiActions[0];
                        spawner.playerSprites = playerSpriteIds[0];
                        spawner.subSprites = subSpriteIds[0];
                    }
                break;

            case 16:

                    if (spriteAp == null) {

                        // Read once and kept across stages; rows are indexed by group number and
                        // copied into Hero.values by spawnActors.
                        spriteAp = new TextGridReader(getClass().getResourceAsStream("/uinum/spriteAp.txt")).readTable();
                    }

                // 只保留当前关卡的数据
                if (enemyAp == null) {

                    // Only the current map's table is kept, and the others are dropped right after
                    // reading. Because reading is skipped while enemyAp exists, a later stage with
                    // another mapId relies on unload or clearSprites having cleared it first.
                    enemyAp = new TextGridReader(getClass().getResourceAsStream("/uinum/setenemyAP.txt")).readTables();

                    for (int i = 0; i < enemyAp.length; i++) {

                        if (game.mapId != i) enemyAp[i] = null;
                    }
                }
                break;

            case 9: // 从 sprai.pak 载入各组的AI数据
                {
                    // Two passes over spriteIds: the first counts pak entries per group, and the
                    // second names them and stores each group's first index. Group 0 uses files _2
                    // and _3, the second case list _1, _2 and _3, the third list only _2, and any
                    // other group none. For spriteIds {0, 5, 27} that gives 6 entries, starting at
                    // 0, 2 and 5.
                    int entryCount = 0;
                    int[] entryStart = new int[spriteCount];
                    for (int i = 0; i < spriteCount; i++) {
                        switch (spriteIds[i]) {
                            case 0:
                                entryCount += 2;
                                break;
                            case 1: case 4: case 5: case 6: case 7: case 8: case 9:
                            case 12: case 16: case 17: case 19: case 20:
                                entryCount += 3;
                                break;
                            case 22: case 27: case 30: case 32: case 33: case 36: case 44: case 45:
                            case 51: case 52: case 53: case 55: case 60: case 64: case 65:
                                entryCount++;
                                break;
                        }
                    }
                    String[] entryNames = new String[entryCount];
                    int next = 0;
                    for (int i = 0; i < spriteCount; i++) {
                        switch (spriteIds[i]) {
                            case 0:
                                entryStart[i] = next;
                                entryNames[next] = "/SpAi/Enemy" + spriteIds[i] + "_2.txt";
                                next++;
                                entryNames[next] = "/SpAi/Enemy" + spriteIds[i] + "_3.txt";
                                next++;
                                break;
                            case 1: case 4: case 5: case 6: case 7: case 8: case 9:
                            case 12: case 16: case 17: case 19: case 20:
                                entryStart[i] = next;
                                entryNames[next] = "/SpAi/Enemy" + spriteIds[i] + "_1.txt";
                                next++;
                                entryNames[next] = "/SpAi/Enemy" + spriteIds[i] + "_2.txt";
                                next++;
                                entryNames[next] = "/SpAi/Enemy" + spriteIds[i] + "_3.txt";
                                next++;
                                break;
                            case 22: case 27: case 30: case 32: case 33: case 36: case 44: case 45:
                            case 51: case 52: case 53: case 55: case 60: case 64: case 65:
                                entryStart[i] = next;
                                entryNames[next] = "/SpAi/Enemy" + spriteIds[i] + "_2.txt";
                                next++;
                                break;
                        }
                    }
                    // entries is set to null at the end of this step, so every run reads the pak
                    // again with its own list of names.
                    if (spriteLoader.entries == null) {
                        spriteLoader.entries = PakLoader.readPak("/Sprite/sprai.pak", entryNames);
                    }
                    // The AI tables are sized by group count once and filled group by group, so
                    // rows loaded for earlier stages stay in place.
                    if (spriteLoader.aiStates == null) {
                        spriteLoader.aiStates = new int[actors.length][][];
                        spriteLoader.aiParams = new int[actors.length][][];
                        spriteLoader.aiActions = new int[actors.length][][];
                    }
                    for (int i = 0; i < spriteCount; i++) {
                        switch (spriteIds[i]) {
                            case 0:
                                spriteLoader.loadAiStates(spriteIds[i], entryStart[i]);
                                spriteLoader.loadAiActions(spriteIds[i], entryStart[i] + 1);
                                break;
                            case 1: case 4: case 5: case 6: case 7: case 8: case 9:
                            case 12: case 16: case 17: case 19: case 20:
                                // An _1 entry goes to aiParams only the first time its group is
                                // seen, and the entry is dropped either way. The following _2 and
                                // _3 entries become the group's state rules and actions.
                                if (spriteLoader.aiParams[spriteIds[i]] == null) {
                                    spriteLoader.aiParams[spriteIds[i]] = Boot.parseTable(spriteLoader.entries[entryStart[i]]);
                                }
                                spriteLoader.entries[entryStart[i]] = null;
                                spriteLoader.loadAiStates(spriteIds[i], entryStart[i] + 1);
                                spriteLoader.loadAiActions(spriteIds[i], entryStart[i] + 2);
                                break;
                            case 22: case 27: case 30: case 32: case 33: case 36: case 44: case 45:
                            case 51: case 52: case 53: case 55: case 60: case 64: case 65:
                                spriteLoader.loadAiStates(spriteIds[i], entryStart[i]);
                                break;
                        }
                    }
                    spriteLoader.entries = null;
                }
            break;

            case 5:

                if (scoreBuffer == null) scoreBuffer = new int[4];
            break;

            case 6:

                // 收集尚未载入图片的精灵组
                    for (int i = 0; i < actors.length; i++) {

                        // Collects, in group order, each allocated group that still has no image.
                        // emptyCount must have been reset by step 15 beforehand.
                        if (actors[i] != null && images[i] == null) {

                            emptySlots[emptyCount] = i;
                            emptyCount++;
                        }
                    }
                break;

            case 11:
                // Reads image bytes for the collected groups into imageData, indexed by group
                // number; steps 12 to 14 turn them into images.
                spriteLoader.loadImageData(emptySlots, emptyCount);

                break;

            case 12: // 创建第1批图片: 组0-11
                // Image creation is split over three calls by group range. Each byte array is
                // dropped once used, including when decoding fails.
                for (int i = 0; i < 12; i++) {

                    if (actors[i] != null && images[i] == null) {

                        createImage(images, spriteLoader.imageData[i],         i);
                            spriteLoader.imageData[i] = null;
                    }
                }
                break;

            case 13: // 创建第2批图片: 组12-34

                for (int i = 12; i < 35; i++) {

                    if (actors[i] != null && images[i] == null) {

                        createImage(images, spriteLoader.imageData[i],         i);
                            spriteLoader.imageData[i] = null;
                    }
                }
                break;

            case 14: // 创建第3批图片: 其余各组

                for (int i = 35; i < actors.length; i++) {

                    if (actors[i] != null && images[i] == null) {

                        createImage(images, spriteLoader.imageData[i],         i);
                            spriteLoader.imageData[i] = null;
                    }
                }
                break;

            case 19: // 给各敌人绑定目标精灵组与AI数据

                for (int i = 1 ; i < actors.length; i++) {

                    if (actors[i] == null) continue;

                    for (int j = 0; j < actors[i].length; j++) {

                        switch (i) {

                            // These groups get all three AI tables loaded in step 9 and are bound
                            // to subSpriteIds row 1, {41, 45}.
                            case 4: case 5: case 6: case 12: case 7: case 9:

                                actors[i][j].bindSprites(actors, subSpriteIds[1]);

                                actors[i][j].ai.rules = spriteLoader.aiStates[i];
                                actors[i][j].ai.params = spriteLoader.aiParams[i];
                                actors[i][j].ai.actions = spriteLoader.aiActions[i];
                            break;

                            // Groups 27, 30, 45, 53 and 55 share this branch: no bound groups and
                            // only the rules table.
                            case 27:

                                case 30: case 45: case 53: case 55:

                                actors[i][j].bindSprites(actors, subSpriteIds[2]);

                                actors[i][j].ai.rules = spriteLoader.aiStates[i];
                            break;

                            // Group 36 is bound like the first branch but gets only the rules
                            // table.
                            case 36:

                                actors[i][j].bindSprites(actors, subSpriteIds[1]);

                                actors[i][j].ai.rules = spriteLoader.aiStates[i];
                            break;
                        }
                    }
                }
                break;

            case 17: // 初始化角色与动画播放状态

                    // Places everything as a full reset using this stage's group counts. Clearing
                    // scriptRunning keeps an effect from carrying over into the new stage.
                    spawnActors(enemyEventSets, stageSprites[game.mapId], true);
                    scriptRunning = false;

                // One zeroed slot per member of each allocated group, replaced on each run. Rows
                // stay null for unallocated groups, which animateActor rejects through its null
                // test on actors.
                currentAnim  = new int[actors.length][];
                animTimer   = new int[actors.length][];
                animIndex  = new int[actors.length][];
                lastState  = new int[actors.length][];
                lastFacing = new int[actors.length][];

                for (int i = 0; i < actors.length; i++) {

                    if (actors[i] == null) continue;

                    currentAnim[i] = new int[actors[i].length];
                    animTimer[i]  = new int[actors[i].length];
                    animIndex[i] = new int[actors[i].length];
                    lastState[i] = new int[actors[i].length];
                    lastFacing[i] = new int[actors[i].length];

                    for (int j = 0; j < actors[i].length; j++) {

                        currentAnim[i][j] = 0;
                        animTimer[i][j]  = 0;
                        animIndex[i][j] = 0;
                        lastState[i][j] = 0;
                        lastFacing[i][j] = 0;
                    }
                }
            break;

        }

    }


    // ============ 资源卸载 ============

    public final void unload() {

        // Drops everything the stage loaded, including the actors table itself, so the next
        // prepareStage must start again at step 4.
        images      = null;
        extraImages  = null;
        actors      = null;
        scoreBuffer  = null;
        spawner = null;
        spriteAp     = null;
        enemyAp     = null;
        upfirImage   = null;

        currentAnim  = null;
        animTimer   = null;
        animIndex  = null;
        lastState  = null;
        lastFacing = null;

        for (int i = 0; i < bonusCounts.length; i++) {

            bonusCounts[i]     = 0;
            bonusValues[i] = 100;
        }

        spriteLoader.clear();
    }


    /**
     * Unlike unload, this keeps the actors array and scoreBuffer and leaves the bonus tables
     * alone. It nulls each group row so that step 4 allocates and lists every group again.
     */
    public final void clearSprites() {

        images      = null;
        spriteAp     = null;
        enemyAp     = null;
        if (actors      != null) { for (int i = 0; i < actors.length; i++) { actors[i]     = null; } }
        extraImages  = null;
        spawner = null;

        upfirImage   = null;
        currentAnim  = null;
        animTimer   = null;
        animIndex  = null;
        lastState  = null;
        lastFacing = null;

        spriteLoader.clear();
    }


    // ============ 主角控制 ============

    public final void handleInput() {

        // With no life left, the hero only receives the idle action, which performAction ignores
        // once the hero is in state 6.
        if (actors[0][0].stats[5] <= 0) {

            performAction(0, 2);
        }
        else {

            // First key chain: the pause key, or one of three keys mapped to actions 11, 12 and 2.
            // Pause saves both screen states for later restoring and is refused in game state 7
            // and on map 6.
            if (KeyInput.pressed(1)) {

                // 打开暂停画面
                if (game.state != 7 && game.mapId != 6) {

                    game.gameView.savedPrevState   = game.state;
                    game.gameView.savedState = game.gameView.state;
                    game.state = 6;
                    game.mapRenderer.computeOffset(game.mapId);
                }
            }
            else if (KeyInput.pressed(2048)) { performAction(11, 2); }
            else if (KeyInput.pressed(1024)) {   performAction(12, 2); }
            else if (KeyInput.pressed(4100)) {    performAction(2, 2); }

            // The direction keys are tested while held, on every call and apart from the chains:
            // one sets facing 0 through action 4, the other facing 1 through action 6.
            if      (KeyInput.held(16400)) { performAction(4, 0); }
            if      (KeyInput.held(32832)) { performAction(6, 1); }
            // Second chain, where the first match wins: a jump toward facing 0 or 1, the held
            // combo key unless comboLocked, the shot, actions 7 and 9, a key that returns the game
            // to state 2, and an idle key.
            if (KeyInput.pressed(2)) { performAction(1, 0); }
            else if (KeyInput.pressed(8)) { performAction(3, 1); }
            else if (comboLocked == false && KeyInput.held(262176))   { performAction(5, 2); }
            else if (KeyInput.pressed(256)) {

                // In game state 7 the shot is not throttled. Otherwise shotTimer must reach
                // shotInterval, and it is reset even when performAction refuses because stats[24]
                // is nonzero or the hero is neither idle nor walking.
                if (game.state == 7) { performAction(8, 2); }else if (shotTimer >= shotInterval) { performAction(8, 2); shotTimer = 0; }}
            else if (KeyInput.pressed(128)) { performAction(7, 0); }
            else if (KeyInput.pressed(512)) { performAction(9, 1); }

            else if (KeyInput.pressed(131072)) {
            		 // Sets game state 2 and view state 0, and puts the hero in state 0. That
            		 // state is copied to the attached group before the idle action runs.
            		 game.state = 2;

            		 game.gameView.state = 0;

            		 actors[0      ][0].stats[1] = 0;
            		 actors[40 + playerSlot][0].stats[1] = actors[0][0].stats[1];

            		 performAction(0, 2);
			}
            else if (KeyInput.pressed(65536)) { performAction(0, 2); }

            // Releasing the key of action 2 makes the hero idle when grounded, but in the air only
            // when both direction keys were released too.
            if (KeyInput.released(4100) && (!actors[0][0].airborne
                    || KeyInput.released(32832) && KeyInput.released(16400))) {
                performAction(0, 2);
            }

            // 松开方向或攻击键时回到待机
            if (KeyInput.released(32832) || KeyInput.released(16400) || KeyInput.released(8448)
                    || KeyInput.released(2) || KeyInput.released(8) || KeyInput.released(512)
                    || KeyInput.released(128) || KeyInput.released(262176)) {
                // Action 0 only changes a grounded hero in walking state 1 or an airborne one in
                // state 15 or 16, so calling it on every release has no effect in other states.
                performAction(0, 2);
            }

            // 按住攻击键时保持连招
            if (KeyInput.held(262176)) {

                // stats[14] is a hold timer: it is 11 while the combo key is held and drops by one
                // per call afterwards. Eleven calls after release it reaches 0, and the next combo
                // starts again at state 11.
                actors[0][0].stats[14] = 11;
            }
            else {

                if (actors[0][0].stats[14] > 0) actors[0][0].stats[14]--;

                // 停止攻击一段时间后连招从第一段开始
                if (actors[0][0].stats[14] <= 0) {

                    comboIndex = 0;
                }
            }
        }

        // The lock is cleared at the end of every call, so setting comboLocked elsewhere blocks
        // the combo key for one call only.
        comboLocked = false;
    }

    /**
     * actionState selects the move. actionDir 0 or 1 sets the facing where the move allows it, and
     * 2 leaves the facing as it is. Nothing happens while the hero is in state 6.
     */
    public final void performAction(int actionState, int actionDir) {


        if (actors[0][0].stats[1] == 6) return; // 死亡时不响应


        switch (actionState) {


            case 0: // 回到待机
                switch (actors[0][0].stats[1]) {

                    case 1: // 地面移动

                        // Only a grounded walker stops; an airborne walker keeps its state. The
                        // counters and speed are zeroed, and viewport.bodyHeight is set to 160.
                        if (!actors[0][0].airborne) {

                            actors[0][0].stats[1]  = 0;
                            actors[0][0].stats[19]  = 0;
                            actors[0][0].stats[18] = 0;

                            actors[0][0].stats[16] = 0;
                            actors[0][0].cooldown = 0;

                            viewport.bodyHeight = 160;
                        }
                    break;

                    case 15:
                    case 16: // 空中

                        if (actors[0][0].airborne) {

                            // In the air, horizontal speed drops by 3 per call down to 0: 9, 6, 3,
                            // 0.
                            if (actors[0][0].stats[16] != 0) {

                                actors[0][0].stats[16] -= 3;

                                if (actors[0][0].stats[16] < 0) actors[0][0].stats[16] = 0;
                            }

                            actors[0][0].moveState = 4;
                        }

                    break;
                }
            break;

            case 1:
            case 3: // 起跳并改变朝向

                switch (actors[0][0].stats[1]) {

                    // From idle or walking on the ground, the hero enters rising state 15 with
                    // vertical speed -25. Negative is upward: updatePlayer turns 15 into falling
                    // state 16 once stats[17] reaches 0.
                    case 0:
                    case 1:

                        if (!actors[0][0].airborne) {

                            actors[0][0].airborne = true;
                            actors[0][0].stats[1]  = 15;

                            actors[0][0].stats[19]  = 0;
                            actors[0][0].stats[18] = 0;
                            actors[0][0].stats[17] = -25;
                            actors[0][0].moveState = 4;
                        }
                    break;

                    // One extra jump is allowed in the air, entering state 35 at -23. airJumpCount
                    // goes back to 0 only in updatePlayer's states 0 and 17.
                    case 15:
                    case 16: // 空中二段跳

                        if (airJumpCount == 0) {

                            actors[0][0].airborne = true;
                            actors[0][0].stats[1]  = 35;

                            actors[0][0].stats[19]  = 0;
                            actors[0][0].stats[18] = 0;

                            actors[0][0].stats[17] = -23;
                            actors[0][0].moveState = 4;

                            airJumpCount = 1;
                        }
                    break;
                }

                // Facing and speed change only in states 0 and 1, or while airborne outside
                // knockback state 2. The speed is moveSpeeds plus the bonus: 7 + 2 = 9 in the air
                // and 6 + 2 = 8 on the ground.
                if (actionDir != 2 && (actors[0][0].stats[1] < 2
                                                  || (actors[0][0].airborne && actors[0][0].stats[1] != 2))) {

                    actors[0][0].stats[2] = actionDir;
                    actors[0][0].stats[16] = moveSpeeds[actors[0][0].airborne ? 0 : 1] + moveSpeedBonus;
                }

                // Any resulting state other than 2 also takes the hero off the actor it was
                // standing on.
                if (actors[0][0].stats[1] != 2) {

                    actors[0][0].attached = false;
                }

            break;

            case 2: // 原地起跳

                switch (actors[0][0].stats[1]) {

                    case 0:
                    case 1:

                        if (!actors[0][0].airborne) {

                            actors[0][0].airborne = true;
                            actors[0][0].stats[1]  = 15;

                            actors[0][0].stats[19]  = 0;
                            actors[0][0].stats[18] = 0;
                            actors[0][0].stats[17] = -25;
                            actors[0][0].moveState = 4;
                        }
                    break;

                    case 15:
                    case 16: // 空中二段跳

                        if (airJumpCount == 0) {

                            actors[0][0].airborne = true;
                            actors[0][0].stats[1]  = 35;

                            actors[0][0].stats[19]  = 0;
                            actors[0][0].stats[18] = 0;

                            actors[0][0].stats[17] = -23;
                            actors[0][0].moveState = 4;

                            airJumpCount = 1;
                        }
                    break;
                }

                // Unlike actions 1 and 3, this jump keeps no horizontal speed.
                if (actors[0][0].stats[1] != 2) {

                    actors[0][0].stats[16] = 0;
                    actors[0][0].cooldown = 0;
                    actors[0][0].attached = false;
                }
            break;

            case 4:
            case 6: // 左右移动

                switch (actors[0][0].stats[1]) {

                    case 0:

                    case 1:

                        // From idle or walking, the hero walks at the ground speed of 8. Other
                        // states keep their state, and the facing test below still lets a jump or
                        // fall change direction.
                        actors[0][0].stats[1]  = 1;

                        actors[0][0].stats[19]  = 0;
                        actors[0][0].stats[18] = 0;

                        actors[0][0].stats[16] = moveSpeeds[1] + moveSpeedBonus;
                    break;
                }

                // This test also admits state 35, so the direction can still change after the
                // extra jump; airborne states get speed 9.
                if (actionDir != 2 && (actors[0][0].stats[1] < 2
                                                  || actors[0][0].stats[1] == 35
                                                  || (actors[0][0].stats[1] >= 15 &&
                                                                     actors[0][0].stats[1] <= 16))) {

                    actors[0][0].stats[2] = actionDir;
                    actors[0][0].stats[16] = moveSpeeds[actors[0][0].airborne ? 0 : 1] + moveSpeedBonus;
                }
            break;

            case 5: // 连招

                switch (actors[0][0].stats[1]) {

                    case 0:

                    case 1:
                    case 15:

                    case 16:
                        // Each call from idle, walking or a jump state plays the next combo part:
                        // comboIndex 0, 1, 2, 3 gives states 11, 12, 13, 14 and then wraps to 0.
                        // In the air the speed fades by 3 as in the idle action; on the ground it
                        // stops.
                        actors[0][0].stats[1]  = attackStates[comboIndex];
                        comboIndex++;
                        comboIndex %= attackStates.length;

                        actors[0][0].stats[19]  = 0;
                        actors[0][0].stats[18] = 0;

                        if (actors[0][0].airborne) {

                            if (actors[0][0].stats[16] != 0) {

                                actors[0][0].stats[16] -= 3;
                                if (actors[0][0].stats[16] < 0)  actors[0][0].stats[16] = 0;
                            }
                        }
                        else {

                            actors[0][0].stats[16] = 0;
                        }
                    break;

                }

            break;

            // Actions 11, 7, 9 and 12 map to spells 0 to 3 in that order. In game state 7 they map
            // to 10 to 13 instead, which skip cost and cooldown.
            case 11:

                if (game.state == 7) startAttack(10);
                else                    startAttack(0);
            break;

            case 7:

                if (game.state == 7) startAttack(11);
                else                    startAttack(1);
            break;

            case 9:

                if (game.state == 7) startAttack(12);
                else                     startAttack(2);
            break;

            case 12:

                if (game.state == 7) startAttack(13);
                else                      startAttack(3);
            break;

            case 8: // 射击, stats[24] 为射击后的间隔

                // A shot needs stats[24] at 0 and an idle or walking hero. It sets stats[24] to
                // 10, which updatePlayer clears in states 21, 26, 30 and 34.
                if (actors[0][0].stats[24] == 0) {

                    switch (actors[0][0].stats[1]) {

                        case 0:

                        case 1:
                            actors[0][0].stats[1]  = 22;

                            actors[0][0].stats[19]  = 0;
                            actors[0][0].stats[18] = 0;

                            actors[0][0].stats[24] = 10;
                    }
                }

            break;

        }
    }

    // 发动技能: 小于10时消耗体力并进入冷却, 否则直接切换到对应技能状态
    private void startAttack(int spellId) {

        // Spells 0 to 3 need an idle or walking hero and the spell's cooldown at 0. The cost is
        // spellCosts[playerSlot][spellIndex[spellId]], paid from stats[7]. With playerSlot 1 and
        // spell 2, the cost is 30, the state is spellStates[1][2] = 25 and the cooldown is 150
        // updates.
        if (spellId < 10) {

            switch (actors[0][0].stats[1]) {

                case 0:

                case 1:

                    if (attackCds[spellId] == 0) {

                        if (spellCosts[playerSlot][spellIndex[spellId]] <= actors[0][0].stats[7]) {

                            actors[0][0].stats[7]  = actors[0][0].stats[7] - spellCosts[playerSlot][spellIndex[spellId]];
                            actors[0][0].stats[1] = spellStates[playerSlot][spellIndex[spellId]];
                            actors[0][0].stats[18] = 0;

                            actors[0][0].stats[19] = 0;

                            actors[0][0].stats[16] = 0;

                            actors[0][0].stats[17] = 0;
                            actors[0][0].cooldown = 0;
                            actors[0][0].moveState = 0;

                            // The cooldown starts only when the spell is cast. A cast refused for
                            // cost shows messages[0] with a timer of 20 and starts no cooldown.
                            attackCds[spellId] = attackCdTimes[spellId];
                            return;

                        }
                        // 体力不足时显示提示
                        game.gameView.statusText = game.gameView.messages[0];
                        game.gameView.messageTimer = 20;
                    }

                break;

            }

            return;
        }

        // Spells 10 and up switch straight to spellStates[playerSlot][spellId - 10] from idle,
        // walking or shooting state 22, with no cost and no cooldown. updatePlayer uses this path
        // to follow a shot.
        switch (actors[0][0].stats[1]) {

            case 1:

            case 0:

            case 22:

                actors[0][0].stats[1] = spellStates[playerSlot][spellId - 10];
                    actors[0][0].stats[18] = 0;
                    actors[0][0].stats[19] = 0;
                    actors[0][0].stats[16] = 0;
                    actors[0][0].stats[17] = 0;
                    actors[0][0].cooldown = 0;
                    actors[0][0].moveState = 0;

            break;
        }
    }



    // 由 spawnSrc 组的角色发射 i 组的第 j 个子弹
	private void launchProjectile(int i, int j, int spawnSrc, int srcIndex) {

		// For source groups 1 to 4, member 0 is read whatever srcIndex is. The bullet copies
		// values 0, 3 and 9 from its source before the group-specific setup below.
		if (spawnSrc < 5 && spawnSrc > 0) {

            actors[i][j].values[9] = actors[spawnSrc][0].values[9];
			actors[i][j].values[0]  = actors[spawnSrc][0].values[0];
            actors[i][j].values[3]  = actors[spawnSrc][0].values[3];
		}
		else {

            actors[i][j].values[9] = actors[spawnSrc][srcIndex].values[9];
			actors[i][j].values[0]  = actors[spawnSrc][srcIndex].values[0];
            actors[i][j].values[3]  = actors[spawnSrc][srcIndex].values[3];
		}

		switch (i) {

			case 27:

                switch (spawnSrc) {

                    case 4:

                        actors[i][j].stats[1]  = 1;
                        actors[i][j].stats[19]  = 0;
                        actors[i][j].stats[18] = 0;
                        actors[i][j].stats[2] = actors[spawnSrc][0].stats[2];

                        // The bullet starts in state 1 with the shooter's facing, and each facing
                        // step adds 139 to x: facing 0 gives x - 52, facing 1 gives x + 87. Both
                        // start 63 above the shooter's y.
                        actors[i][j].setPosition(actors[spawnSrc][0].stats[11] - 52 +
                        							(actors[spawnSrc][0].stats[2] * 0x8b),
                        							actors[spawnSrc][0].stats[12] - 63,
                        							true);
                    break;

                    case 5: case 6:

                        actors[i][j].stats[1]  = 1;
                        actors[i][j].stats[19]  = 0;
                        actors[i][j].stats[18] = 0;
                        actors[i][j].stats[2] = actors[spawnSrc][srcIndex].stats[2];

                        // Groups 5 and 6 launch at x - 33 or x + 54, and at y - 39.
                        actors[i][j].setPosition(actors[spawnSrc][srcIndex].stats[11] - 33 +
                        							(actors[spawnSrc][srcIndex].stats[2] * 0x57),
                        							actors[spawnSrc][srcIndex].stats[12] - 39,
                        							true);
                    break;

                    case 7:

                        actors[i][j].stats[1]  = 1;
                        actors[i][j].stats[19]  = 0;
                        actors[i][j].stats[18] = 0;
                        actors[i][j].stats[2] = actors[spawnSrc][srcIndex].stats[2];

                        // Group 7 launches at x - 25 or x + 42, and at y - 44.
                        actors[i][j].setPosition(actors[spawnSrc][srcIndex].stats[11] - 0x19 +
                        							(actors[spawnSrc][srcIndex].stats[2] * 0x43),
                        							actors[spawnSrc][srcIndex].stats[12] - 44,
                        							true);
                    break;

                    case 9:

                        actors[i][j].stats[1]  = 1;
                        actors[i][j].stats[19]  = 0;
                        actors[i][j].stats[18] = 0;
                        actors[i][j].stats[2] = actors[spawnSrc][srcIndex].stats[2];

                        // Group 9 launches at x - 20 or x + 85, and at y - 32.
                        actors[i][j].setPosition(actors[spawnSrc][srcIndex].stats[11] - 20 +
                        							(actors[spawnSrc][srcIndex].stats[2] * 0x69),
                        							actors[spawnSrc][srcIndex].stats[12] - 32,
                        							true);
                    break;

					case 53:

                        actors[i][j].stats[1]  = 1;
                        actors[i][j].stats[19]  = 0;
                        actors[i][j].stats[18] = 0;
                        // Group 53's bullets always get facing 0 and start at x - 11, y - 18.
                        actors[i][j].stats[2] = 0;
                        actors[i][j].setPosition(actors[spawnSrc][srcIndex].stats[11] - 11,
                        						 actors[spawnSrc][srcIndex].stats[12] - 18,
                        						 true);
					break;

				}

			break;

			case 30:

                actors[i][j].stats[1]  = 1;
                actors[i][j].stats[19]  = 0;
                actors[i][j].stats[18] = 0;
                actors[i][j].stats[2] = actors[spawnSrc][srcIndex].stats[2];
                // Facing adds 0 or 4, giving x + 28 or x + 32, 76 px above the shooter.
                // updateVisibility turns these around once they rise above the view.
                actors[i][j].setPosition(actors[spawnSrc][srcIndex].stats[11] +
                						28 +
                						(actors[spawnSrc][srcIndex].stats[2] << 0x2),
                						actors[spawnSrc][srcIndex].stats[12] - 76,
                						true);
            break;

			// For other target groups only the copied values change, so the slot stays in state 6
			// and nothing is launched.
			default:
			break;
		}
	}



    // 让主角的附属组跟随主角, 并在特定动画帧放出组45
    private void syncClone() {

        // The attached group is 40 + playerSlot, which is 41 for the default playerSlot. Step 4
        // allocates 41 and 45 only, so another slot needs its group allocated first. Facing, state
        // and position are copied on every call.
        if (actors[0] == null) return;

        actors[40 + playerSlot][0].stats[2] = actors[0][0].stats[2];
        actors[40 + playerSlot][0].stats[1] = actors[0][0].stats[1];

        actors[40 + playerSlot][0].stats[11] = actors[0][0].stats[11];
        actors[40 + playerSlot][0].stats[12] = actors[0][0].stats[12];

        switch (actors[0][0].stats[1]) {

            case 24:

                // When the hero reaches frame 10 of state 24, the first parked member of group 45
                // is revived in state 0 beside it: 50 to the left when facing 0, 40 to the right
                // when facing 1, and 15 lower. At most one is released per call, and none when all
                // are in use.
                if (actors[0][0].stats[20] == 0xa && actors[45] != null) {

                    for (int i = 0; i < actors[45].length; i++) {

                        if (actors[45][i].stats[1] == 0x6) {

                            actors[45][i].stats[1] = 0;
                            actors[45][i].stats[20] = 0;

                            actors[45][i].stats[2] = actors[0][0].stats[2];

                            actors[45][i].stats[11] = actors[0][0].stats[11] +
                                                            (actors[0][0].stats[2] == 0 ? -0x32 : 0x28);

                            actors[45][i].stats[12] = actors[0][0].stats[12] + 0xf;

                            break;
                        }
                    }
                }

            break;


            case 26:

                // The same release happens at frame 23 of state 26.
                if (actors[0][0].stats[20] == 0x17 && actors[45] != null) {

                    for (int i = 0; i < actors[45].length; i++) {

                        if (actors[45][i].stats[1] == 6) {

                            actors[45][i].stats[1] = 0;
                            actors[45][i].stats[20] = 0;

                            actors[45][i].stats[2] = actors[0][0].stats[2];

                            actors[45][i].stats[11] = actors[0][0].stats[11] +
                                                            (actors[0][0].stats[2] == 0 ? -0x32 : 0x28);

                            actors[45][i].stats[12] = actors[0][0].stats[12] + 0xf;
                            break;
                        }
                    }
                }

            break;

        }
    }


    // ============ 动画播放 ============

    private void animateActor(int i, int j) {

        // 死亡或未激活的角色不播放
        if (actors[i] == null || (i >= 0 && actors[i][j].stats[1] == 6)) return;

        // Actors that updateVisibility marked inactive keep their frame and timers unchanged.
        if (!actors[i][j].active) return;

        // 状态改变时从头播放
        if (lastState[i][j] != actors[i][j].stats[1]) {

            // A state change resets the timer and the position, so a new state starts at its
            // animation's first frame.
            animTimer[i][j]   = 0;
            animIndex[i][j] = 0;
            lastState[i][j]  = actors[i][j].stats[1];
            lastFacing[i][j] = actors[i][j].stats[2];
        }

        // stateAnims maps a group's state number to one of that group's animations.
        currentAnim[i][j] = spriteLoader.stateAnims[i][actors[i][j].stats[1]];
        actors[i][j].stats[22] = actors[i][j].stats[20]; // 上一帧的画面

        // Groups 40 to 43 do not pick their own frame here. The hero's branch below sets the
        // attached group's frame from that group's animation for the same state, at the hero's
        // animIndex.
        if (i < 40 || i > 43) {

            actors[i][j].stats[20] = spriteLoader.animFrames[i][currentAnim[i][j]][animIndex[i][j]][1];

            // 附属组与主角同步播放
            if (i == 0 && actors[40 + playerSlot] != null) {

              currentAnim[40 + playerSlot][0] = spriteLoader.stateAnims[40 + playerSlot][actors[i][j].stats[1]];
                actors[40 + playerSlot][0].stats[20] = spriteLoader.animFrames[40 + playerSlot][currentAnim[40 + playerSlot][0]][animIndex[i][j]][1];
            }
        }

        // Each animFrames entry is {duration, frame}. With {{2, 5}, {3, 6}}, frame 5 shows for two
        // calls and frame 6 for three, then the list wraps and stats[18] counts one loop.
        animTimer[i][j]++;

        if (animTimer[i][j] >= spriteLoader.animFrames[i][currentAnim[i][j]][animIndex[i][j]][0]) { // 本帧持续帧数

                // 主角空中状态29的第42帧停留到 stats[19] 计完
                if (i == 0 && actors[i][j].stats[1] == 29
                                    && actors[i][j].stats[20] == 0x2a
                                    && actors[i][j].airborne) {

                    // While the hero stays airborne in state 29 on frame 42, the frame does not
                    // advance: stats[19] is counted down while positive, and at 0 the call just
                    // ends. The frame advances again once any of the four conditions fails, for
                    // example on landing.
                    if (actors[i][j].stats[19] > 0) { actors[i][j].stats[19]--; return; }
                }
                else {

				animIndex[i][j]++;
	            animTimer[i][j]   = 0;

				if (animIndex[i][j] >= spriteLoader.animFrames[i][currentAnim[i][j]].length) {

					animIndex[i][j] = 0;
                    actors[i][j].stats[18]++; // 播放完一轮
				}
                }
        }
    }



	// ============ 主角逻辑 ============

    private void updatePlayer(int i, int j) {

        // Zero life outside state 6 stops horizontal motion.
        if (actors[0][0].stats[5] <= 0 && actors[0][0].stats[1] != 6) {

            actors[0][0].stats[16] = 0;
            actors[0][0].cooldown = 0;
        }

        // 生命值不超过上限
        if (actors[0][0].stats[5] > actors[0][0].stats[6]) actors[0][0].stats[5] = actors[0][0].stats[6];

        // stats[21] counts down by one per update; render makes the hero flicker while it is
        // nonzero.
        if (actors[0][0].stats[21] > 0) actors[0][0].stats[21]--;

        // values[10] is reset to 2 on every update and raised to 3 only on the frames handled
        // below.
        actors[0][0].values[10] = 2;

        switch (actors[0][0].stats[1]) {

            case 0:

                // Idle on the ground stops all motion. airJumpCount is reset in state 0 even while
                // airborne.
                if (actors[0][0].airborne == false) {

                    actors[0][0].stats[16] = 0;
                    actors[0][0].cooldown = 0;
                    actors[0][0].airborne = false;

                    actors[0][0].moveState = 0;
                    actors[0][0].stats[17] = 0;
                }

                airJumpCount = 0;

			break;

            case 2:

                actors[0][0].airborne = true;

                // stats[19] indexes the table: at 3 the speed becomes -4 and the vertical speed 0.
                // Past the end of the table, the last values stay.
                if (actors[0][0].stats[19] < heroKnockbackTable.length) {

                    actors[0][0].stats[16] = -heroKnockbackTable[actors[0][0].stats[19]][0];
                    actors[0][0].stats[17] = heroKnockbackTable[actors[0][0].stats[19]][1];
                }

            break;

            case 11:
            case 12:
            case 13:
            case 14: // 连招

                // Combo frames 8 and 9 lunge at 8 and frame 12 at 30, but only when the hero is
                // grounded as the frame comes up; the lunge marks the hero airborne. Other frames
                // set horizontal speed to 0.
                switch (actors[0][0].stats[20]) {

                    case 8:

                    case 9:

                        if (!actors[0][0].airborne) {

                            actors[0][0].stats[16] = 0x8;
                            actors[0][0].airborne = true;
                        }
                    break;

                    case 0xc:

                        if (!actors[0][0].airborne) {

                            actors[0][0].stats[16] = 0x1e;
                            actors[0][0].airborne = true;
                        }
                    break;

                    default:

                        actors[0][0].stats[16] = 0;
                }

                if (actors[0][0].airborne) actors[0][0].moveState = 0x4;

            break;

            case 15: // 上升, 开始下落时转为状态16

                if (actors[0][0].stats[17] >= 0) {

                    actors[0][0].stats[1] = 16;
                    actors[0][0].stats[19] = 0;
                    actors[0][0].stats[18] = 0;
                    // stats[23] records the y where the fall begins.
                    actors[0][0].stats[23] = actors[0][0].stats[12];
                }

                actors[0][0].moveState = 4;

            break;

            case 16:

                // Falling sets moveState 5 unless the hero is standing on another actor.
                if (!actors[0][0].attached) {

                    actors[0][0].airborne = true;
                    actors[0][0].moveState = 5;
                }

            break;

            // State 17 stops all motion, puts the hero back on the ground and restores the extra
            // jump.
            case 17:

                actors[0][0].cooldown = 0;
                actors[0][0].moveState = 0;
                actors[0][0].stats[16] = 0;
                actors[0][0].stats[17] = 0;
                actors[0][0].airborne = false;
                airJumpCount = 0;

            break;

            case 18: case 20: case 23: case 25: case 26:
            case 27: case 29: case 31: case 33: case 34: // 技能

                // States 26 and 34 clear the shot gap in stats[24].
                if (actors[0][0].stats[1] == 26 || actors[0][0].stats[1] == 34) {

                    actors[0][0].stats[24] = 0;
                }

                // Spell frames set a lunge speed and put the hero in the air. Frames 58 to 64 give
                // 10 in state 20 and 5 in the other spell states, and any frame not listed stops
                // horizontal motion.
                switch (actors[0][0].stats[20]) {

                    case 8:

                    case 9:

                        actors[0][0].stats[16] = 0x8;

                        actors[0][0].airborne = true;
                    break;

                    case 12:

                    case 83:

                        actors[0][0].stats[16] = 0x13;
                        actors[0][0].airborne  = true;
                    break;

                    case 24:

                    case 76:

                    case 77:

                        actors[0][0].stats[16] = 0x13;
                        actors[0][0].airborne  = true;
                    break;

                    case 51:

                    case 52:

                        actors[0][0].stats[16] = 0x10;
                        actors[0][0].airborne  = true;
                    break;

					case 58: case 59: case 60: case 61: case 62: case 63: case 64:

                        actors[0][0].stats[16] = (20 == actors[0][0].stats[1] ? 0xa : 5);
                        actors[0][0].airborne = true;
                    break;

                    case 69: case 70:

                        actors[0][0].stats[16] = 0xf;
                        actors[0][0].airborne  = true;
                    break;

                    case 71: // 震屏

                        actors[0][0].stats[16] = 0;
                        actors[0][0].values[10] = 3;

                        // A shake already running is not restarted. A new one lasts 5 frames and
                        // clears game.fullRedraw.
                        if (!viewport.shaking) {

                            viewport.shaking = true;
                            game.fullRedraw = false;
                            viewport.shakeFrames = 5;
                        }
                    break;

                    case 90:

                        actors[0][0].stats[16] = 0xe;
                        actors[0][0].airborne  = true;
                    break;

                    default:

                        actors[0][0].stats[16] = 0;
                }

                // When flag(3) is true, moveState is left as it was.
                if (actors[0][0].airborne && !actors[0][0].flag(3)) {

                    actors[0][0].moveState = 0x4;
                }

            break;

            case 21: case 0x1e:

                actors[0][0].stats[16] = 0;

                actors[0][0].stats[24] = 0;

                // Frames 32 and 33 raise values[10] to 3, and frame 33 also starts a shake.
                switch (actors[0][0].stats[20]) {

                	case 0x20:
                    	actors[0][0].values[10] = 3;
                	break;

                    case 0x21: // 震屏

                        actors[0][0].values[10] = 3;

                        if (!viewport.shaking) {

                            viewport.shaking = true;
                            game.fullRedraw = false;
                            viewport.shakeFrames = 5;
                        }
                    break;

                }

            break;

            case 0x16: // 射击

                // stats[22] holds the previous frame, so the follow-up spell starts on the second
                // update in a row on frame 100. It goes through startAttack(10), which is
                // spellStates[playerSlot][0].
                if (actors[0][0].stats[20] == 0x64 && actors[0][0].stats[22] == 0x64) {

                    startAttack(10);
                }

            break;

        }

        // A grounded hero ends with moveState 0, whatever the case above set.
        if (!actors[0][0].airborne) actors[0][0].moveState = 0x0;

        // Off a platform, the platform indices go back to 0, 0.
        if (!actors[0][0].attached) {

            actors[0][0].targetRow = 0;
            actors[0][0].targetCol = 0;
        }

        // Keeps stats[29] equal to the final life value of this update.
        actors[0][0].stats[29] = actors[0][0].stats[5];
    }


    public final void capScore() {

        // 1000450 becomes 999999; lower values and a null buffer are left alone.
        if (scoreBuffer != null && scoreBuffer[2] >= 1000000) {

            scoreBuffer[2] = 999999;
        }
    }


    public final void updateStats() {

        // Sums the hero's values[0] and the attached group's values[0] and also stores the sum in
        // the hero's stats[10]; actors[40 + playerSlot] must be allocated.
        game.gameView.baseStats[2] = actors[0][0].values[0] +
        											 actors[40 + playerSlot][0].values[0];

    	actors[0][0].stats[10] = game.gameView.baseStats[2];


		game.gameView.baseStats[3] = actors[0][0].values[1];

		game.gameView.baseStats[0] = actors[0][0].stats[6];

        game.gameView.baseStats[1] = actors[0][0].stats[8];
    }


    public final void updateBonuses() {

        // With the attached group's stats[9] at 2, this is 10 * 9 * 100 = 9000.
        bonusValues[1] = (actors[41][0].stats[9] * 5) *
        							((actors[41][0].stats[9] * 5) - 1) * bonusScale;

        // At 99 or more, the hero's entry and count both become 1. Below that, n = stats[9] gives
        // (n + 1) * n * 100, so 3 gives 1200.
        if (actors[0][0].stats[9] >= 99) {

            bonusValues[4] = 1;
            bonusCounts[4] = 1;
        }
        else {

            bonusValues[4] = (actors[0][0].stats[9] + 1) *
            					  actors[0][0].stats[9] * bonusScale;
        }
    }

    // 开始播放脚本特效

	public final void startScriptEffect() {

		// Starts both loops over phaseTable at step 0 and screen 0. Setting phaseState[0] to 0
		// lets update and render use the effect again.
		scriptRunning = true;

		phaseState[0] = 0;

		phaseState[1] = 0;

		phaseState[2] = 0;

		phaseState[3] = 0;

		phaseState[4] = 2;	// 循环次数
	}

    // 按摄像机范围设定各角色是否绘制、是否更新, 并回收离开画面的子弹
    public final void updateVisibility() {
        // Returns early before the tables exist or after unload.
        if (actors == null || actors[0] == null || actors[0][0] == null) { return; }
        // The hero is drawn whatever the camera shows. The loop starts at group 1 and skips the
        // attached groups 40 to 43.
        actors[0][0].visible = true;
        for (int i = 1; i < actors.length; i++) {
            if (actors[i] == null || (i >= 40 && i <= 43)) { continue; }
            switch (i) {
                case 80:
                    viewMarginLeft = 90;
                    viewMarginRight = 90;
                    viewMarginTop = 10;
                    viewMarginBottom = 15;
                    break;
                default:
                    viewMarginLeft = 10;
                    viewMarginRight = 10;
                    viewMarginTop = 10;
                    viewMarginBottom = 15;
                    break;
            }
            // Two nested tests. The outer one widens the view by 100 on both sides horizontally,
            // and the inner one uses the margins alone; both treat stats[11] as the left edge with
            // width stats[3], and stats[12] as the bottom with height stats[4]. With view x 200
            // and margin 10, an actor at x 90 of width 20 passes the outer test (210 > 190) but
            // fails the inner one (110 > 190), so it is hidden but still checked here.
            for (int j = 0; j < actors[i].length; j++) {
                // 左右各多留100的范围
                if (actors[i][j].stats[11] + actors[i][j].stats[3] + 100 > (viewport.x - viewMarginLeft) &&
                								actors[i][j].stats[11] - 100 < (viewport.x + viewport.width + viewMarginRight) &&
                								actors[i][j].stats[12] > (viewport.y - viewMarginTop) &&
                								actors[i][j].stats[12] - actors[i][j].stats[4] < (viewport.y + viewport.height + viewMarginBottom)) {

                    // 在画面内则绘制
                    if (actors[i][j].stats[11] + actors[i][j].stats[3]  > (viewport.x - viewMarginLeft)  &&
                    								actors[i][j].stats[11]   < (viewport.x + viewport.width + viewMarginRight) 	 &&
                    								actors[i][j].stats[12]   > (viewport.y - viewMarginTop) 				 &&
                    								actors[i][j].stats[12] - actors[i][j].stats[4] < (viewport.y + viewport.height + viewMarginBottom)) {
                        // Inside the view, an actor is both drawn and updated.
                        actors[i][j].visible = true;
                        actors[i][j].active = true;
                        if (i >= 52 && i <= 55 && actors[i][j].stats[1] == 0) {
                            if (i != 53 &&
                            		actors[i][j].stats[12] > actors[0][0].stats[12]) {
                                actors[i][j].active = false;
                            }
                            else if (i == 53 &&
                            										(actors[i][j].stats[12] < actors[0][0].stats[12] - 100 ||
                            										 actors[i][j].stats[12] > actors[0][0].stats[12] + 100)) {
                                actors[i][j].active = false;
                            }
                        }
                    }
                    else {
                        actors[i][j].visible = false;
                    }
                    if (i > 0) {
                        switch (i) {
                            // 子弹超出地图或被甩在画面后方时回收
                            case 27:
                                // A bullet outside the map's width is parked at once. Inside it, a
                                // facing 0 bullet is parked when its right edge is 60 left of the
                                // view, and a facing 1 bullet when its left edge is 60 right of
                                // it.
                                if (actors[i][j].stats[11] + actors[i][j].stats[3] > 0 &&
                                											actors[i][j].stats[11] <= stage.mapCols[stage.currentMap] * stage.tileWidth) {
                                    if ((actors[i][j].stats[2] == 0 &&
                                    				actors[i][j].stats[11] + actors[i][j].stats[3] + 60 < viewport.x) 			||
                                        (actors[i][j].stats[2] == 1    &&
                                        		 actors[i][j].stats[11]              - 60 > viewport.x + viewport.width)) {
                                        actors[i][j].stats[1] = 6;
                                    }
                                }
                                else {
                                    actors[i][j].stats[1] = 6;
                                }
                            break;
                            // 升到画面上方时转为落下, 落出画面时回收
                            case 30:
                                // A rising group 30 bullet that passes 30 above the view turns
                                // into state 11, which update makes fall at 16, and is moved to
                                // the hero's x. A bullet that drops below the view is parked.
                                if (actors[i][j].stats[1] == 1 			  &&
                                		 actors[i][j].stats[12]   < viewport.y - 30) {
                                    actors[i][j].stats[1] = 0x0b;
                                    actors[i][j].stats[11] = actors[0][0].stats[11];
                                }
                                else if (actors[i][j].stats[12] - actors[i][j].stats[4] > viewport.y + viewport.height) {
                                    actors[i][j].stats[1] = 0x6;
                                }
                            break;
                            default:
                                actors[i][j].active = true;
                            break;
                        }
                    }
                }
                else {
                    // Beyond the widened range, actors are hidden but still updated, except groups
                    // 53 and 55, which stop. Bullets are checked by the same rules as nearer ones.
                    actors[i][j].visible = false;
                    actors[i][j].active = true;
                    if (i > 0) {
                        switch (i) {
                            case 27:
                                if (actors[i][j].stats[11] + actors[i][j].stats[3] > 0 &&
                                								actors[i][j].stats[11] <= stage.mapCols[stage.currentMap] * stage.tileWidth) {
                                    if ((actors[i][j].stats[2] == 0 &&
                                    				actors[i][j].stats[11] + actors[i][j].stats[3] + 60 < viewport.x) 			||
                                        	(actors[i][j].stats[2] == 1 &&
                                        		 actors[i][j].stats[11]              - 60 > viewport.x + viewport.width)) {
                                        actors[i][j].stats[1] = 6;
                                    }
                                }
                                else {
                                    actors[i][j].stats[1] = 6;
                                }
                            break;
                            case 30:
                                if (actors[i][j].stats[1] == 1 &&
                                	  actors[i][j].stats[12] < viewport.y - 30) {
                                    actors[i][j].stats[1]  = 0x0b;
                                    actors[i][j].stats[11] = actors[0][0].stats[11];
                                }
                                else if (actors[i][j].stats[12] - actors[i][j].stats[4] > viewport.y + viewport.height) {
                                    actors[i][j].stats[1] = 0x6;
                                }
                            break;
                            // 远离画面时不更新
                            case 53: case 55:
                                actors[i][j].active = false;
                            break;
                            default:
                                actors[i][j].active = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    // 每帧逻辑更新
    public final void update() {
        // The hero and its attached group are drawn whatever the camera shows.
        actors[0][0].visible = true;
        actors[40 + playerSlot][0].visible  = true;

        // 推进脚本特效
        if (scriptRunning && phaseState[0] == 0) {
            // Each phaseTable step lasts one update. After startScriptEffect the screen goes 0, 1,
            // up to 11, wraps to 0 on the twelfth update with one loop left, and the effect ends
            // on the twenty-fourth.
            phaseState[3]++;
            if (phaseState[3] >= phaseTable[phaseState[2]][0]) {
                phaseState[3] = 0;
                phaseState[2]++;
                if (phaseState[2] >= phaseTable.length) {
                    phaseState[2] = 0;
                    // After the last step the effect wraps to step 0 and uses up one loop. At zero
                    // it ends, and phaseState[0] stops drawing until startScriptEffect.
                    phaseState[4]--;
                    if (phaseState[4] <= 0) {
                        phaseState[4] = 0;
                        phaseState[0] = 1;
                        scriptRunning = false;
                    }
                }
            }
            // Once the effect has ended the screen is left as it was, and render stops drawing it.
            if (phaseState[0] == 0) {
                phaseState[1] = phaseTable[phaseState[2]][1];
            }
        }

        // 技能冷却
        for (int i = 0; i < attackCds.length; i++) {
            // Each cooldown drops by one per update, so spell 0's 50 means 50 updates before it
            // can be cast again.
            if (attackCds[i] > 0) { attackCds[i]--; }
        }

        // 各敌人在攻击动画的特定帧发射子弹
        if (actors[4] != null) {
            // Each shooter check below launches the first bullet found in state 6, at most one per
            // shooter per update, while the shooter is on a given frame of an attack state; here,
            // group 4 on frame 32 of state 12. No bullet is fired when the pool has none parked.
            switch (actors[4][0].stats[1]) {
                case 12:
                    if (actors[4][0].stats[20] == 32 && actors[27] != null) {
                        for (int k = 0; k < actors[27].length; k++) {
                            if (actors[27][k].stats[1] == 6) {
                                launchProjectile(27, k, 4, 0);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        if (actors[5] != null) {
            for (int i = 0; i < actors[5].length; i++) {
                switch (actors[5][i].stats[1]) {
                    case 11:
                    case 12:
                        // Groups 5 and 6 fire on frame 10 of state 11 or 12, and group 7 on frame
                        // 16 of state 12.
                        if (actors[5][i].stats[20] == 10 && actors[27] != null) {
                            for (int k = 0; k < actors[27].length; k++) {
                                if (actors[27][k].stats[1] == 6) {
                                    launchProjectile(27, k, 5, i);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        }
        if (actors[6] != null) {
            for (int i = 0; i < actors[6].length; i++) {
                switch (actors[6][i].stats[1]) {
                    case 11:
                    case 12:
                        if (actors[6][i].stats[20] == 10 && actors[27] != null) {
                            for (int k = 0; k < actors[27].length; k++) {
                                if (actors[27][k].stats[1] == 6) {
                                    launchProjectile(27, k, 6, i);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        }
        if (actors[7] != null) {
            for (int i = 0; i < actors[7].length; i++) {
                switch (actors[7][i].stats[1]) {
                    case 12:
                        if (actors[7][i].stats[20] == 16 && actors[27] != null) {
                            for (int k = 0; k < actors[27].length; k++) {
                                if (actors[27][k].stats[1] == 6) {
                                    launchProjectile(27, k, 7, i);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        }
        if (actors[9] != null) {
            for (int i = 0; i < actors[9].length; i++) {
                // Group 9 has two attacks: frame 4 of state 11 uses the group 27 pool, and frame
                // 11 of state 12 the group 30 pool.
                if (actors[9][i].stats[1] == 11 && actors[9][i].stats[20] == 4) {
                    if (actors[27] != null) {
                        for (int k = 0; k < actors[27].length; k++) {
                            if (actors[27][k].stats[1] == 6) {
                                launchProjectile(27, k, 9, i);
                                break;
                            }
                        }
                    }
                }
                else if (actors[9][i].stats[1] == 12 && actors[9][i].stats[20] == 11 && actors[30] != null) {
                    for (int k = 0; k < actors[30].length; k++) {
                        if (actors[30][k].stats[1] == 6) {
                            launchProjectile(30, k, 9, i);
                            break;
                        }
                    }
                }
            }
        }

        // 组36的其余成员跟随第一个, 组49按其状态切换
        if (actors[36] != null && actors[36][0].stats[1] != 6) {
            // Member 0 of group 36 leads: living members copy its state, and none of this runs
            // while the leader is parked.
            for (int i = 1; i < actors[36].length; i++) {
                if (actors[36][i].stats[1] != 6) {
                    actors[36][i].stats[1] = actors[36][0].stats[1];
                }
            }
            // Group 49 follows the leader. With the leader in 0 or 12, members with stats[23] 1
            // move from 11 or 12 to 0 or 1, and the rest from 0 or 1 to 11 or 12; with the leader
            // in 1 or 11, the roles swap. A member with stats[23] 0 in state 1 becomes 12 when the
            // leader is in 0. Every stageSprites row that has group 36 also has group 49.
            if (actors[36][0].stats[1] == 0 || actors[36][0].stats[1] == 12) {
                for (int i = 0; i < actors[49].length; i++) {
                    if (actors[49][i].stats[1] != 6) {
                        if (actors[49][i].stats[23] == 1) {
                            if (actors[49][i].stats[1] == 11) {
                                actors[49][i].stats[1] = 0;
                            }
                            else if (actors[49][i].stats[1] == 12) {
                                actors[49][i].stats[1] = 1;
                            }
                        }
                        else {
                            if (actors[49][i].stats[1] == 0) {
                                actors[49][i].stats[1] = 11;
                            }
                            else if (actors[49][i].stats[1] == 1) {
                                actors[49][i].stats[1] = 12;
                            }
                        }
                    }
                }
            }
            else if (actors[36][0].stats[1] == 1 || actors[36][0].stats[1] == 11) {
                for (int i = 0; i < actors[49].length; i++) {
                    if (actors[49][i].stats[1] != 6) {
                        if (actors[49][i].stats[23] == 0) {
                            if (actors[49][i].stats[1] == 11) {
                                actors[49][i].stats[1] = 0;
                            }
                            else if (actors[49][i].stats[1] == 12) {
                                actors[49][i].stats[1] = 1;
                            }
                        }
                        else {
                            if (actors[49][i].stats[1] == 0) {
                                actors[49][i].stats[1] = 11;
                            }
                            else if (actors[49][i].stats[1] == 1) {
                                actors[49][i].stats[1] = 12;
                            }
                        }
                    }
                }
            }
        }
        if (actors[53] != null) {
            for (int i = 0; i < actors[53].length; i++) {
                // Group 53 fires only while active, on frame 4 of state 12.
                if (actors[53][i].stats[1] == 12 &&
                		actors[53][i].stats[20] == 4 &&
                		actors[53][i].active &&
                		actors[27] != null) {
                    for (int j = 0; j < actors[27].length; j++) {
                        if (actors[27][j].stats[1] == 6) {
                            launchProjectile(27, j, 53, i);
                            break;
                        }
                    }
                }
            }
        }

        // 更新各敌人的状态、移动与动画
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == null) { continue; }
            for (int j = 0; j < actors[i].length; j++) {
                // active was set by last update's updateVisibility, so this skip uses the previous
                // frame's view.
                if (!actors[i][j].active || actors[i][j].stats[1] == 6) {
                    // Parked and inactive actors get no physics, no animation and no state count.
                    continue;
                }

                if (i < 40 || i > 43) actors[i][j].stats[19]++; // 当前状态已持续的帧数

                // For groups other than 0, the block below sets speeds and gravity by state and by
                // the stats[0] kind before tick, move and animate; the hero's own logic runs in
                // updatePlayer instead.
                if (i > 0) {
                    Hero actor = actors[i][j];
                    // The same one-per-update countdown of stats[21] as the hero's.
                    if (actor.stats[21] > 0) {
                        actor.stats[21]--;
                    }
                    switch (actor.stats[1]) {
                        // Idle stops all motion, and zero life sets stats[15] to 4. Kind 50 leaves
                        // idle after ten updates, to state 1 when stats[23] is 1 or 2 and to state
                        // 13 otherwise.
                        case 0:
                            actor.airborne = false;
                            actor.stats[17] = 0;
                            actor.stats[16] = 0;
                            actor.setInertia(0);
                            actor.setGravity(0);
                            if (actor.stats[5] <= 0) {
                                actor.stats[15] = 4;
                            }
                            switch (actor.stats[0]) {
                                case 50:
                                    if (actor.stats[19] >= 10) {
                                        switch (actor.stats[23]) {
                                            case 1:
                                            case 2:
                                                actor.stats[1] = 1;
                                                break;
                                            default:
                                                actor.stats[1] = 13;
                                                break;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 1:
                            switch (actor.stats[0]) {
                                case 4:
                                    actor.stats[16] = 3;
                                    break;
                                case 5: case 6: case 7: case 8: case 9: case 12:
                                    // Walkers of these kinds move at 3, and turning is not checked
                                    // during game state 4.
                                    actor.stats[16] = 3;
                                    // 走出巡逻范围或前方不可通行时转身
                                    if (actor.game.state != 4) {
                                        boolean turn;
                                        // Facing 0 turns once x is no longer right of the left
                                        // bound. Within the bound it turns when frontTile is one
                                        // of 0, 12, 17, 32 or 48. The left bound is originX when
                                        // stats[23] is 1, and otherwise originX minus stats[13]
                                        // tiles; a stats[13] of 0 removes the bound. With originX
                                        // 320, stats[13] 3 and tile width 16 the bound is 272, so
                                        // x 270 turns.
                                        if (actor.stats[2] == 0) {
                                            if (actor.stats[13] == 0 || actor.stats[11] > actor.originX
                                                    + (actor.stats[23] == 1 ? 0 : -actor.stats[13] * actor.stage.tileWidth)) {
                                                turn = actor.frontTile == 0 || actor.frontTile == 12 || actor.frontTile == 17
                                                        || actor.frontTile == 32 || actor.frontTile == 48;
                                            } else {
                                                turn = true;
                                            }
                                        } else {
                                            // Facing 1 keeps walking only while three things hold.
                                            // x must be below the right bound, which is originX
                                            // plus stats[13] tiles when stats[23] is 1 and originX
                                            // otherwise. The right edge must stay left of the last
                                            // map column, unless stats[0] is 23 or more. frontTile
                                            // must be none of 49, 16, 21 and 34.
                                            turn = !((actor.stats[13] == 0 || actor.stats[11]
                                                    < actor.originX + (actor.stats[23] == 1 ? actor.stats[13] * actor.stage.tileWidth : 0))
                                                    && (actor.stats[0] >= 23 || actor.stats[11] + actor.stats[3]
                                                    < (actor.stage.mapCols[actor.stage.currentMap] - 1) * actor.stage.tileWidth)
                                                    && actor.frontTile != 49 && actor.frontTile != 16
                                                    && actor.frontTile != 21 && actor.frontTile != 34);
                                        }
                                        // A turn stops the walker and enters state 7, restarting
                                        // its counters.
                                        if (turn) {
                                            actor.stats[16] = 0;
                                            actor.stats[19] = 0;
                                            actor.stats[1] = 7;
                                            actor.stats[18] = 0;
                                        }
                                    }
                                    break;
                                // Group 27 bullets fly straight at 10, with no gravity.
                                case 27:
                                    actor.stats[16] = 10;
                                    actor.stats[17] = 0;
                                    actor.setGravity(0);
                                    break;
                                // Group 30 bullets rise at 16 until updateVisibility turns them
                                // into state 11.
                                case 30:
                                    actor.airborne = true;
                                    actor.stats[16] = 0;
                                    actor.stats[17] = -16;
                                    actor.setGravity(0);
                                    break;
                                // These kinds hold still in state 1.
                                case 32: case 33: case 36: case 37: case 44: case 45:
                                case 49: case 52: case 53: case 55: case 64: case 65:
                                    actor.stats[17] = 0;
                                    actor.stats[16] = 0;
                                    actor.setInertia(0);
                                    actor.setGravity(0);
                                    break;
                                case 40: case 41: case 42: case 43:
                                    break;
                                // Kind 50 rises at 4 with surface 11.
                                case 50:
                                    actor.airborne = true;
                                    actor.stats[17] = -4;
                                    actor.stats[16] = 0;
                                    actor.setSurface(11);
                                    break;
                                default:
                                    actor.stats[16] = 3;
                                    break;
                            }
                            break;
                        case 2:
                            actor.airborne = true;
                            // The knockback tables apply only when stats[0] is below 24 and not 9.
                            // They are indexed by the update count in the state, and past the end
                            // the last speeds stay. For example, index 2 of knockUpTable gives
                            // speed -2 and vertical -25.
                            if (actor.stats[0] != 9 && actor.stats[0] < 24 && actor.stats[19] < knockbackTable.length) {
                                actor.stats[16] = -knockbackTable[actor.stats[19]][0];
                                actor.stats[17] = knockbackTable[actor.stats[19]][1];
                            }
                            break;
                        case 3:
                            actor.airborne = true;
                            if (actor.stats[0] != 9 && actor.stats[0] < 24 && actor.stats[19] < knockUpTable.length) {
                                actor.stats[16] = -knockUpTable[actor.stats[19]][0];
                                actor.stats[17] = knockUpTable[actor.stats[19]][1];
                            }
                            break;
                        case 4:
                            actor.airborne = true;
                            // State 4 reads knockAwayTable in the same way: at index 3 the speed
                            // is -30 and the vertical speed 0. The three tables hold 7, 10 and 8
                            // rows.
                            if (actor.stats[0] != 9 && actor.stats[0] < 24 && actor.stats[19] < knockAwayTable.length) {
                                actor.stats[16] = -knockAwayTable[actor.stats[19]][0];
                                actor.stats[17] = knockAwayTable[actor.stats[19]][1];
                            }
                            break;
                        case 5:
                            switch (actor.stats[0]) {
                                case 1:
                                case 4:
                                    actor.stats[17] = 0;
                                    actor.stats[16] = 0;
                                    actor.setGravity(0);
                                    break;
                                case 8:
                                case 9:
                                    // Kinds 8 and 9 in state 5 fall under gravity 5 until the
                                    // vertical speed passes 16, while horizontal speed moves one
                                    // step toward 0 per update: 3, 2, 1, 0. Once the vertical
                                    // speed is 0, they stop.
                                    if (actor.stats[17] != 0) {
                                        actor.setGravity(5);
                                        if (actor.stats[17] > 16) {
                                            actor.setGravity(0);
                                        }
                                        if (actor.stats[16] > 0) {
                                            actor.stats[16]--;
                                        } else if (actor.stats[16] < 0) {
                                            actor.stats[16]++;
                                        }
                                        break;
                                    }
                                    actor.stats[16] = 0;
                                    break;
                                default:
                                    actor.stats[16] = 0;
                                    break;
                            }
                            break;
                        case 6:
                            switch (actor.stats[0]) {
                                case 1:
                                case 4:
                                    actor.stats[17] = 0;
                                    actor.stats[16] = 0;
                                    break;
                                default:
                                    actor.stats[16] = 0;
                                    break;
                            }
                            break;
                        case 7:
                            actor.stats[17] = 0;
                            actor.stats[16] = 0;
                            actor.setInertia(0);
                            actor.setGravity(0);
                            break;
                        case 8: // 转身
                            // Facing flips between 0 and 1, and the actor returns to idle in the
                            // same update.
                            actor.stats[2]++;
                            actor.stats[2] %= 2;
                            actor.stats[19] = 0;
                            actor.stats[16] = 0;
                            actor.stats[17] = 0;
                            actor.setInertia(0);
                            actor.setGravity(0);
                            actor.stats[1] = 0;
                            break;
                        case 10:
                            actor.stats[16] = 0;
                            actor.stats[17] = 0;
                            break;
                        case 11:
                            switch (actor.stats[0]) {
                                case 1: case 4: case 5: case 6: case 7: case 9: case 16: case 17:
                                case 19: case 20: case 36: case 37: case 49: case 52: case 53: case 55:
                                    actor.stats[16] = 0;
                                    actor.stats[17] = 0;
                                    actor.setInertia(0);
                                    actor.setGravity(0);
                                    break;
                                // Kind 12 lunges at 8 from frame 12 of state 11 onward.
                                case 12:
                                    if (actor.stats[20] >= 12) {
                                        actor.stats[16] = 8;
                                        break;
                                    }
                                    actor.stats[16] = 0;
                                    break;
                                // Kind 30 in state 11 falls at 16; this is the downward half after
                                // updateVisibility flips it.
                                case 30:
                                    actor.airborne = true;
                                    actor.stats[16] = 0;
                                    actor.stats[17] = 16;
                                    actor.setGravity(0);
                                    break;
                                // Kinds 48 and 50 hover in state 11, and after ten updates go to
                                // state 12 when stats[23] is 1 or 2 and to state 14 otherwise.
                                case 48:
                                case 50:
                                    actor.airborne = true;
                                    actor.stats[16] = 0;
                                    actor.stats[17] = 0;
                                    actor.setGravity(0);
                                    if (actor.stats[19] >= 10) {
                                        switch (actor.stats[23]) {
                                            case 1:
                                            case 2:
                                                actor.stats[1] = 12;
                                                break;
                                            default:
                                                actor.stats[1] = 14;
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    actor.stats[16] = 0;
                                    break;
                            }
                            break;
                        case 12:
                            switch (actor.stats[0]) {
                                case 1: case 4: case 5: case 6: case 7: case 9: case 12:
                                case 19: case 20: case 36: case 37: case 52: case 53: case 55:
                                    actor.stats[16] = 0;
                                    actor.stats[17] = 0;
                                    actor.setInertia(0);
                                    actor.setGravity(0);
                                    break;
                                // In state 12 they sink at 4 with surface 0. State 13 moves them
                                // at -4 with surface 11, and state 14 at 4 with surface 0.
                                case 48:
                                case 50:
                                    actor.airborne = true;
                                    actor.stats[17] = 4;
                                    actor.stats[16] = 0;
                                    actor.setSurface(0);
                                    break;
                            }
                            break;
                        case 13:
                            switch (actor.stats[0]) {
                                case 1:
                                case 4:
                                case 6:
                                    actor.stats[16] = 0;
                                    actor.stats[17] = 0;
                                    actor.setInertia(0);
                                    actor.setGravity(0);
                                    break;
                                case 48:
                                case 50:
                                    actor.airborne = true;
                                    actor.stats[17] = 0;
                                    actor.stats[16] = -4;
                                    actor.setSurface(11);
                                    break;
                            }
                            break;
                        case 14:
                            switch (actor.stats[0]) {
                                case 1:
                                case 4:
                                case 5:
                                    actor.stats[16] = 0;
                                    actor.stats[17] = 0;
                                    break;
                                case 48:
                                case 50:
                                    actor.airborne = true;
                                    actor.stats[17] = 0;
                                    actor.stats[16] = 4;
                                    actor.setSurface(0);
                                    break;
                            }
                            break;
                        case 15:
                        case 16:
                            actor.airborne = true;
                            // Falling uses gravity 4 until the vertical speed passes 16, then adds
                            // no more.
                            if (actor.stats[17] > 16) {
                                actor.setGravity(0);
                                break;
                            }
                            actor.setGravity(4);
                            break;
                        case 17:
                            actor.stats[16] = 0;
                            actor.stats[17] = 0;
                            actor.setInertia(0);
                            actor.setGravity(0);
                            actor.airborne = false;
                            break;
                        case 18:
                            switch (actor.stats[0]) {
                                case 1:
                                case 4:
                                    actor.stats[16] = 0;
                                    actor.stats[17] = 0;
                                    break;
                            }
                            break;
                        case 19: case 20: case 21: case 22: case 23:
                            actor.stats[16] = 0;
                            actor.stats[17] = 0;
                            break;
                    }
                    // A grounded actor never keeps a vertical speed.
                    if (!actor.airborne) {
                        actor.stats[17] = 0;
                        actor.setGravity(0);
                    }
                    // Enemies tick before moving, while the hero further down moves before
                    // ticking; stats[29] takes the life value between the two.
                    actor.tick();
                    actor.stats[29] = actor.stats[5];
                    actors[i][j].move();
                    animateActor(i, j);
                    // Extra physics for ai.hero, skipped in game state 4. An owner whose stats[0]
                    // is below 22, in state 0 or 1 and with flag(3) false, is dropped into fall
                    // state 16.
                    if (game.state != 4 && null != actors[i][j].ai) {
                        Hero owner = actors[i][j].ai.hero;
                        switch (owner.stats[1]) {
                            case 0:
                            case 1:
                                if (owner.stats[0] < 22 && !owner.flag(3)) {
                                    owner.stats[16] = 0;
                                    owner.stats[17] = 0;
                                    owner.setGravity(0);
                                    owner.stats[1] = 16;
                                }
                                break;
                            case 2:
                            case 3:
                            case 4:
                                owner.flag(owner.stats[2] == 0 ? 1 : 0);
                                break;
                            case 9:
                                if (owner.flag(3)) {
                                    owner.stats[16] = 0;
                                    owner.stats[17] = 0;
                                    owner.setGravity(0);
                                } else {
                                    owner.setGravity(4);
                                }
                                owner.flag(owner.stats[2]);
                                break;
                            case 16:
                                if (owner.flag(3)) {
                                    owner.stats[16] = 0;
                                    owner.stats[17] = 0;
                                    owner.setGravity(0);
                                    owner.stats[1] = 0;
                                }
                                owner.flag(owner.stats[2]);
                                break;
                        }
                    }
                }
            }
        }

        // Visibility is recomputed after movement and before AI, so the AI loop below, and the
        // next update's skip test, use the active flags set now.
        updateVisibility();

        // 运行敌人AI
        for (int i = 1; i < actors.length; i++) {
            if (actors[i] == null ||
            		(i >= 40 && i <= 43)) { continue; }

            for (int j = 0; j < actors[i].length; j++) {

                if (actors[i][j].active && actors[i][j].stats[1] != 6) {

                    // Groups in the first list run their AI with a first argument of -1, and the
                    // second list runs none. The rest run with 0, unless the game is in state 4
                    // and the group is 23 or lower.
                    switch (i) {
                        case 27: case 30: case 32: case 33: case 44: case 45:
                        case 51: case 52: case 53: case 55: case 60:
                            actors[i][j].ai.run(-1, 0);
                            break;
                        case 37: case 40: case 41: case 48: case 49: case 50:
                            break;
                        default:
                            if (game.state == 4 && i <= 23) {
                                break;
                            }
                            actors[i][j].ai.run(0, 0);
                            break;
                    }
                    // A state chosen by the AI is applied right after the run, and the request is
                    // cleared.
                    if (actors[i][j].ai != null && actors[i][j].ai.stateChanged) {
                        actors[i][j].stats[1] = actors[i][j].ai.nextState;
                        actors[i][j].ai.stateChanged = false;
                    }
                    // stats[30] and stats[31] keep this update's position for comparison on the
                    // next one.
                    actors[i][j].stats[30] = actors[i][j].stats[11];
                    actors[i][j].stats[31] = actors[i][j].stats[12];
                }
                if (actors[i][j].stats[1] == 6) {
                    switch (i) {
                        // 组4被打倒20帧后进入过场
                        case 4:
                            // The counter runs only while the game state is 2. At exactly 20 the
                            // cutscene starts and the counter jumps to 21, so the switch happens
                            // once.
                            if (actors[i][j].stats[5] <= 0 && game.state == 2) {
                                actors[i][j].stats[19]++;
                            }
                            if (actors[i][j].stats[19] == 20) {
                                game.cutscene.step = 0;
                                game.state = 4;
                                game.gameView.state = 0;
                                game.cutscene.flags[0] = 1;
                                game.cutscene.frame = 0;
                                game.cutscene.line = 0;
                                actors[i][j].stats[19] = 21;
                            }
                            break;
                    }
                }
            }
        }

        // 主角
		if (actors[0] != null) {
            // 站在其他角色上时随其移动
            if (actors[0][0].attached) {
                // While riding, the hero's y follows the platform's y plus an offset from the
                // platform's current frame data. Its x shifts by the platform's speed, subtracted
                // when the platform faces 0. A parked platform drops the hero.
                Hero platform = actors[actors[0][0].targetRow][actors[0][0].targetCol];
                if (platform.stats[1] != 6) {
                    actors[0][0].stats[12] = platform.stats[12] + platform.frames[platform.stats[20]][1][1];
                    if (platform.stats[16] != 0) {
                        if (platform.stats[2] == 0) {
                            actors[0][0].stats[11] -= platform.stats[16];
                        } else {
                            actors[0][0].stats[11] += platform.stats[16];
                        }
                    }
                } else {
                    actors[0][0].attached = false;
                }
            }
            // The hero runs its own state logic, then moves, then ticks, and then the spawner
            // starts its frame and checks contacts.
            updatePlayer(0, 0);
            actors[0][0].move();
            actors[0][0].tick();
            spawner.beginFrame();
            spawner.checkContacts();
            actors[0][0].stats[30] = actors[0][0].stats[11];
            actors[0][0].stats[31] = actors[0][0].stats[12];
            // The camera follows only when the hero is grounded or riding. In the air,
            // falling is left as it was.
            if (!actors[0][0].airborne || actors[0][0].attached) {
                viewport.falling = true;
            }
            // 死亡15帧后结束游戏, 生命值未耗尽则恢复
            if (actors[0][0].stats[1] == 6) {
                // stats[19] stops at 30. From 15 on, with no life left, the game saves and
                // switches to game state 3 and view state 23; a failed save is printed and the
                // switch still happens. With life remaining, the hero returns to idle instead.
                if (actors[0][0].stats[19] < 30) {
                    actors[0][0].stats[19]++;
                }
                if (actors[0][0].stats[19] >= 15) {
                    if (actors[0][0].stats[5] <= 0) {
                        game.gameView.subState = 1;
                        game.gameView.subTimer = 0;
                        try {
                            game.save();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        game.state = 3;
                        game.gameView.state = 23;
                    } else {
                        actors[0][0].stats[1] = 0;
                    }
                }
            }
		}

        // The hero is animated after its logic, and syncClone runs after that so the attached
        // group copies the final state and position.
        animateActor(0, 0);
        syncClone();

        // 按规则表切换主角的自动状态
        if (actors[0] != null) {
            // Rule columns: 0 is the new state and 1 the required state. Column 2 says whether
            // column 3 counts loops (0, stats[18]) or updates (1, stats[19]), and 3 is the
            // threshold. Column 4 is a chance in percent, where 100 means certain; 5 is a facing,
            // or 2 for any; 6 is a condition, or -1; and 7 is the required stats[15], or -1. The
            // first matching rule wins, and none matches while stats[19] is 0. A chance of 49
            // passes when |nextInt % 100| is 49 or less, about half the time.
            for (int i = 0; i < spawner.rules.length; i++) {
                if (spawner.hero.stats[19] != 0 && spawner.rules[i][3] > 0
                        && (spawner.rules[i][2] == 0 && spawner.hero.stats[18] >= spawner.rules[i][3]
                        || spawner.rules[i][2] == 1 && spawner.hero.stats[19] >= spawner.rules[i][3])
                        && spawner.hero.stats[1] == spawner.rules[i][1]
                        && (spawner.rules[i][5] == 2 || spawner.rules[i][5] == spawner.hero.stats[2])
                        && (spawner.rules[i][4] == 100
                        || Math.abs(spawner.random.nextInt() % 100) <= spawner.rules[i][4])
                        && (spawner.rules[i][7] == -1 || spawner.rules[i][7] == spawner.hero.stats[15])
                        && (spawner.rules[i][6] == -1 || spawner.testCondition(spawner.rules[i][6]))) {
                    spawner.hero.stats[19] = 0;
                    spawner.hero.stats[1] = spawner.rules[i][0];
                    spawner.hero.stats[18] = 0;
                    break;
                }
            }
            // Effects and the end of the frame run whether or not a rule matched.
            spawner.updateEffects();
            spawner.endFrame();
        }
    }

    // 按给定的组顺序绘制角色, 最后绘制脚本特效
    public final void render(int[] sprites) {

        // Unallocated groups and invisible actors are skipped. Each frame is a list of parts from
        // frameParts, each {rectangle index, x offset, y offset, transform code}.
        for (int i = 0; i < sprites.length; i++) {
            if (actors[sprites[i]] == null) { continue; }
            for (int j = 0; j < actors[sprites[i]].length; j++) {
                if (!actors[sprites[i]][j].visible) { continue; }
                Hero actor = actors[sprites[i]][j];
                for (int k = 0; k < spriteLoader.frameParts[sprites[i]][actor.stats[20]].length; k++) {
                    // 主角无敌时隔帧闪烁, 死亡的敌人不绘制
                    if (!((sprites[i] > 0 && actor.stats[1] != 5 || sprites[i] != 0 || actor.stats[21] % 3 != 2)
                            && (sprites[i] < 1 || actor.stats[1] != 6))) {
                        // For group 0 a part is skipped when stats[21] % 3 == 2, so while
                        // stats[21] counts down the hero vanishes on every third update. Any other
                        // group is skipped only in state 6.
                        continue;
                    }
                    int[] part = spriteLoader.frameParts[sprites[i]][actor.stats[20]][k];
                    // Facing 0 mirrors each part about the actor's right edge: x + width - frameW
                    // - partX. With x 100, width 33, frameW 20 and a part offset of 5, the part
                    // starts at 108, where facing 1 would start it at 105.
                    if (actor.stats[2]  == 0) {
                        setFacing(0, part[3]);
                        setFrameRect(spriteLoader.frameRects[sprites[i]][part[0]]);
                        // 图块首项不为0时使用附加图片
                        Image image = spriteLoader.frameRects[sprites[i]][part[0]][0] != 0 ? extraImages[0] : images[sprites[i]];
                        if (facing != 4 && facing != 7 && facing != 5 && facing != 6)	{
                            game.drawRegion(image,
                                      frameX,
                                      frameY,
                                      frameW,
                                      frameH,
                                      actor.stats[11] + actor.stats[3] - frameW - part[1],
                                      actor.stats[12] + part[2],
                                      0,
                                      facing,
                                      -viewport.x,
                                      -viewport.y);
                        }
                        else {
                            // 旋转后宽高互换
                            game.drawRegion(image,
                                      frameX,
                                      frameY,
                                      frameW,
                                      frameH,
                                      actor.stats[11] + actor.stats[3] - frameH - part[1],
                                      actor.stats[12] + part[2],
                                      0,
                                      facing,
                                      -viewport.x,
                                      -viewport.y);
                        }
                    }
                    else {
                        setFacing(1, part[3]);
                        setFrameRect(spriteLoader.frameRects[sprites[i]][part[0]]);
                        // The image is chosen in the same way as for facing 0.
                        Image image = spriteLoader.frameRects[sprites[i]][part[0]][0] != 0 ? extraImages[0] : images[sprites[i]];
                        game.drawRegion(image,
                                  frameX,
                                  frameY,
                                  frameW,
                                  frameH,
                                  actor.stats[11] + part[1],
                                  actor.stats[12] + part[2],
                                  0, facing, -viewport.x, -viewport.y
                                  );
                    }
                }
            }
        }


        // Each screen is a list of {script rectangle, x offset, y offset, transform}, placed
        // relative to the hero with the right-facing codes. Screen 0's first part draws the 4 by
        // 85 rectangle at hero x + 4, y - 77.
        if (scriptRunning && phaseState[0] == 0 && phaseState[1] < scriptSteps.length) {
            for (int i = 0; i < scriptSteps[phaseState[1]].length; i++) {
                setFacing(1, scriptSteps[phaseState[1]][i][3]);
                setFrameRect(scriptSprites[scriptSteps[phaseState[1]][i][0]]);
                // The effect is offset by game.camera plus (8, 20), where actors use viewport.
                game.drawRegion(upfirImage,
                          frameX,
                          frameY,
                          frameW,
                          frameH,
                          actors[0][0].stats[11] + scriptSteps[phaseState[1]][i][1],
                          actors[0][0].stats[12] + scriptSteps[phaseState[1]][i][2],
                          0,
                          facing,
                          -game.camera.x + 8,
                          -game.camera.y + 20);
            }
        }
    }
}
