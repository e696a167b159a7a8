/*
 * In-call menu button that carries an integer code from Id, with white text on a transparent
 * background. Equality compares only that code, so two items with the same code are equal.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import unique.packagename.widget.Button;

public class CallingMenuItem extends Button {
    /**
     * Set through setButtonId; until then it is 0, the value of ID_MUTE_UNMUTE.
     */
    private int mMenuButtonId; // one of Id values

    /**
     * Distinct codes 0 to 10 for the in-call actions.
     */
    public class Id {
        public static final int ID_MUTE_UNMUTE = 0;
        public static final int ID_HOLD_UNHOLD = 1;
        public static final int ID_SPEAKER_ON_OFF = 2;
        public static final int ID_ADD_CALL = 3;
        public static final int ID_KEYPAD = 4;
        public static final int ID_VIDEO_ON_OFF = 5;
        public static final int ID_MERGE_SPLIT = 6;
        public static final int ID_CALL_TRANSFER = 7;
        public static final int ID_RECORD_ON_OFF = 8;
        public static final int ID_SEND_MESSAGE = 9;
        public static final int ID_ATTENDED_CALL_TRANSFER = 10;
    }
    
    public CallingMenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public CallingMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public CallingMenuItem(Context context) {
        super(context);
        init();
    }
    
    /**
     * 0x0 as an ARGB colour is fully transparent.
     */
    private void init() {
        setTextColor(Color.WHITE);
        setBackgroundColor(0x0);
    }
    
    public int getButtonId() {
        return mMenuButtonId;
    }

    public void setButtonId(int id) {
        mMenuButtonId = id;
    }
    
    /**
     * Only the button codes are compared; the argument is cast to CallingMenuItem before
     * comparing.
     */
    @Override
    public boolean equals(Object o) 
    {           
            return (this.getButtonId()==((CallingMenuItem)o).getButtonId());
    } 
    
    
}
