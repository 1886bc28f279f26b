/*
 * Records speech from the microphone on one background thread and streams it to WebSocketClient.
 * Callers use static methods that lazily create a single ASRRequestRunnable, start its thread and
 * hand it ASRRequest objects through a blocking queue. For each request without audio bytes, the
 * thread records 16 kHz mono 16-bit PCM and feeds every chunk to a speech endpointer to mark where
 * speech starts and ends. Between beginASR and audioCaptureComplete it sends each chunk to the
 * socket. Recording ends on endpointing, on stopRecording or after 55 seconds, and the timings of
 * the last recording stay in fields read through getLastAudioMetadata.
 */
package com.renlevik.android.networking;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.google.common.base.Stopwatch;
import com.renlevik.android.audio.SimpleSpeechEndpointerService;
import com.renlevik.android.audio.SpeechEndpointer;
import com.renlevik.android.audio.SpeechEndpointer.SpeechEndpointerState;
import com.renlevik.android.audio.SpeechEndpointerException;
import com.renlevik.learn.service.learning.AudioMetadata;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory class used for returning the ASRRequestRunnable instance. A convenience class to make access the methods within the ASRRequestRunnable a bit more tidy.
 *
 */
public class ASRRequestFactory {
	
	/**
	 * Fluent request bean. A null audioData means record from the microphone; a non-null array
	 * only gets its size logged by run().
	 */
	public static class ASRRequest {
		private byte[] audioData;
		private String languageCode;
		private String targetLanguageCode;
		private String audioFormat;
		/**
		 * Starts as an empty map, so getClientMetadata returns null only after
		 * setClientMetadata(null).
		 */
		private Map<String, String> clientMetaData = new HashMap<String, String>();
		private JSONObject clientJsonMetadata;
		
		public ASRRequest() {
		}
		
		public byte[] getAudioData() {
			return audioData;
		}
		
		public void setAudioData(byte[] audioData) {
			this.audioData = audioData;
		}

		public ASRRequest withAudioData(byte[] audioData) {
			setAudioData(audioData);
			return this;
		}
		
		public String getLanguageCode() {
			return languageCode;
		}
		
		public void setLanguageCode(String languageCode) {
			this.languageCode = languageCode;
		}

		public ASRRequest withLanguageCode(String languageCode) {
			setLanguageCode(languageCode);
			return this;
		}
		
		public String getTargetLanguageCode() {
			return targetLanguageCode;
		}
		
		public void setTargetLanguageCode(String targetLanguageCode) {
			this.targetLanguageCode = targetLanguageCode;
		}

		public ASRRequest withTargetLanguageCode(String targetLanguageCode) {
			setTargetLanguageCode(targetLanguageCode);
			return this;
		}
		
		public String getAudioFormat() {
			return audioFormat;
		}
		
		public void setAudioFormat(String audioFormat) {
			this.audioFormat = audioFormat;
		}

		public ASRRequest withAudioFormat(String audioFormat) {
			setAudioFormat(audioFormat);
			return this;
		}
		
		public Map<String, String> getClientMetadata() {
			return clientMetaData;
		}

		public void setClientMetadata(Map<String, String> clientMetaData) {
			this.clientMetaData = clientMetaData;
		}

		public JSONObject getClientJsonMetadata() {
			return clientJsonMetadata;
		}

		public void setClientJsonMetadata(JSONObject clientJsonMetadata) {
			this.clientJsonMetadata = clientJsonMetadata;
		}
		
		public ASRRequest withClientJsonMetadata(JSONObject clientJsonMetadata) {
			this.clientJsonMetadata = clientJsonMetadata;
			return this;
		}
	}

	/**
	 * Recognition result. Fields are package-visible and can be set directly or through the fluent
	 * with-methods.
	 */
	public static class ASRResponse {
		private static final String LOGGER_TAG = "ASRResponse";
		String text;
		String languageCode;
		String transactionRefId;
		boolean success;
		boolean isManualTextEntry;
		
		public ASRResponse() {
			
		}
		
		public String getText() {
			return text;
		}
		
		public void setText(String text) {
			this.text = text;
		}

