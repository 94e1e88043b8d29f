// Stand-in for the device's service binding under Robolectric: Robolectric hands a bound service's
// connection a null binder unless it is told the service, so the app's in-process
// UploadFacebookService is created here and bound for real, as Android does on bindService.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.galvonex.tlcsl.screenrecordlib.UploadFacebookService;

import org.robolectric.Robolectric;

public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, UploadFacebookService.class),
				Robolectric.setupService(UploadFacebookService.class).onBind(null));
	}
}
