package com.garnevia.tamago;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the knock count in the app's SharedPreferences, so it outlives the app.
 */
public class Save 
{
		private static final String PREFS_NAME = "tamago";	//プリファレンス名
		private static final String COUNT_KEY = "count";	//カウントのキー
		
		private Context context;			//コンテキスト
		
		public Save(Context c){
			context=c;
		}
		
		public long getCount(){
			return context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE).getLong(COUNT_KEY,0L);
		}
		
		// mode is the mode the preferences are opened with; commit writes the count at once.
		public void save(long count,int mode){
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME,mode).edit();
			editor.putLong(COUNT_KEY,count);
			editor.commit();
		}
}
