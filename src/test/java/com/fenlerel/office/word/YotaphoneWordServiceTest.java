package com.fenlerel.office.word;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.welrevo.sdk.BSDrawer;

import java.lang.reflect.Field;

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

	private static int backScreenPixel(YotaphoneWordService service) throws Exception {
		Field frame = BSDrawer.class.getDeclaredField("frame");
		frame.setAccessible(true);
		return ((Bitmap) frame.get(service.getBSDrawer())).getPixel(BSDrawer.eOC / 2, BSDrawer.eOD / 2);
	}

	@Test
	public void theServiceShowsItsInstructionsOnTheBackScreen() throws Exception {
		ServiceController<YotaphoneWordService> controller = Robolectric.buildService(YotaphoneWordService.class,
				new Intent(RuntimeEnvironment.getApplication(), YotaphoneWordService.class));
		YotaphoneWordService service = controller.create().get();
		assertEquals(0, backScreenPixel(service) & 0xFFFFFF);

		// the framework starts the service and gives it the back screen
		controller.startCommand(0, 1);
		assertEquals(0xFFFFFFFF, backScreenPixel(service));

		// it takes the screen away (pause) and gives it back (resume): the instructions are drawn again
		Messenger framework = new Messenger(controller.get().onBind(null));
		framework.send(Message.obtain(null, 8));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		framework.send(Message.obtain(null, 5));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xFFFFFFFF, backScreenPixel(service));
		controller.destroy();
	}
}
