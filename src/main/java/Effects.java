import javax.microedition.lcdui.Image;

/**
 * Short effects drawn over the actors, such as the sparkle of a potion, and the item icons. load
 * reads /effect.pak: /effect/K.png is the image of effect kind K and /prop/N.png the icon of item
 * N. cache keeps the raw entries until release.
 */
public final class Effects {
    private GameCanvas game;
    Image[] sprites;
    byte[][] cache;
    Image[] iconTable;
    // Running effects: kind, x, bottom y, ticks left (0 is a free slot).
    private int[][] running = new int[8][4];

    public Effects(GameCanvas game) {
        this.game = game;
    }

    // Starts effect kind (0 a health potion, 1 a skill potion) centred on x with its bottom at y.
    public final void spawn(int kind, int x, int y) {
        for (int i = 0; i < running.length; i++) {
            if (running[i][3] == 0) {
                running[i][0] = kind;
                running[i][1] = x;
                running[i][2] = y;
                running[i][3] = 12;
                return;
            }
        }
    }

    public final void reset() {
        for (int i = 0; i < running.length; i++) {
            running[i][3] = 0;
        }
    }

    public final void load() {
        if (sprites == null) {
            String[] names = {"/effect/0.png", "/effect/1.png", "/prop/0.png", "/prop/1.png", "/prop/2.png", "/prop/3.png"};
            cache = PakLoader.readPak("/effect.pak", names);
            sprites = new Image[2];
            iconTable = new Image[4];
            for (int i = 0; i < names.length; i++) {
                Image image = Image.createImage(cache[i], 0, cache[i].length);
                if (i < 2) {
                    sprites[i] = image;
                } else {
                    iconTable[i - 2] = image;
                }
            }
        }
    }

    public final void release() {
        cache = null;
    }

    // Each effect rises 2 px a tick.
    public final void update() {
        for (int i = 0; i < running.length; i++) {
            if (running[i][3] > 0) {
                running[i][3]--;
                running[i][2] -= 2;
            }
        }
    }

    public final void draw() {
        for (int i = 0; i < running.length; i++) {
            if (running[i][3] > 0) {
                game.drawImage(sprites[running[i][0]], running[i][1], running[i][2], 33, -game.camera.x, -game.camera.y);
            }
        }
    }
}
