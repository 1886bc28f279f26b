/*
 * Shows a scrolling list of chat-style bubbles, newest last, backed by one list of BubbleContent
 * objects that the adapter owns and changes in place. Adding a new bubble first fades every
 * existing bubble by a fixed opacity step and drops those faded to the minimum. It then appends
 * the new one, notifying the RecyclerView of each change. On bind, the view holder copies text,
 * opacity, badge and horizontal alignment from the content into one inflated bubble layout. The
 * tail and badge are shown only for fully opaque bubbles.
 */
package com.renlevik.learn.app.session;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.metrics.Metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter is used by a recycler view to display {@link BubbleContent}s.
 */
public class BubblesDisplayAdapter extends RecyclerView.Adapter<BubblesDisplayAdapter.BubbleViewHolder> {

    /**
     * A Holder pattern object for bubble view
     */
    public static class BubbleViewHolder extends RecyclerView.ViewHolder {

        /**
         * Child views of the inflated bubble layout, looked up once per holder so each bind reuses
         * them.
         */
        private ViewGroup bubbleView;
        private TextView textView;
        private View tailView;
        private ImageView badgeView;

        public BubbleViewHolder(View view) {
            super(view);
            bubbleView = view.findViewById(R.id.bubble_bubble);
            textView = view.findViewById(R.id.bubble_text);
            tailView = view.findViewById(R.id.bubble_tail);
            badgeView = view.findViewById(R.id.bubble_badge);
        }

        /**
         * Sets every view property it touches on each call, so a recycled holder carries nothing
         * over from the bubble it showed before.
         */
        public void layoutBubbleContent(BubbleContent bubbleContent, boolean animate) {

            textView.setText(bubbleContent.getText());
            bubbleView.setAlpha(bubbleContent.getOpacity());

            // -1 means there is no drawable to set. NONE clears the image directly, and a badge
            // with no matching case also leaves the image untouched.
            int drawableRes = -1;
            switch (bubbleContent.getBadge()) {
                case NONE:
                    badgeView.setImageDrawable(null);  // Clear/hide image
                    break;
                case QUESTION_MARK:
                    drawableRes = R.drawable.feedback_badge_question_mark;
                    break;
                case THUMBS_UP:
                    drawableRes = R.drawable.feedback_badge_thumbs_up;
                    break;
            }

            if (drawableRes != -1) {
                badgeView.setImageResource(drawableRes);
            }

            // This is an exact float comparison: only a bubble at exactly 1.0f gets its tail and
            // badge, and after one fading step (0.8) both are hidden.
            if (bubbleContent.getOpacity() == 1.0f) {
                tailView.setVisibility(View.VISIBLE);

                if (bubbleContent.getBadge() != BubbleContent.BubbleBadge.NONE) {
                    badgeView.setVisibility(View.VISIBLE);
                } else {
                    badgeView.setVisibility(View.GONE);
                }
            } else {
                tailView.setVisibility(View.GONE);
                badgeView.setVisibility(View.GONE);
            }

            // Both views must sit in a RelativeLayout, or these casts throw ClassCastException.
            RelativeLayout.LayoutParams bubbleLP = (RelativeLayout.LayoutParams) bubbleView.getLayoutParams();
            RelativeLayout.LayoutParams bubbleTailLP = (RelativeLayout.LayoutParams) tailView.getLayoutParams();
            // CENTER, and any alignment without a case below, ends up horizontally centered.
            int relativeLayoutDirection = RelativeLayout.CENTER_HORIZONTAL;

            switch (bubbleContent.getAlignment()) {
                case START:
                    relativeLayoutDirection = RelativeLayout.ALIGN_PARENT_START;
                    break;
                case END:
                    relativeLayoutDirection = RelativeLayout.ALIGN_PARENT_END;
                    break;
            }

            // All three alignment rules are cleared before one is added. Otherwise a reused holder
            // could keep, for example, ALIGN_PARENT_START while also gaining ALIGN_PARENT_END.
            bubbleLP = removeRelativeLayoutParamters(bubbleLP);
            bubbleLP.addRule(relativeLayoutDirection);
            bubbleTailLP = removeRelativeLayoutParamters(bubbleTailLP);
            bubbleTailLP.addRule(relativeLayoutDirection);

            // Setting the params back requests a new layout, so the changed rules take effect.
            bubbleView.setLayoutParams(bubbleLP);
            tailView.setLayoutParams(bubbleTailLP);
        }

        /**
         * Changes and returns the same params object, so callers can reassign it without a copy.
         */
        private static RelativeLayout.LayoutParams removeRelativeLayoutParamters(RelativeLayout.LayoutParams layoutParams) {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            return layoutParams;
        }
    }

