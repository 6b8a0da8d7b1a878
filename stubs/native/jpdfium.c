/*
 * Stand-in for the jpdfium native library (PDFium shim): PDFium is a renderer that cannot be had
 * here, so this plain C library implements only the jpdfium_* / FPDF* / EPDF* functions that the
 * stirling.software.jpdfium.doc jobs reach. The document is kept as bytes in memory and read and
 * written through Debian's libqpdf (opened with dlopen), which gives real page counts, page boxes,
 * document information, annotations, signatures and fonts. Page objects come from a small
 * content-stream scanner (text objects BT..ET, painted paths, XObjects, colour operators), which
 * scans a Form XObject's content the same way; colour edits rewrite the colour operators. The PDF/X
 * preparation pass maps, through the caller's RGB->CMYK table, the DeviceRGB colour operators of
 * pages and forms (flag bit 0) and 8-bit DeviceRGB images decoded by qpdf (bit 1; at level 1, PDF/X-1a,
 * ICC-based RGB images too), written as uncompressed DeviceCMYK that qpdf compresses with Flate, so
 * jpegQuality is not used; bit 2 maps neutral greys to black ink alone; with bit 4 an RGB image that
 * cannot be decoded fails the pass, else it is left. Bit 3 is always set by PdfXConverter and the
 * Java side gives it no meaning, so it is ignored. Inline images and annotation appearances are left.
 * An embedded font's new FontDescriptor takes its metrics from the font program. Nothing is rendered.
 *
 * Build (as pom.xml runs it): gcc -shared -fPIC -O2 -o target/libjpdfium.so stubs/native/jpdfium.c
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef void *qpdf_data;
typedef unsigned int qpdf_oh;

/* libqpdf C API (qpdf-c.h), resolved at jpdfium_init */
static qpdf_data (*q_init)(void);
static void (*q_cleanup)(qpdf_data *);
static void (*q_silence)(qpdf_data);
static void (*q_suppress)(qpdf_data, int);
static int (*q_read_memory)(qpdf_data, const char *, const char *, unsigned long long, const char *);
static int (*q_init_write_memory)(qpdf_data);
static int (*q_write)(qpdf_data);
static size_t (*q_buffer_length)(qpdf_data);
static const unsigned char *(*q_buffer)(qpdf_data);
static int (*q_num_pages)(qpdf_data);
static qpdf_oh (*q_page_n)(qpdf_data, size_t);
static qpdf_oh (*q_trailer)(qpdf_data);
static qpdf_oh (*q_root)(qpdf_data);
static qpdf_oh (*q_get_key)(qpdf_data, qpdf_oh, const char *);
static void (*q_replace_key)(qpdf_data, qpdf_oh, const char *, qpdf_oh);
static void (*q_remove_key)(qpdf_data, qpdf_oh, const char *);
static int (*q_is_dict)(qpdf_data, qpdf_oh);
static int (*q_is_array)(qpdf_data, qpdf_oh);
static int (*q_is_name)(qpdf_data, qpdf_oh);
static int (*q_is_string)(qpdf_data, qpdf_oh);
static int (*q_is_number)(qpdf_data, qpdf_oh);
static int (*q_is_bool)(qpdf_data, qpdf_oh);
static int (*q_is_stream)(qpdf_data, qpdf_oh);
static int (*q_bool_value)(qpdf_data, qpdf_oh);
static const char *(*q_name)(qpdf_data, qpdf_oh);
static const char *(*q_utf8)(qpdf_data, qpdf_oh);
static double (*q_number)(qpdf_data, qpdf_oh);
static int (*q_n_items)(qpdf_data, qpdf_oh);
static qpdf_oh (*q_item)(qpdf_data, qpdf_oh, int);
static void (*q_erase_item)(qpdf_data, qpdf_oh, int);
static void (*q_append_item)(qpdf_data, qpdf_oh, qpdf_oh);
static qpdf_oh (*q_new_dict)(qpdf_data);
static qpdf_oh (*q_new_array)(qpdf_data);
static qpdf_oh (*q_new_name)(qpdf_data, const char *);
static qpdf_oh (*q_new_ustring)(qpdf_data, const char *);
static qpdf_oh (*q_new_int)(qpdf_data, long long);
static qpdf_oh (*q_new_real)(qpdf_data, double, int);
static qpdf_oh (*q_new_null)(qpdf_data);
static qpdf_oh (*q_new_stream)(qpdf_data);
static qpdf_oh (*q_make_indirect)(qpdf_data, qpdf_oh);
static qpdf_oh (*q_get_dict)(qpdf_data, qpdf_oh);
static void (*q_replace_stream)(qpdf_data, qpdf_oh, const unsigned char *, size_t, qpdf_oh, qpdf_oh);
static int (*q_page_content)(qpdf_data, qpdf_oh, unsigned char **, size_t *);
static int (*q_stream_data)(qpdf_data, qpdf_oh, int, int *, unsigned char **, size_t *);
static int (*q_write_json)(qpdf_data, int, int (*)(const char *, size_t, void *), void *, int, int, const char *,
        const char *const *);

static int loaded;

static int load_qpdf(void) {
    if (loaded) return loaded > 0 ? 0 : -1;
    const char *names[] = {getenv("JPDFIUM_QPDF_LIBRARY"), "libqpdf.so", "libqpdf.so.30", "libqpdf.so.29",
            "libqpdf.so.28"};
    void *lib = NULL;
    for (int i = 0; i < 5 && !lib; i++) if (names[i]) lib = dlopen(names[i], RTLD_NOW | RTLD_GLOBAL);
    loaded = -1;
    if (!lib) return -1;
#define SYM(v, n) if (!(*(void **) &v = dlsym(lib, n))) return -1
    SYM(q_init, "qpdf_init"); SYM(q_cleanup, "qpdf_cleanup"); SYM(q_silence, "qpdf_silence_errors");
    SYM(q_suppress, "qpdf_set_suppress_warnings"); SYM(q_read_memory, "qpdf_read_memory");
    SYM(q_init_write_memory, "qpdf_init_write_memory"); SYM(q_write, "qpdf_write");
    SYM(q_buffer_length, "qpdf_get_buffer_length"); SYM(q_buffer, "qpdf_get_buffer");
    SYM(q_num_pages, "qpdf_get_num_pages"); SYM(q_page_n, "qpdf_get_page_n"); SYM(q_trailer, "qpdf_get_trailer");
    SYM(q_root, "qpdf_get_root"); SYM(q_get_key, "qpdf_oh_get_key"); SYM(q_replace_key, "qpdf_oh_replace_key");
    SYM(q_remove_key, "qpdf_oh_remove_key"); SYM(q_is_dict, "qpdf_oh_is_dictionary");
    SYM(q_is_array, "qpdf_oh_is_array"); SYM(q_is_name, "qpdf_oh_is_name"); SYM(q_is_string, "qpdf_oh_is_string");
    SYM(q_is_number, "qpdf_oh_is_number"); SYM(q_is_bool, "qpdf_oh_is_bool"); SYM(q_is_stream, "qpdf_oh_is_stream");
    SYM(q_bool_value, "qpdf_oh_get_bool_value"); SYM(q_name, "qpdf_oh_get_name");
    SYM(q_utf8, "qpdf_oh_get_utf8_value"); SYM(q_number, "qpdf_oh_get_numeric_value");
    SYM(q_n_items, "qpdf_oh_get_array_n_items"); SYM(q_item, "qpdf_oh_get_array_item");
    SYM(q_erase_item, "qpdf_oh_erase_item"); SYM(q_append_item, "qpdf_oh_append_item");
    SYM(q_new_dict, "qpdf_oh_new_dictionary"); SYM(q_new_array, "qpdf_oh_new_array");
    SYM(q_new_name, "qpdf_oh_new_name"); SYM(q_new_ustring, "qpdf_oh_new_unicode_string");
    SYM(q_new_int, "qpdf_oh_new_integer"); SYM(q_new_real, "qpdf_oh_new_real_from_double");
    SYM(q_new_null, "qpdf_oh_new_null"); SYM(q_new_stream, "qpdf_oh_new_stream");
    SYM(q_make_indirect, "qpdf_make_indirect_object"); SYM(q_get_dict, "qpdf_oh_get_dict");
    SYM(q_replace_stream, "qpdf_oh_replace_stream_data"); SYM(q_page_content, "qpdf_oh_get_page_content_data");
    SYM(q_stream_data, "qpdf_oh_get_stream_data");
    SYM(q_write_json, "qpdf_write_json");
#undef SYM
    loaded = 1;
    return 0;
}

