import java.io.File;

/**
 * Static settings of the session.
 */
abstract class Env {
    /**
     * The platform line separator, used in written files and messages.
     */
    static final String bsn = System.lineSeparator();
    static boolean vbPrint = false;
    /**
     * Mode of Molecule.regularise: 0 refine and move back, 1 skip refinement, 2 start from the old
     * coordinates and stay where refinement put them.
     */
    static int coordinates = 0;
    static boolean keepTor = false;
    /**
     * null when the variable is not set.
     */
    static String monDirName = System.getenv("CLIBD_MON");
    static File cwd = new File(System.getProperty("user.dir"));
}
