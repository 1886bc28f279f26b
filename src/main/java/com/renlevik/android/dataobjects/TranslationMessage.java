/*
 * Models one message in a conversation: input and translated text, their language codes, a
 * transaction reference id, a type and a bit-field state that tracks speech recognition,
 * translation and speech output. Messages are built with the chaining with* setters, passed
 * between Android components as a Parcel and stored locally as JSON through toJSON and fromJSON.
 * Equality and hashing go by transactionRefId, which starts as the placeholder tag, so new
 * messages compare equal until each is given its own id. The nested MessageState class holds the
 * flag constants and bit helpers that the pending and error methods wrap.
 */
package com.renlevik.android.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.renlevik.android.adapters.LanguageSelectorAdapter;
import com.renlevik.android.crashreporting.SayHiCrash;

import java.sql.Timestamp;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal representation of a single message in the conversation the user is viewing
 */
public class TranslationMessage implements Parcelable {
    /**
     * Shared by all instances; getAndIncrement hands each message built by the no-argument
     * constructor a distinct id, starting at 1, even when messages are created on several threads.
     */
    private static final AtomicInteger NEXT_MESSAGE_ID = new AtomicInteger(1);
    private static final String LOGGER_TAG = "TranslationMessage";
    private static final String PLACEHOLDER_TAG = "placeholder";
    /**
     * Keys of the local JSON form written by toJSON and read by fromJSON; renaming one makes
     * earlier stored messages lose that field, and for the message type or state key fromJSON
     * returns null.
     */
    private static final String TRANSACTION_REFID_JSON_KEY = "transactionRefId";
    private static final String MESSAGE_TYPE_JSON_KEY = "messageType";
    private static final String TRANSLATED_TEXT_JSON_KEY = "translatedText";
    private static final String TRANSLATE_LANG_CODE_JSON_KEY = "translateLanguageCode";
    private static final String INPUT_LANG_CODE_JSON_KEY = "inputLanguageCode";
    private static final String INPUT_TEXT_JSON_KEY = "inputText";
    private static final String MESSAGE_STATE_JSON_KEY = "messageState";
    /**
     * Set only in the no-argument constructor and not part of equals, the Parcel or the JSON form.
     */
    private int messageId;
    /**
     * A bitwise OR of MessageState flags, for example CREATED | PENDING_ASR = 1 | 2 = 3.
     */
    private int messageState;
    private Timestamp timestamp;
    private String inputLanguageCode;
    private String translateLanguageCode;
    private String inputText;
    private String translatedText;
    private String transactionRefId;
    private MessageType messageType;
    /**
     * The timestamps and the dirty flag are carried by neither the Parcel nor the JSON form, so
     * rebuilt messages have null timestamps and dirty false.
     */
    private Timestamp translationTimestamp;
    private Timestamp asrTimestamp;
    private Timestamp ttsTimestamp;
    private boolean dirty;

    /**
     * Returns true if the given message uses the same language pair as this one
     * (reversed when the message types differ), or if this message has no language pair yet
     */
    public boolean matchesMessageLanguageArc(TranslationMessage message) {
        // A message missing either language code matches any argument, even null.
        if (TextUtils.isEmpty(getInputLanguageCode()) || TextUtils.isEmpty(getTranslateLanguageCode())) {
            return true;
        }
        if (message != null) {
            // Same type means the codes must match pairwise; differing types mean they must be
            // swapped, e.g. a PRIMARY message en to es matches a SECONDARY message es to en but
            // not another PRIMARY es to en.
            if (getMessageType() == message.getMessageType()) {
                if ((getInputLanguageCode() != null && getInputLanguageCode().equals(message.getInputLanguageCode()))
                        && (getTranslateLanguageCode() != null && getTranslateLanguageCode().equals(message.getTranslateLanguageCode()))) {
                    return true;
                }
            } else {
                if ((getInputLanguageCode() != null && getInputLanguageCode().equals(message.getTranslateLanguageCode()))
                        && (getTranslateLanguageCode() != null && getTranslateLanguageCode().equals(message.getInputLanguageCode()))) {
                    return true;
                }
            }
        }
        // Reached for a null argument or when the codes do not line up as above.
        return false;
    }

