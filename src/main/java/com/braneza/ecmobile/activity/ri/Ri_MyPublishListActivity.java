/*
 * Shows the goods returned by the model's getGoodPublishByUser request in one list with two tabs,
 * on sale and off sale, and passes row actions on to that model. onCreate sends the list request,
 * and the reply arrives in OnMessageResponse, which wires the tabs and checks the on-sale one,
 * building that tab's adapter. The handler is given to each adapter; its messages carry a goods id
 * and either start a model request or open the edit screen. Each reply is routed by URL suffix
 * back to OnMessageResponse, which moves or removes the good in the shared onsale/offsale map and
 * notifies any adapter built so far.
 */
package com.braneza.ecmobile.activity.ri;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class Ri_MyPublishListActivity extends BaseActivity implements  View.OnClickListener, BusinessResponse{

    private static final String TAG = Ri_MyPublishListActivity.class.getSimpleName();
    private ImageView top_view_back;
    private TextView top_view_text;
    private ListView myPublishGoodsList;
    private LinearLayout top_right_button;
    private TextView top_right_text;
    private RadioGroup goods_list_bar;
    private RadioButton goods_onsale;
    private RadioButton goods_offsale;
    private UserGoodsModel userGoodsModel;
    public Ri_processGoodPopupWindow mMenuView;

    public MyPublishListAdapter myPublishListAdapter;
    /**
     * Adapter for the on-sale tab. It stays null until that tab is shown with at least one good,
     * and a new one replaces it each time the tab is checked.
     */
    private MyPublishListAdapter onsaleAdapter;
    private MyPublishListAdapter offsaleAdapter;
    private SharedPreferences share;
    private SharedPreferences.Editor editor;

    /**
     * Set to userGoodsModel.userGoods when the list reply arrives, and null before that. It is the
     * same map the tab adapters read their lists from, so edits made through it reach the
     * adapters.
     */
    private Map<String, List<RIGOOD>> userGoodsList;

    /**
     * Built without a Looper argument, so it runs on the thread that creates the activity. msg.obj
     * must be a String goods id, or the cast throws ClassCastException.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String goods_id = (String) msg.obj;
            switch (msg.what){
                case 10001://根据编号刷新信息
                    // Each request case starts the request and then registers this activity as the
                    // listener. The reply comes back to OnMessageResponse and is told apart by its
                    // URL.
                    userGoodsModel.refreshDataByGoodsId(goods_id);
                    userGoodsModel.addResponseListener(Ri_MyPublishListActivity.this);
                    break;
                case 10002://根据编号跳转到修改界面
                    Intent intent = new Intent(Ri_MyPublishListActivity.this,Ri_EditPublishActivity.class);
                    intent.putExtra("goods_id",goods_id);
                    startActivity(intent);
                    break;
                case 10003://根据编号下架商品
                    // OnMessageResponse treats istransfer 1 as putting a good on sale and any
                    // other value, such as this 2, as taking it off sale.
                    int istransfer = 2;
                    userGoodsModel.setIsTransferById(goods_id,istransfer);
                    userGoodsModel.addResponseListener(Ri_MyPublishListActivity.this);
                    break;
                case 10004://根据商品编号删除商品
                    userGoodsModel.deleteGoodsById(goods_id);
                    userGoodsModel.addResponseListener(Ri_MyPublishListActivity.this);
                    break;
                case 10005://根据编号上架商品
                    int istrans = 1;
                    userGoodsModel.setIsTransferById(goods_id,istrans);
                    userGoodsModel.addResponseListener(Ri_MyPublishListActivity.this);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ri_publish_list);

        share = getSharedPreferences("userInfo", MODE_PRIVATE);
        editor = share.edit();

        top_view_back = (ImageView) findViewById(R.id.top_view_back);
        top_view_text = (TextView) findViewById(R.id.top_view_text);
        top_view_text.setText(R.string.my_publish);
        top_right_button = (LinearLayout) findViewById(R.id.top_right_button);
        top_right_text = (TextView) findViewById(R.id.top_right_text);
        top_right_text.setText(R.string.publish_add);
        top_right_button.setVisibility(View.VISIBLE);

        top_view_back.setOnClickListener(this);
        top_right_button.setOnClickListener(this);

        // Until this request is answered, the tab group has no listener and the list has no
        // adapter.
        userGoodsModel = new UserGoodsModel(this);
        userGoodsModel.getGoodPublishByUser();
        userGoodsModel.addResponseListener(this);

    }
    /**
     * 初始化发布列表
     */
    private void initMypublishLish(){
        // This runs on every list reply, including the reload after onActivityResult, so the
        // listeners are attached again each time.
        myPublishGoodsList = (ListView) findViewById(R.id.publish_list_sale);
        goods_list_bar = (RadioGroup) findViewById(R.id.goods_list_bar);
        goods_onsale = (RadioButton) findViewById(R.id.goods_onsale);
        goods_offsale = (RadioButton) findViewById(R.id.goods_offsale);

        goods_list_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup goods_list_bar, int checkedId) {
                if(checkedId == R.id.goods_onsale) {
                    // The model's map is the same object as userGoodsList, so moves made in
                    // OnMessageResponse appear here when the tab is checked again.
                    List<RIGOOD> onsale = userGoodsModel.userGoods.get("onsale");
                    //自定义适配器
                    if(onsale != null && onsale.size() > 0) {
                        findViewById(R.id.null_pager).setVisibility(View.GONE);
                        // Each check builds a new adapter, and the previous onsaleAdapter is
                        // dropped.
                        onsaleAdapter = new MyPublishListAdapter(onsale,Ri_MyPublishListActivity.this,handler);
                        myPublishGoodsList.setAdapter(onsaleAdapter);

                    }else{
                        // The previous tab's adapter is taken off, so its goods are not shown here.
                        findViewById(R.id.null_pager).setVisibility(View.VISIBLE);
                        myPublishGoodsList.setAdapter(null);
                    }

                }else if(checkedId == R.id.goods_offsale){
                    // Same steps as the on-sale branch, using the model's offsale list and
                    // offsaleAdapter.
                    List<RIGOOD> offsale = userGoodsModel.userGoods.get("offsale");
                    if(offsale != null && offsale.size() > 0) {
                        findViewById(R.id.null_pager).setVisibility(View.GONE);
                        //自定义适配器
                        offsaleAdapter = new MyPublishListAdapter(offsale,Ri_MyPublishListActivity.this,handler);
                        myPublishGoodsList.setAdapter(offsaleAdapter);

                    }else{
                        findViewById(R.id.null_pager).setVisibility(View.VISIBLE);
                        myPublishGoodsList.setAdapter(null);
                    }
                }
            }
        });
        // The button listeners are attached before setChecked(true), so the first tab both gets
        // its underline background and fires the group listener. That listener builds the on-sale
        // adapter; without the call no list is shown until a tab is tapped. The check is cleared
        // first, so that a reload fires it too.
        goods_onsale.setOnCheckedChangeListener(rbCheckedChangeListener);
        goods_offsale.setOnCheckedChangeListener(rbCheckedChangeListener);
        goods_list_bar.clearCheck();
        goods_onsale.setChecked(true);
    }

    /**
     * The checked button gets the underline background and the unchecked one an empty
     * ColorDrawable. On a tab switch it fires twice, once for the button losing its check and once
     * for the button gaining it.
     */
    private CompoundButton.OnCheckedChangeListener rbCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if(isChecked){
                buttonView.setBackgroundResource(R.drawable.ri_border_radiogroup_line);
            }else {
                ColorDrawable dw = new ColorDrawable();
                buttonView.setBackgroundDrawable(dw);
            }
        }
    };

    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
        // Replies are matched by the end of their URL; any other URL is ignored.
        if(url.endsWith("/riGoods/getGoodsByUserId")){//获取我的商品信息
            userGoodsList = userGoodsModel.userGoods;
            initMypublishLish();
        }else if(url.endsWith("/riGoods/refreshDateById")){//根据编号刷新
            // Shows the model's noticeInfo text as it is.
            String recInfo = userGoodsModel.noticeInfo;
            showToast(recInfo);
        }else if(url.endsWith("/riGoods/setIsTransferById")){//设置是否上下架
            String msg = "";
            List<RIGOOD> onsale = userGoodsList.get("onsale");
            List<RIGOOD> offsale = userGoodsList.get("offsale");
            // Holds the goodsId and istransfer of the request just answered, as the model stored
            // them.
            Map<String,Object> setTransferInfo = userGoodsModel.setTransferInfo;
            String goods_id = setTransferInfo.get("goodsId").toString();
            int istransfer = Integer.parseInt(setTransferInfo.get("istransfer").toString());

            RIGOOD processGood = null;
            // Example: for good g1 with istransfer 1, g1 is found in offsale, removed, marked on
            // sale and appended to the end of onsale. With 2 it moves the other way. If the source
            // list is null or empty, nothing moves and msg stays empty.
            if(istransfer == 1){
                if(offsale != null && !offsale.isEmpty()) {
                    // The loop keeps the last match. When nothing matches, remove(null) leaves the
                    // list as it was.
                    for(RIGOOD rigood : offsale){
                        if(rigood.goodsId.equals(goods_id)){
                            Log.i(TAG,"商品上架"+goods_id);
                            processGood = rigood;
                        }
                    }
                    offsale.remove(processGood);
                    // The empty page is shown when the list the good left becomes empty, whichever
                    // tab is checked.
                    if(offsale.isEmpty())
                        findViewById(R.id.null_pager).setVisibility(View.VISIBLE);
                    if(onsale == null){
                        // A new list is made when the map has no onsale entry. It is put into the
                        // map below, but no adapter holds it until the tab is checked again.
                        onsale = new ArrayList<RIGOOD>();
                    }
                    // A good already moved, by an earlier reply to the same action, is not found.
                    if(processGood != null){
                        processGood.isTransfer = "已上架";
                        onsale.add(processGood);
                    }
                    msg = "商品成功上架";
                }
            }else if(onsale != null && !onsale.isEmpty()){
                for(RIGOOD rigood : onsale){
                    if(rigood.goodsId.equals(goods_id)){
                        processGood = rigood;
                    }
                }
                onsale.remove(processGood);
                if(offsale == null){
                    offsale = new ArrayList<RIGOOD>();
                }
                if(onsale.isEmpty())
                    findViewById(R.id.null_pager).setVisibility(View.VISIBLE);
                if(processGood != null){
                    processGood.isTransfer = "已下架";
                    offsale.add(processGood);
                }
                msg = "商品成功下架";
            }

            // Putting the lists back only changes the map when one was created above; otherwise
            // the same list objects go back in.
            userGoodsList.put("onsale",onsale);
            // 对应的标签页未打开过时适配器尚未创建
            if(onsaleAdapter != null)
                onsaleAdapter.notifyDataSetChanged();

            userGoodsList.put("offsale",offsale);
            if(offsaleAdapter != null)
                offsaleAdapter.notifyDataSetChanged();
            showToast(msg);
        }else if(url.endsWith("/riGoods/deleteGoodsById")){//根据编号删除商品
            // The deleted id is read from the model, not from the handler message.
            String retGoodsId = userGoodsModel.goodsId;
            List<RIGOOD> onsale = userGoodsList.get("onsale");
            List<RIGOOD> offsale = userGoodsList.get("offsale");

            boolean isExsist = false;
            if(onsale != null && !onsale.isEmpty()) {
                // The remove is followed straight away by break, so the for-each iterator is never
                // advanced after the change and no ConcurrentModificationException is raised.
                for (RIGOOD rigood : onsale) {
                    if (rigood.goodsId.equals(retGoodsId)) {
                        onsale.remove(rigood);
                        isExsist = true;
                        break;
                    }
                }
                if(onsale.isEmpty())
                    findViewById(R.id.null_pager).setVisibility(View.VISIBLE);
            }

             // The off-sale list is searched only when the id was not found among the goods on
             // sale.
             if(!isExsist && offsale != null && !offsale.isEmpty()){
                for (RIGOOD rigood : offsale){
                    if(rigood.goodsId.equals(retGoodsId)) {
                        offsale.remove(rigood);
                        break;
                    }
                }
                 if(offsale.isEmpty())
                    findViewById(R.id.null_pager).setVisibility(View.VISIBLE);
            }
            // Null lists are put back as null, and the adapters, where built, redraw from the
            // lists they already hold.
            userGoodsList.put("onsale",onsale);
            if(onsaleAdapter != null)
                onsaleAdapter.notifyDataSetChanged();

            userGoodsList.put("offsale",offsale);
            if(offsaleAdapter != null)
                offsaleAdapter.notifyDataSetChanged();
            showToast("商品删除成功");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the add screen (request code 1), the list is reloaded to show what was posted.
        if(requestCode == 1){
            userGoodsModel.getGoodPublishByUser();
            userGoodsModel.addResponseListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 返回
            case R.id.top_view_back:
                finish();
                // Called after finish so the closing screen uses these slide animations.
                this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                break;
            case R.id.top_right_button:
                Intent intent = new Intent(this,Ri_EditPublishActivity.class);
                // Request code 1 matches the check in onActivityResult. The result code is not
                // checked there, so the list reloads whether or not anything was posted.
                startActivityForResult(intent,1);
                this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            default:
                break;
        }
    }

    /**
     * Shows every reply message as a short toast centred on the screen.
     */
    public void showToast(String msg){
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }
}
