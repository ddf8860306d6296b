/*
 * Draws a wheel of twelve petal bitmaps rotated around a fixed pivot on a transparent SurfaceView,
 * and turns vertical drags and taps into wheel rotation and petal selection. Touch events store
 * down and current points in RotateManager. While a drag is active, a background thread turns
 * those points into angles, copies entries from the full valueList into the twelve displayList
 * slots as petals come into view, and paints through doDraw. A tap is mapped to a value index by
 * angle, saved as the selection in DrawingState, and replayed by RotateAnim as synthetic touch
 * events so the wheel turns the same way a drag does. setDataList must run before any draw or tap,
 * because displayList and valueList start null and both the UI thread and the drawing thread read
 * them.
 */
package com.priravia.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;

import com.priravia.R;
import com.priravia.utils.BitmapUtils;
import com.priravia.utils.DialogUtils;
import com.priravia.utils.Lists;
import com.priravia.utils.Maps;
import com.priravia.utils.TextRect;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MassiveWheelWidget extends SurfaceView implements SurfaceHolder.Callback, Runnable{
	
	private static final int AMBIGOUS_TOUCH_INTERVAL = 500;
	
	private SurfaceHolder surfaceHolder;
	private Thread drawingThread;
	/**
	 * Guarded by drawingLockObj; while true, the drawing thread waits at the top of its loop
	 * instead of redrawing.
	 */
	private boolean drawingSuspended;
	/**
	 * Monitor for drawingSuspended; resumeDrawing calls notifyAll on it to wake the waiting
	 * thread.
	 */
	private Object drawingLockObj;
	private GestureDetector gestureDetector;
	
	/**
	 * The four matrices are reused for every petal in doDraw and reset before each use, so each
	 * petal starts from a clean transform.
	 */
	private Matrix petalTransform;
	private Matrix indicatorTransform;
	private Matrix textTransform;
	private Matrix notificationTransform;
	private Matrix pointTransform = new Matrix();
	
	/**
	 * Cleared while the data or notification counts are replaced so that onTouchEvent ignores
	 * input until the redraw has finished.
	 */
	private boolean rotationEnabled;
	private boolean ambiguousTouch = false;
	
	/**
	 * Animation started by the last accepted tap; set back to null in its onRotateEnd. While it is
	 * non-null, onTouchEvent uses raw coordinates instead of projecting them onto the petal line.
	 */
	private RotateAnim ra;
	
	private int surfaceViewHeight;
	private int surfaceViewWidth;
	
	private float petalLeft;//花瓣图片的起始位置
	private float petalTop;//花瓣图片的起始位置
	private float screenWidth;//屏幕宽度
	private float screenHeight;//屏幕高度

	private MassivWheelListener listener;
	
	private PopupWindow popup;
	
	/**
	 * Holds bitmaps, paints and selection state, and gives each petal its look while it is being
	 * drawn.
	 */
	private DrawingState drawingState;
	
	public enum DateIndicator {TODAY, YESTERDAY, NONE};
	
  /**
   * Titles in this list are drawn with the offline text style, and tapping one first shows the
   * confirmation dialog in onPetalClicked.
   */
  private List<String> onlineDataList;
	
	public MassiveWheelWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MassiveWheelWidget(Context context) {
		super(context);
		init();
	}
	
	public String[] getDataList(){
		// Returns the stored array itself, so changes made by the caller also reach the wheel.
		return valueList;
	}
	
	
	/**
	 * 取数据列表的前6个和后6个元素组成12个显示花瓣
	 * @param valueList
	 * @return
	 */
	private String[] buildDisplayList(String[] valueList) {
	  //首尾各取一半
	  String[] firstHalf = Arrays.copyOfRange(valueList, 0, 6);
	  // Needs at least six entries; setDataList makes sure there are twelve. Example with 15
	  // values v0..v14: the result is v0..v5 followed by v9..v14, so slot 11 holds the last value
	  // and sits next to slot 0 on the circle. With exactly 12 values the result has the same
	  // order as the input.
	  String[] secondHalf = Arrays.copyOfRange(valueList, valueList.length - 6, valueList.length);
	  String[] retList = new String[12];
	  System.arraycopy(firstHalf, 0, retList, 0, 6);
	  System.arraycopy(secondHalf, 0, retList, 6, 6);
	  for(int i = 0; i < retList.length; i ++){
	    if(retList[i] == null){
	      retList[i] = "";
	    }
	  }

    return retList;
	}

  public void setRotationEnabled(boolean rotateEnabled){
    this.rotationEnabled = rotateEnabled;
  }
	
	/**
	 * Maps a petal title to its unread count. doDraw looks up every displayed title, so each one
	 * needs an entry. Titles that appear more than once share one entry.
	 */
	private HashMap<String, Integer> notificationsMap;
	
	/**
	 * Counts are matched to valueList by position, so nl[i] belongs to valueList[i]. Rotation is
	 * turned off while the map is rebuilt and the wheel is redrawn on the calling thread.
	 */
	public void setNotificationList(Integer[] nl){
	  setRotationEnabled(false);//先行禁止滚动
	  resetNotificationsMap();
	  
	  // The loop follows nl.length, so nl must not be longer than valueList.
	  for(int i = 0; i < nl.length; i ++){
	    notificationsMap.put(valueList[i], nl[i]);
	  }
	  
    doDraw(rotateManager.getCurrentAngle());
  
		setRotationEnabled(true);// 恢复滚动
  }
  
  public void setOnlineDataList(List<String> ol){
    this.onlineDataList = ol;
  }
	
  /**
   * 
   * @param dl
   * @throws IllegalArgumentException
   */
  public void setDataList(String[] dl) throws IllegalArgumentException{
    if(dl.length < 12){
      throw new IllegalArgumentException("list size for petals must exceeds 12");
    }
    setRotationEnabled(false);
    
    for(int i = 0; i < dl.length; i ++){
      // This changes the caller's array in place.
      dl[i] = dl[i] == null ? "" : dl[i];
    }
    
    this.valueList = dl;
    this.displayList = buildDisplayList(valueList);

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("wheelDataList", TextUtils.join(",", valueList));
    editor.apply();
    
    // The map must be reset before the draw below, because doDraw looks up a count for every
    // displayed title.
    resetNotificationsMap();
    // Moves all angles back to zero so the wheel position matches the new displayList, which was
    // rebuilt starting from index 0.
    rotateManager.reset();
    
    doDraw(rotateManager.getCurrentAngle());
    // Leaves the drawing thread parked until the next touch down.
    suspendDrawing();
    setRotationEnabled(true);//绘制之后开始滚动
  }

	public void setCallback(MassivWheelListener l){
		this.listener = l;
	}
	
	/**
	 * Rotates the data so the given title is first, then reports the click. A null or empty title
	 * falls back to valueList[0]. The recursion is only one level deep, since it happens only when
	 * valueList[0] is non-empty; otherwise nothing is done.
	 */
	public void tapOnPetal(String title){
		if(title != null && !title.isEmpty()){
			setDataWithStartPoint(title);
			onPetalClicked(title);
		} else {
			if(valueList[0] != null && !valueList[0].isEmpty()){
			  tapOnPetal(valueList[0]);
			}
		}
	}
	
	/**
	 * Dialog handler that acts only when the OK button id is clicked. It turns off the offlineMode
	 * preference, empties the online list, redraws, and then passes the petal on to the listener.
	 */
	private class switchOffOfflineModeDialogListener implements DialogInterface.OnClickListener{
	  
	  private String petalValue;
	  
	  public switchOffOfflineModeDialogListener(String petalValue){
	    this.petalValue = petalValue;
	  }

    @Override
    public void onClick(DialogInterface dialog, int what) {
      if (what == R.id.dialogButtonOK) {
        //Clear the  offline mode
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("offlineMode", false);
        editor.apply();

        //Empty the online supported data list, so all data can be played. Don't worry about the data online or not.
        onlineDataList.clear();
        
        //Redraw the wheel
        doDraw(rotateManager.getCurrentAngle());
        
        listener.onPetalClicked(petalValue);
      }
    }
	  
	}
	
	/**
	 * Titles in onlineDataList go through a confirmation dialog first; all other titles go
	 * straight to the listener. setCallback must have been called before any tap arrives.
	 */
	private void onPetalClicked(String petalValue) {
	  if(onlineDataList.contains(petalValue)){
	    DialogUtils.showOkayCancelAlert(getContext(), 
	        getContext().getString(R.string.switch_off_offline_mode),
	        getContext().getString(R.string.alert_notice), 
	        getContext().getString(R.string.offline_mode_text),
	        new switchOffOfflineModeDialogListener(petalValue), null, this);
	  } else {
	    listener.onPetalClicked(petalValue);
	  }
  }
	
	/**
	 * Moves the selected petal of the current selection category to the front of the data. Returns
	 * false and changes nothing when that category has no selection.
	 */
	public boolean setDataWithPlayingPoint(){
		String selectedTitle = drawingState.getSelectedPetal();
		boolean hasSelection = false;
		if(selectedTitle != null){
			setDataWithStartPoint(selectedTitle);
			hasSelection = true;
		}
		return hasSelection;
	}
	

	/**
	 * Rotates valueList to the left so that title comes first. Example: with 14 values a..n and
	 * title c at index 2, the second copy puts c..n in slots 0..11 and the first puts a and b in
	 * slots 12 and 13. An unknown title counts as index 0, which applies the current list again
	 * and still resets the rotation. A null or empty title does nothing.
	 */
	public void setDataWithStartPoint(String title){
		if(title == null || title.isEmpty()){
			return ;
		}
		
		int targetIdx = Arrays.asList(valueList).indexOf(title);
		targetIdx = targetIdx == -1 ? 0 : targetIdx;
		if(targetIdx == 0){
			setDataList(valueList);
		} else {
			String[] resultVluaList = new String[valueList.length];
			System.arraycopy(valueList, 0, resultVluaList, resultVluaList.length - targetIdx , targetIdx);
			System.arraycopy(valueList, targetIdx, resultVluaList, 0, resultVluaList.length - targetIdx);
			setDataList(resultVluaList);
		}
	}
	
	/**
	 * Sets the count of every current title to 0. Entries for titles from earlier lists stay in
	 * the map.
	 */
	private void resetNotificationsMap() {
    for(int i = 0; i < valueList.length; i ++){
      notificationsMap.put(valueList[i], 0);
    }
  }
	
	/**
	 * DrawingState must be built before petalTop is computed, because loading its petal bitmap is
	 * what sets the petal height. Drawing starts suspended, and the thread itself is started
	 * later, in surfaceCreated.
	 */
	private void init(){
		Measures measures = Measures.getInstance(getContext());
		drawingState = new DrawingState(getContext());
		notificationsMap = Maps.newHashMap();
		
		screenWidth = measures.getScreenWidth();
		screenHeight = measures.getScreenHeight();
		
		textTransform = new Matrix();
		notificationTransform = new Matrix();
		
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
			
      // Accepts a tap only inside the wheel's radius. It finds the tap's angle from the horizontal
      // ray running from the pivot toward x = 0, turns that angle into a value index, records the
      // selection, and starts the rotate animation.
      @Override
      public boolean onSingleTapUp(MotionEvent me) {
        //Suspend the drawing thread
        suspendDrawing();
      
        PointF tapP = new PointF(me.getX(), me.getY());
        PointF refP = new PointF(0, measures.getWheelPivot().y);
        if(inSingleTapAllowedRegion(tapP)){
        	// A tap exactly on the pivot's y line leaves both flags false.
        	boolean tappingPointAboveCentral = tapP.y < refP.y ? true : false;
        	boolean clockwiseRotation = tapP.y > refP.y ? true : false;
        	// Always between 0 and 180 degrees, because it comes from acos; the side of the wheel
        	// is carried separately by tappingPointAboveCentral.
        	float tappedAngle = rotateManager.getTappedAngle(tapP, refP);
        	
        	int tappedValueIndex = findTapValueIndex(tappedAngle, tappingPointAboveCentral);
        	
        	if(tappedValueIndex != -1){
          		String tappedTitle = valueList[tappedValueIndex];
      			if(tappedTitle != null && !tappedTitle.isEmpty()){
      				drawingState.setSelectedTitle(tappedTitle);
      				PointF normalizedTapPoint = normalizeXY(tapP, tappedAngle, tappingPointAboveCentral);
      				// The animation moves a synthetic pointer from the normalized point toward the
      				// reference point (0, pivot y).
      				ra = new RotateAnim(normalizedTapPoint.x, normalizedTapPoint.y, refP.x, refP.y, clockwiseRotation);
      				ra.setListener(new RotateAnimListener() {
      					
      					@Override
      					public void onRotateStart() {
      					}
      					
      					@Override
      					public void onRotateEnd() {
      						ra = null;
      					}
      				});
      				ra.start();
      				
	                // The click is reported right after the animation starts, not when it ends.
	                onPetalClicked(drawingState.getSelectedPetal());
      			}
        	}
        	
        }
        // Returning true makes onTouchEvent skip its own handling of this event, so the ACTION_UP
        // of a tap does not reach rotateManager.stop().
        return true;
      }

      // Compares squared distances, so no square root is needed. Example: petal width 200, central
      // control 120 (half is 60) and padding 20 give a radius of 240, squared 57600. A tap at dx
      // 150, dy 180 gives 22500 + 32400 = 54900, which is inside.
      private boolean inSingleTapAllowedRegion(PointF tapP){
        Measures measures = Measures.getInstance(getContext());
        
        float budOffset = measures.getCentralPlayCtlDimens()/2;
        float touchPadding = getResources().getDimensionPixelSize(R.dimen.touch_padding);
        
        PointF pivot = measures.getWheelPivot();
        
        float dx = Math.abs(pivot.x - tapP.x);
        float dy = Math.abs(pivot.y - tapP.y);
        
        // 触摸点和中心点之间的距离的平方
        float tapPointOffsetToPivotSquare = dx*dx + dy*dy;
        // 主区域半径减去内边距
        float allowableLength = drawingState.getPetalWidth() + budOffset - touchPadding;
        float allowableLengthSqaure = allowableLength * allowableLength;
        return tapPointOffsetToPivotSquare < allowableLengthSqaure;
      }
		});
		petalTransform = new Matrix();
		indicatorTransform = new Matrix();
		
		// The pivot is fixed when the widget is created and is never updated.
		rotateManager = new RotateManager(measures.getWheelPivot());
		// 设置花瓣左上角顶点坐标
		petalTop = measures.getWheelPivot().y - drawingState.getPetalHeight()/2;
		// Places the petal's left edge a full container width plus half the central control to the
		// left of the screen's right edge.
		petalLeft = screenWidth - measures.getCentralPlayCtlDimens()/2 - Measures.getInstance(getContext()).getPetalContainerMaxWidth();
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);  
		
		// The surface sits on top and is transparent, so areas that doDraw clears show the views
		// behind it.
		setZOrderOnTop(true);
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		drawingSuspended = true;
		drawingLockObj = new Object();
		// Keyed by NonTouchables ordinal, with one region for each code.
		nonTouchables = new SparseArray<Region>();
		onlineDataList = Lists.newImmutableEmptyList();
	}
	
	private SparseArray<Region> nonTouchables;
	
	/**
	 * The first region given for a code is kept; later calls with the same code are ignored until
	 * removeNonTouchable runs.
	 */
	public void addNonTouchable(NonTouchables code, Region region){
	  if(!hasNonTouchable(code)){
	    nonTouchables.append(code.ordinal(), region);
	  }
	}
	
	public void removeNonTouchable(NonTouchables code){
    if(hasNonTouchable(code)){
      nonTouchables.remove(code.ordinal());
    }
  }
	
	public void resetNonTouchables() {
	  for(NonTouchables nontouchableCode : NonTouchables.values()){
	    nonTouchables.remove(nontouchableCode.ordinal());
	  }
  }
	
	private boolean hasNonTouchable(NonTouchables code){
	  return nonTouchables.indexOfKey(code.ordinal()) >= 0;
	}
	
	/**
	 * Finds the start point for the tap animation. It works out which 30-degree petal sector the
	 * tap falls in, relative to the wheel's current offset, then rotates (petalLeft, pivot y)
	 * about the pivot by that sector's reference angle. If the reference angle is not strictly
	 * between 0 and 90 degrees, the original tap point is returned unchanged.
	 */
	protected PointF normalizeXY(PointF tappedPoint, float tappedAngle, boolean tappedAbove){
		PointF retPoint = new PointF();

		float pureOffsetAngle = rotateManager.getCurPureOffsetAngle();
		float offsetAngle = Math.abs(pureOffsetAngle);
		
		// Uses the parity of the number of 15-degree half steps in the offset. Example: offset 40
		// gives floor(40/15) = 2, which is even, so true; offset 20 gives 1, which is odd, so
		// false.
		boolean absAbove = Math.floor(offsetAngle/15)%2 == 0 ? true : false;
		// For a negative offset the parity result is flipped.
		boolean above = pureOffsetAngle >= 0 ? absAbove : (absAbove ? false : true);
		
		//当前偏移角度
		float offset = offsetAngle % 15;
		// Reduces the offset to a distance inside one half sector. Example: pure offset 20 gives
		// above false with a positive offset, so offset becomes 15 - 5 = 10. A zero offset forces
		// 0.
		if(!above && pureOffsetAngle > 0 || above && pureOffsetAngle < 0){
			offset = 15 - offset;
		} else if (pureOffsetAngle == 0) {
			offset = 0;
		}
		
		// Angle for making calculate angle of rotate anim.
		double referenceAngle = 0D;
		//选中角度区间的索引
		int idx = -1;
		
    // Tap on the same side as the sector boundary. Example: offset 10 and tapped angle 50 give
    // bound 25, idx floor(25/30) + 1 = 1, and reference angle 30 + 10 = 40.
    if (tappedAbove && above || !tappedAbove && !above) {
			float bound = (15 + offset);
			idx = tappedAngle <=  bound ? 0 : (int) FloatMath.floor((tappedAngle - bound)/30)+1 ;
			referenceAngle = 30.0 * idx + offset;
		} else if(tappedAbove && !above || !tappedAbove && above) {
			// Tap on the opposite side: the boundary moves closer by the offset, and the offset is
			// subtracted from the reference angle.
			float bound = (15 - offset);
			idx = tappedAngle <=  bound ? 0 : (int) FloatMath.floor((tappedAngle - bound)/30)+1 ;
			referenceAngle = 30.0 * idx - offset;
		}
	
		if(idx != -1){
      referenceAngle = Math.abs(referenceAngle);
      // The first sector's reference is the offset itself.
      referenceAngle = idx == 0 ? Math.abs(offset) : referenceAngle;

			Matrix transform = new Matrix();
			// && binds tighter than ||. A tap above gives a positive rotation; otherwise the angle
			// is measured the other way round, as 360 minus the reference.
			if (idx == 0 && above || tappedAbove) {
				transform.setRotate((float) referenceAngle, rotateManager.getPivotPoint().x,
						rotateManager.getPivotPoint().y);
			} else if (idx == 0 && !above || !tappedAbove) {
				transform.setRotate((float) (360 - referenceAngle), rotateManager.getPivotPoint().x,
						rotateManager.getPivotPoint().y);
			}
			
			float[] transformedPoint = new float[2];
			float[] src = new float[] {petalLeft, rotateManager.pivot.y};
			transform.mapPoints(transformedPoint, src);
			
			if(referenceAngle <= 0 || idx == -1 || referenceAngle >= 90){
				//do nothing, let it as is, since not valid
			} else {
				retPoint.y = transformedPoint[1];
				retPoint.x = transformedPoint[0];
				tappedPoint = retPoint;
			}
		}
		
		return tappedPoint;
	}
	
	/**
	 * 根据点击角度获得被点击花瓣在数据列表中的index
	 * @param tappedAngle
	 * @param tappingPointAboveCentral
	 * @return -1 表示没有找到
	 */
	private int findTapValueIndex(float tappedAngle, boolean tappingPointAboveCentral){
  	// Works in a signed frame where angles above the pivot are positive. Example: rotation 40
  	// gives pureDir -1, offsetIdx (40 + 15) / 30 = 1, reference index n - 1, positionOffset 55 %
  	// 30 = 25, and lower bound -5. A tap 20 degrees above falls in [-5, 25] and gives n - 1. A tap
  	// 10 degrees below (-10) falls in [-35, -5] on the second loop with i = 1 and gives n - 2.
  	float currentRotateAngle = rotateManager.getCurPureOffsetAngle();
  
  	int pureDir = currentRotateAngle > 0 ? -1 : 1;
  
    // Adding 15 before the integer division rounds to the nearest whole petal step.
    int offsetIdx = (Math.abs((int)currentRotateAngle) + 15) / 30;
    int referenceValueIndex = circleIndex(pureDir * offsetIdx, valueList.length);
  	int positionOffset = (int)(Math.abs(currentRotateAngle) + 15) % 30;
  
	  float tappedAngleWithDir = tappingPointAboveCentral ? tappedAngle : -tappedAngle;
  
	  float refAngleLowerBound = currentRotateAngle > 0 ? positionOffset - 30 : - positionOffset;
    // With no partial offset, the first sector is centred on the reference line, spanning -15 to
    // 15.
    refAngleLowerBound = positionOffset == 0 ? -15 : refAngleLowerBound;
	  for(int i = 0; i < 4; i ++){
		  float lower = refAngleLowerBound + i * 30;
		  float uper = lower + 30;
		  if(tappedAngleWithDir >= lower && tappedAngleWithDir <= uper){
		    return circleIndex(referenceValueIndex + i, valueList.length);
		  }
	  }
  
	  for(int i = 0; i < 4; i ++){
		  float lower = refAngleLowerBound - i * 30;
		  float uper = lower + 30;
		  if(tappedAngleWithDir >= lower && tappedAngleWithDir <= uper){
		    return circleIndex(referenceValueIndex - i, valueList.length);
		  }
	  }
  
   // Reached only when the tap lies outside all the sectors checked on either side.
   return -1;
  }
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		surfaceViewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		surfaceViewWidth = (int)(screenWidth + screenHeight/12 + drawingState.getPetalWidth() * 6/7);
		setMeasuredDimension(surfaceViewWidth, surfaceViewHeight);
	}


  /**
	 * 播放类型
	 *
	 */
  public static class PlayTypes{
    public static int TTS = 1;
    public static int IN_LIST = 21;
    public static int SHUFFLE_IN_HIDE = 14;
    public static int ORDERED_IN_HIDE = 12;
    public static int ALL_IN_HIDE = 13;
  }
  
  /**
   * Each constant's ordinal is its key in nonTouchables.
   */
  public static enum NonTouchables {
    /** 开始菜单 **/
    START_MENU,
    /** 子级菜单 **/
    SUB_MENUS,
    /** 一级菜单 **/
    PRIMARY_MENUS,
    /** 拖动条 **/
    SEEK_BAR,
    /** 主区播放控制区 **/
    CENTRAL_PLAY;
  }

	/**转轮拖动的管理类，负责角度计算和刷新索引 **/
	private RotateManager rotateManager;
	
	public PopupWindow getPopup() {
		return popup;
	}
	
	public interface MassivWheelListener{
		void onPetalClicked(String tappedValue);
	}
	
	/**
	 * Replays a tap as a drag: one synthetic ACTION_DOWN, then ACTION_MOVE events every
	 * refereshRateInMilli ms posted through a Handler, then ACTION_UP, all sent to onTouchEvent.
	 * The no-argument Handler binds to the looper of the thread that creates it, which is the tap
	 * callback's thread here. The events are obtained without setting a source, so the touchscreen
	 * check in onTouchEvent, which drops finger input during the animation, does not apply to
	 * them.
	 */
	public class RotateAnim {
	
		private int refereshRateInMilli;
		private Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_MIMIC_MOVE:
					update();
					break;
				}
			};
		};
		
		private float changeRateInX;
		private float changeRateInY;
		private RotateAnimListener listener;
		
		private float tapX;
		private float tapY;
		private float curX;
		private float curY;
		private float endX;
		private float endY;
		private boolean clockwise;
		
		private long downTime;
		private boolean animInProgress = false;
		
		//x0,y0是起点, xm,ym是终点
		public RotateAnim(float x0, float y0, float xm, float ym, boolean clockwise){
			tapX = x0;
			tapY = y0;
			curX = x0;
			curY = y0;
			endX = xm;
			endY = ym;
			this.clockwise = clockwise;
			
			refereshRateInMilli = 5;
			
			// The step in y is one six-hundredth of the screen height, for example 2 px every 5 ms
			// on a 1200 px screen.
			float defChangeRate = screenHeight / 600;
			setChangeRate(defChangeRate);
		};
	
		public boolean isRotating(){
			return animInProgress;
		}
		
		public void setListener(RotateAnimListener l){
			listener = l;
		}
		
		public void setRefereshRate(int refereshRateInMilli){
			this.refereshRateInMilli = refereshRateInMilli;
		}
		
		private void setChangeRate(float changeRate){
			this.changeRateInY = changeRate;
			// Scales the x step by the ratio of the x and y distances, so the pointer moves along
			// a straight line toward the end point.
			this.changeRateInX = changeRateInY * Math.abs(curX - endX) / Math.abs(curY - endY);
		}
		
		// Update the draw.
		// 通过Y值的变换来导致X变化。
		private void update(){
			// Stops once the pointer leaves the screen vertically or gets within 5 px of the end
			// y. It then sends ACTION_UP at the end point, which commits the angle through
			// rotateManager.stop().
			if(curY < 0 || curY > Measures.getInstance(getContext()).getScreenHeight() || Math.abs(curY - endY) < 5){
				handler.removeMessages(MSG_MIMIC_MOVE);
				long upTime = SystemClock.uptimeMillis();
				MotionEvent me = MotionEvent.obtain(upTime, upTime, MotionEvent.ACTION_UP, endX, endY, 0);
				onTouchEvent(me);
				animInProgress = false;
				listener.onRotateEnd();
			} else {
				// A clockwise run starts from a tap below the pivot, so y decreases toward the
				// pivot line; otherwise y increases.
				curY = clockwise ? (curY - changeRateInY) : (curY + changeRateInY);
				// x always decreases, moving toward endX, which is 0 for taps.
				curX -=  changeRateInX;
				long eventTime = SystemClock.uptimeMillis();
				
				MotionEvent me = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, curX, curY, 0);
				onTouchEvent(me);
				handler.sendEmptyMessageDelayed(MSG_MIMIC_MOVE, refereshRateInMilli);
			}
		}

		public void start(){
			animInProgress = true;
			listener.onRotateStart();
			
			// A tap already within 5 px of the end y sends no events and ends at once.
			if(Math.abs(tapY - endY) < 5){
				animInProgress = false;
				listener.onRotateEnd();
			} else {
				downTime = SystemClock.uptimeMillis();
				MotionEvent me = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, curX, curY, 0);
				onTouchEvent(me);
				update();
			}
		}
	}
	
	/**
	 * Turns a drag from downPoint to curPoint into an angle about the pivot and adds it to a base
	 * committed on the last stop(). curAngle wraps within 360 degrees for drawing, conAngle wraps
	 * within 30 degrees per value, and curPureOffsetAngle is never wrapped; it drives index
	 * refresh and tap mapping. displayIndex and valueIndex tell updateAndDraw which slot to refill
	 * from which value.
	 */
	private class RotateManager{
		
		private float preConAngle;
		private float conAngle;
	
		private float change;
		private float lastChange;
	
		private float lastPureOffsetAngle;
		
		//是否需要刷新显示索引
		private boolean refreshIsSet;
		
		/**pre angle describe current circumiference rotate angle value, 这里用于重设比较*/
		private float preAngle;
		/**current angle describe current circumiference rotate angle value **/
		private float curAngle;
		
		/**display item index: indicate which one the view should focus to show **/
		private int displayIndex;
		
		/**value's index: indicate which value should be put into the display item **/
		private int valueIndex;
		
		//记录此次滑动产生的偏移角度
		private float prePureOffsetAngle;

		private float curPureOffsetAngle;
		
		/**
		 * Keeps its last non-zero sign when the cross product is zero. reset() does not clear it,
		 * so it is 0 only before the first real movement.
		 */
		private int offsetDir;
	
		private PointF curPoint;
		private PointF downPoint;
	
		private PointF pivot;
		
		public RotateManager(PointF pivotPoint){
			this.pivot = pivotPoint;
			reset();
		}
		
		public int getDisplayIndex() {
			return displayIndex;
		}

		public int getValueIndex(){
			return valueIndex;
		}

		/**
		 * reset() leaves offsetDir unchanged.
		 */
		public void reset(){
			refreshIsSet = false;
			conAngle = 0F;
			preConAngle = 0F;
			change = 0F;
			lastChange = 0F;
			prePureOffsetAngle = 0F;
			curPureOffsetAngle = 0F;
			lastPureOffsetAngle = 0F;
			prePureOffsetAngle = 0F;
			preAngle = 0F;
			displayIndex = 0;
			valueIndex = 0;
			//current angle describe current circumiference rotate angle value 
			curAngle = 0F;
			
			resetOnPointerDown();
		}
		
		private void resetOnPointerDown(){
			downPoint = new PointF();
			curPoint = new PointF();
		}
		
		/**
		 * Returns false when there is no movement or no direction yet, which makes the drawing
		 * thread skip the redraw.
		 */
		public boolean setAngle(){
			float offsetAngle = getOffsetAngle(downPoint, curPoint, pivot);
			setOffsetDir();
			boolean result = false;
			
			if(offsetDir != 0 && offsetAngle != 0){
				setAngle(offsetDir, offsetAngle);
				result = true;
			}
			return result;
		}
		
		/**
		 * Only positive angle value or zero.
		 * @param angle
		 */
		public void setAngle(int dir, float angle){
			// The angle is always measured from the committed base, not added step by step.
			// Example: preAngle 350 plus a 20-degree drag gives 370, which wraps to curAngle 10.
			float offsetWithDir = dir * angle;

			float rawAngle = preAngle + offsetWithDir; 
			float rawConAngle = preConAngle + offsetWithDir;

			curAngle = translateAngle(rawAngle, displayList.length);
			conAngle = translateAngle(rawConAngle, valueList.length);
			curPureOffsetAngle =  prePureOffsetAngle + offsetWithDir;
			
			tryRefreshIndex();
		}
		
		public float getCurrentAngle() {
			return curAngle;
		}
		
		public float getCurPureOffsetAngle() {
			return curPureOffsetAngle;
		}

		//将角度限制在 0 到 30 * offset 之间
		private float translateAngle(float rawAngle, int offset){

			float total = 30 * offset;
			float retAngle = rawAngle;
			if(rawAngle > total){
				retAngle = rawAngle - total;
			} else if (rawAngle < 0){
				retAngle = total + rawAngle;
			}
			return retAngle;
		}
		
		/**
		 * @param tabP
		 * @param refP
		 * @return Always positive
		 */
		private float getTappedAngle(PointF tabP, PointF refP){
			float tappedAngle = 0F; 
			
			PointF pivot = rotateManager.getPivotPoint();
			//计算边cosC = (a平方 + b平方 - c平方) / 2ab 
			
			tappedAngle = rotateManager.getOffsetAngle(refP, tabP, pivot);
			
			return tappedAngle;
		}
		
		/**
		 * 以down为参考点，如果是叉乘大于0，表明当前的cur点在down的顺时针方向，否则在逆时针方向
		 */
		private void setOffsetDir(){
			float x0 = downPoint.x;
			float y0 = downPoint.y;
			float x1 = curPoint.x;
			float y1 = curPoint.y;
			float x2 = pivot.x;
			float y2 = pivot.y;
			  
			float crossProduct = (x0-x2)*(y1-y2)-(y0-y2)*(x1-x2);
			if(crossProduct > 0){
				offsetDir = 1;
			} else if(crossProduct < 0){
				offsetDir = -1;
			}
		}
		
		//根据余弦定理计算两点相对中心点的夹角（度）
		private float getOffsetAngle(PointF downPoint, PointF curPoint, PointF pivot){
			float aDx = curPoint.x - pivot.x;
			float aDy = curPoint.y - pivot.y;
			float bDx = downPoint.x - pivot.x;
			float bDy = downPoint.y - pivot.y;
			float cDx = curPoint.x - downPoint.x;
			float cDy = curPoint.y - downPoint.y;
			
			// 平方
			float aLengthTo2 = aDx*aDx + aDy*aDy;
			float bLengthTo2 = bDx*bDx + bDy*bDy;
			float cLengthTo2 = cDx*cDx + cDy*cDy;
			
			float angle = 0F;
			if(bLengthTo2 != 0 && aLengthTo2 != 0 && cLengthTo2 != 0){
				float cosC = (aLengthTo2 + bLengthTo2 - cLengthTo2) / (2 * FloatMath.sqrt(aLengthTo2) * FloatMath.sqrt(bLengthTo2));
				angle = (float) (Math.acos(cosC) * 180 / Math.PI);
			}
			
			return angle;
		}
		
		public PointF getPivotPoint(){
			return this.pivot;
		}
		
		public void setDownPoint(float x, float y){
			this.downPoint.set(x, y);
		}
		
		/**
		 * Called on ACTION_UP so the next drag adds to the angle reached now.
		 */
		public void stop(){
			prePureOffsetAngle = curPureOffsetAngle;
			preAngle = curAngle;
			preConAngle = conAngle;
		}
		
		public void setCurrentPoint(float x, float y){
			this.curPoint.set(x, y);
		}
		
		public boolean isRefreshSet() {
			return refreshIsSet;
		}

		// 累计的角度变化达到10度时刷新显示索引和数据索引
		public void tryRefreshIndex(){
			refreshIsSet = false;
			change += (curPureOffsetAngle - lastPureOffsetAngle);
			lastPureOffsetAngle = curPureOffsetAngle;
			
			if(Math.abs(change) < 10){
				return ;
			}
			
			//刷新原则，直接使用当前的偏移角度，来进行触发
			int displayRefereshOffset = (int) FloatMath.floor(curPureOffsetAngle / 30);
			int valueRefreshOffset = displayRefereshOffset;
			displayIndex = circleIndex(6 - displayRefereshOffset, 12);
			
			int curValueIndex = 0;
			if(valueRefreshOffset < 0){
				curValueIndex = circleIndex(Math.abs(valueRefreshOffset), valueList.length);
			} else if (valueRefreshOffset > 0){
				curValueIndex = circleIndex(valueList.length-valueRefreshOffset, valueList.length);
			}
			if(change > 0 ){
				valueIndex = circleIndex(curValueIndex - 6, valueList.length);
			} else if (change < 0){
				valueIndex = circleIndex(curValueIndex + 6, valueList.length);
			}
			lastChange = change;
			change = 0F;
			
			refreshIsSet = true;
		}
		
		public float getChange() {
			return lastChange;
		}

	}
	
	public void setInSelectionPetal(String title){
		drawingState.setSelectedTitle(title);
	}
	
	/**
	 * The main title is taken from the selection recorded for the playing category, so
	 * setInPlayingSuperCategory should be called first. The redraw runs on the calling thread.
	 */
	public void setInPlayingAudioTitle(String title){
		drawingState.setCurInPlayingAudioTitle(title);
		//刷新画面
		doDraw(rotateManager.getCurrentAngle());
	}
	
	public void setInPlayingSuperCategory(int superCategoryId){
		drawingState.setInPlayingSuperCategory(superCategoryId);
	}
	
	public void setInSelectionSuperCategory(int superCategoryId){
		drawingState.setInSelectionSuperCategory(superCategoryId);
	}
	
	public String getSelectedPetal(){
		return drawingState.getSelectedPetal();
	}
	
	public String getInPlayingMainTitle(){
		return drawingState.getInPlayingMainTitle();
	}
	
	public int getInPlayingSuperCatId(){
		return drawingState.getInPlayingSuperCatId();
	}
	
	public void resetRotateManager() {
		rotateManager.reset();
	}

	private final static int MSG_MIMIC_MOVE = 6;
	
	public interface RotateAnimListener{
		void onRotateStart();
		void onRotateEnd();
	}
	
	
	/**
	 * Works as a cursor: changeState(title) fills the in-draw fields that doDraw reads right after
	 * it for the same petal. Loading a bitmap also sets the petal or indicator size as a side
	 * effect, and the second bitmap loaded of each kind sets the final size.
	 */
	private class DrawingState {

	  private Context context;
    private TextRect textRect;
    private TextRect offlineTextRect;
    private TextRect selectedTextRect;
    private TextRect selectedTextRectSmall;
    private TextPaint notificationTextPaint;
    private TextPaint notificationHighlightTextPaint;
    private Paint imgPaint;
    private Bitmap flowerPetalBM;
    private Bitmap flowerPetalClickedBM;
    private Bitmap yesterdayIndicatorBM;
    private Bitmap todayInidcatorBM;
    private Bitmap dateIndicatorInDraw;
    
    private boolean hasIndicator;
    
    private float notificationTextPaddingTop = 0;
    private float notificationTextPaddingLeft = 0;
    
    private float dateIndicatorTop = 0;
    private float dateIndicatorLeft = 0;
    
    private float indicatorWidth;
    private float indicatorHeight;
    
    private float petalWidth;
    private float petalHeight;
    private float petalLongTextPaddingLeft;
    private float petalShortTextPaddingLeft;
    private float petalSuperShortTextPaddingLeft;
    private float petalTextMaxWidth;
    private float petalTextMaxHeight;

    private int inPlayingSuperCategory;
    private int inSelectionSuperCategory;
    
    private String inPlayingAudioTitle;
    private String inPlayingMainTitle;
    
    /**
     * Holds the selected title for each super category id.
     */
    private SparseArray<String> curSelectedTitle;
    
    private TextPaint notificationTextPaintInDraw;
    
    private Bitmap petalBitmapInDraw;
    
    private TextRect textRectInDraw;
    
    private String drawingText;
    
    public DrawingState(Context context){
      this.context = context;
      
      notificationTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      notificationTextPaint.setColor(context.getResources().getColor(R.color.color2));
      notificationTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.notification_text_size));
      
      notificationHighlightTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      notificationHighlightTextPaint.setColor(context.getResources().getColor(R.color.color5));
      notificationHighlightTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.notification_text_size));
      
      //Draw regular image
      imgPaint = new Paint();
      imgPaint.setAntiAlias(true);
      imgPaint.setDither(true);
      
      flowerPetalBM = getFlowerPetalBigmap(R.drawable.petal);
      flowerPetalClickedBM = getFlowerPetalBigmap(R.drawable.petal_clicked);
      
      todayInidcatorBM = getDateIndicatorBitmap(R.drawable.ic_today);
      yesterdayIndicatorBM = getDateIndicatorBitmap(R.drawable.ic_yesterday);
      
      inPlayingAudioTitle = "";
      inPlayingMainTitle = "";
      
      curSelectedTitle = new SparseArray<String>();
      
      drawingText = "";
      
      TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      textPaint.setColor(context.getResources().getColor(R.color.color5));
      textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.petal_text_size));
      textRect = new TextRect(textPaint);

      TextPaint offlineTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      offlineTextPaint.setColor(context.getResources().getColor(R.color.half_color5));
      offlineTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.petal_text_size));
      offlineTextRect = new TextRect(offlineTextPaint);
      
      TextPaint selectedTextPaintSmall = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      selectedTextPaintSmall.setColor(context.getResources().getColor(R.color.color2));
      selectedTextPaintSmall.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.petal_text_size_small));
      selectedTextRectSmall = new TextRect(selectedTextPaintSmall);
      
      TextPaint selectedTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      selectedTextPaint.setColor(context.getResources().getColor(R.color.color2));
      selectedTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.petal_text_size));
      selectedTextRect = new TextRect(selectedTextPaint);
            
    }
    
    public float getPetalWidth(){
      return petalWidth;
    }
    
    public int getInPlayingSuperCatId(){
      return inPlayingSuperCategory;
    }
    
    public String getInPlayingMainTitle(){
      return inPlayingMainTitle;
    }
    
    public String getSelectedPetal(){
      // Returns null when the current selection category has no selection.
      return curSelectedTitle.get(inSelectionSuperCategory);
    }
    
    public void setInPlayingSuperCategory(int superCatId){
      inPlayingSuperCategory = superCatId;
    }
    
    public void setCurInPlayingAudioTitle(String curTitle){
      // Stays empty when the playing category has no recorded selection.
      inPlayingMainTitle = curSelectedTitle.get(inPlayingSuperCategory);
      inPlayingMainTitle = inPlayingMainTitle == null ? "" : inPlayingMainTitle;
    	inPlayingAudioTitle = curTitle;
    }
    
    public Paint getNotificationTextPaintInDraw(){
      return notificationTextPaintInDraw;
    }
    
    private Rect getNotificationTextBounds(){
      Rect numberBounds = new Rect();
      // Measures "99" as the width of a two-digit count and moves the bounds to start at 0, 0.
      notificationTextPaint.getTextBounds("99", 0, 2, numberBounds);
      int width = numberBounds.width();
      int height = numberBounds.height();
      
      //For easy calculating, we think it always started with zero, zero
      return new Rect(0, 0, width, height);
    }
    
    /**
     * Scaling rules: if the bitmap fits on both sides, it is scaled by the smaller ratio; if it is
     * too big on both sides, by the larger ratio; if only one side is too big, by that side's
     * ratio. Example: max 40 and a bitmap 80 wide and 100 high give ratios 0.5 and 0.4, both below
     * 1, so 0.5 yields 40 × 50. The source bitmap is recycled once the scaled copy exists.
     */
    private Bitmap getDateIndicatorBitmap(int resId){
      Bitmap bm = BitmapUtils.getMemorySafeBitmapFromResource(context, resId);
      
      Measures measures = Measures.getInstance(context);
      
      float height = bm.getHeight();
      float width = bm.getWidth();
    
      float maxRadius = measures.getDateIndicatorMaxRadius();
      
      float scaleFactor = 0;
      float heightRatio = maxRadius / height;
      float widthRatio = maxRadius / width;  
      if(heightRatio >= 1 && widthRatio >= 1) {
        scaleFactor = heightRatio >= widthRatio ? widthRatio : heightRatio;//最小适应原则
      } else if (heightRatio <= 1 && widthRatio <= 1){
        scaleFactor = heightRatio <= widthRatio ? widthRatio : heightRatio;//最大适应原则
      } else if (heightRatio >= 1 && widthRatio <= 1){
        scaleFactor = widthRatio;//比例小的胜出
      } else if (heightRatio <= 1 && widthRatio >= 1){
        scaleFactor = heightRatio;
      }
      
      Matrix matrix = new Matrix();
      matrix.postScale(scaleFactor, scaleFactor);
      Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, (int)width, (int)height, matrix, true);
      
      indicatorWidth = width * scaleFactor;
      indicatorHeight = height * scaleFactor;
      
      bm.recycle();
      
      return resizedBitmap;
    }
     
    /**
     * Uses the same scaling rules as the date indicator, then sets petal size and text paddings
     * from the scaled size. It runs for the normal and the clicked petal, so the clicked bitmap's
     * values are the ones kept.
     */
    private Bitmap getFlowerPetalBigmap(int resId){
     
      Bitmap bm = BitmapUtils.getMemorySafeBitmapFromResource(context, resId);
      
      //读取对应的资源图片，通过高度和宽度计算出有效的比例系数
      Measures measures = Measures.getInstance(context);
      
      float height = bm.getHeight();
      float width = bm.getWidth();
    
      float maxHeight = measures.getPetalMaxHeight();
      float maxWidth = measures.getPetalMaxWidth();
      
      float scaleFactor = 0;
      float heightRatio = maxHeight / height;
      float widthRatio = maxWidth / width;  
      if(heightRatio >= 1 && widthRatio >= 1) {
        scaleFactor = heightRatio >= widthRatio ? widthRatio : heightRatio;//最小适应原则
      } else if (heightRatio <= 1 && widthRatio <= 1){
        scaleFactor = heightRatio <= widthRatio ? widthRatio : heightRatio;//最大适应原则
      } else if (heightRatio >= 1 && widthRatio <= 1){
        scaleFactor = widthRatio;//比例小的胜出
      } else if (heightRatio <= 1 && widthRatio >= 1){
        scaleFactor = heightRatio;
      }
      
      Matrix matrix = new Matrix();
      matrix.postScale(scaleFactor, scaleFactor);
      Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, (int)width, (int)height, matrix, true);
      
      petalWidth = width * scaleFactor;
      petalHeight = height * scaleFactor;
      
      petalLongTextPaddingLeft = measures.getPetalLongTextPaddingLeft(petalWidth);
      petalShortTextPaddingLeft = measures.getPetalShortTextPaddingLeft(petalWidth);
      petalSuperShortTextPaddingLeft = measures.getPetalSuperShortTextPaddingLeft(petalWidth);
      petalTextMaxWidth = measures.getPetalTextMaxWidth(petalWidth);
      petalTextMaxHeight = measures.getPetalTextMaxHeight(petalHeight);
      
      bm.recycle();
      
      return resizedBitmap;
    }
    
    private float getDateIndicatorTop(){
      // Zero means not computed yet. The value depends on petalTop, which is set in init after
      // this object is built, so it is computed on first use during drawing.
      if(dateIndicatorTop == 0){
        dateIndicatorTop = getDateIndicatorPaddingTop();
      }
  
      return dateIndicatorTop;
    }
  
    private float getDateIndicatorLeft(){
      if(dateIndicatorLeft == 0){
        dateIndicatorLeft = getDateIndicatorPaddingLeft();
      }
      
      return dateIndicatorLeft;
    }
     
    private float getDateIndicatorPaddingTop(){
      Measures measures = Measures.getInstance(context);
      return petalTop + measures.getIndicatorPaddingTop(petalHeight);
    }
  
    private float getDateIndicatorPaddingLeft(){
      Measures measures = Measures.getInstance(context);
      return petalLeft + measures.getIndicatorPaddingLeft(petalWidth);
    }
    
    /**
     * Used as the vertical offset from the petal's left-edge path, so it is measured across that
     * edge. Example: container 30 and text height 10 give 10 + (30 - 10) / 2 = 20.
     */
    private float getNotificationPaddingTop(){
      Rect bounds = getNotificationTextBounds();
      
      int textHeight = bounds.height();
      
      Measures measures = Measures.getInstance(context);
      
      float containerWidth = measures.getNotificationWidth(petalWidth);

      return textHeight + (containerWidth - textHeight) / 2;
    }
    
    /**
     * Centres the count along the petal's height. Example: height 120 and text width 20 give 50.
     */
    private float getNotificationPaddingLeft(){
      Rect bounds = getNotificationTextBounds();
      
      int textWidth = bounds.width();
      
      float containerHeight = petalHeight;

      return (containerHeight - textWidth) / 2;
    }
    

    public Paint getImagePaint() {
      return imgPaint;
    }
    
    public TextRect getDrawingTextRect(){
      return textRectInDraw;
    }
    
    public String getDrawingText(){
      return drawingText;
    }
    
    public void setSelectedTitle(String title){
      curSelectedTitle.put(inSelectionSuperCategory, title);
    }
    
    public Bitmap getPetalBitmapInDraw(){
      return petalBitmapInDraw;
    }
    
    public Bitmap getDateIndicatorInDraw(){
      return dateIndicatorInDraw;
    }

    public void setDateIndicator(DateIndicator di){
      switch(di){
      case TODAY:
        dateIndicatorInDraw = todayInidcatorBM;
        break;
      case YESTERDAY:
        dateIndicatorInDraw = yesterdayIndicatorBM;
        break;
      case NONE:
        dateIndicatorInDraw = null;
        break;
      }
    }

    public boolean hasIndicator() {
      return hasIndicator;
    }

    //选中状态：表示当前点击的花瓣图片、点击的节点文字
    //播放节点：表示当前正在播放状态 表示播放之花
    public void changeState(String petalValue){
      drawingText = petalValue;
      
      // A null list or a title present in the list selects the offline text style.
      if(onlineDataList != null && !onlineDataList.contains(petalValue)){
        textRectInDraw = textRect;
      } else {
        textRectInDraw = offlineTextRect;
      }
      
      notificationTextPaintInDraw = notificationTextPaint;
      petalBitmapInDraw = flowerPetalBM;

      hasIndicator = false;

      if(petalValue.isEmpty()){
        petalBitmapInDraw = flowerPetalBM;
        //被播放，且当前的花朵是播放的分类。
      } else if(inPlayingMainTitle.equals(curSelectedTitle.get(inSelectionSuperCategory)) && 
          inPlayingSuperCategory == inSelectionSuperCategory &&
          petalValue.equals(inPlayingMainTitle)) {
        drawingText = String.format("<%s>%s", inPlayingMainTitle, inPlayingAudioTitle);
        textRectInDraw = selectedTextRectSmall;
        notificationTextPaintInDraw = notificationHighlightTextPaint;
        petalBitmapInDraw = flowerPetalClickedBM;
        hasIndicator = true;
        //被选择的花朵。
      } else if (petalValue.equals(curSelectedTitle.get(inSelectionSuperCategory))) {
        textRectInDraw = selectedTextRect;
        notificationTextPaintInDraw = notificationHighlightTextPaint;
        petalBitmapInDraw = flowerPetalClickedBM;
      }
    }

    public float getPetalHeight() {
      return petalHeight;
    }

    public float getPetalTextMaxWidth() {
      return petalTextMaxWidth;
    }

    public float getPetalTextMaxHeight() {
      return petalTextMaxHeight;
    }

    public float getPetalLongTextPaddingLeft() {
      return petalLongTextPaddingLeft;
    }

    public float getPetalShortTextPaddingLeft() {
      return petalShortTextPaddingLeft;
    }
    public float getPetalSuperShortTextPaddingLeft() {
      return petalSuperShortTextPaddingLeft;
    }

    public float getNotificationTextPaddingLeft(){
      if(notificationTextPaddingLeft == 0){
        notificationTextPaddingLeft = getNotificationPaddingLeft();
      }
      return notificationTextPaddingLeft;
    }

    public float getNotificationTextPaddingTop() {
      if(notificationTextPaddingTop == 0){
        notificationTextPaddingTop = getNotificationPaddingTop();
      }
      return notificationTextPaddingTop;
    }

    public void setInSelectionSuperCategory(int sc) {
      inSelectionSuperCategory = sc;
    }
    
    
	}

	/**
	 * Read by the drawing thread on every loop, and cleared in surfaceDestroyed so run() returns.
	 */
	private volatile boolean isDrawing;
	
	
		@Override
	public boolean onTouchEvent(MotionEvent me) {
	  boolean consumed = false;
	  
		// 旋转动画进行中时，忽略来自触摸屏的事件
		if(!gestureDetector.onTouchEvent(me) && rotationEnabled && 
		    !(ra != null && ra.isRotating() && me.getSource() == InputDevice.SOURCE_TOUCHSCREEN)){
			switch (me.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				  // Non-touchable regions are tested with view coordinates, while rotation uses
				  // raw screen coordinates.
				  if(!inNonTouchableRegions(me.getX(), me.getY())){
	          // Only y is kept, with x pinned to petalLeft, so the angle depends only on vertical
	          // finger movement.
	          PointF mappedDownPoint = getOptimizedPoint(new PointF(me.getRawX(), me.getRawY()));
	          if (ra != null) {
	            //旋转动画中使用原始坐标
	            mappedDownPoint = new PointF(me.getRawX(), me.getRawY());
	          }
	          float downX = mappedDownPoint.x;
	          float downY = mappedDownPoint.y;
					// Fresh point objects for each gesture, because setDownPoint and
					// setCurrentPoint change them in place.
					rotateManager.resetOnPointerDown();
				
					rotateManager.setDownPoint(downX, downY);
					rotateManager.setCurrentPoint(downX, downY);
				
					resumeDrawing();
				
				  } else {
			        //不可触摸区域，不消费事件
			        return consumed;
				  }
					break;
				case MotionEvent.ACTION_MOVE:
					PointF mappedMovePoint = getOptimizedPoint(new PointF(me.getRawX(), me.getRawY()));
					if (ra != null) {
					  mappedMovePoint = new PointF(me.getRawX(), me.getRawY());
				  }
					float curX = mappedMovePoint.x;
					float curY = mappedMovePoint.y;
					rotateManager.setCurrentPoint(curX, curY);
					break;
				case MotionEvent.ACTION_UP:
					rotateManager.stop();
					suspendDrawing();
					break;
				default:
					break;
			}
			consumed = true;
		}

		return consumed;
	}
		
	private boolean inNonTouchableRegions(float x, float y){
		for(int i = 0; i < nonTouchables.size(); i ++){
			if(nonTouchables.valueAt(i).contains((int) x, (int) y)){
				return true;
			}
		}
		return false;
	}
		
	/**
	 * Projects any touch onto the vertical line x = petalLeft.
	 */
	private PointF getOptimizedPoint(PointF srcPoint){
		return new PointF(petalLeft, srcPoint.y);
	}
		
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		drawingThread = new Thread(this);
		isDrawing = true;
		drawingThread.start();
		doDraw(rotateManager.getCurrentAngle());
		suspendDrawing();
	}

	// Thread suspension.
	public void suspendDrawing(){
		synchronized (drawingLockObj) {
			drawingSuspended = true;
		}
	}

	// Thread continuity.
	public void resumeDrawing(){
		synchronized (drawingLockObj) {
			drawingSuspended = false;
			drawingLockObj.notifyAll();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (drawingThread.isAlive()) {
		  //Wake the thread so it can exit.
		  resumeDrawing();
			isDrawing = false;
			tryDestoryThread();
		}
	}

	/**
	 * Retries join after an interrupt, so this returns only once the drawing thread has ended.
	 */
	private void tryDestoryThread(){
		boolean retry = true;
		while (retry) {
			try {
				drawingThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
	
	@Override
	public void run() {
		while (isDrawing) {
			//Sleep thread while touch up.
			synchronized (drawingLockObj) {
				while (drawingSuspended) {
					try {
						drawingLockObj.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			
			updateAndDraw();
		}
	}
	
	/**
	 * On each angle change, copies the value at valueIndex into the displayIndex slot. When the
	 * 10-degree refresh has fired, it also fills the next slot in the direction of movement, so a
	 * petal coming into view shows the right title. displayList is written here without a lock
	 * while the UI thread may also draw it.
	 */
	private void updateAndDraw(){
		if(rotateManager.setAngle()){
			int displayIndex = rotateManager.getDisplayIndex();
			int valueIndex = rotateManager.getValueIndex();
			displayList[displayIndex] = valueList[valueIndex];
			
			if(rotateManager.isRefreshSet()){
				//从上向下滑动，或者从下向上滑动。
				float rotateChange = rotateManager.getChange();
				if(rotateChange > 0){
					// 逆时针转动，下方新展现的花瓣在displayList右侧
					int downDisplayIndex = circleIndex(displayIndex + 1, displayList.length);
					int downValueIndex = circleIndex(valueIndex + 1, valueList.length);
					displayList[downDisplayIndex] = valueList[downValueIndex];
				} else if(rotateChange < 0){
					// 顺时针转动，上方新展现的花瓣在displayList的左侧
					int upDisplayIndex = circleIndex(displayIndex -1, displayList.length);
					int upValueIndex = circleIndex(valueIndex - 1, valueList.length);
					displayList[upDisplayIndex] = valueList[upValueIndex];
				}
			}
			doDraw(rotateManager.getCurrentAngle());
		}
	}
	//当前展现的12个petalTexts
	private String[] displayList;
	//全部花瓣数据
	private String[] valueList;
	
	/**
	 * Wraps any int into the range 0 to valueCount - 1, where valueCount must be positive.
	 * Examples with 12: -1 becomes 11, -13 becomes 11, -12 becomes 0, and 14 becomes 2.
	 */
	public int circleIndex(int num, int valueCount){
		if (num < 0) {
			num = (valueCount - Math.abs(num)%valueCount) % valueCount;
		} else if (num > valueCount - 1) {
			num = num % valueCount;
		}
		return num;
	}
	
	/**
	 * Zero or negative counts give an empty string, so no badge is drawn; counts above 99 are
	 * capped as "99+".
	 */
	private String formatNotificatioinNumber(int number){
	  String retStr = "";
	  if(number > 0){
	    if(number > 99){
        retStr = "99+";
      } else {
        retStr = String.valueOf(number);
      }
	  }
	  
	  return retStr;
  }
	
	public void setDateIndicator(DateIndicator di){
		drawingState.setDateIndicator(di);
	}
	
	/**
	 * lockCanvas returns null until the surface exists, and then nothing is drawn. Each slot i is
	 * drawn at 30 * i + curAngle about the pivot; for example, slot 3 at an angle of 10 is drawn
	 * at 100 degrees. This runs on both the UI thread and the drawing thread.
	 */
	private void doDraw(float curAngle) {
		Canvas canvas = surfaceHolder.lockCanvas();
		if (canvas != null) {
			PointF pivot = rotateManager.getPivotPoint();
			
			// Clears the whole surface to transparent first; otherwise earlier frames would remain
			// under the rotated petals.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			
			for (int i = 0; i < 12; i ++) {

			  //当前的花瓣名字
			  String currentPetal = displayList[i];
        drawingState.changeState(currentPetal);
				petalTransform.reset();
				petalTransform.setTranslate(petalLeft, petalTop);
				
				petalTransform.postRotate(30 * i + curAngle, pivot.x, pivot.y);
				
				canvas.drawBitmap(drawingState.getPetalBitmapInDraw(), petalTransform, drawingState.getImagePaint());
				//日期指示标签
				if (drawingState.hasIndicator()){
				  Bitmap indicatorInDraw = drawingState.getDateIndicatorInDraw();
				  if(indicatorInDraw != null){
			      float indicatorLeft = drawingState.getDateIndicatorLeft();
  					float indicatorTop = drawingState.getDateIndicatorTop();
  					
  					indicatorTransform.reset();
  					indicatorTransform.setTranslate(indicatorLeft, indicatorTop);
  					indicatorTransform.postRotate(30 * i + curAngle, pivot.x, pivot.y);
  					
  					canvas.drawBitmap(indicatorInDraw, indicatorTransform, drawingState.getImagePaint());
				  }
				}
				
				
				// The path runs from the middle of the petal's left edge to the pivot and turns
				// with the petal, so the text follows the petal's axis.
				Path textPath = new Path();
				textTransform.reset();
				textPath.setLastPoint(petalLeft, petalTop + drawingState.getPetalHeight()/2);
				textPath.lineTo(pivot.x, pivot.y);
				textTransform.setRotate(30 * i + curAngle, pivot.x, pivot.y);
				textPath.transform(textTransform);
				
				TextRect textRectInDraw = drawingState.getDrawingTextRect();
				
				String drawingText = drawingState.getDrawingText();
				int textHeight = textRectInDraw.prepare(drawingText, (int)drawingState.getPetalTextMaxWidth(), (int)drawingState.getPetalTextMaxHeight());
				
        int left = (int) drawingState.getPetalLongTextPaddingLeft();
        // Half the prepared text height, given as a negative vertical offset so the text block is
        // centred on the path.
        int top = textHeight/2;
        // Titles longer than 8 characters use the long padding, 5 to 8 characters the short one,
        // and 4 or fewer the shortest one.
        if(drawingText.length() <= 8){
          left = (int) drawingState.getPetalShortTextPaddingLeft();
        }
        if(drawingText.length() <= 4){
          left = (int) drawingState.getPetalSuperShortTextPaddingLeft();
        }
        
        textRectInDraw.drawOnPath(textPath, canvas, left, -top);
        
        //Notification count rotation. Draw it now
			  Path notificationPath = new Path();
			  notificationTransform.reset();
			  //沿花瓣左边缘的路径
			  notificationPath.setLastPoint(petalLeft, petalTop + drawingState.getPetalHeight());
			  notificationPath.lineTo(petalLeft, petalTop);
			  
			  notificationTransform.setRotate(30 * i + curAngle, pivot.x, pivot.y);
			  notificationPath.transform(notificationTransform);
			  // Every displayed title needs a map entry; resetNotificationsMap creates one for
			  // each title in valueList.
			  String numberText = formatNotificatioinNumber(notificationsMap.get(currentPetal));
			  
			  canvas.drawTextOnPath(numberText, notificationPath, 
			      drawingState.getNotificationTextPaddingLeft(), 
			      drawingState.getNotificationTextPaddingTop(), 
			      drawingState.getNotificationTextPaintInDraw());
        
			}
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
	
}
