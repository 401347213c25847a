/*
 * Checks that Robolectric starts the manifest's application class and that its companion returns
 * that same object as instance and as app context.
 */
package com.brarilia.vpn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void applicationFromTheManifestStarts() {
        assertSame(RuntimeEnvironment.getApplication(), BrariliaVPNApplication.Companion.getInstance());
        assertSame(RuntimeEnvironment.getApplication(), BrariliaVPNApplication.Companion.getAppContext());
    }
}
