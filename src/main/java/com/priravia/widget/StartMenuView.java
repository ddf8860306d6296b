/*
 * Builds a floating start menu: a square start button, a vertical column of primary buttons below
 * it, and a horizontal row of sub menu buttons to its right. A menu counts as open while its
 * container has children. The show methods fill a container and play a scale-in; the hide methods
 * play a scale-out and empty the container when it ends. Every button carries a menu type tag, and
 * usually a code tag, which onClick reads to call the matching StartMenuHandler method. A Handler
 * hides the sub menus six seconds, or the primary menus 300 ms, after a try call.
 */
package com.priravia.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.priravia.R;
import com.priravia.object.DatabaseHelper;
import com.priravia.object.SuperCategory;

import java.util.List;

public class StartMenuView extends RelativeLayout implements View.OnClickListener {
  
  private List<SuperCategory> allCats;
  private ImageButton startButton;
  private LinearLayout primaryMenusContainer;
  private LinearLayout subMenusContainer;
  private StartMenuHandler menuHandler;
  /**
   * True while the sub menu row must be rebuilt for a newly chosen category. A primary click sets
   * it, the sub menu enter animation clears it, and the sub menu exit callback reopens the row
   * only while it is true. This is how setPrimary swaps an open row instead of just closing it.
   */
  private boolean currentSuperCatChanged = true;
  private Context context;
  private DatabaseHelper db;
  /**
   * Maps a super-category id to a button drawable. This plain set is used for the primary column;
   * the highlighted set in the next field is used for the start button. Only the news, novel,
   * music and entertainment ids get entries.
   */
  private SparseArray<Integer> catIdToDrawable;
  private SparseArray<Integer> highlightCatIdToDrawable;
  /**
   * Null until setPrimary runs. showSubMenus reads it, so setPrimary must come first.
   */
  private SuperCategory curSuperCategory;
  
  public static enum MenuTypes {
    START,
    PRIMARY,
    SUB,
    SETTING
  }
  
  public static enum SubMenuCodes {
    SUBSCRIBE,
    CUSTOMIZE,
    CACHED_AUDIO
  }
  
  public static interface StartMenuHandler {
    public void onStartMenuClicked();
    public void onPrimaryMenuClicked(int code);
    public void onCachedAudiosMenuClicked();
    public void onSubscribeMenuClicked();
    public void onCustomizeMenuClicked();
    public void onSettingMenuClicked();
    public void onNonTouchableChanged(int width, int height);
  }
  
