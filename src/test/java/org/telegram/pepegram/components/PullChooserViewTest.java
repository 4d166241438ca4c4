/*
 * Renders a PullChooserView subclass inside a launched activity and checks it by its pixels: the
 * most common colour in a drawn bitmap tells which action the chooser shows. Each tap reports the
 * next action through onActionChosen, which also stores it with PepeController.setPullChatsAction.
 * setUp pauses the Choreographer, so frames run only as animate steps the main looper forward in
 * 16 ms slices, and an animation can be caught midway.
 */
package org.telegram.pepegram.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.pepegram.PepeController;
import org.telegram.pepegram.TestState;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PullChooserViewTest {

    /** The host's chooser: stores the chosen action as the chats list does. */
    static class Chooser extends PullChooserView {
        final List<Integer> chosen = new ArrayList<>();

        Chooser(Context context) {
            super(context);
        }

        @Override
        public void onActionChosen(int action) {
            chosen.add(action);
            PepeController.setPullChatsAction(action);
        }
    }

    /**
     * The tests treat each index as an action number, 0, 1 and 2, so the background colour shows
     * which action is on screen.
     */
    private static final int[] stateColors = {
        Theme.getColor(Theme.key_chats_archivePullDownBackground),
        Theme.getColor(Theme.key_pepePullChatActions_readChats),
        Theme.getColor(Theme.key_pepePullChatActions_appUpdate),
    };

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        // Frames then run only as the test's clock advances, so an animation can be seen midway.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The 50 ms of frames give the new view its layout before the tests read its size or draw it
     * into a bitmap.
     */
    private static Chooser create() {
        var activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        var view = new Chooser(activity);
        activity.setContentView(view);
        animate(50);
        return view;
    }

    private static Bitmap render(Chooser view) {
        var bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour that covers most of the view: its background. */
    private static int background(Chooser view) {
        // Counts the colour of every pixel and returns the colour with the highest count.
        var bitmap = render(view);
        var counts = new HashMap<Integer, Integer>();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                counts.merge(bitmap.getPixel(x, y), 1, Integer::sum);
            }
        }
        return counts.entrySet().stream().max(java.util.Map.Entry.comparingByValue()).get().getKey();
    }

    private static void tap(Chooser view) {
        // Sends only an ACTION_UP at (10, 10), with no ACTION_DOWN before it; the tests count on
        // that alone registering as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Advances the clock frame by frame. */
    private static void animate(long millis) {
        // Durations round up to whole 16 ms steps: 50 ms runs four steps, t = 0, 16, 32 and 48,
        // which is 64 ms in all.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void tapReportsAndShowsTheNextAction() {
        var view = create();
        // A chooser created right after reset shows action 1, so the colour at index 1 covers most
        // of the view.
        assertEquals(AndroidUtilities.dp(60), view.getHeight());
        assertEquals(stateColors[1], background(view));

        tap(view);
        animate(400);

        // One tap moves from action 1 to action 2, reports it exactly once and stores it in
        // PepeController; 400 ms is enough for the new colour to cover most of the view.
        assertEquals(List.of(2), view.chosen);
        assertEquals(2, PepeController.pullChatsAction);
        assertEquals(stateColors[2], background(view));
    }

    @Test
    public void tapsCycleAndATapDuringTheAnimationOnlyEndsIt() {
        // An action outside 0 to 2 is drawn with action 0's colour, and the next tap goes on to
        // action 1.
        PepeController.pullChatsAction = 7;
        var view = create();
        assertEquals(stateColors[0], background(view));

        for (int i = 0; i < 3; i++) {
            tap(view);
            animate(400);
        }
        // Three taps wrap around from 1 to 2 and back to 0.
        assertEquals(List.of(1, 2, 0), view.chosen);
        assertEquals(stateColors[0], background(view));

        tap(view);
        // After only 100 ms the fourth tap's action is already reported, but the old colour still
        // covers most of the view.
        animate(100);
        assertEquals(List.of(1, 2, 0, 1), view.chosen);
        assertEquals(stateColors[0], background(view));
        // A tap while the animation runs reports nothing new and jumps to its end, so action 1's
        // colour shows at once.
        tap(view);
        assertEquals(List.of(1, 2, 0, 1), view.chosen);
        assertEquals(stateColors[1], background(view));
    }

    @Test
    public void springMovesTheIconsAndSettles() {
        var view = create();
        var resting = render(view);

        // 50 ms into the spring the drawing differs from the resting one, and after 3 s of frames
        // it is identical again.
        view.performSpringAnimation();
        animate(50);
        assertFalse(resting.sameAs(render(view)));

        animate(3000);
        assertTrue(resting.sameAs(render(view)));
    }
}
