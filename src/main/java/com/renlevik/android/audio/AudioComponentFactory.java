package com.renlevik.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.renlevik.android.crashreporting.SayHiCrash;
import com.renlevik.android.networking.TTSRequestFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An Audio Component class that manages the recording of audio from the device's microphone
 * and playback of audio through the device's speakers. This is a Singleton Factory that
 * maintains a dedicated thread for playback and one for recording. The clients interact
 * with a single class using predefined methods. All audio recording is done in the
 * AudioFormat.ENCODING_PCM_16BIT format
 */
public class AudioComponentFactory implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Each thread loops forever once started, except that the recording thread returns if the
     * recording format is unsupported.
     */
    private static final String LOGGER_TAG = "AudioComponentFactory";

    /**
     * These runnables and their threads are created once per process, through getInstance().
     */
    protected PlaybackRunnable playbackRunnable = new PlaybackRunnable();
    protected RecordingRunnable recordingRunnable = new RecordingRunnable();

    protected AudioRecordingEventListener recordingEventListener = null;
    protected AudioPlaybackEventListener playbackEventListener = null;

    /**
     * Set the listener that is notified when a recording completes.
     */
    public static synchronized void setAudioRecordingEventListener(
            AudioRecordingEventListener audioRecordingEventListener) {
        getInstance().recordingEventListener = audioRecordingEventListener;
    }

    public static synchronized void setAudioPlaybackEventListener(
            AudioPlaybackEventListener audioPlaybackEventListener) {
        getInstance().playbackEventListener = audioPlaybackEventListener;
    }

    /**
     * Created lazily under the class lock. Every public static method below goes through
     * getInstance(), so the first call of any of them starts both threads.
     */
    protected static AudioComponentFactory singleton;

    /**
     * Get an instance of this Java Singleton class, starting the playback
     * and recording threads on first use
     */
    protected static synchronized AudioComponentFactory getInstance() {
        if (null == singleton) {
            singleton = new AudioComponentFactory();
            singleton.playbackRunnable.startPlaybackManagerThread();
            singleton.recordingRunnable.startRecordingManagerThread();
        }
        return singleton;
    }

    /**
     * Queuing a clip first stops whatever is playing, so the newest clip replaces the current one
     * rather than following it.
     */
    public static synchronized boolean queuePlaybackAudioClip(AudioClip audioClip) {
        boolean result = getInstance().playbackRunnable.queuePlaybackAudioClip(audioClip);
        if (!result) {
            Log.e(LOGGER_TAG, "Unable to queue audioClip for playback");
        }
        return result;
    }

    public static synchronized boolean isRecordingInProgress() {
        return getInstance().recordingRunnable.isRecordingInProgress();
    }

    public static synchronized boolean startRecording(AudioRecordingDataCallback audioRecordingDataCallback) {
        return getInstance().recordingRunnable.startRecordingAudioClip(audioRecordingDataCallback);
    }

    public static synchronized void interruptRecording(){
        getInstance().recordingRunnable.interruptRecording();
    }

    public static synchronized void interruptPlayback(){
        getInstance().playbackRunnable.interruptPlayback();
    }

    public static synchronized boolean startRecordingStream(OutputStream os) {
        return getInstance().recordingRunnable.startRecordingStream(os);
    }

    /**
     * Protected to keep this class a singleton
     */
    protected AudioComponentFactory() {
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * Runnable class that does playback of audio tracks
     */
    protected class PlaybackRunnable implements AudioTrack.OnPlaybackPositionUpdateListener, Runnable {
        private static final String LOGGER_TAG = "PlaybackRunnable";

        AudioTrack audioTrack;
        Thread playbackManagerThread = null;
        BlockingQueue<AudioClip> audioPlaybackQueue = new LinkedBlockingQueue<AudioClip>();
        AtomicBoolean playbackInProgress = new AtomicBoolean();

        MediaPlayer mediaPlayer = new MediaPlayer();
        File lastTempMp3;

        /**
         * Two-state loop. While idle it blocks on the queue. While a clip plays it polls every 500
         * ms until the player reports it has stopped.
         */
        public void run() {
            while (true) {
                // compareAndSet(false, false) only reads the flag: it succeeds exactly when
                // playback is not in progress.
                if (playbackInProgress.compareAndSet(false, false)) {
                    try {

                        AudioClip audioClip = audioPlaybackQueue.take();

                        if (null != audioClip) {
                            // play mp3
                            playMP3(audioClip, mediaPlayer);
                            // The flag is set only after playMP3 returns. If playMP3 throws, the
                            // flag stays false and the loop goes straight back to waiting on the
                            // queue.
                            playbackInProgress.set(true);
                            Log.d(LOGGER_TAG, "Playing audio clip. Set playback status to 'true'");
                        }
                    } catch (InterruptedException e) {
                        SayHiCrash.logcat(Log.DEBUG, LOGGER_TAG, "Interrupted while waiting on audioPlaybackQueue:\n" + e.toString());
                    } catch (IOException e) {
                        SayHiCrash.logcat(Log.DEBUG, LOGGER_TAG, "IOException while playing audio file:\n" + e.toString());
                    } catch (IllegalStateException e) {
                        SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "Illegal state for playback clip:\n" + e.toString());
                        SayHiCrash.report(e);
                    }
                } else if (playbackInProgress.compareAndSet(true, true)) {
                    boolean stillPlaying = false;
                    // mediaPlayer is checked first. audioTrack is consulted only when mediaPlayer
                    // is null.
                    if (null != mediaPlayer) {
                        stillPlaying = mediaPlayer.isPlaying();
                    } else if ((null != audioTrack) &&
                            (AudioTrack.PLAYSTATE_PLAYING == audioTrack.getPlayState())) {
                        stillPlaying = true;
                    }
                    if (stillPlaying) {
                        Log.d(LOGGER_TAG, "Playback is in progress");
                        try {
                            // Completion is therefore noticed up to 500 ms after the clip ends.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            SayHiCrash.logcat(Log.DEBUG, LOGGER_TAG, "Sleep interrupted while waiting for playback to complete:\n" + e.toString());
                        }
                    } else {
                        // This is the only place this loop broadcasts TTS completion. If
                        // interruptPlayback clears the flag first, the loop takes the next clip
                        // without broadcasting.
                        playbackInProgress.set(stillPlaying);
                        Log.d(LOGGER_TAG, "Set playback status to 'false'");
                        TTSRequestFactory.broadcastTTSCompleted();
                    }
                }
            }
        }

        /**
         * audioClip.sampleRate must be set; a null Integer fails on unboxing. The static buffer is
         * sized to the whole clip in bytes.
         */
        private void playPCM(AudioClip audioClip) throws IOException {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioClip.sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    audioClip.audioData.length, AudioTrack.MODE_STATIC);

            Log.d(LOGGER_TAG, "Created an AudioTrack of length " + audioClip.audioData.length + " bytes.");

            //write the data into the audio track and start play
            audioTrack.write(audioClip.audioData, 0, audioClip.audioData.length);
            // The listener is attached before play() so that the end marker can fire.
            // onMarkerReached then stops and releases the track.
            audioTrack.setPlaybackPositionUpdateListener(this);
            // The marker is counted in frames, at 2 bytes per 16-bit mono frame. For example,
            // 32000 bytes gives 16000 frames and a marker at 15999, the last frame, which is one
            // second in at 16000 Hz.
            audioTrack.setNotificationMarkerPosition((audioClip.audioData.length / 2) - 1);
            audioTrack.play();
        }

        private void playMP3(AudioClip audioClip, MediaPlayer mediaPlayer) throws IOException{
            // create temp file that will hold byte array
            try {
                // A new temp file is created for every clip. The previous clip's file is deleted
                // once the player has let it go, and the last one when the VM exits.
                File tempMp3 = File.createTempFile("TTS", "mp3");
                tempMp3.deleteOnExit();
                try (FileOutputStream fos = new FileOutputStream(tempMp3)) {
                    fos.write(audioClip.getAudioData());
                }
                // resetting mediaplayer state to idle state
                mediaPlayer.reset();
                if (null != lastTempMp3) {
                    lastTempMp3.delete();
                }
                lastTempMp3 = tempMp3;
                mediaPlayer.setDataSource(tempMp3.getAbsolutePath());
                // prepare() is synchronous and blocks the playback thread until the file is ready.
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(new MediaPlayer
                        .OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                    }
                });

                mediaPlayer.start();
            } catch (IOException e) {
                SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "Error playing back MP3:\n" + e.toString());
                // The exception is rethrown so that run() logs it and leaves playbackInProgress
                // false.
                throw e;
            }
        }

        public void startPlaybackManagerThread() {
            playbackManagerThread = new Thread(this);
            playbackManagerThread.start();
        }

        /**
         * Stop audio that might be playing currently
         */
        public void interruptPlayback() {
            Log.e(LOGGER_TAG, "Interrupt Playback");
            if (null != mediaPlayer) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } else if (null != audioTrack) {
                if (AudioTrack.PLAYSTATE_PLAYING == audioTrack.getPlayState()) {
                    audioTrack.stop();
                }
            }
            playbackInProgress.set(false);

        }

        /**
         * Add an audioClip to the audio playback queue
         */
        public boolean queuePlaybackAudioClip(AudioClip audioClip) {

            if (null == audioClip) {
                SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "Null AudioClip received for playback. Ignoring.");
                return false;
            }

            if (null == audioClip.audioData) {
                SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "Invalid audio data in AudioClip. Ignoring.");
                return false;
            }

            if ((null != audioClip) && (null != audioClip.audioData)) {
                Log.d(LOGGER_TAG, "Adding audio clip of size " + audioClip.audioData.length
                        + " bytes.");
            }

            // The current playback is stopped, and clips not yet begun are dropped, before the
            // new clip is offered.
            interruptPlayback();
            audioPlaybackQueue.clear();

            // The queue is unbounded, so offer() fails only at Integer.MAX_VALUE queued clips.
            return audioPlaybackQueue.offer(audioClip);
        }

        public boolean isPlaybackInProgress() {
            return playbackInProgress.get();
        }

        @Override
        public void onMarkerReached(AudioTrack track) {
            Log.d(LOGGER_TAG, "End of track marker reached. Stopping playback.");
            track.stop();
            track.release();
            TTSRequestFactory.broadcastTTSCompleted();
        }

        @Override
        public void onPeriodicNotification(AudioTrack track) {
            // playPCM sets no periodic interval, so only the marker callback is expected.
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "onPeriodicNotification method in the listener should neever trigger.");
        }
    }

    /**
     * Runnable class that manages the recording
     */
    protected class RecordingRunnable implements Runnable {

        Thread recordingManagerThread = null;

        private static final int RECORDING_SAMPLE_RATE = 16000;
        // RECORDING_ENCODING uses PCM 16 bit audio
        private static final int RECORDING_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
        // RECORDING_CHANNEL uses CHANNEL_IN_MONO
        private static final int RECORDING_CHANNEL = AudioFormat.CHANNEL_IN_MONO;


        protected AtomicBoolean recordingInProgress = new AtomicBoolean();

        // Queue of audio clips that need to be recorded
        protected BlockingQueue<AudioClip> audioRecordingQueue = new LinkedBlockingQueue<AudioClip>();

        public void run() {

            // getMinBufferSize returns a negative error code for unsupported settings.
            int bufferSize = AudioRecord.getMinBufferSize(RECORDING_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    RECORDING_ENCODING);

            // check if the hardware chipset supports recording on these settings
            if (bufferSize <= 0) {
                Log.e(LOGGER_TAG, "AudioRecord.getMinBufferSize returned " + bufferSize + " " +
                        "hardware likely incompatible with recording format");
                // From here on nothing takes clips from audioRecordingQueue.
                return;
            }

            // This buffer is reused for every read, including the slices handed to
            // onDataAvailable. A callback that keeps the bytes must copy them before returning.
            byte byteBuffer[] = new byte[bufferSize];
            // A single accumulator is shared by all clips. It is reset per clip, and toByteArray()
            // hands each clip its own copy.
            ByteArrayOutputStream audioBytesBuffer = new ByteArrayOutputStream();

            while (true) {
                AudioRecord audioRecord = null;


                try {
                    AudioClip audioClip = audioRecordingQueue.take();
                    audioBytesBuffer.reset();

                    // A queued clip is only valid if recording was flagged as started
                    if (!recordingInProgress.compareAndSet(true, true)) {
                        Log.e(LOGGER_TAG, "Recording thread is in an illegal state. Resetting to a valid state.");

                        recordingInProgress.set(false);
                    } else {

                        audioRecord = new AudioRecord(
                                // source of voice - use VOICE_RECOGNITION since this is
                                // specifically tuned for voice
                                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                                RECORDING_SAMPLE_RATE,
                                RECORDING_CHANNEL, RECORDING_ENCODING,
                                bufferSize);

                        Log.d(LOGGER_TAG, "Started recording audio clip");

                        audioRecord.startRecording();

                        // While the recording is in progress
                        while (true) {
                            // Check if recording is being interrupted before each read. A queued
                            // clip means this one was interrupted and a new one started meanwhile.
                            if (!recordingInProgress.get() || !audioRecordingQueue.isEmpty()) {
                                Log.d(LOGGER_TAG, "Stopped recording audio clip");
                                audioRecord.stop();
                                audioClip.withSampleRate(RECORDING_SAMPLE_RATE).withBitsPerSample(16).withEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                        .withAudioBytes(audioBytesBuffer.toByteArray());

                                // Call the listener with completion
                                if (null != recordingEventListener) {
                                    // Do a callback to report the completion of the clip
                                    recordingEventListener.onRecordingComplete(audioClip, false);
                                }
                                break;
                            }

                            int bytesRead = audioRecord.read(
                                    byteBuffer,
                                    0,
                                    byteBuffer.length);

                            // Zero or negative results from read() (error codes) are skipped and
                            // the loop reads again.
                            if (bytesRead > 0) {
                                audioBytesBuffer.write(byteBuffer, 0, bytesRead);
                                if (null != audioClip.getAudioRecordingDataCallback()) {
                                    audioClip.getAudioRecordingDataCallback().onDataAvailable(byteBuffer, 0, bytesRead);
                                }
                            }
                        }
                    }

                } catch (InterruptedException e) {
                    SayHiCrash.logcat(Log.DEBUG, LOGGER_TAG, "Interrupt while waiting on audioRecordingQueue:\n" + e.toString());
                } catch (IllegalStateException e) {
                    SayHiCrash.logcat(Log.DEBUG, LOGGER_TAG, "Exception occured during recording:\n" + e.toString());
                    SayHiCrash.report(e);
                    // The recording failed, so a new one may start, and the listener is told.
                    recordingInProgress.set(false);
                    if (null != recordingEventListener) {
                        recordingEventListener.onError();
                    }
                } finally {
                    // Runs for every clip, including after an exception, so each native recorder
                    // is released before the next take().
                    if (audioRecord != null) {
                        audioRecord.release();
                    }
                }

            }
        }

        /**
         * Start the recording manager thread
         */
        public void startRecordingManagerThread() {
            recordingManagerThread = new Thread(this);
            recordingManagerThread.start();
        }

        /**
         * Interrupt recording that's in progress
         */
        public void interruptRecording() {

            // Only clears the flag. The recording thread sees it before its next read and then
            // delivers the clip.
            if (recordingInProgress.compareAndSet(true, false)) {
                Log.d(LOGGER_TAG, "Interrupting a recording in progress.");
            } else {
                Log.d(LOGGER_TAG, "No recording in progress to interrupt.");
            }
        }

        /**
         * Start recording a new AudioClip. Fails if a recording is already in progress
         * or the clip cannot be queued.
         */
        public boolean startRecordingAudioClip(AudioRecordingDataCallback audioRecordingDataCallback) {
            // The compare-and-set lets only one caller claim the recording. The flag is reverted
            // if the clip cannot be queued.
            if (recordingInProgress.compareAndSet(false, true)) {
                if (audioRecordingQueue.offer(new AudioClip().withAudioRecordingDataCallback(audioRecordingDataCallback))) {
                    return true;
                } else {
                    recordingInProgress.set(false);
                }
            }
            return false;
        }

        /**
         * Mark recording as in progress; the stream is not used.
         * This will fail only if recording is already in progress
         */
        public boolean startRecordingStream(OutputStream os) {
            // Only claims the flag. No clip is queued and no AudioRecord is opened, so the flag
            // stays true until interruptRecording clears it.
            if (recordingInProgress.compareAndSet(false, true)) {

            } else {

                return false;
            }
            return true;
        }

        public boolean isRecordingInProgress() {
            return recordingInProgress.get();
        }
    }

    /**
     * Callback to notify that a portion of audio bytes is available
     * while recording is in progress. Note that onDataAvailable
     * function will be called on the recording thread.
     */
    public interface AudioRecordingDataCallback {

        /**
         * audioData is the recording thread's reused buffer; only [offset, offset + length) is
         * valid for this call.
         */
        void onDataAvailable(byte[] audioData, int offset, int length);
    }

    /**
     * Callback to notify that audio recording has completed or has failed due to any exception
     */
    public interface AudioRecordingEventListener {

        void onRecordingComplete(AudioClip audioClip, boolean isCancelled);

        void onError();
    }

    /**
     * Callback to notify that audio playback has completed or has failed due to any exception
     */
    public interface AudioPlaybackEventListener {

        void onPlaybackComplete(AudioClip audioClip, boolean isCancelled);

        void onError();
    }

    /**
     * Class holds audio clip and the sample rate.
     * audioData - Byte array with the audio data
     * sampleRate - Integer for sample rate (e.g. 8K, 11K, 16K etc.)
     */
    public static class AudioClip {
        /**
         * The boxed fields stay null until set. A clip that has not been recorded has no sample
         * rate, which playPCM needs.
         */
        byte[] audioData;
        Integer sampleRate;
        Integer encoding;
        Integer bitsPerSample;

        AudioRecordingDataCallback audioRecordingDataCallback;

        public AudioRecordingDataCallback getAudioRecordingDataCallback() {
            return audioRecordingDataCallback;
        }

        public void setAudioRecordingDataCallback(AudioRecordingDataCallback audioRecordingDataCallback) {
            this.audioRecordingDataCallback = audioRecordingDataCallback;
        }

        public AudioClip withAudioRecordingDataCallback(AudioRecordingDataCallback audioRecordingDataCallback) {
            setAudioRecordingDataCallback(audioRecordingDataCallback);
            return this;
        }

        public byte[] getAudioData() {
            return audioData;
        }

        public void setAudioData(byte[] audioData) {
            this.audioData = audioData;
        }

        public AudioClip withAudioBytes(byte[] audioData) {
            setAudioData(audioData);
            return this;
        }

        public Integer getSampleRate() {
            return sampleRate;
        }

        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public AudioClip withSampleRate(int sampleRate) {
            setSampleRate(sampleRate);
            return this;
        }

        public Integer getEncoding() {
            return encoding;
        }

        public void setEncoding(int encoding) {
            this.encoding = encoding;
        }

        public AudioClip withEncoding(int encoding) {
            setEncoding(encoding);
            return this;
        }

        public Integer getBitsPerSample() {
            return this.bitsPerSample;
        }

        public void setBitsPerSample(int bitsPerSample) {
            this.bitsPerSample = bitsPerSample;
        }

        public AudioClip withBitsPerSample(int bitsPerSample) {
            setBitsPerSample(bitsPerSample);
            return this;
        }
    }
}
