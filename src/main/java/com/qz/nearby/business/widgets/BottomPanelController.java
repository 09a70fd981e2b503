/*
 * Switches the bottom area of an input screen between an emoticons panel and the soft keyboard. A
 * global layout listener on the root view measures how much shorter that view is than the window's
 * root and posts the gap through a Handler. layoutChanged then hides the panel when the gap
 * reaches INPUT_METHOD_HEIGHT while the panel's tab is visible. The emoticon icon either hides the
 * keyboard and shows the panel, or hides the panel and toggles the keyboard. Emoticon and
 * backspace clicks go to an optional listener set with setEmoticionListener.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;

/**
 * Bottom panel controller, switching between the emoticons panel and the soft
 * keyboard.
 * 
 */
public class BottomPanelController {
	private static final String TAG = LogUtils.makeLogTag(BottomPanelController.class);
	/**
	 * The what code for messages that carry the height gap in arg1.
	 */
	private final int HANDLER_WHAT_FOR_SOFT_KEYBOARD = 1;
	// assume that keyboard hight larger than 500 means it is shown.
	private static final int INPUT_METHOD_HEIGHT = 500;
	
	private final Handler mHandler;
	
	private View mRootView;
	private View mTab;
	
	// emoticon functionality.
	private EmoticonsPanel mEmoticonsPanel;
	private ImageView mEmoticonIcon;
	private EmoticonsPanel.EmoticonClickListener mEmoticonListener;
	
	private InputMethodManager mInputMethodManager;

	// last seen height difference between the window and the root view.
	private int mHeightDiff;

	public BottomPanelController(Context context, View rootView, View tab,
			EmoticonsPanel controllerPanel, ImageView emoticonsIcon) {
		// Created without an explicit Looper, so it runs on the constructing thread's looper, and
		// each gap is handled after the current layout pass.
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_WHAT_FOR_SOFT_KEYBOARD:
					final int heightDiff = msg.arg1;
					layoutChanged(heightDiff);
					break;
				}
				return false;
			}
		});
		mHeightDiff = 0;
		
		mInputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// the root view is used to detect layout changes.
		mRootView = rootView;
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The gap is the window's full height minus this view's height; e.g. a
						// 1920 window over a 1200 root gives 720, which is at least 500 and counts
						// as the keyboard being shown.
						final int heightDiff = mRootView.getRootView()
								.getHeight() - mRootView.getHeight();
						Message message = new Message();
						message.what = HANDLER_WHAT_FOR_SOFT_KEYBOARD;
						message.arg1 = heightDiff;
						mHandler.sendMessage(message);
					}
				});

		// Emoticons
		mEmoticonsPanel = controllerPanel;
		mEmoticonsPanel.setListener(new EmoticonsPanel.EmoticonClickListener() {

			@Override
			public void onEmoticonClick(String code) {
				if (mEmoticonListener != null) {
					mEmoticonListener.onEmoticonClick(code);
				} else {
					LogUtils.LOGD(TAG, "EmoticonClickListener not install");
				}
			}

			@Override
			public void onBackspaceClicked() {
				if (mEmoticonListener != null)
					mEmoticonListener.onBackspaceClicked();
			}
		});
		mEmoticonIcon = emoticonsIcon;
		mEmoticonIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A GONE tab means the panel is closed, so the keyboard is dismissed before the
				// panel opens; otherwise the panel closes and the keyboard is toggled back.
				if (View.GONE == mTab.getVisibility()) {
					mInputMethodManager.hideSoftInputFromWindow(
							mRootView.getWindowToken(), 0);
					displayEmoticonsPanel();
				} else {
					hideEmoticonsPanel();
					mInputMethodManager.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		// Assigned after the icon's listener is installed; the listener reads mTab only on a
		// click, after the constructor has finished.
		mTab = tab;
	}

	public void setEmoticionListener(EmoticonsPanel.EmoticonClickListener listener) {
		this.mEmoticonListener = listener;
	}

	/**
	 * Returns true only when it closed a visible panel, so the caller can consume the back press.
	 */
	public boolean handleBackEvent() {
		boolean handled = false;
		if (mTab.getVisibility() == View.VISIBLE) {
			hideEmoticonsPanel();
			handled = true;
		}
		return handled;
	}

	private void layoutChanged(int heightDiff) {
		// Acts only when the gap changes, so repeated layouts at the same height do nothing; e.g.
		// a jump from 0 to 720 with the tab visible hides the panel.
		if (mHeightDiff != heightDiff) {
			mHeightDiff = heightDiff;

			if (heightDiff >= INPUT_METHOD_HEIGHT
					&& mTab.getVisibility() == View.VISIBLE) {
				LogUtils.LOGD(TAG, "layoutChanged() : hide emoticons panel");
				hideEmoticonsPanel();
			}
		}
	}

	/**
	 * Also swaps the icon to a keyboard image, which hideEmoticonsPanel swaps back.
	 */
	private void displayEmoticonsPanel() {
		mTab.setVisibility(View.VISIBLE);
		mEmoticonsPanel.setVisibility(View.VISIBLE);
		mEmoticonIcon.setImageResource(R.drawable.bottom_bar_keyboard);
	}

	private void hideEmoticonsPanel() {
		mTab.setVisibility(View.GONE);
		mEmoticonsPanel.setVisibility(View.GONE);
		mEmoticonIcon.setImageResource(R.drawable.bottom_bar_emoticon);
	}
}
