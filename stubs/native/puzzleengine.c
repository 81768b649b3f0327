/*
 * Stand-in for the game's native puzzle engine (libpuzzleengine.so), which is absent here and is
 * not rebuilt. It answers the natives the puzzle screen declares (GenPuzzleActivity,
 * SapPuzzleActivity) and the stand-in's own query (EngineView.nativeLastCommand) from its own
 * state: the mark-mode flag and the last command received. No game logic.
 * Built by the Maven build (pom.xml, exec-maven-plugin) into target/native/.
 */
#include <jni.h>
#include <stdio.h>

static char last_command[4200];
static jboolean mark_mode = JNI_FALSE;

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeOpenPuzzle(JNIEnv *env, jclass cls, jstring path)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(last_command, sizeof(last_command), "open %s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    mark_mode = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeRestartPuzzle(JNIEnv *env, jclass cls)
{
    snprintf(last_command, sizeof(last_command), "restart");
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeCheckPuzzle(JNIEnv *env, jclass cls)
{
    snprintf(last_command, sizeof(last_command), "check");
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeShowPuzzle(JNIEnv *env, jclass cls)
{
    snprintf(last_command, sizeof(last_command), "show");
}

JNIEXPORT jboolean JNICALL Java_com_valvodex_symapix_SapPuzzleActivity_nativeIsMarkMode(JNIEnv *env, jclass cls)
{
    return mark_mode;
}

JNIEXPORT void JNICALL Java_com_valvodex_symapix_SapPuzzleActivity_nativeToggleMarkMode(JNIEnv *env, jclass cls)
{
    mark_mode = !mark_mode;
}

JNIEXPORT jstring JNICALL Java_com_valvodex_engine_EngineView_nativeLastCommand(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, last_command);
}
