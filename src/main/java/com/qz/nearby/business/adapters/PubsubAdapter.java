/*
 * Renders cursor rows in one of two layouts chosen by mCategory. Category 2 builds supermarket
 * order rows, and any other value builds pubsub rows. newView and bindView branch on the same
 * field, so each view's tag always holds the holder type its bind method expects. Pubsub rows use
 * the row's local _id to look up tags, geo and media in application-wide caches. The summary
 * column is parsed into display text plus extras such as money, hongbao and expiry.
 */
package com.qz.nearby.business.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.Media;
import com.qz.nearby.api.types.Tag;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.ComposeExtra;
import com.qz.nearby.business.data.SelectedGoods;
import com.qz.nearby.business.utils.ContactPhotoLoader;
import com.qz.nearby.business.utils.DataCache;
import com.qz.nearby.business.utils.GeoUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.SummaryHandler;
import com.qz.nearby.business.utils.SuperMarketManager;
import com.qz.nearby.business.utils.TimeDateUtils;
import com.qz.nearby.business.utils.Utils;
import com.qz.nearby.business.widgets.LocationWidget;
import com.qz.nearby.business.widgets.NineImagesPanel;
import com.qz.nearby.business.widgets.PubsubExtraActionPanel;
import com.qz.nearby.business.widgets.PubsubUserHeaderWidget;
import com.qz.nearby.business.widgets.TagLayout;
import com.qz.nearby.business.widgets.TextViewFixTouchConsume;

public class PubsubAdapter extends CursorAdapter {

	private static final String TAG = LogUtils
			.makeLogTag(PubsubAdapter.class);
	private LayoutInflater mInflater;
	/**
	 * Passed to TagLayout.setTags and checked by isEmpty; the category constructor fixes it at 5.
	 */
	private int mMode;
	private ContactPhotoLoader mContactPhotoLoader;
	/**
	 * Card margin plus 6 pixels, handed to NineImagesPanel.addMedia; for example a 10 px
	 * card_view_margin gives 16. It stays 0 when the category constructor is used.
	 */
	private int mExtraMargin;
	/**
	 * The value 2 selects order rows; the three-argument constructor sets 1, which selects pubsub
	 * rows.
	 */
	private int mCategory;
	
	private PubsubExtraActionPanel.OnActionClickListener mActionLisenter;
	
	/**
	 * Delegates to the three-argument constructor, then keeps the listener that bindPubsubView
	 * attaches to each row's action panel.
	 */
	public PubsubAdapter(Context context,
			ContactPhotoLoader loader, int mode, PubsubExtraActionPanel.OnActionClickListener listener) {
		this(context, loader, mode);
		mActionLisenter = listener;
	}
	
