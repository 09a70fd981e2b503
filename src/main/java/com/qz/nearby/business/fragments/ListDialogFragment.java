/*
 * Shows a list of action keys in a dialog and reports the chosen key to the hosting activity.
 * newInstance stores the title and keys in arguments. onCreateDialog reads them, builds a ListView
 * backed by the inner adapter, and adds a title only when one is non-empty. A click passes this
 * fragment's tag and the raw key to the activity's OnDialogItemClickListener, then dismisses the
 * dialog. The adapter shows each key as a localized label, and any key other than the five ITEM_
 * constants throws when its row is drawn.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qz.nearby.business.R;

public class ListDialogFragment extends DialogFragment {

	private final static String DIALOG_TITLE = "title";
	private final static String DIALOG_ITEMS = "items";

	/**
	 * Callers put these keys in the items array. The adapter maps each one to a string resource
	 * for display.
	 */
	public static final String ITEM_VIEW_PROFILE = "view_profile";
	public static final String ITEM_REPLY = "reply";
	public static final String ITEM_COPY = "copy";
	public static final String ITEM_DELETE = "delete";
	public static final String ITEM_PHONE_CALL = "phone_call";

	/**
	 * from receives the dialog's fragment tag, so one activity can tell apart several of these
	 * dialogs.
	 */
	public interface OnDialogItemClickListener {
		public void onClick(String from, String item);
	}

	private OnDialogItemClickListener mListener;
	private String[] mItems;

	public static ListDialogFragment newInstance(String title, String[] items) {
		ListDialogFragment frag = new ListDialogFragment();

		Bundle args = new Bundle();
		args.putString(DIALOG_TITLE, title);
		args.putStringArray(DIALOG_ITEMS, items);

		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity itself must implement the listener. If it does not, attaching
			// fails with a message naming the activity.
			mListener = (OnDialogItemClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDialogItemClickListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String title = getArguments().getString(DIALOG_TITLE);
		mItems = getArguments().getStringArray(DIALOG_ITEMS);

		AlertDialog dialog;

		ListView v = (ListView) LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_list_dialog, null);
		v.setAdapter(new DialogAdapter());
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns the raw key, not the localized label, so the listener receives,
				// for example, "reply" whatever the display language.
				String key = (String) parent.getAdapter().getItem(position);
				mListener.onClick(getTag(), key);

				ListDialogFragment.this.dismiss();
			}

		});

		if (TextUtils.isEmpty(title)) {
			dialog = new AlertDialog.Builder(getActivity()).setView(v).create();
		} else {
			dialog = new AlertDialog.Builder(getActivity()).setTitle(title)
					.setView(v).create();
		}

		return dialog;
	}

	/**
	 * Adapter over mItems, which uses each position as its item id.
	 */
	private class DialogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			// Reuses a recycled row when one is offered. newView stores the holder in the view's
			// tag, and bindView reads it back from there.
			if (itemView == null) {
				itemView = newView();
			}
			bindView(itemView, position);
			return itemView;
		}

		private View newView() {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.list_dialog_fragment_item, null);

			ViewHolder holder = new ViewHolder();
			holder.mText = (TextView) view.findViewById(R.id.text);

			// store a tag
			view.setTag(holder);

			return view;
		}

		private void bindView(View view, int position) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.mText.setText(getItemString(position));
		}

		private String getItemString(int position) {
			String s = mItems[position];
			String result;
			if (ITEM_VIEW_PROFILE.equals(s)) {
				result = getString(R.string.view_profile);
			} else if (ITEM_REPLY.equals(s)) {
				result = getString(R.string.reply);
			} else if (ITEM_COPY.equals(s)) {
				result = getString(R.string.copy);
			} else if (ITEM_DELETE.equals(s)) {
				result = getString(R.string.delete);
			} else if (ITEM_PHONE_CALL.equals(s)) {
				result = getString(R.string.phone_call);
			} else {
				// A key outside the five ITEM_ constants crashes when its row is drawn.
				throw new IllegalStateException("wrong position=" + position);
			}

			return result;
		}

		class ViewHolder {
			TextView mText;
		}
	}

}
