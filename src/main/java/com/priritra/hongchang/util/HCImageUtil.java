/*
 * Gathers static helpers that pick, crop, compress and upload images and videos, and that show
 * images in Fresco views. Local files go into a "hongchang" folder on external storage and get
 * random UUID names. Every upload goes through one OSS client, built on first use and kept in a
 * static field. Each object key is a fresh UUID plus the file's extension, and
 * assembleAliyunFilePath turns such a key back into a URL. When Constant.SERVER is set, both the
 * endpoint and the URLs built from keys point at that server, so the endpoint and URL logic must
 * change together.
 */
package com.priritra.hongchang.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calvano.lib.util.ImageUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.postprocessors.BlurPostProcessor;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * 图片与视频：选取、裁剪、压缩、上传到OSS、显示
 */
public class HCImageUtil extends ImageUtil {
    /**
     * Trailing slashes are stripped, so assembleAliyunFilePath can join the endpoint and key with
     * exactly one "/". A server value ending in "/" or "//" loses all of them.
     */
    private static final String OSS_ENDPOINT = Constant.SERVER == null ? "http://oss-cn-hangzhou.aliyuncs.com"
            : Constant.SERVER.replaceAll("/+$", "");
    private static final String OSS_BUCKET = "hongchang";
    /**
     * Both credentials are read once, when the class loads, from system properties. The given
     * default is used when a property is absent, and changing a property later has no effect.
     */
    private static final String OSS_ACCESS_KEY_ID = System.getProperty("hongchang.oss.key", "unset");
    private static final String OSS_ACCESS_KEY_SECRET = System.getProperty("hongchang.oss.secret", "unset");

    /**
     * Built by the first upload and reused by every later one. It holds the application context,
     * so it can outlive any activity that triggered it.
     */
    private static OSSClient sOSSClient;