    /**
     * Marked protected for use of the CREATOR
     */
    protected TranslationMessage(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; the fields not
        // written keep Java defaults, so messageId is 0 for a message rebuilt here.
        inputLanguageCode = in.readString();
        translateLanguageCode = in.readString();
        inputText = in.readString();
        translatedText = in.readString();
        transactionRefId = in.readString();
        messageState = in.readInt();
        // valueOf throws IllegalArgumentException if the string names no MessageType constant.
        messageType = MessageType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(inputLanguageCode);
        dest.writeString(translateLanguageCode);
        dest.writeString(inputText);
        dest.writeString(translatedText);
        dest.writeString(transactionRefId);
        dest.writeInt(messageState);
        // Requires a non-null messageType; the enum's default toString gives the constant name,
        // which the Parcel constructor turns back with valueOf.
        dest.writeString(messageType.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android requires this public static CREATOR field on a Parcelable to rebuild instances from
     * a Parcel.
     */
    public static final Creator<TranslationMessage> CREATOR
            = new Creator<TranslationMessage>() {
        public TranslationMessage createFromParcel(Parcel in) {
            return new TranslationMessage(in);
        }

        public TranslationMessage[] newArray(int size) {
            return new TranslationMessage[size];
        }
    };


    /**
     * Starts every message with the next id, the CREATED state, type NONE and the placeholder ref
     * id; texts and language codes stay null.
     */
    public TranslationMessage() {
        messageId = NEXT_MESSAGE_ID.getAndIncrement();
        messageState = MessageState.CREATED;
        messageType = MessageType.NONE;
        transactionRefId = TranslationMessage.getPlaceholderTag();

    }
    /**
     * NONE is the type of a new message; matchesMessageLanguageArc treats any two different types,
     * NONE included, as reversed pairs.
     */
    public enum MessageType { PRIMARY, SECONDARY, NONE }

    public int getMessageState() { return messageState; }
    public int getMessageId() { return messageId; }
    public Timestamp getTimestamp() { return timestamp; }
    public String getInputLanguageCode() { return inputLanguageCode; }
    public String getTranslateLanguageCode() { return translateLanguageCode; }
    public String getInputText() { return inputText; }
    public String getTranslatedText() { return translatedText; }
    public String getTransactionRefId() { return transactionRefId; }
    public MessageType getMessageType() { return messageType; }
    public Timestamp getTranslationTimestamp() { return translationTimestamp; }
    public Timestamp getAsrTimestamp() { return asrTimestamp; }
    public Timestamp getTtsTimestamp() { return ttsTimestamp; }

    public LanguageSelectorAdapter.LanguageCatalogEntry getInputLanguage() {
        return LanguageSelectorAdapter.findInCatalog(getInputLanguageCode());
    }

    public LanguageSelectorAdapter.LanguageCatalogEntry getTranslatedLanguage() {
        return LanguageSelectorAdapter.findInCatalog(getTranslateLanguageCode());
    }

    public void setMessageState(int messageState) { this.messageState = messageState; }
    public void setInputLanguageCode(String inputLanguageCode) { this.inputLanguageCode = inputLanguageCode; }
    public void setTranslateLanguageCode(String translateLanguageCode) { this.translateLanguageCode = translateLanguageCode; }
    public void setTranslatedText(String translatedText) { this.translatedText = translatedText; }
    public void setInputText(String inputText) { this.inputText = inputText; }
    public void setTimestamp(Timestamp timestamp) { this.timestamp = timestamp; }
    public void setMessageType(MessageType messageType) { this.messageType = messageType; }
    public void setAsrTimestamp(Timestamp asrTimestamp) { this.asrTimestamp = asrTimestamp; }
    public void setTranslationTimestamp(Timestamp translationTimestamp) { this.translationTimestamp = translationTimestamp; }
    public void setTtsTimestamp(Timestamp ttsTimestamp) { this.ttsTimestamp = ttsTimestamp; }
    public void setTransactionRefId(String transactionRefId) { this.transactionRefId = transactionRefId; }

    /**
     * Each with* method calls its setter and returns this so calls chain, e.g. new
     * TranslationMessage().withInputText(text).withMessageType(MessageType.PRIMARY).
     */
    public TranslationMessage withMessageState(int messageState) {
        setMessageState(messageState);
        return this;
    }
    public TranslationMessage withInputLanguageCode(String inputLanguageCode) {
        setInputLanguageCode(inputLanguageCode);
        return this;
    }
    public TranslationMessage withTranslateLanguageCode(String translateLanguageCode) {
        setTranslateLanguageCode(translateLanguageCode);
        return this;
    }
    public TranslationMessage withTranslatedText(String translatedText) {
        setTranslatedText(translatedText);
        return this;
    }
    public TranslationMessage withInputText(String inputText) {
        setInputText(inputText);
        return this;
    }
    public TranslationMessage withTimestamp(Timestamp timestamp) {
        setTimestamp(timestamp);
        return this;
    }
    public TranslationMessage withMessageType(MessageType messageType) {
        setMessageType(messageType);
        return this;
    }
    public TranslationMessage withAsrTimestamp(Timestamp asrTimestamp) {
        setAsrTimestamp(asrTimestamp);
        return this;
    }
    public TranslationMessage withTranslationTimestamp(Timestamp translationTimestamp) {
        setTranslationTimestamp(translationTimestamp);
        return this;
    }
    public TranslationMessage withTtsTimestamp(Timestamp ttsTimestamp) {
        setTtsTimestamp(ttsTimestamp);
        return this;
    }
    public TranslationMessage withTransactionRefId(String transactionRefId) {
        setTransactionRefId(transactionRefId);
        return this;
    }

    /**
     * Only read and written by callers; nothing in this class sets it.
     */
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Returns true if the object's transactionRefId matches
     */
    @Override
    public boolean equals(Object obj) {
        // Needs a non-null ref id on this object only: if the other message's id is null the
        // result is false, and if this id is null or obj is not a TranslationMessage it falls back
        // to identity.
        if (obj != null && getTransactionRefId() != null && obj instanceof TranslationMessage) {
            return getTransactionRefId().equals(((TranslationMessage) obj).getTransactionRefId());
        }
        return super.equals(obj);
    }

    /**
     * Returns the hashcode of the transactionRefId, or a random hashcode if there is none.
     */
    @Override
    public int hashCode() {
        // Equal ref ids give equal hashes, in line with equals; without a ref id the hash is
        // random and differs on each call.
        if (getTransactionRefId() != null) {
            return getTransactionRefId().hashCode();
        }
        Log.w(LOGGER_TAG, "Getting hashCode on message with no transactionRefId");
        return UUID.randomUUID().toString().hashCode();
    }

    /**
     * Removes pending flags from our message state so we can figure out if this message needs reloaded
     */
    public void clearPendingStateFlags() {
        // Clears PENDING_ASR, PENDING_TRANSLATION and PENDING_TTS and keeps every other bit, e.g.
        // 3 (CREATED | PENDING_ASR) becomes 1.
        messageState = MessageState.clearPendingFlags(messageState);
    }

    /**
     * Sets all pending flags on our message state
     */
    public void setPendingStateFlags() {
        // Sets all three pending bits, e.g. CREATED 1 becomes 1 | 2 | 16 | 128 = 147.
        messageState = MessageState.setPendingFlags(messageState);
    }

    /**
     * Indicates whether the current message contains an error flag
     */
    public boolean hasErrorFlags() {
        return MessageState.hasErrorFlags(messageState);
    }

    /**
     * Indicates whether or not this object is pending on network io
     */
    public boolean hasPendingFlags() {
        return  MessageState.hasPendingFlags(messageState);
    }

    /**
     * Returns a new TranslationMessage object from the serialized form of the message object
     */
    public static TranslationMessage fromJSON(JSONObject serializeMessage) {
        // Starts from the no-argument constructor, so keys that are absent keep its defaults,
        // including the placeholder ref id and a fresh message id.
        TranslationMessage retVal = new TranslationMessage();
        try {
            // Each optional field is copied only when its key exists, so a missing key leaves the
            // field null.
            if (serializeMessage.has(INPUT_TEXT_JSON_KEY)) retVal.inputText = serializeMessage.optString(INPUT_TEXT_JSON_KEY);
            if (serializeMessage.has(INPUT_LANG_CODE_JSON_KEY)) retVal.inputLanguageCode = serializeMessage.getString(INPUT_LANG_CODE_JSON_KEY);
            if (serializeMessage.has(TRANSLATED_TEXT_JSON_KEY)) retVal.translatedText = serializeMessage.getString(TRANSLATED_TEXT_JSON_KEY);
            if (serializeMessage.has(TRANSLATE_LANG_CODE_JSON_KEY)) retVal.translateLanguageCode = serializeMessage.getString(TRANSLATE_LANG_CODE_JSON_KEY);
            if (serializeMessage.has(TRANSACTION_REFID_JSON_KEY)) retVal.transactionRefId = serializeMessage.getString(TRANSACTION_REFID_JSON_KEY);
            // Type and state are required: a missing key throws JSONException and the method logs
            // and returns null, so callers must handle null; an unknown type name throws
            // IllegalArgumentException, which is not caught here.
            retVal.messageType = MessageType.valueOf(serializeMessage.getString(MESSAGE_TYPE_JSON_KEY));
            retVal.messageState = serializeMessage.getInt(MESSAGE_STATE_JSON_KEY);
        } catch (JSONException e) {
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "Necessary fields are missing from json object: " + serializeMessage.toString());
            return null;
        }
        return retVal;
    }

    /**
     * Converts the message into a JSON representation that should be saved for local storage
     */
    public JSONObject toJSON() {
        // Null and empty strings are left out, so fromJSON reads them back as null, e.g. an empty
        // inputText returns as null; requires a non-null messageType.
        JSONObject toConvert = new JSONObject();
        try {
            if (!TextUtils.isEmpty(inputText)) toConvert.put(INPUT_TEXT_JSON_KEY, inputText);
            if (!TextUtils.isEmpty(inputLanguageCode)) toConvert.put(INPUT_LANG_CODE_JSON_KEY, inputLanguageCode);
            if (!TextUtils.isEmpty(translatedText)) toConvert.put(TRANSLATED_TEXT_JSON_KEY, translatedText);
            if (!TextUtils.isEmpty(translateLanguageCode)) toConvert.put(TRANSLATE_LANG_CODE_JSON_KEY, translateLanguageCode);
            if (!TextUtils.isEmpty(transactionRefId)) toConvert.put(TRANSACTION_REFID_JSON_KEY, transactionRefId);
            toConvert.put(MESSAGE_TYPE_JSON_KEY, messageType.toString());
            toConvert.put(MESSAGE_STATE_JSON_KEY, messageState);
        } catch (JSONException e) {
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "JSONException thrown while marshalling TranslationMessage for : " + transactionRefId);
            return null;
        }
        return toConvert;
    }

