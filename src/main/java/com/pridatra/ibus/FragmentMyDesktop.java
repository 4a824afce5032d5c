/*
 * Runs the user's "me" screen: it shows the name and phone stored in the "ticket_info"
 * preferences, opens other screens from menu rows, logs out, and manages the avatar picture. At
 * startup the avatar comes from a local file when the "headPic" flag is "ok" and that file exists;
 * otherwise it is fetched from the server by a GET request. Tapping the avatar opens a picker. The
 * returned bitmap is written as a timestamped JPEG under /temp on external storage and uploaded by
 * POST. On success it becomes the local avatar file and the flag is set. Both requests share mPd,
 * which each request's onStart creates and its completion callbacks dismiss.
 */
package com.pridatra.ibus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatra.ibus.my.FragmentMyBook;
import com.pridatra.ibus.my.MyBalanceRechargeableFragment;
import com.pridatra.ibus.my.MyCarsActivity;
import com.pridatra.ibus.my.MyContributionFragment;
import com.pridatra.ibus.my.MyFootFragment;
import com.pridatra.ibus.my.MyOrderFragment;
import com.pridatra.ibus.my.MyTicketFragment;
import com.pridatra.ibus.my.MyVipMonthlyActivity;
import com.pridatra.ibus.my.MyVoucherFragment;
import com.pridatra.ibus.tools.SelectPicPopup;
import com.pridatra.ibus.view.MyToast;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * 我的界面
 *
 */
public class FragmentMyDesktop extends BaseActivity implements View.OnClickListener {


