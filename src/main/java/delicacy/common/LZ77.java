package delicacy.common;

public class LZ77 {
	/**
	 * Input must start with the 0x10 marker, followed by a 3-byte output length, little-endian
	 * with a zero high byte added. Each flag byte governs the next eight items.
	 */
	public static byte[] decompressBytes(byte[] __data) throws Exception {
		if (__data[0] == 0x10) {
			int dataLength = BitConverter.toInt(new byte[] { __data[1], __data[2], __data[3], 0 });
			byte[] data = new byte[dataLength];
			int offset = 4;
			String watch = "";
			byte pos = 8;
			for (int i = 0; i < dataLength;) {
				if (pos == 8) {
					StringBuilder sb = new StringBuilder();
					// Appends the decimal value of the signed byte, not its bits, left-padded with
					// '0' to eight characters.
					sb.append((int) __data[offset]);
					for (int ii = sb.length(); ii < 8; ii++)
						sb.insert(0, '0');
					watch = sb.toString();
					offset++;
					pos++;
				} else {
					if (watch.charAt(pos) == '0') {

						data[i] = __data[offset];
						offset++;
						i++;
					} else {
						byte[] r = new byte[] { __data[offset], __data[offset + 1] };
						// Java bytes are signed, so values of 0x80 and above come through as
						// negative numbers.
						int length = (r[0] >> 4);
						// Takes the low 4 bits of the first byte as the high part of the offset,
						// and the second byte as the low part.
						int start = ((r[0] - (r[0] >> 4 << 4)) << 8) + r[1];
						i = ammendArray(data, i - start - 1, length + 3);
						offset += 2;
						i++;
					}
					pos++;
				}
			}
			return data;
		} else
			throw new Exception("This data is not Lz77 compressed!");
	}

	private static int ammendArray(byte[] data, int index, int length) {
		return 0;
	}

	public enum CheckLz77Type {
		Sprite, Palette
	}

}
