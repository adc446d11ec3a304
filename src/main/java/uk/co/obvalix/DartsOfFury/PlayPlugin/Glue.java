/*
 * Declares functions implemented in the native glue library: texture-buffer helpers, and callbacks
 * that report Facebook reauthorisation or sign-in and Google sign-in outcomes as tokens, error
 * text and codes. The static initializer loads the library the first time the class is used. If
 * the library is missing, that first use fails with UnsatisfiedLinkError.
 */
package uk.co.obvalix.DartsOfFury.PlayPlugin;

import java.nio.ByteBuffer;

public class Glue
{
	static { System.loadLibrary("glue"); }

	/*** Public Methods ***********************************************************************************************************/
	public static native long TextureLoader_GetPointerToBuffer(ByteBuffer image_buffer);
	public static native byte[] TextureLoader_GetBytes(long address, int length);
	/**
	 * Each processing call takes the bitmap buffer and its length in len, with one variant for 1
	 * channel and one for 3.
	 */
	public static native void TextureLoader_Process1Channel(ByteBuffer bitmapData, int len);
	public static native void TextureLoader_Process3Channels(ByteBuffer bitmapData, int len);

	public static native void FacebookAuth_ReauthoriseOnSuccess(String accessToken);
	public static native void FacebookAuth_ReauthoriseOnCancel();
	public static native void FacebookAuth_ReauthoriseOnError(String error, int code);
	public static native void FacebookAuth_SignInOnSuccess(String accessToken);
	public static native void FacebookAuth_SignInOnError(String error, int code);
	public static native void FacebookAuth_SignInOnCancel();
	public static native void GoogleAuth_SignInOnSuccess(String idToken);
	public static native void GoogleAuth_SignInOnError(String message, int messageId, int statusCode);
	public static native void GoogleAuth_SignInOnCancel();
}
