/*
 * Stand-in for the native game engine libjniproxy: the six natives of
 * com.Cytatra.LT2R.MainActivity and no game. Each call prints one line with its
 * arguments through java.lang.System.out; init returns 0 and MO_CreateTexture
 * gives a new texture name each call. Nothing is drawn.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
            "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT jint JNICALL Java_com_Cytatra_LT2R_MainActivity_init(JNIEnv *env, jobject self)
{
    say(env, "init");
    return 0;
}

JNIEXPORT void JNICALL Java_com_Cytatra_LT2R_MainActivity_suspend(JNIEnv *env, jobject self)
{
    say(env, "suspend");
}

JNIEXPORT void JNICALL Java_com_Cytatra_LT2R_MainActivity_resume(JNIEnv *env, jobject self)
{
    say(env, "resume");
}

JNIEXPORT void JNICALL Java_com_Cytatra_LT2R_MainActivity_render(JNIEnv *env, jobject self,
        jint elapsed, jint pause, jint touchCount, jfloat x0, jfloat y0, jfloat x1, jfloat y1)
{
    say(env, "render %d %d %d %g %g %g %g", elapsed, pause, touchCount, x0, y0, x1, y1);
}

JNIEXPORT void JNICALL Java_com_Cytatra_LT2R_MainActivity_setViewSize(JNIEnv *env, jobject self,
        jint w, jint h)
{
    say(env, "setViewSize %d %d", w, h);
}

JNIEXPORT jint JNICALL Java_com_Cytatra_LT2R_MainActivity_MO_1CreateTexture(JNIEnv *env, jobject self,
        jint w, jint h)
{
    static jint names = 0;
    say(env, "MO_CreateTexture %d %d -> %d", w, h, names + 1);
    return ++names;
}
