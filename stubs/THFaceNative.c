/*
 * Stand-in for the face engine's native library THFaceNative-jni.
 *
 * The maker's engine and its models can't be had here, so this plain C code over JNI takes their
 * place with simple image analysis, each result computed from the input:
 * - a face is a 4-connected region, at least 16 px each way, that differs from the colour of the
 *   top-left pixel;
 * - the 106 landmarks lie evenly round the ellipse inscribed in the face box;
 * - a feature is the face box as a 16x16 grey thumbnail, mean removed, as signed bytes;
 * - comparison is the cosine of two features;
 * - liveness is the spread of luma inside the face box.
 * It recognises no real face. Model and licence paths are taken and not used; every channel count
 * asked for is granted, and a release has nothing to free.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define MIN_FACE_SIDE 16
#define LANDMARKS_NUM 106
#define FEATURE_SIDE 16
#define FEATURE_SIZE (FEATURE_SIDE * FEATURE_SIDE)

/* Bytes an image of this mode and size takes: 0 = BGR, 1 = NV21; -1 for an unknown mode. */
static long image_size(int mode, int width, int height) {
    long pixels = (long) width * height;
    if (mode == 0) {
        return pixels * 3;
    }
    if (mode == 1) {
        return pixels + 2L * ((width + 1) / 2) * ((height + 1) / 2);
    }
    return -1;
}

static unsigned char clip(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : (unsigned char) v;
}

/* NV21: the Y plane, then V and U interleaved, one pair for each 2x2 block; BT.601 integer form. */
static void nv21_to_bgr(const unsigned char *src, unsigned char *dst, int width, int height) {
    const unsigned char *vu = src + (long) width * height;
    int vuStride = 2 * ((width + 1) / 2);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            const unsigned char *pair = vu + (long) (y / 2) * vuStride + (x / 2) * 2;
            int c = src[(long) y * width + x] - 16, d = pair[1] - 128, e = pair[0] - 128;
            unsigned char *out = dst + ((long) y * width + x) * 3;
            out[0] = clip((298 * c + 516 * d + 128) >> 8);
            out[1] = clip((298 * c - 100 * d - 208 * e + 128) >> 8);
            out[2] = clip((298 * c + 409 * e + 128) >> 8);
        }
    }
}

/* The image as BGR in a new buffer for the caller to free; NULL when it is null or short. */
static unsigned char *bgr_of(JNIEnv *env, jbyteArray img, int mode, int width, int height) {
    long size = image_size(mode, width, height);
    if (img == NULL || width <= 0 || height <= 0 || size < 0 || (*env)->GetArrayLength(env, img) < size) {
        return NULL;
    }
    unsigned char *raw = malloc(size);
    (*env)->GetByteArrayRegion(env, img, 0, (jsize) size, (jbyte *) raw);
    if (mode == 0) {
        return raw;
    }
    unsigned char *bgr = malloc((long) width * height * 3);
    nv21_to_bgr(raw, bgr, width, height);
    free(raw);
    return bgr;
}

static int luma(const unsigned char *px) {
    return (29 * px[0] + 150 * px[1] + 77 * px[2]) >> 8;
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static jobject get_object(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, obj, field(env, obj, name, sig));
}

static int get_int(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, field(env, obj, name, "I"));
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int value) {
    (*env)->SetIntField(env, obj, field(env, obj, name, "I"), value);
}

static void set_float(JNIEnv *env, jobject obj, const char *name, float value) {
    (*env)->SetFloatField(env, obj, field(env, obj, name, "F"), value);
}

static void set_point(JNIEnv *env, jobject pos, const char *name, int x, int y) {
    jobject point = get_object(env, pos, name, "Lcom/rennorio/THFace/POINT;");
    set_int(env, point, "x", x);
    set_int(env, point, "y", y);
    (*env)->DeleteLocalRef(env, point);
}

/* The face box of pos as {left, top, right, bottom}, right and bottom exclusive. */
static void get_box(JNIEnv *env, jobject pos, int box[4]) {
    jobject rect = get_object(env, pos, "rcFace", "Lcom/rennorio/THFace/RECT;");
    box[0] = get_int(env, rect, "left");
    box[1] = get_int(env, rect, "top");
    box[2] = get_int(env, rect, "right");
    box[3] = get_int(env, rect, "bottom");
    (*env)->DeleteLocalRef(env, rect);
}

/* Clips the box to the image; returns whether any area is left. */
static int clip_box(int box[4], int width, int height) {
    box[0] = box[0] < 0 ? 0 : box[0];
    box[1] = box[1] < 0 ? 0 : box[1];
    box[2] = box[2] > width ? width : box[2];
    box[3] = box[3] > height ? height : box[3];
    return box[2] > box[0] && box[3] > box[1];
}