/* ── documents ─────────────────────────────────────────────────────── */

typedef struct Doc Doc;
typedef struct { Doc *doc; qpdf_oh v; } Sig;
struct Doc {
    qpdf_data q;
    char *bytes;
    size_t len;
    Sig *sigs;
    int nsigs;
};

static qpdf_data open_qpdf(const char *data, size_t len, const char *password) {
    if (load_qpdf() != 0) return NULL;
    qpdf_data q = q_init();
    q_silence(q);
    q_suppress(q, 1);
    if (q_read_memory(q, "input", data, len, password) & 2) {
        q_cleanup(&q);
        return NULL;
    }
    return q;
}

/* Serialises the document; the result is malloc'd. */
static unsigned char *write_qpdf(qpdf_data q, size_t *len) {
    if ((q_init_write_memory(q) & 2) || (q_write(q) & 2)) return NULL;
    *len = q_buffer_length(q);
    unsigned char *out = malloc(*len ? *len : 1);
    if (out) memcpy(out, q_buffer(q), *len);
    return out;
}

static char *read_file(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(n > 0 ? n : 1);
    if (buf && n > 0 && fread(buf, 1, n, f) != (size_t) n) { free(buf); buf = NULL; }
    fclose(f);
    *len = n > 0 ? (size_t) n : 0;
    return buf;
}

static int write_file(const char *path, const unsigned char *data, size_t len) {
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    int ok = fwrite(data, 1, len, f) == len;
    return (fclose(f) == 0 && ok) ? 0 : -1;
}

int jpdfium_init(void) { return load_qpdf() == 0 ? 0 : -1; }

static int open_doc(char *bytes, size_t len, void **handle) {
    *handle = NULL;
    if (!bytes) return -1;
    qpdf_data q = open_qpdf(bytes, len, NULL);
    if (!q) { free(bytes); return -2; }
    Doc *d = calloc(1, sizeof(Doc));
    d->q = q; d->bytes = bytes; d->len = len;
    *handle = d;
    return 0;
}

int jpdfium_doc_open_bytes(const uint8_t *data, long len, void **handle) {
    if (!data || len <= 0) { *handle = NULL; return -1; }
    char *copy = malloc(len);
    memcpy(copy, data, len);
    return open_doc(copy, len, handle);
}

int jpdfium_doc_open(const char *path, void **handle) {
    size_t len = 0;
    char *bytes = read_file(path, &len);
    return open_doc(bytes, len, handle);
}

void jpdfium_doc_close(long doc) {
    Doc *d = (Doc *) doc;
    if (!d) return;
    q_cleanup(&d->q);
    free(d->bytes); free(d->sigs); free(d);
}

long jpdfium_doc_raw_handle(long doc) { return doc; }

int jpdfium_doc_page_count(long doc, int *count) {
    Doc *d = (Doc *) doc;
    if (!d) return -1;
    *count = q_num_pages(d->q);
    return 0;
}

int jpdfium_doc_save_bytes(long doc, uint8_t **data, long *len) {
    Doc *d = (Doc *) doc;
    size_t n;
    *data = d ? write_qpdf(d->q, &n) : NULL;
    if (!*data) return -1;
    *len = (long) n;
    return 0;
}

int jpdfium_doc_save(long doc, const char *path) {
    uint8_t *data; long len;
    if (jpdfium_doc_save_bytes(doc, &data, &len) != 0) return -1;
    int rc = write_file(path, data, len);
    free(data);
    return rc;
}

void jpdfium_free_buffer(void *p) { free(p); }
void jpdfium_free_string(char *p) { free(p); }

/* ── document information ──────────────────────────────────────────── */

static qpdf_oh info_dict(Doc *d, int create) {
    qpdf_oh trailer = q_trailer(d->q);
    qpdf_oh info = q_get_key(d->q, trailer, "/Info");
    if (!q_is_dict(d->q, info) && create) {
        info = q_make_indirect(d->q, q_new_dict(d->q));
        q_replace_key(d->q, trailer, "/Info", info);
    }
    return info;
}

static void slash(char *out, size_t n, const char *tag) {
    snprintf(out, n, "%s%s", tag[0] == '/' ? "" : "/", tag);
}

/* UTF-8 to UTF-16LE with terminator; returns the byte count. */
static size_t to_utf16(const char *s, unsigned char *out) {
    size_t n = 0;
    const unsigned char *p = (const unsigned char *) s;
    while (*p) {
        unsigned cp;
        if (*p < 0x80) cp = *p++;
        else if ((*p & 0xE0) == 0xC0) { cp = (*p++ & 0x1F) << 6; cp |= *p ? (*p++ & 0x3F) : 0; }
        else if ((*p & 0xF0) == 0xE0) {
            cp = (*p++ & 0x0F) << 12;
            for (int i = 1; i >= 0 && *p; i--) cp |= (*p++ & 0x3F) << (6 * i);
        } else {
            cp = (*p++ & 0x07) << 18;
            for (int i = 2; i >= 0 && *p; i--) cp |= (*p++ & 0x3F) << (6 * i);
        }
        if (cp >= 0x10000) {
            cp -= 0x10000;
            unsigned hi = 0xD800 + (cp >> 10), lo = 0xDC00 + (cp & 0x3FF);
            if (out) { out[n] = hi; out[n + 1] = hi >> 8; out[n + 2] = lo; out[n + 3] = lo >> 8; }
            n += 4;
        } else {
            if (out) { out[n] = cp; out[n + 1] = cp >> 8; }
            n += 2;
        }
    }
    if (out) { out[n] = 0; out[n + 1] = 0; }
    return n + 2;
}

static char *from_utf16(const unsigned char *w) {
    size_t units = 0;
    while (w[2 * units] || w[2 * units + 1]) units++;
    char *out = malloc(units * 3 + 1), *o = out;
    for (size_t i = 0; i < units; i++) {
        unsigned cp = w[2 * i] | (w[2 * i + 1] << 8);
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < units) {
            unsigned lo = w[2 * i + 2] | (w[2 * i + 3] << 8);
            cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
            i++;
        }
        if (cp < 0x80) *o++ = cp;
        else if (cp < 0x800) { *o++ = 0xC0 | (cp >> 6); *o++ = 0x80 | (cp & 0x3F); }
        else if (cp < 0x10000) { *o++ = 0xE0 | (cp >> 12); *o++ = 0x80 | ((cp >> 6) & 0x3F); *o++ = 0x80 | (cp & 0x3F); }
        else { *o++ = 0xF0 | (cp >> 18); *o++ = 0x80 | ((cp >> 12) & 0x3F); *o++ = 0x80 | ((cp >> 6) & 0x3F); *o++ = 0x80 | (cp & 0x3F); }
    }
    *o = 0;
    return out;
}

