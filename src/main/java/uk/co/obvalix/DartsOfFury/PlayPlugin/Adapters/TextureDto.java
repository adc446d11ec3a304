/*
 * Plain mutable record that carries a loaded texture's success flag, name, size, channel count,
 * native pointer, length and byte buffer back from the loader.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import java.nio.ByteBuffer;

public class TextureDto
{
	public boolean Success;
	public String Name;
	public int Width;
	public int Height;
	public int Channels;
	public long Pointer;
	public int Length;
	public ByteBuffer Buffer;

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
}
