/*
 * Robolectric tests that drive the app-open and popup provider singletons against the stub loader
 * on a fresh activity. Idling the main looper delivers the loader's replies, and ShadowSystemClock
 * moves time forward for countdowns and loop ticks. setUp zeroes every daily count, and tearDown
 * drains the looper and releases both providers so that no load or ad carries into the next test.
 * The helpers read views by id from the activity or from the popup dialog. assertLoadRules checks
 * the load contract both providers share: one request at a time, and no load while an ad is held.
 */
package org.drasanex.ads.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.drasanex.ConfigHelper;
import org.drasanex.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** The jobs as an app starts them: the providers' singletons on an activity. */
@RunWith(RobolectricTestRunner.class)
public class AdProvidersTest {

    /**
     * Both providers are process-wide singletons, so their state carries from test to test unless
     * tearDown clears it.
     */
    private final AppOpenAdProvider appOpen = AppOpenAdProvider.INSTANCE;
    private final PopupAdProvider popup = PopupAdProvider.INSTANCE;
    private Activity activity;
    /**
     * Counts calls of the completion callback passed to the app-open show.
     */
    private int completions;

    @Before
    public void setUp() {
        // SPUtils needs Utils initialised with the application before getInstance, and clearing it
        // then zeroes every daily count.
        Utils.init(RuntimeEnvironment.getApplication());
        SPUtils.getInstance().clear();
        // setup() takes the activity to the resumed state, so views can be found and fragments
        // added.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The singletons outlive the test: no load may stay in flight, no ad held.
        idle();
        appOpen.destroy();
        popup.cancelLoopOnceShow();
        popup.resetOnceShow();
        popup.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stepping one second at a time lets a task that reposts itself one second ahead run once per
     * step; a single large advance would run it only once.
     */
    private static void passSeconds(final int seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            idle();
        }
    }

    private static void loadAndWait(final BooleanSupplier loadAd) {
        // The result is ignored; idling delivers the loader's posted reply.
        loadAd.getAsBoolean();
        idle();
    }

    /**
     * Order matters: the first call starts a request, a second call is refused while it is in
     * flight, the reply makes the ad ready, and a held ad refuses any further load.
     */
    private static void assertLoadRules(final BooleanSupplier loadAd, final BooleanSupplier isReady) {
        assertTrue(loadAd.getAsBoolean());
        assertFalse("a request is in flight", loadAd.getAsBoolean());
        idle();
        assertTrue(isReady.getAsBoolean());
        assertFalse("an ad is held", loadAd.getAsBoolean());
    }

    private boolean showAppOpen() {
        return appOpen.showAd(activity, () -> completions++);
    }

    private String skipText() {
        return ((TextView) activity.findViewById(R.id.app_open_ad_skip)).getText().toString();
    }

