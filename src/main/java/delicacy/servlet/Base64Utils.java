/*
 * Inflates compressed bytes into UTF-8 text by streaming them through a jzlib inflater into an
 * in-memory buffer.
 */
package delicacy.servlet;

import com.jcraft.jzlib.GZIPException;
import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.InflaterInputStream;
import com.jcraft.jzlib.JZlib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Base64Utils {
    /**
     * Inflates gzip- or zlib-wrapped bytes and returns them as UTF-8 text.
     */
    public static String decompressFromBytes(byte[] bytes) throws GZIPException, UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JZlib.W_ANY lets the inflater accept either a zlib or a gzip header, detected from the
        // data itself; try-with-resources closes the stream on every path.
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(JZlib.W_ANY))) {
            byte[] buff = new byte[4096];
            int len;
            // Reads 4 KB at a time; read returns -1 at end of stream, and the loop also stops if
            // it returns 0.
            while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            }
        } catch (IOException ex) {
            // Any read failure, such as corrupt or truncated data, surfaces as a GZIPException
            // that keeps only the original message.
            throw new GZIPException(ex.getMessage());
        }
        return out.toString("UTF-8");
    }
}
