/*
 * Stand-in for the maker's native MP3 sound library (the DLL that RPPreLoader
 * downloads), holding NativeAudio's native methods.
 * The sound card is the stand-in: the microphone is a 16-bit PCM WAV file named
 * by RP_MICROPHONE, read at real-time pace while recording; the speaker is a WAV
 * file named by RP_SPEAKER, written at real-time pace while playing.
 * The MP3 work is real: libmp3lame encodes the recording, libmpg123 decodes
 * what SetBuffer hands over.
 */
#include <jni.h>
#include <lame/lame.h>
#include <mpg123.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define VERSION 1319        /* Messages.DllVer */
#define QUEUED_SECONDS 2    /* decoded sound the speaker holds before SetBuffer refuses more */
#define CHUNK 4096          /* frames read from the microphone at a time */

typedef struct { unsigned char *data; size_t len, cap; } buffer;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int frequency = 22050, bitrate = 32, channels = 1;
static char error[256];
static int paused;
static double last;                 /* time of the last tick */

/* recording: 0 idle, 1 capturing, 2 ended */
static int recState;
static FILE *mic;
static long micLeft, micRate = 1, micChannels = 1, captured, maxSample;
static double recDue;               /* frames due from the microphone */
static lame_global_flags *lame;
static buffer encoded;

/* playing: 0 idle, 1 playing, 2 ended */
static int playState, lastBlock;
static mpg123_handle *decoder;
static buffer decoded;              /* sound waiting for the speaker */
static FILE *speaker;
static long playRate, playChannels = 1, spoken;
static double playDue;

static double now(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec + t.tv_nsec / 1e9;
}

static void append(buffer *b, const void *data, size_t len) {
  if (b->len + len > b->cap) {
    b->cap = (b->len + len) * 2;
    b->data = realloc(b->data, b->cap);
  }
  memcpy(b->data + b->len, data, len);
  b->len += len;
}

static void consume(buffer *b, size_t len) {
  memmove(b->data, b->data + len, b->len - len);
  b->len -= len;
}

static long le(const unsigned char *p, int bytes) {
  long v = 0;
  while (bytes--) v = (v << 8) | p[bytes];
  return v;
}

static void putLe(unsigned char *p, long v, int bytes) {
  while (bytes--) { *p++ = v & 0xff; v >>= 8; }
}

/* opens a 16-bit PCM WAV file at its sound data */
static FILE *openWav(const char *path) {
  unsigned char h[16];
  long format = 0, bits = 0, rate = 0, ch = 0, size;
  FILE *f = path ? fopen(path, "rb") : NULL;
  if (!f || fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) goto bad;
  while (fread(h, 1, 8, f) == 8) {
    size = le(h + 4, 4);
    if (!memcmp(h, "data", 4)) {
      if (format != 1 || bits != 16 || ch < 1 || ch > 2 || rate <= 0) goto bad;
      micRate = rate;
      micChannels = ch;
      micLeft = size / (2 * ch);
      return f;
    }
    if (!memcmp(h, "fmt ", 4)) {
      if (size < 16 || fread(h, 1, 16, f) != 16) goto bad;
      format = le(h, 2);
      ch = le(h + 2, 2);
      rate = le(h + 4, 4);
      bits = le(h + 14, 2);
      size -= 16;
    }
    fseek(f, size + (size & 1), SEEK_CUR);
  }
bad:
  if (f) fclose(f);
  return NULL;
}

static void writeWavHeader(FILE *f, long rate, long ch, long bytes) {
  unsigned char h[44];
  memcpy(h, "RIFF", 4); putLe(h + 4, 36 + bytes, 4);
  memcpy(h + 8, "WAVEfmt ", 8); putLe(h + 16, 16, 4);
  putLe(h + 20, 1, 2); putLe(h + 22, ch, 2); putLe(h + 24, rate, 4);
  putLe(h + 28, rate * ch * 2, 4); putLe(h + 32, ch * 2, 2); putLe(h + 34, 16, 2);
  memcpy(h + 36, "data", 4); putLe(h + 40, bytes, 4);
  fseek(f, 0, SEEK_SET);
  fwrite(h, 1, 44, f);
}

