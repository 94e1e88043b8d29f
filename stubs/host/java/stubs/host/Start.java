// Starts the app under Robolectric, its host here: GameActivity through onCreate, onStart and onResume,
// with an optional launch URL (-Durl=spacecc://host). Run: mvn test -Dtest=Start
package stubs.host;

import android.content.Intent;
import android.net.Uri;

import com.talrevex.spacecc.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (System.getProperty("url") != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url")));
		}
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		System.out.println("GameActivity started and resumed, finishing: " + controller.get().isFinishing()
				+ ", launch data: " + intent.getData());
	}
}
