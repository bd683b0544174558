package cn.brarilin.field_lib.common.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Stream helpers in the commons-io manner.
 */
public final class IOUtils {

    private static final int BUFFER_SIZE = 4096;

    private IOUtils() {
    }

    /**
     * Closes without throwing; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies the rest of the input to the output; returns the number of bytes copied. Neither
     * stream is closed.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * The rest of the input as bytes; the stream is not closed.
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    /**
     * Writes the text to the writer, nothing for null; the writer is neither flushed nor closed.
     */
    public static void write(String data, Writer output) throws IOException {
        if (data != null)
            output.write(data);
    }

    /**
     * The whole content of the file as UTF-8 text, nothing added, or null when the file does
     * not exist (ResourceChecker reads a hash file that may be missing).
     */
    public static String toString(File file) throws IOException {
        if (!file.isFile())
            return null;
        FileInputStream input = new FileInputStream(file);
        try {
            return new String(toByteArray(input), "UTF-8");
        } finally {
            closeQuietly(input);
        }
    }
}
