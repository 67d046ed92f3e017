package delicacy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LZ77Test {

	@Test
	public void decompressesLiteralsAndOverlappingReferences() throws Exception {
		// "ABCD", four 18-byte copies from 4 back (overlapping), three more under a flag byte of
		// 0xF0, then a 3-byte copy from 129 back, whose second byte is 0x80.
		byte[] data = { 0x10, (byte) 133, 0, 0,
				0x0F, 'A', 'B', 'C', 'D', (byte) 0xF0, 3, (byte) 0xF0, 3, (byte) 0xF0, 3, (byte) 0xF0, 3,
				(byte) 0xF0, (byte) 0xF0, 3, (byte) 0xF0, 3, (byte) 0xF0, 3, 0x00, (byte) 0x80 };
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < 32; i++)
			expected.append("ABCD");
		expected.append("AB").append("BCD");
		// The output is read as US-ASCII, so it is compared byte for byte.
		assertEquals(expected.toString(), new String(LZ77.decompressBytes(data), "US-ASCII"));
	}

	@Test
	public void rejectsOtherHeaders() {
		try {
			LZ77.decompressBytes(new byte[] { 0x11, 1, 0, 0, 0, 'A' });
			fail();
		} catch (Exception ex) {
			// A header of 0x11 is refused with this exact message.
			assertEquals("This data is not Lz77 compressed!", ex.getMessage());
		}
	}
}
