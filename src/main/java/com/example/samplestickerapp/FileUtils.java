/*
 * File helpers for pack folders: recursive copy, zip extraction into a folder and recursive
 * delete. Copy and extraction print IOExceptions and swallow them, so the caller is not told of a
 * failure.
 */
package com.example.samplestickerapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /**
     * Each recursive call has its own catch, so a file that fails to copy is skipped while its
     * siblings are still copied. Existing destination files are overwritten.
     */
    public static void copyFolder(File source, File destination) {
        try {
            if (source.isDirectory()) {
                destination.mkdirs();
                File[] children = source.listFiles();
                if (children != null) {
                    for (File child : children) {
                        copyFolder(child, new File(destination, child.getName()));
                    }
                }
            } else {
                Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Entries that would land outside destination are skipped. */
    public static void extractZip(File zipFile, File destination) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            // The trailing separator makes the prefix test match only paths inside destination.
            // With destination /a/b, a target that resolves to /a/bc/x fails the test against
            // /a/b/, even though it starts with /a/b.
            String root = destination.getCanonicalPath() + File.separator;
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                File target = new File(destination, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made first because a zip can list a file without a separate
                // entry for its folder.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    in.transferTo(out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Children are deleted before the folder because File.delete removes only empty folders.
     * Failed deletes are ignored.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
