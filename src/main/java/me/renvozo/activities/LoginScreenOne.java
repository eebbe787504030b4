/*
 * Entry screen that offers sign-in or registration. Each choice opens its screen, and this one
 * then closes.
 */
package me.renvozo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.utils.StaticUtils;

/**
 * The way in: sign in with email and password, or register a new account.
 */
public class LoginScreenOne extends BaseActivity implements View.OnClickListener {
    private TextView mTvLogin, mTvRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen_one);
        mTvLogin = (TextView) findViewById(R.id.xTvLogin);
        mTvRegister = (TextView) findViewById(R.id.xTvRegister);
        ((TextView) findViewById(R.id.xTvPageTitle)).setTypeface(StaticUtils.setAppBoldFont(this));
        mTvLogin.setTypeface(StaticUtils.setAppBoldFont(this));
        mTvRegister.setTypeface(StaticUtils.GET_LST_VW_TF(this));
        mTvLogin.setOnClickListener(this);
        mTvRegister.setOnClickListener(this);
        findViewById(R.id.xLinLayBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mTvLogin) {
            startActivity(new Intent(this, LoginScreenTwo.class));
        } else if (v == mTvRegister) {
            startActivity(new Intent(this, RegistrationScreen.class));
        }
        // Runs for every click, back included, so this screen always closes. The forward slide
        // animation is used in all three cases, back included.
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
