package com.geniatech.dvbcodec.ui;

/*
 * Stand-in for the vendor's video renderer view (the OpenGL surface of libDVBCodec), which can't be
 * had here. It renders nothing; started, it reports the first picture as the decoder does.
 */

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VideoGLSurfaceView extends View {
	public interface OnSizeEventListener {
		void onSize(int dwWidth, int dwHeight, int num, int PicDen);
	}

	private OnSizeEventListener mSizeListener;
	private int mPictureSize;

	public VideoGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEventListener(OnSizeEventListener listener) {
		mSizeListener = listener;
	}

	public void TestPictureSize(int size) {
		mPictureSize = size;
	}

	/** start 1 starts decoding into the view, 0 stops it; answers the layer for DVBClient.createPipe. */
	public static int ChangeChannel(int start, final VideoGLSurfaceView view, int layer) {
		if (start == 1) {
			// the first picture: 720x576 at 16:9, on the main thread
			view.post(new Runnable() {
				public void run() {
					if (view.mSizeListener != null)
						view.mSizeListener.onSize(720, 576, 16, 9);
				}
			});
		}
		return layer;
	}
}
