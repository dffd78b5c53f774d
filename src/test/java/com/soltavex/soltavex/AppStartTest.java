/*
 * Tests what MainActivity sets up on start and removes on destroy: the secure window flag,
 * handlers for the device and updates channels, the update job (id 2385) and UpdateChecker's
 * static check task. They also check that configuring a new engine moves the update handler and
 * the check task to a new update manager. The update job and the "supported" flag depend on the
 * installer package set before Host.start.
 */
package com.soltavex.soltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.view.WindowManager;

import host.Host;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.EngineMessenger;
import unnamed.FlutterEngineHost;
import unnamed.PluginContext;
import unnamed.UpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void startsWithBothChannelsAndTearsDownOnDestroy() throws Exception {
        host = Host.start();
        MainActivity activity = host.activity;
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(Boolean.FALSE, host.device("liveAlertsActive", null).value);
        Map<?, ?> init = (Map<?, ?>) host.updates("initialize", null).value;
        assertEquals(Boolean.TRUE, init.get("supported"));
        assertEquals(Boolean.FALSE, init.get("open"));
        assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(2385));
        assertNotNull(UpdateChecker.checkTask);

        // The messenger is taken before destroy so its handler map can still be inspected
        // afterwards.
        EngineMessenger messenger = host.messenger();
        host.destroy();
        assertTrue(messenger.handlers.isEmpty());
        assertNull(UpdateChecker.checkTask);
    }

    @Test
    public void reconfiguringReplacesTheUpdateManager() throws Exception {
        host = Host.start();
        MainActivity activity = host.activity;
        PluginContext first = activity.updateManager;
        // A second engine is configured on the same activity, as happens when the activity is
        // reconfigured.
        FlutterEngineHost engine = new FlutterEngineHost(activity, null, null, false, false);
        activity.configureFlutterEngine(engine);
        assertNotEquals(first, activity.updateManager);
        assertEquals(activity.updateManager.installListener, UpdateChecker.checkTask);
        // The old messenger loses its updates handler once the new engine takes over that channel.
        assertNull(host.messenger().handlers.get("soltavex/updates"));
        // The new engine's messenger ends up with two handlers, one for each channel.
        assertEquals(2, ((EngineMessenger) engine.binding.messenger).handlers.size());
    }

    @Test
    public void noUpdateJobWhenInstalledFromPlay() throws Exception {
        // The installer must be set before Host.start, because the update job and the "supported"
        // flag are decided at start.
        Host.setInstaller("com.android.vending");
        host = Host.start();
        assertNull(host.activity.getSystemService(JobScheduler.class).getPendingJob(2385));
        Map<?, ?> init = (Map<?, ?>) host.updates("initialize", null).value;
        assertEquals(Boolean.FALSE, init.get("supported"));
    }
}
