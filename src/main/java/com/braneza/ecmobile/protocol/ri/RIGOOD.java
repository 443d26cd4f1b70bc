/*
 * Reads one posted goods from JSON into plain strings, with prices and isTransfer left unparsed.
 */
package com.braneza.ecmobile.protocol.ri;

import org.json.JSONException;
import org.json.JSONObject;

/** A goods the user posted; missing fields read as "". */
public class RIGOOD {
	public String goodsId;
	public String goodsDesc;
	public String shopPrice;
	public String markerPrice;
	public String isTransfer;
	public String goodsImg;
	public String catName;

	public void fromJson(JSONObject jsonObject) throws JSONException {
		// A null object leaves every field as it was, null for a new instance.
		if (jsonObject != null) {
			goodsId = jsonObject.optString("goodsId");
			goodsDesc = jsonObject.optString("goodsDesc");
			shopPrice = jsonObject.optString("shopPrice");
			markerPrice = jsonObject.optString("markerPrice");
			isTransfer = jsonObject.optString("isTransfer");
			goodsImg = jsonObject.optString("goodsImg");
			catName = jsonObject.optString("catName");
		}
	}
}
