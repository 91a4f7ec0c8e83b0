/*
 * main reads keyword lines up to _END or the end of input, keeping each upper-cased first word
 * with the rest of its line. It then picks one source: _SMILE before _FILE_L. With neither, it
 * copies the library file for _MON, found under the lowercased first letter of the id, straight to
 * the output and stops. Otherwise complete() runs. It adds hydrogens only when there are none at
 * all, and uses the element symbol as the energy type where it is missing. Missing bond lengths
 * come from coordinates with sd 0.020, and the angle list is rebuilt from each atom's bond pairs
 * with sd 3.0.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for the outside dictionary program libcheck, started by stubs/libcheck. It reads the
 * keywords Libcheck writes on stdin (_MON, _FILE_L, _SMILE, _FILE_O, _END) and writes _FILE_O.lib:
 * a standard monomer's entry from $CLIBD_MON, or the given or SMILES monomer completed the plain
 * way (bond lengths, angles and energy types as they stand, hydrogens where there are none).
 */
class LibcheckStandIn {

    public static void main(String[] args) throws Exception {
        Map<String, String> keywords = new HashMap<String, String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("_END"); line = in.readLine()) {
            String[] parts = line.trim().split("\\s+", 2);
            keywords.put(parts[0].toUpperCase(), parts.length > 1 ? parts[1] : "");
        }
        File out = new File(keywords.getOrDefault("_FILE_O", "libcheck") + ".lib");
        String id = keywords.get("_MON");
        Monomer monomer;
        if (keywords.containsKey("_SMILE")) {
            monomer = fromSmiles(id, keywords.get("_SMILE").replace("\"", ""));
        } else if (keywords.containsKey("_FILE_L")) {
            monomer = new CifLib(new File(keywords.get("_FILE_L"))).getMonomer();
        } else {
            File dir = new File(System.getenv("CLIBD_MON"), id.substring(0, 1).toLowerCase());
            new CharArray(new File(dir, id + ".cif")).writeTo(out);
            return;
        }
        complete(monomer);
        CifLib lib = new CifLib();
        lib.add(monomer);
        lib.toBuffer().writeTo(out);
    }

    private static double[] minus(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] unit(double[] a) {
        double norm = Math.sqrt(dot(a, a));
        return new double[] {a[0] / norm, a[1] / norm, a[2] / norm};
    }

    private static Bond addBond(Monomer monomer, Atom atom1, Atom atom2, String type) {
        Bond bond = new Bond(atom1, atom2, null);
        bond.type = type;
        atom1.add(bond);
        atom2.add(bond);
        monomer.restraints.get(0).add(new GenericRestraint(bond));
        return bond;
    }

    static void complete(Monomer monomer) {
        boolean hydrogens = false;
        for (Atom atom : monomer.atoms) {
            hydrogens |= atom.symbol.equals("H");
        }
        if (!hydrogens) {
            addHydrogens(monomer);
        }
        for (Atom atom : monomer.atoms) {
            if (atom.energy == null) {
                atom.energy = atom.symbol;
            }
        }
        for (GenericRestraint bond : monomer.restraints.get(0)) {
            if (bond.value == null) {
                double[] d = minus(bond.atoms.get(0).xyz, bond.atoms.get(1).xyz);
                bond.value = new Value((float) Math.sqrt(dot(d, d)), 0.020F);
            }
        }
        List<GenericRestraint> angles = monomer.restraints.get(1);
        angles.clear();
        for (Atom centre : monomer.atoms) {
            for (int i = 0; i < centre.size(); i++) {
                for (int j = i + 1; j < centre.size(); j++) {
                    GenericRestraint angle = new GenericRestraint(3);
                    angle.atoms.add(centre.get(i).another(centre));
                    angle.atoms.add(centre);
                    angle.atoms.add(centre.get(j).another(centre));
                    double[] a = unit(minus(angle.atoms.get(0).xyz, centre.xyz));
                    double[] b = unit(minus(angle.atoms.get(2).xyz, centre.xyz));
                    angle.value = new Value((float) Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot(a, b))))), 3.0F);
                    angle.sorter = GenericRestraint.sortAngle;
                    angle.sort();
                    angles.add(angle);
                }
            }
        }
    }

    /**
     * Hydrogens on C, N, O and S up to valence 4, 3, 2 and 2, 1.0 A out, named H and a number.
     */
    private static void addHydrogens(Monomer monomer) {
        Map<String, Integer> valence = Map.of("C", 4, "N", 3, "O", 2, "S", 2);
        Set<String> keys = new HashSet<String>();
        for (Atom atom : monomer.atoms) {
            keys.add(atom.key4);
        }
        int count = 0;
        for (Atom atom : new ArrayList<Atom>(monomer.atoms)) {
            double orders = 0;
            double[] away = {0, 0, 0};
            for (Bond bond : atom) {
                orders += CorrectBonds.order(bond);
                double[] d = unit(minus(atom.xyz, bond.another(atom).xyz));
                away = new double[] {away[0] + d[0], away[1] + d[1], away[2] + d[2]};
            }
            int n = valence.getOrDefault(atom.symbol, 0) - (int) Math.round(orders);
            boolean free = dot(away, away) < 1e-6;
            double[] u = free ? new double[] {1, 0, 0} : unit(cross(away, Math.abs(away[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0}));
            double[] v = free ? new double[] {0, 1, 0} : unit(cross(away, u));
            away = free ? away : unit(away);
            for (int i = 0; i < n; i++) {
                double c = n == 1 ? 0 : 1.5 * Math.cos(2 * Math.PI * i / n);
                double s = n == 1 ? 0 : 1.5 * Math.sin(2 * Math.PI * i / n);
                double[] dir = unit(new double[] {away[0] + c * u[0] + s * v[0], away[1] + c * u[1] + s * v[1],
                    away[2] + c * u[2] + s * v[2]});
                String key;
                do {
                    key = "H" + ++count;
                } while (!keys.add(key));
                Atom hydrogen = new Atom(null, "H", key, atom.xyz[0] + dir[0], atom.xyz[1] + dir[1], atom.xyz[2] + dir[2]);
                monomer.atoms.add(hydrogen);
                addBond(monomer, atom, hydrogen, "single");
            }
        }
    }

    /**
     * CDK parses the SMILES, adds explicit hydrogens and lays out 2D coordinates; atoms are named
     * element and number.
     */
    private static Monomer fromSmiles(String id, String smiles) throws Exception {
        IAtomContainer container = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(container);
        new StructureDiagramGenerator().generateCoordinates(container);
        Monomer monomer = new Monomer();
        monomer.key8 = id;
        monomer.key3 = id.substring(0, Math.min(3, id.length()));
        monomer.name = id;
        monomer.restraints = new Restraints();
        Map<String, Integer> numbers = new HashMap<String, Integer>();
        for (IAtom cdkAtom : container.atoms()) {
            String symbol = cdkAtom.getSymbol();
            int number = numbers.merge(symbol, 1, Integer::sum);
            monomer.atoms.add(new Atom(null, symbol, symbol + number, cdkAtom.getPoint2d().x, cdkAtom.getPoint2d().y, 0));
        }
        for (IBond cdkBond : container.bonds()) {
            IBond.Order order = cdkBond.getOrder();
            String type = cdkBond.isAromatic() ? "aromatic" : order == IBond.Order.DOUBLE ? "double"
                : order == IBond.Order.TRIPLE ? "triple" : "single";
            addBond(monomer, monomer.atoms.get(container.indexOf(cdkBond.getBegin())),
                monomer.atoms.get(container.indexOf(cdkBond.getEnd())), type);
        }
        return monomer;
    }
}
