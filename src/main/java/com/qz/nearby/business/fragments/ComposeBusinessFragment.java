/*
 * A compose screen for a help or business post. It gathers summary text, images, contact, address,
 * expiry, payment (cash amount or hongbao), tags and memo into a ComposeExtra, and assembleData
 * appends that to the pubsub summary before the parent's send. The factory arguments choose the
 * mode: a known supermarket id gives a read-only order mode (mode 2), and a tag path fixes or pins
 * a tag. onCreate sets mMode, mTagChangeFlag and mTag before onCreateView builds the views and
 * applies those modes. Dialog results come back through the onResult callbacks, keyed by the tag
 * each dialog was shown with.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.qz.nearby.api.types.Geo;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.ComposeExtra;
import com.qz.nearby.business.data.SelectedGoods;
import com.qz.nearby.business.data.SuperMarket;
import com.qz.nearby.business.utils.EmoticonUtils;
import com.qz.nearby.business.utils.GeoUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.SuperMarketManager;
import com.qz.nearby.business.utils.TimeDateUtils;
import com.qz.nearby.business.utils.Utils;
import com.qz.nearby.business.widgets.BottomPanelController;
import com.qz.nearby.business.widgets.EmoticonsPanel;
import com.qz.nearby.business.widgets.LocationWidget;
import com.qz.nearby.business.widgets.NineImagesPanel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ComposeBusinessFragment extends ComposeFragment implements EditDialogFragment.OnEditDialogFragmentClickListener, 
		SeekBarDialogFragment.OnSeekBarDialogFragmentClickListener, PaymentDialogFragment.OnPaymentDialogFragmentClickListener {
	private final static String TAG = LogUtils.makeLogTag(ComposeBusinessFragment.class);
	
	/**
	 * 0 means tags are chosen freely, 1 means the tag is fixed and the tag panel hidden, and 2
	 * means the tag is pinned while others may be added. It is set in onCreate from the tag name
	 * and read by onCreateView and setTags.
	 */
	private int mTagChangeFlag = 0;
	
	private SuperMarket mSuperMarket;
	
	private String mTag;
	
	private OnComposeBusinessFragmentListener mListener;
	
	private View mComposeBottomePanel;
	
	private ImageView mContactIconView;
	private TextView mContactResultView;
	
	private ImageView mAddressIconView;
	private TextView mContactAddressView;
	
	private ImageView mExprIconView;
	private TextView mExpiredResultView;
	
	private View mTagPanel;
	private ImageView mTagIconView;
	private TextView mTagResultView;
	
	private ImageView mPaymentIcon; // 付款-> 现金
	private TextView mPaymentResultView;
	private TextView mPaymentTextView;
	
	private View mMemoPanel;
	private ImageView mMemoIcon;
	private TextView mMemoResultView;
	
	private ComposeExtra mExtra;
	
	/**
	 * Set by validData after the first warning about missing payment, so the next send attempt
	 * passes the payment check without money or hongbao.
	 */
	private boolean mSecondSend;
	
	private int mMode = 1; // 1: normal compose, 2: supermarket order.
	
	/**
	 * Each dialog is created once in onCreate and reused. Every show passes a tag that the
	 * matching onResult reads back through getTag to know which field to fill.
	 */
	private EditDialogFragment mEditDialog;
	private PaymentDialogFragment mPaymentDialog;
	private SeekBarDialogFragment mSeekBarDialog;
	
	private EditText mSummaryEdit;
	private TextView mExceedNumberView;
	private MessageTextMaxLengthWatcher mSuMessageTextMaxLengthWatcher;
	
	private LocationWidget mLocationWidget;
	
	// Container Activity must implement this interface
    public interface OnComposeBusinessFragmentListener {
    	void onSelectTag();
    	void onChangeHongbao();
    }
    
    public static ComposeBusinessFragment newInstance() {
    	ComposeBusinessFragment f = new ComposeBusinessFragment();
        return f;
    }
    
    /**
     * The "supermarket_id" key is read in onCreate; order mode is entered only if
     * SuperMarketManager returns a supermarket for that id.
     */
    public static ComposeBusinessFragment newInstance(String supermarketId) {
    	ComposeBusinessFragment f = new ComposeBusinessFragment();

        Bundle args = new Bundle();
        args.putString("supermarket_id", supermarketId);
        f.setArguments(args);

        return f;
    }
    
    /**
     * onCreate reduces the path to its tag name with GeoUtils before checking it against the fixed
     * and pinned tag lists.
     */
    public static ComposeBusinessFragment instanceByTag(String path) {
    	ComposeBusinessFragment f = new ComposeBusinessFragment();
    	
        Bundle args = new Bundle();
        args.putString("compose_with_tag", path);
        f.setArguments(args);
        
    	return f;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mExtra = new ComposeExtra();
		
		mEditDialog = EditDialogFragment.newInstance();
		mEditDialog.setListener(this);
		
		mPaymentDialog = PaymentDialogFragment.newInstance();
		mPaymentDialog.setListener(this);
		
		mSeekBarDialog = SeekBarDialogFragment.newInstance();
		mSeekBarDialog.setListener(this);
		
		mSecondSend = false;
		
		// When the bundle lacks a supermarket id or the manager returns no supermarket, mMode
		// stays 1 and the category keeps the ComposeExtra default.
		if(getArguments() != null) {
			String id = getArguments().getString("supermarket_id");
			mSuperMarket = SuperMarketManager.instance().getSupermarket(id);
			if(mSuperMarket != null) {
				mMode = 2;
				mExtra.category = 2; // business category
				mExtra.employeeid = mSuperMarket.anlaibangAccount;
				// fill content with pre-defined description.
				mPubsub.summary = SelectedGoods.instance().getSummary(mSuperMarket.id);
			}
			
			String path = getArguments().getString("compose_with_tag");
			if(!TextUtils.isEmpty(path)) {
				mTag = GeoUtils.getTagNameFromPath(path);
				if(isTagUnChangeable(mTag)) {
					mTagChangeFlag = 1;
				} else if(isTagPartialChangeable(mTag)) {
					mTagChangeFlag = 2;
				}
			}
		}
		
		// Copied after the branch so the pubsub category matches the extra: 2 for a supermarket
		// order, otherwise whatever ComposeExtra starts with.
		mPubsub.category = mExtra.category;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_compose_business, container, false);
		
		mSummaryEdit = (EditText) view.findViewById(R.id.summary);
		// Kept in a field so setAsSupermarket can detach it before filling the read-only goods
		// summary.
		mSuMessageTextMaxLengthWatcher = new MessageTextMaxLengthWatcher();
		mSummaryEdit.addTextChangedListener(mSuMessageTextMaxLengthWatcher);
		Utils.setTextAppearance(getActivity(), mSummaryEdit);
		
		mExceedNumberView = (TextView)view.findViewById(R.id.exceed_number);
		
		mLocationWidget = (LocationWidget)view.findViewById(R.id.location_widget);
		// The spinner stays until locationUpdated delivers a Geo and the widget shows its address.
		mLocationWidget.showLoading();
		
		mMediaContainer = (NineImagesPanel)view.findViewById(R.id.media_container);
		mMediaContainer.setEditable(true);
		mMediaContainer.setListener(new NineImagesPanel.OnClickImageListener(){
			@Override
			public void onMore() {
				mPresenter.onClickAddMore();
			}

			@Override
			public void onDeleteImage(int position) {
				// The same position is removed from the local list and from the presenter so their
				// indices stay aligned.
				mMedia.remove(position);
				mPresenter.removeImage(position);
			}
		});
		
		// createBottomView and createExtraView must run before setAsSupermarket and the tag modes,
		// because those use mComposeBottomePanel, mTagPanel, mMemoPanel and the row views these
		// calls assign.
		createBottomView(view);
		createShareView(view);
		
		createExtraView(view);
		
		if(mMode == 2) {
			setAsSupermarket();
		}
		
		if(mTagChangeFlag == 1) {
			setAsTagUnchangeableMode();
		} else if(mTagChangeFlag == 2) {
			setAsTagPartialchangeableMode();
		}
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that lacks the interface fails here at attach time rather than later on a tag
			// or hongbao click.
			mListener = (OnComposeBusinessFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The contact is prefilled from the last saved contact, or else from the account if it
		// looks like a mobile number; the address comes from the last saved one. This runs after
		// the views exist, so the update methods can touch them.
		mExtra.contact = PreUtils.getLastComposeContact(getActivity());
		if(TextUtils.isEmpty(mExtra.contact)) {
			String account = PreUtils.getAccount(getActivity());
			if(Utils.isMobileNumber(account)) {
				mExtra.contact = account;
			}
		}
		mExtra.contactAddress = PreUtils.getLastComposeAddress(getActivity());
		
		if(!TextUtils.isEmpty(mExtra.contact) || !TextUtils.isEmpty(mExtra.contactAddress)) {
			Toast.makeText(getActivity(), R.string.auto_insert_contact_or_address, Toast.LENGTH_SHORT).show();
			updateContact(mExtra.contact);
			updateContactAddress(mExtra.contactAddress);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.LOGD(TAG, "onActivityResult() : resultCode=" + resultCode);
		// Non-OK results are ignored. Request 1 replaces the whole media list with the picker's
		// result, request 2 is swallowed, and any other request goes to the parent.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1: // pick pictures
				mMedia = data.getStringArrayListExtra("extra_pictures");
				mPresenter.onFinishPickPictures(mMedia);
				break;
			case 2:
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}

		}

	}
	
	@Override
	protected void locationUpdated(Geo geo) {
		LogUtils.LOGD(TAG, "locationUpdated()");
		mLocationWidget.setAddress(geo);
	}
	
	@Override
	public boolean send() {
		// The selected goods are cleared only after the parent reports a successful send, so a
		// failed send keeps the order for a retry.
		boolean ret = super.send();
		if(ret && mSuperMarket != null) {
			SelectedGoods.instance().clear(mSuperMarket.id);
		}
		return ret;
	}
	
	@Override
	protected void assembleData() {
		LogUtils.LOGD(TAG, "assembleData()");
		String summary;
		// In mode 2 the summary is the selected goods as JSON, not the disabled edit text.
		if(mMode == 2) {
			summary = SelectedGoods.instance().json(mSuperMarket.id);
			LogUtils.LOGD(TAG, "goods json:" + summary);
		} else {
			summary = mSummaryEdit.getText().toString();
		}
		// An empty summary yields "" with no extras, so extra fields are never sent alone. For
		// example, "abc" becomes "abc " followed by buildExtra().
		if(TextUtils.isEmpty(summary)) {
			mPubsub.summary = "";
		} else {
			mPubsub.summary = summary + " " + mExtra.buildExtra();
		}
		
		// Images are attached only in mode 1; in mode 2 they are only shown.
		if(mMode == 1) {
			mPubsub.mediaLinks = buildMedia();
		}
		mPubsub.createdAt = TimeDateUtils.getLocalDateString();
		mPubsub.privacy = 2;
		mPubsub.tags = getCustomTags();
		
		// Contact, address and money are saved on every assemble, including the one
		// handleBackPressed triggers, and onActivityCreated reads contact and address back for the
		// next compose.
		PreUtils.setLastComposeAddress(getActivity(), mExtra.contactAddress);
		PreUtils.setLastComposeContact(getActivity(), mExtra.contact);
		PreUtils.setLastComposeMoney(getActivity(), mExtra.money);
	}
	
	/**
	 * Six fixed tag names give flag 1; any other name falls through to the partial check.
	 */
	private boolean isTagUnChangeable(String tag) {
		if("叫床行动".equals(tag) || "顺带跑腿".equals(tag) || "运动伴侣".equals(tag) || "占座排队".equals(tag) || "电影有约".equals(tag) || "难题答疑".equals(tag)) {
			return true;
		}
		return false;
	}
	
	private boolean isTagPartialChangeable(String tag) {
		if("请人帮忙".equals(tag)) {
			return true;
		}
		return false;
	}

	/**
	 * Hides the tag row, picks the hint that matches the fixed tag, and makes mAddTags exactly
	 * that one tag.
	 */
	private void setAsTagUnchangeableMode() {// 隐藏标签设置，固定pubsub的tag
		mTagPanel.setVisibility(View.GONE);
		
		String tag = mTag;
		if("叫床行动".equals(tag)){
			mSummaryEdit.setHint(R.string.category_jiaochuang_hint);
		} else if("顺带跑腿".equals(tag)) {
			mSummaryEdit.setHint(R.string.category_shundai_hint);
		} else if("运动伴侣".equals(tag)) {
			mSummaryEdit.setHint(R.string.category_banlv_hint);
		} else if("占座排队".equals(tag)) {
			mSummaryEdit.setHint(R.string.category_take_hint);
		} else if("电影有约".equals(tag)) {
			mSummaryEdit.setHint(R.string.category_movie_hint);
		} else if("难题答疑".equals(tag)) {
			mSummaryEdit.setHint(R.string.category_solve_problem_hint);
		}
		mAddTags = new String[] {mTag};
	}
	
	private void setAsTagPartialchangeableMode() {
		mTagPanel.setVisibility(View.VISIBLE);
		// With flag 2 already set, this makes mAddTags equal to [mTag] and shows it as enabled.
		setTags(new String[] {mTag});
		
		String tag = mTag;
		if("请人帮忙".equals(tag)) {
			mSummaryEdit.setHint(R.string.category_help_hint);
		} 
	}
	
	@Override
	public void onResult(int value) {
		// getTag returns the tag the dialog was shown with; only "money" is expected, and any
		// other tag throws.
		String tag = mSeekBarDialog.getTag();
		if(tag.equals("money")) {
			mExtra.money = value;
			// Cash and hongbao exclude each other: choosing cash clears the hongbao, and
			// setHongbao zeroes money. A value of 0 shows the disabled icon and "0" followed by
			// the money unit.
			mExtra.clearHongbao();
			mPaymentTextView.setText(R.string.cash);
			if(value > 0) {
				mPaymentIcon.setImageResource(R.drawable.ic_item_money_enable);
			} else {
				mPaymentIcon.setImageResource(R.drawable.ic_item_money_disable);
			}
			mPaymentResultView.setText(value + " " + getString(R.string.moneyunit));
		} else {
			throw new IllegalStateException("tag " + tag + ", not support seek bar dialog");
		}
	}

	@Override
	public void onResult(String content) {
		String tag = mEditDialog.getTag();
		if(tag.equals("contact")){
			// A contact that does not look like a mobile number only triggers a warning toast; it
			// is still stored.
			if(!TextUtils.isEmpty(content) && !Utils.isMobileNumber(content)) {
				Toast.makeText(getActivity(), getString(R.string.wired_mobile_phone_number, content), Toast.LENGTH_SHORT).show();
			}
			mExtra.contact = content;
			updateContact(mExtra.contact);
		} else if(tag.equals("contact_address")) {
			mExtra.contactAddress = content;
			updateContactAddress(mExtra.contactAddress);
		} else if(tag.equals("memo")) {
			mExtra.memo = content;
			updateMemo(mExtra.memo);
		} else {
			throw new IllegalStateException("unknown tag=" + tag);
		}
	}
	
	public String[] getTags() {
		return mAddTags;
	}
	
	public ComposeExtra getExtra() {
		return mExtra;
	}
	
	/**
	 * With flag 2, incoming tags lose any copy of mTag and mTag is appended last, so ["a", mTag,
	 * "b"] becomes ["a", "b", mTag], and null or empty gives [mTag]. Otherwise null only greys the
	 * icon and keeps the previous tags and text.
	 */
	public void setTags(String[] tags) {
		if(mTagChangeFlag == 2) {
			if(tags == null || tags.length == 0) {
				mAddTags = new String[] {mTag};
			} else {
				List<String> results = new ArrayList<String>();
				for(String tag : tags) {
					if(!tag.equals(mTag)) {
						results.add(tag);
					}
				}
				results.add(mTag);
				String[] alltags = new String[results.size()];
				alltags = results.toArray(alltags);
				mAddTags = alltags;
			}
			mTagIconView.setImageResource(R.drawable.ic_item_tag_enable);
			mTagResultView.setText(TextUtils.join("  ", mAddTags));
		} else {
			if(tags == null) {
				mTagIconView.setImageResource(R.drawable.ic_item_tag_disable);
			} else {
				mTagIconView.setImageResource(R.drawable.ic_item_tag_enable);
				mAddTags = tags;
				mTagResultView.setText(TextUtils.join("  ", tags));
			}
		}
	}
	
	/**
	 * Money is zeroed and the amount text blanked so only the hongbao counts as payment.
	 */
	public void setHongbao(String number, String password) {
		mExtra.setHongbao(number, password);
		mExtra.money = 0;
		mPaymentTextView.setText(R.string.hongbao_dashang);
		mPaymentIcon.setImageResource(R.drawable.ic_item_hongbao_enable);
		mPaymentResultView.setText("");
	}
	
	@Override
	protected boolean validData() {
		boolean valid = false;
		if(super.validData()) {
			if(TextUtils.isEmpty(mExtra.contact)) { // 联系方式
				Toast.makeText(getActivity(), R.string.help_no_contact, Toast.LENGTH_SHORT).show();
			} else if(mMode == 2 && TextUtils.isEmpty(mExtra.contactAddress)) { // 联系地址 for supermarket.
				Toast.makeText(getActivity(), R.string.help_no_contact_address, Toast.LENGTH_SHORT).show();
			} else if(TimeDateUtils.expired(mExtra.expired.getTime(), System.currentTimeMillis())) { // 过期时间
				Toast.makeText(getActivity(), R.string.help_date_expired, Toast.LENGTH_SHORT).show();
			} else if(mMode == 2 || mSecondSend || (mExtra.money > 0 || !TextUtils.isEmpty(mExtra.getHongbao()))) { // 跑腿费or 红包
				valid = true;
			} else {
				Toast.makeText(getActivity(), R.string.help_no_money_and_hongbao, Toast.LENGTH_LONG).show();
				mSecondSend = true;
			}
		}
		
		return valid;
	}
	
	/**
	 * In mode 2 the summary becomes read-only goods text. The watcher is removed first so setText
	 * triggers neither emoticon replacement nor the length counter, and the images are shown but
	 * not editable.
	 */
	private void setAsSupermarket() {
		mMemoPanel.setVisibility(View.VISIBLE);
		mTagPanel.setVisibility(View.GONE);
		mSummaryEdit.removeTextChangedListener(mSuMessageTextMaxLengthWatcher);
		mSummaryEdit.setText(mPubsub.summary);
		mSummaryEdit.setTextSize(14f);
		mSummaryEdit.setEnabled(false);
		mSummaryEdit.setTextColor(getResources().getColor(R.color.empty_text_color));
		// image
		mMediaContainer.addImages(mPubsub.mediaLinks);
		mMediaContainer.setEditable(false);
		// expired
		Date now = new Date();
		Calendar cex = Calendar.getInstance();
		cex.setTime(now);
		int hour = cex.get(Calendar.HOUR);
		// This adds eight hours through the 12-hour HOUR field; the lenient Calendar carries
		// values above 11 into AM/PM and the next day, so 10 PM becomes 6 AM tomorrow.
		cex.set(Calendar.HOUR, hour + 8);
		
		mExtra.expired = cex.getTime();
		updateExpired(mExtra.expired.getTime());
		
		// 隐藏底部选项卡
		mComposeBottomePanel.setVisibility(View.GONE);
	}

	private void showQuitWithDataChangeDialog() {
		// Yes calls quit and discards the draft; No leaves the screen open with its content.
		YesOrNoDialogFragment df = YesOrNoDialogFragment.newInstance();
		df.setValue(getString(R.string.app_name),
				getString(R.string.help_quit_with_data_changed));
		df.setListener(new YesOrNoDialogFragment.OnYesOrNoDialogFragmentClickListener() {

			@Override
			public void onYes() {
				quit();
			}

			@Override
			public void onNo() {
				// do nothing.
			}
		});
		df.show(getFragmentManager(), "compose");
	}
	
	@Override
	public boolean handleBackPressed() {
		boolean handled = false;
		
		// assembleData runs first so isEmpty sees the current content. Only a non-empty mode 1
		// draft is intercepted; mode 2 returns false, which leaves the back press to the caller.
		assembleData();
		if(!isEmpty() && mMode == 1) {
			handled = true;
			showQuitWithDataChangeDialog();
		}
		return handled;
	}
	
	private void setText(String value) {
		// A null value is ignored; otherwise Utils.input adds the emoticon text to the summary
		// field.
		if (value != null) {
			Utils.input(mSummaryEdit, value);
		}
	}
	
	/**
	 * Each share icon flips its inherited flag and swaps between the checked and unchecked images.
	 */
	private void createShareView(View v) {
		ImageView iv = (ImageView) v.findViewById(R.id.share_weixin);
    	iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mShareWeixin = !mShareWeixin;
				if(mShareWeixin) {
					((ImageView)v).setImageResource(R.drawable.skyblue_logo_wechat_checked);
				} else {
					((ImageView)v).setImageResource(R.drawable.skyblue_logo_wechat);
				}
			}});
    	
    	iv = (ImageView) v.findViewById(R.id.share_qzone);
    	iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mShareQzone = !mShareQzone;
				if(mShareQzone) {
					((ImageView)v).setImageResource(R.drawable.skyblue_logo_qzone_checked);
				} else {
					((ImageView)v).setImageResource(R.drawable.skyblue_logo_qzone);
				}
			}});
    	
    	iv = (ImageView) v.findViewById(R.id.share_weibo);
    	iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mShareWeibo = !mShareWeibo;
				if(mShareWeibo) {
					((ImageView)v).setImageResource(R.drawable.skyblue_logo_sinaweibo_checked);
				} else {
					((ImageView)v).setImageResource(R.drawable.skyblue_logo_sinaweibo);
				}
			}});
	}
	
	/**
	 * Each row holds an icon, text and result child, and every icon starts disabled. The memo row
	 * stays hidden until setAsSupermarket shows it.
	 */
	private void createExtraView(View root) {
		View v = root.findViewById(R.id.money);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onChangePayment();
			}
		});
		mPaymentIcon = (ImageView)v.findViewById(R.id.icon);
		mPaymentIcon.setImageResource(R.drawable.ic_item_money_disable);
		mPaymentTextView = (TextView)v.findViewById(R.id.text);
		if(mMode == 2) {
			mPaymentTextView.setText(R.string.pao_tui_fei);
		} else {
			mPaymentTextView.setText(R.string.pay);
		}
		mPaymentResultView = (TextView)v.findViewById(R.id.result);
		
		mTagPanel = root.findViewById(R.id.tag_panel);
		v = root.findViewById(R.id.tag);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSelectTags();
			}});
		mTagIconView = (ImageView)v.findViewById(R.id.icon);
		mTagIconView.setImageResource(R.drawable.ic_item_tag_disable);
		TextView text = (TextView)v.findViewById(R.id.text);
		text.setText(R.string.tag);
		mTagResultView = (TextView)v.findViewById(R.id.result);
		
		v = root.findViewById(R.id.expired);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onChangeExpireTime();
			}});
		mExprIconView = (ImageView)v.findViewById(R.id.icon);
		mExprIconView.setImageResource(R.drawable.ic_item_expration_disable);
		text = (TextView)v.findViewById(R.id.text);
		text.setText(R.string.expired_date);
		mExpiredResultView = (TextView)v.findViewById(R.id.result);
		// The expiry row is filled at once from the default mExtra.expired, unlike contact and
		// address, which wait for onActivityCreated.
		updateExpired(mExtra.expired.getTime());

		v = root.findViewById(R.id.contact_way);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onChangeContactWay();
			}});
		mContactIconView = (ImageView)v.findViewById(R.id.icon);
		mContactIconView.setImageResource(R.drawable.ic_item_contact_disable);
		text = (TextView)v.findViewById(R.id.text);
		mContactResultView = (TextView)v.findViewById(R.id.result);
		text.setText(R.string.contact);
		
		v = root.findViewById(R.id.contact_address);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onChangeContactAddress();
			}});
		mAddressIconView = (ImageView)v.findViewById(R.id.icon);
		mAddressIconView.setImageResource(R.drawable.ic_item_address_disable);
		text = (TextView)v.findViewById(R.id.text);
		mContactAddressView = (TextView)v.findViewById(R.id.result);
		text.setText(R.string.contact_address);
		
		// extra for super market.
		mMemoPanel = root.findViewById(R.id.memo);
		mMemoPanel.setVisibility(View.GONE);
		mMemoPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onChangeMemo();
			}});
		mMemoIcon = (ImageView)mMemoPanel.findViewById(R.id.icon);
		mMemoIcon.setImageResource(R.drawable.ic_item_memo_disable);
		TextView memo = (TextView)mMemoPanel.findViewById(R.id.text);
		memo.setText(R.string.order_memo);
		mMemoResultView = (TextView)mMemoPanel.findViewById(R.id.result);
	}

	/**
	 * Like the other update methods, this enables the icon only for a non-empty value and sets the
	 * text regardless, so an empty or null value clears the row.
	 */
	private void updateMemo(String memo) {
		if(TextUtils.isEmpty( memo)) {
			mMemoIcon.setImageResource(R.drawable.ic_item_memo_disable);
		} else {
			mMemoIcon.setImageResource(R.drawable.ic_item_memo_enable);
		}
		mMemoResultView.setText(memo);
	}
	
	private void updateExpired(long time) {
		// A time of zero or less counts as unset and gets the disabled icon.
		if(time > 0) {
			mExprIconView.setImageResource(R.drawable.ic_item_expration_enable);
		} else {
			mExprIconView.setImageResource(R.drawable.ic_item_expration_disable);
		}
		String date = TimeDateUtils.dateStringUtilDay(getActivity(), time);
		mExpiredResultView.setText(date);
	}
	
	private void updateContact(String contact) {
		if(TextUtils.isEmpty(contact)) {
			mContactIconView.setImageResource(R.drawable.ic_item_contact_disable);
		} else {
			mContactIconView.setImageResource(R.drawable.ic_item_contact_enable);
		}
		mContactResultView.setText(contact);
	}
	
	private void updateContactAddress(String contactAddress) {
		if(TextUtils.isEmpty(contactAddress)) {
			mAddressIconView.setImageResource(R.drawable.ic_item_address_disable);
		} else {
			mAddressIconView.setImageResource(R.drawable.ic_item_address_enable);
		}
		mContactAddressView.setText(contactAddress);
	}
	
	private void createBottomView(View root) {
		mComposeBottomePanel = root.findViewById(R.id.compose_bottom_panel);
		// add picture.
    	ImageView gallery = (ImageView) root.findViewById(R.id.gallery);
    	gallery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPresenter.onClickAddMore();
			}
		});
    	
    	// add face
    	BottomPanelController bottomPanelController = new BottomPanelController(getActivity(),
    			root.findViewById(R.id.root_view),
    			root.findViewById(R.id.tab_panel), 
    			(EmoticonsPanel)root.findViewById(R.id.emoticon_panel), 
    			(ImageView)root.findViewById(R.id.emoticon));
    	bottomPanelController.setEmoticionListener(new EmoticonsPanel.EmoticonClickListener() {

			@Override
			public void onEmoticonClick(String emoticon) {
				setText(emoticon);
			}

			@Override
			public void onBackspaceClicked() {
				Utils.backspace(mSummaryEdit);
			}});
	}
	
	/**
	 * afterTextChanged turns emoticon codes into icons. onTextChanged stores 200 minus the length
	 * in the parent's mExceedNumber and shows the count only when it is negative, so 205
	 * characters show "-5".
	 */
	public class MessageTextMaxLengthWatcher implements TextWatcher {
		
		@Override
		public void afterTextChanged(Editable s) {
			EmoticonUtils.replaceIcons(getActivity(), s, mSummaryEdit);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			int length = s.length();
			mExceedNumber = 200 - length;
			if (mExceedNumber < 0) {
				mExceedNumberView.setVisibility(View.VISIBLE);
				mExceedNumberView.setText(Integer.toString(mExceedNumber));
			} else {
				mExceedNumberView.setVisibility(View.GONE);
			}
		}
	}
	
	private void onSelectTags() {
		if(mListener != null) {
			mListener.onSelectTag();
		}
	}
	
	/**
	 * The host activity handles hongbao selection; the fragment changes state only when setHongbao
	 * is called.
	 */
	private void onChangeHongbao() {
		if(mListener != null) {
			mListener.onChangeHongbao();
		}
	}
	
	private void onChangeExpireTime() {
		Calendar c = Calendar.getInstance();
		Date d = new Date(mExtra.expired.getTime());
		c.setTime(d);
		
		// The picker opens at the current expiry, in 12-hour format, and does not allow dates
		// before now.
		new SlideDateTimePicker.Builder(getFragmentManager())
	        .setListener(listener)
	        .setInitialDate(d)
	        .setIs24HourTime(false)
	        .setMinDate(new Date())
	        .build()
	        .show();
	}
	
	private SlideDateTimeListener listener = new SlideDateTimeListener() {

		@Override
		public void onDateTimeSet(Date date) {
			Calendar cex = Calendar.getInstance();
			cex.setTime(date);
			// The chosen time is checked again against the current time; if it has already passed,
			// a toast is shown and the previous expiry is kept.
			if(TimeDateUtils.expired(cex.getTimeInMillis(), System.currentTimeMillis())) {
				Toast.makeText(getActivity(), R.string.help_date_expired, Toast.LENGTH_SHORT).show();
			} else {
				// The existing Date in mExtra is changed in place rather than replaced.
				mExtra.expired.setTime(cex.getTimeInMillis());
				updateExpired(mExtra.expired.getTime());
			}
		}

		@Override
		public void onDateTimeCancel() {
			
		}
	};
	
	

	// 付款方式按钮处理函数
	private void onChangePayment() {
		// The payment dialog reports the choice through onPay, which opens either the cash amount
		// dialog or the host's hongbao flow.
		mPaymentDialog.show(getFragmentManager(), "payment");
	}

	// 联系方式按钮处理函数
	private void onChangeContactWay() {
		mEditDialog.setValue(getString(R.string.contact), mExtra.contact);
		mEditDialog.show(getFragmentManager(), "contact");
	}

	// 联系地址按钮处理函数
	private void onChangeContactAddress() {
		mEditDialog.setValue(getString(R.string.contact_address),
				mExtra.contactAddress);
		mEditDialog.show(getFragmentManager(), "contact_address");
	}

	// 备注按钮处理函数
	private void onChangeMemo() {
		mEditDialog.setValue(getString(R.string.order_memo), mExtra.memo);
		mEditDialog.show(getFragmentManager(), "memo");
	}
	
	private void onChangeMoney() {
		// The seek bar opens at the current money value and reports back through onResult(int)
		// under the tag "money".
		mSeekBarDialog.setValue(getString(R.string.money), mExtra.money);
		mSeekBarDialog.show(getFragmentManager(), "money");
	}

	@Override
	public void onPay(String tag) {
		// Only "payment_money" and "payment_hongbao" are handled; any other tag is only logged,
		// with no change to payment.
		if ("payment_money".equals(tag)) { // 现金
			onChangeMoney();
		} else if ("payment_hongbao".equals(tag)) { // 红包
			onChangeHongbao();
		} else {
			LogUtils.LOGE(TAG, "onPay(): unknown tag");
		}
	}
}
