import java.io.ByteArrayInputStream;

/**
 * Turns the AI tables packed in /Sprite/sprai.pak, plain text rows of numbers, into int tables.
 */
public final class Boot {

    static int[][] parseTable(byte[] data) {
        return PakLoader.split(new TextGridReader(new ByteArrayInputStream(data)).readGrid(), 0);
    }
}
