/* Stand-in for the app's packaged native library webp_wrap, which can't be had here.
 * GifSearchFragment only loads it; nothing in the code calls into it. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
