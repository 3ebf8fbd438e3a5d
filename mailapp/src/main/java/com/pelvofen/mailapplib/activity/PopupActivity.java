/*
 * Shows incoming email and SMS alerts as a floating pager of cards, one page per alert, styled
 * from a stored popup theme and placed by user preferences. New alerts arrive through onCreate,
 * onNewIntent or a registered broadcast receiver, and all of them go to handleIntent, which puts
 * an AlertItem at the front of the shared alerts list and rebuilds the pager so the page being
 * viewed stays put. Per-page buttons and an overflow menu map to integer commands. runCommand
 * dispatches each one either to a local list edit or to an AsyncTask that calls AppUtils in the
 * background and shows a toast with the outcome. Pages are found again by their "view:<position>"
 * tag, so the tagging in the adapter must match the lookups in the reply, voice and canned-reply
 * code. The list survives recreation as a parcelable, size-capped copy in the saved state.
 */
package com.pelvofen.mailapplib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.obtetra.customviews.PageIndex;
import com.obtetra.customviews.RadioLight;
import com.pelvofen.mailapplib.customviews.MailAppViewPager;
import com.pelvofen.mailapplib.fragment.PopupEditorFragment;
import com.pelvofen.mailapplib.receiver.PopupAlertReceiver;

import androidx.core.content.ContextCompat;

import app.alerts.transfer.AnimResources;
import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.DimenIds;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.StyleIds;
import app.ui.base.BaseActivity;
import app.alerts.transfer.command.CommandLabels;
import app.alerts.transfer.dialog.CannedReplyDialog;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;

