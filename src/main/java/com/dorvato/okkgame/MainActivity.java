/*
 * Bridges a Unity game to Android services: the Unity side calls this activity's public methods,
 * and results return asynchronously through UnitySendMessage. Choosing an avatar runs as a chain:
 * a storage permission check, then the gallery picker, then onActivityResult. That method either
 * saves the image directly or sends it through a crop activity before passing a file path to
 * Unity. Play Billing calls share billingClient and currentPurchase. InitGooglePay connects and
 * reports owned purchases, SearchAndPurchaseById starts a purchase, the update listener forwards
 * tokens, and HandlePurchase consumes the stored purchase. Other helpers cover the clipboard,
 * package queries, deep-link launch data and gallery paths.
 */
package com.dorvato.okkgame;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {
	private static final String TAG="Unity";
	/**
	 * Static so that code running away from this instance can reach the activity; it is set in
	 * onCreate before the clipboard handler needs its main looper.
	 */
	private static Context mContext;
	/**
	 * Receiver object for every UnitySendMessage call in this class, so the Unity scene must
	 * contain an object with this name.
	 */
	private static final String UnityObjName = "GameManager";
	private static final String GPTAG="GoogleSDK*****";
	private static final String MIME_TYPE_IMAGE = "image/*";
	/**
	 * Fetched lazily by either the clipboard handler or GetTextFromClipboard, whichever runs
	 * first.
	 */
	private ClipboardManager myClipboard;
	private BillingClient billingClient;
	private ClipData myClip;
	private Handler mClipboardHandler;
	/**
	 * Set by TakePhoto and read only in the PHOTOZOOM branch of onActivityResult, where it chooses
	 * between the compress path and the full-quality save.
	 */
	private boolean isCompressPicture=true;
	private static final int REQUEST_CODE_STORAGE = 0x64;
	/**
	 * Every gallery pick is saved under this one name in the app's external Pictures directory, so
	 * each new avatar overwrites the previous file.
	 */
	private String ImageName_Unity="image.jpg";
	/**
	 * Request codes for startActivityForResult: camera capture, gallery pick and crop, in that
	 * order; onActivityResult dispatches on them.
	 */
	private static final int PHOTOHRAPH = 1;
	private static final int PHOTOZOOM = 2;
	private static final int PHOTORESOULT = 3;
	/**
	 * Holds the query string of the VIEW intent that launched the activity, until getLaunchData
	 * hands it out once.
	 */
	private String m_szLaunchData="";
	private static final int REQUEST_CODE = 0x65;
	/**
	 * Holds the latest purchase from the update listener or Replenishment. When several arrive
	 * together, only the last one is kept. HandlePurchase consumes it, and the consume callback
	 * resets it to null.
	 */
	private Purchase currentPurchase;
	private PurchasesUpdatedListener purchasesUpdatedListener;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;

		Log.i(TAG, "UnityPlayerActivity start");
		// Captures the launching link's query now, so Unity can fetch it later through
		// getLaunchData.
		getURLData();
		// 申请通知权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Notification permission is a runtime grant from Android 13. Its result comes back
			// with REQUEST_CODE, which onRequestPermissionsResult does not act on.
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);;
			}
		}
		// 在主线程写入剪切板
		mClipboardHandler = new Handler(mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				Log.i(TAG, "myClipboard:"+msg.obj.toString());
				try {
					myClipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
					String text = msg.obj.toString();
					myClip = ClipData.newPlainText("text", text);
					myClipboard.setPrimaryClip(myClip);
				}
				catch (Exception ex) {
					Log.i(TAG, "myClipboard  ex:"+ex.getMessage()+"  myClipboard:"+myClipboard);
				}
			}
		};
		//google支付
		purchasesUpdatedListener = new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
				int responseCode=billingResult.getResponseCode();
				Log.d(TAG, "responseCode: " + responseCode + ", debugMsg: " + billingResult.getDebugMessage());
				// Only an OK result with a non-null list reaches Unity. Each purchase token is
				// sent as GooglePaySuccess, and currentPurchase ends up as the last one.
				if (purchases != null && responseCode == BillingClient.BillingResponseCode.OK){
					for (Purchase purchase : purchases) {
						Log.d(TAG, "通知服务端发货，发货成功后，把订单关闭");
						UnityPlayer.UnitySendMessage(UnityObjName,"GooglePaySuccess",purchase.getPurchaseToken());
						currentPurchase=purchase;
					}
				} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
					Log.d(TAG, "11111111111111111 用户关闭订单");
				} else {
					Log.e(TAG, "支付其他错误码:"+responseCode);
				}
			}
		};
		//获取google实例
		billingClient = BillingClient.newBuilder(this)
				.setListener(purchasesUpdatedListener)
				.enablePendingPurchases()
				.build();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public boolean hasPermission(String permission){
		Log.i(TAG, "SdkVersion:"+Build.VERSION.SDK_INT);
		// Returns true only for an exact GRANTED result; this Activity method exists from API 23.
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
	//动态获取权限
	@RequiresApi(api = Build.VERSION_CODES.M)
	void requestExternalStorage(){
		Log.i(TAG, "SdkVersion:"+Build.VERSION.SDK_INT);
		// When write permission is missing, the gallery opens later from
		// onRequestPermissionsResult after a grant; when it is already held, it opens immediately.
		if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
		}else {
			doTakePhoto();
		}
	}
	/**
	 * Entry point from Unity: iscp decides whether the picked image is compressed (true) or saved
	 * at full quality (false).
	 */
	public void TakePhoto(boolean iscp){
		isCompressPicture =iscp;
		requestExternalStorage();
	}
	/**
	 * The picker's reply arrives in onActivityResult under PHOTOZOOM, with the chosen image's URI
	 * in data.getData().
	 */
	private void openAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK,null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,MIME_TYPE_IMAGE);
		startActivityForResult(intent, PHOTOZOOM);
	}

	/**
	 * The capture is written to the fixed URI from PhotoUtil.getCamaraUriFile(); the PHOTOHRAPH
	 * branch then reads that same URI to crop it.
	 */
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoUtil.getCamaraUriFile());
		startActivityForResult(intent, PHOTOHRAPH);
	}
	/**
	 * Opens the gallery picker, not the camera.
	 */
	void doTakePhoto(){
		openAlbum();
	}
	private void startPhotoZoom(Uri newUri) {
		Log.i(TAG, "startPhotoZoom");
		// Requests a 1:1 crop with a 96 by 96 output written as JPEG to PhotoUtil.getCropUriFile()
		// rather than returned in the intent. The PHOTORESOULT branch reads that same URI back.
		Intent intent = new Intent("com.android.camera.action.CROP");
		// The cropping app needs read access to the source URI and write access to the output URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// 设置预览
		intent.setDataAndType(newUri, MIME_TYPE_IMAGE);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 设置剪裁图片宽高
		intent.putExtra("outputX", 96);
		intent.putExtra("outputY", 96);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoUtil.getCropUriFile());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, PHOTORESOULT);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i(TAG, "onRequestPermissionsResult:requestCode=>" + requestCode + ", grantResults[0]: " + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));
		// Only the storage request is handled. A grant opens the gallery, while a denial or empty
		// results do nothing, so Unity gets no reply.
		if (requestCode == REQUEST_CODE_STORAGE && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				doTakePhoto();
			}
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "requestCode:" + requestCode+" resultCode :"+resultCode+" data:"+data);
		// A cancelled picker, camera or crop returns here, which also skips the super call at the
		// end.
		if (resultCode == RESULT_CANCELED)
			return;
		if (requestCode == PHOTOHRAPH) {
			Log.i(TAG, "onActivityResult:拍照");
			Uri newUri = PhotoUtil.getCamaraUriFile();
			startPhotoZoom(newUri);
		} else if (requestCode == PHOTOZOOM) {
			Log.i(TAG, "onActivityResult:读取相册缩放图片");
			Uri uri = data.getData();
			Log.i(TAG, "uri :"+uri);
			// Every pick is written to the same path, for example <app external
			// files>/Pictures/image.jpg.
			String savepath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/"+ImageName_Unity;
			if (isCompressPicture){
					// From Android 11 (R) the crop activity is skipped. The pick is compressed
					// with 60 and 60, decoded, saved with quality 50, and the path goes to Unity.
					// Earlier versions compress with 300 and 300 and crop instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
							Uri newUri = PhotoUtil.CompressBitMapUri(this,uri,60,60);
						Log.i(TAG, "newUri :"+newUri);
						try {
							Bitmap bitmap = BitmapFactory.decodeStream(MainActivity.this.getContentResolver().openInputStream(newUri));
							if (PhotoUtil.SaveBitmap(bitmap,savepath,50)){
								Log.i(TAG, "图片上传路径: " + savepath);
								UnityPlayer.UnitySendMessage(UnityObjName, "LoadUserCustomizeHead",savepath);
							}else{
								Log.i(TAG, "源图片 另存为失败 "+newUri);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							Log.i(TAG, "源图片处理异常 :"+newUri);
						}
					}else{
						Uri newUri = PhotoUtil.CompressBitMapUri(this,uri,300,300);
						Log.i(TAG, "newUri :"+newUri);
						// A null result from compression ends the flow without any message to
						// Unity.
						if (newUri != null) {
							startPhotoZoom(newUri);
						}
					}
			}else {
				try {
					// Uncompressed path: the original stream is decoded and saved with 100, then
					// the same save path is reported.
					Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
					if( PhotoUtil.SaveBitmap(bitmap,savepath,100)){
						Log.i(TAG, "图片上传路径: " + savepath);
						UnityPlayer.UnitySendMessage(UnityObjName, "LoadUserCustomizeHead",savepath);
					}else {
						Log.i(TAG, "源图片 另存为失败 "+uri);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.i(TAG, "源图片处理异常 :"+uri);
				}
			}
		} else if (requestCode == PHOTORESOULT) {
			Log.i(TAG, "onActivityResult:裁剪处理结果");
			Uri uri = PhotoUtil.getCropUriFile();
			Log.i(TAG, "uri :"+uri);
			// 把裁剪后的头像路径交给Unity
			try {
				// Unity receives the file path of the crop output, not a content URI.
				String savepath=uri.getPath();
				Log.i(TAG, "图片上传路径: "+savepath);
				UnityPlayer.UnitySendMessage(UnityObjName, "LoadUserCustomizeHead",savepath);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "裁剪处理结果 :"+uri);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	public String GetMetaData(String Key) throws PackageManager.NameNotFoundException {
		// Reads a string from the application's manifest meta-data; Bundle.getString yields null
		// for a key that is absent.
		ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		return ai.metaData.getString(Key);
	}
	
	public void ClipDataToClipboard(String content){
		//这里注意调用Handler在安全的时间+进程。否则闪退
		Message msg=new Message();
		msg.obj=content;
		msg.what=1;
		mClipboardHandler.sendMessage(msg);
	}
	
	public String GetTextFromClipboard(){
		if (myClipboard==null)
		{
			// Reuses the clipboard service cached by the handler if it already ran.
			myClipboard=(ClipboardManager) getSystemService(this.CLIPBOARD_SERVICE);
		}
		String dataContent= "";
		// Returns an empty string when there is no clip or when its first item has no text form.
		if (myClipboard.hasPrimaryClip()) {
			CharSequence text=myClipboard.getPrimaryClip().getItemAt(0).getText();
			if (text!=null) dataContent=text.toString();
		}
		return dataContent;
	}
	
	public String GetVersionInfo(String pkName) {
        PackageInfo info;
        PackageManager manager = this.getPackageManager();
        // Result format is versionCode|versionName, for example "12|1.2.0"; "0|0" is returned when
        // the package cannot be read.
        String result="0|0";
        try {
            info = manager.getPackageInfo(pkName, 0);
            if(info != null)
			   result=""+info.versionCode+"|"+info.versionName;            
        } catch (Exception e) {
            e.printStackTrace();
        }
		return result;
	}
	
	public String GetPackagerName(){
		return getPackageName();
	}
	private void getURLData(){
		Intent appLinkIntent = getIntent();
		// Only a VIEW intent with a query is used, so a link ending in "?room=5&code=7" stores
		// "room=5&code=7" and any other launch leaves the empty string.
		if (appLinkIntent!= null && Intent.ACTION_VIEW.equals(appLinkIntent.getAction())){
			Uri appLinkData = appLinkIntent.getData();
			if (appLinkData!=null && appLinkData.getQuery()!=null){
				String content =appLinkData.getQuery();
				Log.i("getURLData ==> ",content);
				m_szLaunchData=content;
			}
		}
	}
	/**
	 * Read-once: the stored query is returned and then cleared, so a second call gets "".
	 */
	public String getLaunchData(){
		String launchData=m_szLaunchData;
		if (m_szLaunchData!="")
		m_szLaunchData="";
		return launchData;
	}
	//相册路径
	public String GetGalleryPath() {
		//检测是否有SD卡，Environment.getExternalStorageState()判断是否插入了SD卡
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// Uses the public Pictures directory when external storage is mounted, otherwise the app's
		// internal files directory; the empty child name keeps the directory itself.
		File dir;
		//如果有SD卡，就将照片文件存放到Pictures路径下
		//上面目录在删除app时，不一定会立刻删除该目录
		if (sdCardExist) {
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "");
		} else {
			//没有SD卡，就将照片文件放到内存中（data/data/package ..../files/）
			dir = new File(UnityPlayer.currentActivity.getFilesDir(),"");
			//因为没有SD卡在内存中的路径是不对外公开的，所以无法生成路径提供给相机应用，
			//如果部分相机应用可以使用内存路径保存照片，那么这部分手机拍照后照片在哪？待验证
		}
		String path=dir.getPath();
		Log.i(TAG, "相册路径: "+path);
		return path;
	}
	//刷新相册
	public void RefreshGallery(String filePath) {
		// Asks the media scanner to index the file so galleries show it; the null MIME type lets
		// the scanner infer the type, and completion is only logged.
		MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[]{ filePath },
				null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i(TAG, "RefreshGallery Finished scanning " + path);
					}
				});
	}

	public boolean isAppInstalled(String scheme){
		// True when at least one activity can handle a VIEW of this URI, which is how an app
		// registered for the scheme is detected.
		Uri uri=Uri.parse(scheme);
		Intent intent =new Intent(Intent.ACTION_VIEW,uri);
		ComponentName componentName = intent.resolveActivity(getPackageManager());
		Log.e(TAG, "isAppInstalled: scheme: "+scheme+", intent: "+intent+", componentName: "+componentName);
		return componentName != null;
	}
	public  void OpenAppClient(String scheme){
		try {
			// Any failure, including the case where no app handles the URI, is logged and
			// swallowed.
			Uri uri=Uri.parse(scheme);
			Intent intent=new Intent(Intent.ACTION_VIEW,uri);
			startActivity(intent);
		}catch (Exception e){
			Log.i(TAG, "打开APP异常:"+e.getMessage());
		}

	}
	/**
	 * 检查手机上是否安装了指定的软件
	 *
	 * @param packageName ： 应用包名
	 * @return 已安装返回1，否则返回0
	 */
	public  int CheckIsInstall(String packageName) {
		PackageInfo info;
		PackageManager manager = getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which the catch turns into 0.
			info = manager.getPackageInfo(packageName, 0);
			if (info != null) {
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}
	// packageName对应的包名
	public boolean OpenClientAppByPackageName(String packageName) {
		if (CheckIsInstall(packageName) != 0) {
			// Starts through mContext, which is this activity after onCreate.
			Intent LaunchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
			mContext.startActivity(LaunchIntent);
			return true;
		} else {
			return false;
		}
	}

	public void OpenWhatsAppAndSendMsg(String phoneNum,String message){
		// The phone number and text go straight into the query. The intent is pinned to one
		// package, so if that app is absent the exception is logged and nothing opens.
		String url="https://api.whatsapp.com/send?phone="+phoneNum+"&text="+message;
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.setPackage("com.whatsapp");
		try {
			startActivity(intent);
		}catch (ActivityNotFoundException e){
			Log.e(TAG, "OpenWhatsAppAndSendMsg异常:"+e.getMessage());
		}
	}



	/**
	 *   google支付
	 */

	//google校验
	public  boolean IsConnectGoogleServer(){
		// True only while the connection started by InitGooglePay has been established and is
		// still up.
		return billingClient.isReady();
	}
	//初始化google支付
	public void InitGooglePay(){
		// A successful setup immediately runs Replenishment to report purchases that are already
		// owned. A disconnect is only logged, so a new InitGooglePay call is needed to reconnect.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Log.i(TAG, "Google connect successfully!");
					Replenishment();
				}else{
					Log.e(TAG, "Google connect server fail!  code:"+billingResult.getResponseCode());
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				Log.i(TAG, "Google disconnect!!");
			}
		});

	}
	//处理订单支付
	public  void HandlePurchase(){
		// Consumption needs a purchase stored by the update listener or Replenishment; without one
		// it only logs.
		if (currentPurchase == null){
			Log.e(TAG, "消耗型商品订单确认失败,未找到当前purchase");
			return;
		}
		// Consuming lets an in-app item be bought again. The callback clears currentPurchase
		// whether or not the consume succeeded.
		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(currentPurchase.getPurchaseToken()).build();
		final ConsumeResponseListener listener =new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
					Log.i(TAG,"订单确认完毕!");
				}else {
					Log.e(TAG,"订单确认异常, code:"+billingResult.getResponseCode());
				}
				currentPurchase = null;
			}
		} ;
		billingClient.consumeAsync(consumeParams,listener);
	}
	public void SearchAndPurchaseById(String ItemId){
		Log.i(TAG,"准备购买商品:"+ItemId+" 已连接Google服务器? "+IsConnectGoogleServer());
		// Queries details for this single id, then launches the purchase flow for the matching
		// entry; the outcome arrives in purchasesUpdatedListener, not here.
		List<String> skuString = new ArrayList<>();
		skuString.add(ItemId);
		final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuString).setType(BillingClient.SkuType.INAPP);
		SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				int responseCode = billingResult.getResponseCode();
				if (responseCode != BillingClient.BillingResponseCode.OK){
					Log.e(TAG,String.format("购买商品时,查询失败。错误代码：%s", responseCode));

				} else if (skuDetailsList != null && skuDetailsList.size() > 0){
					for (SkuDetails skuDetails : skuDetailsList) {
						Log.i(TAG,"查询出物品列表 物品id:"+skuDetails.getSku()+", title:"+skuDetails.getTitle());
						String id=skuDetails.getSku();
						if (ItemId.equals(id)){
							BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
							// The flow is launched over this activity, and its immediate response
							// code is only logged.
							int resultCode = billingClient.launchBillingFlow(MainActivity.this, billingFlowParams).getResponseCode();
							Log.i(TAG,"支付["+ItemId+"] 开始Start launchBillingFlow >> responseCode:"+resultCode);
						};
					}
				} else {
					Log.e(TAG,"购买商品异常失败, SkuDetailsList = " + skuDetailsList);
				}
			}
		};
		billingClient.querySkuDetailsAsync(params.build(),skuDetailsResponseListener);
	}
	//查询物品
	public void SearchGood(){
		Log.i(TAG,"开始查询所有物品!");
		// Queries three fixed product ids and only logs what comes back; nothing is sent to Unity.
		List<String> skuString = new ArrayList<>();
		skuString.add("good_1004");
		skuString.add("good_10022");
		skuString.add("good_1003");
		final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuString).setType(BillingClient.SkuType.INAPP);
		SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				int responseCode = billingResult.getResponseCode();
				if (responseCode != BillingClient.BillingResponseCode.OK){
					Log.e(TAG,String.format("购买商品时,查询失败。错误代码：%s", responseCode));

				} else if (skuDetailsList != null && skuDetailsList.size() > 0){
					for (SkuDetails skuDetails : skuDetailsList) {
						Log.i(TAG,"查询出物品列表 物品id:"+skuDetails.getSku()+", title:"+skuDetails.getTitle());
					}
				} else {
					Log.e(TAG,"购买商品异常失败, SkuDetailsList = " + skuDetailsList);
				}
			}
		};
		billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
	}
	//补款
	public void Replenishment(){
		// Lists owned in-app purchases that have not been consumed. Each one in PURCHASED state,
		// so not pending, goes to Unity as the token, a comma and the sku ids, each followed by
		// "|": token "abc" with sku good_1004 gives "abc,good_1004|".
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						String _purchaseToken="";
						for (Purchase purchase : list) {
							if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
								String skuIds = "";

								for (String str : purchase.getSkus()) {
									skuIds += str+"|";
									Log.i(TAG,"skuId:"+str);
								}
								_purchaseToken=purchase.getPurchaseToken()+","+skuIds;
								// As in the update listener, only the last purchased item remains
								// in currentPurchase for HandlePurchase.
								currentPurchase = purchase;
								UnityPlayer.UnitySendMessage(UnityObjName,"GooglePayReplenishment",_purchaseToken);
							}
						}

					}
			}
		});
	}
	void handleOtherPurchase(Purchase purchase){
		// Acknowledges a purchased item that is not yet acknowledged, without consuming it; the
		// response callback takes no action.
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			// Acknowledge the purchase if it hasn't already been acknowledged.
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams,  new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

					}
				});
			}
		}
	}
	public void TestGoogleSDK(){
		// Only writes a log line.
		Log.e(TAG, "TestGoogleSDK:");
	};
	public  String GetChannelInfo(){
		// Returns whatever channel string ChannelUtil derives from this context.
		return ChannelUtil.getChannel(this);
	}
}
