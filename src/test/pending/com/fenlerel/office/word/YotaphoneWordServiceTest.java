package com.fenlerel.office.word;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * S31: the back-screen service of the word processor, started on a device with the back-screen
 * framework, takes the framework's swipe gestures once touch is on and scrolls the document.
 */
@RunWith(RobolectricTestRunner.class)
public class YotaphoneWordServiceTest {

	@Test
	public void swipesOnTheBackScreenScrollTheDocument() throws Exception {
		PackageInfo framework = new PackageInfo();
		framework.packageName = "com.welrevo.framework";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(framework);
		final List<Float> scrolls = new ArrayList<Float>();
		YotaphoneWordServiceImpl.setListener(new YotaphoneWordServiceImpl.ScrollListener() {
			@Override
			public void onScroll(int width, int height, float deltay) {
				scrolls.add(deltay);
			}
		});

		Intent touchOn = new Intent(RuntimeEnvironment.getApplication(), YotaphoneWordService.class);
		touchOn.putExtra("SET_BS_TOUCH_ENABLED", true);
		ServiceController<YotaphoneWordService> service = Robolectric.buildService(YotaphoneWordService.class, touchOn)
				.create().startCommand(0, 1);
		Messenger toService = new Messenger(service.get().onBind(touchOn));

		// gesture 0 and 1 as the framework numbers them: up and down
		for (int gesture = 0; gesture < 2; gesture++) {
			Message swipe = Message.obtain(null, 7);
			swipe.arg1 = gesture;
			toService.send(swipe);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, scrolls.size());
		assertEquals(-1f, scrolls.get(0), 0f);
		assertEquals(1f, scrolls.get(1), 0f);

		// once touch is off, gestures no longer scroll
		touchOn.putExtra("SET_BS_TOUCH_ENABLED", false);
		service.withIntent(touchOn).startCommand(0, 2);
		toService.send(Message.obtain(null, 7));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, scrolls.size());
	}
}
