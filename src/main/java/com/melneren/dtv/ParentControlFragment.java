/*
 * Shows a password-gated parental rating screen. onCreateView binds the views and opens the
 * password panel. A password that matches the "config" preferences (default "0000") reveals an
 * on/off switch and a 6×6 grid of rating cells. loadRatingData reads one lock-status array per
 * content dimension through TVDimension and flattens them into mArrayPG, which the grid adapter
 * displays. A grid tap rewrites cells in mArrayPG, and updateRatingData writes every array back
 * through setLockStatus, while one shared button listener drives the switch, the password check
 * and the change-password flow.
 */
package com.melneren.dtv;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Evtatro.util.TVDimension;

import java.util.ArrayList;

public class ParentControlFragment extends Fragment{
	/**
	 * Per-dimension status, one slot per entry of abb in the same order; loadRatingData replaces
	 * these with the arrays from getLockStatus, and because the fields are static every instance
	 * of the fragment sees the latest load.
	 */
	private static int[] Rating_status_ALL = new int[] { 1,
		1, 1, 1,
		1, 1 };
	private static int[] Rating_status_D = new int[] { -1, -1, -1,
		1, 1, -1 };
	private static int[] Rating_status_FV = new int[] { -1,
		1, -1, -1, -1, -1 };
	private static int[] Rating_status_V = new int[] { -1, -1, -1,
		1, 1, 1 };
	private static int[] Rating_status_S = new int[] { -1, -1, -1,
		1, 1, 1 };
	private static int[] Rating_status_L = new int[] { -1, -1, -1,
		1, 1, 1 };
	
	private static String TAG = "ParentControlFragment";
	/**
	 * RatingDialog uses the same file and password key, so a password changed here is the one it
	 * checks.
	 */
	private final String SHARE_FILE = "config";
	private final String SHARE_PARENT_CONTROL = "parent_control";
	private final String SHARE_PARENT_PWD = "parent_control_pwd";

	/**
	 * Rating names passed to getLockStatus and setLockStatus; their order fixes the grid row
	 * order, and abb.length (6) is the divisor the click handler uses for columns and rows.
	 */
	private final String[] abb = {"TV-Y","TV-Y7","TV-G","TV-PG","TV-14","TV-MA"};
	/**
	 * One TVDimension per grid column, indexed like the column: 0 All, 1 Fantasy violence, 2
	 * Violence, 3 Sex, 4 Language, 5 Dialogue.
	 */
	private TVDimension[] dm = new TVDimension[6];
	
