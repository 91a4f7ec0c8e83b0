import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * One atom and the list of its bonds. Equality is identity, so atoms can be looked up in lists.
 */
@SuppressWarnings("serial")
class Atom extends ArrayList<Bond> {
    private static int counter = 0;
    /**
     * Creation order, unique per atom in one run. It is the hash code and the key of
     * timeComparator.
     */
    private final int time = counter++;
    // A copy keeps its donor's origin, a new atom gets a new one.
    private int origin = time;

    double[] xyz = new double[3];
    String key4, symbol, energy;
    Float charge;
    Residue residue;
    Atom coupled = this;
    GenericRestraint chir;
    private boolean hidden = false;
    private boolean changed = false;

    /** The empty column of a chiral restraint. */
    static final Atom NULL = new Atom(null);

    /**
     * Sorts copies by the order their donors were made, so a copy lines up with the atom it came
     * from.
     */
    static final Comparator<Atom> originComparator = (a, b) -> Integer.compare(a.origin, b.origin);
    static final Comparator<Atom> timeComparator = (a, b) -> Integer.compare(a.time, b.time);
    static final Comparator<Atom> zComparator = (a, b) -> Double.compare(a.xyz[2], b.xyz[2]);

    Atom(Residue residue) {
        this.residue = residue;
    }

    Atom(Residue residue, Atom donor) {
        this.residue = residue;
        this.key4 = donor.key4;
        this.symbol = donor.symbol;
        this.energy = donor.energy;
        this.charge = donor.charge;
        // The copy gets its own coordinate array, so moving it leaves the donor in place.
        this.xyz = donor.xyz.clone();
        this.origin = donor.origin;
    }

    Atom(Residue residue, String symbol, String key4, double x, double y, double z) {
        this.residue = residue;
        this.symbol = symbol;
        this.key4 = key4;
        this.xyz = new double[] {x, y, z};
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return time;
    }

    @Override
    public String toString() {
        return key4;
    }

    /**
     * Sign of the chiral volume (a1-c).((a2-c)x(a3-c)) of the first four atoms, c the first: +1,
     * -1, or 0 when they are flat.
     */
    static int sign(List<Atom> atoms) {
        double[][] d = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 3; k++) {
                // Row i is the vector from atom 0 to atom i + 1, so the list needs at least four
                // atoms.
                d[i][k] = atoms.get(i + 1).xyz[k] - atoms.get(0).xyz[k];
            }
        }
        // The determinant of the three rows is the triple product. With c at the origin and a1,
        // a2, a3 on the x, y and z axes at distance 1, it is +1.
        double volume = d[0][0] * (d[1][1] * d[2][2] - d[1][2] * d[2][1])
                - d[0][1] * (d[1][0] * d[2][2] - d[1][2] * d[2][0])
                + d[0][2] * (d[1][0] * d[2][1] - d[1][1] * d[2][0]);
        // A volume below 1e-6 in size counts as flat.
        return Math.abs(volume) < 1e-6 ? 0 : (int) Math.signum(volume);
    }

    boolean isHidden() {
        return hidden;
    }

    void resetHidden() {
        hidden = false;
    }

    void resetCharge() {
        charge = null;
    }

    void resetChanged() {
        changed = false;
    }

    /**
     * Makes key4 unique among keys and adds it: a free key stays, else a number is put on within
     * four characters; a null key gets the symbol and a number.
     */
    void resetKey(Set<String> keys) {
        String base = key4 == null ? symbol : key4;
        String key = key4;
        // n grows until the key is free. "CAB1" taken gives "CAB2"; at n = 10 only two characters
        // stay, giving "CA10". A null key with symbol "C" tries "C1", "C2" and so on.
        for (int n = 1; key == null || keys.contains(key); n++) {
            String number = Integer.toString(n);
            key = base.substring(0, Math.min(base.length(), 4 - number.length())) + number;
        }
        key4 = key;
        keys.add(key);
    }
}
