/*
 * Holds three string ids for a session history entry: dialog, current phrase and current segment.
 * Each field has a plain setter and a with* variant that sets the same field and returns this, so
 * an item can be built in one chained expression.
 */
package com.renlevik.learn.app.session;

/**
 * Model to represent session history item
 */

public class SessionHistoryItem {

  private String dialogId;
  private String currentPhraseId;
  private String currentSegmentId;

  /**
   * All three fields stay null until they are set.
   */
  public SessionHistoryItem() {}

  public String getDialogId() {
    return dialogId;
  }

  public void setDialogId(String dialogId) {
    this.dialogId = dialogId;
  }

  public SessionHistoryItem withDialogId(String dialogId) {
    this.dialogId = dialogId;
    return this;
  }

  public String getCurrentPhraseId() {
    return currentPhraseId;
  }

  public void setCurrentPhraseId(String currentPhraseId) {
    this.currentPhraseId = currentPhraseId;
  }

  public SessionHistoryItem withCurrentPhraseId(String currentPhraseId) {
    this.currentPhraseId = currentPhraseId;
    return this;
  }

  public String getCurrentSegmentId() {
    return currentSegmentId;
  }

  public void setCurrentSegmentId(String currentSegmentId) {
    this.currentSegmentId = currentSegmentId;
  }

  public SessionHistoryItem withCurrentSegmentId(String currentSegmentId) {
    this.currentSegmentId = currentSegmentId;
    return this;
  }

}
