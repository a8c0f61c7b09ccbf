/*
 * Finds every layout id by reflection on R.layout and inflates each one with the app theme,
 * collecting failures instead of stopping at the first.
 */
package com.renledex.xiangshui;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inflates every layout in src/main/res with the app theme; each must build its views, custom
 * views included, without an error.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // Themed attributes in the layouts resolve only through a context that carries AppTheme.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<>();
        Field[] layouts = R.layout.class.getFields();
        for (Field field : layouts) {
            try {
                // A throwaway parent with attachToRoot false gives the root its parent's layout
                // params without attaching it.
                inflater.inflate(field.getInt(null), new FrameLayout(context), false);
            } catch (Throwable e) {
                failures.add(field.getName() + ": " + e);
            }
        }
        // Guards against reflection finding few or no layouts, which would let the empty-failures
        // check pass trivially.
        assertTrue(layouts.length > 100);
        assertTrue(failures.toString(), failures.isEmpty());
    }
}
