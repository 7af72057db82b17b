/*
 * tedd_ffi — STAND-IN for the program's native core library (libtedd_ffi).
 *
 * The real core cannot be had; this small C library exports the C functions that the Kotlin
 * bindings in uniffi.tedd_ffi call (same names, argument and return types), so the program runs:
 *  - it keeps the events journal for real: <core dir>/journal.jsonl, one envelope per line
 *    {"event_id","offset","device_id","timestamp_ms","user_id","payload"}, and the sync cursors in
 *    <core dir>/sync_state;
 *  - catch_up, reactions_since, snapshot_json, recommendation, agent_known_states replay the
 *    journal's events (the 17 types written by CoreFacts) with plain rules;
 *  - synchronize exchanges envelopes through the Kotlin EventTransport callbacks.
 * Wire conventions: RustBuffer {capacity, len, data}; strings as raw UTF-8; records and sequences
 * big-endian with i32 lengths; call status {code, error_buf}. Buffers are malloc'd here and freed
 * here (ffi_tedd_ffi_rustbuffer_free).
 * Build: make -C stubs/tedd_ffi  ->  stubs/tedd_ffi/build/libtedd_ffi.so
 */
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/time.h>

#define EXPORT __attribute__((visibility("default")))
#define CORE_VERSION "substitut C 0.1"

/* ------------------------------------------------------------------ FFI types */

typedef struct { int64_t capacity; int64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

typedef void (*CbFree)(uint64_t);
typedef uint64_t (*CbClone)(uint64_t);
typedef void (*CbPublish)(uint64_t, RustBuffer, RustBuffer *, RustCallStatus *);
typedef void (*CbFetch)(uint64_t, uint64_t, RustBuffer *, RustCallStatus *);
typedef struct { CbFree free; CbClone clone; CbPublish publish; CbFetch fetch_after; } TransportVTable;

static const TransportVTable *g_vtable;

/* ------------------------------------------------------------------ growable buffer */

typedef struct { char *d; size_t n, cap; } Buf;

static void b_grow(Buf *b, size_t more) {
    if (b->n + more + 1 <= b->cap) return;
    size_t c = b->cap ? b->cap : 64;
    while (c < b->n + more + 1) c *= 2;
    b->d = realloc(b->d, c);
    b->cap = c;
}
static void b_put(Buf *b, const void *p, size_t k) { b_grow(b, k); memcpy(b->d + b->n, p, k); b->n += k; b->d[b->n] = 0; }
static void b_str(Buf *b, const char *s) { b_put(b, s, strlen(s)); }
static void b_fmt(Buf *b, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static void b_fmt(Buf *b, const char *fmt, ...) {
    va_list ap; va_start(ap, fmt);
    char tmp[512]; int k = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    b_put(b, tmp, (size_t)(k < (int)sizeof tmp ? k : (int)sizeof tmp - 1));
}
static void b_u32(Buf *b, uint32_t v) { uint8_t x[4] = {v >> 24, v >> 16, v >> 8, v}; b_put(b, x, 4); }
static void b_u64(Buf *b, uint64_t v) { b_u32(b, (uint32_t)(v >> 32)); b_u32(b, (uint32_t)v); }
static void b_lstr(Buf *b, const char *s) { b_u32(b, (uint32_t)strlen(s)); b_str(b, s); }
static char *b_take(Buf *b) { if (!b->d) b_grow(b, 0), b->d[0] = 0; return b->d; }

static RustBuffer rb_from(Buf *b) {
    RustBuffer r; b_grow(b, 0);
    r.capacity = (int64_t)b->cap; r.len = (int64_t)b->n; r.data = (uint8_t *)b->d;
    return r;
}
static RustBuffer rb_text(const char *s) { Buf b = {0}; b_str(&b, s); return rb_from(&b); }
static char *rb_cstr(RustBuffer r) { /* copy of an argument string, then the argument is freed */
    char *s = malloc((size_t)r.len + 1);
    if (r.len) memcpy(s, r.data, (size_t)r.len);
    s[r.len] = 0; free(r.data);
    return s;
}
static RustBuffer rb_empty(void) { Buf b = {0}; return rb_from(&b); }

static void set_error(RustCallStatus *st, const char *msg) { /* declared error: TeddFfiException */
    Buf b = {0}; b_u32(&b, 1); b_lstr(&b, msg);
    st->code = 1; st->error_buf = rb_from(&b);
}

EXPORT RustBuffer ffi_tedd_ffi_rustbuffer_alloc(uint64_t size, RustCallStatus *st) {
    (void)st; RustBuffer r;
    r.data = calloc(1, size ? size : 1); r.capacity = (int64_t)size; r.len = (int64_t)size;
    return r;
}
EXPORT void ffi_tedd_ffi_rustbuffer_free(RustBuffer buf, RustCallStatus *st) { (void)st; free(buf.data); }

/* ------------------------------------------------------------------ JSON */

typedef enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ } JType;
typedef struct J { JType t; double num; char *s; int n; struct J **v; char **k; } J;

static void j_free(J *j) {
    if (!j) return;
    for (int i = 0; i < j->n; i++) { j_free(j->v[i]); if (j->k) free(j->k[i]); }
    free(j->v); free(j->k); free(j->s); free(j);
}
static const char *ws(const char *p) { while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++; return p; }
static void utf8(Buf *b, unsigned c) {
    char x[4]; int k;
    if (c < 0x80) { x[0] = c; k = 1; }
    else if (c < 0x800) { x[0] = 0xC0 | c >> 6; x[1] = 0x80 | (c & 63); k = 2; }
    else if (c < 0x10000) { x[0] = 0xE0 | c >> 12; x[1] = 0x80 | (c >> 6 & 63); x[2] = 0x80 | (c & 63); k = 3; }
    else { x[0] = 0xF0 | c >> 18; x[1] = 0x80 | (c >> 12 & 63); x[2] = 0x80 | (c >> 6 & 63); x[3] = 0x80 | (c & 63); k = 4; }
    b_put(b, x, k);
}
static int hex4(const char *p, unsigned *out) {
    *out = 0;
    for (int i = 0; i < 4; i++) {
        char ch = p[i]; unsigned v;
        if (ch >= '0' && ch <= '9') v = ch - '0';
        else if (ch >= 'a' && ch <= 'f') v = ch - 'a' + 10;
        else if (ch >= 'A' && ch <= 'F') v = ch - 'A' + 10;
        else return 0;
        *out = *out << 4 | v;
    }
    return 1;
}
static const char *p_str(const char *p, char **out) { /* p after the opening quote */
    Buf b = {0};
    while (*p && *p != '"') {
        if (*p != '\\') { b_put(&b, p++, 1); continue; }
        p++;
        switch (*p) {
        case 'n': b_str(&b, "\n"); break; case 't': b_str(&b, "\t"); break;
        case 'r': b_str(&b, "\r"); break; case 'b': b_str(&b, "\b"); break;
        case 'f': b_str(&b, "\f"); break;
        case 'u': {
            unsigned c, lo;
            if (!hex4(p + 1, &c)) { free(b.d); return NULL; }
            p += 4;
            if (c >= 0xD800 && c < 0xDC00 && p[1] == '\\' && p[2] == 'u' && hex4(p + 3, &lo) && lo >= 0xDC00 && lo < 0xE000) {
                c = 0x10000 + ((c - 0xD800) << 10) + (lo - 0xDC00); p += 6;
            }
            utf8(&b, c); break;
        }
        case 0: free(b.d); return NULL;
        default: b_put(&b, p, 1);
        }
        p++;
    }
    if (*p != '"') { free(b.d); return NULL; }
    *out = b_take(&b);
    return p + 1;
}
static const char *p_val(const char *p, J **out, int depth);
static J *j_new(JType t) { J *j = calloc(1, sizeof(J)); j->t = t; return j; }
static void j_add(J *j, char *key, J *v) {
    j->v = realloc(j->v, sizeof(J *) * (j->n + 1));
    if (j->t == J_OBJ) { j->k = realloc(j->k, sizeof(char *) * (j->n + 1)); j->k[j->n] = key; }
    j->v[j->n++] = v;
}
static const char *p_val(const char *p, J **out, int depth) {
    p = ws(p); *out = NULL;
    if (depth > 64) return NULL;
    if (*p == '{' || *p == '[') {
        int obj = *p == '{'; char close = obj ? '}' : ']';
        J *j = j_new(obj ? J_OBJ : J_ARR);
        p = ws(p + 1);
        if (*p == close) { *out = j; return p + 1; }
        for (;;) {
            char *key = NULL; J *v;
            if (obj) {
                if (*p != '"' || !(p = p_str(p + 1, &key))) { j_free(j); return NULL; }
                p = ws(p);
                if (*p != ':') { free(key); j_free(j); return NULL; }
                p++;
            }
            if (!(p = p_val(p, &v, depth + 1))) { free(key); j_free(j); return NULL; }
            j_add(j, key, v);
            p = ws(p);
            if (*p == ',') { p = ws(p + 1); continue; }
            if (*p == close) { *out = j; return p + 1; }
            j_free(j); return NULL;
        }
    }
    if (*p == '"') { J *j = j_new(J_STR); if (!(p = p_str(p + 1, &j->s))) { free(j); return NULL; } *out = j; return p; }
    if (!strncmp(p, "true", 4)) { *out = j_new(J_BOOL); (*out)->num = 1; return p + 4; }
    if (!strncmp(p, "false", 5)) { *out = j_new(J_BOOL); return p + 5; }
    if (!strncmp(p, "null", 4)) { *out = j_new(J_NULL); return p + 4; }
    char *end; double d = strtod(p, &end);
    if (end == p) return NULL;
    *out = j_new(J_NUM); (*out)->num = d;
    return end;
}
static J *j_parse(const char *s) {
    J *j; const char *p = p_val(s, &j, 0);
    if (!p || *ws(p)) { j_free(j); return NULL; }
    return j;
}
static J *jget(const J *j, const char *key) {
    if (!j || j->t != J_OBJ) return NULL;
    for (int i = 0; i < j->n; i++) if (!strcmp(j->k[i], key)) return j->v[i];
    return NULL;
}
static const char *jstr(const J *j, const char *key) { J *v = jget(j, key); return v && v->t == J_STR ? v->s : ""; }
static double jnum(const J *j, const char *key) { J *v = jget(j, key); return v && (v->t == J_NUM || v->t == J_BOOL) ? v->num : 0; }
static int jtrue(const J *j, const char *key) { return jnum(j, key) != 0; }

static void w_str(Buf *b, const char *s) {
    b_str(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"') b_str(b, "\\\"");
        else if (c == '\\') b_str(b, "\\\\");
        else if (c == '\n') b_str(b, "\\n");
        else if (c == '\r') b_str(b, "\\r");
        else if (c == '\t') b_str(b, "\\t");
        else if (c < 0x20) b_fmt(b, "\\u%04x", c);
        else b_put(b, s, 1);
    }
    b_str(b, "\"");
}
static void w_num(Buf *b, double d) {
    if (d == floor(d) && fabs(d) < 9e15) b_fmt(b, "%lld", (long long)d);
    else b_fmt(b, "%.17g", d);
}
static void w_json(Buf *b, const J *j) {
    switch (j->t) {
    case J_NULL: b_str(b, "null"); break;
    case J_BOOL: b_str(b, j->num ? "true" : "false"); break;
    case J_NUM: w_num(b, j->num); break;
    case J_STR: w_str(b, j->s); break;
    case J_ARR: case J_OBJ:
        b_str(b, j->t == J_OBJ ? "{" : "[");
        for (int i = 0; i < j->n; i++) {
            if (i) b_str(b, ",");
            if (j->t == J_OBJ) { w_str(b, j->k[i]); b_str(b, ":"); }
            w_json(b, j->v[i]);
        }
        b_str(b, j->t == J_OBJ ? "}" : "]");
    }
}

