package b00li.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesSafelyAndReadsBack() {
		String dir = tmp.getRoot() + "/a/b", file = dir + "/x.json";
		assertTrue(FS.mkdirs(dir));
		assertTrue(FS.putFileStringSafely(file, "old"));
		assertTrue(FS.putFileStringSafely(file, "{\"new\":1}")); // replaces the existing file
		assertEquals("{\"new\":1}", FS.getFileString(file));
		// The ".$$$" file written first and renamed over the target is gone after a successful
		// write.
		assertFalse(new File(file + ".$$$").exists());
	}

	@Test
	public void failuresGiveFalseOrNull() throws Exception {
		String root = tmp.getRoot().getPath();
		assertNull(FS.getFileString(root + "/none"));
		// The parent folder does not exist, so nothing can be written and the result is false.
		assertFalse(FS.putFileStringSafely(root + "/none/x", "a")); // the write fails
		File dir = tmp.newFolder("d"), inDir = new File(dir, "k");
		assertTrue(inDir.createNewFile());
		assertFalse(FS.putFileStringSafely(dir.getPath(), "a")); // the rename fails: a non-empty folder is there
		assertFalse(new File(dir + ".$$$").exists());
		assertFalse(FS.mkdirs(inDir.getPath())); // a plain file is not a folder
	}
}
