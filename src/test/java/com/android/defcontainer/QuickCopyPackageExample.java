package com.android.defcontainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Copies the file named by the system property src to the one named by dest, and prints the
 * result. Run it with: mvn -q test -Dtest=QuickCopyPackageExample -Dsrc=IN -Ddest=OUT
 */
@RunWith(RobolectricTestRunner.class)
public class QuickCopyPackageExample {

    @Test
    public void copy() {
        String src = System.getProperty("src");
        String dest = System.getProperty("dest");
        boolean copied = QuickCopyPackage.getInstance().copyFile(src, dest);
        System.out.println("copy " + src + " -> " + dest + ": " + copied);
    }
}
