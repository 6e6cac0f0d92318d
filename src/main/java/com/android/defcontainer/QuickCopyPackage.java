package com.android.defcontainer;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * This class is used to copy a package source file.  It starts multiple
 * threads to concurrently copy different parts of the source file.
 */
class QuickCopyPackage {

    private static final String TAG = "QuickCopyPackage";

    /**
     * Number of concurrent copy threads per available processor.
     */
    private static final int THREAD_NUM_FACTOR = 2;

    /**
     * The upper bound of the number of concurrent copy threads.
     */
    private static final int MAX_THREAD_NUM = 8;

    /**
     * Default number of copy threads.
     */
    private static final int DEFAULT_THREAD_NUM = 4;

    /**
     * The buffer size used to copy package.
     */
    private static final int BUFFER_SIZE = 128 * 1024;

    /**
     * Singleton class instance.
     */
    private volatile static QuickCopyPackage mQuickCopyPackage = null;

    /**
     * Use static factory method to restrict the class to be singleton.
     */
    static QuickCopyPackage getInstance() {
        // Double-checked locking; the volatile field makes the instance built inside the lock
        // visible to threads that skip the lock.
        if (mQuickCopyPackage == null) {
            synchronized (QuickCopyPackage.class) {
                if (mQuickCopyPackage == null) {
                    mQuickCopyPackage = new QuickCopyPackage();
                }
            }
        }
        return mQuickCopyPackage;
    }

    /**
     * Private constructor to restrict class to be singleton.
     */
    private QuickCopyPackage() {
    }

    /**
     * Copy file with multiple threads.
     *
     * @param srcFile source file path
     * @param destFile target file path
     * @return whether the copy is successful
     */
    boolean copyFile(String srcFile, String destFile) {
        File src = new File(srcFile);
        long srcLength = src.length();
        int coreNum = Runtime.getRuntime().availableProcessors();

        // Two threads per processor, capped: 2 cores give 4 threads, 6 cores give 12, which is cut
        // to 8.
        int threadNum = THREAD_NUM_FACTOR * coreNum;
        if (threadNum <= 0) {
            threadNum = DEFAULT_THREAD_NUM;
        } else if (threadNum > MAX_THREAD_NUM) {
            threadNum = MAX_THREAD_NUM;
        }

        // Each part is a whole share of the length. For example, 1,000,003 bytes over 8 threads
        // gives parts of 125,000, and the last part takes 125,003.
        long sizePerThread = srcLength / threadNum;
        ArrayList<CopyThread> threadList = new ArrayList<CopyThread>();

        // The last thread copies up to the length of the file, so it also
        // takes the remainder left by the division above.
        for (int index = 0; index < (threadNum - 1); index++) {
            CopyThread thread = new CopyThread(index * sizePerThread,
                    (index + 1) * sizePerThread, srcFile, destFile);
            threadList.add(thread);
            thread.start();
        }
        CopyThread lastThread = new CopyThread((threadNum - 1) * sizePerThread,
                srcLength, srcFile, destFile);
        threadList.add(lastThread);
        lastThread.start();

        while (true) {
            boolean copyDone = true;
            // Check every thread for the copy status, if all threads are done
            // without error, the whole copy process will be done successfully.
            for (CopyThread thread : threadList) {
                // Any single failed part fails the whole copy at once, without waiting for the
                // other threads.
                if (thread.copyError) {
                    Log.e(TAG, "copyFile copy error, return false.");
                    return false;
                } else if (!thread.copyDone) {
                    copyDone = false;
                    break;
                }
            }
            if (copyDone) {
                return true;
            } else {
                try {
                    // The status is polled every 100 ms. An interrupt is only logged, and polling
                    // carries on.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.w(TAG, "copyFile interrupted exception when sleep.");
                }
            }
        }
    }

    /**
     * The thread which copies one part of the file.
     */
    private static class CopyThread extends Thread {
        long begin;
        long finish;
        RandomAccessFile srcAccessFile;
        RandomAccessFile targetAccessFile;
        // Set by this thread and polled by copyFile, so each write must be seen there.
        volatile boolean copyDone;
        volatile boolean copyError;

        /**
         * The constructor which sets the source and target access file.
         */
        CopyThread(long begin, long finish, String srcFile, String targetFile) {
            this.begin = begin;
            this.finish = finish;
            try {
                srcAccessFile = new RandomAccessFile(srcFile, "r");
                // Each thread opens its own handles, so each seek position is private to that
                // thread. Mode "rw" creates the target if it is missing.
                targetAccessFile = new RandomAccessFile(targetFile, "rw");
            } catch (FileNotFoundException e) {
                // A flag set here is seen by copyFile even before the thread starts, so that copy
                // returns false.
                copyError = true;
            }
        }

        /**
         * Copy the part of the file using RandomAccessFile.
         */
        public void run() {
            if (copyError) {
                // A file failed to open, so a handle is null; copyFile already returns false.
                return;
            }
            try {
                // An existing target may be longer than the source; its extra bytes are cut off.
                targetAccessFile.setLength(srcAccessFile.length());
                srcAccessFile.seek(begin);
                targetAccessFile.seek(begin);
                byte[] buffer = new byte[BUFFER_SIZE];
                // This holds an absolute file offset, not a byte count, so it is compared against
                // finish.
                long position = begin;
                while (position < finish) {
                    int readLength = srcAccessFile.read(buffer);
                    if (readLength == -1) {
                        break;
                    }
                    position += readLength;
                    targetAccessFile.write(buffer, 0, readLength);
                }
            } catch (IOException e) {
                copyError = true;
                Log.e(TAG, "CopyThread run, io exception when copy file.");
                e.printStackTrace();
            } finally {
                try {
                    srcAccessFile.close();
                    targetAccessFile.close();
                } catch (IOException e) {
                    copyError = true;
                    Log.e(TAG, "CopyThread run, fail to close access file.");
                    e.printStackTrace();
                }
            }
            // This is set after both files are closed, and only without an error, so a part that
            // fails between copyFile's two reads of its flags is never taken as done.
            copyDone = !copyError;
        }
    }
}
