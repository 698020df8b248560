/*
 * Shows a non-cancelable password prompt. When the text matches the parental password in the
 * "config" preferences (default "0000"), it calls onRatingPwdInput on the hosting activity through
 * RatingDialogListener; a wrong entry only clears the field. The hosting activity must implement
 * RatingDialogListener, since the click handler casts getActivity() to it.
 */
package com.melneren.dtv;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class RatingDialog extends DialogFragment{
	
	private final String SHARE_FILE = "config";
	private final String SHARE_PARENT_CONTROL = "parent_control";
	private final String SHARE_PARENT_PWD = "parent_control_pwd";
	/**
	 * Called on each correct entry; the shown code never dismisses the dialog itself.
	 */
	public interface RatingDialogListener {
        void onRatingPwdInput();
	}
	private EditText mEditPwd;
	private Button mBtnOK;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Back presses and outside taps do not dismiss the dialog.
		setCancelable(false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.rating_dialog, container);
		mBtnOK = (Button)view.findViewById(R.id.btn_rating_ok);
		mBtnOK.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
				final String pwd = sp.getString(SHARE_PARENT_PWD, "0000");
				if(mEditPwd.getText().toString().equals(pwd)){
					RatingDialogListener cl = (RatingDialogListener) getActivity();
		            cl.onRatingPwdInput();
				}
				else
					mEditPwd.setText("");
			}
		});
		// Bound after the click listener is set, which works because the listener reads mEditPwd
		// only when clicked.
		mEditPwd = (EditText)view.findViewById(R.id.edit_pwd);
		mEditPwd.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
			
		});
		SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		final String pwd = sp.getString(SHARE_PARENT_PWD, "0000");
		if(pwd.equals("0000"))
			mEditPwd.setHint("0000");
		return view;
	}

}
