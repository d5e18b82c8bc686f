/*
 * Wraps an overlay view and puts a touch listener on its drag view. On ACTION_DOWN the listener
 * records the raw finger position and the window's current x and y. On each ACTION_MOVE it adds
 * the finger's offset to that start and hands the result to the drag listener. The default
 * listener calls the service's moveWindow, so the window follows the finger. A custom listener can
 * change or replace the move.
 */
package com.renroren.ui.overlay;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * A view shown by OverlayService over other apps; it can be dragged by its drag view.
 */
public class OverlayWindow {
    /**
     * Hears the window being dragged; by default it moves the window to the new position.
     */
    public static class DragListener {
        public void onMoved(OverlayWindow window, int x, int y) {
            window.service.moveWindow(window, x, y);
        }
    }

    private final OverlayService service;
    private final View view;
    /**
     * Never null, because setDragListener puts a default listener in place of null.
     */
    private DragListener dragListener = new DragListener();

    @SuppressLint("ClickableViewAccessibility")
    OverlayWindow(OverlayService service, View view, View dragView) {
        this.service = service;
        this.view = view;
        dragView.setOnTouchListener(new View.OnTouchListener() {
            // Start values for one gesture, overwritten on each ACTION_DOWN.
            private float downX, downY;
            private int startX, startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) OverlayWindow.this.view.getLayoutParams();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        // Consuming the down event is what makes the later move events arrive
                        // here.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example: the window starts at (100, 200) and the finger goes down at
                        // (50, 50) and moves to (80, 40), so the listener gets (130, 190).
                        dragListener.onMoved(OverlayWindow.this, startX + (int) (event.getRawX() - downX),
                                startY + (int) (event.getRawY() - downY));
                        return true;
                }
                // Up, cancel and other actions are not consumed.
                return false;
            }
        });
    }

    public View getView() {
        return view;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener != null ? listener : new DragListener();
    }
}
