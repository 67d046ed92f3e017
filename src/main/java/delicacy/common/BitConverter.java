/*
 * Converts between an int and four bytes, lowest byte first.
 */
package delicacy.common;

public class BitConverter {
	
	public static int toInt(byte[] b) {
		int ii=0;
		for (int i=0; i<4; i++) {
			// Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
			ii|=(b[i]&0xFF)<<(i*8);
		}
		return ii;
	}
	
	public static byte[] getByte(int ii) {
		byte[] b=new byte[4];
		for (int i=0; i<4; i++) {
			b[i]=(byte)(ii>>(i*8));
		}
		return b;
	}

}
