/*
 * Draws the whole game screen onto a SurfaceView: the remaining-knock counter, an egg frame chosen
 * by how many knocks remain, the share button and a closing text. Layout is written in a 480 by
 * 800 base frame, and every draw multiplies positions and sizes by getDisplayFractionWidth (real
 * width over 480) on both axes. Execute renders one frame into an off-screen bitmap and copies it
 * to the locked canvas. It reads the count from the Click it was given and the static animFlag
 * that Click sets after each counted tap. Destroy releases the off-screen bitmap and the debug
 * list, after which Execute and addDebug must not be called.
 */
package com.garnevia.tamago;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

public final class DrawViewManager extends SurfaceView implements SurfaceHolder.Callback{
	private static final int BASE_DISPLAY_WIDTH = 480;	//基準画面横幅
	private static final int BASE_DISPLAY_HEIGHT = 800;	//基準画面縦幅
	
	private static final int NUM_IMAGE_WIDTH=11;		//画像のcsvのx軸
	private static final int NUM_IMAGE_HEIGHT=1;		//画像のcsvのy軸
	
	public static final int SHARE_W=110;
	public static final int SHARE_H=70;
	public static final float SHARE_X=BASE_DISPLAY_WIDTH-SHARE_W;
	/**
	 * SHARE_X is 370; SHARE_Y starts at 630 and the constructor replaces it with the real height
	 * in base units minus 170, keeping the button the same base distance above the bottom on any
	 * screen.
	 */
	public static float SHARE_Y=BASE_DISPLAY_HEIGHT-100-SHARE_H;	
	
	/**
	 * Written by Click through the class name on each counted tap; animEgg clears it after two
	 * frames.
	 */
	public static boolean animFlag=false;
	public static int animCount=0;
	
	private Bitmap numImage;			//テキスト画像
	private Bitmap numImage01;			//テキスト画像(通常)
	private Bitmap numImage02;			//テキスト画像(残り少ない時)
	private Bitmap eggImage;			//卵画像
	private Click click;				//クリック処理	
	private Bitmap shareImage;			//share画像
	private Bitmap lastTextImage;		//lastテキスト画像
	private Bitmap shareClickImage;		//share画像
	
	private SurfaceHolder holder;				//画面のホルダー
	/**
	 * Static, so getDisplayFractionWidth and isDisplayDraw share one screen size; surfaceChanged
	 * overwrites it with the new surface size.
	 */
	private static int displayWidth; 			//実際の画面サイズ
  	private static int displayHeight;			//実際の画面サイズ
  	private Bitmap offScreen;					//オフスクリーン画像
  	private Paint paint;						//ペイント
  	
  	/**
  	 * Thresholds on the remaining count (MAX_PANCH minus the count), in falling order and ending
  	 * with -1, so any remaining value of zero or more finds a match; the matching index minus one
  	 * picks the egg frame.
  	 */
  	private int[] eggBreakNum={1000000,999000,995000,990000,950000,900000,500000,100000,10000,-1};
  	
  	private static ArrayList<String> debugList;	//デバッグ情報(with VIEW)
  	
 	//数字　表示関連
  	public static final float FONT_RATIO = 1.3f;//描画比率
  	public static final int LEFT_JUSTIFY = 0;	//左詰め
  	public static final int CENTERING = 1;		//中央詰め
  	public static final int RIGHT_JUSTIFY = 2;	//右詰め
  	
	private Rect src;							//描画元元Rect
	private RectF dst;							//描画先Rect  	
  	
	//画像描画　処理系
  	