    /**
     * Runs mkdirs on every call and ignores its result. A folder that could not be made only shows
     * up later, as a failure to write a file into it.
     */
    private static File getFileDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "hongchang");
        dir.mkdirs();
        return dir;
    }

    /**
     * @return 新图片文件的绝对路径
     */
    public static String createRandomImageFileName() {
        // Only chooses a path; no file is created. This suits passing it as a camera or crop
        // output location.
        return new File(getFileDir(), UUID.randomUUID().toString() + ".jpg").getAbsolutePath();
    }

    /**
     * @return 新视频文件的文件名
     */
    public static String createRandomVideoFileName(String extension) {
        // Returns a bare name with no folder. The extension is used exactly as given, so passing
        // ".mp4" yields two dots.
        return UUID.randomUUID().toString() + "." + extension;
    }

    /**
     * For content URIs it reads the first row of the media store's DATA column, choosing the video
     * or image column by the flag. It returns null when the resolver gives no cursor or the cursor
     * has no rows. Any other scheme, such as file, returns the URI's path unchanged.
     */
    public static String uri2FilePath(Context context, Uri uri, boolean isVideo) {
        if (uri == null) return null;
        if ("content".equals(uri.getScheme())) {
            String column = isVideo ? MediaStore.Video.Media.DATA : MediaStore.Images.Media.DATA;
            Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor == null) return null;
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }
        return uri.getPath();
    }

    /**
     * 按最大宽高压缩图片到目标文件
     */
    public static boolean compressImage(String srcPath, String targetPath, int maxWidth, int maxHeight) {
        // Decodes in two passes: the first reads only the bounds, the second decodes with a
        // power-of-two sample size. Both limits must be positive; with a zero limit the loop
        // condition never fails.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more would still meet or exceed either limit.
        // For a 4000x3000 source with 1000x1000 limits: 4000/2=2000 gives 2, 4000/4=1000 gives 4,
        // then 4000/8=500 and 3000/8=375 are both below, so it stops at 4 and decodes 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth || options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) return false;
        // Writes JPEG at quality 80 and returns false on any write error. The bitmap is recycled
        // in every outcome. The target is opened before compressing, so a failure can leave an
        // empty or partial file behind.
        try (FileOutputStream out = new FileOutputStream(targetPath)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * getFrameAtTime with no time lets the retriever choose the frame. Returns null when the
     * source cannot be read. Errors from release are swallowed so they cannot replace the result.
     */
    public static Bitmap getVideoThumbnail(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static void pickVideoFromGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The camera writes the full photo to outPath, so the result intent may carry no data; the
     * caller reads the file at outPath itself.
     */
    public static void pickImageFromCamera(Activity activity, String outPath, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outPath)));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Asks the system crop screen for a square output of size x size, written as JPEG to out.
     * return-data is false, so the image comes back through the file and not inside the result
     * intent.
     */
    private static Intent createCropIntent(Uri src, File out, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    public static void cropImage(Activity activity, Uri src, File out, int size, int requestCode) {
        activity.startActivityForResult(createCropIntent(src, out, size), requestCode);
    }

    /**
     * Same as the Activity variant, except the fragment receives onActivityResult for requestCode.
     */
    public static void cropImage(Fragment fragment, Uri src, File out, int size, int requestCode) {
        fragment.startActivityForResult(createCropIntent(src, out, size), requestCode);
    }

    /**
     * 上传文件到OSS，回调不在主线程
     */
    public static void uploadFileToAliyun(Context context, File file, OSSProgressCallback<PutObjectRequest> progressCallback,
                                          OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
        // The client is created once, bound to the application context, and reused by every later
        // upload.
        if (sOSSClient == null) {
            sOSSClient = new OSSClient(context.getApplicationContext(), OSS_ENDPOINT,
                    new OSSPlainTextAKSKCredentialProvider(OSS_ACCESS_KEY_ID, OSS_ACCESS_KEY_SECRET));
        }
        // The key keeps everything from the last dot on: "a.b.jpg" gives "<uuid>.jpg". For a name
        // with no dot, lastIndexOf is -1, Math.max clamps it to 0, and the whole name is appended
        // after the UUID.
        String name = file.getName();
        PutObjectRequest request = new PutObjectRequest(OSS_BUCKET, UUID.randomUUID().toString()
                + name.substring(Math.max(0, name.lastIndexOf('.'))), file.getAbsolutePath());
        request.setProgressCallback(progressCallback);
        // Returns at once, and the generated key is not returned here. The completion callback
        // receives the request, which carries the key. Callbacks run on SDK threads, so they must
        // post to the main thread before touching views.
        sOSSClient.asyncPutObject(request, completedCallback);
    }

    /**
     * @return 已上传对象的访问地址
     */
    public static String assembleAliyunFilePath(String objectKey) {
        // 自定义域名的端点在根路径下存放对象
        if (Constant.SERVER != null) return OSS_ENDPOINT + "/" + objectKey;
        return OSS_ENDPOINT.replace("://", "://" + OSS_BUCKET + ".") + "/" + objectKey;
    }

    /**
     * The decode is downsampled to width x height before the radius-25 blur runs, so the blur
     * works on the smaller bitmap. Passing the old controller lets Fresco reuse it when the view
     * is rebound.
     */
    public static void blurView(Context context, SimpleDraweeView view, String url, int width, int height) {
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                        .setResizeOptions(new ResizeOptions(width, height))
                        .setPostprocessor(new BlurPostProcessor(25, context))
                        .build())
                .build());
    }

    /**
     * Unblurred form; the context comes from the view.
     */
    public static void realAspectRatioImage(SimpleDraweeView view, String url, int maxWidth, int maxHeight) {
        realAspectRatioImage(view.getContext(), view, url, maxWidth, maxHeight, false);
    }

    /**
     * 按图片真实宽高比显示，限制在最大宽高之内
     */
    public static void realAspectRatioImage(Context context, final SimpleDraweeView view, String url, final int maxWidth,
                                            final int maxHeight, boolean needBlur) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
        if (needBlur) builder.setPostprocessor(new BlurPostProcessor(25, context));
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(builder.build())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, android.graphics.drawable.Animatable animatable) {
                        // Skips missing or zero sizes so the division below cannot produce
                        // infinity. The view must already have layout params.
                        if (imageInfo == null || imageInfo.getWidth() == 0 || imageInfo.getHeight() == 0) return;
                        // Fits the image inside maxWidth x maxHeight at its own aspect ratio,
                        // scaling up or down as needed. An 800x400 image in a 300x300 box gives
                        // scale min(0.375, 0.75)=0.375, so the view becomes 300x150.
                        float scale = Math.min((float) maxWidth / imageInfo.getWidth(), (float) maxHeight / imageInfo.getHeight());
                        view.getLayoutParams().width = (int) (imageInfo.getWidth() * scale);
                        view.getLayoutParams().height = (int) (imageInfo.getHeight() * scale);
                        view.requestLayout();
                    }
                })
                .build());
    }

    /**
     * Sums the disk sizes of Fresco's main and small-image file caches; memory caches are not
     * counted. Fresco must already be initialised.
     */
    public static long getCacheSize() {
        return Fresco.getImagePipelineFactory().getMainFileCache().getSize()
                + Fresco.getImagePipelineFactory().getSmallImageFileCache().getSize();
    }

    public static void clearCache() {
        // Clears both the memory and disk caches of the pipeline.
        Fresco.getImagePipeline().clearCaches();
    }
}
