/*
 * Date picker dialog whose title is fixed by the caller, since the setTitle override ignores its
 * argument and always shows mTitle.
 */
package me.renvozo.helperclasses;

import android.app.DatePickerDialog;
import android.content.Context;

public class CustomDatePickerDialog extends DatePickerDialog {
	String mTitle;

	public CustomDatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth,String title) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		this.mTitle=title;
		setTitle(title); // the constructor above set it before mTitle was known
	}
	 /**
	  * Whatever argument arrives, the dialog shows mTitle, which is null until the constructor
	  * assigns it.
	  */
	 @Override
    public void setTitle(CharSequence title) 
     {
         super.setTitle(mTitle);
     }
}