unsigned long FPDF_GetMetaText(void *doc, const char *tag, void *buffer, unsigned long buflen) {
    Doc *d = doc;
    char key[256];
    slash(key, sizeof key, tag);
    qpdf_oh info = info_dict(d, 0);
    const char *text = "";
    if (q_is_dict(d->q, info)) {
        qpdf_oh v = q_get_key(d->q, info, key);
        if (q_is_string(d->q, v)) text = q_utf8(d->q, v);
    }
    size_t need = to_utf16(text, NULL);
    if (buffer && buflen >= need) to_utf16(text, buffer);
    return need;
}

int EPDF_SetMetaText(void *doc, const char *tag, const unsigned char *value) {
    Doc *d = doc;
    char key[256];
    slash(key, sizeof key, tag);
    char *utf8 = from_utf16(value);
    q_replace_key(d->q, info_dict(d, 1), key, q_new_ustring(d->q, utf8));
    free(utf8);
    return 1;
}

int EPDF_GetMetaTrapped(void *doc) {
    Doc *d = doc;
    qpdf_oh info = info_dict(d, 0);
    if (!q_is_dict(d->q, info)) return 0;
    qpdf_oh v = q_get_key(d->q, info, "/Trapped");
    if (q_is_bool(d->q, v)) return q_bool_value(d->q, v) ? 1 : 2;
    if (q_is_name(d->q, v)) {
        if (!strcmp(q_name(d->q, v), "/True")) return 1;
        if (!strcmp(q_name(d->q, v), "/False")) return 2;
    }
    return 0;
}

int EPDF_SetMetaTrapped(void *doc, int trapped) {
    Doc *d = doc;
    qpdf_oh info = info_dict(d, 1);
    if (trapped == 1 || trapped == 2)
        q_replace_key(d->q, info, "/Trapped", q_new_name(d->q, trapped == 1 ? "/True" : "/False"));
    else if (trapped == 0) q_remove_key(d->q, info, "/Trapped");
    else return 0;
    return 1;
}

/* ── signatures ────────────────────────────────────────────────────── */

static void collect_sigs(Doc *d, qpdf_oh fields, int depth) {
    if (!q_is_array(d->q, fields) || depth > 32) return;
    for (int i = 0; i < q_n_items(d->q, fields); i++) {
        qpdf_oh f = q_item(d->q, fields, i);
        qpdf_oh ft = q_get_key(d->q, f, "/FT"), v = q_get_key(d->q, f, "/V");
        if (q_is_name(d->q, ft) && !strcmp(q_name(d->q, ft), "/Sig") && q_is_dict(d->q, v)) {
            d->sigs = realloc(d->sigs, (d->nsigs + 1) * sizeof(Sig));
            d->sigs[d->nsigs].doc = d;
            d->sigs[d->nsigs++].v = v;
        }
        collect_sigs(d, q_get_key(d->q, f, "/Kids"), depth + 1);
    }
}

int FPDF_GetSignatureCount(void *doc) {
    Doc *d = doc;
    d->nsigs = 0;
    qpdf_oh form = q_get_key(d->q, q_root(d->q), "/AcroForm");
    if (q_is_dict(d->q, form)) collect_sigs(d, q_get_key(d->q, form, "/Fields"), 0);
    return d->nsigs;
}

void *FPDF_GetSignatureObject(void *doc, int index) {
    Doc *d = doc;
    if (!d->sigs) FPDF_GetSignatureCount(d);
    if (index < 0 || index >= d->nsigs) return NULL;
    return &d->sigs[index];
}

unsigned long FPDFSignatureObj_GetByteRange(void *sig, int *buffer, unsigned long length) {
    Sig *g = sig;
    qpdf_data q = g->doc->q;
    qpdf_oh range = q_get_key(q, g->v, "/ByteRange");
    if (!q_is_array(q, range)) return 0;
    unsigned long n = q_n_items(q, range);
    if (buffer && length >= n)
        for (unsigned long i = 0; i < n; i++) buffer[i] = (int) q_number(q, q_item(q, range, i));
    return n;
}

/* ── pages and content ─────────────────────────────────────────────── */

enum { OBJ_TEXT = 1, OBJ_PATH = 2, OBJ_IMAGE = 3, OBJ_FORM = 5 };

typedef struct Page Page;
typedef struct {
    long off, end;     /* bytes of the operator and its operands in the content */
    int stroke, space; /* FPDF_COLORSPACE_*: 1 gray, 2 RGB, 3 CMYK, 0 other */
    int rgb[3], nrgb[3], changed;
} ColorOp;
typedef struct { char *name; char *base; int embedded; } Font;
typedef struct { Page *page; int type, fill, stroke, mode, font, transparent, dofill, dostroke; qpdf_oh xo; Page *sub; } PObj;
typedef struct { int fill, stroke, mode, font, transparent, fillspace, strokespace; } GState;

struct Page {
    Doc *doc;
    qpdf_oh oh;        /* the page, or for a form's content the form XObject */
    Page *parent;      /* the page or form that draws this form */
    int depth;
    unsigned char *content;
    size_t len;
    ColorOp *ops; int nops;
    PObj *objs; int nobjs;
    Font *fonts; int nfonts;
};

typedef struct { Page *page; qpdf_oh annot; } Annot;

static qpdf_oh inherited(Page *p, const char *key) {
    qpdf_data q = p->doc->q;
    if (p->parent) { /* a form: its own dictionary, else what draws it */
        qpdf_oh v = q_get_key(q, q_get_dict(q, p->oh), key);
        return q_is_dict(q, v) || q_is_array(q, v) ? v : inherited(p->parent, key);
    }
    qpdf_oh node = p->oh;
    for (int depth = 0; depth < 64 && q_is_dict(q, node); depth++) {
        qpdf_oh v = q_get_key(q, node, key);
        if (q_is_dict(q, v) || q_is_array(q, v)) return v;
        node = q_get_key(q, node, "/Parent");
    }
    return q_new_null(q);
}

static qpdf_oh resource(Page *p, const char *category, const char *name) {
    qpdf_data q = p->doc->q;
    qpdf_oh res = inherited(p, "/Resources");
    if (!q_is_dict(q, res)) return q_new_null(q);
    qpdf_oh cat = q_get_key(q, res, category);
    return q_is_dict(q, cat) ? q_get_key(q, cat, name) : q_new_null(q);
}

static int font_index(Page *p, const char *name) {
    for (int i = 0; i < p->nfonts; i++) if (!strcmp(p->fonts[i].name, name)) return i;
    qpdf_data q = p->doc->q;
    qpdf_oh f = resource(p, "/Font", name);
    if (!q_is_dict(q, f)) return -1;
    qpdf_oh bf = q_get_key(q, f, "/BaseFont");
    qpdf_oh desc_font = f;
    qpdf_oh kids = q_get_key(q, f, "/DescendantFonts");
    if (q_is_array(q, kids) && q_n_items(q, kids) > 0) desc_font = q_item(q, kids, 0);
    qpdf_oh fd = q_get_key(q, desc_font, "/FontDescriptor");
    int embedded = q_is_dict(q, fd) && (q_is_stream(q, q_get_key(q, fd, "/FontFile"))
            || q_is_stream(q, q_get_key(q, fd, "/FontFile2")) || q_is_stream(q, q_get_key(q, fd, "/FontFile3")));
    p->fonts = realloc(p->fonts, (p->nfonts + 1) * sizeof(Font));
    p->fonts[p->nfonts].name = strdup(name);
    p->fonts[p->nfonts].base = strdup(q_is_name(q, bf) ? q_name(q, bf) + 1 : "");
    p->fonts[p->nfonts].embedded = embedded;
    return p->nfonts++;
}

