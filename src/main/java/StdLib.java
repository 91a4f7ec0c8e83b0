/*
 * Static holder for the monomer dictionary, and init must run first. init reads the full header
 * map, builds shortHeaderMap from it and picks the first unused three-character key. get returns a
 * cached Monomer, or else loads one from its library entry via Libcheck and CifLib, regularises
 * it, caches it and records its header in shortHeaderMap. clear empties the cache and
 * shortHeaderMap but keeps the header map and the free key.
 */
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

abstract class StdLib {
	final static Map<String,Monomer> compMap = new LinkedHashMap<String,Monomer>();
	static MonLib compHeaderMap;
	static MonLib shortHeaderMap;
	
	static void init() {
		try	{
			compHeaderMap = new MonLib();
			shortHeaderMap = new MonLib(compHeaderMap);

		} catch (Exception e) {
			if (Env.vbPrint)
				e.printStackTrace(System.err);
			throw new NullPointerException("cannot read monomer dictionary");
		}
		freeKey3 = setFreeKey3();
	}

	/**
	 * Tries keys in the order AAA, AAB, ... AA9, ABA, ... 999, which is 36 cubed = 46656 in all,
	 * and returns the first one absent from compHeaderMap. For example, if AAA and AAB are taken
	 * it returns AAC.
	 */
	private static String setFreeKey3() {
		final String T = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789";
		final int NT = T.length();
		for (int i=0; i<NT; i++) {
			String t1=T.substring(i, i+1);
			for (int j=0; j<NT; j++) {
				String t2 = t1+T.substring(j, j+1);
				for (int k=0; k<NT; k++) {
					String key3 = t2+T.substring(k, k+1);
					if (compHeaderMap.get(key3) == null)
						return key3;
				}
			}
		}
		throw new NullPointerException("no free names in the library");
	}
	private static String freeKey3; // first unused 3-letter code
	static String getWrkKey() { return freeKey3; }
	
	static Version getVersion() { return compHeaderMap.getVersion(); }

	static boolean hasReady(String key) { return compMap.get(key) != null; }
	static void clear() { compMap.clear(); shortHeaderMap.clear(); }

	static Monomer get(String name, boolean sloppy) {
		Monomer monomer = compMap.get(name);	// Molecule is in ready set
		if (monomer != null)
			return monomer;
		MonomerHeader header = compHeaderMap.get(name);	// Molecule is avail = in dict
		if (header==null)
			return null;							// Molecule not avail = code not valid
		// A name reaching here is not in compMap, so a header already present in shortHeaderMap
		// means the two maps disagree.
		if (shortHeaderMap.put(name, header) != null)	// Add new avail to headers used this session
			throw new NullPointerException(); 
		File entry = new Libcheck().getEntry(name, sloppy);
		Monomer cifMonomer = new CifLib(entry).getMonomer();
		if (cifMonomer != null && cifMonomer.key8.equals(name)) {
			Molecule molecule = new Molecule(cifMonomer);
			molecule.restraints = null;
			molecule = molecule.regularise(true, sloppy, false);
			monomer = new Monomer(molecule);
			compMap.put(name, monomer);
			return monomer;
		}
		else
			throw new NullPointerException();
	}
	
	static CharArray toBuffer() {
		CharArray out = new CharArray();
		compHeaderMap.toBuffer(out);
		return out;
	}
	
	static File getFile(String key3) {
		return compHeaderMap.getFile(key3);
	}
}
