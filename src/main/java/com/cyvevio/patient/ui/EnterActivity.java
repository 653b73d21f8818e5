/*
 * Routes the app launch: after loading stored settings, it opens the main screen if a login is
 * recorded and the welcome screen otherwise, then finishes itself.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;

import com.cyvevio.patient.ui.base.BaseActivity;
import com.cyvevio.patient.utils.Settings;

public class EnterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings.redSetting(getApplicationContext());

        if (Settings.getLogin()) {

            MainActivity_.intent(this).start();
        } else {

            WelcomeActivity_.intent(this).start();

        }
        finish();

    }
}
