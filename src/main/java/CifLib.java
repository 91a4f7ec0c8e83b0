/*
 * Keeps a library of monomers ("comp"), modified residues ("mod") and two-residue links ("link")
 * in insertion-ordered maps, and converts it to and from a CIF-style block layout. Reading goes
 * comp, then mod, then link, because a mod resolves its base monomer against compMap or StdLib and
 * a link resolves its two residues against modMap. Writing runs one entry writer per map through
 * CifLibWriter, which fills a shared list loop plus one data block per entry. Five restraint kinds
 * (bond, angle, torsion, chirality, plane) are handled by rstTemplates, indexed 0 to 4 to match
 * Restraints.get(i) and the order of restraint loops in each data block.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CifLib {
    /**
     * Keys of library monomers used as the base of a mod read from a file; polymerView leaves
     * these monomers out.
     */
    private Set<String> usedCompSet = new LinkedHashSet<String>();
    /**
     * Mod keys claimed by a link; the link reader rejects a second claim, and the file constructor
     * requires this set to equal modMap's keys.
     */
    private Set<String> usedModSet = new LinkedHashSet<String>();
    /**
     * Keys of monomers taken from the standard library, either as a mod base or as a standard
     * residue of an added link; add(Monomer) refuses these keys.
     */
    private Set<String> stdCompSet = new LinkedHashSet<String>();
    private Map<String, Monomer> compMap
        = new LinkedHashMap<String, Monomer>();
    private Map<String, Molecule> modMap
        = new LinkedHashMap<String, Molecule>();
    private Map<String, Molecule> linkMap
        = new LinkedHashMap<String, Molecule>();
    /**
     * One shared helper for the atom columns; it holds no state, so sharing it between readers and
     * writers is harmless.
     */
    private AtomMethods          atomMethods = new AtomMethods();
    /**
     * Filled by the constructor in the order bond, angle, torsion, chirality, plane; index i must
     * match restraint list i and the i-th restraint loop of every data block.
     */
    private List<CifRestraint>   rstTemplates
        = new ArrayList<CifRestraint>(5);
    /**
     * Wraps each monomer that is not the base of a file-read mod as a Molecule, then appends every
     * link; monomers added through add(Molecule) are never put in usedCompSet, so they are always
     * listed.
     */
    public List<Molecule> polymerView() {
        List<Molecule> list = new ArrayList<Molecule>();
        for (Monomer mono: compMap.values()) {
            if (!usedCompSet.contains(mono.key8))
                list.add(new Molecule(mono));
        }
        list.addAll(linkMap.values());
        return list;
    }
    public List<Monomer> monomerView() {
        return new ArrayList<Monomer>(compMap.values());
    }
    /**
     * Succeeds only for a library holding exactly one monomer and no mod or link; any other
     * content throws NullPointerException.
     */
    public Monomer getMonomer() {
        int modNum = modMap.size() + linkMap.size();
        int monNum = compMap.size();
        if (modNum == 0 && monNum == 1)
            return compMap.values().iterator().next();
        else
            throw new NullPointerException();
    }
    public Monomer getMonomer(String key) {
        return compMap.get(key);
    }
    public String toString() {
        throw new NullPointerException();
    }
    /**
     * All the work happens in the writer's constructor; the returned buffer holds the header info,
     * then all list blocks, then all data blocks.
     */
    public CharArray toBuffer() {
        return new CifLibWriter().headerBuffer;
    }
    public void add(Monomer mono) {
        // Rejects a key already stored or already taken from the standard library, so one key
        // never names two monomers.
        if (compMap.get(mono.key8) != null) throw new NullPointerException();
        if (stdCompSet.contains(mono.key8)) throw new NullPointerException();
        compMap.put(mono.key8, mono);
        // Sorts the five restraint lists into their natural order after storing the monomer, so
        // the comp writer emits them sorted.
        for (int i = 0; i < 5; i++) {
            Collections.sort(mono.restraints.get(i));
        }
    }
    // returns a report on monomers newly added to the library
    public String add(Molecule mol) {
        if (mol.restraints == null) throw new NullPointerException();
        String info = "";
        String warning = "";
        // Atoms are kept in origin order while the link is split and registered, and are re-sorted
        // by z order before returning.
        Collections.sort(mol.atoms, Atom.originComparator);
        Map<Residue, Molecule> rsdMap = mol.residueView();
        // A link must split into exactly two residues; each entry pairs a residue with the
        // sub-molecule holding its atoms.
        if (rsdMap.size() != 2) throw new NullPointerException();
        // The link key must be new; put returns the previous value, so a non-null result means a
        // duplicate.
        if (linkMap.put(mol.key8, mol) != null) throw new NullPointerException();
        for (Map.Entry<Residue, Molecule> entry: rsdMap.entrySet()) {
            Residue residue = entry.getKey();
            Monomer mono = residue.mono;
            if (compMap.get(mono.key8) != null) throw new NullPointerException();
            // Standard monomers are only recorded in stdCompSet; non-standard ones are stored and
            // mentioned in the report.
            if (mono.isStandard()) {
                stdCompSet.add(mono.key8);
            } else {
                if (stdCompSet.contains(mono.key8)) throw new NullPointerException();
                if (compMap.get(mono.key8) != null) throw new NullPointerException();
                compMap.put(mono.key8, mono);
                info = info + Env.bsn + "new monomer '" + mono.key8 + "' has been added to the library file";
                // Warns when the new monomer's key also appears in the standard library's header
                // map.
                if (StdLib.compHeaderMap.get(mono.key8) != null) {
                    warning = warning + Env.bsn + "'" + mono.key8
                        + "' will override the standard library entry with the same ID";
                }
            }
            // find a free modification id
            int count = 0;
            // Tries key3 + "mod" + n for n = 1, 2, ... until it finds a key not in modMap. For
            // example, with key3 "ALA" and ALAmod1 taken, it picks ALAmod2. The loop stops at n =
            // 100, and reaching 100 throws, so at most 99 ids per key3 can be produced.
            do {
                residue.key8 = residue.mono.key3 + "mod" + ++count;
            } while (count < 100 && modMap.get(residue.key8) != null);
            if (count > 99) throw new NullPointerException();
            Molecule subMol = entry.getValue();
            // The sub-molecule takes the residue's name and new mod key, and is registered as a
            // mod already claimed by this link.
            subMol.name = residue.name;
            subMol.key8 = residue.key8;
            modMap.put(subMol.key8, subMol);
            usedModSet.add(subMol.key8);
        }
        Collections.sort(mol.atoms, Atom.zComparator);
        // The "In addition" report and any warning are built only when at least one new monomer
        // was added; otherwise the result is empty.
        if (!info.equals("")) {
            info = Env.bsn + Env.bsn + "In addition:" + info;
            if (!warning.equals("")) {
                info = info + Env.bsn + Env.bsn + "WARNING:" + Env.bsn
                    + Env.bsn + "If this library will be used then:" + warning + Env.bsn;
            }
        }
        return info;
    }
    /**
     * Builds the whole output in its constructor: header info, then the comp, mod and link
     * sections, then the collected data blocks appended after every list block.
     */
    private class CifLibWriter {
        private final String bsn      = Env.bsn;
        private CharArray headerBuffer = new CharArray();
        private CharArray dataBuffer = new CharArray();
        CifLibWriter() {
            headerBuffer.append(Versions.cifHeaderInfo());
            append("comp", new CifCompWriter());
            append("mod", new CifModWriter());
            append("link", new CifLinkWriter());
            headerBuffer.append(dataBuffer);
        }
        /**
         * Uses the template blocks data_<name>_list and data_<name>_. Each toCif call fills one
         * list row and the data template. A non-null key writes data_<name>_<key> and the data
         * block, then clears the template for the next entry. A null key skips the entry. The list
         * block is written and cleared only when at least one entry was written.
         */
        void append(String name, CifEntryWriter entryWriter) {
            String prefix = "data_" + name + "_";
            CifData listData = CifFile.template.get(prefix+"list");
            CifLoop list = listData.iterator().next();
            CifData data = CifFile.template.get(prefix);
            int count = 0;
            while (entryWriter.hasNext()) {
                String key = entryWriter.toCif(list, data);
                if (key != null) {
                    count++;
                    dataBuffer.append(prefix + key + bsn);
                    data.appendTo(dataBuffer);
                    data.clear();
                    dataBuffer.append(bsn);
                }
            }
            if (count > 0) {
                headerBuffer.append(prefix + "list" + bsn);
                listData.appendTo(headerBuffer);
                listData.clear();
                headerBuffer.append(bsn);
            }
        }
        public String toString() {
            return headerBuffer.toString();
        }
    }
    /**
     * One writer per section; each toCif call consumes exactly one entry from the writer's
     * iterator and returns its key, or null to skip it.
     */
    private abstract class CifEntryWriter {
        abstract boolean hasNext();
        abstract String toCif(CifLoop list, CifData data);
    }
    private class CifCompWriter extends CifEntryWriter {
        private Iterator<Monomer> iterator;
        private CifCompWriter() {
            iterator = compMap.values().iterator();
        }
        boolean hasNext() {
            return iterator.hasNext();
        }
        /**
         * Writes a standalone monomer, whose atoms must not belong to any residue.
         */
        String toCif(CifLoop list, CifData data) {
            Monomer mono = iterator.next();
            for (Atom atom: mono.atoms) {
                if (atom.residue != null) throw new NullPointerException();
            }
            // key, 3-char, name, ??, numAtom, inum2, type
            list.add(mono.key8);
            list.add(mono.key3);
            list.add(mono.name);
            list.add(null);
            int resNum = 0;
            for (Atom atom: mono.atoms) {
                if (!atom.symbol.equals("H")) resNum++;
            }
            list.add(new Integer(mono.atoms.size()));
            list.add(new Integer(resNum));
            list.add(mono.restraints.get(1).size() == 0 ? "M":null);
            // The data block's loops are taken in a fixed order: atoms first, then one loop per
            // restraint kind.
            Iterator<CifLoop>  loopIter
                    = data.iterator();
            CifLoop atomLoop
                    = loopIter.next();
            for (Atom atom: mono.atoms) {
                atomLoop.add(mono.key8);
                atomMethods.toCif(atomLoop, atom, false);
            }
            // Monomer restraint rows start with the monomer key and name each atom by its key4
            // alone.
            RestraintAtomWriter writer = new RestraintAtomWriter() {
                void writeFun(CifLoop list) {
                    list.add(mono.key8);
                }
                void writeAtom(Atom atom, CifLoop list) {
                    list.add(atom.key4);
                }
            };
            // All five restraint loops are advanced, even when empty, so each restraint kind lands
            // in its own loop.
            for (int i = 0; i < 5; i++) {
                CifLoop restraintLoop
                        = loopIter.next();
                List<GenericRestraint> list2
                        = mono.restraints.get(i);
                CifRestraint cifRest
                        = rstTemplates.get(i);
                for (GenericRestraint rst: list2) {
                    cifRest.toCif(restraintLoop, writer, rst);
                }
            }
            return mono.key8;
        }
    }
    private class CifModWriter extends CifEntryWriter {
        private Iterator<Molecule> iterator;
        private CifModWriter() {
            iterator = modMap.values().iterator();
        }
        boolean hasNext() {
            return iterator.hasNext();
        }
        /**
         * Writes a mod as the difference between its atoms and restraints and those of its base
         * monomer.
         */
        String toCif(CifLoop list, CifData data) {
            Molecule mol = iterator.next();
            Residue residue = mol.atoms.get(0).residue;
            // Every atom of the sub-molecule must belong to the same residue; the first atom's
            // residue is the reference.
            for (Atom atom: mol.atoms) {
                if (atom.residue != residue) throw new NullPointerException();
            }
            Iterator<CifLoop> loopIter = data.iterator();
            CifLoop atomLoop = loopIter.next();
            // Copies the base atoms and sorts them by origin so they can be binary-searched. A
            // match is removed from the copy, so whatever remains afterwards is exactly the set of
            // deleted base atoms.
            List<Atom> atomList = new ArrayList<Atom>();
            for (Atom atom: residue.mono.atoms) atomList.add(atom);
            Collections.sort(atomList, Atom.originComparator);
            for (Atom atom: mol.atoms) {
                int index = Collections.binarySearch(atomList, atom, Atom.originComparator);
                Atom templateAtom = null;
                if (index >= 0) templateAtom = atomList.remove(index);
                if (templateAtom == null) {
                    // add
                    atomLoop.add(residue.key8);
                    // "add" rows have no old atom key, and carry the new atom's fields without
                    // coordinates.
                    atomLoop.add("add");
                    atomLoop.add(null);
                    atomMethods.toCif(atomLoop, atom, true);
                } else {
                    // change or nothing
                    if (atomMethods.diff(templateAtom, atom)) {
                        atomLoop.add(residue.key8);
                        atomLoop.add("change");
                        atomLoop.add(templateAtom.key4);
                        atomMethods.diffToCif(atomLoop, templateAtom, atom);
                    }
                }
            }
            // delete
            for (Atom atom: atomList) {
                atomLoop.add(residue.key8);
                atomLoop.add("delete");
                atomLoop.add(atom.key4);
                // A blank atom fills the field columns so that "delete" rows have the same width
                // as the other rows.
                Atom blank = new Atom(residue);
                atomMethods.toCif(atomLoop, blank, true);
            }
            // writeFun emits the residue key and the current function, which the loops below set
            // before each restraint row.
            RestraintAtomWriter writer = new RestraintAtomWriter() {
                void writeFun(CifLoop list) {
                    list.add(residue.key8);
                    list.add(function);
                }
                void writeAtom(Atom atom, CifLoop list) {
                    list.add(atom.key4);
                }
            };
            for (int i = 0; i < 5; i++) {
                CifLoop restraintLoop
                        = loopIter.next();
                // The torsion loop is still taken from the iterator before it is skipped, so later
                // loops stay aligned. Torsion rows are written only when Env.keepTor is set.
                if (i == 2 && !Env.keepTor) continue;
                List<GenericRestraint> templateList
                        = residue.mono.restraints.get(i);
                List<GenericRestraint> list2
                        = mol.restraints.get(i);
                CifRestraint cifRest
                        = rstTemplates.get(i);
                // Each base restraint is looked up by equals. If it is missing, a "delete" row is
                // written. If it is found, it is removed from the mod's own list and a "change"
                // row is written when the values differ. After this pass, the mod's list holds
                // only the restraints it added.
                for (GenericRestraint rst: templateList) {
                    int pos = list2.indexOf(rst);
                    if (pos < 0) {
                        writer.function = "delete";
                        cifRest.toCif(restraintLoop, writer, rst.asDeleted());
                    } else {
                        GenericRestraint rst2 = list2.remove(pos);
                        if (rst2.getResidue() != residue)
                            throw new NullPointerException();
                        if (rst.diff(rst2)) {
                            writer.function = "change";
                            cifRest.toCif(restraintLoop, writer, rst.deriveDiff(rst2));
                        }
                    }
                }
                // The remaining restraints must belong to this residue and must not match any base
                // restraint; each one becomes an "add" row.
                for (GenericRestraint rst: list2) {
                    if (rst.getResidue() != residue)
                        throw new NullPointerException();
                    if (templateList.indexOf(rst) < 0) {
                        writer.function = "add";
                        cifRest.toCif(restraintLoop, writer, rst);
                    } else {
                        throw new NullPointerException();
                    }
                }
            }
            // A mod with no differences returns null before adding its list row, so append writes
            // neither a list row nor a data block for it.
            if (data.isVoid()) return null;
            // List columns are mod key, mod name, base monomer key, and an empty fourth column.
            list.add(residue.key8);
            list.add(residue.name);
            list.add(residue.mono.key8);
            list.add(null);
            return residue.key8;
        }
    }
    private class CifLinkWriter extends CifEntryWriter {
        Iterator<Molecule> iterator;
        CifLinkWriter() {
            iterator = linkMap.values().iterator();
        }
        boolean hasNext() {
            return iterator.hasNext();
        }
        String toCif(CifLoop list, CifData data) {
            final Molecule link = iterator.next();
            // The list row holds the link key, then a monomer key, mod key and empty column for
            // each residue, then the link name.
            final List<Residue> rsds = link.residueList();
            list.add(link.key8);
            for (Residue residue: rsds) {
                list.add(residue.mono.key8);
                list.add(residue.key8);
                list.add(null);
            }
            list.add(link.name);
            RestraintAtomWriter writer = new RestraintAtomWriter() {
                void writeFun(CifLoop list) {
                    list.add(link.key8);
                }
                void writeAtom(Atom atom, CifLoop list) {
                    // A link atom is written as its residue's 1-based position plus key4. For
                    // example, an atom of the second residue gives 2. Atom.NULL is written as two
                    // empty columns.
                    if (atom==Atom.NULL) {
                        list.add(null); list.add(null);
                    } else {
                        list.add(new Integer(1+rsds.indexOf(atom.residue))); // array index to 1-based
                        list.add(atom.key4);
                    }
                }
            };
            Iterator<CifLoop> loopIter = data.iterator();
            // temporarily put bond atoms in residue order
            for (GenericRestraint rst: link.restraints.get(0)) {
                // Link bonds must have exactly two atoms for this swap.
                if (rst.atoms.size() != 2) throw new NullPointerException();
                int pos1 = rsds.indexOf(rst.atoms.get(0).residue);
                int pos2 = rsds.indexOf(rst.atoms.get(1).residue);
                if (pos2 < pos1) {
                    rst.atoms.add(rst.atoms.remove(0));
                    rst.reordered = true;
                }
            }
            for (int i = 0; i < 5; i++) {
                CifLoop restraintLoop
                        = loopIter.next();
                // As in the mod writer, the torsion loop is consumed before being skipped, to keep
                // loop order.
                if (i == 2 && !Env.keepTor) continue;
                List<GenericRestraint> list2
                        = link.restraints.get(i);
                CifRestraint cifRest
                        = rstTemplates.get(i);
                for (GenericRestraint rst: list2) {
                    if (rst.getResidue() == null) { // restraints of residues are not printed
                        cifRest.toCif(restraintLoop, writer, rst);
                    }
                }
            }
            for (GenericRestraint rst: link.restraints.get(0)) {
                if (rst.reordered) {
                    rst.atoms.add(rst.atoms.remove(0));
                    rst.reordered = false;
                }
            }
            return link.key8;
        }
    }
    /**
     * The order of these adds fixes the restraint index used everywhere: 0 bond, 1 angle, 2
     * torsion, 3 chirality, 4 plane.
     */
    public CifLib() {
        rstTemplates.add(new CifBond());
        rstTemplates.add(new CifAngle());
        rstTemplates.add(new CifTor());
        rstTemplates.add(new CifChir());
        rstTemplates.add(new CifPlane());
    }
    public CifLib(File file)  {
        this();
        // Sections must be read in this order, because mods look up comps and links look up mods.
        CifFile cifFile = new CifFile(new CharArray(file));
        CifLibReader cifReader = new CifLibReader();
        cifReader.fromCif(cifFile, "comp", new CifCompReader());
        cifReader.fromCif(cifFile, "mod", new CifModReader());
        cifReader.fromCif(cifFile, "link", new CifLinkReader());
        // The link reader rejects a mod claimed twice; this check rejects any mod that no link
        // claimed, so every mod belongs to exactly one link.
        if (!usedModSet.equals(modMap.keySet()))
            throw new NullPointerException();
    }
    private class CifLibReader {
        /**
         * Returns quietly when the section has no list block or the block has no loop. For each
         * list row, it reads the key from the first column and hands the same loop to the entry
         * reader, which must consume the rest of the row before the next key is read.
         */
        void fromCif(CifFile cifFile, String name, CifEntryReader reader) {
            String prefix = "data_" + name + "_";
            CifData listData = cifFile.get(prefix + "list");
            if (listData == null) return;
            Iterator<CifLoop> loopIter = listData.iterator();
            if (!loopIter.hasNext()) return;
            CifLoop list = loopIter.next();
            while(list.hasNext()) {
                String key = (String) list.next();
                CifData data = cifFile.get(prefix+key);
                reader.fromCif(key, list, data);
            }
        }
    }
    private class CifCompReader extends CifEntryReader {
        /**
         * Rejects a duplicate key. The fourth list column is stored as the group, and the three
         * count columns written by the comp writer are skipped unread.
         */
        void fromCif(String key8, CifLoop list, CifData data) {
            if (compMap.containsKey(key8)) throw new NullPointerException();
            final Monomer mono = new Monomer();
            mono.key8 = key8;
            mono.key3 = (String) list.next();
            mono.name = (String) list.next();
            mono.group= (String) list.next();
            // skip numAtom, inum2 and type
            list.next(); list.next(); list.next();
            // The monomer is registered before its atoms and restraints are parsed.
            compMap.put(key8, mono);
            // init atoms
            Iterator<CifLoop>  loopIter
                = data.iterator();
            CifLoop atoms
                = loopIter.next();
            // AtomMap throws on a repeated key4, so duplicate atom names in one monomer are
            // rejected.
            final Map<String, Atom> atomMap = new AtomMap();
            while (atoms.hasNext()) {
                // Every atom row must start with this monomer's key.
                if (!mono.key8.equals(atoms.next()))
                    throw new NullPointerException();
                Atom atom = new Atom(null);
                atomMethods.fromCif(atoms, atom, false);
                atomMap.put(atom.key4, atom);
                mono.atoms.add(atom);
            }
            RestraintAtomReader restraintReader = new RestraintAtomReader() {
                void readFun(CifLoop list) {
                    if (!mono.key8.equals(list.next()))
                        throw new NullPointerException();
                }
                Atom readAtom(CifLoop list, boolean hasNull) {
                    Object atomKey = list.next();
                    Atom atom = null;
                    // Only readers that allow nulls (chirality) accept an empty atom column as
                    // Atom.NULL; an unknown key throws, with the key as the message.
                    if (hasNull && atomKey == null) {
                        atom = Atom.NULL;
                    } else {
                        atom = atomMap.get(atomKey);
                    }
                    if (atom == null) throw new NullPointerException(atomKey.toString());
                    return atom;
                }
            };
            // init restraints
            mono.restraints = new Restraints();
            for (int i = 0; i < 5; i++) {
                CifLoop loop
                    = loopIter.next();
                List<GenericRestraint> list2
                    = mono.restraints.get(i);
                CifRestraint cifRest
                    = rstTemplates.get(i);
                while (loop.hasNext()) {
                    list2.add(cifRest.fromCif(loop, restraintReader));
                }
            }
            // index bond to atom
            for (GenericRestraint rst: mono.restraints.get(0)) {
                Bond bond = new Bond(rst);
                bond.atom1.add(bond);
                bond.atom2.add(bond);
            }
            // index chir to the first atom
            for (GenericRestraint rst: mono.restraints.get(3)) {
                rst.atoms.get(0).chir = rst; // atoms.get(0) is central
            }
        }
    }
    private class CifModReader extends CifEntryReader {
        /**
         * Rebuilds a modified residue from its base monomer plus the add, delete and change rows
         * read from the file.
         */
        void fromCif(String key8, CifLoop list, CifData data) {
            if (modMap.containsKey(key8)) throw new NullPointerException();
            Residue residue = new Residue();
            residue.key8 = key8;
            residue.name = (String) list.next();
            String monKey = (String) list.next();
            residue.group= (String) list.next();
            // A base found in this library marks it used, which hides it from polymerView;
            // otherwise the base must come from StdLib and is recorded as standard.
            residue.mono = compMap.get(monKey);
            if (residue.mono == null) {
                residue.mono = StdLib.get(monKey, false);
                if (residue.mono == null) throw new NullPointerException();
                stdCompSet.add(monKey);
            } else {
                usedCompSet.add(monKey);
            }
            if (!residue.mono.key8.equals(monKey)) throw new NullPointerException();
            Molecule mol = new Molecule();
            mol.key8 = residue.key8;
            mol.name = residue.name;
            modMap.put(key8, mol);
            Iterator<CifLoop>  loopIter
                = data.iterator();
            CifLoop atoms
                = loopIter.next();
            // oldMap holds the base atoms not yet touched by a row. oldAtomMap maps an old key4 to
            // its replacement. newAtomMap maps a new key4 to an atom that is in the molecule.
            final AtomMap oldMap = new AtomMap(residue.mono.atoms);
            final AtomMap oldAtomMap = new AtomMap();
            final AtomMap newAtomMap = new AtomMap();
            while (atoms.hasNext()) {
                if (!residue.key8.equals(atoms.next()))
                    throw new NullPointerException();
                String function = (String) atoms.next();
                String atomKey = (String) atoms.next();
                if (function.equals("add")) {
                    Atom atom = new Atom(residue);
                    atomMethods.fromCif(atoms, atom, true);
                    newAtomMap.put(atom.key4, atom);
                    mol.atoms.add(atom);
                } else if (function.equals("delete")) {
                    // A deleted base atom is coupled to a placeholder atom that is indexed by its
                    // old key but not added to the molecule; an unknown key throws.
                    Atom oldAtom = oldMap.remove(atomKey);
                    Atom noAtom = new Atom(null, oldAtom);
                    atomMethods.fromCif(atoms, noAtom, true);
                    oldAtom.coupled = noAtom;
                    oldAtomMap.put(atomKey, noAtom);
                } else if (function.equals("change")) {
                    // A changed atom starts from the base atom with the column differences
                    // applied. It is indexed under its old key and its new key, and it joins the
                    // molecule.
                    Atom oldAtom = oldMap.remove(atomKey);
                    Atom newAtom = new Atom(residue, oldAtom);
                    atomMethods.diffFromCif(atoms, oldAtom, newAtom);
                    oldAtom.coupled = newAtom;
                    oldAtomMap.put(atomKey, newAtom);
                    newAtomMap.put(newAtom.key4, newAtom);
                    mol.atoms.add(newAtom);
                }
            }
            // Base atoms with no row carry over unchanged and are coupled to their copies.
            for (Atom oldAtom: oldMap.values()) {
                Atom newAtom = new Atom(residue, oldAtom);
                oldAtom.coupled = newAtom;
                oldAtomMap.put(newAtom.key4, newAtom);
                newAtomMap.put(newAtom.key4, newAtom);
                mol.atoms.add(newAtom);
            }
            RestraintAtomReader restraintReader = new RestraintAtomReader() {
                void readFun(CifLoop list) {
                    if (!residue.key8.equals(list.next()))
                        throw new NullPointerException();
                    function=(String) list.next();
                }
                // "add" and "change" restraint rows name atoms by their new key; "delete" rows
                // name them by their old key, which lets them find deleted atoms.
                Atom readAtom(CifLoop list, boolean hasNull) {
                    if (function==null) throw new NullPointerException();
                    Object atomKey = list.next();
                    Atom atom = null;
                    if (hasNull && atomKey == null) {
                        atom = Atom.NULL;
                    } else if (function.equals("add")) {
                        atom = newAtomMap.get(atomKey);
                    } else if (function.equals("delete")) {
                        atom = oldAtomMap.get(atomKey);
                    } else if (function.equals("change")) {
                        atom = newAtomMap.get(atomKey);
                    } else {
                        throw new NullPointerException();
                    }
                    if (atom == null) throw new NullPointerException();
                    return atom;
                }
            };
            // init restraints
            mol.restraints = new Restraints(residue.mono.restraints);
            for (Atom atom: residue.mono.atoms) atom.coupled = atom;
            for (int i = 0; i < 5; i++) {
                CifLoop loop
                    = loopIter.next();
                List<GenericRestraint> list2
                    = mol.restraints.get(i);
                CifRestraint cifRest
                    = rstTemplates.get(i);
                // Rows are matched by equals. "add" must be new, "delete" and "change" must
                // already exist, and "change" replaces the entry with the diff applied.
                while (loop.hasNext()) {
                    GenericRestraint rst=cifRest.fromCif(loop, restraintReader);
                    int index = list2.indexOf(rst);
                    if (restraintReader.function.equals("add")) {
                        if (index >= 0) throw new NullPointerException();
                        list2.add(rst);
                    } else if (restraintReader.function.equals("delete")) {
                        if (index < 0) throw new NullPointerException();
                        list2.remove(index);
                    } else if (restraintReader.function.equals("change")) {
                        if (index < 0) throw new NullPointerException();
                        list2.set(index, list2.get(index).applyDiff(rst));
                    }
                }
                // drop restraints that no longer belong to the residue
                for (Iterator<GenericRestraint> it = list2.iterator(); it.hasNext();) {
                    GenericRestraint rst = it.next();
                    if (rst.getResidue() == null) it.remove();
                }
            }
            // connect bond with atom
            for (GenericRestraint rst: mol.restraints.get(0)) {
                Bond bond = new Bond(rst);
                bond.atom1.add(bond);
                bond.atom2.add(bond);
            }
            // index chir to center atom
            for (GenericRestraint rst: mol.restraints.get(3)) {
                rst.atoms.get(0).chir = rst;
            }
        }
    }
    private class CifLinkReader extends CifEntryReader {
        /**
         * Joins two previously read mods into a link; each mod may be claimed by only one link.
         */
        void fromCif(String key8, CifLoop list, CifData data) {
            if (linkMap.containsKey(key8)) throw new NullPointerException();
            Molecule mol = new Molecule();
            mol.key8 = key8;
            // init maps
            List<AtomMap> atomMaps = new ArrayList<AtomMap>(2);
            List<Restraints> restraintLists = new ArrayList<Restraints>();
            for (int i = 0; i < 2; i++) {
                String monKey = (String) list.next();
                String modKey = (String) list.next();
                if (usedModSet.contains(modKey)) {
                    throw new NullPointerException();
                } else {
                    usedModSet.add(modKey);
                }
                Molecule subMol = modMap.get(modKey);
                if (subMol == null) throw new NullPointerException();
                // The residue is taken from the mod's first atom, every other atom must share it,
                // and only the first mod's residue is marked first.
                Residue residue =subMol.atoms.get(0).residue;
                residue.isFirst = (i==0);
                for (Atom atom: subMol.atoms) {
                    if (atom.residue != residue) throw new NullPointerException();
                }
                if (!monKey.equals(residue.mono.key8)) throw new NullPointerException();
                String group = (String) list.next();
                // An empty group column matches any group; a non-empty one must equal the
                // residue's group.
                if (group != null && !group.equals(residue.group)) throw new NullPointerException();
                // add link atom
                mol.atoms.addAll(subMol.atoms);
                atomMaps.add(new AtomMap(subMol.atoms));
                restraintLists.add(subMol.restraints);
            }
            mol.name = (String) list.next();
            RestraintAtomReader reader = new RestraintAtomReader() {
                void readFun(CifLoop list) {
                    if (!key8.equals(list.next()))
                        throw new NullPointerException();
                }
                Atom readAtom(CifLoop list, boolean hasNull) {
                    // An atom is named by a 1-based residue position and key4. For example, (2,
                    // key) looks in the second mod's atoms. Both columns empty is accepted only
                    // where nulls are allowed; any other combination throws.
                    Object key2 = list.next();
                    Object key4 = list.next();
                    Atom atom = null;
                    if (key2 != null && key4 != null) {
                        atom = atomMaps.get(((Integer)key2).intValue()-1).get(key4);
                    } else if (key2 == null && key4 == null && hasNull) {
                        atom = Atom.NULL;
                    }
                    if (atom == null) throw new NullPointerException();
                    return atom;
                }
            };
            // init restraints
            mol.restraints = new Restraints();
            Iterator<CifLoop>  loopIter
                = data.iterator();
            for (int i = 0; i < 5; i++) {
                CifLoop loop
                    = loopIter.next();
                List<GenericRestraint> list2
                    = mol.restraints.get(i);
                CifRestraint cifRest
                    = rstTemplates.get(i);
                while (loop.hasNext()) {
                    list2.add(cifRest.fromCif(loop, reader));
                }
            }
            // index bond and chir with atom, as in CifModReader
            for (GenericRestraint rst: mol.restraints.get(0)) {
                Bond bond = new Bond(rst);
                bond.atom1.add(bond);
                bond.atom2.add(bond);
            }
            for (GenericRestraint rst: mol.restraints.get(3)) {
                rst.atoms.get(0).chir = rst; // atoms.get(0) is central
            }
            // add restraints in monomers
            for (Restraints restraints: restraintLists) {
                for (int i = 0; i < 5; i++) {
                    mol.restraints.get(i).addAll(restraints.get(i));
                }
            }
            // The link is stored only after every check has passed.
            linkMap.put(key8, mol);
        }
    }
    private abstract class CifEntryReader {
        abstract void fromCif(String key8,
            CifLoop     list,
            CifData     data);
    }
    /**
     * Keyed by key4 in insertion order; put throws on a key already present and always returns
     * null.
     */
    private class AtomMap extends LinkedHashMap<String, Atom> {
        AtomMap() {}
        AtomMap(List<Atom> atoms) {
            super(atoms.size());
            for (Atom atom : atoms)
                put(atom.key4, atom);
        }
        public Atom put(String key, Atom atom) {
            if (super.put(key, atom) != null) throw new NullPointerException();
            return null;
        }
    }
    private class AtomMethods {
        /**
         * An empty column keeps the old atom's value. The symbol is then normalized to its first
         * letter plus lowercase, so "CL" becomes "Cl".
         */
        void diffFromCif(CifLoop list, Atom oldAtom, Atom newAtom) {
            Object o;
            newAtom.key4 = (o = list.next()) == null ? oldAtom.key4 : (String)o;
            newAtom.symbol=(o = list.next()) == null ? oldAtom.symbol :(String)o;
            newAtom.energy=(o = list.next()) == null ? oldAtom.energy :(String)o;
            newAtom.charge=(o = list.next()) == null ? oldAtom.charge :(Float) o;
            String symbol = newAtom.symbol;
            if (symbol != null) {
                newAtom.symbol = symbol.substring(0,1) + symbol.substring(1).toLowerCase();
            }
        }
        /**
         * Returns true when any of key4, symbol, energy or charge differs, counting a null equal
         * only to null; coordinates are not compared.
         */
        boolean diff(Atom oldAtom, Atom newAtom) {
            boolean result = true;
            result &= newAtom.key4 == null ? oldAtom.key4 == null : newAtom.key4.equals(oldAtom.key4);
            result &= newAtom.symbol==null ? oldAtom.symbol==null : newAtom.symbol.equals(oldAtom.symbol);
            result &= newAtom.energy == null ? oldAtom.energy == null : newAtom.energy.equals(oldAtom.energy);
            result &=newAtom.charge == null ? oldAtom.charge == null : newAtom.charge.equals(oldAtom.charge);
            return !result;
        }
        /**
         * Writes null for every field that equals the old one or is null in the new atom, matching
         * how diffFromCif reads empty columns.
         */
        void diffToCif(CifLoop list, Atom oldAtom, Atom newAtom) {
            list.add(newAtom.key4 == null || newAtom.key4.equals(oldAtom.key4)     ? null :newAtom.key4 );
            list.add(newAtom.symbol==null || newAtom.symbol.equals(oldAtom.symbol) ? null :newAtom.symbol);
            list.add(newAtom.energy== null || newAtom.energy.equals(oldAtom.energy)? null :newAtom.energy);
            list.add(newAtom.charge== null || newAtom.charge.equals(oldAtom.charge)? null :newAtom.charge);
        }
        /**
         * Reads key4, symbol, energy and charge; when hasNull is false, it also reads x, y and z
         * and applies them only when all three are present.
         */
        void fromCif(CifLoop list, Atom atom, boolean hasNull) {
            atom.key4 = (String) list.next();
            atom.symbol=(String) list.next();
            atom.energy=(String) list.next();
            atom.charge=(Float) list.next();
            String symbol = atom.symbol;
            if (symbol != null) {
                atom.symbol = symbol.substring(0,1) + symbol.substring(1).toLowerCase();
            }
            if (hasNull) return;
            Float x = (Float) list.next();
            Float y = (Float) list.next();
            Float z = (Float) list.next();
            if (x!=null && y!=null && z!=null) {
                atom.xyz[0] = x.doubleValue();
                atom.xyz[1] = y.doubleValue();
                atom.xyz[2] = z.doubleValue();
            }
        }
        /**
         * Column order must match fromCif: the four fields, then coordinates unless hasNull is
         * set, with null coordinates written as three empty columns.
         */
        void toCif(CifLoop list, Atom atom, boolean hasNull) {
            // atom-key, symbol, energy, charge, x, y, z
            list.add(atom.key4);
            list.add(atom.symbol);
            list.add(atom.energy);
            list.add(atom.charge);
            if (hasNull) return;
            if (atom.xyz == null) {
                list.add(null);
                list.add(null);
                list.add(null);
            } else {
                list.add(new Float(atom.xyz[0]));
                list.add(new Float(atom.xyz[1]));
                list.add(new Float(atom.xyz[2]));
            }
        }
    }
    /**
     * Reads or writes one restraint row, or one group of rows for planes, with atom naming
     * delegated to the section's reader or writer.
     */
    private abstract class CifRestraint {
        abstract GenericRestraint fromCif(
            CifLoop     list,
            RestraintAtomReader     reader);
        abstract void toCif(CifLoop list, RestraintAtomWriter writer, GenericRestraint rst);
    }
    /**
     * function holds the mod row kind set by readFun; callers read it after fromCif, and the plane
     * converter restores it.
     */
    private abstract class RestraintAtomReader {
        String function = "";
        abstract void readFun(CifLoop list);
        abstract Atom readAtom(CifLoop list, boolean hasNull);
    }
    private abstract class RestraintAtomWriter {
        String function = "";
        abstract void writeFun(CifLoop list);
        abstract void writeAtom(Atom atom, CifLoop list);
    }
    /**
     * Bond rows are the prefix, two atoms, type, mean and sd. Any prefix of "aromatic", such as
     * "arom", is normalized to "aromatic".
     */
    private class CifBond extends CifRestraint {
        GenericRestraint fromCif(
                CifLoop         list,
                RestraintAtomReader reader) {
            reader.readFun(list);
            GenericRestraint rst = new GenericRestraint(2);
            for (int i = 0; i < 2; i++) rst.atoms.add(reader.readAtom(list, false));
            rst.type = (String) list.next();
            if (rst.type != null && "aromatic".startsWith(rst.type)) rst.type = "aromatic";
            rst.setValue(list.next(), list.next());
            rst.sorter = GenericRestraint.sortBond;
            rst.sort();
            return rst;
        }
        void toCif(CifLoop list, RestraintAtomWriter writer, GenericRestraint rst) {
            writer.writeFun(list);
            for (Atom atom : rst.atoms) writer.writeAtom(atom, list);
            list.add(rst.type);
            if (rst.value == null) {
                list.add(null);
                list.add(null);
            } else {
                list.add(rst.value.mean);
                list.add(rst.value.sd);
            }
        }
    }
    private class CifAngle extends CifRestraint {
        GenericRestraint fromCif(
                CifLoop         list,
                RestraintAtomReader reader) {
            reader.readFun(list);
            // Angle rows are the prefix, three atoms, mean and sd; the atoms are sorted after
            // reading.
            GenericRestraint rst = new GenericRestraint(3);
            for (int i = 0; i < 3; i++) rst.atoms.add(reader.readAtom(list, false));
            rst.setValue(list.next(), list.next());
            rst.sorter = GenericRestraint.sortAngle;
            rst.sort();
            return rst;
        }
        void toCif(CifLoop list, RestraintAtomWriter writer, GenericRestraint rst) {
            writer.writeFun(list);
            for (Atom atom : rst.atoms) writer.writeAtom(atom, list);
            if (rst.value == null) {
                list.add(null);
                list.add(null);
            } else {
                list.add(rst.value.mean);
                list.add(rst.value.sd);
            }
        }
    }
    /**
     * Torsion rows put the key before the four atoms, and the period after mean and sd.
     */
    private class CifTor extends CifRestraint {
        GenericRestraint fromCif(
                CifLoop         list,
                RestraintAtomReader reader) {
            reader.readFun(list);
            GenericRestraint rst = new GenericRestraint(4);
            rst.key = (String) list.next();
            for (int i = 0; i < 4; i++) rst.atoms.add(reader.readAtom(list, false));
            rst.setValue(list.next(), list.next());
            rst.period = (Integer) list.next();
            rst.sorter = GenericRestraint.sortTor;
            rst.sort();
            return rst;
        }
        void toCif(CifLoop list, RestraintAtomWriter writer, GenericRestraint rst) {
            writer.writeFun(list);
            list.add(rst.key);
            for (Atom atom : rst.atoms) writer.writeAtom(atom, list);
            if (rst.value == null) {
                list.add(null);
                list.add(null);
            } else {
                list.add(rst.value.mean);
                list.add(rst.value.sd);
            }
            list.add(rst.period);
        }
    }
    /**
     * A chirality row has nine atoms, all of which may be Atom.NULL: four before the type and five
     * after it. A type that getChirType maps to a volume sign is replaced by that sign; otherwise
     * it must be cross0 to cross6, which selects the sorter, or the read throws with the type
     * text.
     */
    private class CifChir extends CifRestraint {
        GenericRestraint fromCif(
                CifLoop         list,
                RestraintAtomReader reader) {
            reader.readFun(list);
            GenericRestraint rst = new GenericRestraint(9);
            rst.key = (String) list.next();
            for (int i = 0; i < 4; i++) rst.atoms.add(reader.readAtom(list, true));
            rst.type = (String) list.next();
            for (int i = 0; i < 5; i++) rst.atoms.add(reader.readAtom(list, true));
            String chirVolumeSign = GenericRestraint.getChirType(rst.type);
            if (!chirVolumeSign.equals(GenericRestraint.VOID_TYPE)) {
                rst.type = chirVolumeSign;
                rst.sorter = GenericRestraint.sortChir;
            } else if (rst.type.equals("cross0")) {
                rst.sorter = GenericRestraint.sortCross0;
            } else if (rst.type.equals("cross1")) {
                rst.sorter = GenericRestraint.sortCross1;
            } else if (rst.type.equals("cross2")) {
                rst.sorter = GenericRestraint.sortCross2;
            } else if (rst.type.equals("cross3")) {
                rst.sorter = GenericRestraint.sortCross3;
            } else if (rst.type.equals("cross4")) {
                rst.sorter = GenericRestraint.sortCross4;
            } else if (rst.type.equals("cross5")) {
                rst.sorter = GenericRestraint.sortCross5;
            } else if (rst.type.equals("cross6")) {
                rst.sorter = GenericRestraint.sortCross6;
            } else {
                throw new NullPointerException("rst.type " + rst.type);
            }
            if (rst.type.equals("cross1") && Env.vbPrint)
                System.err.println("WARNING: chir cross1");
            if (rst.type.equals("cross5") && Env.vbPrint)
                System.err.println("WARNING: chir cross5");
            rst.sort();
            rst.initBothAndSign();
            return rst;
        }
        /**
         * Writes the key, four atoms, the type and five atoms, with no value columns.
         */
        void toCif(CifLoop list, RestraintAtomWriter writer, GenericRestraint rst) {
            writer.writeFun(list);
            list.add(rst.key);
            for (int i = 0; i < 4; i++) writer.writeAtom(rst.atoms.get(i), list);
            list.add(rst.type);
            for (int i = 4; i < 9; i++) writer.writeAtom(rst.atoms.get(i), list);
        }
    }
    /**
     * A plane is a run of consecutive rows with the same function and key, one atom per row.
     * Ending a run means reading the next row's prefix, so that prefix is kept in key_new and
     * fun_new for the next call. Both are reset at the end of the loop, so this shared converter
     * starts clean for the next data block.
     */
    private class CifPlane extends CifRestraint {
        String key_new, fun_new; // memory of the first row of another group

        GenericRestraint fromCif(
                CifLoop         list,
                RestraintAtomReader reader) {
            if (key_new == null) {
                reader.readFun(list);
                fun_new = reader.function;
                key_new = (String) list.next();
            }
            GenericRestraint rst = new GenericRestraint(6);
            // sigma becomes the largest per-row distance, so 0.02 and 0.03 give 0.03; any empty
            // distance makes the plane's sigma null.
            Float sigma = new Float(0);
            String fun  = fun_new;
            String key  = key_new;
            while (fun.equals(fun_new) && key.equals(key_new)) {
                Atom atom = reader.readAtom(list, false);
                // A repeated atom within one plane is dropped, with a warning when verbose output
                // is on.
                if (rst.atoms.contains(atom)) {
                    if (Env.vbPrint)
                        System.err.println("WARNING: duplicated atom in " + key);
                } else {
                    rst.atoms.add(atom);
                }
                Object dist = list.next();
                if (dist == null) sigma = null;
                if (sigma != null) sigma = Math.max(sigma.floatValue(), ((Float) dist).floatValue());
                if (!list.hasNextNoCycle()) break;
                reader.readFun(list);
                fun_new = reader.function;
                key_new = (String) list.next();
            }
            if (!list.hasNextNoCycle()) {
                fun_new = null;
                key_new = null;
            }
            if (key.equals(key_new)) {
                if (Env.vbPrint)
                    System.err.println("WARNING: CifPlane: identical key_new " + key_new);
            }
            // Reading ahead overwrote the reader's function with the next group's value, so it is
            // set back to this plane's value for the caller.
            reader.function = fun;
            if (rst.atoms.size() < 4) {
                if (Env.vbPrint)
                    System.err.println("WARNING: plane size < 4");
            }
            rst.key = key;
            rst.sigma = (sigma == null) ? null : new Sigma(sigma.floatValue());
            rst.sorter = GenericRestraint.sortPlane;
            rst.sort();
            return rst;
        }
        /**
         * Writes one row per atom, each repeating the prefix, plane key and the single sigma.
         */
        void toCif(CifLoop list, RestraintAtomWriter writer, GenericRestraint rst) {
            for (Atom atom : rst.atoms) {
                writer.writeFun(list);
                list.add(rst.key);
                writer.writeAtom(atom, list);
                if (rst.sigma == null) {
                    list.add(null);
                } else {
                    list.add(rst.sigma.sd);
                }
            }
        }
    }
}
