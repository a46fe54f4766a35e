/*
 * Stand-in for the maker's native library hello-jniV5 (SipService's c, a and b): c keeps the key,
 * a and b run a reversible byte transform keyed by it (a encrypts, b decrypts).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static uint16_t *key;
static int keyLen;

/* Stores the key; returns its length. */
JNIEXPORT jint JNICALL Java_com_prirara_zeo_service_SipService_c(JNIEnv *env, jclass cls, jobject context, jshortArray k)
{
    int n = k == NULL ? 0 : (*env)->GetArrayLength(env, k);
    uint16_t *copy = malloc(n > 0 ? n * sizeof(uint16_t) : 1);
    if (copy == NULL)
        return -1;
    if (n > 0)
        (*env)->GetShortArrayRegion(env, k, 0, n, (jshort *) copy);
    free(key);
    key = copy;
    keyLen = n;
    return n;
}

/* Byte i of the key stream: a xorshift generator seeded from the key and stepped with its words. */
static uint32_t next(uint32_t *s, int i)
{
    *s ^= *s << 13;
    *s ^= *s >> 17;
    *s ^= *s << 5;
    return (*s + key[i % keyLen]) & 0xff;
}

static uint32_t seed(void)
{
    uint32_t s = 2166136261u;
    for (int i = 0; i < keyLen; i++)
        s = (s ^ key[i]) * 16777619u;
    return s ? s : 1;
}

/* Each output byte also depends on the one before, so equal input bytes give different outputs. */
static jint run(JNIEnv *env, jbyteArray in, jint inLen, jbyteArray out, jint outLen, int encrypt)
{
    if (keyLen == 0 || in == NULL || out == NULL || inLen < 0 || inLen > (*env)->GetArrayLength(env, in)
            || outLen < inLen || outLen > (*env)->GetArrayLength(env, out))
        return -1;
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    uint32_t s = seed(), prev = s & 0xff;
    for (int i = 0; i < inLen; i++) {
        uint32_t b = (uint8_t) src[i], k = next(&s, i);
        if (encrypt) {
            dst[i] = (jbyte) (((b ^ k) + prev) & 0xff);
            prev = (uint8_t) dst[i];
        } else {
            dst[i] = (jbyte) (((b - prev) & 0xff) ^ k);
            prev = b;
        }
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return inLen;
}

JNIEXPORT jint JNICALL Java_com_prirara_zeo_service_SipService_a(JNIEnv *env, jclass cls, jbyteArray in, jint inLen, jbyteArray out, jint outLen)
{
    return run(env, in, inLen, out, outLen, 1);
}

JNIEXPORT jint JNICALL Java_com_prirara_zeo_service_SipService_b(JNIEnv *env, jclass cls, jbyteArray in, jint inLen, jbyteArray out, jint outLen)
{
    return run(env, in, inLen, out, outLen, 0);
}
