/*
 * Lets the user pick a country calling code from an indexed, letter-grouped list and returns it to
 * the caller. Both lists come from string arrays whose entries have the form number,name.
 * loadCountries fills the main adapter, and loadCommonCountries fills a header section of frequent
 * regions. Tapping an entry in the main list puts the chosen CountryBean into the launching Intent
 * under country, sets RESULT_OK and finishes.
 */
package com.zenvavia.aiwriter.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.adapter.CountryAdapter;
import com.zenvavia.aiwriter.model.jbean.CountryBean;
import com.github.promeg.pinyinhelper.Pinyin;
import com.github.promeg.tinypinyin.lexicons.android.cncity.CnCityDict;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.yokeyword.indexablerv.IndexableAdapter;
import me.yokeyword.indexablerv.IndexableLayout;
import me.yokeyword.indexablerv.SimpleHeaderAdapter;

public class CountryPickerActivity extends BaseToolbarActivity {

    private IndexableLayout indexableLayout;
    private CountryAdapter adapter;
    /**
     * The launching Intent itself is reused as the result, so any extras the caller sent come back
     * along with country.
     */
    private Intent resultIntent;

    private SimpleHeaderAdapter regionHeader;

    private List<CountryBean> loadCountries() {
        List<CountryBean> countries = new ArrayList<>();
        List<String> countryNames = Arrays.asList(getResources()
                .getStringArray(R.array.CountryCodes));
        for (String name : countryNames) {
            CountryBean countryBean = new CountryBean();
            // Each entry is split on commas, with field 0 the calling code and field 1 the name.
            // For example, 1,Canada gives number 1 and name Canada. An entry without a comma
            // throws ArrayIndexOutOfBoundsException here.
            countryBean.setName(name.split(",")[1]);
            countryBean.setNumber(name.split(",")[0]);
            countries.add(countryBean);
        }
        return countries;
    }

    /*
     * 常用地区选择
     */
    private List<CountryBean> loadCommonCountries(){
        List<CountryBean> countries = new ArrayList<>();
        List<String> countryNames = Arrays.asList(getResources()
                .getStringArray(R.array.CommonCountry));
        for (String name : countryNames) {
            CountryBean countryBean = new CountryBean();
            // Same number,name format as the full list, read from the CommonCountry array;
            // PhoneInputActivity also takes its default region from this array's first entry.
            countryBean.setName(name.split(",")[1]);
            countryBean.setNumber(name.split(",")[0]);
            countries.add(countryBean);
        }
        return countries;
    }
    public void setItemClickListener() {
        adapter.setOnItemContentClickListener(new IndexableAdapter.OnItemContentClickListener<CountryBean>() {
            @Override
            public void onItemClick(View v, int originalPosition, int currentPosition, CountryBean entity) {
                // The entity is put as a Serializable extra, which PhoneInputActivity reads back
                // with getSerializableExtra("country").
                resultIntent.putExtra("country", entity);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.country_pick);
        super.onCreate(savedInstanceState);
        setToolbarStyle();
        setStatusBarOffset(R.color.color_00bad2);
        resultIntent = getIntent();

        indexableLayout = findViewById(R.id.indexableLayout);
        indexableLayout.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CountryAdapter(this);
        indexableLayout.setAdapter(adapter);
        indexableLayout.setOverlayStyle_Center();
        adapter.setDatas(loadCountries());

        // Adds the city-name dictionary to the Pinyin converter, which turns Chinese names into
        // letters.
        Pinyin.init(Pinyin.newConfig().with(
                CnCityDict.getInstance(this)));
        indexableLayout.setCompareMode(1);
        // The common regions form a separate header section, titled with the common_region string,
        // above the indexed list.
        regionHeader = new SimpleHeaderAdapter<>(adapter, null, getString(R.string.common_region),
                loadCommonCountries());
        indexableLayout.addHeaderAdapter(regionHeader);
        setItemClickListener();
    }

}
