/*
 * Holds one restraint as a list of atoms plus optional type, value, sigma and period, keeping the
 * atoms in a canonical order so that restraints compare and match by their atoms alone. Chirality
 * restraints also carry a sign: initBothAndSign marks that a sign applies, setSign replaces it
 * with the measured one, and isConsistent, checkType, setType and getOptions relate it to the
 * intended type. duplicate, applyDiff, deriveDiff and asDeleted build new restraints, taking the
 * sorter from emptyInstance.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class GenericRestraint implements Comparable<GenericRestraint>
{

    /**
     * Equality rests only on compareTo, so two restraints on the same atoms are equal whatever
     * their type, value, sigma or period; a non-restraint argument fails the cast.
     */
    @Override
    public boolean equals(Object obj) {return compareTo((GenericRestraint)obj) == 0;}

    @Override
    public String toString ()
    {
        return atoms.toString();
    }

    // --- members ---

    List<Atom> atoms;
    String key;
    
    String type;
    Value value;
    Sigma sigma;
    Integer period;

    /**
     * Permutation group used by sort to put the atoms in canonical order; null falls back to a
     * plain sort by the atom comparator.
     */
    PermGrp sorter;
    boolean reordered = false;

    /**
     * Each int array is a permutation of atom positions, e.g. {1,0} swaps the two bond atoms,
     * {2,1,0} reverses an angle, and {0,2,3,1} keeps the chiral centre first while rotating the
     * other three.
     */
    static final PermGrp
          sortBond   = new PermGrp ( 2, new int[][] {{ 1, 0 }}),
          sortAngle  = new PermGrp ( 2, new int[][] {{ 2, 1, 0 }}),
          sortTor    = new PermGrp ( 2, new int[][] {{ 3, 2, 1, 0 }}),
          sortChir   = new PermGrp ( 3, new int[][] {{ 0, 2, 3, 1 }}),   // partial symmetry
          sortPlane  = null,  // planes are sorted by the plain atom comparator

          sortCross0 = new PermGrp ( 2, new int[][] {{ 0, 2, 1 }}),
          sortCross1 = new PermGrp ( 2, new int[][] {{ 0, 2, 1 }}),
          sortCross2 = new PermGrp ( 8, new int[][] {{ 0, 4, 3, 2, 1 }, { 0, 1, 2, 4, 3 }          }),   // cyc. partial symmetry
          sortCross3 = new PermGrp ( 6, new int[][] {{ 0, 1, 2, 4, 5, 3 }, { 0, 2, 1, 5, 4, 3 }          }),   // cyc. partial symmetry
          sortCross4 = new PermGrp (24, new int[][] {{ 0, 1, 2, 4, 5, 6, 3 }, { 0, 2, 1, 6, 5, 4, 3 }, { 0, 3, 5, 1, 6, 2, 4 } }),   // complete symmetry
          sortCross5 = new PermGrp (10, new int[][] {{ 0, 1, 2, 4, 5, 6, 7, 3 }, { 0, 2, 1, 7, 6, 5, 4, 3 }          }),   // cyc. partial symmetry
          sortCross6 = new PermGrp (12, new int[][] {{ 0, 1, 2, 4, 5, 6, 7, 8, 3 }, { 0, 2, 1, 8, 7, 6, 5, 4, 3 }          });  // cyc. partial symmetry

    /**
     * 0 means no chirality sign applies; otherwise +1 or -1.
     */
    int sign = 0;

    static final String VOID_TYPE = "/ void /";
    /**
     * Order matters: index 1 - sign maps +1 to "positiv" and -1 to "negativ", leaving "both" at
     * index 1.
     */
    static final List<String> typeList = Arrays.asList ( "positiv", "both", "negativ" );


    /**
     * Matches by prefix in either direction, so "POS" and "positive" both give "positiv"; anything
     * matching no entry gives VOID_TYPE.
     */
    static String getChirType ( String suffix ) {
        String suffCase = suffix.toLowerCase();
        for (String type : typeList)
            if (type.startsWith(suffCase) || suffCase.startsWith(type)) return type;
        return VOID_TYPE;
    }


    void initBothAndSign()
    {
        // +1 here only marks that a sign applies; setSign later overwrites it with the measured
        // sign.
        if (typeList.contains(type)) sign = +1;
    }


    GenericRestraint setSign()
    {
        if (sign == 0) return this;  // no such sign defined
        int signRaw = Atom.sign(atoms);
        // The measured sign must be exactly +1 or -1; any other result is rejected with an
        // exception.
        if (Math.abs(signRaw) != 1)
            throw new NullPointerException();  // weird construct chir
        sign = signRaw;
        return this;
    }

    /** chirality check
     * @return true if intended chirality and actual chirality are consistent
     */
    boolean isConsistent()
    {
        // With sign -1, typeList.get(2) is "negativ", so a "negativ" or "both" type is consistent
        // and "positiv" is not.
        return (sign == 0) || type.equals("both") || type.equals(typeList.get(1 - sign));
    }


    void checkType()
    {
        if (! isConsistent() && Env.vbPrint) {
            String message = "WARNING: actual (" + sign + ") and intended (" + type + ") chirality differ for";
            String separator = " ";
            // Reads the first four atoms, so this is only usable on restraints with at least four.
            for (int i = 0; i < 4; i ++) {
                message = message + separator + atoms.get(i).key4;
                separator = "-";
            }
            System.err.println(message);
        }
    }


    void setType()
    {
        // Makes the intended type follow the measured sign, e.g. sign +1 sets "positiv", while
        // "both" stays as it is.
        if (sign != 0 && ! type.equals("both"))
            type = typeList.get(1 - sign);
    }


    String getType ( int i )
    {
        return (0 <= i && i <= 2) ? typeList.get(i) : VOID_TYPE;
    }


    int getIndex ()
    {
      if (sign == 0) return -1;  // no such sign defined
      // Can still be -1 when a sign exists but the type is not in typeList.
      return typeList.indexOf(type);
    }


    String[] getOptions ()
    {
        String[] options = new String[3];

        if   (sign == 0) throw new NullPointerException();
        else if (sign > 0) {
            options[0] = "keep \"positive\"";  // must correspond with typeList
            options[2] = "make \"negative\"";
        } else if (sign < 0) {
            options[0] = "make \"positive\"";
            options[2] = "keep \"negative\"";
        }
        // Options are indexed like typeList, so a chosen index can be passed to getType.
        options [1] = "allow \"both\"";

        return options;
    }


    /**
     * Constructing the edit already applies the new type; undo and redo then switch between the
     * stored old and new values.
     */
    class UndoableEditType extends Backup
    {
        String valueOld, valueNew;
        UndoableEditType(String value)
        {
            valueOld = type;
            valueNew = value;
            type = valueNew;
            if (Env.vbPrint) System.out.println(":::: " + type + " " + "chir.type");
        }
        @Override
        void undo() {type = valueOld;}
        @Override
        void redo() {type = valueNew;}
    }


    public int compareTo(GenericRestraint restraint)
    {
        int size  = atoms.size();
        // A size difference decides the order at once; otherwise the first atom pair that differs
        // decides it.
        int delta = size - restraint.atoms.size();
        for (int i = 0; i < size; i ++)
        {
            if (delta != 0) break;
            delta = Atom.originComparator.compare (atoms.get(i), restraint.atoms.get(i));
        }

        return delta;
    }


    GenericRestraint(int size)
    {
        atoms = new ArrayList<>(size);
    }

    GenericRestraint(Bond bond)
    {
        atoms = new ArrayList<>(2);
        atoms.add(bond.atom1);
        atoms.add(bond.atom2);
        this.type = bond.type;
        this.value = bond.value;
        this.sorter = sortBond;
        // Sorting at construction gives both orientations of the same bond an identical atom
        // order.
        sort();
    }


    GenericRestraint emptyInstance()
    {
        // Shares the sorter, so any copy built from this keeps the same canonical ordering.
        GenericRestraint rnew = new GenericRestraint (atoms.size());
        rnew.sorter = sorter;
        return rnew;
    }


    void sort()
    {
        if (sorter == null) Collections.sort(atoms, Atom.originComparator);
        else sorter.sort(atoms, Atom.originComparator);
    }


    GenericRestraint duplicatePart ()
    {
        return duplicate(false);
    }


    GenericRestraint duplicate ()
    {
        return duplicate(true);
    }


    /**
     * Builds a copy on each atom's coupled partner; in full mode every atom except Atom.NULL must
     * have a partner other than itself, or an exception is thrown.
     */
    private GenericRestraint duplicate (boolean full)
    {
        GenericRestraint rnew = emptyInstance();

        rnew.atoms  = new ArrayList<>(atoms.size());
        for (Atom atom : atoms)
        {
            if      (atom == Atom.NULL) rnew.atoms.add(Atom.NULL);
            else if (atom == atom.coupled) {
                if (full) throw new NullPointerException();
                // In partial mode a self-coupled atom stays in the copy unchanged.
                rnew.atoms.add(atom.coupled);
            }
            else  rnew.atoms.add(atom.coupled);
        }
        // Re-sorted because the partner atoms may compare in a different order than the originals.
        rnew.sort();

        rnew.key    = key;
        rnew.type   = type;
        rnew.value  = value;
        rnew.sigma  = sigma;
        rnew.period = period;

        rnew.sign = sign;

        return rnew;
    }


    GenericRestraint applyDiff (GenericRestraint rrefe)
    {
        GenericRestraint rnew = rrefe.emptyInstance();
        // Atoms and sorter come from the reference; key always stays this restraint's own.
        rnew.atoms  = new ArrayList<>(rrefe.atoms);  // same order and content as in reference
        rnew.key    = key;
        // Each field takes the reference value unless it is null, e.g. a reference with only a
        // value set changes just the value.
        rnew.type   = (rrefe.type   == null) ? type   : rrefe.type;
        rnew.value  = (rrefe.value  == null) ? value  : rrefe.value;
        rnew.sigma  = (rrefe.sigma  == null) ? sigma  : rrefe.sigma;
        rnew.period = (rrefe.period == null) ? period : rrefe.period;

        return rnew;
    }


    boolean diff (GenericRestraint rrefe)
    {
        // Non-short-circuit & evaluates every comparison; a null reference field matches only a
        // null field here, and value and sigma use similar rather than exact equality.
        boolean
            test = equals(rrefe)
            & (rrefe.type   == null ? type   == null : rrefe.type  .equals      (type  ))
            & (rrefe.value  == null ? value  == null : rrefe.value .similar (value ))
            & (rrefe.sigma  == null ? sigma  == null : rrefe.sigma .similar (sigma ))
            & (rrefe.period == null ? period == null : rrefe.period.equals  (period));
        return ! test;
    }


    GenericRestraint deriveDiff (GenericRestraint rrefe)
    {
        GenericRestraint rnew = rrefe.emptyInstance();
        rnew.atoms  = new ArrayList<>(rrefe.atoms);  // same order and content as in reference
        rnew.key    = key;
        // A field is null where the reference is null or matches this one, so the result keeps
        // only the changed fields, the form applyDiff fills back from its own fields.
        rnew.type   = (rrefe.type   == null || rrefe.type  .equals     ( type    )) ? null : rrefe.type;
        rnew.value  = (rrefe.value  == null || rrefe.value .similar ( value )) ? null : rrefe.value;
        rnew.sigma  = (rrefe.sigma  == null || rrefe.sigma .similar ( sigma )) ? null : rrefe.sigma;
        rnew.period = (rrefe.period == null || rrefe.period.equals   ( period)) ? null : rrefe.period;

        return rnew;
    }


    /**
     * @return must be emptyInstance
     */
    GenericRestraint asDeleted ()
    {
        // Keeps only atoms, key and type; value, sigma and period stay null.
        GenericRestraint rnew = emptyInstance();
        rnew.atoms = new ArrayList<>(atoms);

        rnew.key    = key;
        rnew.type  = type;
        return rnew;
    }


    Residue getResidue ()
    {
        // Returns the residue shared by all non-NULL atoms, or null once two of them differ.
        Residue residue = atoms.get(0).residue;
        for (Atom atom : atoms)
            if (atom != Atom.NULL && atom.residue != residue) {
                residue = null;
                break;
            }

        return residue;
    }


    void setValue (Object v1, Object v2)
    {
        // Both bounds must be null or both set; a single null throws, and two nulls clear the
        // value.
        if ((v1 == null) != (v2 == null)) throw new NullPointerException();
        value = (v1 == null)  ?  null
                : new Value((Float)v1, (Float)v2);
    }
}
