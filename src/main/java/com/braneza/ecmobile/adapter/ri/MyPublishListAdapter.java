/*
 * Builds one new row per published goods item, with status text, price, description and an image
 * loaded from the server. Which buttons are shown depends on the isTransfer label that
 * UserGoodsListResponse writes: one label for value "1" and another for every other value. No
 * button does any work itself. Each one posts a message with codes 10001 to 10005 and the goods id
 * to parentHandler, directly or through a popup menu whose reference is kept in mMenuView.
 */
package com.braneza.ecmobile.adapter.ri;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braneza.ecmobile.EcmobileApp;
import com.braneza.ecmobile.R;
import com.braneza.ecmobile.popwindow.ri.Ri_processGoodPopupWindow;
import com.braneza.ecmobile.protocol.ri.RIGOOD;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyPublishListAdapter extends BaseAdapter{
	
	/**
	 * This handler receives every row action: 10001 from refresh_date, 10002 good_edit, 10003
	 * good_offsale, 10004 goods_delete or delete_goods, and 10005 change_sale.
	 */
	public Handler parentHandler;
	
	private List<RIGOOD> mypublishListData;
	
	private Activity context;
	

	public MyPublishListAdapter(List<RIGOOD> mypublishListData, Activity context,Handler parentHandler) {
		this.mypublishListData = mypublishListData;
		this.context = context;
		this.parentHandler = parentHandler;
	}

	@Override
	public int getCount() {
		return mypublishListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mypublishListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		
		
		// convertView is ignored and a fresh row is inflated each time, so visibility and
		// listeners set below never carry over from another item.
		View view = View.inflate(context, R.layout.ri_publish_list_item, null);
	
		//商品头像
		ImageView item_goods_imgs = (ImageView) view.findViewById(R.id.goods_img);
		
		//状态
		TextView item_goods_status = (TextView) view.findViewById(R.id.goods_status);
		
		//价格
		TextView item_goods_price = (TextView) view.findViewById(R.id.goods_price);
		
		//编辑，下架状态处理按钮
		ImageView item_process_publish = (ImageView)view.findViewById(R.id.process_publish);
		
		//已交易状态
		TextView item_top_goods_status = (TextView) view.findViewById(R.id.top_goods_status);
		
		//商品描述
		TextView item_goods_desc = (TextView) view.findViewById(R.id.goods_desc);
		
		//刷新时间
		TextView item_refresh_date = (TextView) view.findViewById(R.id.refresh_date);
		
		//转化为在售按钮
		TextView item_change_sale = (TextView) view.findViewById(R.id.change_sale);
		
		//删除商品按钮
		TextView item_delete_goods = (TextView) view.findViewById(R.id.delete_goods);
		
		
		// By this point isTransfer holds a display label rather than the raw flag, and the
		// branches below compare against that label.
		item_goods_status.setText(mypublishListData.get(position).isTransfer);
		
		item_goods_price.setText(mypublishListData.get(position).markerPrice);
		
		
		item_goods_desc.setText(mypublishListData.get(position).goodsDesc);
		
	
		ImageLoader imageLoader = ImageLoader.getInstance(); 
		// goodsImg is a relative path appended to the server's base address.
		imageLoader.displayImage(EcmobileApp.serverUrl() + "/"  + mypublishListData.get(position).goodsImg, item_goods_imgs, EcmobileApp.options);
		
		// This is final so the popup's listener can still read it after getView has returned.
		final String goodsId = mypublishListData.get(position).goodsId;
		
		// A label that matches neither branch leaves the layout's default visibility and adds no
		// listeners.
		if(mypublishListData.get(position).isTransfer.equalsIgnoreCase("已上架")){
			item_process_publish.setVisibility(View.VISIBLE);
			
			item_process_publish.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					/**
					 * 处理商品状态按钮监听
					 */
					mMenuView = new Ri_processGoodPopupWindow(MyPublishListAdapter.this.context, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The popup closes before the switch runs, so a click on any view
							// wired to this listener closes it, even when the id matches no case.
							mMenuView.dismiss();
							switch (v.getId()) {
							case R.id.good_edit:
								
								Message msg = new Message();
								msg.what = 10002;
								msg.obj = goodsId;
								parentHandler.sendMessage(msg);
								break;
							case R.id.good_offsale:
								Message msg3 = new Message();
								msg3.what = 10003;
								msg3.obj = goodsId;
								parentHandler.sendMessage(msg3);
								break;
							case R.id.goods_delete:
								Message msg2 = new Message();
								msg2.what = 10004;
								msg2.obj = goodsId;
								parentHandler.sendMessage(msg2);
								break;
							default:
								break;
							}
						}

					});
					//显示窗口
					mMenuView.showAtLocation(MyPublishListAdapter.this.context.findViewById(R.id.public_list_main), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
				}
			});
			
			item_top_goods_status.setVisibility(View.GONE);
			item_refresh_date.setVisibility(View.VISIBLE);
			item_change_sale.setVisibility(View.GONE);
			item_delete_goods.setVisibility(View.GONE);
			
			item_refresh_date.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = 10001;
					// Concatenating with an empty string makes obj a String here, and a null id
					// becomes the text "null".
					msg.obj = mypublishListData.get(position).goodsId+"";
					parentHandler.sendMessage(msg);
				}
			});
			
		}else if(mypublishListData.get(position).isTransfer.equals("已下架")){
			item_process_publish.setVisibility(View.GONE);
			item_top_goods_status.setVisibility(View.VISIBLE);
			item_refresh_date.setVisibility(View.GONE);
			item_change_sale.setVisibility(View.VISIBLE);
			item_delete_goods.setVisibility(View.VISIBLE);
			
			item_change_sale.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = 10005;
					// The item is looked up by position when the click happens, not when the row
					// was built.
					msg.obj = mypublishListData.get(position).goodsId;
					parentHandler.sendMessage(msg);
				}
			});
			
			item_delete_goods.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = 10004;
					msg.obj = mypublishListData.get(position).goodsId;
					parentHandler.sendMessage(msg);
				}
			});
			
		}
		
		
		return view;
	}
	
	
	/**
	 * Holds the most recently opened popup. It is written in getView's click handler and read
	 * inside the popup's own listener.
	 */
	private Ri_processGoodPopupWindow mMenuView;

}
