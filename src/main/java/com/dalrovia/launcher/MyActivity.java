/*
 * Shows a grid of eight theme tiles, and a tap on one either opens a link, starts an in-app
 * purchase, or downloads an APK (or a zip of APKs) and hands it to the system installer. A
 * purchase runs through IabHelper in this order: the tap launches the purchase flow,
 * onActivityResult passes the result back, the purchase listener consumes the item, and the
 * consume listener stores a per-theme flag in the "Themes" preferences and starts the download.
 * Once a theme's flag is "1", later taps skip billing and download at once. Static fields on
 * CommanClass (positionClick, themeSku, commanUrl) carry the tapped position, SKU and base URL
 * between the click handler and the asynchronous billing callbacks. Downloads land in a fixed
 * folder on external storage, which onCreate empties and recreates on every launch.
 */
package com.dalrovia.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalrovia.inappv3.IabHelper;
import com.dalrovia.inappv3.IabResult;
import com.dalrovia.inappv3.Inventory;
import com.dalrovia.inappv3.Purchase;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MyActivity extends Activity {

	GridView gridView;
	/**
	 * Parallel to BitmapArray: index i in both lists describes grid tile i, and that index is the
	 * position the click handler and the billing callbacks test.
	 */
	ArrayList<Item> gridArray = new ArrayList<Item>();
	ArrayList<Bitmap> BitmapArray = new ArrayList<Bitmap>();
	CustomGridViewAdapter customGridAdapter;
	ArrayList<File> apkPath = new ArrayList<File>();
	/**
	 * Holds the per-theme "1" flags, such as NextvisApk and allApk; a missing key reads as "" and
	 * means the theme is not yet unlocked.
	 */
	SharedPreferences sharedpreferences;
	SharedPreferences.Editor editor;

	/**
	 * Created by onCreateDialog and updated by onProgressUpdate in both download tasks; the
	 * activity keeps the managed dialog, so one instance is reused across downloads.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog only for
	 * this id.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	IabHelper mHelper;

	// In-app billing
	static final String TAG = "TrivialDrive";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// clearing apps ram
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
		CommanClass.alreadyPurchase = "No";

		// base64EncodedPublicKey is declared further down, but instance field initialisers run
		// when the activity is constructed, so the key is already set when onCreate reaches this
		// line.
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		mHelper.enableDebugLogging(false);
		sharedpreferences = getSharedPreferences("Themes",
				Context.MODE_PRIVATE);
		editor = sharedpreferences.edit();

		// Setup completes asynchronously; the inventory query runs only if setup succeeded and the
		// helper has not been disposed by onDestroy in the meantime.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				if (mHelper != null)
					mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

		// Eight tile images are decoded here, in the same order as the eight grid entries below,
		// and each is then forced to 480x800.
		Bitmap a1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.a_1);
		Bitmap a2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.a_2);
		Bitmap a3 = BitmapFactory.decodeResource(getResources(),
				R.drawable.a_3);
		Bitmap a4 = BitmapFactory.decodeResource(getResources(),
				R.drawable.a_4);
		Bitmap a5 = BitmapFactory.decodeResource(getResources(),
				R.drawable.a_5);
		Bitmap a6 = BitmapFactory.decodeResource(getResources(),
				R.drawable.a_6);
		Bitmap a7 = BitmapFactory.decodeResource(getResources(),
				R.drawable.a_7);
		Bitmap a8 = BitmapFactory.decodeResource(getResources(),
				R.drawable.a_8);

		a1 = getResizedBitmap(a1);
		a2 = getResizedBitmap(a2);
		a3 = getResizedBitmap(a3);
		a4 = getResizedBitmap(a4);
		a5 = getResizedBitmap(a5);
		a6 = getResizedBitmap(a6);
		a7 = getResizedBitmap(a7);
		a8 = getResizedBitmap(a8);
		// Position 0 is a link tile, so until the user taps a theme, a consume callback matches
		// none of its theme branches and neither stores a flag nor downloads.
		CommanClass.positionClick = 0;

		gridArray.clear();
		BitmapArray.clear();
		apkPath.clear();

		try {
			// Deleting first and recreating second leaves an empty download folder on each launch;
			// errors are ignored so a missing or unwritable storage does not stop the grid from
			// being built.
			File downloadDir = new File(Environment.getExternalStorageDirectory() +"/Nextvis");
			DeleteRecursive(downloadDir);

		} catch (Exception e) {
		}
		try {
			_dirChecker(Environment.getExternalStorageDirectory()+ "/Nextvis");

		} catch (Exception e) {
		}

		BitmapArray.add(a1);
		BitmapArray.add(a2);
		BitmapArray.add(a3);
		BitmapArray.add(a4);
		BitmapArray.add(a5);
		BitmapArray.add(a6);
		BitmapArray.add(a7);
		BitmapArray.add(a8);

		// The order of these entries fixes the positions 0 to 7 that the click handler tests; only
		// positions 0 and 7 read the link field.
		gridArray.add(new Item(
				"Instructions",
				"http://www.youtube.com/watch?v=3t92h090V4A",
				""));
		gridArray
				.add(new Item(
						"Get the Full version of Nextvis click here",
						"https://play.google.com/store/apps/details?id=com.cypher.quadhelix",
						"$1.99"));
		gridArray
				.add(new Item(
						"Get All Quadhelix's Themes for Next Launcher",
						"https://play.google.com/store/apps/details?id=com.nextvis.launcher",
						"$3.99"));
		gridArray.add(new Item("Download Ultra",
				"https://play.google.com/store/apps/details?id=com.ultrablue.launcher",
				"$1.99"));
		gridArray.add(new Item("Download Cypher flux",
				"https://play.google.com/store/apps/details?id=com.core.launcher",
				"$1.99"));
		gridArray.add(new Item("Download Core",
				"https://play.google.com/store/apps/details?id=com.nextvisred.launcher",
				"$1.99"));
		gridArray
				.add(new Item(
						"Download Code Red",
						"https://play.google.com/store/apps/details?id=com.cupcakedreams.launcher",
						"$1.99"));

		gridArray.add(new Item(
				"Download Cupcake Dreams",
				"https://play.google.com/store/apps/details?id=com.cupcakedreams.launcher",
				"$.99"));

		gridView = findViewById(R.id.gridView1);

		customGridAdapter = new CustomGridViewAdapter(this, R.layout.row_grid,
				gridArray, BitmapArray);
		gridView.setAdapter(customGridAdapter);

		// Positions 1 to 6 each follow one pattern: if the theme's preference flag is "1",
		// download when online or warn when offline; otherwise start the purchase flow for that
		// theme's SKU.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// Stored before any asynchronous work so that the purchase, consume and
				// already-owned callbacks, which run later, know which theme to unlock and
				// download.
				CommanClass.positionClick = position;
				CommanClass.alreadyPurchase = "No";
				if (position == 1) {

					try {
						// equalsIgnoreCase on the default "" is false, so a never-set key sends
						// the tap into the purchase branch.
						if (sharedpreferences.getString("NextvisApk", "")
								.equalsIgnoreCase("1")) {
							if (isOnline()) {
								String appName = "Nextvis.apk";
								new DownloadFileAsync().execute(appName);
							} else {
								NotConnectedAlert();
							}

						} else {
							// START PURCHASING HERE
							if (mHelper != null) {
								// Kept in CommanClass so the purchase listener can compare the
								// returned SKU and the inventory listener can look the same SKU
								// up; the SKU string is also passed as the final argument.
								CommanClass.themeSku = "com.dalrovia.launcher.nextvisfull";
								mHelper.launchPurchaseFlow(
										MyActivity.this,
										CommanClass.themeSku,
										RC_REQUEST, mPurchaseFinishedListener,
										CommanClass.themeSku);
							}

						}

					} catch (Exception e) {
					}

				} else if (position == 0 || position == 7) {

					// Opens the tile's link with whatever app handles ACTION_VIEW for that URI.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(gridArray.get(position).getLink()));
					startActivity(i);

				} else if (position == 2) {

					try {
						if (sharedpreferences.getString("allApk", "")
								.equalsIgnoreCase("1")) {

							if (isOnline()) {
								// The full bundle is a zip, so it goes through DownloadFileAll,
								// which unpacks it and installs every APK found.
								String appName = "apk2.zip";
								new DownloadFileAll().execute(appName);
							} else {
								NotConnectedAlert();
							}

						} else {
							// START PURCHASING HERE
							if (mHelper != null) {

								CommanClass.themeSku = "com.dalrovia.launcher.getall";
								mHelper.launchPurchaseFlow(
										MyActivity.this,
										CommanClass.themeSku,
										RC_REQUEST, mPurchaseFinishedListener,
										CommanClass.themeSku);
							}

						}

					} catch (Exception e) {
					}

				} else if (position == 3) {

					try {
						if (sharedpreferences.getString("UltraApk", "")
								.equalsIgnoreCase("1")) {
							if (isOnline()) {

								String appName = "Ultra.apk";
								new DownloadFileAsync().execute(appName);
							} else {
								NotConnectedAlert();
							}

						} else {
							// START PURCHASING HERE
							if (mHelper != null) {

								CommanClass.themeSku = "com.dalrovia.launcher.ultra";
								mHelper.launchPurchaseFlow(
										MyActivity.this,
										CommanClass.themeSku,
										RC_REQUEST, mPurchaseFinishedListener,
										CommanClass.themeSku);
							}

						}

					} catch (Exception e) {
					}

				} else if (position == 4) {

					try {
						if (sharedpreferences.getString("CypherFluxApk", "")
								.equalsIgnoreCase("1")) {

							if (isOnline()) {

								// The %20 is kept literally: the same string forms the URL and the
								// local file name, and the install intent rebuilds the path from
								// it, so both sides agree.
								String appName = "Cypher%20Flux.apk";
								new DownloadFileAsync().execute(appName);
							} else {
								NotConnectedAlert();
							}

						} else {
							// START PURCHASING HERE
							if (mHelper != null) {

								CommanClass.themeSku = "com.dalrovia.launcher.cypherflux";
								mHelper.launchPurchaseFlow(
										MyActivity.this,
										CommanClass.themeSku,
										RC_REQUEST, mPurchaseFinishedListener,
										CommanClass.themeSku);
							}
						}
					} catch (Exception e) {
					}

				} else if (position == 5) {

					try {

						if (sharedpreferences.getString("CoreApk", "")
								.equalsIgnoreCase("1")) {
							if (isOnline()) {

								String appName = "Core.apk";
								new DownloadFileAsync().execute(appName);
							} else {
								NotConnectedAlert();
							}

						} else {

							// START PURCHASING HERE
							if (mHelper != null) {
								CommanClass.themeSku = "com.dalrovia.launcher.core";
								mHelper.launchPurchaseFlow(
										MyActivity.this,
										CommanClass.themeSku,
										RC_REQUEST, mPurchaseFinishedListener,
										CommanClass.themeSku);
							}
						}

					} catch (Exception e) {
					}

				} else if (position == 6) {
					try {
						if (sharedpreferences.getString("CodeRedApk", "")
								.equalsIgnoreCase("1")) {
							if (isOnline()) {

								String appName = "Code%20Red.apk";
								new DownloadFileAsync().execute(appName);
							} else {
								NotConnectedAlert();
							}

						} else {
							// START PURCHASING HERE
							if (mHelper != null) {
								CommanClass.themeSku = "com.dalrovia.launcher.codred";
								mHelper.launchPurchaseFlow(
										MyActivity.this,
										CommanClass.themeSku,
										RC_REQUEST, mPurchaseFinishedListener,
										CommanClass.themeSku);
							}

						}
					} catch (Exception e) {
					}

				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Called by the activity the first time showDialog(DIALOG_DOWNLOAD_PROGRESS) runs; later calls
	 * reuse the returned dialog, which is why mProgressDialog stays valid for onProgressUpdate.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Downloading Theme..");
			// Horizontal style gives the 0 to 100 bar that the download tasks feed through
			// publishProgress.
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}

	/**
	 * Extracts every entry of the archive at mArchivePath into mOutputFolder, creating the folder
	 * first; returns true only when the whole archive was read without an exception, and false on
	 * any failure.
	 */
	public boolean unpackZipFile(String mArchivePath, String mOutputFolder) {

		InputStream mInputStream;
		ZipInputStream mZipInputStream = null;
		FileOutputStream fileoutputstream = null;
		int mbufferSize = 1024;
		byte[] mBuffer = new byte[mbufferSize];

		try {
			_dirChecker(mOutputFolder);
			mInputStream = new FileInputStream(mArchivePath);
			mZipInputStream = new ZipInputStream(new BufferedInputStream(
					mInputStream));
			ZipEntry mZipEntry;

			// getNextEntry advances the stream to the next entry's data, so each read loop below
			// copies exactly one entry.
			while ((mZipEntry = mZipInputStream.getNextEntry()) != null) {
				String filename = mZipEntry.getName();
				// skip entries whose path would leave the output location
				if (!new File(mOutputFolder, filename).getCanonicalPath()
						.startsWith(new File(mOutputFolder).getCanonicalPath() + File.separator)) {
					continue;
				}
				// Directory entries have no data; mkdirs creates them together with any missing
				// parents.
				if (mZipEntry.isDirectory()) {
					File entryDir = new File(mOutputFolder, filename);
					entryDir.mkdirs();
					continue;
				}
				// An existing file of the same name is overwritten, not appended to.
				fileoutputstream = new FileOutputStream(
						new File(mOutputFolder, filename));

				int count = 0;
				// read returns -1 at the end of the current entry, not the whole archive.
				while ((count = mZipInputStream.read(mBuffer)) != -1) {
					fileoutputstream.write(mBuffer, 0, count);
				}

				// Closed per entry so each file handle is released before the next entry opens a
				// new one.
				fileoutputstream.close();
				mZipInputStream.closeEntry();
			}

			mZipInputStream.close();

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure; a second close after the explicit closes above
			// does no harm because closeStream ignores its errors.
			closeStream(fileoutputstream);
			closeStream(mZipInputStream);
		}

		return false;
	}

	/**
	 * Null-tolerant close that swallows errors, so it can be called from finally blocks on streams
	 * that may never have been opened.
	 */
	private void closeStream(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * mkdirs also creates missing parent folders; its result is not checked, so a failure shows up
	 * only when a file is later written there.
	 */
	private void _dirChecker(String _location) {
		File f = new File(_location);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	/**
	 * Downloads a zip named by its single argument into the download folder, unpacks it, then
	 * offers every APK it finds to the installer; returns "no network" on any failure and "" on
	 * success.
	 */
	class DownloadFileAll extends AsyncTask<String, String, String> {

		String FileName = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS); // we use the exact same number
		}

		@Override
		protected String doInBackground(String... fileNames) {
			int count;
			InputStream input = null;
			OutputStream output = null;

			try {

				// Only the first argument is used.
				FileName = fileNames[0];

				URL url = new URL(CommanClass.commanUrl
						+ FileName);
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100% progress
				// bar
				int lengthOfFile = connection.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream());
				// The download folder must already exist; onCreate creates it on launch.
				output = new FileOutputStream(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/Nextvis/" + FileName);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress("" + (int) ((total * 100) / lengthOfFile));
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {
				// Every exception, including file-system errors, is reported with the same "no
				// network" result that onPostExecute turns into the failure alert.
				return "no network";
			} finally {
				closeStream(output);
				closeStream(input);
			}

			try {

				// The archive path is fixed to apk2.zip, matching the name every caller passes to
				// this task, and is unpacked into a sibling apk2 folder.
				if (!unpackZipFile(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/Nextvis/apk2.zip",
						Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/Nextvis/apk2"))
					return "no network";
			} catch (Exception e) {
			}

			return "";
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground, so the dialog and alerts can be touched
			// here.
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);

			if (result.equalsIgnoreCase("no network")) {

				DownloadFailedAlert();

			} else {

				// Picks up APKs at the top of the download folder and one level down, which covers
				// those unpacked into apk2.
				List<File> files = getListFiles(new File(Environment
						.getExternalStorageDirectory() + "/Nextvis"));

				for (int idx = 0; idx < files.size(); idx++) {

					String type = "application/vnd.android.package-archive";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// One install intent per APK found, each started in turn; the package-archive
					// MIME type routes it to the system installer.
					intent.setDataAndType(Uri.fromFile(files.get(idx)), type);
					startActivity(intent);

				}
			}

		}

	}

	/**
	 * Downloads a single APK named by its argument into the download folder and then opens it with
	 * the installer; returns "no network" on any failure and "" on success.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		String FileName = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS); // we use the exact same number
		}

		@Override
		protected String doInBackground(String... fileNames) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				// The progress dialog is reused between downloads, so publishing 0 first resets a
				// bar left at 100 by an earlier download.
				publishProgress("0");
			} catch (Exception e) {
			}

			try {

				FileName = fileNames[0];

				URL url = new URL(CommanClass.commanUrl
						+ FileName);
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100% progress
				// bar
				int lengthOfFile = connection.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/Nextvis/" + FileName);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress("" + (int) ((total * 100) / lengthOfFile));
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {
				return "no network";
			} finally {
				closeStream(output);
				closeStream(input);
			}

			return "";
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String result) {
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);

			if (result.equalsIgnoreCase("no network")) {

				DownloadFailedAlert();

			} else {
				String type = "application/vnd.android.package-archive";
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Rebuilds the same path doInBackground wrote to from FileName, which this task
				// set before downloading.
				intent.setDataAndType(
						Uri.fromFile(new File(
								Environment.getExternalStorageDirectory()
										.getAbsolutePath()
										+ "/Nextvis/"
										+ FileName)), type);
				startActivity(intent);
			}

		}

	}

	/**
	 * After dispose, mHelper is set to null, and every billing listener returns early on null, so
	 * callbacks arriving after destruction do nothing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			if (mHelper != null) {
				mHelper.dispose();
				mHelper = null;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * The helper gets the first look at each result, including the RC_REQUEST purchase result;
	 * results it does not handle go to the default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Pass on the activity result to the helper for handling
		if (mHelper != null
				&& !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper, so pass it on
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Handed to the IabHelper constructor in onCreate.
	 */
	String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzBqarrL8IkqVACMN7rD6g9EgOnM++WaoScKjkduS+fSKcpmny3+ypkoonCsAcAcCUNFH/Zfs6LQmg8KczOB6tTU0uIBN7cNww7qQ7tenhT5g+93Qdn1f2jPI84S0bxA+8DFe2rizlUwMQ45eJ65CoCRlSa7ESgi5V0wE7BTLvKZoKiClGCCTytTUBBye4b8wEqE12jX//OFztnMnW52LzeaOgJbCB609/L1QejMJoHk1uGl7rLt/G7UoAgCqGkdJ523coL9RkmdNXT5OlvmN1rGFvmbJqV+Mt4BPfXjcSiY1pgQW+kh6UWmvxcvpG8apIC8zqbVVmau9DvOlG8AeTwIDAQAB";

	// Does the user have the premium upgrade?
	boolean mIsPremium = false;

	// Does the user have an active subscription to the infinite gas plan?
	boolean mSubscribedToInfiniteGas = false;

	// Current amount of gas in tank, in units
	int mTank;
	static final int TANK_MAX = 4;

	// Called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			if (mHelper == null)
				return;

			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			if (mSubscribedToInfiniteGas)
				mTank = TANK_MAX;

			// consume a theme purchase that is still owned
			Purchase themePurchase = inventory.getPurchase(CommanClass.themeSku);
			if (themePurchase != null && verifyDeveloperPayload(themePurchase)) {
				mHelper.consumeAsync(inventory.getPurchase(CommanClass.themeSku),
						mConsumeFinishedListener);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// On success, maps positionClick to a preference key and file: 1 Nextvis.apk, 2 apk2.zip,
		// 3 Ultra.apk, 4 Cypher%20Flux.apk, 5 Core.apk, 6 Code%20Red.apk; it stores the flag
		// before downloading, so an offline user can later download without paying again.
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			if (mHelper == null)
				return;

			// We know this is the theme sku because it's the only one we consume,
			// so we don't check which sku was consumed.
			if (result.isSuccess()) {
				if (CommanClass.positionClick == 1) {
					// commit writes synchronously, so the flag is saved before the download
					// begins.
					editor.putString("NextvisApk", "1");
					editor.commit();
					if (isOnline()) {
						String appName = "Nextvis.apk";
						new DownloadFileAsync().execute(appName);
					} else {
						NotConnectedAlert();
					}

				} else if (CommanClass.positionClick == 2) {
					editor.putString("allApk", "1");
					editor.commit();
					if (isOnline()) {
						String appName = "apk2.zip";
						new DownloadFileAll().execute(appName);
					} else {
						NotConnectedAlert();
					}
				} else if (CommanClass.positionClick == 3) {

					editor.putString("UltraApk", "1");
					editor.commit();

					if (isOnline()) {
						String appName = "Ultra.apk";
						new DownloadFileAsync().execute(appName);
					} else {
						NotConnectedAlert();
					}

				} else if (CommanClass.positionClick == 4) {
					editor.putString("CypherFluxApk", "1");
					editor.commit();

					if (isOnline()) {
						String appName = "Cypher%20Flux.apk";
						new DownloadFileAsync().execute(appName);
					} else {
						NotConnectedAlert();
					}

				} else if (CommanClass.positionClick == 5) {
					editor.putString("CoreApk", "1");
					editor.commit();
					if (isOnline()) {
						String appName = "Core.apk";
						new DownloadFileAsync().execute(appName);
					} else {
						NotConnectedAlert();
					}
				} else if (CommanClass.positionClick == 6) {
					editor.putString("CodeRedApk", "1");
					editor.commit();

					if (isOnline()) {
						String appName = "Code%20Red.apk";
						new DownloadFileAsync().execute(appName);
					} else {
						NotConnectedAlert();
					}
				}

			} else {
				complain("Error while consuming: " + result);
			}

		}
	};

	/**
	 * Shows a message with one Ok button; any exception from building or showing the dialog is
	 * swallowed, so a display failure never propagates into the billing callback that called it.
	 */
	void complain(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNegativeButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		try {
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// On success, checks the payload and consumes the purchase; consuming triggers
		// mConsumeFinishedListener, which unlocks and downloads the theme.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (mHelper == null)
				return;
			if (result.isFailure()) {

				// Matches the helper's exact message text for an item that is already owned; in
				// that case the already-purchased dialog is shown, and the generic error below is
				// shown as well.
				if (result.getMessage().equalsIgnoreCase(
						"Unable to buy item (response: 7:Item Already Owned)")) {

					try {
						if (isOnline()) {
							AlreadyPurchasedAlert();
						} else {
							NotConnectedAlert();
						}
					} catch (Exception e) {
					}
				}

				complain("Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			// Only a purchase of the SKU that the click handler recorded is consumed; any other
			// SKU is left owned.
			if (purchase.getSku().equals(CommanClass.themeSku)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		// The payload is not checked; every purchase is accepted.
		return true;
	}

	/**
	 * Collects files ending in .apk from parentDir and from its direct subfolders; anything nested
	 * more deeply is not returned.
	 */
	private List<File> getListFiles(File parentDir) {
		ArrayList<File> inFiles = new ArrayList<File>();

		File[] files = parentDir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				File[] subFiles = file.listFiles();
				for (int i = 0; i < subFiles.length; i++) {
					if (subFiles[i].getName().endsWith(".apk")) {
						inFiles.add(subFiles[i]);
					}
				}

			} else if (file.isFile()) {
				if (file.getName().endsWith(".apk")) {
					inFiles.add(file);
				}
			}
		}
		return inFiles;

	}

	/**
	 * Deletes depth-first: files and subfolders first, then the folder itself; when given a plain
	 * file, it skips the loop and deletes just that file.
	 */
	void DeleteRecursive(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(dir, children[i]);
				if (temp.isDirectory()) {
					DeleteRecursive(temp);
				} else {
					temp.delete();
				}
			}
		}
		dir.delete();
	}

	/**
	 * Lets the user re-download a theme the store reports as already owned; OK stores the flag and
	 * downloads using the same position-to-file table as the consume listener, and Cancel only
	 * closes the dialog.
	 */
	public void AlreadyPurchasedAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("You have already purchased this theme. Tap OK to download again. ");
		builder.setCancelable(true);

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						 if (CommanClass.positionClick == 1) {
						 editor.putString("NextvisApk", "1");
						 editor.commit();
						 if (isOnline()) {
						 String appName = "Nextvis.apk";
						 new DownloadFileAsync().execute(appName);
						 } else {
						 NotConnectedAlert();
						 }
						
						 } else if (CommanClass.positionClick == 2) {
						 editor.putString("allApk", "1");
						 editor.commit();
						 if (isOnline()) {
						 String appName = "apk2.zip";
						 new DownloadFileAll().execute(appName);
						 } else {
						 NotConnectedAlert();
						 }
						 } else if (CommanClass.positionClick == 3) {
						
						 editor.putString("UltraApk", "1");
						 editor.commit();
						
						 if (isOnline()) {
						 String appName = "Ultra.apk";
						 new DownloadFileAsync().execute(appName);
						 } else {
						 NotConnectedAlert();
						 }
						
						 } else if (CommanClass.positionClick == 4) {
						 editor.putString("CypherFluxApk", "1");
						 editor.commit();
						
						 if (isOnline()) {
						 String appName = "Cypher%20Flux.apk";
						 new DownloadFileAsync().execute(appName);
						 } else {
						 NotConnectedAlert();
						 }
						
						 } else if (CommanClass.positionClick == 5) {
						 editor.putString("CoreApk", "1");
						 editor.commit();
						 if (isOnline()) {
						 String appName = "Core.apk";
						 new DownloadFileAsync().execute(appName);
						 } else {
						 NotConnectedAlert();
						 }
						 } else if (CommanClass.positionClick == 6) {
						 editor.putString("CodeRedApk", "1");
						 editor.commit();
						
						 if (isOnline()) {
						 String appName = "Code%20Red.apk";
						 new DownloadFileAsync().execute(appName);
						 } else {
						 NotConnectedAlert();
						 }
						
						 }

						// Closes the dialog after the download or offline alert has been started.
						dialog.cancel();
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Informational only; the user must tap the theme again once connected.
	 */
	public void NotConnectedAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("It seems you are not connected to internet. Please check your internet connectivity.");
		builder.setCancelable(false);
		builder.setNegativeButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		try {
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
		}

	}

	/**
	 * Shown for any download or unpack failure, since both tasks report every error as "no
	 * network".
	 */
	public void DownloadFailedAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Something went wrong while downloading your theme. Please try again latter.");
		builder.setCancelable(false);
		builder.setNegativeButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		try {
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
		}

	}

	/**
	 * Scales to exactly 480x800 without keeping the aspect ratio; for example, a 1080x1920 image
	 * is shrunk by 0.444 in width and 0.417 in height. false turns off bilinear filtering.
	 */
	public Bitmap getResizedBitmap(Bitmap image) {

		return Bitmap.createScaledBitmap(image, 480, 800, false);

	}

	/**
	 * Checks only the active network's state, counting "connecting" as online; it does not contact
	 * the download server.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
}
