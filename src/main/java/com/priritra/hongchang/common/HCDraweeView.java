/*
 * Adds URL-loading helpers to a Fresco SimpleDraweeView that bound the decoded bitmap size. The
 * fixed-size path either hands the work to HCImageUtil.blurView when blur is requested, or builds
 * a resized ImageRequest and installs it as the view's controller. The non-fixed path passes every
 * argument, including the blur flag, to HCImageUtil.realAspectRatioImage.
 */
package com.priritra.hongchang.common;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.priritra.hongchang.util.HCImageUtil;

public class HCDraweeView extends SimpleDraweeView{

    public HCDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public HCDraweeView(Context context) {
        super(context);
    }

    public HCDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HCDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void loadFixedSizeImage(String url,int maxWidth,int maxHeight){
        // Same as the four-argument overload with blur turned off.
        loadFixedSizeImage(url,maxWidth,maxHeight,false);
    }
    
    public void loadFixedSizeImage(String url,int maxWidth,int maxHeight,boolean needBlur){
        if(needBlur){
            HCImageUtil.blurView(getContext(), this, url, maxWidth,maxHeight);
        }else{
            // ResizeOptions asks Fresco to downsample while decoding toward maxWidth by maxHeight,
            // which lowers memory use without changing the view's own layout size.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .setResizeOptions(new ResizeOptions(maxWidth, maxHeight))
                    .build();

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .build();
            // The new controller replaces any earlier one, so the latest call decides which image
            // the view shows.
            setController(controller);
        }
    }
    
    public void loadNonFixedSizeImage(String url,int maxWidth,int maxHeight,boolean needBlur){
        HCImageUtil.realAspectRatioImage(getContext(), this, url, maxWidth,maxHeight,needBlur);
    }
}
