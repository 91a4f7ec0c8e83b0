import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One data block: the loops of its layout, in layout order, empty ones too.
 */
class CifData implements Iterable<CifLoop> {
    final List<CifLoop> loops = new ArrayList<CifLoop>();
    int first, last;    // where the block starts ("data_") and ends in the text

    /**
     * One loop per layout, in the given order. With no layouts the block has no loops.
     */
    CifData(String... layouts) {
        for (String layout : layouts) {
            loops.add(new CifLoop(layout));
        }
    }

    CifData emptyCopy() {
        // Same loops in the same order, without values, so a parsed block always carries its
        // template's full layout.
        CifData copy = new CifData();
        for (CifLoop loop : loops) {
            copy.loops.add(loop.emptyCopy());
        }
        return copy;
    }

    CifLoop loop(String category) {
        for (CifLoop loop : loops) {
            if (loop.category.equals(category)) {
                return loop;
            }
        }
        // null when the block has no loop of that category.
        return null;
    }

    public Iterator<CifLoop> iterator() {
        return loops.iterator();
    }

    /**
     * Writes each loop that has values, each starting with a line break.
     */
    void appendTo(CharArray out) {
        for (CifLoop loop : loops) {
            if (!loop.isEmpty()) {
                loop.appendTo(out);
            }
        }
    }

    void clear() {
        for (CifLoop loop : loops) {
            loop.clear();
        }
    }

    /**
     * Also true for a block that has no loops.
     */
    boolean isVoid() {
        for (CifLoop loop : loops) {
            if (!loop.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
