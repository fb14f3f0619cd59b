/*
 * Holds transform, which throws NullPointerException for any input.
 */
package net.alvotec;

/**
 * 字节转换
 * */
public class ByteTransform {

	/**
	 * 未实现，调用时抛出NullPointerException
	 */
	public byte[] transform(byte[] b) {
		throw new NullPointerException();
	}
}
