/*
 * Exercises the cart kept by SelectedGoods, where every call names a supermarket key. Products are
 * built by product(), and each test uses its own key ("rules1" to "rules4"), so the carts kept
 * under one instance() do not mix. The tests cover counts and category counts, list-price totals
 * against the discounted order JSON (including under a locale with a decimal comma), re-adding a
 * product id, and the empty results for a cleared or never used key.
 */
package com.qz.nearby.business.data;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The cart's rules: counts and totals, the same product added twice, an emptied cart. */
@RunWith(RobolectricTestRunner.class)
public class SelectedGoodsTest {

    /**
     * Builds a product whose name equals its id; count is how many are chosen, and discount is a
     * factor on price.
     */
    private static Product product(String id, String category, int count, double price, double discount) {
        Product p = new Product();
        p.id = id;
        p.name = id;
        p.category = category;
        p.count = count;
        p.price = price;
        p.discount = discount;
        return p;
    }

    @Test
    public void countsAndTotals() {
        SelectedGoods sg = SelectedGoods.instance();
        sg.addGoods("rules1", product("tea", "drink", 2, 3.0, 0.9));
        sg.addGoods("rules1", product("chips", "snack", 1, 6.0, 0.8));

        // size counts distinct products (2), while the selected count sums their counts: 2 tea + 1
        // chips = 3; a category count sums counts in that category, so "drink" gives 2 and an
        // unused category gives 0.
        assertEquals(2, sg.size("rules1"));
        assertEquals(3, sg.getSelectedGoodsCount("rules1"));
        assertEquals(2, sg.getCategoryCount("rules1", "drink"));
        assertEquals(0, sg.getCategoryCount("rules1", "noodle"));
        // The cart bar shows list prices; the order carries discounted unit prices.
        assertEquals(12.0, sg.getTotalPrices("rules1"), 0.001);
        SelectedGoods.GoodsJson order = new Gson().fromJson(sg.json("rules1"), SelectedGoods.GoodsJson.class);
        assertEquals("rules1", order.supermarketId);
        // Tea's order price is 3.0 × 0.9 = 2.7, and the order total is 2 × 2.7 + 1 × (6.0 × 0.8 =
        // 4.8) = 10.2.
        assertEquals(2.7, order.goods.get(0).price, 0.001);
        assertEquals(3, order.getTotalCount());
        assertEquals(10.2, order.getTotalPrice(), 0.001);
    }

    @Test
    public void totalsAndOrderHoldWhereTheDecimalMarkIsAComma() {
        Locale before = Locale.getDefault();
        // Under the German locale numbers are formatted with a comma; the totals 2 × 3.0 = 6.0 and
        // 2 × 2.7 = 5.4 must still come out, and the finally block restores the default locale for
        // later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            SelectedGoods sg = SelectedGoods.instance();
            sg.addGoods("rules4", product("tea", "drink", 2, 3.0, 0.9));

            assertEquals(6.0, sg.getTotalPrices("rules4"), 0.001);
            SelectedGoods.GoodsJson order = new Gson().fromJson(sg.json("rules4"), SelectedGoods.GoodsJson.class);
            assertEquals(5.4, order.getTotalPrice(), 0.001);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void productAddedTwiceKeepsOneEntryWithTheLatestCount() {
        SelectedGoods sg = SelectedGoods.instance();
        Product first = product("tea", "drink", 1, 3.0, 1.0);
        sg.addGoods("rules2", first);
        // Re-adding "tea" with count 4 keeps the first object as the only entry and gives it the
        // new count.
        sg.addGoods("rules2", product("tea", "drink", 4, 3.0, 1.0));

        assertEquals(1, sg.size("rules2"));
        assertEquals(4, sg.getSelectedGoodsCount("rules2"));
        assertSame(first, sg.get("rules2", "tea"));
    }

    @Test
    public void removingTheLastItemEmptiesTheCart() {
        SelectedGoods sg = SelectedGoods.instance();
        Product p = product("tea", "drink", 1, 3.0, 1.0);
        sg.addGoods("rules3", p);
        // The count is set to 0 before removeGoods, and the product's only entry then leaves the
        // cart.
        p.count = 0;
        sg.removeGoods("rules3", p);

        assertEquals(0, sg.size("rules3"));
        assertNull(sg.get("rules3", "tea"));
        assertEquals(0.0, sg.getTotalPrices("rules3"), 0.001);
        // Nothing was ever chosen at this supermarket: no order text at all.
        assertEquals("", sg.json("never"));
        assertEquals("", sg.getSummary("never"));
    }
}