/* ------------------------------------------------------------------ journal */

typedef struct { char *line; J *env; } Entry;

typedef struct {
    pthread_mutex_t mu;
    int refs;
    char *dir, *device;
    Entry *ev; size_t n, cap;
    size_t applied;
    int64_t next_offset;          /* next per-device offset for this device */
    int64_t pushed_local;         /* highest own offset published */
    int64_t last_global;          /* highest global offset received */
} Core;

static int64_t now_ms(void) { struct timeval tv; gettimeofday(&tv, NULL); return (int64_t)tv.tv_sec * 1000 + tv.tv_usec / 1000; }

static char *path_of(Core *c, const char *name) { Buf b = {0}; b_fmt(&b, "%s/%s", c->dir, name); return b_take(&b); }

static int mkdirs(const char *dir) {
    char *p = strdup(dir);
    for (char *s = p + 1; *s; s++) if (*s == '/') { *s = 0; mkdir(p, 0700); *s = '/'; }
    int r = mkdir(p, 0700); free(p);
    return r == 0 || errno == EEXIST ? 0 : -1;
}

static const char *env_id(const Entry *e) { return jstr(e->env, "event_id"); }
static int own(const Core *c, const Entry *e) { return !strcmp(jstr(e->env, "device_id"), c->device); }

static int find_event(Core *c, const char *id) {
    for (size_t i = 0; i < c->n; i++) if (!strcmp(env_id(&c->ev[i]), id)) return (int)i;
    return -1;
}

/* Takes ownership of env. Rejects envelopes without an event_id or an object payload. */
static int add_entry(Core *c, J *env) {
    J *payload = jget(env, "payload");
    if (!*jstr(env, "event_id") || !payload || payload->t != J_OBJ) { j_free(env); return -1; }
    Buf b = {0}; w_json(&b, env);
    if (c->n == c->cap) { c->cap = c->cap ? c->cap * 2 : 64; c->ev = realloc(c->ev, sizeof(Entry) * c->cap); }
    c->ev[c->n].line = b_take(&b); c->ev[c->n].env = env; c->n++;
    if (own(c, &c->ev[c->n - 1])) {
        int64_t off = (int64_t)jnum(env, "offset");
        if (off >= c->next_offset) c->next_offset = off + 1;
    }
    return 0;
}

