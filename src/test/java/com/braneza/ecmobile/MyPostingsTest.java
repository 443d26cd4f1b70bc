/*
 * Drives the my-postings screens against the test server, signed in as a given user. The helpers
 * open a list, wait for the on-sale tab to be checked, and then read rows by asking the adapter
 * for a new view at a position instead of using laid-out children. The tests cover tab switching
 * and the empty page, the twin list activity, row actions that change the server's goods and move
 * rows between tabs, and pull-to-refresh. Server goods are added directly between steps, as if
 * they had been posted on another screen.
 */
package com.braneza.ecmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.braneza.ecmobile.activity.ri.PublishActivity;
import com.braneza.ecmobile.activity.ri.Ri_EditPublishActivity;
import com.braneza.ecmobile.activity.ri.Ri_MyPublishListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MyPostingsTest extends AppTestCase {

	private PublishActivity openList(String uid) throws Exception {
		signIn(uid);
		final PublishActivity list = Robolectric.setupActivity(PublishActivity.class);
		// The on-sale tab being checked is taken as the sign that the first reply has been
		// handled; the callers read the list right after this without waiting further.
		waitFor(() -> ((RadioButton) list.findViewById(R.id.goods_onsale)).isChecked());
		return list;
	}

	private static ListView listView(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** How many rows the list shows: none without an adapter. */
	private static int rows(Activity activity, int id) {
		ListView view = listView(activity, id);
		// Until a reply arrives the list has no adapter, so a wait on the row count sees 0 instead
		// of failing.
		return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
	}

	/** Row position of the list on screen, as the list would show it. */
	private static View row(Activity activity, int list, int position) {
		ListView view = listView(activity, list);
		// Passing null as convertView makes the adapter build a new view on each call, so callers
		// fetch the row again after every list change.
		return view.getAdapter().getView(position, null, view);
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void waitForToast(String text) throws Exception {
		// Only the latest toast is compared, so an earlier toast with the same text already
		// satisfies the wait; ShadowToast.reset is called first where that matters.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static int nullPager(Activity activity) {
		return activity.findViewById(R.id.null_pager).getVisibility();
	}

	@Test
	public void tabsShowTheGoodsAndTheEmptyPage() throws Exception {
		PublishActivity list = openList("1");
		assertEquals("我的发布", ((TextView) list.findViewById(R.id.top_view_text)).getText().toString());
		// User 1 starts with one goods on sale and one off sale.
		assertEquals(1, listView(list, R.id.publish_list).getAdapter().getCount());
		View onsale = row(list, R.id.publish_list, 0);
		assertEquals("九成新手机", rowText(onsale, R.id.goods_desc));
		assertEquals("800.00", rowText(onsale, R.id.goods_price));
		assertEquals("已上架", rowText(onsale, R.id.goods_status));
		assertEquals(View.GONE, onsale.findViewById(R.id.delete_goods).getVisibility());

		// The off-sale row is read right after the click with no wait, so switching tabs redraws
		// from lists already loaded.
		list.findViewById(R.id.goods_offsale).performClick();
		View offsale = row(list, R.id.publish_list, 0);
		assertEquals("旧书一套", rowText(offsale, R.id.goods_desc));
		assertEquals("面议", rowText(offsale, R.id.goods_price));
		assertEquals(View.VISIBLE, offsale.findViewById(R.id.delete_goods).getVisibility());
		assertEquals(View.GONE, nullPager(list));

		list.findViewById(R.id.top_right_button).performClick();
		assertEquals(Ri_EditPublishActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.findViewById(R.id.top_view_back).performClick();
		assertTrue(list.isFinishing());

		// User 2 has no goods, so the empty page shows.
		PublishActivity empty = openList("2");
		assertEquals(View.VISIBLE, nullPager(empty));
		// back from the add screen, the goods posted there is listed
		postMeanwhile(empty, "2");
		// The list reloads when the add screen returns, even with RESULT_CANCELED and no data, so
		// a goods posted there shows up on return.
		waitFor(() -> nullPager(empty) == View.GONE);
		assertEquals(1, rows(empty, R.id.publish_list));
	}

	/** Opens the add screen, has a goods of uid's posted, and comes back. */
	private void postMeanwhile(Activity list, String uid) throws Exception {
		list.findViewById(R.id.top_right_button).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		// The new goods is a copy of the server's first goods with a new id and the given uid, as
		// if the add screen had posted it.
		server.goods.add(new JSONObject(server.goods.get(0).toString()).put("goodsId", "51").put("uid", uid));
		shadowOf(list).receiveResult(add, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void twinListShowsTheSameGoods() throws Exception {
		signIn("1");
		final Ri_MyPublishListActivity twin = Robolectric.setupActivity(Ri_MyPublishListActivity.class);
		// This activity uses the single list publish_list_sale for both tabs, and the wait here is
		// for that list's adapter to be set.
		waitFor(() -> listView(twin, R.id.publish_list_sale).getAdapter() != null);
		assertEquals("九成新手机", rowText(row(twin, R.id.publish_list_sale, 0), R.id.goods_desc));
		twin.findViewById(R.id.goods_offsale).performClick();
		assertEquals("面议", rowText(row(twin, R.id.publish_list_sale, 0), R.id.goods_price));
		row(twin, R.id.publish_list_sale, 0).findViewById(R.id.change_sale).performClick();
		waitForToast("商品成功上架");
		twin.findViewById(R.id.goods_onsale).performClick();
		// Switching away and back shows the off-sale list empty, because its one goods moved to on
		// sale when the toast appeared.
		twin.findViewById(R.id.goods_offsale).performClick();
		assertEquals(0, rows(twin, R.id.publish_list_sale));

		postMeanwhile(twin, "1");
		// Three rows are expected: user 1's two goods plus the copy just posted.
		waitFor(() -> rows(twin, R.id.publish_list_sale) == 3);
	}

	@Test
	public void rowActionsChangeTheServerAndTheListAtOnce() throws Exception {
		PublishActivity list = openList("1");
		row(list, R.id.publish_list, 0).findViewById(R.id.refresh_date).performClick();
		waitForToast("商品刷新成功,已排到最前");

		row(list, R.id.publish_list, 0).findViewById(R.id.process_publish).performClick();
		// The process_publish popup offers edit, take off sale and delete; edit starts a screen
		// with the goods id "1" as the goods_id extra.
		tapPopupItem(R.id.good_edit);
		assertEquals("1", shadowOf(list).getNextStartedActivity().getStringExtra("goods_id"));

		row(list, R.id.publish_list, 0).findViewById(R.id.process_publish).performClick();
		tapPopupItem(R.id.good_offsale);
		waitForToast("商品成功下架");
		assertEquals(0, listView(list, R.id.publish_list).getAdapter().getCount());
		assertEquals(View.VISIBLE, nullPager(list));
		// The server's first goods now has isTransfer 2, the value that a list reply treats as off
		// sale.
		assertEquals("2", server.goods.get(0).getString("isTransfer"));

		// Switching tabs shows the moved goods gone from on sale and listed as the second of two
		// off-sale rows.
		list.findViewById(R.id.goods_offsale).performClick();
		list.findViewById(R.id.goods_onsale).performClick();
		assertEquals(0, rows(list, R.id.publish_list));
		list.findViewById(R.id.goods_offsale).performClick();
		assertEquals(2, listView(list, R.id.publish_list).getAdapter().getCount());
		View moved = row(list, R.id.publish_list, 1);
		assertEquals("九成新手机", rowText(moved, R.id.goods_desc));
		// tapped twice before the first reply
		int toasts = ShadowToast.shownToastCount();
		moved.findViewById(R.id.change_sale).performClick();
		moved.findViewById(R.id.change_sale).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		assertEquals("商品成功上架", ShadowToast.getTextOfLatestToast());
		assertEquals(1, listView(list, R.id.publish_list).getAdapter().getCount());
		assertEquals("1", server.goods.get(0).getString("isTransfer"));

		// Only off-sale rows show this delete button; on-sale goods are deleted through the popup
		// below.
		row(list, R.id.publish_list, 0).findViewById(R.id.delete_goods).performClick();
		waitForToast("商品删除成功");
		assertEquals(0, listView(list, R.id.publish_list).getAdapter().getCount());

		list.findViewById(R.id.goods_onsale).performClick();
		// The reset keeps the delete toast that is already shown from satisfying the next wait.
		ShadowToast.reset();
		row(list, R.id.publish_list, 0).findViewById(R.id.process_publish).performClick();
		tapPopupItem(R.id.goods_delete);
		waitForToast("商品删除成功");
		assertEquals(0, listView(list, R.id.publish_list).getAdapter().getCount());
		assertTrue(server.goods.isEmpty());
	}

	@Test
	public void pullToRefreshShowsGoodsAddedMeanwhile() throws Exception {
		final PublishActivity list = openList("1");
		server.goods.add(new JSONObject(server.goods.get(0).toString()).put("goodsId", "50")
				.put("goodsDesc", "新到的自行车").put("refreshDate", "999"));
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipeLayout);
		// The refresh listener is read from the layout's private mListener field and called
		// directly, since no swipe gesture is simulated. setRefreshing(true) first puts the
		// spinner on as a pull would, so the test can check that the reload turns it off.
		SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
		swipe.setRefreshing(true);
		pull.onRefresh();
		waitFor(() -> listView(list, R.id.publish_list).getAdapter().getCount() == 2);
		// The added goods has refreshDate 999 and is expected at row 0, ahead of the older goods.
		assertEquals("新到的自行车", rowText(row(list, R.id.publish_list, 0), R.id.goods_desc));
		assertFalse(swipe.isRefreshing());
	}
}
