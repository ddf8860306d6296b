/*
 * Builds the settings screen shown from the sliding menu: a header with a back button above a
 * vertical list of preference categories for functions, account, speech and about or sharing
 * entries. onCreateView creates the root container, then adds the header and then the preference
 * screen. The sliding menu handler, taken from the host activity if none was injected, gets
 * MENU_READY on each resume and SETTINGS_RESULT when the back button is confirmed. It gets
 * MENU_REMOVED on destroy only after that confirmation. Weibo share results come back through
 * listener callbacks and are turned into toasts by a Handler, while the database helper for the
 * cache entry is fetched lazily from StartActivity.
 */
package com.priravia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.priravia.StartActivity.SlidingMenuMessages;
import com.priravia.io.RemoteExecutor.RemoteCallbackEvent;
import com.priravia.io.RemoteExecutor.RemoteExecutorListener;
import com.priravia.object.AccountSwitchPref;
import com.priravia.object.AutoOffSwitchPref;
import com.priravia.object.CleanCachePref;
import com.priravia.object.DatabaseHelper;
import com.priravia.object.FragmentPref;
import com.priravia.object.FragmentPref.FragmentPrefListener;
import com.priravia.object.OfflineModePref;
import com.priravia.object.PrefCategory;
import com.priravia.object.SwitchPref;
import com.priravia.sns.SnsSinaService;
import com.priravia.sns.SnsTecentService;
import com.priravia.utils.DialogUtils;
import com.priravia.widget.AudioListHeaderWidget;
import com.priravia.widget.AudioListHeaderWidget.HeaderBackBtnListener;
import com.priravia.widget.PriraviaPrefScreen;
import com.priravia.widget.SlidingMenu.SlidingMenuHandler;

