/*
 * Acts as a modal UI and resource layer for one canvas. Resources come from pack files in the jar
 * or from records in a record store that downloadPack fills. openChunk finds them through offset
 * tables and LZ-decompresses some of them, and they are then read as images, strings or integer
 * arrays. Each show method sets the shared box, item and message fields and a state code, then
 * repaints in a loop until onKey, fed with key codes, moves state back to 0; paint draws whatever
 * state selects, so only one modal screen can be active at a time. The class also plays tone
 * sequences and converts isometric tile coordinates.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/*
 * Loads packed resources (from the jar or from the downloaded record store)
 * and draws menus, dialogs, status boxes and the splash screen.
 */
public class ResourceMenu {

	/**
	 * The repaint and serviceRepaints calls on this canvas drive every blocking show loop, and its
	 * size and game-action mapping are read here.
	 */
	private Canvas canvas = null;

	/**
	 * The canvas size is captured once in the constructor; isoOffset shifts the isometric axes in
	 * isoFromScreen and isoToScreen.
	 */
	public int width, height, isoOffset, mapHeight;

	public static String baseUrl = "http://203.0.113.10/games/pack/";

	/**
	 * downloadPack rejects any download shorter than this with result 1, before the store is
	 * touched.
	 */
	private static final int minPackSize = 5 * 1024; // 5k

	protected Sound sound;

	public Font font = null;

	public int fontHeight = 0;

	public int lastKey;

	/**
	 * Screen code shared by onKey and paint: 0 none, 1 menu, 2 dialog, 3 image menu, 4 status, 6
	 * pages, 7 splash.
	 */
	public int state;

	public Image logo = null;

	public Image background = null;

	public Image cornerImage = null;

	/**
	 * Position and size of the box used by the menu, dialog and status screens; boxWidth and
	 * boxHeight are extents, not end coordinates.
	 */
	public int boxX = 0, boxY = 0, boxWidth = 0, boxHeight = 0;

	public SpriteAnimator overlay = null;

	/**
	 * Index of the first message character that drawWrappedText could not fit, returned by
	 * showDialog.
	 */
	public int lineEnd = 0;

	public String message = null;

	private String[] items = null;

	private int itemCount = 0;

	/**
	 * Highlighted item in the menus, -1 after a cancel, and in page view the first visible line.
	 */
	public int selected = 0;

	/**
	 * noBack hides the back soft key and blocks cancel in the text menu; closeOnMove makes any
	 * menu move end the menu at once, so the caller gets the new index.
	 */
	public boolean noBack = false;

	public boolean closeOnMove = false;

	/**
	 * Key that closed the last dialog: -6, -2 or -7.
	 */
	public int lastCommand;

	public String pages[] = null;

	/**
	 * openChunk indexes this with bits 16 to 23 of a chunk id: entry indices below the value come
	 * from the jar, indices at or above it from the downloaded store.
	 */
	public static byte headerSizes[] = { 0x7f, 8, 61, 16, 20, 0x65 };

	private final String resourcePaths[] = { "/image.pak", "/data.pak" };

	/**
	 * downloadPack fills this store with five pack files as records 1 to 5 and the version byte as
	 * record 6.
	 */
	public final String storeName = "down";

	public final String saveStoreName = "rc";

	public int soundLoops = 1;

	public static int currentPack = 0;

	public ResourceMenu(Canvas canvas0) {
		sound = new Sound(1, 100L);

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		fontHeight = font.getHeight();

		state = 0;

		canvas = canvas0;
		width = canvas.getWidth();
		height = canvas.getHeight();

		// drawFrame uses cornerImage directly, so it must be loaded here, before any menu, dialog
		// or status box is drawn; it is entry 0 of chunk 4.
		cornerImage = loadImage(4, 0);

	}

	// ------------------------
	// Sound
	// ------------------------

