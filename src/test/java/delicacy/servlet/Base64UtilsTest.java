/*
 * Checks that Base64Utils.decompressFromBytes turns gzip-compressed bytes back into the exact
 * UTF-8 text written, including a non-ASCII character.
 */
package delicacy.servlet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class Base64UtilsTest {

    @Test
    public void decompressesGzipBytesToText() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write("action=NQ_x&content=\u5929".getBytes("UTF-8"));
        }
        assertEquals("action=NQ_x&content=\u5929", Base64Utils.decompressFromBytes(bytes.toByteArray()));
    }
}