static int gs_transparent(Page *p, const char *name) {
    qpdf_data q = p->doc->q;
    qpdf_oh gs = resource(p, "/ExtGState", name);
    if (!q_is_dict(q, gs)) return 0;
    const char *alpha[] = {"/CA", "/ca"};
    for (int i = 0; i < 2; i++) {
        qpdf_oh a = q_get_key(q, gs, alpha[i]);
        if (q_is_number(q, a) && q_number(q, a) < 1.0) return 1;
    }
    qpdf_oh sm = q_get_key(q, gs, "/SMask");
    if (q_is_dict(q, sm) || q_is_stream(q, sm)) return 1;
    qpdf_oh bm = q_get_key(q, gs, "/BM");
    if (q_is_array(q, bm) && q_n_items(q, bm) > 0) bm = q_item(q, bm, 0);
    return q_is_name(q, bm) && strcmp(q_name(q, bm), "/Normal") && strcmp(q_name(q, bm), "/Compatible");
}

static int add_op(Page *p, long off, long end, int stroke, int space, const double *v, int n) {
    p->ops = realloc(p->ops, (p->nops + 1) * sizeof(ColorOp));
    ColorOp *op = &p->ops[p->nops];
    memset(op, 0, sizeof *op);
    op->off = off; op->end = end; op->stroke = stroke; op->space = space;
    double r = 0, g = 0, b = 0;
    if (n == 1) r = g = b = v[0];
    else if (n == 3) { r = v[0]; g = v[1]; b = v[2]; }
    else if (n == 4) { r = (1 - v[0]) * (1 - v[3]); g = (1 - v[1]) * (1 - v[3]); b = (1 - v[2]) * (1 - v[3]); }
    double c[3] = {r, g, b};
    for (int i = 0; i < 3; i++) {
        double x = c[i] < 0 ? 0 : c[i] > 1 ? 1 : c[i];
        op->rgb[i] = op->nrgb[i] = (int) (x * 255 + 0.5);
    }
    return p->nops++;
}

static void add_obj(Page *p, int type, GState *s, int dofill, int dostroke) {
    p->objs = realloc(p->objs, (p->nobjs + 1) * sizeof(PObj));
    PObj o = {p, type, s->fill, s->stroke, s->mode, s->font, s->transparent, dofill, dostroke};
    p->objs[p->nobjs++] = o;
}

static int is_ws(int c) { return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0; }
static int is_delim(int c) { return strchr("()<>[]{}/%", c) != NULL; }

static int space_code(const char *name) {
    if (!strcmp(name, "/DeviceGray") || !strcmp(name, "/G")) return 1;
    if (!strcmp(name, "/DeviceRGB") || !strcmp(name, "/RGB")) return 2;
    if (!strcmp(name, "/DeviceCMYK") || !strcmp(name, "/CMYK")) return 3;
    return 0;
}

/* Scans the page content into colour operators and page objects. */
static void parse_content(Page *p) {
    const unsigned char *s = p->content;
    long n = (long) p->len, i = 0;
    GState stack[64], st = {0, 1, 0, -1, 0, 1, 1};
    int depth = 0, in_text = 0, in_path = 0;
    double nums[16]; int nnum = 0; long start = -1;
    char lastname[128] = "";
    double zero = 0;
    add_op(p, 0, 0, 0, 1, &zero, 1); /* initial fill: black */
    add_op(p, 0, 0, 1, 1, &zero, 1); /* initial stroke: black */
    while (i < n) {
        int c = s[i];
        if (is_ws(c)) { i++; continue; }
        long tok = i;
        if (c == '%') { while (i < n && s[i] != '\n' && s[i] != '\r') i++; continue; }
        if (start < 0) start = tok;
        if (c == '(') {
            int lvl = 0;
            for (; i < n; i++) {
                if (s[i] == '\\') { i++; continue; }
                if (s[i] == '(') lvl++;
                else if (s[i] == ')' && --lvl == 0) { i++; break; }
            }
            continue;
        }
        if (c == '<' && i + 1 < n && s[i + 1] == '<') { i += 2; continue; }
        if (c == '>' && i + 1 < n && s[i + 1] == '>') { i += 2; continue; }
        if (c == '<') { while (i < n && s[i] != '>') i++; i++; continue; }
        if (c == '[' || c == ']' || c == '{' || c == '}') { i++; continue; }
        if (c == '/') {
            long j = i + 1;
            while (j < n && !is_ws(s[j]) && !is_delim(s[j])) j++;
            size_t l = j - i < (long) sizeof lastname - 1 ? (size_t) (j - i) : sizeof lastname - 1;
            memcpy(lastname, s + i, l); lastname[l] = 0;
            i = j;
            continue;
        }
        long j = i;
        while (j < n && !is_ws(s[j]) && !is_delim(s[j])) j++;
        if (j == i) { i++; continue; }
        char w[32];
        size_t l = j - i < 31 ? (size_t) (j - i) : 31;
        memcpy(w, s + i, l); w[l] = 0;
        i = j;
        if ((w[0] >= '0' && w[0] <= '9') || w[0] == '-' || w[0] == '+' || w[0] == '.') {
            if (nnum < 16) nums[nnum++] = atof(w);
            continue;
        }
        /* an operator */
        if (!strcmp(w, "q")) { if (depth < 64) stack[depth++] = st; }
        else if (!strcmp(w, "Q")) { if (depth > 0) st = stack[--depth]; }
        else if (!strcmp(w, "BT")) in_text = 1;
        else if (!strcmp(w, "ET")) { if (in_text) add_obj(p, OBJ_TEXT, &st, 1, 0); in_text = 0; }
        else if (!strcmp(w, "Tf")) st.font = font_index(p, lastname);
        else if (!strcmp(w, "Tr") && nnum > 0) st.mode = (int) nums[nnum - 1];
        else if (!strcmp(w, "gs")) st.transparent = gs_transparent(p, lastname);
        else if (!strcmp(w, "g") || !strcmp(w, "rg") || !strcmp(w, "k")) {
            st.fill = add_op(p, start, j, 0, w[0] == 'g' ? 1 : w[0] == 'r' ? 2 : 3, nums, nnum);
            st.fillspace = p->ops[st.fill].space;
        } else if (!strcmp(w, "G") || !strcmp(w, "RG") || !strcmp(w, "K")) {
            st.stroke = add_op(p, start, j, 1, w[0] == 'G' ? 1 : w[0] == 'R' ? 2 : 3, nums, nnum);
            st.strokespace = p->ops[st.stroke].space;
        } else if (!strcmp(w, "cs")) st.fillspace = space_code(lastname);
        else if (!strcmp(w, "CS")) st.strokespace = space_code(lastname);
        else if (!strcmp(w, "sc") || !strcmp(w, "scn")) st.fill = add_op(p, start, j, 0, st.fillspace, nums, nnum);
        else if (!strcmp(w, "SC") || !strcmp(w, "SCN")) st.stroke = add_op(p, start, j, 1, st.strokespace, nums, nnum);
        else if (strchr("mlcvyh", w[0]) && w[1] == 0) in_path = 1;
        else if (!strcmp(w, "re")) in_path = 1;
        else if (in_path && (!strcmp(w, "f") || !strcmp(w, "F") || !strcmp(w, "f*") || !strcmp(w, "S")
                || !strcmp(w, "s") || !strcmp(w, "B") || !strcmp(w, "B*") || !strcmp(w, "b") || !strcmp(w, "b*"))) {
            int fill = w[0] != 'S' && w[0] != 's', stroke = w[0] != 'f' && w[0] != 'F';
            add_obj(p, OBJ_PATH, &st, fill, stroke);
            in_path = 0;
        } else if (!strcmp(w, "n")) in_path = 0;
        else if (!strcmp(w, "Do")) {
            qpdf_data q = p->doc->q;
            qpdf_oh x = resource(p, "/XObject", lastname);
            qpdf_oh sub = q_is_stream(q, x) ? q_get_key(q, q_get_dict(q, x), "/Subtype") : q_new_null(q);
            if (q_is_name(q, sub)) {
                add_obj(p, strcmp(q_name(q, sub), "/Form") ? OBJ_IMAGE : OBJ_FORM, &st, 0, 0);
                p->objs[p->nobjs - 1].xo = x;
            }
        } else if (!strcmp(w, "ID")) {
            /* inline image data runs to whitespace + EI */
            i++;
            while (i + 2 < n && !(is_ws(s[i]) && s[i + 1] == 'E' && s[i + 2] == 'I' && (i + 3 >= n || is_ws(s[i + 3]))))
                i++;
            i += 3;
        }
        nnum = 0;
        start = -1;
    }
}

