/*
 * Both tests run with shops near the user opened by setUp, which returns the default time zone it
 * replaced so the after-method can restore it. The first test fills a cart with two green teas in
 * the first supermarket and sends it through compose. It then checks that the server's post holds
 * category 2 and the goods JSON, and that the cart is emptied. The second posts two orders
 * directly, then switches logins between a courier and a customer through FakeService to take,
 * assign, close and cancel them. Each step is checked both on the detail screen and in the
 * server's status.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qz.nearby.business.FakeService;
import com.qz.nearby.business.R;
import com.qz.nearby.business.ServerUsers;
import com.qz.nearby.business.TestApp;
import com.qz.nearby.business.data.ComposeExtra;
import com.qz.nearby.business.data.SelectedGoods;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.SuperMarketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.TimeZone;

import static com.qz.nearby.business.activities.SupermarketListActivityTest.add;
import static com.qz.nearby.business.activities.SupermarketListActivityTest.openList;
import static com.qz.nearby.business.activities.SupermarketListActivityTest.openMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ordering from a cart, and an order's detail and people with the actions that reach the server. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {
    /**
     * Holds the zone that openShopsNearMe replaced, so it can be restored after each test.
     */
    private TimeZone mZone;

    @Before
    public void setUp() throws Exception {
        mZone = SupermarketListActivityTest.openShopsNearMe();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    private static ServerUsers logIn(ServerUsers user) throws Exception {
        // Logs in through the service directly rather than the login screen, and runServices lets
        // the login finish before the caller goes on.
        FakeService.login(RuntimeEnvironment.getApplication(), user.account, user.password);
        TestApp.runServices();
        return user;
    }

    /**
     * The detail screen is keyed by the post's server id, and running services after setup lets
     * the order's data load.
     */
    private static OrderDetailActivity openOrder(long serverId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
        intent.putExtra("pubsub_server_id", serverId);
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        TestApp.runServices();
        return detail;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** An order of one bag of chips at "Corner Mart", as the compose screen would send it. */
    private static long order(ServerUsers customer) throws Exception {
        // Category 2 is what the first test finds on a post ordered from a cart, so these posts
        // count as orders.
        ComposeExtra extra = ComposeExtra.empty();
        extra.category = 2;
        extra.contact = "13900000000";
        extra.contactAddress = "Room 101";
        // The deadline is 24 hours on: 24 * 3600 * 1000L = 86,400,000 ms, and the long suffix
        // keeps the product in long arithmetic.
        extra.expired = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        // The summary is the goods JSON followed directly by the extra's text, and post returns
        // the new order's server id.
        return customer.post("{\"supermarketId\":\"sm1\",\"goods\":[{\"id\":\"p104\",\"count\":1,\"price\":4.8}]}"
                + extra.buildExtra());
    }

    @Test
    public void theCartIsOrderedAsAPost() throws Exception {
        ServerUsers customer = logIn(new ServerUsers("Customer"));
        // These saved values fill the contact and address in compose, so sending needs no typing.
        PreUtils.setLastComposeContact(RuntimeEnvironment.getApplication(), "13900000000");
        PreUtils.setLastComposeAddress(RuntimeEnvironment.getApplication(), "Room 101");
        SuperMarketActivity market = openMenu(openList(), 0);
        add(market, "Green tea");
        add(market, "Green tea");
        market.findViewById(R.id.cart).findViewById(R.id.cart_done).performClick();
        // The cart's done button starts compose carrying the supermarket id.
        Intent intent = shadowOf(market).getNextStartedActivity();
        assertEquals("sm1", intent.getStringExtra("supermarket_id"));

        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        TestApp.runServices();

        JsonArray posts = ServerUsers.get("/pubsub/" + customer.id + "/pubsubs").getAsJsonArray();
        assertEquals(1, posts.size());
        JsonObject post = posts.get(0).getAsJsonObject();
        assertEquals(2, post.get("category").getAsInt());
        assertTrue(post.get("summary").getAsString().startsWith(
                "{\"supermarketId\":\"sm1\",\"goods\":[{\"id\":\"p102\",\"count\":2,\"price\":2.7}]}"));
        // Sending clears the cart kept for that supermarket.
        assertEquals(0, SelectedGoods.instance().size("sm1"));
    }

    @Test
    public void anOrdersDetailAndPeopleOpenAndTakeAssignCloseCancelReachTheServer() throws Exception {
        // The app loads the supermarkets and their goods at launch; this test's server is up only now.
        SuperMarketManager.instance().syncSupermarkets();
        // await polls until sm1's goods are in the manager, because the sync does not complete
        // within the call.
        SupermarketListActivityTest.await(() -> SuperMarketManager.instance().getProductList("sm1") != null);
        ServerUsers customer = new ServerUsers("Customer");
        ServerUsers courier = new ServerUsers("Courier");
        long first = order(customer);
        // Two orders are needed so that one can be closed and the other cancelled.
        long second = order(customer);

        // The courier opens the order and takes it.
        logIn(courier);
        OrderDetailActivity detail = openOrder(first);
        assertEquals("Waiting", text(detail, R.id.order_status));
        assertEquals("Corner Mart", text(detail, R.id.supermarket_name));
        LinearLayout goods = (LinearLayout) detail.findViewById(R.id.order_list);
        // The list holds two children for the one product, with the product's row at index 1.
        assertEquals(2, goods.getChildCount());
        assertEquals("Potato chips", ((TextView) goods.getChildAt(1).findViewById(R.id.order_product_name)).getText());
        // The close action is hidden from the courier while the order is waiting.
        assertEquals(View.GONE, detail.findViewById(R.id.order_action_close).getVisibility());
        detail.findViewById(R.id.order_action_take).performClick();
        TestApp.runServices();
        assertEquals("Delivering", text(detail, R.id.order_status));
        // The order's user list on the server must then start with the courier.
        assertEquals(courier.id, ServerUsers.get("/pubsub/" + first + "/user?presence=0").getAsJsonArray()
                .get(0).getAsJsonObject().get("id").getAsLong());

        // The customer sees the courier among the order's people and assigns the order to him.
        logIn(customer);
        openOrder(first);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PubsubPeopleActivity.class);
        // The people screen takes the local database id, looked up from the server id in the local
        // store that openOrder just filled.
        intent.putExtra("pubsub_local_database_id",
                DbUtils.getPubsubByServerId(RuntimeEnvironment.getApplication().getContentResolver(), first).localDatabaseId);
        PubsubPeopleActivity people = Robolectric.buildActivity(PubsubPeopleActivity.class, intent).setup().get();
        // The refresh listener is read from SwipeRefreshLayout's private field mListener and
        // called directly, as a pull-down gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(people.findViewById(R.id.swipe_refresh_widget))).onRefresh();
        TestApp.runServices();
        final ListView list = (ListView) people.findViewById(R.id.people_list);
        SupermarketListActivityTest.await(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Courier", ((TextView) row.findViewById(R.id.pubsub_people_name)).getText().toString());
        TextView status = (TextView) row.findViewById(R.id.pubsub_people_status);
        assertEquals("Assign", status.getText().toString());
        status.performClick();
        TestApp.runServices();
        // After assigning, the server status is 1; closing below moves it to 2, and cancelling the
        // second order moves that one to 3.
        assertEquals(1, ServerUsers.get("/pubsub/" + first).getAsJsonObject().get("status").getAsInt());

        // Now under way, the customer closes it; the second order he cancels.
        detail = openOrder(first);
        detail.findViewById(R.id.order_action_close).performClick();
        TestApp.runServices();
        assertEquals("Finished", text(detail, R.id.order_status));
        assertEquals(2, ServerUsers.get("/pubsub/" + first).getAsJsonObject().get("status").getAsInt());

        detail = openOrder(second);
        detail.findViewById(R.id.order_action_cancel).performClick();
        TestApp.runServices();
        assertEquals("Cancelled", text(detail, R.id.order_status));
        assertEquals(3, ServerUsers.get("/pubsub/" + second).getAsJsonObject().get("status").getAsInt());
    }
}
