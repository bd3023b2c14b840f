/*
 * Stand-in for the IAIK PKCS#11 wrapper library (libPKCS11wrapper.so) together with a vendor
 * PKCS#11 module: the natives of iaik.pkcs.pkcs11.Module over one software token in slot 1.
 * The token keeps its state in this process: user PIN "123456" (4 to 16 characters), a login
 * shared by all sessions, random bytes from /dev/urandom. Errors are PKCS#11 return codes,
 * thrown as iaik.pkcs.pkcs11.wrapper.PKCS11Exception.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define CKR_SLOT_ID_INVALID 0x03L
#define CKR_FUNCTION_FAILED 0x06L
#define CKR_ARGUMENTS_BAD 0x07L
#define CKR_PIN_INCORRECT 0xA0L
#define CKR_PIN_LEN_RANGE 0xA2L
#define CKR_SESSION_COUNT 0xB1L
#define CKR_SESSION_HANDLE_INVALID 0xB3L
#define CKR_USER_ALREADY_LOGGED_IN 0x100L
#define CKR_USER_NOT_LOGGED_IN 0x101L
#define CKR_CRYPTOKI_NOT_INITIALIZED 0x190L
#define CKR_CRYPTOKI_ALREADY_INITIALIZED 0x191L

#define SLOT_ID 1
#define MAX_SESSIONS 8
#define MIN_PIN 4
#define MAX_PIN 16

static int initialized;
static int sessions[MAX_SESSIONS];
static int logged_in;
static char user_pin[MAX_PIN + 1] = "123456";

static void throw_rv(JNIEnv *env, jlong rv)
{
	jclass c = (*env)->FindClass(env, "iaik/pkcs/pkcs11/wrapper/PKCS11Exception");
	jobject e = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), rv);
	(*env)->Throw(env, (jthrowable) e);
}

/* CKR_OK, or the code that is also thrown */
static jlong check(JNIEnv *env, jlong rv)
{
	if (rv)
		throw_rv(env, rv);
	return rv;
}

static jlong check_session(JNIEnv *env, jlong h)
{
	if (!initialized)
		return check(env, CKR_CRYPTOKI_NOT_INITIALIZED);
	if (h < 1 || h > MAX_SESSIONS || !sessions[h - 1])
		return check(env, CKR_SESSION_HANDLE_INVALID);
	return 0;
}

/* copies a Java string of MIN_PIN..MAX_PIN characters into pin */
static jlong get_pin(JNIEnv *env, jstring s, char *pin)
{
	if (s == NULL)
		return check(env, CKR_ARGUMENTS_BAD);
	jsize n = (*env)->GetStringUTFLength(env, s);
	if (n < MIN_PIN || n > MAX_PIN)
		return check(env, CKR_PIN_LEN_RANGE);
	(*env)->GetStringUTFRegion(env, s, 0, (*env)->GetStringLength(env, s), pin);
	pin[n] = 0;
	return 0;
}

JNIEXPORT void JNICALL Java_iaik_pkcs_pkcs11_Module_initializeNative(JNIEnv *env, jclass c)
{
	if (!check(env, initialized ? CKR_CRYPTOKI_ALREADY_INITIALIZED : 0))
		initialized = 1;
}

JNIEXPORT void JNICALL Java_iaik_pkcs_pkcs11_Module_finalizeNative(JNIEnv *env, jclass c)
{
	if (!check(env, initialized ? 0 : CKR_CRYPTOKI_NOT_INITIALIZED)) {
		initialized = logged_in = 0;
		memset(sessions, 0, sizeof(sessions));
	}
}

JNIEXPORT jlongArray JNICALL Java_iaik_pkcs_pkcs11_Module_slotIds(JNIEnv *env, jclass c, jboolean present)
{
	if (check(env, initialized ? 0 : CKR_CRYPTOKI_NOT_INITIALIZED))
		return NULL;
	jlong slot = SLOT_ID;
	jlongArray a = (*env)->NewLongArray(env, 1);
	(*env)->SetLongArrayRegion(env, a, 0, 1, &slot);
	return a;
}