static int persist_last(Core *c) {
    char *p = path_of(c, "journal.jsonl");
    FILE *f = fopen(p, "a"); free(p);
    if (!f) return -1;
    int ok = fprintf(f, "%s\n", c->ev[c->n - 1].line) > 0;
    return fclose(f) == 0 && ok ? 0 : -1;
}

static void save_sync(Core *c) {
    char *p = path_of(c, "sync_state");
    FILE *f = fopen(p, "w"); free(p);
    if (f) { fprintf(f, "%lld %lld\n", (long long)c->pushed_local, (long long)c->last_global); fclose(f); }
}

static void uuid4(char out[37]) {
    uint8_t r[16]; FILE *f = fopen("/dev/urandom", "rb");
    if (!f || fread(r, 1, 16, f) != 16) for (int i = 0; i < 16; i++) r[i] = (uint8_t)(rand() ^ now_ms() >> (i % 8));
    if (f) fclose(f);
    r[6] = (r[6] & 0x0F) | 0x40; r[8] = (r[8] & 0x3F) | 0x80;
    sprintf(out, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
            r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11], r[12], r[13], r[14], r[15]);
}

/* ------------------------------------------------------------------ replay (projection) */

#define MAXN 512
#define MAXCARD 4096
static const unsigned LEITNER[] = {1, 3, 7, 14, 28};
#define NBOX 5

typedef struct { char id[80], nom[160], cat[80]; double secondes; long sessions; long cible; Buf expl; int nexpl; } Comp;
typedef struct { char id[80], titre[200], nature[40]; long minutes; int done; } Leaf;
typedef struct { char code[40], titre[200], genre[16], palier[24]; int has_palier; long focus; int nl; Leaf *l; } Step;
typedef struct { char comp[80], titre[200]; long focus; int ns; Step *s; } Parcours;
typedef struct { char id[80], comp[80]; int box; long revs, oublis; int64_t last, next; } Card;
typedef struct { char cat[80]; double amount; } Cat;

typedef struct {
    Comp comp[MAXN]; int ncomp;
    Parcours par[64]; int npar;
    Card card[MAXCARD]; int ncard;
    Cat cat[64]; int ncat;
    double total; long decisions, rational;
    char known[MAXN][48]; int nknown;
    int64_t last_bdnf;
    Buf reactions; uint32_t nreact;
} State;

static void cpy(char *dst, size_t n, const char *s) { /* truncates on a UTF-8 character boundary */
    size_t k = strlen(s);
    if (k >= n) { k = n - 1; while (k > 0 && ((unsigned char)s[k] & 0xC0) == 0x80) k--; }
    memcpy(dst, s, k); dst[k] = 0;
}

static Comp *comp_of(State *s, const char *id, int create) {
    if (!*id || !strcmp(id, "non-classe")) return NULL;
    for (int i = 0; i < s->ncomp; i++) if (!strcmp(s->comp[i].id, id)) return &s->comp[i];
    if (!create || s->ncomp == MAXN) return NULL;
    Comp *c = &s->comp[s->ncomp++]; memset(c, 0, sizeof *c); cpy(c->id, sizeof c->id, id);
    return c;
}
static Parcours *par_of(State *s, const char *comp) {
    for (int i = 0; i < s->npar; i++) if (!strcmp(s->par[i].comp, comp)) return &s->par[i];
    return NULL;
}
static Leaf *leaf_of(Parcours *p, const char *id, Step **step) {
    for (int i = 0; p && i < p->ns; i++)
        for (int k = 0; k < p->s[i].nl; k++)
            if (!strcmp(p->s[i].l[k].id, id)) { if (step) *step = &p->s[i]; return &p->s[i].l[k]; }
    return NULL;
}
static void par_free(Parcours *p) { for (int i = 0; i < p->ns; i++) free(p->s[i].l); free(p->s); p->s = NULL; p->ns = 0; }

static void react(State *s, const char *kind, uint64_t offset, const char *msg) {
    b_lstr(&s->reactions, kind); b_lstr(&s->reactions, msg); b_u64(&s->reactions, offset);
    s->nreact++;
}

static const char *bucket(int64_t ts) {
    int h = (int)(ts / 3600000 % 24);
    return h >= 6 && h < 12 ? "morning" : h >= 12 && h < 18 ? "afternoon" : h >= 18 ? "evening" : "night";
}

static double comp_budget(State *s, const Comp *c) {
    double sum = 0;
    for (int i = 0; i < s->ncat; i++)
        if (!strcasecmp(s->cat[i].cat, c->nom) || !strcasecmp(s->cat[i].cat, c->cat)) sum += s->cat[i].amount;
    return sum;
}

