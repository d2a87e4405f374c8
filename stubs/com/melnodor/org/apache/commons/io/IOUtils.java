package com.melnodor.org.apache.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the copy of commons-io that the stream-processing server ships under its own
 * package; it hands on to commons-io itself.
 */
public class IOUtils {
    public static String toString(InputStream input) throws IOException {
        return org.apache.commons.io.IOUtils.toString(input, Charset.defaultCharset());
    }
}
