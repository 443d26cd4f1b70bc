/*
 * Parses a user's goods list reply and rewrites display fields on each item. Items are split into
 * two lists stored under "onsale" and "offsale". Every exception is printed and swallowed, so
 * callers must check goodsListMap rather than rely on an error.
 */
package com.braneza.ecmobile.model.ri;

import com.braneza.ecmobile.protocol.STATUS;
import com.braneza.ecmobile.protocol.ri.RIGOOD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserGoodsListResponse {
	
	public STATUS status;
	public Map<String,List<RIGOOD>> goodsListMap = new HashMap<String, List<RIGOOD>>();
	

	public void fromJson(JSONObject jsonObject)  {
		if (jsonObject != null) {
			try {
				
				STATUS status = new STATUS();
				status.fromJson(jsonObject.optJSONObject("status"));
				this.status = status;
				
				JSONArray subItemArray = jsonObject.optJSONArray("data");
				
				List<RIGOOD> onsaleGoodsList = new ArrayList<RIGOOD>();
				List<RIGOOD> offsaleGoodsList = new ArrayList<RIGOOD>();
				
				
				if (subItemArray != null){
					for (int i = 0; i < subItemArray.length(); i++) {
						JSONObject subItemObject = subItemArray.getJSONObject(i);
						
						RIGOOD good = new RIGOOD();
						good.fromJson(subItemObject);
						
						// A price of exactly "0.00" replaces both shopPrice and markerPrice with a
						// fixed label, whatever markerPrice held before.
						if(good.shopPrice.equals("0.00")){
							good.shopPrice = "面议";
							good.markerPrice = "面议";
						}
						
						
						// Only "1" counts as on sale, and any other value such as "0" goes to the
						// second list. After this, isTransfer holds the label that
						// MyPublishListAdapter compares against.
						if(good.isTransfer.equals("1")){
							good.isTransfer = "已上架";
							onsaleGoodsList.add(good);
						}else{
							good.isTransfer = "已下架";
							offsaleGoodsList.add(good);
						}
						
					}
					
					// Both keys are written only after the whole array has been read. A missing
					// array or an exception midway leaves the map as it was.
					goodsListMap.put("onsale", onsaleGoodsList);
					goodsListMap.put("offsale", offsaleGoodsList);
				}
				
			
			} catch (Exception e) {
				// After a failure, status may already be set while the lists are absent.
				System.out.println("UserGoodsListResponse:"+e);
			}
			
		}
	}
	
}
