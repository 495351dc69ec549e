/*
 * Robolectric test of the dialing-region picker. The test reads the region names of the rows that
 * were laid out, checks their order, taps China and expects the region's code back as the activity
 * result.
 */
package com.zenvavia.aiwriter.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.model.jbean.CountryBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Picking a dialing region for the phone sign-in. */
@RunWith(RobolectricTestRunner.class)
public class CountryPickerTest {

    @Test
    public void theTappedRegionReturnsWithItsCode() {
        CountryPickerActivity picker = Robolectric.buildActivity(CountryPickerActivity.class).setup().visible().get();
        // The first child of the indexable layout is taken as the list of rows.
        RecyclerView list = (RecyclerView) ((android.view.ViewGroup) picker.findViewById(R.id.indexableLayout)).getChildAt(0);
        List<String> rows = new ArrayList<>();
        View china = null;
        // Only rows that were laid out are children, so the names come from those. The first row
        // named "China" is kept for the tap.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_country_name)).getText().toString());
            if (china == null && rows.get(i).equals("China")) {
                china = row;
            }
        }
        // the common regions come first, then the regions under their letters
        assertEquals(picker.getString(R.string.common_region), rows.get(0));
        assertEquals("China", rows.get(1));
        assertTrue(rows.toString(), rows.indexOf("A") > rows.indexOf("United States"));
        assertEquals("Afghanistan", rows.get(rows.indexOf("A") + 1));

        // Tapping China must set RESULT_OK, return the region with code "86" in the "country"
        // extra, and finish the picker.
        china.performClick();
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        CountryBean country = (CountryBean) shadow.getResultIntent().getSerializableExtra("country");
        assertEquals("86", country.getNumber());
        assertTrue(picker.isFinishing());
    }
}
