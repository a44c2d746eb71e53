/*
 * Runs qatest script statements that record and check screen hashes. onStateChanged picks an
 * action by statement type, checks argument counts and then either does the work here or calls a
 * subclass method. The open statement creates both the table of named hashes and the CRC table, so
 * open must come before calculatehash, comparehash or close. Screencapture asks the subclass for
 * raw screen bytes and keeps them in screenData. Calculatehash stores their CRC-32 under a name as
 * 8 big-endian bytes, and comparehash checks them against a stored entry. Close writes the entries
 * to ScreenView.bin under basePath in the length-prefixed format that openScreen reads back.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class QaTestHandler implements StateListener
{
    /**
     * hashtable containing hashes destination for screencapture hashes
     */
    public Hashtable hashes = null;

    /**
     * Reads a big-endian short; the low byte is taken unsigned, so {0,0x80} gives 128.
     */
    public static final short bytesToShort(byte[] bytes)
    {
        // The high byte keeps its sign through the cast, so {0x01,0x02} gives 258 while
        // {0xFF,0x00} gives -256.
        short val = (short)bytes[0];
        val <<= 8;
        val |= bytes[1] & 0xff;

        return val;
    }

    public String toString()
    {
        return "qatest";
    }

    /**
     * Function onStateChanged
     * executes the specified qatest statement
     *
     * @param  theStatement
     * @param  controller
     */
    public final void onStateChanged(Statement theStatement, AppController controller)
    {
        // The seven branches from screencapture to comparehash each call checkArgs with an exact
        // argument count, either 0 or 1, before acting; the two getter branches check nothing.
        if (theStatement.type.equals("screencapture"))
        {
            AppController.checkArgs(theStatement.params, 0, 0, theStatement);

            captureScreen(controller);
        }
        else if (theStatement.type.equals("open"))
        {
            AppController.checkArgs(theStatement.params, 1, 1, theStatement);

            openScreen(theStatement.params[0].toString(), controller);
        }
        else if (theStatement.type.equals("close"))
        {
            AppController.checkArgs(theStatement.params, 0, 0, theStatement);

            // The whole table goes to basePath plus ScreenView.bin, and dropping it afterwards
            // means a new open is needed before hashes can be stored or compared again.
            writeScreenFile(hashes, basePath + "ScreenView.bin", controller);

            hashes = null;
        }
        else if (theStatement.type.equals("calculatehash"))
        {
            AppController.checkArgs(theStatement.params, 1, 1, theStatement);

            String hashValue = theStatement.params[0].toString();

            // This hashes the bytes from the last screencapture rather than taking a fresh
            // capture, and put replaces any earlier hash stored under the same name.
            byte[] bytes = crcToBytes(screenData);
            hashes.put(hashValue, bytes);
        }
        else if (theStatement.type.equals("move"))
        {
            AppController.checkArgs(theStatement.params, 1, 1, theStatement);

            moveScreen(theStatement.params[0].toString(), controller);
        }
        else if (theStatement.type.equals("exportasbmp") || theStatement.type.equals("saveimage"))
        {
            AppController.checkArgs(theStatement.params, 1, 1, theStatement);

            exportImage(theStatement.params[0].toString(), controller);
        }
        else if (theStatement.type.equals("comparehash"))
        {
            AppController.checkArgs(theStatement.params, 1, 1, theStatement);

            compareHash(theStatement, controller);
        }
        else if ("getruntimememory".equals(theStatement.type))
        {
            // Results go back to the script through the statement's value object; these two
            // statements take no checked arguments.
            int result = getRuntimeMemory();
            theStatement.value.setInt(result);
        }
        else if ("getplatformversion".equals(theStatement.type))
        {
            String result = getPlatformVersion();
            theStatement.value.setString(result);
        }
        else
        {
            // Before the error is reported with code 3, the value is cleared, so an unknown
            // function yields no result.
            theStatement.value = null;
            controller.handleError(new ErrorInfo("Invalid/unknown qatest function: " + theStatement.type,
                                                 "qatest." + theStatement.type,
                                                 3));
        }
    }

    public abstract String getPlatformVersion();

    public abstract int getRuntimeMemory();

    public final void compareHash(Statement theStatement, AppController controller)
    {
        // Only prepareCapture runs here, and the bytes hashed are the screenData held from the
        // last screencapture.
        prepareCapture(controller);

        String hashValue = theStatement.params[0].toString();
        byte[] bytes = crcToBytes(screenData);
        // An unknown name gives null, and hashesEqual then returns false, because the computed
        // hash is never null.
        byte[] val = (byte[])hashes.get(hashValue);

        theStatement.value.setBoolean(hashesEqual(bytes, val));
    }

    public final void onClosed()
    {}

    public abstract void prepareCapture(AppController controller);

    public abstract void exportImage(String value, AppController controller);

    public abstract void moveScreen(String value, AppController controller);


    /**
     * path to store images etc.
     */
    public String basePath = "";


    /**
     * bytes of the latest screen capture
     */
    public byte[] screenData = null;

    public int width = 0;

    public int height = 0;


    /**
     * Function openScreen
     * sets the base path and loads the stored hashes from the ScreenView file
     *
     * @param  newBasePath  a  String
     * @param  controller   an AppController
     *
     */
    public final void openScreen(String newBasePath, AppController controller)
    {
        basePath = newBasePath;

        // A path without a trailing slash gets one, so "results" becomes "results/"; an empty path
        // throws StringIndexOutOfBoundsException from charAt(-1).
        if (basePath.charAt(basePath.length()-1) != '/')
        {
            basePath += "/";
        }

        // Every open starts a fresh table, and any entries that close has not yet written are
        // lost.
        hashes = new Hashtable();
        byte[] bytes;

        // read in the files from the ScreenView file
        if ((bytes = readScreenFile(basePath, controller)) != null)
        {
            parseScreenFile(bytes, hashes);
        }

        // crcTable is static, so this rebuild is shared by every handler instance, and crc32
        // cannot run before the first open.
        crcTable = buildCrcTable();
    }


    public final static boolean hashesEqual(byte[] first, byte[] second)
    {
        if (first == null)
        {
            if (second == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (second == null)
        {
            return false;
        }

        // compare at most the first 8 bytes
        int end = 8;

        // When first is shorter than 8 bytes, the lengths must match and every byte is compared.
        // Otherwise both arrays need at least 8 bytes and only the first 8 are compared, so a
        // 9-byte and an 8-byte array with the same first 8 bytes are equal.
        if (first.length < 8)
        {
            end = first.length;

            if (second.length != first.length)
            {
                return false;
            }
        }
        else if (second.length < 8)
        {
            return false;
        }

        for (int i = 0; i < end; i++)
        {
            if (first[i] != second[i])
            {
                return false;
            }
        }

        return true;
    }


    public final void captureScreen(AppController controller)
    {
        // prepareCapture always runs before captureData, and each capture replaces the previous
        // screenData.
        prepareCapture(controller);
        screenData = captureData(controller);
    }

    public abstract byte[] captureData(AppController controller);

    public static byte[] longToBytes( long val )
    {
        byte arr[] = new byte[8];

        // The order is big-endian, with the most significant byte first; 0x1A gives seven zero
        // bytes and then 0x1A.
        arr[0] = ( byte )( ( val & ( long )0xff00000000000000L ) >> 56 );
        arr[1] = ( byte )( ( val & ( long )0x00ff000000000000L ) >> 48 );
        arr[2] = ( byte )( ( val & ( long )0x0000ff0000000000L ) >> 40 );
        arr[3] = ( byte )( ( val & ( long )0x000000ff00000000L ) >> 32 );
        arr[4] = ( byte )( ( val & ( long )0x00000000ff000000L ) >> 24 );
        arr[5] = ( byte )( ( val & ( long )0x0000000000ff0000L ) >> 16 );
        arr[6] = ( byte )( ( val & ( long )0x000000000000ff00L ) >> 8 );
        arr[7] = ( byte )( ( val & ( long )0x00000000000000ffL ) );

        return ( arr );
    }


    public static byte[] intToBytes(int i)
    {
        byte[] arr = new byte[4];
        // The order is big-endian, so 0x01020304 gives {1,2,3,4}; the cast to byte keeps only the
        // low 8 bits of each shifted value, whatever the sign.
        arr[0] = (byte)((i&0xff000000) >> 24);
        arr[1] = (byte)((i&0x00ff0000) >> 16);
        arr[2] = (byte)((i&0x0000ff00) >> 8);
        arr[3] = (byte)( i&0x000000ff);

        return arr;
    }


    public static final byte[] shortToBytes(short i)
    {
        byte[] arr = new byte[2];
        // This is the big-endian order that bytesToShort reads back, so a name length of 4 is
        // written as {0,4}.
        arr[0] = (byte)((i&0x0000ff00) >> 8);
        arr[1] = (byte)( i&0x000000ff);

        return arr;
    }


    public final byte[] intsToBytes(int[] bytes)
    {
        // Each int takes 3 bytes and loses its top byte. The low three bytes go in reverse order,
        // so 0x00112233 becomes {0x33,0x22,0x11}.
        byte[] newVal = new byte[bytes.length*3];

        for (int i = 0; i < bytes.length ; i++)
        {
            byte[] asbytes = intToBytes(bytes[i]);

            // store the low three bytes of each value in reverse order
            newVal[i*3+2] = asbytes[1];
            newVal[i*3+1] = asbytes[2];
            newVal[i*3] = asbytes[3];
        }

        return newVal;
    }


    public final byte[] crcToBytes(byte[] bytes)
    {
        // crc32 stays within 32 bits, so the first four of the eight bytes are always zero.
        long crc = crc32(bytes);
        return longToBytes(crc);
    }


    /**
     * Function writeScreenFile
     *  writes the specified table to the specified path.
     *
     * @param  hashes       a  Hashtable containing the hash values to be written
     * @param  path         a  String for the file path to write to
     */
    private static void writeScreenFile(Hashtable hashes,
                                        String path, AppController controller)
    {
        // delete any existing file if possible
        try
        {
            controller.getStorage().deleteFile(path);
        }
        catch (IOException ioe)
        {
            // A failed delete is only printed, and writing goes ahead.
            ioe.printStackTrace();
        }

        // write a new list
        Enumeration keys = hashes.keys();

        // Entries come out in Hashtable enumeration order. Each record is a 2-byte big-endian name
        // length, then the name bytes, then the hash bytes, which parseScreenFile expects to be 8.
        while (keys.hasMoreElements())
        {
            String nextKey = keys.nextElement().toString();
            byte[] hashFile = (byte[])hashes.get(nextKey);

            // write name length, name and hash data

            short nameLen = (short)nextKey.length();

            try
            {
                controller.getStorage().writeFile(path, shortToBytes(nameLen));
                controller.getStorage().writeFile(path, nextKey.getBytes());
                // An IOException on any of the three writes is ignored, and the loop moves on to
                // the next entry.
                controller.getStorage().writeFile(path, hashFile);
            }
            catch (IOException ioe)
            {}
        }
    }


    /**
     * Function readScreenFile
     *
     * @param  path         a  String
     *
     */
    private static byte[] readScreenFile(String path, AppController controller)
    {
        try
        {
            // path is the directory with its trailing slash, and a missing file gives null just as
            // a read failure does.
            if (controller.getStorage().exists(path + "ScreenView.bin"))
            {
                return controller.getStorage().readBytes(path + "ScreenView.bin");
            }
        }
        catch (IOException ioe)
        {
            return null;
        }

        return null;
    }


    /**
     * Function parseScreenFile
     *
     * @param    bytes               a  byte[], the screen view file to parse
     * @param    hashes              a  Hashtable, a location where the entries are written to
     *
     */
    private static void parseScreenFile(byte[] bytes, Hashtable hashes)
    {
        if (bytes!=null)
        {
            int currentPosition = 0;

            // parse file into hash data
            while (currentPosition < bytes.length)
            {
                // There are no bounds checks: a truncated file throws
                // ArrayIndexOutOfBoundsException.
                byte[] nameLen =
                {
                    bytes[currentPosition], bytes[currentPosition + 1]
                };
                // Each record takes 2 + name length + 8 bytes, so a name "home" takes 14 bytes.
                currentPosition += 2;

                // read a byte[] into a String and use it as the hashtable key

                byte[] key = new byte[bytesToShort(nameLen)];

                int bufferPosn = 0;

                while (bufferPosn < key.length)
                {
                    key[bufferPosn] = bytes[currentPosition + bufferPosn];
                    bufferPosn++;
                }

                currentPosition += key.length;

                // The name is decoded with the platform default charset, which String.getBytes
                // also uses when the file is written.
                String hashKey = new String(key);

                // read the 8 hash bytes and store them under the key

                byte[] hashPlaceHolder = new byte [8];
                int placeHolderPosn = 0;

                while (placeHolderPosn < 8)
                {
                    hashPlaceHolder[placeHolderPosn] = bytes[currentPosition + placeHolderPosn];
                    placeHolderPosn++;
                }

                currentPosition += hashPlaceHolder.length;
                // When a name appears twice in the file, the later hash replaces the earlier one.
                hashes.put(hashKey, hashPlaceHolder);
            }
        }
    }


    /**
     * CRC-32 lookup table
     */
    public static long[] crcTable;

    /**
     * Function buildCRCTable
     *
     * @return   a long[]
     *
     */
    private static long[] buildCrcTable()
    {
        long crc;
        long[] table = new long[256];

        // This is the reflected CRC-32 table for polynomial 0xEDB88320: each entry is its index
        // put through eight shift-and-conditional-xor steps, so table[0] stays 0.
        for (int i = 0; i < 256; i++)
        {
            crc = i;

            for (int j = 8; j > 0; j--)
            {
                if ((crc & 1) != 0)
                {
                    crc = (crc >> 1) ^ 0xEDB88320L;
                }
                else
                {
                    crc >>= 1;
                }
            }

            table[i] = crc;
        }

        return table;
    }


    public static long crc32(byte[] bytes)
    {
        // compute a checksum on the specified bytes
        long crc = 0xffffffffL;

        for (int i = 0, len = bytes.length; i < len; i++)
        {
            // The low byte of crc xor the input byte indexes the table, and the sign extension of
            // bytes[i] is masked off by & 0xFF. The result is the standard CRC-32, so "123456789"
            // gives 0xCBF43926.
            crc = (crc >> 8) ^ crcTable[(int)((crc ^ bytes[i]) & 0xFF)];
        }

        // The final inversion makes an empty array give 0.
        crc ^= 0xffffffffL;

        return crc;
    }
}
