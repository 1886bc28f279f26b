/*
 * Animates one bubble layout through its session states: entering, exiting, resetting, a tilt for
 * recast, a squash-jump-wiggle for correct, and a Y-axis flip for reveal that swaps in new text.
 * Each public method sets pivots on getBubbleLayout(), builds spring or ObjectAnimator animations,
 * starts them, and passes each one to the base-class helpers addSpringAnimation, addObjectAnimator
 * or addAnimatorSet. Position targets are relative to getOriginalYPosition(). resetBubble leaves
 * the bubble 300 px above that position, at zero scale and zero alpha, and enterAnimation springs
 * it back from there. Recast and reveal run in two steps: a listener on the first spring calls the
 * private follow-up method (recastTiltBackAnimation or revealBackAnimation) that runs the second.
 */
package com.renlevik.learn.app.session;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.CountDownTimer;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import android.util.Log;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

public class BubbleWheelAnimationHelper extends BubbleAnimationHelper {

    private final static String LOGGER_TAG = "BubbleWheelAnmtionHlper";

    /**
     * Spring stiffness and damping values are passed to the spring's SpringForce. Alpha durations
     * are in milliseconds. Velocities are start velocities in the animated property's units per
     * second.
     */
    private final float ENTER_ALPHA_VALUE = 1f;
    private final long ENTER_ALPHA_DURATION = 150;
    private final float ENTER_TRANSLATE_Y_STIFFNESS = 100f;
    private final float ENTER_TRANSLATE_Y_DAMPING_RATIO = 0.75f;
    private final float ENTER_TRANSLATE_Y_VELOCITY = 0.5f;
    private final float ENTER_SCALE_X = 1f;
    private final float ENTER_SCALE_X_STIFFNESS = 300f;
    private final float ENTER_SCALE_X_DAMPING_RATIO = 0.95f;
    private final float ENTER_SCALE_X_VELOCITY = 15f;
    private final float ENTER_SCALE_Y = 1f;
    private final float ENTER_SCALE_Y_STIFFNESS = 300f;
    private final float ENTER_SCALE_Y_DAMPING_RATIO = 0.95f;
    private final float ENTER_SCALE_Y_VELOCITY = 15f;
    /**
     * Exit targets translationY 300 px greater than the original position. Positive translationY
     * moves a view down, so the bubble drops as it fades and shrinks.
     */
    private final float EXIT_Y_OFFSET = 300f;
    private final float EXIT_ALPHA_VALUE = 0f;
    private final long EXIT_ALPHA_DURATION = 250;
    private final float EXIT_TRANSLATE_Y_STIFFNESS = 500f;
    private final float EXIT_TRANSLATE_Y_DAMPING_RATIO = 0.7f;
    private final float EXIT_TRANSLATE_Y_VELOCITY = 0.5f;
    private final float EXIT_SCALE_X = 0f;
    private final float EXIT_SCALE_X_STIFFNESS = 100f;
    private final float EXIT_SCALE_X_DAMPING_RATIO = 0.7f;
    private final float EXIT_SCALE_X_VELOCITY = 0.5f;
    private final float EXIT_SCALE_Y = 0f;
    private final float EXIT_SCALE_Y_STIFFNESS = 100f;
    private final float EXIT_SCALE_Y_DAMPING_RATIO = 0.7f;
    private final float EXIT_SCALE_Y_VELOCITY = 0.5f;
    /**
     * Reset places the bubble 300 px above its original position, so enterAnimation's translation
     * spring moves it down by 300 px into place.
     */
    private final float RESET_Y_OFFSET = -300f;
    private final float RESET_X_SCALE = 0f;
    private final float RESET_Y_SCALE = 0f;
    private final float RESET_ALPHA_VALUE = 0f;
    /**
     * A damping ratio of 0.3 is well below 1, so both recast springs overshoot and oscillate
     * before settling. The hold time is in milliseconds and is used as both the total and the tick
     * interval of the CountDownTimer.
     */
    private final float RECAST_STIFFNESS = 1000f;
    private final float RECAST_DAMPING_RATIO = 0.3f;
    private final float RECAST_VELOCITY = 1f;
    private final float RECAST_ROTATION = 10f;
    private final int RECAST_HOLD_TIME = 1000;
    private float CORRECT_SCALE_DOWN_START = 1f;
    private float CORRECT_SCALE_DOWN_END = 0.8f;
    private int CORRECT_SCALE_DOWN_DURATION = 100;
    private float CORRECT_SCALE_UP_START = 0.8f;
    private float CORRECT_SCALE_UP_END = 1f;
    private int CORRECT_SCALE_UP_DURATION = 100;
    /**
     * Negative offset: the correct animation jumps the bubble 200 px upward.
     */
    private float CORRECT_JUMP_UP_POSITION_OFFSET = -200f;
    private float CORRECT_JUMP_UP_FACTOR = 2f;
    private int CORRECT_JUMP_UP_DURATION = 1000;
    private int CORRECT_WIGGLE_ROTATION_START = 0;
    private int CORRECT_WIGGLE_ROTATION_RIGHT = 5;
    private int CORRECT_WIGGLE_ROTATION_LEFT = -5;
    /**
     * The wiggle's 300 ms is split in correctAnimation: 300/3/2 = 50 ms for the first and last
     * legs and 300/3 = 100 ms for each full swing, 300 ms in total.
     */
    private int CORRECT_WIGGLE_DURATION = 300;
    /**
     * The front flip targets 180 degrees, but revealAnimation cancels it once the rotation reaches
     * 90, so 180 is never reached.
     */
    private int REVEAL_FRONT_ROTATION = 180;
    private float REVEAL_FRONT_ROTATION_STIFFNESS = 50f;
    private float REVEAL_FRONT_ROTATION_DAMPING = 0.7f;
    private float REVEAL_FRONT_ROTATION_VELOCITY = 0.05f;
    private float REVEAL_FRONT_SCALE = 0.5f;
    private float REVEAL_FRONT_SCALE_STIFFNESS = 200f;
    private float REVEAL_FRONT_SCALE_DAMPING = 0.6f;
    /**
     * The back half of the reveal reuses the front half's spring settings through these aliases,
     * so changing a front value also changes the matching back value.
     */
    private float REVEAL_FRONT_SCALE_VELOCITY = REVEAL_FRONT_ROTATION_VELOCITY;
    private int REVEAL_BACK_ROTATION = 360;
    private float REVEAL_BACK_ROTATION_STIFFNESS = REVEAL_FRONT_ROTATION_STIFFNESS;
    private float REVEAL_BACK_ROTATION_DAMPING = REVEAL_FRONT_ROTATION_DAMPING;
    private float REVEAL_BACK_ROTATION_VELOCITY = REVEAL_FRONT_ROTATION_VELOCITY;
    private float REVEAL_BACK_SCALE = 1f;
    private float REVEAL_BACK_SCALE_STIFFNESS = REVEAL_FRONT_SCALE_STIFFNESS;
    private float REVEAL_BACK_SCALE_DAMPING = REVEAL_FRONT_SCALE_DAMPING;
    private float REVEAL_BACK_SCALE_VELOCITY = REVEAL_FRONT_SCALE_VELOCITY;
    /**
     * The back flip runs from 270 to 360. Scaling up starts only once the rotation passes 315,
     * which is the last 45 degrees.
     */
    private int REVEAL_BACK_SCALE_DELAY_ROTATION = 315;

