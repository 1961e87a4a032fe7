/* Stand-in for the TUN device's descriptor: an AF_UNIX SOCK_SEQPACKET socketpair, so each read
 * and write is one whole IP packet. [0] is the app's end; [1] is the test's, which gives up a
 * read after 10 s instead of waiting forever. */
#include <jni.h>
#include <errno.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>

JNIEXPORT jobjectArray JNICALL
Java_com_pelmezo_freevpn_stubs_ShadowVpnBuilder_socketpair(JNIEnv *env, jclass cls) {
    int sv[2];
    struct timeval timeout = {10, 0};
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, sv) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
        return NULL;
    }
    setsockopt(sv[1], SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
    jfieldID fd = (*env)->GetFieldID(env, fdClass, "fd", "I");
    jobjectArray out = (*env)->NewObjectArray(env, 2, fdClass, NULL);
    for (int i = 0; i < 2; i++) {
        jobject o = (*env)->NewObject(env, fdClass, init);
        (*env)->SetIntField(env, o, fd, sv[i]);
        (*env)->SetObjectArrayElement(env, out, i, o);
    }
    return out;
}