	/**
	 * Shared by the upload and download callbacks; it holds whichever dialog the most recent
	 * request's onStart created.
	 */
	private ProgressDialog mPd=null;
	private ImageView faceImage;//头像
	private TextView tv;
	private TextView userName;
	private TextView userPhone;
	/**
	 * Both uid and appkey are read once in onCreate and sent with the avatar upload and download
	 * requests.
	 */
	private String uid;
	private String appkey;
	/**
	 * Key in the download response's JSON whose object holds the avatar URL under "imgurl".
	 */
	private static final String FIELD="userimg";
	/**
	 * Path of the temporary upload file relative to the external storage root, in the form
	 * "/temp/" plus a yyyyMMddHHmmss timestamp plus ".jpg". It is set by creatData and read by
	 * sendData and its callbacks, which delete that file.
	 */
	private String ImageName;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_mydesktop);
		findViewById(R.id.my_book_rl).setOnClickListener(this);//我的预定
		findViewById(R.id.my_tick_rl).setOnClickListener(this);//我的车票
		findViewById(R.id.my_cars).setOnClickListener(this);//常用车辆
		findViewById(R.id.my_contribution_rl).setOnClickListener(this);//我的贡献
		findViewById(R.id.my_esc).setOnClickListener(this);//退出
		findViewById(R.id.my_voucher_rl).setOnClickListener(this);//我的代金卷
		findViewById(R.id.my_order_rl).setOnClickListener(this);//我的订单
		findViewById(R.id.my_foot_rl).setOnClickListener(this);//我的足迹
		findViewById(R.id.my_balance_rl).setOnClickListener(this);//我的余额
		findViewById(R.id.my_vip_monthly_rl).setOnClickListener(this);//VIP包月
		findViewById(R.id.pic).setOnClickListener(this);//头像
		findViewById(R.id.bj2).setOnClickListener(this);//编辑
		faceImage=(ImageView)findViewById(R.id.pic);//头像
		
		
		// Missing keys fall back to the given defaults, so the name, uid and appkey are never null
		// here.
		SharedPreferences mySharedPreferences=getActivity().getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		String name=mySharedPreferences.getString("name", "XXX");
		String phoneNum=mySharedPreferences.getString("phonenum", "");//电话
		uid=mySharedPreferences.getString("uid", "XXX");
		appkey=mySharedPreferences.getString("appkey", "YOUR_APP_KEY");
		tv=(TextView)findViewById(R.id.title);
		userName=(TextView)findViewById(R.id.username);
		userPhone=(TextView)findViewById(R.id.userphone);
		tv.setText("我");
		userName.setText(name);
		userPhone.setText(phoneNum);
		
		// The local copy is used only when the flag is set and the file exists; every other case
		// goes to the network.
		if(alreadySendPic()){//已上传过图片
			if(!getDiskBitmap()){//本地无图片，重新请求获取
				getHeadPhoto();
			}
		}else{//没有上传过图片
			getHeadPhoto();
		}
	}



	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onClick(View v) {
		// Ids not matched below leave intent null, so no screen is started.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.pic://头像
			intent = new Intent(this, SelectPicPopup.class);
			startActivityForResult(intent, 1);
			// The request code 1 is what onActivityResult matches. Nulling the intent keeps the
			// common startActivity below from opening the picker a second time.
			intent=null;
			break;
		case R.id.bj2://编辑
			intent = new Intent(getApplicationContext(), FragmentChangeInfo.class);
			break;
		case R.id.my_book_rl:// 我的预定
			intent = new Intent(getApplicationContext(), FragmentMyBook.class);
			break;
		case R.id.my_order_rl://我的订单
			intent = new Intent(getApplicationContext(), MyOrderFragment.class);
			break;
		case R.id.my_voucher_rl://我的代金券
			intent = new Intent(getApplicationContext(), MyVoucherFragment.class);
			break;
		case R.id.my_balance_rl://我的余额
			intent = new Intent(getApplicationContext(), MyBalanceRechargeableFragment.class);
			break;
		case R.id.my_vip_monthly_rl://VIP包月
			intent = new Intent(getApplicationContext(), MyVipMonthlyActivity.class);
			break;
		case R.id.my_tick_rl:// 我的车票
			intent = new Intent(getApplicationContext(), MyTicketFragment.class);
			break;
		case R.id.my_cars:// 常用车辆
			intent = new Intent(getApplicationContext(), MyCarsActivity.class);
			break;
		case R.id.my_contribution_rl:// 我的贡献
			intent = new Intent(getApplicationContext(), MyContributionFragment.class);
			break;
		case R.id.my_foot_rl:// 我的足迹
			intent = new Intent(getApplicationContext(), MyFootFragment.class);
			break;
		case R.id.my_esc:// 退出
			// Stored user fields and the local avatar are cleared before the login screen opens.
			exitLogin();//删除sp数据
			intent = new Intent(getApplicationContext(), FragmentMyLand.class);
			break;
		default:
			break;
		}
		if (intent != null)
			startActivity(intent);

	}

	/**
	 * Each key is written with its own edit and commit. Phone, uid, sex, invite code, name and
	 * login state are all set to empty strings, then the local avatar file is removed.
	 */
	private void exitLogin(){
		SharedPreferences mySharedPreferences=getActivity().getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		mySharedPreferences.edit().putString("phonenum", "").commit();//电话
		mySharedPreferences.edit().putString("uid", "").commit();//uid
		mySharedPreferences.edit().putString("sex", "").commit();//性别
		mySharedPreferences.edit().putString("myinvite", "").commit();//邀请码
		mySharedPreferences.edit().putString("name", "").commit();//名字
		mySharedPreferences.edit().putString("login", "").commit();//status
		deleteHeadFile();//删除本地头像图片
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a non-cancelled result with request code 1 and a "data" bitmap in its extras
		// reaches creatData; super is called in every case.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case 1:
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap photo = extras.getParcelable("data");
						creatData(photo);
					}
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Creates the /temp folder, writes the photo there, and uploads only when the write reports
	 * success and the file is then found on disk.
	 */
	private void creatData(Bitmap photo){
		String filePath="/temp";
		ImageName="/temp/"+getStringToday()+".jpg";

		createFilePath(Environment.getExternalStorageDirectory()+filePath);
		if(saveBitmap2file(photo, ImageName)){
			File file=new File(Environment.getExternalStorageDirectory()+ImageName);
			if(file.exists()){
				sendData(photo);
			}
		}
	}

	/**
	 * 将Bitmap以JPEG格式写入SD卡中的一个文件中,并判断是否成功
	 * 
	 * @param bmp
	 * @param filename
	 *            SD卡根目录下的相对路径，如：/temp/aaa.jpg
	 */
	static boolean saveBitmap2file(Bitmap bmp, String filename) {
		// Returns false if the file cannot be opened. Otherwise it returns the result of compress
		// at quality 100. An error while closing is only printed and does not change the returned
		// value.
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 100;
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(Environment.getExternalStorageDirectory()+filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (stream == null) {
			return false;
		}
		boolean saved = bmp.compress(format, quality, stream);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saved;
	}



	private void sendData(final Bitmap bmp){
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("appkey", appkey);
		params.addBodyParameter("userimg", new File(Environment.getExternalStorageDirectory()+ImageName));

		HttpUtils http=new HttpUtils();
		// 1000 * 10 ms sets the HTTP cache expiry to 10 seconds.
		http.configCurrentHttpCacheExpiry(1000 * 10);
		http.send(HttpRequest.HttpMethod.POST, getResources().getString(R.string.IfUpdateUserImg),params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				mPd= ProgressDialog.show(getActivity(), null, "请稍后...");	
			}
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// "1" shows the new bitmap, replaces the local avatar file, and sets "headPic" to
				// "ok" only if that save succeeded. "-1" reports a wrong appkey. Any other body
				// reports a send failure.
				if(responseInfo.result.equals("1")){//传送成功
					faceImage.setImageDrawable(new BitmapDrawable(bmp));
					deleteHeadFile();//删除本地头像
					if(saveBitmap2file(bmp, getResources().getString(R.string.local_photo_file))){//保存头像到本地
						SharedPreferences mySharedPreferences=getActivity().getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
						mySharedPreferences.edit().putString("headPic", "ok").commit();//设定上传图片为已完成，下次登陆时不用在从网络获取（若删除本地路径，下次登陆时还是要在网络获取）
					}
				}else if(responseInfo.result.equals("-1")){
					MyToast.makeText(getApplicationContext(), R.string.wrong_appkey, 3000).show();
				}else{
					MyToast.makeText(getApplicationContext(), R.string.send_fail, 3000).show();
				}		
				// The temporary upload file is removed whatever the result body was; onFailure
				// removes it too.
				File file=new File(Environment.getExternalStorageDirectory()+ImageName);
				if(file.exists() && file.isFile()){
					file.delete();
				}
				mPd.dismiss();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				MyToast.makeText(getApplicationContext(), R.string.faile_do, 3000).show();
				new File(Environment.getExternalStorageDirectory()+ImageName).delete();//删除上传用的临时头像
				mPd.dismiss();
			}
		});
	}

	/**
	 * Formats the current time to second resolution, giving a 14-digit string used as the upload
	 * file name.
	 */
	public static String getStringToday() {  
		Date currentTime = new Date();  
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");  
		String dateString = formatter.format(currentTime);  
		return dateString;  
	}  

	//从网络获取头像
	private void getHeadPhoto(){
		// The uid and appkey go in the query string, and the result updates faceImage from the
		// callbacks below.
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("appkey", appkey);
		HttpUtils http=new HttpUtils();
		http.configCurrentHttpCacheExpiry(1000 * 10);
		http.send(HttpRequest.HttpMethod.GET, getResources().getString(R.string.IfGetUserImg),params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// "-1" and "0" show an error and fall back to the app icon as background. Any
				// other body is parsed as JSON: the FIELD object's "imgurl" is loaded if
				// non-empty, and a missing FIELD or a parse error ends in the catch with the same
				// fallback.
				if(responseInfo.result.equals("-1")){
					MyToast.makeText(getApplicationContext(),R.string.wrong_appkey, 3000).show();
					faceImage.setBackgroundResource(R.drawable.icon_app);
				}else if(responseInfo.result.equals("0")){
					MyToast.makeText(getApplicationContext(),R.string.fail_get_pic, 3000).show();
					faceImage.setBackgroundResource(R.drawable.icon_app);
				}else{
					ObjectMapper objectMapper = new ObjectMapper();  
					try {
						Map<String, Object> maps = objectMapper.readValue(responseInfo.result, Map.class);  
						LinkedHashMap<String, String> map=(LinkedHashMap<String, String>) maps.get(FIELD);
						String imgPath=map.get("imgurl");
						if(imgPath!=null && !imgPath.equals("")){
							BitmapUtils bitmapUtils=new BitmapUtils(getApplicationContext());
							// BitmapUtils downloads the image at imgPath and sets it on faceImage
							// itself.
							bitmapUtils.display(faceImage, imgPath);
						}else{
							faceImage.setBackgroundResource(R.drawable.icon_app);
						}						
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.makeText(getApplicationContext(),R.string.fail_get_pic, 3000).show();
						faceImage.setBackgroundResource(R.drawable.icon_app);
					}  
				}
				mPd.dismiss();
			}

			@Override
			public void onStart() {
				mPd= ProgressDialog.show(getActivity(), null, "请稍后...");	
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				mPd.dismiss();
				MyToast.makeText(getApplicationContext(),R.string.fail_get_pic, 3000).show();
				faceImage.setBackgroundResource(R.drawable.icon_app);
			}
		});
	}


	//判断是否已经上传过头像
	private boolean alreadySendPic(){
		// Returns true only when "headPic" is exactly "ok", which sendData writes after a
		// successful upload and local save.
		SharedPreferences mySharedPreferences=getActivity().getSharedPreferences("ticket_info", Activity.MODE_PRIVATE);
		String headPic=mySharedPreferences.getString("headPic", "");
		if(headPic.equals("ok")){//上传完成
			return true;
		}
		return false;
	}

	//在每次修改头像之前清空本地图片文件
	private void deleteHeadFile(){
		// Makes sure the local_photo folder exists, then deletes local_photo_file if present. It
		// runs before a new avatar is saved and on logout.
		createFilePath(Environment.getExternalStorageDirectory()+getResources().getString(R.string.local_photo));
		File root = new File(Environment.getExternalStorageDirectory()+getResources().getString(R.string.local_photo_file));
		if(root.exists()){
			try {
				root.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean getDiskBitmap(){
		// Becomes true once the local avatar file exists and its decoded bitmap has been set on
		// faceImage. A false result makes onCreate request the avatar from the server.
		boolean fileIsExit=false;
		Bitmap bitmap = null;
		String pathString=Environment.getExternalStorageDirectory()+getResources().getString(R.string.local_photo_file);
		try{
			File file =new File(pathString);
			if(file.exists()){//文件存在
				bitmap = BitmapFactory.decodeFile(pathString);
				faceImage.setImageBitmap(bitmap);
				fileIsExit=true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return fileIsExit;
	}

	//如果文件夹不存在创建文件夹
	private void createFilePath(String filePath){
		// mkdir creates only the last folder of the path, so its parent must already exist.
		File file=new File(filePath);
		if(!file.exists()){
			file.mkdir();
		}
	}

	//删除指定文件或文件夹
	private void deleteFile(File f){
		// A file is deleted directly. A directory is emptied depth-first by recursion and then
		// removed. The toast appears for every path that is not a plain file, once per directory
		// level visited.
		if(f.isFile()){
			f.delete();
		}else{
			if(f.isDirectory()){
				File files[] = f.listFiles();
				if(files== null || files.length==0){
					f.delete();
					return;
				}
				for (int i = 0; i < files.length; i++) {
					this.deleteFile(files[i]); // 递归删除每一个文件                                         
				}
				f.delete(); // 删除文件夹 
			}
			MyToast.makeText(getApplicationContext(), "删除成功", 3000).show();
		}
	}

}
