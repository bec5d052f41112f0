/*
 * Compresses bytes with Deflater and expands them with Inflater, each through a 4 KB buffer into a
 * growing output stream. Both methods end the zlib state when done.
 */
package cn.norrovia.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The encoding of cloud saves: zlib. Decoding stops at the end of the encoded data, so bytes
 * after it are ignored.
 */
public class DataCodec {

    public static byte[] encode(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // finish() was called, so deflate is repeated until the whole stream, trailer included, is
        // out; one pass may fill only part of the buffer.
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    public static byte[] decode(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // No output while input is used up, or while a dictionary is needed, means the
                // stream cannot go on, so this throws instead of looping forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated data");
                }
                out.write(buf, 0, n);
            }
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
