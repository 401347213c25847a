package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

/**
 * Stand-in for Google Play services' sign-in page: asks for the e-mail of the Google account,
 * signs it in and answers RESULT_OK with it; Cancel answers RESULT_CANCELED.
 */
public class SignInHubActivity extends Activity {

    public static final String EXTRA_CLIENT_ID = "com.google.android.gms.stand_in.CLIENT_ID";
    public static final String EXTRA_EMAIL = "com.google.android.gms.stand_in.EMAIL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText("Choose a Google account");
        final EditText email = new EditText(this);
        email.setId(android.R.id.input);
        email.setHint("Email");
        Button next = new Button(this);
        next.setId(android.R.id.button1);
        next.setText("Next");
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        page.addView(title);
        page.addView(email);
        page.addView(next);
        page.addView(cancel);
        setContentView(page);

        next.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (TextUtils.isEmpty(address) || !address.contains("@")) {
                email.setError("Enter the email of your Google account");
                return;
            }
            GoogleSignIn.onAccountChosen(this, address);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, address));
            finish();
        });
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