/* 106 points evenly round the ellipse inscribed in the face box, from the top, clockwise. */
static jint fill_landmarks(JNIEnv *env, jobject pos) {
    int box[4];
    get_box(env, pos, box);
    if (box[2] <= box[0] || box[3] <= box[1]) {
        return -1;
    }
    const char *sig = "Lcom/rennorio/THFace/Landmarks;";
    jobject landmarks = get_object(env, pos, "landmarks", sig);
    if (landmarks == NULL) {
        jclass cls = (*env)->FindClass(env, "com/rennorio/THFace/Landmarks");
        landmarks = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
        (*env)->SetObjectField(env, pos, field(env, pos, "landmarks", sig), landmarks);
    }
    set_int(env, landmarks, "count", LANDMARKS_NUM);
    jobjectArray marks = get_object(env, landmarks, "marks", "[Lcom/rennorio/THFace/Landmark;");
    double cx = (box[0] + box[2]) / 2.0, cy = (box[1] + box[3]) / 2.0;
    double rx = (box[2] - box[0]) / 2.0, ry = (box[3] - box[1]) / 2.0;
    for (int i = 0; i < LANDMARKS_NUM; i++) {
        double t = 2 * M_PI * i / LANDMARKS_NUM;
        jobject mark = (*env)->GetObjectArrayElement(env, marks, i);
        set_int(env, mark, "id", i);
        set_float(env, mark, "x", (float) (cx + rx * sin(t)));
        set_float(env, mark, "y", (float) (cy - ry * cos(t)));
        (*env)->DeleteLocalRef(env, mark);
    }
    return LANDMARKS_NUM;
}

/* Pixel sums of one region, x and y taken from its first pixel (x0, y0). */
typedef struct {
    int x0, y0, left, top, right, bottom;
    long long n, sx, sy, sxx, syy, sxy;
} Region;

/* Fills pos from the region: box, eyes, nose, mouth, angles, confidence and quality. */
static void describe_face(JNIEnv *env, jobject pos, const Region *r) {
    int left = r->left, top = r->top, w = r->right + 1 - left, h = r->bottom + 1 - top;
    jobject rect = get_object(env, pos, "rcFace", "Lcom/rennorio/THFace/RECT;");
    set_int(env, rect, "left", left);
    set_int(env, rect, "top", top);
    set_int(env, rect, "right", left + w);
    set_int(env, rect, "bottom", top + h);
    set_point(env, pos, "ptLeftEye", left + w * 3 / 10, top + h * 2 / 5);
    set_point(env, pos, "ptRightEye", left + w * 7 / 10, top + h * 2 / 5);
    set_point(env, pos, "ptNose", left + w / 2, top + h * 3 / 5);
    set_point(env, pos, "ptMouth", left + w / 2, top + h * 4 / 5);

    double n = (double) r->n;
    double cx = r->x0 + r->sx / n, cy = r->y0 + r->sy / n;
    /* Central moments times n * n, exact in 128-bit integers. */
    double mu20 = (double) ((__int128) r->n * r->sxx - (__int128) r->sx * r->sx);
    double mu02 = (double) ((__int128) r->n * r->syy - (__int128) r->sy * r->sy);
    double mu11 = (double) ((__int128) r->n * r->sxy - (__int128) r->sx * r->sy);
    float confidence = (float) (n / ((double) w * h));
    jobject angle = get_object(env, pos, "fAngle", "Lcom/rennorio/THFace/FaceAngle;");
    set_int(env, angle, "yaw", (int) lround(90 * (cx - (r->left + r->right) / 2.0) / (w / 2.0)));
    set_int(env, angle, "pitch", (int) lround(90 * (cy - (r->top + r->bottom) / 2.0) / (h / 2.0)));
    set_int(env, angle, "roll", (int) lround(0.5 * atan2(2 * mu11, mu02 - mu20) * 180 / M_PI));
    set_float(env, angle, "confidence", confidence);
    set_int(env, pos, "nQuality", (int) lround(confidence * 100));
    if (get_object(env, pos, "landmarks", "Lcom/rennorio/THFace/Landmarks;") != NULL) {
        fill_landmarks(env, pos);
    }
}

static int is_foreground(const unsigned char *bgr, long p) {
    const unsigned char *px = bgr + p * 3;
    return abs(px[0] - bgr[0]) + abs(px[1] - bgr[1]) + abs(px[2] - bgr[2]) > 60;
}

