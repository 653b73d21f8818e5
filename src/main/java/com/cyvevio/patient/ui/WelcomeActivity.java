/*
 * Shows a full-screen welcome image with an animation, then opens the login screen and closes
 * itself when the animation ends. onKeyDown is overridden without calling the base class, so the
 * activity's default key handling is skipped.
 */
package com.cyvevio.patient.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.cyvevio.patient.R;
import com.cyvevio.patient.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EActivity(R.layout.welcome)
@Fullscreen
public class WelcomeActivity extends BaseActivity implements Animation.AnimationListener {

    @ViewById
    ImageView iv_welcome;

    @AnimationRes
    Animation welcome_alpha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void init() {
        iv_welcome.setImageResource(R.drawable.welcom_bg);
        // Fill-after keeps the image in the animation's final state instead of snapping back when
        // it ends.
        welcome_alpha.setFillEnabled(true);
        welcome_alpha.setFillAfter(true);
        iv_welcome.setAnimation(welcome_alpha);
        welcome_alpha.setAnimationListener(this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // finish removes the welcome screen so that going back from login does not return to it.
        LoginActivity_.intent(this).start();
        finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
