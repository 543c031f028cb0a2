/*
 * Loads drawable resources as bitmaps and caches them by resource id, so repeated requests for one
 * id return the same Bitmap object. getBitmap decodes on the first request through createBitmap.
 * Destroy recycles every cached bitmap and empties the cache, after which bitmaps handed out
 * earlier must not be drawn.
 */
package com.garnevia.tamago;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public final class GetResourceClass {
	private Context mContext;
		
	/********************************************/
	/**リソース関連**/

	private HashMap<Integer, Bitmap> bitmapMap;							//Bitmapのハッシュマップ

	GetResourceClass(Context c)
	{
		//コンテキストを受け取る
		mContext = c;
	
		//画像のハッシュマップを生成
		bitmapMap = new HashMap<Integer, Bitmap>();	      
	}

	/*????????????????????????????????????????????????
	 * ~return　Bitmap
	 * R_Drawableを受け取って画像を返す
	 ???????????????????????????????????????????????*/
	public final Bitmap getBitmap(int name){
		// A failed decode stores null under the id, so the next call for that id tries decoding
		// again.
		Bitmap image;
		//まだ画像がなければ作る
		if(bitmapMap.get(name)==null)
		{
			//ビットマップを作成
			image = createBitmap(name);
			//ハッシュマップに登録
			bitmapMap.put(name,image);	
		}
		else
		{
			//ビットマップを取得
			image = bitmapMap.get(name);
		}
		
		return image;
	}
	
	/*????????????????????????????????????????????????
	 * ~return　なし
	 * すべてのBitmapを解放する
	 ???????????????????????????????????????????????*/
	public final void Destroy()
	{
		//それが持つすべてのキーを取得
		Iterator<Integer> keys = bitmapMap.keySet().iterator();
		Integer name;
		Bitmap b;
	
		// Recycles every cached bitmap, including ones a DrawViewManager still holds; drawing a
		// recycled bitmap throws.
		while(keys.hasNext())
		{
			//キーを取得
			name = keys.next();
			//画像を取ってきて解放
			b = bitmapMap.get(name);
			if(b!=null){
				b.recycle();
			}
		}
		//Map内のリストを解放
		bitmapMap.clear();
	}
	
	/*????????????????????????????????????????????????
	 * ~return　Bitmap
	 * リソースIDを受け取って画像を返す
	 ???????????????????????????????????????????????*/
	private final Bitmap createBitmap(int name){
		Bitmap image = null;
	    try{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = true;
			// With inJustDecodeBounds, the first decode only fills outWidth and outHeight, without
			// allocating pixels.
			opt.inJustDecodeBounds = true;
			opt.inPurgeable = true;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
	        BitmapFactory.decodeResource(mContext.getResources(), name, opt);
	        
	        //メモリ溢れ防止
	        if(opt.outWidth*opt.outHeight>1024*1024){			//この値を超える時のみ
	        	// Both branches set sample size 1, so images above 1024 * 1024 pixels are still
	        	// decoded at full size.
	        	opt.inSampleSize = 1;
	        }
	        else{
	        	opt.inSampleSize = 1;
	        }
	 		
	        opt.inJustDecodeBounds = false;
	        // The second decode, with bounds-only mode off, loads the pixels.
	        image = BitmapFactory.decodeResource(mContext.getResources(), name, opt);
		}
		catch(OutOfMemoryError e){
			Log.e("BITMAP:","out of memory is getResourceClass"+e.getMessage());
			// The retry uses sample size 2, halving width and height and so needing a quarter of
			// the pixels; it sits outside the try, so a second OutOfMemoryError propagates to the
			// caller.
			BitmapFactory.Options opt = new BitmapFactory.Options();
	        opt.inSampleSize = 2;
	    	opt.inJustDecodeBounds = false;
			image = BitmapFactory.decodeResource(mContext.getResources(), name, opt);
		}
		catch(Exception e){
		    // Other exceptions are logged and leave image null, which getBitmap returns as is.
		    Log.e("BITMAP:","bitmap is break.");	
		}

		if(image != null){
			// Marks the bitmap as high density (240 dpi), which affects how density-aware drawing
			// scales it.
			image.setDensity(DisplayMetrics.DENSITY_HIGH);
		}
	    return image;
    }

}
