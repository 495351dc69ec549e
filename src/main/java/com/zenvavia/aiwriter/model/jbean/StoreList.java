/*
 * Pairs a banner list and a goods list, both of GoodsInfo, with accessors and a toString.
 */
package com.zenvavia.aiwriter.model.jbean;

import java.util.ArrayList;

public class StoreList {

    /**
     * Both start null and stay so until set, so readers must expect null rather than an empty
     * list.
     */
    private ArrayList<GoodsInfo> bannerList = null;
    private ArrayList<GoodsInfo> goodsList = null;


    public StoreList() {
    }

    public ArrayList<GoodsInfo> getBannerList() {
        return bannerList;
    }

    public ArrayList<GoodsInfo> getGoodsList() {
        return goodsList;
    }

    public void setBannerList(ArrayList<GoodsInfo> bannerList) {
        this.bannerList = bannerList;
    }

    public void setGoodsList(ArrayList<GoodsInfo> goodsList) {
        this.goodsList = goodsList;
    }

    @Override
    public String toString() {
        return "StoreList{" +
                "bannerList=" + bannerList +
                ", goodsList=" + goodsList +
                '}';
    }
}
