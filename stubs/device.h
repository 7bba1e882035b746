/*
 * Stand-in for the phone's audio device (microphone and speaker), which is not part of this
 * project: see device.c.
 */
#ifndef AROUNDSOUND_DEVICE_H
#define AROUNDSOUND_DEVICE_H

/* Called once a buffer with the microphone's samples; fills out with what the speaker plays. */
typedef void (*device_callback)(const short *in, short *out, int frames);

void device_start(int rate, int frames, device_callback callback);
void device_stop(void);

#endif
