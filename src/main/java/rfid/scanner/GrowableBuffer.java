/*
 * Collects bytes in an array that grows on demand, with count marking how many leading bytes are
 * valid. Writes append after count, reset rewinds count without clearing the array, and
 * toByteArray copies out just the valid bytes.
 */
package rfid.scanner;

public final class GrowableBuffer
{
    private byte[] data;

    private int    count;

    public GrowableBuffer(final int capacity)
    {
        if (capacity < 0)
        {
            throw new IllegalArgumentException(
                    "Buffer capacity may not be negative");
        }
        data = new byte[capacity];
    }

    /**
     * The minimum matters when doubling is not enough: a length of 0 needing 1 byte gives
     * max(0,1)=1, and a length of 4 needing 20 gives 20.
     */
    private void grow(final int minimumCapacity)
    {
        // growable buffer doubles in size as needed
        byte[] nbuf = new byte[Math.max(data.length << 1, minimumCapacity)];
        // Only the first count bytes are valid, so only they are carried over.
        System.arraycopy(data, 0, nbuf, 0, count);
        data = nbuf;
    }

    public void writeByte(final int b)
    {
        int newCount = count + 1;
        if (newCount > data.length)
        {
            grow(newCount);
        }
        data[count] = (byte) b;
        count = newCount;
    }

    public void writeBytes(final byte[] b, final int offset, final int length)
    {
        // A null source is ignored rather than rejected, while a bad range throws even when length
        // is zero.
        if (b == null)
        {
            return;
        }

        // check if the offset and length are not in range
        if (offset < 0 || offset > b.length || length < 0
                || (offset + length) < 0 || (offset + length) > b.length)
        {
            throw new IndexOutOfBoundsException();
        }

        if (length == 0)
        {
            return;
        }

        final int newCount = count + length;
        if (newCount > this.data.length)
        {
            grow(newCount);
        }
        System.arraycopy(b, offset, data, count, length);
        count = newCount;
    }

    /**
     * Returns the live internal array, which may be longer than size(); bytes past size() are
     * stale or zero.
     */
    public byte[] getBuffer()
    {
        return data;
    }

    public int byteAt(final int index)
    {
        return data[index];
    }

    public void reset()
    {
        // Keeps the array and its old contents, so later writes overwrite from the start.
        count = 0;
    }

    public int size()
    {
        return count;
    }

    public byte toByteArray()[]
    {
        byte newBuf[] = new byte[count];
        if (count > 0)
        {
            System.arraycopy(data, 0, newBuf, 0, count);
        }
        return newBuf;
    }
}
