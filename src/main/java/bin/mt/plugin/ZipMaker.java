package bin.mt.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * Writes the .mtp archive: new entries from bytes, or entries copied from another zip.
 */
public class ZipMaker extends ZipOutputStream {

    public ZipMaker(File file) throws IOException {
        super(new FileOutputStream(file));
    }

    public void putNextEntry(String name) throws IOException {
        putNextEntry(new ZipEntry(name));
    }

    /**
     * Copies the entry's content from the given zip into this archive under the same name.
     */
    public void copyZipEntry(FileHeader entry, ZipFile zipFile) throws IOException {
        // Only the name is carried over; the new entry gets this stream's default method and a
        // fresh time.
        putNextEntry(entry.getFileName());
        try (var in = zipFile.getInputStream(entry)) {
            // Closing the source stream leaves this entry open until the next putNextEntry or
            // close.
            in.transferTo(this);
        }
    }
}
