/*
 * Robolectric tests of the app's start path: EnterActivity routes a logged-out user to the welcome
 * screen, whose animation end leads to login, and routes a logged-in user straight to the main
 * screen. Login is tested with the seeded patient, with a wrong password and with no phone number.
 * loggedIn, PATIENT and PASSWORD come from AppTestCase.
 */
package com.cyvevio.patient;

import android.content.Intent;
import android.view.animation.Animation;
import android.widget.EditText;

import com.cyvevio.patient.ui.EnterActivity;
import com.cyvevio.patient.ui.LoginActivity_;
import com.cyvevio.patient.ui.MainActivity_;
import com.cyvevio.patient.ui.WelcomeActivity_;
import com.cyvevio.patient.utils.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start path and logging in. */
public class StartTest extends AppTestCase {

    @Test
    public void loggedOutStartGoesThroughWelcomeToLogin() {
        EnterActivity enter = start(EnterActivity.class);
        // The entry screen finishes itself once it has started the next screen.
        assertTrue(enter.isFinishing());
        Intent welcome = nextStarted();
        assertEquals(WelcomeActivity_.class.getName(), welcome.getComponent().getClassName());
        WelcomeActivity_ splash = start(WelcomeActivity_.class, welcome);
        Animation alpha = splash.findViewById(R.id.iv_welcome).getAnimation();
        // Calls the animation callback directly instead of running the fade.
        splash.onAnimationEnd(alpha);
        assertEquals(LoginActivity_.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loggedInStartGoesToMain() throws Exception {
        loggedIn();
        start(EnterActivity.class);
        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loginWithSeededPatientReachesMain() throws Exception {
        LoginActivity_ login = start(LoginActivity_.class);
        ((EditText) login.findViewById(R.id.et_account)).setText(PATIENT);
        ((EditText) login.findViewById(R.id.et_password)).setText(PASSWORD);
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
        // Settings.redSetting(app()) runs before the checks below read login state, user and
        // password from Settings.
        Settings.redSetting(app());
        assertTrue(Settings.getLogin());
        assertTrue(Settings.getUser().getUid() > 0);
        assertFalse(Settings.getUser().getToken().isEmpty());
        assertEquals("e10adc3949ba59abbe56e057f20f883e", Settings.getPwd());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() throws Exception {
        LoginActivity_ login = start(LoginActivity_.class);
        ((EditText) login.findViewById(R.id.et_account)).setText(PATIENT);
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong-one");
        click(login, R.id.btn_login);
        waitForToast("账号或密码错误");
        assertFalse(login.isFinishing());
        // The server's refusal is shown and no screen is started.
        assertNull(nextStarted());
    }

    @Test
    public void emptyPhoneIsRefusedWithoutRequest() {
        LoginActivity_ login = start(LoginActivity_.class);
        // With no phone number typed, the refusal toast is shown at once and the screen stays
        // open.
        click(login, R.id.btn_login);
        assertEquals("请填写手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
