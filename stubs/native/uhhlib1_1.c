/*
 * Stand-in for the native library UHHLib1.1 (libUHHLib1.1.so) that com.velletia.uhhlib.UHHLib
 * loads. A small protocol engine written from its Java callers: it finds hoods from their I-AM
 * frames, owns them, reads their INFO/DESCRIBE answers, polls values, zeroes, loads firmware
 * images and reports all of it through UHHLib's static callbacks. Frames are the SOF frames of
 * notes/HOOD.md section 3: 00 A5 tag [len] payload crcLo crcHi, CRC-16/MODBUS over tag..payload.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <locale.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define MAXP 16   /* probes */
#define MAXS 16   /* sensors per probe */
#define TXT 96    /* text fields */

enum { EV_STATE, EV_IMAGE, EV_DISC, EV_EVENT, EV_ZERO, EV_VALUE, EV_PACKET, EV_COOR, EV_COUNT };
static const char *CB_NAME[EV_COUNT] = { "probeStateChangeCallback",
	"probeImageLoaderStateChangeCallback", "probeDiscoveredCallback",
	"probeUnsolicitedEventCallback", "probeZeroCallback", "valueResponseCallback",
	"packetAvailableCallback", "CoorStateChangeCallback" };

enum { LD_NONE, LD_INIT, LD_RUN, LD_VERIFY, LD_REBOOT, LD_COMPLETE, LD_CANCEL };
static const char *LD_NAME[] = { "NONE", "INITIALIZING", "RUNNING", "VERIFYING", "REBOOTING",
	"COMPLETE", "CANCELLED" };
enum { ER_NONE, ER_UNKNOWN, ER_FILEOPEN, ER_WRITE, ER_READ, ER_HASH, ER_TIMEOUT, ER_CMDRESPERR };
static const char *ER_NAME[] = { "NONE", "UNKNOWN", "FILEOPEN", "WRITE", "READ", "HASH",
	"TIMEOUT", "CMDRESPERR" };

/* object functions (31 ff) */
enum { FN_INFO = 1, FN_DESCRIBE, FN_VALUE, FN_ZERO, FN_APRANGE, FN_EVENT,
	FN_IMG_START = 0x10, FN_IMG_BLOCK, FN_IMG_END, FN_IMG_ABORT };

typedef struct { char type[32], units[64]; float min, max; } sensor_t;
typedef struct { char serial[TXT], version[TXT], type[TXT], caldate[TXT]; int battLow, n;
	sensor_t s[MAXS]; } info_t;

typedef struct {
	int used, owned, querying, autoEnable, discovered, present, initialized, needInfo;
	uint8_t h[3];
	char hs[7];
	int64_t lastSeen, lastPoll;
	info_t cur, pend;                 /* pend fills during an INFO/DESCRIBE exchange */
	int xPending, xStep, xTries;      /* step 0 = INFO, i = DESCRIBE sensor i */
	int64_t xSent;
	int zPending, evObj;
	int64_t zSent;
	int ld, ldErrType, ldErr, ldTries, ldRebooted, ldInfoBack, ldRebootTimedOut, blk;
	uint8_t *img;
	uint32_t size, acked, sentOff, sentLen;
	uint16_t crc;
	uint8_t last[96];                 /* last image frame, resent on timeout */
	int lastLen;
	int64_t ldSent, rebootStart;
} probe_t;

typedef struct { int kind, n, ival, len; char *s[8]; uint8_t *b; } ev_t;
typedef struct { ev_t *v; int n, cap; } batch_t;

static JavaVM *jvm;
static jclass libCls, strCls;
static jmethodID mid[EV_COUNT];
static locale_t cLocale;

/* mtx guards all state; fmtx keeps the order of callbacks from different threads. Lock order:
 * fmtx, then mtx. Java is called with only fmtx held. */
static pthread_mutex_t mtx = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t fmtx = PTHREAD_MUTEX_INITIALIZER;
static probe_t probes[MAXP];
static int running, coor;
static int64_t lastWhoIs;
static pthread_t worker;

static int64_t now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* CRC-16/MODBUS as svc/CRC16.java: reflected 0xA001, init 0xFFFF */
static uint16_t crc16(const uint8_t *b, uint32_t n)
{
	uint16_t c = 0xFFFF;
	for (uint32_t i = 0; i < n; i++) {
		c ^= b[i];
		for (int j = 0; j < 8; j++)
			c = (c & 1) ? (uint16_t)((c >> 1) ^ 0xA001) : (uint16_t)(c >> 1);
	}
	return c;
}

/* ---------- events, delivered to Java after the state mutex is released ---------- */

static ev_t *ev_new(batch_t *bt, int kind)
{
	if (bt->n == bt->cap) {
		int cap = bt->cap ? bt->cap * 2 : 16;
		ev_t *v = realloc(bt->v, cap * sizeof(ev_t));
		if (!v)
			return NULL;
		bt->v = v;
		bt->cap = cap;
	}
	ev_t *e = &bt->v[bt->n++];
	memset(e, 0, sizeof(*e));
	e->kind = kind;
	return e;
}

static void ev_coor(batch_t *bt, int state)
{
	ev_t *e = ev_new(bt, EV_COOR);
	if (e)
		e->ival = state;
}

static void ev_add(ev_t *e, const char *s)
{
	if (e && e->n < 8)
		e->s[e->n++] = strdup(s ? s : "");
}

