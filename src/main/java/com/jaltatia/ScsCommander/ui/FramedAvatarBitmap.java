package com.jaltatia.ScsCommander.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jaltatia.ScsCommander.AvatarCacheManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

/**
 * Utility class for placing an avatar into decorative frames.
 */
public class FramedAvatarBitmap
{
    /** The log tag */
    private static final String TAG = "ScsCommander";

    /** Logger of local use */
    private static ScsLog Log = new ScsLog(FramedAvatarBitmap.class);
    
    /**
     * The possible types of frames, each instance holding the width of the frame,
     * the frame padding and the frame drawable resource.
     */
    public static enum FrameType
    {
        /**
         * NONE has width 0 and resource -1. getFramedAvatar returns before using them, so they are
         * never decoded or divided by.
         */
        NONE    (0   , 0 , 0, -1),
        WHITE_FRAME (100 , 8 , 8, R.drawable.avatar_frame),
        WHITE_FRAME_WITH_SHADOW (160,70, 26, R.drawable.avatar_frame_with_shadow);
        
        // the width of the frame in the generated image
        private float mWidthInTruePixels;
        private int mFramePaddingWidthInTruePixels;
        private int mFramePaddingHeightInTruePixels;
        private int mDrawableResource;
        
        private FrameType(float widthInTruePixels, int framePaddingWidthInTruePixels, int framePaddingHeightInTruePixels, int drawableResource)
        {
            mWidthInTruePixels = widthInTruePixels;
            mFramePaddingWidthInTruePixels = framePaddingWidthInTruePixels;
            mFramePaddingHeightInTruePixels = framePaddingHeightInTruePixels;
            mDrawableResource = drawableResource;
        }
        
        public float getWidthInTruePixels()
        {
            return mWidthInTruePixels;
        }

        public int getFramePaddingWidthInTruePixels()
        {
            return mFramePaddingWidthInTruePixels;
        }

        public int getFramePaddingHeightInTruePixels()
        {
            return mFramePaddingHeightInTruePixels;
        }
        
        public int getDrawableResource()
        {
            return mDrawableResource;
        }
    }
    
    /**
     * Utility method for creating a framed bitmap.
     * 
     * @param origAvatarBitmap avatar image to frame
     * @param frameType        one of the frames available in the FrameType enum
     * @return a BitmapDrawable composed of the avatar in the requested frame
     * 
     */
    public static BitmapDrawable getFramedAvatar(Bitmap origAvatarBitmap,
                                                 FrameType frameType)
    {
        // NONE skips the frame and returns the avatar at its own size, falling back to the default
        // avatar when null.
        if (frameType == FrameType.NONE)
        {
            if (origAvatarBitmap == null)
            {
                origAvatarBitmap = BitmapFactory.decodeResource(ScsCommander.getInstance().getResources(), R.drawable.default_avatar);
            }
            return new BitmapDrawable(origAvatarBitmap); 
        }
        
        // The output size is taken from the decoded frame drawable, not from the avatar.
        Bitmap avatarFrame = BitmapFactory.decodeResource(ScsCommander.getInstance().getResources(), frameType.getDrawableResource());

        Log.d(TAG, "getFramedAvatar: avatarFrame: " + avatarFrame + "; frameType: " + frameType + "frameType.getDrawableResource(): " + frameType.getDrawableResource());

        Bitmap framedAvatarBitmap = Bitmap.createBitmap(avatarFrame.getWidth(),
                                                        avatarFrame.getHeight(),
                                                        Bitmap.Config.ARGB_8888);
        
        // Padding values are expressed against the frame's reference width, and this factor maps
        // them onto the decoded frame bitmap. For example, a WHITE_FRAME decoded 150 px wide gives
        // 150 / 100 = 1.5.
        float conversionFactorFromFrameSizeToBitmapSize =
                                            framedAvatarBitmap.getWidth()
                                            / frameType.getWidthInTruePixels();
        
        Canvas canvas = new Canvas(framedAvatarBitmap);
        canvas.drawBitmap(avatarFrame, 0 , 0, null);

        // A null avatar is replaced by the default avatar, so every frame holds an image.
        if (origAvatarBitmap == null)
        {
            origAvatarBitmap = BitmapFactory.decodeResource(ScsCommander.getInstance().getResources(), R.drawable.default_avatar);
        }

        // The avatar fills the frame minus its padding. With a factor of 1.5, WHITE_FRAME yields
        // 150 - 8*1.5 = 138 px. The height also uses the width-based factor.
        int width = (int) (framedAvatarBitmap.getWidth() - frameType.getFramePaddingWidthInTruePixels() * conversionFactorFromFrameSizeToBitmapSize);
        int height= (int) (framedAvatarBitmap.getHeight() - frameType.getFramePaddingHeightInTruePixels() * conversionFactorFromFrameSizeToBitmapSize);

        Bitmap scaledAvatarBitmap = Bitmap.createScaledBitmap(origAvatarBitmap, width, height, true);

        // Halving the padding centres the avatar. WHITE_FRAME_WITH_SHADOW at factor 1 offsets it
        // by 35 and 13 px. The avatar is drawn after the frame, so it covers the frame's interior.
        canvas.drawBitmap(scaledAvatarBitmap,
                          ( frameType.getFramePaddingWidthInTruePixels() / 2) * conversionFactorFromFrameSizeToBitmapSize,
                          ( frameType.getFramePaddingHeightInTruePixels() / 2) * conversionFactorFromFrameSizeToBitmapSize,
                          null);
        return new BitmapDrawable(framedAvatarBitmap);
    }

    /**
     * Utility method for setting an avatar image in a specific frame.
     * 
     * @param avatarBitmapKey    the avatar cache key of the avatar image to frame
     * @param frameType          one of the frames available in the FrameType enum
     * @return a BitmapDrawable composed of the avatar in the requested frame
     * 
     */
    public static BitmapDrawable getFramedAvatar(String avatarBitmapKey,
                                                 FrameType frameType)
    {
        AvatarCacheManager avatarCacheManager = ScsCommander.getInstance().getAvatarCacheManager();
        // A null key skips the cache lookup and yields the default avatar.
        Bitmap origAvatarBitmap = (null != avatarBitmapKey ? avatarCacheManager.getAvatar(avatarBitmapKey) : null);
        
        return getFramedAvatar(origAvatarBitmap, frameType);
    }

    /**
     * Utility method for setting an avatar image in a specific frame.
     * 
     * @param avatarBitmapId    the Id of the avatar drawable resource to frame
     * @param frameType         one of the frames available in the FrameType enum
     * @return a Drawable composed of the avatar in the requested frame
     * 
     */
    public static Drawable getFramedAvatar(int avatarBitmapId,
                                           FrameType frameType)
    {
        Bitmap origAvatarBitmap = BitmapFactory.decodeResource(ScsCommander.getInstance().getResources(), avatarBitmapId);
        
        return getFramedAvatar(origAvatarBitmap, frameType);
    }

    /**
     * Utility method for setting an avatar image in a specific frame.
     * 
     * @param origAvatar    the avatar Drawable to frame
     * @param frameType         one of the frames available in the FrameType enum
     * @return a Drawable composed of the avatar in the requested frame
     * 
     */
    public static Drawable getFramedAvatar(Drawable origAvatar, FrameType frameType)
    {
        if (origAvatar != null)
        {
            // The cast requires a BitmapDrawable; any other Drawable subclass throws
            // ClassCastException.
            return getFramedAvatar(((BitmapDrawable) origAvatar).getBitmap(), frameType);
        }
        else
        {
            return getFramedAvatar(R.drawable.default_avatar, frameType);
        }
    }
}
