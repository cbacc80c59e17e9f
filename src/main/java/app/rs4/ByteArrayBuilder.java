/*
 * Growable byte buffer. Appends write into a backing array that grows on demand, length tracks how
 * many bytes are valid, and toByteArray hands out a trimmed copy.
 */
package app.rs4;

public final class ByteArrayBuilder {
	private byte[] buffer;
	private int length;

	public ByteArrayBuilder(final int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException("Buffer capacity may not be negative");
		}
		buffer = new byte[capacity];
	}

	/**
	 * Grows to at least double the current size: from capacity 0, one byte at a time gives 1, then
	 * 2, 4, 8. Appending 10 bytes to a 4-byte array gives max(8, length+10). Only the first length
	 * bytes are carried over.
	 */
	private void ensureCapacity(final int capacity) {
		final int newCapacity = Math.max(buffer.length << 1, capacity);
		final byte[] newBuffer = new byte[newCapacity];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	/**
	 * Keeps the backing array, so old bytes remain until they are overwritten.
	 */
	public void reset() {
		length = 0;
	}

	public void appendByte(final int b) {
		final int newLength = length + 1;
		if (newLength > buffer.length) {
			ensureCapacity(newLength);
		}

		buffer[length] = (byte) b;
		length = newLength;
	}

	public void appendBytes(final byte[] b, final int off, final int len) {
		if (b == null) {
			return;
		}

		if (off < 0 || off > b.length || len < 0)
			throw new IndexOutOfBoundsException();

		final int endIndex = off + len;
		// endIndex below zero catches int overflow of off+len.
		if (endIndex < 0 || endIndex > b.length)
			throw new IndexOutOfBoundsException();

		if (len == 0) {
			return;
		}

		final int newLength = length + len;
		if (newLength > buffer.length) {
			ensureCapacity(newLength);
		}

		System.arraycopy(b, off, buffer, length, len);
		length = newLength;
	}
	
	public int size() 
	{ 
		return length;
	}

	/**
	 * Reads the backing array directly, so positions past size() return stale or zero bytes. The
	 * byte is sign-extended, so 0xFF comes back as -1.
	 */
	public int byteAt(int iPos)
	{
		return buffer[iPos];
	}
	
	public byte[] toByteArray() {
		if(length > 0 ) 
		{
			final byte[] copy = new byte[length];
			System.arraycopy(buffer, 0, copy, 0, length);
			return copy;
		}
		else
			return new byte[] {};
	}
}
