/*
 * Stand-in for the game engine, the native library that GLGame loads ("game").
 * The real engine is not part of this project: each native method that the Java side declares
 * is here and does nothing, but for the two counts that GLMediaPlayer.init() asks for.
 */
#include <jni.h>

#define FN(cls, name) Java_com_solsatra_android_GAND_GloftStsq_ML_##cls##_##name

/* sound_0000.ogg ... sound_0785.ogg in the installer's table */
#define TOTAL_SOUNDS 786
#define SOUND_INSTANCES 4

JNIEXPORT void JNICALL FN(GLGame, nativeInit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(GLGame, nativeKeyboardEnabled)(JNIEnv *env, jclass cls, jboolean enabled, jboolean visible) {}

JNIEXPORT void JNICALL FN(GameRenderer, nativeInit)(JNIEnv *env, jclass cls, jint orientation, jint g3d, jint width, jint height, jint language) {}
JNIEXPORT void JNICALL FN(GameRenderer, nativeRender)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(GameRenderer, nativeResize)(JNIEnv *env, jclass cls, jint width, jint height) {}
JNIEXPORT void JNICALL FN(GameRenderer, nativeGetJNIEnv)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(GameRenderer, nativeDestroy)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL FN(GameGLSurfaceView, nativeResume)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(GameGLSurfaceView, nativePause)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL FN(GLResLoader, nativeInit)(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL FN(GLMediaPlayer, nativeInit)(JNIEnv *env, jclass cls) {}
JNIEXPORT jint JNICALL FN(GLMediaPlayer, nativeGetTotalSounds)(JNIEnv *env, jclass cls) { return TOTAL_SOUNDS; }
JNIEXPORT jint JNICALL FN(GLMediaPlayer, nativeGetTotalSoundsOfSameInstance)(JNIEnv *env, jclass cls) { return SOUND_INSTANCES; }
JNIEXPORT void JNICALL FN(GLMediaPlayer, nativeSetStopOnMusic)(JNIEnv *env, jclass cls, jint stop) {}
