package com.renlevik.learn.app.session;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.media.MediaPlayer;
import androidx.dynamicanimation.animation.SpringAnimation;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlevik.learn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the bubble views, the two sound players and the lists of animations in flight, with
 * subclasses supplying each animation. BubbleAnimationSerialExecutor polls these lists to decide
 * when the next queued animation may start, so an animation not added here is not waited for.
 */
public abstract class BubbleAnimationHelper {

    //Views
    private RelativeLayout bubbleLayout;
    private RelativeLayout bubble;
    private TextView bubbleText;
    private ImageView bubbleBadge;
    private ImageView bubbleTail;
    private float originalYPosition;
    private float originalXPosition;

    //Sounds
    private MediaPlayer correctFx;
    private MediaPlayer recastFx;

    //Animations
    private List<ObjectAnimator> currentObjectAnimators = new ArrayList<>();
    private List<SpringAnimation> currentSpringAnimations = new ArrayList<>();
    private List<AnimatorSet> currentAnimatorSets = new ArrayList<>();

    /*
     * constructor()
     *
     * Constructor
     */
    public BubbleAnimationHelper(RelativeLayout bubbleLayout){
        this.bubbleLayout = bubbleLayout;
        // Lookups are not null-checked. If the layout lacks one of these ids, a
        // NullPointerException is thrown on a following line. bubble_text is searched only inside
        // bubble_bubble.
        this.bubble = (RelativeLayout) this.bubbleLayout.findViewById(R.id.bubble_bubble);
        this.bubbleText = (TextView) this.bubble.findViewById(R.id.bubble_text);
        this.bubbleBadge = (ImageView) this.bubbleLayout.findViewById(R.id.bubble_badge);
        this.bubbleTail = (ImageView) this.bubbleLayout.findViewById(R.id.bubble_tail);
        // The badge always starts hidden, whatever visibility the layout XML gives it.
        this.bubbleBadge.setVisibility(View.INVISIBLE);
        // The casts assume tail and bubble sit in a RelativeLayout. setLayoutParams is called
        // again so the added centring rule takes effect over the XML.
        RelativeLayout.LayoutParams tailLayoutParams = (RelativeLayout.LayoutParams) this.bubbleTail.getLayoutParams();
        tailLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.bubbleTail.setLayoutParams(tailLayoutParams);
        RelativeLayout.LayoutParams bubbleLayoutParams = (RelativeLayout.LayoutParams) this.bubble.getLayoutParams();
        bubbleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.bubble.setLayoutParams(bubbleLayoutParams);
        // These are translation offsets, not absolute positions, captured once at construction. If
        // bubbleLayout is already being animated, the mid-animation offset becomes the baseline
        // returned by getOriginalX/YPosition.
        this.originalYPosition = this.bubbleLayout.getTranslationY();
        this.originalXPosition = this.bubbleLayout.getTranslationX();
    }

    /*
     * resetBubble()
     *
     * Resets the state of the bubble back to its origin
     */
    public abstract void resetBubble();

    /*
    * revealAnimation
    *
    * Everything that must happen when a bubble is being revealed should be defined here. This
    * should perform one-time initializations and any animations that show the bubble for the
    * first time.
    */
    public abstract void revealAnimation(String utteranceId);

    /*
     * exitAnimation()
     *
     * This should define any animations that should happen when a bubble is exiting. It should also
     * do any cleanup that is required.
     */
    public abstract void exitAnimation();

    /*
     * enterAnimation()
     *
     * This should define any animations that should happen when a bubble is entering. It should
     * also do any setup that is required.
     */
    public abstract void enterAnimation();

    /*
     * correctAnimation()
     *
     * This should define any animations that should happen when a bubble input is correct.
     */
    public abstract void correctAnimation();

    /*
     * recastAnimation()
     *
     * This should define any animations that should happen on a recast.
     */
    public abstract void recastAnimation();

    /*
     * getBubbleLayout()
     *
     * Returns the RelativeLayout(bubbleLayout) associated with this instance.
     */
    public RelativeLayout getBubbleLayout(){ return this.bubbleLayout; }

