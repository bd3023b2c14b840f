/*
 * Stand-in for the ID-SF fingerprint libraries libbiofp_e_lapi, libbiofp_e_lapj and
 * libbiofp_e_lapg (com.ZALBEZA.LAPI), built from this file each: a simulated sensor (fpsim.h).
 */
#include "fpsim.h"

#ifndef LAPI_NAME
#define LAPI_NAME "lapi"
#endif

#define LAPI(f) Java_com_ZALBEZA_LAPI_##f

JNIEXPORT jlong JNICALL LAPI(OpenDevice__I)(JNIEnv *env, jobject thiz, jint mode)
{
	return 1;
}

JNIEXPORT jlong JNICALL LAPI(OpenDevice__III)(JNIEnv *env, jobject thiz, jint type, jint pid, jint vid)
{
	return 1;
}

JNIEXPORT jint JNICALL LAPI(CloseDevice)(JNIEnv *env, jobject thiz, jlong dev)
{
	return 1;
}

JNIEXPORT jstring JNICALL LAPI(GetVersion)(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, "stand-in " LAPI_NAME " 1.0");
}

JNIEXPORT jstring JNICALL LAPI(GetRegisterID)(JNIEnv *env, jobject thiz, jlong dev)
{
	char id[32];
	snprintf(id, sizeof id, "%s%08lld", LAPI_NAME, (long long)dev);
	return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jint JNICALL LAPI(GetImage)(JNIEnv *env, jobject thiz, jlong dev, jbyteArray buf)
{
	static unsigned char img[FP_W * FP_H];
	int ok = fp_capture(env, img, FP_W, FP_H);
	fp_put(env, buf, img, sizeof img);
	return ok;
}

static unsigned char *image_of(JNIEnv *env, jbyteArray a, int w, int h)
{
	unsigned char *img = malloc((size_t)w * h);
	fp_get(env, a, img, w * h);
	return img;
}

JNIEXPORT jint JNICALL LAPI(GetImageQuality)(JNIEnv *env, jobject thiz, jbyteArray a, jint w, jint h)
{
	unsigned char *img = image_of(env, a, w, h);
	int q = fp_quality(img, w, h);
	free(img);
	return q;
}

JNIEXPORT jint JNICALL LAPI(GetImageStdQuality)(JNIEnv *env, jobject thiz, jbyteArray a)
{
	return LAPI(GetImageQuality)(env, thiz, a, FP_W, FP_H);
}

/* writes the template; returns the image quality */
JNIEXPORT jint JNICALL LAPI(CreateTemplate)(JNIEnv *env, jobject thiz, jbyteArray a, jint w, jint h, jbyteArray t)
{
	signed char tpl[FP_TPL];
	unsigned char *img = image_of(env, a, w, h);
	int q = fp_quality(img, w, h);
	fp_template(img, w, h, tpl);
	free(img);
	fp_put(env, t, tpl, FP_TPL);
	return q;
}

JNIEXPORT jint JNICALL LAPI(CreateStdTemplate)(JNIEnv *env, jobject thiz, jbyteArray a, jbyteArray t)
{
	return LAPI(CreateTemplate)(env, thiz, a, FP_W, FP_H, t);
}

JNIEXPORT jfloat JNICALL LAPI(CompareTemplates)(JNIEnv *env, jobject thiz, jbyteArray a, jbyteArray b)
{
	signed char ta[FP_TPL], tb[FP_TPL];
	fp_get(env, a, ta, FP_TPL);
	fp_get(env, b, tb, FP_TPL);
	return fp_compare(ta, tb);
}

JNIEXPORT jfloat JNICALL LAPI(CompareStdTemplates)(JNIEnv *env, jobject thiz, jbyteArray a, jbyteArray b)
{
	return LAPI(CompareTemplates)(env, thiz, a, b);
}
