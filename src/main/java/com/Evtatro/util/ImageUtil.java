/*
 * Scales an image file down into a JPEG file of a requested size. imageScaleZoom has startZoom
 * decode the source with a whole-number subsampling factor to limit memory. It then crops and
 * scales the result to the target size and writes it through a file that getOrCreateFile ensures
 * exists.
 */
package com.Evtatro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageUtil {

	  /**
	   * The directory is everything before the last '/', so a path with no slash throws inside the
	   * try. In that case the method returns null, as it does on any I/O failure.
	   */
	  public static File getOrCreateFile(String strPath, Context context)
	  {
	    try
	    {
	      String str = strPath.substring(0, strPath.lastIndexOf("/"));
	      File dir = new File(str);
	      File file = new File(strPath);
	      // 检查目录是否存在，不存在则创建
	      if (!dir.exists())
	      {
	        dir.mkdirs();
	      }
	      if (!file.exists())
	      {
	        // 创建文件
	        file.createNewFile();
	      }
	      return file;
	    }
	    catch (Exception e)
	    {
	      return null;
	    }
	  }
	  public static void imageScaleZoom(String strPathSrc, String strPathDst,
	      int w, int h, int nQuality,Context context) throws Exception
	  {
	    Bitmap bitMap = startZoom(strPathSrc, w, h);
	    // 创建一个位图对象,此方法返回的是一个位图对象bitMap
	    int bitmapWidth = bitMap.getWidth();
	    int bitmapHeight = bitMap.getHeight();
	    // 下面这段代码按照w * h的尺寸截取位图
	    w = (w > bitmapWidth ? bitmapWidth : w);
	    h = (h > bitmapHeight ? bitmapHeight : h);
	    float scale = (float) bitmapWidth / bitmapHeight;
	    if (h <= 0) h = (int) (w / scale);
	    if (w <= 0) w = (int) (h * scale);

		try {
			  // extractThumbnail scales and center-crops to exactly w×h and recycles bitMap, so
			  // bitMap must not be used after this call.
			  Bitmap resizeBitmap = ThumbnailUtils.extractThumbnail(bitMap, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

			    try (FileOutputStream out = new FileOutputStream(getOrCreateFile(
			        strPathDst,context))) {
			    // 这个参数代表压缩的质量，最好的质量是一个最大值为100的整数，由于jpg是属于有损耗压缩，因此不要期望有太好的效果
			    if (resizeBitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, out))
			    {
			      out.flush();
			    }
			    }
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	  }
	  protected static Bitmap startZoom(String strPath, int w, int h)
	      throws Exception
	  {

	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // 这个isjustdecodearea如果为true将不分配尺寸，就是说这个decode方法返回的bitmap将会为空inJustDecodeBounds翻译成中文就是“只解码边界”的意思
	    options.inJustDecodeBounds = true;
	    // The file is opened twice because this first stream is consumed by the bounds-only pass.
	    InputStream is = new FileInputStream(strPath);
	    Bitmap btp = BitmapFactory.decodeStream(is, null, options);
	    is.close();
	    try
	    {
	      options.inJustDecodeBounds = false;
	      int be;
	      // Example: a 1600-pixel-wide source with w = 400 gives inSampleSize 4. With w ≤ 0 and h
	      // = 0 the division throws, the empty catch swallows it, and the default sample size of 1
	      // is kept.
	      if (w > 0)
	      {
	        be = options.outWidth / w;
	      }
	      else
	      {
	        be = options.outHeight / h;
	      }
	      options.inSampleSize = be;
	    }
	    catch (Throwable e)
	    {
	    }
	    // decode the actual pixels now that the bounds are known
	    is = new FileInputStream(strPath);
	    btp = BitmapFactory.decodeStream(is, null, options);
	    is.close();

	    return btp;
	  }
}
