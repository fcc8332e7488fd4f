/*
 * Takes a video Uri in the background, saves a PNG thumbnail of it to a new file, renames the
 * video file to a generated name in the same folder, and reports to a handler. Context and Handler
 * are held weakly; without a context no work is done, and without a handler the result is dropped.
 * The handler receives WHAT_HANDLE_COMPLETE with a four-element result array as obj. obj is null
 * when there is no uri, no context, no thumbnail or the thumbnail cannot be written, and also on
 * cancellation.
 */
package com.priritra.hongchang.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.priritra.hongchang.util.HCImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoHandleTask extends AsyncTask<Uri, Integer, Object[]> {

    /**
     * Used both for completion and for cancellation; the receiver can tell success only by a
     * non-null obj.
     */
    public static final int WHAT_HANDLE_COMPLETE = 100000;

    private WeakReference<Handler> mHandler;

    private WeakReference<Context> mContext;

    public VideoHandleTask(Context context, Handler handler) {
        mHandler = new WeakReference<>(handler);
        mContext = new WeakReference<>(context);
    }

    @Override
    protected Object[] doInBackground(Uri... uris) {
        // Only the first uri is used; any further ones are ignored.
        if (uris.length > 0 && mContext.get() != null) {

            Bitmap thumbnail = HCImageUtil.getVideoThumbnail(mContext.get(), uris[0]);

            if (thumbnail != null) {
                File file = new File(HCImageUtil.createRandomImageFileName());
                FileOutputStream output = null;
                try {
                    output = new FileOutputStream(file);
                    // PNG is lossless, so Bitmap.compress ignores the quality value 90.
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 90, output);
                    output.flush();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Without a thumbnail the video is not taken, so it is left unrenamed.
                    file.delete();
                    return null;
                } finally {
                    // Runs on both the success and failure paths; errors while closing are
                    // ignored.
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                    }
                }

                // 重命名视频文件
                String videoFilePath = HCImageUtil.uri2FilePath(mContext.get(), uris[0], true);

                String newName = null;    // 新文件路径

                // Without a resolvable path the video is left alone and newName stays null, but
                // the thumbnail is still reported.
                if (!TextUtils.isEmpty(videoFilePath)) {
                    File videoFile = new File(videoFilePath);
                    String videoFileName = videoFile.getName();

                    // Example: "clip.mp4" gives "mp4"; a name with no dot gives lastIndexOf -1, so
                    // the whole name becomes the extension.
                    String extension = videoFileName.substring(videoFileName.lastIndexOf(".") + 1);

                    String newFileName = HCImageUtil.createRandomVideoFileName(extension);

                    // The new name stays in the same directory, so the rename is a move within one
                    // folder.
                    newName = videoFile.getParent() + "/" + newFileName;

                    // A failed rename leaves the video where it is, so that path is reported.
                    if (!videoFile.renameTo(new File(newName))) {
                        newName = videoFilePath;
                    }
                }

                // Result: source uri, original path, renamed path (null if there was no path, the
                // original one if the rename failed), and thumbnail path.
                return new Object[] {uris[0], videoFilePath, newName, file == null ? null : file.getAbsolutePath()};
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object[] result) {
        // Runs on the main thread after doInBackground, and also passes a null result on as obj.
        Handler handler = mHandler.get();
        if (handler != null) {
            Message msg = handler.obtainMessage(WHAT_HANDLE_COMPLETE, result);
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void onCancelled() {
        // Called instead of onPostExecute when the task is cancelled, so a handler still gets
        // WHAT_HANDLE_COMPLETE, with no obj.
        Handler handler = mHandler.get();
        if (handler != null) {
            handler.sendEmptyMessage(WHAT_HANDLE_COMPLETE);
        }
    }

}
