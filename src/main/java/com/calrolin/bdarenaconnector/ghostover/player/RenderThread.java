package com.calrolin.bdarenaconnector.ghostover.player;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws the player's frames: at the clip's fps it locks the player's canvas, lets the player
 * draw the next frame on it and posts it, until it is told to stop.
 */
class RenderThread extends Thread {

    private final BDArenaGhostOverPlayer player;
    private final long frameTimeInMs;
    private volatile boolean running;

    RenderThread(BDArenaGhostOverPlayer player, int fps) {
        this.player = player;
        this.frameTimeInMs = 1000L / Math.max(fps, 1);
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        SurfaceHolder holder = player.getHolder();
        while (running) {
            long frameStart = System.currentTimeMillis();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                synchronized (holder) {
                    player.onDraw(canvas);
                }
            }
            catch (Exception ex) {
            }
            finally {
                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    }
                    catch (Exception ex) {
                    }
                }
            }
            long wait = frameTimeInMs - (System.currentTimeMillis() - frameStart);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                }
                catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }
}
