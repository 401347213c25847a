/*
 * Shows the result of an upgrade attempt. start() puts a success flag and a message into the
 * launching Intent. onCreate reads them back to pick the image, title and button text, and reports
 * the outcome to EventTracker. The button then opens the home screen in a fresh task and closes
 * this screen.
 */
package com.brarilia.vpn.ui.iab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brarilia.vpn.core.tracking.EventTracker;
import com.brarilia.vpn.ui.main.Navigator;

import com.brarilia.vpn.R;

public class UpgradeResultsActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String EXTRA_SUCCESS = "extra_success";
    public static final String EXTRA_MESSAGE = "extra_message";

    public ImageView resultImage;
    public TextView titleView;
    public TextView descView;
    public Button goButton;

    public boolean success;

    /**
     * The message becomes the description text as given; a null message leaves the description
     * empty.
     */
    public static void start(Context context, boolean success, String message) {
        Intent intent = new Intent(context, UpgradeResultsActivity.class);
        intent.putExtra(EXTRA_SUCCESS, success);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Marks the result as cancelled for any caller that started this screen for a result;
        // start() uses plain startActivity, so it receives no result.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, Navigator.Companion.getHomeActivity(this));
        // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
        // pressing back from home cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to true, so an Intent built without start() shows the success screen.
        success = getIntent().getBooleanExtra(EXTRA_SUCCESS, true);
        setContentView(R.layout.activity_upgrade_results);

        resultImage = findViewById(R.id.result_image);
        titleView = findViewById(R.id.title);
        descView = findViewById(R.id.desc);
        goButton = findViewById(R.id.btn_go);

        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        // The success flag drives the image, title and button label together; the description
        // always comes from the message extra.
        resultImage.setImageResource(success ? R.drawable.congrats : R.drawable.sorry);
        titleView.setText(success ? R.string.congrats : R.string.sorry);
        descView.setText(message);
        goButton.setText(success ? R.string.go : R.string.OK);
        goButton.setOnClickListener(this);

        EventTracker.INSTANCE.trackUpgradeResult(success);
    }
}
