/*
 * Builds a header bar in code: callers set a title and optionally the result flag, then call
 * build, which adds a left-aligned back button and, if the title is non-empty, a title view
 * between that button and the header_button anchor. init runs from every constructor and gives the
 * header a fixed height with top and bottom margins. Clicks on the back button go to the listener.
 * build reads title and hasResult once, so those setters must run before it.
 */
package com.priravia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priravia.R;

public class SubscriptionHeaderWidget extends RelativeLayout implements View.OnClickListener {

    public interface SubscriptionHeaderListener {

        void onItemSelected();
        void onConfirmClicked();
    }

    /**
     * Read only by build; a null or empty title adds no title view.
     */
    protected String title;

    /**
     * Chooses the back button's label at build time: confirm when true, back otherwise. Nothing
     * here sets it back to false after init.
     */
    protected boolean hasResult;
    protected SubscriptionHeaderListener listener;

    public SubscriptionHeaderWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubscriptionHeaderWidget(Context context) {
        super(context);
        init();
    }

    public SubscriptionHeaderWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {

        hasResult = false;

        // The header height and the top and bottom margins all come from dimension resources, in
        // pixels.
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.header_height);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, headerHeight);
        lp.setMargins(0,
                getResources().getDimensionPixelSize(R.dimen.sliding_menu_header_margin_top),
                0,
                getResources().getDimensionPixelSize(R.dimen.sliding_menu_header_margin_bottom));

        setLayoutParams(lp);
    }

    public void setHasResult() {
        hasResult = true;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Each call adds new views, so calling it twice leaves duplicate buttons and titles.
     */
    public void build() {
        addBackButton();
        addTitleView();
    }

    private void addTitleView() {
        if (title != null && !title.isEmpty()) {
            TextView tv = new TextView(getContext());
            tv.setText(title);
            tv.setBackgroundColor(getResources().getColor(R.color.color1));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.header_text_size));
            tv.setTextColor(getResources().getColor(R.color.color6));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(getResources().getDimensionPixelSize(R.dimen.header_title_padding), 0, 0, 0);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // If an anchor such as header_button is absent or gone, the title aligns to the
            // parent's edge instead.
            lp.alignWithParent = true;
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.back_btn);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.header_button);

            addView(tv, lp);
        }

    }

    private void addBackButton() {

        Button back = new Button(getContext());
        back.setId(R.id.back_btn);
        back.setPadding(0, 0, 0, 0);
        back.setBackgroundResource(R.drawable.back_button_states);
        back.setTextColor(getResources().getColor(R.color.color5));
        back.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.header_text_size));
        // Fixed when the button is created; changing hasResult later does not relabel it.
        back.setText(hasResult ? R.string.confirm : R.string.back);
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(this);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.header_back_btn_width),
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The right margin keeps the title away from the button.
        lp.setMargins(0, 0,getResources().getDimensionPixelSize(R.dimen.sliding_menu_header_padding), 0 );

        addView(back, lp);
    }

    /**
     * Read only when a click happens, so this can be called before or after build.
     */
    public void setListener(SubscriptionHeaderListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        // Whether labelled confirm or back, a back button click is reported as onConfirmClicked.
        if (v.getId() == R.id.back_btn) {
            listener.onConfirmClicked();
        }
    }
}
