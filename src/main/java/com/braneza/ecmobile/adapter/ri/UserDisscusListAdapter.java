/*
 * Fills user comment rows with an avatar, user name, add time and content from the shared list.
 * Recycled row views are reused. Every field is rewritten on each call, so a reused row shows no
 * text left from its previous item.
 */
package com.braneza.ecmobile.adapter.ri;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braneza.ecmobile.EcmobileApp;
import com.braneza.ecmobile.R;
import com.braneza.ecmobile.protocol.ri.USERDISSCUS;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UserDisscusListAdapter extends BaseAdapter{
	
	/**
	 * The loader singleton is fetched once per adapter and reused for every row.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private List<USERDISSCUS> userDisscusDatas;
	private Context context;
	

	public UserDisscusListAdapter(List<USERDISSCUS> userDisscusDatas, Context context) {
		this.userDisscusDatas = userDisscusDatas;
		this.context = context;
	}

	@Override
	public int getCount() {
		return userDisscusDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return userDisscusDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if(convertView == null){
			// Inflation happens only when no recycled view is passed in, which keeps scrolling
			// cheap for long comment lists.
			convertView = View.inflate(context, R.layout.ri_user_disscus_list_item, null);
		}
		
		ImageView user_head_photo = (ImageView) convertView.findViewById(R.id.user_head_photo);
		TextView user_name = (TextView) convertView.findViewById(R.id.user_name);
		TextView add_time = (TextView) convertView.findViewById(R.id.add_time);
		TextView content = (TextView) convertView.findViewById(R.id.content);
		
		// headerimgurl is passed as it is, so it must already be a full URL. Goods images in the
		// publish list are instead prefixed with the server address.
		imageLoader.displayImage(userDisscusDatas.get(position).headerimgurl, user_head_photo, EcmobileApp.options);
		user_name.setText(userDisscusDatas.get(position).user_name);
		add_time.setText(userDisscusDatas.get(position).add_time);
		content.setText(userDisscusDatas.get(position).content);
		
		return convertView;
	}

}
