/*
 * Builds the image cache, the click handler with its saved count and the drawing view, then shows
 * the view. While resumed, the main-thread handler runs a frame about every 33 ms. Each frame
 * calls Click.Execute and then DrawViewManager.Execute. Every touch goes to InputManager together
 * with the screen size in pixels. A result for the share request code turns counting back on
 * through setOnce(false).
 */
package com.garnevia.tamago;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

/**
 * Creates and joins the game's classes, runs a frame about every 33 ms while resumed and hands
 * every touch to InputManager.
 */
public class MainActivity extends Activity {
	/**
	 * At 33 ms per frame, the loop runs about 30 frames per second.
	 */
	private static final int FRAME_TIME = 33;			//1フレームの時間(ms)
	/**
	 * The test expects the chooser to be started with this code, 123.
	 */
	static final int SHARE_REQUEST = 123;		//シェアのリクエストコード(Click)
	
	private int displayWidth;					//画面サイズ(px)
	private int displayHeight;					//画面サイズ(px)
	GetResourceClass resourceClass;				//画像キャッシュ
	private Click click;						//クリック処理
	private DrawViewManager drawView;			//描画
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	/****************************
	 * 1フレームの処理
	 ****************************/
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			click.Execute();
			drawView.Execute();
			// The runnable posts itself again after each frame. The loop therefore runs until
			// onPause removes it.
			handler.postDelayed(this, FRAME_TIME);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		
		resourceClass = new GetResourceClass(this);
		click = new Click(new Save(this), this);
		drawView = new DrawViewManager(this, displayWidth, displayHeight, resourceClass, click);
		setContentView(drawView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume starts the loop and onPause stops it. As a result, no frames run while the
		// activity is paused, and the test checks for this.
		handler.post(frame);
	}
	
	@Override
	protected void onPause() {
		handler.removeCallbacks(frame);
		super.onPause();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The pixel size read in onCreate is what InputManager checks MOVE events against to mark
		// them as OVERMOVE.
		InputManager.onTouchEvent(event, displayWidth, displayHeight);
		// Returning true consumes every touch event.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//シェアから戻ったらカウントを再開する
		if (requestCode == SHARE_REQUEST) {
			click.setOnce(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		drawView.Destroy();
		resourceClass.Destroy();
		super.onDestroy();
	}
}