static jobjectArray str_array(JNIEnv *env, char **s, int n)
{
	jobjectArray a = (*env)->NewObjectArray(env, n, strCls, NULL);
	for (int i = 0; a && i < n; i++) {
		jstring js = (*env)->NewStringUTF(env, s[i] ? s[i] : "");
		if (!js)
			break;
		(*env)->SetObjectArrayElement(env, a, i, js);
		(*env)->DeleteLocalRef(env, js);
	}
	return a;
}

static void flush(JNIEnv *env, batch_t *bt)
{
	for (int i = 0; i < bt->n; i++) {
		ev_t *e = &bt->v[i];
		if (env && libCls) {
			if (e->kind == EV_COOR) {
				(*env)->CallStaticVoidMethod(env, libCls, mid[EV_COOR], (jint)e->ival);
			} else if (e->kind == EV_PACKET) {
				jbyteArray a = (*env)->NewByteArray(env, e->len);
				if (a) {
					(*env)->SetByteArrayRegion(env, a, 0, e->len, (const jbyte *)e->b);
					(*env)->CallStaticVoidMethod(env, libCls, mid[EV_PACKET], a);
					(*env)->DeleteLocalRef(env, a);
				}
			} else {
				jobjectArray a = str_array(env, e->s, e->n);
				if (a && !(*env)->ExceptionCheck(env))
					(*env)->CallStaticVoidMethod(env, libCls, mid[e->kind], a);
				if (a)
					(*env)->DeleteLocalRef(env, a);
			}
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionDescribe(env);
				(*env)->ExceptionClear(env);
			}
		}
		for (int j = 0; j < e->n; j++)
			free(e->s[j]);
		free(e->b);
	}
	free(bt->v);
	bt->v = NULL;
	bt->n = bt->cap = 0;
}

/* ---------- text helpers ---------- */

static void fmt_num(char *out, size_t n, double v)
{
	locale_t old = cLocale ? uselocale(cLocale) : (locale_t)0;
	snprintf(out, n, "%.3f", v);
	if (cLocale)
		uselocale(old);
}

static void hex_ascii(char *out, const char *in)
{
	static const char hx[] = "0123456789ABCDEF";
	for (; *in; in++) {
		*out++ = hx[(uint8_t)*in >> 4];
		*out++ = hx[(uint8_t)*in & 15];
	}
	*out = 0;
}

static void copy_text(char *out, size_t n, const uint8_t *d, int len)
{
	size_t k = 0;
	for (int i = 0; i < len && k + 1 < n; i++)
		out[k++] = (d[i] >= 0x20 && d[i] < 0x7F) ? (char)d[i] : '?';
	out[k] = 0;
}

static int parse_hex6(const char *s, uint8_t h[3])
{
	if (!s || strlen(s) != 6)
		return 0;
	for (int i = 0; i < 6; i++) {
		char c = s[i];
		int v = (c >= '0' && c <= '9') ? c - '0' : (c >= 'a' && c <= 'f') ? c - 'a' + 10
			: (c >= 'A' && c <= 'F') ? c - 'A' + 10 : -1;
		if (v < 0)
			return 0;
		if (i % 2 == 0)
			h[i / 2] = (uint8_t)(v << 4);
		else
			h[i / 2] |= (uint8_t)v;
	}
	return 1;
}

/* copies a Java string into buf (empty for null) */
static void jtext(JNIEnv *env, jstring js, char *buf, size_t n)
{
	buf[0] = 0;
	if (!js)
		return;
	const char *s = (*env)->GetStringUTFChars(env, js, NULL);
	if (!s)
		return;
	snprintf(buf, n, "%s", s);
	(*env)->ReleaseStringUTFChars(env, js, s);
}

static int jhandle(JNIEnv *env, jstring js, uint8_t h[3])
{
	char buf[16];
	jtext(env, js, buf, sizeof buf);
	return parse_hex6(buf, h);
}

static uint32_t u32le(const uint8_t *d)
{
	return (uint32_t)d[0] | (uint32_t)d[1] << 8 | (uint32_t)d[2] << 16 | (uint32_t)d[3] << 24;
}

static float f32le(const uint8_t *d)
{
	uint32_t u = u32le(d);
	float f;
	memcpy(&f, &u, 4);
	return f;
}

/* ---------- probe table ---------- */

static probe_t *find(const uint8_t h[3])
{
	for (int i = 0; i < MAXP; i++)
		if (probes[i].used && !memcmp(probes[i].h, h, 3))
			return &probes[i];
	return NULL;
}

static probe_t *get(const uint8_t h[3])
{
	probe_t *p = find(h);
	for (int i = 0; !p && i < MAXP; i++)
		if (!probes[i].used) {
			p = &probes[i];
			memset(p, 0, sizeof(*p));
			p->used = 1;
			memcpy(p->h, h, 3);
			snprintf(p->hs, sizeof p->hs, "%02X%02X%02X", h[0], h[1], h[2]);
		}
	return p;
}

static void clear_table(void)
{
	for (int i = 0; i < MAXP; i++)
		free(probes[i].img);
	memset(probes, 0, sizeof probes);
}

/* the first 8 fields of getProbeInfo, also the probeStateChange payload */
static void probe_fields(const probe_t *p, char f[8][2 * TXT + 1])
{
	snprintf(f[0], sizeof f[0], "%s", p->hs);
	hex_ascii(f[1], p->cur.serial);
	snprintf(f[2], sizeof f[2], "%s", p->cur.type);
	snprintf(f[3], sizeof f[3], "%s", p->cur.caldate);
	hex_ascii(f[4], p->cur.version);
	strcpy(f[5], p->initialized ? "true" : "false");
	strcpy(f[6], p->present ? "true" : "false");
	strcpy(f[7], p->cur.battLow ? "true" : "false");
}

