package com.baidu.android.speech.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AssetResourcesTest {

    /** A context whose assets are those of the APK the build makes with aapt. */
    private static Context apkContext() throws Exception {
        AssetManager assets = AssetManager.class.newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                ClassParameter.from(String.class, new File("target/apk/assets.apk").getAbsolutePath()));
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void inflatesTheCompiledLayoutFromAssets() throws Exception {
        View view = AssetResources.inflateLayout(apkContext(), "panel", null);
        assertEquals(LinearLayout.class, view.getClass());
        assertEquals("Speak now", ((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString());
        assertNull(AssetResources.inflateLayout(apkContext(), "missing", null));
    }

    @Test
    public void loadsTheDrawableOfTheScreensDensityOnce() throws Exception {
        Context context = apkContext();
        Drawable drawable = AssetResources.loadDrawable(context, "placeholder");
        assertNotNull(drawable);
        assertSame(drawable, AssetResources.loadDrawable(context, "placeholder"));
        assertNull(AssetResources.loadDrawable(context, "missing"));
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp-mdpi")
    public void largerScreenLooksInAnotherDensityFolder() throws Exception {
        ReflectionHelpers.setStaticField(AssetResources.class, "drawableCache", new java.util.HashMap());
        assertNull(AssetResources.loadDrawable(apkContext(), "placeholder"));
    }
}
