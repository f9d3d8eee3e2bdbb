import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the project's plain UTF-8 text tables. A line is a row and the numbers in a row are
 * separated by commas. Blank lines separate blocks (readTables, and the pages of readGrid(path));
 * in readTable a blank line stands for a missing row.
 */
public final class TextGridReader {
    private InputStream in;

    public TextGridReader(InputStream in) {
        this.in = in;
    }

    // Every non-blank line, as numbers.
    public final short[][] readGrid() {
        Vector rows = new Vector();
        String[] lines = lines(in);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() > 0) {
                rows.addElement(numbers(lines[i]));
            }
        }
        short[][] grid = new short[rows.size()][];
        rows.copyInto(grid);
        return grid;
    }

    // One row per line; a blank line gives a null row.
    public final short[][] readTable() {
        String[] lines = lines(in);
        short[][] table = new short[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            table[i] = lines[i].trim().length() > 0 ? numbers(lines[i]) : null;
        }
        return table;
    }

    // Blocks of rows separated by blank lines.
    public final short[][][] readTables() {
        String[][] blocks = blocks(lines(in));
        short[][][] tables = new short[blocks.length][][];
        for (int b = 0; b < blocks.length; b++) {
            tables[b] = new short[blocks[b].length][];
            for (int i = 0; i < blocks[b].length; i++) {
                tables[b][i] = numbers(blocks[b][i]);
            }
        }
        return tables;
    }

    // Every non-blank line of a text resource.
    public static String[] readLines(String path) {
        String[] lines = lines(TextGridReader.class.getResourceAsStream(path));
        Vector kept = new Vector();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() > 0) {
                kept.addElement(lines[i]);
            }
        }
        String[] result = new String[kept.size()];
        kept.copyInto(result);
        return result;
    }

    // Rows of pages: each block of lines is a row and each line in it a page.
    public static String[][] readGrid(String path) {
        return blocks(lines(TextGridReader.class.getResourceAsStream(path)));
    }

    private static String[][] blocks(String[] lines) {
        Vector blocks = new Vector();
        Vector block = new Vector();
        for (int i = 0; i <= lines.length; i++) {
            if (i == lines.length || lines[i].trim().length() == 0) {
                if (block.size() > 0) {
                    String[] rows = new String[block.size()];
                    block.copyInto(rows);
                    blocks.addElement(rows);
                    block = new Vector();
                }
            } else {
                block.addElement(lines[i]);
            }
        }
        String[][] result = new String[blocks.size()][];
        blocks.copyInto(result);
        return result;
    }

    private static short[] numbers(String line) {
        Vector cells = new Vector();
        int start = 0;
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ',') {
                String cell = line.substring(start, i).trim();
                if (cell.length() > 0) {
                    cells.addElement(cell);
                }
                start = i + 1;
            }
        }
        short[] row = new short[cells.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = Short.parseShort((String) cells.elementAt(i));
        }
        return row;
    }

    // Splits a UTF-8 stream at line ends; the empty piece after a final line end is dropped.
    private static String[] lines(InputStream in) {
        Vector lines = new Vector();
        try {
            String text = new String(PakLoader.readAll(in), "UTF-8");
            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    lines.addElement(text.substring(start, i > start && text.charAt(i - 1) == '\r' ? i - 1 : i));
                    start = i + 1;
                }
            }
            if (start < text.length()) {
                lines.addElement(text.substring(start));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
