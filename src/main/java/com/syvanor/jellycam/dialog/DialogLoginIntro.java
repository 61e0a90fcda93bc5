/*
 * Shows the logged-in user's nickname and point balance, formatted with grouping commas. A refund
 * button opens ExchangeActivity and closes this screen, and a close text just finishes it.
 * Entering and leaving both use the fade animation.
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.point.ExchangeActivity;

import java.text.DecimalFormat;

public class DialogLoginIntro extends Activity {

	private Context mContext;

	TextView txt_close;
	TextView tx_nic;
	TextView tv_my_point;
	TextView btn_refund;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = DialogLoginIntro.this;
		setContentView(R.layout.dialog_login_intro);

		tx_nic = findViewById(R.id.tx_nic);
		tv_my_point = findViewById(R.id.tv_my_point);
		btn_refund = findViewById(R.id.btn_refund);
		txt_close = findViewById(R.id.txt_close);

		// GetUserPoint must return text that parses as an int; the #,### pattern then shows
		// "12345" as "12,345".
		final int my_point = Integer.parseInt(MainApplication.GetUserPoint());

		final DecimalFormat df = new DecimalFormat("#,###");

		tx_nic.setText(MainApplication.GetUserNickName()); // user nickname
		tv_my_point.setText(df.format(my_point)); // user point

		btn_refund.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DialogLoginIntro.this, ExchangeActivity.class);
				startActivity(intent);
				// Finishing right after startActivity removes this screen, so Back from
				// ExchangeActivity does not return here.
				finish();
			}
		});

		findViewById(R.id.txt_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

	}



}
