/*
 * Loads the store content from the server and fills the screen with it. loadStoreList first checks
 * for a usable network and switches between the store layout and a retry layout. With a network,
 * it requests the English or Chinese list depending on the saved language. The observer's
 * onSuccess sorts banners and goods by weight, starts a banner carousel inside a header view and
 * lays the goods out in a two-column grid under that header. The retry button just calls
 * loadStoreList again.
 */
package com.zenvavia.aiwriter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.UserSession;
import com.zenvavia.aiwriter.adapter.GoodsAdapter;
import com.zenvavia.aiwriter.api.BaseObserver;
import com.zenvavia.aiwriter.api.RetrofitFactory;
import com.zenvavia.aiwriter.api.RxSchedulers;
import com.zenvavia.aiwriter.loader.GlideImageLoader;
import com.zenvavia.aiwriter.model.jbean.GoodsInfo;
import com.zenvavia.aiwriter.model.jbean.StoreList;
import com.youth.banner.Banner;

import com.zenvavia.aiwriter.model.BaseEntity;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shows a banner carousel and a two-column goods grid. OnBannerClick handles a banner click by its index.
 */
public class StoreActivity extends BaseToolbarActivity implements com.youth.banner.listener.OnBannerListener {
    Banner banner;
    RecyclerView recyclerView;
    GoodsAdapter goodsAdapter;
    View storeLayout;
    View networkLayout;
    Button retryButton;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Null until a response with at least one banner arrives, and rebuilt on every such response.
     */
    private ArrayList<String> bannerImages;
    private ArrayList<String> bannerLinks;

