/*
 * Animates five balls on a transparent view while audio is recorded, and stops recording when the
 * view is tapped. beginDisplay() brings the balls in from one side and starts two handlers. One
 * redraws about every 33 ms. The other reads Level.LAST_AUDIO_SAMPLE_VOLUME every 150 ms and sends
 * the balls above or below the centre line, alternating each time. Each motion is a PointAnimation
 * that its ball advances on every onDraw(), and a new moveTo() replaces it from where the ball is;
 * endDisplay() stops polling, gathers and fades the balls, then stops redrawing.
 */
package com.renlevik.android.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.renlevik.android.networking.ASRRequestFactory;
import com.renlevik.learn.R;
import com.renlevik.learn.app.SayHiLearnApplicationContext;

import java.util.ArrayList;

/**
 * Creates an animation used  to show audio recording. An animation is shown
 * according to the relative volume level of the current audio sample. The
 * volume level is determined by Level.
 * 
 * 
 */
public class RecordingAnimationCanvasView extends View {
    
    public static enum UserPosition {
        UNKNOWN_USER,
        PRIMARY_USER,
        SECONDARY_USER
    }

    private static final String LOGGER_TAG          = "RecordingAnimCanvasView";
    /**
     * Shared by every instance and only ever incremented, once per ball created.
     */
    private static int          NUM = 0;
    private static final float  DISPLAY_FIRST_TIER_MOVE_SCALE = 0.95f;
    private static final float  DISPLAY_SECOND_TIER_MOVE_SCALE = 0.5f;
    private static final float  DISPLAY_HEIGHT_FACTOR = 1.0f;
    private static final float  DISPLAY_SILENCE_LEVEL = 0.2f;
    private static final float  DISPLAY_FIRST_TIER_DELAY = 0.0f;
    private static final float  DISPLAY_SECOND_TIER_DELAY = 0.0f;
    private static final float  DISPLAY_UPDATE_FREQUENCY_SEC = 0.15f;
    /**
     * 150 ms; also the duration of each level move, so a move is due to finish as the next poll
     * arrives.
     */
    private static final long   DISPLAY_UPDATE_FREQUENCY = (long)(DISPLAY_UPDATE_FREQUENCY_SEC * 1000);
    private static final long   CANVAS_REFRESH_FREQUENCY = 33;         //30fps
    private static final float INTER_BALL_ENTER_DELAY = 0.1f;
    private static final float INTER_BALL_EXIT_DELAY = 0.1f;
    public static final long TRANSITION_TIME = 300;
    private ArrayList<RecordingBall>         displayBalls = new ArrayList<>();
    private boolean ballSwingUp;
    private UserPosition currentDisplayingUserPosition;
    private final Paint backgroundPaint = new Paint();
    private Runnable canvasRefreshRunnable;
    private Runnable pollVADRunndable;
    /**
     * Both handlers use the looper of the thread that constructs the view, where invalidate() and
     * the ball updates then run.
     */
    private Handler canvasRefreshHandler = new Handler();
    private Handler pollVADHandler = new Handler();

    public RecordingAnimationCanvasView(Context context) {
        super(context);
        init();
    }

