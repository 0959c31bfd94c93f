/*
 * Robolectric tests that run PongGameActivity with native graphics and check what it draws by
 * reading the bitmaps the shadow surface keeps as frames. Setup builds the activity, takes the
 * surface and score views as the first two children of the content view, and waits for a first
 * frame. Each test then polls frames through waitFor, which also idles the main looper so that
 * work posted by the game thread runs. ball() finds the ball from white pixels above the paddle.
 * Frames are compared by identity, since each drawn frame is a new Bitmap.
 */
package com.example.pong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PongGameActivityTest {
    /**
     * Opaque ARGB values, as Bitmap.getPixel returns them.
     */
    private static final int WHITE = 0xffffffff, BLACK = 0xff000000;
    private ActivityController<PongGameActivity> mController;
    private SurfaceView mView;
    private TextView mScoreView;
    private ShadowDisplaySurfaceView mDisplay;
    private int mWidth, mHeight;

    @Before
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // view has its size here.
        mController = Robolectric.buildActivity(PongGameActivity.class).setup();
        ViewGroup content = mController.get().findViewById(android.R.id.content);
        mView = (SurfaceView) content.getChildAt(0);
        mScoreView = (TextView) content.getChildAt(1);
        mDisplay = Shadow.extract(mView);
        mWidth = mView.getWidth();
        mHeight = mView.getHeight();
        // Every test starts with at least one drawn frame.
        waitFor(() -> frame() != null);
    }

    @After
    public void stop() {
        // Pausing stops the drawing, so the game does not go on drawing after the test.
        mController.pause();
    }

    @Test
    public void startsFullScreenWithScoreLabel() throws Exception {
        Window window = mController.get().getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The surface fills the whole root view.
        assertTrue(mWidth > 0 && mWidth == mView.getRootView().getWidth() && mHeight == mView.getRootView().getHeight());
        assertEquals(WHITE, mScoreView.getCurrentTextColor());
        // A few frames on, with no touch, the game has not ended before the view had its size.
        Thread.sleep(100);
        // Runs the score updates posted to the main thread before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Score: 0", mScoreView.getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void drawsBallAndCentredPaddleInWhiteOnBlack() {
        Bitmap frame = frame();
        // The paddle is 150 by 20 px, centred across and with its top 100 px above the bottom.
        int left = mWidth / 2 - 75, top = mHeight - 100;
        assertEquals(BLACK, frame.getPixel(0, 0));
        assertEquals(WHITE, frame.getPixel(left, top));
        assertEquals(WHITE, frame.getPixel(left + 149, top + 19));
        // The ball, 40 px across, starts in the middle and moves 5 px down and right per frame.
        int[] ball = ball(frame);
        // The box spans about 38 px (within 2, allowing for edge pixels) and is square.
        assertTrue(Math.abs(ball[2] - ball[0] - 38) <= 2 && ball[3] - ball[1] == ball[2] - ball[0]);
        // Equal offsets from the centre in x and y mean the ball has moved the same distance right
        // as down.
        assertEquals(ball[0] - mWidth / 2, ball[1] - mHeight / 2);
    }

    @Test
    public void paddleFollowsTouchAndBallBouncesOffPaddleAndEdges() throws Exception {
        // The paddle goes where the ball first came below its top, once the ball is past it.
        waitFor(() -> ball(frame())[1] > mHeight - 115);
        // With mHeight 800: (400 − 100) / 5 * 5 + 5 = 305, so x lies 305 px right of centre; the
        // integer division keeps whole 5 px steps.
        int x = mWidth / 2 + (mHeight / 2 - 100) / 5 * 5 + 5;
        mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        Bitmap before = frame();
        // A new Bitmap object means at least one more frame has been drawn since the touch.
        waitFor(() -> frame() != before);
        assertEquals(WHITE, frame().getPixel(x - 75, mHeight - 100));
        assertEquals(BLACK, frame().getPixel(x - 76, mHeight - 100));
        // Off the paddle, the ball turns at the right edge, then at the top.
        int[] seen = {0, mHeight};
        waitFor(() -> {
            int[] ball = ball(frame());
            seen[0] = Math.max(seen[0], ball[0]);
            seen[1] = Math.min(seen[1], ball[3]);
            // Ends once the left edge got within 25 px of the right edge and has moved back, and
            // the bottom got within 25 px of the top and is now more than 50 px lower.
            return seen[0] >= mWidth - 25 && ball[0] < seen[0] && seen[1] <= 25 && ball[3] > seen[1] + 50;
        });
        assertEquals("Score: 1", mScoreView.getText().toString());
    }

    @Test
    public void missShowsGameOverAndStopsDrawing() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Game Over!", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Lets any frame already being drawn land before the frame is sampled.
        Thread.sleep(100);
        Bitmap last = frame();
        Thread.sleep(200);
        // The same object 200 ms later means no frame was posted in that time.
        assertSame(last, frame());
    }

    @Test
    public void pauseStopsDrawingAndResumeGoesOn() throws Exception {
        // The ball is at least 30 px right of centre, so it is already moving when the game is
        // paused.
        waitFor(() -> ball(frame())[0] >= mWidth / 2 + 30);
        mController.pause();
        Bitmap paused = frame();
        Thread.sleep(200);
        assertSame(paused, frame());
        mController.resume();
        waitFor(() -> frame() != paused);
        int step = ball(frame())[0] - ball(paused)[0];
        // A step of 1 to 15 px means the ball went on from where it was paused, moving right.
        assertTrue(step > 0 && step <= 15);
    }

    private Bitmap frame() {
        return mDisplay.getLastFrame();
    }

    /** The ball: the box {left, top, right, bottom} of the white pixels above the paddle. */
    private int[] ball(Bitmap frame) {
        // Starts inverted so that min and max take the first white pixel; if nothing is white, the
        // result stays {mWidth, mHeight, -1, -1}.
        int[] box = {mWidth, mHeight, -1, -1};
        // Rows stop at mHeight − 100, the paddle's top, so paddle pixels never count.
        for (int y = 0; y < mHeight - 100; y++) {
            for (int x = 0; x < mWidth; x++) {
                if (frame.getPixel(x, y) == WHITE) {
                    // Rows are scanned downwards, so the last white row found is the bottom.
                    box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), y};
                }
            }
        }
        return box;
    }

    /** Waits up to 10 s, running what the game thread posts to the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Polls every 5 ms and fails the assertion once 10 s have passed.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
