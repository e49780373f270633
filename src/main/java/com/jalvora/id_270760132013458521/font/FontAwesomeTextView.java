package com.jalvora.id_270760132013458521.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the FontAwesome icon font (assets/fonts/fontawesome-webfont.ttf); its text is
 * an icon character such as R.string.icon_user.
 */
public class FontAwesomeTextView extends TextView {

    public FontAwesomeTextView(Context context) {
        super(context);
        init(context);
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        Typeface typeface = CustomTextView.getTypeface(context, "fonts/fontawesome-webfont.ttf");
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