    public RecordingAnimationCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordingAnimationCanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21)
    public RecordingAnimationCanvasView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    protected void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LOGGER_TAG, "Manually stopped recording.");
                ASRRequestFactory.stopRecording();
            }
        });

        canvasRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                invalidate();
                // Reposts itself, so redrawing continues until endDisplay() or beginDisplay()
                // removes it.
                canvasRefreshHandler.postDelayed(canvasRefreshRunnable, CANVAS_REFRESH_FREQUENCY);
            }
        };

        if (SayHiLearnApplicationContext.isTakingScreenshots()) {
            pollVADRunndable = new Runnable() {
                @Override
                public void run() {
                    // Runs once, without reposting, to hold the balls at a fixed 0.8 level for
                    // still images.
                    ballSwingUp = true;
                    updateDisplayWithLevel( 0.8f );
                }
            };
        } else {
            pollVADRunndable = new Runnable() {
                @Override
                public void run() {
                    updateDisplayWithLevel( (float) Level.LAST_AUDIO_SAMPLE_VOLUME );
                    pollVADHandler.postDelayed(pollVADRunndable, DISPLAY_UPDATE_FREQUENCY);
                }
            };
        }

        backgroundPaint.setAntiAlias( true );
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.TRANSPARENT);

        // Positions set here are overwritten by beginDisplay() before any ball is shown.
        for( int i = 0; i < 5; ++i ) {
            RecordingBall newBall = new RecordingBall();
            newBall.position.x = getWidth() * 0.5f;
            newBall.position.y = getHeight() * 0.5f;
            displayBalls.add(newBall);
        }
    }

    public void beginDisplay(UserPosition userPosition) {
        Configuration config = getResources().getConfiguration();
        currentDisplayingUserPosition = userPosition;

        float paddingBetweenBalls;
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            // With a left-to-right layout the spacing is positive only for the primary user, and
            // with right-to-left only for the secondary user; its sign decides which end of the
            // row ball 0 takes.
            paddingBetweenBalls = displayBalls.get(0).ballSize() * 2 * (currentDisplayingUserPosition == UserPosition.PRIMARY_USER ? 1 : -1);
        } else {
            paddingBetweenBalls = displayBalls.get(0).ballSize() * 2 * (currentDisplayingUserPosition == UserPosition.SECONDARY_USER ? 1 : -1);
        }

        int ballColor = ContextCompat.getColor(getContext(), R.color.white);
        if (currentDisplayingUserPosition == UserPosition.SECONDARY_USER) {
            ballColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
        }

        // Centres the row: balls sit at start + i * padding for i = 0..4, so ball 2 lands in the
        // middle. Example: width 1000, ball size 20, primary user left to right gives padding 40,
        // start 500 - 80 = 420, and balls at 420, 460, 500, 540, 580.
        float recordingBallXPos = (getWidth() / 2) - (paddingBetweenBalls * 2);

        // Balls start here, at a quarter or three quarters of the width, and travel to their row
        // positions.
        final PointF animationEndPoint;
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            if (currentDisplayingUserPosition == UserPosition.SECONDARY_USER) {
                animationEndPoint = new PointF(getWidth() * 0.75f, getHeight() / 2);
            } else {
                animationEndPoint = new PointF(getWidth() * 0.25f, getHeight() / 2);
            }
        } else {
            if (currentDisplayingUserPosition == UserPosition.SECONDARY_USER) {
                animationEndPoint = new PointF(getWidth() * 0.25f, getHeight() / 2);
            } else {
                animationEndPoint = new PointF(getWidth() * 0.75f, getHeight() / 2);
            }
        }

        for( int loop2 = 0; loop2 < displayBalls.size(); ++loop2 ) {
            RecordingBall ball = displayBalls.get(loop2);
            ball.paint = new Paint();
            ball.paint.setAntiAlias(true);
            ball.paint.setStyle(Paint.Style.FILL);
            ball.paint.setColor(ballColor);
            ball.position.y = animationEndPoint.y;
            ball.position.x = animationEndPoint.x;
            // Alpha 0 is set before moveTo() so the animation fades each ball in from invisible.
            ball.paint.setAlpha(0);
            // Each entry lasts 0.1 s, with delays of 0.5, 0.4, 0.3, 0.2 and 0.1 s for balls 0 to
            // 4, so ball 4 leaves first and ball 0 last.
            ball.moveTo(new PointF(recordingBallXPos + (paddingBetweenBalls * loop2), animationEndPoint.y),
                        255,
                        INTER_BALL_ENTER_DELAY,
                        (displayBalls.size() * INTER_BALL_ENTER_DELAY) - (INTER_BALL_ENTER_DELAY * loop2));
        }

        // Drops what an endDisplay() still has pending, so it cannot fade or stop this display.
        canvasRefreshHandler.removeCallbacksAndMessages(null);
        canvasRefreshHandler.post(canvasRefreshRunnable);
        // Level polling starts after 500 ms, when ball 0 begins its entry; postionBall() keeps
        // each ball's target x, so an unfinished entry still reaches its place.
        pollVADHandler.postDelayed(pollVADRunndable, 100L * displayBalls.size());
    }

    public void endDisplay() {
        // The balls gather where they entered: at a quarter of the width, or at three quarters
        // for the secondary user, mirrored in a right-to-left layout as in beginDisplay().
        final PointF animationEndPoint = new PointF(getWidth() * 0.25f, getHeight() / 2);
        if ((currentDisplayingUserPosition == UserPosition.SECONDARY_USER)
                == (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR)) {
            animationEndPoint.x = getWidth() * 0.75f;
        }

        for (RecordingBall ball : displayBalls) {
            // moveTo() replaces any level move in progress; the balls converge on the end point
            // over 0.1 s at full alpha.
            ball.moveTo(animationEndPoint, 255, INTER_BALL_EXIT_DELAY, 0);
        }
        // After 100 ms the move is replaced by a 75 ms fade to alpha 0 in place. Redrawing stops
        // at 175 ms, when that fade is due to end, with a last frame of the balls faded out.
        canvasRefreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (RecordingBall ball : displayBalls) {
                    ball.moveTo(animationEndPoint, 0, 0.075f, 0);
                }
            }
        }, 100);

        canvasRefreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                canvasRefreshHandler.removeCallbacks(canvasRefreshRunnable);
                for (RecordingBall ball : displayBalls) {
                    ball.stopAnimation();
                    ball.paint.setAlpha(0);
                }
                invalidate();
            }
        }, 175);
        // Stops level updates at once so they do not replace the exit moves.
        pollVADHandler.removeCallbacks(pollVADRunndable);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Each ball advances its own animation before drawing, so motion is tied to the redraw
        // rate.
        for( RecordingBall ball : displayBalls ) {
            ball.update( canvas );
        }
    }

    private void updateDisplayWithLevel( float levelPercent ) {
        Log.i(LOGGER_TAG, Float.toString(levelPercent));
        // NaN and levels up to 0.2 flatten all balls onto the centre line.
        if ((levelPercent <= DISPLAY_SILENCE_LEVEL) || Float.isNaN(levelPercent)) {
            animateBallsForLevel(0.0f);
            // Set after animateBallsForLevel() has flipped the flag, so the next level above 0.2
            // always swings up first.
            ballSwingUp = true;
        } else {
            animateBallsForLevel(levelPercent);
        }
    }

    private void animateBallsForLevel(float level) {
        // Ball 2 in the middle moves fully, its neighbours 1 and 3 by 95% and the outer balls 0
        // and 4 by half, all in the same direction.
        postionBall(displayBalls.get(2), level, 0, ballSwingUp);
        postionBall(displayBalls.get(1), level * DISPLAY_FIRST_TIER_MOVE_SCALE, 0, ballSwingUp);
        postionBall(displayBalls.get(3), level * DISPLAY_FIRST_TIER_MOVE_SCALE, 0, ballSwingUp);
        postionBall(displayBalls.get(0), level * DISPLAY_SECOND_TIER_MOVE_SCALE, 0, ballSwingUp);
        postionBall(displayBalls.get(4), level * DISPLAY_SECOND_TIER_MOVE_SCALE, 0, ballSwingUp);
        // Flipping on each call makes consecutive loud levels alternate above and below the
        // centre.
        ballSwingUp = !ballSwingUp;
    }

    private void postionBall(RecordingBall ball, float level, float delay, boolean swingUp) {
        float viewCenterHeight = getHeight() / 2;
        // At level 1 the ball's edge touches the top or bottom of the view, since the radius is
        // half the ball size. Example: height 200 and ball size 20 give centre 100 and maxHeight
        // 90, and level 0.5 swinging up gives y = 55.
        float maxHeight = viewCenterHeight - (ball.ballSize() / 2.0f);
        PointF destinationMarker = new PointF(ball.position.x, ball.position.y);
        if( ball.pointAnimation != null )
            destinationMarker.x = ball.pointAnimation.destinationPoint.x;
        if (swingUp) {
            destinationMarker.y = viewCenterHeight - (level * maxHeight * DISPLAY_HEIGHT_FACTOR);
        } else {
            destinationMarker.y = viewCenterHeight + (level * maxHeight * DISPLAY_HEIGHT_FACTOR);
        }
        ball.moveTo(destinationMarker, 255, DISPLAY_UPDATE_FREQUENCY_SEC, delay);
    }

    // Stores data for a ball
    private class RecordingBall {
        public int num = ++NUM;
        public Paint paint;
        public PointF position;
        public PointAnimation pointAnimation;

        public RecordingBall() {
            this.paint = new Paint();
            this.position = new PointF();
        }

        public float ballSize() {
            // Read from the dimension resource on every call, including each draw.
            return getResources().getDimensionPixelSize(R.dimen.recording_ball_size);
        }

        public void stopAnimation() {
            pointAnimation = null;
        }

        public void moveTo( PointF destinationPoint, int destinationAlpha, float duration, float delay ) {
            // The animation gets the ball's own position and paint objects and changes them in
            // place, starting from their current values.
            pointAnimation = new PointAnimation( position, destinationPoint, paint, destinationAlpha, duration, delay );
        }

        public void update( Canvas canvas ) {
            if( pointAnimation != null ) {
                if (!pointAnimation.animate()) {
                    // A finished animation is dropped, leaving the ball at its destination.
                    pointAnimation = null;
                }
            }

            // Drawn on every frame, even at alpha 0.
            canvas.drawCircle(position.x, position.y, ballSize() / 2, paint);
        }
    };

    // Used to animate the locuction of an object between points
    private class PointAnimation {
        /**
         * Same objects as the ball's position and paint; animate() writes to them directly.
         */
        public PointF movePoint;
        private PointF startPoint;
        private PointF destinationPoint;
        public Paint adjustPaint;
        private int startAlpha;
        private int destinationAlpha;

        private long startTime;
        private long animationDurration;
        private long animationDelay;

        public PointAnimation( PointF movePoint, PointF destinationPoint, Paint adjustPaint, int destinationAlpha, float animationDurration, float animationDelay ) {
            this.startTime = System.currentTimeMillis();
            // Seconds are converted to whole milliseconds by truncation, for example 0.075 s
            // becomes 75 ms.
            this.animationDelay = (long)(animationDelay*1000);
            this.animationDurration = (long)(animationDurration*1000);

            this.movePoint = movePoint;
            this.startPoint = new PointF( this.movePoint.x, this.movePoint.y );
            this.destinationPoint = destinationPoint;
            this.adjustPaint = adjustPaint;
            // Taken from the paint now, so a move started mid-fade continues from the current
            // alpha.
            this.startAlpha = this.adjustPaint.getAlpha();
            this.destinationAlpha = destinationAlpha;
        }

        public boolean animate() {
            long currentTime = System.currentTimeMillis();
            // Until the delay has passed nothing changes and true is returned, so a ball waiting
            // to enter stays invisible at alpha 0.
            if( currentTime > startTime + animationDelay ) {
                // Linear progress: 40 ms into a 100 ms move gives 0.4, and an alpha going from 0
                // to 255 becomes 102. A zero duration makes this infinite, which the check below
                // clamps to 1.
                float percentScalar = (currentTime - (startTime + animationDelay)) / (float)animationDurration;
                boolean animating = true;
                if( percentScalar >= 1.0f ) {
                    animating = false;
                    // Clamping makes the last frame land exactly on the destination position and
                    // alpha.
                    percentScalar = 1.0f;
                }

                movePoint.x = startPoint.x + (percentScalar*(destinationPoint.x - startPoint.x));
                movePoint.y = startPoint.y + (percentScalar*(destinationPoint.y - startPoint.y));
                adjustPaint.setAlpha( (int)(startAlpha + (percentScalar*(destinationAlpha - startAlpha) )) );

                return animating;
            }

            return true;
        }
    }
}
