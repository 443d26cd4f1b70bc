/*
 * Lets a signed-in user publish a goods listing made of a description, a category, a price, a
 * contact and optional pictures. Creating the view starts a category request, and when that answer
 * reaches OnMessageResponse the name-to-id map is built and the form is wired up. Pictures come
 * from the camera or the gallery through a popup opened by handler message 10001. Each picture is
 * kept both as a bitmap for the grid and as a file path for upload. Publishing first sends the
 * text fields; if the answer gives a goods id and at least one path, the paths are uploaded, and
 * then PublishActivity is started.
 */
package com.braneza.ecmobile.activity.ri;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.braneza.BeeFramework.fragment.BaseFragment;
import com.braneza.BeeFramework.model.BusinessResponse;
import com.braneza.ecmobile.R;
import com.braneza.ecmobile.activity.A0_SigninActivity;
import com.braneza.ecmobile.adapter.ri.MyGrideViewAdapter;
import com.braneza.ecmobile.adapter.ri.TypeListAdapter;
import com.braneza.ecmobile.model.AdvanceSearchModel;
import com.braneza.ecmobile.model.ri.UserGoodsModel;
import com.braneza.ecmobile.popwindow.ri.Ri_SelectPicPopupWindow;
import com.braneza.ecmobile.protocol.CATEGORY;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPublishFragment extends BaseFragment  implements BusinessResponse {

    /**
     * Maps a category's display name to its id; it is static, so every instance of this fragment
     * reads and replaces the same map, and the publish click looks up the shown category text in
     * it.
     */
    public static Map<String, String> category_type;
    private static String TAG = AddPublishFragment.class.getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private static int CAMERA_REQUEST_CODE = 1;
    private static int GALLAY_REQUEST_CODE = 2;
    private View view;
    private Context mContext;
    public Ri_SelectPicPopupWindow mMenuView;
    /**
     * File paths sent by the image upload; entry i belongs to grid tile i+1, because tile 0 is the
     * add-picture icon.
     */
    public List<String> imgSrcList = new ArrayList<String>();
    private AdvanceSearchModel advanceSearchModel;
    public UserGoodsModel userGoodsModel;
    private SharedPreferences shared;
    private SharedPreferences.Editor editor;
    private GridView img_list;
    private MyGrideViewAdapter imgListAdapter;
    /**
     * Bitmaps shown in the grid, with the add-picture icon always at index 0 and picked pictures
     * after it.
     */
    private List<Bitmap> choiceImgList = new ArrayList<Bitmap>();
    private List<CATEGORY> categoryArrayList;
    private LinearLayout top_right_button;
    private TextView top_right_text;

    //views
    private ImageView top_view_back;
    private TextView title;
    public EditText goods_desc;
    public TextView goods_type;
    public EditText goods_price;
    public EditText goods_contact;
    public ListView type_list;

    /**
     * Handed to the grid adapter in initAddGoodsView; on message 10001 it builds a new picker
     * popup and shows it.
     */
    public Handler hander = new Handler(){
        public void dispatchMessage(android.os.Message msg) {
            switch(msg.what) {
                case 10001:
                    mMenuView = new Ri_SelectPicPopupWindow(getActivity(), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The popup is dismissed before either picker starts, so it is not
                            // left open behind the camera or the gallery.
                            mMenuView.dismiss();
                            switch (v.getId()) {
                                case R.id.cameral:
                                    // No output file is given, so the camera app returns only a
                                    // small bitmap in the "data" extra, which is what
                                    // onActivityResult reads.
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    startActivityForResult(intent, CAMERA_REQUEST_CODE);
                                    break;
                                case R.id.select_gallery:
                                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("image/*");
                                    startActivityForResult(intent, GALLAY_REQUEST_CODE);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    //showing the popup at the bottom center of the screen
                    mMenuView.showAtLocation(getActivity().findViewById(R.id.publish_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,0);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();
        // The inflated view is kept in a field because initAddGoodsView looks up its widgets
        // later, once categories have arrived.
        view = inflater.inflate(R.layout.ri_edit_publish, null);
        // The "userInfo" preferences supply the uid checked before publishing and the phone number
        // that fills the contact field.
        shared = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        editor = shared.edit();
        userGoodsModel = new UserGoodsModel(mContext);
        advanceSearchModel =  new AdvanceSearchModel(mContext);
        // Only the category request is made here; the form is set up in OnMessageResponse when its
        // "/category" answer comes back.
        advanceSearchModel.getCategory();
        advanceSearchModel.addResponseListener(this);

        return view;
    }

    /**
     * Binds the widgets and their listeners; it runs from the category response, so
     * categoryArrayList and category_type are already set when the type list opens.
     */
    public void initAddGoodsView() {
        title = (TextView) view.findViewById(R.id.top_view_text);
        title.setText(R.string.shopcar_shopcar);
        top_view_back = (ImageView)view.findViewById(R.id.top_view_back);
        top_view_back.setVisibility(View.INVISIBLE);
        top_right_button = (LinearLayout)view.findViewById(R.id.top_right_button);
        top_right_text = (TextView)view.findViewById(R.id.top_right_text);
        top_right_text.setText(R.string.publish);
        top_right_button.setVisibility(View.VISIBLE);
        img_list = (GridView)view.findViewById(R.id.img_list);
        // The add-picture icon is placed first in the grid list, so later pictures are appended
        // after it.
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_addpic_focused);
        choiceImgList.add(bm);
        imgListAdapter = new MyGrideViewAdapter(choiceImgList, mContext,hander);
        img_list.setAdapter(imgListAdapter);

        goods_desc = (EditText) view.findViewById(R.id.goods_desc);
        goods_type = (TextView) view.findViewById(R.id.goods_type);
        goods_price = (EditText) view.findViewById(R.id.goods_price);
        goods_contact = (EditText) view.findViewById(R.id.goods_contact);
        // Prefills the contact with the stored phone number, or leaves it empty when none is
        // stored.
        goods_contact.setText(shared.getString("mobile_phone",""));


        type_list = (ListView) view.findViewById(R.id.type_list);

        top_right_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty or missing uid means no one is signed in, so the sign-in screen opens
                // instead of publishing.
                if (shared.getString("uid", "").equals("")) {
                    Intent intent = new Intent(getActivity(), A0_SigninActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.push_buttom_in,
                            R.anim.push_buttom_out);
                } else {
                    //本人点击时
                    String goods_desc_content = goods_desc.getText().toString();
                    // The category is sent as an id: the trimmed text, say "Books " becoming
                    // "Books", is looked up in category_type, and a name not in the map gives null
                    // and fails the check below.
                    String goods_type_content = category_type.get(goods_type.getText().toString().trim());
                    String goods_price_content = goods_price.getText().toString();
                    String goods_contact_content = goods_contact.getText().toString();

                    //校验必填字段
                    if(goods_desc_content == null || goods_desc_content.trim().length() == 0) {
                        showToast("请把信息填写完整");
                    } else if (goods_type_content == null || goods_type_content.trim().length() == 0) {
                        showToast("请把信息填写完整");
                    } else if(goods_price_content == null || goods_price_content.trim().length() == 0) {
                        showToast("请把信息填写完整");
                    } else if(goods_contact_content == null || goods_contact_content.trim().length() ==0) {
                        showToast("请把信息填写完整");
                    } else {
                        //调用新增接口
                        userGoodsModel.addGoods(goods_type_content, goods_price_content, goods_desc_content, goods_contact_content);
                        userGoodsModel.addResponseListener(AddPublishFragment.this);
                    }
                }
            }
        });

        //加响应事件，按下时出现下拉列表
        goods_type.setVisibility(View.VISIBLE);
        goods_type.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new adapter is built from the latest category list each time the type field is
                // tapped, and the list is then shown.
                type_list.setAdapter(new TypeListAdapter(categoryArrayList, getActivity()));
                type_list.setVisibility(View.VISIBLE);
            }
        });

        type_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // Copies the chosen name into the type field, which the publish check later maps
                // back to an id, and hides the list.
                goods_type.setText(categoryArrayList.get(position).name);
                type_list.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Results other than RESULT_OK, such as a cancelled picker, are ignored, so nothing is added
     * to either list.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == CAMERA_REQUEST_CODE) {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                // Ten random characters keep names apart, for example "/sdcard/temppath/goods_img"
                // + "aB3xYz9Qk1" + "-temp.png".
                String picTargetPath = "/sdcard/temppath/goods_img" + getRandomString(10) + "-temp.png";
                File targetFile = new File(picTargetPath);
                try {
                    // An existing file of the same name is removed before writing; otherwise its
                    // parent folder is made if it is missing.
                    if(targetFile.exists()) {
                        targetFile.delete();
                    } else {
                        File f = targetFile.getParentFile();
                        if(!f.exists()) {
                            f.mkdir();
                        }
                    }
                    FileOutputStream out = new FileOutputStream(targetFile);
                    try {
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // written file.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    // The path and the bitmap are appended only after the file is written, so a
                    // failed save leaves both lists unchanged and still aligned.
                    imgSrcList.add(picTargetPath);
                    choiceImgList.add(bitmap);
                    imgListAdapter.notifyDataSetChanged();
                } catch(Exception e) {
                    Log.i(TAG, "use camera error:" + e);
                    showToast("图片保存失败,请检查SD卡");
                }
            } else if(requestCode == GALLAY_REQUEST_CODE) {
                Uri originalUri = data.getData();
                ContentResolver resolver = getActivity().getContentResolver();
                Bitmap BitMap = null;
                if(originalUri != null) {
                    // 然后将其转化为Bitmap图像格式
                    try {
                        // The bitmap is loaded first; a load failure skips the path lookup and
                        // goes to the catch block.
                        BitMap = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                        String[] proj = {MediaStore.Images.Media.DATA};

                        // The DATA column gives the picture's file path, which the upload needs
                        // because it sends files by path.
                        Cursor cursor = getActivity().managedQuery(originalUri, proj, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String filepath = cursor.getString(column_index);
                        if (filepath == null) {
                            throw new FileNotFoundException("no file path for " + originalUri);
                        }

                        // The path and the bitmap are appended together, so entry i of imgSrcList
                        // matches grid tile i+1. A picture without a path is not added, and the
                        // user is told.
                        imgSrcList.add(filepath);
                        choiceImgList.add(BitMap);
                        imgListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.i(TAG, "select photo from phone error:" + e);
                        showToast("图片读取失败,请重新选择");
                    }
                }
            }
        }
    }

    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
        if (url.endsWith("/riGoods/addGoods")) {
            // The model holds the new goods id after the add request; with no id or no pictures
            // the upload is skipped.
            String goodsId = userGoodsModel.goodsId;
            // 判断是否上传图片
            if(goodsId != null && !imgSrcList.isEmpty()) {
                //调用addGoodsImgById
                userGoodsModel.addGoodsImgById(goodsId, imgSrcList);
                userGoodsModel.addResponseListener(this);
            } else {
                //跳转到我的发布页面
                Intent intent = new Intent(getActivity(), PublishActivity.class);
                startActivity(intent);
            }
        } else if (url.endsWith("/riGoods/goodsImgUpload")) {
            //跳转到我的发布页面
            imgSrcList.clear();
            // the add-picture tile, first in the list, stays
            choiceImgList.subList(1, choiceImgList.size()).clear();
            imgListAdapter.notifyDataSetChanged();
            Intent intent = new Intent(getActivity(), PublishActivity.class);
            startActivity(intent);
        } else if(url.endsWith("/category")) {
            // The model's list is shared rather than copied, so the type list adapter shows what
            // the model fetched.
            categoryArrayList = advanceSearchModel.categoryArrayList;
            // The name-to-id map is replaced only when categories came back. On an empty list the
            // previous map stays in use, or, on the first load, an empty one is made.
            if (!categoryArrayList.isEmpty() || category_type == null) {
                Map<String, String> map = new HashMap<String, String>();
                for(CATEGORY category: categoryArrayList) {
                    map.put(category.name, category.id);
                }
                category_type = map;
            }
            //init view
            initAddGoodsView();
        }

    }

    /**
     * Short toast centred on the screen, used for the form's validation and picture errors.
     */
    public void showToast(String msg) {
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Builds a string of the given length from 62 letters and digits; length 0 gives an empty
     * string.
     */
    public static String getRandomString(int length){
        String str="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random=new Random();
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<length;i++){
          // nextInt(62) returns 0 to 61, exactly the indexes of str, so any character can be
          // picked and no index falls outside it.
          int number=random.nextInt(62);
          sb.append(str.charAt(number));
        }
        return sb.toString();
    }
}
