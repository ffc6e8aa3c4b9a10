/*
 * Shows a black full-screen canvas with a centred splash image for a fixed number of frames, then
 * hands control to ProjectMain through recreateGame and refreshGame. The image comes from an
 * encrypted resource. readResource reads the raw bytes and builds a 16-byte key from two
 * unscrambled strings. decryptPayload hashes the salt and key with SHA-1 to key RC4, decrypts the
 * body and checks a SHA-1 trailer. The RC4 and SHA-1 working state lives in instance fields shared
 * by these helpers, so each hash must start with sha1Reset and the helpers are not meant to run
 * concurrently. Each frame, tickKey also rewrites one keyTable entry.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {
	/**
	 * Set by the MIDlet constructor. getForeground and finishSplash both depend on it.
	 */
	public static MIDlet midlet;
	private Image splashImage;
	/**
	 * decryptPayload rejects any resource whose first byte differs from this.
	 */
	private byte headerByte = (byte) 2;
	/**
	 * The permutation and both indices persist between rc4Process calls, so successive calls
	 * continue one keystream.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	private int hashA;
	private int hashB;
	private int hashC;
	private int hashD;
	private int hashE;
	/**
	 * Despite the name this counts bits: each block adds 512, and sha1Finish adds buffered bytes
	 * times 8.
	 */
	private long byteCount;
	/**
	 * Number of input bytes waiting in block for a full 64-byte block.
	 */
	private int bufferLength;
	/**
	 * A null block means the digest is finished. sha1Reset must run before more input is added.
	 */
	private byte[] block;
	private int[] schedule;
	/**
	 * tickKey rewrites each of these 20 entries once, one per frame.
	 */
	public static int[] keyTable = new int[20];
	static {
		keyTable[0] = -1782426981;
		keyTable[1] = 1769078685;
		keyTable[2] = -1757402549;
		keyTable[3] = 352273740;
		keyTable[4] = 1863647045;
		keyTable[5] = 1860062615;
		keyTable[6] = 1681794918;
		keyTable[7] = 1288990792;
		keyTable[8] = 1266127303;
		keyTable[9] = 208237055;
		keyTable[10] = 1162663024;
		keyTable[11] = -1653551837;
		keyTable[12] = -1682126060;
		keyTable[13] = -12235564;
		keyTable[14] = -1127541523;
		keyTable[15] = 1076513655;
		keyTable[16] = -211272720;
		keyTable[17] = -1653551837;
		keyTable[18] = 351086579;
		keyTable[19] = -887821017;
	}
	private int initIndex = 0;
	/**
	 * Frame length in milliseconds. elapsed rises by this amount for every shown frame, whatever
	 * time the frame really took. With 50 and 2000 the loop draws 41 frames, for elapsed 0, 50, …
	 * 2000.
	 */
	private int frameDelay;
	private long totalDuration;
	private long elapsed;

	public static Displayable getForeground() {
		// Returns the current displayable, except null when there is none or when it is a
		// SplashCanvas.
		if (Display.getDisplay(midlet).getCurrent() == null) {
			return null;
		} else {
			if (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas) {
				return null;
			} else {
				return Display.getDisplay(midlet).getCurrent();
			}
		}
	}

	public SplashCanvas() {
	}

	public SplashCanvas(MIDlet midlet) {
		SplashCanvas.midlet = midlet;
		frameDelay = 50;
		totalDuration = 2000L;
		elapsed = 0L;
		loadSplashImage();
		setFullScreenMode(true);
		// The splash becomes visible at once, before startLoop starts counting frames.
		Display.getDisplay(SplashCanvas.midlet).setCurrent(this);
	}

	public final void startLoop() {
		Thread splashThread = new Thread(this);
		splashThread.start();
	}

	public final void run() {
		while (elapsed <= totalDuration) {
			// While hidden the loop yields without advancing elapsed, so only time on screen
			// counts toward the duration.
			if (!isShown()) {
				Thread.yield();
				continue;
			}
			long startTime = System.currentTimeMillis();
			tickKey();
			repaint();
			serviceRepaints();
			int spent = (int) (System.currentTimeMillis() - startTime);
			if (spent < frameDelay) {
				try {
					Thread.sleep(frameDelay - spent);
				} catch (Exception e) {
					// ignored
				}
				elapsed += frameDelay;
			} else {
				elapsed += frameDelay;
			}
		}
		onRunEnd();
		try {
			// Any failure while building or resuming the game is swallowed here, ending the thread
			// quietly.
			finishSplash();
		} catch (Exception e) {
			// ignored
		}
	}

	private final void onRunEnd() {
		// no-op
	}

	/**
	 * On any failure splashImage stays null and paint shows only the black background.
	 */
	private final void loadSplashImage() {
		try {
			InputStream stream = unscramble("").getClass()
					.getResourceAsStream(unscramble(lookupStrings[0]));
			// A null return from readResource makes data.length throw, and that throw is caught
			// below.
			byte[] data = readResource(stream);
			stream.close();
			splashImage = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads in 1024-byte chunks until read returns 0 or less, then decrypts. Any exception gives
	 * null.
	 */
	public final byte[] readResource(final InputStream inputStream) {
		byte[] buffer = new byte[1024];
		int bytesRead = -1;

		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				output.write(buffer, 0, bytesRead);
			}

			// The key's first 8 bytes come from lookupStrings[2] and the last 8 from
			// lookupStrings[1], each passed through unscramble first.
			byte[] key = new byte[16];
			System.arraycopy(
					unscramble(lookupStrings[2]).getBytes(),
					0,
					key,
					0,
					8);
			System.arraycopy(
					unscramble(lookupStrings[1]).getBytes(),
					0,
					key,
					8,
					8);
			return decryptPayload(key, output.toByteArray());
		} catch (Exception e) {
		}
		return null;
	}

	private static String[] lookupStrings = new String[] { "", "", "" };

	static {
		// Static initialisers run in source order, so the array above already exists here. Each
		// string is XORed character by character with a repeating five-value cycle chosen by i %
		// 5, and the same cycle is used for all three.
		int len = 0;
		char[] cArray = "".toCharArray();
		len = cArray.length;
		char m = 0;
		for (int i = 0; len > i; i++) {
			m = cArray[i];
			int n;
			switch (i % 5) {
			case 0:
				n = 48;
				break;
			case 1:
				n = 105;
				break;
			case 2:
				n = 50;
				break;
			case 3:
				n = 80;
				break;
			default:
				n = 53;
				break;
			}
			cArray[i] = (char) (m ^ n);
		}
		SplashCanvas.lookupStrings[0] = new String(cArray);
		System.out.println("good");
		cArray = "".toCharArray();
		len = cArray.length;
		m = 0;
		for (int i = 0; len > i; i++) {
			m = cArray[i];
			int n;
			switch (i % 5) {
			case 0:
				n = 48;
				break;
			case 1:
				n = 105;
				break;
			case 2:
				n = 50;
				break;
			case 3:
				n = 80;
				break;
			default:
				n = 53;
				break;
			}
			cArray[i] = (char) (m ^ n);
		}
		SplashCanvas.lookupStrings[1] = new String(cArray);
		System.out.println("good");
		cArray = "".toCharArray();
		len = cArray.length;
		m = 0;
		for (int i = 0; len > i; i++) {
			m = cArray[i];
			int n;
			switch (i % 5) {
			case 0:
				n = 48;
				break;
			case 1:
				n = 105;
				break;
			case 2:
				n = 50;
				break;
			case 3:
				n = 80;
				break;
			default:
				n = 53;
				break;
			}
			cArray[i] = (char) (m ^ n);
		}
		SplashCanvas.lookupStrings[2] = new String(cArray);
		System.out.println("good");
	}

	// Transforms one table entry per frame for the first 20 frames
	private final void tickKey() {
		if (initIndex < 20) {
			keyTable[initIndex] = unscramble("" + (char) keyTable[initIndex])
					.charAt(0);
		}
		initIndex++;
	}

	public final void finishSplash() throws Exception {
		((ProjectMain) midlet).recreateGame();
		((ProjectMain) midlet).refreshGame();
	}

	protected final void paint(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(16777215);
		if (splashImage != null) {
			// Anchor 3 is Graphics.HCENTER | VCENTER, which centres the image on the screen
			// midpoint.
			graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2,
					3);
		}
	}

	// Layout: header byte, 7 bytes salt, RC4-encrypted body ending in a SHA-1 digest
	private final byte[] decryptPayload(final byte[] key, final byte[] data) {
		int dataLength = data.length;
		// 36 bytes is the least the layout can hold: 8 for header and salt, 8 for the length and
		// verifier words, and 20 for the digest.
		if (dataLength < 36 || data[0] != headerByte) {
			throw new IllegalArgumentException();
		}
		sha1Reset();
		sha1Update(data, 1, 7);
		sha1Update(key, 0, key.length);
		// The RC4 key is the 20-byte SHA-1 of salt bytes 1 to 7 followed by the caller's key.
		rc4Init(sha1Digest());
		byte[] decrypted = new byte[dataLength - 8];
		rc4Process(data, 8, decrypted, 0, dataLength - 8);
		// A fresh reset is required because sha1Digest nulled the buffers. The check hash covers
		// the 8 plain bytes and all decrypted bytes except the trailing 20.
		sha1Reset();
		sha1Update(data, 0, 8);
		sha1Update(decrypted, 0, dataLength - 28);
		byte[] digest = sha1Digest();
		for (int i = 0; i < 20; i++) {
			if (digest[i] != decrypted[dataLength - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		int payloadLength = readInt(decrypted, 0);
		int verifier = readInt(decrypted, 4);
		byte[] payload = new byte[payloadLength];
		if (verifier == -1) {
			// For a 100-byte input, decrypted holds 92 bytes, the digest sits at 72 to 91, and 64
			// bytes are copied from offset 8 into an array sized by the stored length word.
			System.arraycopy(decrypted, 8, payload, 0, dataLength - 36);
			return payload;
		}
		throw new IllegalArgumentException();
	}

	private final void rc4Init(final byte[] key) {
		for (int i = 0; i < 256; i++) {
			rc4State[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// Precedence makes this (j + state + key) & 255, which brings signed byte sums back
			// into 0 to 255.
			j = j + rc4State[i] + key[i % key.length] & 255;
			byte temp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = temp;
		}
		rc4I = 0;
		rc4J = 0;
	}

	private final void rc4Apply(final byte[] data, final int offset,
			final int length) {
		rc4Process(data, offset, data, offset, length);
	}

	/**
	 * Continues from the saved indices, so output may be the same array as input, as in rc4Apply.
	 */
	private final void rc4Process(final byte[] input, final int inOffset,
			final byte[] output, final int outOffset, final int length) {
		int i = rc4I;
		int j = rc4J;
		for (int k = 0; k < length; k++) {
			i = i + 1 & 255;
			j = j + rc4State[i] & 255;
			byte temp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = temp;
			// The index sum is masked after adding two signed bytes, so negative entries still
			// land in 0 to 255.
			output[outOffset + k] = (byte) (input[inOffset + k] ^ rc4State[rc4State[i]
					+ rc4State[j] & 255]);
		}
		rc4I = i;
		rc4J = j;
	}

	private final void sha1Reset() {
		// Standard SHA-1 starting values. Fresh buffers are allocated each time, which also undoes
		// the nulling in sha1Finish.
		hashA = 1732584193;
		hashB = -271733879;
		hashC = -1732584194;
		hashD = 271733878;
		hashE = -1009589776;
		byteCount = 0L;
		bufferLength = 0;
		block = new byte[64];
		schedule = new int[80];
	}

	private final void sha1Update(final byte[] data, final int offset,
			final int length) {
		int offset1 = offset;
		int remaining = length;
		// A partly filled block is completed first. Whole blocks are then hashed straight from
		// data, and the rest is buffered. For example, with 60 buffered and 70 new bytes, 4 bytes
		// complete a block, one 64-byte block goes direct, and 2 are kept.
		if (bufferLength > 0) {
			int space = 64 - bufferLength;
			if (remaining >= space) {
				System.arraycopy(data, offset1, block, bufferLength, space);
				sha1Block(block, 0);
				bufferLength = 0;
				offset1 += space;
				remaining -= space;
			}
		}
		while (remaining >= 64) {
			sha1Block(data, offset1);
			offset1 += 64;
			remaining -= 64;
		}
		System.arraycopy(data, offset1, block, bufferLength, remaining);
		bufferLength += remaining;
	}

	private final byte[] sha1Digest() {
		byte[] out = new byte[20];
		sha1Finish(out, 0);
		return out;
	}

	private final void sha1Finish(final byte[] output, final int offset) {
		if (block != null) {
			int used = bufferLength;
			// The length is taken before padding, so the extra blocks hashed below do not count
			// toward it.
			long totalBits = byteCount + (used << 3);
			block[used++] = -128;
			// When the 0x80 marker leaves no room for the 8-byte length, such as after 60 buffered
			// bytes, the block is zero-filled and hashed, and a second all-padding block carries
			// the length.
			if (used > 56) {
				while (used < 64) {
					block[used++] = 0;
				}
				sha1Block(block, 0);
				used = 0;
			}
			while (used < 56) {
				block[used++] = 0;
			}
			writeInt(block, 56, (int) (totalBits >> 32));
			writeInt(block, 60, (int) totalBits);
			sha1Block(block, 0);
			// Later calls skip the padding and write out the same hash words again.
			block = null;
			schedule = null;
		}
		writeInt(output, offset, hashA);
		writeInt(output, offset + 4, hashB);
		writeInt(output, offset + 8, hashC);
		writeInt(output, offset + 12, hashD);
		writeInt(output, offset + 16, hashE);
	}

	private final void sha1Block(final byte[] data, final int offset) {
		int[] w = schedule;
		for (int i = 0; i < 16; i++) {
			int idx = offset + i * 4;
			// The top byte needs no mask because its sign bits shift out past bit 31.
			w[i] = data[idx] << 24 | (data[idx + 1] & 255) << 16
					| (data[idx + 2] & 255) << 8 | (data[idx + 3] & 255);
		}
		for (int i = 16; i < 80; i++) {
			int v = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			// Each word is expanded with a one-bit left rotation. The four 20-round loops below
			// use the standard SHA-1 functions and constants, with the large constants written as
			// signed ints.
			w[i] = v << 1 | v >>> 31;
		}
		int a = hashA;
		int b = hashB;
		int c = hashC;
		int d = hashD;
		int e = hashE;
		int t = 0;
		while (t < 20) {
			int temp = (a << 5 | a >>> 27)
					+ (b & c | ~b & d) + e + w[t] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			t++;
		}
		while (t < 40) {
			int temp = (a << 5 | a >>> 27)
					+ (b ^ c ^ d) + e + w[t] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			t++;
		}
		while (t < 60) {
			int temp = (a << 5 | a >>> 27)
					+ (b & c | b & d | c & d) + e + w[t] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			t++;
		}
		while (t < 80) {
			int temp = (a << 5 | a >>> 27)
					+ (b ^ c ^ d) + e + w[t] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			t++;
		}
		hashA += a;
		hashB += b;
		hashC += c;
		hashD += d;
		hashE += e;
		byteCount += 512L;
	}

	/**
	 * Reads a big-endian int, masking each byte so sign extension does not spread into the higher
	 * bits.
	 */
	private static int readInt(final byte[] data, final int offset) {
		return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16
				| (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255);
	}

	private static void writeInt(final byte[] data, final int offset,
			final int value) {
		data[offset] = (byte) (value >>> 24);
		data[offset + 1] = (byte) (value >>> 16);
		data[offset + 2] = (byte) (value >>> 8);
		data[offset + 3] = (byte) value;
	}

	// Each char is decremented and XORed with its position
	public static String unscramble(String input) {
		char[] chars = new char[input.length()];
		input.getChars(0, input.length(), chars, 0);
		char m = 0;
		for (int i = 0; i < chars.length; i++) {
			// Subtraction binds tighter than XOR, so each char becomes (c - 1) ^ position. The
			// first char is only decremented, so "B" gives "A". An empty input gives an empty
			// string.
			chars[i] = (char) (chars[i] - 1 ^ m++);
		}
		return new String(chars);
	}
}
