/*
 * Runs the app's first start directly with Robolectric activity controllers and advances the main
 * looper's clock by hand. IntroView runs for 15 s of looper time, and the intent it starts is used
 * to build MainView, which must open on the add-profile page; two taps on the menu button show and
 * then hide the menu. The same controller then recreates MainView, a headset plug broadcast is
 * sent, and the static headsetPlugged flag is checked before the activity is paused, stopped and
 * destroyed.
 */
package com.fenvebex.skeepermozart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsIntroThenAddProfilePageAndTheMenuOpensAndCloses() {
        IntroView intro = Robolectric.buildActivity(IntroView.class).setup().get();
        // Idling 15 s of looper time runs the intro's delayed work until it starts the next
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainView.class.getName(), next.getComponent().getClassName());

        ActivityController<MainView> controller = Robolectric.buildActivity(MainView.class, next).setup();
        MainView main = controller.get();
        // Two seconds of idling let MainView finish its posted setup before the title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView title = main.findViewById(R.id.tv_maintitle);
        assertEquals(main.getString(R.string.title_add_profile), title.getText().toString());
        assertTrue(main.findViewById(R.id.tv_profile_am_name).isShown());

        assertFalse(main.findViewById(R.id.ll_menu_profile_view).isShown());
        main.findViewById(R.id.btn_main_menu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.findViewById(R.id.ll_menu_profile_view).isShown());
        main.findViewById(R.id.btn_main_menu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(main.findViewById(R.id.ll_menu_profile_view).isShown());

        // the system recreates the screen (a configuration change): the headset is still heard, and it closes cleanly
        main = controller.recreate().get();
        // A state extra of 1 marks the headset as plugged in, as in Android's ACTION_HEADSET_PLUG
        // broadcasts.
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(MainView.headsetPlugged);
        controller.pause().stop().destroy();
    }
}
