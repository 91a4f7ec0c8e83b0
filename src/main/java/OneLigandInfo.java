/**
 * Collects one ligand's code, chain, residue number and optional file from four-part CODE lines;
 * valid once chain and residue are known.
 */
class OneLigandInfo {
	String key3;
	String chainId;
	String residueNo;
	String file;

	public boolean consumed (String[] parts) {
		// Lines of any other shape are skipped but count as consumed.
		if (parts.length != 4 || !parts[0].equals("CODE")) {
			return true;
		}
		if (key3 == null) {
			key3 = parts[1];
		}
		// A different code returns false, so that line belongs to another ligand.
		if (!parts[1].equals(key3)) {
			return false;
		}
		if (parts[2].equals("FILE")) {
			file = parts[3];
		} else {
			chainId = parts[2];
			residueNo = parts[3];
		}

		return true;
	}

	public boolean isValid () {
		return key3 != null && chainId != null && residueNo != null;
	}

	@Override
	public String toString () {
		String s = key3 + " " + chainId + " " + residueNo;
		if (file != null) {
			s += " " + file;
		}
		return s;
	}
}
