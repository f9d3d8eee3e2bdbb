import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and loop. state is the main state: 0 the front end and loading (GameView
 * alone), 1 a room change, 2 play, 3 a GameView screen over the frozen scene, 4 the ending, 5
 * entering an area, 6 the map overview, 7 the tutorial. One tick sleeps tickDelay ms.
 */
public final class GameCanvas extends Canvas implements Runnable {
    gameMIDlet midlet;
    Player2 player;
    GameView gameView;
    MapRenderer mapRenderer;
    Camera camera;
    MusicPlayer music;
    LevelState levelState;
    Effects effects;
    Inventory inventory;
    Cutscene cutscene;
    Graphics graphics;
    Font font;

    int state;
    // The area shown (0-11) and the area to enter.
    int mapId;
    int stage;
    int loadPhase;
    int animFrame;
    int tickDelay = 80;
    int hasSave;
    /**
     * The saved progress, null without a record: 0 open stages, 1 tip index, 2-5 HP, HP maximum,
     * skill and its maximum, 6 hero level, 7-8 hero attack and defence points, 9 weapon level,
     * 10-15 weapon points, 16-19 the bag (2 is gold), 20-24 experience pools, 25-29 their
     * requirements, 30-34 points left, 35-54 points placed. 117 is read by GameView and not written.
     */
    int[] saveValues;
    boolean isNewGame;
    // Set when a load ends, so the area's story shows once.
    boolean dirty;
    boolean running;
    boolean started;
    boolean inputLocked;
    boolean mapLoaded;
    int cursorIndex;
    int pendingSpawn;
    boolean fullRedraw;

    /**
     * Per area, what its story leads to: inventory.area (2 and 3 the scripted step, 4 the
     * tutorial), the tutorial phase, the camera pan and the step code.
     */
    private int[][] areaRoutes = {{4, 0, 0, 0}, {2, 0, 0, 7}, {0, 0, 0, 0}, {4, 1, 0, 0}, {3, 0, 1, 0}, {0, 0, 0, 0},
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};

    // The key each pair of tutorial rows waits for, per tutorial phase.
    private int[][] tutorialKeys = {{16400, 32832, 2, 8, 4100, 262176, 128, 512, 2048, 1024, 4100, 4100}, {256}};

