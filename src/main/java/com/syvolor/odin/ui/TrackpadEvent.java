/*
 * Input event for a trackpad: an action code (move, push or release) plus an x,y position. Its
 * toString adds these after the base fields.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class TrackpadEvent extends InputEvent {

    public final static int ACTION_MOVE = 0;
    public final static int ACTION_PUSHED = 1;
    public final static int ACTION_RELEASED = 2;

    public int action;
    public float x;
    public float y;

    public TrackpadEvent(Allocator owner) {
        super(owner);
    }
    
    protected void toString(StringBuffer buf) {
        super.toString(buf);
        // Action values other than the three constants add no action text, but x and y are still
        // printed.
        switch ( action ) {
            case ACTION_MOVE: buf.append(", action=MOVE"); break;
            case ACTION_PUSHED: buf.append(", action=PUSHED"); break;
            case ACTION_RELEASED: buf.append(", action=RELEASED"); break;
        }
        buf.append(", x=").append(x);
        buf.append(", y=").append(y);
    }

}