static void ev_state(batch_t *bt, const probe_t *p)
{
	char f[8][2 * TXT + 1];
	probe_fields(p, f);
	ev_t *e = ev_new(bt, EV_STATE);
	for (int i = 0; i < 8; i++)
		ev_add(e, f[i]);
}

/* ---------- outgoing frames ---------- */

static int build_frame(uint8_t *f, int type, const uint8_t *pl, int plen)
{
	int n = 0;
	f[n++] = 0x00;
	f[n++] = 0xA5;
	if (plen > 0 && plen <= 15) {
		f[n++] = (uint8_t)(type << 4 | plen);
	} else {
		f[n++] = (uint8_t)(type << 4);
		f[n++] = (uint8_t)plen;
	}
	memcpy(f + n, pl, plen);
	n += plen;
	uint16_t c = crc16(f + 2, n - 2);
	f[n++] = (uint8_t)(c & 0xFF);
	f[n++] = (uint8_t)(c >> 8);
	return n;
}

static void emit(batch_t *bt, const uint8_t *f, int n)
{
	ev_t *e = ev_new(bt, EV_PACKET);
	if (e && (e->b = malloc(n))) {
		memcpy(e->b, f, n);
		e->len = n;
	}
}

/* OBJECT-COMMAND: 13 hhhhhh 21 obj 31 fn [extra]; a copy goes to out if given */
static int send_cmd(batch_t *bt, const probe_t *p, int obj, int fn, const uint8_t *extra,
	int elen, uint8_t *out)
{
	uint8_t pl[96], f[104];
	pl[0] = 0x13;
	memcpy(pl + 1, p->h, 3);
	pl[4] = 0x21;
	pl[5] = (uint8_t)obj;
	pl[6] = 0x31;
	pl[7] = (uint8_t)fn;
	if (elen)
		memcpy(pl + 8, extra, elen);
	int n = build_frame(f, 3, pl, 8 + elen);
	emit(bt, f, n);
	if (out)
		memcpy(out, f, n);
	return n;
}

static void send_whois(batch_t *bt, const probe_t *p)
{
	uint8_t pl[4], f[16];
	int n;
	if (p) {
		pl[0] = 0x13;
		memcpy(pl + 1, p->h, 3);
		n = build_frame(f, 2, pl, 4);
	} else {
		n = build_frame(f, 2, pl, 0);
	}
	emit(bt, f, n);
}

/* ---------- INFO / DESCRIBE exchange ---------- */

static int ld_busy(const probe_t *p)
{
	return p->ld == LD_INIT || p->ld == LD_RUN || p->ld == LD_VERIFY;
}

static void x_send(batch_t *bt, probe_t *p, int64_t now)
{
	p->xSent = now;
	send_cmd(bt, p, p->xStep, p->xStep ? FN_DESCRIBE : FN_INFO, NULL, 0, NULL);
}

static void maybe_exchange(batch_t *bt, probe_t *p, int64_t now)
{
	if (p->owned && p->present && !p->xPending && (p->needInfo || !p->initialized) && !ld_busy(p)) {
		memset(&p->pend, 0, sizeof p->pend);
		p->xPending = 1;
		p->xStep = 0;
		p->xTries = 1;
		x_send(bt, p, now);
	}
}

static void ld_fire(batch_t *bt, const probe_t *p, int state)
{
	char num[16], err[16];
	snprintf(num, sizeof num, "%u", p->acked);
	snprintf(err, sizeof err, "%d", p->ldErr);
	ev_t *e = ev_new(bt, EV_IMAGE);
	ev_add(e, p->hs);
	ev_add(e, LD_NAME[state]);
	ev_add(e, num);
	ev_add(e, ER_NAME[p->ldErrType]);
	ev_add(e, err);
}

static void ld_complete(batch_t *bt, probe_t *p)
{
	p->ld = LD_COMPLETE;
	p->ldErrType = ER_NONE;
	p->ldErr = 0;
	p->acked = p->size;
	free(p->img);
	p->img = NULL;
	ld_fire(bt, p, LD_COMPLETE);
}

static void x_complete(batch_t *bt, probe_t *p)
{
	p->cur = p->pend;
	p->initialized = 1;
	p->needInfo = 0;
	p->xPending = 0;
	ev_state(bt, p);
	if (p->ld == LD_REBOOT) {
		p->ldInfoBack = 1;
		if (p->ldRebooted)
			ld_complete(bt, p);
	}
}

/* ---------- image loader ---------- */

static void ld_send(batch_t *bt, probe_t *p, int fn, const uint8_t *extra, int elen, int64_t now)
{
	p->lastLen = send_cmd(bt, p, 0, fn, extra, elen, p->last);
	p->ldSent = now;
	p->ldTries = 1;
}

static void ld_block(batch_t *bt, probe_t *p, int64_t now)
{
	uint8_t x[80];
	uint32_t len = p->size - p->acked;
	if (len > (uint32_t)p->blk)
		len = (uint32_t)p->blk;
	x[0] = 0xB4;
	for (int i = 0; i < 4; i++)
		x[1 + i] = (uint8_t)(p->acked >> (8 * i));
	x[5] = 0xA0;
	x[6] = (uint8_t)len;
	memcpy(x + 7, p->img + p->acked, len);
	p->sentOff = p->acked;
	p->sentLen = len;
	ld_send(bt, p, FN_IMG_BLOCK, x, 7 + (int)len, now);
}

