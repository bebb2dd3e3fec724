/* The native library odin: DirectBuffer.arraycopy copies length elements of a Java array,
   from srcOffset on, into a direct buffer at element dstOffset. */
#include <jni.h>
#include <string.h>

static void copy(JNIEnv *env, jarray src, jint srcOffset, jobject dst, jint dstOffset,
                 jint length, size_t size)
{
    char *to = (*env)->GetDirectBufferAddress(env, dst);
    char *from;

    if (to == NULL || length <= 0)
        return;
    from = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    if (from == NULL)
        return;
    memcpy(to + (size_t)dstOffset * size, from + (size_t)srcOffset * size, (size_t)length * size);
    (*env)->ReleasePrimitiveArrayCritical(env, src, from, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_syvolor_odin_utils_DirectBuffer_arraycopy___3BILjava_nio_Buffer_2II(
    JNIEnv *env, jclass cls, jbyteArray src, jint srcOffset, jobject dst, jint dstOffset, jint length)
{
    copy(env, src, srcOffset, dst, dstOffset, length, 1);
}

JNIEXPORT void JNICALL Java_com_syvolor_odin_utils_DirectBuffer_arraycopy___3FILjava_nio_Buffer_2II(
    JNIEnv *env, jclass cls, jfloatArray src, jint srcOffset, jobject dst, jint dstOffset, jint length)
{
    copy(env, src, srcOffset, dst, dstOffset, length, sizeof(jfloat));
}

JNIEXPORT void JNICALL Java_com_syvolor_odin_utils_DirectBuffer_arraycopy___3IILjava_nio_Buffer_2II(
    JNIEnv *env, jclass cls, jintArray src, jint srcOffset, jobject dst, jint dstOffset, jint length)
{
    copy(env, src, srcOffset, dst, dstOffset, length, sizeof(jint));
}
