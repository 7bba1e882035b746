/*
 * The native sound engine behind Audio's native methods. It listens to the microphone and plays
 * to the speaker by mode: 0 idle (silence), 1 triggering (silence until more than the sensitivity's
 * count of samples in one buffer are over the threshold, then the microphone), 2 street (only the
 * samples over the threshold), 3 manual (the microphone). Every setMode clears the trigger.
 * What is played has the gain volume/8, clipped to 16 bits.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include "device.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sample_rate = 44100;
static int frames_per_buffer = 512;
static int mode = 0;
static int threshold = 22;
static int sensitivity = 0;
static int volume = 8;
static int peak = 0;
static int triggered = 0;

static void process(const short *in, short *out, int frames) {
	pthread_mutex_lock(&lock);
	int over = 0;
	for (int i = 0; i < frames; i++) {
		int magnitude = abs(in[i]);
		if (magnitude > peak) peak = magnitude;
		if (magnitude > threshold) over++;
	}
	if (mode == 1 && over > sensitivity) triggered = 1;
	for (int i = 0; i < frames; i++) {
		int sample = 0;
		if (mode == 3 || (mode == 1 && triggered) || (mode == 2 && abs(in[i]) > threshold)) {
			sample = in[i] * volume / 8;
			if (sample > 32767) sample = 32767;
			if (sample < -32768) sample = -32768;
		}
		out[i] = (short) sample;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alnoro_aroundsound_Audio_setEngineParameters(JNIEnv *env, jobject thiz, jint rate, jint frames) {
	pthread_mutex_lock(&lock);
	sample_rate = rate;
	frames_per_buffer = frames;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alnoro_aroundsound_Audio_NativeAudioEngine(JNIEnv *env, jobject thiz, jint rate, jint frames) {
	Java_com_alnoro_aroundsound_Audio_setEngineParameters(env, thiz, rate, frames);
}

JNIEXPORT void JNICALL Java_com_alnoro_aroundsound_Audio_setMode(JNIEnv *env, jobject thiz, jint m) {
	pthread_mutex_lock(&lock);
	mode = m;
	triggered = 0;
	pthread_mutex_unlock(&lock);
}

/* The same rule as Audio.calcTriggerLinear: 10^(4.515 * level / 100), at most 32766. */
JNIEXPORT void JNICALL Java_com_alnoro_aroundsound_Audio_setTriggerLevelNative(JNIEnv *env, jobject thiz, jint level) {
	int linear = (short) (int) pow(10.0, 4.515 * level / 100.0);
	pthread_mutex_lock(&lock);
	threshold = linear > 32766 ? 32766 : linear;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alnoro_aroundsound_Audio_setVolumeNative(JNIEnv *env, jobject thiz, jint v) {
	pthread_mutex_lock(&lock);
	volume = v;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alnoro_aroundsound_Audio_setSensitivityNative(JNIEnv *env, jobject thiz, jint n) {
	pthread_mutex_lock(&lock);
	sensitivity = n;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alnoro_aroundsound_Audio_startStop(JNIEnv *env, jobject thiz, jboolean run) {
	if (run) {
		pthread_mutex_lock(&lock);
		int rate = sample_rate, frames = frames_per_buffer;
		pthread_mutex_unlock(&lock);
		device_start(rate, frames, process);
	} else {
		device_stop();
	}
}

/* Hands the peak since the last call and the trigger state to Audio.postStatus, then clears the peak. */
JNIEXPORT void JNICALL Java_com_alnoro_aroundsound_Audio_sendLevel(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	int level = peak, state = triggered;
	peak = 0;
	pthread_mutex_unlock(&lock);
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID postStatus = (*env)->GetMethodID(env, cls, "postStatus", "(IZ)V");
	(*env)->CallVoidMethod(env, thiz, postStatus, level, state ? JNI_TRUE : JNI_FALSE);
}
