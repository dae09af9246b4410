/*
 * Stand-in for the native pdcn_cli library, which can't be had here. NativeBridge's native
 * methods hand every call to the Java class pdcn.PdcnCli beside this file, which does the work.
 */
#include <jni.h>

static jclass standin(JNIEnv *env) {
    return (*env)->FindClass(env, "pdcn/PdcnCli");
}

JNIEXPORT jstring JNICALL Java_dev_talraria_test_NativeBridge_run(
        JNIEnv *env, jclass bridge, jstring home, jstring scope, jstring arguments) {
    jclass target = standin(env);
    if (target == NULL) return NULL;
    jmethodID run = (*env)->GetStaticMethodID(env, target, "run",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (run == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, target, run, home, scope, arguments);
}

JNIEXPORT void JNICALL Java_dev_talraria_test_NativeBridge_initialize(
        JNIEnv *env, jclass bridge, jobject context) {
    jclass target = standin(env);
    if (target == NULL) return;
    jmethodID initialize = (*env)->GetStaticMethodID(env, target, "initialize",
            "(Ljava/lang/Object;)V");
    if (initialize == NULL) return;
    (*env)->CallStaticVoidMethod(env, target, initialize, context);
}
