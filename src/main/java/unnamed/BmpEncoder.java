/*
 * Produces a 24-bit BMP by reordering caller pixel bytes into padded bottom-up rows, then passing
 * the file header, the info header and the pixels to a ResourceStore one chunk at a time. write
 * stores the target name and store, and writeImage runs the steps in a fixed order. flipRows must
 * come first, because it sets the width, height, imageSize and fileSize fields that both header
 * writers read. Exceptions are printed and not rethrown, so a failed step does not stop the later
 * ones.
 */
package unnamed;

/**
 *  Writes 24-bit BMP files.
 */
public final class BmpEncoder
{
	/**
	 * Signature bytes, the first chunk writeFileHeader passes to the store.
	 */
	private byte signature[] = new byte[]
	{ 0x42, 0x4d };

	/**
	 * Replaced in flipRows by imageSize plus the 54 header bytes before any header is written.
	 */
	private int fileSize = 0x00000000;

	private int reserved1 = 0x0000;

	private int reserved2 = 0x0000;

	/**
	 * 54 bytes: the 14-byte file header plus the 40-byte info header, so pixels start right after
	 * both.
	 */
	private int pixelOffset = 0x36;

	/**
	 * Length of the info header that writeInfoHeader emits: eleven fields, seven of four bytes and
	 * two of two bytes.
	 */
	private int headerSize = 0x28;

	private int width = 0x00000000;

	private int height = 0x00000000;

	private int planes = 0x0001;

	private int bitsPerPixel = 0x0018;

	private int compression = 0x00000000;

	/**
	 * Overwritten by flipRows with the padded pixel byte count.
	 */
	private int imageSize = 0x00030000;

	private int xPixelsPerMeter = 0x00000000;

	private int yPixelsPerMeter = 0x00000000;

	private int colorsUsed = 0x00000000;

	private int importantColors = 0x00000000;

	/**
	 * Padded, bottom-up pixel rows built by flipRows and written by writePixelData.
	 */
	private byte pixelData[];

	private String fileName = "";
	private ResourceStore writer = null;

	/**
	 * The name and store are kept in fields because every write step passes fileName to
	 * writer.writeFile.
	 */
	public final void write(String picFile, byte data[], int width, int height,	ResourceStore ms)
	{
		try
		{
			fileName = picFile;
			writer = ms;
			writeImage(data, width, height);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void writeImage(byte data[], 	int width, int height)
	{
		try
		{
			// Must run before the headers, which read the sizes it computes.
			flipRows(data, width, height);
			writeFileHeader();
			writeInfoHeader();
			writePixelData();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean flipRows(byte data[], int width, int height)
	{
		int noBytes;
		int noExtraBytes;
		int sourceOffset; // offset of source
		int targetOffset; // offset of target

		// Source rows are packed at width*3 bytes, and target rows are padded to a multiple of 4
		// bytes. Rows are written bottom-up, because BMP stores its bottom row first.
		noBytes = width;

		// Three bytes per pixel, i.e. width * 3.
		int noBytesNew = noBytes + noBytes * 2;

		// For example, width 5 gives 15 bytes, padded to 16.
		int bytesAlignNew = (noBytesNew + 3) / 4 * 4;

		noExtraBytes = bytesAlignNew - noBytesNew;

		byte flippedArray[] = new byte[bytesAlignNew * height];

		for (int row = 0; row < height; row ++)
		{
			sourceOffset = row * noBytesNew;
			// Row 0 of the source lands in the last target row, e.g. with height 3 it goes to
			// target row 2.
			targetOffset = (height - row - 1) * (bytesAlignNew);

			for (int i = 0; i < noBytesNew; i ++)
				flippedArray[targetOffset + i] = data[sourceOffset + i];

			for (int j = 0; j < noExtraBytes; j ++)
				flippedArray[targetOffset + bytesAlignNew - 1 - j] = 0; // padding byte
		}

		pixelData = flippedArray;

		this.imageSize = bytesAlignNew * height;

		// Example: width 2, height 3 gives rows of 6 bytes padded to 8, imageSize 24 and fileSize
		// 24 + 54 = 78.
		this.fileSize = imageSize + 14 + 40;

		this.width = width;

		this.height = height;
		return true;
	}

	private void writePixelData()
	{
		int noExtraBytes;
		// Same padding as flipRows: width 5 gives 15 % 4 = 3, so 1 extra byte; width 4 gives 4,
		// which the next check turns into 0.
		noExtraBytes = (4 - ((width * 3) % 4));
		if (noExtraBytes == 4)
			noExtraBytes = 0;

		try
		{
			writer.writeFile(fileName, pixelData);

			// The headers were already written with the earlier sizes, so these changes only
			// affect the fields.
			this.fileSize -= noExtraBytes;
			this.imageSize -= noExtraBytes;
		} catch (Exception ioe)
		{
			ioe.printStackTrace();
		}

	}

	private void writeFileHeader()
	{
		try
		{
			writer.writeFile(fileName, signature);
			writer.writeFile(fileName, intToBytes(fileSize));
			writer.writeFile(fileName, shortToBytes(reserved1));
			writer.writeFile(fileName, shortToBytes(reserved2));
			writer.writeFile(fileName, intToBytes(pixelOffset));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void writeInfoHeader()
	{
		try
		{
			writer.writeFile(fileName, intToBytes(headerSize));
			writer.writeFile(fileName, intToBytes(width));
			writer.writeFile(fileName, intToBytes(height));
			writer.writeFile(fileName, shortToBytes(planes));
			writer.writeFile(fileName, shortToBytes(bitsPerPixel));
			writer.writeFile(fileName, intToBytes(compression));
			writer.writeFile(fileName, intToBytes(imageSize));
			writer.writeFile(fileName, intToBytes(xPixelsPerMeter));
			writer.writeFile(fileName, intToBytes(yPixelsPerMeter));
			writer.writeFile(fileName, intToBytes(colorsUsed));
			writer.writeFile(fileName, intToBytes(importantColors));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

  /**
   * Little-endian, low byte first: 0x0018 becomes {0x18, 0x00}.
   */
  private static byte[] shortToBytes(final int n) {
      final byte[] byteArray = new byte[2];
      byteArray[0] = (byte)(n & 0xFF);
      byteArray[1] = (byte)(n >> 8 & 0xFF);
      return byteArray;
  }

  /**
   * Little-endian, low byte first: 0x36 becomes {0x36, 0x00, 0x00, 0x00}.
   */
  private static byte[] intToBytes(final int n) {
      final byte[] byteArray = new byte[4];
      byteArray[0] = (byte)(n & 0xFF);
      byteArray[1] = (byte)(n >> 8 & 0xFF);
      byteArray[2] = (byte)(n >> 16 & 0xFF);
      byteArray[3] = (byte)(n >> 24 & 0xFF);
      return byteArray;
  }
}
