/*
 * EsLivingDetection.c - a plain stand-in for the engine's own native library
 * (libEsLivingDetection.so), which can't be had here. It judges each frame by its mean
 * luma (the Y plane of the NV21 frame) rather than detecting faces, and walks the
 * livingType's actions in order, calling back into the Java that exists for it
 * (JNIUtil, FaceAuthActivity.setBackgroundColorStr). README.md names it.
 *
 * Frame rules (mean = floor(sum of the first w*h bytes / (w*h))):
 *   mean < 40 too dark, mean > 220 too bright, otherwise good; 3 good frames per action.
 *   Colourful action (6): -97 first, then one colour per colorStep frame, the 4th colorStep
 *   ends it; mean > 240 is a light attack (-94), mean < 40 an unusable frame (-96).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_valmeza_livingdetection_jni_EsLivingDetection_##name

#define GOOD_FRAMES 3   /* 每个动作需要的合格帧数 */
#define COLOR_COUNT 3   /* 炫彩颜色数 */
#define LUMA_DARK 40    /* 低于此值：光线不足 */
#define LUMA_BRIGHT 220 /* 高于此值：光线过强 */
#define LUMA_ATTACK 240 /* 炫彩阶段高于此值：光线攻击 */
#define MAX_RETRIES 3   /* 光线攻击可重试次数 */
#define MAX_DIGITS 4
#define LOCKED(stmt) do { pthread_mutex_lock(&g_lock); stmt; pthread_mutex_unlock(&g_lock); } while (0)

static const char *const k_colors[COLOR_COUNT] = {"#FF0000", "#00FF00", "#0000FF"};
static const char *const k_prompts[7] = {"title_7", "title_8", "title_10", "title_11",
                                         "title_12", "title_13", "title_20"};

/* 引擎状态：帧在一个线程上到达，stopDetect 等来自主线程，故加锁 */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_inited, g_model_set;
static int g_living_type;          /* 最近一次校验通过的活体类型，0 = 未初始化 */
static int g_digits[MAX_DIGITS], g_n;
static int g_cur, g_good, g_done, g_cancel;
static int g_color_started, g_color_idx, g_attacked, g_skipped, g_restart;
static int g_retries = MAX_RETRIES;
static long g_frames;
static uint64_t g_digest;
static jobject g_activity;         /* cacheJniReferences 保存的 FaceAuthActivity */

/* 一帧的判定结果，锁外再转成 Java 对象 */
typedef struct {
    int process, outline, verify, living_type; /* verify: data 为校验信息 */
    const char *msg, *color;
    long frames;
    uint64_t digest;
} step_t;

/* 清空检测进度；keep_stats 时保留帧数与摘要（-95 重新开始） */
static void reset_run(int keep_stats)
{
    g_cur = g_good = g_done = g_cancel = 0;
    g_color_started = g_color_idx = g_attacked = g_skipped = g_restart = 0;
    if (keep_stats) return;
    g_frames = 0;
    g_digest = 0xcbf29ce484222325ULL; /* FNV-1a 64 offset basis */
}

static int parse_type(int type, int *digits)
{
    char buf[16];
    int n, i;
    if (type < 1 || type > 9999) return 0;
    n = snprintf(buf, sizeof buf, "%d", type);
    for (i = 0; i < n; i++) {
        int d = buf[i] - '0';
        if (d < 1 || d > 6) return 0;
        digits[i] = d;
    }
    return n;
}

/* 总进度 1..99：已完成动作 + 当前动作内的比例 */
static int progress(void)
{
    int frac, p;
    if (g_cur >= g_n) return 99;
    frac = g_digits[g_cur] == 6 ? g_color_idx * 100 / (COLOR_COUNT + 1) : g_good * 100 / GOOD_FRAMES;
    p = (g_cur * 100 + frac) / g_n;
    return p < 1 ? 1 : p > 99 ? 99 : p;
}

static void set_step(step_t *st, int process, const char *msg) { st->process = process; st->msg = msg; }

static void finish_verify(step_t *st)
{
    set_step(st, 100, "title_14");
    st->verify = 1;
    st->living_type = g_living_type;
    st->frames = g_frames;
    st->digest = g_digest;
}

