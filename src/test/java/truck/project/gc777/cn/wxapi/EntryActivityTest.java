/*
 * Checks the WeChat entry activities. The first test serialises an authorisation response into a
 * bundle and sends it with the SDK's MMessageActV2 from a context reporting WeChat's package name.
 * It then builds WXEntryActivity from the recorded intent and expects it to log the response and
 * finish. The second test expects WXPayEntryActivity to finish when the intent carries nothing
 * from WeChat.
 */
package truck.project.gc777.cn.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    @Test
    public void aResponseFromWeChatReachesOnRespAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = -2;
        resp.code = "code1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        // sent as the WeChat app sends it
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // MMessageActV2.send starts the activity from the application. Robolectric records that
        // intent instead of launching it, so it is taken here and the activity is built from it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("hold wxapi");
        // Only the last line under the tag is compared, so lines logged before it do not matter.
        assertEquals("onResp type:1 errCode:-2", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void anIntentNotFromWeChatCloses() {
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
    }
}
