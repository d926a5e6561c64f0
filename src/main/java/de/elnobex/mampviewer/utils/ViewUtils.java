package de.elnobex.mampviewer.utils;

import android.view.MotionEvent;
import android.view.View;

public class ViewUtils {

    /**
     * Fades the view to a pressed look while it is held down and back when it is let go.
     */
    public static void animateImageViewClick(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.animate().alpha(0.5f).setDuration(100).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.animate().alpha(1f).setDuration(100).start();
                break;
        }
    }
}
