/*
 * Fills the about screen with the app's own version name from the package manager. The text stays
 * empty if the lookup throws or the version name is null or empty.
 */
package com.melneren.dtv;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

@SuppressLint("NewApi")
public class AboutFragment extends Fragment {

    private TextView mTextAboutVersion;

    private static String TAG = "AboutFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View mSettingView = inflater.inflate(R.layout.setting_about, null);
        // The view is inflated without a parent, so the match-parent size has to be set explicitly
        // here.
        mSettingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT));

        mTextAboutVersion = (TextView) mSettingView.findViewById(R.id.text_about_version);
        String title = "";
        try {
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // An empty or null version name leaves the title as the empty string set above.
            if(versionName != null && versionName.length() > 0){
                title = versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mTextAboutVersion.setText(title);

        return mSettingView;
    }
}
