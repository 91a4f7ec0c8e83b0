import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access interface to the local monomer library.
 */
@SuppressWarnings("serial")
class MonLib extends LinkedHashMap<String, MonomerHeader> {

    private final File srcDir;             // the standard monlib
    private final File monDir;             // the only dir where files should appear
    private final File monList;            // index file

    private final String listHead;
    private final String listTail;
    public final String CLIBD_MON;

    MonLib() throws Exception {
        this.monDir = new File(Env.monDirName).getCanonicalFile();
        // A null srcDir marks the read-only library, where put and clear are refused.
        this.srcDir = null;
        // Yields monDir with a trailing separator, so "/lib/mon" becomes "/lib/mon/".
        this.CLIBD_MON = new File(this.monDir, " ")
                .toString().trim();
        File listDir = new File(this.monDir, "list");
        this.monList = new File(listDir, "mon_lib_list.cif");

        CharArray cb = new CharArray(this.monList);
        CifFile cf = new CifFile(cb);

        // Find and read the embedded entries of the monomer library,
        // and memorise the internal and external sections for latter
        // updates of the headers.

        CifData data = cf.get("data_comp_list");
        CifLoop loop = data.iterator().next();
        while (loop.hasNext()) {
            MonomerHeader m = new MonomerHeader(loop);
            // super.put skips the overriding put, which would refuse here and write files. A
            // duplicate key8 is rejected.
            if (null != super.put(m.key8, m)) {
                throw new NullPointerException(); // duplicates
            }
        }
        // Head is the text before the comp_list block. Tail is all data_mod_ blocks, which
        // writeMonList re-emits around the regenerated headers.
        this.listHead = cb.subSequence(0, data.first).toString();
        CharArray tail = new CharArray();
        for (Map.Entry<String, CifData> entry : cf.entrySet()) {
            data = entry.getValue();
            if (entry.getKey().startsWith("data_mod_")) {
                tail.append(cb.subSequence(data.first, data.last));
            }
        }
        this.listTail = tail.toString();
    }

    // Copies the predefined monomer library into the scratch directory.

    MonLib(MonLib srcLib) throws Exception {
        this.monDir = Scratch.getWrkDir();
        this.srcDir = srcLib.monDir;
        this.CLIBD_MON = new File(this.monDir, " ")
                .toString().trim();
        File listDir = new File(this.monDir, "list");
        listDir.mkdir();
        this.monList = new File(listDir, "mon_lib_list.cif");
        this.listHead = srcLib.listHead.toString();
        this.listTail = srcLib.listTail.toString();

        // -- inner library 
        InputStream resource = this.getClass().getResourceAsStream("resources/mon_lib_ind.cif");
        CharArray cb = new CharArray(resource);
        cb.writeTo(new File(this.monDir, "mon_lib_ind.cif"));

        // -- second inner library
        resource = this.getClass().getResourceAsStream("resources/mon_lib_ind2.cif");
        cb = new CharArray(resource);
        cb.writeTo(new File(this.monDir, "mon_lib_ind2.cif"));

        // -- energy library
        File reSource = new File(this.srcDir, "ener_lib.cif");
        cb = new CharArray(reSource);
        cb.writeTo(new File(this.monDir, "ener_lib.cif"));

        // The map is still empty here, so the list gets only head and tail.
        this.writeMonList();
    }

    Version getVersion() {
        return new Version(this.listHead);
    }

    void toBuffer(CharArray cb) {
        CifData data = CifFile.template.get("data_comp_list");
        CifLoop loop = data.iterator().next();
        for (MonomerHeader m : super.values()) {
            m.toCif(loop);
        }
        cb.append("data_comp_list");
        data.appendTo(cb);
        // Empties the shared template so the next call starts without these rows.
        data.clear();
        cb.append(Env.bsn);
    }

    // Writes the monomer list file from the current headers.

    private void writeMonList() {
        CharArray cb = new CharArray(this.listHead);
        this.toBuffer(cb);
        cb.append(this.listTail); // the rest, just copy
        cb.writeTo(this.monList);
    }

    @Override
    public void clear() { // in order to delete all
        if (this.srcDir == null) {
            throw new NullPointerException(); // code revision
        }
        super.clear();
        try {
            this.writeMonList();
        } catch (Exception e) {
            throw new NullPointerException();
        }
    }

    File getFile(String key8) {
        // Files live under a folder named by the lower-cased first letter: "ATP" gives
        // monDir/a/ATP.cif. An empty key throws.
        File dir = new File(this.monDir, key8.substring(0, 1).toLowerCase());
        return new File(dir, key8 + ".cif");
    }

    private void copyFile(String key8) throws Exception {
        String s = key8.substring(0, 1).toLowerCase();
        File srcFile = new File(new File(this.srcDir, s), key8 + ".cif");
        File dir = new File(this.monDir, s);
        if (!dir.exists()) {
            dir.mkdir(); // if it does not exist yet
        }
        File dstFile = new File(dir, key8 + ".cif");
        CharArray cb = new CharArray(srcFile);
        cb.writeTo(dstFile);
    }

    @Override
    public MonomerHeader put(String key8, MonomerHeader value) {
        if (this.srcDir == null) {
            throw new NullPointerException(); // code revision
        }
        // On a write or copy failure the previous entry is put back, or the new key removed, and
        // the call fails.
        MonomerHeader previous = super.put(key8, value);
        try {
            this.writeMonList();
            this.copyFile(key8);
        } catch (Exception e) {
            if (previous == null) {
                super.remove(key8);
            } else {
                super.put(key8, previous);
            }
            throw new NullPointerException();
        }
        return previous;
    }
}