/* Applies one event; emits its reaction when emit is set. */
static void apply(State *s, const J *env, uint64_t pos, int emit) {
    const J *pl = jget(env, "payload"), *d = jget(pl, "data");
    const char *type = jstr(pl, "type");
    int64_t ts = (int64_t)jnum(env, "timestamp_ms");
    char msg[768];

    char key[48]; snprintf(key, sizeof key, "%s/%s", bucket(ts), type);
    int seen = 0;
    for (int i = 0; i < s->nknown; i++) if (!strcmp(s->known[i], key)) seen = 1;
    if (!seen && s->nknown < MAXN) cpy(s->known[s->nknown++], 48, key);

    if (!strcmp(type, "CompetenceCreated")) {
        Comp *c = comp_of(s, jstr(d, "id"), 1);
        if (c) { cpy(c->nom, sizeof c->nom, jstr(d, "nom")); cpy(c->cat, sizeof c->cat, jstr(d, "categorie")); }
    } else if (!strcmp(type, "CompetenceTargetSet")) {
        Comp *c = comp_of(s, jstr(d, "id"), 1);
        if (c) c->cible = (long)jnum(d, "heures_cible");
    } else if (!strcmp(type, "FocusCompleted")) {
        double sec = jnum(d, "duree_secondes");
        const char *cid = jstr(d, "competence_id"), *expl = jstr(d, "auto_explication"), *leaf = jstr(d, "feuille_id");
        Comp *c = comp_of(s, cid, 1);
        if (c) {
            c->secondes += sec; c->sessions++;
            if (*expl) { if (c->nexpl++) b_str(&c->expl, ","); w_str(&c->expl, expl); }
        }
        Parcours *p = par_of(s, cid); Step *st = NULL;
        if (p) p->focus += (long)sec;
        Leaf *lf = *leaf ? leaf_of(p, leaf, &st) : NULL;
        if (lf) { lf->done = 1; st->focus += (long)sec; }
        if (emit) {
            if (*expl) {
                snprintf(msg, sizeof msg, "Auto-explication notée pour « %s » après %ld min de focus.", jstr(d, "tache_nom"), (long)(sec / 60));
                react(s, "ExplanationRecorded", pos, msg);
            } else {
                snprintf(msg, sizeof msg, "%ld min sur « %s » : explique en une phrase ce que tu viens de comprendre.", (long)(sec / 60), jstr(d, "tache_nom"));
                react(s, "SocraticPrompt", pos, msg);
            }
        }
    } else if (!strcmp(type, "ParcoursDeclared")) {
        const char *cid = jstr(d, "competence_id");
        Parcours *p = par_of(s, cid), old = {0};
        if (p) { old = *p; } else if (s->npar < 64) { p = &s->par[s->npar++]; } else return;
        memset(p, 0, sizeof *p);
        cpy(p->comp, sizeof p->comp, cid); cpy(p->titre, sizeof p->titre, jstr(d, "titre")); p->focus = old.focus;
        J *etapes = jget(d, "etapes");
        for (int i = 0; etapes && etapes->t == J_ARR && i < etapes->n; i++) {
            J *e = etapes->v[i], *f = jget(e, "feuilles"), *pal = jget(e, "palier");
            p->s = realloc(p->s, sizeof(Step) * (p->ns + 1));
            Step *st = &p->s[p->ns++]; memset(st, 0, sizeof *st);
            cpy(st->code, sizeof st->code, jstr(e, "code")); cpy(st->titre, sizeof st->titre, jstr(e, "titre"));
            cpy(st->genre, sizeof st->genre, *jstr(e, "genre") ? jstr(e, "genre") : "module");
            if (pal && pal->t == J_STR) { st->has_palier = 1; cpy(st->palier, sizeof st->palier, pal->s); }
            for (int k = 0; f && f->t == J_ARR && k < f->n; k++) {
                st->l = realloc(st->l, sizeof(Leaf) * (st->nl + 1));
                Leaf *lf = &st->l[st->nl++]; memset(lf, 0, sizeof *lf);
                cpy(lf->id, sizeof lf->id, jstr(f->v[k], "id")); cpy(lf->titre, sizeof lf->titre, jstr(f->v[k], "titre"));
                cpy(lf->nature, sizeof lf->nature, jstr(f->v[k], "nature")); lf->minutes = (long)jnum(f->v[k], "minutes");
                Step *ost = NULL; Leaf *prev = leaf_of(&old, lf->id, &ost);
                if (prev) { lf->done = prev->done; }
            }
            Step *ost = NULL;
            for (int k = 0; k < old.ns; k++) if (!strcmp(old.s[k].code, st->code)) ost = &old.s[k];
            if (ost) st->focus = ost->focus;
        }
        par_free(&old);
    } else if (!strcmp(type, "ParcoursLeafCompleted") || !strcmp(type, "ParcoursLeafReopened")) {
        int done = !strcmp(type, "ParcoursLeafCompleted");
        Parcours *p = par_of(s, jstr(d, "competence_id"));
        Leaf *lf = leaf_of(p, jstr(d, "feuille_id"), NULL);
        int was = lf && lf->done;
        if (lf) lf->done = done;
        if (emit && done && p && !was) { /* a leaf completed twice (a replay) reacts once */
            long all = 0, ok = 0;
            for (int i = 0; i < p->ns; i++) for (int k = 0; k < p->s[i].nl; k++) { all++; ok += p->s[i].l[k].done; }
            snprintf(msg, sizeof msg, "Feuille « %s » terminée : %ld/%ld feuilles du parcours « %s ».", lf ? lf->titre : "", ok, all, p->titre);
            react(s, "ParcoursProgress", pos, msg);
        }
    } else if (!strcmp(type, "CravingObserved")) {
        if (emit) {
            int yielded = jtrue(d, "pulsion_cedee");
            snprintf(msg, sizeof msg, yielded
                     ? "Envie « %s » suivie (intensité %ld/10) : aucune pénalité, note ce qui l'a déclenchée."
                     : "Envie « %s » traversée sans céder (intensité %ld/10). Respire et observe ce que ton corps ressent.",
                     jstr(d, "habitude_id"), (long)jnum(d, "intensite"));
            react(s, yielded ? "CompassionNote" : "SomaticCheck", pos, msg);
        }
    } else if (!strcmp(type, "ExpenseLogged")) {
        double m = jnum(d, "montant"); const char *cat = jstr(d, "categorie");
        int rational = !strcmp(jstr(d, "decision"), "rationnelle");
        s->total += m; s->decisions++; s->rational += rational;
        int i = 0;
        while (i < s->ncat && strcmp(s->cat[i].cat, cat)) i++;
        if (i == s->ncat && s->ncat < 64) { cpy(s->cat[i].cat, sizeof s->cat[i].cat, cat); s->cat[i].amount = 0; s->ncat++; }
        if (i < s->ncat) s->cat[i].amount += m;
        if (emit && !rational) {
            snprintf(msg, sizeof msg, "Dépense impulsive : %.2f %s en « %s ». Cohérente avec tes objectifs ?", m, jstr(d, "devise"), cat);
            react(s, "CoherenceCheck", pos, msg);
        }
    } else if (!strcmp(type, "FlashcardReviewed")) {
        const char *id = jstr(d, "carte_id");
        int i = 0;
        while (i < s->ncard && strcmp(s->card[i].id, id)) i++;
        if (i == s->ncard) {
            if (s->ncard == MAXCARD) return;
            memset(&s->card[i], 0, sizeof(Card)); cpy(s->card[i].id, sizeof s->card[i].id, id); s->card[i].box = 1; s->ncard++;
        }
        Card *c = &s->card[i];
        cpy(c->comp, sizeof c->comp, jstr(d, "competence_id"));
        if (jtrue(d, "reussie")) { if (c->box < NBOX) c->box++; } else { c->box = 1; c->oublis++; }
        c->revs++; c->last = ts; c->next = ts + (int64_t)LEITNER[c->box - 1] * 86400000LL;
    } else if (!strcmp(type, "GoalMissed")) {
        if (emit) {
            snprintf(msg, sizeof msg, "Objectif « %s » manqué : aucune pénalité. Qu'est-ce que tu en retiens ?", jstr(d, "titre"));
            react(s, "GrowthPrompt", pos, msg);
        }
    } else if (!strcmp(type, "HabitValidated")) {
        if (emit) {
            snprintf(msg, sizeof msg, "Habitude « %s » validée.", jstr(d, "habitude_id"));
            react(s, "HabitValidated", pos, msg);
        }
    } else if (!strcmp(type, "BdnfActivityCompleted")) {
        s->last_bdnf = ts;
    }
    /* FocusStarted, LanguageAttempt, GoalCreated, GoalDecomposed, GrowthReflectionCaptured:
       journalled and counted in the known states; no projection field. */
}

static void replay(Core *c, State *s, size_t upto, size_t emit_after) {
    memset(s, 0, sizeof *s);
    for (size_t i = 0; i < upto && i < c->n; i++) apply(s, c->ev[i].env, i + 1, i >= emit_after);
}
static void state_free(State *s) {
    for (int i = 0; i < s->npar; i++) par_free(&s->par[i]);
    for (int i = 0; i < s->ncomp; i++) free(s->comp[i].expl.d);
    free(s->reactions.d);
}

