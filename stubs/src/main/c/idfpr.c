/*
 * Stand-in for the MB-10000 USB fingerprint SDK's native part (com.example.idfpr.NativeAPI):
 * a simulated sensor (fpsim.h).
 */
#include "fpsim.h"

#define API(f) Java_com_example_idfpr_NativeAPI_##f

JNIEXPORT jint JNICALL API(FpCaptureImage)(JNIEnv *env, jobject thiz, jbyteArray buf, jintArray w, jintArray h)
{
	static unsigned char img[FP_W * FP_H];
	int ok = fp_capture(env, img, FP_W, FP_H);
	fp_put(env, buf, img, sizeof img);
	fp_set_int(env, w, FP_W);
	fp_set_int(env, h, FP_H);
	return ok;
}

/* image rows from the array's length, at most FP_H */
static int rows(JNIEnv *env, jbyteArray a)
{
	int r = (*env)->GetArrayLength(env, a) / FP_W;
	return r > FP_H ? FP_H : r;
}

JNIEXPORT jint JNICALL API(FpGetQualityScore)(JNIEnv *env, jobject thiz, jbyteArray buf, jbyteArray score)
{
	static unsigned char img[FP_W * FP_H];
	int h = rows(env, buf);
	fp_get(env, buf, img, FP_W * h);
	jbyte q = (jbyte)fp_quality(img, FP_W, h);
	(*env)->SetByteArrayRegion(env, score, 0, 1, &q);
	return 1;
}

JNIEXPORT jint JNICALL API(FpImageMatch)(JNIEnv *env, jobject thiz, jbyteArray a, jbyteArray b, jfloatArray score)
{
	static unsigned char img[FP_W * FP_H];
	signed char ta[FP_TPL], tb[FP_TPL];
	int ha = rows(env, a), hb = rows(env, b);
	fp_get(env, a, img, FP_W * ha);
	fp_template(img, FP_W, ha, ta);
	fp_get(env, b, img, FP_W * hb);
	fp_template(img, FP_W, hb, tb);
	jfloat s = 100 * fp_compare(ta, tb);
	(*env)->SetFloatArrayRegion(env, score, 0, 1, &s);
	return s >= 50 ? 1 : 0;
}
