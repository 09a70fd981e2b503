/*
 * Robolectric tests that go from Home's supermarket entry to the supermarket list, a shop's menu
 * and announcement board, and the cart. Before each test the default time zone is moved so that
 * local time is noon and a location in Shenzhen is stored; after each test the earlier zone is put
 * back. The helpers openList, openMenu and add are static and chain: openList returns the loaded
 * list, openMenu taps a row of it and waits for the goods, and add taps "+" on a named goods row.
 * Background loads are waited on with await, which also fails the test if the condition is still
 * false.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qz.nearby.api.types.Geo;
import com.qz.nearby.business.R;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.fragments.SupermarketMenuFragment;
import com.qz.nearby.business.utils.PreUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the supermarket list to a menu and a cart, against the stand-in's supermarket data files. */
@RunWith(RobolectricTestRunner.class)
public class SupermarketListActivityTest {
    /**
     * The default zone in effect before setUp, put back in restoreZone so later tests see the
     * original zone.
     */
    private TimeZone mZone;

    /** Waits for the app's background syncs (AsyncTasks) until cond holds. */
    static void await(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // The condition is checked again after waiting, so if waiting ends while it is still false
        // the test fails here rather than at a later, less clear step.
        TestApp.waitFor(cond);
        assertTrue(cond.call());
    }

    @Before
    public void setUp() throws Exception {
        mZone = openShopsNearMe();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /** Shops are open (local noon), the user stands at the door of "Corner Mart", the cart is empty. */
    static TimeZone openShopsNearMe() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The offset is chosen so local time lands in the noon hour: at 03:xx UTC it is 12-3 = +9
        // and "GMT+9" gives 12:xx; at 20:xx UTC it is 12-20 = -8 and "GMT-8" gives 12:xx. %+d
        // always writes the sign, and the minutes stay as they are, so local time is between 12:00
        // and 12:59.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        TestApp.server();
        Geo geo = new Geo();
        geo.latitude = 22.5431;
        geo.longitude = 114.0579;
        geo.encoding = Geo.ENCODING_GCJ02;
        geo.country = "CN";
        geo.province = "Guangdong";
        geo.city = "Shenzhen";
        geo.district = "Futian";
        geo.address = "1 North Gate Road";
        // The location is stored with the current time and GCJ-02 coordinates; the first shop's
        // memo below is expected to show 0m from it.
        PreUtils.setGeo(RuntimeEnvironment.getApplication(), geo, System.currentTimeMillis());
        return zone;
    }