public class SettingsFragment extends Fragment implements
		HeaderBackBtnListener {

	/**
	 * Message codes posted by the Weibo share callbacks and matched in handleMessage; any other
	 * what value falls to the default branch and does nothing.
	 */
	private static final int SHARE_SUCCESS = 0;
	private static final int SHARE_FAILURE = 1;
	private LinearLayout contentContainer;
	private AudioListHeaderWidget header;
	private DatabaseHelper db;
	/**
	 * Set only by onConfirmClicked, so a destroy that was not preceded by the header's back button
	 * sends no MENU_REMOVED.
	 */
	private boolean closingMenu = false;
	private SlidingMenuHandler slidingMenuHandler;
	/**
	 * Share callbacks may not run on the UI thread, so they post here and the toast is shown on
	 * the thread that created this fragment. The result may come after the user has left the
	 * settings, so the toast takes the context of the view the share was started from.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Relies on onCreateView having already assigned contentContainer.
			Context context = contentContainer.getContext();
			switch (msg.what) {
			case SHARE_SUCCESS:
				DialogUtils.showCustomToast(context,
						context.getResources().getString(
								R.string.share_success), Toast.LENGTH_SHORT);
				break;
			case SHARE_FAILURE:
				DialogUtils.showCustomToast(context,
						context.getResources().getString(
								R.string.share_fail), Toast.LENGTH_SHORT);
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onConfirmClicked() {
		// The flag is set before notifying, so it is already true if handling SETTINGS_RESULT
		// leads straight to this fragment's onDestroy.
		closingMenu = true;
		slidingMenuHandler.handleSlidingMenuMessages(
				SlidingMenuMessages.SETTINGS_RESULT, null);
	}

	/**
	 * An injected helper takes precedence; getDb only asks the activity when this is still null.
	 */
	public void setDb(DatabaseHelper db) {
		this.db = db;
	}

	public void setSlidingMenuHandler(SlidingMenuHandler slidingMenuHandler) {
		this.slidingMenuHandler = slidingMenuHandler;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Falls back to the host activity when no handler was injected, before onCreateView hands
		// the handler to the help, feedback and about entries. The activity must implement
		// SlidingMenuHandler, or the cast throws.
		if (slidingMenuHandler == null) {
			slidingMenuHandler = (SlidingMenuHandler) activity;
		}
	}

	/**
	 * Caches the helper on first use; the host must be a StartActivity or the cast throws
	 * ClassCastException.
	 */
	private DatabaseHelper getDb() {
		if (db == null) {
			db = ((StartActivity) getActivity()).getHelper();
		}
		return db;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The retained instance keeps db, slidingMenuHandler and closingMenu across configuration
		// changes, but each call still builds a fresh view tree because a new container is created
		// below.
		setRetainInstance(true);
		contentContainer = new LinearLayout(getActivity());
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		contentContainer.setBackgroundResource(R.drawable.background1);

		// Header first so it sits above the preference list in the vertical container; both
		// methods add into contentContainer, which must exist by this point.
		initHeader();
		initView();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentContainer.setLayoutParams(lp);
		return contentContainer;
	}

	private void initView() {
		LinearLayout container = new LinearLayout(getActivity());
		PriraviaPrefScreen prefScreen = new PriraviaPrefScreen(getActivity());

		AccountSwitchPref accPref = new AccountSwitchPref(getActivity(), false);

		OfflineModePref offlineModePref = new OfflineModePref(
				getActivity(),
				getActivity().getString(R.string.offline_mode_title),
				"offlineMode",
				getActivity().getString(R.string.switch_enable),
				getActivity().getString(R.string.switch_disable));

		AutoOffSwitchPref autoOffPref = new AutoOffSwitchPref(
				getActivity(),
				getActivity().getString(R.string.auto_off_title),
				"autoOff",
				"autoOffValue",
				false,
				getActivity().getString(R.string.switch_enable),
				getActivity().getString(R.string.switch_disable));
		AlarmPref alarmPref = new AlarmPref(getActivity(), getActivity()
				.getString(R.string.alarm_title), "alarm", "alarmValue", false,
				getActivity().getString(R.string.switch_enable), getActivity()
						.getString(R.string.switch_disable));
		CleanCachePref bufferPref = new CleanCachePref(getActivity(), getDb(),
				getString(R.string.cache_setting_title));

		// Only success and failure are forwarded to the handler; start and cancel events are
		// ignored, so a cancelled share shows no toast.
		FragmentPrefListener recommandToWeiboListener = new FragmentPrefListener() {

			@Override
			public void onClick() {
				SnsSinaService.share(
						getActivity(),
						getActivity().getString(R.string.app_recommend_text),
						new RemoteExecutorListener() {

							@Override
							public void onRemoteResultSuccess(
									RemoteCallbackEvent event) {
								handler.sendEmptyMessage(SHARE_SUCCESS);
							}

							@Override
							public void onRemoteResultFailure(
									RemoteCallbackEvent event) {
								handler.sendEmptyMessage(SHARE_FAILURE);
							}

							@Override
							public void onRemoteRequestStart(
									RemoteCallbackEvent event) {

							}

							@Override
							public void onRemoteRequestCancel(
									RemoteCallbackEvent event) {

							}
						});
			}
		};
		// The share entries pass no handler and the EMPTY message and act only through their
		// listener, whereas help, feedback and about below pass the sliding menu handler and a
		// page message with a null listener.
		FragmentPref recommandToWeibo = new FragmentPref(getActivity(),
				getString(R.string.recommend_to_weibo), null, null, null,
				SlidingMenuMessages.EMPTY, recommandToWeiboListener);

		FragmentPrefListener recommandToWeixinListener = new FragmentPrefListener() {

			@Override
			public void onClick() {
				SnsTecentService.recommandToWX(getActivity(), getActivity()
						.getString(R.string.app_recommend_text));

			}
		};
		FragmentPref recommandToWeixin = new FragmentPref(getActivity(),
				getString(R.string.recommend_to_weixin), null, null, null,
				SlidingMenuMessages.EMPTY, recommandToWeixinListener);

		FragmentPrefListener recommandToPengyouListener = new FragmentPrefListener() {

			@Override
			public void onClick() {
				SnsTecentService.recommandToPengyou(getActivity(),
						getActivity().getString(R.string.app_recommend_text));

			}
		};
		FragmentPref recommandToPengyou = new FragmentPref(getActivity(),
				getString(R.string.recommend_to_pengyou), null, null, null,
				SlidingMenuMessages.EMPTY, recommandToPengyouListener);

		new FragmentPref(getActivity(), getString(R.string.rate_app), null,
				null, null, SlidingMenuMessages.EMPTY, null);
		// slidingMenuHandler is non-null here because onAttach, which fills it in from the
		// activity, runs before onCreateView.
		FragmentPref helpPref = new FragmentPref(getActivity(),
				getString(R.string.help), null, null, slidingMenuHandler,
				SlidingMenuMessages.SHOW_HELP_PAGE, null);

		FragmentPref feedbackPref = new FragmentPref(getActivity(),
				getString(R.string.feedback), null, null, slidingMenuHandler,
				SlidingMenuMessages.SHOW_FEEDBACK_PAGE, null);

		FragmentPref aboutPref = new FragmentPref(getActivity(),
				getString(R.string.about_us), null, null, slidingMenuHandler,
				SlidingMenuMessages.SHOW_ABOUT_PAGE, null);

		// Stored under the key weibo_ori_only with default false, using the generic on and off
		// switch icons.
		SwitchPref oriWeiboOnlyPref = new SwitchPref(getActivity(),
				getString(R.string.weibo_ori_only), "weibo_ori_only", false,
				R.drawable.ic_switch_on, R.drawable.ic_switch_off);

		// Defaults to true, and its two states are drawn with female and male icons instead of the
		// on and off switch images.
		SwitchPref ttsGenderPref = new SwitchPref(getActivity(),
				getString(R.string.tts_gender), "tts_gender", true,
				R.drawable.ic_switch_female, R.drawable.ic_switch_male);

		PrefCategory accPrefs = new PrefCategory(getResources().getString(
				R.string.account_setting));
		accPrefs.addPref(accPref);

		PrefCategory fnPrefs = new PrefCategory(getResources().getString(
				R.string.fn_setting_title));
		fnPrefs.addPref(offlineModePref);
		fnPrefs.addPref(alarmPref);
		fnPrefs.addPref(autoOffPref);
		fnPrefs.addPref(bufferPref);

		PrefCategory weiboPrefs = new PrefCategory(getResources().getString(
				R.string.tts_setting));
		weiboPrefs.addPref(oriWeiboOnlyPref);
		weiboPrefs.addPref(ttsGenderPref);

		PrefCategory appAbout = new PrefCategory(getResources().getString(
				R.string.about_us));
		appAbout.addPref(recommandToWeibo);
		appAbout.addPref(recommandToWeixin);
		appAbout.addPref(recommandToPengyou);
		appAbout.addPref(helpPref);
		appAbout.addPref(feedbackPref);
		appAbout.addPref(aboutPref);

		// Display order follows these calls, not the order the categories were built: function,
		// account, speech, then about.
		prefScreen.addPrefCategory(fnPrefs);
		prefScreen.addPrefCategory(accPrefs);
		prefScreen.addPrefCategory(weiboPrefs);
		prefScreen.addPrefCategory(appAbout);
		LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The preference screen is wrapped in its own container, which fills the space below the
		// header.
		container.addView(prefScreen.getPrefView());
		contentContainer.addView(container, containerLp);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sent on every resume, not just the first, so the menu is told again after the fragment
		// returns to the foreground.
		slidingMenuHandler.handleSlidingMenuMessages(
				SlidingMenuMessages.MENU_READY, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With a retained instance onDestroy is not called for configuration changes, so this runs
		// only when the fragment is finally torn down.
		if (closingMenu) {
			slidingMenuHandler.handleSlidingMenuMessages(
					SlidingMenuMessages.MENU_REMOVED, null);
		}
	}

	private void initHeader() {
		// Uses this fragment as the back button listener, so a press reaches onConfirmClicked;
		// title and listener are set before build.
		this.header = new AudioListHeaderWidget(getActivity());
		this.header.setBackBtnListener(this);
		this.header.setTitle(getString(R.string.settings_title));
		this.header.build();
		contentContainer.addView(header);
	}

}