    /**
     * Each flag is a distinct power of two so states combine with bitwise OR and test with AND;
     * the class is abstract and holds only static members.
     */
    public abstract static class MessageState {
        /**
         * base state information
         */
        public static final int CREATED = 1;
        /**
         * Value 2.
         */
        public static final int PENDING_ASR  = 1 << 1;


        /**
         * asr error information, available, pending translation
         */
        public static final int ASR_FAILED  = 1 << 2;
        /**
         * ASR_FAILED is 4 and ASR_AVAILABLE is 8.
         */
        public static final int ASR_AVAILABLE = 1 << 3;
        /**
         * Refers by qualified name to PENDING_TRANSLATION declared below; both are compile-time
         * constants, so the value is 8 | 16 = 24 despite the order.
         */
        public static final int ASR_AVAILABLE_AND_PENDING_TRANSLATION =
                (ASR_AVAILABLE | MessageState.PENDING_TRANSLATION);


        /**
         * translation error information available and pending tts
         */
        public static final int PENDING_TRANSLATION = 1 << 4;
        /**
         * PENDING_TRANSLATION is 16, TRANSLATION_FAILED 32 and TRANSLATION_AVAILABLE 64.
         */
        public static final int TRANSLATION_FAILED = 1 << 5;
        public static final int TRANSLATION_AVAILABLE = 1 << 6;
        /**
         * Value 64 | 128 = 192.
         */
        public static final int TRANSLATION_AVAILABLE_AND_PENDING_TTS =
                (TRANSLATION_AVAILABLE | MessageState.PENDING_TTS);

