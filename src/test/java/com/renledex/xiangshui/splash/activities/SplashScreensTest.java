package com.renledex.xiangshui.splash.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start and account screens, opened with the intents their callers build. Saving the gender,
 * finishing a phone sign-up and the two password resets need the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreensTest {

    @Test
    public void welcomeLeadsToLoginOrSignUp() {
        // SplashActivity: new Intent(this, WelcomActivity.class), no extras
        WelcomActivity welcom = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        welcom.findViewById(R.id.welcom_btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(welcom).getNextStartedActivity().getComponent().getClassName());
        welcom.findViewById(R.id.welcom_btn_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(welcom).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideOpensMainOnTheDevicePicker() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.user_guide_btn_start).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("GuideActivity", next.getStringExtra("extra_from"));
        assertTrue(next.getBooleanExtra("go_to_device", false));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void sexSelectEnablesNextOnceAGenderIsChosen() {
        Intent intent = new Intent().putExtra("extra_from", "login");
        SexSelectActivity activity = Robolectric.buildActivity(SexSelectActivity.class, intent).setup().get();
        View next = activity.findViewById(R.id.sex_select_btn_next);
        assertFalse(next.isEnabled());
        ((RadioButton) activity.findViewById(R.id.sex_select_rb_female)).setChecked(true);
        assertTrue(next.isEnabled());
    }

    @Test
    public void passwordSetShowsTheFieldsOfItsCaller() {
        // LoginActivity's "find password by e-mail"
        Intent fromLogin = new Intent().putExtra("extra_from", "LoginActivity");
        PasswordSetActivity reset = Robolectric.buildActivity(PasswordSetActivity.class, fromLogin).setup().get();
        assertEquals(View.VISIBLE, reset.findViewById(R.id.password_set_et_email).getVisibility());
        assertEquals(View.GONE, reset.findViewById(R.id.password_set_et_psw).getVisibility());

        // RegisterActivity after the SMS code was checked
        Intent fromRegister = new Intent().putExtra("extra_from", "RegisterActivity")
                .putExtra(RegisterActivity.EXTRA_REGISTER_WAY, 2)
                .putExtra(RegisterActivity.EXTRA_PHONE_NUMBER, "13800000000")
                .putExtra(RegisterActivity.EXTRA_VERFICATIONCODE, "1234");
        PasswordSetActivity register = Robolectric.buildActivity(PasswordSetActivity.class, fromRegister).setup().get();
        assertEquals(View.GONE, register.findViewById(R.id.password_set_et_email).getVisibility());
        assertEquals(View.VISIBLE, register.findViewById(R.id.password_set_et_psw2).getVisibility());
    }

    @Test
    public void forgetPhoneOpensFromLogin() {
        Intent intent = new Intent().putExtra("extra_from", "LoginActivity");
        ForgetPhoneActivity activity = Robolectric.buildActivity(ForgetPhoneActivity.class, intent).setup().get();
        assertTrue(activity.findViewById(R.id.forget_phone_btn_code).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forget_phone_et_psw).getVisibility());
    }
}
