/*
 * Stand-in for the phone's audio device, which is not part of this project. A thread wakes every
 * frames/rate seconds, reads one buffer of 16-bit little-endian mono samples from the file named
 * by AROUNDSOUND_MIC (silence when it is unset or past its end), hands it to the engine and
 * appends what the engine plays to the file named by AROUNDSOUND_SPEAKER (when it is set).
 * Each start reads the microphone file from its beginning.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "device.h"

static pthread_t thread;
static pthread_mutex_t control = PTHREAD_MUTEX_INITIALIZER;
static volatile int running = 0;
static int device_rate, device_frames;
static device_callback device_cb;

static void *run(void *arg) {
	const char *mic = getenv("AROUNDSOUND_MIC");
	const char *speaker = getenv("AROUNDSOUND_SPEAKER");
	FILE *in = mic ? fopen(mic, "rb") : NULL;
	FILE *out = speaker ? fopen(speaker, "ab") : NULL;
	unsigned char *raw = malloc(device_frames * 2);
	short *inbuf = malloc(device_frames * sizeof(short));
	short *outbuf = malloc(device_frames * sizeof(short));
	long period = (long) device_frames * 1000000000L / device_rate;
	struct timespec next;
	clock_gettime(CLOCK_MONOTONIC, &next);
	while (running) {
		next.tv_nsec += period;
		while (next.tv_nsec >= 1000000000L) {
			next.tv_nsec -= 1000000000L;
			next.tv_sec++;
		}
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
		size_t n = in ? fread(raw, 2, device_frames, in) : 0;
		for (int i = 0; i < device_frames; i++) {
			inbuf[i] = i < (int) n ? (short) (raw[2 * i] | (raw[2 * i + 1] << 8)) : 0;
		}
		device_cb(inbuf, outbuf, device_frames);
		if (out) {
			for (int i = 0; i < device_frames; i++) {
				raw[2 * i] = outbuf[i] & 0xff;
				raw[2 * i + 1] = (outbuf[i] >> 8) & 0xff;
			}
			fwrite(raw, 2, device_frames, out);
			fflush(out);
		}
	}
	if (in) fclose(in);
	if (out) fclose(out);
	free(raw);
	free(inbuf);
	free(outbuf);
	return NULL;
}

void device_start(int rate, int frames, device_callback callback) {
	pthread_mutex_lock(&control);
	if (!running) {
		device_rate = rate;
		device_frames = frames;
		device_cb = callback;
		running = 1;
		pthread_create(&thread, NULL, run, NULL);
	}
	pthread_mutex_unlock(&control);
}

void device_stop(void) {
	pthread_mutex_lock(&control);
	if (running) {
		running = 0;
		pthread_join(thread, NULL);
	}
	pthread_mutex_unlock(&control);
}
