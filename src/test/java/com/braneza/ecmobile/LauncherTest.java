/*
 * Starts the main activity as the launcher would and checks, in order, that the app object and its
 * options exist, that the timer service is started, that the posting form's title appears once the
 * categories arrive from the server, and that each of the three menu buttons opens its own screen.
 */
package com.braneza.ecmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.braneza.BeeFramework.service.Ri_TaskTimerService;
import com.braneza.ecmobile.activity.EcmobileMainActivity;
import com.braneza.ecmobile.activity.ri.AboutKanZhuanActivity;
import com.braneza.ecmobile.activity.ri.PublishActivity;
import com.braneza.ecmobile.activity.ri.Ri_UserAuthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTestCase {

	@Test
	public void launcherShowsThePostingFormAndOpensTheScreens() throws Exception {
		assertTrue(app instanceof EcmobileApp);
		assertTrue(EcmobileApp.options != null);
		final EcmobileMainActivity main = Robolectric.setupActivity(EcmobileMainActivity.class);
		assertEquals(Ri_TaskTimerService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		// the form is built once the categories arrive
		waitFor(() -> ((TextView) main.findViewById(R.id.top_view_text)).getText().length() > 0);
		assertEquals("发布闲置", ((TextView) main.findViewById(R.id.top_view_text)).getText().toString());

		int[] buttons = {R.id.main_my_publish, R.id.main_my_auth, R.id.main_about};
		Class<?>[] screens = {PublishActivity.class, Ri_UserAuthActivity.class, AboutKanZhuanActivity.class};
		// buttons and screens are parallel arrays: button i must start screens[i], and each
		// click's intent is taken off the queue before the next click, so each check sees only the
		// activity its own button started.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
