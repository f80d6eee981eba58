/*
 * A custom horizontal bar that inflates the topbar layout and switches between an action-bar mode
 * (back arrow, logo, presence icon and text) and a selection mode (check mark and selected-item
 * count). Each mode keeps its own ordered list of button descriptors. Every add, insert, update,
 * remove, mode change or limit change ends in repaintButtons, which binds the current mode's
 * visible descriptors onto a fixed pool of icon views and shows an overflow button when they don't
 * all fit. Taps on icons, overflow menu items, the back area, the presence area and the check mark
 * become button ids or events passed to every registered TopBarEventListener. An optional status
 * provider drives a warning indicator, shown only in action-bar mode, that opens a dialog with
 * linkified details.
 */
package com.jaltatia.ScsCommander.ui.topbar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.tools.FriendlyDateFormatter;
import com.jaltatia.ScsCommander.ui.custom.PresenceIconSelector;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * The only constructor takes a Context and an AttributeSet, so the bar is built by layout
 * inflation or with an explicit attribute set. All child views are found and wired in that
 * constructor before any public method can run.
 */
public class TopBar extends LinearLayout
{
    // Get a logger Object
    private static ScsLog Log = new ScsLog(TopBar.class);
    
    /**
     * Each slot has a 32 dip square image area. The margins below are applied as padding inside
     * the slot, so a slot measures 40 dip wide (32+4+4) and 48 dip tall (32+8+8).
     */
    private static final int ACTION_BUTTON_WIDTH_IN_DIP  = 32;
    private static final int ACTION_BUTTON_HEIGHT_IN_DIP = 32;
    private static final int ACTION_BUTTON_TOP_MARGIN_IN_DIP    = 8;
    private static final int ACTION_BUTTON_BOTTOM_MARGIN_IN_DIP = 8;
    private static final int ACTION_BUTTON_LEFT_MARGIN_IN_DIP   = 4;
    private static final int ACTION_BUTTON_RIGHT_MARGIN_IN_DIP  = 4;
    /**
     * Position sentinels for insertActionButton and insertSelectionButton: 0 prepends and -1
     * appends. Any other value is used as a list index.
     */
    public final static int POSITION_FIRST = 0;
    public final static int POSITION_LAST  = -1;
    
    /**
     * Chooses which header layout and which button list are live. Both modes share the same icon
     * views and the same overflow button.
     */
    public enum TopBarMode
    {
        ACTION_BAR,
        SELECTION_MODE
    }

    /**
     * One bar button. The id is the key for duplicate checks, updates, removals and click reports.
     * The drawable fills an icon slot, and the label is used only as the overflow menu title. An
     * invisible descriptor stays in its list but is skipped when painting and when building the
     * overflow menu.
     */
    public static class TopBarButtonDescriptor implements Parcelable
    {
        private int     mId;
        private String  mLabel;
        private int     mDrawableResource;
        private boolean mIsLongClickable;
        private boolean mIsVisible;
        
        
        public TopBarButtonDescriptor( int id, String label, int drawableResource, boolean bIsLongClickable, boolean bIsVisible )
        {
            mId = id;
            mLabel = label;
            mDrawableResource = drawableResource;
            mIsLongClickable = bIsLongClickable;
            mIsVisible = bIsVisible;
        }
        
        
        public int          getId()         { return mId;             }
        public String       getLabel()      { return mLabel;          }
        /**
         * Setters change only the stored object and do not repaint. Pass the descriptor to
         * updateActionButton or updateSelectionButton to refresh the bar.
         */
        public void         setLabel(String label) { mLabel = label; }
        public int          getDrawableResource() { return mDrawableResource; }
        public boolean      isLongClickable() { return mIsLongClickable;}
        public boolean      isVisible() { return mIsVisible; }
        public void         setIsVisible( boolean isVisible ) { mIsVisible = isVisible; }
        public void         setDrawableResource( int drawableId ) { mDrawableResource = drawableId; }


        // PARCELABLE INTERFACE IMPLEMENTATION
        public TopBarButtonDescriptor(Parcel in)
        {
            readFromParcel(in);
        }

        public int describeContents()
        {
            return 0;
        }

        /**
         * The write order here must match readFromParcel exactly. The two booleans travel as ints:
         * 1 for true, 0 for false.
         */
        public void writeToParcel(Parcel out, int iFlags)
        {
            out.writeInt(mId);
            out.writeString( mLabel );
            out.writeInt( mDrawableResource );
            out.writeInt( mIsLongClickable ? 1 : 0 );
            out.writeInt( mIsVisible      ? 1 : 0 );
        }

        public void readFromParcel(Parcel in)
        {
            mId               = in.readInt();
            mLabel            = in.readString();
            mDrawableResource = in.readInt();
            // Any value other than 1 reads back as false.
            mIsLongClickable  = (in.readInt() == 1);
            mIsVisible        = (in.readInt() == 1);
        }

        /**
         * Used by the Android framework to rebuild descriptors from a Parcel, for example when
         * they are stored in a Bundle.
         */
        public static final Parcelable.Creator<TopBarButtonDescriptor> CREATOR =
                                              new Parcelable.Creator<TopBarButtonDescriptor>()
        {
            public TopBarButtonDescriptor createFromParcel(Parcel in)
            {
                return new TopBarButtonDescriptor(in);
            }

            public TopBarButtonDescriptor[] newArray(int size)
            {
                return new TopBarButtonDescriptor[size];
            }
        };
    }
    
    /**
     * Holder returned by ApplicationStatusTextProvider for the status dialog. title becomes the
     * dialog title. timestampPrefixId is a string resource that receives the formatted timestamp
     * as its single format argument, or -1 for none. details is appended after the timestamp line.
     */
    public static class ApplicationStatusDetails
    {
        public String title;
        public int timestampPrefixId;
        public Date timestamp;
        public String details;
        
        public ApplicationStatusDetails( String title, int timestampPrefixId, Date timestamp, String details )
        {
            this.title              = title;
            this.timestampPrefixId  = timestampPrefixId;
            this.timestamp          = timestamp;
            this.details            = details;
        }
    }
    