		public ASRResponse withText(String text) {
			setText(text);
			return this;
		}		
		
		public boolean isManualTextEntry() {
			return isManualTextEntry;
		}
		
		public void setManualTextEntry(boolean isManualTextEntry) {
			this.isManualTextEntry = isManualTextEntry;
		}

		public String getLanguageCode() {
			return languageCode;
		}
		
		public void setLanguageCode(String languageCode) {
			this.languageCode = languageCode;
		}

		public ASRResponse withLanguageCode(String languageCode) {
			setLanguageCode(languageCode);
			return this;
		}
		
		public String getTransactionRefId() {
			return transactionRefId;
		}
		
		public void setTransactionRefId(String transactionRefId) {
			this.transactionRefId = transactionRefId;
		}

		public ASRResponse withTransactionRefId(String transactionRefId) {
			setTransactionRefId(transactionRefId);
			return this;
		}		
		
		public boolean getSuccess() {
			return success;
		}
		
		public void setSuccess(boolean success) {
			this.success = success;
		}

		public ASRResponse withSuccess(boolean success) {
			setSuccess(success);
			return this;
		}
		
		/**
		 * All three keys are read before any setter runs, so a missing or mistyped key throws
		 * JSONException and leaves this object unchanged; languageCode and isManualTextEntry are
		 * never touched here.
		 */
		public ASRResponse withJSONObject(JSONObject jsonObject) throws JSONException {
			String text = jsonObject.getString("text");
			String transactionRefId = jsonObject.getString("transactionRefId");
			boolean success = jsonObject.getBoolean("success");

			setText(text);
			setTransactionRefId(transactionRefId);
			setSuccess(success);
			
			return this;
		}
	}
	
	/**
	 * Called on the requester thread. onRecordingWillStart fires before the recorder is created
	 * and onRecordingStarted after startRecording. onRecordingStopped fires from the finally block
	 * on every pass of the loop, including passes that failed or carried ready-made audio.
	 */
	public static interface ASRRecordingEventListener {
		public void onRecordingWillStart();
		public void onRecordingStarted();
		public void onRecordingStopped(boolean noVoiceActivity);
	}
	
	public static interface ASRResponseListener {
		public void onASRResponse(ASRResponse asrResponse, int statusCode);
	}

	/**
	 * Thrown when a recording ran under MIN_RECORDING_DURATION_MSEC. The request is then dropped
	 * with only a log line.
	 */
	public static class RecordingException extends Exception {}
	public static class ASRRequestRunnable implements Runnable {
		private static final String LOGGER_TAG = "ASRRequestRunnable";
		
		private static final String VAD_TAG = "VAD";
		
		/*
		 * Audio clip recording default configuration 
		 */
		private static final int RECORDING_SAMPLE_RATE = 16000;
		/**
		 * The sliding limits on one capture: shorter captures are dropped, and longer ones are cut
		 * off at 55 s.
		 */
		private static final int MIN_RECORDING_DURATION_MSEC = 1000;
		private static final int MAX_RECORDING_DURATION_MSEC = 55000;
	
		private static final int VAD_SILENCE_STOP_THRESHOLD = 1300;
		private static final int VAD_SILENCE_GRACE_PERIOD_MSEC = 2500;

		private static final int HTTP_CONNECTION_TIMEOUT_MSEC = 5000;
		private static final int HTTP_READ_TIMEOUT_MSEC = 5000;


		/**
		 * Reset at the start of each pass. It is set only when the 55-second cap ended the loop,
		 * and it is then passed to onRecordingStopped.
		 */
		protected boolean noVoiceActivity;

		protected class AudioInitException extends Exception {}
		
		protected Thread requesterThread = null;
		
		protected BlockingQueue<ASRRequest> requestQueue = null;

		protected ASRResponseListener responseListener = null;
		protected ASRRecordingEventListener recordingEventListener = null;
		
		/**
		 * True while a microphone capture is being set up or running. queueASRRequest drops
		 * requests meanwhile, and the finally block clears it after every pass.
		 */
		protected AtomicBoolean notAcceptingNewRequests = null;
		/**
		 * Written by stopRecording from other threads and polled once per chunk by the read loop.
		 */
		protected AtomicBoolean stopRecordingFlag = null;
		/**
		 * Must be set true through setMicPermission first; otherwise every microphone request ends
		 * in AudioInitException.
		 */
		protected AtomicBoolean micPermission = null;