	public DrawViewManager(Context c, int w, int h, GetResourceClass grc, Click cl) {
		super(c);
		
		displayWidth = w;
		displayHeight = h;
		
    	getHolder().addCallback(this);
    	getHolder().setFixedSize(displayWidth, displayHeight);
		setFocusable(true);
		requestFocus();
		
		//ペイントの設定
		paint = new Paint();
		paint.setColor(Color.RED);
		
		//デバッグ
		debugList = new ArrayList<String>();
		debugList.clear();
		
		//表示ソースImageと表示先
		//引数の(x1,y1)から(x2,y2)の矩形エリアのことを　src　dst またはそれを代入するためのオブジェクトのことを　src　dst　と呼んでいる。
		src = new Rect(0, 0, 0, 0);
		dst = new RectF(0, 0, 0, 0);
		
		//数値
		numImage01 = grc.getBitmap(R.drawable.number01);
		numImage02 = grc.getBitmap(R.drawable.number02);
		numImage = grc.getBitmap(R.drawable.number01);
		
		//卵
		eggImage = grc.getBitmap(R.drawable.egg);		
		
		//share
		shareImage = grc.getBitmap(R.drawable.share);
		lastTextImage = grc.getBitmap(R.drawable.lasttext);
		shareClickImage = grc.getBitmap(R.drawable.share3);
		
		// Example: a 720 by 1280 surface gives ratio 1.5, 1280 / 1.5 = 853.3, so SHARE_Y = 683.3
		// base units, drawn at about 1025 real pixels, 255 pixels (170 * 1.5) above the bottom.
		SHARE_Y=displayHeight/getDisplayFractionWidth()-100-SHARE_H;
		
		click=cl;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		displayWidth = width;
		displayHeight = height;
	}
	
	/****************************
	 * Executeメソッド
	 ****************************/
	 public void Execute () {
		/*
		 * ※onDrawを使わず表示処理すべてをここでやる
		 */
	
		holder = getHolder();
		Canvas canvas = null;
		
			try{
	        
			//Canvasに同期Lockを行う
			canvas = holder.lockCanvas();
			synchronized(holder){
				// lockCanvas returns null when the surface is not available; then nothing is drawn
				// and nothing is posted.
				if(canvas!=null){
					canvas.save();
					//OffScreenの生成
					if(offScreen==null){
						// Created once, at the size of the first locked canvas, and reused every
						// frame; surfaceChanged does not resize it.
						offScreen = Bitmap.createBitmap(canvas.getWidth(),canvas.getHeight(),Bitmap.Config.ARGB_8888);
					}
					
					//OffScreenをOffCanvasに変換
					Canvas offCanvas = new Canvas(offScreen);
			       	// The call order sets the layering: black background, counter, egg, share
			       	// button, then closing text, each painted over the ones before.
			       	if(offCanvas!=null){
			       		//黒塗りつぶし
			       		offCanvas.drawColor(Color.BLACK);
			       		
			       		//値を表示
			       		drawNum(offCanvas);
			       		
			       		//卵を表示
						if(!animFlag){
							drawEgg(offCanvas);
						}else{
							animEgg(offCanvas);
						}
			       		
			       		drawShare(offCanvas);
			       		
						drawLastText(offCanvas);
			       	}
			       	
		        	//デバッグリストを描画
					for(int i=0; i<debugList.size(); i++){
						debug(offCanvas, debugList.get(i), 0, 20+i*20);
			       	}
			       	// Entries added through addDebug last a single frame, because the list is
			       	// emptied after each pass.
			       	debugList.clear();        	
		       	
		        	//オフスクリーン描画
		        	canvas.drawBitmap(offScreen, 0, 0, null);
			        
		        	canvas.restore();
				}
			}
		    }
		    catch(Exception e){
		    	Log.e("CANVAS","canvas is break."+e.getMessage());
		    }
		    catch(OutOfMemoryError e){
		    	Log.e("MEMORY","out of memory is DrawViewManager"+e.getMessage());
		    }
		    finally{
		    	// Posting in finally releases the canvas lock even when drawing threw.
		    	if (canvas != null){
		    		holder.unlockCanvasAndPost(canvas);
		    	}
		    }
	    }
	
