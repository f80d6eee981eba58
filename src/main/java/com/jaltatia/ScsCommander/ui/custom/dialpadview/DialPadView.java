/*
 * A 12-key telephone keypad that types into an optional EditText and reports presses to an
 * OnDialPadButtonClickListener. The constructor inflates the layout into itself, reads the styled
 * attributes, and wires every button. Each digit press may play a DTMF tone first; tones play only
 * when the play_dtmf_tones attribute allows them, the ringer is neither silent nor vibrate, and
 * the system "tone when dialing" setting is on. The last two values are cached in fields and kept
 * current by a BroadcastReceiver and a ContentObserver. Both are registered in onAttachedToWindow
 * and unregistered in onDetachedFromWindow, so the two calls must stay paired.
 */
package com.jaltatia.ScsCommander.ui.custom.dialpadview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.ToneGeneratorWrapper;

public class DialPadView extends LinearLayout {

    private static final String TAG = "ScsCommander";
    private static final int DEFAULT_DTMF_TONES_DUR_IN_MS = 150;
    private static final int DEFAULT_DTMF_TONES_VOLUME = 80;

	/**
	 * Optional target for typed characters; every handler checks it for null, so the keypad still
	 * reports presses without it.
	 */
	private EditText mAssociatedTextView;

	private OnDialPadButtonClickListener mDialPadButtonClickListener;
    private DtmfToneSystemSettingChangeListener mAudibleDtmfTonesSetting;
    private ImageView mDialpadButton1, mDialpadButton2;
    private Drawable mButton1Image, mButton2Image;
    /**
     * Created lazily on the first press that is allowed to sound, and not at all while tones stay
     * off.
     */
    private ToneGeneratorWrapper mToneGenerator;
    private Context mContext;

    /**
     * Holds -1 when the btn_bkg attribute is absent, which setButtonBackground treats as keeping
     * the layout's own background.
     */
    private int mBackgroundDrawableResource;
    private boolean mShowBackspace;
    private boolean mPlayDtmf, mSilentmode, mProvideHapticFeedback;

	
	private static ScsLog Log = new ScsLog(DialPadView.class);
	
