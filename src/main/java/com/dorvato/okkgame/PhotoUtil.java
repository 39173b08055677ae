/*
 * Builds Uris for fixed camera, crop and compress files in the app's external Pictures directory,
 * and shrinks an image to fit a box before saving it as JPEG. CompressBitMapUri reads and decodes
 * the source through a ContentResolver, scales it, then writes it through SaveBitmap. It returns
 * null if reading, decoding or writing fails.
 */
package com.dorvato.okkgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PhotoUtil {
	private static final String TAG="Unity";

	//应用的相册目录
	private static File getPictureDir(){
		return UnityPlayer.currentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	}
	//拍照图片
	public static Uri getCamaraUriFile(){
		return Uri.fromFile(new File(getPictureDir(),"camera.jpg"));
	}
	//裁剪后的图片
	public static Uri getCropUriFile(){
		return Uri.fromFile(new File(getPictureDir(),"crop.jpg"));
	}
	//把图片缩小到w*h以内，另存为JPEG，返回新图片的Uri
	public static Uri CompressBitMapUri(Context context,Uri uri,int w,int h){
		Bitmap bitmap;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.i(TAG, "读取图片异常:"+e.getMessage());
			return null;
		}
		if (bitmap == null)
			return null;
		// Scale is capped at 1, so small images are never enlarged; for example, 200x100 into
		// 60x60 gives min(1, min(0.3, 0.6)) = 0.3, so the result is 60x30.
		float scale = Math.min(1f, Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight()));
		// Math.max(1, ...) stops a very thin image from truncating to a zero dimension, which
		// createScaledBitmap rejects.
		Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "compress.jpg");
		// Every call overwrites the same compress.jpg, at quality 100.
		return SaveBitmap(small, file.getPath(), 100) ? Uri.fromFile(file) : null;
	}
	//把图片保存为JPEG
	public static boolean SaveBitmap(Bitmap bitmap,String path,int quality){
		try (FileOutputStream out = new FileOutputStream(path)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (Exception e) {
			Log.i(TAG, "保存图片异常:"+e.getMessage());
			return false;
		}
	}
}
