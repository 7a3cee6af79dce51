/*
 * Loads UI resources from the app's assets folder instead of compiled resources. Layouts are
 * inflated from XML under assets/layout. Drawables are PNG files picked from a density folder
 * chosen by screen size, then kept in a static cache keyed by name. Images go through
 * loadDrawable, which calls decodeDrawable, which calls openDrawableStream, which uses
 * scaleForPixels to choose the folder.
 */
package com.baidu.android.speech.ui;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class AssetResources {

    /**
     * Shared by every caller and guarded by the lock of loadDrawable; nothing here removes
     * entries, so each decoded drawable stays for the life of the class.
     */
    private static HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
    private static int apiLevelThreshold = 3;
    private static int cachedSdkVersion = 0;

    /**
     * Returns null when the XML cannot be opened; inflation is given a null parent, so the view
     * comes back unattached.
     */
    public static View inflateLayout(Context context, String resId,
            ViewGroup root) {

        String xml = "assets/layout/" + resId + ".xml";

        XmlResourceParser parser;
        try {
            parser = context.getAssets()
                    .openXmlResourceParser(xml);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try {
            return inflater.inflate(parser, null);
        } finally {
            // Closed even if inflation throws.
            parser.close();
        }
    }

    /**
     * A failed decode returns null and stores nothing, so the next call for that name tries again.
     */
    public synchronized static Drawable loadDrawable(Context context, String resId) {
        Drawable drawable = drawableCache.get(resId);

        if (drawable == null) {
            try {
                drawable = decodeDrawable(context, resId);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            drawableCache.put(resId, drawable);
        }

        return drawable;
    }

    private static InputStream openDrawableStream(Context context, String resId) {
        String path;

        // Nine-patch names, such as x.9 asked for as x.9.png, come from the single drawable folder
        // with no density choice.
        if (resId.contains(".9.")) {
            path = "drawable/" + resId;
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // The smaller scale wins: 720x1280 gives min(2.25, 4.0) = 2.25, selecting
            // drawable-xhdpi, and 480x800 gives min(1.5, 2.5) = 1.5, selecting drawable-hdpi.
            float scale = Math.min(scaleForPixels(width), scaleForPixels(height));

            String dirSuffix;

            if (scale < 1.5) {
                dirSuffix = "drawable-mdpi/";
            } else if (scale < 2.0) {
                dirSuffix = "drawable-hdpi/";
            } else {
                dirSuffix = "drawable-xhdpi/";
            }

            path = dirSuffix + resId;
        }

        InputStream is = null;

        // A missing file is logged and null is returned.
        try {
            is = context.getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }

    // Maps a screen dimension in pixels to a scale factor.
    private static final float scaleForPixels(int pixels) {
        if (pixels <= 240) {
            return 0.75f;
        }
        if (pixels < 360) {
            return 1.0f;
        }
        if (pixels < 480) {
            return 1.2f;
        }
        if (pixels < 600) {
            return 1.5f;
        }
        if (pixels < 640) {
            return 1.75f;
        }
        if (pixels < 720) {
            return 2.0f;
        }
        if (pixels < 800) {
            return 2.25f;
        }
        if (pixels < 960) {
            return 2.5f;
        }
        if (pixels < 1080) {
            return 3.0f;
        }
        if (pixels < 1152) {
            return 3.3f;
        }
        if (pixels < 1280) {
            return 3.6f;
        }
        return 4.0f;
    }

    private static Drawable decodeDrawable(Context context, String resId) {

        // The .png suffix is added here, so callers pass names without an extension.
        InputStream is = openDrawableStream(context, resId + ".png");

        Drawable drawable;

        // The SDK level is parsed once and reused. Above level 3 the decoder that takes options is used;
        // otherwise the platform one.
        if (cachedSdkVersion == 0) {
            cachedSdkVersion = Integer.parseInt(Build.VERSION.SDK);
        }
        if (cachedSdkVersion > apiLevelThreshold) {
            drawable = Drawable.createFromResourceStream(context.getResources(), null, is, resId, null);
        } else {
            drawable = Drawable.createFromResourceStream(context.getResources(), null, is, resId);
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return drawable;
    }
}
