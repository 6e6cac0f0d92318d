package com.android.defcontainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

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

        // Copied over the longer file that is now there, a short source leaves no stale bytes.
        byte[] shorter = {1, 2, 3};
        Files.write(src.toPath(), shorter);
        assertTrue(QuickCopyPackage.getInstance().copyFile(src.getPath(), dest.getPath()));
        assertArrayEquals(shorter, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void missingSourceFails() throws Exception {
        File src = new File(folder.getRoot(), "missing.apk");
        File dest = new File(folder.getRoot(), "dest.apk");
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            assertFalse(QuickCopyPackage.getInstance().copyFile(src.getPath(), dest.getPath()));
            // copyFile returns without waiting; the part threads still alive are joined here.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getSimpleName().equals("CopyThread")) {
                    thread.join();
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // On a device, an exception that kills a thread crashes the whole process.
        assertEquals(Collections.emptyList(), uncaught);
    }
}