JNIEXPORT void JNICALL Java_com_rennorio_THFace_THFaceNative_NV21TOBGR(JNIEnv *env, jobject self,
        jbyteArray src, jbyteArray dst, jint width, jint height) {
    unsigned char *bgr = bgr_of(env, src, 1, width, height);
    if (bgr == NULL || dst == NULL || (*env)->GetArrayLength(env, dst) < image_size(0, width, height)) {
        free(bgr);
        return;
    }
    (*env)->SetByteArrayRegion(env, dst, 0, (jsize) image_size(0, width, height), (jbyte *) bgr);
    free(bgr);
}

JNIEXPORT jint JNICALL Java_com_rennorio_THFace_THFaceNative_InitFaceDetect(JNIEnv *env, jobject self,
        jstring modelPath, jstring licencePath, jshort channelNum) {
    return channelNum;
}

JNIEXPORT jint JNICALL Java_com_rennorio_THFace_THFaceNative_FaceDetect(JNIEnv *env, jobject self,
        jshort channelId, jbyteArray img, jint imgMode, jint imgDataType, jint width, jint height,
        jobjectArray facePos, jint nMaxFaceNum, jint imgSize4Detect) {
    unsigned char *bgr = bgr_of(env, img, imgMode, width, height);
    if (bgr == NULL) {
        return -1;
    }
    long pixels = (long) width * height;
    unsigned char *seen = calloc(pixels, 1);
    long *queue = malloc(pixels * sizeof(long));
    int limit = (*env)->GetArrayLength(env, facePos);
    limit = nMaxFaceNum < limit ? nMaxFaceNum : limit;
    int found = 0;
    for (long start = 0; start < pixels && found < limit; start++) {
        if (seen[start] || !is_foreground(bgr, start)) {
            continue;
        }
        Region r = {start % width, start / width, width, height, -1, -1, 0, 0, 0, 0, 0, 0};
        long head = 0, tail = 0;
        queue[tail++] = start;
        seen[start] = 1;
        while (head < tail) {
            long p = queue[head++];
            int x = p % width, y = p / width;
            long long dx = x - r.x0, dy = y - r.y0;
            r.n++;
            r.sx += dx;
            r.sy += dy;
            r.sxx += dx * dx;
            r.syy += dy * dy;
            r.sxy += dx * dy;
            r.left = x < r.left ? x : r.left;
            r.right = x > r.right ? x : r.right;
            r.top = y < r.top ? y : r.top;
            r.bottom = y > r.bottom ? y : r.bottom;
            long next[4] = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
            for (int k = 0; k < 4; k++) {
                if (next[k] >= 0 && !seen[next[k]] && is_foreground(bgr, next[k])) {
                    seen[next[k]] = 1;
                    queue[tail++] = next[k];
                }
            }
        }
        if (r.right + 1 - r.left >= MIN_FACE_SIDE && r.bottom + 1 - r.top >= MIN_FACE_SIDE) {
            (*env)->PushLocalFrame(env, 16);
            describe_face(env, (*env)->GetObjectArrayElement(env, facePos, found++), &r);
            (*env)->PopLocalFrame(env, NULL);
        }
    }
    free(queue);
    free(seen);
    free(bgr);
    return found;
}

JNIEXPORT void JNICALL Java_com_rennorio_THFace_THFaceNative_FaceDetectRelease(JNIEnv *env, jobject self) {
}

JNIEXPORT jint JNICALL Java_com_rennorio_THFace_THFaceNative_InitFaceLandMarkDetect(JNIEnv *env, jobject self,
        jstring modelPath, jstring licencePath, jshort channelNum) {
    return channelNum;
}

JNIEXPORT jint JNICALL Java_com_rennorio_THFace_THFaceNative_FaceLandMarkDetect(JNIEnv *env, jobject self,
        jshort channelId, jbyteArray img, jint imgMode, jint width, jint height, jobject pos, jfloat threshold) {
    return fill_landmarks(env, pos);
}

