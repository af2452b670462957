/*
 * Stand-in for libVIPLibrary.so, the check-image engine that com.alvetec.viplibrary.VIPLibrary loads
 * (System.loadLibrary("VIPLibrary")) and whose external functions it and RearEndorsementTest call.
 * Written from those callers with plain algorithms: luma, scaled luma plane, integral image, adaptive
 * threshold, focus score, document corners, perspective transform, MICR band, endorsement ink and
 * Levenshtein distance. The build compiles it with gcc into target/native (pom.xml).
 */
#include <jni.h>
#include <stdlib.h>
#include <math.h>

#define FN(name) JNICALL Java_com_alvetec_viplibrary_VIPLibrary_##name
#define LUMA(c) ((((c) >> 16 & 255) * 299 + ((c) >> 8 & 255) * 587 + ((c) & 255) * 114) / 1000)
#define DARK565(v) ((((v) >> 11) & 31) < 16)
#define MICR_HEIGHT 23.4 /* E-13B character height, 0.117 in, at 200 dpi */

/* Mean of the strongest 1% of gradients (|dx| + |dy|) in a window, at most 255; a sharp edge scores high */
static int focus(const unsigned char *p, int stride, int x0, int y0, int w, int h) {
    long hist[511] = {0}, n = 0, want, sum = 0, taken = 0;
    for (int y = y0; y < y0 + h - 1; y++)
        for (int x = x0; x < x0 + w - 1; x++) {
            int c = p[y * stride + x];
            hist[abs(p[y * stride + x + 1] - c) + abs(p[(y + 1) * stride + x] - c)]++;
            n++;
        }
    want = n / 100 > 0 ? n / 100 : 1;
    for (int g = 510; g >= 0 && taken < want; g--) {
        long k = hist[g] < want - taken ? hist[g] : want - taken;
        sum += k * g;
        taken += k;
    }
    sum = taken ? sum / taken : 0;
    return sum > 255 ? 255 : (int) sum;
}

/* Dark share of a column range of a b/w RGB 565 image, margins of 2% left out */
static double ink(const jshort *p, int w, int h, int x0, int x1) {
    long dark = 0, n = 0;
    for (int y = h / 50; y < h - h / 50; y++)
        for (int x = x0; x < x1; x++, n++)
            dark += DARK565(p[y * w + x]);
    return n ? (double) dark / n : 0;
}

JNIEXPORT void FN(setImagePixelsLuma)(JNIEnv *env, jclass cls, jintArray in, jint w, jint h, jbyteArray out) {
    jint *p = (*env)->GetIntArrayElements(env, in, NULL);
    jbyte *y = (*env)->GetByteArrayElements(env, out, NULL);
    for (long i = 0; i < (long) w * h; i++) y[i] = (jbyte) LUMA(p[i]);
    (*env)->ReleaseByteArrayElements(env, out, y, 0);
    (*env)->ReleaseIntArrayElements(env, in, p, JNI_ABORT);
}

/* The luma plane (the first widthIn * heightIn bytes of an NV21 frame) resampled to widthOut x heightOut */
JNIEXPORT void FN(yuv2yScaled)(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out, jint wi, jint hi, jint wo, jint ho) {
    jbyte *s = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *d = (*env)->GetByteArrayElements(env, out, NULL);
    for (int y = 0; y < ho; y++)
        for (int x = 0; x < wo; x++) d[y * wo + x] = s[(long) (y * hi / ho) * wi + x * wi / wo];
    (*env)->ReleaseByteArrayElements(env, out, d, 0);
    (*env)->ReleaseByteArrayElements(env, in, s, JNI_ABORT);
}

/* integral[y * w + x] = sum of the luma over [0..x] x [0..y] */
JNIEXPORT jint FN(setImageIntegral)(JNIEnv *env, jclass cls, jbyteArray in, jintArray integral, jint w, jint h) {
    if (in == NULL) return -1;
    jbyte *p = (*env)->GetByteArrayElements(env, in, NULL);
    jint *s = (*env)->GetIntArrayElements(env, integral, NULL);
    for (int y = 0; y < h; y++) {
        jint row = 0;
        for (int x = 0; x < w; x++) {
            row += (unsigned char) p[y * w + x];
            s[y * w + x] = row + (y ? s[(y - 1) * w + x] : 0);
        }
    }
    (*env)->ReleaseIntArrayElements(env, integral, s, 0);
    (*env)->ReleaseByteArrayElements(env, in, p, JNI_ABORT);
    return 0;
}

/* Bradley's adaptive threshold: a pixel is black below threshold x the mean of the w/8 square around it.
 * Writes RGB 565 black or white and returns the number of black pixels. */