static void endRecording(void) {
  unsigned char out[7200];
  int n;
  if (lame) {
    if ((n = lame_encode_flush(lame, out, sizeof out)) > 0) append(&encoded, out, n);
    lame_close(lame);
    lame = NULL;
  }
  if (mic) fclose(mic);
  mic = NULL;
  if (recState == 1) recState = 2;
}

static void endPlaying(void) {
  if (speaker) {
    writeWavHeader(speaker, playRate, playChannels, spoken * 2 * playChannels);
    fclose(speaker);
    speaker = NULL;
  }
  if (decoder) mpg123_delete(decoder);
  decoder = NULL;
  decoded.len = 0;
  if (playState == 1) playState = 2;
}

/* the sound card's clock: takes from the microphone and gives to the speaker what is due by now */
static void tick(void) {
  double t = now();
  if (recState == 1 && !paused) {
    short pcm[CHUNK * 2];
    unsigned char out[CHUNK * 5 / 4 + 7200];
    long frames, n, i;
    int size;
    recDue += (t - last) * micRate;
    frames = (long)recDue - captured;
    if (frames > 0) maxSample = 0;
    while (frames > 0 && micLeft > 0) {
      n = frames < CHUNK ? frames : CHUNK;
      if (n > micLeft) n = micLeft;
      if ((n = fread(pcm, 2 * micChannels, n, mic)) <= 0) { micLeft = 0; break; }
      for (i = 0; i < n * micChannels; i++)
        if (abs(pcm[i]) > maxSample) maxSample = abs(pcm[i]);
      size = micChannels == 2 ? lame_encode_buffer_interleaved(lame, pcm, n, out, sizeof out)
                              : lame_encode_buffer(lame, pcm, pcm, n, out, sizeof out);
      if (size > 0) append(&encoded, out, size);
      captured += n;
      frames -= n;
      micLeft -= n;
    }
    if (micLeft <= 0) endRecording();
  }
  if (playState == 1 && !paused) {
    long frameBytes = 2 * playChannels, frames;
    if (playRate) {
      playDue += (t - last) * playRate;
      frames = (long)playDue;
      if (frames > (long)(decoded.len / frameBytes)) frames = decoded.len / frameBytes;
      if (speaker) fwrite(decoded.data, frameBytes, frames, speaker);
      consume(&decoded, frames * frameBytes);
      spoken += frames;
      playDue = decoded.len < (size_t)frameBytes ? 0 : playDue - frames;
    }
    if (lastBlock && decoded.len < (size_t)frameBytes) endPlaying();
  }
  last = t;
}

static void decodeAll(void) {
  unsigned char out[16384];
  size_t done;
  int r, ch, enc;
  do {
    r = mpg123_read(decoder, out, sizeof out, &done);
    if (r == MPG123_NEW_FORMAT) {
      mpg123_getformat(decoder, &playRate, &ch, &enc);
      playChannels = ch;
    }
    append(&decoded, out, done);
  } while (r == MPG123_OK || r == MPG123_NEW_FORMAT);
}

static void setTime(JNIEnv *env, jdoubleArray time, double seconds) {
  if ((*env)->GetArrayLength(env, time) > 0) (*env)->SetDoubleArrayRegion(env, time, 0, 1, &seconds);
}

static double recordTime(void) { return captured / (double)micRate; }
static double playTime(void) { return playRate ? spoken / (double)playRate : 0; }

