package zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips the folder into destZip. Each entry starts with prefix and the folder's own name, so a
     * zip of .../stickerpacks holds stickerpacks/&lt;pack&gt;/... The zip itself is left out when
     * it lies inside the folder.
     */
    public void zipFolder(String srcFolder, String destZip, String prefix) throws IOException {
        File folder = new File(srcFolder);
        File zipFile = new File(destZip);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            addToZip(folder, prefix + folder.getName(), zipFile, out);
        }
    }

    private void addToZip(File file, String entryName, File zipFile, ZipOutputStream out) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(child, entryName + "/" + child.getName(), zipFile, out);
                }
            }
        } else if (!file.getCanonicalFile().equals(zipFile.getCanonicalFile())) {
            out.putNextEntry(new ZipEntry(entryName));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
    }
}
