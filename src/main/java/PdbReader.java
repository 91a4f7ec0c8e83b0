/*
 * Reads atom coordinates from a PDB file into an existing monomer template, matching lines to
 * atoms by name. The header is scanned up to the first coordinate line; a MODRES record, if any,
 * fixes which residue name, chain and number to expect, otherwise the first coordinate line does.
 * Every check that fails, including an I/O error, throws NullPointerException.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

class PdbReader {
void read (Monomer monomer, File f) {
    
    // Maps each key4 to its atom; duplicate keys or atoms already attached to a residue are
    // refused.
    Map<String,Atom> atomic = new LinkedHashMap<String,Atom>(monomer.atoms.size());
    for (Atom atom : monomer.atoms) {
    if (atomic.put(atom.key4, atom) != null) throw new NullPointerException();
    if (atom.residue != null) throw new NullPointerException();
    }
    
    try (BufferedReader br = new BufferedReader(new FileReader(f))) {
    
    String sect = null;
    String line;
    for (line = br.readLine(); ; line = br.readLine()) {
        if (line==null || line.startsWith("ATOM ") || line.startsWith("HETATM ")) break;
        if (line.startsWith("MODRES")) {
        if (sect != null) throw new NullPointerException();
        // MODRES must name this monomer's key3 and key8, which must differ.
        if (!line.substring(12,15).trim().equals(monomer.key3)) throw new NullPointerException();
        if (!line.substring(24,32).trim().equals(monomer.key8)) throw new NullPointerException();
        if (monomer.key3 .equals(monomer.key8)) throw new NullPointerException();
        // Residue name, chain and sequence columns joined, compared against every coordinate line.
        sect = line.substring(12,17) + line.substring(18,22);
        }
    }
    // Without MODRES, key3 and key8 must be equal and the first coordinate line sets the residue
    // fields.
    if (sect == null) { // no MODRES record: residue name must be the key itself
        if (!line.substring(17,20).trim().equals(monomer.key3)) throw new NullPointerException();
        if (!               monomer.key3 .equals(monomer.key8)) throw new NullPointerException();
        sect = line.substring(17,26);
    }
    
    for (; line != null && (line.startsWith("ATOM ") || line.startsWith("HETATM ")); line = br.readLine()) {   // assumes one and only one chainId
        if (!line.substring(17,26).equals(sect)) throw new NullPointerException();
        // Each atom can be matched once, since it is removed from the map.
        Atom atom = atomic.remove(line.substring(12,16).trim());
        if (atom == null) {
            // Hydrogen names may start with a digit; moving it to the end retries the match, e.g.
            // "1HB2" becomes "HB21".
            String pdb = line.substring(13,16) + line.substring(12,13);
            if (!pdb.startsWith("H")) throw new NullPointerException();
            atom = atomic.remove(pdb);
        }
        if (atom == null) throw new NullPointerException();
        String tmp = line.substring(76).trim();
        // Element columns are normalised to one capital, e.g. "CL" becomes "Cl", before comparing
        // with the atom symbol.
        String symOK = tmp.substring(0,1) + tmp.substring(1).toLowerCase();
        if (!atom.symbol.equals(symOK)) throw new NullPointerException();
        atom.xyz[0] = Double.parseDouble(line.substring(30,38));
        atom.xyz[1] = Double.parseDouble(line.substring(38,46));
        atom.xyz[2] = Double.parseDouble(line.substring(46,54));
    }
    }
    catch (IOException e) {throw new NullPointerException();}
    
    // All template atoms must have been placed.
    if (!atomic.isEmpty()) throw new NullPointerException();
    
}
}
