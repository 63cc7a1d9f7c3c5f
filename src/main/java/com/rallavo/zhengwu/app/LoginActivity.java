package com.rallavo.zhengwu.app;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rallavo.zhengwu.app.fragment.FristFragment;
import com.rallavo.zhengwu.app.utils.FragClick;

/**
 * The login screen: a FristFragment showing its login page. Its login_complete stores the token
 * and sends "showBottom", which closes this screen.
 */
public class LoginActivity extends AppCompatActivity implements FragClick {
    FristFragment fristFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        String text = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.title)).setText(text != null ? text : "登录");
        fristFragment = new FristFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.container, fristFragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's web view exists once the activity has started.
        fristFragment.showLogin();
    }

    @Override
    public void sendmess(String mess) {
        if ("showBottom".equals(mess)) {
            finish();
        }
    }
}
