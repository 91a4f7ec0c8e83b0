import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The values of one CIF category, row after row in column order, read one at a time.
 */
class CifLoop {
    final String category;
    final String[] columns;
    private final char[] types;   // 'S' text, 'I' Integer, 'F' Float
    /**
     * Flat list: row r, column c is at r * columns.length + c.
     */
    private final List<Object> values = new ArrayList<Object>();
    private int position = 0;

    /**
     * The layout is the category and its columns; a column ending in ":I" or ":F" is an Integer
     * or a Float column.
     */
    CifLoop(String layout) {
        String[] words = layout.trim().split("\\s+");
        category = words[0];
        columns = new String[words.length - 1];
        types = new char[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String[] parts = words[i + 1].split(":");
            columns[i] = parts[0];
            // "x:F" gives column "x" with type 'F'. Only the first letter after ':' counts.
            types[i] = parts.length > 1 ? parts[1].charAt(0) : 'S';
        }
    }

    private CifLoop(CifLoop layout) {
        category = layout.category;
        // Layout arrays are shared between copies. Only the constructor writes them.
        columns = layout.columns;
        types = layout.types;
    }

    CifLoop emptyCopy() {
        return new CifLoop(this);
    }

    Object next() {
        // Throws when no value remains, so callers test hasNext first.
        return values.get(position++);
    }

    /**
     * Values remain, also in the middle of a row; at the end the loop rewinds.
     */
    boolean hasNext() {
        if (position < values.size()) {
            return true;
        }
        // Rewinding here lets the next reader start over without a reset.
        position = 0;
        return false;
    }

    /**
     * The same test, without rewinding.
     */
    boolean hasNextNoCycle() {
        return position < values.size();
    }

    void add(Object value) {
        values.add(value);
    }

    void clear() {
        values.clear();
        position = 0;
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    int column(String name) {
        return Arrays.asList(columns).indexOf(name);
    }

    /**
     * Sets a value given outside a loop: such items form a one-row loop of their category.
     */
    void setItem(int column, String text) {
        if (values.isEmpty()) {
            // The first item makes one all-null row. Later items fill the last row, which is also
            // the last row of any loop rows read before.
            values.addAll(Arrays.asList(new Object[columns.length]));
        }
        // With 6 columns and 12 values, column 2 goes to index 8.
        values.set(values.size() - columns.length + column, parse(column, text));
    }

    void addRow(int[] columnOf, List<String> row) {
        Object[] cells = new Object[columns.length];
        // Values of tags outside the layout are dropped. Columns without a tag stay null.
        for (int i = 0; i < row.size(); i++) {
            if (columnOf[i] >= 0) {
                cells[columnOf[i]] = parse(columnOf[i], row.get(i));
            }
        }
        values.addAll(Arrays.asList(cells));
    }

    private Object parse(int column, String text) {
        if (text == null) {
            return null;
        } else if (types[column] == 'I') {
            // A non-number in an 'I' or 'F' column throws NumberFormatException.
            return Integer.valueOf(text);
        } else if (types[column] == 'F') {
            return Float.valueOf(text);
        }
        return text;
    }

    void appendTo(CharArray out) {
        String bsn = Env.bsn;
        out.append(bsn + "loop_" + bsn);
        for (String column : columns) {
            out.append(category + "." + column + bsn);
        }
        for (int i = 0; i < values.size(); i++) {
            out.append(format(values.get(i)));
            // A line break after each full row, a blank between values.
            out.append((i + 1) % columns.length == 0 ? bsn : " ");
        }
    }

    /**
     * null is written as ".", a Float with three decimals, text with blanks or a leading quote,
     * "_", "#" or ";" quoted.
     */
    static String format(Object value) {
        if (value == null) {
            return ".";
        } else if (value instanceof Float) {
            // Locale.ROOT keeps '.' as the decimal mark: 1.5f gives "1.500".
            return String.format(Locale.ROOT, "%.3f", value);
        }
        String text = value.toString();
        // Quoted when the text is empty, holds white space anywhere, or starts with a quote, '_',
        // '#' or ';'. The empty string gives ''.
        if (text.isEmpty() || text.matches("(?s).*\\s.*|['\"_#;].*")) {
            // Double quotes are used when a single quote would close early for token(). "ab' cd"
            // and "abc'" become "\"ab' cd\"" and "\"abc'\"".
            return text.contains("' ") || text.endsWith("'") ? '"' + text + '"' : "'" + text + "'";
        }
        return text;
    }
}
