/*
 * Stand-in for the native game engine (liblba.so). It defines each native method that the Java side
 * declares and keeps a journal of the calls, one line each, that a test reads and clears through
 * EngineJournal.take(). Input handed to the engine is answered as consumed. It prints nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static char s_journal[65536];
static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;

static void record(const char *line)
{
	pthread_mutex_lock(&s_lock);
	size_t used = strlen(s_journal);
	if (used + strlen(line) + 2 < sizeof(s_journal)) {
		strcat(s_journal, line);
		strcat(s_journal, "\n");
	}
	pthread_mutex_unlock(&s_lock);
}

static void recordf(const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof(line), format, args);
	va_end(args);
	record(line);
}

static void recordString(JNIEnv *env, const char *name, jstring value)
{
	const char *text = (*env)->GetStringUTFChars(env, value, NULL);
	recordf("%s %s", name, text);
	(*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT jstring JNICALL Java_com_evsavex_android_EngineJournal_take(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&s_lock);
	jstring journal = (*env)->NewStringUTF(env, s_journal);
	s_journal[0] = 0;
	pthread_mutex_unlock(&s_lock);
	return journal;
}

JNIEXPORT void JNICALL Java_com_evsavex_android_EvsaVexActivity_setDevice(JNIEnv *env, jobject obj, jstring device)
{
	recordString(env, "setDevice", device);
}

JNIEXPORT void JNICALL Java_com_evsavex_android_EvsaVexActivity_pauseGame(JNIEnv *env, jclass cls)
{
	record("pauseGame");
}

JNIEXPORT void JNICALL Java_com_evsavex_android_EvsaVexActivity_resumeGame(JNIEnv *env, jclass cls)
{
	record("resumeGame");
}

JNIEXPORT void JNICALL Java_com_evsavex_android_EvsaVexActivity_setScreenCategory(JNIEnv *env, jclass cls, jint category)
{
	recordf("setScreenCategory %d", (int) category);
}

JNIEXPORT void JNICALL Java_com_evsavex_android_EvsaVexActivity_nativeSetSignIn(JNIEnv *env, jclass cls, jboolean signedIn)
{
	record(signedIn ? "setSignIn true" : "setSignIn false");
}

JNIEXPORT void JNICALL Java_com_evsavex_android_LaunchActivity_apSetGameDirectory(JNIEnv *env, jobject obj, jstring dir)
{
	recordString(env, "gameDirectory", dir);
}

JNIEXPORT void JNICALL Java_com_evsavex_android_LaunchActivity_apSetDataDirectory(JNIEnv *env, jobject obj, jstring dir)
{
	recordString(env, "dataDirectory", dir);
}

JNIEXPORT void JNICALL Java_com_evsavex_android_SDCardHandler_nativeMount(JNIEnv *env, jclass cls)
{
	record("mount");
}

JNIEXPORT void JNICALL Java_com_evsavex_android_SDCardHandler_nativeUnmount(JNIEnv *env, jclass cls)
{
	record("unmount");
}

JNIEXPORT jboolean JNICALL Java_com_evsavex_android_EvsaVexGLSurfaceView_nativeKeyDown(JNIEnv *env, jobject obj, jint device, jint keyCode)
{
	recordf("keyDown %d %d", (int) device, (int) keyCode);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_evsavex_android_EvsaVexGLSurfaceView_nativeKeyUp(JNIEnv *env, jobject obj, jint device, jint keyCode)
{
	recordf("keyUp %d %d", (int) device, (int) keyCode);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_evsavex_android_EvsaVexGLSurfaceView_nativeMotion(JNIEnv *env, jobject obj, jint device, jint id, jfloat x, jfloat y)
{
	recordf("motion %d %d %.2f %.2f", (int) device, (int) id, x, y);
	return JNI_TRUE;
}
