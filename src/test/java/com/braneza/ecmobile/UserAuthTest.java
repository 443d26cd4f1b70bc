/*
 * Drives the employee authentication screen for users whose server records are in different
 * states: none for user 1, pending for 2, approved for 3 and rejected for 4. open signs the user
 * in and waits for the top-right button, whose words show the mode the record sets: submit, edit
 * or delete. A submit needs an area, an employee number, a name and a photo. On success the screen
 * closes, shows the pending toast and sets E0_ProfileFragment.isRefresh.
 */
package com.braneza.ecmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braneza.ecmobile.activity.ri.Ri_UserAuthActivity;
import com.braneza.ecmobile.fragment.E0_ProfileFragment;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UserAuthTest extends AppTestCase {

	private Ri_UserAuthActivity auth;

	/** Opens the screen for uid and waits for the record; returns the top-right button's words. */
	private String open(String uid) throws Exception {
		signIn(uid);
		auth = Robolectric.setupActivity(Ri_UserAuthActivity.class);
		// The button becoming visible is taken as the sign that the record has loaded.
		waitFor(() -> auth.findViewById(R.id.top_right_button).getVisibility() == View.VISIBLE);
		return text(R.id.top_right_text);
	}

	private String text(int id) {
		return ((TextView) auth.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		shadowOf(auth).setCurrentFocus(auth.findViewById(id));
		((EditText) auth.findViewById(id)).setText(text);
	}

	private void submitAndWaitForClose() throws Exception {
		auth.findViewById(R.id.top_right_text).performClick();
		waitFor(() -> auth.isFinishing());
		assertEquals("认证信息提交成功,等待审核!", ShadowToast.getTextOfLatestToast());
		assertTrue(E0_ProfileFragment.isRefresh);
	}

	@Test
	public void newRecordIsSubmittedPendingAndAMissingFieldIsRefused() throws Exception {
		assertEquals("提交", open("1"));
		assertEquals("请选择厂区", text(R.id.select_location));
		auth.findViewById(R.id.select_location).performClick();
		assertEquals(View.VISIBLE, auth.findViewById(R.id.location_list_re).getVisibility());
		((ListView) auth.findViewById(R.id.location_list)).performItemClick(null, 1, 1);
		assertEquals("观澜", text(R.id.select_location));
		assertEquals(View.GONE, auth.findViewById(R.id.location_list_re).getVisibility());
		type(R.id.employe_num, "F2001");
		type(R.id.employe_name, "张三");

		// No photo is set yet, so the submit is refused and nothing reaches the server.
		auth.findViewById(R.id.top_right_text).performClick();
		assertEquals("请补充完整信息", ShadowToast.getTextOfLatestToast());
		assertFalse(server.auths.containsKey("1"));

		// a picture with no file path, and a shot that can't be saved, leave the photo unset
		auth.findViewById(R.id.auth_img).performClick();
		pickFromGallery(auth, NoPathProvider.class);
		assertEquals("图片读取失败,请重新选择", ShadowToast.getTextOfLatestToast());
		// A non-empty directory is created at the path where the camera shot would be saved as a
		// file, so saving the bitmap fails and the save-failure toast shows. The finally block
		// removes both so that later tests can save there.
		File blocked = new File("/sdcard/temppath/authimg-temp.png");
		File inside = new File(blocked, "kept");
		blocked.mkdirs();
		inside.createNewFile();
		try {
			auth.findViewById(R.id.auth_img).performClick();
			tapPopupItem(R.id.cameral);
			// The camera result carries a 4x4 bitmap in the data extra.
			Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
			shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivity(), Activity.RESULT_OK, shot);
		} finally {
			inside.delete();
			blocked.delete();
		}
		assertEquals("图片保存失败,请检查SD卡", ShadowToast.getTextOfLatestToast());
		assertNull(((ImageView) auth.findViewById(R.id.auth_img)).getDrawable());

		auth.findViewById(R.id.auth_img).performClick();
		pickFromGallery(auth);
		submitAndWaitForClose();
		JSONObject record = server.auths.get("1");
		// A submitted record is stored with authstatusCode 1, the pending state.
		assertEquals(1, record.getInt("authstatusCode"));
		assertEquals("观澜", record.getString("area"));
		assertEquals("张三", record.getString("empName"));
		assertArrayEquals(Files.readAllBytes(PICTURE.toPath()),
				server.files.get(record.getString("authimageurl").substring(1)));
	}

	@Test
	public void pendingRecordIsReadOnlyUntilEditedAndResubmitted() throws Exception {
		assertEquals("编辑", open("2"));
		assertEquals("观澜", text(R.id.select_location));
		assertEquals("F1002", text(R.id.employe_num));
		// A pending record is shown read-only: its fields aren't focusable until edit is tapped.
		assertFalse(auth.findViewById(R.id.employe_name).isFocusable());
		waitFor(() -> ((ImageView) auth.findViewById(R.id.auth_img)).getDrawable() != null);

		auth.findViewById(R.id.top_right_text).performClick();
		assertEquals("提交", text(R.id.top_right_text));
		assertTrue(auth.findViewById(R.id.employe_name).isFocusable());
		type(R.id.employe_name, "李四四");
		submitAndWaitForClose();
		assertEquals("李四四", server.auths.get("2").getString("empName"));
		// With no new picture picked, the photo path stays the one already on record.
		assertEquals("/upload/auth/auth2.png", server.auths.get("2").getString("authimageurl"));
	}

	@Test
	public void rejectedRecordShowsTheReasonFirst() throws Exception {
		signIn("4");
		auth = Robolectric.setupActivity(Ri_UserAuthActivity.class);
		// This test waits for any toast rather than for the button, then checks that the toast
		// carries the rejection reason.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("工牌照片不清晰,请重新上传", ShadowToast.getTextOfLatestToast());
		assertEquals("编辑", text(R.id.top_right_text));
	}

	@Test
	public void approvedRecordCanBeDeleted() throws Exception {
		assertEquals("删除认证", open("3"));
		auth.findViewById(R.id.top_right_text).performClick();
		waitFor(() -> auth.isFinishing());
		assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
		// Deleting an approved record removes it from the server and closes the screen.
		assertFalse(server.auths.containsKey("3"));
	}
}
