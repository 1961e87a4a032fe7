/*
 * native-lib: the packet, DNS and cipher functions of com.pelmezo.freevpn.Utils.
 * Packets are IPv4; composed packets go from the session key's destination to this device's
 * address (Utils.getLocalIPString) and carry valid checksums.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <arpa/inet.h>

#define IP_HEADER 20
#define UDP_HEADER 8
#define TCP_HEADER 20
#define TUNNEL_HEADER 10
#define FN(name) JNICALL Java_com_pelmezo_freevpn_Utils_##name
#define GET(a, n, buf) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) (buf))
#define PUT(a, n, buf) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) (buf))

typedef unsigned char u8;

static int rd16(const u8 *p) { return p[0] << 8 | p[1]; }
static uint32_t rd32(const u8 *p) { return (uint32_t) rd16(p) << 16 | rd16(p + 2); }
static void wr16(u8 *p, int v) { p[0] = v >> 8; p[1] = v; }
static void wr32(u8 *p, uint32_t v) { wr16(p, v >> 16); wr16(p + 2, v); }
static int ihl(const u8 *p) { return (p[0] & 15) * 4; }

static uint32_t sum16(const u8 *p, int n, uint32_t s) {
    for (int i = 0; i + 1 < n; i += 2) s += rd16(p + i);
    if (n & 1) s += p[n - 1] << 8;
    return s;
}

static int fold(uint32_t s) {
    while (s >> 16) s = (s & 0xffff) + (s >> 16);
    return ~s & 0xffff;
}

/* IPv4 header (no options) from src to this device for a packet of total bytes, with its
 * checksum, then the TCP or UDP checksum over the pseudo header and what follows. */
static void finish(JNIEnv *env, jclass cls, u8 *o, int proto, const u8 *src, int total, int sumAt) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "getLocalIPString", "(Landroid/content/Context;)Ljava/lang/String;");
    jstring local = (jstring) (*env)->CallStaticObjectMethod(env, cls, m, NULL);
    memset(o, 0, IP_HEADER);
    o[0] = 0x45;
    wr16(o + 2, total);
    o[8] = 64;
    o[9] = proto;
    memcpy(o + 12, src, 4);
    if (local != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, local, NULL);
        inet_pton(AF_INET, text, o + 16);
        (*env)->ReleaseStringUTFChars(env, local, text);
    }
    wr16(o + 10, fold(sum16(o, IP_HEADER, 0)));
    int sum = fold(sum16(o + IP_HEADER, total - IP_HEADER, sum16(o + 12, 8, proto + total - IP_HEADER)));
    wr16(o + IP_HEADER + sumAt, sum == 0 && proto == 17 ? 0xffff : sum);
}

/* UDP packet from key's destination address and port to its source port; returns its length. */
static int udp(JNIEnv *env, jclass cls, u8 *o, const u8 *key, const u8 *payload, int n) {
    u8 *u = o + IP_HEADER;
    memcpy(u, key + 4, 2);
    memcpy(u + 2, key + 6, 2);
    wr16(u + 4, UDP_HEADER + n);
    wr16(u + 6, 0);
    memmove(u + UDP_HEADER, payload, n);
    finish(env, cls, o, 17, key, IP_HEADER + UDP_HEADER + n, 6);
    return IP_HEADER + UDP_HEADER + n;
}

static void key_of(const u8 *p, u8 *key) {
    int h = ihl(p);
    memcpy(key, p + 16, 4);
    memcpy(key + 4, p + h + 2, 2);
    memcpy(key + 6, p + h, 2);
}

/* Length of a wire-form name at p (labels, no compression) without its zero byte, or -1. */
static int name_length(const u8 *p, int max) {
    int n = 0;
    while (n < max && p[n] != 0) n += p[n] + 1;
    return n < max && n <= 255 ? n : -1;
}

JNIEXPORT jint FN(getIPHeaderLength)(JNIEnv *env, jclass cls) { return IP_HEADER; }
JNIEXPORT jint FN(getUDPHeaderLength)(JNIEnv *env, jclass cls) { return UDP_HEADER; }
JNIEXPORT jint FN(getTCPHeaderLength)(JNIEnv *env, jclass cls) { return TCP_HEADER; }
JNIEXPORT jint FN(getTunnelHeaderLength)(JNIEnv *env, jclass cls) { return TUNNEL_HEADER; }

JNIEXPORT jint FN(getProNumber)(JNIEnv *env, jclass cls, jbyteArray pkt, jint len) {
    u8 p[IP_HEADER];
    if (len < IP_HEADER) return 0;
    GET(pkt, IP_HEADER, p);
    return p[9];
}

