/*
 * Checks two pieces of list logic without a full screen: how the discussion adapter binds a row,
 * including the avatar that loads over the network, and how UserGoodsListResponse splits a goods
 * reply into on-sale and off-sale lists with display labels.
 */
package com.braneza.ecmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braneza.ecmobile.adapter.ri.UserDisscusListAdapter;
import com.braneza.ecmobile.model.ri.UserGoodsListResponse;
import com.braneza.ecmobile.protocol.ri.RIGOOD;
import com.braneza.ecmobile.protocol.ri.USERDISSCUS;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ListRulesTest extends AppTestCase {

	@Test
	public void discussionRowShowsPhotoNameTimeAndText() throws Exception {
		USERDISSCUS post = new USERDISSCUS();
		post.headerimgurl = server.base + "/ri/upload/goods/1_0.png";
		post.user_name = "zhangsan";
		post.add_time = "2026-12-16 10:00";
		post.content = "还在吗?";
		Activity activity = Robolectric.setupActivity(Activity.class);
		ListView parent = new ListView(activity);
		// A null convertView makes the adapter build a new row rather than reuse one.
		final View row = new UserDisscusListAdapter(Arrays.asList(post), activity).getView(0, null, parent);
		assertEquals("zhangsan", ((TextView) row.findViewById(R.id.user_name)).getText().toString());
		assertEquals("2026-12-16 10:00", ((TextView) row.findViewById(R.id.add_time)).getText().toString());
		assertEquals("还在吗?", ((TextView) row.findViewById(R.id.content)).getText().toString());
		// The avatar URL points at the test server's upload path, so the image only appears after
		// a request finishes; waitFor keeps idling the main looper until it does.
		waitFor(() -> ((ImageView) row.findViewById(R.id.user_head_photo)).getDrawable() != null);
	}

	@Test
	public void goodsListSplitsBySaleAndLabelsPrices() throws Exception {
		// The data array holds three goods: goods 1 has prices "0.00" and isTransfer 1, goods 2
		// has prices "0" and isTransfer 2, and goods 3 has no isTransfer at all.
		JSONObject reply = new JSONObject("{\"status\":{\"succeed\":1},\"data\":["
				+ "{\"goodsId\":\"1\",\"shopPrice\":\"0.00\",\"markerPrice\":\"0.00\",\"isTransfer\":\"1\"},"
				+ "{\"goodsId\":\"2\",\"shopPrice\":\"0\",\"markerPrice\":\"0\",\"isTransfer\":\"2\"},"
				+ "{\"goodsId\":\"3\",\"shopPrice\":\"5.50\",\"markerPrice\":\"5.50\"}]}");
		UserGoodsListResponse response = new UserGoodsListResponse();
		response.fromJson(reply);
		List<RIGOOD> onsale = response.goodsListMap.get("onsale");
		List<RIGOOD> offsale = response.goodsListMap.get("offsale");
		assertEquals(1, onsale.size());
		assertEquals("面议", onsale.get(0).shopPrice);
		assertEquals("面议", onsale.get(0).markerPrice);
		assertEquals("已上架", onsale.get(0).isTransfer);
		// Traced through the reply: only goods 1, with isTransfer 1, is on sale, and goods 2 and
		// goods 3 land off sale in reply order. Goods 1's "0.00" prices become the negotiable
		// label, but goods 2's plain "0" is kept as it is.
		assertEquals(Arrays.asList("2", "3"), Arrays.asList(offsale.get(0).goodsId, offsale.get(1).goodsId));
		assertEquals("0", offsale.get(0).markerPrice);
		assertEquals("已下架", offsale.get(1).isTransfer);

		// a reply without a data array keeps the lists
		response.fromJson(new JSONObject("{\"status\":{\"succeed\":1}}"));
		assertEquals(onsale, response.goodsListMap.get("onsale"));
	}
}