		// Audio metadata (timings of speech) last used
		protected long endpointStartedTime = 0;
		/**
		 * Endpoint times are millisecond offsets from the stopwatch started just before the read
		 * loop; duration is the wall-clock length of the capture.
		 */
		protected long endpointEndedTime = 0;
		protected long duration = 0;
		protected long speechFramesDuration = 0;
		/**
		 * Copied from endpointStartedTime, so it is the delay from loop start until speech was
		 * detected. Unlike the others, it is not reset when a new capture begins.
		 */
		protected long responseDelayTime = 0;


		/**
		 * Protected so that instances come from getInstance. The thread is not started here, so
		 * startRequesterThread must follow.
		 */
		protected ASRRequestRunnable() {
			requestQueue = new LinkedBlockingQueue<ASRRequest>();
	
			notAcceptingNewRequests = new AtomicBoolean();
	
			stopRecordingFlag = new AtomicBoolean();
			stopRecordingFlag.set(false);

			micPermission = new AtomicBoolean();
			micPermission.set(false);
		}

		public boolean isNoVoiceActivity() { return noVoiceActivity; }

		/**
		 * run() never returns normally, so the thread serves the queue for the life of the
		 * process.
		 */
		protected void startRequesterThread() {
			requesterThread = new Thread(this);
			requesterThread.start();
		}
		
		
		/**
		 * The queue is an unbounded LinkedBlockingQueue, so offer fails only once it holds
		 * Integer.MAX_VALUE items.
		 */
		protected void queueASRRequest(ASRRequest asrRequest) {
			Log.d(LOGGER_TAG, "notAcceptingNewRequests set to : " + notAcceptingNewRequests.get());
			if(notAcceptingNewRequests.get()) {
				Log.e(LOGGER_TAG, "Unable to accept ASR request. Not accepting new requests.");
			} else {
				if(requestQueue.offer(asrRequest) == false) {
					Log.e(LOGGER_TAG, "Failed to queue ASR request.");
				}
			}	
		}
		
		protected void setResponseListener(ASRResponseListener responseListener) {
			this.responseListener = responseListener;
		}
		
		protected void setRecordingEventListener(ASRRecordingEventListener recordingEventListener) {
			this.recordingEventListener = recordingEventListener;
		}
		
		/**
		 * Only warns when the flag is already true. A stop requested before the recorder starts is
		 * lost, because the flag is cleared again right after startRecording.
		 */
		protected void stopRecording() {
			if(stopRecordingFlag.compareAndSet(false, true) == false) {
				Log.w(LOGGER_TAG, "stopRecordingFlag was not set. Recording may not be in progress.");
			} 
		}
		
		protected void setMicPermission(boolean permission) {
			micPermission.set(permission);
		}
			
		protected boolean getMicPermission() {
			return micPermission.get();
		}

