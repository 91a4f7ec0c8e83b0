import java.io.File;

/**
 * Runs the outside refinement program refmac5, found on PATH, on a monomer and reads the refined
 * coordinates back into its atoms.
 */
class Refmac {
    void refine(Monomer monomer) {
        File dir = Scratch.getWrkDir();
        File xyzin = new File(dir, "xyzin.pdb");
        File xyzout = new File(dir, "xyzout.pdb");
        File libin = new File(dir, "libin.cif");
        new PdbWriter().write(monomer, xyzin, true);
        CifLib lib = new CifLib();
        lib.add(monomer);
        lib.toBuffer().writeTo(libin);
        String bsn = Env.bsn;
        // Runs through Libcheck.run, so output goes to refmac5.log and a non-zero exit throws with
        // that log.
        Libcheck.run(dir, "MAKE HYDR Y" + bsn + "NCYC 10" + bsn + "END" + bsn, "refmac5",
                "XYZIN", xyzin.getPath(), "XYZOUT", xyzout.getPath(), "LIBIN", libin.getPath());
        // Refined coordinates overwrite the same monomer's atoms.
        new PdbReader().read(monomer, xyzout);
    }
}
