/*
 * Checks the fixed result strings from PayResultHelper, each shaped
 * resultStatus={code};memo={text};result={}, and how the channel set through AppChannelConfig
 * chooses the wallet entry list, the domestic flag and the SDK type string. The channel is static
 * state, so resetChannel restores it after every test.
 */
package app.pay.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.pay.sdk.SdkInfo;

@RunWith(RobolectricTestRunner.class)
public class PayResultHelperTest {

    @After
    public void resetChannel() {
        AppChannelConfig.setChannel("");
    }

    @Test
    public void messagesCarryCodeAndMemo() {
        assertEquals("resultStatus={5000};memo={重复请求};result={}", PayResultHelper.getDoubleRequestMessage());
        assertEquals("resultStatus={6001};memo={取消支付};result={}", PayResultHelper.getCanceledMessage());
        assertEquals("resultStatus={4001};memo={参数错误};result={}", PayResultHelper.getParamsErrorMessage());
    }

    @Test
    public void channelPicksWalletEntry() {
        // The hk channel keeps only the hk entry, is not domestic and appends "_hk" to the SDK
        // type.
        AppChannelConfig.setChannel("hk");
        assertEquals(Collections.singletonList(AppChannelConfig.hkApp), AppChannelConfig.appList);
        assertFalse(AppChannelConfig.isDomestic());
        assertEquals("sdk-and-lite_hk", new SdkInfo().sdkType);

        // The three other channels all fall back to the main entry; the channel itself is the
        // failure message.
        for (String other : new String[]{"cn", "", "tw"}) {
            AppChannelConfig.setChannel(other);
            assertEquals(other, Collections.singletonList(AppChannelConfig.mainApp), AppChannelConfig.appList);
        }
        // The SDK type still reflects the last channel set, tw, so only the entry list falls back
        // to the main one.
        assertEquals("sdk-and-lite_tw", new SdkInfo().sdkType);
        AppChannelConfig.setChannel("cn");
        // cn is the domestic case and gives the bare SDK type with no suffix.
        assertTrue(AppChannelConfig.isDomestic());
        assertEquals("sdk-and-lite", new SdkInfo().sdkType);
    }
}
