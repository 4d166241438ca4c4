/*
 * A pull-down strip that shows the current pull-to-act choice and cycles to the next one on
 * release or tap. A tap reports the next state's action through onActionChosen, then starts one
 * 300 ms animator. Its 0..1 progress is split into sub-ranges that drive a circle spreading in the
 * next state's colour, an icon transition, a pulse of the arrow button and a title crossfade. When
 * the animator ends, swapState advances the shared currentState/nextState indices into the static
 * stateInfos table and rebuilds the titles. Geometry is recomputed in onSizeChanged, and colours
 * come from the theme in updateColors.
 */
package org.telegram.pepegram.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.pepegram.PepeController;
import org.telegram.ui.ActionBar.Theme;

public abstract class PullChooserView extends View {

    /**
     * Called on a tap that finds no animation running, with the action of nextState, before the
     * transition animation starts.
     */
    public abstract void onActionChosen(int action);

    /**
     * Array order is the cycle order, wrapping from the last entry back to index 0. Entry 0 is the
     * only one with isDefault set. The saved action is matched against the action field, not the
     * index.
     */
    public final static StateInfo[] stateInfos = new StateInfo[] {
            new StateInfo(0,
                    Theme.key_chats_archivePullDownBackground,
                    R.drawable.chats_archive,
                    R.string.PepePullChatsActionSettNoAction,
                    R.string.PepePullChatsActionSettNoAction,
                    true),
            new StateInfo(1,
                    Theme.key_pepePullChatActions_readChats,
                    R.drawable.msg_markread,
                    R.string.PepePullChatsActionSettReadChats,
                    R.string.PepePullChatsActionReadChats,
                    false),
            new StateInfo(2,
                    Theme.key_pepePullChatActions_appUpdate,
                    R.drawable.notification_pepe,
                    R.string.PepePullChatsActionSettCheckUpdates,
                    R.string.PepePullChatsActionCheckUpdates,
                    false)
    };

    /**
     * Parallel to stateInfos by index; the values stay zero until updateColors fills them in.
     */
    private ColorTint[] colors = new ColorTint[stateInfos.length];

    /**
     * Rounded rectangle in view coordinates around the area inside the padding; everything in
     * onDraw is clipped to it.
     */
    private Path clipPath;
    private int clipPathRoundCorner;

    private TextPaint titlePaint;
    /**
     * Indices into stateInfos. nextState is always (currentState + 1) modulo the length, so with
     * three states 2 wraps to 0.
     */
    private int currentState, nextState;

    private int currentTitleX, currentTitleY, currentTitleCenter, nextTitleX, nextTitleY, nextTitleCenter;
    private StaticLayout currentTitleLayout, nextTitleLayout;

    private Path pullPath;
    private Paint pullPathPaint;
    /**
     * The corner radius is half the width, so the top of the track is fully rounded.
     */
    private int pullPathWidth, pullPathCornerRadius;

    private ArrowDrawable arrowDrawable;
    private int smallCircleCenterX, smallCircleCenterY, smallCircleCenterRadius;
    private Paint smallCirclePaint;

    private RectF progressBarRect;
    private int progressBarStrokeWidth;
    private Paint progressBarPaint;

    private Paint bigCirclePaint;
    private Path bigCircleClipPath;
    /**
     * Radius that reaches from the small circle's centre to the top-right corner of the content,
     * so the fully grown circle covers the whole strip.
     */
    private int bigCircleMaxRadius;

    private PullChatsActionBitmapsShader pullChatsActionBitmapsShader;
    private Drawable[] drawables;

    private int paddingHorizontal, paddingVertical;

    /**
     * Sub-ranges of the overall animation progress. For example, bitmapsProgress only moves while
     * animationProgress goes from 0.4 to 1, and the small circle pulse uses the first 40%.
     */
    private float[] circleProgressDuration = new float[] { 0f, .9f },
            bitmapsProgressDuration = new float[] { .4f, 1f},
            smallCircleProgressDuration = new float[] { 0f, .4f };