	public DialPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
        Log.d(TAG, "DialPadView:ctor:");
        mContext = context;
        // mContext must be assigned first, because the listener's constructor reads the current
        // setting through it. The no-argument Handler binds to the constructing thread's Looper,
        // so change callbacks arrive on that thread.
        mAudibleDtmfTonesSetting = new DtmfToneSystemSettingChangeListener(context, new Handler());
   
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the keys become children of this LinearLayout, and the
        // findViewById calls below can find them.
        layoutInflater.inflate(R.layout.dialpad, this,  true);	
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialPadView);
        mBackgroundDrawableResource = a.getResourceId(R.styleable.DialPadView_btn_bkg, -1);
        mButton1Image = a.getDrawable(R.styleable.DialPadView_button1_image);
        mButton2Image = a.getDrawable(R.styleable.DialPadView_button2_image);
        mPlayDtmf = a.getBoolean(R.styleable.DialPadView_play_dtmf_tones, true);
        mShowBackspace = a.getBoolean(R.styleable.DialPadView_show_backspace, true);
        mProvideHapticFeedback = a.getBoolean(R.styleable.DialPadView_provide_haptic_feedback,false);
        
        // Every attribute is read before the TypedArray is recycled; reading one after this point
        // is not allowed.
        a.recycle();
        
        // Initial ringer state. The receiver registered in onAttachedToWindow keeps it current and
        // is unregistered in onDetachedFromWindow.
        mSilentmode = shouldBeSilent();
 
        //Create ClickListener for all Button Views
        
        ImageView iv01 = (ImageView) findViewById(R.id.Button01);
        setButtonBackground(iv01);
        iv01.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each digit key passes its own value as the tone type, while star passes 10 and
                // hash passes 11. The tone starts before the text changes.
                playToneIfAllowed(1, DEFAULT_DTMF_TONES_DUR_IN_MS);
                handleDialpadButtonEvent("1");
            }
        });
        
        ImageView iv02 = (ImageView) findViewById(R.id.Button02);
        setButtonBackground(iv02);
        iv02.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playToneIfAllowed(2, DEFAULT_DTMF_TONES_DUR_IN_MS);
                handleDialpadButtonEvent("2");
            }
        });

        ImageView iv03 = (ImageView) findViewById(R.id.Button03);
        setButtonBackground(iv03);
        iv03.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playToneIfAllowed(3, DEFAULT_DTMF_TONES_DUR_IN_MS);
                handleDialpadButtonEvent("3");
            }
        });
                    
        ImageView iv04 = (ImageView) findViewById(R.id.Button04);
        setButtonBackground(iv04);
        iv04.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playToneIfAllowed(4, DEFAULT_DTMF_TONES_DUR_IN_MS);
                handleDialpadButtonEvent("4");
            }
        });

        ImageView iv05 = (ImageView) findViewById(R.id.Button05);
        setButtonBackground(iv05);
        iv05.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playToneIfAllowed(5, DEFAULT_DTMF_TONES_DUR_IN_MS);
                handleDialpadButtonEvent("5");
            }
        });
        
        ImageView iv06 = (ImageView) findViewById(R.id.Button06);
        setButtonBackground(iv06);
        iv06.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playToneIfAllowed(6, DEFAULT_DTMF_TONES_DUR_IN_MS);
                handleDialpadButtonEvent("6");
            }
        });
        
        ImageView iv07 = (ImageView) findViewById(R.id.Button07);
        setButtonBackground(iv07);
        iv07.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playToneIfAllowed(7, DEFAULT_DTMF_TONES_DUR_IN_MS);
                handleDialpadButtonEvent("7");
            }
        });
        
        ImageView iv08 = (ImageView) findViewById(R.id.Button08);
        setButtonBackground(iv08);
        iv08.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playToneIfAllowed(8, DEFAULT_DTMF_TONES_DUR_IN_MS);
                handleDialpadButtonEvent("8");
            }
        });
        
        ImageView iv09 = (ImageView) findViewById(R.id.Button09);
        setButtonBackground(iv09);
        iv09.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playToneIfAllowed(9, DEFAULT_DTMF_TONES_DUR_IN_MS);
                handleDialpadButtonEvent("9");
            }
        });               
 
        ImageView ivStar = (ImageView) findViewById(R.id.ButtonStar);
        setButtonBackground(ivStar);
        ivStar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                playToneIfAllowed(10, DEFAULT_DTMF_TONES_DUR_IN_MS);
                handleDialpadButtonEvent("*");
            }
        });    
        
        ImageView iv00 = (ImageView) findViewById(R.id.Button00);
        setButtonBackground(iv00);
        iv00.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playToneIfAllowed(0, DEFAULT_DTMF_TONES_DUR_IN_MS);
                handleDialpadButtonEvent("0");
            }   
        });
        
        ImageView ivHash = (ImageView) findViewById(R.id.ButtonHash);
        setButtonBackground(ivHash);
        ivHash.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playToneIfAllowed(11, DEFAULT_DTMF_TONES_DUR_IN_MS);
                handleDialpadButtonEvent("#");
            }
        });

        /* handle the custom buttons */

        // the custom buttons column is not needed if both the buttons are not needed and backspace isn't needed either
        if(!mShowBackspace && mDialpadButton1==null && mDialpadButton2 == null){
            // Hiding the whole column removes the backspace and both function buttons together.
            findViewById(R.id.function_buttons_column).setVisibility(GONE);
        }else{

            // buttons
            mDialpadButton1 = (ImageView) findViewById(R.id.dialpad_button_1);
            setButtonBackground(mDialpadButton1);

            // The null check allows layouts that omit this button.
            if(mDialpadButton1!=null){
                mDialpadButton1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mProvideHapticFeedback){
                            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }
                        if(mDialPadButtonClickListener != null) {
                            // The listener receives the current text, or "" when no text view is
                            // associated; returning true clears the associated field.
                            if(mDialPadButtonClickListener.onDialpadFunctionButton1Clicked(mAssociatedTextView == null ? "" : mAssociatedTextView.getText().toString()) && mAssociatedTextView !=null) {
                                mAssociatedTextView.setText("");
                            }
                        }
                    }
                });

                // The button appears only when the button1_image attribute supplies a drawable;
                // otherwise it is GONE even though its click listener is set.
                if(mButton1Image != null){
                    mDialpadButton1.setVisibility(VISIBLE);
                    mDialpadButton1.setImageDrawable(mButton1Image);
                }else{
                    mDialpadButton1.setVisibility(GONE);
                }
            }


            mDialpadButton2 = (ImageView) findViewById(R.id.dialpad_button_2);
            setButtonBackground(mDialpadButton2);

            if(mDialpadButton2!=null){
                mDialpadButton2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mProvideHapticFeedback){
                            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }
                        if(mDialPadButtonClickListener != null) {
                            if(mDialPadButtonClickListener.onDialpadFunctionButton2Clicked(mAssociatedTextView == null ? "" : mAssociatedTextView.getText().toString()) && mAssociatedTextView !=null) {
                                mAssociatedTextView.setText("");
                            }
                        }
                    }
                });

                // Same rule as button 1: with no button2_image drawable the button stays GONE.
                if(mButton2Image != null){
                    mDialpadButton2.setVisibility(VISIBLE);
                    mDialpadButton2.setImageDrawable(mButton2Image);
                }else{
                    mDialpadButton2.setVisibility(GONE);
                }
            }


            // backspace button
            ImageView backspace = (ImageView) findViewById(R.id.backspace);
            if(mShowBackspace) {
                setButtonBackground(backspace);
                
                backspace.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleDialpadBackspaceButtonEvent();
                    }
                });
                // Returning true consumes the long press, so releasing the key does not also
                // trigger a single-character delete.
                backspace.setOnLongClickListener(new OnLongClickListener(){
    
                    @Override
                    public boolean onLongClick(View v) {
                        return handleDialpadBackspaceButtonLongEvent();
                    }
                    
                });
            }else{
                backspace.setVisibility(GONE);
            }
        }
    }
	
    // Associate the text view that receives the dialpad input
    public void associateTextView(EditText associatedTextEdit) {
            this.mAssociatedTextView = associatedTextEdit;
    }

    public void setDialPadButtonClickListener(OnDialPadButtonClickListener dialPadButtonClickListener) {
        this.mDialPadButtonClickListener = dialPadButtonClickListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Adds nothing to LinearLayout's measuring.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    // Registers the ringer mode receiver and the DTMF setting observer, and refreshes both values.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-reads the ringer mode here because a change made while the view was detached was not
        // received.
        mSilentmode = shouldBeSilent();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, intentFilter);
        // Listen for the DTMF tone setting. Our ContentObserver will receive a
        // callback when the setting changes.
        mAudibleDtmfTonesSetting.onChange(false);
        // Observes every system setting, because notifyForDescendants is true, so a change to any
        // of them re-reads the DTMF flag.
        mContext.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mAudibleDtmfTonesSetting);
    }

    // Unregisters the ringer mode receiver and the DTMF setting observer.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the receiver and observer registered in onAttachedToWindow, so the view does not
        // stay referenced after it leaves the window.
        mContext.unregisterReceiver(mReceiver);
        mContext.getApplicationContext().getContentResolver().unregisterContentObserver(mAudibleDtmfTonesSetting);
    }

    private void playToneIfAllowed(int toneType, int durationInMs) {
        // All three conditions are checked on every press, so a ringer or setting change takes
        // effect at the next key.
        if (mPlayDtmf && !mSilentmode && mAudibleDtmfTonesSetting.areDtmfTonesAudible()) {
            if (mToneGenerator == null) {
                try {
                    // The tone plays on the music stream at volume 80.
                    mToneGenerator = new ToneGeneratorWrapper(AudioManager.STREAM_MUSIC, DEFAULT_DTMF_TONES_VOLUME);
                } catch (Exception e) {
                    // Don't crash if the tone generator failed to initialize
                    Log.e(TAG, "failed to initialize tone generator - continuing without it");
                    // Set mToneGenerator to null i.e. play no tone
                    mToneGenerator = null;
                    // The field stays null, so the next allowed press tries to create the
                    // generator again.
                    return;
                }
            }
            // The tone type and duration go straight to the wrapper, and every key plays for 150
            // ms.
            mToneGenerator.startTone(toneType, durationInMs);
        }
    }

    private void handleDialpadButtonEvent(String buttonString) {
        Log.d(TAG, "handleDialpadButtonEvent: " + buttonString);
        if (mAssociatedTextView != null) {
            mAssociatedTextView.setCursorVisible(true);
            // Inserts at the start of the selection without deleting it; with text "12" and the
            // cursor after "1", pressing 5 gives "152".
            int cursorPosition = mAssociatedTextView.getSelectionStart();
            //insert char at position
            Editable editableContent = mAssociatedTextView.getText();
            editableContent.insert(cursorPosition, buttonString);        
        }
        // The listener runs after the text edit, so it sees the updated field.
        if (mDialPadButtonClickListener != null ) {
            mDialPadButtonClickListener.onDialpadButtonClicked(buttonString);
        }
        if(mProvideHapticFeedback){
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
    }
    
    
    /* backspace button */
    private void handleDialpadBackspaceButtonEvent() {
        Log.d(TAG, "handleDialpadBackspaceButtonEvent");
        if (mAssociatedTextView != null) {
            //delete character at position, if cursor is not at 0 position. 0 means - no more characters
            int cursorPosition = mAssociatedTextView.getSelectionStart();
            // With "123" and the cursor at 3, delete(2, 3) leaves "12". At position 0 the text is
            // unchanged, but the listener is still notified.
            if (cursorPosition > 0 ) {
                Editable editableContent = mAssociatedTextView.getText();
                editableContent.delete(cursorPosition-1, cursorPosition);
                mAssociatedTextView.setCursorVisible(true);
            }
        }
        if (mDialPadButtonClickListener != null) {
            mDialPadButtonClickListener.onDialpadBackspaceButtonClicked();
        }
        if(mProvideHapticFeedback){
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
    }
    
    /* Backspace button long press = Clear */
    private boolean handleDialpadBackspaceButtonLongEvent() {
        Log.d(TAG, "handleDialpadBackspaceButtonLongEvent");
        if (mAssociatedTextView != null) {
            //delete all characters 
            CharSequence newContent = mAssociatedTextView.getText().subSequence(0, 0);
            mAssociatedTextView.setText(newContent);
        }
        if (mDialPadButtonClickListener != null) {
            mDialPadButtonClickListener.onDialpadBackspaceButtonLongClicked();
        }
        if(mProvideHapticFeedback){
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        // Long clicks are always consumed.
        return true;
    }
    
    /**
     * Only RINGER_MODE_CHANGED_ACTION is registered, but the action is still checked before the
     * ringer is read again.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBroadcastIntent(intent);
        }
    };
    
    private void onReceiveBroadcastIntent(Intent intent)
    {
        Log.d(TAG, "onReceiveBroadcastIntent intent: " + intent);
        if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())){
            mSilentmode = shouldBeSilent();
            Log.d(TAG, "onReceiveBroadcastIntent: RINGER_MODE_CHANGED_ACTION -> new mSilentmode: " + mSilentmode);
        }    
    }

    private boolean shouldBeSilent()
    {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Vibrate counts as silent, so tones play only in normal ringer mode.
        boolean shouldBeSilent = ringerMode==AudioManager.RINGER_MODE_SILENT || ringerMode==AudioManager.RINGER_MODE_VIBRATE;
        return shouldBeSilent;
    }

    private void setButtonBackground(ImageView imageView){
        // -1 is the default given when the attribute was read, and it means no override.
        if(mBackgroundDrawableResource != -1){
            imageView.setBackgroundResource(mBackgroundDrawableResource);
        }
    }

    /**
     * Caches the system "tone when dialing" flag so that each key press avoids a settings lookup.
     * A missing setting defaults to 1, which counts as audible.
     */
    private class DtmfToneSystemSettingChangeListener extends ContentObserver {
        private boolean mAudibleTone;

        public DtmfToneSystemSettingChangeListener(Context context, Handler handler) {
            super(handler);
            // Initialize the mAudibleTone depending on current SYSTEM settings.
            mAudibleTone = (Settings.System.getInt(mContext.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1);
        }

        public boolean areDtmfTonesAudible() {
            return mAudibleTone;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Delegates to ContentObserver's default, unchanged.
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Re-initialize the mAudibleTone depending on current SYSTEM settings.
            mAudibleTone = (Settings.System.getInt(mContext.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1);
            Log.d(TAG, "onChange: mAudibleTone " + mAudibleTone);
        }
    }
}
