package com.baijiayun.blive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.baijiayun.blive.context.BLive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks that sharedInstance returns the same object until destroySharedInstance runs and a new
 * one afterwards, and checks the reported SDK version string.
 */
@RunWith(RobolectricTestRunner.class)
public class BLiveLifecycleTest {

    @Test
    public void sharedInstanceLivesUntilDestroyed() {
        Context context = RuntimeEnvironment.getApplication();
        BLive bLive = BLive.sharedInstance(context);
        assertSame(bLive, BLive.sharedInstance(context));
        BLive.destroySharedInstance();
        assertNotSame(bLive, BLive.sharedInstance(context));
        // Destroyed again so the instance created for the assertion above does not outlive this
        // test.
        BLive.destroySharedInstance();
        assertEquals("2.9.12", BLive.getSDKVersion());
    }
}
