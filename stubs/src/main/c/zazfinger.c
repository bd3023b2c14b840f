/*
 * Stand-in for the MB-1000 fingerprint module library libZAZFinger_BR (com.EvraRia.NETLH_E): a
 * simulated sensor (fpsim.h) with two character buffers and a library of enrolled slots kept for
 * the life of the process. Commands return 1 once carried out; the module's status goes in
 * _ErrFlag[0] (0 OK, 0x04 no finger, 0x06 no features, 0x07 no match, 0x08 not found,
 * 0x0a slot out of range, 0x0e delete failed).
 */
#include "fpsim.h"

#define NET(f) Java_com_EvraRia_NETLH_1E_##f
#define SLOTS 1000

static unsigned char image[FP_W * FP_H];
static int image_h = FP_H;
static signed char chars[3][FP_TPL];
static signed char library[SLOTS][FP_TPL];
static char enrolled[SLOTS];

JNIEXPORT jint JNICALL NET(ConfigCommParameterUDisk)(JNIEnv *env, jobject thiz, jint udisk, jint debug)
{
	return 1;
}

JNIEXPORT void JNICALL NET(CommClose)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jint JNICALL NET(CmdDeviceInitGetPath)(JNIEnv *env, jobject thiz, jbyteArray path)
{
	fp_put(env, path, "/dev/sg0", 9);
	return 1;
}

JNIEXPORT jint JNICALL NET(CmdDetectFinger)(JNIEnv *env, jobject thiz, jintArray err)
{
	static unsigned char probe[FP_W * FP_H];
	fp_set_int(env, err, fp_capture(env, probe, FP_W, FP_H) ? 0 : 0x04);
	return 1;
}

JNIEXPORT jint JNICALL NET(CmdGetRedressImage)(JNIEnv *env, jobject thiz, jintArray err)
{
	image_h = FP_H;
	fp_set_int(env, err, fp_capture(env, image, FP_W, FP_H) ? 0 : 0x04);
	return 1;
}

static jint upload(JNIEnv *env, jbyteArray buf, int h)
{
	unsigned char *out = malloc((size_t)FP_W * h);
	fp_scale(image, FP_W, image_h, out, FP_W, h);
	fp_put(env, buf, out, FP_W * h);
	free(out);
	return 1;
}

JNIEXPORT jint JNICALL NET(CmdUpLoadRedressImage)(JNIEnv *env, jobject thiz, jbyteArray buf)
{
	return upload(env, buf, 288);
}

JNIEXPORT jint JNICALL NET(CmdUpLoadRedressImage256x360)(JNIEnv *env, jobject thiz, jbyteArray buf)
{
	return upload(env, buf, FP_H);
}

JNIEXPORT jint JNICALL NET(CmdDownLoadImagebyte)(JNIEnv *env, jobject thiz, jbyteArray buf, jint len)
{
	image_h = len / FP_W > FP_H ? FP_H : len / FP_W;
	fp_get(env, buf, image, FP_W * image_h);
	return 1;
}

JNIEXPORT jint JNICALL NET(CmdOnDefinition)(JNIEnv *env, jobject thiz, jbyteArray buf, jint len)
{
	static unsigned char img[FP_W * FP_H];
	int h = len / FP_W > FP_H ? FP_H : len / FP_W;
	fp_get(env, buf, img, FP_W * h);
	return fp_quality(img, FP_W, h);
}

static int buffer_id(int id)
{
	return id == 2 ? 2 : 1;
}

JNIEXPORT jint JNICALL NET(CmdGenChar)(JNIEnv *env, jobject thiz, jint id, jintArray err)
{
	if (fp_quality(image, FP_W, image_h) < 30) {
		fp_set_int(env, err, 0x06);
		return 1;
	}
	fp_template(image, FP_W, image_h, chars[buffer_id(id)]);
	fp_set_int(env, err, 0);
	return 1;
}

JNIEXPORT jint JNICALL NET(CmdGetChar)(JNIEnv *env, jobject thiz, jint id, jbyteArray buf, jintArray err)
{
	fp_put(env, buf, chars[buffer_id(id)], FP_TPL);
	fp_set_int(env, err, 0);
	return 1;
}

JNIEXPORT jint JNICALL NET(CmdGetCharExt)(JNIEnv *env, jobject thiz, jint id, jbyteArray buf, jintArray err)
{
	return NET(CmdGetChar)(env, thiz, id, buf, err);
}