	/**
	 * This constructor sets no photo loader and no extra margin, and it fixes the mode at 5.
	 */
	public PubsubAdapter(Context context, int category) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		mInflater = LayoutInflater.from(context);
		mMode = 5;
		mCategory = category;
	}
	
	public PubsubAdapter(Context context,
			ContactPhotoLoader loader, int mode) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		mContactPhotoLoader = loader;
		mInflater = LayoutInflater.from(context);
		mExtraMargin = context.getResources().getDimensionPixelSize(
				R.dimen.card_view_margin)
				+ 6;
		mMode = mode;
		mCategory = 1;
	}

	@Override
	public boolean isEmpty() {
		// Modes 1 and 2 report non-empty even with no cursor or zero rows, so an AdapterView does
		// not switch to its empty view in these modes.
		if (mMode == 1) {
			return false;
		} else if (mMode == 2) {
			return false;
		} else {
			return super.isEmpty();
		}
	}
	
	@Override
	protected void onContentChanged() {
		// content changes are ignored; no automatic requery
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Changing mCategory while views are on screen would make bindView cast a recycled view's
		// tag to the other holder type.
		if (mCategory == 2) {
			return newOrderView(context);
		} else {
			return newPubsubView(context);
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (mCategory == 2) {
			bindOrderView(view, cursor);
		} else {
			bindPubsubView(view, cursor);
		}
	}

	class ViewHolder {
		PubsubUserHeaderWidget mUserHeader;
		TextView mSummary;
		NineImagesPanel mNineThumbnail; 
		LocationWidget mLocation;
		PubsubExtraActionPanel mActionPanel;
		TextView mDistance;
		TagLayout mTagLayout;
		TextView mMoneyView;
		TextView mExpiredView;
		ImageView mHongbaoView;
	}
	
	class OrderViewHolder{
		TextView mName;
		TextView mDescription;
		TextView mCreatedAt;
		TextView mStatus;
		ImageView mSupermarketLogo;
		TextView mExpiredView;
	}
	
	/**
	 * Inflates the order layout and caches its child views in an OrderViewHolder stored as the
	 * view's tag, so bindOrderView skips findViewById.
	 */
	private View newOrderView(Context context){
		View view = mInflater.inflate(R.layout.item_supermarket_order, null);
		OrderViewHolder holder = new OrderViewHolder();
		holder.mName = (TextView) view.findViewById(R.id.supermarket_name);
		holder.mDescription = (TextView) view.findViewById(R.id.order_description);
		holder.mCreatedAt = (TextView) view.findViewById(R.id.order_create_time);
		holder.mStatus = (TextView) view.findViewById(R.id.order_status);
		holder.mSupermarketLogo = (ImageView) view.findViewById(R.id.supermarket_icon);
		holder.mExpiredView = (TextView) view.findViewById(R.id.order_expired);
		view.setTag(holder);
		return view;
	}
	
	private void bindOrderView(View view, Cursor cursor){
		OrderViewHolder holder = (OrderViewHolder) view.getTag();
		// The task status sets both the label text and its colour: 2 is green, 3 is red, and any
		// other value is holo blue.
		int status = cursor.getInt(cursor.getColumnIndexOrThrow("task_status"));
		holder.mStatus.setText(SuperMarketManager.instance().getSupermarketTaskStatus(status));
		if (status == 2){
			holder.mStatus.setTextColor(mContext.getResources().getColor(R.color.apple_green));
		} else if (status == 3){
			holder.mStatus.setTextColor(mContext.getResources().getColor(R.color.apple_red));
		} else {
			holder.mStatus.setTextColor(mContext.getResources().getColor(android.R.color.holo_blue_dark));
		}
		
		long createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
		// createdAt is turned into a local date string and back into a timestamp. Only a positive
		// result fills the time label; otherwise it is cleared.
		long timestamp = TimeDateUtils.getLocalTimestamp(TimeDateUtils.getLocalDateString(createdAt), 0);
		if (timestamp > 0){
			holder.mCreatedAt.setText(TimeDateUtils.getTimeInterval(mContext, timestamp));
		} else {
			holder.mCreatedAt.setText("");
		}
		
		// The raw summary carries both compose extras and order data. createExtra reads the extras
		// from it, and parseSummary yields the text that Gson maps to GoodsJson.
		String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
		ComposeExtra extra = ComposeExtra.createExtra(summary);
		summary = ComposeExtra.parseSummary(summary);
		Gson gson = new Gson();
		SelectedGoods.GoodsJson orderGoods = gson.fromJson(summary, SelectedGoods.GoodsJson.class);
		String name = SuperMarketManager.instance().getSupermarketName(orderGoods.supermarketId);
		holder.mName.setText(name);
		
		// For example, 3 goods totalling 25 give "3", the fen string, two spaces, "25" and the
		// money unit.
		String temp = orderGoods.getTotalCount() + mContext.getResources().getString(R.string.fen) + "  " 
				+ orderGoods.getTotalPrice() + mContext.getResources().getString(R.string.moneyunit);
		holder.mDescription.setText(temp);
		holder.mSupermarketLogo.setImageDrawable(Utils.getTextDrawable(name));
		
		// The label is hidden first so a recycled row never keeps it. It shows only for status 99
		// when the extra's expiry time has passed.
		holder.mExpiredView.setVisibility(View.GONE);
		if (status == 99){
			boolean expired = TimeDateUtils.expired(extra.expired.getTime(), System.currentTimeMillis());
			if (expired){
				holder.mExpiredView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Inflates the pubsub layout, gives the header the shared photo loader, and caches every child
	 * view in a ViewHolder tag.
	 */
	private View newPubsubView(Context context) {
		View retView = mInflater.inflate(R.layout.item_profile_pubsub, null);
		ViewHolder holder = new ViewHolder();
		holder.mUserHeader = (PubsubUserHeaderWidget) retView
				.findViewById(R.id.pubsub_item_header);
		holder.mUserHeader.setPhotoLoader(mContactPhotoLoader);
		holder.mSummary = (TextView) retView.findViewById(R.id.pubsub_summary);
		Utils.setTextAppearance(context, holder.mSummary);
		holder.mNineThumbnail = (NineImagesPanel) retView
				.findViewById(R.id.pubsub_nine_thumbnail);
		holder.mLocation = (LocationWidget) retView
				.findViewById(R.id.pubsub_location);
		holder.mActionPanel = (PubsubExtraActionPanel) retView
				.findViewById(R.id.pubsub_item_action);
		holder.mDistance = (TextView) retView.findViewById(R.id.distance);
		holder.mTagLayout = (TagLayout) retView.findViewById(R.id.tags_layout);
		holder.mMoneyView = (TextView) retView.findViewById(R.id.pubsub_money);
		holder.mExpiredView = (TextView) retView.findViewById(R.id.pubsub_expired);
		holder.mHongbaoView = (ImageView) retView.findViewById(R.id.pubsub_hongbao);
		retView.setTag(holder);
		return retView;
	}

	private void bindPubsubView(View view, Cursor cursor) {

		Resources resources = mContext.getResources();
		ViewHolder holder = (ViewHolder) view.getTag();
		// The local _id is the key into the tag cache and the data cache, which hold this row's
		// tags, geo and media.
		long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		holder.mUserHeader.update(cursor);

		Tag[] tags = NearbyApplication.sTagCache.getTags(id);
		// With no cached tags the tag row is hidden; otherwise the tags are drawn in the adapter's
		// mode.
		if (tags == null) {
			holder.mTagLayout.setVisibility(View.GONE);
		} else {
			holder.mTagLayout.setVisibility(View.VISIBLE);
			holder.mTagLayout.setTags(tags, mMode);
		}

		// The raw summary is used twice: parseSummary's text goes through SummaryHandler for
		// display, and createExtra reads money, hongbao and expiry from the same string.
		String summary = cursor.getString(cursor
				.getColumnIndexOrThrow("summary"));
		holder.mSummary.setText(SummaryHandler.process(mContext,
				ComposeExtra.parseSummary(summary), holder.mSummary));
		holder.mSummary
				.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod
						.getInstance());
		
		ComposeExtra extra = ComposeExtra.createExtra(summary);
		boolean showHongbao = !TextUtils.isEmpty(extra.getHongbao()) ? true: false;
		// The money label is hidden only when money is at most 0 and a hongbao is present. For
		// example, money 5 with a hongbao shows both, money 5 without one shows only money, money
		// 0 with a hongbao shows only the hongbao icon, and money 0 without one shows "0" and the
		// unit.
		boolean showMoney = (extra.money <= 0 && showHongbao) ? false : true;
		if (showMoney){
			String n = extra.money + " " + resources.getString(R.string.moneyunit);
			holder.mMoneyView.setVisibility(View.VISIBLE);
			holder.mMoneyView.setText(n);
			if (showHongbao){
				holder.mHongbaoView.setVisibility(View.VISIBLE);
				holder.mHongbaoView.setImageDrawable(resources.getDrawable(R.drawable.ic_item_hongbao));
			} else {
				holder.mHongbaoView.setVisibility(View.GONE);
			}
		} else {
			holder.mMoneyView.setVisibility(View.GONE);
			holder.mHongbaoView.setVisibility(View.VISIBLE);
			holder.mHongbaoView.setImageDrawable(resources.getDrawable(R.drawable.ic_item_hongbao));
		}
		
		// The deadline line is filled for every row from the extra's expiry time.
		String deadline = TimeDateUtils.dateStringUtilDay(mContext, extra.expired.getTime());
		holder.mExpiredView.setText(mContext.getString(R.string.expired_is, deadline));
		
		holder.mActionPanel.setPubsubData(cursor);
		// The panel gets the current row on every bind. A listener is attached only when the
		// four-argument constructor supplied one.
		if (mActionLisenter != null){
			holder.mActionPanel.setOnActionClickListener(mActionLisenter);
		}
		
		int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		// The row type decides what the location widget shows when no address is known.
		showLocation(holder, id, type);
		showMedia(holder, id);
	}

	/**
	 * Prefers the destination geo and falls back to the source when the destination is missing or
	 * has an empty address. When neither has an address, type 1 marks the row as having no
	 * location, and other types show loading.
	 */
	private void showLocation(ViewHolder holder, long pubsbuLocalDatabaseId, int type) {
		DataCache.PubsubGeo pubsubGeo = NearbyApplication.sDataCache
				.getGeo(pubsbuLocalDatabaseId, false);
		
		Geo geo = pubsubGeo.dest;
		if (geo == null || TextUtils.isEmpty(geo.address)) {
			geo = pubsubGeo.source;
		}
		
		if (geo != null && !TextUtils.isEmpty(geo.address)) {
			holder.mLocation.setAddress(geo);
		} else {
			if (type == 1) {
				holder.mLocation.setNotContainLocation();
			} else {
				holder.mLocation.showLoading();
			}
		}
		
		// The distance is computed from whichever geo was chosen, even when it is null or has no
		// address.
		holder.mDistance.setText(GeoUtils.getDistance(mContext, geo));
	}

	/**
	 * The thumbnail panel is shown only when at least one media item is cached; otherwise it is
	 * hidden.
	 */
	private void showMedia(ViewHolder holder, long pubsbuLocalDatabaseId) {
		Media[] medias = NearbyApplication.sDataCache.getMeidas(
				pubsbuLocalDatabaseId, false);
		if (medias != null && medias.length > 0) {
			holder.mNineThumbnail.setVisibility(View.VISIBLE);
			holder.mNineThumbnail.addMedia(medias, mExtraMargin);
		} else {
			holder.mNineThumbnail.setVisibility(View.GONE);
		}
	}
}