static void ld_end(batch_t *bt, probe_t *p, int64_t now)
{
	uint8_t x[3] = { 0xA2, (uint8_t)(p->crc & 0xFF), (uint8_t)(p->crc >> 8) };
	p->ld = LD_VERIFY;
	ld_fire(bt, p, LD_VERIFY);
	ld_send(bt, p, FN_IMG_END, x, 3, now);
}

static void ld_cancel(batch_t *bt, probe_t *p, int errType, int err)
{
	p->ld = LD_CANCEL;
	p->ldErrType = errType;
	p->ldErr = err;
	free(p->img);
	p->img = NULL;
	ld_fire(bt, p, LD_CANCEL);
}

static int rc_error(int rc)
{
	return rc == 4 ? ER_HASH : rc == 5 ? ER_WRITE : ER_CMDRESPERR;
}

/* ---------- incoming frames ---------- */

typedef struct { uint8_t tag; int len; const uint8_t *d; } tlv_t;

static int parse_tlvs(const uint8_t *p, int n, tlv_t *t, int max)
{
	int i = 0, k = 0;
	while (i < n && k < max) {
		uint8_t tg = p[i++];
		int len = tg & 0x0F;
		if (!len) {
			if (i >= n)
				break;
			len = p[i++];
		}
		if (i + len > n)
			break;
		t[k].tag = tg & 0xF0;
		t[k].len = len;
		t[k].d = p + i;
		i += len;
		k++;
	}
	return k;
}

/* any frame from a hood: presence, discovery, and the INFO exchange when it is due */
static probe_t *seen(batch_t *bt, const uint8_t h[3], int64_t now)
{
	probe_t *p = get(h);
	if (!p)
		return NULL;
	p->lastSeen = now;
	if (!p->discovered) {
		p->discovered = 1;
		ev_add(ev_new(bt, EV_DISC), p->hs);
	}
	if (!p->present) {
		p->present = 1;
		p->needInfo = 1;
	}
	maybe_exchange(bt, p, now);
	return p;
}

static void on_response(batch_t *bt, probe_t *p, const tlv_t *t, int k, int64_t now)
{
	int obj = t[1].d[0], fn = t[2].d[0];
	int rc = (k > 3 && t[3].tag == 0x80 && t[3].len >= 1) ? t[3].d[0] : -1;
	char val[400], hs[2 * TXT + 1], unit[80];
	ev_t *e;

	switch (fn) {
	case FN_INFO:
		/* 81 rc, 8n serial, 9n version, 8n type, An caldate, B1 flags, 91 nSensors */
		if (obj != 0 || !p->xPending || p->xStep != 0 || rc != 0 || k < 10 || t[8].len < 1
			|| t[9].len < 1)
			break;
		copy_text(p->pend.serial, TXT, t[4].d, t[4].len);
		copy_text(p->pend.version, TXT, t[5].d, t[5].len);
		copy_text(p->pend.type, TXT, t[6].d, t[6].len);
		copy_text(p->pend.caldate, TXT, t[7].d, t[7].len);
		p->pend.battLow = t[8].d[0] & 1;
		p->pend.n = t[9].d[0] > MAXS ? MAXS : t[9].d[0];
		if (p->pend.n == 0) {
			x_complete(bt, p);
		} else {
			p->xStep = 1;
			p->xTries = 1;
			x_send(bt, p, now);
		}
		break;
	case FN_DESCRIBE:
		/* 81 rc, 8n type, 9n units, A4 min, B4 max */
		if (!p->xPending || obj != p->xStep || obj < 1 || rc != 0 || k < 8 || t[6].len < 4
			|| t[7].len < 4)
			break;
		copy_text(p->pend.s[obj - 1].type, sizeof p->pend.s[0].type, t[4].d, t[4].len);
		copy_text(p->pend.s[obj - 1].units, sizeof p->pend.s[0].units, t[5].d, t[5].len);
		p->pend.s[obj - 1].min = f32le(t[6].d);
		p->pend.s[obj - 1].max = f32le(t[7].d);
		if (obj >= p->pend.n) {
			x_complete(bt, p);
		} else {
			p->xStep++;
			p->xTries = 1;
			x_send(bt, p, now);
		}
		break;
	case FN_VALUE:
		/* 81 00 A4 f32, or 81 rc */
		if (!p->initialized || obj < 1 || obj > p->cur.n)
			break;
		if (rc == 0 && k > 4 && t[4].len >= 4 && isfinite(f32le(t[4].d)))
			fmt_num(val, sizeof val, f32le(t[4].d));
		else
			strcpy(val, rc == 2 ? "OVERRANGE" : rc == 3 ? "UNDERRANGE" : "ERROR");
		hex_ascii(hs, p->cur.serial);
		snprintf(unit, sizeof unit, "ENGUNIT_%s", p->cur.s[obj - 1].units);
		e = ev_new(bt, EV_VALUE);
		ev_add(e, p->hs);
		ev_add(e, hs);
		ev_add(e, p->cur.s[obj - 1].type);
		ev_add(e, unit);
		ev_add(e, val);
		break;
	case FN_ZERO:
		if (!p->zPending)
			break;
		p->zPending = 0;
		e = ev_new(bt, EV_ZERO);
		ev_add(e, rc == 0 ? "Success" : "Failure");
		ev_add(e, p->hs);
		break;
	case FN_EVENT:
		/* unsolicited, no rc: 8n event, 91 id */
		if (k < 5 || t[4].len < 1)
			break;
		p->evObj = obj;
		copy_text(val, sizeof val, t[3].d, t[3].len);
		hex_ascii(hs, p->cur.serial);
		e = ev_new(bt, EV_EVENT);
		ev_add(e, p->hs);
		ev_add(e, hs);
		ev_add(e, obj >= 1 && obj <= p->cur.n ? p->cur.s[obj - 1].type : p->cur.type);
		ev_add(e, val);
		snprintf(val, sizeof val, "%d", t[4].d[0]);
		ev_add(e, val);
		break;
	case FN_IMG_START:
		/* 81 rc [A1 maxBlock] */
		if (p->ld != LD_INIT || rc < 0)
			break;
		if (rc != 0) {
			ld_cancel(bt, p, rc_error(rc), rc);
			break;
		}
		if (k > 4 && t[4].tag == 0xA0 && t[4].len >= 1) {
			int m = t[4].d[0] | (t[4].len >= 2 ? t[4].d[1] << 8 : 0);
			if (m > 0 && m < p->blk)
				p->blk = m;
		}
		p->ld = LD_RUN;
		ld_fire(bt, p, LD_RUN);
		if (p->size == 0)
			ld_end(bt, p, now);
		else
			ld_block(bt, p, now);
		break;
	case FN_IMG_BLOCK:
		/* 81 rc B4 nextOffset; an ack of another block than the outstanding one is stale */
		if (p->ld != LD_RUN || rc < 0)
			break;
		if (rc != 0) {
			ld_cancel(bt, p, rc_error(rc), rc);
			break;
		}
		if ((k > 4 && t[4].len >= 4 ? u32le(t[4].d) : p->sentOff + p->sentLen)
			!= p->sentOff + p->sentLen)
			break;
		p->acked = p->sentOff + p->sentLen;
		ld_fire(bt, p, LD_RUN);
		if (p->acked >= p->size)
			ld_end(bt, p, now);
		else
			ld_block(bt, p, now);
		break;
	case FN_IMG_END:
		/* 81 00: verified, the hood reboots; 81 04: hash mismatch */
		if (p->ld != LD_VERIFY || rc < 0)
			break;
		if (rc != 0) {
			ld_cancel(bt, p, rc_error(rc), rc);
			break;
		}
		p->ld = LD_REBOOT;
		p->rebootStart = now;
		ld_fire(bt, p, LD_REBOOT);
		p->present = 0;
		p->needInfo = 1;
		p->xPending = 0;
		if (p->owned && p->initialized)
			ev_state(bt, p);
		break;
	default:
		break;
	}
}

