package com.calvano.lib.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

/**
 * The picked image comes back to onActivityResult as the result Intent's data Uri.
 */
public class ImageUtil {

    /**
     * 从相册选择图片
     */
    public static void pickImageFromGallery(Activity activity, int requestCode) {
        activity.startActivityForResult(createPickImageIntent(), requestCode);
    }

    /**
     * Started from the fragment, so the result reaches the fragment's own onActivityResult.
     */
    public static void pickImageFromGallery(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(createPickImageIntent(), requestCode);
    }

    private static Intent createPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }
}
