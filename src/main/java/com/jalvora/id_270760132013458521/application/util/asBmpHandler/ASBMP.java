package com.jalvora.id_270760132013458521.application.util.asBmpHandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.File;

/**
 * Decodes a downloaded image and scales it as asked.
 */
public class ASBMP {

    /**
     * The image keeps its proportions and is cropped so that it fills both width and height.
     */
    public static final int FILL_WIDTH_HEIGHT = 1;

    /**
     * Decodes the file; with a width and height (pixels, 0 for none) and FILL_WIDTH_HEIGHT it is
     * scaled and centre-cropped to exactly that size; circle cuts it to the inscribed circle.
     * Returns null when the file is no image.
     */
    public static Bitmap decode(File file, int width, int height, int scaling, boolean circle) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        if (width > 0 && height > 0 && scaling == FILL_WIDTH_HEIGHT) {
            bitmap = fill(bitmap, width, height);
        }
        if (circle) {
            bitmap = circle(bitmap);
        }
        return bitmap;
    }

    private static Bitmap fill(Bitmap source, int width, int height) {
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int scaledWidth = Math.max(width, Math.round(source.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
    }

    private static Bitmap circle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