static void on_sof(batch_t *bt, const uint8_t *f, int flen, int64_t now)
{
	int type = f[2] >> 4, ps = (f[2] & 0x0F) ? 3 : 4, pn = flen - 2 - ps;
	const uint8_t *pl = f + ps;
	tlv_t t[16];
	int k;

	if (type == 1) {                          /* I-AM: 13 hhhhhh */
		if (pn >= 4 && pl[0] == 0x13)
			seen(bt, pl + 1, now);
	} else if (type == 4) {                   /* OBJECT-RESPONSE */
		k = parse_tlvs(pl, pn, t, 16);
		if (k < 3 || t[0].tag != 0x10 || t[0].len != 3 || t[1].tag != 0x20 || t[1].len < 1
			|| t[2].tag != 0x30 || t[2].len < 1)
			return;
		probe_t *p = seen(bt, t[0].d, now);
		if (p)
			on_response(bt, p, t, k, now);
	}
	/* WHO-IS and OBJECT-COMMAND come from other coordinators: ignored */
}

/* wireless message 7N|70 L, 13 dst, 13 origin, ...: only refreshes the origin's presence */
static void on_wireless(batch_t *bt, const uint8_t *f, int len, int64_t now)
{
	int o = f[0] == 0x70 ? 2 : 1;
	if (o + 8 <= len && f[o] == 0x13 && f[o + 4] == 0x13)
		seen(bt, f + o + 5, now);
}

static void process(batch_t *bt, const uint8_t *b, int n, int64_t now)
{
	int i = 0;
	while (i < n) {
		if (b[i] == 0x00 && i + 2 < n && b[i + 1] == 0xA5) {
			int ext = (b[i + 2] & 0x0F) == 0;
			if (ext && i + 3 >= n)
				break;
			int flen = ext ? 4 + b[i + 3] + 2 : 3 + (b[i + 2] & 0x0F) + 2;
			if (i + flen > n)
				break;
			const uint8_t *f = b + i;
			uint16_t c = crc16(f + 2, flen - 4);
			if (f[flen - 2] == (c & 0xFF) && f[flen - 1] == (c >> 8))
				on_sof(bt, f, flen, now);    /* a bad CRC drops the frame */
			i += flen;
		} else if ((b[i] & 0xF0) == 0x70) {
			if (b[i] == 0x70 && i + 1 >= n)
				break;
			int wl = b[i] == 0x70 ? b[i + 1] + 2 : (b[i] & 0x0F) + 1;
			if (i + wl > n)
				break;
			on_wireless(bt, b + i, wl, now);
			i += wl;
		} else {
			i++;
		}
	}
}

/* ---------- worker: timers, polling, discovery ---------- */

