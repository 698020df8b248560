/*
 * Loads the channel-scan data bundled in the app's assets and resources into lists of key/value
 * maps that callers read through the getters. The asset Genia_country_list can be copied out to
 * the directory given at construction, or parsed in place. When parsed, its [Country] section
 * yields country entries matched against country_name_array, and its [DVBn] sections yield
 * numbered frequency lists. Separate init methods fill a fixed 6×6 table of ±1 values and the ATSC
 * setting list. Each getter returns the live list that its init method later clears or appends to,
 * so the init method must run before the list holds anything.
 */
package com.Evtatro.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.util.Log;

import com.melneren.dtv.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class AssetsUtil
{
  private static final String TAG = "AssetsUtil";
  private Context mContext;
  private ArrayList<HashMap<String, Object>> mCountryList;
  private ArrayList<HashMap<String, Object>> mFreqList;
  private ArrayList<HashMap<String, Object>> mSettingList;
  private String strDir = "/storage/sdcard0";
  private final String strFileName = "Genia_country_list";
  /**
   * Filled only by initPGList, which appends without clearing.
   */
  private ArrayList<Integer> mPGList;
  
  /**
   * Creates all four lists up front, so the getters' null checks do not fire on their own and
   * every getter hands out the same object that the init methods refill.
   */
  public AssetsUtil(Context context, String dir)
  {
    mContext = context;
    strDir = dir;
    mCountryList = new ArrayList<HashMap<String, Object>>();
    mFreqList = new ArrayList<HashMap<String, Object>>();
    mSettingList = new ArrayList<HashMap<String,Object>>();
    mPGList = new ArrayList<Integer>();
  }
  
  public ArrayList<HashMap<String, Object>> getCountryList()
  {
    if (mCountryList == null)
      mCountryList = new ArrayList<HashMap<String, Object>>();
    return this.mCountryList;
  }
  
  public ArrayList<HashMap<String, Object>> getFreqList()
  {
    if (mFreqList == null)
      mFreqList = new ArrayList<HashMap<String, Object>>();
    return this.mFreqList;
  }
  
  public ArrayList<Integer> getPGList(){
	  if(mPGList == null)
		  mPGList = new ArrayList<Integer>();
	  return mPGList;
  }
  
  public ArrayList<HashMap<String, Object>> getSettingList(){
	  if (mSettingList == null)
		  mSettingList = new ArrayList<HashMap<String, Object>>();
	  return mSettingList;
  }
  
  /**
   * Copies the asset byte for byte into strDir under the same name, overwriting any existing file,
   * in 1 KB reads through 128 KB buffers. Any failure, from a missing asset to an unwritable
   * directory, is only logged, so the caller cannot tell whether the copy succeeded.
   */
  public void initAssetsResource()
  {
    AssetManager assetManager = mContext.getAssets();
    try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(new File(strDir, strFileName)), 131072);
      BufferedInputStream inputStream = new BufferedInputStream(assetManager.open(strFileName, AssetManager.ACCESS_STREAMING), 131072))
    {
      byte[] buffer = new byte[1024];
      while (true)
      {
        int i = inputStream.read(buffer);
        if (i == -1)
        {
          inputStream.close();
          outputStream.close();
          return;
        }
        outputStream.write(buffer, 0, i);
      }
    }
    catch (Exception e)
    {
      Log.e("====AssetsUtil===", "Error! Install failed.");
      Log.e("====AssetsUtil===", e.getMessage());
    }
  }
  
  /**
   * Rebuilds mCountryList and mFreqList from the asset. Until [Country] is seen, any line that is
   * not a comment, blank, space-led or [DVB header ends parsing. After that, a data line whose
   * first field matches a name in country_name_array becomes a country entry, and a line with
   * three or more fields becomes a frequency item in the current list.
   */
  public void initCountryList() {
	  if (mCountryList.size() > 0) {
          mCountryList.clear();
	  }
	  if (mFreqList.size() > 0) {
          mFreqList.clear();
	  }
	  
	  String[] countryNames = mContext.getResources().getStringArray(R.array.country_name_array);
	  // Flag ids line up by position with countryNames, and an entry with no resource id becomes
	  // 0.
	  TypedArray tmpArr = mContext.getResources().obtainTypedArray(R.array.country_id_array);
	  int [] countryFlags = new int[tmpArr.length()];
	  for (int i = 0; i < countryFlags.length; i++)
		   countryFlags[i] = tmpArr.getResourceId(i, 0);
	  Log.d(TAG, "=====countryNames.length=="+ countryNames.length);

	  // Either branch recycles the array exactly once, and countryFlags already holds every id, so
	  // nothing reads tmpArr afterwards.
	  if (tmpArr.length() <= 0) {
			   tmpArr.recycle();
			   tmpArr = null;
	  }
	  if (tmpArr != null)
		   tmpArr.recycle();
	  AssetManager assetManager = this.mContext.getAssets();
	  HashMap<String, Object> tmpCountryMap = new HashMap<String, Object>();
	  try (InputStream inputStream = assetManager.open(strFileName, AssetManager.ACCESS_STREAMING);
	       BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
	       ArrayList<HashMap<String,Object>> tmp_countries = new ArrayList<HashMap<String,Object>>();
 		   int dvb_cnt = 0;
 		   boolean tmp_line_flag = false;
 		   
	       while(true){
		       String tmp_line = reader.readLine();
		       if (tmp_line == null)
		            break;
		       if (tmp_line.startsWith("#") || tmp_line.equals("") || tmp_line.startsWith(" "))
		            continue;
		       if (tmp_line.equals("[Country]")){
               Log.d(TAG, "==========get country===");
			          tmp_line_flag = true;
		       }else if (tmp_line.startsWith("[DVB")){
               dvb_cnt ++;
			          // a new [DVBn] header closes the frequency list collected since the previous one
			          if (dvb_cnt > 1){
				           tmpCountryMap = new HashMap<String,Object>();
                   // Example: header [DVB2] gives substring "2", so the list gathered after [DVB1]
                   // is stored with freq_index 1. Frequency lines seen before the first header are
                   // merged into that same list, because nothing is stored while dvb_cnt is 1.
                   tmpCountryMap.put("freq_index", Integer.parseInt(tmp_line.substring(4, tmp_line.length() - 1)) - 1);
				           tmpCountryMap.put("freq_list", tmp_countries);
				           this.mFreqList.add(tmpCountryMap);
				           tmp_countries = new ArrayList<HashMap<String, Object>>();
			          }
		       }else if(!tmp_line_flag){
		            break;
		       }else{
		            HashMap<String,Object> countryMap = new HashMap<String,Object>();
		            for(int counter = 0; counter < countryNames.length; counter++){
			             String countryName = countryNames[counter];
			             // The same line is split again on every pass, and a line with fewer than
			             // two fields matches no country and adds nothing.
			             String[] fields = tmp_line.split(";");
                   if(fields.length < 2)
                       continue;
			             if (countryName.equals(fields[0])){
				              countryMap.put("country_name", fields[0]);
				              countryMap.put("country_index", Integer.valueOf(fields[1]));
				              countryMap.put("country_flag", Integer.valueOf(countryFlags[counter]));
				              // countryMap is created once per line, so a name listed twice in the
				              // resource array adds the same map object twice.
				              this.mCountryList.add(countryMap);
                       Log.d(TAG, "======countries>>" + Integer.valueOf(fields[1]) + "===country_name="+fields[0]);
			             }
			             // A line with three or more fields is taken as a frequency on the first
			             // pass and ends the loop, so its first field must parse as an integer.
			             if (fields.length >= 3){
				              HashMap<String,Object> freqMap = new HashMap<String,Object>();
				              freqMap.put("freq_item", Integer.valueOf(fields[0]));
				              tmp_countries.add(freqMap);
				              break;
			             }
			             continue;
		            }
		       }
	       }
	       // the end of the file closes the last frequency list
	       if (dvb_cnt > 0 && tmp_countries.size() > 0){
		           tmpCountryMap = new HashMap<String,Object>();
		           // Here the index is the header count, so with [DVB1] and [DVB2] the final list
		           // gets 2, one more than the list stored at [DVB2].
		           tmpCountryMap.put("freq_index", dvb_cnt);
		           tmpCountryMap.put("freq_list", tmp_countries);
		           this.mFreqList.add(tmpCountryMap);
	       }

             for (int i = 0; i < this.mFreqList.size(); i++)
               Log.d(TAG, "===========freq_list=" + this.mFreqList.get(i).get("freq_index") + "==" + this.mFreqList.get(i).get("freq_list"));

	  }catch (Exception e){
	       // A parse failure, such as a non-numeric frequency field, stops reading, and entries
	       // added before it stay in both lists.
	       Log.e("222AssetsUtil22", e.getMessage());
	  }

  }

  /**
   * Appends 36 values, so each extra call grows mPGList by another 36. Position k holds pgTable[k
   * % 6][k / 6]; for example, position 8 is row 2, column 1, which is -1.
   */
  public void initPGList(){
	  int[][] pgTable ={
              { 1,  1,  1,  1,  1,  1},
              {-1,  1, -1, -1, -1, -1},
              {-1, -1, -1,  1,  1,  1},
              {-1, -1, -1,  1,  1,  1},
              {-1, -1, -1,  1,  1,  1},
              {-1, -1, -1,  1,  1, -1}
	  };
	  
          // entries are added column by column
          for (int i = 0; i < 6; i++) {
	    	  mPGList.add(pgTable[0][i]);
	    	  mPGList.add(pgTable[1][i]);
	    	  mPGList.add(pgTable[2][i]);
	    	  mPGList.add(pgTable[3][i]);
	    	  mPGList.add(pgTable[4][i]);
	    	  mPGList.add(pgTable[5][i]);
          }
  }
  
  /**
   * Rebuilds mSettingList with one map per entry of setting_id_array_atsc, pairing icon resource
   * id and name by position. The name array must have at least as many entries as the id array, or
   * indexing tmpList throws.
   */
  public void initSettingList(int value){
	  
	  if (mSettingList != null)
		  mSettingList.clear();

		  String[] tmpList = mContext.getResources().getStringArray(R.array.setting_name_array_atsc);
		  TypedArray tmpArr = mContext.getResources().obtainTypedArray(R.array.setting_id_array_atsc);
		  int[] tmpIdArr = new int[tmpArr.length()];
		  for (int i = 0; i < tmpArr.length(); i++) {
		      tmpIdArr[i] = tmpArr.getResourceId(i, 0);
		  }
		  for (int i = 0; i < tmpArr.length(); i++) {
		      HashMap<String,Object> settingMap = new HashMap<String,Object>();
          settingMap.put("setting_icon", Integer.valueOf(tmpIdArr[i]));
          Log.d(TAG, "====setting_icon===" + tmpIdArr[i]);
          settingMap.put("setting_name", tmpList[i]);
          Log.d(TAG, "====setting_name===" + tmpList[i]);
          this.mSettingList.add(settingMap);
		  }
      tmpArr.recycle();
	  tmpArr = null;
  }
}