		/**
		 * Consumer loop: it blocks on take() and handles one request per pass. The listed
		 * exceptions are caught per pass so the loop keeps going. Any other unchecked exception
		 * leaves the loop after the finally block has run, which ends the thread.
		 */
		@Override
		public void run() {
			while(true) {
				// Released in the finally block too, so a failed start or send frees them.
				AudioRecord audioRecord = null;
				SpeechEndpointer endpointer = null;
				try {
					noVoiceActivity = false;
					ASRRequest asrRequest = requestQueue.take();
					// Matches the recording settings below: 16000 Hz, 16-bit PCM.
					asrRequest.withAudioFormat("audio/x-pcm;codec=pcm;rate=16000;bit=16");

							// Closes the queue gate first, so no second request can be queued
							// while this capture is set up or running.
							if(asrRequest.getAudioData() == null) {
								notAcceptingNewRequests.set(true);
					
								if(micPermission.get() == false) {
									Log.e(LOGGER_TAG, "Mic permissions are not available!!");
									throw new AudioInitException();
								}
			
								// Returns a negative error code when the device cannot record in
								// this format. The read buffer uses this same size, so each read
								// returns at most minSize bytes.
								int minSize = AudioRecord.getMinBufferSize(RECORDING_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
								if (minSize <= 0) {
									Log.e(LOGGER_TAG, "AudioRecord.getMinBufferSize returned " + minSize + " hardware likely incompatible with recording format");
									throw new AudioInitException();
								}
								// Alert the UI Thread that recording is about to start.
								if(recordingEventListener != null) {
									recordingEventListener.onRecordingWillStart();
								}
				
								try {
									// A failure to begin the session is only logged; recording goes
									// ahead, and a send that still finds no connection ends it.
									WebSocketClient.instance().beginASR(asrRequest);
								} catch (Exception e) {
									Log.e(LOGGER_TAG, "Exception: _webSocketClient.audioCaptureComplete(): " + e.toString());
								}
				
								// Both start at the same instant. recordingDurationMsec then holds
								// the latest read time, so their difference is the elapsed time.
								long recordingStartTimeMsec = System.currentTimeMillis();
								long recordingDurationMsec = System.currentTimeMillis();
								byte[] sData = new byte[minSize];
								audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
										RECORDING_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, 
										AudioFormat.ENCODING_PCM_16BIT, minSize);

								// A fresh endpointer for each capture, destroyed after the loop.
								endpointer = new SimpleSpeechEndpointerService().getSpeechEndpointer();
				
								audioRecord.startRecording();
								
								if(recordingEventListener != null) {
									recordingEventListener.onRecordingStarted();
								}
								
								Log.d(LOGGER_TAG, "Minimum recording buffer size: " + minSize);
								Log.d(LOGGER_TAG, "Started recording at timestamp: " + recordingStartTimeMsec);
								// Clears any stop requested before this point, so only stops made
								// during the loop take effect.
								stopRecordingFlag.set(false);
				
								// VAD:
				
								SpeechEndpointerState endpointerState = SpeechEndpointerState.NOT_STARTPOINTED;

								// sliding range duration counter:
								Stopwatch slidingCuttOffWindow = Stopwatch.createStarted(); 
								endpointStartedTime = 0;
								endpointEndedTime = 0;
								
								duration = 0;
								speechFramesDuration = 0;
								// Example: with no stop request and no endpointing, the loop exits
								// once 55000 ms have elapsed.
								while (((recordingDurationMsec - recordingStartTimeMsec) < MAX_RECORDING_DURATION_MSEC) && (stopRecordingFlag.get() == false)) {
									// Returns the number of bytes read or a negative error code.
									// Chunks of zero or fewer bytes are skipped, but the time and
									// stop checks still apply.
									int recordingBufferSize = audioRecord.read(sData, 0, sData.length);
									
									recordingDurationMsec = System.currentTimeMillis();

									// do the rest of speech processing only if data was successfully read
									if (recordingBufferSize > 0) {

										// Circuit breaker - if we were already endpointed once during duration of this loop, interrupt processing
										if (endpointerState == SpeechEndpointerState.ENDPOINTED) {
											// This check runs before processing, so the chunk that
											// produced ENDPOINTED was already sent, and the chunk
											// read after it is discarded without being sent.
											Log.d(LOGGER_TAG, "Stopping recording due to endpointing. Recording duration is: "
													+ (recordingDurationMsec - recordingStartTimeMsec) + " msec");
											break;
										}
										
										/*
										 * Here begins VAD layer - we check if we first have STARTPOINT, but
										 * then have ENDPOINT (after a certain sequence). If either state change, we
										 * store an endpointStartedTime and an endpointEndedTime respectively and continue
										 * processing the speech (as this is happening a chunk a time - we still have to)
										 */
										// Keeps the previous state if the endpointer fails on this chunk
										SpeechEndpointerState newEndpointerState = endpointerState;
										try {
											// process PCM buffer through the endpointer
											newEndpointerState = endpointer.processSamples(sData, recordingBufferSize);
											
											// Store endpointer start time (SPEECH STARTS) - ONLY happens once for current loop cycle
											if (endpointerState == SpeechEndpointerState.NOT_STARTPOINTED) {
												
												// Set at most once per capture, because afterwards
												// the state is no longer NOT_STARTPOINTED.
												if(newEndpointerState == SpeechEndpointerState.STARTPOINTED) {
													Log.i(VAD_TAG, "Speech detected! " + newEndpointerState.toString());
													// Sliding start time window
													endpointStartedTime = slidingCuttOffWindow.elapsed(TimeUnit.MILLISECONDS); // Start audio timing offset
												}
												
											} else if (endpointerState == SpeechEndpointerState.STARTPOINTED) {
												// Store endpointer end time (SPEECH ENDS) - ony happens once for current loop cycle
												if (newEndpointerState == SpeechEndpointerState.ENDPOINTED) {
													Log.i(VAD_TAG, "Silence detected! " + newEndpointerState.toString());
													endpointEndedTime = slidingCuttOffWindow.elapsed(TimeUnit.MILLISECONDS);
												}
												
											} else {
												// We cannot have an ENDPOINTED state prior to a STARTPOINTED one
												throw new SpeechEndpointerException("Invalid VAD state transition while processing audio!");
	
											}
											
										} catch (SpeechEndpointerException e) {
											Log.e(VAD_TAG, "SpeechEndpointerException thrown!", e);
										}
										// Any reported state is adopted, including a jump straight
										// from NOT_STARTPOINTED to ENDPOINTED. That jump leaves
										// both endpoint times at 0 and ends the loop on the next
										// chunk.
										if(endpointerState != newEndpointerState) {
											Log.i(VAD_TAG, "Changing state from " + endpointerState.toString() + " to " + newEndpointerState.toString());
											endpointerState = newEndpointerState;
										} 
										
										/*
										 * We should STILL send chunk of samples regardless to the server!
										 */
										// This method queues the audio samples into webSocketClient for server comms
										WebSocketClient.instance().sendAudio(Arrays.copyOf(sData, recordingBufferSize));
									}
								}
				
								// Reaching the cap sets this even if speech was detected. Example:
								// an endpointer that never reports ENDPOINTED and no stopRecording
								// call lead to 55000 ms and noVoiceActivity true.
								if(recordingDurationMsec - recordingStartTimeMsec >= MAX_RECORDING_DURATION_MSEC) {
									noVoiceActivity = true;
								}
									
								try {
									endpointer.destroy();
								} catch (SpeechEndpointerException e) {
									Log.e(VAD_TAG, "Endpointer failed to close!");
								}
				
								try {
									WebSocketClient.instance().audioCaptureComplete();
								} catch (Exception e) {
									Log.e(LOGGER_TAG,"Exception: _webSocketClient.audioCaptureComplete(): " + e.toString());
								}
				
								// Example: a stop after 3200 ms gives a duration of 3200.
								duration = recordingDurationMsec - recordingStartTimeMsec;
								// Example: speech detected at 400 ms and ended at 2900 ms gives
								// 2500 ms of speech.
								// Speech still going when the recording stopped lasts to its end.
								speechFramesDuration = (endpointerState == SpeechEndpointerState.STARTPOINTED ? duration : endpointEndedTime) - endpointStartedTime;
								responseDelayTime = endpointStartedTime;
				
				
								Log.e(LOGGER_TAG, "Endpoint Start: " + endpointStartedTime);
								Log.e(LOGGER_TAG, "Endpoint End: " + endpointEndedTime);
									
								Log.d(LOGGER_TAG, "Out of recording loop after: " + (System.currentTimeMillis() - recordingStartTimeMsec) + " msecs.");
				
								// The recorder is stopped and released here and released again in
								// finally.
								audioRecord.stop();
								Log.d(LOGGER_TAG, "Stopped recording after: " + (System.currentTimeMillis() - recordingStartTimeMsec) + " msecs.");
				
								// Release the audio resource for use by other processes
								audioRecord.release();
								Log.d(LOGGER_TAG, "Released recorder after: " + (System.currentTimeMillis() - recordingStartTimeMsec) + " msecs.");
				
								Log.d(LOGGER_TAG, "Closed output stream after: " + (System.currentTimeMillis() - recordingStartTimeMsec) + " msecs.");
								
								// Checked only after the audio was streamed and
								// audioCaptureComplete was called. Example: a stop at 600 ms drops
								// the request, yet onRecordingStopped still fires.
								if((recordingDurationMsec - recordingStartTimeMsec) < MIN_RECORDING_DURATION_MSEC) {
									// If recording is too short, drop the request
									throw new RecordingException();
								}
							
								stopRecordingFlag.set(false);
								notAcceptingNewRequests.set(false);
							} else {
								// Ready-made audio is not sent on this path; its byte count is
								// only logged.
								Log.d(LOGGER_TAG, "Sending a request with " + asrRequest.getAudioData().length + " bytes of audio");				
							}
				} catch (RecordingException e) {
					Log.i(LOGGER_TAG, "Recording Exception");
				} catch (InterruptedException e) {
					// The pass ends and the loop calls take() again.
					Log.e(LOGGER_TAG,"Exception occurred while waiting on request queue:\n" + e.toString());
				} catch (JSONException e) {
					Log.e(LOGGER_TAG, "JSON Exception occurred\n", e);
				} catch (IOException e) {
					Log.e(LOGGER_TAG, "IOException occurred\n", e);
				} catch (IllegalStateException e) {
					Log.e(LOGGER_TAG, "Illegal state exception");
				} catch (AudioInitException e) {
					Log.e(LOGGER_TAG, "AudioInitException exception");
				} finally {
					// Releasing again after a normal end does nothing.
					if(audioRecord != null) {
						audioRecord.release();
					}
					if(endpointer != null) {
						try {
							endpointer.destroy();
						} catch (SpeechEndpointerException e) {
							Log.e(VAD_TAG, "Endpointer failed to close!");
						}
					}
					// Runs on every pass, so the listener hears of a stop even when recording
					// never began.
					if(recordingEventListener != null) {
					Log.d(LOGGER_TAG, "Sending recording event to listener.");
						recordingEventListener.onRecordingStopped(noVoiceActivity);
					}
					// Reopens the queue gate whatever happened in this pass.
					notAcceptingNewRequests.set(false);
				}
			}


		}	
		/**
		 * Builds a new AudioMetadata from the timing fields of the last capture. Most of these
		 * fields restart at 0 when a new capture begins, so a call made during recording sees
		 * partial values.
		 */
		public AudioMetadata getLastAudioMetadata() {
			AudioMetadata audio = new AudioMetadata();
			audio.setStartAudioMilliseconds(this.endpointStartedTime);
			audio.setEndAudioMilliseconds(this.endpointEndedTime);
			audio.setDurationMillseconds(this.duration);
			audio.setSpeechFramesDuration(this.speechFramesDuration);
			audio.setResponseDelayTime(this.responseDelayTime);
			return audio;
		}
	}
	

