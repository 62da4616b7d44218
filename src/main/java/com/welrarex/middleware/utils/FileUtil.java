/*
 * Creates directory trees, and deletes a file or a directory together with everything inside it.
 */
package com.welrarex.middleware.utils;

import java.io.File;

public class FileUtil {
    public static void createDir(String path) {
        new File(path).mkdirs();
    }

    public static void deleteDir(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory; listFiles
        // gives null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
