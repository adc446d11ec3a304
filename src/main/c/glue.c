/*
 * The plug-in's native library, loaded by Glue: texture pixels that Unity reads by address, and
 * the sign-in results that reach Unity through Y.SendMessageToUnityHandler.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GLUE(name) JNICALL Java_uk_co_obvalix_DartsOfFury_PlayPlugin_Glue_##name

/*** Textures *****************************************************************************************************************/
JNIEXPORT jlong GLUE(TextureLoader_1GetPointerToBuffer)(JNIEnv *env, jclass glue, jobject buffer)
{
	return (jlong)(intptr_t)(*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT jbyteArray GLUE(TextureLoader_1GetBytes)(JNIEnv *env, jclass glue, jlong address, jint length)
{
	jbyteArray bytes = (*env)->NewByteArray(env, length);
	if (bytes != NULL)
		(*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *)(intptr_t)address);
	return bytes;
}

/* Keeps the first byte of each 4-byte pixel, packed from the buffer's start. */
JNIEXPORT void GLUE(TextureLoader_1Process1Channel)(JNIEnv *env, jclass glue, jobject buffer, jint len)
{
	unsigned char *pixels = (*env)->GetDirectBufferAddress(env, buffer);
	for (jint i = 0; i < len; i++)
		pixels[i] = pixels[4 * i];
}

/* Keeps the first three bytes of each 4-byte pixel, packed from the buffer's start. */
JNIEXPORT void GLUE(TextureLoader_1Process3Channels)(JNIEnv *env, jclass glue, jobject buffer, jint len)
{
	unsigned char *pixels = (*env)->GetDirectBufferAddress(env, buffer);
	for (jint i = 0; i < len; i++)
		memmove(pixels + 3 * i, pixels + 4 * i, 3);
}

/*** Sign-in results **********************************************************************************************************/
/* Sends the result to Unity: target AuthAdapter.target, the entry point's name as the message. */
static void tell_unity(JNIEnv *env, const char *message, jstring args)
{
	jclass auth = (*env)->FindClass(env, "uk/co/obvalix/DartsOfFury/PlayPlugin/Adapters/AuthAdapter");
	jobject target = (*env)->GetStaticObjectField(env, auth, (*env)->GetStaticFieldID(env, auth, "target", "Ljava/lang/String;"));
	jclass y = (*env)->FindClass(env, "uk/co/obvalix/DartsOfFury/PlayPlugin/Y");
	jmethodID send = (*env)->GetStaticMethodID(env, y, "SendMessageToUnityHandler", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, y, send, target, (*env)->NewStringUTF(env, message), args);
}

/* "codes: text", the way Google_Error gives "code: message"; a null text reads "null". */
static jstring with_codes(JNIEnv *env, const char *codes, jstring text)
{
	const char *chars = text == NULL ? "null" : (*env)->GetStringUTFChars(env, text, NULL);
	size_t size = strlen(codes) + strlen(chars) + 3;
	char *joined = malloc(size);
	snprintf(joined, size, "%s: %s", codes, chars);
	if (text != NULL)
		(*env)->ReleaseStringUTFChars(env, text, chars);
	jstring result = (*env)->NewStringUTF(env, joined);
	free(joined);
	return result;
}

static void tell_unity_error(JNIEnv *env, const char *message, jstring error, jint code)
{
	char codes[16];
	snprintf(codes, sizeof codes, "%d", (int)code);
	tell_unity(env, message, with_codes(env, codes, error));
}

JNIEXPORT void GLUE(FacebookAuth_1ReauthoriseOnSuccess)(JNIEnv *env, jclass glue, jstring accessToken)
{
	tell_unity(env, "FacebookAuth_ReauthoriseOnSuccess", accessToken);
}

JNIEXPORT void GLUE(FacebookAuth_1ReauthoriseOnCancel)(JNIEnv *env, jclass glue)
{
	tell_unity(env, "FacebookAuth_ReauthoriseOnCancel", NULL);
}

JNIEXPORT void GLUE(FacebookAuth_1ReauthoriseOnError)(JNIEnv *env, jclass glue, jstring error, jint code)
{
	tell_unity_error(env, "FacebookAuth_ReauthoriseOnError", error, code);
}

JNIEXPORT void GLUE(FacebookAuth_1SignInOnSuccess)(JNIEnv *env, jclass glue, jstring accessToken)
{
	tell_unity(env, "FacebookAuth_SignInOnSuccess", accessToken);
}

JNIEXPORT void GLUE(FacebookAuth_1SignInOnError)(JNIEnv *env, jclass glue, jstring error, jint code)
{
	tell_unity_error(env, "FacebookAuth_SignInOnError", error, code);
}

JNIEXPORT void GLUE(FacebookAuth_1SignInOnCancel)(JNIEnv *env, jclass glue)
{
	tell_unity(env, "FacebookAuth_SignInOnCancel", NULL);
}

JNIEXPORT void GLUE(GoogleAuth_1SignInOnSuccess)(JNIEnv *env, jclass glue, jstring idToken)
{
	tell_unity(env, "GoogleAuth_SignInOnSuccess", idToken);
}

JNIEXPORT void GLUE(GoogleAuth_1SignInOnError)(JNIEnv *env, jclass glue, jstring message, jint messageId, jint statusCode)
{
	char codes[32];
	snprintf(codes, sizeof codes, "%d: %d", (int)messageId, (int)statusCode);
	tell_unity(env, "GoogleAuth_SignInOnError", with_codes(env, codes, message));
}

JNIEXPORT void GLUE(GoogleAuth_1SignInOnCancel)(JNIEnv *env, jclass glue)
{
	tell_unity(env, "GoogleAuth_SignInOnCancel", NULL);
}