    static SupermarketListActivity openList() throws Exception {
        // From the app's start: the supermarket entry of Home's nearby tab.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The tap only records the intent; the list screen is built from it after its target class
        // is checked.
        home.findViewById(R.id.category_supermarket).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SupermarketListActivity.class.getName(), intent.getComponent().getClassName());
        final SupermarketListActivity list = Robolectric.buildActivity(SupermarketListActivity.class, intent).setup().get();
        final ListView lv = (ListView) list.findViewById(R.id.supermarket_list);
        // The list becomes visible once its background load finishes, so its visibility is what
        // the test waits for.
        await(() -> lv.getVisibility() == View.VISIBLE);
        return list;
    }

    static SuperMarketActivity openMenu(SupermarketListActivity list, int position) throws Exception {
        ListView lv = (ListView) list.findViewById(R.id.supermarket_list);
        // The position is passed as both the position and the id.
        lv.performItemClick(null, position, position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SuperMarketActivity.class.getName(), intent.getComponent().getClassName());
        SuperMarketActivity market = Robolectric.buildActivity(SuperMarketActivity.class, intent).setup().get();
        final ListView goods = (ListView) market.findViewById(R.id.goods_list);
        // The menu counts as open once its goods list has at least one row.
        await(() -> goods.getAdapter().getCount() > 0);
        return market;
    }

    /** Taps "+" on the row of the goods list that shows this name. */
    static void add(SuperMarketActivity market, String name) {
        ListView goods = (ListView) market.findViewById(R.id.goods_list);
        for (int i = 0; i < goods.getAdapter().getCount(); i++) {
            // Rows are built with getView rather than taken from the laid-out list, so goods
            // outside any visible area are reached as well.
            View row = goods.getAdapter().getView(i, null, goods);
            if (name.equals(((TextView) row.findViewById(R.id.goods_name)).getText().toString())) {
                row.findViewById(R.id.goods_add).performClick();
                return;
            }
        }
        // A name with no row fails the test and names the missing goods.
        throw new AssertionError("no goods " + name);
    }

    @Test
    public void listShowsTheServersSupermarkets() throws Exception {
        SupermarketListActivity list = openList();
        ListView lv = (ListView) list.findViewById(R.id.supermarket_list);
        // The server's data gives two shops, with Corner Mart in the first row.
        assertEquals(2, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Corner Mart", ((TextView) row.findViewById(R.id.supermarket_name)).getText().toString());
        assertEquals("Delivery in 15 min / 0m", ((TextView) row.findViewById(R.id.supermarket_memo)).getText().toString());
    }

    @Test
    public void aMenuOpensWithItsCategoriesAndGoods() throws Exception {
        // Row 1 is Night Owl Store, whose menu has four categories and whose first fragment is the
        // menu fragment.
        SuperMarketActivity market = openMenu(openList(), 1);
        assertEquals("Night Owl Store", market.getSupportActionBar().getTitle());
        assertEquals(4, ((ListView) market.findViewById(R.id.category_list)).getAdapter().getCount());
        Fragment menu = market.getSupportFragmentManager().getFragments().get(0);
        assertTrue(menu instanceof SupermarketMenuFragment);
        assertEquals("Address : 8 Lake Street",
                ((TextView) market.findViewById(R.id.supermarket_detail_address)).getText().toString());

        // The board opens AnnouncementActivity, built from the recorded intent, which shows the
        // shop's announcement.
        market.findViewById(R.id.supermarket_board).performClick();
        Intent intent = shadowOf(market).getNextStartedActivity();
        AnnouncementActivity board = Robolectric.buildActivity(AnnouncementActivity.class, intent).setup().get();
        assertEquals("Open late, noodles and drinks",
                ((TextView) board.findViewById(R.id.announcement_content)).getText().toString());
    }

    @Test
    public void twoProductsGoIntoTheCartAndTheCountShows() throws Exception {
        SuperMarketActivity market = openMenu(openList(), 0);
        View cart = market.findViewById(R.id.cart);
        // An empty cart: no order button, and the cart icon opens nothing.
        assertEquals(View.GONE, cart.findViewById(R.id.cart_done).getVisibility());
        // With an empty cart a tap on the cart icon starts nothing, so the next started activity
        // is null.
        cart.findViewById(R.id.iv_add_cart).performClick();
        assertNull(shadowOf(market).getNextStartedActivity());

        add(market, "Green tea");
        ListView categories = (ListView) market.findViewById(R.id.category_list);
        // Switching to category 2 fills the goods list with that category's goods, so the Potato
        // chips row can be found.
        categories.performItemClick(null, 2, 2); // snacks
        add(market, "Potato chips");
        // Advances the main looper by one second so delayed or posted cart updates run before the
        // cart is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        assertEquals(View.VISIBLE, cart.findViewById(R.id.cart_done).getVisibility());
        assertEquals("9.0 yuan", ((TextView) cart.findViewById(R.id.cart_prices)).getText().toString());
        // The badge is the second child of the cart icon's parent; with one green tea and one bag
        // of chips it shows 2.
        TextView badge = (TextView) ((android.view.ViewGroup) cart.findViewById(R.id.iv_add_cart).getParent()).getChildAt(1);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Now that the cart is not empty, the icon opens the cart screen, which lists both
        // products.
        cart.findViewById(R.id.iv_add_cart).performClick();
        Intent intent = shadowOf(market).getNextStartedActivity();
        CartActivity cartScreen = Robolectric.buildActivity(CartActivity.class, intent).setup().get();
        assertEquals(2, ((ListView) cartScreen.findViewById(R.id.goods_list)).getAdapter().getCount());
    }
}