	/*
	 * Plays a tone sequence given as a hex string.
	 */
	public void playSound(String s, int n)
	{
		// Each pair of hex digits becomes one byte, high digit first, in either case: "a3" gives
		// 0xA3. The string needs an even length.
		byte arr[] = new byte[s.length() >> 1];

		for (int i = 0; i < s.length(); i += 2) {
			char c = s.charAt(i + 1);
			if (c >= 'a' && c <= 'z')
				c -= 'a' - 'A';
			int value = 0;
			if (c >= '0' && c <= '9')
				value = c - '0';
			else
				value = (c - 'A') + 10;
			c = s.charAt(i);
			if (c >= 'a' && c <= 'z')
				c -= 'a' - 'A';
			if (c >= '0' && c <= '9')
				value += (c - '0') << 4;
			else
				value += ((c - 'A') + 10) << 4;
			arr[i >> 1] = (byte) value;
		}
		// Stopping first lets a new sequence replace one still playing; n is passed to play as its
		// loop count.
		sound.stop();
		sound.init(arr, 1);
		sound.play(n);
	}

	/**
	 * Sleeps on the calling thread; an interruption only ends the wait early.
	 */
	public static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// ------------------------
	// HTTP/RMS
	// ------------------------

	public byte[] downloadBytes(String url) {
		byte data[] = null;
		ContentConnection connection = null;
		DataInputStream iStrm = null;

		try {
			// Returns the whole body, or null if opening or reading fails.
			connection = (ContentConnection) Connector.open(url, Connector.READ_WRITE, true);
			iStrm = connection.openDataInputStream();
			int length = (int) connection.getLength();

			// A length of -1 means the server sent none, so the body is read one byte at a time
			// until end of stream.
			if (length != -1) {
				data = new byte[length];
				iStrm.readFully(data, 0, length);
			} else {
				ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
				int ch;
				while ((ch = iStrm.read()) != -1)
					bStrm.write(ch);
				data = bStrm.toByteArray();
				bStrm.close();
			}
			iStrm.close();
			connection.close();
		} catch (Exception e) {
			data = null;
			try {
				if (iStrm != null)
					iStrm.close();
				connection.close();
			} catch (Exception e2) {
			}
		}

		return data;
	}