    /**
     * Queried each time the status indicator is tapped, so the dialog shows the details current at
     * that moment rather than when the provider was set.
     */
    public interface ApplicationStatusTextProvider
    {
        public ApplicationStatusDetails getApplicationStatusText();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Member data fields
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private Context                mContext;
    /**
     * Holds the icons and the overflow button. It stays GONE whenever the current mode has no
     * visible buttons.
     */
    private View                   mButtonRow                     = null;
    private ViewGroup              mActionBarModeLayout           = null;
    private ImageView              mBackArrow                     = null;
    private LinearLayout           mBackNavigationLayout          = null;
    private ImageView              mLogoImage                     = null;
    private ImageView              mPresenceIcon                  = null;
    private TextView               mPresenceText                  = null;
    private ViewGroup              mSelectionModeLayout           = null;
    private ImageView              mSelectionCheckMark            = null;
    private TextView               mSelectionCountText            = null;
    private ImageView              mApplicationStateIndicator     = null;
    /**
     * Fixed pool of icon slots, created once in the constructor. repaintButtons rebinds these
     * views rather than adding or removing any.
     */
    private ImageView[]            mButtonViews                   = null;
    private ImageView              mOverFlowButton                = null;
    private View                   mProgressIndicator             = null;
    /**
     * Equals the length of mButtonViews once the constructor has run. The per-mode limits below
     * are clamped to it, so repaintButtons never needs more slots than exist.
     */
    private int                    mAbsoluteMaxVisibleButtons     = -1;
    private int                    mMaxVisibleActionButtons       = -1;
    private int                    mMaxVisibleSelectionButtons    = -1;
    /**
     * Null only until the constructor calls enforceNewMode.
     */
    private TopBarMode             mTopBarMode                    = null;
    /**
     * Descriptors for each mode in display order, hidden ones included. An id is unique within one
     * list, but the two lists may share ids.
     */
    private LinkedList<TopBarButtonDescriptor>   mActionButtonDescriptors     = new LinkedList<TopBarButtonDescriptor>();
    private LinkedList<TopBarButtonDescriptor>   mSelectionButtonDescriptors  = new LinkedList<TopBarButtonDescriptor>();
    
    
    /**
     * Bit flags built from the PREF_ constants below, which can be combined; for example, 3 sets
     * both.
     */
    private int           mActionModePreferences     = 0;
    /**
     * The overflow menu lists every visible button, including those already shown as icons,
     * instead of only the ones that did not fit.
     */
    public  final static  int  PREF_REPEAT_ICONIFIED_BUTTONS_IN_OVERFLOW_MENU    = 1;
    /**
     * Overflow menu items get the button's drawable as well as its label.
     */
    public  final static  int  PREF_SHOW_ICONS_IN_OVERFLOW_MENU                  = 2;

    /**
     * Same PREF_ flags as the action-mode preferences, applied while in selection mode.
     */
    private int           mSelectionModePreferences     = 0;
    
    /**
     * The indicator is shown only when this is true and the bar is in action-bar mode.
     */
    private boolean                       mbApplicationIsInTrouble  = false;
    private ApplicationStatusTextProvider mApplicationStatusTextProvider;
    
    
    /**
     * Builds the dialog from a fresh provider call; with no provider set, a tap does nothing. The
     * message is the timestamp line, a blank line, then the details, and each part is skipped when
     * missing or empty. For example, a timestamp with a prefix and details "x" give "<prefix with
     * date>\n\nx", while details alone give just "x".
     */
    protected void showApplicationStateDialog()
    {
        if( mApplicationStatusTextProvider != null )
        {
            ApplicationStatusDetails applicationStatusDetails = mApplicationStatusTextProvider.getApplicationStatusText();
            
            AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
            
            builder.setTitle( applicationStatusDetails.title );
            
            String  message = "";
            Date    timestamp = applicationStatusDetails.timestamp;
            // A timestamp is shown only together with a prefix resource; a prefix id of -1
            // suppresses the timestamp line.
            if( timestamp != null && applicationStatusDetails.timestampPrefixId != -1 )
            {
                String friendlyDateString = FriendlyDateFormatter.getFriendlyDateString( timestamp, getResources(), true, true );
                // The friendly date string is passed as the format argument of the prefix
                // resource.
                message = getResources().getString( applicationStatusDetails.timestampPrefixId, friendlyDateString );
            }
            
            // The separator is added only when both parts are non-empty, so a lone part never
            // starts or ends with blank lines.
            if( (message != null && message.length() > 0) && 
                (applicationStatusDetails.details != null && applicationStatusDetails.details.length() > 0 ))
            {
                message += "\n\n";
            }
            
            if( applicationStatusDetails.details != null && applicationStatusDetails.details.length() > 0 )
            {
                message += applicationStatusDetails.details;
            }
            
            SpannableString spannableString = new SpannableString( message );
            // Web URLs in the text become link spans. They only respond to taps once the movement
            // method below is installed.
            Linkify.addLinks( spannableString, Linkify.WEB_URLS );
            
            builder.setMessage( spannableString );
            
            // A null listener means the Close button just dismisses the dialog.
            builder.setNegativeButton( R.string.close, null);
            
            AlertDialog alertDialog = builder.show();
            
            // The message view exists only after show(), so link handling is installed afterwards.
            // Without LinkMovementMethod the links would be styled but not tappable.
            TextView textView = (TextView)alertDialog.findViewById( android.R.id.message );
            if( textView != null )
            {
                textView.setMovementMethod( LinkMovementMethod.getInstance() );
            }
        }
    }


    /**
     * Stores both values and refreshes the indicator for the current mode. The provider is not
     * called here, only when the indicator is tapped.
     */
    public void setApplicationStatusInformation( boolean bIsInTrouble, ApplicationStatusTextProvider applicationStatusTextProvider )
    {
        mbApplicationIsInTrouble = bIsInTrouble;
        mApplicationStatusTextProvider = applicationStatusTextProvider;
        setApplicationStateIndicatorForMode( mTopBarMode );
    }
    
    
    /**
     * Clamped to the slot count: 6 becomes 4, and 2 stays 2. A repaint happens now only in
     * action-bar mode. Otherwise the limit applies on the next switch back, because enforceNewMode
     * always repaints.
     */
    public void setNumberOfActionButtonsToShowAsIcons( int iCountOfIconsToShow )
    {
        mMaxVisibleActionButtons = (iCountOfIconsToShow > mAbsoluteMaxVisibleButtons)?
                                      mAbsoluteMaxVisibleButtons : iCountOfIconsToShow;
                                                      
        if( mTopBarMode == TopBarMode.ACTION_BAR )
        {
            repaintButtons();
        }
    }
    
    
    /**
     * These flags affect only the overflow menu, which is rebuilt on each tap. The repaint keeps
     * the bar current while in action-bar mode.
     */
    public void setActionModePreferences( int preferences )
    {
        mActionModePreferences = preferences;
        if( mTopBarMode == TopBarMode.ACTION_BAR )
        {
            repaintButtons();
        }     
    }


