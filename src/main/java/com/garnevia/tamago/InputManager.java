/*
 * Records, for each pointer ID, the last action and position of the touch events that the activity
 * passes in. Positions are divided by DrawViewManager.getDisplayFractionWidth(). onTouchEvent
 * rewrites ids to match the latest event's pointers, and it updates the shared per-ID arrays. The
 * getters then read the stored state by index or ID. State stays in static fields, so every caller
 * sees the same last event.
 */
package com.garnevia.tamago;

import android.view.MotionEvent;

import java.util.Arrays;

/**
 * Keeps each pointer's last action and position from the touch events the activity hands on.
 * Positions are in DrawViewManager's 480-wide base units.
 */
public final class InputManager {
	public static final String ACTION_DOWN = "DOWN";
	public static final String ACTION_MOVE = "MOVE";
	public static final String ACTION_OVERMOVE = "OVERMOVE";
	public static final String ACTION_UP = "UP";
	
	private static final int MAX_POINTER_ID = 32;		//ポインターIDの数
	
	/**
	 * It starts empty, so getID returns 0 before the first event. Each event replaces it with the
	 * pointer IDs of that event in pointer-index order.
	 */
	private static int[] ids = new int[0];						//最新イベントのポインターID
	private static float[] touchX = new float[MAX_POINTER_ID];	//基準単位のX座標
	private static float[] touchY = new float[MAX_POINTER_ID];	//基準単位のY座標
	/**
	 * Entries keep their value after a pointer leaves, so a lifted pointer's ID reads UP until the
	 * same ID appears again.
	 */
	private static String[] actions = new String[MAX_POINTER_ID];	//最後のアクション
	
	static {
		//タッチ前は全て離れている
		Arrays.fill(actions, ACTION_UP);
	}
	
	/****************************
	 * タッチイベントを受け取る
	 * w,hは画面サイズ(px)
	 ****************************/
	public static void onTouchEvent(MotionEvent event, int w, int h) {
		int action = event.getActionMasked();
		int actionIndex = event.getActionIndex();
		float fraction = DrawViewManager.getDisplayFractionWidth();
		
		ids = new int[event.getPointerCount()];
		for (int i = 0; i < ids.length; i++) {
			int id = event.getPointerId(i);
			float x = event.getX(i);
			float y = event.getY(i);
			ids[i] = id;
			// Pixels are turned into base units. With a fraction of 2.25, x = 540 px is stored as
			// 240.
			touchX[id] = x / fraction;
			touchY[id] = y / fraction;
			
			if (action == MotionEvent.ACTION_MOVE) {
				// The bounds check uses raw pixels against w and h, and the right and bottom edges
				// count as outside. With w = 1080, x = 1080 gives OVERMOVE, while x = 1079 gives
				// MOVE.
				if (x < 0 || y < 0 || x >= w || y >= h) {
					actions[id] = ACTION_OVERMOVE;
				} else {
					actions[id] = ACTION_MOVE;
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				// A cancel marks every pointer in the event as UP.
				actions[id] = ACTION_UP;
			} else if (i == actionIndex) {
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
					actions[id] = ACTION_DOWN;
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
					actions[id] = ACTION_UP;
				}
			}
		}
	}
	
	/** ~return int 最新イベントのindex番目のポインターID */
	public static int getID(int index) {
		// An index out of range returns 0, which is also a real pointer ID.
		if (index < 0 || index >= ids.length) return 0;
		return ids[index];
	}
	
	/**
	 * The ID must be 0 to 31, the size of the arrays; this also holds for getTouchY and getAction.
	 */
	public static float getTouchX(int id) { return touchX[id]; }
	
	public static float getTouchY(int id) { return touchY[id]; }
	
	public static String getAction(int id) { return actions[id]; }
}
