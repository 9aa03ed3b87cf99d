package oblivion;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the text tables. Table id ships as the resource /lang<id>.txt in the format that
 * GameCanvas.loadStrings parses: entries "<id> <text>", each closed by '|' and two separator
 * characters. /lang.txt holds the texts shown before any table is loaded (ids 0 to 4) and the
 * credits (id 5).
 */
public final class TextTables {
    /**
     * Set once table 0 has been read, so that later loads of it are skipped.
     */
    public static boolean mainTableRead = false;

    /**
     * Returns the highest text id of table id.
     */
    public static final int getMaxId(int id) {
        String text = read(id);
        int max = 0;
        for (int start = 0, end; (end = text.indexOf('|', start)) != -1; start = end + 3) {
            max = Math.max(max, Integer.parseInt(text.substring(start, text.indexOf(' ', start))));
        }
        return max;
    }

    /**
     * Returns the number of entries of table id.
     */
    public static final int getEntryCount(int id) {
        String text = read(id);
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                count++;
            }
        }
        return count;
    }

    public final char[] readChars(int id) {
        if (id == 0) {
            mainTableRead = true;
        }
        return read(id).toCharArray();
    }

    public final String getCredits() {
        return fixedText(5);
    }

    public final String getFixedText(byte index) {
        return fixedText(index);
    }

    private static final String read(int id) {
        return read("/lang" + id + ".txt");
    }

    private static final String fixedText(int id) {
        String text = read("/lang.txt");
        for (int start = 0, end; (end = text.indexOf('|', start)) != -1; start = end + 3) {
            int space = text.indexOf(' ', start);
            if (Integer.parseInt(text.substring(start, space)) == id) {
                return text.substring(space + 1, end);
            }
        }
        return "";
    }

    private static final String read(String name) {
        StringBuffer buffer = new StringBuffer();
        try {
            InputStream in = TextTables.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            for (int c; (c = reader.read()) != -1;) {
                buffer.append((char) c);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }
}