JNIEXPORT jboolean FN(isDNS)(JNIEnv *env, jclass cls, jbyteArray pkt, jint len) {
    u8 p[64];
    GET(pkt, len < 64 ? len : 64, p);
    return len >= IP_HEADER && p[9] == 17 && ihl(p) + UDP_HEADER <= len && rd16(p + ihl(p) + 2) == 53;
}

JNIEXPORT void FN(getPortOf)(JNIEnv *env, jclass cls, jbyteArray pkt, jint len, jbyteArray key) {
    u8 p[64], k[8];
    GET(pkt, len < 64 ? len : 64, p);
    key_of(p, k);
    PUT(key, 8, k);
}

JNIEXPORT jboolean FN(getTCPFields)(JNIEnv *env, jclass cls, jbyteArray pkt, jint len, jintArray fields) {
    u8 p[120];
    GET(pkt, len < 120 ? len : 120, p);
    int h = ihl(p);
    if (len < h + TCP_HEADER || p[9] != 6) return JNI_FALSE;
    int start = h + (p[h + 12] >> 4) * 4;
    if (start > len) return JNI_FALSE;
    jint f[5] = {(jint) rd32(p + h + 4), (jint) rd32(p + h + 8), len - start, p[h + 13], start};
    (*env)->SetIntArrayRegion(env, fields, 0, 5, f);
    return JNI_TRUE;
}