import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PopupActivity extends BaseActivity {
	private static final String TAG = PopupActivity.class.getName();
	/**
	 * Set to the wall-clock time in onCreate and reset to 0 in onDestroy, so it is non-zero only
	 * while an instance is alive.
	 */
	public static long lastOpenedTime = 0L;
	private SharedPreferences prefs = null;
	/**
	 * Newest first: handleIntent inserts at index 0, and each page's pager position equals its
	 * index here. The adapter reads this same list through alertsList.
	 */
	private final ArrayList<AlertItem> alerts = new ArrayList<AlertItem>(1);
	private PopupAlertReceiver intentReceiver;
	/**
	 * The dialog currently shown by showOpenAppDialog, or null. runCommand checks it so that
	 * command 11 leaves the activity open while that dialog waits for an answer.
	 */
	private AlertDialog activeDialog;
	private MailAppViewPager alertPager;
	/**
	 * Non-null only while the overflow menu is showing. insertAlert uses this to put off
	 * rebuilding the pager until the menu closes.
	 */
	private PopupWindow morePopup;
	private AlertPagerAdapter pagerAdapter;
	private RadioLight radioIndicator;
	private PageIndex pageIndex;
	private PopupEditorFragment.PopupModel popupModel;
	/**
	 * Each AlertPagerAdapter constructor replaces this with the list it receives. In this class
	 * that is always alerts, so getCount and instantiateItem see the same data as the activity.
	 */
	private List<AlertItem> alertsList = new ArrayList<AlertItem>();
	/**
	 * Counts alerts added while the overflow menu was open. Each one moves the shown alert one
	 * position right, so on dismiss the pager jumps to the current index plus this count, and the
	 * count is reset to 0. Example: viewing page 2, two alerts arrive, the menu closes, and the
	 * pager shows page 4.
	 */
	private int pendingPageShift = 0;
    private androidx.fragment.app.DialogFragment cannedDialogFragment;
	private final IntentReceiverCallback receiverCallback = new IntentReceiverCallback();
	private final View.OnClickListener commandClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the command id that addOverflowItem stored as an Integer.
			int command = ((Integer)v.getTag()).intValue();
			// Closing the menu first moves the pager past alerts that arrived while it was open,
			// so the command acts on the alert shown.
			dismissMorePopup();
			int index = alertPager.getCurrentItem();
			AlertItem alert = alerts.get(index);
			runCommand(command, alert.id);
			// Delete (6) and archive (9) mark the alert, so addOverflowCommands afterwards leaves
			// out commands 3, 5, 6 and 9 for it.
			if (isEmailMutatingCommand(command)) {
				alert.restricted = 1;
			}
		}
	};
	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			// Below 12 alerts each page has a radio light. From 12 on, updateIndicators shows the
			// numeric index instead, which counts from 1.
			if (alerts.size() < 12) {
				radioIndicator.setSelectedLight(position);
			}
			else {
				pageIndex.setPage(position + 1);
			}
		}
	};
	private final CannedDialogListener cannedListener = new CannedDialogListener();

	/**
	 * Removes the first alert with this id and rebuilds the adapter and both indicators from
	 * scratch. The adapter is detached while the list changes and attached again afterwards. With
	 * truncate true, emptying the list closes the activity. handleIntent passes false because it
	 * adds the alert again right after.
	 */
	private void removeAlert(int id, boolean truncate) {
		int index = 0;
		for (AlertItem alert : alerts) {
			if (alert.id == id) {
				alertPager.setAdapter(null);
				pagerAdapter = new AlertPagerAdapter(this, alerts);
				alerts.remove(index);
				alertPager.setAdapter(pagerAdapter);
				radioIndicator.clearLights();
				pageIndex.clearPages();
				// updateIndicators adds one light and one page per call, so calling it once per
				// remaining alert rebuilds both indicators to the new count.
				for (int i = 0; i < alerts.size(); i++) {
					updateIndicators();
				}
				break;
			}
			index++;
		}
		if (truncate) {
			if (alerts.size() == 0) {
				finish();
			}
		}
	}

	/**
	 * From Android 7 (API 24) on, the size-capped copy is saved. Earlier versions save the whole
	 * list under the same "mAlerts" key that onCreate reads back.
	 */
	private void saveAlerts(Bundle outState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			this.saveAlertsWithSizeLimit(outState);
		}
		else {
			outState.putParcelableArrayList("mAlerts", alerts);
		}
	}

	/**
	 * A stored index selects the enter animation, while the exit is always a fade. Unknown values
	 * fall back to the same fade used for 0.
	 */
	private void applyOpenAnimation() {
		int animations = prefs.getInt("popup_animation_open", 0);
		switch (animations) {
		case 0:
			this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case 1:
			this.overridePendingTransition(AnimResources.right_left, android.R.anim.fade_out);
			break;
		case 2:
			this.overridePendingTransition(AnimResources.left_right, android.R.anim.fade_out);
			break;
		case 3:
			this.overridePendingTransition(AnimResources.slide_down, android.R.anim.fade_out);
			break;
		case 4:
			this.overridePendingTransition(AnimResources.slide_up, android.R.anim.fade_out);
			break;
		case 5:
			this.overridePendingTransition(AnimResources.bounce, android.R.anim.fade_out);
			break;
		case 6:
			this.overridePendingTransition(AnimResources.zoom_out, android.R.anim.fade_out);
			break;
		case 7:
			this.overridePendingTransition(AnimResources.rotate, android.R.anim.fade_out);
			break;
		case 8:
			this.overridePendingTransition(AnimResources.el_loco, android.R.anim.fade_out);
			break;
		default:
			this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		}
	}

	/**
	 * popupModel.bgFile holds a number that AlertContract maps to a drawable. A non-numeric value,
	 * or a drawable that is not a BitmapDrawable, throws, and the outer catch swallows it, leaving
	 * the layout background unchanged. bgTransparency is passed to setAlpha, which expects 0 to
	 * 255.
	 */
	private void applyBackground(View layout) {
		try {
			int backgroundId = AlertContract.Backgrounds.drawableId(Integer.parseInt(popupModel.bgFile));
			Drawable background = ContextCompat.getDrawable(this, backgroundId);
			BitmapDrawable bitmapDrawable = (BitmapDrawable)background;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			View outerLayout = layout.findViewById(IdIds.lyt_outer);
			// With corners on, a rounded copy of the bitmap is drawn. An OutOfMemoryError there is
			// only logged, and the previous background stays.
			if (popupModel.corners) {
				try {
					Bitmap roundedBitmap = roundBitmapCorners(this, bitmap);
					BitmapDrawable roundedBitmapDrawable = new BitmapDrawable(this.getResources(), roundedBitmap);
					roundedBitmapDrawable.setAlpha(popupModel.bgTransparency);
					outerLayout.setBackground(roundedBitmapDrawable);
				}
				catch (OutOfMemoryError e) {
					Logger.info(TAG, "Sender image caused out of memory error: " + e.getMessage());
				}
			}
			else {
				background.setAlpha(popupModel.bgTransparency);
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						outerLayout.setBackground(background);
					}
					else {
						outerLayout.setBackgroundDrawable(background);
					}
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
			outerLayout.invalidate();
			outerLayout.refreshDrawableState();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each position has a text button and an image button that share one listener. Email and SMS
	 * alerts (types 0 and 1) run the command saved for that position, with defaults 8, 10 and 0.
	 * Other types run those defaults. runCommand only compares the id with -1, so
	 * Integer.MAX_VALUE just avoids the early finish, and each handler reads the current page
	 * itself.
	 */
	private void bindCommandButtonListeners(View cmdLayout) {
		// Command Left
		Button commandLeft = cmdLayout.findViewById(IdIds.btn_left);
		ImageView commandLeftImg = cmdLayout.findViewById(IdIds.img_left);
		View.OnClickListener commandLeftListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = alertPager.getCurrentItem();
				AlertItem alert = alerts.get(index);
				if (isEmailItem(alert.type)) {
					int command = prefs.getInt("popup_command1", 8);
					runCommand(command, alert.id);
				}
				else {
					runCommand(8, Integer.MAX_VALUE);
				}
			}
		};
		commandLeft.setOnClickListener(commandLeftListener);
		commandLeftImg.setOnClickListener(commandLeftListener);
		// Command Middle
		Button commandMiddle = cmdLayout.findViewById(IdIds.btn_middle);
		ImageView commandMiddleImg = cmdLayout.findViewById(IdIds.img_middle);
		View.OnClickListener commandMiddleListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = alertPager.getCurrentItem();
				AlertItem alert = alerts.get(index);
				if (isEmailItem(alert.type)) {
					int command = prefs.getInt("popup_command2", 10);
					runCommand(command, alert.id);
				}
				else {
					runCommand(10, Integer.MAX_VALUE);
				}
			}
		};
		commandMiddle.setOnClickListener(commandMiddleListener);
		commandMiddleImg.setOnClickListener(commandMiddleListener);
		// Command Right
		Button commandRight = cmdLayout.findViewById(IdIds.btn_right);
		ImageView commandRightImg = cmdLayout.findViewById(IdIds.img_right);
		View.OnClickListener commandRightListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = alertPager.getCurrentItem();
				AlertItem alert = alerts.get(index);
				if (isEmailItem(alert.type)) {
					int command = prefs.getInt("popup_command3", 0);
					runCommand(command, alert.id);
				}
				else {
					runCommand(0, Integer.MAX_VALUE);
				}
			}
		};
		commandRight.setOnClickListener(commandRightListener);
		commandRightImg.setOnClickListener(commandRightListener);
	}

	/**
	 * buttonStyle picks what shows: 0 text only, 1 icons only, 2 both with the left slot hidden.
	 * For non-email types the left text button is hidden, and the middle and right ones get the
	 * labels of commands 10 and 0, matching what bindCommandButtonListeners runs for them. A saved
	 * command that CommandLabels does not support for the type hides its button.
	 */
	private void setupCommandButtons(View cmdLayout, AlertItem alert) {
		int buttonStyle = popupModel.buttonStyle;
		// Text buttons are shown for styles 0 and 2
		if (buttonStyle != 0 && buttonStyle != 2) {
			cmdLayout.findViewById(IdIds.btn_left).setVisibility(View.GONE);
			cmdLayout.findViewById(IdIds.btn_middle).setVisibility(View.GONE);
			cmdLayout.findViewById(IdIds.btn_right).setVisibility(View.GONE);
		}
		else {
			int command1 = prefs.getInt("popup_command1", 8);
			Button commandLeft = cmdLayout.findViewById(IdIds.btn_left);
			if (isEmailItem(alert.type)) {
				if (CommandLabels.isSupported(alert.type, command1)) {
					commandLeft.setText(CommandLabels.label(command1));
				}
				else {
					commandLeft.setVisibility(View.GONE);
				}
			}
			else {
				commandLeft.setVisibility(View.GONE);
			}
			int command2 = prefs.getInt("popup_command2", 10);
			Button commandMiddle = cmdLayout.findViewById(IdIds.btn_middle);
			if (isEmailItem(alert.type)) {
				if (CommandLabels.isSupported(alert.type, command2)) {
					commandMiddle.setText(CommandLabels.label(command2));
				}
				else {
					commandMiddle.setVisibility(View.GONE);
				}
			}
			else {
				commandMiddle.setText(CommandLabels.label(10));
			}
			int command3 = prefs.getInt("popup_command3", 0);
			Button commandRight = cmdLayout.findViewById(IdIds.btn_right);
			if (isEmailItem(alert.type)) {
				if (CommandLabels.isSupported(alert.type, command3)) {
					commandRight.setText(CommandLabels.label(command3));
				}
				else {
					commandRight.setVisibility(View.GONE);
				}
			}
			else {
				commandRight.setText(CommandLabels.label(0));
			}
		}
		// Image buttons are shown for styles 1 and 2
		if (buttonStyle != 2 && buttonStyle != 1) {
			cmdLayout.findViewById(IdIds.img_left).setVisibility(View.GONE);
			cmdLayout.findViewById(IdIds.img_middle).setVisibility(View.GONE);
			cmdLayout.findViewById(IdIds.img_right).setVisibility(View.GONE);
		}
		else {
			ImageView commandLeftImg = cmdLayout.findViewById(IdIds.img_left);
			ImageView commandMiddleImg = cmdLayout.findViewById(IdIds.img_middle);
			ImageView commandRightImg = cmdLayout.findViewById(IdIds.img_right);
			// The icons follow the saved commands for every alert type, unlike the text labels
			// above.
			int command1 = prefs.getInt("popup_command1", 8);
			int command2 = prefs.getInt("popup_command2", 10);
			int command3 = prefs.getInt("popup_command3", 0);
			if (buttonStyle == 1) {
				commandLeftImg.setImageResource(CommandLabels.imageOnlyIconId(command1));
				commandMiddleImg.setImageResource(CommandLabels.imageOnlyIconId(command2));
				commandRightImg.setImageResource(CommandLabels.imageOnlyIconId(command3));
			}
			else {
				commandLeftImg.setImageResource(CommandLabels.imageWithTextIconId(command1));
				commandMiddleImg.setImageResource(CommandLabels.imageWithTextIconId(command2));
				commandRightImg.setImageResource(CommandLabels.imageWithTextIconId(command3));
			}
		}
		if (buttonStyle == 2) {
			cmdLayout.findViewById(IdIds.lyt_left).setVisibility(View.GONE);
		}
	}

	/**
	 * A stored height of -1 makes the pager full width with wrapped height. The default of -1000,
	 * and every other value, leave the layout's own parameters in place.
	 */
	private void applyFullScreenHeight() {
		int height = prefs.getInt("popup_height", -1000);
		if (height == - 1) {
			Logger.info(TAG, "Popup set to fill screen");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			alertPager.setLayoutParams(params);
		}
	}

	/**
	 * Wires one page's reply row: canned replies, voice input with request code 34 (handled in
	 * onActivityResult), send and cancel. Send and cancel find the current page by its
	 * "view:<index>" tag rather than using this page's views.
	 */
	private void bindReplyControls(View cmdLayout) {
		final Button canned = cmdLayout.findViewById(IdIds.btn_canned);
		canned.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCannedDialog();
			}
		});
		View mic = cmdLayout.findViewById(IdIds.img_mic);
		mic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					startActivityForResult(intent, 34);
				}
				catch (ActivityNotFoundException e) {
					try {
						// Search failed, try to install the voice search app
						Logger.warn(TAG, "warning abnormal device: voice search app not installed: launching installer");
						ActivityLauncher.showToast(PopupActivity.this, "error no voice search app", Toast.LENGTH_LONG);
						Uri url = Uri.parse("https://market.android.com/details?id=com.google.android.voicesearch");
						Intent intent = new Intent(Intent.ACTION_VIEW, url);
						startActivity(intent);
					}
					catch (Exception e2) {
						Logger.error(TAG, "Opening android market failed" + e2.getMessage());
					}
				}
			}
		});
		View sendButton = cmdLayout.findViewById(IdIds.btn_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = "view:" + Integer.toString(alertPager.getCurrentItem());
				View view = alertPager.findViewWithTag(tag);
				EditText editor = view.findViewById(IdIds.edt);
				String replyText = editor.getText().toString();
                // Newlines become HTML breaks before sending, so "a\nb" is sent as "a<br>b".
                // Empty text sends nothing.
                if (!TextUtils.isEmpty(replyText)) {
                    replyText = replyText.replace("\n", "<br>");
				int index = alertPager.getCurrentItem();
				AlertItem alert = alerts.get(index);
				SendReplyTask sendReply = new SendReplyTask(alert.id, replyText);
				sendReply.execute();
                }
				// The panel closes whether or not anything was sent.
				toggleReplyPanel(false);
			}
		});
		View cancelButton = cmdLayout.findViewById(IdIds.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeReplyPanel();
			}

			private void closeReplyPanel() {
				toggleReplyPanel(false);
			}
		});
	}

	/**
	 * Type 0 shows the account's icon from the provider, or the generic email icon when the
	 * account row is missing (-1). Type 1 shows the SMS icon, and other types hide the icon.
	 */
	private void setTypeIcon(int type, ImageView typeImg, AlertItem alert) {
		if (type == 0) {
			int resId = queryAlertIcon(alert);
			if (resId == -1) {
				resId = DrawableIds.ic_type_email;
			}
			else {
				resId = AlertContract.Icons.forType(resId);
			}
			typeImg.setImageResource(resId);
		}
		else if (type == 1) {
			typeImg.setImageResource(DrawableIds.ic_type_sms);
		}
		else {
			typeImg.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes a gravity for the stored position 0 to 8, a 3x3 grid read row by row, onto the
	 * window's attribute object. Unknown values center the window. Called from onCreate before the
	 * content view is set.
	 */
	private void applyPopupGravity() {
		int popupPosition = prefs.getInt("popup_position", 4);
		Window popupWindow = getWindow();
		WindowManager.LayoutParams attr = popupWindow.getAttributes();
		switch (popupPosition) {
		case 0:
			//top-left
			attr.gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case 1:
			//top-center
			attr.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			break;
		case 2:
			//top-right
			attr.gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		case 3:
			//middle-left
			attr.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			break;
		case 4:
			//center
			attr.gravity = Gravity.CENTER;
			break;
		case 5:
			//center-right
			attr.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			break;
		case 6:
			//bottom-left
			attr.gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case 7:
			//bottom-center
			attr.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			break;
		case 8:
			//bottom-right
			attr.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		default:
			attr.gravity = Gravity.CENTER;
			break;
		}
	}

	/**
	 * Replaces any open dialog and keeps the new one in activeDialog until either button clears
	 * it. The positive button also opens MainActivity.
	 */
	private void showOpenAppDialog(Activity activity, String alertTitle, String alertMessage) {
		dismissDialogs();
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setTitle(alertTitle);
		dialog.setMessage(alertMessage);
		String text1 = getString(StringIds.open_app);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, text1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
					activeDialog = null;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				ActivityLauncher.start(PopupActivity.this, MainActivity.class);
			}
		});
		String text2 = getString(StringIds.close);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
					activeDialog = null;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		activeDialog = dialog;
		dialog.show();
	}

    /**
     * The choice comes back through CannedDialogListener, which fills the current page's editor. A
     * failure to show the dialog is only logged.
     */
    private void showCannedDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Create and show the dialog
        cannedDialogFragment = CannedReplyDialog.newInstance(cannedListener);
        try {
            Bundle bundle = new Bundle();
            cannedDialogFragment.setArguments(bundle);
            cannedDialogFragment.show(ft, "canned_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Setting a new adapter makes the pager build its pages again, so the tags and content follow
     * the current list order. The jump to the position is not animated.
     */
    private void resetPagerAt(int position) {
		pagerAdapter = new AlertPagerAdapter(this, alerts);
		alertPager.setAdapter(pagerAdapter);
		alertPager.setCurrentItem(position, false);
	}

	/**
	 * Called after an alert is put at index 0. If the user was on page i > 0, the same alert is
	 * now at i + 1, so the pager moves there. On page 0 it stays at 0 and so shows the new alert.
	 * Example: viewing index 2 of 3, a new alert arrives, and the pager shows index 3 of 4, which
	 * is the same card.
	 */
	private void rebuildPager(boolean scroll) {
		int index = alertPager.getCurrentItem();
		pagerAdapter = new AlertPagerAdapter(this, alerts);
		alertPager.setAdapter(pagerAdapter);
		if (scroll) {
			if (index != 0) {
				alertPager.setCurrentItem(index + 1, false);
			}
			else {
				alertPager.setCurrentItem(0, false);
			}
		}
	}

	/**
	 * Adds one light and one page per call, so callers call it once per alert. The 12-alert
	 * threshold must match the one in onPageSelected.
	 */
	private void updateIndicators() {
		radioIndicator.addLight();
		pageIndex.addPage();
		if (alerts.size() >= 12) {
			radioIndicator.setVisibility(View.GONE);
			pageIndex.setVisibility(View.VISIBLE);
		}
		else {
			radioIndicator.setVisibility(View.VISIBLE);
			pageIndex.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns the extras of a new-alert intent into an AlertItem at the front of the list, and
	 * ignores intents without extras. An alert whose id is already present is removed first, so a
	 * repeated alert moves to the front instead of appearing twice.
	 */
	private void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		final int type = extras.getInt("type");
		// A repeated connection warning only brings the existing one to the front
		if (type == 4) {
			boolean handled = moveHighPriorityToFront();
			if (handled) {
				return;
			}
		}
		int id = extras.getInt("notification_info_id");
		AlertItem existingAlert = findAlertById(id);
		if (existingAlert != null) {
			Logger.info(TAG, "Removing repeated alert from popup");
			removeAlert(id, false);
		}

		String sender = extras.getString("sender");
		String subject = extras.getString("subject");
		// Type 4 always gets this fixed subject, whatever the intent carried.
		if (type == 4) {
			subject = "Please Check the Connection";
		}
		String body = extras.getString("body");
		// A missing reply_to becomes an empty string, which ThumbnailLoadTask then passes to the
		// contact lookup.
		String replyTo = extras.containsKey("reply_to")
				? extras.getString("reply_to") : "";
		String emailClientPackage = extras.getString("email_client_package");
		int accountId = extras.getInt("account_id");
		AlertItem alert = new AlertItem();
		alert.id = id;
		alert.sender = sender;
		alert.subject = subject;
		alert.body = body;
		alert.replyTo = replyTo;
		alert.emailClientPackage = emailClientPackage;
		alert.accountId = accountId;
		alert.type = type;
		alert.restricted = 0;
		insertAlert(alert);
	}

	/**
	 * Adds the alert at the front and grows the indicators. While the overflow menu is open the
	 * pager is not rebuilt: only the light moves, the shift is counted in pendingPageShift, and
	 * onMore's dismiss listener applies it later.
	 */
	private void insertAlert(AlertItem alert) {
		alerts.add(0, alert);
		pagerAdapter.notifyDataSetChanged();
		updateIndicators();
		if (morePopup == null) {
			rebuildPager(true);
		}
		else {
			pendingPageShift += 1;
			int selectedPage = alertPager.getCurrentItem() + pendingPageShift;
			radioIndicator.setSelectedLight(selectedPage);
		}
	}

	/**
	 * Reads a JSON array of command ids stored as strings and adds one menu row for each id that
	 * is available. Only email and SMS alerts get rows. A JSON error leaves the rows built so far.
	 * A non-numeric entry throws NumberFormatException, which this catch does not take and
	 * onMore's catch does.
	 */
	private void addOverflowCommands(LinearLayout cmdLayout) {
		String json = prefs.getString("popup_overflow_commands", CommandLabels.OverflowCommands.DEFAULT);
		try {
			JSONArray array = new JSONArray(json);
			int index = alertPager.getCurrentItem();
			AlertItem alert = alerts.get(index);
			if (alert.type == 0 || alert.type == 1) {
				for (int i = 0; i < array.length(); i++) {
					String value = array.getString(i);
					int command = Integer.parseInt(value);
					boolean isAvailable = CommandLabels.OverflowCommands.isAvailable(this, command);
					if (isAvailable) {
						if (alert.restricted == 1 && isRestrictedCommand(command)) {
							Logger.warn(TAG, "Email moved or delete in the popup - restricting overflow commands available");
							continue;
						}
						View item = addOverflowItem(cmdLayout, command, getString(CommandLabels.label(command)));
						item.setOnClickListener(commandClickListener);
					}
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps the command row and the reply row on the current page with a 500 ms slide. Both ids
	 * are transition targets, so one row slides out while the other slides in. The current page
	 * must be built, or the tag lookup returns null.
	 */
	private void toggleReplyPanel(boolean replyVisible) {
		String tag = "view:" + alertPager.getCurrentItem();
		View rootLayout = alertPager.findViewWithTag(tag);
		View commandLayout = getCommandButtonsLayout(rootLayout);
		View replyLayout = rootLayout.findViewById(IdIds.lyt_reply);
		Slide transition = new Slide();
		transition.setDuration(500);
		transition.addTarget(IdIds.lyt_reply);
		transition.addTarget(commandLayout.getId());
		TransitionManager.beginDelayedTransition((ViewGroup)replyLayout.getParent(), transition);
		if (replyVisible) {
			commandLayout.setVisibility(View.GONE);
			replyLayout.setVisibility(View.VISIBLE);
		}
		else {
			replyLayout.setVisibility(View.GONE);
			commandLayout.setVisibility(View.VISIBLE);
		}
	}

	private void dismissDialogs() {
		if (activeDialog != null) {
			try {
				activeDialog.dismiss();
				activeDialog = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dismissing also fires onMore's dismiss listener, which applies pendingPageShift to the pager
	 * before the caller reads the current item.
	 */
	private void dismissMorePopup() {
		if (morePopup != null) {
			try {
				morePopup.dismiss();
				morePopup = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private AlertItem findAlertById(int id) {
		AlertItem existingAlert = null;
		for (final AlertItem alert : alerts) {
			if (alert.id == id) {
				existingAlert = alert;
				break;
			}
		}
		return existingAlert;
	}

	/**
	 * Index of the first type-4 alert, or -1 when there is none.
	 */
	private int findHighPriorityIndex() {
		int index = 0;
		int foundIndex = -1;
		for (AlertItem alert : alerts) {
			if (alert.type == 4) {
				foundIndex = index;
				break;
			}
			index += 1;
		}
		return foundIndex;
	}

	/**
	 * Reads the icon column of the alert's account row. Returns -1 when the provider gives no
	 * cursor or no row. It runs on the calling thread, here while a page is being built.
	 */
	private int queryAlertIcon(AlertItem alert) {
		int resId = -1;
		Uri uri = AlertContract.ACCOUNTS_URI;
		String selection = "_id=?";
		String[] selectionArgs = {
				Integer.toString(alert.accountId)
		};
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, null, selection, selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int colIndex = cursor.getColumnIndex("icon");
				resId = cursor.getInt(colIndex);
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resId;
	}

	/**
	 * buttonRowStyle 1 selects the material row and any other value the classic one.
	 * instantiateItem makes the same choice, so the row found here is the one made visible.
	 */
	private View getCommandButtonsLayout(View rootLayout) {
		View commandLayout = null;
		if (popupModel.buttonRowStyle == 1) {
			commandLayout = rootLayout.findViewById(IdIds.lyt_material_cmd_buttons);
		}
		else {
			commandLayout = rootLayout.findViewById(IdIds.lyt_cmd_buttons);
		}
		return commandLayout;
	}

	/**
	 * The active theme id comes from the default preferences, falling back to
	 * AppConfig.defaultPopupId. The caller owns the returned cursor and closes it.
	 */
	private Cursor queryActivePopupCursor() {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		int id = defaultPrefs.getInt("active_popup_id", AppConfig.defaultPopupId);
		String strID = Integer.toString(id);
		if (strID == null) {
			return null;
		}
		Uri uri = AlertContract.POPUP_URI;
		String selection = "_id=?";
		String[] selectionArgs = { strID };
		Cursor cursor = getContentResolver().query(uri, null, selection, selectionArgs, null);
		return cursor;
	}

	/**
	 * Copies the active theme row into a PopupModel by column name. With no row, the model's own
	 * defaults are returned. corners is stored as 1 for on.
	 */
	private PopupEditorFragment.PopupModel loadPopupModel() {
		PopupEditorFragment.PopupModel model = new PopupEditorFragment.PopupModel();
		Cursor cursor = null;
		try {
			cursor = queryActivePopupCursor();
			if (cursor == null || cursor.getCount() == 0) {
				return model;
			}
			cursor.moveToFirst();
			int index;
			index = cursor.getColumnIndex("bg_file");
			model.bgFile = cursor.getString(index);
			index = cursor.getColumnIndex("bg_file_type");
			model.bgFileType = cursor.getInt(index);
			index = cursor.getColumnIndex("bg_transparency");
			model.bgTransparency = cursor.getInt(index);
			index = cursor.getColumnIndex("button_color");
			model.buttonColor = cursor.getInt(index);
			index = cursor.getColumnIndex("button_text_color");
			model.buttonTextColor = cursor.getInt(index);
			index = cursor.getColumnIndex("separator_color");
			model.separatorColor = cursor.getInt(index);
			index = cursor.getColumnIndex("subject_text_color");
			model.subjectTextColor = cursor.getInt(index);
			index = cursor.getColumnIndex("subject_text_size");
			model.subjectTextSize = cursor.getInt(index);
			index = cursor.getColumnIndex("message_text_color");
			model.messageTextColor = cursor.getInt(index);
			index = cursor.getColumnIndex("message_text_size");
			model.messageTextSize = cursor.getInt(index);
			index = cursor.getColumnIndex("corners");
			model.corners = cursor.getInt(index) == 1;
			index = cursor.getColumnIndex("sender_text_color");
			model.senderTextColor = cursor.getInt(index);
			index = cursor.getColumnIndex("sender_text_size");
			model.senderTextSize = cursor.getInt(index);
			index = cursor.getColumnIndex("button_row_style");
			model.buttonRowStyle = cursor.getInt(index);
			index = cursor.getColumnIndex("button_style");
			model.buttonStyle = cursor.getInt(index);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return model;
	}

	/**
	 * Paints an opaque, anti-aliased rounded rectangle onto a transparent bitmap of the same size.
	 * It then draws the source with SRC_IN, so only pixels inside the rectangle keep the image and
	 * the corners stay transparent. The corner radius comes from a dimension resource.
	 */
	private static Bitmap roundBitmapCorners(Context context, Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);
		float pixels = context.getResources().getDimensionPixelSize(DimenIds.popup_rounded_corners);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Clears the system notification for the shown alert and keeps its page.
	 */
	private void clearAlertNotification() {
		int index = alertPager.getCurrentItem();
		AlertItem alert = alerts.get(index);
		AppUtils.clearNotification(getApplicationContext(), alert.id);
	}

	/**
	 * The page is removed before the background task starts, so a failure shows only as a toast.
	 * Removing the last alert closes the activity, and the task then skips its toast because
	 * isFinishing is true.
	 */
	private void archiveCurrentAlert() {
		int index = alertPager.getCurrentItem();
		AlertItem alert = alerts.get(index);
		removeAlert(alert.id, true);
		ArchiveTask archiveTask = new ArchiveTask(alert.id);
		archiveTask.execute();
	}

	private void closePopup() {
		finish();
	}

	/**
	 * Maps command ids to handlers: -1 none, 0 open, 1 discard locally, 2 clear notification, 3
	 * mark read, 5 high priority, 6 delete, 8 reply panel, 9 archive, 10 close, 11 disable popups.
	 * Other ids are only logged. An alertId of -1 closes the activity whatever the command.
	 */
	private void runCommand(int command, int alertId) {
		if (alertId == -1) {
			finish();
			return;
		}
		switch(command) {
		case -1:
			reportUnknownCommand();
			break;
		case 0:
			openCurrentAlert();
			break;
		case 8:
			showReplyPanel();
			break;
		case 1:
			discardCurrentAlert();
			break;
		case 2:
			clearAlertNotification();
			break;
		case 3:
			markCurrentAsRead();
			break;
		case 6:
			deleteCurrentAlert();
			break;
		case 9:
			archiveCurrentAlert();
			break;
		case 10:
			closePopup();
			break;
		case 5:
			markCurrentHighPriority();
			break;
		// Command 11 turns off popups and closes this one, unless it shows a dialog to answer.
		case 11:
			disablePopupNotifications();
			if (activeDialog == null) finish();
			break;
		default:
			Logger.warn(TAG, "Unknown command: " + command);
		}
	}

	private void deleteCurrentAlert() {
		int index = alertPager.getCurrentItem();
		AlertItem alert = alerts.get(index);
		removeAlert(alert.id, true);
		DeleteTask deleteTask = new DeleteTask(alert.id);
		deleteTask.execute();
	}

	/**
	 * Unlike delete and archive, this leaves the page in the popup.
	 */
	private void markCurrentAsRead() {
		int index = alertPager.getCurrentItem();
		AlertItem alert = alerts.get(index);
		MarkReadTask markReadTask = new MarkReadTask(alert.id);
		markReadTask.execute();
	}

	private void markCurrentHighPriority() {
		int index = alertPager.getCurrentItem();
		AlertItem alert = alerts.get(index);
		HighPriorityTask highPriorityTask = new HighPriorityTask(alert.id);
		highPriorityTask.execute();
	}

	private void reportUnknownCommand() {
		Logger.error(TAG, "Unknown command: NONE");
	}

	/**
	 * Opens the alert in its app, then closes the popup if popup_close_after_open is on (the
	 * default) or if it was the only alert. Example: with the setting off and 3 alerts, the popup
	 * stays open on the same page.
	 */
	private void openCurrentAlert() {
		Logger.info(TAG, "Opening");
		Context context = getApplicationContext();
		int index = alertPager.getCurrentItem();
		AlertItem alert = alerts.get(index);
		AppUtils.openAlert(context, alert.id, alert.type);
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean autoClose = defaultPrefs.getBoolean("popup_close_after_open", true);
		boolean hasMultiple = pagerAdapter.getCount() > 1;
		boolean shouldClose = autoClose || !hasMultiple;
		if (shouldClose) finish();
	}

	private void showReplyPanel() {
		toggleReplyPanel(true);
	}

	/**
	 * Removes the alert from the popup only, with no background task. The list is edited by object
	 * rather than by id, and when it becomes empty the activity finishes instead of attaching the
	 * adapter again.
	 */
	private void discardCurrentAlert() {
		int index = alertPager.getCurrentItem();
		AlertItem alert = alerts.get(index);
		alertPager.setAdapter(null);
		pagerAdapter = new AlertPagerAdapter(this, alerts);
		alerts.remove(alert);
		if (alerts.size() == 0) {
			finish();
		}
		else {
			alertPager.setAdapter(pagerAdapter);
			radioIndicator.clearLights();
			pageIndex.clearPages();
			for (int i = 0; i < alerts.size(); i++) {
				updateIndicators();
			}
		}
	}

	/**
	 * Each row carries its command id as an Integer tag for commandClickListener. The margins are
	 * 5 dp converted to pixels, for example 10 px above and below at density 2. The pressed
	 * background uses the theme's separator color.
	 */
	private View addOverflowItem(LinearLayout cmdLayout, int id, String title) {
		LayoutInflater inflater = getLayoutInflater();
		View alertItem = inflater.inflate(LayoutIds.popup_more_item, null, true);
		alertItem.setBackgroundDrawable(createPressedBackground(popupModel.separatorColor));
		TextView text = alertItem.findViewById(IdIds.txt);
		text.setText(title);
		text.setTextColor(ContextCompat.getColor(this, android.R.color.white));
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, margin, 0, margin);
		alertItem.setLayoutParams(layoutParams);
		alertItem.setTag(Integer.valueOf(id));
		cmdLayout.addView(alertItem);
		return alertItem;
	}

	/**
	 * Returns true when a type-4 alert exists. If it is not already first, it is moved to index 0
	 * and the pager is reset to show it. Returns false when none exists, so handleIntent adds the
	 * new one.
	 */
	private boolean moveHighPriorityToFront() {
		boolean handled = true;
		int index = findHighPriorityIndex();
		if (index >= 0) {
			if (index >= 1) {
				AlertItem alert = alerts.remove(index);
				alertPager.setCurrentItem(0);
				alerts.add(0, alert);
				resetPagerAt(0);
			}
		}
		else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Turns popups off in the default preferences and stores elapsedRealtime at the change, which
	 * counts from boot, not wall-clock time. On first run an explanation dialog is shown, and
	 * through runCommand that keeps the activity open. Dismissing the overflow menu runs its
	 * listener, which clears morePopup.
	 */
	private void disablePopupNotifications() {
		if (AppConfig.isFirstRun) {
			showOpenAppDialog(this, getString(StringIds.warning), getString(StringIds.lite_popup_disabled));
		}
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		defaultPrefs.edit().putBoolean("show_popup_nofications", false).apply();
		long now = SystemClock.elapsedRealtime();
		defaultPrefs.edit().putLong("show_popup_nofications_time", now).apply();
		if (morePopup != null) {
			try {
				morePopup.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks the alerts newest first, trimming each body in place to 16384 chars, and adds up
	 * sender, subject and body sizes in bytes of the default charset. The first alert that pushes
	 * the total past 250000 stops the walk, so only a newest-first run of alerts is saved.
	 * Example: three alerts of 100000 bytes each keep the first two.
	 */
	private void saveAlertsWithSizeLimit(Bundle outState) {
		// Saved state must stay small on Android 7, so only alerts that fit are kept
		ArrayList<AlertItem> filtered = new ArrayList<AlertItem>();
		long MAX_SIZE = 250000;
		long totalSize = 0;
		for (AlertItem alert : alerts) {
			try {
				long alertSize = 0;
				if (alert.sender != null) alertSize += alert.sender.getBytes().length;
				if (alert.subject != null) alertSize += alert.subject.getBytes().length;
				if (alert.body != null) {
					if (alert.body.length() > 16384) {
						alert.body = alert.body.substring(0, 16384);
					}
					alertSize += alert.body.getBytes().length;
				}
				totalSize += alertSize;
				if (totalSize > MAX_SIZE) {
					Logger.info(TAG, "Removed some alerts due to new Android 7 size restrictions: " + alerts.size() + ": " + filtered.size());
					break;
				}
				filtered.add(alert);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		outState.putParcelableArrayList("mAlerts", filtered);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Code 34 puts the first speech result into the current page's editor. For code 5 with
	 * RESULT_OK and close-after-reply on (the default), the last alert closes the activity;
	 * otherwise only the current alert is removed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 34) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				ArrayList<String> items = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String tag = "view:" + alertPager.getCurrentItem();
				View view = alertPager.findViewWithTag(tag);
				EditText editor = view.findViewById(IdIds.edt);
				editor.setText(items.get(0));
			}
		}
		else if (requestCode == 5) {
			if (resultCode == Activity.RESULT_OK) {
				boolean closeAfterReply = prefs.getBoolean("popup_close_after_reply", true);
				if (closeAfterReply) {
					if (alerts.size() == 1) {
						finish();
					}
					else {
						int index = alertPager.getCurrentItem();
						AlertItem alert = alerts.get(index);
						removeAlert(alert.id, true);
					}
				}
			}
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		PopupActivity.lastOpenedTime = System.currentTimeMillis();

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The title feature must be requested before any content is set. Like the window
        // animations, it comes before super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setWindowAnimations(StyleIds.CustomTheme);

		super.onCreate(savedInstanceState);

		applyPopupGravity();
		applyOpenAnimation();

		// Without extras the activity finishes at once. A parcelable "model" extra takes priority
		// over the active theme stored in the provider.
		Bundle extras = getIntent().getExtras();
		if (extras == null && alerts.size() == 0) {
			// Nothing to do
			finish();
			return;
		} else if (extras != null && extras.containsKey("model")) {
			popupModel = extras.getParcelable("model");
		} else {
			popupModel = loadPopupModel();
		}

		// Release any screen locks automatically
		boolean removeScreenLock = prefs.getBoolean("remove_screen_lock", false);
		if (removeScreenLock) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}

		// Touches outside the window do not close the popup.
		setFinishOnTouchOutside(false);

		// Listen for new alert intents
		intentReceiver = new PopupAlertReceiver();
		// Registered before any alert is shown and unregistered in onDestroy. Its callback uses
		// the same handleIntent as onNewIntent.
		intentReceiver.register(this, receiverCallback);

		setContentView(LayoutIds.activity_popup);
		// The window background is transparent, so only the card backgrounds set by
		// applyBackground show.
		getWindow().setBackgroundDrawableResource(DrawableIds.transparent);

		final View parentLayout = findViewById(IdIds.lyt);
		// Any touch on the root layout calls AppUtils.clearAll and returns false, so the event is
		// not consumed here.
		parentLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
            public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
                AppUtils.clearAll(PopupActivity.this);
				return false;
			}
		});
		alertPager = findViewById(IdIds.vpg);
		alertPager.setOffscreenPageLimit(0);

		applyFullScreenHeight();

		// The adapter must exist before any alert is inserted, because insertAlert calls
		// notifyDataSetChanged on it.
		pagerAdapter = new AlertPagerAdapter(this, alerts);
		alertPager.setAdapter(pagerAdapter);
		radioIndicator = findViewById(IdIds.rdl);
		pageIndex = findViewById(IdIds.pgi);
		alertPager.addOnPageChangeListener(pageChangeListener);

		// A fresh start takes the launching intent. A recreation replays the saved alerts from
		// last to first through insertAlert, which adds each at the front, so the original order
		// comes back. Example: saved [A, B, C] inserts C, then B, then A, giving [A, B, C].
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		} else {
			List<AlertItem> savedAlerts = savedInstanceState.getParcelableArrayList("mAlerts");
			if (savedAlerts != null) {
				for (int i = savedAlerts.size() - 1; i >= 0; i--) {
					AlertItem alert = savedAlerts.get(i);
					insertAlert(alert);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		lastOpenedTime = 0;
		if (intentReceiver != null) intentReceiver.unregister(this);
		super.onDestroy();
	}

	/**
	 * Opens the overflow menu under the tapped view. While it is open, insertAlert only counts new
	 * alerts. On dismiss the pager is reset to the current index plus that count, so the alert
	 * that was shown stays in view. The rows are added after the window is shown.
	 */
	public void onMore(View view) {
		try {
			LayoutInflater layoutInflater
					= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout v = null;
			v = (LinearLayout)Objects.requireNonNull(layoutInflater).inflate(LayoutIds.popup_more, null, false);
			morePopup = new PopupWindow(getApplicationContext());
			morePopup.setTouchable(true);
			morePopup.setFocusable(true);
			morePopup.setOutsideTouchable(true);
			morePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			morePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			morePopup.setOutsideTouchable(false);
			morePopup.setContentView(v);
			morePopup.showAsDropDown(view, 0, 0);
			morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Applies the shifts from alerts that arrived while the menu was open, then
					// clears the count and the field so insertAlert rebuilds the pager directly
					// again.
					int index = alertPager.getCurrentItem();
					int pagerIndex = index + pendingPageShift;
					resetPagerAt(pagerIndex);
					pendingPageShift = 0;
					morePopup = null;
				}
			});
			addOverflowCommands(v);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		saveAlerts(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
    public void onUserInteraction() {
        // Every touch, key or trackball event that reaches this activity calls AppUtils.clearAll.
        AppUtils.clearAll(PopupActivity.this);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	/**
	 * Only the pressed state has a drawable, so rows look transparent until touched and fade back
	 * over 400 ms. The whole list takes the theme alpha.
	 */
	public StateListDrawable createPressedBackground(int color) {
		StateListDrawable stateList = new StateListDrawable();
		stateList.setExitFadeDuration(400);
		stateList.setAlpha(popupModel.bgTransparency);
		stateList.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(color));
		return stateList;
	}

	/**
	 * Types 0 and 1, the types that get the configurable commands and the overflow menu.
	 */
	private boolean isEmailItem(int type) {
		return type == 0 || type == 1;
	}

	/**
	 * Commands left out of the overflow menu once an alert has been marked restricted.
	 */
	private boolean isRestrictedCommand(int command) {
		return command == 3 || command == 9 || command == 5 || command == 6;
	}

	/**
	 * Commands after which commandClickListener marks the alert restricted.
	 */
	private boolean isEmailMutatingCommand(int command) {
		return command == 6 || command == 9;
	}

	/**
	 * One alert as shown on a page and as kept across recreation. Types 0 and 1 get command
	 * buttons and a contact photo. Type 4 has a fixed subject, and handleIntent keeps it to one
	 * instance. restricted is 1 after a delete or archive from the overflow menu.
	 */
	public static class AlertItem implements Parcelable {
		public static final Parcelable.Creator<AlertItem> CREATOR = new Parcelable.Creator<AlertItem>() {
			@Override
			public AlertItem createFromParcel(Parcel source) {
				return new AlertItem(source);
			}

			@Override
			public AlertItem[] newArray(int size) {
				return new AlertItem[size];
			}
		};
		private int id;
		private String sender;
		private String subject;
		private String body;
		private String replyTo;
		private String emailClientPackage;
		private int type;
		private int accountId;
		private int restricted = 0;

		@Override
		public int describeContents() {
			return AlertItem.class.hashCode();
		}

		/**
		 * The field order here must match the Parcel constructor exactly, since Parcel values
		 * carry no names.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(sender);
			dest.writeString(subject);
			dest.writeString(body);
			dest.writeString(emailClientPackage);
			dest.writeInt(type);
			dest.writeInt(accountId);
			dest.writeInt(restricted);
			dest.writeInt(id);
			dest.writeString(replyTo);
		}

		AlertItem(Parcel in) {
			sender = in.readString();
			subject = in.readString();
			body = in.readString();
			emailClientPackage = in.readString();
			type = in.readInt();
			accountId = in.readInt();
			restricted = in.readInt();
			id = in.readInt();
			replyTo = in.readString();
		}
		AlertItem() {}
	}

	/**
	 * Builds one card per alert from alertsList. titleView, timeView, subjectView and bodyView
	 * hold the views of the page built last, so styleItemViews only works when instantiateItem
	 * calls it after setting those fields for the same page.
	 */
	class AlertPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
		private TextView titleView;
		private TextView timeView;
		private TextView subjectView;
		private TextView bodyView;
		private final Context context;

		AlertPagerAdapter(Context context, List<AlertItem> alerts) {
			this.context = context;
			alertsList = alerts;
		}

		/**
		 * Applies the popup theme: background, text colors and sizes, divider, and button colors.
		 * A messageTextColor of 0 is replaced in the shared model by the subject color, and this
		 * carries over to later pages. Buttons get colored, alpha-blended backgrounds only in the
		 * classic row; the material row keeps its backgrounds and only takes the text color.
		 */
		private void styleItemViews(View pageView) {
			if (popupModel != null) {
				applyBackground(pageView);
				if (popupModel.messageTextColor == 0) popupModel.messageTextColor = popupModel.subjectTextColor;
				titleView.setTextColor(popupModel.senderTextColor);
				int size1 = AlertContract.Backgrounds.TextSizes.toSp(popupModel.senderTextSize);
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size1);
				timeView.setTextColor(popupModel.senderTextColor);
				int size2 = AlertContract.Backgrounds.TextSizes.toSp(popupModel.senderTextSize);
				timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size2);

				View divider = pageView.findViewById(IdIds.div);
				divider.setBackgroundColor(popupModel.separatorColor);
				divider.getBackground().setAlpha(popupModel.bgTransparency);
				subjectView.setTextColor(popupModel.subjectTextColor);
				int size3 = AlertContract.Backgrounds.TextSizes.toSp(popupModel.subjectTextSize);
				subjectView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size3);
				bodyView.setTextColor(popupModel.messageTextColor);
				int size4 = AlertContract.Backgrounds.TextSizes.toSp(popupModel.messageTextSize);
				bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size4);
				boolean useNew = true;
				// The material row counts as active only if it is visible. instantiateItem has
				// already made the chosen row visible.
				View parent = pageView.findViewById(IdIds.lyt_material_cmd_buttons);
				if (parent.getVisibility() != View.VISIBLE) {
					useNew = false;
					parent = pageView.findViewById(IdIds.lyt_cmd_buttons);
				}
				Button leftBtn = parent.findViewById(IdIds.btn_left);
				if (!useNew) {
					leftBtn.setBackgroundColor(popupModel.buttonColor);
					leftBtn.getBackground().setAlpha(popupModel.bgTransparency);
				}
				leftBtn.setTextColor(popupModel.buttonTextColor);
				Button middleBtn = parent.findViewById(IdIds.btn_middle);
				if (!useNew) {
					middleBtn.setBackgroundColor(popupModel.buttonColor);
					middleBtn.getBackground().setAlpha(popupModel.bgTransparency);
				}
				middleBtn.setTextColor(popupModel.buttonTextColor);
				Button rightBtn = parent.findViewById(IdIds.btn_right);
				if (!useNew) {
					rightBtn.setBackgroundColor(popupModel.buttonColor);
					rightBtn.getBackground().setAlpha(popupModel.bgTransparency);
				}
				rightBtn.setTextColor(popupModel.buttonTextColor);

				// With commands hidden app-wide, both rows and the overflow button are hidden
				// after styling.
				if (AppConfig.isPopupCommandsHidden) {
					View cmdLayout1 = pageView.findViewById(IdIds.lyt_cmd_buttons);
					cmdLayout1.setVisibility(View.GONE);
					View cmdLayout2 = pageView.findViewById(IdIds.lyt_material_cmd_buttons);
					cmdLayout2.setVisibility(View.GONE);
					View splitDropDown = pageView.findViewById(IdIds.btn_rhs);
					splitDropDown.setVisibility(View.GONE);
				}
			}
			LinearLayout topDiv = pageView.findViewById(IdIds.lyt_top_divider);
			topDiv.setBackgroundColor(popupModel.separatorColor);
			LinearLayout sideDiv = pageView.findViewById(IdIds.lyt_side_divider);
			// This cast needs the side divider's divider drawable to be a GradientDrawable.
			GradientDrawable sideBar = (GradientDrawable)sideDiv.getDividerDrawable();
			sideBar.setColor(popupModel.separatorColor);
		}

		/**
		 * An empty array or unparsable JSON report no overflow commands; an unset preference has the
		 * default ones.
		 */
		private boolean hasOverflowCommands() {
			boolean found = false;
			String json = prefs.getString("popup_overflow_commands", CommandLabels.OverflowCommands.DEFAULT);
			if (json == null) {
				return false;
			}
			try {
				JSONArray array = new JSONArray(json);
				if (array.length() > 0) {
					found = true;
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			return found;
		}

		private void showAdBadge(View layout, int index) {
			if (!AppConfig.isFirstRun) return;
			layout.findViewById(IdIds.ad_default).setVisibility(View.VISIBLE);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			alertPager.removeView((View)object);
		}

		@Override
		public int getCount() {
			return alertsList.size();
		}

		/**
		 * Inflates one card and tags it "view:<position>" for later lookups. It then starts the
		 * photo load, fills the text, builds the command and reply rows, styles the card and adds
		 * it to the pager. Positions are list indexes, so any change to the list order needs a new
		 * adapter, as in resetPagerAt and rebuildPager, to keep the tags correct.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			final AlertItem alert = alertsList.get(position);
			LayoutInflater layoutInflater
					= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = Objects.requireNonNull(layoutInflater)
					.inflate(LayoutIds.popup_item, null, false);
			itemView.setTag("view:" + position);
			ImageView senderImg = itemView.findViewById(IdIds.btn_lhs);
			new ThumbnailLoadTask(senderImg, position).execute();
			ImageView typeImg = itemView.findViewById(IdIds.img_type);
			setTypeIcon(alert.type, typeImg, alert);
			titleView = itemView.findViewById(IdIds.txt_title);
			titleView.setText(alert.sender);
			timeView = itemView.findViewById(IdIds.txt_time);
			Format dateFormat = DateFormat.getTimeFormat(getApplicationContext());
			// Shows the current time each time the page is built.
			timeView.setText(dateFormat.format(new Date(System.currentTimeMillis())));
			ImageView moreButton = itemView.findViewById(IdIds.btn_rhs);
			if (alert.type == 0 || alert.type == 1) {
				// For email and SMS alerts, the overflow button shows only when some overflow
				// command is configured, and then takes the theme's alpha.
				if (!hasOverflowCommands()) {
					moreButton.setVisibility(View.GONE);
				}
				else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						moreButton.setImageAlpha(popupModel.bgTransparency);
					}
					else {
						moreButton.setAlpha(popupModel.bgTransparency);
					}
				}
			}
			else {
				moreButton.setVisibility(View.GONE);
			}
			subjectView = itemView.findViewById(IdIds.txt_subject);
			String subject = alert.subject;
			// For an empty subject, type 0 shows the localized no-subject text and other types
			// show nothing. Html.fromHtml then strips markup, so "&amp;" becomes "&".
			if (alert.type == 0 && TextUtils.isEmpty(alert.subject)) {
				subject = context.getString(StringIds.no_subject);
			}
			else if (TextUtils.isEmpty(alert.subject)) {
				subject = "";
			}
			try {
				subject = Html.fromHtml(subject).toString();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			subjectView.setText(subject);

			// The body view is shown only when the preference is on and the body is non-empty.
			// Otherwise it keeps the visibility set in the layout.
			boolean popupShowEmailBody = prefs.getBoolean("popup_show_email_body", false);
			bodyView = itemView.findViewById(IdIds.txt_detail);
			String body = alert.body;
			if (popupShowEmailBody && !TextUtils.isEmpty(body)) {
				bodyView.setVisibility(View.VISIBLE);
				bodyView.setText(body);
			}

			View cmdLayout = null;
			if (popupModel.buttonRowStyle == 1) {
				cmdLayout = itemView.findViewById(IdIds.lyt_material_cmd_buttons);
			}
			else {
				cmdLayout = itemView.findViewById(IdIds.lyt_cmd_buttons);
			}
			cmdLayout.setVisibility(View.VISIBLE);
			PopupActivity.this.setupCommandButtons(cmdLayout, alert);
			bindCommandButtonListeners(cmdLayout);
			View replyLayout = itemView.findViewById(IdIds.lyt_reply);
			bindReplyControls(replyLayout);
			styleItemViews(itemView);
			if (AppConfig.isFirstRun) showAdBadge(itemView, position);
			EditText editor = itemView.findViewById(IdIds.edt);
			MailAppViewPager vpg = (MailAppViewPager)container;
			vpg.addView(itemView, 0);
			return itemView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
	}

	/**
	 * Archives by id string in the background, then reports on the UI thread with a toast and
	 * AppUtils.notifyResult. Nothing is shown once the activity is finishing, for instance after
	 * the last alert was removed.
	 */
	private class ArchiveTask extends AsyncTask<String, Void, Void> {
		final int alertId;
		boolean result;
		ArchiveTask(int id) {
			alertId = id;
		}

		@Override
		protected Void doInBackground(String... params) {
			Context context = getApplicationContext();
			this.result = AppUtils.archiveAlert(context, Integer.toString(alertId));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isFinishing()) return;
			boolean succeeded = this.result;
			if (succeeded) {
				ActivityLauncher.showToast(PopupActivity.this, "Archived", Toast.LENGTH_SHORT);
			}
			else {
				ActivityLauncher.showToast(PopupActivity.this, "Cannot Archive", Toast.LENGTH_SHORT);
			}
			AppUtils.notifyResult(getApplicationContext(), succeeded);
		}
	}

	/**
	 * Same pattern as ArchiveTask, calling AppUtils.deleteAlert.
	 */
	private class DeleteTask extends AsyncTask<String, Void, Void> {
		final int alertId;
		boolean result;
		DeleteTask(int id) {
			alertId = id;
		}

		@Override
		protected Void doInBackground(String... params) {
			Context context = getApplicationContext();
			this.result = AppUtils.deleteAlert(context, Integer.toString(alertId));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isFinishing()) return;
			boolean succeeded = this.result;
			if (succeeded) {
				ActivityLauncher.showToast(PopupActivity.this, "deleted", Toast.LENGTH_SHORT);
			}
			else {
				ActivityLauncher.showToast(PopupActivity.this, "cannot delete", Toast.LENGTH_SHORT);
			}
			AppUtils.notifyResult(getApplicationContext(), succeeded);
		}
	}

	/**
	 * Same pattern as ArchiveTask, calling AppUtils.markHighPriority.
	 */
	private class HighPriorityTask extends AsyncTask<String, Void, Void> {
		final int alertId;
		boolean result;
		HighPriorityTask(int id) {
			alertId = id;
		}

		@Override
		protected Void doInBackground(String... params) {
			Context context = getApplicationContext();
			this.result = AppUtils.markHighPriority(context, Integer.toString(alertId));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isFinishing()) return;
			boolean succeeded = this.result;
			if (succeeded) {
				ActivityLauncher.showToast(PopupActivity.this, "marked high pri", Toast.LENGTH_SHORT);
			}
			else {
				ActivityLauncher.showToast(PopupActivity.this, "cannot mark high pri", Toast.LENGTH_SHORT);
			}
			AppUtils.notifyResult(getApplicationContext(), succeeded);
		}
	}

	/**
	 * Receives alerts broadcast while the popup is open and passes them to handleIntent, as
	 * onNewIntent does.
	 */
	class IntentReceiverCallback implements PopupAlertReceiver.Callback {

		@Override
		public void onReceive(Intent intent) {
			handleIntent(intent);
		}
	}

	/**
	 * Same pattern as ArchiveTask, calling AppUtils.markAsRead.
	 */
	private class MarkReadTask extends AsyncTask<String, Void, Void> {
		final int alertId;
		boolean result;
		MarkReadTask(int id) {
			alertId = id;
		}

		@Override
		protected Void doInBackground(String... params) {
			Context context = getApplicationContext();
			this.result = AppUtils.markAsRead(context, Integer.toString(alertId));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isFinishing()) return;
			boolean succeeded = this.result;
			if (succeeded) {
				ActivityLauncher.showToast(PopupActivity.this, "Marked as Read", Toast.LENGTH_SHORT);
			}
			else {
				ActivityLauncher.showToast(PopupActivity.this, "Cannot Mark as Read", Toast.LENGTH_SHORT);
			}
			AppUtils.notifyResult(getApplicationContext(), succeeded);
		}
	}

	/**
	 * Sends the reply text, with newlines already turned into <br>, for the alert id. Unlike the
	 * other tasks it only shows a toast and does not call notifyResult.
	 */
	private class SendReplyTask extends AsyncTask<String, Void, Void> {
		final int alertId;
		final String replyText;
		boolean sent;
		SendReplyTask(int alertId, String reply) {
			this.alertId = alertId;
			this.replyText = reply;
		}

		@Override
		protected Void doInBackground(String... params) {
			Context context = getApplicationContext();
			this.sent = AppUtils.sendReply(context, null, Integer.toString(alertId), replyText);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isFinishing()) return;
			try {
				boolean succeeded = this.sent;
				if (succeeded) {
					ActivityLauncher.showToast(getApplicationContext(), "Sent", Toast.LENGTH_SHORT);
				}
				else {
					ActivityLauncher.showToast(getApplicationContext(), "Send failed", Toast.LENGTH_SHORT);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a placeholder, looks up a contact photo by the alert's replyTo in the background, then
	 * applies it. Email (type 0) and SMS (type 1) use different AppUtils lookups, and other types
	 * load nothing.
	 */
	class ThumbnailLoadTask extends AsyncTask<String, Void, Void> {
		final AlertItem alert;
		private Uri thumbnailUri;
		final ImageView thumbnailView;

		ThumbnailLoadTask(ImageView imageView, int index) {
			alert = alertsList.get(index);
			thumbnailView = imageView;
		}

		private void applyPlaceholderIcon() {
			if (alert.type == 0 || alert.type == 1) {
				thumbnailView.setImageResource(DrawableIds.ic_contact);
			}
			else {
				thumbnailView.setImageResource(DrawableIds.ic_launcher);
			}
		}

		private void applyLoadedThumbnail() {
			if (thumbnailUri != null) {
				thumbnailView.setImageURI(thumbnailUri);
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			if (alert.type == 0) {
				thumbnailUri = AppUtils.getContactPhotoUri(getApplicationContext(), alert.replyTo);
			}
			else if (alert.type == 1) {
				this.thumbnailUri = AppUtils.lookupContactPhotoUri(getApplicationContext(), alert.replyTo);
			}
			return null;
		}

		/**
		 * Types 2 and 4 keep the launcher placeholder. Otherwise the URI is applied, and a helper
		 * thread checks whether the view ended up with no drawable or an empty bitmap. In that
		 * case the launcher icon is set back on the UI thread.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (alert.type == 2 ||
					alert.type == 4) return;
			try {
				applyLoadedThumbnail();
				Runnable fallback = new Runnable() {
					@Override
					public void run() {
						Drawable d = thumbnailView.getDrawable();
						if (d == null || d instanceof BitmapDrawable
								&& ((BitmapDrawable)d).getBitmap() == null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									thumbnailView.setImageResource(DrawableIds.ic_launcher);
								}
							});
						}
					}
				};
				new Thread(fallback).start();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			applyPlaceholderIcon();
			super.onPreExecute();
		}
	}

	/**
	 * Handles the canned-reply dialog for the current page. A chosen reply is placed in the
	 * editor, not sent.
	 */
	class CannedDialogListener implements CannedReplyDialog.Listener {

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment cannedDialogFragment) {
            cannedDialogFragment.dismiss();
            PopupActivity.this.cannedDialogFragment = null;
        }

        @Override
        public void onSelect(androidx.fragment.app.DialogFragment cannedDialogFragment, String replyText) {
            cannedDialogFragment.dismiss();
            PopupActivity.this.cannedDialogFragment = null;
            String tag = "view:" + Integer.toString(alertPager.getCurrentItem());
			View view = alertPager.findViewWithTag(tag);
			EditText editor = view.findViewById(IdIds.edt);
			// The canned text may contain HTML, which Jsoup reduces to plain text, so "<b>On my
			// way</b>" becomes "On my way".
			Document doc = Jsoup.parse(replyText);
			editor.setText(doc.text());
        }
    }
}
