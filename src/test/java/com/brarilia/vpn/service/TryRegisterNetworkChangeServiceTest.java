/*
 * Checks that the wifi-connected task leads to the network watch service being started. The test
 * runs the task by its tag and takes the service intent the task starts. It then creates that
 * service and sends it one start command, and expects AppMonitoringService to be the next started
 * service.
 */
package com.brarilia.vpn.service;

import android.app.Application;
import android.content.Intent;

import com.brarilia.common.CommonTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TryRegisterNetworkChangeServiceTest {

    @Test
    public void theWifiTaskOfTheAppStartStartsTheNetworkWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The task name is the fixed prefix followed by the tag constant, so a change to either
        // breaks the lookup.
        CommonTestSupport.runNow(app, "gcm-network-manager/" + TryRegisterNetworkChangeService.WIFI_CONNECTED_TASK_TAG).get();
        Intent task = shadowOf(app).getNextStartedService();
        assertEquals(TryRegisterNetworkChangeService.class.getName(), task.getComponent().getClassName());

        // startCommand(0, 1) delivers no flags and start id 1, as for a first start.
        Robolectric.buildService(TryRegisterNetworkChangeService.class, task).create().startCommand(0, 1);

        assertEquals(AppMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
