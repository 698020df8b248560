package com.geniatech.dvbcodec.hwui;

/*
 * Stand-in for the vendor's hardware-decoding renderer view, which can't be had here: it behaves as
 * the software one (ui.VideoGLSurfaceView), rendering nothing.
 */

import android.content.Context;
import android.util.AttributeSet;

import com.geniatech.dvbcodec.ui.VideoGLSurfaceView;

public class VideoGLSurfaceHWView extends VideoGLSurfaceView {
	public VideoGLSurfaceHWView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static int ChangeChannel(int start, VideoGLSurfaceHWView view, int layer, int flags) {
		return VideoGLSurfaceView.ChangeChannel(start, view, layer);
	}
}