static const char *TIERS[] = {"DEBUTANT", "BRONZE", "ARGENT", "OR"};
static const long TIER_HOURS[] = {0, 20, 100, 500};

static void snapshot(State *s, Buf *b) {
    b_str(b, "{\"competences\":{");
    for (int i = 0; i < s->ncomp; i++) {
        Comp *c = &s->comp[i]; double h = c->secondes / 3600.0; int t = 0;
        while (t < 3 && h >= TIER_HOURS[t + 1]) t++;
        if (i) b_str(b, ",");
        w_str(b, c->id); b_str(b, ":{\"id\":"); w_str(b, c->id);
        b_str(b, ",\"nom\":"); w_str(b, c->nom); b_str(b, ",\"categorie\":"); w_str(b, c->cat);
        b_fmt(b, ",\"temps_cumule_secondes\":%lld,\"sessions\":%ld,\"heures_cible\":", (long long)c->secondes, c->sessions);
        if (c->cible) b_fmt(b, "%ld", c->cible); else b_str(b, "null");
        b_fmt(b, ",\"palier\":\"%s\",\"palier_suivant\":", TIERS[t]);
        if (t < 3) b_fmt(b, "\"%s\",\"heures_avant_palier_suivant\":%ld", TIERS[t + 1], (long)ceil(TIER_HOURS[t + 1] - h));
        else b_str(b, "null,\"heures_avant_palier_suivant\":null");
        b_str(b, ",\"auto_explications\":["); if (c->expl.d) b_str(b, c->expl.d); b_str(b, "]}");
    }
    b_fmt(b, "},\"finance\":{\"total_depense\":%.2f,\"total_decisions\":%ld,\"decisions_rationnelles\":%ld,\"depenses_par_categorie\":{",
          s->total, s->decisions, s->rational);
    for (int i = 0; i < s->ncat; i++) { if (i) b_str(b, ","); w_str(b, s->cat[i].cat); b_fmt(b, ":%.2f", s->cat[i].amount); }
    b_str(b, "}},\"revisions\":{");
    for (int i = 0; i < s->ncard; i++) {
        Card *c = &s->card[i];
        if (i) b_str(b, ",");
        w_str(b, c->id); b_str(b, ":{\"id\":"); w_str(b, c->id); b_str(b, ",\"competence_id\":"); w_str(b, c->comp);
        b_fmt(b, ",\"case\":%d,\"intervalle_jours\":%u,\"derniere_revision_ms\":%lld,\"prochaine_revision_ms\":%lld,\"revisions\":%ld,\"oublis\":%ld}",
              c->box, LEITNER[c->box - 1], (long long)c->last, (long long)c->next, c->revs, c->oublis);
    }
    b_str(b, "},\"parcours\":{");
    for (int i = 0; i < s->npar; i++) {
        Parcours *p = &s->par[i]; long prev = 0, done = 0;
        const char *current = NULL, *next = NULL, *reached = NULL;
        if (i) b_str(b, ",");
        w_str(b, p->comp); b_str(b, ":{\"competence_id\":"); w_str(b, p->comp);
        b_str(b, ",\"titre\":"); w_str(b, p->titre); b_str(b, ",\"etapes\":[");
        for (int k = 0; k < p->ns; k++) {
            Step *st = &p->s[k]; long mp = 0, mf = 0, ff = 0;
            for (int l = 0; l < st->nl; l++) {
                mp += st->l[l].minutes;
                if (st->l[l].done) { mf += st->l[l].minutes; ff++; } else if (!next) next = st->l[l].id;
            }
            int over = st->nl > 0 && ff == st->nl;
            if (!over && !current) current = st->code;
            if (over && st->has_palier) reached = st->palier;
            prev += mp; done += mf;
            if (k) b_str(b, ",");
            b_str(b, "{\"code\":"); w_str(b, st->code); b_str(b, ",\"titre\":"); w_str(b, st->titre);
            b_str(b, ",\"genre\":"); w_str(b, st->genre); b_str(b, ",\"palier\":");
            if (st->has_palier) w_str(b, st->palier); else b_str(b, "null");
            b_fmt(b, ",\"minutes_prevues\":%ld,\"minutes_faites\":%ld,\"feuilles_faites\":%ld,\"feuilles_total\":%d,\"secondes_focus\":%ld,\"terminee\":%s}",
                  mp, mf, ff, st->nl, st->focus, over ? "true" : "false");
        }
        b_str(b, "],\"etape_courante\":"); if (current) w_str(b, current); else b_str(b, "null");
        b_str(b, ",\"prochaine_feuille\":"); if (next) w_str(b, next); else b_str(b, "null");
        b_str(b, ",\"palier_atteint\":"); if (reached) w_str(b, reached); else b_str(b, "null");
        b_fmt(b, ",\"minutes_prevues\":%ld,\"minutes_faites\":%ld,\"secondes_focus\":%ld,\"pourcentage\":%ld}",
              prev, done, p->focus, prev ? done * 100 / prev : 0);
    }
    b_str(b, "},\"coherence\":[");
    int first = 1;
    for (int i = 0; i < s->ncomp; i++) {
        Comp *c = &s->comp[i]; double budget = comp_budget(s, c), h = c->secondes / 3600.0;
        if (budget <= 0) continue;
        if (!first) b_str(b, ",");
        first = 0;
        b_str(b, "{\"competence_id\":"); w_str(b, c->id); b_str(b, ",\"competence_nom\":"); w_str(b, c->nom);
        /* ratio = hours practised per 10 units spent; under one hour per 10 units is an illusion */
        b_fmt(b, ",\"temps_heures\":%.2f,\"budget_depense\":%.2f,\"ratio_coherence\":%.2f,\"alerte_illusion\":%s}",
              h, budget, h * 10 / budget, h * 10 < budget ? "true" : "false");
    }
    b_str(b, "]}");
}

/* ------------------------------------------------------------------ exported: TeddCore */

#define CORE(h) ((Core *)(uintptr_t)(h))
#define LOCK(c) pthread_mutex_lock(&(c)->mu)
#define UNLOCK(c) pthread_mutex_unlock(&(c)->mu)

