/*
 * Writes a monomer as a minimal PDB file: optional MODRES, a fixed unit cell, then one ATOM line
 * per atom on chain A residue 1, with hydrogens optional.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

class PdbWriter {

String bsn = Env.bsn;
// ATOM     301  OE1 AGLN A  88      87.823  18.874 197.490  1.00 20.00           O1-
String atomFormat = "ATOM  %5d %-4s %-3s A   1    %8.3f%8.3f%8.3f  1.00 20.00 %11s"+bsn;
String crystFormat  = "CRYST1  100.000  100.000  100.000  90.00  90.00  90.00 P 1"    +bsn;
// MODRES ISO A    1  SPP                                        RENAME
String modresFormat = "MODRES      %-3s A    1  %-8s                                        RENAME"+bsn;

void write (Monomer monomer, File f, boolean hydrogen) {
    try {
    
    Writer out = new FileWriter(f);
    
    // MODRES is written only when key3 and key8 differ.
    if (!monomer.key3.equals(monomer.key8)) out.write(String.format(modresFormat, monomer.key3, monomer.key8));
    out.write(crystFormat);
    
    int k=0;
    for (Atom atom: monomer.atoms) {
        // Skipped hydrogens do not use up a serial number, so serials stay consecutive from 1.
        if (!hydrogen && atom.symbol.equals("H")) continue;
        String sym = atom.symbol.toUpperCase();
        String key = atom.key4;
        // Names of fewer than four characters with a one-letter element get a leading space, so
        // "CA" becomes " CA".
        if (sym.length()!=2 && key.length()!=4) key = " "+key;
        out.write(String.format(atomFormat, ++k, key, monomer.key3, atom.xyz[0], atom.xyz[1], atom.xyz[2], sym));
    }
    
    out.close();
    
    } catch (Exception e) {throw new NullPointerException();}
}
}