	/**
	 * Reads the bytes as an unsigned little-endian number: 0x34 then 0x12 with bytes 2 gives
	 * 0x1234. Returns -1 if the read fails.
	 */
	public int readLittleEndian(InputStream is, int bytes) {
		byte b[] = new byte[bytes];
		int value = 0;

		try {
			new DataInputStream(is).readFully(b, 0, bytes);
			value = b[0] & 0xff;
			for (int i = 1; i < bytes; i++) {
				value += (b[i] & 0xff) << (i * 8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return value;
	}

	/**
	 * Reads one string in DataInput UTF format, a 2-byte big-endian length followed by modified
	 * UTF-8 bytes; returns null on failure.
	 */
	public String readString(InputStream is) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(is);
			String s = dis.readUTF();
			return s;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Walks an offset table at the stream position: skips offsetIndex 2-byte slots, reads that
	 * slot's little-endian offset, and skips that many more bytes, leaving the stream at the
	 * entry. The offset counts from just past the slot it was read from.
	 */
	public void skipEntry(InputStream is, int offsetIndex) {
		try {
			new DataInputStream(is).skipBytes(offsetIndex * 2);
			int offset = readLittleEndian(is, 2);
			new DataInputStream(is).skipBytes(offset);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans records laid out as a 1-byte count, then for each record a 1-byte id, a 2-byte size
	 * and the data. Returns with the stream at the data of the first matching id, or past all
	 * records if none matches.
	 */
	public void findEntry(InputStream is, int id) {
		try {
			int nItems = readLittleEndian(is, 1);
			for (int i = 0; i < nItems; i++) {
				int itemId = readLittleEndian(is, 1);
				int size = readLittleEndian(is, 2);
				if (id == itemId) {
					return;
				}
				new DataInputStream(is).skipBytes(size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads row offsetIndex of fixed-size rows from entry offset of chunk 0x103; each row is total
	 * bytes holding total / intSize little-endian values. With total 8, intSize 2 and offsetIndex
	 * 3 it skips 24 bytes and returns four values.
	 */
	public int[] readIntArray(int offset, int offsetIndex, int total, int intSize) {
		InputStream is = openChunk(0x103, offset);
		// skip the data size
		readLittleEndian(is, 2);
		int t[] = null;

		try {
			t = new int[total / intSize];
			new DataInputStream(is).skipBytes(offsetIndex * total);
			for (int i = 0; i < (total / intSize); i++) {
				t[i] = readLittleEndian(is, intSize);
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}

	/**
	 * Returns the string at position index in entry offset of chunk 0x103, reading and discarding
	 * the index strings before it.
	 */
	public String readStringAt(int offset, int index) {
		InputStream is = openChunk(0x103, offset);
		String s = null;
		// skip the data size
		readLittleEndian(is, 2);
		try {
			for (int i = 0; i < index; i++)
				readString(is);
			s = readString(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * chunkId packs three fields: bits 16 to 23 pick the headerSizes threshold and the store
	 * record, bits 8 to 15 pick the jar pack path, and the low byte picks the entry in that pack's
	 * top table. For 0x103 the path index is 1 and the entry is 3. offsetIndex then selects the
	 * item inside, through skipEntry or, for 0x50102, through findEntry by id.
	 */
	public InputStream openChunk(int chunkId, int offsetIndex) {
		InputStream is = null;

		// Indices at or above the threshold are in the downloaded record, renumbered from 0 by
		// subtracting the threshold; 0x50102 keeps its index because findEntry matches ids, not
		// positions.
		if (offsetIndex >= headerSizes[(chunkId >> 16) & 0xff]) {
			is = openRecord((chunkId >> 16) & 0xff);
			if (chunkId != 0x50102)
				offsetIndex = offsetIndex - headerSizes[(chunkId >> 16)];

			// These two chunks are compressed. The leading 2-byte size counts the bitstream, and
			// the 2 bytes after it hold the output size, so size + 2 bytes go to decompressLz and
			// all later reads use the decompressed copy.
			if ((chunkId == 0x40101) || (chunkId == 0x50102)) {
				int compressedSize = readLittleEndian(is, 2) + 2;
				byte b[] = new byte[compressedSize];
				try {
					is.read(b, 0, compressedSize);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				byte decompressed[] = decompressLz(b);
				b = null;
				// Dropping references and calling gc frees the compressed buffer while the
				// decompressed copy is in use.
				System.gc();

				is = new ByteArrayInputStream(decompressed);
				decompressed = null;
				System.gc();
			}
		} else {
			// Jar path: the pack's top offset table is walked to the chunk's low byte, and that
			// entry's 2-byte size is skipped so the second-level table starts at the stream
			// position.
			try {
				is = getClass().getResourceAsStream(resourcePaths[(chunkId >> 8) & 0xff]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			skipEntry(is, chunkId & 0xff);
			readLittleEndian(is, 2);
		}

		switch (chunkId) {
		case 0x50102:
			findEntry(is, offsetIndex);
			break;
		default:
			skipEntry(is, offsetIndex);
		}

		return is;
	}

	/**
	 * The entry found by openChunk starts with a 2-byte little-endian length, followed by the
	 * encoded image bytes; returns null if decoding fails.
	 */
	public Image loadImage(int offset, int offsetIndex) {
		Image img = null;
		byte b[] = null;
		int size = 0;
		InputStream is = openChunk(offset, offsetIndex);
		size = readLittleEndian(is, 2);
		b = new byte[size];

		try {
			new DataInputStream(is).readFully(b);
			is.close();
			img = Image.createImage(b, 0, size);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return img;
	}

	/**
	 * Copies one record into a memory stream so the store can be closed at once; returns null if
	 * the store or the record can't be read.
	 */
	public InputStream openRecord(int recordId) {
		RecordStore store = null;
		ByteArrayInputStream bStream = null;
		byte data[] = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			data = store.getRecord(recordId);
			int recordSize = store.getRecordSize(recordId);
			bStream = new ByteArrayInputStream(data, 0, recordSize);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}

		return bStream;
	}

	// ------------------------
	// Package Loader
	// ------------------------

	/**
	 * Returns the version of the downloaded resource pack, 0 if none is stored,
	 * -1 on error.
	 */
	protected int readVersion() {
		// The version is the first byte of record 6, which downloadPack writes last, so a store
		// with fewer than six records counts as having none. The byte is signed, so values above
		// 127 come back negative.
		RecordStore store = null;
		byte version = 0;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() < 6) {
				version = 0;
			} else {
				version = store.getRecord(6)[0];
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			version = -1;
		}
		return version;

	}

	public int getPack() {
		return currentPack;
	}

	public int downloadPack(int version) {
		// Returns 0 when the stored pack already has this version or installs it, -1 when the
		// download fails, 1 when it is smaller than minPackSize, and 2 when the store is full.
		// Other failures after n records were written give -(n + 1) * 10, so a failure on the
		// third record gives -30.
		int ret = 0;
		byte data[] = null;
		RecordStore store = null;
		int opened = 0;

		if (readVersion() == version) {
			return 0;
		}
		showStatus("下载资源包" + version + ".......");
		data = downloadBytes(baseUrl + version + ".src4");

		if (data == null)
			return -1;
		if (data.length < minPackSize)
			return 1;
		showStatus("正在解开资源包....");
		// Opening with create before deleting makes sure the store exists, since deleteRecordStore
		// fails on a missing or open store. The fresh store then numbers records from 1, which
		// readVersion relies on.
		try {
			store = RecordStore.openRecordStore(storeName, true);
			store.closeRecordStore();
			RecordStore.deleteRecordStore(storeName);
			store = RecordStore.openRecordStore(storeName, true);
			opened = 1;

			int offset, size, fileStart;
			// The pack starts with five 2-byte little-endian offsets, each counted from the end of
			// its own slot, and at each offset a 2-byte size comes before the file. For i = 0 with
			// bytes 8 and 0, the size field sits at 2 + 8 = 10 and the data starts at 12.
			for (int i = 0; i < 5; i++) {
				offset = 2 * (1 + i) + (data[2 * i] & 0xff) + ((data[2 * i + 1] & 0xff) << 8);
				size = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
				fileStart = offset + 2;
				store.addRecord(data, fileStart, size);
				ret++;
			}
			// data[0] is reused to hold the version byte, which is stored as record 6 after the
			// five files.
			data[0] = (byte) version;
			store.addRecord(data, 0, 1);
			store.closeRecordStore();
			opened = 0;
			ret = 0;
		} catch (RecordStoreFullException e) {
			ret = 2;
		} catch (Exception e) {
			e.printStackTrace();
			ret = -(ret + 1) * 10;
		}

		// opened stays 1 only if a failure left the store open.
		if (opened != 0) {
			try {
				store.closeRecordStore();
			} catch (Exception e3) {
				e3.printStackTrace();
			}
		}

		System.gc();

		return ret;
	}

	// ------------------------
	// Drawing routines
	// ------------------------

	public void onKey(int keyCode) {
		// The fire action is folded into -6 so it acts as the left soft key on every screen.
		lastKey = keyCode;
		if (canvas.getGameAction(lastKey) == Canvas.FIRE)
			lastKey = -6;
		switch (state) {
		case 1: // menu
			// Moves wrap round the ends of the list; with closeOnMove any move ends the menu so
			// the caller gets the new index.
			switch (lastKey) {

			case Canvas.KEY_NUM2:
			case -1: // up
				selected--;
				if (selected < 0)
					selected = itemCount - 1;
				if (closeOnMove)
					state = 0;
				break;
			case Canvas.KEY_NUM8:
			case -2: // down
				selected++;
				if (selected >= itemCount)
					selected = 0;
				if (closeOnMove)
					state = 0;
				break;
			// Cancel sets selected to -1, which showMenu returns.
			case -7: // right soft key
				if (!noBack && state != 3) {
					state = 0;
					selected = -1;

				}
				break;
			case -6: // left soft key
				state = 0;
				break;
			}
			break;
		case 2: // dialog
			// Only -6, -2 and -7 close a dialog; the key is kept in lastCommand for the caller.
			if (lastKey == -6 || lastKey == -2 || lastKey == -7) {
				state = 0;
				lastCommand = lastKey;
			}
			break;
		case 3: // image menu
			// Items are laid out right to left, so the right key steps to a lower index and the
			// left key to a higher one.
			switch (lastKey) {
			case Canvas.KEY_NUM6:
			case -4: // right
				selected--;
				if (selected < 0)
					selected = itemCount - 1;
				if (closeOnMove)
					state = 0;
				break;
			case Canvas.KEY_NUM4:
			case -3: // left
				selected++;
				if (selected >= itemCount)
					selected = 0;
				if (closeOnMove)
					state = 0;
				break;
			case -7: // right soft key
				if (!noBack && state != 3) {
					state = 0;
					selected = -1;

				}
				break;
			case -6: // left soft key
				state = 0;
				break;
			}
			break;
		case 6: // pages
			switch (lastKey) {
			// selected is the top visible line, clamped between 0 and the last line, with no wrap.
			case Canvas.KEY_NUM2:
			case -1: // up
				if (selected > 0)
					selected--;
				break;
			case Canvas.KEY_NUM8:
			case -2: // down
				if (selected < pages.length - 1)
					selected++;
				break;
			case -7: // right soft key
				state = 0;
				break;
			}
			break;
		case 7: // splash
			// Any non-zero key code ends the splash.
			if (lastKey != 0) {
				state = 0;
			}
			break;
		}
	}

	public void paint(Graphics g) {
		if (state == 0)
			return;
		switch (state) {
		case 1: // menu
			drawFrame(g, boxX, boxY, boxWidth, boxHeight);

			// Items go in 14-pixel rows starting 8 pixels below the box top, and the selected one
			// is yellow.
			for (int i = 0; i < itemCount; i++) {
				if (i == selected)
					g.setColor(255, 255, 0);
				else
					g.setColor(255, 255, 255);
				g.drawString(items[i], boxX + 8, boxY + 2 * 4 + i * 14, 0);

			}

			// A message set before showMenu appears as a header box over the right half of the top
			// edge.
			if (message != null) {
				drawFrame(g, width / 2 - 8, 0, width / 2 + 8, fontHeight + 16);
				g.setColor(0xffffff);
				g.drawString(message, width / 2 - 2, 5, 0);
			}

			if (!noBack) {
				if (GameCanvas.state == 12288) {
					drawSoftKeys(g, "选择", "返回", 0);
				} else {
					drawSoftKeys(g, "选择", "返回", 0xffffff);
				}

			}
			break;

		case 2: // dialog
		case 4: // status
			drawWrappedText(g);
			break;
		case 3: // Image menu
			g.setColor(0x082670);
			g.fillRect(0, 0, width, height);

			if (background != null)
				g.drawImage(background, 0, 0, 0);
			// Each item is drawn as a vertical column of characters, the first at x 86 and each
			// next one 18 pixels to the left.
			int ix = 86, iy = 18;
			for (int i = 0; i < items.length; i++) {

				if (selected == i)
					g.setColor(0xffffff);
				else
					g.setColor(0x4bc0cf);
				drawVerticalText(g, items[i], ix, iy);

				ix -= 18;
			}

			drawSoftKeys(g, "选择", null, 0x000);
			break;

		case 6: // pages
			int ox = 4, oy = 4;

			g.setColor(0x000000);
			g.fillRect(0, 0, width, height);

			g.setColor(0xffff00);

			// Lines are drawn from the top visible one until the next position reaches the bottom
			// 20 pixels kept for the soft keys.
			for (int i = selected; i < pages.length; i++) {
				g.drawString(pages[i], ox, oy, 0);
				oy += 4 + fontHeight;

				if (oy >= height - 20)
					break;
			}
			drawSoftKeys(g, "上/上翻 下/下翻", "返回", 0xffffff);
			break;
		case 7: // splash
			g.setColor(0x082670);

			g.fillRect(0, 0, width, height);

			g.drawImage(background, 0, 0, 0);

			g.drawImage(logo, 6, 4, 0);

			g.setColor(0xffffff);
			// blink the prompt every other frame
			if ((GameCanvas.tick & 1) == 0)
				g.drawString("按任意键进入", 30, height - fontHeight - 4, 0);
			GameCanvas.tick++;

			break;
		}
	}

	/**
	 * Draws a text with wrapping and an optional overlay. This method is used for
	 * showDialog.
	 */
	public void drawWrappedText(Graphics g) {
		// The line count is the box height less 8 pixels of padding, divided by the line pitch:
		// font height 12 and box height 44 give 36 / 16 = 2 lines.
		int lines = (boxHeight - 8) / (font.getHeight() + 4);
		int start = 0, x = 0, y = 0;
		int end = 0;
		int length = message.length();
		int ox = boxX + 5, oy = boxY + 5;
		// draw box
		drawFrame(g, boxX, boxY, boxWidth, boxHeight);
		if (overlay != null) {
			overlay.drawPreview(g, boxX + 10, boxY + boxHeight - 10);
			ox += 15;
		}
		g.setColor(0xffffff);
		x = ox;
		y = oy;
		for (int i = 0; i < lines; i++) {
			int lineLength = 0;
			// Characters are added until their total width reaches boxWidth less the text x, and
			// the character that reached it starts the next line; at the end of the message, end
			// holds the remainder.
			for (end = 0; start + end < length; end++) {
				lineLength += font.charWidth(message.charAt(start + end));
				if (lineLength >= (boxWidth - x))
					break;
			}
			g.drawString(message.substring(start, start + end), ox, y, 0);
			start += end;
			y += 4 + font.getHeight();
		}
		// Text past the last line is not drawn. Its start index is kept for showDialog to return,
		// so callers can show the rest.
		lineEnd = start;
	}

	/**
	 * Draws a frame with corner images at the given position and size.
	 */
	public void drawFrame(Graphics g, int x0, int y0, int x1, int y1) {

		int bg = 0x211052;
		int hl = 0xa196b1;
		int mf = 0x424563;

		// x1 and y1 are width and height. The clip keeps drawing inside the box and is reset to
		// the whole canvas at the end.
		g.setClip(x0, y0, x1, y1);
		// main frame
		g.setColor(bg);
		int cornerWidth = cornerImage.getWidth();
		int cornerHeight = cornerImage.getHeight();
		// Border lines stop short of the corners by the corner image size so the corner images
		// cover their ends.
		g.drawLine(x0 + cornerWidth, y0, x0 + x1 - cornerWidth - 1, y0);
		g.drawLine(x0 + cornerWidth, y0 + y1 - 1, x0 + x1 - cornerWidth - 1, y0 + y1 - 1);

		g.drawLine(x0, y0 + cornerHeight, x0, y0 + y1 - cornerHeight - 1);
		g.drawLine(x0 + x1 - 1, y0 + cornerHeight, x0 + x1 - 1, y0 + y1 - cornerHeight - 1);

		// highlight edge
		g.setColor(hl);
		g.drawRect(x0 + 1, y0 + 1, x1 - 3, y1 - 3);
		g.drawRect(x0 + 3, y0 + 3, x1 - 7, y1 - 7);
		// middle frame
		g.setColor(mf);
		g.fillRect(x0 + 4, y0 + 4, x1 - 8, y1 - 8);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// cornering
		dg.drawImage(cornerImage, x0, y0, 0, 0);
		dg.drawImage(cornerImage, x0 + x1 - cornerWidth, y0, 0, DirectGraphics.FLIP_HORIZONTAL);
		dg.drawImage(cornerImage, x0, y0 + y1 - cornerHeight, 0, DirectGraphics.FLIP_VERTICAL);
		dg.drawImage(cornerImage, x0 + x1 - cornerWidth, y0 + y1 - cornerHeight, 0, DirectGraphics.ROTATE_180);

		g.setClip(0, 0, width, height);
	}

	protected void fillPattern(Graphics g, int x, int y, int w, int h, int color, int alpha) {
		// Builds one row of 4444 ARGB pixels, with alpha in the top 4 bits and the low 12 bits of
		// color as RGB, then draws it h times down the rectangle: alpha 8 and color 0xF00 give
		// 0x8F00.
		short bufArgb[] = new short[w];
		for (int i = 0; i < w; i++)
			bufArgb[i] = (short) ((alpha << 12) + (color & 0xfff));
		for (int i = 0; i < h; i++) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			dg.drawPixels(bufArgb, true, 0, w, x, y + i, w, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}

	}

	/**
	 * Reads bits least significant first. pos[0] is the byte index and pos[1] the bit within it,
	 * both advanced in place so later calls continue the stream; bits 1, 0, 1 read with bits 3
	 * give 5.
	 */
	protected int readBits(byte src[], int pos[], int bits) {
		int ret = 0;
		int i;

		for (i = 0; i < bits; i++) {
			ret |= (((src[pos[0]] >> pos[1]) & 1) << i);
			pos[1]++;
			if (pos[1] >= 8) {
				pos[0]++;
				pos[1] = 0;
			}
		}
		return ret;
	}

	protected byte[] decompressLz(byte src[]) {
		byte dst[] = null;
		int srcIndex[] = { 0, 0 };
		int dstIndex = 0;
		int len, mask = 0xfff, offset;
		// The first 2 bytes give the output size. The buffer has 32 spare bytes because a back
		// reference that starts just before the end can copy up to 16 bytes past it.
		int dataSize = (src[0] & 0xff) | ((src[1] & 0xff) << 8);

		dst = new byte[dataSize + 32];
		srcIndex[0] += 2;
		while (dstIndex < dataSize) {
			// A 0 flag bit is followed by one literal byte. A 1 bit is followed by a 4-bit length,
			// stored as length minus 2 so it covers 2 to 17 bytes, and a 12-bit offset.
			if (readBits(src, srcIndex, 1) == 0) { // literal byte
				dst[dstIndex++] = (byte) readBits(src, srcIndex, 8);
			} else { // back reference
				len = readBits(src, srcIndex, 4) + 2;
				offset = readBits(src, srcIndex, 12);
				// Until the output passes 0xfff bytes the offset is an absolute position; after
				// that it is counted from dstIndex - 0xfff, so at dstIndex 5000 an offset of 100
				// copies from 1005.
				if (dstIndex <= mask) { // window margin
					System.arraycopy(dst, offset, dst, dstIndex, len);
				} else {
					System.arraycopy(dst, dstIndex - mask + offset, dst, dstIndex, len);
				}
				dstIndex += len;
			}
		}

		return dst;
	}

	/**
	 * Stacks characters downward from y, one every font height plus 4 pixels.
	 */
	public void drawVerticalText(Graphics g, String s, int x, int y) {
		for (int i = 0; i < s.length(); i++) {
			g.drawChar(s.charAt(i), x, y, 0);
			y += fontHeight + 4;
		}
	}

	/**
	 * Either label may be null to leave that side empty; the right label is placed against the
	 * right edge using its width.
	 */
	public void drawSoftKeys(Graphics g, String leftKey, String rightKey, int color) {
		g.setColor(color);
		if (leftKey != null)
			g.drawString(leftKey, 1, height - fontHeight - 3, 0);
		if (rightKey != null)
			g.drawString(rightKey, width - font.stringWidth(rightKey), height - fontHeight - 3, 0);
	}

	// ------------------------
	// Menus
	// ------------------------

	public int showDialog(String message, int boxX, int boxY, int boxWidth, int boxHeight, SpriteAnimator overlay) {
		// Blocks, painting the dialog repeatedly until onKey moves state off 2, then returns
		// lineEnd, the index of the first character the box could not show.
		this.message = message;
		this.boxX = boxX;
		this.boxY = boxY;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		this.overlay = overlay;

		state = 2;
		while (state == 2) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
		this.message = null;
		lastKey = 0;

		return lineEnd;
	}

	public int showMessage(String message) {
		// The box spans seven eighths of the width, centered, and is tall enough for three lines:
		// on a 176-pixel-wide screen it starts at x 11 and is 154 wide.
		showDialog(message, width / 16, height / 2 - height / 12, width * 7 / 8, 3 * (font.getHeight() + 8), null);
		return 0;
	}

	public int showCenteredMessage(String message) {
		int minwidth = 106;
		showDialog(message, width / 2 - minwidth / 2, height / 2 - height / 12, minwidth, font.getHeight() + 12, null);
		return 0;
	}

	public int showMenu(String items[], int boxX, int boxY, int boxWidth, int boxHeight) {
		this.items = items;
		itemCount = this.items.length;
		selected = 0;
		this.boxX = boxX;
		this.boxY = boxY;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		// One paint with state 0 draws nothing from this class before the menu appears.
		state = 0;
		canvas.repaint();
		canvas.serviceRepaints();
		state = 1;
		while (state == 1) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
		// noBack and message are cleared so each call starts fresh, and callers set them again
		// before the next menu. Returns the chosen index, or -1 on cancel.
		this.items = null;
		this.message = null;
		this.noBack = false;
		lastKey = 0;

		return selected;
	}

	public int showImageMenu(String items[], Image background, Image logo) {
		this.items = items;
		itemCount = this.items.length;
		selected = 0;
		this.logo = logo;
		this.background = background;

		// Loops until onKey ends state 3. The right soft key can't cancel here, so the result is
		// always an item index.
		state = 3;
		while (state == 3) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
		this.logo = null;
		this.background = null;
		this.items = null;

		return selected;
	}

	public void showSplash(Image background, Image logo) {
		this.logo = logo;
		this.background = background;
		// Waits for any key. paint draws both background and logo, so neither may be null.
		state = 7;
		while (state == 7) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
		this.logo = null;
		this.background = null;
	}

	public void showStatus(String message) {
		// Draws one status frame and returns without waiting for a key; state goes back to 0 so
		// the next repaint no longer draws the box.
		state = 4;
		this.message = message;
		boxX = width / 12;
		boxY = height / 2 - fontHeight / 2;
		boxWidth = width * 5 / 6;
		boxHeight = fontHeight + 12;
		overlay = null;
		canvas.repaint();
		canvas.serviceRepaints();
		state = 0;
		this.message = null;
	}

	public int showPages(String pages[]) {
		// Shows one line per row and blocks until the right soft key; returns the top line index
		// at exit.
		this.pages = pages;
		selected = 0;
		state = 6;
		while (state == 6) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
		this.pages = null;
		return selected;
	}

	// ------------------------
	// Isometric routines
	// ------------------------

	public void isoFromScreen(int x, int y, int pt[]) {
		// Inverse of isoToScreen for 24 by 12 pixel tiles, writing the tile into pt: screen point
		// 12, 30 with isoOffset 0 gives tile 2, 3. Division truncates toward zero.
		pt[0] = (y * 2 - x + isoOffset * 24) / 24;
		pt[1] = (y * 2 + x) / 24;
	}

	public int[] isoToScreen(int pt[]) {
		int screenPt[] = new int[2];
		// Maps a tile to its screen point, moving 12 pixels across and 6 down per tile step: tile
		// 2, 3 with isoOffset 0 gives 12, 30.
		screenPt[0] = (pt[1] - pt[0] + isoOffset) * 12;
		screenPt[1] = (pt[0] + pt[1] - isoOffset) * 6;
		return screenPt;
	}
}