static void tick(batch_t *bt, int64_t now)
{
	int active = coor >= 3 && coor <= 6, discover = coor == 5 || coor == 6;
	int whois = active && now - lastWhoIs >= 2000;

	if (whois) {
		lastWhoIs = now;
		if (discover)
			send_whois(bt, NULL);
	}
	for (int i = 0; i < MAXP; i++) {
		probe_t *p = &probes[i];
		if (!p->used)
			continue;
		if (whois && p->owned && !p->present)
			send_whois(bt, p);
		if (p->present && now - p->lastSeen > 5000) {
			p->present = 0;
			p->needInfo = 1;
			p->xPending = 0;
			if (p->owned && p->initialized)
				ev_state(bt, p);
		}
		if (p->xPending && now - p->xSent >= 2000) {
			if (p->xTries < 3) {
				p->xTries++;
				x_send(bt, p, now);
			} else {
				p->xPending = 0;     /* retried on the next frame from the hood */
			}
		}
		if (p->zPending && now - p->zSent >= 5000) {
			p->zPending = 0;
			ev_t *e = ev_new(bt, EV_ZERO);
			ev_add(e, "Failure");
			ev_add(e, p->hs);
		}
		if (ld_busy(p) && now - p->ldSent >= 3000) {
			if (p->ldTries < 3) {
				p->ldTries++;
				p->ldSent = now;
				emit(bt, p->last, p->lastLen);
			} else {
				send_cmd(bt, p, 0, FN_IMG_ABORT, NULL, 0, NULL);
				ld_cancel(bt, p, ER_TIMEOUT, 0);
			}
		}
		if (p->ld == LD_REBOOT && !p->ldInfoBack && !p->ldRebootTimedOut
			&& now - p->rebootStart >= 60000) {
			p->ldRebootTimedOut = 1;
			p->ldErrType = ER_TIMEOUT;
			ld_fire(bt, p, LD_REBOOT);
		}
		if (active && p->querying && p->present && p->initialized && !ld_busy(p)
			&& p->ld != LD_REBOOT && now - p->lastPoll >= 500) {
			p->lastPoll = now;
			for (int s = 1; s <= p->cur.n; s++)
				send_cmd(bt, p, s, FN_VALUE, NULL, 0, NULL);
		}
	}
}

