/*
 * Draws a grid of copies of one drawable, each copy with its own random tilt, vertical nudge and
 * scale, for use in a pull-down chats action. The first `setBounds` call with a non-empty size
 * lays out the grid and rolls the per-cell randomness. `drawIn` and `drawOut` then render the grid
 * growing in or fading out by a progress value, while `spring` adds a damped wobble rotation
 * shared by all cells. `updateDrawable` supplies the image, and nothing is drawn while it is null.
 */
package org.telegram.pepegram.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.util.Random;

import org.telegram.messenger.AndroidUtilities;

public class PullChatsActionBitmapsShader {

    private int minSpaceEvenly = AndroidUtilities.dp(5);
    private int measuredPictureSize = AndroidUtilities.dp(25);
    private int cellSizeWithPaddingHor;
    private int cellSizeWithPaddingVert;
    private Rect measuredPictureRect;
    private int spaceEvenlyHor;
    private int spaceEvenlyVert;

    /**
     * Degrees of extra rotation when `springProgress` is 1; the spring's overshoot makes it swing
     * to the opposite side too.
     */
    private float springAngleRotationMaxDegree = 120f;
    private SpringAnimation springAnimation;
    /**
     * The spring runs on values scaled by this factor, from 1000 toward 0, and the update listener
     * divides them back to a roughly 1-to-0 progress.
     */
    private float springMultiplier = 1000f;
    private float springProgress;

    private Drawable drawable;
    private View parent;
    private Paint backPaint;
    private OvershootInterpolator overshootInterpolator;

    private Picture[][] pictures;

    /**
     * Once true, later `setBounds` calls only record the rect and never redo the layout.
     */
    public boolean wasSetBounds;
    private Rect bounds;


    private int maxRandomOffset = AndroidUtilities.dp(5);
    private float maxRandomScale = 0.6f;
    /**
     * Angles are kept in radians, here ±π/6, and converted to degrees only when drawing.
     */
    private float maxRandomAngle = (float) Math.PI / 6f;

    private final int rowsCount;
    private int pictureMaxSize;
    /**
     * A seed of -1 gives a different layout each time; any other value repeats the same layout.
     */
    private int randomSeed;

    public PullChatsActionBitmapsShader(View parent, int _rowsCount, int _maxSize, int _randomSeed) {
        backPaint = new Paint();
        backPaint.setColor(Color.BLACK);
        backPaint.setStrokeWidth(5);
        overshootInterpolator = new OvershootInterpolator(2);
        bounds = new Rect();
        rowsCount = _rowsCount;
        pictureMaxSize = _maxSize;
        randomSeed = _randomSeed;
        this.parent = parent;
    }


    private void createSpringAnimation() {
        FloatValueHolder floatValueHolder = new FloatValueHolder(springMultiplier);
        springAnimation = new SpringAnimation(floatValueHolder);
        // Stiffness 1500 with damping 0.2 is strongly underdamped, so the value oscillates around
        // 0 several times before settling.
        SpringForce springForce = new SpringForce(0f);
        springForce.setStiffness(1500f);
        springForce.setDampingRatio(0.2f);
        springAnimation.setSpring(springForce);
        springAnimation.addUpdateListener((animation, value, velocity) -> {
            springProgress = value / springMultiplier;
            if (parent != null) parent.invalidate();
        });
        springAnimation.addEndListener((animation, canceled, value, velocity) -> {
            // Resetting to 0 on end or cancel leaves the pictures at their base angles.
            springProgress = 0f;
            if (parent != null) parent.invalidate();
        });
        springAnimation.start();
    }

