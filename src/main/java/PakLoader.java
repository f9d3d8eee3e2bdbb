import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads sprite data. A pak is a run of named entries, each a text line "name length" followed by
 * exactly length bytes. A group's sprite data is /Sprite/N.txt, five blocks of rows: frame rects
 * {0, x, y, w, h}; per frame its parts {rect, dx, dy, transform code} in fours; per frame its
 * collision boxes {x, y, w, h} (body, then attack or standing surface, measured from the left edge
 * and the bottom); one row giving the animation of each state; one row per animation of {ticks,
 * frame} pairs. Its image is /SpriteImage/N.png.
 */
public final class PakLoader {
    byte[][] entries;
    byte[][] imageData;
    int[][][][] frameData;
    int[][][][] frameParts;
    int[][][] frameRects;
    int[][] stateAnims;
    int[][][][] animFrames;
    int[][][] aiStates;
    int[][][] aiParams;
    int[][][] aiActions;

    // The AI tables are parsed with Boot's static parser, so the decoder is not kept.
    public PakLoader(Boot decoder) {
    }

    /**
     * Returns the entries in the order of names; a name the pak lacks gives null.
     */
    public static byte[][] readPak(String pak, String[] names) {
        byte[][] result = new byte[names.length][];
        byte[] data = readAll(PakLoader.class.getResourceAsStream(pak));
        int pos = 0;
        while (pos < data.length) {
            int end = pos;
            while (data[end] != '\n') {
                end++;
            }
            String header = new String(data, pos, end - pos);
            int space = header.lastIndexOf(' ');
            String name = header.substring(0, space);
            int length = Integer.parseInt(header.substring(space + 1));
            pos = end + 1;
            for (int i = 0; i < names.length; i++) {
                if (name.equals(names[i])) {
                    result[i] = new byte[length];
                    System.arraycopy(data, pos, result[i], 0, length);
                }
            }
            pos += length;
        }
        return result;
    }

    /**
     * Reads frames and animations of count groups from ids into arrays sized total. batch only
     * tells which of the loading steps calls (0 groups up to 30, 1 the rest).
     */
    public final void loadGroups(int[] ids, int count, int total, int batch) {
        if (frameData == null) {
            frameData = new int[total][][][];
            frameParts = new int[total][][][];
            frameRects = new int[total][][];
            stateAnims = new int[total][];
            animFrames = new int[total][][][];
        }
        for (int k = 0; k < count; k++) {
            int group = ids[k];
            short[][][] blocks = new TextGridReader(getClass().getResourceAsStream("/Sprite/" + group + ".txt")).readTables();
            frameRects[group] = split(blocks[0], 0);
            frameParts[group] = new int[blocks[1].length][][];
            frameData[group] = new int[blocks[2].length][][];
            for (int f = 0; f < blocks[1].length; f++) {
                frameParts[group][f] = split(new short[][] {blocks[1][f]}, 4);
                frameData[group][f] = split(new short[][] {blocks[2][f]}, 4);
            }
            stateAnims[group] = split(blocks[3], 0)[0];
            animFrames[group] = new int[blocks[4].length][][];
            for (int a = 0; a < blocks[4].length; a++) {
                animFrames[group][a] = split(new short[][] {blocks[4][a]}, 2);
            }
        }
    }

    public final void loadImageData(int[] ids, int count) {
        if (imageData == null) {
            imageData = new byte[frameData.length][];
        }
        for (int k = 0; k < count; k++) {
            imageData[ids[k]] = readAll(getClass().getResourceAsStream("/SpriteImage/" + ids[k] + ".png"));
        }
    }

    public final void loadAiStates(int group, int entry) {
        aiStates[group] = Boot.parseTable(entries[entry]);
        entries[entry] = null;
    }

    public final void loadAiActions(int group, int entry) {
        aiActions[group] = Boot.parseTable(entries[entry]);
        entries[entry] = null;
    }

    public final void clear() {
        entries = null;
        imageData = null;
        frameData = null;
        frameParts = null;
        frameRects = null;
        stateAnims = null;
        animFrames = null;
        aiStates = null;
        aiParams = null;
        aiActions = null;
    }

    // With size 0 each row stays whole; otherwise each row is cut into pieces of size.
    static int[][] split(short[][] rows, int size) {
        if (size == 0) {
            int[][] result = new int[rows.length][];
            for (int i = 0; i < rows.length; i++) {
                result[i] = new int[rows[i].length];
                for (int k = 0; k < rows[i].length; k++) {
                    result[i][k] = rows[i][k];
                }
            }
            return result;
        }
        int[][] result = new int[rows[0].length / size][size];
        for (int k = 0; k < result.length * size; k++) {
            result[k / size][k % size] = rows[0][k];
        }
        return result;
    }

    static byte[] readAll(InputStream in) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }
}