  /**
   * Runs the delayed hide requests from tryHideSubMenus and tryHidePrimaryMenus, on the thread
   * whose looper was current when the view was created.
   */
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message message) {
      if (message.what == HIDE_SUBMENU) {
        hideSubMenus();
      } else if (message.what == HIDE_PRIMARY) {
        hidePrimaryMenus();
      }
    }
  };
  private static final int HIDE_SUBMENU = 0;
  private static final int HIDE_PRIMARY = 1;
  
  public StartMenuView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  /**
   * db is set before init() so that initAllCats can load the categories from it. The attribute
   * constructor runs init() with db still unset.
   */
  public StartMenuView(Context context, DatabaseHelper dbHelper) {
    super(context);
    db = dbHelper;
    init();
  }
  
  /**
   * The start button is created before both containers because their layout rules refer to its id.
   */
  private void init() {
    context = getContext();
    initAllCats();
    initStartButton();
    initPrimaryMenusContainer();
    initSubMenusContainer();
  }
  
  private void initAllCats() {
    catIdToDrawable = new SparseArray<Integer>();
    highlightCatIdToDrawable = new SparseArray<Integer>();
    allCats = SuperCategory.getAllCategories(db);
    for (SuperCategory superCategory: allCats) {
      int catId = superCategory.getId();
      switch (catId) {
        case SuperCategory.Types.NEWS:
          catIdToDrawable.append(catId, R.drawable.news_btn);
          break;
        case SuperCategory.Types.NOVEL:
          catIdToDrawable.append(catId, R.drawable.novel_btn);
          break;
        case SuperCategory.Types.MUSIC:
          catIdToDrawable.append(catId, R.drawable.music_btn);
          break;
        case SuperCategory.Types.ENTERTAINMENT:
          catIdToDrawable.append(catId, R.drawable.movie_btn);
          break;
        default:
      }
    }
    
    for (SuperCategory superCategory: allCats) {
      int catId = superCategory.getId();
      switch (catId) {
        case SuperCategory.Types.NEWS:
          highlightCatIdToDrawable.append(catId, R.drawable.news_chosen_btn);
          break;
        case SuperCategory.Types.NOVEL:
          highlightCatIdToDrawable.append(catId, R.drawable.novel_chosen_btn);
          break;
        case SuperCategory.Types.MUSIC:
          highlightCatIdToDrawable.append(catId, R.drawable.music_chosen_btn);
          break;
        case SuperCategory.Types.ENTERTAINMENT:
          highlightCatIdToDrawable.append(catId, R.drawable.movie_chosen_btn);
          break;
        default:
      }
    }
  }
  
  private void initSubMenusContainer() {
    subMenusContainer = new LinearLayout(context);
    subMenusContainer.setOrientation(LinearLayout.HORIZONTAL);
    // The height equals the start button's side, and the rules place the row to the button's
    // right, top-aligned with it.
    int layoutHeight = (int)Measures.getInstance(getContext()).getPrimaryMenuBtnDimens();
    LayoutParams smlp = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, layoutHeight);
    smlp.addRule(RelativeLayout.RIGHT_OF, startButton.getId());
    smlp.addRule(RelativeLayout.ALIGN_TOP, startButton.getId());
    subMenusContainer.setLayoutParams(smlp);
    addView(subMenusContainer);
  }
  
  public SuperCategory getCurSuperCategory() {
    return curSuperCategory;
  }
  
  private void initPrimaryMenusContainer() {
    primaryMenusContainer = new LinearLayout(context);
    primaryMenusContainer.setOrientation(LinearLayout.VERTICAL);
    
    // The width equals the start button's side, and the column hangs below the button,
    // left-aligned with it.
    int layoutWidth = (int)Measures.getInstance(getContext()).getPrimaryMenuBtnDimens();
    LayoutParams pmvlp = new LayoutParams(layoutWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
    pmvlp.addRule(RelativeLayout.BELOW, startButton.getId());
    pmvlp.addRule(RelativeLayout.ALIGN_LEFT, startButton.getId());
    primaryMenusContainer.setLayoutParams(pmvlp);
    addView(primaryMenusContainer);
  }

  private void initStartButton() {
    Measures measures = Measures.getInstance(getContext());
    startButton = new ImageButton(context);
    startButton.setId(R.id.start_button);
    startButton.setBackgroundResource(android.R.color.transparent);
    startButton.setTag(R.id.menu_type_key, MenuTypes.START);
    startButton.setScaleType(ImageView.ScaleType.FIT_XY);
    startButton.setOnClickListener(this);
    int width = (int)measures.getPrimaryMenuBtnDimens();
    int height = width;
    LayoutParams lp = new LayoutParams(width, height);
    addView(startButton, lp);
  }
  
  /**
   * Hides both menus, then rebuilds the sub menus for sc. If the row was open, its children stay
   * until the exit animation ends, so the direct showSubMenus call finds it open and does nothing.
   * The exit callback rebuilds it instead, as long as currentSuperCatChanged is true. If the row
   * was closed, showSubMenus builds it at once.
   */
  public void setPrimary(SuperCategory sc) {
    curSuperCategory = sc;
    hidePrimaryMenus();
    hideSubMenus();
    startButton.setBackgroundResource(highlightCatIdToDrawable.get(sc.getId()));
    // The start button's code tag records the current category, and showPrimaryMenus reads it to
    // leave that category out of the column.
    startButton.setTag(R.id.menu_code_key, curSuperCategory.getId());
    showSubMenus();
  }
  
  public void hidePrimaryMenus() {
    if (primaryMenusOpen()) {
      primaryMenusContainer.startAnimation(getPrimaryMenusExitAnim(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          primaryMenusContainer.removeAllViews();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {}
      }));
    }
  }
  
  /**
   * Stays true during the exit animation, because children are removed only when it ends.
   */
  public boolean primaryMenusOpen() {
    return primaryMenusContainer.getChildCount() > 0;
  }
  
  public void showPrimaryMenus() {
    if (!primaryMenusOpen()) {
      Measures measures = Measures.getInstance(getContext());
      int layoutWidth = (int)measures.getPrimaryMenuBtnDimens();
      int layoutHeight = layoutWidth;
      int marginTop = getContext().getResources().getDimensionPixelSize(R.dimen.primary_menu_margin_top);
      // One params object is shared by every button: a square the size of the start button, with a
      // top margin, centred horizontally.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
      lp.setMargins(0, marginTop, 0, 0);
      lp.gravity = Gravity.CENTER_HORIZONTAL;
      
      for (SuperCategory superCategory: allCats) {
        int catId = superCategory.getId();
        // Needs the code tag that setPrimary sets. With four categories and news current, the
        // column gets novel, music and entertainment, then the settings button: four buttons in
        // all.
        if (catId != (Integer)startButton.getTag(R.id.menu_code_key)) {
          ImageButton ib = new ImageButton(getContext());
          ib.setBackgroundResource(catIdToDrawable.get(superCategory.getId()));
          ib.setScaleType(ImageView.ScaleType.FIT_XY);
          ib.setTag(R.id.menu_type_key, MenuTypes.PRIMARY);
          ib.setTag(R.id.menu_code_key, catId);
          ib.setOnClickListener(this);
          primaryMenusContainer.addView(ib, lp);
        }
      }
      
      // Add the setting menu btn.
      ImageButton ib = new ImageButton(getContext());
      ib.setBackgroundResource(R.drawable.setting_btn);
      ib.setScaleType(ImageView.ScaleType.FIT_XY);
      ib.setTag(R.id.menu_type_key, MenuTypes.SETTING);
      ib.setOnClickListener(this);
      primaryMenusContainer.addView(ib, lp);
      
      // Animation here.
      Animation enterAnim = getPrimaryMenusEnterAnim();
      primaryMenusContainer.startAnimation(enterAnim);
    }
  }
  
  public boolean subMenusOpen() {
    return subMenusContainer.getChildCount() > 0;
  }
  
  private View buildSubMenuView(final String text, final SubMenuCodes subMenu) {
    Button ib = new Button(context);
    int textSize = context.getResources().getDimensionPixelSize(R.dimen.submenu_text_size);
    int smallTextSize = context.getResources().getDimensionPixelSize(R.dimen.submenu_text_small_size);
    ib.setBackgroundResource(R.drawable.sub_menu_btn);
    ib.getPaint().setFakeBoldText(true);
    ib.getPaint().setAntiAlias(true);
    ib.setTag(R.id.menu_type_key, MenuTypes.SUB);
    ib.setTag(R.id.menu_code_key, subMenu);
    ib.setText(text);
    ib.getPaint().setFakeBoldText(true);
    // Titles under three characters get the larger size. A two-character title uses
    // submenu_text_size, and a four-character one uses the small size.
    if (text.length() < 3) {
      ib.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    } else {
      ib.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
    }
    ib.setTextColor(context.getResources().getColor(R.color.color2));
    ib.setOnClickListener(this);
    return ib;
  }
  
  public void showSubMenus() {
    if (!subMenusOpen()) {
      Measures measures = Measures.getInstance(getContext());
      Resources resource = context.getResources();
      
      int height = (int)measures.getSubMenuBtnHeight();
      int width = (int)measures.getSubMenuBtnWidth();
      int marginRight = (int)measures.getSubMenuSeperatorDimens();
      LinearLayout.LayoutParams subMenuLp = new LinearLayout.LayoutParams(width, height);
      subMenuLp.setMargins(0, 0, marginRight, 0);
      subMenuLp.gravity = Gravity.TOP;
      
      // Buttons appear left to right as cached audio, subscribe, customize, each only when the
      // category allows it. For news the cached entry is titled as download.
      if (curSuperCategory.hasCachedAudios()) {
        String title = resource.getString(R.string.sub_menu_cache_title);
        if (curSuperCategory.getId() == SuperCategory.Types.NEWS) {
          title = resource.getString(R.string.sub_menu_download_title);
        }
        View submenuView = buildSubMenuView(title, SubMenuCodes.CACHED_AUDIO);
        subMenusContainer.addView(submenuView, subMenuLp);
      }
      if (curSuperCategory.canSubscribe()) {
        View subMenuView = buildSubMenuView(resource.getString(R.string.sub_menu_subscribe_title), SubMenuCodes.SUBSCRIBE);
        subMenusContainer.addView(subMenuView, subMenuLp);
      }
      if (curSuperCategory.canCustomize()) {
        View subMenuView = buildSubMenuView(resource.getString(R.string.sub_menu_customize_title), SubMenuCodes.CUSTOMIZE);
        subMenusContainer.addView(subMenuView, subMenuLp);
      }
      
      // Animation here.
      subMenusContainer.startAnimation(getSubMenusEnterAnim(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          // Clearing the flag here stops later hides from reopening the row until a new primary
          // click sets it again.
          currentSuperCatChanged = false;
        }
  
        @Override
        public void onAnimationRepeat(Animation animation) {}
  
        @Override
        public void onAnimationStart(Animation animation) {}
      }));
    }
  }
  
  /**
   * menuHandler must be set before the first layout, since every size change is reported to it.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    
    // Update non-touchable
    menuHandler.onNonTouchableChanged(w, h);
  }

  /**
   * Grows from 10% to full size around the left edge at mid-height, so the row unfolds out of the
   * start button's side. Fill-after keeps the end state, and the exit animation runs the same
   * scale in reverse.
   */
  private Animation getSubMenusEnterAnim(Animation.AnimationListener listener) {
    ScaleAnimation scaleAnim = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, 
      Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
    scaleAnim.setDuration(150);
    scaleAnim.setFillAfter(true);
    scaleAnim.setAnimationListener(listener);
    return scaleAnim;
  }
  
  private Animation getSubMenusExitAnim(Animation.AnimationListener listener) {
    ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, 
      Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
    scaleAnim.setDuration(150);
    scaleAnim.setFillAfter(true);
    scaleAnim.setAnimationListener(listener);
    return scaleAnim;
  }

  
  /**
   * The pivot is the horizontal centre of the top edge, so the column unfolds downward from under
   * the start button.
   */
  private Animation getPrimaryMenusEnterAnim() {
    ScaleAnimation scaleAnim = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, 
      Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
    scaleAnim.setDuration(150);
    scaleAnim.setFillAfter(true);
    return scaleAnim;
  }
  
  private Animation getPrimaryMenusExitAnim(Animation.AnimationListener listener) {
    ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, 
      Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
    scaleAnim.setDuration(150);
    scaleAnim.setFillAfter(true);
    scaleAnim.setAnimationListener(listener);
    return scaleAnim;
  }

  public void hideSubMenus() {
    if (subMenusOpen()) {
      subMenusContainer.startAnimation(getSubMenusExitAnim(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          subMenusContainer.removeAllViews();
          // Emptying the row comes before this check, so showSubMenus sees the row closed and
          // rebuilds it.
          if (currentSuperCatChanged) {
            showSubMenus();
          }
        }
  
        @Override
        public void onAnimationRepeat(Animation animation) {}
  
        @Override
        public void onAnimationStart(Animation animation) {}
      }));
    }
  }
  
  @Override
  public void onClick(View v) {
    // Any click cancels a pending sub menu auto-hide; pending primary hides stay queued.
    handler.removeMessages(HIDE_SUBMENU);
    MenuTypes type = (MenuTypes)v.getTag(R.id.menu_type_key);
    if (type == MenuTypes.START) {
      menuHandler.onStartMenuClicked();
    } else if (type == MenuTypes.PRIMARY) {
      int catId = (Integer)v.getTag(R.id.menu_code_key);
      currentSuperCatChanged = true;
      menuHandler.onPrimaryMenuClicked(catId);
    } else if (type == MenuTypes.SUB) {
      SubMenuCodes submenu = (SubMenuCodes)v.getTag(R.id.menu_code_key);
      if (submenu == SubMenuCodes.SUBSCRIBE) {
        menuHandler.onSubscribeMenuClicked();
      } else if (submenu == SubMenuCodes.CUSTOMIZE) {
        menuHandler.onCustomizeMenuClicked();
      } else if (submenu == SubMenuCodes.CACHED_AUDIO) {
        menuHandler.onCachedAudiosMenuClicked();
      }
    } else if (type == MenuTypes.SETTING) {
      menuHandler.onSettingMenuClicked();
    }
  }
  
  public void setMenuClickHandler(StartMenuHandler handler) {
    this.menuHandler = handler;
  }

  /**
   * Toggles from the current state. Both open closes both. Only sub menus open adds the primary
   * column. Only primary open closes it. Nothing open shows both, with the sub row built for
   * curSuperCategory.
   */
  public void notifyMenuChange() {
    if (subMenusOpen() && primaryMenusOpen()) {
      hidePrimaryMenus();
      hideSubMenus();
    } else if (subMenusOpen()) {
      showPrimaryMenus();
    } else if (primaryMenusOpen()) {
      hidePrimaryMenus();
    } else {
      showPrimaryMenus();
      showSubMenus();
    }
  }

  public void tryHideSubMenus() {
    if (subMenusOpen()) {
      // Removing first restarts the 6000 ms timer, so repeated calls push the hide back instead of
      // stacking.
      handler.removeMessages(HIDE_SUBMENU);
      handler.sendEmptyMessageDelayed(HIDE_SUBMENU, 6000);
    }
  }
  
  public void tryHidePrimaryMenus() {
    if (primaryMenusOpen()) {
      // Earlier messages are not removed, so each call queues its own hide 300 ms later.
      handler.sendEmptyMessageDelayed(HIDE_PRIMARY, 300);
    }
  }

}