    public GameCanvas(gameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getDefaultFont();
        camera = new Camera();
        mapRenderer = new MapRenderer(this);
        player = new Player2(this, camera, mapRenderer);
        music = new MusicPlayer();
        levelState = new LevelState(this);
        effects = new Effects(this);
        inventory = new Inventory();
        cutscene = new Cutscene(this);
        try {
            RecordStore store = RecordStore.openRecordStore("save", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            saveValues = new int[118];
            for (int i = 0; i < saveValues.length; i++) {
                saveValues[i] = in.readInt();
            }
            hasSave = 1;
        } catch (Exception e) {
            // No record yet.
            saveValues = null;
        }
        gameView = new GameView(this, camera);
    }

    public void run() {
        while (running) {
            tick();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(tickDelay);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    void tick() {
        KeyInput.poll();
        switch (state) {
            case 1:
                gameView.advanceAnimation();
                if (state == 2) {
                    gameView.saveProgress();
                    gameView.state = 22;
                    state = 3;
                }
                break;
            case 2:
            case 7:
                play();
                break;
            case 4:
                player.update();
                cutscene.update();
                break;
            case 5:
                enterArea();
                break;
            case 6:
                if (KeyInput.pressed(131072)) {
                    state = gameView.savedPrevState;
                    gameView.state = gameView.savedState;
                }
                break;
            default:
                gameView.tick(player);
                gameView.handleKey(midlet);
                // The return-to-menu box restarts through loading, which GameView draws alone.
                if (gameView.state == -1) {
                    state = 0;
                }
                break;
        }
    }

    private void play() {
        player.handleInput();
        gameView.handleKey(midlet);
        gameView.update(player);
        player.update();
        if (player.shotTimer < player.shotInterval) {
            player.shotTimer++;
        }
        Hero hero = player.actors[0][0];
        camera.followHero(hero, mapRenderer, 16, 16);
        camera.shakeStep(false);
        if (state == 7) {
            teach();
        }
        if (state == 2) {
            checkDoors(hero);
        }
    }

    /**
     * A tutorial hint shows 30 ticks, then its key badge waits for the key; 12 ticks after it is
     * pressed the next hint follows, and after the phase's last row play goes on.
     */
    private void teach() {
        int[] keys = tutorialKeys[gameView.phase];
        if (gameView.rowIndex % 2 == 0 || gameView.frameCounter > 0) {
            if (++gameView.frameCounter > (gameView.rowIndex % 2 == 0 ? 30 : 12)) {
                gameView.frameCounter = 0;
                if (++gameView.rowIndex >= keys.length * 2) {
                    state = 2;
                    gameView.phase = 0;
                    gameView.rowIndex = 0;
                }
            }
        } else if (KeyInput.pressed(keys[gameView.rowIndex / 2])) {
            gameView.frameCounter = 1;
        }
    }

    // A door is a wall of the hero's screen row that he walks into while facing it.
    private void checkDoors(Hero hero) {
        int[] doors = mapRenderer.doors[mapId][mapRenderer.heroSlot];
        for (int k = 0; k < doors.length; k += 4) {
            if ((hero.stats[12] - 1) / 320 == doors[k + 1] && hero.stats[2] == doors[k + 2] && hero.stats[16] > 0
                    && (doors[k + 2] == 0 && hero.stats[11] <= 0
                    || doors[k + 2] == 1 && hero.stats[11] + hero.stats[3] >= mapRenderer.mapCols[mapRenderer.currentMap] << 4)) {
                enterDoor(hero, doors[k + 3]);
                return;
            }
        }
    }

    /**
     * Below 100 the door leads to a room of this area: its actors come back, it is marked visited
     * and the hero stands at the door leading back. 100 + n leads to area n, which is saved and
     * loaded; the hub's door opens the stage select once a stage beyond 1 is open.
     */
    private void enterDoor(Hero hero, int dest) {
        if (dest >= 100) {
            if (mapId == 0 && gameView.maxStage > 1) {
                stage = 1;
                gameView.scrollOffset = 1;
                gameView.phase = 0;
                gameView.state = 25;
                state = 3;
                return;
            }
            stage = dest - 100;
            gameView.maxStage = (short) Math.max(gameView.maxStage, stage);
            gameView.saveProgress();
            state = 5;
            return;
        }
        int from = mapRenderer.heroSlot;
        mapRenderer.heroSlot = (byte) dest;
        mapRenderer.setCurrentMap(mapId);
        mapRenderer.visited[mapId][dest] = 1;
        player.spawnActors(mapRenderer.spawnRows[mapRenderer.currentMap], player.stageSprites[mapId], false);
        int[] doors = mapRenderer.doors[mapId][dest];
        for (int k = 0; k < doors.length; k += 4) {
            if (doors[k + 3] == from) {
                hero.stats[2] = 1 - doors[k + 2];
                hero.setPosition(doors[k + 2] == 0 ? 4 : doors[k] * 240 - hero.stats[3] - 4, doors[k + 1] * 320 + 256, true);
            }
        }
        hero.attached = false;
        camera.x = hero.stats[2] == 1 ? hero.stats[11] + hero.stats[3] - camera.margin : hero.stats[11] - camera.width + camera.margin;
        camera.y = hero.stats[12] - 160;
        camera.followHero(hero, mapRenderer, 0, 0);
        animFrame = 0;
        state = 1;
    }

    // After a load: a new area loads through GameView's loading; else its story shows once; else play.
    private void enterArea() {
        if (stage != mapId) {
            mapId = stage;
            gameView.loadFlag = 0;
            gameView.state = 13;
            loadPhase = 0;
            state = 0;
        } else if (dirty) {
            dirty = false;
            inventory.area = areaRoutes[mapId][0];
            gameView.pendingIndex = areaRoutes[mapId][1];
            gameView.pendingAction = areaRoutes[mapId][2];
            gameView.stepCode = areaRoutes[mapId][3];
            gameView.chapterIndex = mapId;
            gameView.loadStory();
            gameView.state = 3;
            state = 3;
        } else {
            state = 2;
            gameView.state = 0;
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setClip(0, 0, 240, 320);
        switch (state) {
            case 0:
                gameView.render(g);
                break;
            case 6:
                mapRenderer.drawMap(mapId);
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                mapRenderer.drawLayer(camera, 0);
                mapRenderer.drawLayer(camera, 2);
                mapRenderer.drawLayer(camera, 3);
                player.render(player.renderGroups);
                mapRenderer.drawLayer(camera, 4);
                effects.draw();
                gameView.render(g);
                cutscene.render(g);
                break;
        }
    }

    protected void hideNotify() {
        if (state == 2 || state == 7) {
            gameView.savedPrevState = state;
            gameView.savedState = gameView.state;
            gameView.state = 100;
            state = 3;
        }
    }

    protected void keyPressed(int keyCode) {
        KeyInput.keyDown(keyBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        KeyInput.keyUp(keyBit(keyCode));
    }

    // Digits are bits 0-9, # 10 and * 11; the soft keys (-6, -7) 16 and 17; the game actions
    // up, down, left, right 12-15 and fire 18.
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_POUND:
                return 1 << 10;
            case KEY_STAR:
                return 1 << 11;
            case -6:
                return 1 << 16;
            case -7:
                return 1 << 17;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 12;
            case DOWN:
                return 1 << 13;
            case LEFT:
                return 1 << 14;
            case RIGHT:
                return 1 << 15;
            case FIRE:
                return 1 << 18;
        }
        return 0;
    }

    void drawImage(Image image, int x, int y, int anchor, int dx, int dy) {
        graphics.drawImage(image, x + dx, y + dy, anchor);
    }

    void drawRegion(Image image, int sx, int sy, int w, int h, int x, int y, int anchor, int transform, int dx, int dy) {
        graphics.drawRegion(image, sx, sy, w, h, transform, x + dx, y + dy, anchor);
    }

    // Writes the progress into saveValues and the one record.
    void save() throws Exception {
        if (saveValues == null) {
            saveValues = new int[118];
        }
        int[] v = saveValues;
        Hero hero = player.actors[0][0];
        Hero weapon = player.actors[41][0];
        v[0] = gameView.maxStage;
        v[1] = gameView.tipIndex;
        for (int k = 0; k < 4; k++) {
            v[2 + k] = hero.stats[5 + k];
            v[16 + k] = player.scoreBuffer[k];
        }
        v[6] = hero.stats[9];
        v[7] = hero.bonusStats[0];
        v[8] = hero.bonusStats[1];
        v[9] = weapon.stats[9];
        for (int k = 0; k < 6; k++) {
            v[10 + k] = weapon.bonusStats[k];
        }
        for (int k = 0; k < 5; k++) {
            v[20 + k] = player.bonusCounts[k];
            v[25 + k] = player.bonusValues[k];
            v[30 + k] = gameView.spendablePoints[k];
            for (int j = 0; j < 4; j++) {
                v[35 + k * 4 + j] = gameView.allocations[k][j];
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < v.length; i++) {
            out.writeInt(v[i]);
        }
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("save", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
        hasSave = 1;
    }

    // A new game over a record clears it.
    void startGame() throws Exception {
        saveValues = null;
        hasSave = 0;
        RecordStore.deleteRecordStore("save");
    }

    /**
     * Load phase 24, after spawning reset the hero to his spec row: puts the saved progress back on
     * him, his weapon (group 41), the bag, the pools and the points. A record made at his death
     * wakes him with full HP.
     */
    void prepareMap() {
        mapRenderer.visited[mapId][0] = 1;
        if (hasSave != 1) {
            return;
        }
        int[] v = saveValues;
        Hero hero = player.actors[0][0];
        Hero weapon = player.actors[41][0];
        gameView.maxStage = (short) v[0];
        for (int k = 0; k < 4; k++) {
            hero.stats[5 + k] = v[2 + k];
            player.scoreBuffer[k] = v[16 + k];
        }
        if (hero.stats[5] <= 0) {
            hero.stats[5] = hero.stats[6];
        }
        hero.stats[9] = v[6];
        hero.bonusStats[0] = v[7];
        hero.bonusStats[1] = v[8];
        weapon.stats[9] = v[9];
        for (int k = 0; k < 6; k++) {
            weapon.bonusStats[k] = v[10 + k];
        }
        for (int k = 0; k < 5; k++) {
            player.bonusCounts[k] = v[20 + k];
            player.bonusValues[k] = v[25 + k];
            gameView.spendablePoints[k] = v[30 + k];
            for (int j = 0; j < 4; j++) {
                gameView.allocations[k][j] = v[35 + k * 4 + j];
            }
        }
        for (int id = 0; id < 2; id++) {
            if (player.scoreBuffer[id] > 0) {
                gameView.addToBag(id);
            }
        }
    }
}
