/**
 * A residue of a molecule. The first residue of a link sorts first, then creation order.
 */
class Residue implements Comparable<Residue> {
    /**
     * The counter spans all residues, so serials follow creation order and break ties in
     * compareTo.
     */
    private static int counter = 0;
    private final int serial = counter++;

    String name, key8, group;
    Monomer mono;
    boolean isFirst = false;
    int cootId = 0;           // the link request it came from, 0 if none
    String residueId;         // chain and number as the LINK record prints them, e.g. "A 111"
    Transform transform = new Transform();

    Residue() {
    }

    Residue(Monomer mono) {
        this.mono = mono;
        this.name = mono.name;
        this.key8 = mono.key8;
        this.group = mono.group;
    }

    /**
     * The copy gets a newer serial, so it sorts after the original unless isFirst differs; mono is
     * shared and the shift values are copied.
     */
    Residue duplicate() {
        Residue copy = new Residue();
        copy.name = name;
        copy.key8 = key8;
        copy.group = group;
        copy.mono = mono;
        copy.isFirst = isFirst;
        copy.cootId = cootId;
        copy.residueId = residueId;
        System.arraycopy(transform.shift, 0, copy.transform.shift, 0, 3);
        return copy;
    }

    /**
     * A residue with isFirst set sorts before all others; otherwise the earlier-created one comes
     * first.
     */
    public int compareTo(Residue that) {
        if (this.isFirst != that.isFirst) {
            return this.isFirst ? -1 : 1;
        }
        return Integer.compare(this.serial, that.serial);
    }
}
