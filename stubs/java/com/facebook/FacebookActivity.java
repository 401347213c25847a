// Stand-in for the Facebook SDK: the Facebook login page. It asks for the e-mail address of the
// Facebook account and answers the login request with it (all asked permissions granted);
// Cancel answers RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FacebookActivity extends Activity {

    public static final String EXTRA_EMAIL = "com.facebook.stand_in.EMAIL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText("Log in with Facebook");
        final EditText email = new EditText(this);
        email.setId(android.R.id.input);
        email.setHint("Email");
        Button logIn = new Button(this);
        logIn.setId(android.R.id.button1);
        logIn.setText("Log in");
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        page.addView(title);
        page.addView(email);
        page.addView(logIn);
        page.addView(cancel);
        setContentView(page);

        logIn.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (TextUtils.isEmpty(address) || !address.contains("@")) {
                email.setError("Enter the email of your Facebook account");
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, address));
            finish();
        });
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