	    /****************************
		* Destroyメソッド
		 ****************************/
		 public void Destroy()
		 {
			 // 開放処理
			 holder = null;
			 // A recycled bitmap cannot be drawn, so the reference is dropped as well.
			 if(offScreen != null && !offScreen.isRecycled()){
				offScreen.recycle();
				offScreen = null;
			 }
			 paint = null;
			 src = null;
			 dst = null;

			 numImage01 = null;
			 numImage02 = null;

			 debugList.clear();
			 debugList = null;
		 }
	
	/****************************
	 * 現在の画像を表示
	 ****************************/
	private void drawEgg(Canvas canvas){
		// Example: count 0 leaves 1,000,000, the first smaller threshold is 999,000 at i = 1, so
		// frame 0 is drawn; count 995,500 leaves 4,500, only -1 is smaller, i = 9, so frame 8 is
		// drawn.
		for(int i=0;i<eggBreakNum.length;i++){
			if(eggBreakNum[i]<Click.MAX_PANCH-click.getCountNum()){
				// The egg is 368 by 480 base units, centred horizontally at x 56, y 160, cut from
				// a sheet of 9 columns and one row.
				draw(eggImage,(BASE_DISPLAY_WIDTH-368)/2, 160, 368,480,0,true,true,9,1,i-1,0,255,true,canvas);
				break;
			}
		}
	}
	
	/****************************
	 * 卵のアニメーション
	 ****************************/
	private void animEgg(Canvas canvas){
		
		// The first frame after a tap has animCount 1 and draws the egg 5 units left; the second
		// has 2 and draws it 5 units right. The counter then resets and animFlag clears, giving a
		// two-frame shake.
		animCount+=1;

		for(int i=0;i<eggBreakNum.length;i++){
			if (eggBreakNum[i] < Click.MAX_PANCH - click.getCountNum()) {
				if(animCount%2==0){
					draw(eggImage, (BASE_DISPLAY_WIDTH-368)/2+5, 160, 368, 480, 0, true, true, 9, 1, i - 1, 0, 255, true,canvas);
				}else{
					draw(eggImage, (BASE_DISPLAY_WIDTH-368)/2-5, 160, 368, 480, 0, true, true, 9, 1, i - 1, 0, 255, true,canvas);	
				}
				break;
			}	
		}
		
		if(animCount>=2){
			animCount=0;
			animFlag=false;
		}
		
	}
		
	/****************************
	 * 数字を表示（3桁ごとに","）
	 ****************************/
	private void drawNum(Canvas canvas) {
		// Switches to the second digit sheet once 10,000 or fewer knocks remain (eggBreakNum[8]).
		if(eggBreakNum[8]>=Click.MAX_PANCH-click.getCountNum()){
			numImage = numImage02;
		}else{
			numImage = numImage01; 
		}

		// Right-justified so the last glyph ends at x 468; the x argument of 48 has no effect
		// under RIGHT_JUSTIFY.
		draw(Click.MAX_PANCH-click.getCountNum(),
				getBaseDisplayWidth()/10, 30, 65, true, true, 255, true,
				RIGHT_JUSTIFY, getBaseDisplayWidth() - 12,canvas);
	}
	
	/****************************
	 * 画像を表示
	 ****************************/
	private void drawShare(Canvas canvas){
		// The pressed image shows only while the last touch was on the button and a chooser was
		// opened; the next touch elsewhere sets counterFlag back to true.
		if(!click.counterFlag && click.shareFlag){
			draw(shareClickImage,SHARE_X,SHARE_Y,SHARE_W,SHARE_H,0,true,true,255,true,canvas);
		}else{
			draw(shareImage,SHARE_X,SHARE_Y,SHARE_W,SHARE_H,0,true,true,255,true,canvas);	
		}
	}
	
	/****************************
	 * 画像を表示
	 ****************************/
	private void drawLastText(Canvas canvas){
		// Shown only when the count has reached MAX_PANCH.
		if(Click.MAX_PANCH-click.getCountNum()==0){
			draw(lastTextImage,20,120,440,55,0,true,true,255,true,canvas);
		}
	}
	
