/*
 * Builds byte output in a growable array by appending raw bytes, ASCII text, CRLF line endings,
 * "key: value" header lines and decimal numbers. Each append first calls expandIfNeeded, so the
 * write position idx stays within data and counts the bytes written so far. reset only rewinds
 * idx, so bytes past length() may be stale; toByteArray copies just the written part.
 */
package zeph.buffer;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DynamicBytes
{

    private static final int INITIAL_HEADER_BUFFER_SIZE = 256;
    private byte[]           data;
    private int              idx;

    private static final byte[] CRLF         = { 0x0d, 0x0a };
    private static final byte[] COLON_SPACE  = { ':', ' ' };

    public DynamicBytes(int initialCapacity)
    {
        this.data = new byte[initialCapacity];
        this.idx = 0;
    }

    public DynamicBytes()
    {
        this(INITIAL_HEADER_BUFFER_SIZE);
    }

    /**
     * Grows to 1.5 times the current length, or to need plus a quarter if that is still short. For
     * example, with length 256, idx 250 and more 200, need is 450, 384 is too small, so the new
     * length is 562. Long arithmetic avoids int overflow, and the size is capped at
     * Integer.MAX_VALUE - 8.
     */
    private void expandIfNeeded(int more)
    {
        long need = (long) idx + more;
        if (data.length < need)
        {
            long newLength = data.length + (data.length >> 1);
            if (newLength < need)
            {
                newLength = need + (need >> 2);
            }
            data = Arrays.copyOf(data, (int) Math.min(newLength, Integer.MAX_VALUE - 8));
        }
    }

    public DynamicBytes append(byte[] bytes)
    {
        return append(bytes, 0, bytes.length);
    }

    public DynamicBytes append(byte[] bytes, int offset, int length)
    {
        expandIfNeeded(length);
        System.arraycopy(bytes, offset, data, idx, length);
        idx += length;
        return this;
    }

    /**
     * Each char becomes exactly one byte, so reserving str.length() bytes is enough; chars of 128
     * or above become '?'. A null string appends nothing.
     */
    public DynamicBytes append(String str)
    {
        if (str == null)
        {
            return this;
        }
        int length = str.length();
        expandIfNeeded(length);
        for (int i = 0; i < length; i++)
        {
            char c = str.charAt(i);
            data[idx++] = c < 128 ? (byte) c : (byte) '?';
        }
        return this;
    }

    public DynamicBytes append(byte b)
    {
        expandIfNeeded(1);
        data[idx++] = b;
        return this;
    }

    public DynamicBytes crlf()
    {
        return append(CRLF);
    }

    public DynamicBytes appendHeader(String key, String value)
    {
        append(key);
        append(COLON_SPACE);
        append(value);
        return crlf();
    }

    public DynamicBytes appendInt(int value)
    {
        // Integer.MIN_VALUE cannot be negated within int range, so it takes the String path
        // instead.
        if (value == Integer.MIN_VALUE)
        {
            return append(String.valueOf(value));
        }
        if (value < 0)
        {
            append((byte) '-');
            value = -value;
        }
        if (value == 0)
        {
            return append((byte) '0');
        }
        // Counting the digits first reserves exact space so they can be written right to left. For
        // 305: digits is 3, then '5' goes to idx+2, '0' to idx+1 and '3' to idx.
        int digits = 0;
        int temp = value;
        while (temp > 0)
        {
            digits++;
            temp /= 10;
        }
        expandIfNeeded(digits);
        int pos = idx + digits - 1;
        while (value > 0)
        {
            data[pos--] = (byte) ('0' + (value % 10));
            value /= 10;
        }
        idx += digits;
        return this;
    }

    public DynamicBytes appendLong(long value)
    {
        if (value == Long.MIN_VALUE)
        {
            return append(String.valueOf(value));
        }
        if (value < 0)
        {
            append((byte) '-');
            value = -value;
        }
        if (value == 0)
        {
            return append((byte) '0');
        }
        int digits = 0;
        long temp = value;
        while (temp > 0)
        {
            digits++;
            temp /= 10;
        }
        expandIfNeeded(digits);
        int pos = idx + digits - 1;
        while (value > 0)
        {
            data[pos--] = (byte) ('0' + (value % 10));
            value /= 10;
        }
        idx += digits;
        return this;
    }

    /**
     * Returns the backing array itself; only the first length() bytes are valid, and a later
     * growth replaces it.
     */
    public byte[] get()
    {
        return data;
    }

    public int length()
    {
        return idx;
    }

    public void reset()
    {
        idx = 0;
    }

    public byte[] toByteArray()
    {
        return Arrays.copyOf(data, idx);
    }

    /**
     * Throws BufferOverflowException if buf has fewer than length() bytes remaining.
     */
    public void writeTo(ByteBuffer buf)
    {
        buf.put(data, 0, idx);
    }
}
