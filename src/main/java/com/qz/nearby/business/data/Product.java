package com.qz.nearby.business.data;

import java.io.Serializable;

/**
 * One product of a supermarket, as parsed by Gson from a ProductList data file. count and
 * category are set on the client: count is the number chosen for the cart, category the group the
 * product sits in.
 */
public class Product implements Serializable {
    public String id;
    public String name;
    public String description;
    public String thumbnailUrl;
    public String[] imagesUrl = new String[0];
    public String[] userComments;
    public Double price = 0.0;
    public Double discount = 1.0;
    public boolean soldOut;
    public String category;
    public int count;

    public boolean isSoldOut() {
        return soldOut;
    }
}