    private void loadStoreList() {
        // A missing active network and one reported as unavailable both show the network layout
        // instead of the store.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.isAvailable()) {
                storeLayout.setVisibility(View.VISIBLE);
                networkLayout.setVisibility(View.GONE);

                // Credentials come from the current user session and are sent with either request.
                HashMap<String, String> authParams = createAuthParams();
                Observable<BaseEntity<StoreList>> call = null;
                String currentLauType;
                SharedPreferences sharedPreferences = this.getSharedPreferences("app_language", MODE_PRIVATE);
                currentLauType = sharedPreferences.getString("lauType", Locale.getDefault().getLanguage());
                // Only the exact code "en" selects the English list; any other saved or device
                // language, such as "zh" or "fr", gets the Chinese one.
                if ("en".equals(currentLauType)) {
                    call = RetrofitFactory.getApiService().getStoreListEn(authParams);
                } else {
                    call = RetrofitFactory.getApiService().getStoreListCn(authParams);
                }
                // Each load builds a fresh observer, header, banner and adapter, so a retry
                // replaces what an earlier load showed rather than adding to it.
                BaseObserver<StoreList> observer = new BaseObserver<StoreList>(this) {
                    @Override
                    protected void handleError(int errorCode) {
                        // The base observer's error handling runs first; this override only adds a
                        // log line with the code.
                        super.handleError(errorCode);

                        Log.d("StoreActivity", "getStoreList onHandleError code = " + errorCode);
                    }

                    @Override
                    protected void onSuccess(StoreList NoteLabelGetBean) {
                        Log.d("StoreActivity", "getStoreList onHandleSuccess NoteLabelGetBean = " + NoteLabelGetBean);

                        LayoutInflater lInflater = LayoutInflater.from(StoreActivity.this);
                        // Inflated against the store layout to get layout parameters but not
                        // attached, so it reaches the screen only when it is handed to the goods
                        // adapter below.
                        View header = lInflater.inflate(R.layout.header_banner, (ViewGroup) storeLayout, false);

                        if (NoteLabelGetBean != null && NoteLabelGetBean.getBannerList() != null && NoteLabelGetBean.getBannerList().size() > 0) {
                            List<GoodsInfo> bannerList = NoteLabelGetBean.getBannerList();
                            // Sorts ascending by weight, so banners weighing 5, 2 and 9 end up as
                            // 2, 5, 9 and the lightest shows first. Ties return 0, and because the
                            // sort is stable they keep the server's order.
                            Collections.sort(bannerList, new Comparator() {
                                public int compareWeight(GoodsInfo o1, GoodsInfo o2) {
                                    if (o1.getWeight() > o2.getWeight()) {
                                        return 1;
                                    } else if (o1.getWeight() == o2.getWeight()) {
                                        return 0;
                                    } else {
                                        return -1;
                                    }
                                }

                                @Override
                                public int compare(Object o1, Object o2) {
                                    return compareWeight((GoodsInfo)o1, (GoodsInfo)o2);
                                }
                            });

                            // bannerImages and bannerLinks stay index-aligned, because OnBannerClick looks up
                            // the link by the clicked position.
                            bannerImages = new ArrayList<>();
                            bannerLinks = new ArrayList<>();
                            for (GoodsInfo info : bannerList) {
                                bannerImages.add(info.getImg());
                                bannerLinks.add(info.getLink());
                            }

                            // Looked up inside the header rather than the activity, because the
                            // header is not yet part of the activity's view tree.
                            banner = header.findViewById(R.id.banner);
                            //设置banner样式
                            banner.setBannerStyle(1);
                            //设置图片加载器
                            banner.setImageLoader(new GlideImageLoader());
                            //设置图片集合
                            banner.setImages(bannerImages);
                            //设置轮播时间
                            banner.setDelayTime(3000);
                            // This activity receives banner clicks through OnBannerClick.
                            banner.setOnBannerListener(StoreActivity.this);
                            // Called after every setting above, so the carousel starts with all of
                            // them in place.
                            banner.start();
                        }

                        // Uses the same ascending weight order as the banners. When the goods list
                        // is missing or empty, the grid keeps its previous state and the new
                        // header is never handed over.
                        if (NoteLabelGetBean != null && NoteLabelGetBean.getGoodsList() != null && NoteLabelGetBean.getGoodsList().size() > 0) {
                            ArrayList<GoodsInfo> goodsList = NoteLabelGetBean.getGoodsList();
                            Collections.sort(goodsList, new Comparator() {
                                public int compareWeight(GoodsInfo o1, GoodsInfo o2) {
                                    if (o1.getWeight() > o2.getWeight()) {
                                        return 1;
                                    } else if (o1.getWeight() == o2.getWeight()) {
                                        return 0;
                                    } else {
                                        return -1;
                                    }
                                }

                                @Override
                                public int compare(Object o1, Object o2) {
                                    return compareWeight((GoodsInfo)o1, (GoodsInfo)o2);
                                }
                            });

                            recyclerView = findViewById(R.id.recyclerview);
                            goodsAdapter = new GoodsAdapter(StoreActivity.this, goodsList);
                            // Lays out two items per row, and setHasFixedSize declares that the
                            // list's own size does not change with its contents.
                            recyclerView.setLayoutManager(new GridLayoutManager(StoreActivity.this, 2));
                            recyclerView.setHasFixedSize(true);
                            goodsAdapter.setHeaderView(header);
                            recyclerView.setAdapter(goodsAdapter);
                        }
                    }
                };
                // The request goes out only when subscribe runs, after the schedulers have been
                // composed in.
                call.compose(RxSchedulers.applySchedulers())
                        .subscribe(observer);
            } else {
                storeLayout.setVisibility(View.GONE);
                networkLayout.setVisibility(View.VISIBLE);
            }
        } else {
            storeLayout.setVisibility(View.GONE);
            networkLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built fresh for each request, so a changed session is picked up on the next load or retry.
     */
    private static HashMap<String, String> createAuthParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uId", UserSession.INSTANCE.getUid());
        params.put("accessToken", UserSession.INSTANCE.getAccessToken());
        return params;
    }

    @Override
    public void OnBannerClick(int position) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(bannerLinks.get(position)));
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_store);

        super.onCreate(savedInstanceState);

        storeLayout = findViewById(R.id.layout_store);
        networkLayout = findViewById(R.id.layout_network);
        retryButton = findViewById(R.id.button_network);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStoreList();
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh is switched off, so reloading happens only through the retry button.
        swipeRefreshLayout.setEnabled(false);

        // Runs last, after the store and network layouts have been found, because loadStoreList
        // toggles their visibility.
        loadStoreList();
    }
}
