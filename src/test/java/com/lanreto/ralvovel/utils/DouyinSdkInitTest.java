/*
 * Checks that DouyinSdkInit.init does nothing while its second argument is false. Once that
 * argument is true, it must mark InitState as initialized, pass the client key from the string
 * resources to TokenHolder and DouYinSdkContext, and register log, host-info and event services.
 */
package com.lanreto.ralvovel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.bytedance.sdk.open.aweme.adapter.openevent.DefaultOpenEventServiceImpl;
import com.bytedance.sdk.open.aweme.core.OpenEventService;
import com.bytedance.sdk.open.aweme.core.OpenHostInfoService;
import com.bytedance.sdk.open.aweme.core.OpenLogService;
import com.bytedance.sdk.open.aweme.core.OpenServiceManager;
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext;
import com.lanreto.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import holder.TokenHolder;
import state.InitState;

/** J8: the Douyin SDK is set up only after the privacy agreement, with the build's client key. */
@RunWith(RobolectricTestRunner.class)
public class DouyinSdkInitTest {

    @Test
    public void initRegistersTheServicesOnlyAfterPrivacyConsent() {
        Context context = RuntimeEnvironment.getApplication();
        // InitState.initialized is static, so it is reset here in case another test in the same
        // process already set it.
        InitState.initialized = false;
        DouyinSdkInit.init(context, false);
        assertFalse(InitState.initialized);

        // The same context is used again; only the consent flag changes between the two calls.
        DouyinSdkInit.init(context, true);
        assertTrue(InitState.initialized);
        // The expected key is read from the resources rather than written out, so the test follows
        // whatever key the build supplies.
        String key = context.getString(R.string.douyin_client_key);
        assertEquals(key, TokenHolder.source.key);
        assertEquals(key, DouYinSdkContext.inst().getClientKey());
        assertNotNull(OpenServiceManager.getInst().getService(OpenLogService.class));
        assertNotNull(OpenServiceManager.getInst().getService(OpenHostInfoService.class));
        // The event service must be the default implementation, not just any registered service.
        assertTrue(OpenServiceManager.getInst().getService(OpenEventService.class) instanceof DefaultOpenEventServiceImpl);
    }
}
