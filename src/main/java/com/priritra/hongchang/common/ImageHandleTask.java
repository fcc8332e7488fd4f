/*
 * Prepares a picked image off the main thread by writing it to a new file and reporting back
 * through a Handler. doInBackground resolves the first Uri to a file path. Files over 1 MB are
 * compressed through HCImageUtil, and smaller ones are copied byte for byte; the task returns the
 * source Uri and the new path, or null. The result arrives as the obj of a WHAT_HANDLE_COMPLETE
 * message. Cancellation sends the same what with no obj, so the receiver must treat a null obj as
 * no result.
 */
package com.priritra.hongchang.common;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.priritra.hongchang.util.HCImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageHandleTask extends AsyncTask<Uri, Integer, Object[]> {
    /**
     * The what value used both for finished results and for cancellation.
     */
    public static final int WHAT_HANDLE_COMPLETE = 100000;

    /**
     * Held weakly so the task does not keep a closed screen alive; work is skipped or the result
     * dropped once the referent is gone.
     */
    private WeakReference<Handler> mHandler;
    private WeakReference<Context> mContext;

    public ImageHandleTask(Context context,Handler handler) {
        mHandler = new WeakReference<Handler>(handler);
        mContext = new WeakReference<Context>(context);
    }

    @Override
    protected Object[] doInBackground(Uri... params) {
        // Without a Uri, or once the context is gone, the task returns null.
        if (params.length > 0 && mContext.get() != null) {
            // The destination name is generated before the source is resolved.
            String targetFilePath = HCImageUtil.createRandomImageFileName();
            String path = HCImageUtil.uri2FilePath(mContext.get(), params[0],false);
            // If the Uri resolves to no path, the task returns null.
            if(!TextUtils.isEmpty(path)){
                File originImage = new File(path);
                // images over 1 MB are compressed, smaller ones are copied as they are
                if(originImage.length()>1024*1024){
                    // The cutoff is strict, so a file of 1,048,577 bytes is compressed and one of
                    // exactly 1,048,576 bytes is copied; a false return from compressImage makes
                    // the result null.
                    boolean isCompressSuccess = HCImageUtil.compressImage(path, targetFilePath, 768, 1024);
                    targetFilePath = isCompressSuccess?targetFilePath:null;
                }else {
                    FileInputStream is = null;
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(new File(targetFilePath));
                        is = new FileInputStream(new File(path));

                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while copying clears the path, so the task returns null.
                        targetFilePath = null;
                    } finally {
                        // Both streams are closed here; errors while closing are ignored and do
                        // not change the result.
                        try {
                            if (os != null) {
                                os.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e1) {
                        }
                    }
                }
                if(targetFilePath!=null) {
                    // The first element is the source Uri and the second is the new file path.
                    return new Object[] {params[0], targetFilePath};
                }else{
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object[] result) {
        Handler handler = mHandler.get();
        if(handler!=null){
            // The result, which may be null, travels as the message obj.
            handler.sendMessage(handler.obtainMessage(WHAT_HANDLE_COMPLETE, result));
        }
    }

    @Override
    protected void onCancelled() {
        Handler handler = mHandler.get();
        if(handler!=null){
            // An empty message carries no obj, so it looks the same as a null result.
            handler.sendEmptyMessage(WHAT_HANDLE_COMPLETE);
        }
    }
}