    /**
     * All derived from animationProgress in the update listener and reset to rest values by
     * resetAnimation.
     */
    private float circleProgress, bitmapsProgress, smallCircleProgress, tintColorChangeProgress, defaultStateProgress;
    private long animationDuration;
    private float animationProgress;
    private ValueAnimator animator;

    public PullChooserView(Context context) {
        super(context);

        for (int i = 0; i < colors.length; i++)
            colors[i] = new ColorTint();

        final int titleSize = AndroidUtilities.dp(16);
        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTypeface(AndroidUtilities.bold());
        titlePaint.setTextSize(titleSize);

        pullPath = new Path();
        pullPathWidth = AndroidUtilities.dp(15);
        pullPathCornerRadius = pullPathWidth / 2;
        pullPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pullPathPaint.setColor(Color.WHITE);
        pullPathPaint.setAlpha(102);

        smallCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallCirclePaint.setColor(Color.WHITE);

        progressBarRect = new RectF();

        progressBarStrokeWidth = AndroidUtilities.dp(2);
        progressBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressBarPaint.setColor(Color.BLUE);
        progressBarPaint.setAlpha(0);
        progressBarPaint.setStrokeWidth(progressBarStrokeWidth);
        progressBarPaint.setStyle(Paint.Style.STROKE);
        progressBarPaint.setStrokeCap(Paint.Cap.ROUND);

        bigCirclePaint = new Paint();
        bigCircleClipPath = new Path();

        arrowDrawable = new ArrowDrawable();

        paddingHorizontal = AndroidUtilities.dp(20);
        paddingVertical = AndroidUtilities.dp(10);

        animationDuration = 300;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(animationDuration);
        // Maps the raw progress onto each sub-range, clamped to 0..1. At 0.65 this gives
        // circleProgress = 0.65 / 0.9 ≈ 0.72 and bitmapsProgress = (0.65 - 0.4) / 0.6 ≈ 0.42,
        // while the small circle range is already complete.
        animator.addUpdateListener(animation -> {
            animationProgress = (float) animator.getAnimatedValue();
            circleProgress = animationProgress <= circleProgressDuration[0] ? 0f :
                    animationProgress >= circleProgressDuration[1] ? 1f :
                            (animationProgress - circleProgressDuration[0]) / (circleProgressDuration[1] - circleProgressDuration[0]);
            bitmapsProgress = animationProgress <= bitmapsProgressDuration[0] ? 0f :
                    animationProgress >= bitmapsProgressDuration[1] ? 1f :
                            (animationProgress - bitmapsProgressDuration[0]) / (bitmapsProgressDuration[1] - bitmapsProgressDuration[0]);

            smallCircleProgress = animationProgress <= smallCircleProgressDuration[0] ? 0f :
                    animationProgress >= smallCircleProgressDuration[1] ? 1f :
                            (animationProgress - smallCircleProgressDuration[0]) / (smallCircleProgressDuration[1] - smallCircleProgressDuration[0]);
            // The tint blend keeps the unfolded value, so it reaches the next tint at 40% and
            // stays there.
            tintColorChangeProgress = smallCircleProgress;
            // Folds the value into a triangle. At animationProgress 0.2 the raw value is 0.5,
            // which is the peak; at 0.4 it folds back to 0, so the button grows and shrinks once.
            smallCircleProgress = smallCircleProgress <= .5f ? smallCircleProgress : 1f - smallCircleProgress;
            // Fraction of the progress ring to draw. Leaving the default state fills the ring from
            // 0 to full, entering it empties the ring, and moving between two non-default states
            // keeps it full.
            defaultStateProgress = stateInfos[currentState].isDefault ? circleProgress : stateInfos[nextState].isDefault ? 1f - circleProgress : 1f;

            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // swapState must come before resetAnimation, because the reset reads the new
                // currentState to choose the resting ring value.
                swapState();
                resetAnimation();
                invalidate();
            }
        });

        clipPath = new Path();
        clipPathRoundCorner = AndroidUtilities.dp(5);

        setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(5), AndroidUtilities.dp(21), 0);
        // A tap during the animation jumps it to its end, which runs onAnimationEnd and so the
        // swap, instead of firing a second action. Otherwise the action is reported first and then
        // the animation plays.
        setOnClickListener(view -> {
            if (animator.isRunning())
                animator.end();
            else {
                onActionChosen(stateInfos[nextState].action);
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                animator.start();
            }
        });

        // Falls back to index 0 when the saved action matches no entry.
        currentState = StateInfo.getCurrentPullChatsStateIndex();
        nextState = (currentState + 1) % stateInfos.length;
        defaultStateProgress = stateInfos[currentState].isDefault ? 0f : 1f;

        // The drawables must exist before updateColors puts the colour filters on them. The
        // layouts must exist before onSizeChanged, which measures them in calculateLayouts.
        createPullChatShader();
        createLayouts();
        updateColors();
    }

    /**
     * Centres each title horizontally and rests its bottom paddingVertical above the content
     * bottom. Example: content width 300 and a line width of 100 give a center of 50 and an x of
     * 100.
     */
    private void calculateLayouts(int width, int height) {
        currentTitleCenter = Math.round(currentTitleLayout.getLineWidth(0) / 2f);
        currentTitleX = Math.round(width / 2f - currentTitleCenter);
        currentTitleY = height - paddingVertical - currentTitleLayout.getHeight();

        nextTitleCenter = Math.round(nextTitleLayout.getLineWidth(0) / 2f);
        nextTitleX = Math.round(width / 2f - nextTitleCenter);
        nextTitleY = height - paddingVertical - nextTitleLayout.getHeight();
    }

    private void calculateShaderSize() {
        // Before the first layout there is no size; onSizeChanged calls this again once one
        // exists.
        if (getWidth() == 0 || getHeight() == 0) return;

        pullChatsActionBitmapsShader.setBounds(new Rect(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    /**
     * Quadratic curves with their control point on each corner round the four corners of the
     * padded area, each by clipPathRoundCorner.
     */
    private void createClipPath() {
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        clipPath.rewind();
        clipPath.moveTo(getPaddingLeft(), getPaddingTop() + clipPathRoundCorner);
        clipPath.rQuadTo(0, -clipPathRoundCorner, clipPathRoundCorner, -clipPathRoundCorner);
        clipPath.rLineTo(getWidth() - hPadding - clipPathRoundCorner * 2, 0);
        clipPath.rQuadTo(clipPathRoundCorner, 0, clipPathRoundCorner, clipPathRoundCorner);
        clipPath.rLineTo(0, getHeight() - vPadding - clipPathRoundCorner * 2);
        clipPath.rQuadTo(0, clipPathRoundCorner, -clipPathRoundCorner, clipPathRoundCorner);
        clipPath.rLineTo(-(getWidth() - hPadding - clipPathRoundCorner * 2), 0);
        clipPath.rQuadTo(-clipPathRoundCorner, 0, -clipPathRoundCorner, -clipPathRoundCorner);
        clipPath.rLineTo(0, -(getHeight() - vPadding - clipPathRoundCorner * 2));
    }

    private void createLayouts() {
        String currentTitle = LocaleController.getString(stateInfos[currentState].title);
        currentTitleLayout = new StaticLayout(currentTitle, titlePaint, AndroidUtilities.displaySize.x, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        String nextTitle = LocaleController.getString(stateInfos[nextState].title);
        nextTitleLayout = new StaticLayout(nextTitle, titlePaint, AndroidUtilities.displaySize.x, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
    }

    private void createPullChatShader() {
        drawables = new Drawable[stateInfos.length];
        for (int i = 0; i < stateInfos.length; i++) {
            // Mutated, so the colour filter set in updateColors stays off the shared resource state.
            drawables[i] = ResourcesCompat.getDrawable(getResources(), stateInfos[i].icon, null).mutate();
        }
        pullChatsActionBitmapsShader = new PullChatsActionBitmapsShader(this, 1, AndroidUtilities.dp(40), 17);
        calculateShaderSize();
        invalidate();
    }

    /**
     * Paint order: current background and outgoing icons, the growing circle in the next colour,
     * incoming icons clipped to that circle, the track, the arrow button, the progress ring, then
     * both titles.
     */
    private void drawPullDrawable(Canvas canvas) {
        boolean hasShader = pullChatsActionBitmapsShader != null;

        canvas.drawColor(colors[currentState].color);

        if (hasShader) {
            pullChatsActionBitmapsShader.updateDrawable(drawables[currentState]);
            // The fraction passed here falls from 1 to 0 as the circle grows.
            pullChatsActionBitmapsShader.drawOut(canvas, 1f - circleProgress);
        }

        canvas.save();
        canvas.translate(smallCircleCenterX, smallCircleCenterY);
        // bigCirclePaint holds the nextState colour, set in swapState and updateColors; with a
        // radius of 0 at rest, nothing is drawn.
        canvas.drawCircle(0, 0, bigCircleMaxRadius * circleProgress, bigCirclePaint);
        canvas.restore();

        // The incoming icons are drawn only while an animation has started, and only inside the
        // circle that has grown so far.
        if (hasShader && animationProgress > 0) {
            canvas.save();
            bigCircleClipPath.rewind();
            bigCircleClipPath.addCircle(smallCircleCenterX, smallCircleCenterY, bigCircleMaxRadius * circleProgress, Path.Direction.CCW);
            canvas.clipPath(bigCircleClipPath);
            pullChatsActionBitmapsShader.updateDrawable(drawables[nextState]);
            pullChatsActionBitmapsShader.drawIn(canvas, bitmapsProgress);
            canvas.restore();
        }

        canvas.save();
        canvas.translate(paddingHorizontal, paddingVertical);
        canvas.drawPath(pullPath, pullPathPaint);
        canvas.restore();

        // The button and ring swell up to 1.2 times their size at the peak of the pulse.
        float scaleBetweenSmallCircleAndProgressBar = 1f + smallCircleProgress * .2f;
        // The arrow and ring colours blend from the current state's tint to the next state's tint
        // over the first 40% of the animation.
        final int arrowColor = ColorUtils.blendARGB(colors[currentState].tint, colors[nextState].tint, tintColorChangeProgress);

        canvas.save();
        canvas.translate(smallCircleCenterX, smallCircleCenterY);
        canvas.scale(scaleBetweenSmallCircleAndProgressBar, scaleBetweenSmallCircleAndProgressBar);
        canvas.drawCircle(0, 0, smallCircleCenterRadius, smallCirclePaint);
        // Scales the 18 dp arrow so that its height matches the circle's diameter, then shifts it
        // by half its height so it is centred on the origin. At density 1 the radius is round(7.5)
        // = 8, so s = 8 / 9 ≈ 0.89.
        float s = smallCircleCenterRadius / (arrowDrawable.intrinsicHeight / 2f);
        canvas.scale(s, s);
        float delta = -1f * arrowDrawable.intrinsicHeight / 2f;
        canvas.translate(delta, delta);
        arrowDrawable.setColor(arrowColor);
        arrowDrawable.draw(canvas);
        canvas.restore();

        canvas.save();
        // The ring's square is the circle's diameter plus the stroke width, so the stroke sits
        // around the white circle. Translating by half its size centres it on the circle.
        canvas.translate(smallCircleCenterX - progressBarRect.width() / 2f, smallCircleCenterY - progressBarRect.height() / 2f);
        canvas.scale(scaleBetweenSmallCircleAndProgressBar, scaleBetweenSmallCircleAndProgressBar, progressBarRect.width() / 2f, progressBarRect.height() / 2f);
        progressBarPaint.setColor(arrowColor);
        // The sweep starts at 12 o'clock and runs clockwise for defaultStateProgress times 360
        // degrees.
        canvas.drawArc(progressBarRect, -90, defaultStateProgress * 360, false, progressBarPaint);
        canvas.restore();

        // The current title shrinks from scale 1 to 0.5 and fades out as the circle grows; the
        // next title does the reverse below.
        float sc = .5f + (1f - circleProgress) * .5f;
        titlePaint.setAlpha((int) (255 * (1f - circleProgress)));
        canvas.save();
        canvas.translate(currentTitleX, currentTitleY);
        canvas.scale(sc, sc, currentTitleCenter, currentTitleLayout.getHeight() / 2f);
        currentTitleLayout.draw(canvas);
        canvas.restore();

        sc = .5f + (circleProgress) * .5f;
        titlePaint.setAlpha((int) (255 * (circleProgress)));
        canvas.save();
        canvas.translate(nextTitleX, nextTitleY);
        canvas.scale(sc, sc, nextTitleCenter, nextTitleLayout.getHeight() / 2f);
        nextTitleLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Returns to the rest pose for the new currentState. The ring stays full unless that state is
     * the default one.
     */
    private void resetAnimation() {
        animationProgress = 0f;
        circleProgress = 0f;
        bitmapsProgress = 0f;
        smallCircleProgress = 0f;
        tintColorChangeProgress = 0f;
        defaultStateProgress = stateInfos[currentState].isDefault ? 0f : 1f;
    }

    /**
     * After advancing, the big circle takes the colour of the new next state. The titles are
     * rebuilt and repositioned because both the current and next text change.
     */
    private void swapState() {
        currentState = nextState;
        nextState = (currentState + 1) % (stateInfos.length);

        bigCirclePaint.setColor(colors[nextState].color);

        createLayouts();
        calculateLayouts(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is applied before the translate because clipPath already contains the padding
        // offsets.
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.translate(getPaddingLeft(), getPaddingTop());
        drawPullDrawable(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int w, int h) {
        int height = AndroidUtilities.dp(60);
        setMeasuredDimension(w, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The track runs from the top padding down to the small circle's centre. With a height of
        // 60 dp and 5 dp of top padding, the content is 55 dp, which gives 55 - 20 - 7.5 = 27.5
        // dp.
        final int height = h - getPaddingTop() - getPaddingBottom();
        final int width = w - getPaddingLeft() - getPaddingRight();
        float progressBarHeight = height - paddingVertical * 2 - pullPathWidth / 2f;

        pullPath.rewind();
        // Rounded top, straight sides and a flat bottom that is hidden under the small circle.
        pullPath.moveTo(0, pullPathCornerRadius);
        pullPath.rQuadTo(0, -pullPathCornerRadius, pullPathCornerRadius, -pullPathCornerRadius);
        pullPath.rLineTo(pullPathWidth - pullPathCornerRadius * 2, 0);
        pullPath.rQuadTo(pullPathCornerRadius, 0, pullPathCornerRadius, pullPathCornerRadius);
        pullPath.rLineTo(0, progressBarHeight - pullPathCornerRadius);
        pullPath.rLineTo(-pullPathWidth, 0);
        pullPath.rLineTo(0, -progressBarHeight + pullPathCornerRadius);

        smallCircleCenterRadius = Math.round(pullPathWidth / 2f);
        smallCircleCenterX = paddingHorizontal + smallCircleCenterRadius;
        smallCircleCenterY = Math.round(paddingVertical + progressBarHeight);
        // Euclidean distance from the circle's centre to the point (width, 0), the content corner
        // farthest from it.
        bigCircleMaxRadius = Math.round((float) Math.pow(Math.pow(width - smallCircleCenterX, 2) + Math.pow(smallCircleCenterY, 2), .5f));

        float rSize = smallCircleCenterRadius * 2 + progressBarStrokeWidth;
        progressBarRect.set(0, 0, rSize, rSize);

        calculateLayouts(width, height);
        calculateShaderSize();
        createClipPath();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each ACTION_UP is turned into a click and consumed; all other events take the default
        // handling.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Ignored while the transition runs, and it acts only on the current state's drawable.
     */
    public void performSpringAnimation() {
        if (animator.isRunning()) return;

        if (pullChatsActionBitmapsShader != null && drawables != null && drawables.length > 0) {
            pullChatsActionBitmapsShader.updateDrawable(drawables[currentState]);
            pullChatsActionBitmapsShader.spring();
        }
    }

    /**
     * Rereads each state's theme colour and derives its tint with darkerColor at a factor of 0.8.
     * Call it again after a theme change so the icon filters and the circle paint follow.
     */
    public void updateColors() {
        for (int i = 0; i < stateInfos.length; i++) {
            int color = Theme.getColor(stateInfos[i].colorKey);
            int colorTint = AndroidUtilities.darkerColor(color, .8f);
            this.colors[i].color = color;
            this.colors[i].tint = colorTint;
            // Paints the icon in the tint color, keeping only its alpha
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(new float[] {
                    0, 0, 0, 0, Color.red(colorTint),
                    0, 0, 0, 0, Color.green(colorTint),
                    0, 0, 0, 0, Color.blue(colorTint),
                    0, 0, 0, 1, 0 });

            if (drawables != null && drawables.length > 0)
                drawables[i].setColorFilter(colorFilter);
        }

        // Refreshes the big circle, which otherwise keeps the colour it was given before the theme
        // change.
        bigCirclePaint.setColor(colors[nextState].color);
        invalidate();
    }

    /**
     * A state's background colour and the darker tint used for its icon, arrow and ring.
     */
    private static class ColorTint {
        int color;
        int tint;
    }

    /**
     * One entry in the pull cycle. The title is the label that is drawn, and colorKey is a Theme
     * key for the background.
     */
    public static class StateInfo {
        public int action;
        public int colorKey;
        public int icon;
        public int title;
        public int releaseTitle;
        public boolean isDefault;

        public StateInfo(int action,
                         int colorKey,
                         int icon,
                         int title,
                         int releaseTitle,
                         boolean isDefault) {
            this.action = action;
            this.colorKey = colorKey;
            this.icon = icon;
            this.title = title;
            this.releaseTitle = releaseTitle;
            this.isDefault = isDefault;
        }

        /**
         * Linear search for the entry whose action equals the saved setting; it returns 0 when
         * there is no match.
         */
        public static int getCurrentPullChatsStateIndex() {
            for (int i = 0; i < stateInfos.length; i++)
                if (stateInfos[i].action == PepeController.pullChatsAction) return i;

            return 0;
        }
    }

    /**
     * An arrow pointing up, a filled triangle above a small bar, drawn inside an 18 dp square. Its
     * colour comes only from setColor.
     */
    private static class ArrowDrawable extends Drawable {

        private Path path = new Path();
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Records the density the path was built for, so draw can rebuild the path if the density
         * changes.
         */
        private float lastDensity;

        public int intrinsicHeight = AndroidUtilities.dp(18);

        public ArrowDrawable() {
            updatePath();
            setBounds(0, 0, getIntrinsicHeight(), getIntrinsicHeight());
        }

        private void updatePath() {
            int totalWidth = AndroidUtilities.dp(18);
            path.reset();
            // The apex sits at the horizontal centre near the top, and the base lies across the 9
            // dp line.
            path.moveTo(totalWidth >> 1, AndroidUtilities.dpf2(4.98f));
            path.lineTo(AndroidUtilities.dpf2(4.95f), AndroidUtilities.dpf2(9));
            path.lineTo(totalWidth - AndroidUtilities.dpf2(4.95f), AndroidUtilities.dpf2(9));
            path.lineTo(totalWidth >> 1, AndroidUtilities.dpf2(4.98f));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(AndroidUtilities.dpf2(1));
            lastDensity = AndroidUtilities.density;
        }

        @Override
        public void draw(Canvas canvas) {
            if (lastDensity != AndroidUtilities.density)
                updatePath();

            canvas.save();
            // Shifted down by 1 dp from the bounds origin.
            canvas.translate(getBounds().left, getBounds().top + AndroidUtilities.dp(1));
            canvas.drawPath(path, paint);
            int totalWidth = AndroidUtilities.dp(18);
            canvas.drawRect(AndroidUtilities.dpf2(7.56f), AndroidUtilities.dpf2(8f), totalWidth - AndroidUtilities.dpf2(7.56f), AndroidUtilities.dpf2(11.1f), paint);
            canvas.restore();
        }

        /**
         * Alpha and colour-filter requests are ignored; the caller sets the final colour through
         * setColor on every frame.
         */
        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        @Override
        public int getIntrinsicWidth() {
            // Square: the width mirrors the height.
            return getIntrinsicHeight();
        }

        public void setColor(int color) {
            paint.setColor(color);
        }
    }

}
