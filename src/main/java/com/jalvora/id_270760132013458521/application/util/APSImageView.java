/*
 * An ImageView that passes every setVisibility call to one optional listener. The view applies the
 * new visibility before the listener is called.
 */
package com.jalvora.id_270760132013458521.application.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that reports its visibility changes to a listener.
 */
public class APSImageView extends ImageView {

    /**
     * Null until set. While it is null, setVisibility behaves exactly like the plain ImageView
     * method.
     */
    private OnVisibilityChangedListener onVisibilityChangedListener;

    public interface OnVisibilityChangedListener {
        /**
         * Receives the value that was passed to setVisibility, such as View.VISIBLE,
         * View.INVISIBLE or View.GONE.
         */
        void visibilityChanged(int visible);
    }

    public APSImageView(Context context) {
        super(context);
    }

    public APSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.onVisibilityChangedListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        // The view is updated first, so a listener that reads getVisibility already sees the new
        // state.
        super.setVisibility(visibility);
        if (onVisibilityChangedListener != null) {
            onVisibilityChangedListener.visibilityChanged(visibility);
        }
    }
}
