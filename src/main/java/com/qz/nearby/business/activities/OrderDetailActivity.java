/*
 * Shows one supermarket order, kept as a Pubsub record found by its server id, and lets the user
 * act on it. onCreate reads the id from the launching intent and loads the cached record from the
 * database, or starts a fetch instead. It also registers a local broadcast receiver. Each service
 * call (fetch, close, cancel, take) returns a request id that is kept in mRequestIds, and the
 * receiver handles only broadcasts whose id is in that list. A reply either reloads the record
 * from the database or writes a new status locally and redraws the status area. The goods, tip,
 * hongbao and contact details all come from parsing the Pubsub summary through ComposeExtra and
 * Gson.
 */
package com.qz.nearby.business.activities;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;
import static com.qz.nearby.business.utils.LogUtils.LOGW;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.ComposeExtra;
import com.qz.nearby.business.data.Product;
import com.qz.nearby.business.data.SelectedGoods;
import com.qz.nearby.business.data.SelectedGoods.GoodsJson;
import com.qz.nearby.business.data.SelectedGoods.GoodsRecords;
import com.qz.nearby.business.data.SuperMarket;
import com.qz.nearby.business.fragments.DialogNotificationFragment;
import com.qz.nearby.business.fragments.EditDialogFragment;
import com.qz.nearby.business.fragments.EditDialogFragment.OnEditDialogFragmentClickListener;
import com.qz.nearby.business.fragments.ListDialogFragment;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.SuperMarketManager;
import com.qz.nearby.business.utils.TimeDateUtils;
import com.qz.nearby.business.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailActivity extends ToolbarActivity implements ListDialogFragment.OnDialogItemClickListener {
	private static final String TAG = makeLogTag(OrderDetailActivity.class);

	/**
	 * Server id taken from the launching intent; onCreate throws if it is negative.
	 */
	private long mPubsubServerId;
	/**
	 * True from loadData until stopRefresh; while set, prepareRefresh refuses to start a second
	 * fetch.
	 */
	private boolean mLoading;
	/**
	 * Current order record: replaced after each successful fetch and changed in place by
	 * updateLocalStatus. It stays null until a fetch completes if the database had no copy.
	 */
	private Pubsub mPubsub;
	/**
	 * Ids of service requests started here that have not been answered yet. A broadcast whose id
	 * is not in this list is logged and ignored, so it cannot change this screen.
	 */
	private List<Long> mRequestIds;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Number revealed after a correct hongbao password. While it is empty, a click on the hongbao
	 * row opens the password dialog; once it is set, a click copies it instead.
	 */
	private String mHonbaoNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOGD(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(PreUtils.getScreenOrientation(this));
		setContentView(R.layout.activity_order_detail);

		mLoading = false;
		mRequestIds = new ArrayList<Long>();

		Intent intent = getIntent();
		// When true, a network fetch runs even if a cached record exists.
		boolean refresh = intent.getBooleanExtra("auto_refresh", false);
		if (mPubsubServerId < 0) {
			throw new IllegalStateException("invalid pubsub server id, "
					+ mPubsubServerId);
		}
		// The -1 default makes a missing extra fail the check below.
		mPubsubServerId = intent.getLongExtra("pubsub_server_id", -1);
		if (mPubsubServerId < 0) {
			throw new IllegalStateException("invalid pubsub server id, "
					+ mPubsubServerId);
		}

		mHonbaoNumber = "";

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		setSwipeRefreshWidget(mSwipeRefreshLayout);

		TextView orderAgain = (TextView) findViewById(R.id.order_again);
		orderAgain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				orderAgain();
			}
		});

		View v = findViewById(R.id.supermarket_panel);
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startSupermarketActivity();
			}
		});

		TextView button = (TextView) findViewById(R.id.order_action_close);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeTask();
			}
		});

		TextView button1 = (TextView) findViewById(R.id.order_action_cancel);
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelTask();
			}
		});

		TextView button2 = (TextView) findViewById(R.id.order_action_take);
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takeTask();
			}
		});

		// Cached copy from the local database. If there is none, or auto_refresh was set, a fetch
		// starts and the screen is filled later by refreshDone.
		mPubsub = DbUtils.getPubsubByServerId(getContentResolver(),
				mPubsubServerId);
		if (mPubsub == null || refresh) {
			onRefresh();
		} else {
			loadOrder(mPubsub);
		}

		// Paired with the unregister in onDestroy; replies to every request started by this screen
		// arrive through this receiver.
		IntentFilter filter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mServiceReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mServiceReceiver);
	}

	@Override
	protected void onHome() {
		// Hands the launching intent back with result code 1, the same as the back key does.
		setResult(1, getIntent());
		super.onHome();
	}

	@Override
	public void onBackPressed() {
		setResult(1, getIntent());
		super.onBackPressed();
	}

	private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
			if (TextUtils.isEmpty(key)) {
				throw new IllegalStateException("no key");
			}
			LOGD(TAG, "key=" + key);

			String status = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
			String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
			LOGD(TAG, "onReceive() : key=" + key + ", action=" + action
					+ ", status=" + status);

			// A value of 0 means the extra was absent, which is treated as fatal. The id is boxed
			// as a Long so that contains and remove below match by value, not by index.
			Long requestId = intent.getLongExtra("request_id", 0);
			if (requestId == 0) {
				throw new IllegalStateException("no request id");
			}
			if (!mRequestIds.contains(requestId)) {
				LOGW(TAG, "request id=" + requestId + ", not contain");
			} else {
				// Removed before it is handled, so a second broadcast with the same id falls into
				// the ignored branch.
				mRequestIds.remove(requestId);

				if (key.equals("pubsub")) {
					if (status.equals("service_status_ok")) {
						refreshDone(intent);
					} else if (status.equals("service_status_failed")) {
						// Any failed action shows the error and ends the spinner, whichever
						// request it was.
						ErrorHandler.showError(OrderDetailActivity.this, intent);
						refreshError(action);
					}
				} else {
					LOGW(TAG, "unknown key=" + key);
				}
			}
		}
	};

	/**
	 * Redraws every section from one record and does nothing for null. It is called from onCreate
	 * with the cached copy and from refreshDone after a fetch.
	 */
	private void loadOrder(Pubsub pubsub) {
		if (pubsub != null) {
			showSupermarketStatus(pubsub);
			loadSupermarket(pubsub);
			loadOrderDetail(pubsub);
			loadOrderList(pubsub);
			loadOrderTips(pubsub);
		}
	}

	/**
	 * The layout shows its own spinner when swiped, so if refresh declines (offline or already
	 * loading), stopRefresh hides the spinner again.
	 */
	private void setSwipeRefreshWidget(SwipeRefreshLayout layout) {
		layout.setColorSchemeResources(R.color.refresh_color1,
				R.color.refresh_color2, R.color.refresh_color3,
				R.color.refresh_color4);
		layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!refresh()) {
					stopRefresh();
				}
			}
		});
	}

	/**
	 * Returns true only when the network is up and no fetch is in flight. When offline it shows a
	 * toast; when busy it only logs.
	 */
	private boolean prepareRefresh() {
		boolean needLoad = false;
		if (!Utils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.internal_error_connection,
					Toast.LENGTH_SHORT).show();
		} else if (mLoading) {
			LOGI(TAG, "prepareRefresh() : loading now please wait");
		} else {
			needLoad = true;
		}
		return needLoad;
	}

	/**
	 * Refresh started from code, used by onCreate. Unlike a swipe, the spinner has to be switched
	 * on by hand here, and only when a fetch really started.
	 */
	public boolean onRefresh() {
		boolean ret = refresh();
		LOGD(TAG, "onRefresh() : " + ret);
		if (ret && mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		return ret;
	}

	private boolean refresh() {
		boolean ret;
		if (!prepareRefresh()) {
			ret = false;
		} else {
			loadData();
			ret = true;
		}
		return ret;
	}

	/**
	 * mLoading stays true until a GET_PUBSUB_ID reply or any failure reply calls stopRefresh.
	 */
	protected void loadData() {
		mLoading = true;
		mRequestIds.add(FakeService.getPubsubById(this, mPubsubServerId));
	}

	private void stopRefresh() {
		mLoading = false;
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * A closed (2) or cancelled (3) order hides the whole panel. On someone else's order, only
	 * take can show, and the panel is hidden once status is 1. On the user's own order, take is
	 * hidden and close shows only at status 1; the cancel button is left as it was.
	 */
	private void updateOperationPanel(Pubsub pubsub) {
		View actionPanel = findViewById(R.id.order_action_panel);
		TextView closeButton = (TextView) findViewById(R.id.order_action_close);
		TextView cancelButton = (TextView) findViewById(R.id.order_action_cancel);
		TextView takeButton = (TextView) findViewById(R.id.order_action_take);
		// 2: closed, 3: cancelled
		if (pubsub.status == 2
				|| pubsub.status == 3) {
			actionPanel.setVisibility(View.GONE);
		} else {
			actionPanel.setVisibility(View.VISIBLE);
			// If the current user cannot be found, the panel stays visible with whatever buttons
			// it already had.
			User me = NearbyApplication.sUserCache.getMe(true);
			if (me == null) {
				LOGE(TAG, "me is null");
			} else {
				boolean myCreated;
				// Ownership is decided by comparing the publisher's id with the current user's id.
				if (mPubsub.publisher.id == me.id) {
					myCreated = true;
				} else {
					myCreated = false;
				}
				if (!myCreated) {// 非自己创建的单
					closeButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
					if (pubsub.status == 1) {
						actionPanel.setVisibility(View.GONE);// 此单已接
					}
				} else {// 自己创建的单
					takeButton.setVisibility(View.GONE);
					if (mPubsub.status == 1) {
						closeButton.setVisibility(View.VISIBLE);
					} else {
						closeButton.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	private void showSupermarketStatus(Pubsub pubsub) {
		// The panel is updated first so that an expired order can hide it again below; in the
		// other order, updateOperationPanel would make it visible again.
		updateOperationPanel(pubsub);
		TextView tv = (TextView) findViewById(R.id.order_status);
		if (pubsub.status == 2
				|| pubsub.status == 3) {
			tv.setText(SuperMarketManager.instance().getSupermarketTaskStatus(pubsub.status));
		} else {
			ComposeExtra extra = ComposeExtra.createExtra(pubsub.summary);
			// Expiry is checked only for orders that are neither closed nor cancelled, by
			// comparing the expired date in the summary with the current clock. Finished orders
			// always keep their status text.
			boolean expired = TimeDateUtils.expired(extra.expired.getTime(),
					System.currentTimeMillis());
			if (expired) {
				tv.setTextColor(Color.RED);
				tv.setText(R.string.already_expired);
				findViewById(R.id.order_action_panel).setVisibility(View.GONE);
			} else {
				tv.setText(SuperMarketManager.instance().getSupermarketTaskStatus(pubsub.status));
			}
		}
	}

	private void loadSupermarket(Pubsub pubsub) {
		// The goods JSON is parsed here only for its supermarketId. For an unknown market, the
		// name, icon and feedback click are left untouched.
		String summary = ComposeExtra.parseSummary(pubsub.summary);
		Gson gson = new Gson();
		SelectedGoods.GoodsJson orderGoods = gson.fromJson(summary,
				SelectedGoods.GoodsJson.class);
		SuperMarket market = SuperMarketManager.instance().getSupermarket(orderGoods.supermarketId);
		if (market != null) {
			TextView tv = (TextView) findViewById(R.id.supermarket_name);
			tv.setText(market.name);

			ImageView iv = (ImageView) findViewById(R.id.supermarket_icon);
			iv.setImageDrawable(Utils.getTextDrawable(market.name));

			// Copied into a final local so the click listener can still use it after this method
			// returns.
			final String qqGroup = market.qqGroup;
			TextView tv1 = (TextView) findViewById(R.id.order_feedback);
			tv1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					orderFeedback(qqGroup);
				}
			});
		}
	}

	private void loadOrderList(Pubsub pubsub) {
		// The list is built only once per screen. If rows already exist it is kept as it is, so
		// later fetches or status changes do not add duplicate rows, but they also do not rebuild
		// it.
		LinearLayout orderList = (LinearLayout) findViewById(R.id.order_list);
		if (orderList.getChildCount() > 0) {
			LOGD(TAG, "loadOrderList() : already load");
		} else {
			SelectedGoods.GoodsJson orderGoods = getGoods(pubsub);
			orderList.addView(createOrderListTitle(orderGoods));
			for (GoodsRecords records : orderGoods.goods) {
				orderList.addView(createOrderListItem(records,
						orderGoods.supermarketId));
			}
		}
	}

	/**
	 * Reuses the item layout as a header row. The name cell gets only the section style and no
	 * text, while the count and price cells hold the order totals from GoodsJson followed by their
	 * unit strings.
	 */
	private View createOrderListTitle(GoodsJson orderGoods) {
		View v = LayoutInflater.from(this).inflate(
				R.layout.item_order_list_item, null);

		TextView name = (TextView) v.findViewById(R.id.order_product_name);
		name.setTextColor(getResources().getColor(android.R.color.black));
		setOrderItemSectionStyle(name);

		TextView count = (TextView) v.findViewById(R.id.order_product_count);
		count.setText(orderGoods.getTotalCount()
				+ getResources().getString(R.string.fen));
		count.setTextColor(getResources().getColor(android.R.color.black));

		TextView price = (TextView) v.findViewById(R.id.order_product_price);
		price.setText(orderGoods.getTotalPrice()
				+ getResources().getString(R.string.moneyunit));
		price.setTextColor(getResources().getColor(android.R.color.black));

		return v;
	}

	private void setOrderItemSectionStyle(TextView tv) {
		tv.setTextColor(getResources().getColor(android.R.color.black));
		tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	}

	/**
	 * Builds one goods row: product name looked up by market and product id, count shown as "x"
	 * plus the count, and a line total. For example, count 3 at price 2.5 gives 7.5, which goes
	 * through Utils.formatPrice before the money unit is appended.
	 */
	private View createOrderListItem(GoodsRecords records, String supermarketId) {
		View v = LayoutInflater.from(this).inflate(
				R.layout.item_order_list_item, null);
		TextView name = (TextView) v.findViewById(R.id.order_product_name);
		String productName = SuperMarketManager.instance().getProductName(
				supermarketId, records.id);
		name.setText(productName);

		TextView count = (TextView) v.findViewById(R.id.order_product_count);
		count.setText("x" + records.count);

		TextView price = (TextView) v.findViewById(R.id.order_product_price);
		Double goodsPrice = records.count * records.price;
		price.setText(Utils.formatPrice(goodsPrice) + getString(R.string.moneyunit));

		return v;
	}

	private void loadOrderTips(Pubsub pubsub) {
		// A tip (extra.money) above zero is shown with its amount in red; zero or less shows the
		// empty text.
		ComposeExtra extra = ComposeExtra.createExtra(pubsub.summary);

		TextView tv = (TextView) findViewById(R.id.order_detail_tip);
		if (extra.money > 0) {
			tv.setText(getString(R.string.pao_tui_fei) + " : " + extra.money
					+ getString(R.string.moneyunit));
			tv.setTextColor(getResources().getColor(R.color.apple_red));
		} else {
			tv.setText(getString(R.string.pao_tui_fei) + " : "
					+ getString(R.string.empty));
		}

		tv = (TextView) findViewById(R.id.order_detail_hongbao);
		// When the summary carries a hongbao, the row becomes clickable. The first click asks for
		// the password, and clicks after a correct password copy the revealed number.
		if (TextUtils.isEmpty(extra.getHongbao())) {
			tv.setText(getString(R.string.hongbao) + " : "
					+ getString(R.string.empty));
		} else {
			tv.setText(getString(R.string.click_to_get_hongbao));
			tv.setTextColor(getResources().getColor(R.color.apple_red));
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(mHonbaoNumber)) {
						openHongbao();
					} else {
						copy(mHonbaoNumber, R.string.content_copied_hongbao);
					}
				}
			});
		}
	}

	/**
	 * Only a non-empty contact is colored blue and given a click handler that opens the contact
	 * choices; the other fields simply fall back to the empty text.
	 */
	private void loadOrderDetail(Pubsub pubsub) {
		TextView tv = (TextView) findViewById(R.id.order_detail_customer_name);
		tv.setText(getString(R.string.user) + " : " + pubsub.publisher.displayName);

		ComposeExtra extra = ComposeExtra.createExtra(pubsub.summary);
		TextView tv1 = (TextView) findViewById(R.id.order_detail_memo);
		if (TextUtils.isEmpty(extra.memo)) {
			tv1.setText(getString(R.string.empty));
		} else {
			tv1.setText(extra.memo);
		}

		tv1 = (TextView) findViewById(R.id.order_detail_contact);
		if (TextUtils.isEmpty(extra.contact)) {
			tv1.setText(getString(R.string.contact) + " : "
					+ getString(R.string.empty));
		} else {
			tv1.setText(getString(R.string.contact) + " : "
					+ extra.contact);
			tv1.setTextColor(getResources().getColor(R.color.apple_blue));
			tv1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickContact();
				}
			});
		}

		tv1 = (TextView) findViewById(R.id.order_detail_address);
		if (TextUtils.isEmpty(extra.contactAddress)) {
			tv1.setText(getString(R.string.contact_address) + " : "
					+ getString(R.string.empty));
		} else {
			tv1.setText(getString(R.string.contact_address) + " : "
					+ extra.contactAddress);
		}

		TextView tv2 = (TextView) findViewById(R.id.order_detail_created_at);
		// createdAt is converted with TimeDateUtils before it is formatted as a day-level date
		// string.
		long m = TimeDateUtils.getLocalTimestamp(pubsub.createdAt, 0L);
		tv2.setText(getString(R.string.create_order_time) + " : "
				+ TimeDateUtils.dateStringUtilDay(this, m));

		tv1 = (TextView) findViewById(R.id.order_detail_expired);
		tv1.setText(getString(R.string.expired_date)
				+ " : "
				+ TimeDateUtils.dateStringUtilDay(this,
						extra.expired.getTime()));
	}

	private void openHongbao() {
		showHongbaoDialog();
	}

	private void showHongbaoDialog() {
		final EditDialogFragment editDialog = EditDialogFragment.newInstance();
		// The prompt is filled with 4, the same length that updateHongbao later requires.
		editDialog.setValue(getString(R.string.help_hongbao_password,
				4), "", 2);
		editDialog
				.setListener(new OnEditDialogFragmentClickListener() {
					@Override
					public void onResult(String content) {
						// Acts on the result only when the dialog was shown under the hongbao_pwd
						// tag, which must match the tag passed to show below.
						String tag = editDialog.getTag();
						if ("hongbao_pwd".equals(tag)) {
							updateHongbao(content);
						}
					}
				});
		editDialog.show(getSupportFragmentManager(), "hongbao_pwd");
	}

	/**
	 * Empty input is ignored. Input of any length other than 4 shows an error and returns before
	 * validation. A valid password stores the number, shows it in the row and copies it to the
	 * clipboard.
	 */
	private void updateHongbao(String content) {
		if (!TextUtils.isEmpty(content)) {
			if (content.length() != 4) {
				String es = getString(R.string.error_hongbao_password_not_equal_to, 4);
				Toast.makeText(OrderDetailActivity.this, es, Toast.LENGTH_SHORT).show();
				return;
			}

			ComposeExtra extra = ComposeExtra.createExtra(mPubsub.summary);
			if (extra.validate(content)) {
				mHonbaoNumber = extra.getHongbaoNumber();
				TextView tv = (TextView) findViewById(R.id.order_detail_hongbao);
				tv.setText(getString(R.string.hongbao) + " : " + mHonbaoNumber);
				copy(extra.getHongbaoNumber(), R.string.content_copied_hongbao);
			} else {
				Toast.makeText(
						OrderDetailActivity.this,
						getString(R.string.error_hongbao_password),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void copy(String content, int toastStringId) {
		// Uses the older android.text.ClipboardManager, whose setText replaces the clipboard
		// contents with plain text.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(content);
		Toast.makeText(this, toastStringId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Rebuilds the cart for the same market from this order. It clears that market's current
	 * selection, then adds each product that is not sold out, using the ordered count. For
	 * example, an order of A x2 and B x1 with B sold out adds A with count 2, warns that the order
	 * is incomplete, and opens the compose screen. If every item is sold out, only a toast
	 * appears.
	 */
	private void orderAgain() {
		if (mPubsub == null) {
			return;
		}
		SelectedGoods.GoodsJson orderGoods = getGoods(mPubsub);
		SuperMarket superMarket = SuperMarketManager.instance().getSupermarket(orderGoods.supermarketId);
		if (superMarket == null) {
			return;
		}
		// If the market cannot take orders now, a toast shows its name and opening time and the
		// cart is left unchanged.
		if (!superMarket.canOrder()) {
			Toast.makeText(
					this,
					getString(R.string.help_supermarket_cannot_order,
							superMarket.name, superMarket.openingtime),
							Toast.LENGTH_LONG).show();
		} else {
			SelectedGoods.instance().clear(orderGoods.supermarketId);
			boolean hasSoldOut = false;
			for (GoodsRecords records : orderGoods.goods) {
				Product p = SuperMarketManager.instance().getProduct(
						orderGoods.supermarketId, records.id);
				if (!p.isSoldOut()) {
					// The product's count is overwritten with the quantity from the old order
					// before the product is added.
					p.count = records.count;
					SelectedGoods.instance().addGoods(orderGoods.supermarketId, p);
				}
				// Once the first sold-out item sets this to true, it stays true.
				if (!hasSoldOut) {
					// 其中有一件商品没货，那么提示不完整
					hasSoldOut = p.isSoldOut();
				}
			}
			// The compose screen opens only when at least one item made it into the selection.
			if (SelectedGoods.instance().getSelectedGoodsCount(orderGoods.supermarketId) > 0) {
				if (hasSoldOut) {
					Toast.makeText(this, getString(R.string.help_order_not_complete_because_sold_out), Toast.LENGTH_LONG).show();
				}
				startComposeActivity(); // 下单
			} else {
				Toast.makeText(this, getString(R.string.help_order_cannot_try_because_sold_out), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void clickContact() {
		showContactDialog();
	}

	private void showContactDialog() {
		// Offers phone_call only when the contact is all digits, and always offers copy. The
		// chosen item comes back through onClick.
		ComposeExtra extra = ComposeExtra.createExtra(mPubsub.summary);
		if (TextUtils.isEmpty(extra.contact)) {
			Toast.makeText(this, R.string.help_contact_not_found,
					Toast.LENGTH_SHORT).show();
		} else {
			ArrayList<String> items = new ArrayList<String>();
			if (TextUtils.isDigitsOnly(extra.contact)) {
				items.add("phone_call");
			}
			items.add("copy");
			String[] array = items.toArray(new String[items.size()]);

			ListDialogFragment newFragment = ListDialogFragment.newInstance(
					getString(R.string.contact), array);
			newFragment.show(getSupportFragmentManager(), "contact");
		}
	}

	@Override
	public void onClick(String tag, String item) {
		onContact(item);
	}

	private void onContact(String item) {
		ComposeExtra extra = ComposeExtra.createExtra(mPubsub.summary);
		if ("phone_call".equals(item)) {
			Utils.makePhoneCall(this, extra.contact);
		} else if ("copy".equals(item)) {
			copy(extra.contact, R.string.content_copied);
		} else {
			throw new IllegalStateException("unknown item=" + item);
		}
	}

	private SelectedGoods.GoodsJson getGoods(Pubsub pubsub) {
		// Shared by the order list, reorder and navigation: the part of the summary returned by
		// parseSummary is mapped to GoodsJson by Gson.
		String summary = ComposeExtra.parseSummary(pubsub.summary);
		Gson gson = new Gson();
		return gson.fromJson(summary, SelectedGoods.GoodsJson.class);
	}

	private void orderFeedback(String qqGroup) {
		// The feedback text is formatted with the market's qqGroup value, which was captured when
		// the supermarket panel was loaded.
		DialogNotificationFragment f = DialogNotificationFragment
				.newInstance(
						getString(R.string.feedback),
						getString(R.string.supermarket_feedback_detail,
								qqGroup));
		f.show(getSupportFragmentManager(), "feedback");
	}

	private void closeTask() {
		// Each action only records its request id. The screen changes when the matching broadcast
		// reaches refreshDone, which writes the new status locally.
		mRequestIds.add(FakeService.closeTask(this, mPubsubServerId));
	}

	private void takeTask() {
		mRequestIds.add(FakeService.takeTask(this, mPubsubServerId));
	}

	private void cancelTask() {
		mRequestIds.add(FakeService.cancelTask(this, mPubsubServerId));
	}

	/**
	 * A fetch reply ends the spinner, then reloads the record from the database and redraws it.
	 * Action replies map close to 2, cancel to 3 and take to 1, and store that status locally
	 * without a new fetch.
	 */
	private void refreshDone(Intent intent) {
		String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");
		if (action.equals("com.qz.nearby.action.GET_PUBSUB_ID")) {
			stopRefresh();
			mPubsub = DbUtils.getPubsubByServerId(getContentResolver(),
					mPubsubServerId);
			loadOrder(mPubsub);
		} else if (action.equals("com.qz.nearby.action.ACTION_CLOSE_TASK")) {
			updateLocalStatus(2);
		} else if (action.equals("com.qz.nearby.action.ACTION_CANCEL_TASK")) {
			updateLocalStatus(3);
		} else if (action.equals("com.qz.nearby.action.TAKE_TASK")) {
			updateLocalStatus(1);
		} else {
			LOGE(TAG, "unknown action=" + action);
		}
	}

	/**
	 * Only the spinner and loading flag are reset; the data on screen stays as it was.
	 */
	private void refreshError(String action) {
		LOGD(TAG, "serviceFailed() : " + action);
		stopRefresh();
	}

	/**
	 * mPubsub.status changes in memory either way. The status text and action panel are redrawn
	 * only when the database update touched at least one row.
	 */
	private void updateLocalStatus(int status) {
		mPubsub.status = status;
		ContentValues cv = new ContentValues();
		cv.put("task_status", mPubsub.status);
		int updated = DbUtils.updatePubsub(getContentResolver(), cv,
				mPubsub.localDatabaseId, true);
		if (updated > 0) {
			showSupermarketStatus(mPubsub);
		}
	}

	private void startComposeActivity() {
		Intent intent = new Intent(this, ComposeActivity.class);
		// The market id is parsed again from the record; orderAgain has already filled the cart
		// for that market.
		intent.putExtra("supermarket_id", getGoods(mPubsub).supermarketId);
		startActivity(intent);
	}

	private void startSupermarketActivity() {
		// The panel can be tapped before a fetch has filled mPubsub, so in that case the tap does
		// nothing.
		if (mPubsub == null) {
			return;
		}
		Intent intent = new Intent(this, SuperMarketActivity.class);
		intent.putExtra("supermarket_id", getGoods(mPubsub).supermarketId);
		startActivity(intent);
	}
}
