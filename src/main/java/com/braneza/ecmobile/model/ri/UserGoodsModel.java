/*
 * Posts the user's goods requests, each with the session, and stores each reply's result in a
 * public field: goodsId after adding, updating or deleting; userGoods for the listing; noticeInfo
 * after a refresh; setTransferInfo after a sale state change; and good for a single item.
 * Listeners read these fields when told of success, since each Reply runs before they hear of it.
 */
package com.braneza.ecmobile.model.ri;

import android.content.Context;

import com.braneza.BeeFramework.model.BaseModel;
import com.braneza.ecmobile.protocol.ri.RIGOOD;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in user's goods: posting, listing, refreshing, moving and deleting them. */
public class UserGoodsModel extends BaseModel {

	/**
	 * Set from the reply of addGoods, updateGoods and deleteGoodsById; optString gives "" when the
	 * reply lacks it.
	 */
	public String goodsId;
	public Map<String, List<RIGOOD>> userGoods = new HashMap<String, List<RIGOOD>>();
	public String noticeInfo;
	/**
	 * Holds "goodsId" and "istransfer" keys, the latter read from the reply's isTransfer.
	 */
	public Map<String, Object> setTransferInfo = new HashMap<String, Object>();
	public RIGOOD good;

	public UserGoodsModel(Context context) {
		super(context);
	}

	/** Reads the reply's data object into the model. */
	private abstract class DataReply implements Reply {
		@Override
		public void read(JSONObject jo) throws JSONException {
			// Unwraps the reply's data object so each subclass only reads its own fields.
			ResponseComm response = new ResponseComm();
			response.fromJson(jo);
			readData(response.data);
		}

		abstract void readData(JSONObject data) throws JSONException;
	}

	/**
	 * Shared by add, update and delete, which all report the affected goods id.
	 */
	private final Reply readGoodsId = new DataReply() {
		@Override
		void readData(JSONObject data) {
			goodsId = data.optString("goodsId");
		}
	};

	public void addGoods(String type, String price, String desc, String contact) {
		post("/riGoods/addGoods", goodsParams(null, type, price, desc, contact), null, true, readGoodsId);
	}

	public void updateGoods(String goodsId, String type, String price, String desc, String contact) {
		post("/riGoods/updateGoods", goodsParams(goodsId, type, price, desc, contact), null, true, readGoodsId);
	}

	private static Map<String, Object> goodsParams(String goodsId, String type, String price, String desc,
			String contact) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Adding passes null, so only updates send goodsId; otherwise both send the same four
		// fields.
		if (goodsId != null) {
			params.put("goodsId", goodsId);
		}
		params.put("catId", type);
		params.put("shopPrice", price);
		params.put("goodsDesc", desc);
		params.put("contact", contact);
		return params;
	}

	/** Uploads the pictures at paths for the goods, as files img0, img1, ... */
	public void addGoodsImgById(String goodsId, List<String> paths) {
		Map<String, Object> files = new HashMap<String, Object>();
		// Example: three paths give files img0, img1 and img2; an empty list posts only the id.
		for (int i = 0; i < paths.size(); i++) {
			files.put("img" + i, new File(paths.get(i)));
		}
		post("/riGoods/goodsImgUpload", idParams(goodsId), files, true, null);
	}

	/** Fills userGoods; on a reload the lists already there are refilled, as adapters hold them. */
	public void getGoodPublishByUser() {
		post("/riGoods/getGoodsByUserId", new HashMap<String, Object>(), null, true, new Reply() {
			@Override
			public void read(JSONObject jo) {
				UserGoodsListResponse response = new UserGoodsListResponse();
				response.fromJson(jo);
				// Keys missing from this reply keep their earlier lists unchanged. Example: if "0"
				// was held before and only "1" comes back, "0" stays as it was.
				for (Map.Entry<String, List<RIGOOD>> entry : response.goodsListMap.entrySet()) {
					List<RIGOOD> held = userGoods.get(entry.getKey());
					if (held == null) {
						userGoods.put(entry.getKey(), entry.getValue());
					} else {
						held.clear();
						held.addAll(entry.getValue());
					}
				}
			}
		});
	}

	public void refreshDataByGoodsId(String goodsId) {
		post("/riGoods/refreshDateById", idParams(goodsId), null, true, new DataReply() {
			@Override
			void readData(JSONObject data) {
				noticeInfo = data.optString("noticeInfo");
			}
		});
	}

	public void setIsTransferById(String goodsId, int isTransfer) {
		Map<String, Object> params = idParams(goodsId);
		// isTransfer goes as an int beside the goods id; the map from idParams is mutable, so it
		// can be extended here.
		params.put("isTransfer", isTransfer);
		post("/riGoods/setIsTransferById", params, null, true, new DataReply() {
			@Override
			void readData(JSONObject data) {
				setTransferInfo.put("goodsId", data.optString("goodsId"));
				setTransferInfo.put("istransfer", data.optInt("isTransfer"));
			}
		});
	}

	public void deleteGoodsById(String goodsId) {
		// Reuses readGoodsId, so goodsId takes whatever id the delete reply returns.
		post("/riGoods/deleteGoodsById", idParams(goodsId), null, true, readGoodsId);
	}

	public void getGoodsById(String goodsId) {
		post("/riGoods/getGoodsByGoodsId", idParams(goodsId), null, true, new DataReply() {
			@Override
			void readData(JSONObject data) throws JSONException {
				// A new object each time, so an earlier good held elsewhere is not changed.
				good = new RIGOOD();
				good.fromJson(data);
			}
		});
	}

	/**
	 * A fresh map per call, so callers may add keys without affecting other requests.
	 */
	private static Map<String, Object> idParams(String goodsId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("goodsId", goodsId);
		return params;
	}
}
