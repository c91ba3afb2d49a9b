/*
 * Builds a small file tree in a temp folder and checks FileUtils.getFiles. It must walk subfolders
 * and match extensions case-insensitively. It must skip folders whose names start with a dot and
 * return each match once as an absolute path, for one extension or several.
 */
package com.beldera.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the file and any missing parent folders, then returns the absolute path that
     * getFiles results are compared against.
     */
    private String file(String path) throws IOException {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f.getAbsolutePath();
    }

    @Test
    public void findsFilesByExtensionSkippingDotDirectories() throws IOException {
        String upper = file("A.BIN");
        String lower = file("sub/b.bin");
        String hex = file("sub/deep/c.Hex");
        file("notes.txt");
        file(".hidden/d.bin");

        List<String> one = new FileUtils().getFiles(tmp.getRoot(), ".bin");
        assertEquals(new TreeSet<>(Arrays.asList(upper, lower)), new TreeSet<>(one));
        // The set comparison ignores order, and the size check also catches a file listed twice.
        assertEquals(2, one.size());

        List<String> two = new FileUtils().getFiles(tmp.getRoot(), new String[] {".bin", ".hex"});
        assertEquals(new TreeSet<>(Arrays.asList(upper, lower, hex)), new TreeSet<>(two));
        assertEquals(3, two.size());
    }
}
