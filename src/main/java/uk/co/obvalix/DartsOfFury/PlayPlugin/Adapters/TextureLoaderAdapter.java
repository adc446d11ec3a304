/*
 * Static entry points that pass texture loading, alpha-masked loading and flip-and-save on to a
 * single TextureLoaderService built from the AssetManager given to InitialiseFromJava. That call
 * must come first, because every other method uses the service without a null check. IOExceptions
 * from the service reach the caller unchanged.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin.Adapters;

import android.content.res.AssetManager;

import java.io.IOException;

import uk.co.obvalix.DartsOfFury.PlayPlugin.Services.TextureLoaderService;

public class TextureLoaderAdapter
{
	/*** Private Members ***********************************************************************************************/
	private static TextureLoaderService service;

	/*** Public Methods ***********************************************************************************************/
	public static void InitialiseFromJava(AssetManager assetManager) { service = new TextureLoaderService(assetManager); }

	public static void FlipAndSave(String goPath) throws IOException {service.flipAndSave(goPath);}
	public static TextureDto Load(String goPath) throws IOException { return service.load(goPath); }
	/**
	 * The texture path goes first and the mask path second, in the same order the service takes
	 * them.
	 */
	public static TextureDto LoadAlphaMasked(String textureGoPath, String maskGoPath) throws IOException { return service.load_AlphaMasked(textureGoPath, maskGoPath); }
}
