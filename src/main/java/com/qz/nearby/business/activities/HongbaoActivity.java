/*
 * Collects a hongbao number and a fixed-length numeric password and hands them back to the calling
 * activity as a result. onCreate lays out the screen and calls init. init builds a five-page
 * instruction pager, prefills both fields from the starting intent's extras, and attaches a
 * watcher that stops the password from growing past HONGBAO_PASSWORD_LENGTH characters. The done
 * menu action runs validate; only when it passes does it return RESULT_OK with both values, under
 * the same extra keys used for the input, and finish.
 */
package com.qz.nearby.business.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qz.nearby.business.R;
import com.qz.nearby.business.adapters.MyViewPagerAdapter;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.ViewWrapper;
import com.viewpagerindicator.IconPageIndicator;

import java.util.ArrayList;
import java.util.List;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

public class HongbaoActivity extends ToolbarActivity {

    private static final String TAG = makeLogTag(HongbaoActivity.class);

    private TextView mHongbaoNumber;
    private TextView mHongbaoPassword;

    /**
     * These extra keys both prefill the fields from the starting intent and carry the entered
     * values in the result intent, so callers read and write the same names.
     */
    public static final String HONGBAO_NUMBER = "hongbao_number";
    public static final String HONGBAO_PASSWORD = "hongbao_password";

