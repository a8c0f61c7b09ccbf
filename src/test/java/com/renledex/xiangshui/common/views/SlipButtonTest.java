/*
 * Checks that SlipButton.setChecked changes the state without calling the listener, while
 * performClick flips the state and reports the new value once.
 */
package com.renledex.xiangshui.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * setChecked never calls the listener; a tap flips the state and calls it once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlipButtonTest {

    @Test
    public void setCheckedIsSilentAndATapIsHeard() {
        SlipButton button = new SlipButton(RuntimeEnvironment.getApplication());
        final List<Boolean> heard = new ArrayList<Boolean>();
        // The listener keeps every state it is told, in call order, so the size shows how many
        // calls were made.
        button.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(SlipButton slipButton, boolean checkState) {
                heard.add(checkState);
            }
        });

        // The state goes to true while the list stays empty.
        button.setChecked(true);
        assertTrue(button.isChecked());
        assertTrue(heard.isEmpty());

        // The tap flips true to false, and exactly one call with false is heard.
        button.performClick();
        assertFalse(button.isChecked());
        assertEquals(1, heard.size());
        assertFalse(heard.get(0));
    }
}
