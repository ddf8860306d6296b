/*
 * Gathers preference categories and shows them in a transparent ListView, one row per category.
 * addPrefCategory appends categories in call order and skips null. getPrefView copies the list
 * into an array and sets a new adapter each time, so categories added later appear only after it
 * is called again. Each row is the pref_category layout with the category title first and each
 * Pref's own view appended below it.
 */
package com.priravia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priravia.R;
import com.priravia.object.Pref;
import com.priravia.object.PrefCategory;
import com.priravia.utils.Lists;

import java.util.List;

public class PriraviaPrefScreen {
  private Context context;
  private ListView prefListView;  
  private List<PrefCategory> prefCats;
  
  /**
   * Rows are built by moving live Pref views into them, so each Pref view sits in only one row at
   * a time: the one bound last.
   */
  private static class PrefAdapter extends ArrayAdapter<PrefCategory> {
    private int layoutId;
    private PrefCategory[] data;
    private LayoutInflater inflater;
    
    public PrefAdapter(Context context, int layoutResourceId, int textId, PrefCategory[] data) {
      super(context, layoutResourceId, textId, data);
      layoutId = layoutResourceId;
      this.data = data;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public PrefAdapter(Context context, int layoutId, PrefCategory[] data) {
      this(context, layoutId, R.id.prefCatTitle, data);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(layoutId, null);
      } else {
        // A recycled row still holds its last category's pref views after the title.
        ((ViewGroup) convertView).removeViews(1, ((ViewGroup) convertView).getChildCount() - 1);
      }
      PrefCategory pc = data[position];
      for (Pref pref: pc.getPrefs()) {
        View prefItem = pref.getView();
        
        // A view can only have one parent, so detach it first.
        if (prefItem.getParent() != null) {
          ViewGroup vg = (ViewGroup) prefItem.getParent();
          vg.removeView(prefItem);
        }
        ViewGroup container = (ViewGroup) convertView; //cast is safe as the inflated root view is a LinearLayout.
        container.addView(prefItem);
      }
      // ArrayAdapter reuses the filled convertView and writes the category's text into its
      // prefCatTitle view. The title therefore stays at child 0, which the removal of children
      // from index 1 relies on.
      return super.getView(position, convertView, parent);
    }
  }
  
  public PriraviaPrefScreen(Context context) {
    this.context = context;
    prefCats = Lists.newMutableEmptyList();
    prefListView = new ListView(context);
    // A zero cache color hint stops the list from painting an opaque backdrop while scrolling. The
    // transparent divider turns its height into empty spacing between categories.
    prefListView.setCacheColorHint(0);
    prefListView.setBackgroundResource(android.R.color.transparent);
    prefListView.setDivider(context.getResources().getDrawable(android.R.color.transparent));
    prefListView.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.setting_vertical_spacing));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    prefListView.setLayoutParams(lp);
  }
  
  public void addPrefCategory(PrefCategory category) {
    if (category != null) {
      prefCats.add(category);  
    }
  }
  
  public View getPrefView() {
    PrefCategory[] cats = prefCats.toArray(new PrefCategory[prefCats.size()]);
    PrefAdapter adapter = new PrefAdapter(context, R.layout.pref_category, cats);
    prefListView.setAdapter(adapter);
    return prefListView;
  }
}