    /*
     * getBubbleText()
     *
     * Returns the TextView(bubbleText) associated with this instance.
     */
    public TextView getBubbleText(){ return this.bubbleText; }

    /*
     * getOriginalYPosition()
     *
     * Returns the float(originalYPosition) associated with this instance.
     */
    public float getOriginalYPosition() { return this.originalYPosition; }

    /*
    * getOriginalXPosition()
    *
    * Returns the float(originalXPosition) associated with this instance.
    */
    public float getOriginalXPosition() { return this.originalXPosition; }

    /*
    * getCorrectFx()
    *
    * Returns the MediaPlayer(correctFx) associated with this instance.
    */
    public MediaPlayer getCorrectFx(){ return this.correctFx; }

    /*
    * setCorrectFx(MediaPlayer mp)
    *
    * Sets the value of the MediaPlayer(correctFx) associated with this instance and assigns the
    * value(mp) passed in.
    */
    public void setCorrectFx(MediaPlayer mp){ this.correctFx = mp; }

    /*
    * getRecastFx()
    *
    * Returns the MediaPlayer(recastFx) associated with this instance.
    */
    public MediaPlayer getRecastFx(){ return this.recastFx; }

    /*
    * setRecastFx(MediaPlayer mp)
    *
    * Sets the value of the MediaPlayer(recastFx) associated with this instance and assigns the
    * value(mp) passed in.
    */
    public void setRecastFx(MediaPlayer mp){ this.recastFx = mp; }

    /*
    * getCurrentObjectAnimators()
    *
    * Returns the List<ObjectAnimator> that is currently running on behalf of this BubbleAnimationHelper
    * instance.
    */
    public List<ObjectAnimator> getCurrentObjectAnimators(){ return this.currentObjectAnimators; }

    /*
    * getCurrentSpringAnimations()
    *
    * Returns the List<SpringAnimation> that is currently running on behalf of this BubbleAnimationHelper
    * instance.
    */
    public List<SpringAnimation> getCurrentSpringAnimations(){ return this.currentSpringAnimations; }

    /*
    * getCurrentAnimatorSets()
    *
    * Returns the List<AnimatorSet> that is currently running on behalf of this BubbleAnimationHelper
    * instance.
    */
    public List<AnimatorSet> getCurrentAnimatorSets(){ return this.currentAnimatorSets; }

    /*
    * addObjectAnimator(ObjectAnimator oa)
    *
    * Adds the ObjectAnimator(oa) to the BubbleAnimationHelper's list of currently running object
    * animators.
    */
    public void addObjectAnimator(ObjectAnimator oa){ this.currentObjectAnimators.add(oa); }

    /*
    * addSpringAnimation(SpringAnimation sa)
    *
    * Adds the springAnimation(sa) to the BubbleAnimationHelper's list of currently running spring
    * animations.
    */
    public void addSpringAnimation(SpringAnimation sa){ this.currentSpringAnimations.add(sa); }

    /*
    * addAnimatorSet(AnimatorSet as)
    *
    * Adds the AnimatorSet(as) to the BubbleAnimationHelper's list of currently running
    * AnimatorSets.
    */
    public void addAnimatorSet(AnimatorSet as){ this.currentAnimatorSets.add(as); }

    /*
    * removeObjectAnimator(ObjectAnimator oa)
    *
    * Removes the ObjectAnimator(oa) from the BubbleAnimationHelper's list of currently running
    * object animators.
    */
    public void removeObjectAnimator(ObjectAnimator oa){ this.currentObjectAnimators.remove(oa); }

    /*
    * removeSpringAnimation(SpringAnimation sa)
    *
    * Removes the springAnimation(sa) from the BubbleAnimationHelper's list of currently running
    * spring animations.
    */
    public void removeSpringAnimation(SpringAnimation sa){ this.currentSpringAnimations.remove(sa); }

    /*
    * removeAnimatorSet(AnimatorSet as)
    *
    * Removes the AnimatorSet(as) from the BubbleAnimationHelper's list of currently running
    * AnimatorSets.
    */
    public void removeAnimatorSet(AnimatorSet as){ this.currentAnimatorSets.remove(as); }


}
