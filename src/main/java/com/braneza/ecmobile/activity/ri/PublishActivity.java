/*
 * Lists the user's published goods under on-sale and off-sale tabs, and lets a good be refreshed,
 * edited, moved between tabs or deleted. onCreate asks UserGoodsModel for the list, and every
 * reply comes back to OnMessageResponse, which tells requests apart by URL suffix. The first list
 * reply builds the tabs through initMypublishLish; after a pull refresh, list replies only notify
 * the adapters. Actions arrive as handler messages carrying a goods id, and the handler is handed
 * to each list adapter. Move and delete replies edit the "onsale" and "offsale" lists in the
 * model's userGoods map, so they rely on userGoodsList having been set by an earlier list reply.
 */
package com.braneza.ecmobile.activity.ri;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.braneza.BeeFramework.activity.BaseActivity;
import com.braneza.BeeFramework.model.BusinessResponse;
import com.braneza.ecmobile.R;
import com.braneza.ecmobile.adapter.ri.MyPublishListAdapter;
import com.braneza.ecmobile.model.ri.UserGoodsModel;
import com.braneza.ecmobile.popwindow.ri.Ri_processGoodPopupWindow;
import com.braneza.ecmobile.protocol.ri.RIGOOD;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BusinessResponse so that model replies land in OnMessageResponse, and OnClickListener
 * for the two top-bar buttons.
 */
