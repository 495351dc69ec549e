/*
 * Supplies the rows of an indexed region list. The library asks for title and content holders,
 * then binds a group letter to each title row and a region's name and calling code to each content
 * row. One Holder class serves both kinds of row.
 */
package com.zenvavia.aiwriter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.model.jbean.CountryBean;

import me.yokeyword.indexablerv.IndexableAdapter;

/**
 * The rows of the region picker: a letter heading per group, then each region with its calling
 * code.
 */
public class CountryAdapter extends IndexableAdapter<CountryBean> {
    private final LayoutInflater inflater;

    public CountryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView number;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_country_name);
            // Title rows use only name, so number may be missing from the title layout.
            number = itemView.findViewById(R.id.tv_country_number);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent) {
        // Inflated against the parent without attaching it, since RecyclerView attaches the row
        // itself.
        return new Holder(inflater.inflate(R.layout.item_country_title, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent) {
        return new Holder(inflater.inflate(R.layout.item_country, parent, false));
    }

    @Override
    public void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle) {
        ((Holder) holder).name.setText(indexTitle);
    }

    /**
     * Puts a plus before the calling code, so a number of 44 shows as "+44".
     */
    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, CountryBean entity) {
        ((Holder) holder).name.setText(entity.getName());
        ((Holder) holder).number.setText("+" + entity.getNumber());
    }
}
