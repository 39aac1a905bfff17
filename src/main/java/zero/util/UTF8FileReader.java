package zero.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a file as UTF-8 text, whatever the platform's default encoding is.
 */
public class UTF8FileReader extends InputStreamReader {

    public UTF8FileReader(File file) throws FileNotFoundException {
        // Closing this reader closes the stream opened here. A missing file throws before any
        // reader exists.
        super(new FileInputStream(file), StandardCharsets.UTF_8);
    }
}
