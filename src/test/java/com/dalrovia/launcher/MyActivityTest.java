/*
 * Robolectric tests that drive MyActivity through its grid tiles. setUp clears the static billing
 * stub and theme sku, serve() puts theme files in a temporary folder behind ThemeServer and points
 * CommanClass.commanUrl at it, and start() builds the activity. Tests then click tiles and check
 * started intents, shown dialogs, the Themes preferences and downloaded files. Downloads finish on
 * another thread, so await() keeps idling the main looper until a condition holds.
 */
package com.dalrovia.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovia.inappv3.IabHelper;
import com.dalrovia.themeserver.ThemeServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

	/**
	 * APK is the MIME type every installer intent must carry; ALREADY and NOT_CONNECTED are
	 * message prefixes matched by alerts().
	 */
	static final String APK = "application/vnd.android.package-archive";
	static final String ALREADY = "You have already purchased";
	static final String NOT_CONNECTED = "It seems you are not connected";

	/**
	 * Folder whose files ThemeServer serves; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	/**
	 * Created by the first serve() call and stopped in tearDown, so tests that serve nothing start
	 * no server.
	 */
	ThemeServer server;
	ActivityController<MyActivity> controller;
	MyActivity activity;

	/**
	 * Owned purchases, storePays and CommanClass.themeSku are all static, so they must be cleared
	 * before each test or one test's state leaks into the next.
	 */
	@Before
	public void setUp() {
		IabHelper.reset();
		CommanClass.themeSku = "";
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/**
	 * setup() runs create, start and resume, so the activity's startup work is done before any
	 * check.
	 */
	void start() {
		controller = Robolectric.buildActivity(MyActivity.class).setup();
		activity = controller.get();
	}

	GridView grid() {
		return (GridView) activity.findViewById(R.id.gridView1);
	}

	void click(int position) {
		GridView grid = grid();
		// Builds a fresh tile and passes position as the id too; idling the main looper afterwards
		// runs posted work, such as billing replies, before the caller checks.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	SharedPreferences themes() {
		// Tests seed this file with "1" under keys like UltraApk and expect the app to write "1"
		// there after a purchase.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Themes", Context.MODE_PRIVATE);
	}

	/**
	 * Later calls reuse the running server, so one test can serve several files from the same
	 * folder.
	 */
	void serve(String name, byte[] bytes) throws Exception {
		Files.write(new File(served.getRoot(), name).toPath(), bytes);
		if (server == null)
			server = new ThemeServer(served.getRoot());
		CommanClass.commanUrl = server.url();
	}

	File downloaded(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Nextvis/" + name);
	}

	void setOnline(NetworkInfo network) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Passing null makes getActiveNetworkInfo return null, which the tests use to go offline.
		shadowOf(cm).setActiveNetworkInfo(network);
	}

	// downloads run on a real thread and report on the main looper
	void await(BooleanSupplier done) throws InterruptedException {
		// Ten-second limit. Each pass idles the main looper first so posted results arrive before
		// done is checked, then sleeps 20 ms to let the download thread move on.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	Intent awaitStarted() throws InterruptedException {
		// A one-element array lets the lambda keep the intent it found. getNextStartedActivity
		// removes what it returns, so each call yields the next intent.
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/**
	 * ProgressDialog extends AlertDialog, so it is left out explicitly. The shown list keeps
	 * dismissed dialogs too, so counts add up over a whole test.
	 */
	List<AlertDialog> alerts(String messageStart) {
		List<AlertDialog> found = new ArrayList<AlertDialog>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)
					&& shadowOf((AlertDialog) d).getMessage().toString().startsWith(messageStart))
				found.add((AlertDialog) d);
		return found;
	}

	/**
	 * True if a progress dialog was shown at any time, even if it has since been dismissed.
	 */
	boolean progressShown() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				return true;
		return false;
	}

	void assertInstaller(Intent intent, File file, byte[] bytes) throws Exception {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(APK, intent.getType());
		assertEquals(Uri.fromFile(file), intent.getData());
		// The downloaded file must hold exactly the served bytes.
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
	}

	/**
	 * A leftover file in the download folder must be gone while the folder stays; tile 3 must show
	 * the Ultra title, price and a 480 by 800 picture.
	 */
	@Test
	public void startShowsEightTilesKeepsScreenOnAndEmptiesDownloadFolder() throws Exception {
		File old = downloaded("old.apk");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), new byte[] { 1 });
		start();

		assertFalse(old.exists());
		assertTrue(old.getParentFile().isDirectory());
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(8, grid().getAdapter().getCount());
		View tile = grid().getAdapter().getView(3, null, grid());
		assertEquals("Download Ultra", ((TextView) tile.findViewById(R.id.item_text)).getText().toString());
		assertEquals("$1.99", ((TextView) tile.findViewById(R.id.item_price)).getText().toString());
		Bitmap picture = ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.item_image)).getDrawable()).getBitmap();
		assertEquals(480, picture.getWidth());
		assertEquals(800, picture.getHeight());
	}

	/**
	 * Tiles 0 and 7 are plain links: a click starts a view intent for the URL with no billing.
	 */
	@Test
	public void linkTilesOpenTheirLinks() {
		start();
		click(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.youtube.com/watch?v=3t92h090V4A", intent.getDataString());
		click(7);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.cupcakedreams.launcher",
				intent.getDataString());
	}

	/**
	 * The store refuses payment by default, so a click on tile 3 sets the sku and shows one
	 * purchase error, and then nothing is saved, no progress appears and nothing starts.
	 */
	@Test
	public void unpaidPurchaseIsComplainedAboutAndDownloadsNothing() {
		start();
		click(3);
		assertEquals("com.dalrovia.launcher.ultra", CommanClass.themeSku);
		assertEquals(1, alerts("Error purchasing: ").size());
		assertNull(themes().getString("UltraApk", null));
		assertFalse(progressShown());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void paidPurchaseIsConsumedRememberedDownloadedAndInstalled() throws Exception {
		byte[] theme = "core theme".getBytes();
		serve("Core.apk", theme);
		IabHelper.setStorePays(true);
		start();
		click(5);
		Intent intent = awaitStarted();

		// No longer owned means the purchase was consumed after it succeeded.
		assertFalse(IabHelper.owns("com.dalrovia.launcher.core"));
		assertEquals("1", themes().getString("CoreApk", null));
		assertInstaller(intent, downloaded("Core.apk"), theme);
		assertTrue(progressShown());
		// Every progress dialog must be dismissed by the time the installer intent arrives.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
	}

	/**
	 * A "1" under UltraApk makes tile 3 skip billing: the file downloads and installs and no
	 * purchase error appears.
	 */
	@Test
	public void boughtThemeDownloadsAgainWithoutPurchase() throws Exception {
		byte[] theme = "ultra theme".getBytes();
		serve("Ultra.apk", theme);
		themes().edit().putString("UltraApk", "1").commit();
		start();
		click(3);
		assertInstaller(awaitStarted(), downloaded("Ultra.apk"), theme);
		assertTrue(alerts("Error purchasing").isEmpty());
	}

	@Test
	public void boughtThemeOfflineOrMissingShowsAlerts() throws Exception {
		// Only other.apk is served, so the later request for Ultra.apk reaches a live server that
		// answers 404.
		serve("other.apk", new byte[] { 1 });
		themes().edit().putString("UltraApk", "1").commit();
		start();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the default network can be restored after the offline part.
		NetworkInfo network = cm.getActiveNetworkInfo();
		setOnline(null);
		click(3);
		assertEquals(1, alerts(NOT_CONNECTED).size());
		assertFalse(progressShown());

		setOnline(network);
		click(3);
		// Back online, the 404 must end in an error alert and no installer.
		await(() -> !alerts("Something went wrong").isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Each zip entry holds its own name as content, so reading the installed files back shows both
	 * were unpacked and each got its own installer intent.
	 */
	@Test
	public void getAllUnpacksTheZipAndInstallsEveryApk() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String name : new String[] { "One.apk", "Two.apk" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
				out.closeEntry();
			}
		}
		serve("apk2.zip", zip.toByteArray());
		themes().edit().putString("allApk", "1").commit();
		start();
		click(2);
		List<String> installed = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			Intent intent = awaitStarted();
			assertEquals(APK, intent.getType());
			File file = new File(intent.getData().getPath());
			installed.add(new String(Files.readAllBytes(file.toPath())));
		}
		// The two installers may come in either order, so contents are sorted before comparing.
		installed.sort(null);
		assertEquals(List.of("One.apk", "Two.apk"), installed);
		// No third intent: exactly one per zip entry.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * With the Ultra sku already owned, tile 3 shows the already-purchased dialog, and its
	 * negative button closes it without saving or downloading.
	 */
	@Test
	public void alreadyOwnedOffersDownloadAgainOrTellsNotConnected() {
		IabHelper.own("com.dalrovia.launcher.ultra");
		start();
		click(3);
		AlertDialog already = alerts(ALREADY).get(0);
		already.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(already.isShowing());
		assertNull(themes().getString("UltraApk", null));
		assertNull(shadowOf(activity).getNextStartedActivity());

		setOnline(null);
		click(3);
		// Still one from the first click, so offline the click shows the not-connected alert and
		// no second already-purchased dialog.
		assertEquals(1, alerts(ALREADY).size());
		assertEquals(1, alerts(NOT_CONNECTED).size());
	}

	/**
	 * The positive button saves "1" under CypherFluxApk and downloads. The saved name keeps the
	 * space encoded as %20, while the server decodes the path to find Cypher Flux.apk.
	 */
	@Test
	public void alreadyOwnedOkRemembersDownloadsAndInstalls() throws Exception {
		byte[] theme = "cypher flux theme".getBytes();
		serve("Cypher Flux.apk", theme);
		IabHelper.own("com.dalrovia.launcher.cypherflux");
		start();
		click(4);
		alerts(ALREADY).get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent intent = awaitStarted();
		assertEquals("1", themes().getString("CypherFluxApk", null));
		assertInstaller(intent, downloaded("Cypher%20Flux.apk"), theme);
	}

	/**
	 * A sku left in themeSku and owned at startup is consumed while the activity starts; back
	 * finishes it, and destroying it clears mHelper.
	 */
	@Test
	public void startConsumesOwnedPurchaseBackFinishesDestroyDisposes() {
		CommanClass.themeSku = "com.dalrovia.launcher.core";
		IabHelper.own(CommanClass.themeSku);
		start();
		assertFalse(IabHelper.owns(CommanClass.themeSku));
		assertNotNull(activity.mHelper);

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertNull(activity.mHelper);
	}
}
