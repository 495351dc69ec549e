package com.zenvavia.aiwriter.model.jbean;

/**
 * A store entry (banner or goods): its picture, the page it links to, and its weight in the order.
 */
public class GoodsInfo {
    private int weight;
    private String img;
    private String link;

    public int getWeight() {
        return weight;
    }

    public String getImg() {
        return img;
    }

    public String getLink() {
        return link;
    }
}
