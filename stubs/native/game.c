/* Stand-in for the native game (libgame); the pom builds the engine's libcocos2d and libcocosdenshion empty. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_bratedex_abulalite_AbulaLite_nativeSetInstalledApp(JNIEnv *env, jclass cls, jint installed) {
	fprintf(stderr, "nativeSetInstalledApp %d\n", installed);
}
