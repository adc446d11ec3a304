/*
 * Inflates a gzip byte array fully in memory and returns null, rather than throwing, when the
 * input is null or empty or cannot be decompressed.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Y;

public class CompressionUtilityAdapter
{
	public static byte[] decompressFromGzip(byte[] gzipped)
	{
		if (gzipped == null || gzipped.length == 0) return null;
		byte[] buffer = new byte[1024];
		// The gzip stream is closed on a failed read as well.
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(gzipped)))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int len;
			// Reads 1024-byte chunks until read returns -1 at end of stream.
			while ((len = gzip.read(buffer)) > 0)
				out.write(buffer, 0, len);
			out.close();

			return out.toByteArray();
		}
		catch (IOException | OutOfMemoryError e)
		{
			Y.LogError("Unable to decompress GZIP array: " + e);
		}
		return null;
	}
}