        /**
         * Tts error information available
         */
        public static final int PENDING_TTS = 1 << 7;
        /**
         * PENDING_TTS is 128, TTS_FAILED 256 and TTS_AVAILABLE 512.
         */
        public static final int TTS_FAILED = 1 << 8;
        public static final int TTS_AVAILABLE = 1 << 9;

        /**
         * Flags that should be unset as a group
         */
        protected static int clearPendingFlags(int stateBitField) {
            // The mask is ~(128 | 2 | 16) = ~146, so only the three pending bits are cleared.
            return stateBitField & ~(PENDING_TTS | PENDING_ASR | PENDING_TRANSLATION);
        }

        /**
         * Flags that should be set as a group
         */
        protected static int setPendingFlags(int stateBitField) {
            return stateBitField | PENDING_TTS | PENDING_ASR | PENDING_TRANSLATION;
        }

        /**
         * A helper method for determining message that might have error flags
         */
        protected static boolean hasErrorFlags(int stateBitfield) {
            // True if any failure bit is set, e.g. 68 (ASR_FAILED | TRANSLATION_AVAILABLE) gives
            // true and 72 (ASR_AVAILABLE | TRANSLATION_AVAILABLE) gives false.
            return (stateBitfield & (ASR_FAILED | TRANSLATION_FAILED | TTS_FAILED)) != 0;
        }

        /**
         * A helper method for determining whether or not the message has pending flag
         */
        protected static boolean hasPendingFlags(int messageState) {
            // True if any pending bit is set, e.g. 24 (ASR_AVAILABLE_AND_PENDING_TRANSLATION)
            // gives true and 1 (CREATED) gives false.
            return (messageState & ((PENDING_ASR | PENDING_TRANSLATION | PENDING_TTS))) != 0;
        }
    }

    /**
     * The transactionRefId given to messages that have none yet
     */
    public static String getPlaceholderTag() {
        // The same value is given to every message created without a ref id, so comparing against
        // it tells whether a real id has been set.
        return PLACEHOLDER_TAG;
    }
}
