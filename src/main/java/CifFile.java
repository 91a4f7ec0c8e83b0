/*
 * Parses a CIF text in one pass with its own tokenizer. The constructor pulls tokens one by one.
 * On a block header it starts a CifData copied empty from the static template by kind. On loop_ it
 * calls readLoop, which maps the loop's tags to template columns and feeds it rows. On a lone tag
 * it stores the next token as a one-row item. The tokenizer state (position, start, quoted) is
 * shared by all of these steps, and readLoop rewinds position to hand the token that ends a loop
 * back to the constructor.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CIF text parsed into its blocks, by full name ("data_comp_list", "data_comp_ALA", "global_").
 * A block of a known kind takes its layout; any other block has no loops. Unknown tags and
 * categories are skipped, "." and "?" read as null.
 */
@SuppressWarnings("serial")
class CifFile extends LinkedHashMap<String, CifData> {

    /**
     * Layouts by block kind: list blocks by their full name, per-compound blocks by their prefix;
     * parsed blocks only get empty copies of them.
     */
    static final Map<String, CifData> template = new LinkedHashMap<String, CifData>();

    /**
     * Column names numbered from..to, each with a leading blank: seq("atom_id_%d", 1, 3) gives "
     * atom_id_1 atom_id_2 atom_id_3".
     */
    private static String seq(String format, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i <= to; i++) {
            s.append(' ').append(String.format(format, i));
        }
        return s.toString();
    }

    static {
        String compAtom = "atom_id_%d", linkAtom = "atom_%1$d_comp_id:I atom_id_%1$d";
        template.put("data_comp_list", new CifData(
                "_chem_comp id three_letter_code name group number_atoms_all:I number_atoms_nh:I desc_level"));
        template.put("data_comp_", new CifData(
                "_chem_comp_atom comp_id atom_id type_symbol type_energy partial_charge:F x:F y:F z:F",
                "_chem_comp_bond comp_id" + seq(compAtom, 1, 2) + " type value_dist:F value_dist_esd:F",
                "_chem_comp_angle comp_id" + seq(compAtom, 1, 3) + " value_angle:F value_angle_esd:F",
                "_chem_comp_tor comp_id id" + seq(compAtom, 1, 4) + " value_angle:F value_angle_esd:F period:I",
                "_chem_comp_chir comp_id id atom_id_centre" + seq(compAtom, 1, 3) + " volume_sign"
                        + seq(compAtom, 4, 8),
                "_chem_comp_plane_atom comp_id plane_id atom_id dist_esd:F"));
        template.put("data_mod_list", new CifData("_chem_mod id name comp_id group_id"));
        template.put("data_mod_", new CifData(
                "_chem_mod_atom mod_id function atom_id new_atom_id new_type_symbol new_type_energy"
                        + " new_partial_charge:F",
                "_chem_mod_bond mod_id function" + seq(compAtom, 1, 2)
                        + " new_type new_value_dist:F new_value_dist_esd:F",
                "_chem_mod_angle mod_id function" + seq(compAtom, 1, 3)
                        + " new_value_angle:F new_value_angle_esd:F",
                "_chem_mod_tor mod_id function id" + seq(compAtom, 1, 4)
                        + " new_value_angle:F new_value_angle_esd:F new_period:I",
                "_chem_mod_chir mod_id function id atom_id_centre" + seq(compAtom, 1, 3) + " new_volume_sign"
                        + seq(compAtom, 4, 8),
                "_chem_mod_plane_atom mod_id function plane_id atom_id new_dist_esd:F"));
        template.put("data_link_list", new CifData(
                "_chem_link id comp_id_1 mod_id_1 group_comp_1 comp_id_2 mod_id_2 group_comp_2 name"));
        template.put("data_link_", new CifData(
                "_chem_link_bond link_id" + seq(linkAtom, 1, 2) + " type value_dist:F value_dist_esd:F",
                "_chem_link_angle link_id" + seq(linkAtom, 1, 3) + " value_angle:F value_angle_esd:F",
                "_chem_link_tor link_id id" + seq(linkAtom, 1, 4) + " value_angle:F value_angle_esd:F period:I",
                "_chem_link_chir link_id id atom_centre_comp_id:I atom_id_centre" + seq(linkAtom, 1, 3)
                        + " volume_sign" + seq(linkAtom, 4, 8),
                "_chem_link_plane link_id plane_id atom_comp_id:I atom_id dist_esd:F"));
    }

    private final String text;
    private int position = 0;
    private int start;          // where the last token starts
    private boolean quoted;     // the last token was quoted or a text field

    CifFile(CharArray charArray) {
        text = charArray.toString();
        CifData block = null;
        for (String token = token(); token != null; token = token()) {
            // Each keyword test requires quoted to be false, so a quoted 'loop_' or 'data_x' stays
            // a plain value.
            if (!quoted && (token.startsWith("data_") || token.equals("global_"))) {
                if (block != null) {
                    // The previous block ends where this header starts.
                    block.last = start;
                }
                block = newBlock(token);
                block.first = start;
                put(token, block);
            } else if (!quoted && token.equals("loop_")) {
                readLoop(block);
            } else if (!quoted && token.startsWith("_")) {
                // The token after a lone tag is read as its value even when the tag is unknown, so
                // that value is never taken for the next tag.
                String value = value(token());
                CifLoop loop = block == null ? null : block.loop(category(token));
                int column = loop == null ? -1 : loop.column(item(token));
                // An unknown category or item gives -1, and the value is dropped.
                if (column >= 0) {
                    loop.setItem(column, value);
                }
            }
        }
        if (block != null) {
            // The last block runs to the end of the text.
            block.last = text.length();
        }
    }

    private static CifData newBlock(String name) {
        // A list block must match its full template name; any other name takes the first prefix it
        // starts with, so "data_comp_ALA" gets the "data_comp_" layout, while "global_" or an
        // unknown "data_x" gets a block with no loops.
        String kind = name.endsWith("_list") && template.containsKey(name) ? name : null;
        for (String prefix : new String[] {"data_comp_", "data_mod_", "data_link_"}) {
            if (kind == null && name.startsWith(prefix)) {
                kind = prefix;
            }
        }
        return kind == null ? new CifData() : template.get(kind).emptyCopy();
    }

    private static String category(String tag) {
        int dot = tag.indexOf('.');
        // category("_chem_comp_atom.x") is "_chem_comp_atom"; a tag with no dot is its own
        // category.
        return dot < 0 ? tag : tag.substring(0, dot);
    }

    private static String item(String tag) {
        // With no dot, indexOf gives -1 and the whole tag is the item.
        return tag.substring(tag.indexOf('.') + 1);
    }

    private void readLoop(CifData block) {
        List<String> tags = new ArrayList<String>();
        // mark keeps the position after the last tag, so the first value token, read only to see
        // that it is no tag, is read again by the row loop.
        int mark = position;
        for (String token = token(); token != null && !quoted && token.startsWith("_"); token = token()) {
            tags.add(token);
            mark = position;
        }
        position = mark;
        // The first tag picks the loop; tags of another category in the same loop_ map to -1, so
        // their values are dropped, but they still count towards the row width.
        CifLoop loop = tags.isEmpty() || block == null ? null : block.loop(category(tags.get(0)));
        int[] columnOf = new int[tags.size()];
        for (int i = 0; i < columnOf.length; i++) {
            boolean known = loop != null && category(tags.get(i)).equals(loop.category);
            columnOf[i] = known ? loop.column(item(tags.get(i))) : -1;
        }
        List<String> row = new ArrayList<String>();
        for (String token = token(); token != null; token = token()) {
            // A tag, a block header or loop_ ends the loop; position goes back to that token's
            // start, so the constructor reads it again.
            if (!quoted && (token.startsWith("_") || token.startsWith("data_") || token.equals("loop_")
                    || token.equals("global_"))) {
                position = start;
                break;
            }
            row.add(value(token));
            // Values are grouped by the number of tags: with tags a b c and values 1 2 3 4 5 6,
            // two rows are added, and a trailing partial row is not added.
            if (row.size() == tags.size()) {
                if (loop != null) {
                    loop.addRow(columnOf, row);
                }
                row.clear();
            }
        }
    }

    /**
     * The next value: bare, '...' or "..." (a quote closes only before white space or the line
     * end) or a ;-text field; comments are skipped; null at the end of the text.
     */
    private String token() {
        int n = text.length();
        while (position < n) {
            char c = text.charAt(position);
            // A comment runs to the line end; the newline itself is then skipped as white space.
            if (c == '#') {
                while (position < n && text.charAt(position) != '\n') {
                    position++;
                }
            } else if (Character.isWhitespace(c)) {
                position++;
            } else {
                break;
            }
        }
        if (position >= n) {
            return null;
        }
        start = position;
        quoted = true;
        char c = text.charAt(position);
        // ';' opens a text field only at the very start of a line. The field closes at the next
        // line that begins with ';', and position moves past that ';'. With no closing line, the
        // field runs to the end of the text.
        if (c == ';' && (position == 0 || text.charAt(position - 1) == '\n')) {
            int end = text.indexOf("\n;", position);
            end = end < 0 ? n : end;
            position = Math.min(n, end + 2);
            // Trimming drops the line break that follows the opening ';'.
            return text.substring(start + 1, end).trim();
        }
        if (c == '\'' || c == '"') {
            int lineEnd = text.indexOf('\n', position);
            lineEnd = lineEnd < 0 ? n : lineEnd;
            int close = position + 1;
            // A closing quote must be the same character followed by white space or the end of the
            // text, so 'it's' keeps its inner quote; the search stops at the line end, and an
            // unclosed quote ends the token there.
            while (close < lineEnd && !(text.charAt(close) == c
                    && (close + 1 >= n || Character.isWhitespace(text.charAt(close + 1))))) {
                close++;
            }
            position = Math.min(close + 1, n);
            return text.substring(start + 1, close);
        }
        // A bare token runs to the next white space, and only bare tokens leave quoted false.
        quoted = false;
        while (position < n && !Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        return text.substring(start, position);
    }

    private String value(String token) {
        // Only a bare "." or "?" means null; a quoted '.' stays the text ".".
        return !quoted && (".".equals(token) || "?".equals(token)) ? null : token;
    }
}
