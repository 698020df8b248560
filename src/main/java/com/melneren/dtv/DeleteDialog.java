/*
 * Dialog subclass that stores the Context given to either constructor, with or without a theme,
 * and adds nothing on creation.
 */
package com.melneren.dtv;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class DeleteDialog extends Dialog {
	Context context;

	public DeleteDialog(Context context) {
		super(context);
		this.context = context;
	}

	public DeleteDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
