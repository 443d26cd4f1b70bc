package com.braneza.ecmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;

import com.braneza.stubserver.StubServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app against the server stand-in, started once on a free port; a run given
 * -Decmobile.server uses that server instead (only the launcher test runs so).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static StubServer server;
	protected Application app;

	@Before
	public void setUpServer() throws Exception {
		if (server == null && System.getProperty("ecmobile.server") == null) {
			server = new StubServer(0);
			System.setProperty("ecmobile.server", server.base + "/ri");
			System.setProperty("ecmobile.report", server.base + "/code/versyn/versionUpdate.do");
		}
		if (server != null) {
			server.reset();
		}
		app = RuntimeEnvironment.getApplication();
		// what the device grants at install for target SDK 22
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/** Signs uid in as the sign-in screen would have. */
	protected void signIn(String uid) throws Exception {
		server.sessions.put(uid, "sid" + uid);
		JSONObject user = server.users.getJSONObject(Integer.parseInt(uid) - 1);
		app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("uid", uid)
				.putString("sid", "sid" + uid).putString("mobile_phone", user.getString("mobile_phone")).commit();
	}

	/** Runs the main looper until condition holds, while requests run on their threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/** Waits for the activity to start another one, and returns its intent. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The result a gallery, served by provider, gives when the stand-in's picture is picked. */
	protected Intent galleryPicture(Class<? extends GalleryProvider> provider) {
		Uri uri = Uri.parse("content://media/external/images/media/1");
		Robolectric.setupContentProvider(provider, "media");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(PICTURE);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		return new Intent().setData(uri);
	}

	protected static final File PICTURE = new File("stubs/server/picture.png").getAbsoluteFile();

	/** The device's media store, knowing one picture. */
	public static class GalleryProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {PICTURE.getPath()});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A provider that gives the picture but no file path for it. */
	public static class NoPathProvider extends GalleryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME});
		}
	}

	/** Picks the stand-in's picture in the gallery that activity opened. */
	protected void pickFromGallery(Activity activity) {
		pickFromGallery(activity, GalleryProvider.class);
	}

	protected void pickFromGallery(Activity activity, Class<? extends GalleryProvider> provider) {
		tapPopupItem(R.id.select_gallery);
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, galleryPicture(provider));
	}

	/** Taps the item of the popup shown last. */
	protected static void tapPopupItem(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View item = popup.getContentView().findViewById(id);
		item.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
