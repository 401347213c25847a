package com.brarilia.vpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brarilia.vpn.ui.authentication.SetupAccountActivity;
import com.brarilia.vpn.ui.iab.UpgradeResultsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertTrue;

/** Each account and purchase screen drawn to target/screens/NAME.png as the user sees it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensPngTest {

    private static void draw(Activity screen, String name) throws IOException {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth() > 0 ? root.getWidth() : 1080, root.getHeight() > 0 ? root.getHeight() : 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }

    @Test
    public void signUpAndPurchaseResultScreens() throws IOException {
        Intent signUp = new Intent(RuntimeEnvironment.getApplication(), SetupAccountActivity.class).setAction(SetupAccountActivity.ACTION_SIGN_UP);
        draw(Robolectric.buildActivity(SetupAccountActivity.class, signUp).setup().get(), "setup_account");
        Intent result = new Intent(RuntimeEnvironment.getApplication(), UpgradeResultsActivity.class)
                .putExtra(UpgradeResultsActivity.EXTRA_MESSAGE, "Your subscription is active.");
        draw(Robolectric.buildActivity(UpgradeResultsActivity.class, result).setup().get(), "upgrade_results");
    }
}
