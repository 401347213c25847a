/*
 * Draws account, purchase, VPN permission, feedback and font screens into PNG images under
 * target/screens, and fails if a file comes out empty. Each test builds its activity through
 * Robolectric's full setup and passes it to draw, which paints the decor view into a bitmap. The
 * sign-in test needs an anonymous session and a registered account from OAuthTestSupport before
 * the email confirmation screen can be drawn. The permission test changes the global VPN prepare
 * result and puts it back in a finally block.
 */
package com.brarilia.vpn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarilia.common.ScreenShot;
import com.brarilia.oauth2.OAuthTestSupport;
import com.brarilia.vpn.R;
import com.brarilia.vpn.ui.authentication.SetupAccountActivity;
import com.brarilia.vpn.ui.authentication.gdpr.ConfirmRegisteredEmailActivity;
import com.brarilia.vpn.ui.feedback.FeedbackActivity;
import com.brarilia.vpn.ui.fonts.KievitCompProBookTextView;
import com.brarilia.vpn.ui.fonts.KievitCompProLightTextView;
import com.brarilia.vpn.ui.fonts.KievitCompProTextView;
import com.brarilia.vpn.ui.fonts.KievitWebLightTextView;
import com.brarilia.vpn.ui.iab.UpgradeResultsActivity;
import com.brarilia.vpn.ui.main.AskVpnPermissionActivity;
import com.brarilia.vpn.util.PurchaseSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each account, purchase and small screen drawn to target/screens/NAME.png as the user sees it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensPngTest extends OAuthTestSupport {

    private static void draw(Activity screen, String name) throws IOException {
        View root = screen.getWindow().getDecorView();
        // A decor view that has not been measured reports 0, and a 0-sized bitmap cannot be
        // created, so 1080x1920 is used instead; for example, width 0 and height 2200 give a
        // 1080x2200 image.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth() > 0 ? root.getWidth() : 1080, root.getHeight() > 0 ? root.getHeight() : 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run; the result is ignored, since mkdirs returns
        // false when the folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A compress that wrote nothing would leave a zero-length file, so this turns a silent
        // blank image into a failure.
        assertTrue(file.length() > 0);
    }

    @Test
    public void signUpAndPurchaseResultScreens() throws IOException {
        Intent signUp = new Intent(RuntimeEnvironment.getApplication(), SetupAccountActivity.class).setAction(SetupAccountActivity.ACTION_SIGN_UP);
        draw(Robolectric.buildActivity(SetupAccountActivity.class, signUp).setup().get(), "setup_account");
        // No success extra is given here, so the picture shows whatever outcome the screen takes
        // without one.
        Intent result = new Intent(RuntimeEnvironment.getApplication(), UpgradeResultsActivity.class)
                .putExtra(UpgradeResultsActivity.EXTRA_MESSAGE, "Your subscription is active.");
        draw(Robolectric.buildActivity(UpgradeResultsActivity.class, result).setup().get(), "upgrade_results");
    }

    @Test
    public void signInCodeStepAndEmailConfirmationScreens() throws IOException {
        newAnonymousSession();
        Intent signIn = new Intent(getContext(), SetupAccountActivity.class).setAction(SetupAccountActivity.ACTION_SIGN_IN);
        SetupAccountActivity screen = Robolectric.buildActivity(SetupAccountActivity.class, signIn).setup().get();
        ((EditText) screen.findViewById(R.id.auth_email)).setText("ann@example.org");
        draw(screen, "sign_in");

        // The masked destination is passed and the second argument is empty; the main looper is
        // idled so the code fragment is attached before its message view is read.
        screen.showOtpFragment("*** 4321", "");
        shadowOf(Looper.getMainLooper()).idle();
        // The shown text must be the auth_otp_sent format string with the masked destination
        // filled in.
        assertEquals(screen.getString(R.string.auth_otp_sent, "*** 4321"), ((TextView) screen.findViewById(R.id.otp_message)).getText().toString());
        draw(screen, "otp_code");

        // The confirmation screen shows the registered account, so the registration has to finish
        // before that screen is built.
        assertEquals("ok", register("ann@example.org", "secret-pw"));
        ConfirmRegisteredEmailActivity confirm = Robolectric.buildActivity(ConfirmRegisteredEmailActivity.class).setup().get();
        draw(confirm, "confirm_email");
        confirm.finish();
    }

    @Test
    public void vpnPermissionFeedbackAndFontScreens() throws IOException {
        Context app = getContext();
        // A non-null prepare result makes the system report that consent is still needed, so the
        // screen that asks for it is drawn. The finally block resets it to null so later tests
        // start with consent already given.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE")); // the system asks for the consent
        try {
            draw(Robolectric.buildActivity(AskVpnPermissionActivity.class,
                    new Intent(Intent.ACTION_MAIN).setClass(app, AskVpnPermissionActivity.class)).setup().get(), "ask_vpn_permission");
        } finally {
            ShadowVpnService.setPrepareResult(null);
        }
        draw(Robolectric.buildActivity(FeedbackActivity.class, new Intent(app, FeedbackActivity.class)
                .putExtra(PurchaseSupport.getUrlPageKey(), "https://feedback.example/form")).setup().get(), "feedback");

        // White background and black 28sp text keep each typeface legible in the saved image.
        LinearLayout fonts = new LinearLayout(app);
        fonts.setOrientation(LinearLayout.VERTICAL);
        fonts.setBackgroundColor(Color.WHITE);
        TextView[] views = {new KievitCompProTextView(app), new KievitCompProBookTextView(app),
                new KievitCompProLightTextView(app), new KievitWebLightTextView(app)};
        for (TextView view : views) {
            // Each row shows its own class name, so the image labels which font drew it.
            view.setText(view.getClass().getSimpleName());
            view.setTextSize(28);
            view.setTextColor(Color.BLACK);
            fonts.addView(view);
        }
        assertTrue(ScreenShot.save(fonts, "font_views").length() > 0);
    }
}