static jstring key_string(JNIEnv *env, jbyteArray bytes, jint n) {
    u8 b[n];
    char s[2 * n + 1];
    GET(bytes, n, b);
    for (int i = 0; i < n; i++) sprintf(s + 2 * i, "%02x", b[i]);
    s[2 * n] = 0;
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring FN(getStrOf)(JNIEnv *env, jclass cls, jbyteArray bytes, jint n) { return key_string(env, bytes, n); }
JNIEXPORT jstring FN(byteToStr)(JNIEnv *env, jclass cls, jbyteArray bytes, jint n) { return key_string(env, bytes, n); }

JNIEXPORT jint FN(composeAckMessage)(JNIEnv *env, jclass cls, jbyteArray payload, jint len, jbyteArray key,
                                     jint flags, jintArray seqAck, jbyteArray out, jobject context) {
    if (flags == 0) return 0;
    u8 o[IP_HEADER + TCP_HEADER + len], k[8];
    jint sa[4];
    GET(key, 8, k);
    (*env)->GetIntArrayRegion(env, seqAck, 0, 4, sa);
    u8 *t = o + IP_HEADER;
    memset(t, 0, TCP_HEADER);
    memcpy(t, k + 4, 2);
    memcpy(t + 2, k + 6, 2);
    wr32(t + 4, (uint32_t) sa[0] + (uint32_t) sa[2]);
    wr32(t + 8, (uint32_t) sa[1] + (uint32_t) sa[3]);
    t[12] = (TCP_HEADER / 4) << 4;
    t[13] = flags;
    wr16(t + 14, 65535);
    if (payload != NULL) GET(payload, len, t + TCP_HEADER);
    finish(env, cls, o, 6, k, sizeof o, 16);
    PUT(out, sizeof o, o);
    return sizeof o;
}

JNIEXPORT jint FN(processDataFromServer)(JNIEnv *env, jclass cls, jbyteArray data, jint size, jbyteArray key,
                                         jint keyLen, jbyteArray out) {
    u8 d[size], k[8], o[IP_HEADER + UDP_HEADER + size];
    GET(data, size, d);
    int n;
    if (key == NULL) {          /* a reply from the VPN server: tunnel header, then the payload */
        memcpy(k, d + 2, 8);
        n = udp(env, cls, o, k, d + TUNNEL_HEADER, size - TUNNEL_HEADER);
    } else {
        GET(key, 8, k);
        n = udp(env, cls, o, k, d, size);
    }
    PUT(out, n, o);
    return n;
}

JNIEXPORT jint FN(processDataFromClient)(JNIEnv *env, jclass cls, jbyteArray pkt, jint len, jbyteArray out) {
    u8 p[len];
    GET(pkt, len, p);
    int start = ihl(p) + UDP_HEADER, n = TUNNEL_HEADER + len - start;
    u8 o[n];
    o[0] = 17;
    o[1] = 0;
    key_of(p, o + 2);
    memcpy(o + TUNNEL_HEADER, p + start, len - start);
    PUT(out, n, o);
    return n;
}

/* The tunnel's cipher works on each byte alone, so a stream deciphers alike in any chunks. */
JNIEXPORT void FN(e)(JNIEnv *env, jclass cls, jbyteArray data, jint len, jint shift, jbyte key, jobject context) {
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    for (int i = 0; i < len; i++) b[i] = (jbyte) ((b[i] ^ key) + shift);
    (*env)->ReleaseByteArrayElements(env, data, b, 0);
}

JNIEXPORT void FN(d)(JNIEnv *env, jclass cls, jbyteArray data, jint len, jint shift, jbyte key, jobject context) {
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    for (int i = 0; i < len; i++) b[i] = (jbyte) ((b[i] - shift) ^ key);
    (*env)->ReleaseByteArrayElements(env, data, b, 0);
}

/* The arrays after the ports take the DNS header fields in order (id, flags, QDCOUNT, ANCOUNT,
 * NSCOUNT, ARCOUNT), then the question's wire name, QTYPE and QCLASS. p[0] gets the name's
 * length without its zero byte, p[1..] the answers' A records, 0 after the last. */
JNIEXPORT jboolean FN(parseDNSPacket)(JNIEnv *env, jclass cls, jbyteArray pkt, jint len,
        jbyteArray sourceAddress, jbyteArray destinationAddress, jbyteArray sourcePort, jbyteArray destinationPort,
        jbyteArray id, jbyteArray dnsFlags, jbyteArray questionCount, jbyteArray answerCount, jbyteArray authorityCount,
        jbyteArray additionalCount, jbyteArray questionName, jbyteArray queryType, jbyteArray queryClass, jintArray p) {
    u8 b[len];
    GET(pkt, len, b);
    int h = ihl(b), dlen = len - h - UDP_HEADER;
    const u8 *dns = b + h + UDP_HEADER;
    if (b[9] != 17 || dlen < 12) return JNI_FALSE;
    int n = name_length(dns + 12, dlen - 12), pos = 12 + n + 5;
    if (n < 0 || pos > dlen) return JNI_FALSE;
    PUT(sourceAddress, 4, b + 12);
    PUT(destinationAddress, 4, b + 16);
    PUT(sourcePort, 2, b + h);
    PUT(destinationPort, 2, b + h + 2);
    jbyteArray header[] = {id, dnsFlags, questionCount, answerCount, authorityCount, additionalCount};
    for (int i = 0; i < 6; i++) PUT(header[i], 2, dns + 2 * i);
    PUT(questionName, n + 1, dns + 12);
    PUT(queryType, 2, dns + 13 + n);
    PUT(queryClass, 2, dns + 15 + n);
    int size = (*env)->GetArrayLength(env, p), k = 1;
    jint out[size];
    out[0] = n;
    for (int an = rd16(dns + 6); an > 0 && k < size && pos < dlen; an--) {
        while (pos < dlen && dns[pos] != 0 && dns[pos] < 0xc0) pos += dns[pos] + 1;
        pos += pos < dlen && dns[pos] != 0 ? 2 : 1;
        if (pos + 10 > dlen) break;
        int rdlen = rd16(dns + pos + 8);
        if (rd16(dns + pos) == 1 && rdlen == 4 && pos + 14 <= dlen) out[k++] = (jint) rd32(dns + pos + 10);
        pos += 10 + rdlen;
    }
    if (k < size) out[k++] = 0;
    (*env)->SetIntArrayRegion(env, p, 0, k, out);
    return JNI_TRUE;
}

JNIEXPORT jstring FN(composeQName)(JNIEnv *env, jclass cls, jbyteArray questionName, jint offset) {
    u8 b[offset + 1];
    char s[offset + 1];
    GET(questionName, offset + 1, b);
    int n = 0;
    for (int i = 0; i < offset && b[i] != 0; i += b[i] + 1) {
        if (n > 0) s[n++] = '.';
        memcpy(s + n, b + i + 1, b[i]);
        n += b[i];
    }
    s[n] = 0;
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jint FN(composeQuery)(JNIEnv *env, jclass cls, jbyteArray questionName, jbyteArray id, jbyteArray msg) {
    u8 b[256], m[258];
    GET(questionName, 256, b);
    GET(id, 2, m);
    int n = name_length(b, 256);
    if (n < 0) return 0;
    memcpy(m + 2, b, n + 1);
    PUT(msg, n + 3, m);
    return n + 3;
}

JNIEXPORT jint FN(composeDNSPacket)(JNIEnv *env, jclass cls, jbyteArray id, jbyteArray questionName, jint offset,
                                    jbyteArray queryType, jbyteArray queryClass, jbyteArray ip, jbyteArray out) {
    int n = offset + 33;
    u8 o[n];
    memset(o, 0, n);
    GET(id, 2, o);
    wr16(o + 2, 0x8180);        /* response, recursion desired and available, no error */
    wr16(o + 4, 1);
    wr16(o + 6, 1);
    GET(questionName, offset + 1, o + 12);
    u8 *q = o + 13 + offset, *a = q + 4;
    GET(queryType, 2, q);
    GET(queryClass, 2, q + 2);
    wr16(a, 0xc00c);            /* the answer's name points at the question's */
    wr16(a + 2, 1);
    wr16(a + 4, 1);
    wr32(a + 6, 60);
    wr16(a + 10, 4);
    GET(ip, 4, a + 12);
    PUT(out, n, o);
    return n;
}