    /**
     * Exact password length required by validate; it also fills the hint and the error message
     * text, and caps typing in the watcher.
     */
    public static final int HONGBAO_PASSWORD_LENGTH = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hongbao);

        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hongbao, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean res = true;
        // Only action_done is handled here; any other item is logged and passed to the superclass,
        // whose return value is used.
        switch (id) {
            case R.id.action_done:
                done();
                break;
            default:
                LOGE(TAG, "unknown id=" + id);
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    private void init() {
        initInstructionViews();

        Intent intent = getIntent();

        mHongbaoNumber = (TextView) findViewById(R.id.hongbao_number);
        String hongbaoNumber = intent.getStringExtra(HONGBAO_NUMBER);
        // An empty or absent extra leaves the field as laid out, so a fresh start shows blank
        // fields while a caller can reopen the screen with earlier values.
        if (!TextUtils.isEmpty(hongbaoNumber)) {
            mHongbaoNumber.setText(hongbaoNumber);
        }

        mHongbaoPassword = (TextView) findViewById(R.id.hongbao_password);
        mHongbaoPassword.setHint(getString(R.string.help_hongbao_password,
                HONGBAO_PASSWORD_LENGTH));
        String hongbaoPassword = intent.getStringExtra(HONGBAO_PASSWORD);
        if (!TextUtils.isEmpty(hongbaoPassword)) {
            mHongbaoPassword.setText(hongbaoPassword);
        }

        mHongbaoPassword.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;
            private int selectionStart;
            private int selectionEnd;

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Records the text reference so afterTextChanged can check its length against the
                // limit.
                temp = s;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                selectionStart = mHongbaoPassword.getSelectionStart();
                selectionEnd = mHongbaoPassword.getSelectionEnd();

                // When the text is over the limit, the character just before the cursor and any
                // selection are removed. With 1234 entered and 5 typed at the end, the cursor is
                // at 5, so delete(4, 5) leaves 1234. Writing it back with setText fires the
                // watcher again, but the length is then 4 and nothing more happens.
                if (temp.length() > HONGBAO_PASSWORD_LENGTH) {
                    String error = getString(R.string.error_hongbao_password_not_equal_to,
                            HONGBAO_PASSWORD_LENGTH);
                    Toast.makeText(
                            HongbaoActivity.this, error, Toast.LENGTH_SHORT)
                            .show();
                    s.delete(selectionStart - 1, selectionEnd);
                    mHongbaoPassword.setText(s);
                }
            }
        });
    }

    private void initInstructionViews() {
        // The five intro pages share one indicator icon. The IconPageIndicator is bound after the
        // adapter is set, since the indicator reads its pages from the pager's adapter.
        View view1 = LayoutInflater.from(this).inflate(R.layout.hongbao_intro_1, null);
        View view2 = LayoutInflater.from(this).inflate(R.layout.hongbao_intro_2, null);
        View view3 = LayoutInflater.from(this).inflate(R.layout.hongbao_intro_3, null);
        View view4 = LayoutInflater.from(this).inflate(R.layout.hongbao_intro_4, null);
        View view5 = LayoutInflater.from(this).inflate(R.layout.hongbao_intro_5, null);

        int resIconId = R.drawable.welcome_indicator;

        List<ViewWrapper> pagerViews = new ArrayList<ViewWrapper>();
        pagerViews.add(new ViewWrapper(resIconId, view1));
        pagerViews.add(new ViewWrapper(resIconId, view2));
        pagerViews.add(new ViewWrapper(resIconId, view3));
        pagerViews.add(new ViewWrapper(resIconId, view4));
        pagerViews.add(new ViewWrapper(resIconId, view5));

        MyViewPagerAdapter pagerAdapter = new MyViewPagerAdapter();
        pagerAdapter.setData(pagerViews);
        ViewPager viewPage = (ViewPager) findViewById(R.id.view_pager);
        viewPage.setAdapter(pagerAdapter);
        IconPageIndicator iconPageIndicator =
                (IconPageIndicator) findViewById(R.id.icon_page_indicator);
        iconPageIndicator.setViewPager(viewPage);
    }

    /**
     * Checks the fields in order and stops at the first failure. Each failure shows a toast,
     * except a non-digit password, which returns false with no message. The password must then be
     * exactly HONGBAO_PASSWORD_LENGTH digits, so 123 and 12345 fail while 0420 passes.
     */
    private boolean validate() {
        boolean res = false;

        if (mHongbaoNumber.getText() == null) {
            Toast.makeText(this, getString(R.string.please_input,
                    getString(R.string.help_hongbao_number)), Toast.LENGTH_SHORT)
                    .show();
            return res;
        }

        String hongbao_number = mHongbaoNumber.getText().toString();
        if (TextUtils.isEmpty(hongbao_number)) {
            Toast.makeText(this, getString(R.string.please_input,
                    getString(R.string.help_hongbao_number)), Toast.LENGTH_SHORT)
                    .show();
            return res;
        }

        if (mHongbaoPassword.getText() == null) {
            Toast.makeText(this, getString(R.string.please_input,
                    getString(R.string.password)), Toast.LENGTH_SHORT)
                    .show();
            return res;
        }

        String hongbao_password = mHongbaoPassword.getText().toString();
        if (TextUtils.isEmpty(hongbao_password)) {
            Toast.makeText(this, getString(R.string.please_input,
                    getString(R.string.password)), Toast.LENGTH_SHORT)
                    .show();
            return res;
        }

        if (!TextUtils.isDigitsOnly(hongbao_password)) {
            return res;
        }

        if (hongbao_password.length() != HONGBAO_PASSWORD_LENGTH) {
            String error = getString(R.string.error_hongbao_password_not_equal_to,
                    HONGBAO_PASSWORD_LENGTH);
            Toast.makeText(this, error, Toast.LENGTH_SHORT)
                    .show();
            return res;
        }

        res = true;

        return res;
    }

    /**
     * The values are read again after validation and placed in the result under HONGBAO_PASSWORD
     * and HONGBAO_NUMBER for the caller's onActivityResult. On failure the screen stays open with
     * the toast from validate.
     */
    private void done() {
        boolean res = validate();
        if (res) {
            Intent intent = new Intent();

            String hongbao_password = mHongbaoPassword.getText().toString();
            intent.putExtra(HONGBAO_PASSWORD, hongbao_password);

            String hongbao_number = mHongbaoNumber.getText().toString();
            intent.putExtra(HONGBAO_NUMBER, hongbao_number);

            setResult(Activity.RESULT_OK, intent);

            finish();
        }
    }
}
