// Shared by the sign-in stand-ins (the Facebook login page, the Google account page): a page that asks
// for the e-mail of the account and answers RESULT_OK with it under the given extra; Cancel answers
// RESULT_CANCELED.
package com.brarilia.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class AccountEmailPage extends Activity {

    private final String title;
    private final String action;
    private final String service;
    private final String emailExtra;

    protected AccountEmailPage(String title, String action, String service, String emailExtra) {
        this.title = title;
        this.action = action;
        this.service = service;
        this.emailExtra = emailExtra;
    }

    /** Called with the typed address before the page answers. */
    protected void onAccountChosen(String address) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(48, 48, 48, 48);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        final EditText email = new EditText(this);
        email.setId(android.R.id.input);
        email.setHint("Email");
        Button go = new Button(this);
        go.setId(android.R.id.button1);
        go.setText(action);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        page.addView(titleView);
        page.addView(email);
        page.addView(go);
        page.addView(cancel);
        setContentView(page);

        go.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            // Any address containing @ is accepted and no password is asked, unlike the real
            // Facebook and Google sign-in pages, which check the account's credentials.
            if (TextUtils.isEmpty(address) || !address.contains("@")) {
                email.setError("Enter the email of your " + service + " account");
                return;
            }
            onAccountChosen(address);
            setResult(RESULT_OK, new Intent().putExtra(emailExtra, address));
            finish();
        });
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
