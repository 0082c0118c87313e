/*
 * Singleton helper that gzip-compresses a string into a file and turns gzip data, read from a file
 * or from a Base64 string, back into text. Both read paths share uncompressStream, which grows a
 * buffer until the stream ends and then decodes the bytes with the platform default charset,
 * matching the getBytes() call on the write side. Every public method catches its exceptions, logs
 * them and returns false or an empty string instead of throwing.
 */
package com.nordemex.racerclassics;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CSRCompress
{

	private final static String DTAG = "ClassicsJava::";
	
	public static CSRCompress Instance()
	{
		if (sInstance
				== null)
		{
			sInstance
			= new CSRCompress();
		}
		return sInstance;
	}
	private static CSRCompress sInstance = null;

	// Utility function to extract whole stream into a byte array

	private String uncompressStream(GZIPInputStream inStream) throws IOException
	{
		// The buffer starts empty, so the first pass always grows it. For 40000 bytes of output it
		// grows to 32768 and fills, grows to 65536 and takes 7232 more, then read returns -1 and
		// the copy below trims it to 40000.
		int		bufferLength	= 0;
		int		writePos		= 0;
		int		bytesRead		= 0;
		byte[]	buffer			= new byte[bufferLength];

		do
		{
			if (writePos == bufferLength)
			{
				bufferLength += 32768;
				buffer = Arrays.copyOf(buffer, bufferLength);
			}

			// Because the buffer is grown whenever it is full, the requested length is never zero,
			// so a result of -1 at end of stream is what ends the loop.
			bytesRead = inStream.read(buffer, writePos, bufferLength - writePos);

			if (bytesRead > 0)
			{
				writePos += bytesRead;
			}

		} while (bytesRead > 0);

		inStream.close();

		buffer = Arrays.copyOf(buffer, writePos);
		String output = new String(buffer);
		return output;
	}
	
	public boolean ZLIBCompressTextToFile(String file_path, String inputTextString)
	{
		Log.d(DTAG, "ZLIBCompressTextToFile " + file_path);
		
		try (FileOutputStream fos = new FileOutputStream(new File(file_path));
			OutputStream compressedStream = new GZIPOutputStream(fos))
		{
			// The explicit close writes the gzip trailer before true is returned;
			// try-with-resources closes both streams again on exit.
			compressedStream.write(inputTextString.getBytes());
			compressedStream.close();
			return true;
		}
		catch(Exception e)
		{
			Log.d(DTAG, "Caught unexpected exception " + e.getMessage());
			e.printStackTrace();
		}
		
		return false;
	}
	
	public String ZLIBDecompressTextFromFile(String file_path)
	{
		// An empty string is returned on any failure, so callers cannot tell a missing or corrupt
		// file from a file that held empty text.
		String result = "";

		try (FileInputStream fis = new FileInputStream(new File(file_path))) {

			GZIPInputStream compressedStream = new GZIPInputStream( fis );

			result = uncompressStream(compressedStream); 

		} catch (FileNotFoundException e) {
			Log.d(DTAG, "\tfile not found " + file_path);

		} catch(Exception e){
			Log.d(DTAG, "Caught unexpected exception " + e.getMessage());
			e.printStackTrace();
		}
		
		return result;
	}

	public String ZLIBDecompressTextFromCompressedBase64Data(String inputTextString)
	{
		Log.d(DTAG, "ZLIBDecompressTextFromCompressedBase64Data ");
		String result = "";

		try
		{
			// Malformed Base64 throws IllegalArgumentException, which the catch below turns into
			// an empty result.
			byte[] data = Base64.decode(inputTextString, Base64.DEFAULT);

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			GZIPInputStream compressedStream = new GZIPInputStream( bais );

			result = uncompressStream(compressedStream); 
		}
		catch(Exception e)
		{
			Log.d(DTAG, "Caught unexpected exception " + e.getMessage());
			e.printStackTrace();
		}

		return result;
	}
}
