package com.brivilio.lib.utils;

import java.io.File;

public class Helper {

    /**
     * Removes a file, or a folder with all it holds.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Moves everything under from into to, replacing files of the same path and keeping the others.
     */
    public static void mergeDir(File from, File to) {
        File[] children = from.listFiles();
        if (children == null) {
            return;
        }
        to.mkdirs();
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                if (target.isFile()) {
                    target.delete();
                }
                mergeDir(child, target);
            } else {
                deleteFile(target);
                child.renameTo(target);
            }
        }
    }
}
