/*
 * Builds the main screen as a bottom tab bar with three tabs: notes, store and personal info. Each
 * tab hosts its own activity, started from an Intent. onCreate sets the layout and then calls
 * initTabs. initTabs fetches the tab host, stores the inflater and adds the tabs in turn, and
 * createTabIndicator relies on that stored inflater.
 */
package com.zenvavia.aiwriter.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.user.setting.MyInfoActivity;

public class BottomBarActivity extends TabActivity {

    private LayoutInflater inflater;
    private TabHost mTabHost;

    /**
     * Explicit intent aimed at the activity class that a tab shows as its content.
     */
    private Intent createIntent(Class targetActivity) {
        return new Intent(this, targetActivity);
    }

    /**
     * Inflates one tab button from the bottom bar item layout and fills in its icon and label. The
     * icon is set only when the layout holds an icon view, while the label view must be present.
     */
    private View createTabIndicator(int imageResId, int stringResId) {
        View view = inflater.inflate(R.layout.item_bottombar_view, null);
        ImageView imageView = view.findViewById(R.id.image_icon);
        if (imageView != null) {
            imageView.setImageResource(imageResId);
        }
        ((TextView)view.findViewById(R.id.text_name)).setText(stringResId);

        return view;
    }

    private void initTabs() {
        mTabHost = getTabHost();
        inflater = LayoutInflater.from(this);

        // Tabs appear in the order they are added, and the localized label text doubles as each
        // tab's tag.
        TabHost.TabSpec noteTab = mTabHost.newTabSpec(getString(R.string.bottom_note)).setIndicator(createTabIndicator(R.drawable.bottombar_note, R.string.bottom_note))
                .setContent(createIntent(NoteListActivity.class));
        mTabHost.addTab(noteTab);

        TabHost.TabSpec storeTab = mTabHost.newTabSpec(getString(R.string.MyStore)).setIndicator(createTabIndicator(R.drawable.bottombar_store, R.string.MyStore))
                .setContent(createIntent(StoreActivity.class));
        mTabHost.addTab(storeTab);

        TabHost.TabSpec myTab = mTabHost.newTabSpec(getString(R.string.bottom_my)).setIndicator(createTabIndicator(R.drawable.bottombar_myinfo, R.string.bottom_my))
                .setContent(createIntent(MyInfoActivity.class));
        mTabHost.addTab(myTab);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initTabs must follow setContentView, because getTabHost reads the host out of the
        // content that was just set.
        setContentView(R.layout.activity_bottombar);
        initTabs();
    }

}
