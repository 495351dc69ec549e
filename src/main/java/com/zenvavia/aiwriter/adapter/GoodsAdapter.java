/*
 * Shows a list of goods in a RecyclerView, with an optional header view at position 0 that spans
 * every column of a grid. Each position after the header maps to goodsList at that position minus
 * the header count. Binding a goods row loads its image with Glide and opens its link on a tap.
 */
package com.zenvavia.aiwriter.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.model.jbean.GoodsInfo;

import java.util.List;

/**
 * The store's goods in a grid, under a full-width header (the banner). A tap opens the goods' link.
 */
public class GoodsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_GOODS = 1;

    private final Context context;
    private final List<GoodsInfo> goodsList;
    /**
     * Null means no header, and each count and position check depends on it through headerCount.
     */
    private View headerView;

    public GoodsAdapter(Context context, List<GoodsInfo> goodsList) {
        this.context = context;
        this.goodsList = goodsList;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // A full refresh, since adding or removing the header shifts every goods position by one.
        notifyDataSetChanged();
    }

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < headerCount() ? TYPE_HEADER : TYPE_GOODS;
    }

    @Override
    public int getItemCount() {
        return headerCount() + goodsList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The span rule is set only when the layout manager at attach time is a GridLayoutManager.
        if (manager instanceof GridLayoutManager) {
            ((GridLayoutManager) manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The header takes every column, for example both of them in a two-column
                    // grid, and each goods item takes one.
                    return getItemViewType(position) == TYPE_HEADER ? ((GridLayoutManager) manager).getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // Wraps the single header view itself, so the header is never inflated from a layout.
            return new RecyclerView.ViewHolder(headerView) { };
        }
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_goods, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
        // With a header, position 3 reads goodsList index 2; without one, it reads index 3.
        final GoodsInfo info = goodsList.get(position - headerCount());
        ImageView imageView = holder.itemView.findViewById(R.id.goods_image);
        Glide.with(context).load(info.getImg()).into(imageView);
        // Set again on every bind, so a recycled row opens the link of the goods it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink())));
            }
        });
    }
}
