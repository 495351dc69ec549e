/*
 * Collects a phone number and its country code, then hands both to VerifyCodeActivity. The code
 * and region name start from the first CommonCountry entry and change when CountryPickerActivity
 * returns a CountryBean. The number is read from the ClearEditText with spaces removed. Only when
 * the shown code is +86 is the Next button gated on a length of 13 and the number checked by
 * PhoneValidator; other codes pass straight through. The agreement link opens
 * CommonWebviewActivity in English or Chinese, depending on the saved app language.
 */
package com.zenvavia.aiwriter.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.model.jbean.CountryBean;
import com.zenvavia.aiwriter.user.common.PhoneValidator;
import com.zenvavia.aiwriter.user.common.ToastHelper;
import com.zenvavia.aiwriter.widget.ClearEditText;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneInputActivity extends BaseToolbarActivity {
    TextView agreementView;
    Button nextButton;
    ClearEditText phoneEdit;
    TextView regionLabel;
    TextView regionNameView;
    TextView regionNumberView;

    /**
     * Holds the last non-empty input seen by readPhone; an empty field does not reset it.
     */
    String phoneNumber = "";

    private void readPhone() {
        String phoneNumber = this.phoneEdit.getText().toString();
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Spaces are stripped, so "131 2345 6789" is stored as "13123456789".
            this.phoneNumber = phoneNumber.replace(" ", "");
        }
    }

    private boolean checkPhone() {
        boolean result = true;
        boolean isphone = PhoneValidator.isMobileNumber(this.phoneNumber);
        // Test numbers of the TEST_PHONE_NUMBERS setting return true before the empty and format
        // checks run.
        if (VerifyCodeActivity.isTestNumber(this.phoneNumber)) {
            return true;
        }
        // An empty number is reported before a bad format, so the toast shows only the first
        // failure. msgId is read only when result is false, and then it always holds a real string
        // id.
        int msgId = -1;
        if (TextUtils.isEmpty(this.phoneNumber)) {
            msgId = R.string.mobile_not_null;
            result = false;
        } else if (!isphone) {
            msgId = R.string.phone_formate_error;
            result = false;
        }
        if (!result) {
            ToastHelper.showCustomToast(this, getString(msgId));
        }
        return result;
    }

    private void focusPhoneInput() {
        this.phoneEdit.setFocusable(true);
        this.phoneEdit.setFocusableInTouchMode(true);
        this.phoneEdit.requestFocus();
        // The keyboard request runs 500 ms later on a Timer thread rather than right after
        // requestFocus.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                ((InputMethodManager) PhoneInputActivity.this.phoneEdit.getContext()
                        .getSystemService("input_method")).showSoftInput(PhoneInputActivity.this.phoneEdit, 0);
                // the one task has run, so the timer's thread can end
                timer.cancel();
            }
        }, 500);
    }

    /**
     * Only a RESULT_OK (-1) reply to request code 1, the picker started from regionNameView,
     * updates the region. The code is shown with a leading plus, so 86 becomes +86, the text the
     * +86 checks compare against.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1) {
            if (requestCode == 1) {
                String name = ((CountryBean) data.getSerializableExtra("country")).getName();
                if (name != null) {
                    this.regionNameView.setText(name);
                }
                String number = ((CountryBean) data.getSerializableExtra("country")).getNumber();
                if (number != null) {
                    this.regionNumberView.setText("+" + number);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.phone_main);
        super.onCreate(savedInstanceState);

        regionLabel = findViewById(R.id.country_region);
        regionLabel.setText(R.string.country_region);
        // Measures the label with unspecified specs (mode 0) to get its natural width, which is
        // then copied to the code view.
        int w = View.MeasureSpec.makeMeasureSpec(0, 0);
        int h = View.MeasureSpec.makeMeasureSpec(0, 0);
        this.regionLabel.measure(w, h);
        this.regionNumberView = findViewById(R.id.country_number);
        this.regionNumberView
                .setWidth(this.regionLabel.getMeasuredWidth());
        // The initial code and name come from fields 0 and 1 of the first CommonCountry entry, the
        // same number,name format CountryPickerActivity parses.
        this.regionNumberView.setText("+" + getResources().getStringArray(R.array.CommonCountry)[0].split(",")[0]);
        this.agreementView = findViewById(R.id.btn_xieyi2);
        this.agreementView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String language = getSharedPreferences("app_language", Context.MODE_PRIVATE)
                        .getString("lauType", Locale.getDefault().getLanguage());
                if ("en".equals(language)) {
                    CommonWebviewActivity.start(PhoneInputActivity.this, "https://app.notes-service.example/static/protocol.html?language=en", "Agreement");
                } else {
                    CommonWebviewActivity.start(PhoneInputActivity.this, "https://app.notes-service.example/static/protocol.html", "使用协议");
                }

            }
        });

        this.regionNameView = findViewById(R.id.country_name);
        this.regionNameView.setText(getResources().getStringArray(R.array.CommonCountry)[0].split(",")[1]);
        this.regionNameView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 1 is the value onActivityResult checks before reading the picked
                // country.
                PhoneInputActivity.this.startActivityForResult(new Intent(PhoneInputActivity.this, CountryPickerActivity.class), 1);
            }
        });

        /*edit_telphone*/
        this.phoneEdit = findViewById(R.id.edit_telphone);

        this.phoneEdit.setmOnLengthListener(new ClearEditText.OnLengthChangedListener() {
            @Override
            public void onLengthChanged(int len) {
                // For +86 the button is enabled only at a length of 13 characters as reported by
                // the field, which an 11-digit number with two spaces fills exactly (3+1+4+1+4).
                // Any other code enables it at every length.
                if ("+86".equals(regionNumberView.getText()) && 13 != len) {
                    nextButton.setEnabled(false);
                } else {
                    nextButton.setEnabled(true);
                }
            }
        });

        this.nextButton = findViewById(cn.smssdk.gui.R.id.btn_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PhoneInputActivity.this.readPhone();
                // Validation with toasts runs only for +86; for other codes the number goes on
                // exactly as readPhone left it.
                if ("+86".equals(regionNumberView.getText()) && !PhoneInputActivity.this.checkPhone()) {
                    return;
                }
                Intent intent = new Intent(PhoneInputActivity.this, VerifyCodeActivity.class);
                intent.putExtra("login_phone", PhoneInputActivity.this.phoneNumber);
                // The plus sign is stripped, so the extra holds only the code digits; +86 is sent
                // as 86.
                intent.putExtra("country_number", PhoneInputActivity.this.regionNumberView.getText().toString().replace("+", ""));
                PhoneInputActivity.this.startActivity(intent);
                // finish removes this screen, so backing out of the code screen does not return
                // here.
                PhoneInputActivity.this.finish();
            }
        });
        focusPhoneInput();
    }
}