EXPORT uint64_t uniffi_tedd_ffi_fn_constructor_teddcore_open(RustBuffer dir_rb, RustBuffer dev_rb, RustCallStatus *st) {
    char *dir = rb_cstr(dir_rb), *dev = rb_cstr(dev_rb);
    if (!*dir || mkdirs(dir) != 0) {
        Buf m = {0}; b_fmt(&m, "dossier du noyau inutilisable : %s", dir);
        set_error(st, m.d); free(m.d); free(dir); free(dev); return 0;
    }
    Core *c = calloc(1, sizeof(Core));
    pthread_mutex_init(&c->mu, NULL);
    c->refs = 1; c->dir = dir; c->device = dev; c->next_offset = 1;
    char *p = path_of(c, "journal.jsonl");
    FILE *f = fopen(p, "r"); free(p);
    if (f) {
        Buf line = {0}; int ch;
        for (;;) {
            ch = fgetc(f);
            if (ch == '\n' || ch == EOF) {
                if (line.n) { J *env = j_parse(line.d); if (env) add_entry(c, env); }
                line.n = 0;
                if (ch == EOF) break;
            } else { char x = (char)ch; b_put(&line, &x, 1); }
        }
        free(line.d); fclose(f);
    }
    p = path_of(c, "sync_state");
    f = fopen(p, "r"); free(p);
    if (f) {
        long long a = 0, b = 0;
        if (fscanf(f, "%lld %lld", &a, &b) == 2) { c->pushed_local = a; c->last_global = b; }
        fclose(f);
    }
    return (uint64_t)(uintptr_t)c;
}

EXPORT uint64_t uniffi_tedd_ffi_fn_clone_teddcore(uint64_t h, RustCallStatus *st) {
    (void)st; LOCK(CORE(h)); CORE(h)->refs++; UNLOCK(CORE(h)); return h;
}

/* Every method call receives its own clone of the handle and releases it when done. */
static void unref(Core *c) {
    if (!c) return;
    LOCK(c); int left = --c->refs; UNLOCK(c);
    if (left > 0) return;
    for (size_t i = 0; i < c->n; i++) { free(c->ev[i].line); j_free(c->ev[i].env); }
    free(c->ev); free(c->dir); free(c->device);
    pthread_mutex_destroy(&c->mu); free(c);
}

EXPORT void uniffi_tedd_ffi_fn_free_teddcore(uint64_t h, RustCallStatus *st) { (void)st; unref(CORE(h)); }

static RustBuffer core_version_impl(uint64_t h, RustCallStatus *st) {
    (void)h; (void)st; return rb_text(CORE_VERSION);
}

static uint64_t event_count_impl(uint64_t h, RustCallStatus *st) {
    (void)st; LOCK(CORE(h)); uint64_t n = CORE(h)->n; UNLOCK(CORE(h)); return n;
}

static RustBuffer append_event_impl(uint64_t h, RustBuffer user_rb, RustBuffer json_rb, RustCallStatus *st) {
    Core *c = CORE(h);
    char *user = rb_cstr(user_rb), *json = rb_cstr(json_rb);
    J *payload = j_parse(json);
    if (!payload || payload->t != J_OBJ || !*jstr(payload, "type")) {
        j_free(payload); free(user); free(json);
        set_error(st, "fait invalide : un objet {\"type\":…,\"data\":{…}} est attendu");
        return rb_empty();
    }
    char id[37]; uuid4(id);
    LOCK(c);
    Buf b = {0};
    b_str(&b, "{\"event_id\":"); w_str(&b, id);
    b_fmt(&b, ",\"offset\":%lld,\"device_id\":", (long long)c->next_offset); w_str(&b, c->device);
    b_fmt(&b, ",\"timestamp_ms\":%lld,\"user_id\":", (long long)now_ms()); w_str(&b, user);
    b_str(&b, ",\"payload\":"); w_json(&b, payload); b_str(&b, "}");
    j_free(payload); free(user); free(json);
    add_entry(c, j_parse(b.d));
    int bad = persist_last(c);
    if (bad) { c->n--; free(c->ev[c->n].line); j_free(c->ev[c->n].env); }
    UNLOCK(c);
    if (bad) { free(b.d); set_error(st, "journal du noyau : écriture impossible"); return rb_empty(); }
    return rb_from(&b);
}

/* Adds an envelope that came from elsewhere; a known event_id is not added twice.
   Returns 1 when added, 0 when already known, -1 when invalid or not written. Caller holds the lock. */
static int replica(Core *c, J *env) {
    if (!env || env->t != J_OBJ) { j_free(env); return -1; }
    if (find_event(c, jstr(env, "event_id")) >= 0) { j_free(env); return 0; }
    if (add_entry(c, env) != 0) return -1;
    if (persist_last(c) != 0) { c->n--; free(c->ev[c->n].line); j_free(c->ev[c->n].env); return -1; }
    return 1;
}

static RustBuffer append_replica_impl(uint64_t h, RustBuffer env_rb, RustCallStatus *st) {
    Core *c = CORE(h);
    char *text = rb_cstr(env_rb);
    J *env = j_parse(text); free(text);
    char *id = strdup(env ? jstr(env, "event_id") : "");
    Buf b = {0};
    LOCK(c);
    int r = replica(c, env), i = r >= 0 ? find_event(c, id) : -1;
    if (i >= 0) b_str(&b, c->ev[i].line);
    UNLOCK(c);
    free(id);
    if (r < 0) { set_error(st, "enveloppe invalide : event_id et payload sont attendus"); return rb_empty(); }
    return rb_from(&b);
}

static RustBuffer events_after_impl(uint64_t h, uint64_t after, RustCallStatus *st) {
    (void)st; Core *c = CORE(h); Buf b = {0};
    LOCK(c);
    uint32_t k = after < c->n ? (uint32_t)(c->n - after) : 0;
    b_u32(&b, k);
    for (size_t i = c->n - k; i < c->n; i++) b_lstr(&b, c->ev[i].line);
    UNLOCK(c);
    return rb_from(&b);
}

static uint64_t catch_up_impl(uint64_t h, RustCallStatus *st) {
    (void)st; Core *c = CORE(h);
    LOCK(c); uint64_t r = c->n - c->applied; c->applied = c->n; UNLOCK(c);
    return r;
}

#define MAX_REACTIONS 20

static RustBuffer reactions_since_impl(uint64_t h, uint64_t cursor, RustCallStatus *st) {
    (void)st; Core *c = CORE(h);
    State *s = malloc(sizeof(State));
    LOCK(c);
    size_t upto = c->applied, from = cursor < upto ? (size_t)cursor : upto;
    replay(c, s, upto, from);
    UNLOCK(c);
    /* only the most recent reactions are returned */
    uint32_t n = s->nreact, skip = n > MAX_REACTIONS ? n - MAX_REACTIONS : 0;
    size_t at = 0;
    for (uint32_t i = 0; i < skip; i++) {
        for (int f = 0; f < 2; f++) {
            const uint8_t *q = (const uint8_t *)s->reactions.d + at;
            at += 4 + ((uint32_t)q[0] << 24 | (uint32_t)q[1] << 16 | (uint32_t)q[2] << 8 | q[3]);
        }
        at += 8;
    }
    Buf b = {0};
    b_u32(&b, n - skip);
    if (s->reactions.n > at) b_put(&b, s->reactions.d + at, s->reactions.n - at);
    b_u64(&b, upto > cursor ? upto : cursor);
    state_free(s); free(s);
    return rb_from(&b);
}

static RustBuffer snapshot_json_impl(uint64_t h, RustCallStatus *st) {
    (void)st; Core *c = CORE(h);
    State *s = malloc(sizeof(State)); Buf b = {0};
    LOCK(c); replay(c, s, c->applied, c->applied); UNLOCK(c);
    snapshot(s, &b);
    state_free(s); free(s);
    return rb_from(&b);
}

