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
     * Length read from the response header.
     */
    public int length = 0;

    /**
     * Status character.
     */
    public char status = (char)0;

    /**
     * Numeric result code.
     */
    public int result = 0;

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
        InputStream a_Stream = inputStream;

        // The first 8 bytes are the body length in hexadecimal, for example "0000001a" gives 26.
        byte[] lengthBytes = readBytes(a_Stream, 8);

        // If the next char is '\n', there was no new response. Return null.
        int result;

        // A newline or end of stream right after the length means no new response.
        if (((result = a_Stream.read()) == '\n')
         || (result == -1))
        {
            return null;
        }

        // This was a real response, so parse the rest of it.
        ServerResponse self = new ServerResponse();
        // Parsed as a long so values up to ffffffff do not overflow the parse. The cast to int
        // then wraps values above 7fffffff to negative numbers.
        self.length = (int)Long.parseLong(new String(lengthBytes), 16);
        // The 8 length bytes plus the 1 byte already read.
        self.offset = 9;

        // Get the status and name from the header
        byte[] resultBytes = readBytes(a_Stream, 8);

        // skip the space and status
        a_Stream.skip(1);
        self.status = (char)a_Stream.read();
        a_Stream.skip(1);

        // 8 result bytes, the space, the status character and one more separator, giving 11.
        self.offset += 11;

        ByteArrayOutputStream fileNameStream = new ByteArrayOutputStream();

        // write until \n or EOF
        int aByte;

        while (((aByte = a_Stream.read()) != '\n')
            && (aByte != -1))
        {
            fileNameStream.write(aByte);
        }

        byte[] fileNameBytes = fileNameStream.toByteArray();

        // The +1 counts the terminating newline, even when the name ended at EOF instead.
        self.offset += fileNameBytes.length + 1;

        try
        {
            // The result field must be 8 decimal digits, or the response is rejected.
            self.result = Integer.parseInt(new String(resultBytes));
        }
        catch (NumberFormatException nfe)
        {
            throw new IOException("Invalid response: <" + new String(resultBytes) + "> "
                                + "Check device is setup as MIDP on the server.");
        }

        try
        {
            self.name = new String(fileNameBytes, "UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            self.name = new String(fileNameBytes);
        }
        catch (Exception e)
        {
            System.out.println("(Unexpected format for name)");
            self.name = new String(fileNameBytes);
        }

        return self;
    }


    /**
     * Read a specified number of bytes from an input stream
     *
     * @param    a_Stream            an InputStream to read from.
     *
     * @param    numBytes            an int the number of bytes to read.
     *
     * @exception IOException if the stream ends before all bytes are read.
     */
    private static byte[] readBytes(InputStream a_Stream, int numBytes)
        throws IOException
    {
        int byteBuffer;
        // Reads one byte at a time and fails if the stream ends before numBytes have been read.
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream(numBytes);

        // read one byte at a time
        for (int i = 0 ; i < numBytes ; ++i)
        {
            // If stream complete or unavailable, error.
            byteBuffer = a_Stream.read();

            if (byteBuffer == -1)
            {
                throw new IOException("Unexpected end of download content");
            }

            resultStream.write(byteBuffer);
        }

        byte[] resultBytes = resultStream.toByteArray();
        return resultBytes;
    }

    /**
     * private constructor, instances are created by readResponse.
     */
    private ServerResponse()
    {}
}
