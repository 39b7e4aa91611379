/*
 * Robolectric tests that launch the AbulaLite activity and check its game hooks, ad banner,
 * analytics calls, exit dialog, sibling-app mask and ad-push download. A local HttpServer, set as
 * the HTTP proxy, answers every request with the bytes in the static served field. launch() waits
 * for the download thread and then drains the main looper, so the download's result has been
 * handled before any assertion. The stub tracker and GL view log each call, and the tests read
 * those entries back through ShadowLog. The served field and the files under DIR keep their state
 * from one test to the next.
 */
package com.bratedex.abulalite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AbulaLiteTest {
	/**
	 * Absolute folder that the ad-push assertions inspect; setup creates it once.
	 */
	private static final String DIR = "/data/data/com.bratedex.abulalite/";
	/**
	 * The server thread reads this on each request, so setting it before a launch decides what
	 * that launch downloads; null gives a 404 with no body.
	 */
	private static byte[] served;

	@BeforeClass
	public static void serveAdPush() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back below for the proxy setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = served;
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// With this proxy set, any plain http URL the app opens reaches the handler above,
		// whatever its host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		new File(DIR).mkdirs();
	}

	/**
	 * setup() runs create, start and resume. Joining the thread named HttpConnection waits for the
	 * stub download, and idling the looper then delivers the success or failure message that the
	 * download posted.
	 */
	private static ActivityController<AbulaLite> launch() throws InterruptedException {
		ActivityController<AbulaLite> controller = Robolectric.buildActivity(AbulaLite.class).setup();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("HttpConnection")) thread.join();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void launchStartsGameAdAndAnalytics() throws Exception {
		// These are static and could keep values from an earlier test, so zeroing them shows that
		// the launch itself set them.
		Cocos2dxActivity.screenWidth = Cocos2dxActivity.screenHeight = 0;
		AbulaLite activity = launch().get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(Cocos2dxActivity.screenWidth > 0 && Cocos2dxActivity.screenHeight > 0);
		assertTrue(activity.findViewById(R.id.adView).getBackground() instanceof ColorDrawable);
		assertEquals(List.of("startNewSession UA-XXXXXXXX-X 30"), logs("GoogleAnalyticsTracker"));
	}

	@Test
	public void lifecycleDrivesGlViewAndSession() throws Exception {
		launch().pause().resume().destroy();
		// The first onResume comes from setup, and destroy adds no entry.
		assertEquals(List.of("onResume", "onPause", "onResume"), logs("Cocos2dxGLSurfaceView"));
		assertTrue(logs("GoogleAnalyticsTracker").contains("stopSession"));
	}

	@Test
	public void pageViewIsTracked() throws Exception {
		launch().get().OnAnalyticsPage("menu");
		assertTrue(logs("GoogleAnalyticsTracker").contains("trackPageView /menu"));
	}

	@Test
	public void eventsNeedThreeFieldsAndCarryTheId() throws Exception {
		AbulaLite activity = launch().get();
		activity.OnAnalyticsEvent("cat,act");
		activity.OnAnalyticsEvent("cat,act,label");
		// From here on, events carry this id in their label as "|id=42".
		Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "42");
		activity.OnAnalyticsEvent("cat,act,label");
		// Index 0 is startNewSession, so exactly two trackEvent entries follow it: the two-field
		// event logged nothing.
		assertEquals(List.of("trackEvent cat,act,label,0", "trackEvent cat,act,label|id=42,0"), logs("GoogleAnalyticsTracker").subList(1, 3));
	}

	@Test
	public void adCommandsHideAndShowTheBanner() throws Exception {
		AbulaLite activity = launch().get();
		View ad = activity.findViewById(R.id.adView);
		activity.OnUserCmd("hide_ad");
		assertEquals(View.INVISIBLE, ad.getVisibility());
		activity.OnUserCmd("show_ad");
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	/**
	 * After the click, idling the looper runs its handler; the result is the data URI of the
	 * activity that handler started.
	 */
	private static String clickExitDialog(AbulaLite activity, int button) {
		activity.OnUserCmd("exit");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void exitDialogBuysAndRates() throws Exception {
		AbulaLite activity = launch().get();
		assertEquals("market://details?id=com.bratedex.abulatowerdefense", clickExitDialog(activity, AlertDialog.BUTTON_POSITIVE));
		assertEquals("market://details?id=com.bratedex.abulalite", clickExitDialog(activity, AlertDialog.BUTTON_NEUTRAL));
		// Each exit choice also logs an exit event with label "0" and value 0.
		assertEquals(List.of("trackEvent exit,fullverion,0,0", "trackEvent exit,rate,0,0"), logs("GoogleAnalyticsTracker").subList(1, 3));
	}

	private static void install(String... packageNames) {
		for (String name : packageNames) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	@Test
	public void siblingAppsGiveTheMask() throws Exception {
		// These two installed packages give a mask of 5; after the other two are installed, the
		// installed.app command makes it count 15.
		install("com.bratedex.abula", "com.bratedex.herodefense");
		AbulaLite activity = launch().get();
		// Reflection is needed because the field is private.
		java.lang.reflect.Field mask = AbulaLite.class.getDeclaredField("mInstalledApp");
		mask.setAccessible(true);
		assertEquals(5, mask.getInt(activity));
		install("com.bratedex.abulatowerdefense", "com.bratedex.herodefenselite");
		activity.OnUserCmd("installed.app");
		assertEquals(15, mask.getInt(activity));
	}

	/**
	 * Builds a zip with a single one-byte entry at the given path.
	 */
	private static byte[] zip(String entry) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(1);
		}
		return out.toByteArray();
	}

	@Test
	public void adPushIsUnpackedOnlyInsideItsFolderAndFailuresAreOnlyReported() throws Exception {
		File unpacked = new File(DIR, "ad/a.txt"), escaped = new File(DIR, "../a.txt"), stage = new File(DIR, "ad_push_stage.zip");
		unpacked.delete();
		escaped.delete();
		// The entry lands at DIR/ad/a.txt, and the staged download is deleted after unpacking.
		served = zip("ad/a.txt");
		launch();
		assertTrue(unpacked.exists());
		assertFalse(stage.exists());
		// This entry would resolve outside DIR; it must not be written, and the stage file must
		// still be removed.
		served = zip("../a.txt");
		launch();
		assertFalse(escaped.exists());
		assertFalse(stage.exists());
		unpacked.delete();
		// A 404 makes the download fail, so nothing is unpacked and the launch completes without
		// throwing.
		served = null;
		launch();
		assertFalse(unpacked.exists());
	}
}
