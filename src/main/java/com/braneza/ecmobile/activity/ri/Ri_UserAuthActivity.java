/*
 * Shows and edits the user's employee authentication record. onCreate asks UserAuthModel for the
 * current record, and the getAuthByUserId reply, handled in OnMessageResponse, stores it and
 * builds the screen in initUserAuthView. Status code 0 gives an empty form with a submit button,
 * code 2 shows the record read-only with a delete button, and any other code shows it read-only
 * with an edit button that unlocks the form and then becomes submit. The picture comes from the
 * camera or gallery through a popup and onActivityResult, which keeps its local path in srcPath
 * for addAuth. A successful add or delete closes the activity with RESULT_OK.
 */
package com.braneza.ecmobile.activity.ri;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.external.activeandroid.util.Log;
import com.androidquery.callback.AjaxStatus;
import com.braneza.BeeFramework.activity.BaseActivity;
import com.braneza.BeeFramework.model.BusinessResponse;
import com.braneza.ecmobile.EcmobileApp;
import com.braneza.ecmobile.R;
import com.braneza.ecmobile.adapter.ri.LocationListAdapter;
import com.braneza.ecmobile.fragment.E0_ProfileFragment;
import com.braneza.ecmobile.model.ri.UserAuthModel;
import com.braneza.ecmobile.popwindow.ri.Ri_SelectPicPopupWindow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Ri_UserAuthActivity extends BaseActivity implements OnClickListener,BusinessResponse{
	private static final String TAG = Ri_UserAuthActivity.class.getSimpleName();
	private ImageView top_view_back;
	private TextView top_view_text;
	private UserAuthModel userAuthModel;
	private ImageView auth_img;
	private EditText employe_name;
	private EditText employe_num;
	private TextView select_location;
	private LinearLayout top_right_button;
	private TextView top_right_text;
	private ListView location_list;
	/**
	 * Container of location_list; showing it opens the site picker and hiding it closes the picker
	 * after a pick.
	 */
	private RelativeLayout location_list_re;
	/**
	 * Filled in initUserAuthView; the list adapters and item clicks index into this same array.
	 */
	private String[] locationList;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Rebuilt on every picture tap; the popup's own click listener dismisses it through this
	 * field.
	 */
	public Ri_SelectPicPopupWindow mMenuView;
	/**
	 * Request codes that onActivityResult matches to tell a camera result from a gallery result.
	 */
	private static int CAMERA_REQUEST_CODE = 1; 
	private static int GALLAY_REQUEST_CODE = 2;
	/**
	 * Null until the getAuthByUserId reply arrives; initUserAuthView reads it with no null check,
	 * so it must only run after that assignment.
	 */
	private JSONObject userAuthInfo;
	private File file;
	/**
	 * Local path of the picked picture, passed to addAuth; set only in onActivityResult once a
	 * picture has been stored or found.
	 */
	private String srcPath = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.ri_myauth);
		top_view_back = (ImageView)findViewById(R.id.top_view_back);
		top_view_text = (TextView)findViewById(R.id.top_view_text);
		top_right_button = (LinearLayout)findViewById(R.id.top_right_button);
		top_right_text = (TextView)findViewById(R.id.top_right_text);
		select_location = (TextView)findViewById(R.id.select_location);
		location_list = (ListView)findViewById(R.id.location_list);
		location_list_re = (RelativeLayout)findViewById(R.id.location_list_re);
		employe_num =  (EditText)findViewById(R.id.employe_num);
		employe_name =  (EditText)findViewById(R.id.employe_name);
		auth_img = (ImageView)findViewById(R.id.auth_img);
		sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);  
        editor = sharedPreferences.edit();
        userAuthModel = new UserAuthModel(this);
        // The reply reaches OnMessageResponse through this activity's listener, and only then is
        // the status-dependent part of the screen built.
        userAuthModel.getAuthByUserId();
		userAuthModel.addResponseListener(this);
		top_view_text.setText(R.string.myauth);
		// Only back is wired here; the other controls get their handlers in initUserAuthView once
		// the status is known.
		top_view_back.setOnClickListener(this);
	}
	
	/**
	 * 初始化认证页面
	 */
	private void initUserAuthView(){
		
		top_right_button.setVisibility(View.VISIBLE);
		// Assigned before select_location gets its listener, so the picker never opens with a null
		// array.
		locationList =new String[]{"龙华","观澜","郑州","成都","武汉","太原","烟台","昆山","重庆","其它"};
		select_location.setOnClickListener(this);
		
		location_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes locationList because the adapter is built from the same array.
				select_location.setText(locationList[position]);
				location_list_re.setVisibility(View.GONE);
			}

		});
		
		// optInt falls back to 0 when the key is missing or not a number, so such a record also
		// lands in submit mode.
		if(userAuthInfo.optInt("authstatusCode") == 0){  //0 提交信息

			top_right_text.setText(R.string.score_submit);
			top_right_text.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String area_s = select_location.getText().toString();
					String employe_num_s = employe_num.getText().toString();
					String employe_name_s = employe_name.getText().toString();
					Drawable img_drawable = auth_img.getDrawable();
					// Checks run in order and the first missing item shows the toast; the literal
					// prompt text is treated like an empty site.
					if(area_s == null || "".equals(area_s) || "请选择厂区".equals(area_s)){
						showToast("请补充完整信息");
					}else if(employe_num_s == null || "".equals(employe_num_s)){
						showToast("请补充完整信息");
					}else if(employe_name_s == null || "".equals(employe_name_s)){
						showToast("请补充完整信息");
					}else if(img_drawable == null){
						showToast("请补充完整信息");
					}else{
				        // The reply is handled by the addAuthAndroid branch of OnMessageResponse.
				        userAuthModel.addAuth(area_s, employe_num_s, employe_name_s, srcPath);
						userAuthModel.addResponseListener(Ri_UserAuthActivity.this);
					}
				}
			});
			
			auth_img.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
			        // Hides the keyboard so it does not cover the popup.
			        imm.hideSoftInputFromWindow(Ri_UserAuthActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 

					mMenuView = new Ri_SelectPicPopupWindow(Ri_UserAuthActivity.this, new OnClickListener() {

						@Override
						public void onClick(View view) {
							// Dismissed before the picker opens so it is not left on screen on
							// return.
							mMenuView.dismiss();
							switch (view.getId()) {
							case R.id.cameral:
								// Without an output Uri the camera returns a small bitmap in the
								// "data" extra, which onActivityResult reads.
								final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(intent, CAMERA_REQUEST_CODE);
								break;

							case R.id.select_gallery:
								Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
						        // Any image MIME type is accepted from the gallery.
						        intent1.setType("image/*");
						        startActivityForResult(intent1, GALLAY_REQUEST_CODE);
								break;

							default:
								break;
							}
						}
					});

					// Anchored to auth_img's window, bottom center.
					mMenuView.showAtLocation(Ri_UserAuthActivity.this.findViewById(R.id.auth_img), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					
				}
			});
		}else{
			
			// After the failure reason is shown, code 3 falls through to the same read-only view
			// as other non-zero codes.
			if(userAuthInfo.optInt("authstatusCode") == 3){  //审核失败, 重新提交
				String checkFailRes = userAuthInfo.optString("checkFailRes");
				showToast(checkFailRes);
			}
			// Defaults of -1 and "" apply when keys are missing.
			final int authstatusCode = userAuthInfo.optInt("authstatusCode",-1);
			final String area = userAuthInfo.optString("area","");
			final int authid = userAuthInfo.optInt("authid",-1);
			final String empNo = userAuthInfo.optString("empNo","");
			final String empName = userAuthInfo.optString("empName","");
			String authimageurl = userAuthInfo.optString("authimageurl","");
			
			select_location.setText(area);
			// setOnClickListener in this method made the view clickable, so this call must come
			// after it to lock the site.
			select_location.setClickable(false);
			location_list.setClickable(false);
			location_list.setFocusable(false);
			location_list.setFocusableInTouchMode(false);
			employe_num.setText(empNo);
			employe_name.setText(empName);
			employe_num.setCursorVisible(false);// 设置输入框中的光标不可见
			employe_num.setFocusable(false);// 无焦点
			employe_num.setFocusableInTouchMode(false);// 触摸时也得不到焦点
			employe_name.setCursorVisible(false);// 设置输入框中的光标不可见
			employe_name.setFocusable(false);// 无焦点
			employe_name.setFocusableInTouchMode(false);// 触摸时也得不到焦点
			// The record holds a relative path, joined here onto the server base URL.
			authimageurl = EcmobileApp.serverUrl() + authimageurl;
		    ImageLoader imageLoad = ImageLoader.getInstance();
		    imageLoad.displayImage(authimageurl, auth_img,EcmobileApp.options);
			
		    if(authstatusCode == 2){     //已审核
		    	top_right_text.setText(R.string.delete_auth);
		    	top_right_text.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
				        // The reply is handled by the deleteAuth branch of OnMessageResponse.
				        userAuthModel.deleteAuthByAuthId(authid);
						userAuthModel.addResponseListener(Ri_UserAuthActivity.this);
					}
				});
		    }else{  //待审核 , 审核失败
		    	top_right_text.setText(R.string.collect_compile);
				// This listener replaces itself with the submit listener on first tap, so edit
				// mode can only be entered once.
				top_right_text.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						top_right_text.setText(R.string.score_submit);
						top_right_text.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								String area_s = select_location.getText().toString();
								String employe_num_s = employe_num.getText().toString();
								String employe_name_s = employe_name.getText().toString();
								Drawable img_drawable = auth_img.getDrawable();
								if(area_s == null || "".equals(area_s) || "请选择厂区".equals(area_s)){
									showToast("请补充完整信息");
								}else if(employe_num_s == null || "".equals(employe_num_s)){
									showToast("请补充完整信息");
								}else if(employe_name_s == null || "".equals(employe_name_s)){
									showToast("请补充完整信息");
								}else if(img_drawable == null){
									showToast("请补充完整信息");
								}else{
							        userAuthModel.addAuth(area_s, employe_num_s, employe_name_s, srcPath);
									userAuthModel.addResponseListener(Ri_UserAuthActivity.this);
								}
							}
						});
						
						// Replaces the earlier select_location handler and, through
						// setOnClickListener, makes the view clickable again after it was locked.
						select_location.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								location_list.setAdapter(new LocationListAdapter(locationList,Ri_UserAuthActivity.this));
								location_list_re.setVisibility(View.VISIBLE);
								
								// Registered again so picks set the site text and close the list.
								location_list.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
										select_location.setText(locationList[position]);
										location_list_re.setVisibility(View.GONE);
									}
						
								});
							}
						});
						// Undoes the read-only settings so both fields can be typed into again.
						employe_num.setCursorVisible(true);
						employe_num.setFocusable(true);
						employe_num.setFocusableInTouchMode(true);
						employe_name.setCursorVisible(true);
						employe_name.setFocusable(true);
						employe_name.setFocusableInTouchMode(true);
						
						// An add-photo icon is appended to layout4, while auth_img keeps the
						// server picture, so the drawable check passes even if no new picture is
						// picked.
						LinearLayout layout4 = (LinearLayout)findViewById(R.id.layout4);
						
						ImageView addImgView = new ImageView(Ri_UserAuthActivity.this);
						addImgView.setImageResource(R.drawable.timeline_add_photo2x);
						LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						addImgView.setLayoutParams(params);
						layout4.addView(addImgView);
						
						addImgView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
						        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
						        // Uses the tapped view's token, which is always available here.
						        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 

								mMenuView = new Ri_SelectPicPopupWindow(Ri_UserAuthActivity.this, new OnClickListener() {

									@Override
									public void onClick(View view) {
										mMenuView.dismiss();
										switch (view.getId()) {
										case R.id.cameral:
											final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
											startActivityForResult(intent, CAMERA_REQUEST_CODE);
											break;

										case R.id.select_gallery:
											Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
									        intent1.setType("image/*");
									        startActivityForResult(intent1, GALLAY_REQUEST_CODE);
											break;

										default:
											break;
										}
									}
								});

								// Results land in onActivityResult, which updates auth_img and
								// srcPath.
								mMenuView.showAtLocation(Ri_UserAuthActivity.this.findViewById(R.id.auth_img), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
								
							}
						});
					}
				});
		    }
		}
		
	}
	
	/**
	 * 界面跳转
	 */
	@Override
	public void onClick(View v) {
		// Handles back and, in submit mode, the site picker; in edit mode select_location has its
		// own listener.
		switch (v.getId()) {
		case R.id.top_view_back:
			this.finish();
			// Called right after finish so the exit uses the slide animation.
			this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		case R.id.select_location:
			// A fresh adapter is set each time the picker opens.
			location_list.setAdapter(new LocationListAdapter(locationList,Ri_UserAuthActivity.this));
			location_list_re.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	/**
	 *请求返回结果后的统一接口
	 */
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {
		// Replies are told apart by the end of their request URL.
		if (url.endsWith("/authentic/getAuthByUserId")) {
			// The model's copy must be stored before initUserAuthView reads it.
			userAuthInfo = userAuthModel.userAuthInfo;
			initUserAuthView();
		}else if(url.endsWith("/authentic/deleteAuth")){
			showToast("删除成功!");
			Intent intent = new Intent();
			// Set before finish so the caller receives RESULT_OK.
			setResult(RESULT_OK,intent);
			this.finish();
			// Sets the static refresh flag on E0_ProfileFragment.
			E0_ProfileFragment.isRefresh = true;
			this.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}else if(url.endsWith("/authentic/addAuthAndroid")){
			Log.i(TAG, "上传成功");
			showToast("认证信息提交成功,等待审核!");
			Intent intent = new Intent();
			setResult(RESULT_OK,intent);
			this.finish();
			E0_ProfileFragment.isRefresh = true;
			this.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}
	}
	
	/**
	 * 打开拍照和图库的接口，获得图片的路径，存放地址
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored, leaving the current picture and srcPath.
		if (resultCode == RESULT_OK) {
			if (requestCode == CAMERA_REQUEST_CODE) {
				Bitmap image = (Bitmap)data.getExtras().get("data");
		
				// One fixed file is reused, so each capture replaces the last.
				String picName = "authimg-temp.png";
				String picTargetPath = "/sdcard/temppath/";
				File file = new File(picTargetPath + picName);
				try {					
					// An old file is deleted first; otherwise the folder is made, and mkdir
					// creates only the last level, so its parent must already exist.
					if (file.exists()) {
						file.delete();		
					} else {	
						File dir = new File(picTargetPath);	
						if (!dir.exists()) {
							dir.mkdir();	
						}	
					}
					
					FileOutputStream out=new FileOutputStream(file); 
					try {
				        // PNG is lossless, so the quality value of 100 has no effect.
				        image.compress(Bitmap.CompressFormat.PNG, 100, out); 
				        out.flush(); 
					} finally {
				        // Closed in finally so the stream is released even if compress throws.
				        out.close();
					}
			        // srcPath and the preview are set only after the file is written, so a failed
			        // write keeps the previous path and picture.
			        srcPath = picTargetPath + picName;
			        auth_img.setImageDrawable(new BitmapDrawable(image));
				} catch (Exception e) { 
					// Any failure, such as a missing folder or denied write, ends here with a log
					// line and a toast.
					Log.i(TAG, "get photo from camera error:" + e);
					showToast("图片保存失败,请检查SD卡");
				}
	        }else if (requestCode == GALLAY_REQUEST_CODE) {
	        	// Image Uri chosen in the gallery, or null if none came back.
	        	Uri originalUri = data.getData();
	        	ContentResolver resolver = getContentResolver();
                if (originalUri != null) {
                	// The preview changes only with srcPath, once the path is found.
                	try {
						// Decoding first means a Uri that cannot be opened as a bitmap throws into
						// the catch before any path lookup.
						MediaStore.Images.Media.getBitmap(resolver, originalUri); 
				        String[] proj = { MediaStore.Images.Media.DATA }; 
				        // The DATA column holds a file path only for media store URIs. Other
				        // content URIs can throw here or give no path, and the catch below
				        // leaves srcPath and the preview as they were.
				        Cursor cursor = managedQuery(originalUri, proj, null, null, null); 
				        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
				        // The path is read from the first row.
				        cursor.moveToFirst(); 
				        String path = cursor.getString(column_index);
				        if (path == null) {
				        	throw new FileNotFoundException("no file path for " + originalUri);
				        }
				        srcPath = path;
				        // The preview is loaded from the Uri, not from the file path.
				        auth_img.setImageURI(originalUri);
				        Log.i(TAG, "camera- 相册图片的地址-" + srcPath);
                	} catch (Exception e) {
                		Log.i(TAG, "get photo from gallery error:" + e);
                		showToast("图片读取失败,请重新选择");
                	}
                }
	        }
		}
	}
	
	/**
	 * 提示语
	 * @param msg
	 */
	public void showToast(String msg) {
		// Short toast centered on the screen.
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
