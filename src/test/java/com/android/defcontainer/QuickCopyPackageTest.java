package com.android.defcontainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickCopyPackageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copiesEveryPartByteForByte() throws Exception {
        // Split over 2, 4, 6 or 8 threads, 6 MiB gives parts of whole 128 KiB reads, several each;
        // the byte past it is a remainder that only the last part copies.
        byte[] data = new byte[6 * 1024 * 1024 + 1];
        new Random(7).nextBytes(data);
        File src = folder.newFile("src.apk");
        Files.write(src.toPath(), data);
        File dest = new File(folder.getRoot(), "dest.apk");

        assertTrue(QuickCopyPackage.getInstance().copyFile(src.getPath(), dest.getPath()));
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void missingSourceFails() {
        File src = new File(folder.getRoot(), "missing.apk");
        File dest = new File(folder.getRoot(), "dest.apk");

        assertFalse(QuickCopyPackage.getInstance().copyFile(src.getPath(), dest.getPath()));
    }
}