	/****************************
	 * 画像一枚を指定の位置に描画
	 ****************************/
	public void draw(Bitmap image, float x_, float y_, int w_, int h_,
			float rotate, boolean sx, boolean sy, int alpha,boolean show,Canvas canvas) {
		if (!show || image == null) return;
		
		// Base coordinates are scaled by the width ratio on both axes before the visibility test,
		// so the test works in real pixels.
		x_ = x_ * getDisplayFractionWidth();
		y_ = y_ * getDisplayFractionWidth();
		w_ = (int) (w_ * getDisplayFractionWidth());
		h_ = (int) (h_ * getDisplayFractionWidth());
		// Skipped when none of the four corners lies on screen; this also skips an image that
		// covers the screen while all its corners are outside it.
		if (!isDisplayDraw(x_, y_, w_, h_)) return;
		if (w_ <= 0 || h_ <= 0) return;
		
		int x, y, w, h;
		float scaleX = 1, scaleY = 1;
		// For a horizontal mirror, the canvas is flipped with scale(-1, 1), so the bounds are
		// placed at negative x: x 10 with width 50 gives left -60 and right -10, which the flip
		// maps back to 10..60.
		if (!sx) {
			scaleX *= -1;
			x = (int)((w_ + x_) * scaleX);
			w = w_;
		} else {
			x = (int) x_;
			w = (int)(w_ * scaleX);
		}
		if (!sy) {
			scaleY *= -1;
			y = (int)((h_ + y_) * scaleY);
			h = h_;
		} else {
			y = (int) y_;
			h = (int)(h_ * scaleY);
		}
		
		BitmapDrawable bd = resize(image, x, y, w, h, canvas);
		paint.setAlpha(alpha);
		paint.setAntiAlias(true);
		
		// save and restore keep the flip and rotation from carrying over into later draws on the
		// same canvas.
		canvas.save();
		canvas.scale(scaleX, scaleY);
		canvas.rotate(rotate, (w_ / 2 + x_) * scaleX, (h_ / 2 + y_) * scaleY);
		canvas.setDensity(DisplayMetrics.DENSITY_HIGH);//Scale
		bd.setAlpha(alpha);
		bd.setAntiAlias(true);
		bd.draw(canvas);
		canvas.restore();
	}
	
	
	/****************************
	 * 画像一枚を指定の位置に描画
	 * xC,yCはCsv画像が使うもの
	 ****************************/
	
	public void draw(Bitmap image, float x_, float y_, int w_, int h_,
			float rotate, boolean sx, boolean sy, int xCutNum,int yCutNum, int xC, int yC, int alpha,boolean show,Canvas canvas) {
		if(!show || image==null){
			return;
		}
		x_ = x_ * getDisplayFractionWidth();
		y_ = y_ * getDisplayFractionWidth();
		w_ = (int) (w_ * getDisplayFractionWidth());
		h_ = (int) (h_ * getDisplayFractionWidth());
		
		paint.setAlpha(alpha);
		paint.setAntiAlias(true);

		//切り抜く位置を設定
		while(xCutNum<=xC){
			xC-=xCutNum;
		}
		while(yCutNum<=yC){
			yC-=xCutNum;
		}
		
		if(xCutNum<=0){
			xCutNum=1;
		}
		if(yCutNum<=0){
			yCutNum=1;
		}
		
		// Cell size comes from integer division of the sheet size. Example: a 900-pixel-wide sheet
		// with 9 columns gives 100-pixel cells, and column 2 reads source left 201, right 300,
		// leaving out the first pixel column of the cell.
		int singleW=image.getWidth()/xCutNum;
		int singleH=image.getHeight()/yCutNum;
		src.left=singleW*xC+1;
		src.top=singleH*yC+1;
		src.right=singleW*xC+singleW;
		src.bottom=singleH*yC+singleH;

		float scaleX = 1, scaleY = 1;
		
		// When mirrored, the destination spans -x-w to -x, so scale(-1, 1) returns it to x..x+w.
		if(!sx) {
			scaleX = -1;
			dst.left = (int) (-x_ - w_);
			dst.right = (int) -x_;
		}
		else {
			dst.left = x_;
			dst.right = w_ + x_;
		}
		if(!sy){
			scaleY=-1;
			dst.top=(int)(-y_-h_);
			dst.bottom=(int)-y_;
		}
		else{
			dst.top = y_;
			dst.bottom = h_ + y_;
		}
		
		canvas.save();
		canvas.scale(scaleX, scaleY);
		canvas.rotate(rotate,(w_/2+x_)*scaleX,(h_/2+y_)*scaleY);
		canvas.drawBitmap(image, src, dst, paint);
		canvas.setDensity(DisplayMetrics.DENSITY_HIGH);//Scale
		canvas.restore();
	}
	