/* 当前动作完成：还有下一个 → -98，全部完成 → 100 */
static void finish_action(step_t *st)
{
    g_cur++;
    g_good = 0;
    g_color_started = g_color_idx = g_attacked = g_skipped = 0;
    if (g_cur < g_n) {
        set_step(st, -98, "title_1");
    } else {
        g_done = 1;
        finish_verify(st);
    }
}

/* 判定一帧（持锁调用） */
static void judge(int mean, int color_step, step_t *st)
{
    int action;
    g_frames++;
    g_digest = (g_digest ^ (uint64_t)(unsigned)mean) * 0x100000001b3ULL;

    if (g_restart) { /* 光线攻击后重置：从第一个动作重新开始 */
        reset_run(1);
        set_step(st, -95, "title_21");
        return;
    }
    action = g_digits[g_cur];
    if (action != 6) {
        if (mean < LUMA_DARK) {
            set_step(st, progress(), "title_4");
        } else if (mean > LUMA_BRIGHT) {
            set_step(st, progress(), "title_5");
            st->outline = 1;
        } else if (++g_good >= GOOD_FRAMES) {
            finish_action(st);
        } else {
            set_step(st, progress(), action == 1 && g_good % 2 == 0 ? "title_9" : k_prompts[action]);
        }
        return;
    }
    /* 炫彩检测 */
    if (g_skipped) {
        finish_action(st);
    } else if (!g_color_started) {
        g_color_started = 1;
        g_color_idx = 0;
        set_step(st, -97, "title_20");
    } else if (g_attacked) { /* 等待 reset / skip */
        set_step(st, progress(), "title_15");
    } else if (mean > LUMA_ATTACK) {
        g_attacked = 1;
        if (g_retries > 0) g_retries--;
        set_step(st, -94, "title_15");
    } else if (mean < LUMA_DARK) {
        set_step(st, -96, "title_4");
    } else if (!color_step) {
        set_step(st, progress(), "color");
    } else if (g_color_idx < COLOR_COUNT) {
        st->color = k_colors[g_color_idx++];
        set_step(st, progress(), "title_20");
    } else {
        finish_action(st);
    }
}

static jobject new_result(JNIEnv *env, int process, const char *msg, jstring data, int outline)
{
    jclass cls = (*env)->FindClass(env, "com/valmeza/livingdetection/jni/LDTResult");
    jmethodID ctor;
    jfieldID fid;
    jstring jmsg;
    jobject obj = NULL;
    if (cls == NULL) goto out;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;Ljava/lang/String;)V");
    fid = (*env)->GetFieldID(env, cls, "isShowFaceOutline", "I");
    if (ctor == NULL || fid == NULL) goto out;
    if (data == NULL && (data = (*env)->NewStringUTF(env, "")) == NULL) goto out;
    if ((jmsg = (*env)->NewStringUTF(env, msg)) == NULL) goto out;
    obj = (*env)->NewObject(env, cls, ctor, (jint)process, jmsg, data);
    if (obj != NULL) (*env)->SetIntField(env, obj, fid, (jint)outline);
    (*env)->DeleteLocalRef(env, jmsg);
out:
    if (data != NULL) (*env)->DeleteLocalRef(env, data);
    if (cls != NULL) (*env)->DeleteLocalRef(env, cls);
    return obj; /* NULL 只在 Java 异常挂起时出现 */
}

/* JNIUtil.<name>(Context) -> String */
static jstring call_util(JNIEnv *env, const char *name, jobject ctx)
{
    jclass cls = (*env)->FindClass(env, "com/valmeza/livingdetection/jni/JNIUtil");
    jmethodID mid;
    jstring s = NULL;
    if (cls == NULL) return NULL;
    mid = (*env)->GetStaticMethodID(env, cls, name, "(Landroid/content/Context;)Ljava/lang/String;");
    if (mid != NULL) s = (jstring)(*env)->CallStaticObjectMethod(env, cls, mid, ctx);
    (*env)->DeleteLocalRef(env, cls);
    return s;
}

/* JSON 字符串（带引号与转义），NULL 写成 null */
static char *json_put(char *p, const char *s)
{
    if (s == NULL) return p + sprintf(p, "null");
    *p++ = '"';
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { *p++ = '\\'; *p++ = (char)c; }
        else if (c < 0x20) p += sprintf(p, "\\u%04x", c);
        else *p++ = (char)c;
    }
    *p++ = '"';
    *p = '\0';
    return p;
}

