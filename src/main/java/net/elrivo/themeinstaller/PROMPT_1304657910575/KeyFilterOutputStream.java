/*
 * Encodes an output stream by XORing each written byte with a repeating key chosen by the byte's
 * absolute position modulo the key length. Array writes are encoded into an internal 4096-byte
 * buffer, so the caller's array is left unchanged, and longer writes are split into chunks of that
 * size. mCurrentPosition carries across calls, so separate writes encode the same as one large
 * write.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class KeyFilterOutputStream extends FilterOutputStream 
{
	private final static int INTERNAL_BUFFER_SIZE = 0x1000;	    // 4096

	/**
	 * Scratch space reused by every array write; it holds only the encoded copy of the current
	 * chunk.
	 */
	private byte mInternalBuffer[];
	private long mCurrentPosition = 0;
	
	private final byte[] mKey;
	
	public KeyFilterOutputStream(OutputStream out, byte [] key)
	{
		super(out);
		this.mInternalBuffer = new byte[INTERNAL_BUFFER_SIZE];

        if (key == null) {
            throw new NullPointerException("key argument must be non-null");
        }

        if (key.length == 0) {
            throw new IllegalArgumentException("key argument must have at least 1 item");
        }

        this.mKey = key.clone();
	}	
	
	private byte getKeyOnPos(long pos)
	{
		return mKey[(int) (pos % mKey.length)];
	}
	
    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Buffer size limit
        if (len > INTERNAL_BUFFER_SIZE)
        {
            int newBufferOff = 0;
            // For len 10000 this writes 4096 bytes at off, 4096 at off+4096, then stops because
            // 1808 remains, which the call after the loop writes.
            while (len - newBufferOff > INTERNAL_BUFFER_SIZE){
                // Recursive
                write(b, off + newBufferOff, INTERNAL_BUFFER_SIZE);
                newBufferOff += INTERNAL_BUFFER_SIZE;
            }
            write(b, off + newBufferOff, len - newBufferOff);
        }
        else
        {
            for (int i = 0; i < len; i++)
            {
                // The position advances once per byte, so the key sequence continues across chunks
                // and across calls.
                mInternalBuffer[i] = (byte) (b[off + i] ^ getKeyOnPos(mCurrentPosition++));
            }
            out.write(mInternalBuffer, 0, len);
        }
    }	
    
    @Override
    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }
	
    @Override
    public void write(int oneByte) throws IOException
    {
        // out.write(int) writes only the low eight bits, so sign-extension of the key byte has no
        // effect on the output.
        oneByte ^= getKeyOnPos(mCurrentPosition++);
        out.write(oneByte);
    }
}