    /**
     * `setBounds` must already have built `pictures` and `measuredPictureRect` before this runs
     * with a non-null drawable. One drawable is re-bounded and drawn once per cell under nested
     * canvas saves.
     */
    private void drawInternal(Canvas canvas, float progress, boolean isOpen) {
        Drawable d = drawable;
        if (d == null) return;
        canvas.save();
        canvas.translate(spaceEvenlyHor, spaceEvenlyVert);
        // When opening, the grid is fully opaque; when closing, progress fades it out, e.g. 0.5
        // gives alpha 127.
        int a = (int) (isOpen ? 255 : 255 * progress);
        d.setAlpha(a);
        d.setBounds(measuredPictureRect);
        for (int i = 0; i < pictures.length; i++) {
            Picture[] row = pictures[i];
            canvas.save();
            for (int j = 0; j < row.length; j++) {
                Picture picture = row[j];
                canvas.save();
                float s = picture.scale;
                // Opening scales each cell from 20% of its size at progress 0 up to its full
                // random scale at 1, and the overshoot can push it briefly past that.
                if (isOpen) s = s * (0.2f + progress * 0.8f);
                float centerX = measuredPictureRect.width() / 2f;
                float centerY = measuredPictureRect.height() / 2f;
                canvas.scale(s, s, centerX, centerY);
                canvas.rotate(picture.angle * 360f / (2f * (float) Math.PI) - springProgress * springAngleRotationMaxDegree, centerX, centerY);
                canvas.translate(0f, picture.offsetVert);
                d.draw(canvas);
                canvas.restore();
                // The per-cell transforms are undone by the restore above, so this step moves
                // exactly one cell to the right; the row restore and vertical translate below then
                // start the next row.
                canvas.translate(cellSizeWithPaddingHor, 0f);
            }
            canvas.restore();
            canvas.translate(0f, cellSizeWithPaddingVert);
        }
        canvas.restore();
    }

    public void drawIn(Canvas canvas, float progress) {
        drawInternal(canvas, overshootInterpolator.getInterpolation(progress), true);
    }

    public void drawOut(Canvas canvas, float progress) {
        drawInternal(canvas, progress, false);
    }

    public void setBounds(Rect _bounds) {
        bounds.set(_bounds);
        // Empty bounds are ignored, so layout waits for the first call with a real size.
        if (wasSetBounds || _bounds.height() <= 0 || _bounds.width() <= 0) return;
        wasSetBounds = true;

        int sizeWithoutSpaces = rowsCount * pictureMaxSize;
        // Example: 3 rows, max size 100 and height 400 give (400 - 300) / 4 = 25 px gaps, and
        // pictures stay 100 px when 25 is at least `minSpaceEvenly`.
        int vertSpaceEvenly = (_bounds.height() - sizeWithoutSpaces) / (rowsCount + 1);

        if (vertSpaceEvenly < minSpaceEvenly) {
            // If the gaps would be too small, the gaps are fixed at the minimum and the picture
            // shrinks to share what is left, e.g. height 300 gives (300 - 4·min) / 3.
            measuredPictureSize = (_bounds.height() - (rowsCount * minSpaceEvenly + minSpaceEvenly)) / rowsCount;
            spaceEvenlyVert = minSpaceEvenly;
        } else {
            measuredPictureSize = pictureMaxSize;
            spaceEvenlyVert = vertSpaceEvenly;
        }
        measuredPictureRect = new Rect(0, 0, measuredPictureSize, measuredPictureSize);
        cellSizeWithPaddingVert = measuredPictureSize + spaceEvenlyVert;
        // The column count divides the width by the vertical cell pitch. With width 500 and a 125
        // px pitch, that gives 4 columns and a horizontal gap of round(100 / 5) = 20.
        int horCellsCount = (_bounds.width() / cellSizeWithPaddingVert);
        spaceEvenlyHor = Math.round((_bounds.width() - (measuredPictureSize * horCellsCount)) / (float) (horCellsCount + 1));
        cellSizeWithPaddingHor = measuredPictureSize + spaceEvenlyHor;

        pictures = new Picture[rowsCount][horCellsCount];

        Random rand;
        if (randomSeed == -1)
            rand = new Random();
        else
            rand = new Random(randomSeed);

        for (int i = 0; i < rowsCount; i++) {
            Picture[] row = pictures[i];
            for (int j = 0; j < row.length; j++) {
                Picture picture = row[j] = new Picture();
                picture.angle = AndroidUtilities.lerp(-maxRandomAngle, maxRandomAngle, rand.nextFloat());
                picture.offsetVert = AndroidUtilities.lerp(-maxRandomOffset, maxRandomOffset, rand.nextFloat());
                // The scale is drawn uniformly from 0.4 to 1.0.
                picture.scale = 1f - maxRandomScale + AndroidUtilities.lerp(0f, maxRandomScale, rand.nextFloat());
            }
        }
    }

    public void spring() {
        // A running spring is stopped so that only one animation drives `springProgress` at a
        // time.
        if (springAnimation != null && springAnimation.isRunning()) {
            springAnimation.cancel();
        }
        createSpringAnimation();
    }

    private static class Picture {
        float angle;
        float offsetVert;
        float scale;
    }

    public void updateDrawable(Drawable _drawable) {
        drawable = _drawable;
    }


}
