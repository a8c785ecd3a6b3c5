package com.fenlerel.office.word;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.welrevo.sdk.BSDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * S31: the back-screen framework starts the word processor's back-screen service; without the word
 * view in the build the service shows its instructions screen on the back screen, and it gives the
 * screen up when the framework takes it away.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YotaphoneWordServiceTest {

	/** The pixels that the back screen shows that are not of the colour given, sampled on a grid. */
	private static int otherPixels(YotaphoneWordService service, int color) throws Exception {
		Bitmap screen = service.getBSDrawer().getScreen();
		int other = 0;
		for (int x = 0; x < BSDrawer.eOC; x += 8)
			for (int y = 0; y < BSDrawer.eOD; y += 8)
				if (screen.getPixel(x, y) != color)
					other++;
		return other;
	}

	@Test
	public void theServiceShowsItsInstructionsOnTheBackScreen() throws Exception {
		ServiceController<YotaphoneWordService> controller = Robolectric.buildService(YotaphoneWordService.class,
				new Intent(RuntimeEnvironment.getApplication(), YotaphoneWordService.class));
		YotaphoneWordService service = controller.create().get();

		// the framework starts the service and gives it the back screen: the instructions page, white, fills it
		controller.startCommand(0, 1);
		assertEquals(0, otherPixels(service, 0xFFFFFFFF));

		// it takes the screen away (pause), which then shows the framework's own, and gives it back
		// (resume): the instructions are drawn again
		Messenger framework = new Messenger(controller.get().onBind(null));
		framework.send(Message.obtain(null, 8));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		framework.send(Message.obtain(null, 5));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, otherPixels(service, 0xFFFFFFFF));
		controller.destroy();
	}
}
