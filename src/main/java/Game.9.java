import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that also holds static helpers for drawing, decoding packed resource data, string tables
 * and record store access.
 */
public final class Game extends Canvas implements Runnable, LevelTable
{
	
	public static Animation rowcannonsprite, leveltileSprite, crosshair;
	
	private static int[] area7detail5_football_any, area8entrance0_tt_any;
	
	private static byte[] findIndex2;
	
	private static String cannonballsymbelement;
	
	static boolean dirty2;
	
	private static byte[][][] max2levelinformation;
	
	private static short[] inameid;
	
	public static int topscroll;
	
	private static Vector errorlog;
	
	private static Image[] max3mysheets;
	
	public static GameData[] removableCIS;
	
	public static Actor activeActor;
	
	public static String statusText;
	
	public static short[] textWidths;
	
	private static long pauseTime;
	
	public static Graphics graphics = null;

	private static Graphics frontBuffer = null;
	private static int screenWidth = 240;
	private static int screenHeight = 302;

	private static InputStream strmFile;
	private static int nBytesRead;
	private static boolean bAudioAvailable;
	private static byte[][] bySoundInfo;
	private static byte[] byInputData;
	private static long nRange, nCode;
	private static int nDataInIndex;
	private static short[] nPropabilities;
	private static int nBytesRead2 = 0;

	private static String m_sReaderCharset = "UTF-8";

	private static int[] cachegoodimage2;
	private static byte[][] slotData;
	private static int[] fc3;
	private static int[][] fc0;

	private static String englishCode = "EN";
	private static String germanCode = "DE";
	private static String frenchCode = "FR";
	private static String italianCode = "IT";
	private static String langEs = "ES";
	private static String brazilCode = "BR";
	private static String langPt = "PT";
	private static String japaneseCode = "JP";
	private static String chineseCode = "CN";
	private static String koreanCode = "KR";
	private static String langRu = "RU";
	private static String langTr = "TR";
	private static String langPl = "PL";
	private static String czechCode = "CZ";
	private static String dutchCode = "NL";

	/**
	 * Reads one packed value for slot_id. nBytesRead2 is reset first so only this read is counted,
	 * and it is added to nBytesRead only when reading straight from strmFile, because an in-memory
	 * chunk copy does not advance the file.
	 */
	private static Object getObject(int slot_id) {
		selectChunk(slot_id);
		nBytesRead2 = 0;
		Object o = bAudioAvailable ? readValue(new ByteArrayInputStream(loadChunk(slot_id))) 
				: readValue(strmFile);
		if (!bAudioAvailable) nBytesRead += nBytesRead2;
		return o;
	}

	/**
	 * Loads the string table once; later calls do nothing while bySoundInfo is set. strmFile is
	 * swapped out and restored so a resource read that is already open continues where it was.
	 */
	private static void loadStrings(String name) {
		if (bySoundInfo == null) {	
			InputStream tmp = strmFile;
			strmFile = openStream(name);
			int nObjCount = readByte();
			bySoundInfo = new byte[nObjCount][];
			for(int i = 0; i < nObjCount; ++i){
				int len = readByte();
				bySoundInfo[i] = new byte[len];
				readFully(bySoundInfo[i], 0, len);
			}
			try {
				strmFile.close();
			} catch (Exception e) { }
			strmFile = tmp;
		}
	}

