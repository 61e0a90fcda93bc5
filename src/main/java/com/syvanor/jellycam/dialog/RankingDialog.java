/*
 * Shows the top three weekly and daily point values, read from colon-separated strings in
 * `MainApplication`. Each value is parsed as an integer and shown with comma grouping. Any failure
 * while reading or parsing hides the whole point section rather than showing partial data. Every
 * button and the back key dismiss the dialog.
 */
package com.syvanor.jellycam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class RankingDialog extends Dialog implements View.OnClickListener
{
    private TextView tvWeekOne;
    private TextView tvWeekTwo;
    private TextView tvWeekThree;

    private TextView tvDailyOne;
    private TextView tvDailyTwo;
    private TextView tvDailyThree;

    private LinearLayout llyPoint;
    public RankingDialog(Context context)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature ( Window.FEATURE_NO_TITLE );
        setContentView ( R.layout.dialog_ranking );
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate ( savedInstanceState );
    }

    private void init () {
        findViewById ( R.id.tv_confirm ).setOnClickListener ( this );
        findViewById ( R.id.iv_close ).setOnClickListener ( this );

        llyPoint = findViewById(R.id.lly_point);
        // The section is shown first and hidden only if the parsing below throws.
        llyPoint.setVisibility(View.VISIBLE);
        
        try {
            // A value such as "1200:800:50" splits into three parts, which display as "1,200",
            // "800" and "50". Parts after the third are ignored.
            String rankWeek = MainApplication.getRankWeekPoint();
            String[] splitsWeek = rankWeek.split(":");

            String rankDaily = MainApplication.getRankDailyPoint();
            String[] splitsDaily = rankDaily.split(":");

            tvWeekOne = findViewById ( R.id.tv_week_one );
            tvWeekOne.setText(getCurrencyFormatString(Integer.parseInt(splitsWeek[0])));

            tvWeekTwo = findViewById ( R.id.tv_week_two );
            tvWeekTwo.setText(getCurrencyFormatString(Integer.parseInt(splitsWeek[1])));

            tvWeekThree = findViewById ( R.id.tv_week_three );
            tvWeekThree.setText(getCurrencyFormatString(Integer.parseInt(splitsWeek[2])));

            tvDailyOne = findViewById ( R.id.tv_daily_one );
            tvDailyOne.setText(getCurrencyFormatString(Integer.parseInt(splitsDaily[0])));

            tvDailyTwo = findViewById ( R.id.tv_daily_two );
            tvDailyTwo.setText(getCurrencyFormatString(Integer.parseInt(splitsDaily[1])));

            tvDailyThree = findViewById ( R.id.tv_daily_three );
            tvDailyThree.setText(getCurrencyFormatString(Integer.parseInt(splitsDaily[2])));
        }catch (Exception e) {
            llyPoint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed () {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Every click closes the dialog, whichever view was tapped.
        dismiss();

        switch (v.getId()) {
            case R.id.iv_close:
            case R.id.tv_confirm:
                dismiss();
                break;
        }
    }

    /**
     * A fixed US locale keeps the separator a comma whatever the device locale, so 1234567 becomes
     * "1,234,567". The pattern has no decimals, and negatives keep their sign, as in "-1,234".
     */
    public static String getCurrencyFormatString(int price) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("#,###");
        return decimalFormat.format(price);
    }
}