JNIEXPORT jint FN(setImageBWAdaptive)(JNIEnv *env, jclass cls, jbyteArray in, jintArray integral, jshortArray out, jint w, jint h, jfloat threshold) {
    if (in == NULL) return 0;
    jbyte *p = (*env)->GetByteArrayElements(env, in, NULL);
    jint *s = (*env)->GetIntArrayElements(env, integral, NULL);
    jshort *o = (*env)->GetShortArrayElements(env, out, NULL);
    int half = w / 16 > 1 ? w / 16 : 1, dark = 0;
    for (int y = 0; y < h; y++) {
        int y1 = y - half - 1, y2 = y + half < h ? y + half : h - 1;
        for (int x = 0; x < w; x++) {
            int x1 = x - half - 1, x2 = x + half < w ? x + half : w - 1;
            long long sum = s[y2 * w + x2];
            if (x1 >= 0) sum -= s[y2 * w + x1];
            if (y1 >= 0) sum -= s[y1 * w + x2];
            if (x1 >= 0 && y1 >= 0) sum += s[y1 * w + x1];
            long long count = (long long) (x2 - (x1 < -1 ? -1 : x1)) * (y2 - (y1 < -1 ? -1 : y1));
            int black = (double) (unsigned char) p[y * w + x] * count < (double) sum * threshold;
            o[y * w + x] = black ? 0 : (jshort) 0xFFFF;
            dark += black;
        }
    }
    (*env)->ReleaseShortArrayElements(env, out, o, 0);
    (*env)->ReleaseIntArrayElements(env, integral, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, in, p, JNI_ABORT);
    return dark;
}

JNIEXPORT jint FN(getFocusScore)(JNIEnv *env, jclass cls, jbyteArray in, jint w, jint h) {
    if (in == NULL || w < 2 || h < 2) return 0;
    jbyte *p = (*env)->GetByteArrayElements(env, in, NULL);
    int score = focus((unsigned char *) p, w, 0, 0, w, h);
    (*env)->ReleaseByteArrayElements(env, in, p, JNI_ABORT);
    return score;
}

/* The MICR line: the band of inked rows nearest the bottom edge (the top edge when flipped, i.e. the
 * image upside down) that is 2..8% of the height, spans 40% of the width and holds at least 8 separate
 * characters. Returns the image width at which its characters are MICR_HEIGHT high, 0 when none. */
JNIEXPORT jint FN(getImageSize565)(JNIEnv *env, jclass cls, jshortArray pixels, jint w, jint h, jboolean isFront, jboolean flip) {
    jshort *p = (*env)->GetShortArrayElements(env, pixels, NULL);
    int result = 0, step = flip ? 1 : -1, start = flip ? 0 : h - 1, end = flip ? h * 3 / 10 : h * 7 / 10;
    char *colInk = malloc(w);
    for (int y = start; y != end && !result; ) {
        int n = 0, band = 0;
        for (int x = 0; x < w; x++) n += DARK565(p[y * w + x]);
        if (n < w / 50) { y += step; continue; }
        for (int x = 0; x < w; x++) colInk[x] = 0;
        for (; y != end; y += step, band++) {
            n = 0;
            for (int x = 0; x < w; x++) if (DARK565(p[y * w + x])) { n++; colInk[x] = 1; }
            if (n < w / 50) break;
        }
        int blobs = 0, first = -1, last = -1;
        for (int x = 0; x < w; x++)
            if (colInk[x]) {
                if (x == 0 || !colInk[x - 1]) blobs++;
                if (first < 0) first = x;
                last = x;
            }
        if (band >= h / 50 && band <= h * 8 / 100 && blobs >= 8 && last - first >= w * 4 / 10)
            result = (int) (w * MICR_HEIGHT / band + 0.5);
    }
    free(colInk);
    (*env)->ReleaseShortArrayElements(env, pixels, p, JNI_ABORT);
    return result;
}

/* The endorsement is read from the right quarter of the back (RearEndorsementTest crops the same strip):
 * ink there passes (2); ink only in the left quarter means the back may be upside down, not tested (0);
 * no ink fails (1). */
JNIEXPORT jshort FN(testEndorsement)(JNIEnv *env, jclass cls, jshortArray pixels, jint w, jint h) {
    jshort *p = (*env)->GetShortArrayElements(env, pixels, NULL);
    double right = ink(p, w, h, w * 3 / 4, w - w / 50), left = ink(p, w, h, w / 50, w / 4);
    (*env)->ReleaseShortArrayElements(env, pixels, p, JNI_ABORT);
    return right >= .005 ? 2 : left >= .005 ? 0 : 1;
}

/* inverse maps the output rectangle (width x height) onto the quadrilateral A (top left), B (top right),
 * C (bottom left), D (bottom right); transform is its inverse. Both row-major 3x3. */