JNIEXPORT jint JNICALL NET(CmdPutChar)(JNIEnv *env, jobject thiz, jint id, jbyteArray buf, jintArray err)
{
	fp_get(env, buf, chars[buffer_id(id)], FP_TPL);
	fp_set_int(env, err, 0);
	return 1;
}

JNIEXPORT jint JNICALL NET(CmdPutCharExt)(JNIEnv *env, jobject thiz, jint id, jbyteArray buf, jintArray err)
{
	return NET(CmdPutChar)(env, thiz, id, buf, err);
}

JNIEXPORT jint JNICALL NET(CmdMatchChar)(JNIEnv *env, jobject thiz, jintArray score, jintArray err)
{
	int s = (int)(100 * fp_compare(chars[1], chars[2]));
	fp_set_int(env, score, s);
	fp_set_int(env, err, s >= 50 ? 0 : 0x07);
	return 1;
}

JNIEXPORT jint JNICALL NET(CmdSearchChar)(JNIEnv *env, jobject thiz, jint id, jintArray index, jintArray score,
		jintArray err)
{
	int best = -1, bestScore = 0;
	for (int i = 0; i < SLOTS; i++) {
		int s = enrolled[i] ? (int)(100 * fp_compare(chars[buffer_id(id)], library[i])) : 0;
		if (s > bestScore) {
			best = i;
			bestScore = s;
		}
	}
	if (bestScore < 50) {
		fp_set_int(env, err, 0x08);
		return 1;
	}
	fp_set_int(env, index, best);
	fp_set_int(env, score, bestScore);
	fp_set_int(env, err, 0);
	return 1;
}

JNIEXPORT jint JNICALL NET(CmdStoreChar)(JNIEnv *env, jobject thiz, jint slot, jintArray index, jintArray score,
		jintArray err)
{
	if (slot < 0 || slot >= SLOTS) {
		fp_set_int(env, err, 0x0a);
		return 1;
	}
	memcpy(library[slot], chars[1], FP_TPL);
	enrolled[slot] = 1;
	fp_set_int(env, index, slot);
	fp_set_int(env, err, 0);
	return 1;
}

JNIEXPORT jint JNICALL NET(CmdDelChar)(JNIEnv *env, jobject thiz, jint slot, jintArray err)
{
	if (slot < 0 || slot >= SLOTS) {
		fp_set_int(env, err, 0x0e);
		return 1;
	}
	enrolled[slot] = 0;
	fp_set_int(env, err, 0);
	return 1;
}

JNIEXPORT jint JNICALL NET(CmdEmptyChar)(JNIEnv *env, jobject thiz, jintArray err)
{
	memset(enrolled, 0, sizeof enrolled);
	fp_set_int(env, err, 0);
	return 1;
}

JNIEXPORT jint JNICALL NET(CmdResumeFactory)(JNIEnv *env, jobject thiz, jintArray err)
{
	return NET(CmdEmptyChar)(env, thiz, err);
}

JNIEXPORT jint JNICALL NET(CmdGetMBIndex)(JNIEnv *env, jobject thiz, jbyteArray buf, jint first, jint size,
		jintArray err)
{
	int len = (*env)->GetArrayLength(env, buf);
	for (int k = 0; k < size && k < len; k++) {
		jbyte used = first + k < SLOTS && enrolled[first + k];
		(*env)->SetByteArrayRegion(env, buf, k, 1, &used);
	}
	fp_set_int(env, err, 0);
	return 1;
}

static void set_string(JNIEnv *env, jobject o, jclass c, const char *field, const char *value)
{
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, field, "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, value));
}

JNIEXPORT jint JNICALL NET(CmdReadParaTable)(JNIEnv *env, jobject thiz, jobject table, jintArray err)
{
	jclass c = (*env)->GetObjectClass(env, table);
	(*env)->SetIntField(env, table, (*env)->GetFieldID(env, c, "dwFingerNum", "I"), SLOTS);
	set_string(env, table, c, "cproductModel", "MB-1000 stand-in");
	set_string(env, table, c, "cSWVersion", "1.0");
	set_string(env, table, c, "cManuFacture", "stubs");
	fp_set_int(env, err, 0);
	return 1;
}
