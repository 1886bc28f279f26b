/*
 * Sends translation, text-to-speech and speech-recognition commands to a streaming server over one
 * WebSocket, and turns the server's binary replies into callback calls. Every outgoing message is
 * one fragmented binary frame laid out as a START line, CRLF header lines, a blank line,
 * boundary-delimited parts and an END line. Incoming binary messages in the same layout are parsed
 * back by processMessage and its helpers. A begin method builds a JSON command and hands it to
 * beginCommand, which picks a fresh message id that later sendAudio and audioCaptureComplete calls
 * reuse, so a begin call must come before the audio it belongs to. The connection is opened lazily
 * by initConnection on each send and kept in the shared websocket field.
 */
package com.renlevik.android.networking;

import android.os.Build;
import android.util.Log;

import com.datatheorem.android.trustkit.TrustKit;
import com.neovisionaries.ws.client.HostnameUnverifiedException;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketState;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.renlevik.android.adapters.LanguageSelectorAdapter;
import com.renlevik.android.sayhitranslate.SayHiPreferencesFactory;
import com.renlevik.android.sayhitranslate.SayHiService;
import com.renlevik.android.utils.StringUtils;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LanguageCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketClient {

	/**
	 * Values for the messagePayloadFormat header. Only binary adds a dataSize header on send, and
	 * only binary makes processMessage read a raw byte block instead of JSON.
	 */
	static final String FORMAT_BINARY = "binary";
	static final String FORMAT_JSON = "json";
	
	/**
	 * Framing lines of the wire format: START opens a message, END closes it, and every line ends
	 * in CRLF. After readLine strips the CRLF, incoming lines are matched against START by prefix
	 * and against END exactly.
	 */
	static final String START = "====START"; 
	static final String START_NEWLINE = START + "\r\n"; 
	static final String NEWLINE = "\r\n"; 
	static final String END = "====END"; 
	static final String END_NEWLINE = END + "\r\n"; 
	
	static final private String LOGGER_TAG = "WebSocketClient";	
	
	/**
	 * Receives every parsed result and is set once per instance through instance(callback).
	 */
	private WebSocketClientCallback _callback;
	private boolean _inProcess;
	/**
	 * Opening and closing boundary lines, each already ending in CRLF, fixed for the life of this
	 * instance.
	 */
	private String _boundaryStart;
	private String _boundaryEnd;
	/**
	 * Id of the current command. Every beginCommand replaces it, and later sendAudio and
	 * audioCaptureComplete messages reuse it, so audio is tied to the most recent begin call.
	 */
	private String _messageId;

	
	/**
	 * Singleton slot: instance(callback) overwrites it each time, and instance() only reads it.
	 */
	private static WebSocketClient _instance;
	
	/**
	 * This value starts with wss, so initConnection always takes the TrustKit branch for it.
	 */
	private static final String WSHost = "wss://stream.voiceapp.example/v1/streaming";
	
    /**
     * Current connection, shared by every send; initConnection replaces it whenever it is null or
     * not open.
     */
    private WebSocket websocket;
	
    /**
     * Implemented by the caller to receive the results that onBinaryMessage dispatches.
     */
    public static interface WebSocketClientCallback {
		public void asrResult(JSONObject data);
		public void translationResult(JSONObject data);
		public void ttsData(byte[] data);
		public void ttsComplete();
	}
	
	/**
	 * Always builds a new client with a new random boundary and no connection, replacing any
	 * earlier instance. The earlier instance's socket is not reused, so the new client connects on
	 * its first send.
	 */
	public static synchronized WebSocketClient instance(WebSocketClientCallback callback) {
		_instance = new WebSocketClient(callback);
		return _instance;
	}
	
	/**
	 * Returns the client made by the last instance(callback) call, and throws until such a call
	 * has happened.
	 */
	public static synchronized WebSocketClient instance() {
		if (_instance == null) {
			throw new RuntimeException("WebSocketClient must be initialized with a callback before being used.");
		}
		
		return _instance;
	}
	
	
	private WebSocketClient(WebSocketClientCallback callback) {
		_callback = callback;
		
		// The boundary is six dashes plus the 32 hex digits of a random UUID with its dashes
		// removed. The start line adds CRLF, and the end line adds "--" before the CRLF, which is
		// the closing form that parseJSON and readBytes look for.
		String boundary = "------" + UUID.randomUUID().toString().replaceAll("-", "");
		_boundaryStart = boundary + NEWLINE;
		_boundaryEnd = boundary + "--" + NEWLINE;
	}
	
	/**
	 * Opens the connection if needed and blocks until it is connected or fails; every send method
	 * calls it first, so a dropped connection is reopened on the next send. Handshake, hostname
	 * and other WebSocket failures become IOException, and anything else clears the field and
	 * becomes RuntimeException.
	 */
	private void initConnection() throws IOException {
		
		// A websocket is rebuilt unless the existing one is non-null and websocket.isOpen() returns
		// true.
		if(websocket != null) {
			if(websocket.isOpen()) {
				return;
			}
		}
		try {
	        if (WSHost.startsWith("wss")) {
				// Only the host part of the URI is passed, so TrustKit looks up its pinning
				// configuration for that host name.
				String hostname = (new URI(WSHost)).getHost();
				SSLSocketFactory wssFactory = TrustKit.getInstance().getSSLSocketFactory(hostname);
	        	websocket = new WebSocketFactory().setSSLSocketFactory(wssFactory).createSocket(WSHost);
	        	
	        }
	        else {
	        	websocket = new WebSocketFactory().createSocket(WSHost);	
	        }
	        
	        
	        
	        // The listener is registered before connect() so the state and connection events of
	        // this attempt are logged.
	        websocket.addListener(new WebSocketAdapter() {

	            @Override
	            public void onStateChanged(WebSocket ws, WebSocketState newState) throws Exception {
	            	Log.d(LOGGER_TAG, "State: " + newState);
	            }

	            @Override
	            public void onConnected(WebSocket ws, Map<String, List<String>> headers) throws Exception {
	            	Log.d(LOGGER_TAG, "Connected to server!");
	            }

	            @Override
	            public void onBinaryMessage(WebSocket ws, byte[] binary) throws Exception {
	            	
	            	
	            	try {
	            		// processMessage returns an empty object after a parse error, so getString
	            		// below then throws JSONException, which the catch logs; nothing reaches
	            		// the callback in that case.
	            		JSONObject response = processMessage(new ByteArrayInputStream(binary), ws);
	            		
	            		// Types are matched ignoring case. A type not listed here produces no
	            		// callback, and neither does a response without messageType.
	            		if (response.getString("messageType").equalsIgnoreCase("asrResult")) {
	            			Log.d(LOGGER_TAG, "Got ASR Result: " + response.toString());
	            			asrResult(response);
	            			
	            		} else if (response.getString("messageType").equalsIgnoreCase("ttsStart")) {
	            			Log.d(LOGGER_TAG, "Got TTS Start: " + response.toString());
	            			
	            		} else if (response.getString("messageType").equalsIgnoreCase("translationResult")) {
	            			Log.d(LOGGER_TAG, "Got Translation result: " + response.getString("text"));
	            			translationResult(response);
	            			
	            		} else if (response.getString("messageType").equalsIgnoreCase("ttsEnd")) {
	            			Log.d(LOGGER_TAG, "Got TTS End: " + response.toString());
	            			ttsResult(response);
	            			
	            		} else if (response.getString("messageType").equalsIgnoreCase("audioData")) {
	            			// processMessage stores the raw byte array itself in the JSON object,
	            			// so it comes back out with a cast rather than as text.
	            			byte[] data = (byte[])response.get("data");
	            			Log.d(LOGGER_TAG, "Got TTS Data Block: " + data.length);
	            			ttsData(data);
	            		}
		            	
	            		
					} catch (Exception e) {
						Log.e(LOGGER_TAG, "Exception processing websocket message", e);
					}
	            	
	            }

	            @Override
	            public void onTextMessage(WebSocket ws, String text) throws Exception {
	                // Received a text message. 
	            	// We don't expect text responses - message should be JSON, encoded with the 
	            	// multipart format
	            }

	            @Override
	            public void onDisconnected(WebSocket ws, WebSocketFrame clientCloseFrame, 
	                    WebSocketFrame serverCloseFrame, boolean closedByServer) throws Exception {
	            	 
	            	 Log.d(LOGGER_TAG, 
	                    "Session closed. By server=" + closedByServer);
	            	 
	            	 Log.e(LOGGER_TAG, clientCloseFrame.getCloseReason());
	            }

	            @Override
	            public void onError(WebSocket ws, WebSocketException cause) throws Exception {
	            	Log.e(LOGGER_TAG, "Got an error on the connection: " + cause, cause);
	            }
	            
	            @Override
	            public void onConnectError(WebSocket ws, WebSocketException cause) throws Exception {
	            	Log.e(LOGGER_TAG, "Got an error on the connection: " + cause, cause);
	            }
	        });
	        // connect() is synchronous: it returns after the opening handshake or throws one of
	        // the WebSocketException types caught below.
	        websocket.connect();
		}
		// A socket that did not open fails the caller's send, so no request is silently lost.
		catch (OpeningHandshakeException ex) {
			Log.e(LOGGER_TAG, ex.toString(), ex);
			throw new IOException("Websocket handshake failed", ex);
		 }
		 catch (HostnameUnverifiedException ex) {
			 Log.e(LOGGER_TAG, ex.toString(), ex);
			 throw new IOException("Websocket host not verified", ex);
		 }
		 catch (WebSocketException ex) {
			 Log.e(LOGGER_TAG, ex.toString(), ex);
			 throw new IOException("Websocket connection failed", ex);
		 }
		 catch (Exception uhEx) {
			 websocket = null;
	    	 Log.e(LOGGER_TAG, "Exception creating websocket connection", uhEx);
	    	 throw new RuntimeException("Error creating websocket connection", uhEx);
	    	 
		 }
	}
	
	private void asrResult(JSONObject json) {
		_callback.asrResult(json);
	}
	
	private void translationResult(JSONObject json) throws JSONException {
		_callback.translationResult(json);
	}
	
	private void ttsData(byte[] data) {
		_callback.ttsData(data);
	}
	
	/**
	 * The ttsEnd message body is not forwarded; only completion is signalled.
	 */
	private void ttsResult(JSONObject json) {
		_callback.ttsComplete();
	}
	
	/**
	 * Builds a text-to-text translation command. Spoken output is requested only when automatic
	 * playback is on and the target language has a catalog entry that supports TTS; otherwise text
	 * output is requested.
	 */
	public void beginTranslation(TranslateRequestFactory.TranslateRequest request) throws Exception {
		LanguageSelectorAdapter.LanguageCatalogEntry language = LanguageSelectorAdapter.findInCatalog(request.getOutputLanguageCode());
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("inputLanguage", request.getInputLanguageCode());
		tags.put("outputLanguage", request.getOutputLanguageCode());
		Metrics.LogEvent("Service.translateText");
		
		JSONObject command = new JSONObject();
		command.put("commandType", "translation");
		command.put("inputTypeFormat", "text");
		if(SayHiPreferencesFactory.isAutomaticTTSPlaybackEnabled() && language != null && language.isTtsSupported()) {
			command.put("outputTypeFormat", "voice");
		}
		else {
			command.put("outputTypeFormat", "text");
		}
		
		JSONObject inputData = new JSONObject();
		inputData.put("language", request.getInputLanguageCode());
		inputData.put("text", request.getInputText());
		command.put("inputTypeData", inputData);
		
		// The PCM 16 kHz, 16-bit voice settings and the gender are sent even when text output was
		// chosen above.
		JSONObject outputData = new JSONObject();
		outputData.put("language", request.getOutputLanguageCode());
		outputData.put("codec", "pcm");
		outputData.put("sampleRate", 16000);
		outputData.put("bitDepth", 16);
		
		boolean isFemale = SayHiPreferencesFactory.getUseFemaleVoiceForLanguageCode(request.getOutputLanguageCode());
		if(isFemale) {
			outputData.put("gender", "female");
		}
		else {
			outputData.put("gender", "male");
		}

        float speedMultiplier = SayHiPreferencesFactory.getSpeedForLanguageCodeVoice(request.getOutputLanguageCode(), isFemale);
        // A stored speed of zero or less leaves playbackRate out.
        if (speedMultiplier > 0) {
            outputData.put("playbackRate", speedMultiplier);
        }
		
		command.put("outputTypeData", outputData);
	
		JSONObject metaData = buildMetadata("text");
		// Links this request to an earlier transaction when the request names one it updates.
		if(StringUtils.isNotEmpty(request.getUpdatedFrom())) {
			metaData.put("updatedFromTransactionRefId", request.getUpdatedFrom()); 
		}
		
		command.put("metaData", metaData);
		
		
		beginCommand(command);
	}
	
	/**
	 * Builds a speak-this-text command that always asks for MP3 audio at 48 kHz.
	 */
	public void beginTTS(TTSRequestFactory.TTSRequest request) throws Exception {
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("language", request.getAudioLanguageCode());
		Metrics.LogEvent("Service.playTTS");
		
		JSONObject command = new JSONObject();
		command.put("commandType", "tts");
		command.put("inputTypeFormat", "text");
		command.put("outputTypeFormat", "voice");
		
		JSONObject inputData = new JSONObject();
		inputData.put("text", request.getText());
		command.put("inputTypeData", inputData);
		
		JSONObject outputData = new JSONObject();
		outputData.put("language", request.getAudioLanguageCode());
		outputData.put("codec", "mp3");
		outputData.put("sampleRate", 48000);

        if (request.getPlaybackRate() > 0.0) {
            outputData.put("playbackRate", request.getPlaybackRate());
        }

        outputData.put("ttsProvider", "Polly");
		
		// An explicit voice name takes precedence, and the gender is sent only when no voice is
		// given.
		if(StringUtils.isNotEmpty(request.getVoice())) {
			outputData.put("voice", request.getVoice());
		}
		else if(request.isFemaleVoice()) {
			outputData.put("gender", "female");
		}
		else {
			outputData.put("gender", "male");
		}

        outputData.put("enableTtsSsml", request.isEnableTtsSsml());
		
		command.put("outputTypeData", outputData);
		
		JSONObject metaData = buildMetadata(null);
		command.put("metaData", metaData);
		
		beginCommand(command);
	}
	
	/**
	 * Builds a speech-to-translation command. Its audio then arrives through sendAudio and ends
	 * with audioCaptureComplete, all under the message id that beginCommand sets.
	 */
	public void beginVoiceTranslation(ASRRequestFactory.ASRRequest request) throws Exception {
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("inputLanguage", request.getLanguageCode());
		tags.put("outputLanguage", request.getTargetLanguageCode());
		Metrics.LogEvent("Service.translateAudio");
		
		LanguageSelectorAdapter.LanguageCatalogEntry language = LanguageSelectorAdapter.findInCatalog(request.getTargetLanguageCode());
		
		JSONObject command = new JSONObject();
		command.put("commandType", "translation");
		command.put("inputTypeFormat", "voice");
		if(SayHiPreferencesFactory.isAutomaticTTSPlaybackEnabled() && language != null && language.isTtsSupported()) {
			command.put("outputTypeFormat", "voice");
		}
		else {
			command.put("outputTypeFormat", "text");
		}
		
		// These input settings describe the raw audio that sendAudio will carry: PCM at 16000
		// samples per second and 16 bits.
		JSONObject inputData = new JSONObject();
		inputData.put("language", request.getLanguageCode());
		inputData.put("codec", "pcm");
		inputData.put("sampleRate", 16000);
		inputData.put("bitDepth", 16);
		command.put("inputTypeData", inputData);
		
		JSONObject outputData = new JSONObject();
		outputData.put("language", request.getTargetLanguageCode());

		/* Only set TTS parameters if we're expecting TTS in the output */
		if(SayHiPreferencesFactory.isAutomaticTTSPlaybackEnabled()) {
			// Reached whenever automatic playback is on, even if the catalog check above chose
			// text output.
			outputData.put("codec", "pcm");
			outputData.put("sampleRate", 16000);
			outputData.put("bitDepth", 16);
			
			boolean isFemale = SayHiPreferencesFactory.getUseFemaleVoiceForLanguageCode(request.getTargetLanguageCode());
			if(isFemale) {
				outputData.put("gender", "female");
			}
			else {
				outputData.put("gender", "male");
			}
			
			float speedMultiplier = SayHiPreferencesFactory.getSpeedForLanguageCodeVoice(request.getTargetLanguageCode(), isFemale);
			if(speedMultiplier > 0) {
				outputData.put("playbackRate", speedMultiplier);
			}
		}
		
		command.put("outputTypeData", outputData);
		
		JSONObject metaData = buildMetadata("voice");
		command.put("metaData", metaData);
		
		// Client metadata goes inside metaData, while the JSON metadata sits at the top level of
		// the command.
		if(request.getClientMetadata() != null && request.getClientMetadata().size() > 0) {
			metaData.put("clientMetadata", new JSONObject(request.getClientMetadata()));
		}
		
		if(request.getClientJsonMetadata() != null) {
			command.put("clientJsonMetadata", request.getClientJsonMetadata());
		}
		
		beginCommand(command);
		
	}
		
	/**
	 * Builds a recognition-only command, voice in and text out, with the same input audio settings
	 * as voice translation.
	 */
	public void beginASR(ASRRequestFactory.ASRRequest request) throws Exception {
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("inputLanguage", request.getLanguageCode());
		tags.put("outputLanguage", request.getTargetLanguageCode());
		Metrics.LogEvent("Service.translateAudio");
		
		LanguageSelectorAdapter.findInCatalog(request.getTargetLanguageCode());
		
		JSONObject command = new JSONObject();
		command.put("commandType", "asr");
		command.put("inputTypeFormat", "voice");
		command.put("outputTypeFormat", "text");
		
		JSONObject inputData = new JSONObject();
		inputData.put("language", request.getLanguageCode());
		inputData.put("codec", "pcm");
		inputData.put("sampleRate", 16000);
		inputData.put("bitDepth", 16);
		command.put("inputTypeData", inputData);
		
		JSONObject metaData = buildMetadata("voice");
		command.put("metaData", metaData);
		// Adds a marker when the request language equals the user's selected native language,
		// compared with ==.
		if(LanguageCode.forValue(request.getLanguageCode()) == LearnPreferencesFactory.getSelectedL1()) {
			metaData.put("userSelectedNativeLanguage", LearnPreferencesFactory.getSelectedL1()); 
		}
		
		if(request.getClientMetadata() != null && request.getClientMetadata().size() > 0) {
			metaData.put("clientMetadata", new JSONObject(request.getClientMetadata()));
		}
		
		if(request.getClientJsonMetadata() != null) {
			command.put("clientJsonMetadata", request.getClientJsonMetadata());
		}
		
		beginCommand(command);
	}


	/**
	 * Collects the client, device and locale fields shared by every command. Each optional field
	 * is added only when non-empty, so a null inputMethod, as beginTTS passes, leaves inputMethod
	 * out.
	 */
	private JSONObject buildMetadata(String inputMethod) throws JSONException {
		JSONObject metaData = new JSONObject();
		metaData.put("clientName", ClientDeviceData.CLIENT_NAME);
		metaData.put("clientOS", ClientDeviceData.CLIENT_OS);
		metaData.put("audioSource", "mic");

		// The device id is sent under both deviceId and userId.
		if(StringUtils.isNotEmpty(ClientDeviceData.DEVICE_ID)) {
			metaData.put("deviceId", ClientDeviceData.DEVICE_ID);
			metaData.put("userId", ClientDeviceData.DEVICE_ID);
		}
		String pinpointEndpointId = Metrics.getPinpointEndpointId();
		if(StringUtils.isNotEmpty(pinpointEndpointId)) {
			metaData.put("pinpointEndpointId", pinpointEndpointId);
		}
		
		if(StringUtils.isNotEmpty(ClientDeviceData.CLIENT_IP_ADDRESS)) {
			metaData.put("clientReportedIPAddress", ClientDeviceData.CLIENT_IP_ADDRESS);
		}
		
		if(StringUtils.isNotEmpty(inputMethod)) {
			metaData.put("inputMethod", inputMethod);
		}

		/*
		 * Set the device language. 
		 */
		String deviceLanguage = Locale.getDefault().getLanguage();
		if(StringUtils.isNotEmpty(deviceLanguage)) {
			metaData.put("deviceLanguage", deviceLanguage);
		}

		/*
		 * Device language code, in ISO 3 format, ex "eng"
		 */
		try {
			// getISO3Language and getISO3Country throw MissingResourceException when the locale
			// has no three-letter code. Each call is therefore wrapped, and the field is skipped
			// on failure.
			String deviceISO3Language = Locale.getDefault().getISO3Language();
			if(StringUtils.isNotEmpty(deviceISO3Language)) {
				metaData.put("deviceISO3Language", deviceISO3Language);
			}
		} catch(Exception ex) {
			Log.i(LOGGER_TAG, "Can not determine device ISO 3 language code");
		}
		
		/*
		 * Device country, in ISO 3 format, ex "USA"
		 */
		try {
			String deviceISO3Country = Locale.getDefault().getISO3Country();
			if(StringUtils.isNotEmpty(deviceISO3Country)) {
				metaData.put("deviceISO3Country", deviceISO3Country);
			}
		} catch(Exception ex) {
			Log.i(LOGGER_TAG, "Can not determine device ISO 3 country code");
		}
		
		/*
		 * Display name of language, based on device locale, ex "English"
		 */
		String displayLanguage = Locale.getDefault().getDisplayLanguage();
		if(StringUtils.isNotEmpty(displayLanguage)) {
			metaData.put("deviceLanguageDisplay", displayLanguage);
		}

		/*
		 * RFC 5646 language tag, API version 21+, ex "en-US"
		 */
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			String deviceLanguageTag = Locale.getDefault().toLanguageTag();
			if(StringUtils.isNotEmpty(deviceLanguageTag)) {
				metaData.put("deviceLanguageTag", deviceLanguageTag);
			}
		}

		return metaData;
	}
	
	private void beginCommand(JSONObject commandEnvelope) throws Exception {
		// The id is stored in the field for the audio messages that follow this command.
		_messageId = UUID.randomUUID().toString();
		
		// This must run before writeHeaders, which writes straight to websocket.
		initConnection();

		writeHeaders(_messageId, "beginCommand", FORMAT_JSON);
		StringBuffer sb = new StringBuffer()
			.append(_boundaryStart)
			.append(commandEnvelope.toString() + NEWLINE)
			.append(_boundaryEnd);
		// wrap(...).array() returns the same array that getBytes() made, so these are the plain
		// platform-charset bytes.
		byte headerOutput[] = ByteBuffer.wrap(sb.toString().getBytes()).array();
		websocket.sendContinuation(headerOutput, false) ;
		headerOutput = ByteBuffer.wrap(END_NEWLINE.getBytes()).array();
		// The last fragment has fin set, which completes the message opened by sendBinary in
		// writeHeaders.
		websocket.sendContinuation(headerOutput, true) ;
	}
	
	/**
	 * Sends one chunk of captured audio as its own message under the current command's id. The
	 * dataSize header carries the chunk length, so 3200 bytes of data are sent with dataSize:
	 * 3200.
	 */
	public void sendAudio(byte[] data) throws IOException, JSONException {
		initConnection();

		writeHeaders(_messageId, "audioData", FORMAT_BINARY, data.length);
		StringBuffer sb = new StringBuffer()
			.append(_boundaryStart);
		byte headerOutput[] = sb.toString().getBytes();
		websocket.sendContinuation(headerOutput, false);
		
		byte dataBlock[] = ByteBuffer.wrap(data, 0, data.length).array();
		// The raw audio follows the opening boundary line directly, and the closing boundary
		// follows the audio with no CRLF between them, which is the layout readBytes expects on
		// receipt.
		websocket.sendContinuation(dataBlock, false) ;

		sb = new StringBuffer()
			.append(_boundaryEnd)
			.append(END_NEWLINE);
		headerOutput = sb.toString().getBytes();
		websocket.sendContinuation(headerOutput, true) ;
	}
	
	/**
	 * Tells the server that audio for the current id is finished, sent as a JSON part holding
	 * messageType endAudioData.
	 */
	public void audioCaptureComplete() throws IOException, JSONException {
		initConnection();

		writeHeaders(_messageId, "endAudioData", FORMAT_JSON);
		StringBuffer sb = new StringBuffer()
			.append(_boundaryStart);
		
		JSONObject dataBlock = new JSONObject();
		dataBlock.put("messageType", "endAudioData");
		
		sb.append(dataBlock.toString() + NEWLINE)
			.append(_boundaryEnd);
		byte headerOutput[] = sb.toString().getBytes();
		websocket.sendContinuation(headerOutput, false) ;
		headerOutput = END_NEWLINE.getBytes();
		websocket.sendContinuation(headerOutput, true) ;
	}
	
	/**
	 * A dataSize of -1 means no dataSize header is written.
	 */
	private void writeHeaders(String id, String name, String format) throws IOException, JSONException {
		writeHeaders(id, name, format, -1);
	}


	/**
	 * Starts the fragmented message with sendBinary(fin=false) and adds each header line as a
	 * non-final continuation. The caller must follow with continuations and end with one whose fin
	 * is true, with no other frame in between, or the message stays open.
	 */
	private void writeHeaders(String id, String name, String format, int dataSize) throws IOException, JSONException {
		byte headerOutput[] = ByteBuffer.wrap(START_NEWLINE.getBytes()).array() ;
		websocket.sendBinary(headerOutput, false) ;

		headerOutput = ByteBuffer.wrap(("messageId: " + id + NEWLINE).getBytes()).array() ;
		websocket.sendContinuation(headerOutput, false) ;
		
		headerOutput = ByteBuffer.wrap(("messageType: " + name + NEWLINE).getBytes()).array() ;
		websocket.sendContinuation(headerOutput, false) ;

		headerOutput = ByteBuffer.wrap(("messagePayloadFormat: " + format + NEWLINE).getBytes()).array() ;
		websocket.sendContinuation(headerOutput, false) ;

		// dataSize is written only for binary payloads with a known size, so JSON messages never
		// carry it.
		if (format.equalsIgnoreCase(FORMAT_BINARY) && dataSize >= 0) {
			headerOutput = ByteBuffer.wrap(("dataSize: " + dataSize + NEWLINE).getBytes()).array() ;
			websocket.sendContinuation(headerOutput, false) ;
		}
		
		headerOutput = ByteBuffer.wrap(("serviceKey: " + SayHiService.ServiceKey() + NEWLINE).getBytes()).array() ;
		websocket.sendContinuation(headerOutput, false) ;
		
		// _boundaryStart already ends in CRLF, so no extra NEWLINE is appended here.
		headerOutput = ByteBuffer.wrap(("boundary: " + _boundaryStart).getBytes()).array() ;
		websocket.sendContinuation(headerOutput, false) ;
		
		// The empty line ends the header block, and parseHeaders stops on it.
		headerOutput = ByteBuffer.wrap(NEWLINE.getBytes()).array() ;
		websocket.sendContinuation(headerOutput, false) ;
		
	}
	
	/**
	 * Result of findBoundaryOrEndOfMessage: Part for a boundary line that opens another part, EOM
	 * for the END line.
	 */
	public enum MessageMarker {
		Part,
		EOM
	}
	
	/**
	 * Parses one received message into a JSON object: it finds START, reads headers up to the
	 * blank line, then reads parts until END. Each part replaces the result, so only the last
	 * part's content is returned. On any failure it logs, closes the socket with code 1011 and
	 * returns what it had, which is an empty object if no part was read.
	 */
	public JSONObject processMessage(InputStream input, WebSocket ws) throws JSONException {
		Log.d(LOGGER_TAG, "Received binary from client: " + ws);
		JSONObject response = new JSONObject();
		/*
		 * The start marker is not necessarily the first line of the stream, so skip
		 * ahead (tolerating a limited number of blank lines) until it is found.
		 */
		boolean isStartFound = false;
		// readLine returns a CRLF blank line as NEWLINE, which is non-empty, so such lines are
		// skipped without being counted. Only empty strings, which readLine returns at end of
		// stream, are counted, and the twelfth one throws.
		int blankLineCount = 0;
		try {
			while (!isStartFound) {
				String line = readLine(input);
				if(StringUtils.isNotEmpty(line)) {
					if(line.startsWith(START)) {
						isStartFound = true;
					}
				}
				else if(blankLineCount > 10) {
					throw new IOException();
				}
				else {
					blankLineCount++;
				}
			}
			
			if(isStartFound) {
				// parseHeaders consumes the blank line after the headers, so the next read starts
				// at the first boundary.
				HashMap<String, String> headers = parseHeaders(input);
				
				// The four headers below are required; a missing one raises RuntimeException,
				// which the final catch turns into a disconnect.
				String boundary = headers.get("boundary");
				if(StringUtils.isEmpty(boundary)) {
					throw new RuntimeException("Missing boundary header");
				}
				
				String messageId = headers.get("messageId");
				if(StringUtils.isEmpty(messageId)) {
					throw new RuntimeException("Missing messageId header");
				}
				
				String messageType = headers.get("messageType");
				if(StringUtils.isEmpty(messageType)) {
					throw new RuntimeException("Missing messageType header");
				}
				

				String messageFormat = headers.get("messagePayloadFormat");
				if(StringUtils.isEmpty(messageFormat)) {
					throw new RuntimeException("Missing messagePayloadFormat header");
				}

				/*
				 * Process command
				 */
				while(findBoundaryOrEndOfMessage(boundary, input) != MessageMarker.EOM) {
					Log.d(LOGGER_TAG, "Found new part");
					if(messageFormat.equalsIgnoreCase(FORMAT_BINARY)) {
						// Binary parts need a dataSize header. A missing or non-numeric value
						// makes parseInt throw, which the catch below turns into a disconnect.
						String dataSizeStr = headers.get("dataSize");
						int dataSize = Integer.parseInt(dataSizeStr);
						Log.d(LOGGER_TAG, "Got a binary part, command=" + messageId + " ,size=" + dataSize);
						// A size of zero reads nothing and leaves the previous result in place, so
						// the next marker search starts right away.
						if(dataSize > 0) {
							byte[] data = readBytes(dataSize, boundary, input);
							Log.d(LOGGER_TAG, "Got binary data: " + data.length);
							
							response = new JSONObject();
							response.put("messageType", "audioData");
							response.put("data", data);
						}
					}
					else {
						Log.d(LOGGER_TAG, "Got a message part: " + messageId);
						response = parseJSON(boundary, input);
						Log.d(LOGGER_TAG, "Got a command: " + response.toString());
					}
				}
				Log.d(LOGGER_TAG, "Hit EOM");

			}
		}
		
		
		catch (Exception ex) {
			// 1011 is the WebSocket close code for an internal error, and it is sent on the socket
			// this message came from.
			Log.e(LOGGER_TAG, "Error in processMessage", ex);
			ws.disconnect(1011, "Unexpected error");
		}
		
		return response;
		
	}
	
	/**
	 * Joins lines, with their CRLF removed, until the closing boundary line B-- and then parses
	 * the result. Line breaks between JSON tokens are only whitespace, so dropping them keeps the
	 * text parseable.
	 */
	private JSONObject parseJSON(String boundary, InputStream input) throws IOException, JSONException {
		StringBuffer sb = new StringBuffer();
		while(true) {
			String line = readLine(input);
			if(line.equalsIgnoreCase(boundary + "--")) {
				Log.d(LOGGER_TAG, "End of section");
				break;
			}
			else {
				sb.append(line);
			}
		}
		return new JSONObject(sb.toString());
	}
	
	/**
	 * Reads count bytes of binary data, then requires the very next line to be the closing
	 * boundary. For boundary B the part is B CRLF, the bytes, and then B-- CRLF.
	 */
	private byte[] readBytes(int count, String boundary, InputStream input) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] data = new byte[count];
		int tryCount = 0;
		// Give up after 100 consecutive reads that return no data
		while (tryCount < 100) { 
			int read = input.read(data);
			
			if (read > 0) {
                 buffer.write(data, 0, read);
                 tryCount=0;
                 // Stops as soon as at least count bytes are buffered.
                 if(buffer.size() >= count) {
                	 break;
                 }
            }
			else {
				tryCount++;
			}
		}
		// This is reached only after 100 empty reads, because a full buffer breaks out with
		// tryCount at zero.
		if(tryCount >= 100) {
			throw new IOException("Could not get binary data in max attempts.");
		}
		String line = readLine(input);
		// Because readLine strips the CRLF, the line must equal B-- exactly, ignoring case.
		if(line != null && line.equalsIgnoreCase(boundary + "--")) {
			return buffer.toByteArray();
		}
		else {
			Log.d(LOGGER_TAG, "Bad? " + line);
			throw new IOException("End of part boundary not found.");
		}
	}
	
	/**
	 * Reads lines until one equals the boundary B or the END line. At most 11 lines are read
	 * before the check throws, so stray lines between parts are tolerated only up to that limit.
	 */
	private MessageMarker findBoundaryOrEndOfMessage(String boundary, InputStream input) throws IOException {
		MessageMarker marker = MessageMarker.Part;
		boolean found = false;
		int lineCount = 0;
		while(!found) {
			if(lineCount > 10) {
				throw new IOException("Could not find boundary or EOM in message stream");
			}
			String line = readLine(input);
			// At end of stream readLine returns an empty string rather than null, so such reads
			// also count toward the limit.
			if(line != null) {
				if(line.equalsIgnoreCase(boundary)) {
					found = true;
				}
				else if (line.equalsIgnoreCase(END)) {
					found = true;
					marker = MessageMarker.EOM;
				}
			}
			lineCount++;
		}
		return marker;
			
	}
	
	/**
	 * Reads header lines until the blank CRLF line, which readLine returns as NEWLINE, or until
	 * end of stream. The pattern splits at the first colon, so "serviceKey: a:b" gives key
	 * serviceKey and, after trimming, value a:b. Names are kept untrimmed, and a later duplicate
	 * name overwrites an earlier one.
	 */
	private HashMap<String, String> parseHeaders(InputStream input) throws IOException {
		Pattern headerPattern = Pattern.compile("(.*?):(.*)"); 
		HashMap<String, String> headers = new HashMap<String, String>();
		String line = readLine(input);
		while(StringUtils.isNotEmpty(line)) {
			Log.d(LOGGER_TAG, "Looking for header on line: " + line);
			Matcher m = headerPattern.matcher(line);
			if(m.find() && m.groupCount() == 2) {
				headers.put(m.group(1), m.group(2).trim());
			}
			line = readLine(input);
			// The blank line is consumed here, so the caller's next read begins after the headers.
			if(line.equalsIgnoreCase(NEWLINE)) {
				Log.d(LOGGER_TAG, "End of headers");
				break;
			}
		}
		return headers;
		
	}
	
	
	
	/*
	 * Reads a CRLF-terminated line. A blank line is returned as NEWLINE, end of stream
	 * as whatever was read so far.
	 */
	private String readLine(InputStream input) throws IOException {
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    byte[] ch = new byte[1];
	    // A CR is held back until the next byte arrives. CR LF ends the line, CR followed by any
	    // other byte writes both, and a lone LF is kept as data. For example, the bytes a b CR LF
	    // c give "ab" and then "c".
	    boolean cr = false;
	    boolean read = true;
	    while (true) {
	    	int c = input.read(ch);
	        if (c == -1) {
	        	read = false;
	        	break;
	        }
	        
	        if(ch[0] == 0x0D) {
	        	cr = true;
	        }
	        else if (ch[0] == 0x0A) {
	        	if(cr) {
	        		break;		
	        	}
	        }
	        else if(cr) {
	        	cr = false;
	            buffer.write('\r');
	          	
	        }
	        if(!cr) {
	        	buffer.write(ch[0]);
	        }
	    } 
	    byte[] bytes = buffer.toByteArray();
	    // An empty line that saw a CR before end of stream is a real CRLF blank line. It is
	    // reported as NEWLINE so callers can tell it apart from end of stream, which yields an
	    // empty string.
	    if(bytes.length == 0 && cr && read) {
	    	return NEWLINE;
	    }
	    // The bytes are decoded with the platform default charset, the same charset getBytes()
	    // uses on the send side.
	    return new String(bytes);
	}
	
}