    private static final String LOGGER_TAG = "BubblesDisplayAdapter";
    /**
     * Each add lowers every existing bubble's opacity by OPACITY_STEP, and a bubble at MIN_OPACITY
     * or below is removed.
     */
    private static float MIN_OPACITY = 0.1f;
    private static float OPACITY_STEP = 0.2f;
    private static int UNDEFINED_VIEW_TYPE = -100;
    private static int START_ALIGNED_VIEW_TYPE = 1;
    private static int CENTER_ALIGNED_VIEW_TYPE = 2;
    private static int END_ALIGNED_VIEW_TYPE = 3;
    private static int FOOTER_TYPE = 1;
    private static int BUBBLE_TYPE = 2;

    /**
     * Ordered oldest first; an index in this list is the adapter position.
     */
    private List<BubbleContent> bubblesContents;

    public BubblesDisplayAdapter() {
        bubblesContents = new ArrayList<>();
    }

    @Override
    public BubbleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every view type inflates the same layout; alignment is applied later in
        // layoutBubbleContent.
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_bubble_view, parent, false);
        BubbleViewHolder viewHolder = new BubbleViewHolder(view);
        // -- Customize default views
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click only logs this event and changes no bubble state.
                Metrics.LogEvent("Learning Session.Bubble Press");
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BubbleViewHolder holder, int position) {

        holder.layoutBubbleContent(getBubbleAtPosition(position), false);
    }

    @Override
    public int getItemViewType(int position) {
        // Separate view types per alignment stop RecyclerView from reusing a holder across
        // alignments. An out-of-range position, which yields a null bubble, or an alignment
        // without a case gives UNDEFINED_VIEW_TYPE.
        BubbleContent bubble = getBubbleAtPosition(position);
        if (bubble != null) {
            switch (bubble.getAlignment()) {
                case START:
                    return START_ALIGNED_VIEW_TYPE;
                case CENTER:
                    return CENTER_ALIGNED_VIEW_TYPE;
                case END:
                    return END_ALIGNED_VIEW_TYPE;
            }
        }

        return UNDEFINED_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        return bubblesContents.size();
    }

    public BubbleContent getBubbleAtPosition(int position) {
        // Returns null instead of throwing for negative or too-large positions.
        if (bubblesContents != null && position < bubblesContents.size() && position >= 0) {  // check it within range
            return bubblesContents.get(position);
        }
        return null;
    }

    public BubbleContent getLastBubble() {
        // On an empty list this asks for position -1 and so returns null.
        return getBubbleAtPosition(getItemCount() - 1);
    }

    /**
     * Adds a bubble to the end of the list, or refreshes it if it is already shown.
     */
    public void addOrUpdateBubble(BubbleContent bubbleContent) {
        // Membership is decided by BubbleContent.equals; a bubble already present is only redrawn,
        // neither moved nor faded.
        int index = bubblesContents.indexOf(bubbleContent);
        // add the item
        if (index == -1) {
            final List<Integer> removeVector = new ArrayList<>();
            // adjust the alpha and try to remove it if it's going to disappear
            for (int i = 0; i < bubblesContents.size(); i++) {
                BubbleContent bubble = getBubbleAtPosition(i);
                // This changes the shared BubbleContent itself. Example: a bubble at 1.0 reads
                // 0.8, 0.6, 0.4, then about 0.2 after four later adds, and is removed on the
                // fifth, when it drops to about 0.0.
                float newOpacity = bubble.getOpacity() - OPACITY_STEP;
                bubble.setOpacity(newOpacity);

                // update the display
                notifyItemChanged(i);
                // if it's going to disappear logically then let's physically remove it
                // only one item can disappear at step
                if (newOpacity <= MIN_OPACITY) {
                    removeVector.add(i);
                }
            }

            // remove the vector
            for (Integer eachRemoveIndex : removeVector) {
                bubblesContents.remove((int) eachRemoveIndex);
                notifyItemRemoved(eachRemoveIndex);
            }

            notifyItemRangeChanged(0, bubblesContents.size() - 1);

            // We need opacity to be applied before we add item though.

            bubblesContents.add(bubbleContent);
            // The new bubble is appended after the fade loop, so it keeps its own opacity; its
            // position is the new last index.
            notifyItemInserted(bubblesContents.size() - 1);
        } else {
            notifyItemChanged(index);
        }
    }

    public void clearBubbles() {
        bubblesContents.clear();
        // A full data-set notification redraws everything, since every position is gone.
        notifyDataSetChanged();
    }

    /**
     * Returns the first bubble whose segment id equals segmentId, or null if none does. segmentId
     * must not be null, since equals is called on it.
     */
    public BubbleContent getContentForSegment(String segmentId) {
        for (BubbleContent content : bubblesContents) {
            if (segmentId.equals(content.getSegmentId())) {
                return content;
            }
        }
        return null;
    }
}