    public BubbleWheelAnimationHelper(RelativeLayout bubbleLayout) {
        super(bubbleLayout);
    }

    @Override
    public void enterAnimation() {
        Log.d(LOGGER_TAG, "Enter Animation Triggered");
        // A centred pivot makes the scale springs grow the bubble outward from its middle instead
        // of from the top-left corner.
        getBubbleLayout().setPivotY(getBubbleLayout().getMeasuredHeight()/2);
        getBubbleLayout().setPivotX(getBubbleLayout().getMeasuredWidth()/2);
        ObjectAnimator bubbleAlphaAnimation = ObjectAnimator.ofFloat(getBubbleLayout(), "alpha", ENTER_ALPHA_VALUE);
        bubbleAlphaAnimation.setDuration(ENTER_ALPHA_DURATION);
        // TRANSLATION_Y is driven to the original position, undoing the -300 offset set by
        // resetBubble.
        SpringAnimation translateYSpringAnimation = new SpringAnimation(getBubbleLayout(), DynamicAnimation.TRANSLATION_Y, getOriginalYPosition());
        translateYSpringAnimation.getSpring().setStiffness(ENTER_TRANSLATE_Y_STIFFNESS);
        translateYSpringAnimation.getSpring().setDampingRatio(ENTER_TRANSLATE_Y_DAMPING_RATIO);
        translateYSpringAnimation.setStartVelocity(ENTER_TRANSLATE_Y_VELOCITY);
        SpringAnimation scaleXSpringAnimation = new SpringAnimation(getBubbleLayout(), DynamicAnimation.SCALE_X, ENTER_SCALE_X);
        scaleXSpringAnimation.getSpring().setStiffness(ENTER_SCALE_X_STIFFNESS);
        scaleXSpringAnimation.getSpring().setDampingRatio(ENTER_SCALE_X_DAMPING_RATIO);
        scaleXSpringAnimation.setStartVelocity(ENTER_SCALE_X_VELOCITY);
        // The pivot is recomputed on every frame from the current measured width, not just the
        // value captured before the spring started.
        scaleXSpringAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            @Override
            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                getBubbleLayout().setPivotX(getBubbleLayout().getMeasuredWidth()/2);
            }
        });
        SpringAnimation scaleYSpringAnimation = new SpringAnimation(getBubbleLayout(), DynamicAnimation.SCALE_Y, ENTER_SCALE_Y);
        scaleYSpringAnimation.getSpring().setStiffness(ENTER_SCALE_Y_STIFFNESS);
        scaleYSpringAnimation.getSpring().setDampingRatio(ENTER_SCALE_Y_DAMPING_RATIO);
        scaleYSpringAnimation.setStartVelocity(ENTER_SCALE_Y_VELOCITY);
        scaleYSpringAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            @Override
            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                getBubbleLayout().setPivotY(getBubbleLayout().getMeasuredHeight()/2);
            }
        });
        // All four animations start together. Alpha finishes after 150 ms, while each spring runs
        // until it settles on its own.
        bubbleAlphaAnimation.start();
        translateYSpringAnimation.start();
        scaleXSpringAnimation.start();
        scaleYSpringAnimation.start();
        // The animators are passed to the base class after they have been started.
        addObjectAnimator(bubbleAlphaAnimation);
        addSpringAnimation(translateYSpringAnimation);
        addSpringAnimation(scaleXSpringAnimation);
        addSpringAnimation(scaleYSpringAnimation);

    }

    @Override
    public void exitAnimation() {
        Log.d(LOGGER_TAG, "Exit Animation Triggered");
        // The pivots are centred again because recast and correct move the pivot to the bottom
        // edge.
        getBubbleLayout().setPivotY(getBubbleLayout().getMeasuredHeight()/2);
        getBubbleLayout().setPivotX(getBubbleLayout().getMeasuredWidth()/2);
        ObjectAnimator bubbleAlphaAnimation = ObjectAnimator.ofFloat(getBubbleLayout(), "alpha", EXIT_ALPHA_VALUE);
        bubbleAlphaAnimation.setDuration(EXIT_ALPHA_DURATION);
        SpringAnimation exitTranslateYAnimation = new SpringAnimation(getBubbleLayout(), DynamicAnimation.TRANSLATION_Y, getOriginalYPosition() + EXIT_Y_OFFSET);
        exitTranslateYAnimation.getSpring().setStiffness(EXIT_TRANSLATE_Y_STIFFNESS);
        exitTranslateYAnimation.getSpring().setDampingRatio(EXIT_TRANSLATE_Y_DAMPING_RATIO);
        exitTranslateYAnimation.setStartVelocity(EXIT_TRANSLATE_Y_VELOCITY);
        SpringAnimation exitScaleXAnimation = new SpringAnimation(getBubbleLayout(), DynamicAnimation.SCALE_X, EXIT_SCALE_X);
        exitScaleXAnimation.getSpring().setStiffness(EXIT_SCALE_X_STIFFNESS);
        exitScaleXAnimation.getSpring().setDampingRatio(EXIT_SCALE_X_DAMPING_RATIO);
        exitScaleXAnimation.setStartVelocity(EXIT_SCALE_X_VELOCITY);
        SpringAnimation exitScaleYAnimation = new SpringAnimation(getBubbleLayout(), DynamicAnimation.SCALE_Y, EXIT_SCALE_Y);
        exitScaleYAnimation.getSpring().setStiffness(EXIT_SCALE_Y_STIFFNESS);
        exitScaleYAnimation.getSpring().setDampingRatio(EXIT_SCALE_Y_DAMPING_RATIO);
        exitScaleYAnimation.setStartVelocity(EXIT_SCALE_Y_VELOCITY);
        // The alpha fade here is 250 ms, longer than the 150 ms fade-in.
        exitTranslateYAnimation.start();
        exitScaleXAnimation.start();
        exitScaleYAnimation.start();
        bubbleAlphaAnimation.start();
        addObjectAnimator(bubbleAlphaAnimation);
        addSpringAnimation(exitTranslateYAnimation);
        addSpringAnimation(exitScaleXAnimation);
        addSpringAnimation(exitScaleYAnimation);
    }

    @Override
    public void resetBubble() {
        Log.d(LOGGER_TAG, "Reset Bubble Triggered");
        // The text view's minimum width is cleared, as revealBackAnimation also does before
        // setting new text.
        getBubbleText().setMinimumWidth(0);
        // Properties are set directly, without animation. For example, an original position of 40
        // gives translationY = -300 + 40 = -260, with scale 0 and alpha 0, which leaves the bubble
        // invisible.
        getBubbleLayout().setTranslationY(RESET_Y_OFFSET + getOriginalYPosition());
        getBubbleLayout().setScaleX(RESET_X_SCALE);
        getBubbleLayout().setScaleY(RESET_Y_SCALE);
        getBubbleLayout().setAlpha(RESET_ALPHA_VALUE);
    }

    @Override
    public void recastAnimation() {
        Log.d(LOGGER_TAG, "Recast Animation Triggered");
        // The pivot is the bottom centre, so the rotation tilts the bubble around its base.
        getBubbleLayout().setPivotY(getBubbleLayout().getMeasuredHeight());
        getBubbleLayout().setPivotX(getBubbleLayout().getMeasuredWidth()/2);
        // The spring rotates the bubble to 10 degrees clockwise. The matching return to 0 happens
        // in recastTiltBackAnimation.
        final SpringAnimation rotateSpring = new SpringAnimation(getBubbleLayout(), DynamicAnimation.ROTATION, RECAST_ROTATION);
        rotateSpring.getSpring().setStiffness(RECAST_STIFFNESS);
        rotateSpring.getSpring().setDampingRatio(RECAST_DAMPING_RATIO);
        rotateSpring.setStartVelocity(RECAST_VELOCITY);
        // The end listener ignores the canceled flag, so the hold timer starts whether the spring
        // settled or was cancelled.
        rotateSpring.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                // Hold the tilt for a moment before springing back
                new CountDownTimer(RECAST_HOLD_TIME, RECAST_HOLD_TIME) {

                    // The tick interval equals the total time, so only onFinish does any work.
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        // Cancelling stops rotateSpring so that it no longer drives ROTATION when
                        // the tilt-back spring takes over the same property.
                        rotateSpring.cancel();
                        recastTiltBackAnimation();
                    }
                }.start();
            }
        });

        rotateSpring.start();
        // The recast effect is started only when the base class returns one. A null value just
        // skips it.
        if(getRecastFx() != null){
            getRecastFx().start();
        }
        addSpringAnimation(rotateSpring);
    }

    private void recastTiltBackAnimation(){
        Log.d(LOGGER_TAG, "Recast Tilt Back Animation Triggered");
        // Springs from the current rotation back to 0 with the same stiffness, damping and
        // velocity as the tilt, so the return overshoots in the same way.
        SpringAnimation tiltBackSpring = new SpringAnimation(getBubbleLayout(), DynamicAnimation.ROTATION, 0);
        tiltBackSpring.getSpring().setStiffness(RECAST_STIFFNESS);
        tiltBackSpring.getSpring().setDampingRatio(RECAST_DAMPING_RATIO);
        tiltBackSpring.setStartVelocity(RECAST_VELOCITY);
        tiltBackSpring.start();
        addSpringAnimation(tiltBackSpring);
    }

    @Override
    public void correctAnimation() {
        Log.d(LOGGER_TAG, "Correct Animation Triggered");
        // The bottom pivot makes the scaleY squash compress the bubble toward its base.
        getBubbleLayout().setPivotY(getBubbleLayout().getMeasuredHeight());
        getBubbleLayout().setPivotX(getBubbleLayout().getMeasuredWidth()/2);
        ObjectAnimator correctAnimationScaleDown = ObjectAnimator.ofFloat(getBubbleLayout(), "scaleY", CORRECT_SCALE_DOWN_START, CORRECT_SCALE_DOWN_END);
        correctAnimationScaleDown.setDuration(CORRECT_SCALE_DOWN_DURATION);
        ObjectAnimator correctAnimationScaleUp = ObjectAnimator.ofFloat(getBubbleLayout(), "scaleY", CORRECT_SCALE_UP_START, CORRECT_SCALE_UP_END);
        correctAnimationScaleUp.setDuration(CORRECT_SCALE_UP_DURATION);
        correctAnimationScaleUp.setInterpolator(new BounceInterpolator());
        // Runs from the original position to 200 px above it over 1000 ms, slowing as it rises
        // (DecelerateInterpolator factor 2). Nothing in this method moves the bubble back down.
        // exitAnimation and resetBubble next compute translationY from getOriginalYPosition()
        // again.
        ObjectAnimator correctAnimationJumpUp = ObjectAnimator.ofFloat(getBubbleLayout(), "translationY", getOriginalYPosition(), getOriginalYPosition() + CORRECT_JUMP_UP_POSITION_OFFSET);
        correctAnimationJumpUp.setInterpolator(new DecelerateInterpolator(CORRECT_JUMP_UP_FACTOR));
        correctAnimationJumpUp.setDuration(CORRECT_JUMP_UP_DURATION);
        ObjectAnimator correctAnimationRotateUpStart = ObjectAnimator.ofFloat(getBubbleLayout(), "rotation", CORRECT_WIGGLE_ROTATION_START, CORRECT_WIGGLE_ROTATION_RIGHT);
        correctAnimationRotateUpStart.setDuration(CORRECT_WIGGLE_DURATION/3/2);
        ObjectAnimator correctAnimationRotateRight = ObjectAnimator.ofFloat(getBubbleLayout(), "rotation", CORRECT_WIGGLE_ROTATION_RIGHT, CORRECT_WIGGLE_ROTATION_LEFT);
        correctAnimationRotateRight.setDuration(CORRECT_WIGGLE_DURATION/3);
        ObjectAnimator correctAnimationRotateLeft = ObjectAnimator.ofFloat(getBubbleLayout(), "rotation", CORRECT_WIGGLE_ROTATION_LEFT, CORRECT_WIGGLE_ROTATION_RIGHT);
        correctAnimationRotateLeft.setDuration(CORRECT_WIGGLE_DURATION/3);
        ObjectAnimator correctAnimationRotateRecenter = ObjectAnimator.ofFloat(getBubbleLayout(), "rotation", CORRECT_WIGGLE_ROTATION_RIGHT, CORRECT_WIGGLE_ROTATION_START);
        correctAnimationRotateRecenter.setDuration(CORRECT_WIGGLE_DURATION/3/2);
        // Timeline: squash 0–100 ms. Bounce-up, jump and the first wiggle leg start at 100 ms. The
        // right swing runs 150–250 ms, the left swing 250–350 ms, and the recentre 350–400 ms. The
        // jump ends at 1100 ms.
        AnimatorSet correctAnimationSet = new AnimatorSet();
        correctAnimationSet.play(correctAnimationScaleDown).before(correctAnimationScaleUp);
        correctAnimationSet.play(correctAnimationJumpUp).with(correctAnimationScaleUp);
        correctAnimationSet.play(correctAnimationRotateUpStart).with(correctAnimationScaleUp);
        correctAnimationSet.play(correctAnimationRotateRight).after(correctAnimationRotateUpStart);
        correctAnimationSet.play(correctAnimationRotateLeft).after(correctAnimationRotateRight);
        correctAnimationSet.play(correctAnimationRotateRecenter).after(correctAnimationRotateLeft);
        correctAnimationSet.start();
        // The correct effect is optional and starts only when it is non-null.
        if(getCorrectFx() != null){
            getCorrectFx().start();
        }
        // The whole AnimatorSet is passed to the base class, not its individual animators.
        addAnimatorSet(correctAnimationSet);
    }

    @Override
    public void revealAnimation(final String newText) {
        // An earlier reveal leaves the bubble at 360, the same face-on pose as 0, where this flip
        // starts.
        getBubbleLayout().setRotationY(getBubbleLayout().getRotationY() % 360);
        // The flip and the shrink both pivot on the centre.
        getBubbleLayout().setPivotY(getBubbleLayout().getMeasuredHeight()/2);
        getBubbleLayout().setPivotX(getBubbleLayout().getMeasuredWidth()/2);
        final SpringAnimation rotateSpring = new SpringAnimation(getBubbleLayout(), DynamicAnimation.ROTATION_Y, REVEAL_FRONT_ROTATION);
        rotateSpring.getSpring().setStiffness(REVEAL_FRONT_ROTATION_STIFFNESS);
        rotateSpring.getSpring().setDampingRatio(REVEAL_FRONT_ROTATION_DAMPING);
        rotateSpring.setStartVelocity(REVEAL_FRONT_ROTATION_VELOCITY);
        // Both scale springs shrink the bubble to half size while it turns. Their target is never
        // changed in this method.
        SpringAnimation scaleXSpring = new SpringAnimation(getBubbleLayout(), DynamicAnimation.SCALE_X, REVEAL_FRONT_SCALE);
        scaleXSpring.getSpring().setStiffness(REVEAL_FRONT_SCALE_STIFFNESS);
        scaleXSpring.getSpring().setDampingRatio(REVEAL_FRONT_SCALE_DAMPING);
        scaleXSpring.setStartVelocity(REVEAL_FRONT_SCALE_VELOCITY);
        SpringAnimation scaleYSpring = new SpringAnimation(getBubbleLayout(), DynamicAnimation.SCALE_Y, REVEAL_FRONT_SCALE);
        scaleYSpring.getSpring().setStiffness(REVEAL_FRONT_SCALE_STIFFNESS);
        scaleYSpring.getSpring().setDampingRatio(REVEAL_FRONT_SCALE_DAMPING);
        scaleYSpring.setStartVelocity(REVEAL_FRONT_SCALE_VELOCITY);

        // Once the bubble is edge-on, swap to the back side with the new text
        rotateSpring.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            @Override
            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                // At 90 degrees the bubble is edge-on and shows no face. The rotation is cancelled
                // there and the back half takes over, while the two scale springs keep running.
                if(value >= 90){
                    rotateSpring.cancel();
                    revealBackAnimation(newText);
                }
            }
        });

        // The scale springs start before the rotation spring, so both are already running when its
        // update listener first fires.
        scaleYSpring.start();
        scaleXSpring.start();
        rotateSpring.start();
        addSpringAnimation(scaleXSpring);
        addSpringAnimation(scaleYSpring);
        addSpringAnimation(rotateSpring);
    }

    private void revealBackAnimation(String newText){
        // Jumping from about 90 to 270 keeps the bubble edge-on, so the jump is not visible.
        // Turning on to 360 then shows the face unmirrored, which a turn on to 180 would not do.
        getBubbleLayout().setRotationY(270);
        // The text changes while the bubble is edge-on, so the swap happens out of view.
        getBubbleText().setMinimumWidth(0);
        getBubbleText().setText(newText);
        // The pivots are recomputed from the current measured size after the text change.
        getBubbleLayout().setPivotY(getBubbleLayout().getMeasuredHeight()/2);
        getBubbleLayout().setPivotX(getBubbleLayout().getMeasuredWidth()/2);
        // Rotates from 270 to 360. The next reveal's modulo turns 360 back into 0 before it
        // starts.
        SpringAnimation rotationSpring = new SpringAnimation(getBubbleLayout(), DynamicAnimation.ROTATION_Y, REVEAL_BACK_ROTATION);
        rotationSpring.getSpring().setStiffness(REVEAL_BACK_ROTATION_STIFFNESS);
        rotationSpring.getSpring().setDampingRatio(REVEAL_BACK_ROTATION_DAMPING);
        rotationSpring.setStartVelocity(REVEAL_BACK_ROTATION_VELOCITY);
        // The scale springs are built now but started from the rotation listener.
        final SpringAnimation scaleXSpring = new SpringAnimation(getBubbleLayout(), DynamicAnimation.SCALE_X, REVEAL_BACK_SCALE);
        scaleXSpring.getSpring().setStiffness(REVEAL_BACK_SCALE_STIFFNESS);
        scaleXSpring.getSpring().setDampingRatio(REVEAL_BACK_SCALE_DAMPING);
        scaleXSpring.setStartVelocity(REVEAL_BACK_SCALE_VELOCITY);
        final SpringAnimation scaleYSpring = new SpringAnimation(getBubbleLayout(), DynamicAnimation.SCALE_Y, REVEAL_BACK_SCALE);
        scaleYSpring.getSpring().setStiffness(REVEAL_BACK_SCALE_STIFFNESS);
        scaleYSpring.getSpring().setDampingRatio(REVEAL_BACK_SCALE_DAMPING);
        scaleYSpring.setStartVelocity(REVEAL_BACK_SCALE_VELOCITY);
        // Scale back up only near the end of the rotation
        rotationSpring.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            // The flag belongs to this listener instance, so each back flip starts its scale
            // springs at most once, even though updates keep arriving above 315.
            boolean hasStartedScaleAnimations = false;
            @Override
            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                // For example, updates at 300 and 312 do nothing. The first update at or above 315
                // starts both springs, and later updates such as 330 skip them because the flag is
                // set.
                if(value >= REVEAL_BACK_SCALE_DELAY_ROTATION && !hasStartedScaleAnimations) {
                    scaleYSpring.start();
                    scaleXSpring.start();
                    hasStartedScaleAnimations = true;
                    addSpringAnimation(scaleYSpring);
                    addSpringAnimation(scaleXSpring);
                }
            }
        });
        // The rotation spring is started and registered with the base class. The scale springs are
        // registered later, when the listener starts them.
        rotationSpring.start();
        addSpringAnimation(rotationSpring);
    }
}
