package com.jalvora.id_270760132013458521.graphics;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.jalvora.id_270760132013458521.application.util.Units;
import com.pnikosis.materialishprogress.ProgressWheel;

/**
 * The spinning wheel shown while a module loads.
 */
public class LoadingView {

    private static final int SIZE_DP = 50;

    /**
     * A spinning ProgressWheel in the given colour, centred in a FrameLayout parent.
     */
    public static ProgressWheel getLoadingView(Context context, int color) {
        ProgressWheel wheel = new ProgressWheel(context);
        int size = Units.dpToPx(context, SIZE_DP);
        wheel.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        wheel.setBarColor(color);
        wheel.spin();
        return wheel;
    }
}
