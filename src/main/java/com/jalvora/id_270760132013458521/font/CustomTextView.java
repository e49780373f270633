package com.jalvora.id_270760132013458521.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;

/**
 * A TextView that shows the design's fonts: setFontStyle("Roboto") loads
 * assets/fonts/Roboto.ttf. A font that is not there leaves the current typeface.
 */
public class CustomTextView extends TextView {

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFontStyle(String fontName) {
        Typeface typeface = getTypeface(getContext(), "fonts/" + fontName + ".ttf");
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    /**
     * Loads a font from the assets once and keeps it; null when the asset is missing.
     */
    static Typeface getTypeface(Context context, String assetPath) {
        synchronized (typefaces) {
            if (!typefaces.containsKey(assetPath)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (RuntimeException e) {
                    Log.e("CustomTextView", "no font " + assetPath);
                }
                typefaces.put(assetPath, typeface);
            }
            return typefaces.get(assetPath);
        }
    }
}
