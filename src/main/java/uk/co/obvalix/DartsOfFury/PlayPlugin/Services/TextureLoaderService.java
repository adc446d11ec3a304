/*
 * Decodes images from absolute paths or the app's assets into raw pixel buffers described by
 * TextureDto, with a pointer obtained from Glue for native code to read. load decodes a bitmap,
 * reads the channel count from the PNG header (non-PNGs count as 3), and hands the RGBA pixel copy
 * to Glue to repack for 1 or 3 channels. load_AlphaMasked writes a mask's first channel into a
 * main image's alpha. Failures give a one-pixel error texture with Success false. flipAndSave
 * rewrites an image file upside down in place.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Services;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters.TextureDto;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Glue;
import uk.co.obvalix.DartsOfFury.PlayPlugin.Y;

public class TextureLoaderService {

    private final AssetManager assetManager;

    public TextureLoaderService(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    /**
     * Overwrites the file with a vertically mirrored copy. A file that does not decode is only
     * logged and left untouched.
     */
    public void flipAndSave(String textureName) throws IOException {
        InputStream stream = new FileInputStream(new File(textureName));

        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        stream.close();

        if(bitmap == null){
            Y.Log("******************************** Bitmap was null for " + textureName + " *********************************");
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix flip = new Matrix();
        // Scales y by -1 about the centre, so y' = height - y. With height 100, y = 0 becomes 100
        // and y = 100 becomes 0, so the image keeps its bounds.
        flip.postScale(1f, -1f, width / 2f, height / 2f);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, true);

        Bitmap.CompressFormat format;
        // The format comes from the last three characters. "png" stays PNG, and anything else is
        // re-encoded as JPEG at quality 100; for example, "photo.jpeg" gives "peg". A name shorter
        // than three characters makes substring throw.
        String fileType = textureName.substring(textureName.length() - 3).toLowerCase();

        if(fileType.equals("png")){
            format = Bitmap.CompressFormat.PNG;
        } else {
            format = Bitmap.CompressFormat.JPEG;
        }

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(textureName);
            bitmap.compress(format, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
        } catch (Exception ex){
            Y.LogError(ex.getMessage());
            throw ex;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Every outcome returns a texture. It is the error texture when the file can't be opened or
     * decoded or its channel count can't be read. The stream stays open after decoding because
     * getChannels rewinds it to read the header.
     */
    public TextureDto load(String textureName) throws IOException {
        Bitmap bitmap;
        InputStream stream = loadTexture(textureName);
        if(stream == null){
            Y.Log("******************************** Stream was null for " + textureName + " *********************************");
            return createErrorTexture();
        }

        bitmap = BitmapFactory.decodeStream(stream);

        if(bitmap == null){
            Y.Log("******************************** Bitmap was null for " + textureName + " *********************************");
            stream.close();
            return createErrorTexture();
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        byte channels;
        String extension = textureName.substring(textureName.length() - 3).toLowerCase();

        try {
            channels = getChannels(extension, stream);
        }
        catch (IOException e){
            Y.Log("******************************** Couldn't detect the number of channels for " + textureName + " *********************************");
            Y.LogError(e.getMessage());
            return createErrorTexture();
        }
        finally {
            stream.close();
        }

        // getByteCount is row bytes times height. For a 4-byte-per-pixel decode of 256x256 that is
        // 262144 bytes, so every channel path starts from a full RGBA copy.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);

        TextureDto texture;

        // A 2-channel PNG (grey with alpha) falls to the error texture below, and that error
        // texture still receives the name.
        if(channels == 1) {
            // Strip off the red channel, which is all we need
            texture = process1Channel(width, height, buffer);
        } else if(channels == 3){
            texture = process3Channels(width, height, buffer);
        } else if (channels == 4){
            texture = process4Channels(width, height, buffer);
        } else {
            Y.Log("Unsupported # of channels: " + channels);
            texture = createErrorTexture();
        }

        texture.Name = textureName;
        return texture;
    }

    /**
     * Gives callers a usable pointer even on failure: a 1x1, 4-channel image whose length is 4*1*1
     * = 4 bytes.
     */
    private TextureDto createErrorTexture(){
        TextureDto texture = new TextureDto();

        texture.Channels = 4;
        texture.Height = 1;
        texture.Success = false;
        texture.Width = 1;

        int length = texture.Channels * texture.Width * texture.Height;

        // allocateDirect places the bytes outside the Java heap, where native code can address
        // them.
        ByteBuffer buffer = ByteBuffer.allocateDirect(length);

        // A single magenta-ish pixel
        buffer.put((byte)150); buffer.put((byte)0);   buffer.put((byte)255); buffer.put((byte)255);
        // Sets limit 4 and position 0 so the four written bytes read back from the start.
        buffer.flip();

        texture.Length = length;
        texture.Pointer = Glue.TextureLoader_GetPointerToBuffer(buffer);
        // Held so the pixels outlive this call while Unity reads them at Pointer.
        texture.Buffer = buffer;

        return texture;
    }

    /**
     * Maps the PNG colour type to a channel count. An indexed PNG (type 3) or an RGBA one (type 6)
     * counts as 4. Every non-PNG extension is treated as 3 channels.
     */
    private byte getChannels(String fileType, InputStream stream) throws IOException {
        if(fileType.equals("png")){
            byte colourType = getColourCodeFromPngHeader(stream);
            if(colourType == 0){
                return 1; // greyscale, 1 channel
            } else if(colourType == 4){
                return 2; // greyscale with alpha, 2 channels
            } else if (colourType == 2){
                return 3; // RGB, 3 channels
            } else {
                return 4; // anything else is treated as RGBA, 4 channels
            }
        }

        // Assume no alpha
        return 3;
    }

    // The PNG colour type byte sits at offset 25 of the file
    private byte getColourCodeFromPngHeader(InputStream stream) throws IOException {
        // The 8-byte signature, 4-byte chunk length, 4-byte IHDR tag, 4-byte width, 4-byte height
        // and 1-byte bit depth add up to the 25 bytes skipped. Resetting first undoes the read
        // position left by decoding. Resetting after leaves the stream at its start.
        stream.reset();
        stream.skip(25);
        // At end of stream read returns -1, which casts to byte -1 and so counts as 4 channels.
        int code = stream.read();
        stream.reset();
        return (byte)code;
    }

    /**
     * A leading slash means an absolute file path, read fully into a ByteArrayInputStream whose
     * reset returns to offset 0. Any other name is opened from assets. It returns null after
     * logging when the source can't be opened.
     */
    private InputStream loadTexture(String textureName){
        InputStream stream;
        try {
            if(textureName.startsWith("/")){
                File f = new File(textureName);
                FileInputStream inputStream = new FileInputStream(f);
                byte buf[] = new byte[(int)f.length()];
                inputStream.read(buf);
                inputStream.close();
                stream = new ByteArrayInputStream(buf);
            } else {
                stream = assetManager.open(textureName);
            }
        } catch (IOException e) {
            Y.Log("******************************** Couldn't load " + textureName + " *********************************");
            Y.LogError(e.getMessage());
            return null;
        }
        return stream;
    }

    /**
     * One byte per pixel, so 64x64 gives Length 4096. The same RGBA buffer is passed on, and
     * Length counts only its first width*height bytes.
     */
    private TextureDto process1Channel(int width, int height, ByteBuffer buffer){
        TextureDto texture = new TextureDto();
        texture.Channels = 1;
        texture.Width = width;
        texture.Height = height;
        texture.Success = true;

        int length = texture.Channels * texture.Width * texture.Height;

        // Strip off the other 3 channels, which we're throwing away
        Glue.TextureLoader_Process1Channel(buffer, length);
        texture.Pointer = Glue.TextureLoader_GetPointerToBuffer(buffer);
        texture.Length = length;
        texture.Buffer = buffer;

        return texture;
    }

    /**
     * Length is 3 bytes per pixel, so 64x64 gives 12288. Glue receives the pixel count, 4096 here,
     * rather than a byte count.
     */
    private TextureDto process3Channels(int width, int height, ByteBuffer buffer){
        TextureDto texture = new TextureDto();
        texture.Channels = 3;
        texture.Width = width;
        texture.Height = height;
        texture.Success = true;

        int pixelCount = texture.Width * texture.Height;
        int length = texture.Channels * pixelCount;

        // Strip off the alpha channel, which we're throwing away
        Glue.TextureLoader_Process3Channels(buffer, pixelCount);
        texture.Pointer = Glue.TextureLoader_GetPointerToBuffer(buffer);
        texture.Length = length;
        texture.Buffer = buffer;

        return texture;
    }

    /**
     * The RGBA copy already has 4 bytes per pixel, so the buffer is passed on unchanged. A 64x64
     * image gives Length 16384.
     */
    private TextureDto process4Channels(int width, int height, ByteBuffer buffer){
        TextureDto texture = new TextureDto();
        texture.Channels = 4;
        texture.Width = width;
        texture.Height = height;
        texture.Success = true;

        texture.Length = texture.Channels * texture.Height * texture.Width;
        texture.Buffer = buffer;
        texture.Pointer = Glue.TextureLoader_GetPointerToBuffer(texture.Buffer);

        return texture;
    }

    /**
     * Both images must open, decode and match in size, or the error texture is returned after
     * closing any stream that did open. Each copy is sized at 4*width*height bytes, so both
     * bitmaps are expected at 4 bytes per pixel; copyPixelsToBuffer throws if a buffer is smaller
     * than the bitmap.
     */
    public TextureDto load_AlphaMasked(String mainTexture, String alphaMaskTexture) throws IOException {
        InputStream stream = loadTexture(mainTexture);
        InputStream alphaMaskStream = loadTexture(alphaMaskTexture);

        if(stream == null){
            Y.Log("******************************** Stream was null for " + mainTexture + " *********************************");
            if(alphaMaskStream != null){
                alphaMaskStream.close();
            }
            return createErrorTexture();
        }

        if(alphaMaskStream == null){
            Y.Log("******************************** Stream was null for " + alphaMaskTexture + " *********************************");
            stream.close();
            return createErrorTexture();
        }

        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        Bitmap alphaMaskBitmap = BitmapFactory.decodeStream(alphaMaskStream);
        stream.close();
        alphaMaskStream.close();

        if(bitmap == null){
            Y.Log("******************************** Bitmap was null for " + mainTexture + " *********************************");
            return createErrorTexture();
        }

        if(alphaMaskBitmap == null){
            Y.Log("******************************** Bitmap was null for " + alphaMaskTexture + " *********************************");
            return createErrorTexture();
        }

        int width1 = bitmap.getWidth();
        int height1 = bitmap.getHeight();
        int width2 = alphaMaskBitmap.getWidth();
        int height2 = alphaMaskBitmap.getHeight();

        if(width1 != width2 || height1 != height2) {
            Y.Log("******************************** Main bitmap and alpha masked bitmap are of different size. (Main texture: " + mainTexture + "  alpha masked: " + alphaMaskTexture + ") *********************************");
            return createErrorTexture();
        }

        int length = 4 * width1 * height1;

        ByteBuffer mainBuffer = ByteBuffer.allocateDirect(length);
        // Only the main buffer is direct, because only its address is handed out; the mask buffer
        // is read in Java and then dropped.
        ByteBuffer alphaMaskBuffer = ByteBuffer.allocate(length);

        bitmap.copyPixelsToBuffer(mainBuffer);
        alphaMaskBitmap.copyPixelsToBuffer(alphaMaskBuffer);

        TextureDto texture = combine(width1, height1, mainBuffer, alphaMaskBuffer);

        texture.Name = mainTexture;
        return texture;
    }

    // Fuses a main texture with an alpha mask: the mask's first channel becomes the main texture's alpha
    private TextureDto combine(int width, int height, ByteBuffer mainBuffer, ByteBuffer alphaMaskBuffer){
        TextureDto texture = new TextureDto();
        texture.Channels = 4;
        texture.Width = width;
        texture.Height = height;
        texture.Success = true;

        int area = texture.Width * texture.Height;
        int length = 4 * area;

        // Byte 3 of each 4-byte pixel is alpha, and byte 0 of the mask is its first channel. For
        // pixel 2, mask byte 8 is copied into main byte 11.
        int alphaIndex = 3;
        int alphaMaskIndex = 0;

        for (int i = 0; i < area; i++){
            mainBuffer.position(alphaIndex);
            alphaMaskBuffer.position(alphaMaskIndex);
            mainBuffer.put(alphaMaskBuffer.get());

            alphaIndex += 4;
            alphaMaskIndex += 4;
        }

        texture.Pointer = Glue.TextureLoader_GetPointerToBuffer(mainBuffer);
        texture.Length = length;
        texture.Buffer = mainBuffer;

        // After the loop the position is 4*area, so flip sets the limit to length and rewinds the
        // position to 0 for readers of the buffer.
        mainBuffer.flip();

        return texture;
    }

}