	/**
	 * Created only by getInstance and never replaced.
	 */
	protected static ASRRequestRunnable singleton = null;
	
	/**
	 * The first call to any static method below creates the runnable and starts its thread.
	 * Synchronization on the class keeps that to one instance.
	 */
	public synchronized static ASRRequestRunnable getInstance() {
		if(singleton == null) {
			singleton = new ASRRequestRunnable();
			singleton.startRequesterThread();
		}
		return singleton;
	}
	
	/**
	 * Requests made while a microphone capture is active are dropped, not held.
	 */
	public synchronized static void queueASRRequest(ASRRequest asrRequest) {
		getInstance().queueASRRequest(asrRequest);
	}
	
	public synchronized static void setASRResponseListener(ASRResponseListener listener) {
		getInstance().setResponseListener(listener);
	}
	
	public synchronized static void setASRRecordingEventListener(ASRRecordingEventListener listener) {
		getInstance().setRecordingEventListener(listener);
	}

	public synchronized static void stopRecording() {
		getInstance().stopRecording();
	}

	/**
	 * Must be called with true before a microphone request is queued, or that request fails.
	 */
	public static synchronized void setMicPermission(boolean micPermission) {
		getInstance().setMicPermission(micPermission);
	}

	public static synchronized boolean getMicPermission() {
		return getInstance().getMicPermission();
	}

}
