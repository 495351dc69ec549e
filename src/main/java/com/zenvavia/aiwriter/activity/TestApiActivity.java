/*
 * Test screen whose floating button deletes every note from the local database. Views are looked
 * up through findCachedView, which keeps each id's view in a map after the first search.
 */
package com.zenvavia.aiwriter.activity;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;

import java.util.HashMap;

public final class TestApiActivity extends BaseToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_test_api);
        this.setSupportActionBar((Toolbar)this.findCachedView(R.id.toolbar));
        ((FloatingActionButton)this.findCachedView(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Each tap clears the whole note table.
                RoomAiWriterDatabase database = RoomAiWriterDatabase.getInstance(TestApiActivity.this.getApplication());
                database.noteDao().deleteAll();
            }
        });
    }

    /**
     * Creates the map on first use. A null result is stored too, but the next call treats it as a
     * miss and searches again.
     */
    public View findCachedView(int key) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(key);
        if (view == null) {
            view = this.findViewById(key);
            this.viewCache.put(key, view);
        }

        return view;
    }

    private HashMap<Integer, View> viewCache;
}
