/*
 * Runs the screen for publishing a new listed item or editing an existing one: description,
 * category, price, contact and photos. onCreate either fetches the item by the "goods_id" extra or
 * asks straight for categories, and OnMessageResponse chains the server replies from there: item
 * details lead to the category request, and categories lead to initEditView, which wires the form.
 * Publishing sends an add or an update, whose reply uploads any picked photos before opening
 * PublishActivity. The handler, given to the grid adapter, opens the camera/gallery popup, and
 * onActivityResult feeds the two image lists that the grid and the upload share.
 */
package com.braneza.ecmobile.activity.ri;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.braneza.BeeFramework.activity.BaseActivity;
import com.braneza.BeeFramework.model.BusinessResponse;
import com.braneza.ecmobile.R;
import com.braneza.ecmobile.adapter.ri.MyGrideViewAdapter;
import com.braneza.ecmobile.adapter.ri.TypeListAdapter;
import com.braneza.ecmobile.model.AdvanceSearchModel;
import com.braneza.ecmobile.model.ri.UserGoodsModel;
import com.braneza.ecmobile.popwindow.ri.Ri_SelectPicPopupWindow;
import com.braneza.ecmobile.protocol.CATEGORY;
import com.braneza.ecmobile.protocol.ri.RIGOOD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Ri_EditPublishActivity extends BaseActivity implements OnClickListener, BusinessResponse {

    private TextView top_right_text;
    private LinearLayout top_right_button;

    private ImageView top_view_back;
    private TextView top_view_text;

    private TextView goods_type;
    private EditText goods_desc;
    private EditText goods_price;
    private EditText goods_contact;
    private  GridView img_list;
    /**
     * Bitmaps shown in the grid; the adapter holds this same list. Index 0 is the add-picture
     * placeholder set in initEditView, so after two photos it holds 3 entries while imgSrcList
     * holds 2.
     */
    private List<Bitmap> choiceImgList = new ArrayList<Bitmap>();

    private Ri_SelectPicPopupWindow mMenuView;

    private UserGoodsModel userGoodsModel;
    private AdvanceSearchModel advanceSearchModel;
    private RIGOOD goods;
    private List<CATEGORY> categoryArrayList;

    private SharedPreferences sharedPreferences;
    private Editor editor;

    private MyGrideViewAdapter imgListAdapter;

    private ListView type_list;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private static int CAMERA_REQUEST_CODE = 1;
    private static int GALLAY_REQUEST_CODE = 2;
    /**
     * Category name to category id, rebuilt from each non-empty category reply. Being static, it
     * outlives this activity instance and is shared by every instance. Publishing needs the shown
     * category text to be a key here.
     */
    private static Map<String,String> category_type;
    /**
     * Starts as the intent extra, is replaced by the fetched item's id, then by the id the model
     * reports after an add or update.
     */
    private String goods_id;
    final String TAG = getClass().getSimpleName();

    /**
     * Local file paths uploaded after publishing, one per picked photo, kept in the same order as
     * choiceImgList minus its placeholder.
     */
    private List<String> imgSrcList = new ArrayList<String>();

    /**
     * Overriding dispatchMessage instead of handleMessage routes every message here, so a Runnable
     * posted to this handler is not run.
     */
    public Handler hander = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            switch(msg.what){
                // Hides the keyboard first so the popup is not covered, then builds a fresh popup
                // each time this message arrives.
                case 10001:
                    //在隐藏窗口时,我们也让处于显示状态的软键盘处于隐藏状态
                    InputMethodManager inputMethodManagers=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManagers.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    mMenuView = new Ri_SelectPicPopupWindow(Ri_EditPublishActivity.this,
                            new OnClickListener() {
                        public void onClick(View v) {
                            // The popup closes before either picker starts. The camera returns a
                            // thumbnail in the "data" extra, and the gallery returns a content Uri
                            // restricted to image types.
                            mMenuView.dismiss();
                            switch (v.getId()) {
                                case R.id.cameral:
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    startActivityForResult(intent, CAMERA_REQUEST_CODE);
                                    break;
                                case R.id.select_gallery:
                                    Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent2.setType("image/*");
                                    startActivityForResult(intent2, GALLAY_REQUEST_CODE);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    //显示窗口  81为底部居中
                    mMenuView.showAtLocation(Ri_EditPublishActivity.this.findViewById(R.id.publish_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                default:
                    break;
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ri_edit_publish);
        // The "userInfo" preferences supply the phone number that initEditView puts in the contact
        // field.
        sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        userGoodsModel = new UserGoodsModel(this);
        advanceSearchModel = new AdvanceSearchModel(this);
        top_view_back = (ImageView) findViewById(R.id.top_view_back);
        //设置标题
        top_view_text = (TextView) findViewById(R.id.top_view_text);

        top_right_text = (TextView) findViewById(R.id.top_right_text);
        top_right_text.setText(R.string.publish);
        top_right_button = (LinearLayout) findViewById(R.id.top_right_button);
        top_right_button.setVisibility(View.VISIBLE);

        goods_desc = (EditText)findViewById(R.id.goods_desc);
        goods_type = (TextView)findViewById(R.id.goods_type);
        goods_price = (EditText)findViewById(R.id.goods_price);
        goods_contact = (EditText)findViewById(R.id.goods_contact);
        type_list = (ListView) findViewById(R.id.type_list);

        goods_id = this.getIntent().getStringExtra("goods_id");
        // A non-blank id means edit mode: fetch the item, and the category request follows from
        // its reply. Otherwise the categories are requested now. The title differs per mode.
        if(goods_id != null && goods_id.trim().length() != 0){
           userGoodsModel.getGoodsById(goods_id);
            userGoodsModel.addResponseListener(this);
            top_view_text.setText(R.string.edit_publish);
        }else{
            advanceSearchModel.getCategory();
            advanceSearchModel.addResponseListener(this);
            top_view_text.setText(R.string.shopcar_shopcar);
        }


        top_view_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // Called after finish() so the slide animation applies to leaving this screen.
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });


    }


    /**
     * Builds the form once categories have arrived, so categoryArrayList and category_type are set
     * before the user can open the type list or publish. Field values come from goods only when
     * goodsId is non-blank, which in edit mode is the id taken from the fetch reply. goodsId is
     * captured by the publish listener, so a later change to the goods_id field does not switch a
     * new item from add to update.
     */
    private void initEditView(final String goodsId){
        //设置内容
        if(goodsId != null && goodsId.trim().length() != 0){
            goods_desc.setText(goods.goodsDesc);
            goods_type.setText(goods.catName);
            goods_price.setText(goods.shopPrice);
        }

        img_list = (GridView) findViewById(R.id.img_list);
        //这里加一张图片用来上传
        choiceImgList.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_focused));

        // The adapter gets the shared bitmap list plus the handler, so bitmaps added later need
        // only notifyDataSetChanged.
        imgListAdapter = new MyGrideViewAdapter(choiceImgList, Ri_EditPublishActivity.this, hander);
        img_list.setAdapter(imgListAdapter);

        // Replaces any text in the contact field with the stored phone, or with "" when none is
        // stored.
        goods_contact.setText(sharedPreferences.getString("mobile_phone",""));
        //设置列表点击事件
        goods_type.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new adapter is built on each tap from the current category list, and the list
                // view is shown over the form.
                TypeListAdapter typeListAdapter = new TypeListAdapter(categoryArrayList,Ri_EditPublishActivity.this);
                type_list.setAdapter(typeListAdapter);
                type_list.setVisibility(View.VISIBLE);
            }
        });
        //选中商品类别后 关闭列表
        type_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               //修改TextView的内容
               goods_type.setText(categoryArrayList.get(position).name);
               //设置ListView隐藏
               type_list.setVisibility(View.GONE);
           }
        });

        top_right_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Checks run in order (description, category, price, contact), and the first
                // failure shows the same toast and stops. The category passes only when its shown
                // text is a key of category_type, so a text that matches no category name fails.
                // Price is sent as typed text, without parsing.
                String e_goodsDesc = goods_desc.getText().toString();
                String e_goodsType = goods_type.getText().toString();
                String e_goodsPrice = goods_price.getText().toString();
                String e_goodsContact = goods_contact.getText().toString();
                if(e_goodsDesc == null || e_goodsDesc.trim().length() == 0 ){
                    showToast("请把信息填写完整");
                    return;
                }
                if(e_goodsType == null || category_type.get(e_goodsType) == null){
                    showToast("请把信息填写完整");
                    return;
                }
                if(e_goodsPrice == null || e_goodsPrice.trim().length() == 0){
                    showToast("请把信息填写完整");
                    return;
                }
                if(e_goodsContact == null || e_goodsContact.trim().length() == 0){
                    showToast("请把信息填写完整");
                    return;
                }
                Log.i(TAG,"add goods info goodsId:"+goodsId+",goods_type:"+category_type.get(e_goodsType)+",goods_price:"+e_goodsPrice+",goods_desc:"+e_goodsDesc+",goods_contact:"+e_goodsContact);
                // A non-blank captured id means update, otherwise add. Each reply then continues
                // in OnMessageResponse.
                if(goodsId != null && goodsId.trim().length() != 0){
                    Log.i(TAG,"this is update process");
                    userGoodsModel.updateGoods(goodsId,category_type.get(e_goodsType),e_goodsPrice,e_goodsDesc,e_goodsContact);
                }else{
                    Log.i(TAG,"this is add process");
                    userGoodsModel.addGoods(category_type.get(e_goodsType),e_goodsPrice,e_goodsDesc,e_goodsContact);
                }
                userGoodsModel.addResponseListener(Ri_EditPublishActivity.this);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera or gallery leaves both image lists untouched.
        if (resultCode == RESULT_OK) {
            // A cancelled result, or an unknown request code, leaves both image lists untouched.
            if (requestCode == CAMERA_REQUEST_CODE) {
                //相机结果处理
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                //文件保存路径
                String picTargetPath = "/sdcard/temppath/"+"goods_img" + getRandomString(10)+"-temp"+".png";
                //进行保存
                File file = new File(picTargetPath);
                try {
                    // An existing file at the random name is deleted before writing. Otherwise
                    // only the one missing parent directory level is created, since mkdir does not
                    // make nested directories.
                    if (file.exists()) {
                        file.delete();
                    } else {
                        file.getParentFile().mkdir();
                    }
                    // The stream is closed in finally even if compress or flush throws, and the
                    // IOException then reaches the catch below.
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    Log.i(TAG,"文件已经被保存到:"+picTargetPath);
                    // Path and bitmap are added only after the PNG is written, so a failed save
                    // adds neither and the two lists stay aligned.
                    imgSrcList.add(picTargetPath);
                    //展示到界面
                    choiceImgList.add(bitmap);
                    imgListAdapter.notifyDataSetChanged();
                } catch (IOException e) {
                    Log.i(TAG,"拍照  IOException:"+e);
                    showToast("图片保存失败,请检查SD卡");
                }
            } else if (requestCode == GALLAY_REQUEST_CODE) {
                //相册结果处理
                Uri originalUri = data.getData();   //获得图片的uri
                ContentResolver resolver = getContentResolver();

                // A reply without a Uri adds nothing and shows no message.
                if (originalUri != null) {
                    try {
                        // Both the bitmap load and the path lookup sit in this try, so any failure
                        // in either shows the toast and adds nothing.
                        Bitmap bitMap = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                        //保存图片
                        //这里直接当作正常路径
                        String[] proj = {MediaStore.Images.Media.DATA};
                        // The DATA column gives the file path that is uploaded later. The path and
                        // the bitmap are added together, and any exception, or no path, skips both
                        // and says so.
                        Cursor cursor = managedQuery(originalUri, proj, null,null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String goodSrcPath = cursor.getString(column_index);
                        if (goodSrcPath == null) {
                            throw new FileNotFoundException("no file path for " + originalUri);
                        }
                        imgSrcList.add(goodSrcPath);

                        //展示到界面
                        choiceImgList.add(bitMap);
                        imgListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(TAG,"select from gallay error:"+e);
                        showToast("图片读取失败,请重新选择");
                    }
                }
            }

        }


    }

    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
            throws JSONException {
        // Replies are told apart by URL suffix. The chain is details → categories → form, then add
        // or update → optional image upload → PublishActivity.
        if(url.endsWith("/riGoods/getGoodsByGoodsId")){
            //查询到商品详情
            goods = userGoodsModel.good;
            //保存商品id
            goods_id = goods.goodsId;
            // Categories are requested only after the item arrives, so the form is filled with the
            // fetched item in edit mode.
            advanceSearchModel.getCategory();
            advanceSearchModel.addResponseListener(this);
        }else if(url.endsWith("/category")){
            categoryArrayList =  advanceSearchModel.categoryArrayList;

            if (!categoryArrayList.isEmpty() || category_type == null) {
                // Maps the display name to the category id. If two categories share a name, the
                // later id wins. An empty list leaves the previous map in place, or, on the first
                // load, an empty one.
                category_type = new HashMap<String,String>();
                for (CATEGORY category : categoryArrayList) {
                    category_type.put(category.name,category.id);
                }
            }
            // Runs after the map is built, so a publish press finds the category ids. Each
            // category reply adds another placeholder bitmap through initEditView.
            initEditView(goods_id);
        }else if(url.endsWith("/riGoods/updateGoods")){
            // The id for the image upload comes from the model's reply, not from the intent.
            goods_id = userGoodsModel.goodsId;
            Log.i(TAG,"编辑商品:"+goods_id);
            // With photos, the upload's reply opens PublishActivity. Without photos, it opens at
            // once.
            if(imgSrcList != null && !imgSrcList.isEmpty()){
                userGoodsModel.addGoodsImgById(goods_id,imgSrcList);
                userGoodsModel.addResponseListener(this);
            }else{
                Intent intent = new Intent(Ri_EditPublishActivity.this,PublishActivity.class);
                startActivity(intent);
            }
        }else if(url.endsWith("/riGoods/goodsImgUpload")){
            //商品图片上传返回
            //跳转到我的发布页面
            Intent intent = new Intent(Ri_EditPublishActivity.this,PublishActivity.class);
            startActivity(intent);
        }else if(url.endsWith("/riGoods/addGoods")){
            //商品添加返回 要保存商品图片
            goods_id = userGoodsModel.goodsId;
            Log.i(TAG,"添加商品:"+goods_id);
            if(imgSrcList != null && !imgSrcList.isEmpty()){
                userGoodsModel.addGoodsImgById(goods_id,imgSrcList);
                userGoodsModel.addResponseListener(this);
            }else{
                Intent intent = new Intent(Ri_EditPublishActivity.this,PublishActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Required by OnClickListener. This class never registers the activity itself as a click
     * listener, so nothing happens here.
     */
    @Override
    public void onClick(View view) {
    }

    public void showToast(String msg){
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        // Centred so the form's validation messages are not hidden at the screen bottom.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Builds the string by drawing each character uniformly from the 62 letters and digits in
     * base, with a new Random on each call. A length of 0 returns "". With 10, as used for temp
     * photos, the name becomes "goods_img" + 10 characters + "-temp.png".
     */
    public static String getRandomString(int length) { //length表示生成字符串的长度
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }
}