/* 校验信息：{"token","deviceId","livingType","frames","digest"} */
static jstring verify_msg(JNIEnv *env, jobject ctx, jstring token, const step_t *st)
{
    jstring dev = call_util(env, "getDeviceID", ctx), out = NULL;
    const char *t, *d;
    char *buf, *p;
    if ((*env)->ExceptionCheck(env)) return NULL;
    t = token ? (*env)->GetStringUTFChars(env, token, NULL) : NULL;
    d = dev ? (*env)->GetStringUTFChars(env, dev, NULL) : NULL;
    buf = malloc(160 + 6 * ((t ? strlen(t) : 0) + (d ? strlen(d) : 0)));
    if (buf != NULL) {
        p = json_put(buf + sprintf(buf, "{\"token\":"), t);
        p = json_put(p + sprintf(p, ",\"deviceId\":"), d);
        sprintf(p, ",\"livingType\":%d,\"frames\":%ld,\"digest\":\"%016llx\"}",
                st->living_type, st->frames, (unsigned long long)st->digest);
        out = (*env)->NewStringUTF(env, buf);
        free(buf);
    }
    if (t) (*env)->ReleaseStringUTFChars(env, token, t);
    if (d) (*env)->ReleaseStringUTFChars(env, dev, d);
    if (dev) (*env)->DeleteLocalRef(env, dev);
    return out;
}

