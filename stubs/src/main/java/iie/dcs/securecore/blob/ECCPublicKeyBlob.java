// Stand-in for the iie.dcs.securecore SDK (SecureCore software crypto core): ECCPUBLICKEYBLOB of GM/T 0016,
// a 4-byte little-endian BitLen, then X and Y, each right-aligned in 64 bytes (132 bytes in all).
package iie.dcs.securecore.blob;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Pack;

import java.math.BigInteger;

public class ECCPublicKeyBlob {

	private int bitLen = 256;
	private byte[] xCoordinate = new byte[64];
	private byte[] yCoordinate = new byte[64];

	public void readFromByteArray(byte[] blob) {
		bitLen = Pack.littleEndianToInt(blob, 0);
		xCoordinate = Arrays.copyOfRange(blob, 4, 68);
		yCoordinate = Arrays.copyOfRange(blob, 68, 132);
	}

	public byte[] toByteArray() {
		return Arrays.concatenate(Pack.intToLittleEndian(bitLen), field(xCoordinate), field(yCoordinate));
	}

	/** A coordinate right-aligned in its 64-byte field */
	public static byte[] field(byte[] coordinate) {
		return BigIntegers.asUnsignedByteArray(64, new BigInteger(1, coordinate));
	}

	public byte[] getXCoordinate() {
		return xCoordinate;
	}

	public void setXCoordinate(byte[] xCoordinate) {
		this.xCoordinate = xCoordinate;
	}

	public byte[] getYCoordinate() {
		return yCoordinate;
	}

	public void setYCoordinate(byte[] yCoordinate) {
		this.yCoordinate = yCoordinate;
	}
}