JNIEXPORT void FN(getPerspectiveTransform)(JNIEnv *env, jclass cls, jint w, jint h, jint ax, jint ay, jint bx, jint by,
        jint cx, jint cy, jint dx, jint dy, jdoubleArray aTransform, jdoubleArray aInverse) {
    double sx = ax - bx + dx - cx, sy = ay - by + dy - cy, g = 0, k = 0;
    if (sx != 0 || sy != 0) {
        double dx1 = bx - dx, dx2 = cx - dx, dy1 = by - dy, dy2 = cy - dy, den = dx1 * dy2 - dx2 * dy1;
        g = (sx * dy2 - dx2 * sy) / den;
        k = (dx1 * sy - sx * dy1) / den;
    }
    double su = w > 1 ? w - 1 : 1, sv = h > 1 ? h - 1 : 1;
    double m[9] = {(bx - ax + g * bx) / su, (cx - ax + k * cx) / sv, ax,
                   (by - ay + g * by) / su, (cy - ay + k * cy) / sv, ay, g / su, k / sv, 1};
    double t[9] = {m[4] * m[8] - m[5] * m[7], m[2] * m[7] - m[1] * m[8], m[1] * m[5] - m[2] * m[4],
                   m[5] * m[6] - m[3] * m[8], m[0] * m[8] - m[2] * m[6], m[2] * m[3] - m[0] * m[5],
                   m[3] * m[7] - m[4] * m[6], m[1] * m[6] - m[0] * m[7], m[0] * m[4] - m[1] * m[3]};
    double det = m[0] * t[0] + m[1] * t[3] + m[2] * t[6];
    for (int i = 0; i < 9; i++) t[i] = det != 0 ? t[i] / det : 0;
    (*env)->SetDoubleArrayRegion(env, aInverse, 0, 9, m);
    (*env)->SetDoubleArrayRegion(env, aTransform, 0, 9, t);
}

/* Otsu's threshold over the crop; the document is the bright side, its pixels taken where their row and
 * column are at least a fifth bright. Corners are the extremes along the diagonals, as pairs top left,
 * top right, bottom right, bottom left; all 0 when no bright document stands out. */
JNIEXPORT void FN(getCornersLuma)(JNIEnv *env, jclass cls, jbyteArray pixels, jint w, jint h, jint cl, jint ct, jint cw, jint ch,
        jfloatArray aLumaAndFocus, jintArray aQuadPoints) {
    jint quad[8] = {0};
    jfloat measures[2] = {0, 0};
    if (cl < 0) cl = 0;
    if (ct < 0) ct = 0;
    if (cl + cw > w) cw = w - cl;
    if (ct + ch > h) ch = h - ct;
    if (cw > 1 && ch > 1) {
        unsigned char *p = (unsigned char *) (*env)->GetByteArrayElements(env, pixels, NULL);
        long hist[256] = {0}, n = (long) cw * ch, total = 0;
        for (int y = ct; y < ct + ch; y++)
            for (int x = cl; x < cl + cw; x++) hist[p[y * w + x]]++;
        for (int i = 0; i < 256; i++) total += i * hist[i];
        long below = 0, sumBelow = 0;
        double best = -1, meanLow = 0, meanHigh = 0;
        int threshold = 0;
        for (int t = 0; t < 255; t++) {
            below += hist[t];
            sumBelow += t * hist[t];
            if (below == 0 || below == n) continue;
            double m0 = (double) sumBelow / below, m1 = (double) (total - sumBelow) / (n - below);
            double between = (double) below * (n - below) * (m0 - m1) * (m0 - m1);
            if (between > best) { best = between; threshold = t; meanLow = m0; meanHigh = m1; }
        }
        measures[0] = (jfloat) total / n;
        measures[1] = (jfloat) focus(p, w, cl, ct, cw, ch);
        if (meanHigh - meanLow >= 40) {
            int *rows = calloc(ch, sizeof(int)), *cols = calloc(cw, sizeof(int));
            for (int y = 0; y < ch; y++)
                for (int x = 0; x < cw; x++)
                    if (p[(y + ct) * w + x + cl] > threshold) { rows[y]++; cols[x]++; }
            long tl = 1L << 40, tr = -(1L << 40), br = -(1L << 40), bl = 1L << 40, found = 0;
            for (int y = 0; y < ch; y++) {
                if (rows[y] < cw / 5) continue;
                for (int x = 0; x < cw; x++) {
                    if (cols[x] < ch / 5 || p[(y + ct) * w + x + cl] <= threshold) continue;
                    int X = x + cl, Y = y + ct;
                    found++;
                    if (X + Y < tl) { tl = X + Y; quad[0] = X; quad[1] = Y; }
                    if (X - Y > tr) { tr = X - Y; quad[2] = X; quad[3] = Y; }
                    if (X + Y > br) { br = X + Y; quad[4] = X; quad[5] = Y; }
                    if (X - Y < bl) { bl = X - Y; quad[6] = X; quad[7] = Y; }
                }
            }
            if (found < n / 10) for (int i = 0; i < 8; i++) quad[i] = 0;
            free(rows);
            free(cols);
        }
        (*env)->ReleaseByteArrayElements(env, pixels, (jbyte *) p, JNI_ABORT);
    }
    (*env)->SetFloatArrayRegion(env, aLumaAndFocus, 0, 2, measures);
    (*env)->SetIntArrayRegion(env, aQuadPoints, 0, 8, quad);
}