static RustBuffer leitner_intervals_impl(uint64_t h, RustCallStatus *st) {
    (void)h; (void)st; Buf b = {0};
    b_u32(&b, NBOX);
    for (int i = 0; i < NBOX; i++) b_u32(&b, LEITNER[i]);
    return rb_from(&b);
}

static uint64_t agent_known_states_impl(uint64_t h, RustCallStatus *st) {
    (void)st; Core *c = CORE(h);
    State *s = malloc(sizeof(State));
    LOCK(c); replay(c, s, c->n, c->n); UNLOCK(c);
    uint64_t n = (uint64_t)s->nknown;
    state_free(s); free(s);
    return n;
}

static RustBuffer recommendation_impl(uint64_t h, RustBuffer tod_rb, RustBuffer fat_rb,
                                                                   uint8_t streak, int8_t physical, RustCallStatus *st) {
    (void)st; Core *c = CORE(h);
    char *tod = rb_cstr(tod_rb), *fat = rb_cstr(fat_rb);
    State *s = malloc(sizeof(State));
    LOCK(c); replay(c, s, c->applied, c->applied); UNLOCK(c);
    int64_t now = now_ms();
    int due = 0;
    for (int i = 0; i < s->ncard; i++) due += s->card[i].next <= now;
    int tired = !strcmp(fat, "high") || !strcmp(fat, "elevee") || !strcmp(fat, "élevée");
    const char *action; unsigned minutes; char label[512];
    if (!strcmp(tod, "night")) {
        action = "repos"; minutes = 0; snprintf(label, sizeof label, "Il est tard : note la prochaine étape et va te reposer.");
    } else if (tired) {
        action = physical ? "mouvement" : "pause"; minutes = physical ? 10 : 5;
        snprintf(label, sizeof label, physical ? "Fatigue élevée : dix minutes de mouvement pour relancer l'attention."
                                               : "Fatigue élevée : une courte pause avant toute nouvelle session.");
    } else if (streak >= 4) {
        action = "pause"; minutes = 10;
        snprintf(label, sizeof label, "%u sessions de focus d'affilée : une vraie pause avant de reprendre.", streak);
    } else if (due > 0) {
        action = "revision"; minutes = due * 2 < 20 ? (due * 2 > 5 ? due * 2 : 5) : 20;
        snprintf(label, sizeof label, "%d carte%s à réviser : une session de révision courte.", due, due > 1 ? "s" : "");
    } else if (!strcmp(tod, "morning") && physical && now - s->last_bdnf > 86400000LL) {
        action = "mouvement"; minutes = 15;
        snprintf(label, sizeof label, "Commence la journée par quinze minutes d'activité physique.");
    } else {
        action = "focus"; minutes = 25;
        snprintf(label, sizeof label, "Une session de focus de 25 minutes.");
        const Leaf *best = NULL; const Parcours *bp = NULL; long bestPct = 101;
        for (int i = 0; i < s->npar; i++) {
            long all = 0, ok = 0; const Leaf *next = NULL;
            for (int k = 0; k < s->par[i].ns; k++)
                for (int l = 0; l < s->par[i].s[k].nl; l++) {
                    const Leaf *lf = &s->par[i].s[k].l[l];
                    all += lf->minutes; if (lf->done) ok += lf->minutes; else if (!next) next = lf;
                }
            long pct = all ? ok * 100 / all : 0;
            if (next && pct < bestPct) { bestPct = pct; best = next; bp = &s->par[i]; }
        }
        if (best) {
            minutes = best->minutes < 15 ? 15 : best->minutes > 50 ? 50 : (unsigned)best->minutes;
            snprintf(label, sizeof label, "Prochaine feuille du parcours « %s » : « %s ».", bp->titre, best->titre);
        } else {
            const Comp *least = NULL;
            for (int i = 0; i < s->ncomp; i++) if (*s->comp[i].nom && (!least || s->comp[i].secondes < least->secondes)) least = &s->comp[i];
            if (least) snprintf(label, sizeof label, "Une session de focus de 25 minutes sur « %s ».", least->nom);
        }
    }
    Buf b = {0};
    b_lstr(&b, action); b_u32(&b, minutes); b_lstr(&b, label);
    state_free(s); free(s); free(tod); free(fat);
    return rb_from(&b);
}

/* ------------------------------------------------------------------ synchronize */

/* Reads a list<string> returned by a callback; frees the buffer. */
static char **read_list(RustBuffer r, uint32_t *count) {
    const uint8_t *p = r.data; size_t at = 0; *count = 0;
    if (!p || r.len < 4) { free(r.data); return NULL; }
    uint32_t n = (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3]; at = 4;
    char **out = calloc(n ? n : 1, sizeof(char *));
    for (uint32_t i = 0; i < n && at + 4 <= (size_t)r.len; i++) {
        uint32_t k = (uint32_t)p[at] << 24 | (uint32_t)p[at + 1] << 16 | (uint32_t)p[at + 2] << 8 | p[at + 3]; at += 4;
        if (at + k > (size_t)r.len) break;
        out[i] = malloc(k + 1); memcpy(out[i], p + at, k); out[i][k] = 0; at += k; (*count)++;
    }
    free(r.data);
    return out;
}
static void free_list(char **l, uint32_t n) { for (uint32_t i = 0; i < n; i++) free(l[i]); free(l); }

/* Turns a failed callback status into this call's error. */
static int cb_failed(RustCallStatus *cs, RustCallStatus *st, const char *what) {
    if (cs->code == 0) return 0;
    Buf m = {0}; b_fmt(&m, "transport (%s) : ", what);
    const uint8_t *p = cs->error_buf.data;
    if (cs->code == 1 && p && cs->error_buf.len >= 8) {
        uint32_t k = (uint32_t)p[4] << 24 | (uint32_t)p[5] << 16 | (uint32_t)p[6] << 8 | p[7];
        if (8 + (int64_t)k <= cs->error_buf.len) b_put(&m, p + 8, k);
    } else if (p) {
        const char *nl = memchr(p, '\n', (size_t)cs->error_buf.len);
        b_put(&m, p, nl ? (size_t)(nl - (const char *)p) : (size_t)cs->error_buf.len);
    }
    free(cs->error_buf.data);
    set_error(st, m.d); free(m.d);
    return 1;
}

