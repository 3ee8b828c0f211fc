/*
 * Decodes a stream by XORing each byte read with a repeating key. The key byte used is chosen by
 * the absolute stream position modulo the key length, and mCurrentPosition counts every byte read
 * or skipped, so all read variants stay aligned. Because XOR undoes itself, this reverses
 * KeyFilterOutputStream given the same key and starting position.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class KeyFilterInputStream extends FilterInputStream
{
	/**
	 * Position of the next byte; with a 3-byte key, position 7 uses key[7 % 3] = key[1].
	 */
	private long mCurrentPosition = 0;
	
	private final byte[] mKey;
    public KeyFilterInputStream(InputStream in, byte [] key)
    {
        super(in);

        if (key == null)
        {
            throw new NullPointerException("key argument must be non-null");
        }

        if (key.length == 0)
        {
            throw new IllegalArgumentException("key argument must have at least 1 item");
        }

        // Cloned so that later changes to the caller's array do not alter decoding.
        this.mKey = key.clone();
    }
    
	private byte getKeyOnPos(long pos)
	{
		return mKey[(int) (pos % mKey.length)];
	}	
    
	@Override
    public boolean markSupported()
	{
        // mark and reset would move the wrapped stream without rewinding mCurrentPosition,
        // breaking key alignment.
        return false;       // 'mark' and 'reset' are not supported
	}	
	
	@Override
    public int read() throws IOException
	{
        int ret = in.read();
        if (ret == -1){
            return ret;     // EOF(End of Stream) or Error
        }

        // The key byte is sign-extended, so the mask keeps the result in 0..255: data 0x01 with
        // key 0x80 gives 0xFFFFFF81, masked to 129, never -1.
        ret = (ret ^ getKeyOnPos(mCurrentPosition++)) & 0xFF;

        return ret;
	}
	
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
    {
        // At end of stream readByte is -1 and the loop does not run; only bytes actually read
        // advance the position.
        int readByte = in.read(buffer, byteOffset, byteCount);

        // Transform with mask
        for(int i=0; i < readByte; i++){
            buffer[byteOffset + i] ^= getKeyOnPos(mCurrentPosition++);
        }

        return readByte;
    }
    
    @Override
    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }
	
    @Override
	public long skip(long byteCount) throws IOException
	{
    	// Skipped bytes still count, so the next read uses the key byte for its true position.
    	long skipped = super.skip(byteCount);
    	mCurrentPosition += skipped;

    	return skipped;
	}
}
