/*
 * Measures the view at exactly 1080 pixels wide, lays it out, draws it into an ARGB bitmap and
 * writes it as a PNG. save lets the height follow the content up to 1920, and saveFullScreen fixes
 * it at 1920.
 */
package com.brarilia.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: draws a window's view into target/screens/NAME.png (under NATIVE graphics).
 */
public final class ScreenShot {

    public static File save(View root, String name) throws IOException {
        return save(root, name, View.MeasureSpec.AT_MOST);
    }

    /** The whole 1080x1920 screen, for screens whose content (a WebView) has no height of its own here. */
    public static File saveFullScreen(View root, String name) throws IOException {
        return save(root, name, View.MeasureSpec.EXACTLY);
    }

    private static File save(View root, String name, int heightMode) throws IOException {
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        // A view that measures 0 high still gets 1 pixel, because a bitmap cannot have zero
        // height.
        root.layout(0, 0, width, Math.max(1, root.getMeasuredHeight()));
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. mkdirs does nothing when the directory
        // exists, and a file with the same name is overwritten.
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private ScreenShot() {
    }
}
