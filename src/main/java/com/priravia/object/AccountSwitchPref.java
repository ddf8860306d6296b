/*
 * Provides a settings switch that links the app to a Sina Weibo account. Turning it on runs the
 * OAuth flow through SnsSinaService, fetches the user's screen name with UsersAPI, saves it under
 * "screen_name" in the default SharedPreferences and shows it as the title. The name goes from the
 * request callback to the handler as a SCREEN_NAME_SET message, and handleMessage sets the title.
 * Turning the switch off asks for confirmation, logs off and restores the default title. On
 * construction, an existing authorization restores the checked state and the saved name.
 */
package com.priravia.object;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import com.priravia.R;
import com.priravia.io.RemoteExecutor;
import com.priravia.sns.SnsSinaService;
import com.priravia.utils.DialogUtils;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AccountSwitchPref extends SwitchPref {

    /**
     * Message code the handler looks for to recognise a fetched screen name; it is the only code
     * the handler acts on.
     */
    protected static final int SCREEN_NAME_SET = 0;

    public AccountSwitchPref(Context context, boolean checked) {
        super(context, context.getString(R.string.acc_setting_title), "account_set", checked,
                R.drawable.ic_switch_weibo_on, R.drawable.ic_switch_weibo_off);
        // if user already login sina but this app shutdown (or lost) for any reason
        // this preference will be set as checked on rebuild, then set last user's
        // name obtained during last time when user login.
        if (SnsSinaService.isAuthorized(context)) {
            setChecked(true);
            String savedName = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("screen_name", "");
            // An empty default means no name was saved, so the default account title given to
            // super stays.
            if (!savedName.isEmpty()) {
                setTitle(savedName);
            }
        }
    }

    /**
     * Looks up the user with the given token. uid must be a decimal numeric string, because
     * Long.parseLong throws NumberFormatException before any request is made. onError and
     * onIOException do nothing, so after a failure the title keeps its current text.
     */
    private void setAccountName(final Oauth2AccessToken token, String uid) {
        UsersAPI userApi = new UsersAPI(token);
        userApi.show(Long.parseLong(uid), new RequestListener() {

            @Override
            public void onComplete(String jsonObject) {
                try {

                    JSONTokener jsonTokener = new JSONTokener(jsonObject);
                    JSONObject jObj = new JSONObject(jsonTokener);
                    // A missing or empty screen_name yields "", and then nothing is saved or
                    // shown.
                    String name = jObj.optString("screen_name", "");
                    if (!name.isEmpty()) {

                        // save user name in SharedPreferences
                        SharedPreferences sp = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("screen_name", name);
                        // apply writes asynchronously; the constructor reads this key again when
                        // the preference is rebuilt.
                        editor.apply();

                        // The title is not set in this callback but through the handler, which
                        // sets it in handleMessage.
                        Message msg = Message.obtain(handler, SCREEN_NAME_SET, name);
                        handler.sendMessage(msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(WeiboException e) {
            }

            @Override
            public void onIOException(IOException e) {
            }

        });
    }

    /**
     * Receives SCREEN_NAME_SET from setAccountName and sets msg.obj, cast to String, as the title;
     * any other code is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCREEN_NAME_SET:
                    setTitle((String) msg.obj);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // If the switch is unchecked but the account is already authorized, nothing happens on
        // this click.
        if (!checked()) {
            if (!SnsSinaService.isAuthorized(context)) {
                SnsSinaService.oauth(context, new RemoteExecutor.RemoteExecutorListener() {

                    @Override
                    public void onRemoteResultSuccess(RemoteExecutor.RemoteCallbackEvent event) {
                        setChecked(true);
                        // The success event carries the access token as its data and the user id
                        // as its message, which setAccountName parses as a long.
                        setAccountName((com.weibo.sdk.android.Oauth2AccessToken) event.getData(),
                                event.getMessage());
                    }

                    @Override
                    public void onRemoteResultFailure(RemoteExecutor.RemoteCallbackEvent event) {
                        // A failed login shows the event message and leaves the switch off.
                        DialogUtils.showNoticeAlert(context, event.getMessage(), getView());
                        setChecked(false);
                    }

                    @Override
                    public void onRemoteRequestStart(RemoteExecutor.RemoteCallbackEvent event) {
                    }

                    @Override
                    public void onRemoteRequestCancel(RemoteExecutor.RemoteCallbackEvent event) {
                    }
                });
            }
        } else {
            DialogUtils.showOkayCancelAlert(context, context.getString(R.string.confirm),
                    context.getString(R.string.cancel),
                    context.getString(R.string.sina_logOff_text),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK logs off and resets the title to the default text; Cancel
                            // sets the switch back to checked.
                            if (which == R.id.dialogButtonOK) {
                                SnsSinaService.logoff(context);
                                setChecked(false);
                                setTitle(context.getResources().getString(
                                        R.string.acc_setting_title));
                            } else if (which == R.id.dialogButtonCancel) {
                                setChecked(true);
                            }
                        }
                    }, null, getView());
        }
    }

}
