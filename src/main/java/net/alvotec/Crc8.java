/*
 * Computes an 8-bit CRC through java.util.zip.Checksum, using a 256-entry table built once from
 * the right-shifting polynomial 0x8c and starting from 0.
 */
package net.alvotec;

import java.util.zip.Checksum;

public class Crc8 implements Checksum {

	public static final short[] table;
	public final short initialValue;
	public short value;

	static {	// compute the CRC table
		final int polynomial = 0x8c;
		table = new short[256];
		// Each entry is the CRC of one byte value after eight right shifts.
		for(int i = 0; i < 256; ++i) {
			int crc = i;
			for(int j = 0; j < 8; ++j) {
				crc = ((crc & 0x01) != 0) ? ((crc >>> 1) ^ polynomial) : (crc >>> 1);
			}
			
			table[i] = (short)crc;
		}
	}
	
	public Crc8() {
		initialValue = 0x00;
		value = initialValue;
	}

	// 返回一个字节
	@Override
	public long getValue() {
		// Only the low byte is the checksum.
		return value & 0xff;
	}
	
	@Override
	public void reset() {
		value = initialValue;
	}

	@Override
	public void update(int b) {
		byte[] tmp = new byte[]{(byte)b};
		update(tmp, 0, 1);
	}

	@Override
	public void update(byte[] b, int offset, int length) {
		for(int i = 0; i < length; ++i) {
			// Bits shifted above the low byte never reach the table index or getValue, so each
			// step works out to crc = table[(byte ^ crc) & 0xff].
			value = (short)((table[(b[offset + i] ^ value) & 0xff] ^ (value << 8)));
		}
	}

	public void updateBytes(byte[] b) {
		update(b, 0, b.length);
	}
}
