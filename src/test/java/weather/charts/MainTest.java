/*
 * Runs the Main activity under Robolectric and checks what a user sees after each action: the URL
 * its WebView loads, which spinners and step buttons show, and the offline dialog. Each test calls
 * start() to run the lifecycle, then drives the activity with private helpers. pick() clicks the
 * gallery, longPress() fires the body's long-click listener, and choose() selects a spinner item.
 * Assertions read the last URL the shadow WebView was asked to load.
 */
package weather.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Drives Main as a user does, one test for each thing a user does, then the rules those rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Prefix shared by the chart URLs that most sections load; a few sections load URLs on other
	 * hosts, and the tests spell those out in full.
	 */
	private static final String WETTER = "http://www.wetterzentrale.de/pics/";

	private ActivityController<Main> controller;
	/**
	 * Taken from the controller before any lifecycle step runs, so a test can change connectivity
	 * before Main is created.
	 */
	private Main main;

	@Before
	public void build() {
		// A spinner reports a pick at its next layout, as on a device.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		controller = Robolectric.buildActivity(Main.class);
		main = controller.get();
	}

	private void start() {
		// Runs the lifecycle through visible so the views are attached and laid out, which spinner
		// callbacks and visibility checks need.
		controller.create().start().resume().visible();
	}

	private <T extends View> T view(int id) {
		return main.findViewById(id);
	}

	private WebView body() {
		return view(R.id.webViewBody);
	}

	private String url() {
		return shadowOf(body()).getLastLoadedUrl();
	}

	private void pick(int section) {
		Gallery gallery = view(R.id.gallery);
		// Passes the section index as both position and id with no item view, so Main sees the
		// same click it would get from a tap on that thumbnail.
		gallery.performItemClick(null, section, section);
	}

	private void longPress() {
		// Calls the listener Main registered on the body directly; touch events are not simulated.
		shadowOf(body()).getOnLongClickListener().onLongClick(body());
	}

	/** Picks an item in a spinner that a long press has just shown; the spinner tells Main at layout. */
	private void choose(int spinnerId, int position) {
		// The long press comes first so the spinner is shown before it is set.
		longPress();
		Spinner spinner = view(spinnerId);
		spinner.setSelection(position);
		// Idling the main looper runs the pending layout, which is when the spinner reports the
		// pick to Main; without it the URL would not change yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int visibility(int id) {
		return view(id).getVisibility();
	}

	private void goOffline(NetworkInfo active) {
		ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network, or one that is not connected, is what Main must treat as offline.
		shadowOf(manager).setActiveNetworkInfo(active);
	}

	@Test
	public void startShowsTheGalleryAndLoadsTheSatellitePage() {
		start();
		Gallery gallery = view(R.id.gallery);
		// All 15 gallery items must come with an image.
		assertEquals(15, gallery.getAdapter().getCount());
		for (int i = 0; i < 15; i++) {
			ImageView image = (ImageView) gallery.getAdapter().getView(i, null, gallery);
			assertNotNull("image " + i, image.getDrawable());
		}
		// The progress view stays up until the first page reports it has finished.
		assertEquals(View.VISIBLE, visibility(R.id.progress_container));
		// Section 0 is the page shown at start.
		assertEquals(WETTER + "D2u.html", url());
		assertEquals(View.GONE, visibility(R.id.spinnerHour));
		assertEquals(View.GONE, visibility(R.id.spinnerCity));
	}

	@Test
	public void pickingASectionLoadsItsChartAndHidesNavigation() {
		start();
		pick(3);
		longPress();
		// The long press shows section 3's hour spinner; picking section 5 afterwards must hide it
		// again.
		pick(5);
		assertEquals(WETTER + "Recm242.gif", url());
		assertEquals(View.INVISIBLE, visibility(R.id.back_button));
		assertEquals(View.INVISIBLE, visibility(R.id.forward_button));
		assertEquals(View.GONE, visibility(R.id.spinnerHour));
	}

	@Test
	public void longPressOnAModelShowsItsHoursAndForward() {
		start();
		pick(3);
		longPress();
		Spinner hours = view(R.id.spinnerHour);
		assertEquals(View.VISIBLE, hours.getVisibility());
		// The hour list for section 3 begins at 06, which is also why back is hidden.
		assertEquals("06", hours.getAdapter().getItem(0).toString());
		assertEquals(View.GONE, visibility(R.id.spinnerCity));
		assertEquals(View.INVISIBLE, visibility(R.id.back_button));
		assertEquals(View.VISIBLE, visibility(R.id.forward_button));
	}

	@Test
	public void forwardAndBackStepTheHour() {
		start();
		pick(3);
		view(R.id.forward_button).performClick();
		// From 06, one step forward in section 3 gives 12, and one step back returns to 06.
		assertEquals(WETTER + "Rtavn122.png", url());
		view(R.id.back_button).performClick();
		assertEquals(WETTER + "Rtavn062.png", url());
	}

	@Test
	public void pickingAnHourReloadsTheChart() {
		start();
		pick(4);
		choose(R.id.spinnerHour, 2);
		// For section 4, position 2 gives hour 36, so the chart name changes from Rngp122 to
		// Rngp362.
		assertEquals(WETTER + "Rngp362.gif", url());
		// Shown again, the spinner keeps the picked hour.
		longPress();
		shadowOf(Looper.getMainLooper()).idle();
		// If showing the spinner again re-fired a different position, the URL would change here.
		assertEquals(WETTER + "Rngp362.gif", url());
		assertEquals(View.VISIBLE, visibility(R.id.spinnerHour));
	}

	@Test
	public void pickingACityReloadsTheEnsemble() {
		start();
		pick(1);
		choose(R.id.spinnerCity, 10);
		// Section 1 starts on the Rom ensemble, and position 10 in the city spinner switches it to
		// Paris.
		assertEquals(WETTER + "MT8_Paris_ens.png", url());
	}

	@Test
	public void withoutANetworkTheErrorDialogShowsAndNothingLoads() {
		// Connectivity is cut before start() so the check during startup already sees no network.
		goOffline(null);
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals(main.getString(R.string.network_error), shadowOf(dialog).getMessage().toString());
		assertTrue(shadowOf(dialog).isCancelable());
		assertEquals(View.GONE, visibility(R.id.progress_container));
		// A null URL means loadUrl was never called.
		assertNull(url());
	}

	@Test
	public void pageEventsLoadLinksHideProgressAndToastErrors() {
		start();
		WebViewClient client = shadowOf(body()).getWebViewClient();
		// The client returns true and loads the link in the same view instead of handing it on.
		assertTrue(client.shouldOverrideUrlLoading(body(), "http://example.org/next"));
		assertEquals("http://example.org/next", url());
		client.onPageFinished(body(), "http://example.org/next");
		assertEquals(View.GONE, visibility(R.id.progress_container));
		client.onReceivedError(body(), -2, "host not found", "http://example.org/next");
		// The error's description text is what the toast shows.
		assertEquals("host not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachSectionLoadsItsUrlAndOnlyModelsRestartTheirHour() {
		start();
		pick(3);
		// After this click the hour is 12, so section 2 shows Rtavn124 while section 3 goes back
		// to Rtavn062.
		view(R.id.forward_button).performClick();
		String[] expected = {
				WETTER + "D2u.html",
				WETTER + "MT8_Rom_ens.png",
				WETTER + "Rtavn124.png",
				WETTER + "Rtavn062.png",
				WETTER + "Rngp122.gif",
				WETTER + "Recm242.gif",
				WETTER + "Rt850m1.gif",
				WETTER + "Rukm062.gif",
				WETTER + "Rgem122.gif",
				"http://weather.uwyo.edu/upperair/europe.html",
				"http://www.arpa.veneto.it/upload_teolo/radar_teolo/PPI_250_Z_0_01.JPG",
				"http://meteorema.aquila.infn.it/radarweb/home/realtime/WEB/spotref240CZ.gif",
				"http://www.weatheronline.co.uk/weather/maps/radar?LANG=en&STRUCTUR=maps&CONT=euro&CREG=frfr",
				"http://www.weatheronline.co.uk/weather/maps/radar?LANG=en&STRUCTUR=maps&CONT=euro&CREG=dwddg",
				"http://www.metoffice.gov.uk/weather/uk/radar/"};
		// Sections 0 to 2 first, while the GFS hour 12 is kept.
		for (int section = 0; section < 15; section++) {
			pick(section);
			assertEquals("section " + section, expected[section], url());
		}
	}

	@Test
	public void eachModelStepsByItsOwnHours() {
		start();
		int[] sections = {2, 4, 5, 6, 7, 8};
		// The steps differ by section: 06 to 12 for sections 2 and 7, 12 to 24 for sections 4 and
		// 8, and 24 to 48 for section 5.
		String[] forward = {"Rtavn124.png", "Rngp242.gif", "Recm482.gif", "Rt850m2.gif", "Rukm122.gif", "Rgem242.gif"};
		for (int i = 0; i < sections.length; i++) {
			pick(sections[i]);
			view(R.id.forward_button).performClick();
			assertEquals("section " + sections[i], WETTER + forward[i], url());
		}
	}

	@Test
	public void navigationShowsOnlyWhatTheSectionAndHourAllow() {
		start();
		pick(3);
		longPress();
		// 53 steps of 6 from 06 reach 6 + 53 × 6 = 324.
		for (int i = 0; i < 53; i++) {
			view(R.id.forward_button).performClick();
		}
		// Hour 324: a step forward would pass 327.
		assertEquals(WETTER + "Rtavn3242.png", url());
		assertEquals(View.INVISIBLE, visibility(R.id.forward_button));
		// GFS rain keeps hour 324.
		pick(2);
		longPress();
		assertEquals(View.VISIBLE, visibility(R.id.spinnerHour));
		assertEquals(View.VISIBLE, visibility(R.id.back_button));
		assertEquals(View.INVISIBLE, visibility(R.id.forward_button));

		// ECMWF starts at 24: a step back would fall below 6.
		pick(5);
		longPress();
		// Back is hidden at 24 because one step of 24 would give 0.
		assertEquals(View.INVISIBLE, visibility(R.id.back_button));
		view(R.id.forward_button).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.back_button));
		view(R.id.back_button).performClick();
		assertEquals(View.INVISIBLE, visibility(R.id.back_button));

		pick(1);
		longPress();
		assertEquals(View.VISIBLE, visibility(R.id.spinnerCity));
		assertEquals(View.GONE, visibility(R.id.spinnerHour));

		// Sections 0 and 9 have neither spinner nor a back step.
		for (int section : new int[] {0, 9}) {
			pick(section);
			longPress();
			assertEquals("section " + section, View.GONE, visibility(R.id.spinnerCity));
			assertEquals("section " + section, View.GONE, visibility(R.id.spinnerHour));
			assertEquals("section " + section, View.INVISIBLE, visibility(R.id.back_button));
		}
	}

	@Test
	public void eachModelReadsTheHourItsSpinnerShows() {
		start();
		int[] sections = {3, 4, 5, 6, 7, 8};
		String[] names = {"Rtavn%s2.png", "Rngp%s2.gif", "Recm%s2.gif", "Rt850m%s.gif", "Rukm%s2.gif", "Rgem%s2.gif"};
		for (int i = 0; i < sections.length; i++) {
			pick(sections[i]);
			Spinner hours = view(R.id.spinnerHour);
			// The loop runs over every hour the spinner holds, and each expected file name is
			// built from the shown item text.
			for (int position = 0; position < hours.getAdapter().getCount(); position++) {
				choose(R.id.spinnerHour, position);
				String hour = hours.getAdapter().getItem(position).toString();
				// The hour text is pasted into the file name exactly as the spinner shows it, with
				// no reformatting.
				assertEquals(WETTER + String.format(names[i], hour), url());
			}
		}
	}

	@Test
	public void aNetworkThatIsNotConnectedCountsAsOffline() {
		start();
		// The Wi-Fi network is available but DISCONNECTED, so it counts as offline.
		goOffline(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		pick(3);
		// The URL stays at section 0's page and the error dialog appears instead.
		assertEquals(WETTER + "D2u.html", url());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