public class PublishActivity extends BaseActivity implements BusinessResponse, View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    public MyPublishListAdapter myPublishListAdapter;
    public SwipeRefreshLayout swipeRefreshLayout;


    private ImageView top_view_back;
    private TextView top_view_text;
    private LinearLayout top_right_button;
    private TextView top_right_text;
    private RadioGroup goods_list_bar;
    private RadioButton goods_onsale;
    private RadioButton goods_offsale;

    private ListView myPublishGoodsList;

    public Ri_processGoodPopupWindow mMenuView;

    /**
     * Each adapter stays null until its tab is first shown with a non-empty list; replies notify
     * only the adapters that are not null.
     */
    private MyPublishListAdapter onsaleAdapter;
    private MyPublishListAdapter offsaleAdapter;

    private UserGoodsModel userGoodsModel;

    /**
     * Assigned only when a list reply arrives; the move and delete branches read from it and write
     * back to it.
     */
    private Map<String, List<RIGOOD>> userGoodsList;

    /**
     * Set only by a pull refresh and never cleared, so after the first pull every later list reply
     * takes the notify-only branch instead of rebuilding the tabs.
     */
    private boolean isRefresh = false;


    /* 获取Preference设置 */
    private SharedPreferences share;
    private SharedPreferences.Editor editor;

    /**
     * For every case, msg.obj is the goods id as a String. Each request case starts a model call
     * and then registers this activity as listener, so the reply reaches OnMessageResponse.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String goods_id = (String) msg.obj;

            switch (msg.what) {

                case 10001:
                    //刷新信息
                    userGoodsModel.refreshDataByGoodsId(goods_id);
                    userGoodsModel.addResponseListener(PublishActivity.this);
                    break;

                //编辑商品
                case 10002:
                    Intent intent = new Intent(PublishActivity.this, Ri_EditPublishActivity.class);
                    intent.putExtra("goods_id", goods_id);
                    startActivity(intent);
                    break;

                //下架商品
                case 10003:
                    // The model is sent 2 for off-sale and 1 for on-sale; the reply branch below
                    // tests only istransfer == 1, and any other value is handled as off-sale.
                    int OFFSALE = 2;
                    userGoodsModel.setIsTransferById(goods_id, OFFSALE);
                    userGoodsModel.addResponseListener(PublishActivity.this);
                    break;

                //删除商品
                case 10004:
                    userGoodsModel.deleteGoodsById(goods_id);
                    userGoodsModel.addResponseListener(PublishActivity.this);
                    break;

                //上架商品
                case 10005:
                    int ONSALE = 1;
                    userGoodsModel.setIsTransferById(goods_id, ONSALE);
                    userGoodsModel.addResponseListener(PublishActivity.this);
                    break;

                //刷新列表
                case 10006:
                    userGoodsModel.getGoodPublishByUser();
                    userGoodsModel.addResponseListener(PublishActivity.this);
                    // The flag makes the coming list reply stop the spinner and notify the
                    // adapters rather than call initMypublishLish again.
                    isRefresh = true;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ri_publish_list_activity);

        share = this.getSharedPreferences("userInfo", MODE_PRIVATE);
        editor = share.edit();

        top_view_back = (ImageView) this.findViewById(R.id.top_view_back);
        top_view_text = (TextView) this.findViewById(R.id.top_view_text);
        top_view_text.setText(R.string.my_publish);

        top_right_button = (LinearLayout) this.findViewById(R.id.top_right_button);
        top_right_text = (TextView) this.findViewById(R.id.top_right_text);
        top_right_text.setText(R.string.publish_add);
        top_right_button.setVisibility(View.VISIBLE);

        top_view_back.setOnClickListener(this);
        top_right_button.setOnClickListener(this);

        //刷新页面
        swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Routing the pull through the handler makes it run the same code as message
                // 10006.
                Message msg = new Message();
                msg.what = 10006;
                handler.sendMessage(msg);

            }
        });


        //发送数据
        userGoodsModel = new UserGoodsModel(this);
        // With isRefresh false, the reply to this request calls initMypublishLish, so the tabs and
        // the list stay empty until it arrives.
        userGoodsModel.getGoodPublishByUser();
        userGoodsModel.addResponseListener(this);

        myPublishGoodsList = (ListView) this.findViewById(R.id.publish_list);

    }

    //初始化我发布的商品UI
    private void initMypublishLish() {

        myPublishGoodsList = (ListView) this.findViewById(R.id.publish_list);
        //tab bar
        goods_list_bar = (RadioGroup) this.findViewById(R.id.goods_list_bar);
        goods_onsale = (RadioButton) this.findViewById(R.id.goods_onsale);
        goods_offsale = (RadioButton) this.findViewById(R.id.goods_offsale);

        goods_list_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Each tab switch wraps the current list in a new adapter. An empty or missing
                // list shows the empty page and takes the previous tab's adapter off the ListView.
                if (checkedId == R.id.goods_onsale) {

                    // Keys "onsale" and "offsale" in the model's map hold the two tab lists; the
                    // adapter field built here replaces the previous one for that tab.
                    List<RIGOOD> onsale = userGoodsModel.userGoods.get("onsale");

                    if (onsale != null && onsale.size()>0) {

                        findViewById(R.id.null_pager).setVisibility(View.GONE);
                        onsaleAdapter = new MyPublishListAdapter(onsale, PublishActivity.this, handler);
                        myPublishGoodsList.setAdapter(onsaleAdapter);

                    }else {
                        findViewById(R.id.null_pager).setVisibility(View.VISIBLE);
                        myPublishGoodsList.setAdapter(null);
                    }
                } else if (checkedId == R.id.goods_offsale) {

                    List<RIGOOD> offsale = userGoodsModel.userGoods.get("offsale");

                    if (offsale != null && offsale.size()>0) {

                        findViewById(R.id.null_pager).setVisibility(View.GONE);
                        offsaleAdapter = new MyPublishListAdapter(offsale, PublishActivity.this, handler);
                        myPublishGoodsList.setAdapter(offsaleAdapter);

                    }else {
                        findViewById(R.id.null_pager).setVisibility(View.VISIBLE);
                        myPublishGoodsList.setAdapter(null);
                    }

                }
            }
        });

        // rbCheckedChangeListener is a field initialised when the activity is constructed, so it
        // is already set when this runs after the first reply.
        goods_onsale.setOnCheckedChangeListener(rbCheckedChangeListener);
        goods_offsale.setOnCheckedChangeListener(rbCheckedChangeListener);

        // Checking the on-sale tab fires the group listener, which fills the list. The check is
        // cleared first, so that a reload fires it too.
        goods_list_bar.clearCheck();
        goods_onsale.setChecked(true);

    }

    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
        // Replies whose URL matches none of the four suffixes are ignored.
        if (url.endsWith("/riGoods/getGoodsByUserId")) {

            userGoodsList = userGoodsModel.userGoods;

            if (isRefresh) {

                Log.i(TAG, "this is pull re" + userGoodsList);

                List<RIGOOD> onsale = userGoodsList.get("onsale");
                List<RIGOOD> offsale = userGoodsList.get("offsale");

                // A tab that has never shown a non-empty list has no adapter yet, so only existing
                // adapters are told to redraw.
                if (onsale != null && !onsale.isEmpty() && onsaleAdapter != null) {
                    onsaleAdapter.notifyDataSetChanged();
                }

                if (offsale != null && !offsale.isEmpty() && offsaleAdapter != null) {
                    offsaleAdapter.notifyDataSetChanged();
                }

                swipeRefreshLayout.setRefreshing(false);

            } else {

                initMypublishLish();

            }
        } else if (url.endsWith("/riGoods/refreshDateById")) {

            // A single-good refresh reply only shows the model's notice text; the lists are left
            // as they are.
            String recInfo = userGoodsModel.noticeInfo;

            showToast(recInfo);

        } else if (url.endsWith("/riGoods/setIsTransferById")) {

            String msg = "";

            List<RIGOOD> onsale = userGoodsList.get("onsale");
            List<RIGOOD> offsale = userGoodsList.get("offsale");

            Map<String, Object> setTransferInfo = userGoodsModel.setTransferInfo;

            // The id and target state are read back from the model's setTransferInfo, not from the
            // handler message; istransfer arrives in string form and is parsed, so "1" moves a
            // good from off-sale to on-sale.
            String goods_id = setTransferInfo.get("goodsId").toString();
            int istransfer = Integer.parseInt(setTransferInfo.get("istransfer").toString());

            RIGOOD processGood = null;
            if (istransfer == 1) {
                if (offsale != null && !offsale.isEmpty()) {
                    // Nothing is removed inside the loop, so it can run to the end; if several
                    // entries match, the last one is kept.
                    for (RIGOOD rigood : offsale) {
                        if (rigood.goodsId.equals(goods_id)) {
                            System.out.println("商品上架" + goods_id);
                            processGood = rigood;
                        }
                    }

                    // For example, with three off-sale goods including id "7", the list drops to
                    // two and "7" is appended to on-sale with its label changed. If no entry
                    // matched, remove(null) leaves the list unchanged.
                    offsale.remove(processGood);
                    if (offsale.isEmpty()) {
                        findViewById(R.id.null_pager).setVisibility(View.VISIBLE);
                    }
                    // The list is created when the map had none, so the moved good has somewhere
                    // to go; it is stored back into the map below.
                    if (onsale == null) {
                        onsale = new ArrayList<>();
                    }

                    // A good already moved, by an earlier reply to the same action, is not found.
                    if (processGood != null) {
                        processGood.isTransfer = "已上架";
                        onsale.add(processGood);
                    }
                    msg = "商品成功上架";
                }

            } else {
                if (onsale != null && !onsale.isEmpty()) {

                    for (RIGOOD rigood : onsale) {
                        if (rigood.goodsId.equals(goods_id)) {
                            processGood = rigood;
                        }
                    }

                    onsale.remove(processGood);
                    // The list is created when the map had none, so the good can be appended to
                    // it.
                    if (offsale == null) {
                        offsale = new ArrayList<>();
                    }

                    if (onsale.isEmpty()) {
                        findViewById(R.id.null_pager).setVisibility(View.VISIBLE);
                    }

                    if (processGood != null) {
                        processGood.isTransfer = "已下架";
                        offsale.add(processGood);
                    }
                    msg = "商品成功下架";
                }
            }

            // Both lists are written back so that a list created above ends up in the map before
            // the adapters are notified.
            userGoodsList.put("onsale", onsale);
            if (onsaleAdapter != null) {
                onsaleAdapter.notifyDataSetChanged();
            }

            userGoodsList.put("offsale", offsale);
            if (offsaleAdapter != null) {
                offsaleAdapter.notifyDataSetChanged();
            }

            showToast(msg);

        }else if(url.endsWith("/riGoods/deleteGoodsById")) {

            // The deleted id comes from the model's goodsId field, filled from the reply, not from
            // the handler message.
            String retGoodsId = userGoodsModel.goodsId;

            List<RIGOOD> onsale = userGoodsList.get("onsale");
            List<RIGOOD> offsale = userGoodsList.get("offsale");

            boolean isExsist = false;

            if (onsale != null && !onsale.isEmpty()) {
                for(RIGOOD rigood:onsale) {
                    if(rigood.goodsId.equals(retGoodsId)) {
                        // The loop breaks right after removing, since continuing a for-each loop
                        // over a list after remove can throw ConcurrentModificationException.
                        onsale.remove(rigood);
                        isExsist = true;
                        break;
                    }
                }

                if(onsale.isEmpty()) {
                    findViewById(R.id.null_pager).setVisibility(View.VISIBLE);
                }

            }

            // The off-sale list is searched only when the id was not found on sale.
            if(!isExsist) {
                if(offsale != null && !offsale.isEmpty()) {
                    for(RIGOOD rigood:offsale) {
                        if(rigood.goodsId.equals(retGoodsId)) {
                            offsale.remove(rigood);
                            break;
                        }
                    }

                    if(offsale.isEmpty()) {
                        findViewById(R.id.null_pager).setVisibility(View.VISIBLE);
                    }
                }
            }

            userGoodsList.put("onsale",onsale);
            if (onsaleAdapter != null) {
                onsaleAdapter.notifyDataSetChanged();
            }

            userGoodsList.put("offsale",offsale);
            if (offsaleAdapter != null) {
                offsaleAdapter.notifyDataSetChanged();
            }

            // The toast is shown whether or not the id was found in either list.
            showToast("商品删除成功");

        }
    }

    private RadioButton.OnCheckedChangeListener rbCheckedChangeListener = new RadioButton
            .OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The checked tab gets the line border drawable; the unchecked one gets a
            // ColorDrawable with its default colour 0, which is transparent.
            if (isChecked) {
                buttonView.setBackgroundResource(R.drawable.ri_border_radiogroup_line);
            } else {
                ColorDrawable dw = new ColorDrawable();
                buttonView.setBackgroundDrawable(dw);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the add screen (request code 1), the list is reloaded to show what was posted.
        if (requestCode == 1) {
            userGoodsModel.getGoodPublishByUser();
            userGoodsModel.addResponseListener(this);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.top_view_back:
                finish();
                // Called after finish, the transition applies to the closing of this screen.
                this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;

            case R.id.top_right_button:
                Intent intent = new Intent(this, Ri_EditPublishActivity.class);
                // Request code 1 is matched in onActivityResult to reload the list; editing an
                // existing good through message 10002 uses startActivity, so returning from it
                // does not reload.
                startActivityForResult(intent, 1);
                this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

            default:
                break;

        }
    }


    /**
     * Used for every reply message so that feedback appears as a short toast in the middle of the
     * screen.
     */
    public void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        //设置toast显示位置，居中显示
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
