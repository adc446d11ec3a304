/*
 * Checks TextureLoaderAdapter on real pictures: Load turns an asset name or file path into a
 * TextureDto whose Pointer and Length give packed pixel bytes, read back through Glue, and
 * LoadAlphaMasked joins a colour picture and a grey mask into four channels. Failures must give a
 * fixed 1x1 error texture, and FlipAndSave is checked by decoding the rewritten files. Tests run
 * after StartedGame starts the activity, whose AssetManager reference count shows whether asset
 * streams are closed.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Glue;
import uk.co.obvalix.DartsOfFury.PlayPlugin.StartedGame;

/**
 * Pictures are made here, but for the asset board.png: 4x2, its top row (200, 60, 200) and its
 * bottom row (60, 200, 60). Red equals blue in each, so the order a runtime gives the colour
 * bytes in does not matter.
 */
public class TextureLoaderAdapterTest extends StartedGame
{
	/**
	 * C8 is 200 and 3C is 60, so TOP and BOTTOM are board.png's rows packed as 0xRRGGBB.
	 */
	private static final int TOP = 0xC83CC8, BOTTOM = 0x3CC83C;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void anRgbPngAssetGivesThreeChannelsPacked() throws Exception
	{
		TextureDto texture = TextureLoaderAdapter.Load("board.png");

		assertTexture(texture, "board.png", 4, 2, 3);
		// rows repeats each 3-byte pixel four times per row, giving 24 bytes with the top row
		// first and no padding.
		assertArrayEquals(rows(new byte[] { (byte) 200, 60, (byte) 200 }, new byte[] { 60, (byte) 200, 60 }, 4), pixels(texture));
	}

	@Test
	public void aGreyPngGivesOneChannel() throws Exception
	{
		BufferedImage grey = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
		// x = i % 3 and y = i / 3 fill the picture row by row with 0, 40, ..., 200; values over
		// 127 need a byte cast in the expected array.
		for (int i = 0; i < 6; i++) grey.getRaster().setSample(i % 3, i / 3, 0, 40 * i);
		String path = write(grey, "png", "grey.png");

		TextureDto texture = TextureLoaderAdapter.Load(path);

		assertTexture(texture, path, 3, 2, 1);
		assertArrayEquals(new byte[] { 0, 40, 80, 120, (byte) 160, (byte) 200 }, pixels(texture));
	}

	@Test
	public void anRgbaPngGivesFourChannels() throws Exception
	{
		BufferedImage rgba = new BufferedImage(2, 2, BufferedImage.TYPE_4BYTE_ABGR);
		rgba.setRGB(0, 0, 0xFF000000 | TOP);
		rgba.setRGB(1, 1, 0x80000000 | BOTTOM);
		String path = write(rgba, "png", "rgba.png");

		TextureDto texture = TextureLoaderAdapter.Load(path);

		assertTexture(texture, path, 2, 2, 4);
		byte[] pixels = pixels(texture);
		// Bytes 0 to 3 are pixel (0, 0) in red, green, blue, alpha order, so its opaque alpha
		// reads as 255.
		assertArrayEquals(new byte[] { (byte) 200, 60, (byte) 200, (byte) 255 }, new byte[] { pixels[0], pixels[1], pixels[2], pixels[3] });
		// Pixel (1, 1) is fourth in row-major order and takes bytes 12 to 15, so byte 15 is its
		// alpha: alpha comes last, after red, green and blue.
		assertEquals((byte) 0x80, pixels[15]);
	}

	@Test
	public void aJpegGivesThreeChannels() throws Exception
	{
		// JPEG compression changes pixel values, so only size and channels are checked.
		String path = write(picture(5, 3, TOP, BOTTOM, BufferedImage.TYPE_3BYTE_BGR), "jpg", "board.jpg");

		assertTexture(TextureLoaderAdapter.Load(path), path, 5, 3, 3);
	}

	@Test
	public void aMissingOrUndecodableFileGivesTheErrorTexture() throws Exception
	{
		File broken = folder.newFile("broken.png");
		Files.write(broken.toPath(), "not a picture".getBytes());

		// Both loads finish before the repeated System.gc calls, so the checks read their pixels
		// after about 100 ms of collections.
		TextureDto[] textures = { TextureLoaderAdapter.Load("missing.png"), TextureLoaderAdapter.Load(broken.getPath()) };
		// Unity may read the pixels after a garbage collection.
		for (int i = 0; i < 5; i++)
		{
			System.gc();
			Thread.sleep(20);
		}
		for (TextureDto texture : textures)
			assertErrorTexture(texture);
	}

	@Test
	public void everyAssetThatALoadOpensIsClosed() throws Exception
	{
		// The count after the loads must match this one, including the two masked loads where one
		// picture is missing.
		int open = openAssets();

		TextureLoaderAdapter.Load("board.png");
		TextureLoaderAdapter.LoadAlphaMasked("board.png", "board.png");
		TextureLoaderAdapter.LoadAlphaMasked("board.png", "missing.png");
		TextureLoaderAdapter.LoadAlphaMasked("missing.png", "board.png");

		assertEquals(open, openAssets());
	}

