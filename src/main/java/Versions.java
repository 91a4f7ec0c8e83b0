import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The program's version and the header that opens every library it writes.
 */
abstract class Versions {
    static final String program = "1.0";

    /**
     * Version reads _lib_version back as program. The ? marks the name as unknown, and _lib_update
     * is today's date as dd/MM/yy.
     */
    static String cifHeaderInfo() {
        String bsn = Env.bsn;
        return "global_" + bsn
                + "_lib_name ?" + bsn
                + "_lib_version " + program + bsn
                + "_lib_update " + new SimpleDateFormat("dd/MM/yy").format(new Date()) + bsn;
    }
}
