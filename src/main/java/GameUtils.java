import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtils {

	// Static fields
	private static Random random = new Random();
	private static final short[] flagTable;
    
	static {
        // Transform index -> DirectGraphics flip/rotation flags
        flagTable = new short[8];
        flagTable[1] = 16384;
        flagTable[2] = 8192;
        flagTable[3] = 24576;
        flagTable[4] = 16474;
        flagTable[5] = 270;
        flagTable[6] = 90;
        flagTable[7] = 8282;
        setFontSize(8);
    }
	public static MIDlet midlet; // Reference to main MIDlet
	public static int frameMillis = 66;
	public static boolean quitRequested = false;
	public static int maxHeight = 208;
	public static int cursorX;
	public static int cursorY;
	public static int offsetX;
	public static int offsetY;
	// Resource management
	public static byte[][] resourceData; // Static resource data table
	// Font management
	public static Font font;
	public static int fontHeight; // Height of current font in pixels
	public static final int[] crcTable = buildCrcTable();
	public static int loadTarget = 0;

	

	public static final void fillColorRect(Graphics g, int x, int y, int width,
			int height, int color) {
		if ((color & 0xFF000000) == 0xFF000000) {
			// Fully opaque - use standard fill
			g.setColor(color);
			g.fillRect(x, y, width, height);
		} else if ((color & 0xFF000000) == 0x00000000) {
			// Fully transparent - do nothing
		} else {
			// Semi-transparent - use direct graphics polygon fill
			int[] xPoints = new int[] { x, x, x + width, x + width };
			int[] yPoints = new int[] { y, y + height, y + height, y };
			DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 4, color);
		}
	}

	public static final void drawBorder(Graphics g, int x, int y, int width,
			int height, int borderWidth, int color) {
		// Top border
		fillColorRect(g, x, y, width - borderWidth, borderWidth, color);

		// Right border
		fillColorRect(g, x + width - borderWidth, y, borderWidth, height
				- borderWidth, color);

		// Bottom border
		fillColorRect(g, x + borderWidth, y + height - borderWidth, width
				- borderWidth, borderWidth, color);

		// Left border
		fillColorRect(g, x, y + borderWidth, borderWidth, height - borderWidth,
				color);
	}

	public static final void drawImageClipped(Graphics g, Image img,
			int imgX, int imgY, int clipWidth, int clipHeight, int srcX,
			int srcY) {
		// Save current clip state
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		// Set new clip rectangle
		g.clipRect(srcX, srcY, clipWidth, clipHeight);

		// Draw image with offset
		g.drawImage(img, srcX - imgX, srcY - imgY, Graphics.LEFT
				| Graphics.TOP);

		// Restore original clip state
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private static void drawImageWithFlag(Graphics g, Image img, int destX,
			int destY, int flag) {
		DirectUtils.getDirectGraphics(g).drawImage(img, destX, destY,
				Graphics.LEFT | Graphics.TOP, flagTable[flag]);
	}

	public static void drawImageAligned(Graphics g, Image img, int destX,
			int destY, int destWidth, int destHeight, int transform,
			int alignment) {
		// Calculate actual image dimensions based on transformation
		int imgWidth, imgHeight;
		if (transform < 4) {
			// No rotation - use original dimensions
			imgWidth = img.getWidth();
			imgHeight = img.getHeight();
		} else {
			// With rotation (90) - swap width/height
			imgWidth = img.getHeight();
			imgHeight = img.getWidth();
		}

		// Calculate X position based on horizontal alignment
		int drawX;
		if ((alignment & Graphics.LEFT) != 0) {
			// Left aligned
			drawX = destX;
		} else if ((alignment & Graphics.RIGHT) != 0) {
			// Right aligned
			drawX = destX + destWidth - imgWidth;
		} else {
			// Center aligned
			drawX = destX + ((destWidth - imgWidth) >> 1);
		}

		// Calculate Y position based on vertical alignment
		int drawY;
		if ((alignment & Graphics.TOP) != 0) {
			// Top aligned
			drawY = destY;
		} else if ((alignment & Graphics.BOTTOM) != 0) {
			// Bottom aligned
			drawY = destY + destHeight - imgHeight;
		} else {
			// Center aligned
			drawY = destY + ((destHeight - imgHeight) >> 1);
		}

		// Draw the image with calculated position and transformation
		drawImageWithFlag(g, img, drawX, drawY, transform);
	}

	public static final void setFontSize(int size) {
		if (font != null && font.getSize() == size) {
			return;
		}
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		fontHeight = font.getHeight();
	}

	public static final int stringWidth(String str) {
		return font.stringWidth(str);
	}

	private static void drawOutlinedString(Graphics g, String txt, int x, int y,
			int fillColor, int outlineColor, int outlineMask) {
		// Set font for text rendering
		g.setFont(font);

		// Only draw outline if mask is non-zero
		if (outlineMask != 0) {
			// Draw outline in 3x3 grid around center position
			g.setColor(outlineColor);
			for (int py = y - 1; py <= y + 1; py++) {
				for (int px = x - 1; px <= x + 1; px++) {
					if ((outlineMask & 1) != 0) {
						// Draw outline pixels based on bit mask
						g.drawString(txt, px, py, Graphics.LEFT
								| Graphics.TOP);
					}
					outlineMask >>= 1; // Shift to next bit
				}
			}
		}

		// Draw main text on top
		g.setColor(fillColor);
		g.drawString(txt, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public static final void drawAlignedString(Graphics g, String txt,
			int fillColor, int outlineColor, int destX, int destY,
			int destWidth, int destHeight, int outlineMask, int alignment) {
		// Calculate text dimensions
		int textWidth = stringWidth(txt);

		// Calculate X position based on horizontal alignment
		int drawX;
		if ((alignment & Graphics.LEFT) != 0) {
			// Left aligned
			drawX = destX;
		} else if ((alignment & Graphics.RIGHT) != 0) {
			// Right aligned
			drawX = destX + destWidth - textWidth;
		} else {
			// Center aligned
			drawX = destX + ((destWidth - textWidth) >> 1);
		}

		// Calculate Y position based on vertical alignment
		int drawY;
		if ((alignment & Graphics.TOP) != 0) {
			// Top aligned
			drawY = destY;
		} else if ((alignment & Graphics.BOTTOM) != 0) {
			// Bottom aligned
			drawY = destY + destHeight - fontHeight;
		} else {
			// Center aligned
			drawY = destY + ((destHeight - fontHeight) >> 1);
		}

		// Draw the text with outline
		drawOutlinedString(g, txt, drawX, drawY, fillColor, outlineColor,
				outlineMask);
	}

	public static final String formatTime(int seconds) {
		// Format minutes with leading zero
		String timeStr = "";

		// Add minutes (seconds / 60) with padding
		if (seconds / 60 < 10) {
			timeStr = timeStr + "0";
		}
		timeStr = timeStr + (seconds / 60);

		// Add separator and format remaining seconds
		timeStr = timeStr + ":";
		if (seconds % 60 < 10) {
			timeStr = timeStr + "0";
		}
		timeStr = timeStr + (seconds % 60);

		return timeStr;
	}

	public static final String decodeUtf8(byte[] data) {
		String result = null;
		try {
			// Try to create string from UTF-8 encoded bytes
			result = new String(data, "UTF-8");
		} catch (Exception e) {
			try {
				// Fallback to UTF8 encoding if UTF-8 fails
				result = new String(data, "UTF8");
			} catch (Exception ex) {
				// Both encodings failed - return null
			}
		}
		return result;
	}

	public static final String[] split(String text, char delimiter) {
		// Create array to hold split strings
		Vector parts = new Vector();

		int startPos = 0;
		int endPos = 0;

		// Find all occurrences of delimiter
		while (endPos < text.length()) {
			endPos = text.indexOf(delimiter, startPos);
			if (endPos == -1) {
				// No more delimiters, add rest of string
				endPos = text.length();
			}
			// Add substring between delimiters
			parts.addElement(text.substring(startPos, endPos));
			startPos = endPos + 1;
		}

		// Convert Vector to String array
		String[] result = new String[parts.size()];
		parts.copyInto(result);

		return result;
	}

	public static final byte[][] loadResourceTable(String resourceName) {
		try {
			// Clear any existing resources
			resourceData = null;

			// Open resource stream
			InputStream inputStream = midlet.getClass()
					.getResourceAsStream(resourceName);
			DataInputStream dataStream = new DataInputStream(inputStream);

			// Read number of resources in the file
			int resourceCount = dataStream.readShort();
			resourceData = new byte[resourceCount][];

			// Load each resource
			for (int i = 0; i < resourceCount; i++) {
				// Read size of current resource
				int resourceSize = dataStream.readShort();

				// Allocate and read resource data
				resourceData[i] = new byte[resourceSize];
				dataStream.readFully(resourceData[i]);

				// Decrypt/decode the resource data
				for (int j = resourceData[i].length - 1; j >= 0; j--) {
					resourceData[i][j] = (byte) (resourceData[i][j] - resourceCount);
				}
			}

			// Clean up
			inputStream.close();
		} catch (IOException e) {
			// Ignore read errors; return what was loaded
		}

		return resourceData;
	}

	public static void clearResources() {
		// Allow garbage collection of resource data
		resourceData = null;
	}

	public static final Image getImage(int imgIndex) {
		// Get byte data and forward to byte array method
		byte[] imageData = resourceData[imgIndex];
		return createImage(imageData);
	}

	public static final Image loadImage(String resourceName, int index) {
		// Read image data and forward to byte array method
		byte[] imageData = readResourceEntry(resourceName, index);
		return createImage(imageData);
	}

	private static Image createImage(byte[] bytes) {
		return Image.createImage(bytes, 0, bytes.length);
	}

	public static final byte[] readResource(String resourceName) {
		byte[] buffer = null;
		try {
			// Count total bytes in resource using InputStream
			int totalBytes = 0;
			InputStream inputStream = midlet.getClass().getResourceAsStream(
					resourceName);

			while (inputStream.read() != -1) {
				totalBytes++;
			}
			inputStream.close();

			// Read resource data using DataInputStream
			buffer = new byte[totalBytes];
			inputStream = midlet.getClass().getResourceAsStream(resourceName);
			new DataInputStream(inputStream).readFully(buffer);
			inputStream.close();
		} catch (IOException e) {
			// Ignore read errors
		}
		return buffer;
	}

	public static final byte[] copyResource(int index) {
		// Create new array and copy resource data
		byte[] copy = new byte[resourceData[index].length];
		System.arraycopy(resourceData[index], 0, copy, 0, copy.length);
		return copy;
	}

	public static final byte[] getResource(int index) {
		// Return direct reference to resource
		return resourceData[index];
	}

	private static byte[] readResourceEntry(String resourceName, int targetIndex) {
		byte[] data = null;
		try {
			// Open resource file
			InputStream inputStream = midlet.getClass().getResourceAsStream(
					resourceName);
			DataInputStream dataInputStream = new DataInputStream(inputStream);

			// Read total number of entries in file
			int totalEntries = dataInputStream.readShort();

			// Skip to target resource
			for (int i = 0; i < targetIndex && i < totalEntries; i++) {
				// Skip bytes of resource
				dataInputStream.skipBytes(dataInputStream.readShort());
			}

			// Read the target resource
			data = new byte[dataInputStream.readShort()];
			dataInputStream.readFully(data);

			// Decrypt/decode the resource
			for (int i = data.length - 1; i >= 0; i--) {
				data[i] = (byte)(data[i] - totalEntries);
			}

			// Clean up
			inputStream.close();
		} catch (IOException e) {
			// Ignore read errors
		}
		return data;
	}

	public static final byte[] loadSavedRecord() {
		byte[] recordData = null;
		try {
			// Open record store
			RecordStore recordStore = RecordStore.openRecordStore("Babywho", true);

			// Check if we have at least 2 records (data + checksum)
			if (recordStore.getNumRecords() > 1) {
				// Get main data record
				recordData = recordStore.getRecord(1);

				// Get checksum record and compare
				byte[] checksumData = recordStore.getRecord(2);
				int expectedCrc = readInt(checksumData, 0);
				int actualCrc = computeCrc(recordData, 0, recordData.length);

				// Discard if checksum doesn't match
				if (expectedCrc != actualCrc) {
					recordData = null;
				}
			}

			// Clean up
			recordStore.closeRecordStore();
		} catch (Exception e) {
			// Ignore errors
		}
		return recordData;
	}

	public static final void saveRecord(byte[] data) {
		try {
			// Delete old record store; before the first save there is none to delete
			try {
				RecordStore.deleteRecordStore("Babywho");
			} catch (Exception e) {
			}

			// Create new record store
			RecordStore recordStore = RecordStore.openRecordStore("Babywho",
					true);

			// Save main data
			recordStore.addRecord(data, 0, data.length);

			// Calculate and save checksum
			byte[] checksumBytes = new byte[4];
			int crc = computeCrc(data, 0, data.length);
			writeInt(checksumBytes, 0, crc);
			recordStore.addRecord(checksumBytes, 0, checksumBytes.length);

			// Clean up
			recordStore.closeRecordStore();
		} catch (Exception e) {
			// Ignore errors
		}
	}

	public static final int transformRect(int rect, int centerX, int centerY,
			int transform) {
		// Unpack the four byte fields (top two signed)
		int x = (byte)((rect >>> 24) & 0xFF);
		int y = (byte)((rect >>> 16) & 0xFF);
		int width = (rect >>> 8) & 0xFF;
		int height = rect & 0xFF;

		// Calculate offset from center
		int xOffset = x + (width >> 1) - centerX;
		int yOffset = y + (height >> 1) - centerY;

		// Swap dimensions if rotation is applied
		if (transform >= 4) {
			int temp = width;
			width = height;
			height = temp;
		}

		// Apply transformation for outputX and outputY based on transform
		int outputX = x;
		int outputY = y;

		switch (transform) {
		case 1:
			outputY = (centerY - yOffset - (height >> 1));
			break;
		case 2:
			outputX = (centerX - xOffset - (width >> 1));
			break;
		case 3:
			outputX = (centerX - xOffset - (width >> 1));
			outputY = (centerY - yOffset - (height >> 1));
			break;
		case 4:
			outputX = (centerX + yOffset - (width >> 1));
			outputY = (centerY + xOffset - (height >> 1));
			break;
		case 5:
			outputX = (centerX - yOffset - (width >> 1));
			outputY = (centerY + xOffset - (height >> 1));
			break;
		case 6:
			outputX = (centerX + yOffset - (width >> 1));
			outputY = (centerY - xOffset - (height >> 1));
			break;
		case 7:
			outputX = (centerX - yOffset - (width >> 1));
			outputY = (centerY - xOffset - (height >> 1));
		}

		// Pack the fields back into one int
		return packRect(outputX, outputY, width, height);
	}

	public static final int packRect(int x, int y, int width, int height) {
		return (x << 24) | ((y << 16) & 0x00FF0000)
				| ((width << 8) & 0x0000FF00) | (height & 0x000000FF);
	}

	public static final byte[] insertBytes(byte[] originalArray, int startPos,
			int shiftSize) {
		// Calculate new array size
		int originalSize = originalArray.length;
		byte[] newArray = new byte[originalSize + shiftSize];

		// Copy elements before insertion point
		System.arraycopy(originalArray, 0, newArray, 0, startPos);

		// Handle shift direction
		if (shiftSize > 0) {
			// Move elements forward
			System.arraycopy(originalArray, startPos, newArray, startPos
					+ shiftSize, originalSize - startPos);
		} else {
			// shiftSize <= 0: Backward shift - copy from after deletion point
			System.arraycopy(originalArray, startPos - shiftSize, newArray,
					startPos, originalSize + shiftSize - startPos);
		}

		return newArray;
	}

	public static final int[] insertInts(int[] originalArray, int startPos,
			int shiftSize) {
		// Calculate new array size
		int originalSize = originalArray.length;
		int[] newArray = new int[originalSize + shiftSize];

		// Copy elements before insertion point
		System.arraycopy(originalArray, 0, newArray, 0, startPos);

		// Handle shift direction
		if (shiftSize > 0) {
			// Move elements forward
			System.arraycopy(originalArray, startPos, newArray, startPos
					+ shiftSize, originalSize - startPos);
		} else {
			// shiftSize <= 0: Backward shift - copy from after deletion point
			System.arraycopy(originalArray, startPos - shiftSize, newArray,
					startPos, originalSize + shiftSize - startPos);
		}

		return newArray;
	}

	public static final short readShort(byte[] data, int index) {
		return (short) ((data[index + 1] & 0xFF) | ((data[index] << 8) & 0xFF00));
	}

	public static final int readInt(byte[] data, int index) {
		return (data[index + 3] & 0xFF) | (((data[index + 2] << 8) & 0xFFFF) & 0xFF00)
				| (((data[index + 1] << 16) & 0xFFFFFF) & 0x00FF0000)
				| (data[index] << 24 & 0xFF000000);
	}

	private static void writeInt(byte[] data, int index, int value) {
		data[index] = (byte) ((value >> 24) & 0xFF);
		data[index + 1] = (byte) ((value >> 16) & 0xFF);
		data[index + 2] = (byte) ((value >> 8) & 0xFF);
		data[index + 3] = (byte) (value & 0xFF);
	}

	// Utility methods - simple flag checker
	public static boolean hasFlag(int currentFlags, int testFlag) {
		if ((currentFlags & testFlag) != 0) {
			return true;
		}
		return false;
	}

	public static int randomInRange(int min, int max) {
		return (random.nextInt() >>> 1) % (max - min + 1) + min;
	}

	// CRC table for checksums
	private static final int[] buildCrcTable() {
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			int crc = i;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 1) != 0) {
					crc = 0xEDB88320 ^ (crc >>> 1);
				} else {
					crc = crc >>> 1;
				}
			}
			table[i] = crc;
		}
		return table;
	}

	private static int computeCrc(byte[] data, int start, int length) {
		int crc = 0xFFFFFFFF;
		int i = start;

		while (i < start + length) {
			int tableIndex = (crc & 0xFF) ^ (data[i++] & 0xFF);
			crc = (crc >>> 8) ^ crcTable[tableIndex];
		}

		return ~crc;
	}
	


	public static final short[][] sortRows(short[][] table, int column,
			boolean ascending) {
		if (ascending) {
			for (int i = 0; i < table.length - 1; i++) {
				for (int j = 0; j < table.length - i - 1; j++) {
					if (table[j][column] > table[j + 1][column]) {
						short[] temp = table[j];
						table[j] = table[j + 1];
						table[j + 1] = temp;
					}
				}
			}
		} else {
			for (int i = 0; i < table.length - 1; i++) {
				for (int j = 0; j < table.length - i - 1; j++) {
					if (table[j][column] < table[j + 1][column]) {
						short[] temp = table[j];
						table[j] = table[j + 1];
						table[j + 1] = temp;
					}
				}
			}
		}
		return table;
	}
}
