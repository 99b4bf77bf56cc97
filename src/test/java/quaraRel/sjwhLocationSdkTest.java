/*
 * Calls the sjwhLocationSdk plugin through Bridge the way a JavaScript caller would: auth with
 * four values, then start, send and stop for a shipping note. trip builds the thirteen start and
 * stop arguments, and note builds the text the plugin answers with. Each test therefore compares
 * the whole answer, running send counts included. Other tests cover the SDK's error codes, a
 * non-numeric coordinate, too few arguments and actions that send no result.
 */
package quaraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shipper.gc777.cn.Bridge;
import shipper.gc777.cn.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class sjwhLocationSdkTest {
    private static final String AUTH = "[\"app\",\"secret\",\"sender\",\"debug\"]";
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();

    @After
    public void close() {
        app.destroy();
    }

    private String exec(String action, String args) {
        return Bridge.exec(app.get(), "sjwhLocationSdk", action, args).last();
    }

    /**
     * The order is vehicle number, driver, remark, note number, serial number, start and end
     * region codes, start longitude and latitude, end longitude and latitude, then start and end
     * place names; note shows where each one lands.
     */
    private static String trip(String note, String startLongitude) {
        return "[\"沪A00001\",\"张三\",\"备注\",\"" + note + "\",\"S1\",\"310000\",\"320500\",\"" + startLongitude
                + "\",\"31.23\",\"120.58\",\"31.3\",\"上海\",\"苏州\"]";
    }

    private static String note(String number, int sendCount, int alreadySendCount) {
        return "{alreadySendCount: " + alreadySendCount + ", driverName: '张三', endCountrySubdivisionCode: '320500', "
                + "endLatitude: 31.3, endLocationText: '苏州', endLongitude: 120.58, interval: 300000, sendCount: "
                + sendCount + ", serialNumber: 'S1', shippingNoteNumber: '" + number + "', "
                + "startCountrySubdivisionCode: '310000', startLatitude: 31.23, startLocationText: '上海', "
                + "startLongitude: 121.47, vehicleNumber: '沪A00001'}";
    }

    @Test
    public void aTripIsAuthorisedStartedReportedAndStopped() {
        assertTrue(exec("auth", AUTH).startsWith("OK "));
        // One trip counts up: start answers with alreadySendCount 1, send with 2 and stop with 3,
        // while sendCount stays 1.
        assertEquals("OK " + note("N1", 1, 1), exec("start", trip("N1", "121.47")));
        assertEquals("OK {alreadySendCount: 2, driverName: '张三', endCountrySubdivisionCode: '320500', endLatitude: 31.3, "
                + "endLocationText: '苏州', endLongitude: 120.58, interval: 300000, sendCount: 1, serialNumber: 'S1', "
                + "shippingNoteNumber: 'N1', startCountrySubdivisionCode: '310000', startLatitude: 31.23, "
                + "startLocationText: '上海', startLongitude: 121.47, vehicleNumber: '沪A00001'}",
                exec("send", "[\"沪A00001\",\"张三\",\"备注\",\"N1\",\"S1\"]"));
        assertEquals("OK " + note("N1", 1, 3), exec("stop", trip("N1", "121.47")));
        // Authorising a second time succeeds with an empty message.
        assertEquals("OK ", exec("auth", AUTH));
    }

    @Test
    public void aNoteThatWasNotStartedFailsWithTheSdksCodeAndMessage() {
        exec("auth", AUTH);
        // An unstarted note comes back with only its note and serial numbers filled and every
        // other field at its default.
        assertEquals("ERROR send接口失败回调：100005, 运单未开始或已结束, {alreadySendCount: 0, driverName: 'null', endCountrySubdivisionCode: 'null', endLatitude: 0.0, "
                + "endLocationText: 'null', endLongitude: 0.0, interval: 0, sendCount: 0, serialNumber: 'S9', "
                + "shippingNoteNumber: 'N9', startCountrySubdivisionCode: 'null', startLatitude: 0.0, "
                + "startLocationText: 'null', startLongitude: 0.0, vehicleNumber: 'null'}",
                exec("send", "[\"沪A00001\",\"张三\",\"备注\",\"N9\",\"S9\"]"));
    }

    @Test
    public void startNeedsASuccessfulAuthAndNumericCoordinates() {
        assertEquals("ERROR auth 接口失败回调：100002, 鉴权参数不能为空", exec("auth", "[\"app\",\"\",\"sender\",\"debug\"]"));
        assertEquals("ERROR start接口失败回调：100003, 未鉴权", exec("start", trip("N2", "121.47")));
        exec("auth", AUTH);
        // A longitude that is not a number throws out of the plugin, and Bridge turns the
        // exception's message into the ERROR text.
        assertEquals("ERROR For input string: \"东经121\"", exec("start", trip("N2", "东经121")));
        // With a single argument, stop throws a JSONException, which Bridge answers as
        // JSON_EXCEPTION with PluginResult's default message.
        assertEquals("JSON_EXCEPTION JSON error", exec("stop", "[\"沪A00001\"]"));
    }

    @Test
    public void pauseAndRestartAnswerNothing() {
        // These actions send no result, so last finds an empty list and gives null.
        assertNull(exec("pause", "[]"));
        assertNull(exec("restart", "[]"));
    }
}