static RustBuffer synchronize_impl(uint64_t h, uint64_t transport, RustCallStatus *st) {
    Core *c = CORE(h);
    uint32_t pushed = 0, pulled = 0;
    if (!g_vtable) { set_error(st, "transport : table de rappels non enregistrée"); return rb_empty(); }

    /* 1. publish this device's envelopes not yet published */
    Buf env = {0}; uint32_t n = 0; int64_t top = 0;
    LOCK(c);
    for (size_t i = 0; i < c->n; i++) {
        int64_t off = (int64_t)jnum(c->ev[i].env, "offset");
        if (own(c, &c->ev[i]) && off > c->pushed_local) { n++; if (off > top) top = off; }
    }
    b_u32(&env, n);
    for (size_t i = 0; i < c->n; i++)
        if (own(c, &c->ev[i]) && (int64_t)jnum(c->ev[i].env, "offset") > c->pushed_local) b_lstr(&env, c->ev[i].line);
    int64_t after = c->last_global;
    UNLOCK(c);
    if (n) {
        RustBuffer out = {0}; RustCallStatus cs = {0};
        g_vtable->publish(transport, rb_from(&env), &out, &cs);
        if (cb_failed(&cs, st, "publication")) { g_vtable->free(transport); return rb_empty(); }
        uint32_t k; char **got = read_list(out, &k); free_list(got, k);
        pushed = n;
        LOCK(c); if (top > c->pushed_local) c->pushed_local = top; save_sync(c); UNLOCK(c);
    } else free(env.d);

    /* 2. fetch the global records after the last one received; add the unknown envelopes */
    RustBuffer out = {0}; RustCallStatus cs = {0};
    g_vtable->fetch_after(transport, (uint64_t)after, &out, &cs);
    g_vtable->free(transport);
    if (cb_failed(&cs, st, "lecture")) return rb_empty();
    uint32_t k; char **recs = read_list(out, &k);
    LOCK(c);
    for (uint32_t i = 0; i < k; i++) {
        J *rec = j_parse(recs[i]);
        J *e = jget(rec, "envelope");
        int64_t g = (int64_t)jnum(rec, "global_offset");
        if (e && e->t == J_OBJ) {
            /* detach the envelope from its record */
            for (int x = 0; x < rec->n; x++) if (rec->v[x] == e) rec->v[x] = j_new(J_NULL);
            if (replica(c, e) == 1) pulled++;
        }
        if (g > c->last_global) c->last_global = g;
        j_free(rec);
    }
    save_sync(c);
    int64_t pl = c->pushed_local, lg = c->last_global;
    UNLOCK(c);
    free_list(recs, k);

    Buf b = {0};
    b_u32(&b, pushed); b_u32(&b, pulled); b_u64(&b, (uint64_t)pl); b_u64(&b, (uint64_t)lg);
    return rb_from(&b);
}


/* The exported methods: each runs its implementation, then releases its handle clone. */
EXPORT RustBuffer uniffi_tedd_ffi_fn_method_teddcore_core_version(uint64_t h, RustCallStatus *st) {
    RustBuffer r = core_version_impl(h, st); unref(CORE(h)); return r;
}
EXPORT uint64_t uniffi_tedd_ffi_fn_method_teddcore_event_count(uint64_t h, RustCallStatus *st) {
    uint64_t r = event_count_impl(h, st); unref(CORE(h)); return r;
}
EXPORT RustBuffer uniffi_tedd_ffi_fn_method_teddcore_append_event(uint64_t h, RustBuffer user_rb, RustBuffer json_rb, RustCallStatus *st) {
    RustBuffer r = append_event_impl(h, user_rb, json_rb, st); unref(CORE(h)); return r;
}
EXPORT RustBuffer uniffi_tedd_ffi_fn_method_teddcore_append_replica(uint64_t h, RustBuffer env_rb, RustCallStatus *st) {
    RustBuffer r = append_replica_impl(h, env_rb, st); unref(CORE(h)); return r;
}
EXPORT RustBuffer uniffi_tedd_ffi_fn_method_teddcore_events_after(uint64_t h, uint64_t after, RustCallStatus *st) {
    RustBuffer r = events_after_impl(h, after, st); unref(CORE(h)); return r;
}
EXPORT uint64_t uniffi_tedd_ffi_fn_method_teddcore_catch_up(uint64_t h, RustCallStatus *st) {
    uint64_t r = catch_up_impl(h, st); unref(CORE(h)); return r;
}
EXPORT RustBuffer uniffi_tedd_ffi_fn_method_teddcore_reactions_since(uint64_t h, uint64_t cursor, RustCallStatus *st) {
    RustBuffer r = reactions_since_impl(h, cursor, st); unref(CORE(h)); return r;
}
EXPORT RustBuffer uniffi_tedd_ffi_fn_method_teddcore_snapshot_json(uint64_t h, RustCallStatus *st) {
    RustBuffer r = snapshot_json_impl(h, st); unref(CORE(h)); return r;
}
EXPORT RustBuffer uniffi_tedd_ffi_fn_method_teddcore_leitner_intervals(uint64_t h, RustCallStatus *st) {
    RustBuffer r = leitner_intervals_impl(h, st); unref(CORE(h)); return r;
}
EXPORT uint64_t uniffi_tedd_ffi_fn_method_teddcore_agent_known_states(uint64_t h, RustCallStatus *st) {
    uint64_t r = agent_known_states_impl(h, st); unref(CORE(h)); return r;
}
EXPORT RustBuffer uniffi_tedd_ffi_fn_method_teddcore_recommendation(uint64_t h, RustBuffer tod_rb, RustBuffer fat_rb, uint8_t streak, int8_t physical, RustCallStatus *st) {
    RustBuffer r = recommendation_impl(h, tod_rb, fat_rb, streak, physical, st); unref(CORE(h)); return r;
}
EXPORT RustBuffer uniffi_tedd_ffi_fn_method_teddcore_synchronize(uint64_t h, uint64_t transport, RustCallStatus *st) {
    RustBuffer r = synchronize_impl(h, transport, st); unref(CORE(h)); return r;
}

/* ------------------------------------------------------------------ exported: EventTransport */

EXPORT void uniffi_tedd_ffi_fn_init_callback_vtable_eventtransport(const TransportVTable *vtable) { g_vtable = vtable; }

/* This library makes no transport of its own: every EventTransport handle comes from Kotlin. */
EXPORT uint64_t uniffi_tedd_ffi_fn_clone_eventtransport(uint64_t h, RustCallStatus *st) {
    (void)st; return g_vtable ? g_vtable->clone(h) : h;
}
EXPORT void uniffi_tedd_ffi_fn_free_eventtransport(uint64_t h, RustCallStatus *st) {
    (void)st; if (g_vtable) g_vtable->free(h);
}
EXPORT RustBuffer uniffi_tedd_ffi_fn_method_eventtransport_publish(uint64_t h, RustBuffer envelopes, RustCallStatus *st) {
    RustBuffer out = {0}; RustCallStatus cs = {0};
    g_vtable->publish(h, envelopes, &out, &cs);
    g_vtable->free(h);
    if (cb_failed(&cs, st, "publication")) return rb_empty();
    return out;
}
EXPORT RustBuffer uniffi_tedd_ffi_fn_method_eventtransport_fetch_after(uint64_t h, uint64_t after, RustCallStatus *st) {
    RustBuffer out = {0}; RustCallStatus cs = {0};
    g_vtable->fetch_after(h, after, &out, &cs);
    g_vtable->free(h);
    if (cb_failed(&cs, st, "lecture")) return rb_empty();
    return out;
}