static void free_parse(Page *p) {
    for (int i = 0; i < p->nobjs; i++) if (p->objs[i].sub) { free_parse(p->objs[i].sub); free(p->objs[i].sub); }
    for (int i = 0; i < p->nfonts; i++) { free(p->fonts[i].name); free(p->fonts[i].base); }
    free(p->fonts); free(p->ops); free(p->objs); free(p->content);
    p->fonts = NULL; p->ops = NULL; p->objs = NULL; p->content = NULL;
    p->nfonts = p->nops = p->nobjs = 0; p->len = 0;
}

static void load_page(Page *p) {
    p->content = NULL; p->len = 0;
    int filtered = 1;
    int rc = p->parent ? q_stream_data(p->doc->q, p->oh, 1, &filtered, &p->content, &p->len)
            : q_page_content(p->doc->q, p->oh, &p->content, &p->len);
    if (!(rc & 2) && filtered && p->content) parse_content(p);
    else { free(p->content); p->content = NULL; p->len = 0; double z = 0; add_op(p, 0, 0, 0, 1, &z, 1); add_op(p, 0, 0, 1, 1, &z, 1); }
}

int jpdfium_page_open(long doc, int index, void **handle) {
    Doc *d = (Doc *) doc;
    *handle = NULL;
    if (!d || index < 0 || index >= q_num_pages(d->q)) return -1;
    Page *p = calloc(1, sizeof(Page));
    p->doc = d;
    p->oh = q_page_n(d->q, index);
    load_page(p);
    *handle = p;
    return 0;
}

long jpdfium_page_raw_handle(long page) { return page; }

void jpdfium_page_close(long page) {
    Page *p = (Page *) page;
    if (!p) return;
    free_parse(p);
    free(p);
}

static int get_box(Page *p, const char *key, int inherit, float *l, float *b, float *r, float *t) {
    qpdf_data q = p->doc->q;
    qpdf_oh box = inherit ? inherited(p, key) : q_get_key(q, p->oh, key);
    if (!q_is_array(q, box) || q_n_items(q, box) != 4) return 0;
    float *out[4] = {l, b, r, t};
    for (int i = 0; i < 4; i++) {
        qpdf_oh v = q_item(q, box, i);
        if (!q_is_number(q, v)) return 0;
        *out[i] = (float) q_number(q, v);
    }
    return 1;
}

int FPDFPage_GetMediaBox(void *page, float *l, float *b, float *r, float *t) {
    return get_box(page, "/MediaBox", 1, l, b, r, t);
}
int FPDFPage_GetCropBox(void *page, float *l, float *b, float *r, float *t) {
    return get_box(page, "/CropBox", 1, l, b, r, t);
}
int FPDFPage_GetTrimBox(void *page, float *l, float *b, float *r, float *t) {
    return get_box(page, "/TrimBox", 0, l, b, r, t);
}
int FPDFPage_GetArtBox(void *page, float *l, float *b, float *r, float *t) {
    return get_box(page, "/ArtBox", 0, l, b, r, t);
}

void FPDFPage_SetTrimBox(void *page, float l, float b, float r, float t) {
    Page *p = page;
    qpdf_data q = p->doc->q;
    qpdf_oh box = q_new_array(q);
    float v[4] = {l, b, r, t};
    for (int i = 0; i < 4; i++) q_append_item(q, box, q_new_real(q, v[i], 4));
    q_replace_key(q, p->oh, "/TrimBox", box);
}

int jpdfium_page_info(long page, float *w, float *h) {
    float l = 0, b = 0, r = 612, t = 792;
    if (!page) return -1;
    get_box((Page *) page, "/MediaBox", 1, &l, &b, &r, &t);
    *w = r > l ? r - l : l - r;
    *h = t > b ? t - b : b - t;
    return 0;
}

int FPDFPage_HasTransparency(void *page) {
    Page *p = page;
    qpdf_data q = p->doc->q;
    qpdf_oh group = q_get_key(q, p->oh, "/Group");
    if (!q_is_dict(q, group)) return 0;
    qpdf_oh s = q_get_key(q, group, "/S");
    return q_is_name(q, s) && !strcmp(q_name(q, s), "/Transparency");
}

int FPDFPage_CountObjects(void *page) { return ((Page *) page)->nobjs; }

void *FPDFPage_GetObject(void *page, int index) {
    Page *p = page;
    return index >= 0 && index < p->nobjs ? &p->objs[index] : NULL;
}

int FPDFPageObj_GetType(void *obj) { return ((PObj *) obj)->type; }
int FPDFPageObj_HasTransparency(void *obj) { return ((PObj *) obj)->transparent; }
int FPDFTextObj_GetTextRenderMode(void *obj) { return ((PObj *) obj)->mode; }

int FPDFPath_GetDrawMode(void *obj, int *fillmode, int *stroke) {
    PObj *o = obj;
    if (o->type != OBJ_PATH) return 0;
    *fillmode = o->dofill; /* FPDF_FILLMODE_ALTERNATE/WINDING both read as "fills" */
    *stroke = o->dostroke;
    return 1;
}

/* A form's content, scanned like page content on first use (nesting stops at 16 levels). */
static Page *form_page(PObj *o) {
    if (o->type != OBJ_FORM || o->page->depth >= 16) return NULL;
    if (!o->sub) {
        o->sub = calloc(1, sizeof(Page));
        o->sub->doc = o->page->doc; o->sub->oh = o->xo;
        o->sub->parent = o->page; o->sub->depth = o->page->depth + 1;
        load_page(o->sub);
    }
    return o->sub;
}

int FPDFFormObj_CountObjects(void *obj) {
    Page *f = form_page(obj);
    return f ? f->nobjs : 0;
}

void *FPDFFormObj_GetObject(void *obj, unsigned long index) {
    Page *f = form_page(obj);
    return f && index < (unsigned long) f->nobjs ? &f->objs[index] : NULL;
}

int jpdfium_pageobj_fill_colorspace(void *obj) {
    PObj *o = obj;
    return o->type == OBJ_TEXT || o->type == OBJ_PATH ? o->page->ops[o->fill].space : -1;
}

int jpdfium_pageobj_stroke_colorspace(void *obj) {
    PObj *o = obj;
    return o->type == OBJ_TEXT || o->type == OBJ_PATH ? o->page->ops[o->stroke].space : -1;
}

static int get_color(PObj *o, int which, unsigned *r, unsigned *g, unsigned *b, unsigned *a) {
    if (o->type != OBJ_TEXT && o->type != OBJ_PATH) return 0;
    ColorOp *op = &o->page->ops[which];
    *r = op->rgb[0]; *g = op->rgb[1]; *b = op->rgb[2]; *a = 255;
    return 1;
}

