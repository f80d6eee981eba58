/*
 * Holds one contact resource's map marker: its location, its normalized full JID and bare JID, and
 * a composite bitmap whose colors follow the resource's XMPP presence and which embeds the cached
 * avatar picture. The bitmap is built in the constructor and again on each updatePresenceState
 * call. getMarker hands back that same drawable with state and bounds applied. getPoint returns
 * the point that setLocation keeps in step with the stored location.
 */
package com.jaltatia.ScsCommander.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.tools.ScsJidStringUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Model for single user marker
 *
 */
public class AvatarOverlayItem extends OverlayItem
{
    private Context mContext;
    private String mFullJidConstPart;
    private String mBareJid;
    private BitmapDrawable mAvatarMarker;
    /**
     * Kept in step with mLocation by setLocation and returned by getPoint, so a location update
     * moves the marker without creating a new item.
     */
    private GeoPoint mGeoPoint;
    private ScsLocation mLocation;

    public AvatarOverlayItem(ScsLocation location,
        String title, String snippet, Context context, String fullJid)
    {
        // The base class gets the point too, but getPoint is overridden to read mGeoPoint instead.
        super(MapScreen.getGeoPoint(location), title, snippet);
        setLocation(location);
        mContext = context;
        mFullJidConstPart = ScsJidStringUtils.getConstantFullJid(fullJid);
        mBareJid = StringUtils.parseBareAddress(fullJid);
        // Built last because generateAvatarPlacemark reads mContext, mFullJidConstPart and
        // mBareJid set just above.
        mAvatarMarker = generateAvatarPlacemark();
    }

    void setLocation(ScsLocation location)
    {
        mLocation = location;
        mGeoPoint = MapScreen.getGeoPoint(location);
    }

    ScsLocation getLocation()
    {
        return mLocation;
    }

    private BitmapDrawable generateAvatarPlacemark()
    {
        // Falls back to offline art when there is no agent or it has no presence for this
        // resource.
        XmppPresence scsAgentPr = XmppPresence.OFFLINE;

        ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        if (scsAgent != null)
        {
            Presence p = scsAgent.getResourceXmppPresence(mFullJidConstPart);
            if (p != null)
            {
                scsAgentPr = XmppPresence.fromSmackPresence(p);
            }
        }

        Bitmap bitmapTop, bitmapBottom;
        // AWAY and EXTENDED_AWAY share the away art; any presence other than the listed ones gets
        // the offline art.
        switch(scsAgentPr)
        {
            case AVAILABLE:
                bitmapTop = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.blank_map_placemark_top_available);
                bitmapBottom = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.blank_map_placemark_bottom_available);
                break;
            case AWAY:
            case EXTENDED_AWAY:
                bitmapTop = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.blank_map_placemark_top_away);
                bitmapBottom = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.blank_map_placemark_bottom_away);
                break;
            case DO_NOT_DISTURB:
                bitmapTop = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.blank_map_placemark_top_dnd);
                bitmapBottom = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.blank_map_placemark_bottom_dnd);
                break;
            default:
                bitmapTop = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.blank_map_placemark_top_offline);
                bitmapBottom = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.blank_map_placemark_bottom_offline);
                break;
        }

        // The canvas is as wide as the top image and as tall as top and bottom stacked, e.g. a
        // 100x120 top and a 100x30 bottom give 100x150.
        Bitmap result = Bitmap.createBitmap(bitmapTop.getWidth(), bitmapTop.getHeight() + bitmapBottom.getHeight(),
            Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(result);
        c.drawBitmap(bitmapTop, 0, 0, null);

        Bitmap avatarBmp = ScsCommander.getInstance().getAvatarCacheManager().getAvatar(mBareJid);
        final int AVATAR_LEFT_TOP_OFFSET = 18;
        if (avatarBmp != null)
        {
            // The avatar is scaled to fit inside the top image, inset 18 px on every side: a
            // 100x120 top gives a 64x84 avatar drawn at (18,18).
            avatarBmp = Bitmap.createScaledBitmap(avatarBmp, bitmapTop.getWidth() - AVATAR_LEFT_TOP_OFFSET * 2,
                bitmapTop.getHeight() - AVATAR_LEFT_TOP_OFFSET * 2, false);
            c.drawBitmap(avatarBmp, AVATAR_LEFT_TOP_OFFSET, AVATAR_LEFT_TOP_OFFSET, null);
        }

        // The bottom image goes directly under the top one, at y equal to the top's height.
        c.drawBitmap(bitmapBottom, 0, bitmapTop.getHeight(), null);

        return new BitmapDrawable(result);
    }

    @Override
    public Drawable getMarker(int stateBitset)
    {
        // The same drawable is returned on every call, so its state and bounds are reapplied each
        // time before it is handed out.
        OverlayItem.setState(mAvatarMarker, stateBitset);
        AvatarItemizedOverlay.boundDrawableToCenterBottom(mAvatarMarker);
        return mAvatarMarker;
    }

    @Override
    public GeoPoint getPoint()
    {
        return mGeoPoint;
    }

    /**
     * Regenerates the marker so that it reflects the current presence.
     */
    public void updatePresenceState(XmppPresence scsAgentPr)
    {
        // Rebuilds the whole bitmap, so both the presence art and the cached avatar are read
        // again.
        mAvatarMarker = generateAvatarPlacemark();
    }

    public String getDisplayName()
    {
        ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        // Returns null when no agent is available.
        if (scsAgent != null)
            return scsAgent.getRosterDisplayNameFromJid(mBareJid);

        return null;
    }

    public String getFullJid()
    {
        // Returns the normalized form computed in the constructor, not the string that was passed
        // in.
        return mFullJidConstPart;
    }

    public String getBareJid()
    {
        return mBareJid;
    }
}
