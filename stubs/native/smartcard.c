/*
 * Stand-in for the platform library "smartcard" (libsmartcard.so), which is not part of this
 * project and cannot be had here. It gives the three native methods the Java classes call, as
 * those classes use them; the Maven build compiles it into target/ with gcc.
 * Requests are carried over plain TCP to the stand-in smartcard server (stubs/java/ocfserv).
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* GetEnv.getEnvNative: the variable's value, null when unset */
JNIEXPORT jstring JNICALL
Java_com_sun_smartcard_util_GetEnv_getEnvNative(JNIEnv *env, jclass cls, jstring name)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *value = getenv(n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}

/* Smartcard.getParsedDisplay: the display without its screen number, ":0.0" -> ":0" */
JNIEXPORT jstring JNICALL
Java_com_sun_smartcard_Smartcard_getParsedDisplay(JNIEnv *env, jobject self, jstring display)
{
    const char *d;
    char *copy, *colon, *dot;
    jstring result;

    if (display == NULL)
        return NULL;
    d = (*env)->GetStringUTFChars(env, display, NULL);
    copy = strdup(d);
    (*env)->ReleaseStringUTFChars(env, display, d);
    colon = strrchr(copy, ':');
    if (colon != NULL && (dot = strchr(colon, '.')) != NULL)
        *dot = '\0';
    result = (*env)->NewStringUTF(env, copy);
    free(copy);
    return result;
}

static jstring fail(JNIEnv *env, const char *what, const char *host, int port, const char *reason)
{
    char msg[512];
    snprintf(msg, sizeof msg, "%s %s:%d: %s", what, host, port, reason);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "com/sun/smartcard/SmartcardServerException"), msg);
    return NULL;
}

/* OCFClientSocket.httpOverRPC: send the request to host at OCFClientSocket.port, read to end */
JNIEXPORT jstring JNICALL
Java_com_sun_smartcard_OCFClientSocket_httpOverRPC(JNIEnv *env, jobject self,
                                                   jstring jhost, jstring jrequest)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    int port = (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "port", "I"));
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    char service[16];
    struct addrinfo hints, *addrs, *a;
    int fd = -1, rc, err = 0;
    size_t len = 0, cap = 4096;
    char *buf;
    const char *request, *p;
    ssize_t n = 0;
    jstring result;

    snprintf(service, sizeof service, "%d", port);
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if ((rc = getaddrinfo(host, service, &hints, &addrs)) != 0) {
        result = fail(env, "cannot resolve", host, port, gai_strerror(rc));
        (*env)->ReleaseStringUTFChars(env, jhost, host);
        return result;
    }
    for (a = addrs; a != NULL; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0) {
            err = errno;
            continue;
        }
        if (connect(fd, a->ai_addr, a->ai_addrlen) == 0)
            break;
        err = errno;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(addrs);
    if (fd < 0) {
        result = fail(env, "cannot connect to", host, port, strerror(err));
        (*env)->ReleaseStringUTFChars(env, jhost, host);
        return result;
    }

    request = (*env)->GetStringUTFChars(env, jrequest, NULL);
    for (p = request, len = strlen(request); len > 0 && n >= 0; len -= n, p += n)
        n = write(fd, p, len);
    (*env)->ReleaseStringUTFChars(env, jrequest, request);
    buf = malloc(cap);
    len = 0;
    while (n >= 0 && (n = read(fd, buf + len, cap - len - 1)) > 0) {
        len += n;
        if (cap - len < 1024)
            buf = realloc(buf, cap *= 2);
    }
    err = errno;
    close(fd);
    buf[len] = '\0';
    if (n < 0)
        result = fail(env, "cannot talk to", host, port, strerror(err));
    else
        result = (*env)->NewStringUTF(env, buf);
    free(buf);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    return result;
}
