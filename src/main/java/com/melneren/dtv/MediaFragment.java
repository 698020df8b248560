/*
 * Lists the recorded `.ts` video files found in the app's external cache directory and plays or
 * deletes them, inside a panel that slides in and out. `onCreateView` must run first: it creates
 * the list and adapter that every other method uses. `showMediaFragment` then stores the context,
 * rescans the directory and shows storage usage. A row click hands the file to an external video
 * player, and `showDialog` asks before deleting a file by its display name. Each row is a map
 * whose keys are shared by the scan, the adapter, the click listener and the delete dialog.
 */
package com.melneren.dtv;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MediaFragment extends Fragment {
    private static String TAG = "MediaFragment";

    /**
     * Message code that tells `mUpdateUIHandler` to refresh the list adapter.
     */
    private final int MSG_UPDATE_MEDIA_LIST = 13;

    private RelativeLayout mLayoutMedia;
    private ListView mListMedia;
    private ProgressBar mProgressStorage;
    private TextView mTextStorage;
    private MediaAdapter mAdapterMeida;
    /**
     * Backing list of `mAdapterMeida`; each entry holds the keys `media_path`, `media_icon`,
     * `media_name`, `media_date` and `media_duration`.
     */
    private ArrayList<HashMap<String, Object>> mArrayMeida;

    /**
     * Set only by `showMediaFragment`; the click listener needs it for `FileProvider`, so rows can
     * only be opened after the panel has been shown.
     */
    private Context mContext;
    private LayoutInflater mLayoutInflater = null;

    AlertDialog popupDlg;

    /**
     * Read from the dialog bundle's `type`; only type 0 sets the delete prompt and `mDialogValue`.
     */
    private int mDialogType;
    private String mDialogValue;

    private AdapterView.OnItemClickListener mMediaClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The row position indexes straight into `mArrayMeida`, so the list and the adapter
            // must stay in the same order.
            HashMap<String, Object> mediaMap = mArrayMeida.get(position);
            String path = mediaMap.get("media_path").toString();


            try {
                Log.d(TAG,"==version-==="+path);

                // From Android N on, a raw file path cannot be passed to another app, so the file
                // is wrapped in a content URI under this authority and read permission is granted
                // for it.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                    Uri mediaUri = FileProvider.getUriForFile(mContext,
                            "com.melneren.dtv.fileProvider",
                            new File(path));
                    Log.d(TAG,"==============uripath-============"+mediaUri.getPath());
                    Log.d(TAG,"==============path-============"+path);

                    intent.setDataAndType(mediaUri, "video/mp4");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Log.d(TAG,"11111111111111111111111111111111111111111111");

                }else {

                    // Older versions receive the plain path as a URI with no scheme.
                    intent.setDataAndType(Uri.parse(path), "video/mp4");
                }

                startActivity(intent);
                // The panel hides only after a player starts; if no activity can handle the
                // intent, the exception is logged and the panel stays visible.
                mLayoutMedia.setVisibility(View.GONE);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "" + e);
            }
        }

    };

    /**
     * The no-argument `Handler` binds to the `Looper` of the thread that builds the fragment, so
     * the refresh runs there after the current work finishes.
     */
    Handler mUpdateUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_MEDIA_LIST:
                    mAdapterMeida.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Resolves a URI to a filesystem path. A `file` URI or one with no scheme yields its path, and
     * a `content` URI yields the `DATA` column of the first query row. It returns null for a null
     * URI, any other scheme, a null cursor, an empty result or a missing column.
     */
    public static String getRealFilePath( final Context context, final Uri uri ) {
        if ( null == uri ) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null )
            data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals(scheme) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals(scheme) ) {
            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    public class TSFileFilter implements FileFilter{
        @Override
        public boolean accept(File file){
            // Directories are accepted here but skipped in `getMediaFiles`; the suffix test is
            // case-sensitive, so `.TS` files are left out.
            if (file.isDirectory()){
                return true;
            }
            return file.getName().endsWith(".ts");
        }
    }

    private void getMediaFiles(String dirPath) {

        // Cleared first, so a missing or empty directory leaves the list empty rather than stale.
        mArrayMeida.clear();

        File f = new File( dirPath );
        Log.d(TAG, "===============dirPath========" + f);
        if(!f.exists()) {
            return;
        }

        File[] files = f.listFiles(new TSFileFilter());
        if (files.length <= 0) {
            return;
        }
        for (File file : files) {
            if(!file.isDirectory()){
                Log.d(TAG, "===============filePath========" + file.getPath());
                HashMap<String, Object> mediaMap = new HashMap<String, Object>();
                mediaMap.put("media_path", file.getPath());
                mediaMap.put("media_icon", getVideoThumbnail(file.getPath(), 160,100, MediaStore.Video.Thumbnails.MICRO_KIND));
                // Removes the three-character `.ts` suffix, e.g. `rec1.ts` becomes `rec1`; this
                // name is what the delete dialog matches against.
                mediaMap.put("media_name", file.getName().substring(0, file.getName().length()-3));
                Date date = new Date(file.lastModified());
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String time = df.format(date);
                mediaMap.put("media_date", time);
                // Stored under `media_duration` but holds the file size, e.g. 1572864 bytes / 1024
                // / 1024 = `1.50MB`.
                double dMB = (double)file.length()/1024/1024;
                String strMB = String.format("%.2fMB", dMB);
                mediaMap.put("media_duration", strMB);
                mArrayMeida.add(mediaMap);

                // Posts one refresh per added file; the messages queue up behind the running scan.
                mUpdateUIHandler.sendEmptyMessage(MSG_UPDATE_MEDIA_LIST);
            }
        }
    }

    private void getStorageSpace() {

        boolean bStorageExists = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(bStorageExists) {
            File path = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(path.getAbsolutePath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            // Integer division truncates to whole GB. For example, 4096-byte blocks times 7864320
            // blocks is 30 GB in total, and 2621440 available blocks is 10 GB.
            int sMemorySize = (int) (blockSize * blockCount / 1024 / 1024 / 1024);
            int sAvailable = (int) (blockSize * availCount / 1024 / 1024 / 1024);
            mTextStorage.setText(sAvailable + "GB/" + sMemorySize +"GB");
            // Storage smaller than 1 GB rounds down to 0
            if (sMemorySize > 0) {
                // Shows the free share as a percentage, e.g. 10 * 100 / 30 = 33.
                mProgressStorage.setProgress(sAvailable * 100 / sMemorySize);
            }
        }

    }

    // Thumbnails are not generated
    private Bitmap getVideoThumbnail(String videoPath, int width, int height,
                                     int kind) {

        return null;
    }


    public void hideMediaFragment() {

        // The exit animation starts, but the view is set to `GONE` at once without waiting for it
        // to end.
        Animation translateAnim = AnimationUtils.loadAnimation(
                getActivity(), R.anim.right_out);

        mLayoutMedia.startAnimation(translateAnim);
        mLayoutMedia.setVisibility(View.GONE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.media, container,
                false);

        mLayoutMedia = (RelativeLayout) view.findViewById(R.id.layout_media);
        mListMedia = (ListView) view.findViewById(R.id.list_media);
        mProgressStorage = (ProgressBar) view.findViewById(R.id.progress_storage);
        mTextStorage = (TextView) view.findViewById(R.id.text_storage);
        mListMedia.setOnItemClickListener( mMediaClickListener );

        mArrayMeida = new ArrayList<HashMap<String,Object>>();
        // Only the icon, name and date keys are bound to row views; the path and size stay in the
        // map for other uses.
        mAdapterMeida = new MediaAdapter(getActivity(), mArrayMeida, R.layout.media_item,
                new String[]{"media_icon", "media_name", "media_date"},
                new int[]{R.id.image_media, R.id.text_media_name, R.id.text_media_time});

        mListMedia.setAdapter(mAdapterMeida);
        // Starts hidden; `showMediaFragment` makes it visible.
        mLayoutMedia.setVisibility(View.GONE);

        return view;
    }

    public void showDialog(Bundle bundle) {

        // A missing `type` counts as 0, the delete prompt.
        mDialogType = bundle.getInt("type", 0);
        if(mDialogType == 0) {
            mDialogValue = bundle.getString("media_name");
        }

        popupDlg = new AlertDialog.Builder(getActivity()).create();
        // The dialog is shown before its content view is added, and the inflater is cached in
        // `mLayoutInflater` across calls.
        popupDlg.show();

        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        View popView = mLayoutInflater.inflate(R.layout.custom_dialog, null);
        popupDlg.addContentView(popView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) );

        View TVDialog = popView.findViewById( R.id.text_dialog );
        if(mDialogType == 0) {
            String strTip = getActivity().getResources().getString(R.string.dialog_delete_text);
            ((TextView) TVDialog).setText(strTip);
        }

        View OKButton = popView.findViewById( R.id.button_ok );
        View cancelButton = popView.findViewById( R.id.button_cancel );

        if ( OKButton != null )
        {
            OKButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupDlg != null) {

                        // Deletes the first row whose display name matches and whose file still
                        // exists, then stops. A matching row whose file is gone is skipped and
                        // stays in the list.
                        for(int i = 0; i < mArrayMeida.size(); i++){
                            HashMap<String, Object> aMedia = mArrayMeida.get(i);
                            if(mDialogValue.equals(aMedia.get("media_name").toString())){
                                String path = mArrayMeida.get(i).get("media_path").toString();
                                File file = new File(path);
                                if(file.exists() && file.isFile()){
                                    file.delete();
                                    mArrayMeida.remove(i);
                                    mAdapterMeida.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }

                        popupDlg.dismiss();
                    }
                }
            } );
        }

        if ( cancelButton != null )
        {
            cancelButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupDlg != null) {
                        popupDlg.dismiss();
                    }
                }
            } );
        }

        // Clearing `popupDlg` on dismiss makes later button clicks on this dialog do nothing.
        popupDlg.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                popupDlg = null;
            }
        } );
    }

    public void showMediaFragment(Context context) {

        // Kept for the click listener, which builds content URIs with this context.
        mContext = context;

        Log.d(TAG, "showMediaFragment");


        // Scans the app's external cache directory; the trailing separator does not change which
        // files are listed.
        getMediaFiles(mContext.getExternalCacheDir().getPath()+ File.separator);
        mAdapterMeida.notifyDataSetChanged();
        getStorageSpace();

        mLayoutMedia.setVisibility(View.VISIBLE);

        Animation translateAnim = AnimationUtils.loadAnimation(
                getActivity(), R.anim.right_in);

        mLayoutMedia.startAnimation(translateAnim);

    }



}