/* 调用缓存的 FaceAuthActivity.setBackgroundColorStr(String) */
static void show_color(JNIEnv *env, jobject act, const char *color)
{
    jclass cls = (*env)->GetObjectClass(env, act);
    jmethodID mid = (*env)->GetMethodID(env, cls, "setBackgroundColorStr", "(Ljava/lang/String;)V");
    jstring s;
    if (mid != NULL && (s = (*env)->NewStringUTF(env, color)) != NULL) {
        (*env)->CallVoidMethod(env, act, mid, s);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jobject JNICALL FN(startDetect)(JNIEnv *env, jclass clazz, jobject ctx, jstring token,
                                          jbyteArray nv21, jint w, jint h, jboolean colorStep)
{
    step_t st;
    jobject act = NULL;
    jstring data = NULL;
    int mean = -1;
    (void)clazz;
    memset(&st, 0, sizeof st);
    if (nv21 != NULL && w > 0 && h > 0 && (long long)w * h <= (*env)->GetArrayLength(env, nv21)) {
        long long sum = 0, i, n = (long long)w * h;
        unsigned char *y = (*env)->GetPrimitiveArrayCritical(env, nv21, NULL);
        if (y != NULL) {
            for (i = 0; i < n; i++) sum += y[i];
            (*env)->ReleasePrimitiveArrayCritical(env, nv21, y, JNI_ABORT);
            mean = (int)(sum / n);
        }
    }
    pthread_mutex_lock(&g_lock);
    if (g_cancel) {
        g_cancel = 0;
        set_step(&st, 0, "用户主动中断检测");
    } else if (g_living_type == 0) {
        set_step(&st, 0, "活体检测未初始化");
    } else if (g_done) {
        finish_verify(&st);
    } else if (mean < 0) {
        set_step(&st, progress(), "title_2"); /* 无效图像：不计帧 */
    } else {
        judge(mean, colorStep == JNI_TRUE, &st);
    }
    if (st.color != NULL && g_activity != NULL) act = (*env)->NewLocalRef(env, g_activity);
    pthread_mutex_unlock(&g_lock);

    /* Java 回调放在锁外 */
    if (act != NULL) {
        show_color(env, act, st.color);
        (*env)->DeleteLocalRef(env, act);
        if ((*env)->ExceptionCheck(env)) return NULL;
    }
    if (st.verify && (data = verify_msg(env, ctx, token, &st)) == NULL
        && (*env)->ExceptionCheck(env)) return NULL;
    return new_result(env, st.process, st.msg, data, st.outline);
}

JNIEXPORT jobject JNICALL FN(verifyInit)(JNIEnv *env, jclass clazz, jobject ctx, jint livingType,
                                         jstring keyType, jboolean takePhoto)
{
    int digits[MAX_DIGITS], n = parse_type(livingType, digits);
    jstring data;
    (void)clazz; (void)keyType; (void)takePhoto;
    if (n == 0) return new_result(env, 0, "活体类型不合法", NULL, 0);
    pthread_mutex_lock(&g_lock);
    memcpy(g_digits, digits, sizeof digits);
    g_n = n;
    g_living_type = livingType;
    g_retries = MAX_RETRIES;
    reset_run(0);
    pthread_mutex_unlock(&g_lock);
    data = call_util(env, "getInitMsg", ctx);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return new_result(env, 100, "初始化成功", data, 0);
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    LOCKED(g_inited = 1);
}

JNIEXPORT void JNICALL FN(stopDetect)(JNIEnv *env, jclass clazz, jobject ctx)
{
    (void)env; (void)clazz; (void)ctx;
    LOCKED(g_cancel = 1);
}

/* 新的一次检测开始：清空进度，返回最近校验的活体类型 */
JNIEXPORT jobject JNICALL FN(getConfigFromToken)(JNIEnv *env, jclass clazz, jobject ctx, jstring token)
{
    jclass cls = (*env)->FindClass(env, "com/valmeza/livingdetection/jni/DetectionConfig");
    jmethodID ctor;
    jobject cfg = NULL;
    int type;
    (void)clazz; (void)ctx; (void)token;
    if (cls == NULL) return NULL;
    pthread_mutex_lock(&g_lock);
    type = g_living_type;
    reset_run(0);
    pthread_mutex_unlock(&g_lock);
    ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    if (ctor != NULL && (cfg = (*env)->NewObject(env, cls, ctor)) != NULL) {
        (*env)->SetIntField(env, cfg, (*env)->GetFieldID(env, cls, "sg_livingTypeList", "I"), type);
        (*env)->SetIntField(env, cfg, (*env)->GetFieldID(env, cls, "isUploadVideo", "I"), -1);
        (*env)->SetIntField(env, cfg, (*env)->GetFieldID(env, cls, "isUseStrictMode", "I"), -1);
    }
    (*env)->DeleteLocalRef(env, cls);
    return cfg;
}

JNIEXPORT jint JNICALL FN(getRemainingChecksCount)(JNIEnv *env, jclass clazz, jobject ctx)
{
    int n;
    (void)env; (void)clazz; (void)ctx;
    LOCKED(n = g_retries);
    return n;
}

JNIEXPORT jint JNICALL FN(getIsUseStrictMode)(JNIEnv *env, jclass clazz, jobject ctx)
{
    (void)env; (void)clazz; (void)ctx;
    return -1; /* 由 token 决定，此处不设置 */
}

JNIEXPORT jint JNICALL FN(initBlinkModel)(JNIEnv *env, jclass clazz)
{
    int ok;
    (void)env; (void)clazz;
    LOCKED(ok = g_model_set);
    return ok ? 1 : 0;
}

JNIEXPORT void JNICALL FN(SetModelPath)(JNIEnv *env, jclass clazz, jstring path)
{
    int set = path != NULL && (*env)->GetStringUTFLength(env, path) > 0;
    (void)clazz;
    LOCKED(g_model_set = set);
}

JNIEXPORT void JNICALL FN(skipColorfulDetect)(JNIEnv *env, jclass clazz, jobject ctx)
{
    (void)env; (void)clazz; (void)ctx;
    pthread_mutex_lock(&g_lock);
    if (g_cur < g_n && g_digits[g_cur] == 6) g_skipped = 1, g_attacked = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL FN(resetColorDetect)(JNIEnv *env, jclass clazz, jobject ctx)
{
    (void)env; (void)clazz; (void)ctx;
    pthread_mutex_lock(&g_lock);
    g_color_started = g_color_idx = g_skipped = 0;
    if (g_attacked) g_attacked = 0, g_restart = 1; /* 光线攻击之后：下一帧 -95 并重新开始 */
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_valmeza_livingdetection_activity_FaceAuthActivity_cacheJniReferences(JNIEnv *env, jobject thiz)
{
    jobject ref = (*env)->NewGlobalRef(env, thiz), old;
    pthread_mutex_lock(&g_lock);
    old = g_activity;
    g_activity = ref;
    pthread_mutex_unlock(&g_lock);
    if (old != NULL) (*env)->DeleteGlobalRef(env, old);
}
