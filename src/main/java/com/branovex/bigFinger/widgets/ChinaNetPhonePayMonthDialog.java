/*
 * Bottom-sliding dialog for paying by phone bill; after the base class's creation step runs, it
 * sets dialog_phone_pay as its main view.
 */
package com.branovex.bigFinger.widgets;

import android.content.Context;
import android.os.Bundle;

import com.branovex.bigFinger.gamecenter.R;

/**
 * 类作用描述 话费支付-弹框
 * 
 */
public class ChinaNetPhonePayMonthDialog extends BottomAnimDialog {

	public ChinaNetPhonePayMonthDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMainView(R.layout.dialog_phone_pay);

	}

}
