import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs the outside dictionary program libcheck, found on PATH, in a fresh work folder with the
 * session library as CLIBD_MON and keyword input on stdin; its result is libcheck.lib there.
 */
class Libcheck {

    /**
     * Runs a program in the folder with the keywords on stdin and its output in program.log.
     */
    static void run(File dir, String keywords, String... command) {
        // The log is named after the program, e.g. libcheck.log, and holds stdout and stderr
        // together, so a failure message shows both.
        File log = new File(dir, command[0] + ".log");
        int status;
        try {
            ProcessBuilder builder = new ProcessBuilder(command).directory(dir)
                    .redirectErrorStream(true).redirectOutput(log);
            builder.environment().put("CLIBD_MON", StdLib.shortHeaderMap.CLIBD_MON);
            Process process = builder.start();
            // Closing stdin before waitFor lets the program see the end of its keyword input
            // instead of waiting for more.
            try (OutputStream in = process.getOutputStream()) {
                in.write(keywords.getBytes(StandardCharsets.UTF_8));
            }
            status = process.waitFor();
        } catch (Exception e) {
            throw new NullPointerException(command[0] + " cannot be run: " + e.getMessage());
        }
        if (status != 0) {
            // A non-zero exit puts the whole log text into the message.
            throw new NullPointerException(command[0] + " failed: " + new CharArray(log));
        }
    }

    private File runLibcheck(File dir, String keywords) {
        // Each keyword ends in Env.bsn; _FILE_O libcheck names the output read back as
        // libcheck.lib, and _END closes the input.
        run(dir, keywords + "_FILE_O libcheck" + Env.bsn + "_END" + Env.bsn, "libcheck");
        return new File(dir, "libcheck.lib");
    }

    /**
     * Writes the monomer as a library, has it completed and returns it read back.
     */
    Monomer regularise(Monomer monomer, boolean libcheckOnly, boolean ignoreOldContent) {
        File dir = Scratch.getWrkDir();
        CifLib lib = new CifLib();
        lib.add(monomer);
        lib.toBuffer().writeTo(new File(dir, "libin.cif"));
        String bsn = Env.bsn;
        // The entry is named by key8, which must match the id written into libin.cif.
        return new CifLib(runLibcheck(dir, "_FILE_L libin.cif" + bsn + "_MON " + monomer.key8 + bsn))
                .getMonomer();
    }

    /**
     * The library entry of a standard monomer.
     */
    File getEntry(String name, boolean sloppy) {
        return runLibcheck(Scratch.getWrkDir(), "_MON " + name + Env.bsn);
    }

    /**
     * A monomer with the given id from a SMILES string.
     */
    Monomer smiles(String key8, String smiles) {
        String bsn = Env.bsn;
        // The SMILES is quoted so it stays one value on the keyword line.
        File entry = runLibcheck(Scratch.getWrkDir(), "_MON " + key8 + bsn + "_SMILE \"" + smiles + "\"" + bsn);
        return new CifLib(entry).getMonomer();
    }
}
