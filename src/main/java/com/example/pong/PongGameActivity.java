/*
 * A full-screen Pong-style activity whose SurfaceView runs its own loop thread, which moves the
 * ball, bounces it off the side walls, the top wall and the touch-driven paddle, then draws a
 * frame and sleeps 20 ms. Score text and the game-over dialog are changed through a Handler, so
 * the UI work happens on the main thread. onResume starts a new loop thread and onPause stops it
 * and waits for it to end. onSizeChanged sets the board size and the starting positions.
 */
package com.example.pong;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class PongGameActivity extends Activity {
    private PongView mPongView;
    private TextView mScoreView;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted from the
     * loop thread run there.
     */
    private final Handler mHandler = new Handler();
    private int mScore = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mPongView = new PongView(this);
        setContentView(mPongView);

        mScoreView = new TextView(this);
        mScoreView.setTextColor(Color.WHITE);
        mScoreView.setTextSize(24);
        mScoreView.setText("Score: " + mScore);
        // Adds the label on top of the game view rather than replacing it.
        addContentView(mScoreView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPongView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPongView.resume();
    }

    private class PongView extends SurfaceView implements Runnable {
        private Thread mThread;
        /**
         * Volatile so the loop thread sees the false written by pause() on the main thread.
         */
        private volatile boolean mRunning = false;
        private int mBallX, mBallY;
        /**
         * Pixels moved per frame on each axis, so the ball travels diagonally.
         */
        private int mBallSpeedX = 5, mBallSpeedY = 5;
        private int mPaddleX, mPaddleY;
        private int mPaddleWidth = 150, mPaddleHeight = 20;
        private Paint mPaint;
        private int mWidth, mHeight;

        public PongView(PongGameActivity context) {
            super(context);
            mPaint = new Paint();
            mPaint.setColor(Color.WHITE);
        }

        @Override
        public void run() {
            while (mRunning) {
                update();
                draw();
                try {
                    // Sets the frame pace; an interrupt is only printed and the loop keeps going.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void update() {
            // The game state stays as it is until onSizeChanged() has given the view its size.
            if (mHeight == 0) {
                return;
            }
            mBallX += mBallSpeedX;
            mBallY += mBallSpeedY;

            // Check for wall collisions
            if (mBallX < 0 || mBallX > mWidth) {
                mBallSpeedX = -mBallSpeedX;
            }
            if (mBallY < 0) {
                mBallSpeedY = -mBallSpeedY;
            }

            // Check for paddle collision
            if (mBallSpeedY > 0 && mBallY > mPaddleY && mBallX > mPaddleX && mBallX < mPaddleX + mPaddleWidth) {
                mBallSpeedY = -mBallSpeedY;
                mScore++;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mScoreView.setText("Score: " + mScore);
                    }
                });
            }

            // Check for game over
            if (mBallY > mHeight) {
                mRunning = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getContext())
                                .setMessage("Game Over!")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
            }
        }

        private void draw() {
            // The surface may not exist yet or may already be destroyed.
            if (getHolder().getSurface().isValid()) {
                Canvas canvas = getHolder().lockCanvas();
                canvas.drawColor(Color.BLACK);
                canvas.drawCircle(mBallX, mBallY, 20, mPaint);
                canvas.drawRect(mPaddleX, mPaddleY, mPaddleX + mPaddleWidth, mPaddleY + mPaddleHeight, mPaint);
                getHolder().unlockCanvasAndPost(canvas);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Centres the paddle on the touch x for every touch event.
            mPaddleX = (int) event.getX() - mPaddleWidth / 2;
            return true;
        }

        public void pause() {
            mRunning = false;
            try {
                // Waits for the loop to exit so two loop threads never run together.
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void resume() {
            // After a game over the ball is below the bottom, so the new thread exits at once. A
            // Thread cannot be restarted, so a fresh one is made.
            mRunning = mBallY <= mHeight;
            mThread = new Thread(this);
            mThread.start();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            mWidth = w;
            mHeight = h;
            // For example, with w 1080 the ball starts at x 540 and the paddle at x 465, 100 px
            // above the bottom.
            mBallX = w / 2;
            mBallY = h / 2;
            mPaddleX = w / 2 - mPaddleWidth / 2;
            mPaddleY = h - 100;
        }
    }
}
