/*
 * Creates the WeChat API object with an app id looked up through FakeR, then gives both the
 * launching intent and any later one to handleIntent. handleIntent calls back onReq or onResp on
 * this activity. Each callback only logs the type, plus the error code for responses, and then
 * finishes.
 */
package truck.project.gc777.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.teltavik.common.FakeR;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Where the WeChat SDK delivers its requests and responses: each is logged, then the screen
 * closes. An intent that is not from WeChat closes it too.
 */
public class EntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String appId = getString(new FakeR(this).getId("string", "wx_app_id"));
		api = WXAPIFactory.createWXAPI(this, appId, false);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent instead of the one that first
		// launched the activity.
		setIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		// handleIntent returns false for an intent it cannot parse. Finishing then closes the
		// screen, which has no layout, instead of leaving it open.
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i("hold wxapi", "onReq type:" + req.getType());
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("hold wxapi", "onResp type:" + resp.getType() + " errCode:" + resp.errCode);
		finish();
	}
}
