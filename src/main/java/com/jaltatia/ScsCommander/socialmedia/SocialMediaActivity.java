package com.jaltatia.ScsCommander.socialmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.SelfVcardManager;
import com.jaltatia.ScsCommander.ui.ApplicationKillableActivity;

/**
 * Share media: the user's picture, taken with the camera, picked from the gallery or fetched from
 * a Facebook account, is published to the contacts as the own avatar. The screen shows the
 * current picture and offers the choices on opening and on a tap on the picture.
 */
public class SocialMediaActivity extends ApplicationKillableActivity {

    private static final int GALLERY_REQUEST = 1;
    private static final int PHOTO_REQUEST = 2;
    private static final int CROP_REQUEST = 3;

    private ImageView mAvatar;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showAvatar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_share_media_title);

        mAvatar = new ImageView(this);
        setContentView(mAvatar);
        showAvatar();
        mAvatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickAvatar();
            }
        });
        // The choices are anchored to the picture, so they open once it is laid out.
        mAvatar.post(new Runnable() {
            public void run() {
                pickAvatar();
            }
        });

        registerReceiver(mReceiver, new IntentFilter(SelfVcardManager.SELF_VCARD_AVAILABLE));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ScsCommander.getInstance().getSelfVcardManager().continueAvatarPickProcess(this, requestCode, resultCode, data);
    }

    private void pickAvatar() {
        ScsCommander app = ScsCommander.getInstance();
        app.getSelfVcardManager().startAvatarPickProcess(this, GALLERY_REQUEST, PHOTO_REQUEST, CROP_REQUEST, mAvatar, app.getValidateCerts());
    }

    private void showAvatar() {
        Bitmap avatar = ScsCommander.getInstance().getSelfVcardManager().getOwnAvatar();
        if (avatar != null) {
            mAvatar.setImageBitmap(avatar);
        } else {
            mAvatar.setImageResource(R.drawable.default_avatar);
        }
    }
}