JNIEXPORT jint JNICALL Java_com_rennorio_THFace_THFaceNative_FaceLandMarkDetectRelease(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rennorio_THFace_THFaceNative_InitFaceEngine(JNIEnv *env, jobject self,
        jstring modelPath, jstring licencePath, jshort channelNum) {
    return channelNum;
}

JNIEXPORT jint JNICALL Java_com_rennorio_THFace_THFaceNative_GetFeaturesSize(JNIEnv *env, jobject self) {
    return FEATURE_SIZE;
}

JNIEXPORT jint JNICALL Java_com_rennorio_THFace_THFaceNative_GetFeatures(JNIEnv *env, jobject self,
        jshort channelId, jbyteArray img, jint imgMode, jint width, jint height, jobject pos, jbyteArray features) {
    int box[4];
    get_box(env, pos, box);
    if (!clip_box(box, width, height)) {
        return 0;
    }
    unsigned char *bgr = bgr_of(env, img, imgMode, width, height);
    if (bgr == NULL) {
        return 0;
    }
    double grey[FEATURE_SIZE], mean = 0, largest = 0;
    for (int i = 0; i < FEATURE_SIZE; i++) {
        int x = box[0] + (int) ((i % FEATURE_SIDE + 0.5) * (box[2] - box[0]) / FEATURE_SIDE);
        int y = box[1] + (int) ((i / FEATURE_SIDE + 0.5) * (box[3] - box[1]) / FEATURE_SIDE);
        grey[i] = luma(bgr + ((long) y * width + x) * 3);
        mean += grey[i] / FEATURE_SIZE;
    }
    free(bgr);
    for (int i = 0; i < FEATURE_SIZE; i++) {
        grey[i] -= mean;
        largest = fabs(grey[i]) > largest ? fabs(grey[i]) : largest;
    }
    jbyte out[FEATURE_SIZE];
    for (int i = 0; i < FEATURE_SIZE; i++) {
        out[i] = largest > 0 ? (jbyte) lround(grey[i] * 127 / largest) : 0;
    }
    jsize length = (*env)->GetArrayLength(env, features);
    (*env)->SetByteArrayRegion(env, features, 0, length < FEATURE_SIZE ? length : FEATURE_SIZE, out);
    return 1;
}

JNIEXPORT jfloat JNICALL Java_com_rennorio_THFace_THFaceNative_FaceCompare(JNIEnv *env, jobject self,
        jbyteArray features, jbyteArray features2) {
    if (features == NULL || features2 == NULL) {
        return 0;
    }
    jsize length = (*env)->GetArrayLength(env, features);
    if (length != (*env)->GetArrayLength(env, features2)) {
        return 0;
    }
    jbyte *a = (*env)->GetByteArrayElements(env, features, NULL);
    jbyte *b = (*env)->GetByteArrayElements(env, features2, NULL);
    double dot = 0, normA = 0, normB = 0;
    for (jsize i = 0; i < length; i++) {
        dot += (double) a[i] * b[i];
        normA += (double) a[i] * a[i];
        normB += (double) b[i] * b[i];
    }
    (*env)->ReleaseByteArrayElements(env, features, a, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, features2, b, JNI_ABORT);
    if (normA == 0 || normB == 0 || dot < 0) {
        return 0;
    }
    return (jfloat) (dot / sqrt(normA * normB));
}

JNIEXPORT void JNICALL Java_com_rennorio_THFace_THFaceNative_FaceEngineRelease(JNIEnv *env, jobject self) {
}

JNIEXPORT jint JNICALL Java_com_rennorio_THFace_THFaceNative_InitFaceLive(JNIEnv *env, jobject self,
        jstring modelPath, jstring licencePath, jshort channelNum) {
    return channelNum;
}

/* Standard deviation of luma inside the face box / 128, at most 1; 0 without image or box. */
static float liveness(JNIEnv *env, jbyteArray img, int mode, int width, int height, jobject pos) {
    int box[4];
    get_box(env, pos, box);
    if (img == NULL || (*env)->GetArrayLength(env, img) == 0 || !clip_box(box, width, height)) {
        return 0;
    }
    unsigned char *bgr = bgr_of(env, img, mode, width, height);
    if (bgr == NULL) {
        return 0;
    }
    double sum = 0, sumSquares = 0, n = (double) (box[2] - box[0]) * (box[3] - box[1]);
    for (int y = box[1]; y < box[3]; y++) {
        for (int x = box[0]; x < box[2]; x++) {
            int v = luma(bgr + ((long) y * width + x) * 3);
            sum += v;
            sumSquares += (double) v * v;
        }
    }
    free(bgr);
    double variance = sumSquares / n - (sum / n) * (sum / n);
    double score = sqrt(variance > 0 ? variance : 0) / 128;
    return (float) (score < 1 ? score : 1);
}

JNIEXPORT jfloatArray JNICALL Java_com_rennorio_THFace_THFaceNative_FaceDetectLive(JNIEnv *env, jobject self,
        jshort channelId, jbyteArray imgColor, jbyteArray imgIr, jint imgDataType, jint iWidth, jint iHeight,
        jobject posColor, jobject posIr, jint threshold) {
    jfloat scores[2] = {
        liveness(env, imgColor, imgDataType, iWidth, iHeight, posColor),
        liveness(env, imgIr, imgDataType, iWidth, iHeight, posIr)
    };
    jfloatArray result = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, result, 0, 2, scores);
    return result;
}

JNIEXPORT void JNICALL Java_com_rennorio_THFace_THFaceNative_FaceLiveRelease(JNIEnv *env, jobject self) {
}