    /** The popup dialog on screen, or null. */
    private Dialog popupDialog() {
        PopupAdFragment fragment = (PopupAdFragment) activity.getFragmentManager()
            .findFragmentByTag(PopupAdFragment.class.getSimpleName());
        Dialog dialog = fragment == null ? null : fragment.getDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private String popupText(final int id) {
        // Throws NullPointerException when no popup is showing, which fails the calling test.
        return ((TextView) popupDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void appOpenLoadAdIssuesOneRequestAndHoldsTheAd() {
        assertLoadRules(appOpen::loadAd, appOpen::isReady);
    }

    @Test
    public void failedLoadLetsALaterCallRetry() {
        // With no active network the stub loader reports a failure; loadAd returning true
        // afterwards shows that the failure cleared the in-flight state.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(appOpen.loadAd());
        idle();
        assertFalse(appOpen.isReady());
        assertTrue(appOpen.loadAd());
    }

    @Test
    public void appOpenShowCountsDownThenCompletesOnce() {
        loadAndWait(appOpen::loadAd);
        assertTrue(showAppOpen());
        idle();
        TextView title = activity.findViewById(R.id.app_open_ad_title);
        assertTrue(title.getText().toString().startsWith("Test ad "));
        // The label reads "5 Skip" right after the show and drops by one each second; completion
        // waits until all five seconds have passed.
        for (int second = 5; second >= 1; second--) {
            assertEquals(second + " Skip", skipText());
            assertEquals(0, completions);
            passSeconds(1);
        }
        assertEquals("Skip", skipText());
        assertEquals(1, completions);
    }

    @Test
    public void skipCompletesAtOnceAndOnlyOnce() {
        loadAndWait(appOpen::loadAd);
        showAppOpen();
        idle();
        activity.findViewById(R.id.app_open_ad_skip).performClick();
        assertEquals("Skip", skipText());
        assertEquals(1, completions);
        // Six seconds outlast the countdown, so a second completion here would mean the countdown
        // kept running after the skip.
        passSeconds(6);
        assertEquals(1, completions);
    }

    @Test
    public void appOpenShowWithoutAdCompletesAtOnce() {
        // Without an ad the show is refused, but the callback still runs once, so the caller is
        // not left waiting.
        assertFalse(showAppOpen());
        assertEquals(1, completions);
    }

    @Test
    public void appOpenShowOnFinishingActivityIsRefusedAndNotCounted() {
        loadAndWait(appOpen::loadAd);
        // A finishing activity gets no show and no callback.
        activity.finish();
        assertFalse(showAppOpen());
        assertEquals(0, completions);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        int shows = 0;
        // The bound of 100 makes a missing cap fail the assertion instead of looping forever;
        // reaching 3 also proves the refused show used none of the count.
        while (shows < 100 && showAppOpen()) {
            shows++;
        }
        assertEquals("the daily cap", 3, shows);
    }

    @Test
    public void clickOnAppOpenAdFinishesActivity() {
        loadAndWait(appOpen::loadAd);
        showAppOpen();
        idle();
        activity.findViewById(R.id.app_open_ad_title).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appOpenDestroyReleasesAdAndAllowsFreshLoad() {
        loadAndWait(appOpen::loadAd);
        appOpen.destroy();
        assertFalse(appOpen.isReady());
        assertTrue(appOpen.loadAd());
    }

    @Test
    public void popupLoadAdIssuesOneRequestAndHoldsTheAd() {
        assertLoadRules(popup::loadAd, popup::isReady);
    }

    @Test
    public void popupShowsTheAdInAFullScreenDialog() {
        loadAndWait(popup::loadAd);
        assertTrue(popup.showAd(activity));
        idle();
        // The stub numbers ads with a counter shared by every test, so the number is read from the
        // title rather than assumed.
        String number = popupText(R.id.popup_ad_title).substring("Test ad ".length());
        assertEquals("Description of test ad " + number, popupText(R.id.popup_ad_desc));
        assertEquals("Open " + number, popupText(R.id.popup_ad_action));
        assertNotNull(((ImageView) popupDialog().findViewById(R.id.popup_ad_icon)).getDrawable());
        ViewGroup media = popupDialog().findViewById(R.id.popup_ad_media_view_container);
        assertEquals(1, media.getChildCount());
    }

    @Test
    public void popupCloseOrAdClickDismissesAndLoadsTheNextAd() {
        loadAndWait(popup::loadAd);
        popup.showAd(activity);
        idle();
        // Keeps the first ad's view so it can be tapped after that ad is closed.
        TextView title = popupDialog().findViewById(R.id.popup_ad_title);
        popupDialog().findViewById(R.id.popup_ad_close).performClick();
        idle();
        assertNull(popupDialog());
        assertTrue("the next ad is loaded", popup.isReady());
        // The closed ad was released, so its view reports no click and the next ad stays ready.
        title.performClick();
        assertTrue("a released ad reports no click", popup.isReady());

        // Second round: a tap on the ad instead of on close also dismisses the dialog and loads
        // the next ad.
        popup.showAd(activity);
        idle();
        popupDialog().findViewById(R.id.popup_ad_title).performClick();
        idle();
        assertNull(popupDialog());
        assertTrue(popup.isReady());
    }

    @Test
    public void popupFragmentWithoutAdDismissesItself() {
        // A fragment shown with no ad behind it, as after the system recreates it, has to remove
        // itself.
        PopupAdFragment fragment = new PopupAdFragment();
        fragment.show(activity.getFragmentManager(), "recreated");
        idle();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void popupShowIsRefusedWithoutAdOrOnFinishingActivity() {
        assertFalse(popup.showAd(activity));
        loadAndWait(popup::loadAd);
        activity.finish();
        assertFalse(popup.showAd(activity));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        int shows = 0;
        // Five shows match the popup cap, and the two refusals above used none of it.
        while (shows < 100 && popup.showAd(activity)) {
            shows++;
        }
        assertEquals("the daily cap", 5, shows);
    }

    @Test
    public void loopOnceShowShowsAnAdThatBecomesReadyOnce() {
        // The loop starts before any ad exists, so an ad that arrives later shows only on the next
        // one-second tick.
        popup.loopOnceShow(activity);
        loadAndWait(popup::loadAd);
        assertNull(popupDialog());
        passSeconds(1);
        assertNotNull(popupDialog());

        popupDialog().findViewById(R.id.popup_ad_close).performClick();
        idle();
        // After one show the loop does nothing until resetOnceShow; after the reset, a ready ad
        // shows without waiting for a tick.
        popup.loopOnceShow(activity);
        passSeconds(1);
        assertNull("only once", popupDialog());
        popup.resetOnceShow();
        popup.loopOnceShow(activity);
        idle();
        assertNotNull(popupDialog());
    }

    @Test
    public void loopOnceShowCalledTwiceOrWhileStoppedShowsOnceOnScreen() {
        popup.loopOnceShow(activity);
        popup.loopOnceShow(activity);
        loadAndWait(popup::loadAd);
        // Three starts, made before and after the load, must still lead to one show, as the stored
        // count of 1 proves.
        popup.loopOnceShow(activity);
        passSeconds(5);
        assertEquals("one timer shows it", 1, SPUtils.getInstance().getInt("popup_ad_count"));

        popup.destroy();
        popup.resetOnceShow();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        popup.loopOnceShow(activity);
        // A stopped activity that has saved its state can't take a fragment, so the ad that
        // becomes ready meanwhile has to wait and show after the resume.
        controller.pause().saveInstanceState(new Bundle()).stop();
        loadAndWait(popup::loadAd);
        passSeconds(1);
        controller.restart().resume();
        passSeconds(1);
        assertNotNull("shown once the user is back", popupDialog());
    }

    @Test
    public void loopOnceShowStopsWhenCancelledOrActivityGone() {
        popup.loopOnceShow(activity);
        // The loop is cancelled before the ad arrives, so it never shows it.
        popup.cancelLoopOnceShow();
        loadAndWait(popup::loadAd);
        passSeconds(5);
        assertNull(popupDialog());

        popup.destroy();
        popup.loopOnceShow(activity);
        // Second case: the activity finishes while the loop waits, so the ad that arrives
        // afterwards is never shown.
        activity.finish();
        loadAndWait(popup::loadAd);
        passSeconds(5);
        assertNull(popupDialog());
    }

    @Test
    public void showsAreRefusedAtTheDailyCapUntilTheNextDay() {
        loadAndWait(appOpen::loadAd);
        loadAndWait(popup::loadAd);
        // Raises both counts straight to their caps through ConfigHelper, bounded at 100 like the
        // show loops.
        for (int i = 0; i < 100 && !ConfigHelper.isAppOpenLimited(); i++) {
            ConfigHelper.increaseAppOpenAd();
        }
        for (int i = 0; i < 100 && !ConfigHelper.isPopupAdLimited(); i++) {
            ConfigHelper.increasePopupAd();
        }
        assertFalse(showAppOpen());
        assertEquals(0, completions);
        assertFalse(popup.showAd(activity));
        idle();
        assertNull(popupDialog());
        // The counts were kept on an earlier day.
        SPUtils.getInstance().put("app_open_ad_day", "20000101");
        SPUtils.getInstance().put("popup_ad_day", "20000101");
        // The same held ads now show, because a stale day reads as a count of zero.
        assertTrue(showAppOpen());
        assertTrue(popup.showAd(activity));
    }

}
