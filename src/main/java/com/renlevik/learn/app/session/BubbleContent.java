/*
 * Mutable holder for what one bubble shows: segment id, text, opacity, badge and alignment, with
 * nested enums for the badge and alignment choices.
 */
package com.renlevik.learn.app.session;

public class BubbleContent {
    public static enum BubbleBadge {
        NONE,
        QUESTION_MARK,
        THUMBS_UP
    }

    public static enum BubbleAlignment {
        START,
        CENTER,
        END
    }

    private String segmentId;
    private String text;
    private float opacity; //(0.0 => transparent | 1.0 => opaque)
    private BubbleBadge badge;
    private BubbleAlignment alignment;

    /**
     * Defaults are fully opaque, no badge and centered; segmentId and text stay null until set.
     */
    public BubbleContent() {
        this.opacity = 1.0f;
        this.badge = BubbleBadge.NONE;
        this.alignment = BubbleAlignment.CENTER;
    }

    public void setSegmentId(final String segmentId) {
        this.segmentId = segmentId;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * The value is stored as given; nothing here clamps it to the 0.0 to 1.0 range.
     */
    public void setOpacity(final float opacity) {
        this.opacity = opacity;
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * Null is accepted and overrides the NONE default.
     */
    public void setBadge(final BubbleBadge badge) {
        this.badge = badge;
    }

    public BubbleBadge getBadge() {
        return badge;
    }

    /**
     * Null is accepted and overrides the CENTER default.
     */
    public void setAlignment(final BubbleAlignment alignment) {
        this.alignment = alignment;
    }

    public BubbleAlignment getAlignment() {
        return alignment;
    }
}
