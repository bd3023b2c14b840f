/*
 * Stand-in for the fingerprint sensor, shared by the fingerprint stand-in libraries: the finger on the
 * sensor is the PGM (P5) image file that the system property fingerprint.image names (unset or
 * unreadable: no finger, a blank sensor). Templates hold the ridge orientation field of the image;
 * templates match by cosine similarity.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FP_W 256
#define FP_H 360
#define FP_GX 16
#define FP_GY 15
#define FP_TPL (2 + 2 * FP_GX * FP_GY) /* "FT" and one orientation vector per cell */

/* nearest-neighbour resize */
static void fp_scale(const unsigned char *src, int sw, int sh, unsigned char *dst, int dw, int dh)
{
	for (int y = 0; y < dh; y++)
		for (int x = 0; x < dw; x++)
			dst[y * dw + x] = src[(y * sh / dh) * sw + x * sw / dw];
}

/* Captures the finger into img (w x h); returns 1 with a finger, 0 with none (blank image). */
static int fp_capture(JNIEnv *env, unsigned char *img, int w, int h)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jstring key = (*env)->NewStringUTF(env, "fingerprint.image");
	jstring val = (jstring)(*env)->CallStaticObjectMethod(env, sys,
			(*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), key);
	int ok = 0;
	memset(img, 0xff, (size_t)w * h);
	if (val != NULL) {
		const char *path = (*env)->GetStringUTFChars(env, val, NULL);
		FILE *f = fopen(path, "rb");
		int iw, ih, max;
		if (f != NULL && fscanf(f, "P5 %d %d %d", &iw, &ih, &max) == 3 && iw > 0 && ih > 0 && max < 256
				&& fgetc(f) != EOF) {
			unsigned char *src = malloc((size_t)iw * ih);
			if (fread(src, 1, (size_t)iw * ih, f) == (size_t)iw * ih) {
				fp_scale(src, iw, ih, img, w, h);
				ok = 1;
			}
			free(src);
		}
		if (f != NULL)
			fclose(f);
		(*env)->ReleaseStringUTFChars(env, val, path);
	}
	return ok;
}

/* 0-100 from the grey-level spread; a blank sensor gives 0 */
static int fp_quality(const unsigned char *img, int w, int h)
{
	double s = 0, s2 = 0;
	int n = w * h;
	for (int i = 0; i < n; i++) {
		s += img[i];
		s2 += (double)img[i] * img[i];
	}
	double sd = sqrt(s2 / n - (s / n) * (s / n));
	return sd * 100 / 64 > 100 ? 100 : (int)(sd * 100 / 64);
}

/* Ridge orientation per cell, as the doubled-angle vector scaled by its coherence. */
static void fp_template(const unsigned char *img, int w, int h, signed char *tpl)
{
	int cw = w / FP_GX, ch = h / FP_GY;
	tpl[0] = 'F';
	tpl[1] = 'T';
	for (int cy = 0; cy < FP_GY; cy++)
		for (int cx = 0; cx < FP_GX; cx++) {
			double gxx = 0, gxy = 0, norm = 0;
			for (int y = cy * ch + 1; y < (cy + 1) * ch - 1; y++)
				for (int x = cx * cw + 1; x < (cx + 1) * cw - 1; x++) {
					double gx = img[y * w + x + 1] - img[y * w + x - 1];
					double gy = img[(y + 1) * w + x] - img[(y - 1) * w + x];
					gxx += gx * gx - gy * gy;
					gxy += 2 * gx * gy;
					norm += gx * gx + gy * gy;
				}
			signed char *v = tpl + 2 + 2 * (cy * FP_GX + cx);
			v[0] = norm > 0 ? (signed char)(127 * gxx / norm) : 0;
			v[1] = norm > 0 ? (signed char)(127 * gxy / norm) : 0;
		}
}

/* similarity 0-1 of two templates */
static float fp_compare(const signed char *a, const signed char *b)
{
	double ab = 0, aa = 0, bb = 0;
	for (int i = 2; i < FP_TPL; i++) {
		ab += a[i] * b[i];
		aa += a[i] * a[i];
		bb += b[i] * b[i];
	}
	return aa > 0 && bb > 0 && ab > 0 ? (float)(ab / sqrt(aa * bb)) : 0;
}

/* copies a Java byte array into buf (at most n bytes, the rest zero) */
static void fp_get(JNIEnv *env, jbyteArray a, void *buf, int n)
{
	int len = (*env)->GetArrayLength(env, a);
	memset(buf, 0, n);
	(*env)->GetByteArrayRegion(env, a, 0, len < n ? len : n, buf);
}

/* copies buf into a Java byte array (at most its length) */
static void fp_put(JNIEnv *env, jbyteArray a, const void *buf, int n)
{
	int len = (*env)->GetArrayLength(env, a);
	(*env)->SetByteArrayRegion(env, a, 0, len < n ? len : n, buf);
}

static inline void fp_set_int(JNIEnv *env, jintArray a, int v)
{
	if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
		(*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}