	@Test
	public void anAlphaMaskGivesEachPixelItsAlpha() throws Exception
	{
		BufferedImage mask = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_GRAY);
		for (int i = 0; i < 8; i++) mask.getRaster().setSample(i % 4, i / 4, 0, 30 * i);
		String maskPath = write(mask, "png", "mask.png");

		TextureDto texture = TextureLoaderAdapter.LoadAlphaMasked("board.png", maskPath);

		// The name is the colour picture's, and the channels grow from three to four.
		assertTexture(texture, "board.png", 4, 2, 4);
		byte[] expected = rows(new byte[] { (byte) 200, 60, (byte) 200, 0 }, new byte[] { 60, (byte) 200, 60, 0 }, 4);
		// The alpha of pixel i is byte 4i + 3, set to 30i: pixel 5, at (1, 1), gets 150.
		for (int i = 0; i < 8; i++) expected[4 * i + 3] = (byte) (30 * i);
		assertArrayEquals(expected, pixels(texture));
	}

	@Test
	public void anAlphaMaskOfAnotherSizeOrAMissingOneGivesTheErrorTexture() throws Exception
	{
		// A blank 2x2 mask against the 4x2 board, so the size mismatch alone must fail the load.
		String smallMask = write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY), "png", "small.png");

		assertErrorTexture(TextureLoaderAdapter.LoadAlphaMasked("board.png", smallMask));
		assertErrorTexture(TextureLoaderAdapter.LoadAlphaMasked("board.png", "missing.png"));
	}

	@Test
	public void flipAndSaveTurnsPngAndJpegFilesUpsideDown() throws Exception
	{
		// Height 4 puts TOP in rows 0 and 1 and BOTTOM in rows 2 and 3, so after flipping, row 0
		// is BOTTOM and row 3 is TOP.
		String png = write(picture(3, 4, TOP, BOTTOM, BufferedImage.TYPE_3BYTE_BGR), "png", "flip.png");
		String jpeg = write(picture(16, 16, TOP, BOTTOM, BufferedImage.TYPE_3BYTE_BGR), "jpg", "flip.jpg");

		TextureLoaderAdapter.FlipAndSave(png);
		TextureLoaderAdapter.FlipAndSave(jpeg);

		BufferedImage flippedPng = ImageIO.read(new File(png));
		assertEquals(BOTTOM, flippedPng.getRGB(1, 0) & 0xFFFFFF);
		assertEquals(TOP, flippedPng.getRGB(1, 3) & 0xFFFFFF);
		BufferedImage flippedJpeg = ImageIO.read(new File(jpeg));
		// JPEG values drift, so only green is held to loose bounds (200 for BOTTOM, 60 for TOP),
		// read at rows 1 and 14, away from the seam at row 8.
		assertTrue(green(flippedJpeg.getRGB(8, 1)) > 150);
		assertTrue(green(flippedJpeg.getRGB(8, 14)) < 100);
	}

	/*** Helpers ******************************************************************************************************/
	private static void assertTexture(TextureDto texture, String name, int width, int height, int channels)
	{
		assertTrue(texture.Success);
		assertEquals(name, texture.Name);
		assertEquals(width, texture.Width);
		assertEquals(height, texture.Height);
		assertEquals(channels, texture.Channels);
		// Length equal to channels * width * height means tightly packed rows with no padding.
		assertEquals(channels * width * height, texture.Length);
	}

	private static void assertErrorTexture(TextureDto texture)
	{
		assertFalse(texture.Success);
		assertNull(texture.Name);
		assertEquals(1, texture.Width);
		assertEquals(1, texture.Height);
		assertEquals(4, texture.Channels);
		// Every failure these tests cause gives this same single RGBA pixel.
		assertArrayEquals(new byte[] { (byte) 150, 0, (byte) 255, (byte) 255 }, pixels(texture));
	}

	/** AssetManager holds a reference for each asset stream until it is closed. */
	private int openAssets() throws Exception
	{
		// mNumRefs is private to AssetManager, so reflection opens it.
		Field references = AssetManager.class.getDeclaredField("mNumRefs");
		references.setAccessible(true);
		return references.getInt(activity.getAssets());
	}

	/** What Unity reads. */
	private static byte[] pixels(TextureDto texture) { return Glue.TextureLoader_GetBytes(texture.Pointer, texture.Length); }

	private static byte[] rows(byte[] top, byte[] bottom, int width)
	{
		// Two rows only: for width 4 and 3-byte pixels this gives 24 bytes, with the bottom row
		// starting at byte 12.
		byte[] bytes = new byte[2 * width * top.length];
		for (int i = 0; i < 2 * width; i++)
			System.arraycopy(i < width ? top : bottom, 0, bytes, i * top.length, top.length);
		return bytes;
	}

	/** The top half in one colour, the bottom half in another. */
	private static BufferedImage picture(int width, int height, int top, int bottom, int type)
	{
		BufferedImage image = new BufferedImage(width, height, type);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, y < height / 2 ? top : bottom);
		return image;
	}

	private String write(BufferedImage image, String format, String name) throws Exception
	{
		File file = new File(folder.getRoot(), name);
		// ImageIO.write returns false when no writer takes the format, which would otherwise show
		// up later as a misleading load failure.
		assertTrue(ImageIO.write(image, format, file));
		return file.getPath();
	}

	private static int green(int rgb) { return (rgb >> 8) & 0xFF; }
}
