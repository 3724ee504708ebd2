/*
 * The start: Android starts the app from its manifest (Robolectric plays Android), then what the
 * runtime does when the app's script requires the two Bluetooth modules. Run: mvn -q -Pstart test
 */
import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lorvenia.vbapp.Host;
import com.lorvenia.vbapp.VbAppActivity;
import com.telvevia.bluetooth.BluetoothModule;
import com.telvevia.bluetoothle.BluetoothleModule;

@RunWith(RobolectricTestRunner.class)
public class VbAppStart
{
	@Test
	public void start() throws Exception
	{
		Robolectric.buildActivity(VbAppActivity.class).setup();
		ITiAppInfo info = TiApplication.getInstance().getAppInfo();
		System.out.println(info.getName() + " " + info.getVersion() + " started");

		new BluetoothModule();
		BluetoothleModule bluetoothle = Host.leModule();
		bluetoothle.addEventListener("moduleReady", data -> System.out.println("Bluetoothle: moduleReady"));
	}
}
