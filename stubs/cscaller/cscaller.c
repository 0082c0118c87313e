/*
 * Stand-in for the engine's native `cscaller` library. The real library hands each call to the
 * engine's script callback; the engine is not part of this project, so this one logs the call
 * (callback handle, message and arguments) through android.util.Log under the tag "CSCaller".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_nordemex_cscaller_CSCaller_Call(JNIEnv *env, jclass cls, jlong func,
                                                               jstring message, jobjectArray args)
{
    size_t size = 256, used = 0;
    char *text = malloc(size);
    const char *msg = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
    used = snprintf(text, size, "Call(%lld) %s", (long long) func, msg ? msg : "(null)");
    if (msg) (*env)->ReleaseStringUTFChars(env, message, msg);

    jsize count = args ? (*env)->GetArrayLength(env, args) : 0;
    for (jsize i = 0; i < count; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *a = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : NULL;
        size_t need = used + (a ? strlen(a) : 6) + 4;
        if (need > size) {
            size = need * 2;
            text = realloc(text, size);
        }
        used += snprintf(text + used, size - used, "%s%s", i == 0 ? " [" : ", ", a ? a : "(null)");
        if (a) (*env)->ReleaseStringUTFChars(env, arg, a);
    }
    if (count > 0) {
        if (used + 2 > size) text = realloc(text, size = used + 2);
        strcpy(text + used, "]");
    }

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = log ? (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    if (info) {
        jstring tag = (*env)->NewStringUTF(env, "CSCaller");
        jstring line = (*env)->NewStringUTF(env, text);
        (*env)->CallStaticIntMethod(env, log, info, tag, line);
    } else {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "CSCaller %s\n", text);
    }
    free(text);
}
