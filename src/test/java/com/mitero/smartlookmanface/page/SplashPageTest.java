/*
 * Checks the splash page's timing on a paused main looper: at 1.5 s its bar is part-filled and
 * nothing has started, and by 3.1 s it has opened BasePage and is finishing, with the stub ad
 * never loaded.
 */
package com.mitero.smartlookmanface.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.mitero.smartlookmanface.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashPageTest extends PageTestCase {
    @Test
    public void splashFillsItsBarForAboutThreeSecondsThenOpensHomeWithoutTheUnloadedAd() {
        SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();
        ProgressBar bar = splash.findViewById(R.id.progress);

        idleFor(1500);
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 99);
        assertNull(startedClass(splash));
        assertFalse(splash.isFinishing());

        // 1500 plus 1600 puts the clock at 3.1 s, just past the bar's roughly three-second run.
        idleFor(1600);
        assertEquals(BasePage.class.getName(), startedClass(splash));
        assertTrue(splash.isFinishing());
        assertFalse(splash.interstitialAd.isLoaded());

        // Once it has opened home the bar stops where it was.
        idleFor(1000);
        // The bar stays at 99, where it stood when home opened, through one more second.
        assertEquals(99, bar.getProgress());
    }
}
