/*
 * Stand-in for libserial_port (android_serialport_api): opens the path it is given as a raw
 * serial line. Also opens the pseudo terminal of the simulated ID-card reader
 * (standin.idcard.SimulatedSamReader).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

static speed_t speed(int baud)
{
	switch (baud) {
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	default: return B115200;
	}
}

static int make_raw(int fd, int baud)
{
	struct termios t;
	if (tcgetattr(fd, &t) != 0)
		return -1;
	cfmakeraw(&t);
	cfsetispeed(&t, speed(baud));
	cfsetospeed(&t, speed(baud));
	return tcsetattr(fd, TCSANOW, &t);
}

static jobject fd_object(JNIEnv *env, int fd)
{
	jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "fd", "I"), fd);
	return o;
}

JNIEXPORT jobject JNICALL Java_android_1serialport_1api_SerialPort_open(JNIEnv *env, jclass cls,
		jstring path, jint baudrate, jint flags)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(p, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (fd < 0)
		return NULL;
	if (make_raw(fd, baudrate) != 0) {
		close(fd);
		return NULL;
	}
	return fd_object(env, fd);
}

JNIEXPORT void JNICALL Java_android_1serialport_1api_SerialPort_close(JNIEnv *env, jobject thiz)
{
	jclass c = (*env)->GetObjectClass(env, thiz);
	jobject fdo = (*env)->GetObjectField(env, thiz,
			(*env)->GetFieldID(env, c, "fileDescriptor", "Ljava/io/FileDescriptor;"));
	if (fdo == NULL)
		return;
	jclass fc = (*env)->GetObjectClass(env, fdo);
	close((*env)->GetIntField(env, fdo, (*env)->GetFieldID(env, fc, "fd", "I")));
}

JNIEXPORT jobject JNICALL Java_standin_idcard_SimulatedSamReader_openPty(JNIEnv *env, jclass cls,
		jobjectArray slavePath)
{
	int m = posix_openpt(O_RDWR | O_NOCTTY);
	if (m < 0 || grantpt(m) != 0 || unlockpt(m) != 0)
		return NULL;
	const char *name = ptsname(m);
	/* the simulator keeps one slave open, so the line stays up between users */
	int s = open(name, O_RDWR | O_NOCTTY);
	if (s < 0 || make_raw(s, 115200) != 0)
		return NULL;
	(*env)->SetObjectArrayElement(env, slavePath, 0, (*env)->NewStringUTF(env, name));
	return fd_object(env, m);
}
