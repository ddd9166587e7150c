/*
 * ipdump: the native capture library behind pbIpdump (JNI, Linux, libpcap).
 * Addresses are numbered in getifaddrs order; one capture is open at a time.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <pthread.h>
#include <string.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <pcap/pcap.h>

static pcap_t *cap = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void throwIO(JNIEnv *env, const char *msg)
{
	jclass c = (*env)->FindClass(env, "java/io/IOException");
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
}

/* Counts the IPv4 addresses, at most 256; fills adr (lowest byte first) when it is given, and
 * copies the name of the interface that holds address n into name when that is given. */
static int walk(jlong *adr, int n, char *name)
{
	struct ifaddrs *ifs, *i;
	int k = 0;

	if (getifaddrs(&ifs) != 0)
		return -1;
	for (i = ifs; i != NULL && k < 256; i = i->ifa_next) {
		if (i->ifa_addr == NULL || i->ifa_addr->sa_family != AF_INET)
			continue;
		if (adr != NULL) {
			unsigned char *b = (unsigned char *)&((struct sockaddr_in *)i->ifa_addr)->sin_addr;
			adr[k] = b[0] | b[1] << 8 | b[2] << 16 | (jlong)b[3] << 24;
		}
		if (name != NULL && k == n)
			strncpy(name, i->ifa_name, IFNAMSIZ - 1);
		k++;
	}
	freeifaddrs(ifs);
	return k;
}

JNIEXPORT jlongArray JNICALL Java_com_cydavo_pb_pbIpdump_iplist(JNIEnv *env, jclass cls)
{
	jlong adr[256];
	int k = walk(adr, -1, NULL);
	jlongArray ret;

	if (k < 0) {
		throwIO(env, strerror(errno));
		return NULL;
	}
	ret = (*env)->NewLongArray(env, k);
	if (ret != NULL)
		(*env)->SetLongArrayRegion(env, ret, 0, k, adr);
	return ret;
}

JNIEXPORT jlong JNICALL Java_com_cydavo_pb_pbIpdump_init(JNIEnv *env, jclass cls, jint n, jboolean mode)
{
	char name[IFNAMSIZ] = "", err[PCAP_ERRBUF_SIZE] = "";

	/* wake a read still waiting on the earlier capture, which then throws */
	if (cap != NULL)
		pcap_breakloop(cap);
	pthread_mutex_lock(&lock);
	if (cap != NULL)
		pcap_close(cap);
	cap = NULL;
	if (n < 0 || walk(NULL, n, name) <= n)
		snprintf(err, sizeof(err), "no interface holds address %d", (int)n);
	else if ((cap = pcap_create(name, err)) != NULL) {
		pcap_set_snaplen(cap, 65535);
		pcap_set_promisc(cap, mode);
		pcap_set_immediate_mode(cap, 1);
		if (pcap_activate(cap) < 0) {
			snprintf(err, sizeof(err), "%s: %s", name, pcap_geterr(cap));
			pcap_close(cap);
			cap = NULL;
		}
	}
	pthread_mutex_unlock(&lock);
	if (cap == NULL) {
		throwIO(env, err);
		return -1;
	}
	return 0;
}

/* Bytes before the IP header for the capture's link type. */
static int linkoff(void)
{
	switch (pcap_datalink(cap)) {
	case DLT_EN10MB:
		return 14;
	case DLT_LINUX_SLL:
		return 16;
	case DLT_NULL:
	case DLT_LOOP:
		return 4;
	default:
		return 0;
	}
}

JNIEXPORT jlong JNICALL Java_com_cydavo_pb_pbIpdump_read(JNIEnv *env, jclass cls, jbyteArray data, jint num)
{
	struct pcap_pkthdr *h;
	const u_char *p;
	char err[PCAP_ERRBUF_SIZE] = "capture closed";
	int r = PCAP_ERROR_BREAK, off;
	jlong size = -1;

	pthread_mutex_lock(&lock);
	while (cap != NULL && (r = pcap_next_ex(cap, &h, &p)) >= 0) {
		off = linkoff();
		/* IPv4 only: version 4, and the ethertype 0x0800 where the link has one */
		if (r == 0 || h->caplen <= (unsigned)off || (p[off] >> 4) != 4
			|| (off >= 14 && (p[off - 2] != 8 || p[off - 1] != 0)))
			continue;
		size = h->caplen - off;
		(*env)->SetByteArrayRegion(env, data, 0, size < num ? size : num, (const jbyte *)p + off);
		break;
	}
	if (size < 0 && r != PCAP_ERROR_BREAK)
		strncpy(err, pcap_geterr(cap), sizeof(err) - 1);
	pthread_mutex_unlock(&lock);
	if (size < 0)
		throwIO(env, err);
	return size;
}

/* Applies a tcpdump expression to the open capture. */
JNIEXPORT jlong JNICALL Java_com_cydavo_pb_pbIpdump_filter(JNIEnv *env, jclass cls, jstring expression)
{
	struct bpf_program prog;
	char err[PCAP_ERRBUF_SIZE] = "no capture open";
	const char *s = (*env)->GetStringUTFChars(env, expression, NULL);
	int r = -1;

	pthread_mutex_lock(&lock);
	if (cap != NULL && (r = pcap_compile(cap, &prog, s, 1, PCAP_NETMASK_UNKNOWN)) == 0) {
		r = pcap_setfilter(cap, &prog);
		pcap_freecode(&prog);
	}
	if (r != 0 && cap != NULL)
		strncpy(err, pcap_geterr(cap), sizeof(err) - 1);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, expression, s);
	if (r != 0)
		throwIO(env, err);
	return r;
}