	/****************************
	 * 文字列を指定の位置に表示
	 ****************************/
	public void draw(String str, float x_, float y_, int size, float rotate, boolean sx, boolean sy, int alpha,boolean show,int justify,float lastX,Canvas canvas){
		if(!show){
			return;
		}
		//1文字ずつに分解
		char[] s=str.toUpperCase().toCharArray();
		
		//表示サイズ
		int fontSizeH = size;
		// Glyph width is size / 1.3 truncated: size 65 gives 50 units per character. CENTERING
		// centres the text between x_ and lastX, RIGHT_JUSTIFY ends it at lastX, and any other
		// value keeps x_ as the left edge; "1,000,000" right-justified to 468 starts at 468 - 9 *
		// 50 = 18.
		int fontSizeW = (int)(size / FONT_RATIO);

		//表示位置
		if(justify==CENTERING){
			//中央詰め
			x_=(x_+lastX)/2-s.length*fontSizeW/2;
		}else if (justify==RIGHT_JUSTIFY) {
			//右詰め
			x_=lastX-s.length*fontSizeW;	
		}
				
		//描画処理
		int num,x_Csv,y_Csv;
		// Each character keeps its slot i even when it is neither a digit nor a comma, so other
		// characters leave a blank gap.
		for(int i=0;i<s.length;i++){
			//数字
			if(s[i]>='0'&& s[i]<='9'){
				// Digits 0 to 9 map to columns 0 to 9 of the 11-column, one-row sheet; column 10
				// holds the comma.
				num=s[i]-'0';
				x_Csv=num%NUM_IMAGE_WIDTH;
				y_Csv=num/NUM_IMAGE_WIDTH;
				draw(numImage,x_+i*fontSizeW,y_,fontSizeW,fontSizeH,0,sx,sy,NUM_IMAGE_WIDTH,NUM_IMAGE_HEIGHT,x_Csv,y_Csv,alpha,show,canvas);
			}
			//カンマ
			if(s[i]==','){
				draw(numImage,x_+i*fontSizeW,y_,fontSizeW,fontSizeH,0,sx,sy,NUM_IMAGE_WIDTH,NUM_IMAGE_HEIGHT,10,0,alpha,show,canvas);
			}			
		}
	}	
	
	
	
