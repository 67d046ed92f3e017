package delicacy.common;

public class LZ77 {
	/**
	 * Input must start with the 0x10 marker, followed by a 3-byte output length, little-endian
	 * with a zero high byte added. Each flag byte governs the next eight items.
	 */
	public static byte[] decompressBytes(byte[] compressed) throws Exception {
		if (compressed[0] == 0x10) {
			int dataLength = BitConverter.toInt(new byte[] { compressed[1], compressed[2], compressed[3], 0 });
			byte[] data = new byte[dataLength];
			int offset = 4;
			String flags = "";
			byte pos = 8;
			for (int i = 0; i < dataLength;) {
				if (pos == 8) {
					StringBuilder sb = new StringBuilder();
					// The flag byte's 8 bits, most significant first, left-padded with '0'.
					sb.append(Integer.toBinaryString(compressed[offset] & 0xFF));
					for (int ii = sb.length(); ii < 8; ii++)
						sb.insert(0, '0');
					flags = sb.toString();
					offset++;
					pos = 0;
				} else {
					if (flags.charAt(pos) == '0') {

						data[i] = compressed[offset];
						offset++;
						i++;
					} else {
						byte[] r = new byte[] { compressed[offset], compressed[offset + 1] };
						// Masked with 0xFF, since Java bytes are signed: the high nibble + 3 is the
						// copy length.
						int length = ((r[0] & 0xFF) >> 4);
						// Takes the low 4 bits of the first byte as the high part of the offset,
						// and the second byte as the low part.
						int start = ((r[0] & 0x0F) << 8) + (r[1] & 0xFF);
						i = amendArray(data, i, i - start - 1, length + 3);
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

	/**
	 * Copies length bytes from index to position one at a time, so the copy may overlap what it
	 * writes; returns the last position written.
	 */
	private static int amendArray(byte[] data, int position, int index, int length) {
		for (int ii = 0; ii < length; ii++) {
			data[position + ii] = data[index + ii];
		}
		return position + length - 1;
	}

	public enum CheckLz77Type {
		Sprite, Palette
	}

}