JNIEXPORT jint JNICALL Java_NativeAudio_GetVersion(JNIEnv *env, jclass cls) {
  return VERSION;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_NewJavaMpeg(JNIEnv *env, jobject obj) {
  return mpg123_init() == MPG123_OK;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_DeleteJavaMpeg(JNIEnv *env, jobject obj) {
  pthread_mutex_lock(&lock);
  endRecording();
  endPlaying();
  recState = playState = paused = 0;
  encoded.len = 0;
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

static const int versions[] = {1, 0, 2};    /* MPEG-1, MPEG-2, MPEG-2.5 */

JNIEXPORT jshort JNICALL Java_NativeAudio_GetFrequencyDiapasonRecord(JNIEnv *env, jobject obj, jintArray freq) {
  jint rates[9];
  jsize n = 0, v, i;
  for (v = 0; v < 3; v++)
    for (i = 0; i < 3; i++) rates[n++] = lame_get_samplerate(versions[v], i);
  if (n > (*env)->GetArrayLength(env, freq)) n = (*env)->GetArrayLength(env, freq);
  (*env)->SetIntArrayRegion(env, freq, 0, n, rates);
  return n;
}

JNIEXPORT jshort JNICALL Java_NativeAudio_GetBitRateDiapasonRecord(JNIEnv *env, jobject obj, jint freq, jshortArray brates) {
  jshort rates[14];
  jsize n = 0, v, i;
  for (v = 0; v < 3; v++)
    for (i = 0; i < 3; i++)
      if (lame_get_samplerate(versions[v], i) == freq)
        for (n = 0; n < 14; n++) rates[n] = lame_get_bitrate(versions[v], n + 1);
  if (n > (*env)->GetArrayLength(env, brates)) n = (*env)->GetArrayLength(env, brates);
  (*env)->SetShortArrayRegion(env, brates, 0, n, rates);
  return n;
}

JNIEXPORT void JNICALL Java_NativeAudio_SetFrequencyRecord(JNIEnv *env, jobject obj, jint value) { frequency = value; }
JNIEXPORT void JNICALL Java_NativeAudio_SetBitRateRecord(JNIEnv *env, jobject obj, jint value) { bitrate = value; }
JNIEXPORT void JNICALL Java_NativeAudio_SetNumChannelsRecord(JNIEnv *env, jobject obj, jint value) { channels = value; }

JNIEXPORT jboolean JNICALL Java_NativeAudio_Record(JNIEnv *env, jobject obj) {
  const char *path = getenv("RP_MICROPHONE");
  pthread_mutex_lock(&lock);
  endRecording();
  error[0] = 0;
  encoded.len = 0;
  captured = maxSample = 0;
  recDue = 0;
  paused = 0;
  recState = 0;
  if (!(mic = openWav(path))) {
    snprintf(error, sizeof error, "No microphone: %s is not a 16-bit PCM WAV file (RP_MICROPHONE)", path ? path : "nothing");
  } else {
    lame = lame_init();
    lame_set_in_samplerate(lame, micRate);
    lame_set_num_channels(lame, micChannels);
    lame_set_out_samplerate(lame, frequency);
    lame_set_brate(lame, bitrate);
    lame_set_mode(lame, channels == 1 ? MONO : JOINT_STEREO);
    lame_set_bWriteVbrTag(lame, 0);
    if (lame_init_params(lame) < 0) {
      snprintf(error, sizeof error, "Recording mode %d Hz %d kbps is not supported", frequency, bitrate);
      endRecording();
    } else {
      recState = 1;
      last = now();
    }
  }
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_Play(JNIEnv *env, jobject obj) {
  const char *path = getenv("RP_SPEAKER");
  const long *rates;
  size_t n, i;
  int err;
  pthread_mutex_lock(&lock);
  endPlaying();
  error[0] = 0;
  decoder = mpg123_new(NULL, &err);
  if (!decoder) {
    snprintf(error, sizeof error, "%s", mpg123_plain_strerror(err));
    pthread_mutex_unlock(&lock);
    return JNI_FALSE;
  }
  mpg123_param(decoder, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
  mpg123_format_none(decoder);
  mpg123_rates(&rates, &n);
  for (i = 0; i < n; i++) mpg123_format(decoder, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
  mpg123_open_feed(decoder);
  speaker = path ? fopen(path, "wb") : NULL;
  if (speaker) writeWavHeader(speaker, 0, 1, 0);
  playState = 1;
  lastBlock = paused = 0;
  playRate = spoken = 0;
  playDue = 0;
  last = now();
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_Stop(JNIEnv *env, jobject obj) {
  pthread_mutex_lock(&lock);
  tick();
  if (recState == 1) endRecording();
  if (playState == 1) endPlaying();
  paused = 0;
  pthread_mutex_unlock(&lock);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_Pause(JNIEnv *env, jobject obj) {
  pthread_mutex_lock(&lock);
  tick();
  paused = (recState == 1 || playState == 1) && !paused;
  pthread_mutex_unlock(&lock);
  return paused;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunGetError(JNIEnv *env, jobject obj, jbyteArray errbuff) {
  jsize n, len = (*env)->GetArrayLength(env, errbuff);
  jboolean result;
  pthread_mutex_lock(&lock);
  n = strlen(error);
  result = n > 0;
  if (result && len > 0) {
    if (n > len - 1) n = len - 1;
    (*env)->SetByteArrayRegion(env, errbuff, 0, n, (jbyte *)error);
    (*env)->SetByteArrayRegion(env, errbuff, n, 1, (jbyte *)"");
  }
  pthread_mutex_unlock(&lock);
  return result;
}

JNIEXPORT jshort JNICALL Java_NativeAudio_GetBufferRecord(JNIEnv *env, jobject obj, jbyteArray encbuff) {
  jsize n = (*env)->GetArrayLength(env, encbuff);
  pthread_mutex_lock(&lock);
  tick();
  if (n > 32767) n = 32767;
  if ((size_t)n > encoded.len) n = encoded.len;
  (*env)->SetByteArrayRegion(env, encbuff, 0, n, (jbyte *)encoded.data);
  consume(&encoded, n);
  pthread_mutex_unlock(&lock);
  return n;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunIsStopRecording(JNIEnv *env, jobject obj, jdoubleArray timerec) {
  jboolean stopped;
  pthread_mutex_lock(&lock);
  tick();
  stopped = recState != 1 && encoded.len == 0;
  setTime(env, timerec, recordTime());
  pthread_mutex_unlock(&lock);
  return stopped;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunGetTimeRecording(JNIEnv *env, jobject obj, jdoubleArray ftime) {
  pthread_mutex_lock(&lock);
  tick();
  setTime(env, ftime, recordTime());
  pthread_mutex_unlock(&lock);
  return recState != 0;
}

JNIEXPORT jint JNICALL Java_NativeAudio_FunGetMaxSample(JNIEnv *env, jobject obj) {
  return maxSample;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_SetBuffer(JNIEnv *env, jobject obj, jbyteArray encbuff, jint size, jboolean bflag) {
  jbyte data[32768];
  jboolean accepted = JNI_FALSE;
  pthread_mutex_lock(&lock);
  tick();
  if (size > (*env)->GetArrayLength(env, encbuff)) size = (*env)->GetArrayLength(env, encbuff);
  if (size > (jint)sizeof data) size = sizeof data;
  if (playState == 1 && !lastBlock && size >= 0
      && (!playRate || decoded.len < (size_t)(QUEUED_SECONDS * playRate * 2 * playChannels))) {
    (*env)->GetByteArrayRegion(env, encbuff, 0, size, data);
    mpg123_feed(decoder, (unsigned char *)data, size);
    decodeAll();
    lastBlock = bflag;
    accepted = JNI_TRUE;
  }
  pthread_mutex_unlock(&lock);
  return accepted;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunIsStopPlaying(JNIEnv *env, jobject obj, jdoubleArray timeplay) {
  jboolean stopped;
  pthread_mutex_lock(&lock);
  tick();
  stopped = playState != 1;
  setTime(env, timeplay, playTime());
  pthread_mutex_unlock(&lock);
  return stopped;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunGetTimePlaying(JNIEnv *env, jobject obj, jdoubleArray ftime) {
  pthread_mutex_lock(&lock);
  tick();
  setTime(env, ftime, playTime());
  pthread_mutex_unlock(&lock);
  return playState == 1;
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunGetIsBuffering(JNIEnv *env, jobject obj) {
  jboolean buffering;
  pthread_mutex_lock(&lock);
  tick();
  buffering = playState == 1 && !lastBlock && decoded.len == 0;
  pthread_mutex_unlock(&lock);
  return buffering;
}