	/**
	 * Builds the decimal text with a comma before each group of three digits, then passes it to
	 * the string draw.
	 */
	public final void draw(int n,float x_,float y_,int size,boolean sx,boolean sy,int alpha,boolean show,int justify,int lastX,Canvas canvas){
		String stringNum="";
		int num=n;	
			
		//桁数を数える
		int keta=0;
		// Zero and negative values count 0 digits; zero is written as "0" below, while a negative
		// number yields an empty string and draws nothing.
		while(num>=1){
			keta+=1;
			num/=10;
		}
		
		num=n;
		int upNum;

		//文字列の作成
		for(int i=keta;i>=1;i--){							
			upNum=num/(int)Math.pow(10, i-1);
			stringNum=stringNum.concat(""+upNum);
			
			//カンマをつける
			if(i%3==1 && i!=1){
				stringNum=stringNum.concat(",");
			}
			
			num-=upNum*Math.pow(10, i-1);
		}
		
		if(n==0){
			stringNum=stringNum.concat("0");
		}	
		
		draw(stringNum,x_,y_,size,0,sx,sy,alpha,show,justify,lastX,canvas);
	}
	/**
	 * Same as the int version for long counts; each power of ten is computed as a double and cast
	 * back to long before dividing.
	 */
	public final void draw(long n,float x_,float y_,int size,boolean sx,boolean sy,int alpha,boolean show,int justify,int lastX,Canvas canvas){
		String stringNum="";
		long num=n;	
			
		//桁数を数える
		int keta=0;
		while(num>=1){
			keta+=1;
			num/=10;
		}
		
		num=n;
		int upNum;

		//文字列の作成
		for(int i=keta;i>=1;i--){							
			upNum=(int)(num/(long)Math.pow(10, i-1));
			stringNum=stringNum.concat(""+upNum);
			
			//カンマをつける
			if(i%3==1 && i!=1){
				stringNum=stringNum.concat(",");
			}
			
			num-=upNum*Math.pow(10, i-1);
		}
		
		if(n==0){
			stringNum=stringNum.concat("0");
		}	
		
		draw(stringNum,x_,y_,size,0,sx,sy,alpha,show,justify,lastX,canvas);
	}
	
/*****************************************************
 * 各種ゲッター
 *****************************************************/
 /** ~return int 基準画面幅を取得 */
    public static int getBaseDisplayWidth() { return BASE_DISPLAY_WIDTH; }
    /** ~return int 基準画面縦幅を取得 */
    public static int getBaseDisplayHeight() { return BASE_DISPLAY_HEIGHT; }
    /** ~return float 実際の画面サイズに対する基準縦横サイズの比率 */
    public static float getDisplayFractionWidth() {
    	// Example: a 720-pixel-wide surface gives 1.5; the same ratio scales heights, so the
    	// 800-unit base height maps to 1200 pixels whatever the real height.
    	return displayWidth / (float)BASE_DISPLAY_WIDTH;
    }
	
 /*****************************************************
  * 画面外の描画を省くメソッド群
  *****************************************************/

	/****************************
	 * ~return boolean
	 * 四隅のいずれかが画面内にあるかを判定する
	 ****************************/
	private boolean isDisplayDraw(float x_, float y_, int w_, int h_) {
		if (!(x_ >= 0 && x_ <= displayWidth && y_ >= 0 && y_ <= displayHeight)
		&& !(w_ + x_ >= 0 && w_ + x_ <= displayWidth 
		&& y_ >= 0 && y_ <= displayHeight) 
		&& !(x_ >= 0 && x_ <= displayWidth 
		&& h_ + y_ >= 0 && h_ + y_ <= displayHeight)
		&& !(w_ + x_ >= 0 && w_ + x_ <= displayWidth 
 		&& h_ + y_ >= 0 && h_ + y_ <= displayHeight)) return false;
		return true;
	}
	
	/****************************
	 * ~return BitmapDrawable
	 * 画像をリサイズする
	 ****************************/
	private BitmapDrawable resize(Bitmap image, int x_, int y_, int w_, int h_,Canvas canvas) 
	{
		// The bounds decide where BitmapDrawable.draw paints and how the bitmap is stretched to
		// fill them.
		BitmapDrawable drawable = new BitmapDrawable(image);
		drawable.setBounds(x_, y_, x_ + w_, y_ + h_);
		return drawable;
	}	
	
	
	/*****************************************************
	 * デバッグリストを登録するメソッド
	 *****************************************************/
	public static void addDebug(String word) {
		// Throws NullPointerException before the first DrawViewManager is built or after Destroy,
		// since debugList is static and only the constructor creates it.
		debugList.add(word);
	}
	
	/*****************************************************
	 * デバッグ表示用のペイントを設定するメソッド
	 *****************************************************/
	private void debug(Canvas canvas, String word, int x, int y) {
		paint.setTextSize(16f);
		paint.setColor(Color.RED);
	    paint.setAntiAlias(true);
	}
	
}
