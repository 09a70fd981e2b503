/*
 * Shows one supermarket's goods as a category list, a goods list for the selected category, an
 * announcement board and a cart widget. onCreate looks up the supermarket by the id that
 * newInstance put in the arguments. The selected category string drives updateProducts, which
 * copies cart counts from SelectedGoods onto the matching product array and hands that array to
 * GoodsAdapter. Adding or removing goods through the adapter callback changes the shared
 * SelectedGoods store; an add also flies a ball image from the tapped spot towards the cart icon,
 * and the cart panel refreshes when that animation ends. A SuperMarketManager load listener is
 * registered in onCreate and removed in onDestroy.
 */
package com.qz.nearby.business.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.AnnouncementActivity;
import com.qz.nearby.business.activities.DetailProductActivity;
import com.qz.nearby.business.adapters.GoodsAdapter;
import com.qz.nearby.business.adapters.GoodsCategoryAdapter;
import com.qz.nearby.business.data.Product;
import com.qz.nearby.business.data.ProductList;
import com.qz.nearby.business.data.SelectedGoods;
import com.qz.nearby.business.data.SuperMarket;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.SuperMarketManager;
import com.qz.nearby.business.widgets.CartWidget;

public class SupermarketMenuFragment extends Fragment {
    private static final String TAG = SuperMarket.TAG;

    private SuperMarket mSuperMarket;
    /**
     * Name of the category whose goods are shown; it starts as the first entry of
     * PRODUCT_CATEGORIES and must be "snack", "noodle", "drink" or "other", or updateProducts
     * throws.
     */
    private String mSelectCategory;
    private CartWidget mCartWidget;

    private View mSupermarketBoard;
    private GoodsAdapter mGoodsAdapter;
    private GoodsCategoryAdapter mCategoryAdapter;
    /**
     * One ImageView reused as the flying ball for every add, so a new add moves the same view
     * rather than creating another.
     */
    private ImageView mBallView;
    /**
     * Full-window overlay that holds the ball; created lazily on the first add and kept for the
     * fragment's life.
     */
    private ViewGroup mAnimationMaskLayout; // 动画层

    /**
     * A successful load re-reads the product list for the current category; a failed load changes
     * nothing on screen.
     */
    SuperMarketManager.OnLoadListener mSuperMarketLoadListener = new SuperMarketManager.OnLoadListener() {
        @Override
        public void onLoadSuccess() {
            showSyncSuccess();
        }

        @Override
        public void onLoadFailed() {
            showSyncFailed();
        }
    };

