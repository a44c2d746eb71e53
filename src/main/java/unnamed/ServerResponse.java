package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Utility class to parse the response from a server whenever a file is downloaded.
 * The response contains metadata that includes how many bytes the response has and any error message.
 */

public final class ServerResponse
{
    /**
     * The header line "xor none\n" is 9 bytes long.
     */
    public static final int headerLength = "xor none\n".length();

    /**
     * Checksum of the file's data, read from the response header.
     */
    public int checksum = 0;

    /**
     * Status character.
     */
    public char status = (char)0;

    /**
     * Size of the file's data in bytes.
     */
    public int size = 0;

    /**
     * Name given to the file being returned.
     */
    public String name = null;

    /**
     * Number of header bytes read.
     */
    public int offset = 0;


    /**
     * Function readResponse
     *
     * @param    inputStream         is the InputStream containing the server response.
     *
     * @return   the parsed response, or null if there was no new response.
     */
    public static ServerResponse readResponse(InputStream inputStream)
    throws IOException
    {
        // The first 8 bytes are the checksum in hexadecimal, for example "0000001a" gives 26.
        byte[] checksumBytes = readBytes(inputStream, 8);

        // If the next char is '\n', there was no new response. Return null.
        int first;

        // A newline or end of stream right after the length means no new response.
        if (((first = inputStream.read()) == '\n')
         || (first == -1))
        {
            return null;
        }

        // This was a real response, so parse the rest of it.
        ServerResponse response = new ServerResponse();
        // Parsed as a long so values up to ffffffff do not overflow the parse. The cast to int
        // then wraps values above 7fffffff to negative numbers.
        response.checksum = (int)Long.parseLong(new String(checksumBytes), 16);
        // The 8 length bytes plus the 1 byte already read.
        response.offset = 9;

        // Get the status and name from the header
        byte[] sizeBytes = readBytes(inputStream, 8);

        // skip the space and status
        inputStream.skip(1);
        response.status = (char)inputStream.read();
        inputStream.skip(1);

        // 8 size bytes, the space, the status character and one more separator, giving 11.
        response.offset += 11;

        ByteArrayOutputStream fileNameStream = new ByteArrayOutputStream();

        // write until \n or EOF
        int aByte;

        while (((aByte = inputStream.read()) != '\n')
            && (aByte != -1))
        {
            fileNameStream.write(aByte);
        }

        byte[] fileNameBytes = fileNameStream.toByteArray();

        // The +1 counts the terminating newline, even when the name ended at EOF instead.
        response.offset += fileNameBytes.length + 1;

        try
        {
            // The size field must be 8 decimal digits, or the response is rejected.
            response.size = Integer.parseInt(new String(sizeBytes));
        }
        catch (NumberFormatException nfe)
        {
            throw new IOException("Invalid response: <" + new String(sizeBytes) + "> "
                                + "Check device is setup as MIDP on the server.");
        }

        try
        {
            response.name = new String(fileNameBytes, "UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            response.name = new String(fileNameBytes);
        }
        catch (Exception e)
        {
            System.out.println("(Unexpected format for name)");
            response.name = new String(fileNameBytes);
        }

        return response;
    }


    /**
     * Read a specified number of bytes from an input stream
     *
     * @param    in                  an InputStream to read from.
     *
     * @param    numBytes            an int the number of bytes to read.
     *
     * @exception IOException if the stream ends before all bytes are read.
     */
    private static byte[] readBytes(InputStream in, int numBytes)
        throws IOException
    {
        int value;
        // Reads one byte at a time and fails if the stream ends before numBytes have been read.
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream(numBytes);

        // read one byte at a time
        for (int i = 0 ; i < numBytes ; ++i)
        {
            // If stream complete or unavailable, error.
            value = in.read();

            if (value == -1)
            {
                throw new IOException("Unexpected end of download content");
            }

            resultStream.write(value);
        }

        return resultStream.toByteArray();
    }

    /**
     * private constructor, instances are created by readResponse.
     */
    private ServerResponse()
    {}
}
