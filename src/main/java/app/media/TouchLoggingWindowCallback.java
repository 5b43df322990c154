/*
 * Wraps a window's existing callback to log each touch event with its action, raw screen
 * coordinates, time and the window context's class name. On a finger lift it resets the
 * application's sleep timer when that timer is enabled, then hit-tests the decor view tree and
 * logs the innermost view under the point. Every touch is then handed to the wrapped callback
 * unchanged, so logging never consumes or alters input.
 */
package app.media;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.obnenia.clipglider3.MediaSess.MyApp;

public class TouchLoggingWindowCallback extends WindowCallbackWrapper {
    private final Window window;

    public TouchLoggingWindowCallback(  Window window  ) {
        // Wraps whatever callback the window holds at construction; a callback set on the window
        // afterwards is not covered.
        super(window.getCallback());
        this.window = window  ;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked(); // DOWN, UP, MOVE, etc.
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        long timestamp = System.currentTimeMillis();

        Log.i(getClass().getSimpleName(), String.format(
            "Touch event: action=%d (%s), rawX=%.1f, rawY=%.1f, timestamp=%d, activity=%s",
            action, actionName(action), rawX, rawY, timestamp, activityName()
        ));

        if  (action == MotionEvent.ACTION_UP) {
            Context ctx = window.getContext();
            // Assumes the application object is a MyApp; any other application class makes this
            // cast throw ClassCastException.
            MyApp app = (MyApp) ctx.getApplicationContext();
            if  (app.isSleepTimerEnabled()) {
                app.resetSleepTimer();
                Log.d(getClass().getSimpleName(), "Sleep timer reset triggered by touch in " + activityName());
            }

            // Raw coordinates are truncated to whole pixels before the hit test.
            View view = findTouchedView(window.getDecorView(), (int) rawX, (int) rawY);
            String viewInfo = "no view";
            if (view != null) {
                int viewId = view.getId();
                String viewClass = view.getClass().getSimpleName();
                viewInfo = String.format("viewId=%d, class=%s", viewId, viewClass);
            }
            Log.w(getClass().getSimpleName(), "Touched view: " + viewInfo);
        }
        // Returning the wrapped result keeps the consume decision with the original callback.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Depth-first hit test in screen coordinates: returns the deepest view containing the point,
     * or the group itself when no child does. Bounds include both edges, so a view at (100,200)
     * sized 50x30 matches rawX 150, rawY 230.
     */
    private View findTouchedView(View view, int rawX, int rawY) {
        if (view == null) return null;

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        int width = view.getWidth();
        int height = view.getHeight();

        if (rawX >= viewX && rawX <= viewX + width && rawY >= viewY && rawY <= viewY + height) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are tried from last to first, which in default drawing order means the
                // one drawn on top wins.
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = findTouchedView(group.getChildAt(i), rawX, rawY);
                    if (child != null) return child;
                }
            }
            return view;
        }
        return null;
    }

    /**
     * Only four actions are named; pointer and other masked actions log as UNKNOWN.
     */
    private String actionName(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN: return "DOWN";
            case MotionEvent.ACTION_UP: return "UP";
            case MotionEvent.ACTION_MOVE: return "MOVE";
            case MotionEvent.ACTION_CANCEL: return "CANCEL";
            default: return "UNKNOWN";
        }
    }

    /**
     * Reports the window context's class, which may be an activity or another context type.
     */
    private String activityName() {
        try {
            return window.getContext().getClass().getSimpleName();
        } catch (Exception e) {
            return "Unknown (possibly Dialog)";
        }
    }
    
    @Override
    public boolean onSearchRequested(SearchEvent rEvt) {
        // Forwarded as the no-argument request, the one the wrapper passes on.
        return super.onSearchRequested();
    }
}
