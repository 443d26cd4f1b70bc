/*
 * Fills in and submits the goods posting form, on the main activity and on the edit screen,
 * against the test server, and then checks the goods the server stored. The form only exists once
 * the categories arrive, so each test first waits for the picture grid's adapter. The helpers then
 * pick a category from the three-item type list, add pictures through the gallery popup, and type
 * into fields with focus set as a user would. The submit is top_right_button, and a successful
 * post opens the my-postings list.
 */
package com.braneza.ecmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.braneza.ecmobile.activity.A0_SigninActivity;
import com.braneza.ecmobile.activity.EcmobileMainActivity;
import com.braneza.ecmobile.activity.ri.PublishActivity;
import com.braneza.ecmobile.activity.ri.Ri_EditPublishActivity;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PostingTest extends AppTestCase {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps into the field, as a user does, and types. */
	private static void type(Activity activity, int id, String text) {
		shadowOf(activity).setCurrentFocus(activity.findViewById(id));
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for the form, which is built once the categories arrive. */
	private static void waitForForm(final Activity activity) throws Exception {
		// img_list is absent until the form is built, so it is checked for null before the cast.
		waitFor(() -> activity.findViewById(R.id.img_list) != null
				&& ((GridView) activity.findViewById(R.id.img_list)).getAdapter() != null);
	}

	private static void pickType(Activity activity, int position) {
		activity.findViewById(R.id.goods_type).performClick();
		ListView types = (ListView) activity.findViewById(R.id.type_list);
		assertEquals(View.VISIBLE, types.getVisibility());
		// Three categories come from the server, and position indexes them: position 1 shows 家用电器
		// and posts catId 2, and position 2 posts catId 3.
		assertEquals(3, types.getAdapter().getCount());
		// performItemClick with a null view goes straight to the list's item click listener.
		types.performItemClick(null, position, position);
		assertEquals(View.GONE, types.getVisibility());
	}

	/** Taps the add-picture tile and picks the stand-in's picture in provider's gallery. */
	private void pickPicture(Activity activity, Class<? extends GalleryProvider> provider) throws Exception {
		GridView grid = (GridView) activity.findViewById(R.id.img_list);
		// The add-picture tile is the last grid item, so with n pictures it sits at index n.
		int last = grid.getAdapter().getCount() - 1;
		grid.getAdapter().getView(last, null, grid).findViewById(R.id.img_goods).performClick();
		waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
		pickFromGallery(activity, provider);
	}

	private void addPicture(Activity activity) throws Exception {
		GridView grid = (GridView) activity.findViewById(R.id.img_list);
		int count = grid.getAdapter().getCount();
		pickPicture(activity, GalleryProvider.class);
		// Each picked picture adds one grid item and leaves the add tile last.
		assertEquals(count + 1, grid.getAdapter().getCount());
	}

	private JSONObject lastGoods() {
		return server.goods.get(server.goods.size() - 1);
	}

	@Test
	public void postFromTheFormWithAPicture() throws Exception {
		signIn("2");
		EcmobileMainActivity main = Robolectric.setupActivity(EcmobileMainActivity.class);
		waitForForm(main);
		assertEquals("13800000002", text(main, R.id.goods_contact));
		pickType(main, 1);
		assertEquals("家用电器", text(main, R.id.goods_type));
		// The no-path provider's cursor has no DATA column, so the form shows the read-failure
		// toast and adds no picture.
		pickPicture(main, NoPathProvider.class);
		assertEquals("图片读取失败,请重新选择", ShadowToast.getTextOfLatestToast());
		addPicture(main);
		// the add tile's view, recycled for the picture, opens no popup
		GridView grid = (GridView) main.findViewById(R.id.img_list);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// With one picture, index 1 is the add tile. Its view is passed back as convertView for
		// index 0, the picture, and tapping it must open no new popup, so the adapter has to reset
		// the tile's click handling when it reuses a view.
		View addTile = grid.getAdapter().getView(1, null, grid);
		grid.getAdapter().getView(0, addTile, grid).findViewById(R.id.img_goods).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(popup, shadowOf(app).getLatestPopupWindow());
		type(main, R.id.goods_desc, "八成新微波炉");
		type(main, R.id.goods_price, "99");
		main.findViewById(R.id.top_right_button).performClick();

		assertEquals(PublishActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		JSONObject goods = lastGoods();
		assertEquals("2", goods.getString("uid"));
		assertEquals("八成新微波炉", goods.getString("goodsDesc"));
		assertEquals("2", goods.getString("catId"));
		// The typed price 99 is stored with two decimals, and catId 2 comes from type position 1.
		assertEquals("99.00", goods.getString("shopPrice"));
		// goodsImg is the server's key for the uploaded file, whose bytes must equal the picked
		// picture.
		assertArrayEquals(Files.readAllBytes(PICTURE.toPath()), server.files.get(goods.getString("goodsImg")));
		// back on the form, only the add tile is left
		assertEquals(1, grid.getCount());
	}

	@Test
	public void postingSignedOutOpensSignIn() throws Exception {
		EcmobileMainActivity main = Robolectric.setupActivity(EcmobileMainActivity.class);
		waitForForm(main);
		main.findViewById(R.id.top_right_button).performClick();
		assertEquals(A0_SigninActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void emptyFieldIsRefused() throws Exception {
		signIn("2");
		// The goods count is recorded so each refusal below can be shown to have posted nothing.
		int goods = server.goods.size();
		EcmobileMainActivity main = Robolectric.setupActivity(EcmobileMainActivity.class);
		waitForForm(main);
		// No category is picked yet, so a description and a price alone are refused.
		type(main, R.id.goods_desc, "台灯");
		type(main, R.id.goods_price, "20");
		main.findViewById(R.id.top_right_button).performClick();
		assertEquals("请把信息填写完整", ShadowToast.getTextOfLatestToast());
		pickType(main, 0);
		// A price of only a space counts as empty, so the form is refused even with the category
		// set.
		type(main, R.id.goods_price, " ");
		main.findViewById(R.id.top_right_button).performClick();
		assertEquals("请把信息填写完整", ShadowToast.getTextOfLatestToast());
		assertEquals(goods, server.goods.size());

		// no categories on the edit screen's first load: refused as well
		server.categories = new JSONArray();
		ReflectionHelpers.setStaticField(Ri_EditPublishActivity.class, "category_type", null);
		Ri_EditPublishActivity add = Robolectric.setupActivity(Ri_EditPublishActivity.class);
		waitForForm(add);
		type(add, R.id.goods_desc, "台灯");
		// The reset keeps the earlier refusal toast from passing the check below.
		ShadowToast.reset();
		add.findViewById(R.id.top_right_button).performClick();
		assertEquals("请把信息填写完整", ShadowToast.getTextOfLatestToast());
		assertEquals(goods, server.goods.size());
	}

	@Test
	public void editLoadsChangesAndSavesAGoods() throws Exception {
		signIn("1");
		Intent intent = new Intent(app, Ri_EditPublishActivity.class).putExtra("goods_id", "1");
		// buildActivity carries the goods_id extra, which opens the screen in edit mode with goods
		// 1's fields filled in.
		Ri_EditPublishActivity edit = Robolectric.buildActivity(Ri_EditPublishActivity.class, intent).setup().get();
		waitForForm(edit);
		assertEquals("编辑闲置", text(edit, R.id.top_view_text));
		assertEquals("九成新手机", text(edit, R.id.goods_desc));
		assertEquals("手机数码", text(edit, R.id.goods_type));
		assertEquals("800.00", text(edit, R.id.goods_price));
		pickType(edit, 2);
		type(edit, R.id.goods_price, "750");
		addPicture(edit);
		edit.findViewById(R.id.top_right_button).performClick();

		assertEquals(PublishActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
		JSONObject goods = server.goods.get(0);
		// The typed price 750 is saved as 750.00, and type position 2 is saved as catId 3.
		assertEquals("750.00", goods.getString("shopPrice"));
		assertEquals("3", goods.getString("catId"));
		assertEquals("upload/goods/1_0.png", goods.getString("goodsImg"));
	}

	@Test
	public void addFromTheEditScreen() throws Exception {
		signIn("1");
		Ri_EditPublishActivity add = Robolectric.setupActivity(Ri_EditPublishActivity.class);
		waitForForm(add);
		assertEquals("发布闲置", text(add, R.id.top_view_text));
		assertEquals("", text(add, R.id.goods_desc));
		pickType(add, 2);
		type(add, R.id.goods_desc, "字典");
		// A price of 0 is accepted and saved as 0.00, unlike the blank price that the other test
		// refuses.
		type(add, R.id.goods_price, "0");
		add.findViewById(R.id.top_right_button).performClick();

		assertEquals(PublishActivity.class.getName(), nextStarted(add).getComponent().getClassName());
		assertEquals("字典", lastGoods().getString("goodsDesc"));
		assertEquals("0.00", lastGoods().getString("shopPrice"));
		// The contact comes from the mobile_phone that signIn stored for user 1.
		assertEquals("13800000001", lastGoods().getString("contact"));
		add.findViewById(R.id.top_view_back).performClick();
		assertEquals(true, add.isFinishing());
	}
}
