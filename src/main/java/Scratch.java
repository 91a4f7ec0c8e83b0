import java.io.File;
import java.util.Calendar;

/** Creates a unique scratch directory in cwd; clear() removes it
 */
abstract class Scratch {
	private static int workDirCount = 0;
	private static ScratchFile scratchDir;
	private static boolean initialised = false;
	
	/**
	 * Only one call is allowed; a second call throws, so the scratch directory is created once per
	 * run.
	 */
	static void init() {
		if (initialised)
			throw new NullPointerException();
		initialised = true;
		scratchDir = new ScratchFile();
	}
	
	static File getWrkDir() {
		// Subdirectories are numbered 000, 001, 002 and so on; the counter advances even when
		// creation fails, so a number is never reused.
		File newDir = new File(scratchDir, String.format("%03d", workDirCount++));
		if (newDir.exists())
			throw new NullPointerException();
		if (!newDir.mkdir())
			throw new NullPointerException();
		return newDir;
	}
	static void clear() {
		scratchDir.rmMinusR();
	}
	
	/*  A special case of File for use in the scratch directory(ies).
	 *  rmMinusR() deletes it and everything below it.
	 */
	private static class ScratchFile extends File {
		private ScratchFile(ScratchFile parent, String child) {
			super(parent, child);
		}
		
		private ScratchFile() {
			// Named from the time of day, so "scratch:14:05:09" becomes "scratch_14_05_09".
			super(Env.cwd, String.format("scratch:%tT", Calendar.getInstance()).replace(':', '_') );
			// A leftover directory with the same name is removed first.
			if (exists())
				rmMinusR();
			if (exists())
				throw new NullPointerException();
			if (!mkdir())
				throw new NullPointerException();
		}
		
		/**
		 * Children are deleted before their directory, because File.delete cannot remove a
		 * non-empty directory; an entry that is neither file nor directory throws.
		 */
		private void rmMinusR() {
			if (isDirectory()) {
				String[] deadChild = list();
				for (int i=0; i<deadChild.length; i++)
					new ScratchFile(this, deadChild[i]).rmMinusR();
			}
			else if (!isFile())
				throw new NullPointerException();
			delete();
		}
	}
}