static int set_color(PObj *o, int which, unsigned r, unsigned g, unsigned b) {
    if ((o->type != OBJ_TEXT && o->type != OBJ_PATH) || r > 255 || g > 255 || b > 255) return 0;
    ColorOp *op = &o->page->ops[which];
    op->nrgb[0] = r; op->nrgb[1] = g; op->nrgb[2] = b;
    op->changed = 1;
    return 1;
}

int FPDFPageObj_GetFillColor(void *obj, unsigned *r, unsigned *g, unsigned *b, unsigned *a) {
    return get_color(obj, ((PObj *) obj)->fill, r, g, b, a);
}
int FPDFPageObj_GetStrokeColor(void *obj, unsigned *r, unsigned *g, unsigned *b, unsigned *a) {
    return get_color(obj, ((PObj *) obj)->stroke, r, g, b, a);
}
int FPDFPageObj_SetFillColor(void *obj, unsigned r, unsigned g, unsigned b, unsigned a) {
    (void) a;
    return set_color(obj, ((PObj *) obj)->fill, r, g, b);
}
int FPDFPageObj_SetStrokeColor(void *obj, unsigned r, unsigned g, unsigned b, unsigned a) {
    (void) a;
    return set_color(obj, ((PObj *) obj)->stroke, r, g, b);
}

typedef struct { unsigned char *data; size_t len, cap; } Buf;

