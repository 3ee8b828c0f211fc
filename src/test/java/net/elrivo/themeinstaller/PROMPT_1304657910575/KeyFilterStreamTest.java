/*
 * Checks KeyFilterOutputStream and KeyFilterInputStream against the XOR rule. Byte n is masked
 * with key byte n modulo the key length, whichever write or read method carried it. skip moves the
 * position only by the bytes actually skipped. A byte read is returned as 0 to 255, never -1, and
 * the key is checked and copied at construction.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

/** The masking rules of the theme file: byte n is XORed with key[n % key.length]. */
public class KeyFilterStreamTest {
	private static final byte[] KEY = {(byte) 0x80, 0x01, (byte) 0xFF};

	@Test
	public void everyWriteMethodMasksByPositionAndReadRestores() throws IOException {
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		KeyFilterOutputStream out = new KeyFilterOutputStream(sink, KEY);
		out.write(data[0]);
		// The three write methods are mixed so that the position must carry across calls: byte 0
		// alone, bytes 1 to 9000 with an offset, and the rest as a whole array.
		out.write(data, 1, 9000);
		out.write(Arrays.copyOfRange(data, 9001, data.length));
		byte[] masked = sink.toByteArray();
		for (int i = 0; i < data.length; i++) {
			assertEquals(data[i] ^ KEY[i % KEY.length], masked[i]);
		}

		KeyFilterInputStream in = new KeyFilterInputStream(new ByteArrayInputStream(masked), KEY);
		byte[] back = new byte[data.length];
		back[0] = (byte) in.read();
		assertEquals(data.length - 1, in.read(back, 1, data.length - 1));
		assertArrayEquals(data, back);
		assertEquals(-1, in.read());
	}

	@Test
	public void skipMovesTheKeyOnlyByTheBytesSkipped() throws IOException {
		byte[] masked = {0x10, 0x20, 0x30, 0x40, 0x50};
		// A buffer of 2 makes skip come up short. After the first read only 0x20 is buffered, so
		// skip(3) skips 1, and the next byte 0x30 sits at position 2 and is unmasked with KEY[2].
		KeyFilterInputStream in = new KeyFilterInputStream(new BufferedInputStream(new ByteArrayInputStream(masked), 2), KEY);
		in.read();
		assertEquals(1, in.skip(3));
		assertEquals((0x30 ^ KEY[2]) & 0xFF, in.read());
	}

	@Test
	public void singleByteReadNeverAnswersEndForData() throws IOException {
		// 0x7F XOR 0x80 is 0xFF, the byte that reads as -1 when signed. read must return 255 for
		// it so that it is not taken for the end of the stream.
		KeyFilterInputStream in = new KeyFilterInputStream(new ByteArrayInputStream(new byte[] {0x7F}), new byte[] {(byte) 0x80});
		assertEquals(0xFF, in.read());
		assertEquals(-1, in.read());
	}

	@Test
	public void keyIsRequiredAndCopied() throws IOException {
		assertThrows(NullPointerException.class, () -> new KeyFilterInputStream(new ByteArrayInputStream(new byte[0]), null));
		assertThrows(IllegalArgumentException.class, () -> new KeyFilterOutputStream(new ByteArrayOutputStream(), new byte[0]));

		byte[] key = {0x0F};
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		KeyFilterOutputStream out = new KeyFilterOutputStream(sink, key);
		// Changing the caller's array after construction changes nothing: 0 XOR 0x0F still gives
		// 0x0F.
		key[0] = 0;
		out.write(0);
		assertEquals(0x0F, sink.toByteArray()[0]);
	}
}