	/**
	 * loadStrings must have run first. An index past the table or a failed decode gives "".
	 */
	static String getString(int index) {
		if (index >= bySoundInfo.length) {
			return "";
		}
		try {
			return new String(bySoundInfo[index], "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Adaptive binary range decoder step. Probabilities are 11 bits wide (2048 means certain) and
	 * move 1/32 of the way toward the decoded bit. When the range drops below 2^24, one more input
	 * byte is shifted in.
	 */
	private static int decodeBit(int p_nOffset)
	{
		long i = (nRange >> 11) * nPropabilities[p_nOffset];
		if(nCode < i)
		{
			nRange = i;
			nPropabilities[p_nOffset] = (short)(nPropabilities[p_nOffset] + ((2048 - nPropabilities[p_nOffset]) >> 5));
			if(nRange < 16777216L)
			{
				nCode = (nCode << 8) | (byInputData[nDataInIndex++] & 0xff);
				nRange <<= 8;
			}
			return 0;
		} else
		{
			nRange -= i;
			nCode -= i;
			nPropabilities[p_nOffset] -= nPropabilities[p_nOffset] >> 5;
			if(nRange < 16777216L)
			{
				nCode = (nCode << 8) | (byInputData[nDataInIndex++] & 0xff);
				nRange <<= 8;
			}
			return 1;
		}
	}

	/**
	 * Decodes p_cBits bits, most significant first, through a tree of probabilities. With 3 bits,
	 * m ends in 8..15 and the result is m - 8, so 0..7.
	 */
	private static int decodeBitTree(int p_nOffset, int p_cBits)
	{
		int m = 1;
		for(int c = p_cBits; c > 0; c--)
			m = (m << 1) + decodeBit(p_nOffset + m);
		return m - (1 << p_cBits);
	}
	
	/**
	 * Three length bands: 0..7 and 8..15 from 3-bit trees chosen by p_nPosState (8 entries each),
	 * and 16..271 from one 8-bit tree at offset 258.
	 */
	private static int decodeLength(int p_nOffset, int p_nPosState)
	{
		if(decodeBit(p_nOffset) == 0)
			return decodeBitTree((p_nOffset + 2) + (p_nPosState << 3), 3);
		if(decodeBit(p_nOffset + 1) == 0)
			return 8 + decodeBitTree((p_nOffset + 130) + (p_nPosState << 3), 3);
		else
			return 16 + decodeBitTree(p_nOffset + 258, 8);
	}

	/**
	 * Bits arrive least significant first. For 4 bits read as 1,0,1,1, v = 1 + 4 + 8 = 13.
	 */
	private static int decodeDirectBits(int p_nOffset, int p_cBits)
	{
		int m = 1;
		int v = 0;
		for(int i = 0; i < p_cBits; i++)
		{
			int b = decodeBit(p_nOffset + m);
			m = (m << 1) + b;
			v |= b << i;
		}

		return v;
	}
	
	static final int getScreenWidth()
	{
		return screenWidth;
	}

	static final int getScreenHeight()
	{
		return screenHeight;
	}

	static final void runGc()
	{
		System.gc();
	}

	static final void setColor(int rgb)
	{
		graphics.setColor(rgb);

	}

	private static void setColorRgb(int r, int g, int b)
	{
		// Components must be 0..255. For example, (255, 128, 0) gives 0xFF8000.
		graphics.setColor(0xff000000 | (r << 16) | (g << 8) | b);
	}

	static final void setClip(int x, int y, int width, int height) {
		setClip(graphics, x, y, width, height);
	}

	static final int getClipX2(Graphics grph)
	{
		return grph.getClipX();
	}

	static final int getClipY2(Graphics grph)
	{
		return grph.getClipY();
	}

	static final int getClipWidth2(Graphics grph)
	{
		return grph.getClipWidth();
	}

	static final int getClipHeight2(Graphics grph)
	{
		return grph.getClipHeight();
	}

	static final void clipRect(Graphics grph, int i, int j, int k, int l)
	{
		grph.clipRect(i, j, k, l);
	}

	static final void setClip(Graphics grph, int x, int y, int width, int height) {
		grph.setClip(x, y, width, height);
	}

	static final boolean hasGraphics(Graphics grph)
	{
		return grph != null;
	}

	static final void drawLine(int i, int j, int k, int l)
	{
		drawLine(graphics, i, j, k, l);
	}

	static final void drawLine(Graphics grph, int i1, int j1, int k1, int i2)
	{
		grph.drawLine(i1, j1, k1, i2);
	}

	static final void fillRect(int i1, int j1, int k1, int i2)
	{
		fillRect(graphics, i1, j1, k1, i2);
	}

	static final void fillRect(Graphics grph, int i1, int j1, int k1, int i2)
	{
		grph.fillRect(i1, j1, k1, i2);
	}

	static final void drawRect(int i, int j, int k, int l)
	{
		graphics.drawRect(i, j, k, l);
	}

	static final void fillArc(int i, int j, int k, int l, int i1, int j1)
	{
		graphics.fillArc(i, j, k, l, i1, j1);
	}

	static final void drawArc(int i, int j, int k, int l, int i1, int j1)
	{
		graphics.drawArc(i, j, k, l, i1, j1);
	}

	static final void drawText(String s, int i, int j, int k) {
		// the anchor is always TOP | LEFT, k is not used
		int nAnchor = 20;
		// 2 is VCENTER, which drawString does not accept for text, so it is replaced by BASELINE
		// (64).
		if ((nAnchor & 2) != 0) { nAnchor &= -3; nAnchor |= 64; }
		try {
			graphics.drawString(s, i, j, nAnchor);
		} catch(Exception ex){
		}
	}

	static final void drawImage(Graphics grph, Image image, int x, int y, int anchor) {
		try {
			grph.drawImage(image, x, y, anchor);
		} catch(Exception ex) {
		}
	}

	static final void fillTriangle(int nAX, int nAY, int nBX, int nBY, int nCX, int nCY) {
		graphics.fillTriangle(nAX, nAY, nBX, nBY, nCX, nCY);
	}

	static final Image createImage(int[] in, int width, int height, boolean hasAlphaChannel)
	{
		return Image.createRGBImage(in, width, height, hasAlphaChannel);
	}

	static final void drawPixels(Graphics l, int[] ab, int i, int j, int k, int l4, int x, int y, boolean flag) {
		drawTransformedPixels(l, ab, i, j, k, l4, x, y, flag, true, 0);
	}

	static final void drawTransformedPixels(Graphics l, int[] ab, int i, int j, int k, int l4, int x, int y, boolean flag, boolean flag1, int transform)
	{
		if (transform != 0) {
			// transforms with bit 4 set swap width and height
			if ((transform & 4) != 0) {
				int temp = x; x = y; y = temp;
				j = x;
			}
			ab = GameData.transformPixels(ab, x, y, transform);
		}	
		
		if (l == frontBuffer) {
			// The source offset i is split by pitch j. With j = 16 and i = 35, this starts at
			// column 3, row 2.
			int i5 = i % j;
			int j5 = i / j;
			drawClippedPixels(l, screenWidth, screenHeight, ab, j, i5, j5, k, l4, x, y, flag);
			return;
		} else {
			int i2 = l.getClipX() + l.getClipWidth();
			int j2 = l.getClipY() + l.getClipHeight();
			drawClippedPixels(l, i2, j2, ab, j, i % j, i / j, k, l4, x, y, flag);
		}
	}

	/**
	 * Pixels left of or above 0 are trimmed by moving the start offset. For render_x = -5 and i2 =
	 * 20, m1 grows by 5, i2 becomes 15 and render_x becomes 0.
	 */
	private static void drawClippedPixels(Graphics l, int maxX, int maxY, int[] ab, int array_pitch, int offset_x,
			int offset_y, int render_x, int render_y, int i2, int j2, boolean flag) {
		int m1 = offset_x + offset_y * array_pitch;
		if (render_x >= maxX || render_x + i2 <= 0 || render_y >= maxY
				|| render_y + j2 <= 0)
			return;
		// This is the clip of the shared graphics, not of l.
		int i3 = graphics.getClipX();
		int j3 = graphics.getClipY();
		int k3 = graphics.getClipWidth();
		int l3 = graphics.getClipHeight();
		if (i3 >= maxX || i3 + k3 <= 0 || j3 >= maxY || j3 + l3 <= 0)
			return;
		if (render_x <= 0) {
			m1 -= render_x;
			i2 += render_x;
			render_x = 0;
		}
		if (render_x + i2 >= maxX)
			i2 = maxX - render_x;
		if (render_y + j2 >= maxY)
			j2 = maxY - render_y;
		if (render_y <= 0) {
			m1 -= render_y * array_pitch;
			j2 += render_y;
			render_y = 0;
		}
		// move the visible pixels to the start of the array
		if (m1 > 0) {
			// This shifts the caller's array in place, so its contents change.
			int j4 = ab.length;
			int k4 = 0;
			for (int l4 = m1; l4 < j4;) {
				ab[k4++] = ab[l4++];
			}
			m1 = 0;
		}
		l.drawRGB(ab, m1, array_pitch, render_x, render_y, i2, j2, flag);
	}

	public static final void getRGB(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
		image.getRGB(rgb, offset, scanlength, x, y, width, height);
	}
	
	/**
	 * The header byte packs the kind: the high nibble is type, bit 3 selects a 16-bit count, and
	 * the low 3 bits are subtype (0 byte, 1 short, 2 int, higher values nested arrays). For
	 * example, 0x1A reads a 16-bit count, then that many shorts into an int[]. Any exception
	 * returns null for the value being built.
	 */
	private static Object readValue(InputStream s) {
		Object t = null;
		try {
			int value = readUnsignedByte(s);
			int type = value >> 4;
			int subtype = value & 0x07;
			int nObjCount = ((value & 0x08) != 0) ? readUnsignedShort(s) : readUnsignedByte(s);
			switch (subtype) {
				case 0: {
					byte[] b = new byte[nObjCount];
					for (int i = 0; i < nObjCount; ++i) {
						b[i] = (byte) readUnsignedByte(s);
					}
					t = b;
					break;
				}
				case 1: {
					short[] b = new short[nObjCount];
					if (type == 0) {
						for (int i = 0; i < nObjCount; ++i) {
							b[i] = (byte) readUnsignedByte(s);
						}
					} else {
						for (int i = 0; i < nObjCount; ++i) {
							b[i] = (short) readUnsignedShort(s);
						}
					}
					t = b;
					break;
				}
				case 2: {
					int[] b = new int[nObjCount];
					if (type == 0) {
						for (int i = 0; i < nObjCount; ++i) {
							b[i] = (byte) readUnsignedByte(s);
						}
					} else if (type == 1) {
						for (int i = 0; i < nObjCount; ++i) {
							b[i] = (short) readUnsignedShort(s);
						}
					} else {
						for (int i = 0; i < nObjCount; ++i) {
							b[i] = readInt(s);
						}
					}
					t = b;
					break;
				}
				default: {
					Object[] b;
					// Nested arrays are 2-D when type is 2 and 3-D otherwise. Each element is
					// another full value read recursively.
					switch (subtype&3) {
						case 0:
							b = (type == 2) ? (Object[])new byte[nObjCount][] 
									: (Object[])new byte[nObjCount][][]; break;
						case 1:
							b = (type == 2) ?  (Object[])new short[nObjCount][] 
									: (Object[])new short[nObjCount][][]; break;
						default:
							b = (type == 2) ? (Object[])new int[nObjCount][] 
									: (Object[])new int[nObjCount][][]; break;
					}
					for (int i = 0; i < nObjCount; ++i) {
						b[i] = readValue(s);
					}
					t = b;
					break;
				}
			}
		} catch (Exception e) { }
		return t;
	}

	private static int readUnsignedByte(InputStream s) throws IOException {
		int n = s.read();
		if (n >= 0) nBytesRead2++;
		return n;
	}

	/**
	 * Little-endian: the bytes 0x34, 0x12 give 0x1234.
	 */
	private static int readUnsignedShort(InputStream s) throws IOException {
		return (readUnsignedByte(s) & 0xFF) | ((readUnsignedByte(s) & 0xFF) << 8);	
	}

	private static int readInt(InputStream s) throws IOException {
		return (readUnsignedByte(s) & 0xFF) | ((readUnsignedByte(s) & 0xFF) << 8) | 
				((readUnsignedByte(s) & 0xFF) << 16) | ((readUnsignedByte(s) & 0xFF) << 24);
	}

	private static int readFully(InputStream is, byte[] b, int off, int len) {
		int n = 0;
		try {
			int count = len;
			while (count > 0) {
				int rd = is.read(b, n, count);
				count -= rd;
				n += rd;
			}
		} catch (Exception e) {
		}
		// The requested length is counted, not the number of bytes actually read.
		nBytesRead2 += len;
		return len;
	}

	/**
	 * Codes 0..14 map to the table; any other code gives null.
	 */
	private static String getLanguageCode(int language)
	{
		String Languages[] = {
			englishCode,
			germanCode,
			frenchCode,
			italianCode,
			langEs,
			brazilCode,
			langPt,
			japaneseCode,
			chineseCode,
			koreanCode,
			langRu,
			langTr,
			langPl,
			czechCode,
			dutchCode
		};
		switch (language)
		{
		case 0:
			return Languages[0];

		case 1:
			return Languages[1];

		case 2:
			return Languages[2];

		case 3:
			return Languages[3];

		case 4:
			return Languages[4];

		case 5:
			return Languages[5];

		case 6:
			return Languages[6];

		case 7:
			return Languages[7];

		case 8:
			return Languages[8];

		case 9:
			return Languages[9];

		case 10:
			return Languages[10];

		case 11:
			return Languages[11];

		case 12:
			return Languages[12];

		case 13:
			return Languages[13];

		case 14:
			return Languages[14];
		}
		return null;
	}

	/**
	 * The slot's previous file is released before reading. The slot tables hold 32 entries, so
	 * slot_id and the file id in the header must be below 32. -1 marks an empty slot.
	 */
	private static void loadResource(String file, int slot_id) {
		releaseSlot(slot_id);
		openResource(file);
		selectChunk(slot_id);
		if (cachegoodimage2 == null) {
			cachegoodimage2 = new int[32];
			for (int i = 0; i < 32; ++i) {
				cachegoodimage2[i] = -1;
			}
			slotData = new byte[32][];
			fc0 = new int[32][];
			fc3 = new int[32];
		}
		cachegoodimage2[slot_id] = bAudioAvailable ? readSlotHeader(
				new ByteArrayInputStream(loadChunk(slot_id)))
					: readSlotHeader(strmFile);
		closeResource();
	}

	private static int readSlotHeader(InputStream inStream)	{
		int file_id = 0;
		try {
			file_id = readUnsignedByte(inStream);
			// The string count is capped at 2048 to match the 11-bit index in getSlotString.
			fc3[file_id] = readInt(inStream);
			if (fc3[file_id] > 2048) {
				fc3[file_id] = 2048;
			}
			// Entry 0 stays 0, so string i spans fc0[i]..fc0[i+1] and the last offset is the total
			// data size.
			fc0[file_id] = new int[fc3[file_id] + 1];
			for (int i = 1; i < fc3[file_id] + 1; i++) {
				fc0[file_id][i] = readInt(inStream);
			}
			slotData[file_id] = new byte[fc0[file_id][fc3[file_id]]];
			readFully(inStream, slotData[file_id], 0, slotData[file_id].length);
		} catch (Exception e) {
		}
		return file_id;
	}

	/**
	 * Does nothing until loadResource has created the tables. The slot is not released first.
	 */
	private static void reloadSlot(String string, int slot_id) {
		if (cachegoodimage2 == null || slotData == null) return;
		openResource(string);
		selectChunk(slot_id);
		cachegoodimage2[slot_id] = bAudioAvailable ? readSlotHeader(
				new ByteArrayInputStream(loadChunk(slot_id)))
					: readSlotHeader(strmFile);
		closeResource();
	}

	/**
	 * Decodes only 1-, 2- and 3-byte sequences. Any other or truncated sequence turns the whole
	 * result into "". The 3-byte test must come before the 2-byte one because 0xE0 lead bytes also
	 * match the 0xC0 mask.
	 */
	private static String decodeUtf8(byte[] buf, int offset, int length) {
		char[] chars = new char[length];
		int count = 0;
		for (int i = offset, end = offset + length; i < end; )
		{
			if ((buf[i] & 0x80) == 0) chars[count++] = (char) buf[i++];
			else if ((buf[i] & 0xE0) == 0xE0 && i + 2 < end && 
					(buf[i+1] & 0xC0) == 0x80 && (buf[i+2] & 0xC0) == 0x80) {

				chars[count++] = (char)(((buf[i] & 0x0F)<<0x0C) | 
						((buf[i+1] & 0x3F)<<0x06) | (buf[i+2] & 0x3F));
				i += 3;
			}
			else if ((buf[i] & 0xC0) == 0xC0 && i + 1 < end && 
					(buf[i+1] & 0xC0) == 0x80) {

				chars[count++] = (char)(((buf[i] & 0x1F)<<6) | (buf[i+1] & 0x3F));
				i += 2;
			}
			else 
			{
				return "";
			}
		}
		return new String(chars, 0, count);
	}

	/**
	 * For example, 0x1805 is file 3, string 5.
	 */
	static String getSlotString(int slot_id) {
		// the upper bits select the loaded file, the lower 11 bits the string in it
		int file_id = slot_id >> 0x0B;
		slot_id &= 0x07FF;
		try {
			int length = fc0[file_id][slot_id + 1] - fc0[file_id][slot_id]; 
			// An empty string is stored as zero length and returned as null.
			if (length == 0) return null;
			return !m_sReaderCharset.equals("UTF-8")
					? new String(slotData[file_id], fc0[file_id][slot_id], length, m_sReaderCharset)
					: decodeUtf8(slotData[file_id], fc0[file_id][slot_id], length);
		} catch (Exception e) { }
		return null;
	}

	private static void releaseSlot(int slot_id) {
		if (cachegoodimage2 == null) return;
		int i = cachegoodimage2[slot_id];
		if (i == -1) return;
		fc0[i] = null;
		slotData[i] = null;
		fc3[i] = 0;
		cachegoodimage2[slot_id] = -1;
	}

	/**
	 * "%sN" with a digit N is replaced by argv[N]. For example, "Score %s0 of %s1" with {"5", "9"}
	 * gives "Score 5 of 9". Any other '%' is kept as written.
	 */
	private static String formatString(String str, String argv[]) {
		String result = "";
		int pos = str.indexOf('%');
		if (pos < 0) return str;
		int index;
		int start = index = 0;
		while (index >= 0) {
			if ((index = str.indexOf('%', index)) < 0 || index == str.length() - 1) {
				result += str.substring(start);
				break;
			}
			else if (str.charAt(index + 1) != 's') {
				index++;
				continue;
			}
			int arg_index = -1; // the digit after "%s" selects the argument
			if (index + 2 < str.length()) {
				arg_index = (str.charAt(index + 2) - '0');
			}
			if (arg_index < 0 || arg_index > 9) {
				index++;
				continue;
			}
			result += str.substring(start, index) + argv[arg_index];
			start = index = index + 2 + 1;
		}
		return result;
	}

	private static RecordStore recordStore;
	private static void closeRecordStore() {
		if (recordStore == null) return;
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		recordStore = null;
	}

	private static void openRecordStore(String store_name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(store_name, true);
	}

	/**
	 * Only record 1 is used. The store is created if it is missing and closed after each access.
	 * The result is null when the store is empty or fails.
	 */
	private static byte[] readRecord(String store_name) {
		byte[] buffer = null;
		try {
			openRecordStore(store_name);
			if (recordStore.getNumRecords() > 0) {
				buffer = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			buffer = null;
		}
		closeRecordStore();
		return buffer;
	}

	/**
	 * Overwrites record 1, or adds it when the store is empty. Failures are dropped.
	 */
	private static void writeRecord(String store_name, byte[] buffer, int nOffset, int length) {
		try {
			openRecordStore(store_name);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, buffer, 0, length);
			} else {
				recordStore.addRecord(buffer, 0, length);
			}
		} catch (RecordStoreException e) {
		}
		closeRecordStore();
	}

	static void ignoreName(String _op) {
	}

	static void reserveHook()
	{
	}

}