static void buf_add(Buf *b, const void *data, size_t len) {
    if (b->len + len + 1 > b->cap) {
        b->cap = (b->len + len + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, data, len);
    b->len += len;
}

/* Replaces the page content with the scanned content, each changed colour operator rewritten by
 * write_op; returns 1 when the page was rewritten. */
static int rewrite_content(Page *p, void (*write_op)(ColorOp *, Buf *, void *), void *ctx) {
    int any = 0;
    for (int i = 0; i < p->nops; i++) any |= p->ops[i].changed;
    if (!any) return 1;
    Buf out = {0};
    long pos = 0;
    for (int i = 0; i < p->nops; i++) {
        ColorOp *op = &p->ops[i];
        if (!op->changed) continue;
        if (op->off > pos) buf_add(&out, p->content + pos, op->off - pos);
        write_op(op, &out, ctx);
        if (op->end > pos) pos = op->end;
    }
    if ((long) p->len > pos) buf_add(&out, p->content + pos, p->len - pos);
    qpdf_data q = p->doc->q;
    qpdf_oh stream = p->parent ? p->oh : q_new_stream(q);
    q_replace_stream(q, stream, out.data ? out.data : (unsigned char *) "", out.len, q_new_null(q), q_new_null(q));
    if (!p->parent) q_replace_key(q, p->oh, "/Contents", stream);
    free(out.data);
    free_parse(p);
    load_page(p);
    return 1;
}

static void write_rgb(ColorOp *op, Buf *b, void *ctx) {
    (void) ctx;
    char text[96];
    int n = snprintf(text, sizeof text, "%.4f %.4f %.4f %s\n", op->nrgb[0] / 255.0, op->nrgb[1] / 255.0, op->nrgb[2] / 255.0, op->stroke ? "RG" : "rg");
    buf_add(b, text, n);
}

int FPDFPage_GenerateContent(void *page) { return rewrite_content(page, write_rgb, NULL); }

void *FPDFTextObj_GetFont(void *obj) {
    PObj *o = obj;
    return o->type == OBJ_TEXT && o->font >= 0 ? &o->page->fonts[o->font] : NULL;
}

int FPDFFont_GetIsEmbedded(void *font) { return ((Font *) font)->embedded ? 1 : 0; }

unsigned long FPDFFont_GetBaseFontName(void *font, char *buffer, unsigned long length) {
    const char *name = ((Font *) font)->base;
    unsigned long need = strlen(name) + 1;
    if (buffer && length >= need) memcpy(buffer, name, need);
    return need;
}

/* ── annotations ───────────────────────────────────────────────────── */

static const char *ANNOT_SUBTYPES[] = {"", "/Text", "/Link", "/FreeText", "/Line", "/Square", "/Circle", "/Polygon",
        "/PolyLine", "/Highlight", "/Underline", "/Squiggly", "/StrikeOut", "/Stamp", "/Caret", "/Ink", "/Popup",
        "/FileAttachment", "/Sound", "/Movie", "/Widget", "/Screen", "/PrinterMark", "/TrapNet", "/Watermark", "/3D",
        "/RichMedia", "/XFAWidget", "/Redact"};

static qpdf_oh annots(Page *p) { return q_get_key(p->doc->q, p->oh, "/Annots"); }

int FPDFPage_GetAnnotCount(void *page) {
    Page *p = page;
    qpdf_oh a = annots(p);
    return q_is_array(p->doc->q, a) ? q_n_items(p->doc->q, a) : 0;
}

void *FPDFPage_GetAnnot(void *page, int index) {
    if (index < 0 || index >= FPDFPage_GetAnnotCount(page)) return NULL;
    Page *p = page;
    Annot *a = malloc(sizeof(Annot));
    a->page = p;
    a->annot = q_item(p->doc->q, annots(p), index);
    return a;
}

int FPDFAnnot_GetSubtype(void *annot) {
    Annot *a = annot;
    qpdf_data q = a->page->doc->q;
    qpdf_oh s = q_get_key(q, a->annot, "/Subtype");
    if (!q_is_name(q, s)) return 0;
    for (int i = 1; i < (int) (sizeof ANNOT_SUBTYPES / sizeof *ANNOT_SUBTYPES); i++)
        if (!strcmp(q_name(q, s), ANNOT_SUBTYPES[i])) return i;
    return 0;
}

int FPDFPage_RemoveAnnot(void *page, int index) {
    if (index < 0 || index >= FPDFPage_GetAnnotCount(page)) return 0;
    Page *p = page;
    q_erase_item(p->doc->q, annots(p), index);
    return 1;
}

void FPDFPage_CloseAnnot(void *annot) { free(annot); }

/* ── PDF/X preparation ─────────────────────────────────────────────── */

typedef struct { const uint8_t *lut; int grid, flags, level; } Lut;

/* Nearest grid point of the caller's RGB->CMYK table (grid^3 entries of 4 bytes); with flag bit 2 a
 * neutral grey becomes black ink alone. */
static void to_cmyk(const Lut *l, const int rgb[3], uint8_t out[4]) {
    if ((l->flags & 4) && rgb[0] == rgb[1] && rgb[1] == rgb[2]) {
        out[0] = out[1] = out[2] = 0;
        out[3] = 255 - rgb[0];
        return;
    }
    int idx[3];
    for (int i = 0; i < 3; i++) idx[i] = (rgb[i] * (l->grid - 1) + 127) / 255;
    memcpy(out, l->lut + (((idx[0] * l->grid + idx[1]) * l->grid + idx[2]) * 4), 4);
}

static void write_cmyk(ColorOp *op, Buf *b, void *ctx) {
    uint8_t c[4];
    to_cmyk(ctx, op->rgb, c);
    char text[96];
    int n = snprintf(text, sizeof text, "%.4f %.4f %.4f %.4f %s\n", c[0] / 255.0, c[1] / 255.0, c[2] / 255.0,
            c[3] / 255.0, op->stroke ? "K" : "k");
    buf_add(b, text, n);
}

/* Rewrites an 8-bit DeviceRGB image (at level 1, PDF/X-1a, also an ICC-based RGB one) as DeviceCMYK
 * pixels through the table; returns -1 when bit 4 (strict images) meets one it cannot decode. */
static int convert_image(qpdf_data q, qpdf_oh img, const Lut *l) {
    qpdf_oh dict = q_get_dict(q, img), cs = q_get_key(q, dict, "/ColorSpace");
    int rgb = q_is_name(q, cs) && space_code(q_name(q, cs)) == 2;
    if (!rgb && l->level == 1 && q_is_array(q, cs) && q_n_items(q, cs) == 2) {
        qpdf_oh family = q_item(q, cs, 0), icc = q_item(q, cs, 1);
        rgb = q_is_name(q, family) && !strcmp(q_name(q, family), "/ICCBased") && q_is_stream(q, icc)
                && q_number(q, q_get_key(q, q_get_dict(q, icc), "/N")) == 3;
    }
    if (!rgb) return 0;
    long w = (long) q_number(q, q_get_key(q, dict, "/Width")), h = (long) q_number(q, q_get_key(q, dict, "/Height"));
    unsigned char *px = NULL;
    size_t len = 0;
    int filtered = 0;
    if ((q_stream_data(q, img, 3, &filtered, &px, &len) & 2) || !filtered || w <= 0 || h <= 0
            || q_number(q, q_get_key(q, dict, "/BitsPerComponent")) != 8 || len < (size_t) w * h * 3) {
        free(px);
        return l->flags & 16 ? -1 : 0;
    }
    uint8_t *out = malloc((size_t) w * h * 4);
    for (size_t i = 0; i < (size_t) w * h; i++) {
        int c[3] = {px[3 * i], px[3 * i + 1], px[3 * i + 2]};
        to_cmyk(l, c, out + 4 * i);
    }
    q_replace_stream(q, img, out, (size_t) w * h * 4, q_new_null(q), q_new_null(q));
    q_replace_key(q, dict, "/ColorSpace", q_new_name(q, "/DeviceCMYK"));
    q_remove_key(q, dict, "/Decode");
    free(px); free(out);
    return 1;
}

/* Converts the RGB colour operators of a page or form content (bit 0), the RGB images it draws
 * (bit 1), and the forms it draws the same way; returns -1 when an image fails a strict pass. */
static int prepare_content(Page *p, Lut *l) {
    if (l->flags & 1) {
        for (int k = 0; k < p->nops; k++) p->ops[k].changed = p->ops[k].space == 2 && p->ops[k].off < p->ops[k].end;
        rewrite_content(p, write_cmyk, l);
    }
    int rc = 0;
    for (int k = 0; k < p->nobjs && rc == 0; k++) {
        PObj *o = &p->objs[k];
        if (o->type == OBJ_IMAGE && (l->flags & 2)) rc = convert_image(p->doc->q, o->xo, l) < 0 ? -1 : 0;
        else if (o->type == OBJ_FORM && form_page(o)) rc = prepare_content(o->sub, l);
    }
    return rc;
}

static unsigned char *pdfx_prepare(const char *in, size_t len, int level, const uint8_t *lut, long lutLen, int grid,
        int flags, size_t *outLen) {
    char *copy = malloc(len ? len : 1);
    memcpy(copy, in, len);
    qpdf_data q = open_qpdf(copy, len, NULL);
    if (!q) { free(copy); return NULL; }
    Doc d = {q, copy, len, NULL, 0};
    Lut l = {lut, grid, flags, level};
    int rc = 0;
    if ((flags & 3) && grid > 1 && lutLen >= (long) grid * grid * grid * 4) {
        for (int i = 0; i < q_num_pages(q) && rc == 0; i++) {
            Page p = {&d, q_page_n(q, i), NULL, 0, NULL, 0, NULL, 0, NULL, 0, NULL, 0};
            load_page(&p);
            rc = prepare_content(&p, &l);
            free_parse(&p);
        }
    }
    unsigned char *out = rc == 0 ? write_qpdf(q, outLen) : NULL;
    q_cleanup(&q);
    free(copy);
    return out;
}

int jpdfium_pdfx_prepare(const uint8_t *in, long inLen, int level, const uint8_t *lut, long lutLen, int grid,
        int flags, int jpegQuality, uint8_t **out, long *outLen) {
    (void) jpegQuality;
    size_t n = 0;
    *out = in && inLen > 0 ? pdfx_prepare((const char *) in, inLen, level, lut, lutLen, grid, flags, &n) : NULL;
    *outLen = (long) n;
    return *out ? 0 : -1;
}

int jpdfium_pdfx_prepare_file(const char *inPath, const char *outPath, int level, const uint8_t *lut, long lutLen,
        int grid, int flags, int jpegQuality) {
    size_t len;
    char *in = read_file(inPath, &len);
    if (!in) return -1;
    uint8_t *out; long outLen;
    int rc = jpdfium_pdfx_prepare((uint8_t *) in, len, level, lut, lutLen, grid, flags, jpegQuality, &out, &outLen);
    free(in);
    if (rc != 0) return rc;
    rc = write_file(outPath, out, outLen);
    free(out);
    return rc;
}

/* ── qpdf bridge: inspection and font embedding ────────────────────── */

static int json_out(const char *data, size_t len, void *udata) {
    buf_add(udata, data, len);
    return 0;
}

static int inspect(char *bytes, size_t len, const char *password, char **json) {
    *json = NULL;
    if (!bytes) return -1;
    qpdf_data q = open_qpdf(bytes, len, password);
    if (!q) { free(bytes); return -2; }
    Buf b = {0};
    int rc = q_write_json(q, 2, json_out, &b, 0, 0, "", NULL);
    q_cleanup(&q);
    free(bytes);
    if ((rc & 2) || !b.data) { free(b.data); return -3; }
    b.data[b.len] = 0;
    *json = (char *) b.data;
    return 0;
}

int jpdfium_qpdf_inspect(const uint8_t *data, long len, const char *password, char **json) {
    if (!data || len <= 0) { *json = NULL; return -1; }
    char *copy = malloc(len);
    memcpy(copy, data, len);
    return inspect(copy, len, password, json);
}

int jpdfium_qpdf_inspect_file(const char *path, const char *password, char **json) {
    size_t len = 0;
    char *bytes = read_file(path, &len);
    return inspect(bytes, len, password, json);
}

static int has_font_file(qpdf_data q, qpdf_oh fd) {
    return q_is_dict(q, fd) && (q_is_stream(q, q_get_key(q, fd, "/FontFile"))
            || q_is_stream(q, q_get_key(q, fd, "/FontFile2")) || q_is_stream(q, q_get_key(q, fd, "/FontFile3")));
}

static long be(const uint8_t *p, int n) {
    long v = 0;
    for (int i = 0; i < n; i++) v = v << 8 | p[i];
    return v;
}
static int s16(const uint8_t *p) { return (int16_t) be(p, 2); }

/* The sfnt table `tag` of at least `need` bytes, or NULL. */
static const uint8_t *sfnt_table(const uint8_t *f, long len, const char *tag, long need) {
    for (long i = 0; len >= 12 && i < be(f + 4, 2) && 28 + 16 * i <= len; i++) {
        const uint8_t *e = f + 12 + 16 * i;
        if (!memcmp(e, tag, 4) && be(e + 12, 4) >= need && be(e + 8, 4) + be(e + 12, 4) <= len) return f + be(e + 8, 4);
    }
    return NULL;
}

/* FontBBox[4], Ascent, Descent, CapHeight, ItalicAngle and StemV in 1/1000 em: from the head, hhea,
 * OS/2 and post tables of a TrueType/OpenType program (StemV estimated from the OS/2 weight class),
 * from /FontBBox and /ItalicAngle of a Type 1 program. */
static void font_metrics(const uint8_t *f, long len, double m[9]) {
    const uint8_t *head = sfnt_table(f, len, "head", 54), *hhea = sfnt_table(f, len, "hhea", 8);
    const uint8_t *os2 = sfnt_table(f, len, "OS/2", 6), *os2v2 = sfnt_table(f, len, "OS/2", 90);
    const uint8_t *post = sfnt_table(f, len, "post", 8);
    memset(m, 0, 9 * sizeof *m);
    double weight = 400;
    if (head) {
        double scale = be(head + 18, 2) ? 1000.0 / be(head + 18, 2) : 1;
        for (int i = 0; i < 4; i++) m[i] = s16(head + 36 + 2 * i) * scale;
        m[4] = hhea ? s16(hhea + 4) * scale : m[3];
        m[5] = hhea ? s16(hhea + 6) * scale : m[1];
        m[6] = os2v2 && be(os2v2, 2) >= 2 ? s16(os2v2 + 88) * scale : m[4];
        m[7] = post ? (int32_t) be(post + 4, 4) / 65536.0 : 0;
        if (os2) weight = be(os2 + 4, 2);
    } else {
        const char *t = memmem(f, len, "/FontBBox", 9), *a = memmem(f, len, "/ItalicAngle", 12);
        if (t) {
            char *e = (char *) t + 9;
            while (e < (const char *) f + len - 1 && (*e == ' ' || *e == '{' || *e == '[')) e++;
            for (int i = 0; i < 4; i++) m[i] = strtod(e, &e);
        }
        m[4] = m[6] = m[3];
        m[5] = m[1];
        if (a) m[7] = strtod(a + 12, NULL);
    }
    m[8] = 10 + 220 * (weight - 50) / 900;
}

/* Stores program i as the font file of the font dictionary (its descendant for Type0 fonts). */
static int embed_one(qpdf_data q, qpdf_oh font, qpdf_oh *streams, const char *const *names,
        const uint8_t *const *programs, const long *lengths, int count, int missingOnly) {
    qpdf_oh bf = q_get_key(q, font, "/BaseFont");
    if (!q_is_name(q, bf)) return 0;
    const char *base = q_name(q, bf) + 1;
    const char *plain = strlen(base) > 7 && base[6] == '+' ? base + 7 : base;
    int hit = -1;
    for (int i = 0; i < count && hit < 0; i++) {
        const char *want = names[i][0] == '/' ? names[i] + 1 : names[i];
        if (!strcmp(want, base) || !strcmp(want, plain)) hit = i;
    }
    if (hit < 0) return 0;
    qpdf_oh target = font, kids = q_get_key(q, font, "/DescendantFonts");
    if (q_is_array(q, kids) && q_n_items(q, kids) > 0) target = q_item(q, kids, 0);
    qpdf_oh fd = q_get_key(q, target, "/FontDescriptor");
    if (missingOnly && has_font_file(q, fd)) return 0;
    const uint8_t *prog = programs[hit];
    long plen = lengths[hit];
    int tt = plen > 4 && ((prog[0] == 0 && prog[1] == 1 && prog[2] == 0 && prog[3] == 0) || !memcmp(prog, "true", 4));
    int otf = plen > 4 && !memcmp(prog, "OTTO", 4);
    if (!streams[hit]) {
        streams[hit] = q_new_stream(q);
        q_replace_stream(q, streams[hit], prog, plen, q_new_null(q), q_new_null(q));
        qpdf_oh sd = q_get_dict(q, streams[hit]);
        if (otf) q_replace_key(q, sd, "/Subtype", q_new_name(q, "/OpenType"));
        else {
            q_replace_key(q, sd, "/Length1", q_new_int(q, plen));
            if (!tt) { q_replace_key(q, sd, "/Length2", q_new_int(q, 0)); q_replace_key(q, sd, "/Length3", q_new_int(q, 0)); }
        }
    }
    if (!q_is_dict(q, fd)) {
        fd = q_new_dict(q);
        char fname[256];
        snprintf(fname, sizeof fname, "/%s", base);
        q_replace_key(q, fd, "/Type", q_new_name(q, "/FontDescriptor"));
        q_replace_key(q, fd, "/FontName", q_new_name(q, fname));
        q_replace_key(q, fd, "/Flags", q_new_int(q, 32));
        double m[9];
        font_metrics(prog, plen, m);
        qpdf_oh bbox = q_new_array(q);
        for (int i = 0; i < 4; i++) q_append_item(q, bbox, q_new_int(q, (long) (m[i] + (m[i] < 0 ? -0.5 : 0.5))));
        q_replace_key(q, fd, "/FontBBox", bbox);
        const char *keys[] = {"/Ascent", "/Descent", "/CapHeight", "/ItalicAngle", "/StemV"};
        for (int i = 0; i < 5; i++) q_replace_key(q, fd, keys[i], q_new_real(q, m[4 + i], 1));
        fd = q_make_indirect(q, fd);
        q_replace_key(q, target, "/FontDescriptor", fd);
    }
    q_remove_key(q, fd, "/FontFile");
    q_remove_key(q, fd, "/FontFile2");
    q_remove_key(q, fd, "/FontFile3");
    q_replace_key(q, fd, otf ? "/FontFile3" : tt ? "/FontFile2" : "/FontFile", streams[hit]);
    if (tt && target == font) q_replace_key(q, font, "/Subtype", q_new_name(q, "/TrueType"));
    return 1;
}

static unsigned char *embed_fonts(const char *in, size_t len, const char *const *names,
        const uint8_t *const *programs, const long *lengths, int count, int missingOnly, int *embedded,
        size_t *outLen) {
    char *copy = malloc(len ? len : 1);
    memcpy(copy, in, len);
    qpdf_data q = open_qpdf(copy, len, NULL);
    *embedded = 0;
    if (!q) { free(copy); return NULL; }
    qpdf_oh *streams = calloc(count > 0 ? count : 1, sizeof(qpdf_oh));
    Doc d = {q, copy, len, NULL, 0};
    for (int i = 0; i < q_num_pages(q); i++) {
        Page p = {&d, q_page_n(q, i), NULL, 0, NULL, 0, NULL, 0, NULL, 0, NULL, 0};
        qpdf_oh res = inherited(&p, "/Resources");
        qpdf_oh fonts = q_is_dict(q, res) ? q_get_key(q, res, "/Font") : q_new_null(q);
        if (!q_is_dict(q, fonts)) continue;
        /* the font names in use on the page come from the scanner's font table */
        load_page(&p);
        for (int f = 0; f < p.nfonts; f++) {
            qpdf_oh font = q_get_key(q, fonts, p.fonts[f].name);
            if (q_is_dict(q, font))
                *embedded += embed_one(q, font, streams, names, programs, lengths, count, missingOnly);
        }
        free_parse(&p);
    }
    free(streams);
    unsigned char *out = *embedded > 0 ? write_qpdf(q, outLen) : NULL;
    q_cleanup(&q);
    free(copy);
    return out;
}

int jpdfium_qpdf_embed_fonts(const uint8_t *in, long inLen, const char **names, const uint8_t **programs,
        const long *lengths, int count, int missingOnly, uint8_t **out, long *outLen) {
    *out = NULL; *outLen = 0;
    if (!in || inLen <= 0) return -1;
    int embedded;
    size_t n = 0;
    *out = embed_fonts((const char *) in, inLen, names, programs, lengths, count, missingOnly, &embedded, &n);
    if (embedded > 0 && !*out) return -2;
    *outLen = (long) n;
    return embedded;
}

int jpdfium_qpdf_embed_fonts_file(const char *inPath, const char *outPath, const char **names,
        const uint8_t **programs, const long *lengths, int count, int missingOnly) {
    size_t len;
    char *in = read_file(inPath, &len);
    if (!in) return -1;
    int embedded;
    size_t n = 0;
    unsigned char *out = embed_fonts(in, len, names, programs, lengths, count, missingOnly, &embedded, &n);
    free(in);
    if (embedded > 0 && (!out || write_file(outPath, out, n) != 0)) { free(out); return -2; }
    free(out);
    return embedded;
}
