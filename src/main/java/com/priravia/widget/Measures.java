package com.priravia.widget;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.priravia.R;
import com.priravia.utils.Lists;

import java.util.List;

/**
 * Process-wide singleton. All sizes come from the first Context's display metrics and do not
 * change on rotation.
 */
public class Measures {
	private int screenWidth;
	private int screenHeight;
	private static Measures instance;
	private Context context;
	
	private Measures(Context context) {
		this.context = context;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// A fixed pixel amount per density bucket is taken off the height. Any other density,
		// including higher buckets, leaves it unchanged.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			Log.i("display","low");
			screenHeight -= 19;
			break;

		case DisplayMetrics.DENSITY_MEDIUM:
			Log.i("display","medium/default");
			screenHeight -= 25;
			break;

		case DisplayMetrics.DENSITY_HIGH:
			Log.i("display","high");
			screenHeight -= 38;
			break;

		case DisplayMetrics.DENSITY_XHIGH:
			Log.i("display","xhigh");
			screenHeight -= 50;
			break;

		default:
			Log.i("display","Unknown density");
			break;
		}
		
		// 80 more pixels are removed when Build.PRODUCT is one of the listed names.
		if (hasSmartBar()) {
			screenHeight -= 80;
		}
	}
	
	private boolean hasSmartBar() {
	    List<String> productsContainsSmartBar = Lists.newArrayList(new String[]{"mx2", "m7"});
	    return productsContainsSmartBar.contains(Build.PRODUCT);
	}
	/**
	 * Not synchronized. Later contexts are ignored once an instance exists.
	 */
	public static Measures getInstance(Context context) {
		if (instance == null) {
			instance = new Measures(context);
		}
		return instance;
	}
	
	public float getScreenWidth() {
		return screenWidth;
	}
	
	public float getScreenHeight() {
		return screenHeight;
	}
	
	public float getBottomPlayCtlHeight() {
		// Getters return float, so these are float divisions. Height 1100 gives a 100 bar, a 73.33
		// button and a 220 central square.
		return getScreenHeight() / 11;
	}

	public float getBottomPlayCtlBtnHeight() {
		return getBottomPlayCtlHeight() * 11 / 15;
	}

	public float getBottomPlayCtlBtnWidth() {
		return getScreenWidth() / 7;
	}

	public float getSeekbarDurationBgWidth() {
		return getBottomPlayCtlBtnWidth() * 3 / 5;
	}

	public float getSeekbarDurationBgHeight() {
		return getBottomPlayCtlBtnHeight();
	}

	/**
	 * The pivot sits on the right screen edge, vertically centred in the area above the bottom
	 * bar.
	 */
	public PointF getWheelPivot() {
		float pivotX = getScreenWidth();
		float pivotY = (getScreenHeight() - getBottomPlayCtlHeight())/2;
		return new PointF(pivotX, pivotY);
	}
	
	/**
	 * Calculates the dimensions for the play toggle buttons and the AbsPlaybackDrawable in between.
	 * A square with the length/breadth equal to this value is the central play controls container. 
	 * The widgets are packed in a perfect middle alignment 
	 */
	public float getCentralPlayCtlDimens() {
		return getScreenHeight() / 5;
	}
	
	public float getPetalLongTextPaddingLeft(float containerWidth) {
		// Petal paddings are fractions of a 311-unit width: 55/311 of 311 is 55.
		return 55 * containerWidth / 311;
	}
	
	public float getPetalShortTextPaddingLeft(float containerWidth) {
		return 75 * containerWidth / 311;
	}
	
	public float getPetalTextMaxWidth(float containerWidth) {
		return 4 * containerWidth / 5;
	}
	
	public float getPetalTextMaxHeight(float containerHeight) {
		return 4 * containerHeight / 7;
	}
	
	public float getPlayToggleDimen() {
		return getCentralPlayCtlDimens() / 3.2f;
	}
	
	/**
	 * Returns the allowed max length of the petal. This length is not inclusive of the bud of the petal.
	 * A base assumption is that the petal should never touch anything above the bottom control bar or cut the (segmentation of the) central play controls bar 
	 */
	private float getMaxPetalLengthByScreenHeight() {
		float topMargin = context.getResources().getDimensionPixelSize(R.dimen.primary_menu_margin_top);
		// Height 1100, bar 100, square 220, margin 20: (1100 - 100 - 220) / 2 - 20 = 370.
		return (getScreenHeight() - getBottomPlayCtlHeight() - getCentralPlayCtlDimens()) / 2 - topMargin;
	}
	
	/**
	 * Returns the allowed max length of the petal. This length is not inclusive of the bud of the petal.
	 * This calculation takes into consideration the screen width. The distance from left of center screen frame to right extremity of screen frame forms the vertex of a triangle
	 * The petal is static by encompassing the maximum as well as the minimum places where the petal is capable of residing.
	 * The distance form top right corner to the center point of the center play control bar forms the hypotenuse of the triangle.
	 */
	private float getMaxPetalLengthByScreenWidth() { 
		float topMargin = context.getResources().getDimensionPixelSize(R.dimen.primary_menu_margin_top);
		float petalToSubMenuMargin = context.getResources().getDimensionPixelSize(R.dimen.petal_to_submenus_padding);
		// Width 720, height 1100, margin 20: vertical leg (1000 / 2) - 122.03 - 20 = 357.97,
		// horizontal leg 384, hypotenuse about 525.
		float verticalLeg = (screenHeight - getBottomPlayCtlHeight()) / 2 
				- getPrimaryMenuBtnDimens() - topMargin;
		float horizontalLeg = screenWidth * 16f / 30;
		double lengthIncludingBudLength = Math.sqrt((double) (verticalLeg * verticalLeg) + horizontalLeg * horizontalLeg) - petalToSubMenuMargin;
		float petalLength = (float)(lengthIncludingBudLength - getCentralPlayCtlDimens() / 2);
		
		return petalLength;
	}
	
	public float getPetalMaxHeight() {
		return getScreenHeight() / 8;
	}
	
	public float getPetalMaxWidth() {
		float padding = getCentralPlayCtlDimens() / 20;
		return getPetalContainerMaxWidth() - padding;
	}
	
	public float getPetalContainerMaxWidth() {
		float possibleMaxWidthByScreenHeight = getMaxPetalLengthByScreenHeight();
		float possibleMaxWidthByScreenWidth = getMaxPetalLengthByScreenWidth();
		
		// Finally we take whatever size is minimum
		// QnA - Can we calculate the intersection on the diagonal directly?
		return Math.min(possibleMaxWidthByScreenWidth, possibleMaxWidthByScreenHeight);
	}
	
	public float getSubMenuSeperatorDimens() {
		return getScreenWidth() / 60;
	}
	
	// TODO - refactor to have forcefit dimen (screenwidth/screenheight-whichever is minimum) support
	// TODO - try with graph
	public float getPrimaryMenuBtnDimens() {
		return getScreenWidth() / 5.9f;
	}
	
	public float getSubMenuBtnHeight() {
		return getPrimaryMenuBtnDimens() * 0.9f;
	}

	public float getSubMenuBtnWidth() {
		return getSubMenuBtnHeight() * 0.95f;
	}
	
	public int getLoadingBoxDimens() {
		// Integer halves before the min: 721 by 1100 gives 360.
		return Math.min(screenWidth/2, screenHeight/2);
	}
	
	public float getNotificationWidth(float petalWidth) {
		return 30 * petalWidth / 311;
	}

	public int getDialogWidth() {
		// Float product truncated to int: 721 * 3 / 4 = 540.75, giving 540.
		return (int) (getScreenWidth() * 3 / 4);
	}
	
	public int getContentDialogWidth() {
		return (int) (getScreenWidth() * 5 / 6);
	}
	
	public int getContentDialogHeight() {
		return (int) (getScreenHeight() * 3 / 4);
	}

	public float getPetalSuperShortTextPaddingLeft(float containerWidth) {
		return 95 * containerWidth / 311;
	}

	public float getPreparingLoadingDimen() {
		return getPlayToggleDimen();
	}

	public float getDateIndicatorMaxRadius() {
		return getPetalMaxHeight() / 4;
	}

	public float getIndicatorPaddingTop(float anchorHeight) {
		return anchorHeight/ 10;
	}

	public float getIndicatorPaddingLeft(float anchorWidth) {
		return anchorWidth / 7;
	}
}