/* Warps imgIn into imgOut: each output pixel is sampled (bilinear) where invTransform maps it. The pixels
 * go through Bitmap.getPixels/setPixels, so both ARGB 8888 and RGB 565 bitmaps are served. */
static void warp(JNIEnv *env, jobject in, jobject out, jdoubleArray invTransform) {
    jclass bitmap = (*env)->GetObjectClass(env, in);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmap, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmap, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmap, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V");
    int wi = (*env)->CallIntMethod(env, in, getWidth), hi = (*env)->CallIntMethod(env, in, getHeight);
    int wo = (*env)->CallIntMethod(env, out, getWidth), ho = (*env)->CallIntMethod(env, out, getHeight);
    jintArray src = (*env)->NewIntArray(env, wi * hi), dst = (*env)->NewIntArray(env, wo * ho);
    if (src == NULL || dst == NULL) return;
    (*env)->CallVoidMethod(env, in, getPixels, src, 0, wi, 0, 0, wi, hi);
    if ((*env)->ExceptionCheck(env)) return;
    double m[9];
    (*env)->GetDoubleArrayRegion(env, invTransform, 0, 9, m);
    jint *s = (*env)->GetIntArrayElements(env, src, NULL), *d = (*env)->GetIntArrayElements(env, dst, NULL);
    for (int y = 0; y < ho; y++)
        for (int x = 0; x < wo; x++) {
            double z = m[6] * x + m[7] * y + m[8];
            double u = (m[0] * x + m[1] * y + m[2]) / z, v = (m[3] * x + m[4] * y + m[5]) / z;
            if (u < 0) u = 0;
            if (v < 0) v = 0;
            if (u > wi - 1) u = wi - 1;
            if (v > hi - 1) v = hi - 1;
            int u0 = (int) u, v0 = (int) v, u1 = u0 + 1 < wi ? u0 + 1 : u0, v1 = v0 + 1 < hi ? v0 + 1 : v0;
            double fu = u - u0, fv = v - v0;
            jint c00 = s[v0 * wi + u0], c10 = s[v0 * wi + u1], c01 = s[v1 * wi + u0], c11 = s[v1 * wi + u1], c = 0xFF000000;
            for (int sh = 0; sh < 24; sh += 8) {
                double top = (c00 >> sh & 255) * (1 - fu) + (c10 >> sh & 255) * fu;
                double bottom = (c01 >> sh & 255) * (1 - fu) + (c11 >> sh & 255) * fu;
                c |= (jint) (top * (1 - fv) + bottom * fv + .5) << sh;
            }
            d[y * wo + x] = c;
        }
    (*env)->ReleaseIntArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, dst, d, 0);
    (*env)->CallVoidMethod(env, out, setPixels, dst, 0, wo, 0, 0, wo, ho);
}

JNIEXPORT void FN(doPerspectiveTransform)(JNIEnv *env, jclass cls, jobject in, jobject out, jdoubleArray inv) {
    warp(env, in, out, inv);
}

JNIEXPORT void FN(doPerspectiveTransform565)(JNIEnv *env, jclass cls, jobject in, jobject out, jdoubleArray inv) {
    warp(env, in, out, inv);
}

/* Edit distance (insert, delete, substitute) between two strings */
JNIEXPORT jint JNICALL Java_com_alvetec_viplibrary_RearEndorsementTest_levenshteinDistance(JNIEnv *env, jobject self, jstring a, jstring b) {
    int n = (*env)->GetStringLength(env, a), m = (*env)->GetStringLength(env, b);
    const jchar *s = (*env)->GetStringChars(env, a, NULL), *t = (*env)->GetStringChars(env, b, NULL);
    int *row = malloc((m + 1) * sizeof(int));
    for (int j = 0; j <= m; j++) row[j] = j;
    for (int i = 1; i <= n; i++) {
        int diagonal = row[0];
        row[0] = i;
        for (int j = 1; j <= m; j++) {
            int up = row[j], best = diagonal + (s[i - 1] != t[j - 1]);
            if (up + 1 < best) best = up + 1;
            if (row[j - 1] + 1 < best) best = row[j - 1] + 1;
            diagonal = up;
            row[j] = best;
        }
    }
    int distance = row[m];
    free(row);
    (*env)->ReleaseStringChars(env, a, s);
    (*env)->ReleaseStringChars(env, b, t);
    return distance;
}
