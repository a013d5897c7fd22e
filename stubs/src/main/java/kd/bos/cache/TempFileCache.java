package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Stand-in of the host platform: the temp file cache, files in a temp folder. */
public class TempFileCache {

    /** Copies the stream to a file in a temp folder and returns its URL (the timeout is not kept). */
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        try {
            Path dir = Files.createTempDirectory("tempfilecache");
            Path file = dir.resolve(new File(fileName).getName());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
