/*
 * Counts taps on the egg and opens a share chooser when the touch lands in the share button's
 * rectangle. The constructor starts from the count held by Save, capped at MAX_PANCH. On each
 * call, Execute reads the first pointer from InputManager, adds one per press, stores the new
 * count through Save and sets DrawViewManager.animFlag so the egg shakes. The once flag is shared
 * by both branches: it blocks repeat counts during a held press and blocks a second chooser, and
 * setOnce lets the caller clear it.
 */
package com.garnevia.tamago;

import android.app.Activity;
import android.content.Intent;

public class Click 
{
		/**
		 * Upper bound of the count; DrawViewManager shows MAX_PANCH minus the count as the knocks
		 * remaining.
		 */
		public static long MAX_PANCH = 1000000L;
		
		public boolean counterFlag;			//タッチのカウントフラグ
		
		public boolean shareFlag;			//share の　フラグ
		
		private long count;					//表示数値
		private int todayCount;
		private boolean touchDown;		//連続クリックフラグ
		/**
		 * True once the current press has been counted or has opened the chooser; no further count
		 * or share happens until it is cleared.
		 */
		private boolean once;
		private Save save;
		private Activity activity;			//アクティビティ
		
		public Click(Save s,Activity a){
			save=s;
			count = save.getCount();
			todayCount = 0;
			touchDown=false;
			once=false;
			activity=a;
			
			//数値が上限を超えないようにする
			if( count>=MAX_PANCH ){
				count=MAX_PANCH;
			}
			
			shareFlag=false;
		}
		
		public void Execute(){
			// Runs only for pointer index 0, so extra fingers are not read.
			for(int i = 0; i <1; i++){
				int ptrId = InputManager.getID(i);
				float x = InputManager.getTouchX(ptrId);
				float y = InputManager.getTouchY(ptrId);
				counterFlag=true;
				
				// A touch inside the share rectangle turns this pass into a share press instead of
				// a count.
				if( 
					DrawViewManager.SHARE_X<=x && DrawViewManager.SHARE_X+DrawViewManager.SHARE_W >=x && 
					DrawViewManager.SHARE_Y<=y && DrawViewManager.SHARE_Y+DrawViewManager.SHARE_H >=y 
				){
						counterFlag=false;
				}
				
				//カウントに関する処理
				if(counterFlag){
					if(InputManager.getAction(ptrId).equals(InputManager.ACTION_DOWN) || InputManager.getAction(ptrId).equals(InputManager.ACTION_MOVE) || InputManager.getAction(ptrId).equals(InputManager.ACTION_OVERMOVE)){
						touchDown=true;
						// Example: a DOWN followed by three MOVE events adds 1, not 4, because
						// once stays true until ACTION_UP.
						if(once!=true){
							count+=1;
							todayCount++;
							
							//MAX値を超したらMAX値を表示
							if( count>=MAX_PANCH ){
								count=MAX_PANCH;
							}
							save.save(count,0);
							once=true;
							DrawViewManager.animFlag=true;
						}
					}
									
					// Only an ACTION_UP outside the share rectangle clears once here; the share
					// branch never clears it, so after sharing, the first press in the counting
					// area only resets the flags unless setOnce was called.
					if(touchDown==true && InputManager.getAction(ptrId).equals(InputManager.ACTION_UP) ){
						touchDown=false;
						once=false;
					}
				}else{
					//シェア処理
					if(InputManager.getAction(ptrId).equals(InputManager.ACTION_DOWN) || InputManager.getAction(ptrId).equals(InputManager.ACTION_MOVE) || InputManager.getAction(ptrId).equals(InputManager.ACTION_OVERMOVE)){
						if(once!=true){
							DrawViewManager.addDebug("\ufffdV\ufffdF\ufffdA\ufffd\ufffd\ufffd");
							
							Intent sharingIntent = new Intent(Intent.ACTION_SEND);		//実行するIntent	
							sharingIntent.setType("text/plain");//インテントタイプを設定
							sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//新しいタスクで起動する
							//送信するテキストを設定
							if( count>=MAX_PANCH ){
								sharingIntent.putExtra(Intent.EXTRA_TEXT,"Finally! I've knocked 1,000,000 times the egg!! #TAMAGO\ufffd@URL:https://play.google.com/store/apps/details?id=com.garnevia.tamago");
							}else{
								sharingIntent.putExtra(Intent.EXTRA_TEXT,"I knocked on "+count+" times the egg! #TAMAGO URL:https://play.google.com/store/apps/details?id=com.garnevia.tamago");
							}
				       		// The chooser result comes back to the activity with request code SHARE_REQUEST.
				       		activity.startActivityForResult(Intent.createChooser(sharingIntent, "Share using"),MainActivity.SHARE_REQUEST);//IntentにてsharingIntentを発行
							// Set together with shareFlag so DrawViewManager shows the pressed
							// share image, and so the chooser is not opened again during the same
							// press.
							once=true;
							shareFlag=true;
						}
					}
				}	
			}
		}
		
		public long getCountNum(){
			return count;	
		}
		
		public void setOnce(boolean b){
			once=b;	
		}
}