    /**
     * Same clamping as the action-bar limit, applied to the selection list. A repaint happens only
     * when selection mode is showing.
     */
    public void setNumberOfSelectionButtonsToShowAsIcons( int iCountOfIconsToShow )
    {
        mMaxVisibleSelectionButtons = (iCountOfIconsToShow > mAbsoluteMaxVisibleButtons)?
                                      mAbsoluteMaxVisibleButtons : iCountOfIconsToShow;
                                                      
        if( mTopBarMode == TopBarMode.SELECTION_MODE )
        {
            repaintButtons();
        }
    }
    
    
    /**
     * Same role as setActionModePreferences, for the selection-mode overflow menu.
     */
    public void setSelectionModePreferences( int preferences )
    {
        mSelectionModePreferences = preferences;
        if( mTopBarMode == TopBarMode.SELECTION_MODE )
        {
            repaintButtons();
        }     
    }


    /**
     * Setting the current mode again is a no-op. Otherwise the layouts, indicator, styling and
     * buttons are all refreshed.
     */
    public void setMode( TopBarMode newTopBarMode )
    {
        if( newTopBarMode != mTopBarMode )
        {
            enforceNewMode( newTopBarMode );
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Event management
    /////////////////////////////////////////////////////////////////////////////////////////////////
    
    private HashSet<TopBarEventListener> mEventListeners = new HashSet<TopBarEventListener>();
    
    
    /**
     * Listeners are kept in a HashSet, so registering the same listener twice keeps one entry, and
     * callbacks run in no defined order. Announcements iterate the set directly, so a listener
     * must not add or remove listeners from inside a callback.
     */
    public void setTopBarEventListener( TopBarEventListener listener )
    {
        mEventListeners.add( listener );
    }
    
    
    public void removeTopBarEventListener( TopBarEventListener listener )
    {
        mEventListeners.remove( listener );
    }

    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Toolbar slinging
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public void showProgressIndicator()
    {
        // Changes visibility only; the indicator's background follows the mode through
        // applyStyleForMode.
        mProgressIndicator.setVisibility(View.VISIBLE);
    }
    
     
    public void hideProgressIndicator()
    {
        mProgressIndicator.setVisibility(View.GONE);
    }
    
     
    public void showBackArrow()
    {
        // The back area gets its pressable background together with the arrow. Taps on that area
        // are announced only while the arrow is visible.
        mBackArrow.setVisibility(View.VISIBLE);
        mBackNavigationLayout.setBackgroundResource(R.drawable.top_bar_action_bar_mode_bk_selector);
    }
    
    
    public void hideBackArrow()
    {
        // INVISIBLE keeps the arrow's space so the logo does not shift. The plain background makes
        // the area no longer look pressable.
        mBackArrow.setVisibility(View.INVISIBLE);
        mBackNavigationLayout.setBackgroundResource(R.drawable.ab_solid_dark_holo);
    }
    
    
    public boolean isBackArrowVisible()
    {
        return (mBackArrow.getVisibility() == View.VISIBLE);
    }
    
    
    /**
     * The logo starts GONE in the constructor; each setLogo variant sets the image and reveals it.
     */
    public void setLogo( int drawableId )
    {
        mLogoImage.setImageResource( drawableId );
        mLogoImage.setVisibility(View.VISIBLE);
    }
    
    
    public void setLogo( Bitmap bitmap )
    {
        mLogoImage.setImageBitmap( bitmap );
        mLogoImage.setVisibility(View.VISIBLE);
    }
    
    
    public void setLogo( Drawable drawable )
    {
        mLogoImage.setImageDrawable( drawable );
        mLogoImage.setVisibility(View.VISIBLE);
    }
    
    
    public void setPresenceState( XmppPresence presence )
    {
        // PresenceIconSelector maps the presence to a drawable. The icon starts GONE and becomes
        // visible on the first call.
        int drawableId = PresenceIconSelector.getDrawableFromPresenceState( presence );
        mPresenceIcon.setImageResource( drawableId );
        mPresenceIcon.setVisibility( View.VISIBLE );
    }
    
    
    public void setPresenceStatusMessage( String statusMessage )
    {
        // The text view starts GONE and is revealed on the first status message.
        mPresenceText.setText( statusMessage );
        mPresenceText.setVisibility( View.VISIBLE );
    }
    
    
    /**
     * Picks the none, singular or plural string. For example, 5 formats the plural resource with 5
     * as its argument. Any other count, negatives included, takes the plural branch.
     */
    public void setSelectionCount( int iCount )
    {
        if( iCount == 0 )
        {
            mSelectionCountText.setText( R.string.generic_selected_text_none );
        }
        else if( iCount == 1 )
        {
            mSelectionCountText.setText( R.string.generic_selected_text_singular );
        }
        else
        {
            mSelectionCountText.setText( mContext.getString( R.string.generic_selected_text_plural, iCount ) );
        }
    }
    
    
    /**
     * Appends to the end of the action list. POSITION_LAST never leads to InvalidPositionException
     * in insertButton, so that catch only prints a stack trace. A duplicate id still propagates to
     * the caller.
     */
    public void addActionButton( TopBarButtonDescriptor buttonDescriptor ) throws DuplicateButtonId 
    {
        try
        {
            insertActionButton( buttonDescriptor, POSITION_LAST );
        }
        catch( InvalidPositionException ipe )
        {
            ipe.printStackTrace();
        }
    }
    
    
    /**
     * Optionally clears first, then appends in array order, repainting after each insert. If an id
     * duplicates one already present, the exception propagates and the descriptors inserted before
     * it stay. A null array performs only the optional clear.
     */
    public void addActionButtons( TopBarButtonDescriptor[] buttonDescriptors, boolean bClearExistingFirst ) throws DuplicateButtonId 
    {
        if( bClearExistingFirst )
        {
            removeAllActionButtons();
        }
        if( buttonDescriptors != null )
        {
            try
            {
                for( TopBarButtonDescriptor buttonDescriptor : buttonDescriptors )
                {
                    insertActionButton( buttonDescriptor, POSITION_LAST );
                }
            }
            catch( InvalidPositionException ipe )
            {
                ipe.printStackTrace();
            }
        }
    }
    
    
    /**
     * The position counts every descriptor in the action list, hidden ones included. See
     * insertButton for the accepted values.
     */
    public void insertActionButton( TopBarButtonDescriptor iconDescriptor, int position )
                                    throws InvalidPositionException, Resources.NotFoundException, DuplicateButtonId 
    {
        insertButton( TopBarMode.ACTION_BAR, iconDescriptor, position );    
    }
    
    
    /**
     * Stores this object in place of the descriptor with the same id. If none matches, the list is
     * unchanged, but the bar is still repainted.
     */
    public void updateActionButton( TopBarButtonDescriptor iconDescriptor )
    {
        updateButton( iconDescriptor, TopBarMode.ACTION_BAR );
    }


    /**
     * Removes the matching descriptor and repaints only if one was found; ids are unique per list,
     * so at most one matches. The repaint uses the current mode, so in selection mode the visible
     * bar does not change.
     */
    public void removeActionButton( int id )
    {
        for( Iterator<TopBarButtonDescriptor> iter = mActionButtonDescriptors.iterator(); iter.hasNext(); )
        {
            if( iter.next().getId() == id )
            {
                iter.remove();
                repaintButtons();
                break;
            }
        }
    }
    
    
    /**
     * Clears the action list and repaints. The button row disappears if the action list is the one
     * showing.
     */
    public void removeAllActionButtons()
    {
        mActionButtonDescriptors.clear();
        repaintButtons();
    }
    
    
    /**
     * Appends to the end of the selection list; as with addActionButton, only a duplicate id can
     * reach the caller.
     */
    public void addSelectionButton( TopBarButtonDescriptor buttonDescriptor ) throws DuplicateButtonId 
    {
        try
        {
            insertSelectionButton( buttonDescriptor, POSITION_LAST );
        }
        catch( InvalidPositionException ipe )
        {
            ipe.printStackTrace();
        }
    }
    
    
    /**
     * Same flow as addActionButtons, on the selection list.
     */
    public void addSelectionButtons( TopBarButtonDescriptor[] buttonDescriptors, boolean bClearExistingFirst ) throws DuplicateButtonId 
    {
        if( bClearExistingFirst )
        {
            removeAllSelectionButtons();
        }
        if( buttonDescriptors != null )
        {
            try
            {
                for( TopBarButtonDescriptor buttonDescriptor : buttonDescriptors )
                {
                    insertSelectionButton( buttonDescriptor, POSITION_LAST );
                }
            }
            catch( InvalidPositionException ipe )
            {
                ipe.printStackTrace();
            }
        }
    }
    
    
    /**
     * The position counts every descriptor in the selection list, hidden ones included.
     */
    public void insertSelectionButton( TopBarButtonDescriptor iconDescriptor, int position )
                                       throws InvalidPositionException, Resources.NotFoundException, DuplicateButtonId  
    {
        insertButton( TopBarMode.SELECTION_MODE, iconDescriptor, position );    
    }
    
    
    /**
     * Replaces the selection descriptor with the same id, keeping its place in the list.
     */
    public void updateSelectionButton( TopBarButtonDescriptor iconDescriptor )
    {
        updateButton( iconDescriptor, TopBarMode.SELECTION_MODE );
    }


    /**
     * Same removal rules as removeActionButton, on the selection list.
     */
    public void removeSelectionButton( int id )
    {
        for( Iterator<TopBarButtonDescriptor> iter = mSelectionButtonDescriptors.iterator(); iter.hasNext(); )
        {
            if( iter.next().getId() == id )
            {
                iter.remove();
                repaintButtons();
                break;
            }
        }
    }
    
    
    /**
     * Clears the selection list and repaints the current mode.
     */
    public void removeAllSelectionButtons()
    {
        mSelectionButtonDescriptors.clear();
        repaintButtons();
    }
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private Initialization Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public TopBar( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        
        mContext = context;
        
        // Get the XML attributes
        TypedArray typedArray;
        
        // Child views are laid out left to right.
        setOrientation( LinearLayout.HORIZONTAL );
        setVisibility( VISIBLE );
        
        // setup our contents
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflates the layout straight into this view with attachToRoot set, so the findViewById
        // calls below search the inflated children.
        inflater.inflate( R.layout.topbar, this, true );

        mButtonRow = findViewById( R.id.filler_and_button_row );
        // Hidden until repaintButtons finds a visible button for the current mode.
        mButtonRow.setVisibility( View.GONE );

        mProgressIndicator = findViewById( R.id.progress_indicator );
        
        mActionBarModeLayout = (ViewGroup)findViewById( R.id.action_bar_mode_layout );

        mBackArrow = (ImageView)mActionBarModeLayout.findViewById( R.id.back );
        // INVISIBLE rather than GONE, so the header keeps the arrow's width.
        mBackArrow.setVisibility( View.INVISIBLE );
        
        
        mLogoImage = (ImageView)mActionBarModeLayout.findViewById( R.id.logo );
        // The logo, presence icon and presence text stay GONE until their setters are called.
        mLogoImage.setVisibility( View.GONE );
        
        mPresenceIcon = (ImageView)mActionBarModeLayout.findViewById( R.id.presence_icon );
        mPresenceIcon.setVisibility( View.GONE );
        
        mPresenceText = (TextView)mActionBarModeLayout.findViewById( R.id.presence_text );
        mPresenceText.setVisibility( View.GONE );
        
        mSelectionModeLayout = (ViewGroup)findViewById( R.id.selection_mode_layout );
        mSelectionCheckMark = (ImageView)mSelectionModeLayout.findViewById( R.id.selection_checkmark );
        // A tap on the check mark is reported to listeners as onSelectionDoneClicked.
        mSelectionCheckMark.setOnClickListener( new View.OnClickListener(){
            public void onClick( View v )
            {
                onSelectionCheckMarkClicked();
            }
        });
        mSelectionCountText = (TextView)mSelectionModeLayout.findViewById( R.id.selection_count_text );
        
        // The attribute is read, but the button limit is then fixed at four.
        typedArray = context.obtainStyledAttributes( attrs, R.styleable.TopBar );
        mAbsoluteMaxVisibleButtons  = typedArray.getInt( 0, 3 );
        mAbsoluteMaxVisibleButtons = 4;
        // Both modes start with the full slot count as their icon limit.
        mMaxVisibleActionButtons    = mAbsoluteMaxVisibleButtons;
        mMaxVisibleSelectionButtons = mAbsoluteMaxVisibleButtons;
        typedArray.recycle();
        
        // Add the icon views
        LinearLayout buttonRowParent = (LinearLayout)findViewById( R.id.button_row );
        // Added to the button row first, so the state indicator sits to the left of every button
        // icon.
        mApplicationStateIndicator = createNewButtonView( buttonRowParent );
        mApplicationStateIndicator.setImageResource( R.drawable.default_cab_application_state );
        mApplicationStateIndicator.setBackgroundResource( R.drawable.top_bar_action_bar_mode_bk_selector );
        // Its tap opens the status dialog instead of going through mButtonClickListener, so it
        // never reports a button id.
        mApplicationStateIndicator.setOnClickListener( 
            new View.OnClickListener()
            {
                public void onClick( View v ) { showApplicationStateDialog(); }
            } 
        );
        
        
        
        // One icon view per slot, created left to right after the indicator. createNewButtonView
        // attaches mButtonClickListener, which is already assigned because field initializers run
        // before this constructor body.
        mButtonViews = new ImageView[ mAbsoluteMaxVisibleButtons ];
        for( int i = 0; i < mAbsoluteMaxVisibleButtons; i++ )
        {
            mButtonViews[ i ] = createNewButtonView( buttonRowParent );
        }
        
        
        
        // Added after all icon slots, so it always sits at the right end. It starts GONE, and
        // repaintButtons shows it when the buttons don't all fit.
        mOverFlowButton = new ImageView( buttonRowParent.getContext() );
        mOverFlowButton.setVisibility( View.GONE );
        mOverFlowButton.setImageResource( R.drawable.ic_menu_moreoverflow_normal_holo_dark );
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams( UiUtils.dipToPx( ACTION_BUTTON_WIDTH_IN_DIP +
                                                                                                 ACTION_BUTTON_LEFT_MARGIN_IN_DIP  +
                                                                                                 ACTION_BUTTON_RIGHT_MARGIN_IN_DIP ),
                                                                                UiUtils.dipToPx( ACTION_BUTTON_HEIGHT_IN_DIP +
                                                                                                 ACTION_BUTTON_TOP_MARGIN_IN_DIP  +
                                                                                                 ACTION_BUTTON_BOTTOM_MARGIN_IN_DIP ) );
        mOverFlowButton.setScaleType( ImageView.ScaleType.FIT_CENTER );
        mOverFlowButton.setBackgroundResource( R.drawable.top_bar_action_bar_mode_bk_selector );
        buttonRowParent.addView( mOverFlowButton, buttonParams );
        // Padding is set after setBackgroundResource because a background drawable can replace the
        // view's padding. The 4/8/4/8 dip padding centres the 32 dip image area inside the 40 by
        // 48 dip slot.
        mOverFlowButton.setPadding( UiUtils.dipToPx( ACTION_BUTTON_LEFT_MARGIN_IN_DIP ),
                                    UiUtils.dipToPx( ACTION_BUTTON_TOP_MARGIN_IN_DIP  ),
                                    UiUtils.dipToPx( ACTION_BUTTON_RIGHT_MARGIN_IN_DIP ),
                                    UiUtils.dipToPx( ACTION_BUTTON_BOTTOM_MARGIN_IN_DIP ) );
        mOverFlowButton.setOnClickListener( new View.OnClickListener()
                                            { public void onClick( View v )
                                                          { onOverflowButtonClicked(); 
                                                          }
                                            } );
        
        
        // The back area starts with the plain background, matching the hidden arrow.
        mBackNavigationLayout = (LinearLayout)mActionBarModeLayout.findViewById( R.id.back_navigation_layout ); 
        mBackNavigationLayout.setBackgroundResource( R.drawable.ab_solid_dark_holo );
        mBackNavigationLayout.setOnClickListener( new View.OnClickListener(){ public void onClick( View v ){
            onBackButtonClicked();
        } } );
        
        // The whole presence area, icon and text together, is one tap target.
        View presenceLayout = mActionBarModeLayout.findViewById( R.id.presence_layout );
        presenceLayout.setOnClickListener( new View.OnClickListener(){ public void onClick( View v ){
            onPresenceButtonClicked();
        } } );
        
        // Default to the action bar mode
        enforceNewMode( TopBarMode.ACTION_BAR );
    }
    
    
    /**
     * Places a descriptor in the given mode's live list, then repaints. Duplicates are checked
     * only within that mode's list. 0 prepends and -1 appends; any other value is a LinkedList
     * index from 0 to the current size. With 3 entries, 3 appends, while 5 or -2 throw
     * InvalidPositionException. Nothing is inserted when an exception is thrown.
     */
    private void insertButton( TopBarMode mode, TopBarButtonDescriptor iconDescriptor, int position )
                               throws InvalidPositionException, DuplicateButtonId 
    {
        // Get correct button container.
        LinkedList<TopBarButtonDescriptor> container = getButtonContainerForMode( mode, false );
        
        // Make sure the button id isn't already in there.
        TopBarButtonDescriptor bd = getTopBarButtonDescriptorById( iconDescriptor.getId(), container );
        if( bd != null )
        {
            // Thrown before any change, so the list is left intact.
            throw new DuplicateButtonId( "Topbar already contains button id " + iconDescriptor.getId() );
        }
        
        
        if( position == POSITION_FIRST )
        {
            container.addFirst( iconDescriptor );
        }
        else
        {
            if( position == POSITION_LAST )
            {
                container.addLast( iconDescriptor );
            }
            else
            {
                try
                {
                    container.add( position, iconDescriptor );
                }
                catch( IndexOutOfBoundsException ioobe )
                {
                    // The unchecked IndexOutOfBoundsException is rethrown as the checked
                    // InvalidPositionException, with the same message.
                    throw new InvalidPositionException( ioobe.getMessage() );
                }       
            }
        }

        // Repaints even when the mode changed is not the one showing; repaintButtons then simply
        // redraws the current mode.
        repaintButtons();
    }
    
    
    /**
     * Matches by id and stores the given object through the list iterator, so the descriptor keeps
     * its position in the order.
     */
    private void updateButton( TopBarButtonDescriptor iconDescriptor, TopBarMode mode )
    {
        LinkedList<TopBarButtonDescriptor> container = getButtonContainerForMode( mode, false );
        for( ListIterator<TopBarButtonDescriptor> iter = container.listIterator(); iter.hasNext(); )
        {
            if( iter.next().getId() == iconDescriptor.getId() )
            {
                iter.set( iconDescriptor );
                break;
            }
        }

        repaintButtons();
    }


               

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private Helpers and Event Management
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    private void  repaintButtons()
    {
        // Rebinds the icon pool to the current mode's visible descriptors. Any exception while
        // binding is logged and swallowed, so the caller never sees it, and the bar may be left
        // partly updated.
        try
        {
            // A filtered copy, so hidden descriptors never take a slot, and slot i shows the i-th
            // visible descriptor.
            LinkedList<TopBarButtonDescriptor> visibleButtonDescriptors = getButtonContainerForMode( mTopBarMode, true );
                                    
            // If we have no buttons, go away!
            if( visibleButtonDescriptors.size() == 0 )
            {
                mButtonRow.setVisibility( View.GONE );
            }
            else
            {
                // Make our button performance area viable!
                mButtonRow.setVisibility( View.VISIBLE );
                
                // Show as many icons as we can, but not more than our capacity.
                int maxVisibleIcons = getMaxNumberOfIconsForMode( mTopBarMode );
                // When not everything fits, one slot is given up to the overflow button. With a
                // limit of 4 and 6 visible buttons, 3 icons plus overflow are shown. With 4 or
                // fewer visible buttons, all of them are shown and there is no overflow.
                int numberOfIconsToShow = (maxVisibleIcons < visibleButtonDescriptors.size())?
                                          (maxVisibleIcons - 1) : maxVisibleIcons;
                
                // Show or hide the overflow menu button as needed.
                if( maxVisibleIcons < visibleButtonDescriptors.size() )
                {
                    mOverFlowButton.setVisibility( View.VISIBLE );
                }
                else
                {
                    mOverFlowButton.setVisibility( View.GONE );
                }
                
                int iconPosition = 0;
                // Walks every slot, not just the limit, so slots left over from an earlier, longer
                // paint are hidden. numberOfIconsToShow counts down once per slot: with 3 to show
                // it reads 3, 2, 1, 0, and the fourth slot is hidden.
                for( int i = 0; i < mButtonViews.length; i++, numberOfIconsToShow-- )
                {
                    ImageView iconView = mButtonViews[ i ];
                    // Positions past the end return null, which hides the slots beyond a short
                    // list.
                    TopBarButtonDescriptor buttonDescriptor = getTopBarButtonDescriptor( iconPosition++, visibleButtonDescriptors );
                    
                    // Update the visibility of each icon view.
                    if( numberOfIconsToShow <= 0 || buttonDescriptor == null )
                    {
                        iconView.setVisibility( View.GONE );
                    }
                    else
                    {
                        iconView.setVisibility( View.VISIBLE );
                        iconView.setImageResource( buttonDescriptor.getDrawableResource() );
                        // The id travels in the view's tag; the click handlers read it back as an
                        // Integer.
                        iconView.setTag( new Integer( buttonDescriptor.getId() ) );
                        // Long-click state is reset on every bind because slots are reused across
                        // descriptors and modes.
                        if( buttonDescriptor.isLongClickable() )
                        {
                            iconView.setOnLongClickListener( mButtonLongClickListener );
                            iconView.setLongClickable( true );
                        }
                        else
                        {
                            iconView.setOnLongClickListener( null );
                            iconView.setLongClickable( false );
                        }
                    }
                }
            }
        }
        catch( Exception e )
        {
            Log.e( "ScsCommander", "repaintButtons caught exception", e );
        }
    }
    
    

    
    /**
     * Shared by all icon slots. The mode at tap time decides whether the id is reported as an
     * action or a selection button.
     */
    private OnClickListener mButtonClickListener = new OnClickListener(){
                                                                         public void onClick(View v)
                                                                         {
                                                                              if( mTopBarMode == TopBarMode.ACTION_BAR )
                                                                              {
                                                                                  onActionButtonClicked( v );
                                                                              }
                                                                              else
                                                                              {
                                                                                  onSelectionButtonClicked( v );
                                                                              }
                                                                         }
                                                                     };

    /**
     * Attached only to slots whose descriptor is long-clickable, and dispatched by the mode at
     * press time like the click listener.
     */
    private OnLongClickListener mButtonLongClickListener = new android.view.View.OnLongClickListener(){
                                                                                                          public boolean onLongClick(View v)
                                                                                                          {
                                                                                                              if( mTopBarMode == TopBarMode.ACTION_BAR )
                                                                                                              {
                                                                                                                  onActionButtonLongClicked( v );
                                                                                                              }
                                                                                                              else
                                                                                                              {
                                                                                                                  onSelectionButtonLongClicked( v );
                                                                                                              }
                                                                                                              // Returning true consumes the long press, so a
                                                                                                              // normal click is not also reported.
                                                                                                              return true;
                                                                                                          }
                                                                                                     };


    private void onSelectionCheckMarkClicked()
    {
        announceSelectionDoneClicked();
    }
    
    
    private void onActionButtonClicked( View v )
    {
        // The tag was set in repaintButtons, so a slot only receives taps after it has been bound
        // and made visible.
        Integer buttonId = (Integer)v.getTag();
        
        announceActionButtonClicked( buttonId, v );
    }
    
    
    private void onActionButtonLongClicked( View v )
    {
        Integer buttonId = (Integer)v.getTag();
        
        announceActionButtonLongClicked( buttonId, v );
    }
    
    
    private void onSelectionButtonClicked( View v )
    {
        Integer buttonId = (Integer)v.getTag();
        
        announceSelectionButtonClicked( buttonId, v );
    }
    
    
    private void onSelectionButtonLongClicked( View v )
    {
        Integer buttonId = (Integer)v.getTag();
        
        announceSelectionButtonLongClicked( buttonId, v );
    }
    
    
    /**
     * Taps are ignored while the arrow is hidden, even though the back area itself stays
     * clickable.
     */
    private void onBackButtonClicked()
    {
        if( isBackArrowVisible() )
        {
            announceBackButtonClicked();
        }
    }
    
    
    private void onPresenceButtonClicked()
    {
        announcePresenceButtonClicked();
    }
    
    
    /**
     * Builds a fresh menu on each tap from the current visible descriptors. By default it starts
     * at index maxIcons-1, the first descriptor not shown as an icon: with a limit of 4 and 6
     * visible, it lists descriptors 3, 4 and 5. With
     * PREF_REPEAT_ICONIFIED_BUTTONS_IN_OVERFLOW_MENU set, it starts at 0 and lists all 6.
     */
    private void onOverflowButtonClicked()
    {
        LinkedList<TopBarButtonDescriptor> descriptors = getButtonContainerForMode( mTopBarMode, true );
        int maxIcons = getMaxNumberOfIconsForMode( mTopBarMode );
        
        // Mirrors the condition under which repaintButtons showed the overflow button. The
        // positive limit keeps maxIcons-1 a valid start index.
        if( maxIcons > 0 && descriptors.size() > maxIcons )
        {
            // Create the overflow menu.
            int prefs = getPreferencesForMode( mTopBarMode );
            QuickAction menu = new QuickAction( mContext, QuickAction.Style.ICS_LIKE );
            // Ids are collected in menu order, so the item position reported on a click maps
            // straight back to a button id.
            final ArrayList<Integer> buttonIds = new ArrayList<Integer>( descriptors.size() + 1 );
            
            int iconStartIndex = maxIcons - 1;
            if( (prefs & PREF_REPEAT_ICONIFIED_BUTTONS_IN_OVERFLOW_MENU) != 0 )
            {
                iconStartIndex = 0;
            }
            
            for( ListIterator<TopBarButtonDescriptor> iter = descriptors.listIterator(iconStartIndex); iter.hasNext(); )
            {
                TopBarButtonDescriptor descriptor = iter.next();
                ActionItem item = new ActionItem();
                
                if( (prefs & PREF_SHOW_ICONS_IN_OVERFLOW_MENU) != 0 )
                {
                    item.setIcon( mContext.getResources().getDrawable( descriptor.getDrawableResource() ) );
                }
                item.setTitle( descriptor.getLabel() );
                buttonIds.add( descriptor.getId() );
                
                menu.addActionItem( item );
            }
            
            menu.setOnActionItemClickListener( new QuickAction.OnActionItemClickListener() 
            {				
                @Override
                public void onItemClick( int pos, Object tag )
                {
                    // The mode is read at click time. The overflow button is passed as the view
                    // because the chosen button has no icon of its own.
                    if( mTopBarMode == TopBarMode.ACTION_BAR )
                    {
                        announceActionButtonClicked( buttonIds.get( pos ), mOverFlowButton );
                    }
                    else
                    {
                        announceSelectionButtonClicked( buttonIds.get( pos ), mOverFlowButton );
                    }
                }
            });
            
            
            // The menu is anchored to the overflow button.
            menu.show( mOverFlowButton);
        }
        else
        {
            // Reached when the guard above fails, for example when the visible list now fits
            // within the limit; nothing is shown.
            Log.e( "ScsCommander", "overflow button pressed in non-overflwo condition: " + descriptors.size() + "; " + maxIcons );
        }
    }
    
    
    /**
     * Each announce method calls the matching callback on every registered listener; with none
     * registered, the event is dropped.
     */
    private void announceActionButtonClicked( Integer buttonId, View v )
    {
        for( TopBarEventListener listener : mEventListeners )
        {
            listener.onActionButtonClicked( buttonId, v );
        }
    }
    
    
    private void announceActionButtonLongClicked( Integer buttonId, View v )
    {
        for( TopBarEventListener listener : mEventListeners )
        {
            listener.onActionButtonLongClicked( buttonId, v );
        }
    }
    
    
    private void announceSelectionButtonClicked( Integer buttonId, View v )
    {
        for( TopBarEventListener listener : mEventListeners )
        {
            listener.onSelectionButtonClicked( buttonId, v );
        }
    }
    
    
    private void announceSelectionButtonLongClicked( Integer buttonId, View v )
    {
        for( TopBarEventListener listener : mEventListeners )
        {
            listener.onSelectionButtonLongClicked( buttonId, v );
        }
    }
    
    
    private void announceSelectionDoneClicked()
    {
        for( TopBarEventListener listener : mEventListeners )
        {
            listener.onSelectionDoneClicked();
        }
    }
    
    
    private void announceBackButtonClicked()
    {
        for( TopBarEventListener listener : mEventListeners )
        {
            listener.onBackButtonClicked();
        }
    }
    
    
    private void announcePresenceButtonClicked()
    {
        for( TopBarEventListener listener : mEventListeners )
        {
            listener.onPresenceButtonClicked();
        }
    }
    
    
    
    
    
    /**
     * Returns null instead of throwing for any position LinkedList.get rejects. repaintButtons
     * relies on this to hide surplus slots.
     */
    private TopBarButtonDescriptor getTopBarButtonDescriptor( int position, LinkedList<TopBarButtonDescriptor> descriptors )
    {
        TopBarButtonDescriptor desc = null;
        
        try
        {
            desc = descriptors.get(position);
        }
        catch( Exception e )
        {
            // It's likely that the position is invalid. No biggie, just return null.
        }
        
        return desc;
    }
    
    
    /**
     * Linear search returning the first descriptor with the id, or null when absent. insertButton
     * uses it to reject duplicates.
     */
    private TopBarButtonDescriptor getTopBarButtonDescriptorById( int id, LinkedList<TopBarButtonDescriptor> descriptors )
    {
        for( TopBarButtonDescriptor descriptor : descriptors )
        {
            if( descriptor.getId() == id )
            {
                return descriptor;
            }
        }
        
        return null;
    }
    
    
    /**
     * mTopBarMode is stored before the indicator, styling and repaint steps because each of them
     * reads the current mode. The inactive layout is made INVISIBLE rather than GONE, so it keeps
     * its place in the layout.
     */
    private void enforceNewMode( TopBarMode newTopBarMode )
    {
        if( newTopBarMode == TopBarMode.SELECTION_MODE )
        {
            mActionBarModeLayout.setVisibility( View.INVISIBLE );
            mSelectionModeLayout.setVisibility( View.VISIBLE );
        }
        else
        {
            mActionBarModeLayout.setVisibility( View.VISIBLE );
            mSelectionModeLayout.setVisibility( View.INVISIBLE );
        }

        mTopBarMode = newTopBarMode;
        
        setApplicationStateIndicatorForMode( mTopBarMode );
        applyStyleForMode( mTopBarMode );
        repaintButtons();
    }
 
    
    /**
     * With bOnlyVisible false, returns the live list, which callers change directly. With true,
     * returns a new list of the visible descriptors in the same order, so changes to it do not
     * reach the bar. Any mode other than ACTION_BAR, null included, selects the selection list.
     */
    private LinkedList<TopBarButtonDescriptor> getButtonContainerForMode( TopBarMode mode, boolean bOnlyVisible )
    {
        LinkedList<TopBarButtonDescriptor> buttonContainer = null;
        
        if( mode == TopBarMode.ACTION_BAR )
        {
            buttonContainer = mActionButtonDescriptors;
        }
        else
        {
            buttonContainer = mSelectionButtonDescriptors;
        }
   
        if( bOnlyVisible == false )
        {
            return buttonContainer;
        }
 
        LinkedList<TopBarButtonDescriptor> visibleContainer = new LinkedList<TopBarButtonDescriptor>();
        for( TopBarButtonDescriptor descriptor : buttonContainer )
        {
            if( descriptor.isVisible() )
            {
                visibleContainer.add( descriptor );
            }
        }
        
        return visibleContainer;
    }
    
    
    /**
     * Any mode other than ACTION_BAR reads the selection-mode flags.
     */
    private int getPreferencesForMode( TopBarMode mode )
    {
        int prefs = 0;
        
        if( mode == TopBarMode.ACTION_BAR )
        {
            prefs = mActionModePreferences;
        }
        else
        {
            prefs = mSelectionModePreferences;
        }
        
        return prefs;
    }

    
    /**
     * Any mode other than ACTION_BAR reads the selection limit. The value is already clamped to
     * the slot count by the setters.
     */
    private int getMaxNumberOfIconsForMode( TopBarMode mode )
    {
        int maxIcons = 0;
        
        if( mode == TopBarMode.ACTION_BAR )
        {
            maxIcons = mMaxVisibleActionButtons;
        }
        else
        {
            maxIcons = mMaxVisibleSelectionButtons;
        }
        
        return maxIcons;
    }
        
    
    /**
     * Creates one hidden icon slot and appends it to parent with a 40 by 48 dip layout size.
     * Padding is set again after the background because setting a background drawable can reset
     * it.
     */
    private ImageView createNewButtonView( LinearLayout parent )
    {
        ImageView iconView = new ImageView( parent.getContext() );

        iconView.setPadding( UiUtils.dipToPx( ACTION_BUTTON_LEFT_MARGIN_IN_DIP ),
                             UiUtils.dipToPx( ACTION_BUTTON_TOP_MARGIN_IN_DIP  ),
                             UiUtils.dipToPx( ACTION_BUTTON_RIGHT_MARGIN_IN_DIP ),
                             UiUtils.dipToPx( ACTION_BUTTON_BOTTOM_MARGIN_IN_DIP ) );
        
        iconView.setVisibility( View.GONE );
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams( UiUtils.dipToPx( ACTION_BUTTON_WIDTH_IN_DIP +
                                                                                                 ACTION_BUTTON_LEFT_MARGIN_IN_DIP  +
                                                                                                 ACTION_BUTTON_RIGHT_MARGIN_IN_DIP ),
                                                                                UiUtils.dipToPx( ACTION_BUTTON_HEIGHT_IN_DIP +
                                                                                                 ACTION_BUTTON_TOP_MARGIN_IN_DIP  +
                                                                                                 ACTION_BUTTON_BOTTOM_MARGIN_IN_DIP ) );
        iconView.setScaleType( ImageView.ScaleType.FIT_CENTER );
        iconView.setBackgroundResource( R.drawable.top_bar_action_bar_mode_bk_selector );
        parent.addView( iconView, buttonParams );
        iconView.setPadding( UiUtils.dipToPx( ACTION_BUTTON_LEFT_MARGIN_IN_DIP ),
                             UiUtils.dipToPx( ACTION_BUTTON_TOP_MARGIN_IN_DIP  ),
                             UiUtils.dipToPx( ACTION_BUTTON_RIGHT_MARGIN_IN_DIP ),
                             UiUtils.dipToPx( ACTION_BUTTON_BOTTOM_MARGIN_IN_DIP ) );

        // Every slot gets the shared click listener here; long-click handling is decided per bind
        // in repaintButtons.
        iconView.setOnClickListener( mButtonClickListener );
        
        return iconView;
    }
    
    
    /**
     * The indicator is visible only in action-bar mode while the application is flagged as in
     * trouble; selection mode always hides it.
     */
    private void setApplicationStateIndicatorForMode( TopBarMode mode )
    {
        if( mode == TopBarMode.ACTION_BAR )
        {
            if( isApplicationInTrouble() )
            {
                mApplicationStateIndicator.setVisibility( View.VISIBLE );
            }
            else
            {
                mApplicationStateIndicator.setVisibility( View.GONE );
            }
        }
        else
        {
            mApplicationStateIndicator.setVisibility( View.GONE );
        }
    }
    
    
    private boolean isApplicationInTrouble()
    {
        return mbApplicationIsInTrouble;
    }
    
    
    /**
     * Gives every slot, the overflow button and the progress indicator the mode's pressable
     * background. Padding is reapplied afterwards because setBackgroundResource can override it.
     * The separator swaps to the mode's fade image.
     */
    private void applyStyleForMode( TopBarMode mode )
    {
        int backgroundResource  = -1;
        int separatorResourceId = -1;
        
        if( mode == TopBarMode.ACTION_BAR )
        {
            backgroundResource  = R.drawable.top_bar_action_bar_mode_bk_selector;
            separatorResourceId = R.drawable.ab_solid_dark_holo_horizontal_fade;
        }
        else
        {
            backgroundResource  = R.drawable.top_bar_selection_mode_bk_selector;
            separatorResourceId = R.drawable.cab_background_top_holo_dark_horizontal_fade;
        }
        
        for( ImageView iconView : mButtonViews )
        {
            iconView.setBackgroundResource( backgroundResource );
            iconView.setPadding( UiUtils.dipToPx( ACTION_BUTTON_LEFT_MARGIN_IN_DIP ),
                    UiUtils.dipToPx( ACTION_BUTTON_TOP_MARGIN_IN_DIP  ),
                    UiUtils.dipToPx( ACTION_BUTTON_RIGHT_MARGIN_IN_DIP ),
                    UiUtils.dipToPx( ACTION_BUTTON_BOTTOM_MARGIN_IN_DIP ) );
        }

        
        // Looked up on each call instead of being kept in a field; the view comes from the
        // inflated topbar layout.
        ImageView separator = (ImageView)findViewById( R.id.alpha_gradient_separator );
        separator.setImageResource( separatorResourceId );

        
        mOverFlowButton.setBackgroundResource( backgroundResource );
        mOverFlowButton.setPadding( UiUtils.dipToPx( ACTION_BUTTON_LEFT_MARGIN_IN_DIP ),
                                    UiUtils.dipToPx( ACTION_BUTTON_TOP_MARGIN_IN_DIP  ),
                                    UiUtils.dipToPx( ACTION_BUTTON_RIGHT_MARGIN_IN_DIP ),
                                    UiUtils.dipToPx( ACTION_BUTTON_BOTTOM_MARGIN_IN_DIP ) );
        
        // The progress indicator takes the same background so it blends with the buttons in either
        // mode.
        mProgressIndicator.setBackgroundResource( backgroundResource );
    }    
}