/* label, manufacturerID, model, serialNumber, hardwareVersion, firmwareVersion, minPinLen, maxPinLen */
JNIEXPORT jobjectArray JNICALL Java_iaik_pkcs_pkcs11_Module_getTokenInfo(JNIEnv *env, jclass c, jlong slot)
{
	if (check(env, !initialized ? CKR_CRYPTOKI_NOT_INITIALIZED : slot != SLOT_ID ? CKR_SLOT_ID_INVALID : 0))
		return NULL;
	char min[8], max[8];
	snprintf(min, sizeof(min), "%d", MIN_PIN);
	snprintf(max, sizeof(max), "%d", MAX_PIN);
	const char *info[] = { "Soft Token", "Stand-in", "SOFT-P11", "0000000000000001", "1.0", "1.0", min, max };
	jobjectArray a = (*env)->NewObjectArray(env, 8, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < 8; i++)
		(*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, info[i]));
	return a;
}

JNIEXPORT jlong JNICALL Java_iaik_pkcs_pkcs11_Module_openSession(JNIEnv *env, jclass c, jlong slot)
{
	if (check(env, !initialized ? CKR_CRYPTOKI_NOT_INITIALIZED : slot != SLOT_ID ? CKR_SLOT_ID_INVALID : 0))
		return 0;
	for (int i = 0; i < MAX_SESSIONS; i++) {
		if (!sessions[i]) {
			sessions[i] = 1;
			return i + 1;
		}
	}
	check(env, CKR_SESSION_COUNT);
	return 0;
}

JNIEXPORT void JNICALL Java_iaik_pkcs_pkcs11_Module_closeSession(JNIEnv *env, jclass c, jlong h)
{
	if (check_session(env, h))
		return;
	sessions[h - 1] = 0;
	int open = 0;
	for (int i = 0; i < MAX_SESSIONS; i++)
		open |= sessions[i];
	if (!open)
		logged_in = 0;
}

JNIEXPORT void JNICALL Java_iaik_pkcs_pkcs11_Module_login(JNIEnv *env, jclass c, jlong h, jstring pin)
{
	char p[MAX_PIN + 1];
	if (check_session(env, h) || check(env, logged_in ? CKR_USER_ALREADY_LOGGED_IN : 0) || get_pin(env, pin, p))
		return;
	if (!check(env, strcmp(p, user_pin) ? CKR_PIN_INCORRECT : 0))
		logged_in = 1;
}

JNIEXPORT void JNICALL Java_iaik_pkcs_pkcs11_Module_logout(JNIEnv *env, jclass c, jlong h)
{
	if (!check_session(env, h) && !check(env, logged_in ? 0 : CKR_USER_NOT_LOGGED_IN))
		logged_in = 0;
}

JNIEXPORT void JNICALL Java_iaik_pkcs_pkcs11_Module_setPIN(JNIEnv *env, jclass c, jlong h, jstring oldPin, jstring newPin)
{
	char o[MAX_PIN + 1], n[MAX_PIN + 1];
	if (check_session(env, h) || get_pin(env, oldPin, o) || get_pin(env, newPin, n))
		return;
	if (!check(env, strcmp(o, user_pin) ? CKR_PIN_INCORRECT : 0))
		strcpy(user_pin, n);
}

JNIEXPORT jbyteArray JNICALL Java_iaik_pkcs_pkcs11_Module_generateRandom(JNIEnv *env, jclass c, jlong h, jint len)
{
	if (check_session(env, h) || check(env, len < 0 ? CKR_ARGUMENTS_BAD : 0))
		return NULL;
	jbyteArray a = (*env)->NewByteArray(env, len);
	jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
	FILE *f = fopen("/dev/urandom", "rb");
	size_t got = f ? fread(b, 1, len, f) : 0;
	if (f)
		fclose(f);
	(*env)->ReleaseByteArrayElements(env, a, b, 0);
	if (check(env, got == (size_t) len ? 0 : CKR_FUNCTION_FAILED))
		return NULL;
	return a;
}