    /**
     * onCreate reads the id back under the same "supermarket_id" key, so the fragment needs to be
     * built through this factory to have its arguments.
     */
    public static SupermarketMenuFragment newInstance(String supermarketId) {
        SupermarketMenuFragment fragment = new SupermarketMenuFragment();
        Bundle args = new Bundle();
        args.putString("supermarket_id", supermarketId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String id = getArguments().getString("supermarket_id");
        // The rest of the fragment dereferences mSuperMarket without a null check, so the id must
        // resolve to a supermarket that SuperMarketManager already holds.
        mSuperMarket = SuperMarketManager.instance().getSupermarket(id);

        mBallView = new ImageView(getActivity());
        mBallView.setImageResource(R.drawable.ic_goods_indicator);
        mSelectCategory = ProductList.PRODUCT_CATEGORIES.get(0);
        SuperMarketManager sm = SuperMarketManager.instance();
        // The listener is registered on the shared manager here and removed in onDestroy, so loads
        // finishing while the fragment exists trigger a goods refresh.
        sm.setOnProductLoadListener(mSuperMarketLoadListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_supermaket_menu, container, false);

        mSupermarketBoard = v.findViewById(R.id.supermarket_board);
        mSupermarketBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The board text is whatever updateBoard last set, either the supermarket
                // description or the closed message, and that text is what the announcement screen
                // receives.
                TextView tv = (TextView) mSupermarketBoard.findViewById(R.id.supermarket_board_text);
                startAnnouncementActivity(tv.getText().toString());
            }
        });

        // 购物车
        mCartWidget = (CartWidget) v.findViewById(R.id.cart);
        mCartWidget.setSupermarket(mSuperMarket);

        // 商品种类列表
        ListView categoryList = (ListView) v.findViewById(R.id.category_list);
        mCategoryAdapter = new GoodsCategoryAdapter(getActivity(), mSuperMarket.id, ProductList.PRODUCT_CATEGORIES);
        categoryList.setAdapter(mCategoryAdapter);

        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the row, remembers its category name, reloads the goods for it, then
                // redraws the category list so the highlight moves.
                GoodsCategoryAdapter adapter = (GoodsCategoryAdapter) parent.getAdapter();
                adapter.setSelected(position);
                mSelectCategory = adapter.getItem(position);
                updateProducts(mSelectCategory);
                adapter.notifyDataSetChanged();
            }
        });

        // 商品列表
        ListView goodsList = (ListView) v.findViewById(R.id.goods_list);
        // The category adapter is passed in too, and both callbacks redraw it, since a change in
        // selected goods can change what each category row shows.
        mGoodsAdapter = new GoodsAdapter(getActivity(), mSuperMarket, mCategoryAdapter, new GoodsAdapter.OnSelectedGoodsListener() {
            @Override
            public void onAdd(Product product, int[] screenLocation) {
                mCategoryAdapter.notifyDataSetChanged();
                // 更新到购物车
                product.category = mSelectCategory;
                // The product is stamped with the current category just above and stored under
                // this supermarket's id; the cart panel is refreshed later, when the fly animation
                // ends.
                SelectedGoods.instance().addGoods(mSuperMarket.id, product);
                setAnim(mBallView, screenLocation);
            }

            @Override
            public void onRemove(Product product) {
                mCategoryAdapter.notifyDataSetChanged();
                SelectedGoods sg = SelectedGoods.instance();
                sg.removeGoods(mSuperMarket.id, product);
                // A removal has no animation, so the cart panel is redrawn right away.
                mCartWidget.updateCartPanel();
            }
        });
        goodsList.setAdapter(mGoodsAdapter);
        goodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a goods row opens its detail screen by supermarket id and product id.
                GoodsAdapter adapter = (GoodsAdapter) parent.getAdapter();
                Product p = adapter.getItem(position);
                startDetailProductActivity(p);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First fill of the goods list; it runs after onCreateView, so mGoodsAdapter already
        // exists.
        updateProducts(mSelectCategory);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On every resume the board's open or closed state is re-evaluated, and the cart and both
        // lists are redrawn from the shared SelectedGoods state.
        updateBoard();
        mCartWidget.updateCartPanel();
        mCategoryAdapter.notifyDataSetChanged();
        mGoodsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SuperMarketManager.instance().removeOnProductLoadListener(
                mSuperMarketLoadListener);
    }

    private void showSyncSuccess() {
        updateProducts(mSelectCategory);
    }

    private void showSyncFailed() {
    }

    /**
     * Switches the board between two looks depending on canOrder: open shows the description on
     * the normal background, closed shows white text with the opening time on the disabled
     * background colour.
     */
    private void updateBoard() {
        ImageView iv = (ImageView)
                mSupermarketBoard.findViewById(R.id.supermarket_board_laba);
        ImageView next = (ImageView) mSupermarketBoard.findViewById(R.id.supermarket_board_next);
        TextView boardText = (TextView) mSupermarketBoard.findViewById(R.id.supermarket_board_text);
        boolean canOrder = mSuperMarket.canOrder();
        if (canOrder) { // 可以订货
            boardText.setTextColor(getResources().getColor(R.color.supermarket_normal_text));
            boardText.setText(mSuperMarket.description);
            iv.setImageResource(R.drawable.ic_item_enable_laba);
            next.setImageResource(R.drawable.ic_item_board_enable_next);
            mSupermarketBoard.setBackgroundResource(R.drawable.supermarket_board_normal_background);
        } else {
            boardText.setTextColor(getResources().getColor(android.R.color.white));
            // The opening time is formatted into the help_supermarket_close string resource.
            boardText.setText(getString(R.string.help_supermarket_close, mSuperMarket.openingtime));
            iv.setImageResource(R.drawable.ic_item_disable_laba);
            next.setImageResource(R.drawable.ic_item_board_disable_next);
            mSupermarketBoard.setBackgroundColor(getResources().getColor(R.color.supermarket_board_disable_background));
        }
    }

    /**
     * Picks the product array for the category, for example "drink" selects products.drink, fills
     * in cart counts, then swaps it into the adapter. With no product list loaded yet it only logs
     * and leaves the list as it was; an unknown category throws IllegalStateException.
     */
    private void updateProducts(String catetory) {
        SuperMarketManager sm = SuperMarketManager.instance();
        ProductList products = sm.getProductList(mSuperMarket.id);
        if (products == null) {
            LogUtils.LOGD(TAG, "no products");
            return;
        }
        if (catetory.equals("snack")) {
            setProductsAddToCart(products.snack);
            mGoodsAdapter.updateProducts(products.snack);
        } else if (catetory.equals("noodle")) {
            setProductsAddToCart(products.noodle);
            mGoodsAdapter.updateProducts(products.noodle);
        } else if (catetory.equals("drink")) {
            setProductsAddToCart(products.drink);
            mGoodsAdapter.updateProducts(products.drink);
        } else if (catetory.equals("other")) {
            setProductsAddToCart(products.other);
            mGoodsAdapter.updateProducts(products.other);
        } else {
            throw new IllegalStateException("unknown " + catetory);
        }
    }

    // 设置已经添加到购物车的商品数量
    private void setProductsAddToCart(Product[] products) {
        // Counts are copied only when this supermarket's cart is non-empty, and only for products
        // found in it; every other product keeps the count it already had.
        SelectedGoods sg = SelectedGoods.instance();
        if (sg.getSelectedGoodsCount(mSuperMarket.id) > 0) {
            for (Product product: products) {
                Product addProduct = sg.get(mSuperMarket.id, product.id);
                if (addProduct != null) {
                    product.count = addProduct.count;
                }
            }
        }
    }

    private void startDetailProductActivity(Product p) {
        Intent intent = new Intent(getActivity(), DetailProductActivity.class);
        intent.putExtra("supermarket_id", mSuperMarket.id);
        intent.putExtra("product_id", p.id);
        startActivity(intent);
    }

    private void startAnnouncementActivity(String announcement) {
        Intent intent = new Intent(getActivity(), AnnouncementActivity.class);
        intent.putExtra("summary", announcement);
        startActivity(intent);
    }

    private ViewGroup createAnimLayout() {
        // A full-size transparent LinearLayout is added to the window's decor view so the ball can
        // move over all fragment content.
        ViewGroup rootView = (ViewGroup) getActivity().getWindow().getDecorView();
        LinearLayout animLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        animLayout.setLayoutParams(lp);
        animLayout.setId(Integer.MAX_VALUE - 1);
        animLayout.setBackgroundResource(android.R.color.transparent);
        rootView.addView(animLayout);
        return animLayout;
    }

    private View addViewToAnimLayout(final ViewGroup parent, final View view, int[] location) {
        // Positions the view by giving it left and top margins equal to the start coordinates,
        // then returns the same view.
        int x = location[0];
        int y = location[1];
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);
        return view;
    }

    public void setAnim(final View v, int[] startLocation) {
        // Only the first call creates the overlay and adds the ball to it; later calls reuse it
        // and just set new margins on the ball.
        if (mAnimationMaskLayout == null) {
            mAnimationMaskLayout = createAnimLayout();
            mAnimationMaskLayout.addView(v);
        }
        // 把动画小球添加到动画层
        final View view = addViewToAnimLayout(mAnimationMaskLayout, v, startLocation);
        int[] endLocation = new int[2];
        // 存储动画的终点坐标
        mCartWidget.getCartIcon().getLocationInWindow(endLocation);
        // 计算位移
        int endX = 0 - startLocation[0] + 40;// 动画位移的X坐标
        int endY = endLocation[1] - startLocation[1];// 动画位移的y坐标
        // X moves at constant speed while Y accelerates, which bends the path into a curve that
        // falls toward the cart.
        TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
        translateAnimationX.setInterpolator(new LinearInterpolator());
        translateAnimationX.setRepeatCount(0);
        translateAnimationX.setFillAfter(true);
        TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
        translateAnimationY.setInterpolator(new AccelerateInterpolator());
        translateAnimationY.setRepeatCount(0);
        translateAnimationX.setFillAfter(true);
        // Passing false lets each translation keep its own interpolator; the 300 ms duration set
        // on the set applies to both, and the set does not keep its final position.
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(false);
        set.addAnimation(translateAnimationY);
        set.addAnimation(translateAnimationX);
        set.setDuration(300);
        view.startAnimation(set);
        // The listener shows the ball when the animation starts and hides it and refreshes the
        // cart panel when it ends.
        set.setAnimationListener(new animationListener(v));
    }

    /**
     * Holds the animated view so the callbacks can toggle its visibility.
     */
    private class animationListener implements Animation.AnimationListener {
        private View v;

        public animationListener(View v) {
            this.v = v;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            v.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            v.setVisibility(View.GONE);
            mCartWidget.updateCartPanel();
        }
    }
}
