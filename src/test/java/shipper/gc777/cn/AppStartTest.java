/*
 * Starts MainActivity and checks, through the Cordova web view's plugin manager, that each service
 * name the JavaScript side uses resolves to its expected plugin class.
 */
package shipper.gc777.cn;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsAndCreatesThePluginsFromConfigXml() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[][] plugins = {
                {"HoldAndroidCommon", "com.teltavik.common.HoldAndroidCommon"},
                {"PlateRecognitionPlugin", "com.teltavik.platerecognition.PlateRecognitionPlugin"},
                {"RemoteVideo", "com.teltavik.remotevideo.RemoteVideo"},
                {"sjwhLocationSdk", "quaraRel.sjwhLocationSdk"}};
        for (String[] p : plugins) {
            CordovaPlugin plugin = Bridge.plugin(activity, p[0]);
            assertEquals(p[1], plugin.getClass().getName());
        }
    }
}
