package com.renlevik.android.dataobjects;

import com.renlevik.android.networking.ASRRequestFactory;

/**
 * Carries the results received for a message in order to edit the state of
 * an existing message in the conversation list
 */
public class TranslationMessageEditRequest {
    /**
     * The constructor does not set this, so it stays false until setIsEditOfExistingMessage is
     * called.
     */
    private boolean _editExisting;
    private ASRRequestFactory.ASRResponse _asrPlaceholder;
    private TranslationMessage _message;
    private boolean _editInput;

    /**
     * Constructs a new edit request
     */
    public TranslationMessageEditRequest(TranslationMessage message, ASRRequestFactory.ASRResponse placeholder, boolean isInputStateEdit) {
        // Keeps the given objects, not copies, so later changes to the message show through this
        // request.
        _message = message;
        _editInput = isInputStateEdit;
        _asrPlaceholder = placeholder;
    }

    public TranslationMessage getTranslationMessage() { return _message; }
    public ASRRequestFactory.ASRResponse getASRPlaceholder() { return _asrPlaceholder; }

    /**
     * This indicates whether it is a simple ASR update, or a full update
     */
    public boolean getIsInputEdit() { return _editInput; }

    /**
     * Indicates that the message exists in the conversation list already.
     */
    public boolean getIsEditOfExistingMessage() { return _editExisting; }

    public void setIsEditOfExistingMessage(boolean editOfExistingMessage) {
        _editExisting = editOfExistingMessage;
    }
}