	private RelativeLayout mLayoutPG;
	private RelativeLayout mLayoutPGDialog;
	private LinearLayout mLayoutPGPwd;
	private LinearLayout mLayoutPGNewPwd;
	private TextView mTextPwdDesc;
	private EditText mEditPGPwd;
	private EditText mEditPGOldPwd;
	private EditText mEditPGNewPwd;
	private EditText mEditPGRetypePwd;
	private Button mBtnPGPwdOK;
	private Button mBtnPGChangePwd;
	private Button mBtnPGNewPwdOK;
	private Button mBtnPGSwitch;
	private GridView mGridPG;
	private ParentControlAdapter mAdapaterPG;
	/**
	 * Flattened grid in row-major order, index = rating row * 6 + dimension column, 36 cells;
	 * clicks treat a cell holding -1 as not editable.
	 */
	private ArrayList<Integer> mArrayPG;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.setting_parent_control, container, false);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
		
		mLayoutPG = (RelativeLayout)view.findViewById(R.id.layout_pg);
		mLayoutPGDialog = (RelativeLayout)view.findViewById(R.id.layout_pg_dialog);
		mLayoutPGPwd = (LinearLayout)view.findViewById(R.id.layout_pg_pwd);
		mLayoutPGNewPwd = (LinearLayout)view.findViewById(R.id.layout_pg_new_pwd);
		mTextPwdDesc = (TextView)view.findViewById(R.id.text_pwd_desc);
		mEditPGPwd = (EditText)view.findViewById(R.id.edit_pwd);
		mEditPGOldPwd = (EditText)view.findViewById(R.id.edit_old_pwd);
		mEditPGNewPwd = (EditText)view.findViewById(R.id.edit_new_pwd);
		mEditPGRetypePwd = (EditText)view.findViewById(R.id.edit_retype_pwd);
		mBtnPGPwdOK = (Button)view.findViewById(R.id.btn_pg_pwd_ok);
		mBtnPGChangePwd = (Button)view.findViewById(R.id.btn_pg_change_pwd);
		mBtnPGNewPwdOK = (Button)view.findViewById(R.id.btn_pg_change_ok);
		mBtnPGSwitch = (Button)view.findViewById(R.id.button_pg_switch);
		mGridPG = (GridView)view.findViewById(R.id.grid_parentcontrol);
		// Only the password panel shows at first; the grid and switch appear after a correct
		// password in mClickListener's default branch.
		ShowPwdDialog();
		return view;
		
	}
	
	private void HideNewPwdDialog(){
		mLayoutPGNewPwd.setVisibility(View.GONE);
		mTextPwdDesc.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Also hides the error text so a previous mismatch message does not carry over to the next
	 * panel.
	 */
	private void HidePwdDialog(){
		mLayoutPGPwd.setVisibility(View.GONE);
		mTextPwdDesc.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Replaces the password panel with the change-password panel. Each touch listener restores the
	 * normal background that a failed check set to the error drawable, and returns false so the
	 * EditText still takes focus and input.
	 */
	private void ShowNewPwdDialog(){
		mLayoutPGPwd.setVisibility(View.GONE);
		mLayoutPGNewPwd.setVisibility(View.VISIBLE);
		mBtnPGNewPwdOK.setOnClickListener(mClickListener);
		mEditPGOldPwd.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPGOldPwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
			
		});
		
		mEditPGNewPwd.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPGNewPwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
			
		});
		
		mEditPGRetypePwd.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPGRetypePwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
			
		});
	}
	
	/**
	 * Also called after a successful password change to return to the entry panel; the listeners
	 * are attached again on every call.
	 */
	private void ShowPwdDialog(){
		mLayoutPGDialog.setVisibility(View.VISIBLE);
		mLayoutPGPwd.setVisibility(View.VISIBLE);
		mBtnPGPwdOK.setOnClickListener(mClickListener);
		mBtnPGChangePwd.setOnClickListener(mClickListener);
		mEditPGPwd.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPGPwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
			
		});
		SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		// The hint appears only while the stored password is "0000", whether by default or because
		// it was set to that.
		final String pwd = sp.getString(SHARE_PARENT_PWD, "0000");
		if(pwd.equals("0000"))
			mEditPGPwd.setHint("0000");
	}
	
	
	/**
	 * Runs only after the password check passes. It rebuilds mArrayPG and a new adapter on every
	 * call, then shows the saved switch flag (false when never saved) in the button drawable and
	 * the grid's visibility.
	 */
	private void ShowRatingView(){
		
		mBtnPGSwitch.setVisibility(View.VISIBLE);
		
		mBtnPGSwitch.setOnClickListener(mClickListener);
		mGridPG.setOnItemClickListener(mPGClickListener);
		
		// Must come before the adapter is built, since loadRatingData creates the list the adapter
		// receives.
		loadRatingData();
		
		mAdapaterPG = new ParentControlAdapter(getActivity(),mArrayPG, R.layout.pg_item, new String[]{"pg_item"}, new int[]{R.id.image_pg});
		mGridPG.setAdapter(mAdapaterPG);
		mAdapaterPG.notifyDataSetChanged();
		
		SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		Boolean isOpen = sp.getBoolean(SHARE_PARENT_CONTROL, false);
		if(isOpen){
			mBtnPGSwitch.setBackgroundResource(R.drawable.btn_pg_on);
			mLayoutPG.setVisibility(View.VISIBLE);
		}else{
			mBtnPGSwitch.setBackgroundResource(R.drawable.btn_pg_off);
			mLayoutPG.setVisibility(View.INVISIBLE);
		}
	}
	

	/**
	 * Queries each dimension by name and interleaves the six returned arrays into mArrayPG. For
	 * example, j = 3 appends entries 18–23: the TV-PG slot of All, Fantasy violence, Violence,
	 * Sex, Language and Dialogue, so position 20 is Violence at TV-PG. It also fills dm, which
	 * updateRatingData needs for saving.
	 */
	private void loadRatingData() {				
		
		dm[0] = TVDimension.selectByName(getActivity(), 1, "All");
		Log.d(TAG, "===========this.dm[0] ="+this.dm[0]+"this.abb=="+abb);
		Rating_status_ALL = this.dm[0].getLockStatus(abb);
		dm[1] = TVDimension.selectByName(getActivity(), 1, "Fantasy violence");
		Rating_status_FV = this.dm[1].getLockStatus(abb);
		dm[2] = TVDimension.selectByName(getActivity(), 1, "Violence");
		Rating_status_V = this.dm[2].getLockStatus(abb);
		dm[3] = TVDimension.selectByName(getActivity(), 1, "Sex");
		Rating_status_S = this.dm[3].getLockStatus(abb);
		dm[4] = TVDimension.selectByName(getActivity(), 1, "Language");
		Rating_status_L = this.dm[4].getLockStatus(abb);
		dm[5] = TVDimension.selectByName(getActivity(), 1, "Dialogue");
		Rating_status_D = this.dm[5].getLockStatus(abb);
		
		mArrayPG = new ArrayList<Integer>();
		
		for (int j = 0; j < 6; j++) {
			mArrayPG.add(Rating_status_ALL[j]);
			mArrayPG.add(Rating_status_FV[j]);
			mArrayPG.add(Rating_status_V[j]);
			mArrayPG.add(Rating_status_S[j]);
			mArrayPG.add(Rating_status_L[j]);
			mArrayPG.add(Rating_status_D[j]);
		}
	}

	/**
	 * Reverses loadRatingData's flattening: index % 6 picks the dimension array and index / 6 the
	 * rating slot, so index 13 goes to Rating_status_FV[2] (TV-G). It then saves all six arrays
	 * through dm with the same abb order, so dm must already be filled by loadRatingData.
	 */
	private void updateRatingData() {
		Log.d(TAG, "mArrayPG.size()="+mArrayPG.size());
		for(int index = 0; index < mArrayPG.size(); index++){
			int column = index % 6;
			int row = index / 6;
			Log.d(TAG, String.format("index=%d,column=%d,row=%d ", index, column, row));
			switch (column) {
			case 0:
				Rating_status_ALL[row] = mArrayPG.get(index);
				break;
			case 1:
				Rating_status_FV[row] = mArrayPG.get(index);
				break;
			case 2:
				Rating_status_V[row] = mArrayPG.get(index);
				break;
			case 3:
				Rating_status_S[row] = mArrayPG.get(index);
				break;
			case 4:
				Rating_status_L[row] = mArrayPG.get(index);
				break;
			case 5:
				Rating_status_D[row] = mArrayPG.get(index);
				break;
			}
			
		}
		dm[0].setLockStatus(abb, Rating_status_ALL);
		dm[1].setLockStatus(abb, Rating_status_FV);
		dm[2].setLockStatus(abb, Rating_status_V);
		dm[3].setLockStatus(abb, Rating_status_S);
		dm[4].setLockStatus(abb, Rating_status_L);
		dm[5].setLockStatus(abb, Rating_status_D);
		
	}
	
	/**
	 * Shared by four buttons. Any view that is not the switch, change-password or change-OK button
	 * falls to the default branch, which handles the password OK button.
	 */
	private Button.OnClickListener mClickListener = new Button.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.button_pg_switch:
				// The flag is read back from preferences rather than kept in a field, so each
				// toggle flips the last saved value; commit writes it before the handler returns.
				SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
				Boolean isOpen = sp.getBoolean(SHARE_PARENT_CONTROL, false);
				Editor editor = sp.edit();
				if(isOpen){
					// turn off
					mLayoutPG.setVisibility(View.INVISIBLE);
					mBtnPGSwitch.setBackgroundResource(R.drawable.btn_pg_off);
					editor.putBoolean(SHARE_PARENT_CONTROL, false);
				}else{
					// turn on
					mLayoutPG.setVisibility(View.VISIBLE);
					mBtnPGSwitch.setBackgroundResource(R.drawable.btn_pg_on);
					editor.putBoolean(SHARE_PARENT_CONTROL, true);
				}
				editor.commit();
				break;
			case R.id.btn_pg_change_pwd:
				HidePwdDialog();
				ShowNewPwdDialog();
				break;
			case R.id.btn_pg_change_ok:
				// The old password must equal the stored one (default "0000") and the new entry
				// must equal the retype; only then is the new value saved and the entry panel
				// shown again. Two empty fields count as a match, so an empty password can be
				// stored. Each failure shows the error text and marks the fields, which their
				// touch listeners reset.
				SharedPreferences sp2 = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
				final String pwd = sp2.getString(SHARE_PARENT_PWD, "0000");
				String oldPWD = mEditPGOldPwd.getText().toString();
				if(oldPWD.equals(pwd)){
					final String newPwd = mEditPGNewPwd.getText().toString();
					final String retypePwd = mEditPGRetypePwd.getText().toString(); 
					if(retypePwd.equals(newPwd)){
						HideNewPwdDialog();
						ShowPwdDialog();
						Editor edt = sp2.edit();
						edt.putString(SHARE_PARENT_PWD, newPwd);
						edt.commit();
					}else{
						mTextPwdDesc.setVisibility(View.VISIBLE);
						mEditPGNewPwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
						mEditPGRetypePwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
					}
				}else{
					mTextPwdDesc.setVisibility(View.VISIBLE);
					mEditPGOldPwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
				}
				break;
			default:
				// A correct password hides the entry panel and loads the rating grid; a wrong one
				// leaves the field on the error background until it is touched.
				SharedPreferences sp3 = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
				final String pwd2 = sp3.getString(SHARE_PARENT_PWD, "0000");
				String inputPWD = mEditPGPwd.getText().toString();
				if(inputPWD.equals(pwd2)){
					HidePwdDialog();
					ShowRatingView();
				}else{
					mTextPwdDesc.setVisibility(View.VISIBLE);
					mEditPGPwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
				}
				break;
			}
		}
		
	};
	
	/**
	 * Handles a tap on grid cell position; cells holding -1 ignore the tap. The tap rewrites
	 * mArrayPG in place, then the grid is redrawn and every dimension is saved.
	 */
	private AdapterView.OnItemClickListener mPGClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int value = mArrayPG.get(position);	
			if(value == -1){
				return;
			}
			// For example, position 20 gives column 2 (Violence) and row 3 (TV-PG).
			int column = position%abb.length;
			int row = position/abb.length;
			Log.d(TAG, "mPGClickListener value="+value+"column="+column+",row="+row);
			// Only column 5 (Dialogue) has its own step: tapping a 0 there sets every non-negative
			// Dialogue cell from this row down to 1. Columns 0–4 go straight to the cascade.
			switch (column) {
			case 0:
				break;
			case 1:
				
				break;
			case 2:
				
				break;
			case 3:
				
				break;
			case 4:
				break;
			case 5:
				if(value==0){
					for(int index = position; index < mArrayPG.size(); index++){
						
						if((index%abb.length)==abb.length-1){
							int value2 = mArrayPG.get(index);
							
							if(value2 >= 0){
								mArrayPG.set(index, 1);
							}
								
						}
					}
				}
				break;
			default:
				break;
			}
			// Cascade the change across the columns and rows of the rating grid
			for(int index = 0; index <= position; index++){
				// The nested levels walk the columns from 5 down to 1. Each level sets
				// non-negative cells of its column at or before position to 0. When its index
				// falls in column 0, it sets non-negative cells of the column to the left, from
				// position onward, to 1. Column-0 cells in rows 3 through row are set to 0 at each
				// level.
				int column_index = index%abb.length;
				if(column_index == abb.length-1){
					int value2 = mArrayPG.get(index);
					
					if(value2 >= 0){
						mArrayPG.set(index, 0);
					}
						
				}
				
				if(column_index == 0){
					int row_index = index/abb.length;
					if(row_index <= row && row_index >= 3){
						mArrayPG.set(index, 0);
					}
				}
				if(column_index == 0){
					for(int index2 = position; index2 < mArrayPG.size(); index2++){
						if((index2%abb.length)==abb.length-2){
							int value2 = mArrayPG.get(index2);
							
							if(value2 >= 0){
								mArrayPG.set(index2, 1);
							}
								
						}
					}
				}
				
				for(int index2 = 0; index2 <= position; index2++){
					int column_index2 = index2%abb.length;
					if(column_index2 == abb.length-2 ){
						int value2 = mArrayPG.get(index2);
						
						if(value2 >= 0){
							mArrayPG.set(index2, 0);
						}
							
					}
					if(column_index2 == 0){
						int row_index = index2/abb.length;
						if(row_index <= row && row_index >= 3){
							mArrayPG.set(index2, 0);
						}
					}
					if(column_index2 == 0){
						for(int index3 = position; index3 < mArrayPG.size(); index3++){
							if((index3%abb.length)==abb.length-3){
								int value2 = mArrayPG.get(index3);
								
								if(value2 >= 0){
									mArrayPG.set(index3, 1);
								}
									
							}
						}
					}
					for(int index3 = 0; index3 <= position; index3++){
						int column_index3 = index3%abb.length;
						if(column_index3 == abb.length-3 ){
							int value2 = mArrayPG.get(index3);
							
							if(value2 >= 0){
								mArrayPG.set(index3, 0);
							}
								
						}
						
						if(column_index3 == 0){
							int row_index = index3/abb.length;
							if(row_index <= row && row_index >= 3){
								mArrayPG.set(index3, 0);
							}
						}
						if(column_index3 == 0){
							for(int index4 = position; index4 < mArrayPG.size(); index4++){
								if((index4%abb.length)==abb.length-4){
									int value2 = mArrayPG.get(index4);
									
									if(value2 >= 0){
										mArrayPG.set(index4, 1);
									}
										
								}
							}
						}
						for(int index4 = 0; index4 <= position; index4++){
							
							int column_index4 = index4%abb.length;
							if(column_index4 == abb.length-4 ){
								int value2 = mArrayPG.get(index4);
								
								if(value2 >= 0){
									mArrayPG.set(index4, 0);
								}
									
							}
							if(column_index4 == 0){
								int row_index = index4/abb.length;
								if(row_index <= row && row_index >= 3){
									mArrayPG.set(index4, 0);
								}
							}
							if(column_index4 == 0){
								for(int index5 = position; index5 < mArrayPG.size(); index5++){
									if((index5%abb.length)==abb.length-5){
										int value2 = mArrayPG.get(index5);
										
										if(value2 >= 0){
											mArrayPG.set(index5, 1);
										}
											
									}
								}
							}
							
							// The innermost level treats column 1 the same way, then sets column-0
							// cells in every row up to row to 0, including rows 0–2.
							for(int index5 = 0; index5 <= position; index5++){
								int column_index5 = index5%abb.length;
								if(column_index5 == abb.length-5 ){
									int value2 = mArrayPG.get(index5);
									
									if(value2 >= 0){
										mArrayPG.set(index5, 0);
									}
										
								}
								if(column_index5 == 0){
									int row_index = index5/abb.length;
									if(row_index <= row){
										mArrayPG.set(index5, 0);
									}
								}
								
								// For taps in rows 0–1 (TV-Y, TV-Y7), column-0 cells of those rows
								// from position onward become 1, and a 0 at index 7 (Fantasy
								// violence, TV-Y7) becomes 1. The second loop then zeroes
								// non-negative column-0 cells at or before position and, for a
								// row-1 tap, turns a 1 at index 7 back to 0.
								if(row <= 1){
									if(column_index5 == 0){
										for(int index6 = position; index6 < mArrayPG.size(); index6++){
											int column_index6 = index6%abb.length;
											if(column_index6 == 0 && index6/abb.length<2){
												mArrayPG.set(index6, 1);
											}
											if( column_index6 == 1 && index6/abb.length == 1){
												int value3 = mArrayPG.get(index6);
												if(value3 == 0)
													mArrayPG.set(index6, 1);
											}
										}
									}
									for(int index6 = 0; index6 < mArrayPG.size(); index6++){
										// This reuses column_index5 and leaves it at 5 (35 % 6)
										// when the loop ends, so for rows 0–1 the fill below is
										// skipped.
										column_index5 = index6%abb.length;
										if(column_index5 == 0 && index6 <= position){
											int value3 = mArrayPG.get(index6);
											if(value3 >= 0)
												mArrayPG.set(index6, 0);
										}else if(column_index5 == 1 && index6/abb.length == 1){
											int value3 = mArrayPG.get(index6);
											if(row == 1 && value3 == 1)
												mArrayPG.set(index6, 0);
										}
									}
								}
								// For rows 2 and up, every cell from position to the end that is
								// not -1 becomes 1.
								if(column_index5 == 0){
									for(int index6 = position; index6 < mArrayPG.size(); index6++){
										int value2 = mArrayPG.get(index6);
										if(value2 != -1){
											mArrayPG.set(index6, 1);
										}
									}
								}
								// Every 1 in rows 2 through row then becomes 0; rows 0–1 are
								// skipped, and the loop stops at the first index past row.
								for(int index6 = 0; index6 < mArrayPG.size(); index6++){
									int row_index6 = index6/abb.length;
									if(row_index6<=1) 
										continue;
									
									if(row_index6 > row)
										break;
									
									int value4 = mArrayPG.get(index6);
									if(value4 == 1){
										mArrayPG.set(index6, 0);
									}
								}
							}
						}
					}
				}
			}
			// Redraws the grid from mArrayPG, then saves the whole grid rather than just the
			// tapped cell.
			mAdapaterPG.notifyDataSetInvalidated();
			updateRatingData();
		}
		
	};
	
}
