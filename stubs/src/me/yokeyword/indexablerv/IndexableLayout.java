/*
 * STAND-IN for IndexableRecyclerView (me.yokeyword.indexablerv), which no registry here serves.
 * The list sorts its items by the pinyin of their index text (TinyPinyin's stand-in), groups them
 * under their first letter ("#" for the rest) with a title row each, puts header sections first,
 * and reports a tap on an item with its place in the data and in the list.
 */
package me.yokeyword.indexablerv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.github.promeg.pinyinhelper.Pinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This stub draws no index bar at the side and no letter overlay, so the list cannot be jumped
 * through by letter as it can in the library.
 */
public class IndexableLayout extends FrameLayout {
    /** Sort by the whole pinyin of the index text. */
    public static final int MODE_ALL_LETTERS = 1;

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_CONTENT = 1;

    private final RecyclerView recyclerView;
    private final List<SimpleHeaderAdapter<?>> headers = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private IndexableAdapter<IndexableEntity> adapter;
    private int compareMode = MODE_ALL_LETTERS;

    public IndexableLayout(Context context) {
        this(context, null);
    }

    public IndexableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        recyclerView.setLayoutManager(manager);
    }

    @SuppressWarnings("unchecked")
    public <T extends IndexableEntity> void setAdapter(IndexableAdapter<T> adapter) {
        this.adapter = (IndexableAdapter<IndexableEntity>) adapter;
        adapter.attach(this);
        recyclerView.setAdapter(new Rows());
        refresh();
    }

    /** Where the letter being scrolled to shows; the stand-in draws no letter overlay. */
    public void setOverlayStyle_Center() {
    }

    public void setCompareMode(int mode) {
        compareMode = mode;
        refresh();
    }

    public <T extends IndexableEntity> void addHeaderAdapter(SimpleHeaderAdapter<T> header) {
        headers.add(header);
        refresh();
    }

    private String sortKey(IndexableEntity e) {
        String text = e.getFieldIndexBy() == null ? "" : e.getFieldIndexBy();
        String pinyin = Pinyin.toPinyin(text, "");
        e.setFieldPinyinIndexBy(pinyin);
        return compareMode == MODE_ALL_LETTERS || pinyin.isEmpty() ? pinyin : pinyin.substring(0, 1);
    }

    void refresh() {
        rows.clear();
        if (adapter == null) {
            return;
        }
        for (SimpleHeaderAdapter<?> header : headers) {
            rows.add(new Object[]{TYPE_TITLE, header.indexTitle});
            for (IndexableEntity e : header.datas) {
                rows.add(new Object[]{TYPE_CONTENT, e, -1});
            }
        }
        List<IndexableEntity> items = adapter.getItems();
        List<Integer> order = new ArrayList<>();
        final List<String> keys = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
            keys.add(sortKey(items.get(i)));
        }
        Collections.sort(order, (a, b) -> {
            boolean la = isLetter(keys.get(a));
            boolean lb = isLetter(keys.get(b));
            return la != lb ? (la ? -1 : 1) : keys.get(a).compareTo(keys.get(b));
        });
        String letter = null;
        for (int i : order) {
            String first = isLetter(keys.get(i)) ? keys.get(i).substring(0, 1) : "#";
            if (!first.equals(letter)) {
                letter = first;
                rows.add(new Object[]{TYPE_TITLE, letter});
            }
            rows.add(new Object[]{TYPE_CONTENT, items.get(i), i});
        }
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private static boolean isLetter(String key) {
        return !key.isEmpty() && key.charAt(0) >= 'A' && key.charAt(0) <= 'Z';
    }

    private class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return (Integer) rows.get(position)[0];
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == TYPE_TITLE ? adapter.onCreateTitleViewHolder(parent) : adapter.onCreateContentViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object[] row = rows.get(position);
            if ((Integer) row[0] == TYPE_TITLE) {
                adapter.onBindTitleViewHolder(holder, (String) row[1]);
                return;
            }
            IndexableEntity entity = (IndexableEntity) row[1];
            adapter.onBindContentViewHolder(holder, entity);
            holder.itemView.setOnClickListener(v -> {
                IndexableAdapter.OnItemContentClickListener<IndexableEntity> l = adapter.getOnItemContentClickListener();
                if (l != null) {
                    l.onItemClick(v, (Integer) row[2], holder.getAdapterPosition(), entity);
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
