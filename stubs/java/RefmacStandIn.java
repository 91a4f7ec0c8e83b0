import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside refinement program refmac5, started by stubs/refmac5: it reads the
 * keyword input and writes XYZIN's records to XYZOUT, the coordinates unchanged.
 */
class RefmacStandIn {
    public static void main(String[] args) throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            files.put(args[i].toUpperCase(), args[i + 1]);
        }
        // Keywords are read but ignored, unlike refmac5, which refines by them.
        System.in.readAllBytes();
        new CharArray(new File(files.get("XYZIN"))).writeTo(new File(files.get("XYZOUT")));
    }
}