static void *worker_main(void *arg)
{
	JNIEnv *env = NULL;
	JavaVMAttachArgs aa = { JNI_VERSION_1_6, "UHHLib1.1-engine", NULL };
	struct timespec ts = { 0, 50 * 1000000L };
	(void)arg;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, &aa) != JNI_OK)
		env = NULL;
	for (;;) {
		nanosleep(&ts, NULL);
		pthread_mutex_lock(&fmtx);
		pthread_mutex_lock(&mtx);
		if (!running) {
			pthread_mutex_unlock(&mtx);
			pthread_mutex_unlock(&fmtx);
			break;
		}
		batch_t bt = { 0 };
		tick(&bt, now_ms());
		pthread_mutex_unlock(&mtx);
		flush(env, &bt);
		pthread_mutex_unlock(&fmtx);
	}
	if (env)
		(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

/* ---------- JNI ---------- */

#define LOCK_BOTH() batch_t bt = { 0 }; pthread_mutex_lock(&fmtx); pthread_mutex_lock(&mtx)
#define UNLOCK_FLUSH(env) pthread_mutex_unlock(&mtx); flush(env, &bt); pthread_mutex_unlock(&fmtx)

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_initIDs(JNIEnv *env, jclass cls)
{
	(*env)->GetJavaVM(env, &jvm);
	libCls = (*env)->NewGlobalRef(env, cls);
	jclass s = (*env)->FindClass(env, "java/lang/String");
	strCls = s ? (*env)->NewGlobalRef(env, s) : NULL;
	for (int i = 0; i < EV_COUNT; i++) {
		const char *sig = i == EV_PACKET ? "([B)V" : i == EV_COOR ? "(I)V" : "([Ljava/lang/String;)V";
		mid[i] = (*env)->GetStaticMethodID(env, cls, CB_NAME[i], sig);
		if (!mid[i])
			return;                          /* NoSuchMethodError is pending */
	}
	if (!cLocale)
		cLocale = newlocale(LC_NUMERIC_MASK, "C", (locale_t)0);
}

JNIEXPORT jboolean JNICALL Java_com_velletia_uhhlib_UHHLib_start(JNIEnv *env, jobject self)
{
	jboolean ok = JNI_TRUE;
	(void)self;
	LOCK_BOTH();
	if (!running) {
		clear_table();
		running = 1;
		coor = 3;
		lastWhoIs = 0;
		if (pthread_create(&worker, NULL, worker_main, NULL) != 0) {
			running = 0;
			ok = JNI_FALSE;
		}
	}
	if (ok)
		ev_coor(&bt, coor);
	UNLOCK_FLUSH(env);
	return ok;
}

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_coorStatusReq(JNIEnv *env, jobject self,
	jstring cmd)
{
	static const struct { const char *name; int state; } cmds[] = { { "run", 4 },
		{ "discoverrun", 6 }, { "discover", 5 }, { "pause", 1 }, { "exit", 7 } };
	char c[32];
	int was, state;
	(void)self;
	jtext(env, cmd, c, sizeof c);
	pthread_mutex_lock(&mtx);
	for (size_t i = 0; i < sizeof cmds / sizeof cmds[0]; i++)
		if (!strcasecmp(c, cmds[i].name))
			coor = cmds[i].state;
	state = coor;
	was = running;
	if (state == 7)
		running = 0;
	pthread_mutex_unlock(&mtx);
	if (state == 7) {                        /* exit: stop the worker, forget all probes */
		if (was)
			pthread_join(worker, NULL);
		pthread_mutex_lock(&mtx);
		clear_table();
		pthread_mutex_unlock(&mtx);
	}
	LOCK_BOTH();
	ev_coor(&bt, state);
	UNLOCK_FLUSH(env);
}

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_setAutoEnable(JNIEnv *env, jobject self,
	jstring id, jboolean on)
{
	uint8_t h[3];
	(void)self;
	if (!jhandle(env, id, h))
		return;
	pthread_mutex_lock(&mtx);
	probe_t *p = get(h);
	if (p)
		p->autoEnable = on;
	pthread_mutex_unlock(&mtx);
}

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_startQueryingProbe(JNIEnv *env,
	jobject self, jstring id)
{
	uint8_t h[3];
	(void)self;
	if (!jhandle(env, id, h))
		return;
	pthread_mutex_lock(&mtx);
	probe_t *p = get(h);
	if (p) {
		p->querying = 1;
		p->lastPoll = 0;
	}
	pthread_mutex_unlock(&mtx);
}

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_stopQueryingProbe(JNIEnv *env,
	jobject self, jstring id)
{
	uint8_t h[3];
	(void)self;
	if (!jhandle(env, id, h))
		return;
	pthread_mutex_lock(&mtx);
	probe_t *p = find(h);
	if (p)
		p->querying = 0;
	pthread_mutex_unlock(&mtx);
}

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_ownProbe(JNIEnv *env, jobject self,
	jstring id)
{
	uint8_t h[3];
	(void)self;
	if (!jhandle(env, id, h))
		return;
	LOCK_BOTH();
	probe_t *p = get(h);
	if (p) {
		p->owned = 1;
		p->needInfo = 1;                     /* the service wants a fresh state change */
		if (p->present)
			maybe_exchange(&bt, p, now_ms());
		else
			send_whois(&bt, p);
	}
	UNLOCK_FLUSH(env);
}

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_releaseProbe(JNIEnv *env, jobject self,
	jstring id)
{
	uint8_t h[3];
	(void)self;
	if (!jhandle(env, id, h))
		return;
	pthread_mutex_lock(&mtx);
	probe_t *p = find(h);
	if (p)
		p->owned = p->querying = p->xPending = 0;
	pthread_mutex_unlock(&mtx);
}

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_zeroPressureSensor(JNIEnv *env,
	jobject self, jstring id)
{
	uint8_t h[3];
	char hs[16];
	int obj = 0;
	(void)self;
	jtext(env, id, hs, sizeof hs);
	if (!parse_hex6(hs, h))
		return;
	LOCK_BOTH();
	probe_t *p = find(h);
	for (int pass = 0; p && p->initialized && pass < 2 && !obj; pass++)
		for (int i = 0; i < p->cur.n && !obj; i++)
			if (!strcmp(p->cur.s[i].type, pass ? "VolumeAirFlow" : "Pressure"))
				obj = i + 1;
	if (obj) {
		send_cmd(&bt, p, obj, FN_ZERO, NULL, 0, NULL);
		p->zPending = 1;
		p->zSent = now_ms();
	} else {
		ev_t *e = ev_new(&bt, EV_ZERO);
		ev_add(e, "Failure");
		ev_add(e, p ? p->hs : hs);
	}
	UNLOCK_FLUSH(env);
}

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_setAPRange(JNIEnv *env, jobject self,
	jstring id, jint range)
{
	uint8_t h[3];
	(void)self;
	if (!jhandle(env, id, h))
		return;
	LOCK_BOTH();
	probe_t *p = find(h);
	if (p && p->initialized && !strcmp(p->cur.type, "AP2")) {
		uint8_t x[2] = { 0xA1, (uint8_t)range };
		int obj = 0;
		for (int i = 0; i < p->cur.n && !obj; i++)
			if (!strcmp(p->cur.s[i].type, "Anemometer"))
				obj = i + 1;
		send_cmd(&bt, p, obj, FN_APRANGE, x, 2, NULL);
	}
	UNLOCK_FLUSH(env);
}

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_eventRespond(JNIEnv *env, jobject self,
	jobjectArray info)
{
	uint8_t h[3];
	char id[16];
	(void)self;
	if (!info || (*env)->GetArrayLength(env, info) < 3)
		return;
	jstring js = (*env)->GetObjectArrayElement(env, info, 0);
	int ok = jhandle(env, js, h);
	(*env)->DeleteLocalRef(env, js);
	js = (*env)->GetObjectArrayElement(env, info, 2);
	jtext(env, js, id, sizeof id);
	(*env)->DeleteLocalRef(env, js);
	if (!ok)
		return;
	LOCK_BOTH();
	probe_t *p = find(h);
	if (p) {
		uint8_t x[2] = { 0x91, (uint8_t)atoi(id) };
		send_cmd(&bt, p, p->evObj, FN_EVENT, x, 2, NULL);
	}
	UNLOCK_FLUSH(env);
}

JNIEXPORT jboolean JNICALL Java_com_velletia_uhhlib_UHHLib_startImageLoader(JNIEnv *env,
	jobject self, jstring path, jstring id)
{
	uint8_t h[3], *img = NULL;
	char file[4096];
	long size = -1;
	jboolean ok = JNI_FALSE;
	(void)self;
	if (!jhandle(env, id, h))
		return JNI_FALSE;
	jtext(env, path, file, sizeof file);
	FILE *fp = file[0] ? fopen(file, "rb") : NULL;
	if (fp) {
		if (fseek(fp, 0, SEEK_END) == 0 && (size = ftell(fp)) >= 0 && size <= 0x7FFFFFFF
			&& fseek(fp, 0, SEEK_SET) == 0 && (img = malloc(size ? size : 1))
			&& fread(img, 1, size, fp) != (size_t)size)
			size = -1;
		if (!img)
			size = -1;
		fclose(fp);
	}
	LOCK_BOTH();
	probe_t *p = get(h);
	if (p && !ld_busy(p)) {
		free(p->img);
		p->img = NULL;
		p->acked = p->size = 0;
		p->ldErr = 0;
		p->ldRebooted = p->ldInfoBack = p->ldRebootTimedOut = 0;
		if (size < 0) {
			ld_cancel(&bt, p, ER_FILEOPEN, 0);
		} else {
			p->img = img;
			img = NULL;
			p->size = (uint32_t)size;
			p->crc = crc16(p->img, p->size);
			p->blk = 64;
			p->ld = LD_INIT;
			p->ldErrType = ER_NONE;
			ld_fire(&bt, p, LD_INIT);
			uint8_t x[8] = { 0x94, (uint8_t)size, (uint8_t)(size >> 8), (uint8_t)(size >> 16),
				(uint8_t)(size >> 24), 0xA2, (uint8_t)(p->crc & 0xFF), (uint8_t)(p->crc >> 8) };
			ld_send(&bt, p, FN_IMG_START, x, 8, now_ms());
			ok = JNI_TRUE;
		}
	}
	UNLOCK_FLUSH(env);
	free(img);
	return ok;
}

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_stopImageLoader(JNIEnv *env, jobject self,
	jstring id)
{
	uint8_t h[3];
	(void)self;
	if (!jhandle(env, id, h))
		return;
	LOCK_BOTH();
	probe_t *p = find(h);
	if (p && ld_busy(p)) {
		send_cmd(&bt, p, 0, FN_IMG_ABORT, NULL, 0, NULL);
		ld_cancel(&bt, p, ER_NONE, 0);
	} else if (p) {                          /* after COMPLETE or idle: silent reset */
		free(p->img);
		p->img = NULL;
		p->ld = LD_NONE;
		p->ldErrType = ER_NONE;
		p->ldErr = 0;
		p->acked = 0;
	}
	UNLOCK_FLUSH(env);
}

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_rebootedImageLoader(JNIEnv *env,
	jobject self, jstring id)
{
	uint8_t h[3];
	(void)self;
	if (!jhandle(env, id, h))
		return;
	LOCK_BOTH();
	probe_t *p = find(h);
	if (p && p->ld == LD_REBOOT) {
		if (p->ldInfoBack)
			ld_complete(&bt, p);
		else
			p->ldRebooted = 1;
	}
	UNLOCK_FLUSH(env);
}

JNIEXPORT jobjectArray JNICALL Java_com_velletia_uhhlib_UHHLib_getImageLoaderStatus(JNIEnv *env,
	jobject self, jstring id)
{
	uint8_t h[3];
	char f[5][16], *s[5];
	(void)self;
	jtext(env, id, f[0], sizeof f[0]);
	strcpy(f[1], "NONE");
	strcpy(f[2], "0");
	strcpy(f[3], "NONE");
	strcpy(f[4], "0");
	if (parse_hex6(f[0], h)) {
		pthread_mutex_lock(&mtx);
		probe_t *p = find(h);
		if (p) {
			strcpy(f[0], p->hs);
			strcpy(f[1], LD_NAME[p->ld]);
			snprintf(f[2], sizeof f[2], "%u", p->acked);
			strcpy(f[3], ER_NAME[p->ldErrType]);
			snprintf(f[4], sizeof f[4], "%d", p->ldErr);
		}
		pthread_mutex_unlock(&mtx);
	}
	for (int i = 0; i < 5; i++)
		s[i] = f[i];
	return str_array(env, s, 5);
}

JNIEXPORT jobjectArray JNICALL Java_com_velletia_uhhlib_UHHLib_getProbeInfo(JNIEnv *env,
	jobject self, jstring id)
{
	uint8_t h[3];
	static probe_t cp;                      /* copy taken under the mutex */
	static pthread_mutex_t cpm = PTHREAD_MUTEX_INITIALIZER;
	char f[8][2 * TXT + 1], *s[9 + 4 * MAXS], num[9 + 4 * MAXS][80];
	int found = 0, n = 0;
	jobjectArray a = NULL;
	(void)self;
	if (!jhandle(env, id, h))
		return NULL;
	pthread_mutex_lock(&cpm);
	pthread_mutex_lock(&mtx);
	probe_t *p = find(h);
	if (p) {
		cp = *p;
		found = 1;
	}
	pthread_mutex_unlock(&mtx);
	if (found) {
		probe_fields(&cp, f);
		for (int i = 0; i < 8; i++)
			s[n++] = f[i];
		int ns = cp.initialized ? cp.cur.n : 0;
		snprintf(num[n], sizeof num[0], "%d", ns);
		s[n] = num[n];
		n++;
		for (int i = 0; i < ns; i++) {
			const sensor_t *x = &cp.cur.s[i];
			s[n++] = (char *)x->type;
			snprintf(num[n], sizeof num[0], "ENGUNIT_%s", x->units);
			s[n] = num[n];
			n++;
			fmt_num(num[n], sizeof num[0], isfinite(x->min) ? x->min : 0);
			s[n] = num[n];
			n++;
			fmt_num(num[n], sizeof num[0], isfinite(x->max) ? x->max : 0);
			s[n] = num[n];
			n++;
		}
		a = str_array(env, s, n);
	}
	pthread_mutex_unlock(&cpm);
	return a;
}

JNIEXPORT void JNICALL Java_com_velletia_uhhlib_UHHLib_putMessage(JNIEnv *env, jobject self,
	jbyteArray data, jint length)
{
	(void)self;
	if (!data || length <= 0)
		return;
	jsize n = (*env)->GetArrayLength(env, data);
	if (length < n)
		n = length;
	uint8_t *b = malloc(n);
	if (!b)
		return;
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)b);
	LOCK_BOTH();
	if (running)
		process(&bt, b, n, now_ms());
	UNLOCK_FLUSH(env);
	free(b);
}
