package com.brarilia.vpn.service;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.gcm.GcmTaskService;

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
    public void theWifiTaskStartsTheNetworkWatch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent task = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .putExtra(GcmTaskService.EXTRA_TAG, TryRegisterNetworkChangeService.WIFI_CONNECTED_TASK_TAG);

        Robolectric.buildService(TryRegisterNetworkChangeService.class, task).create().startCommand(0, 1);

        assertEquals(AppMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
