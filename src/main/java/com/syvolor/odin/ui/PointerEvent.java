/*
 * Describes one pointer action (down, up, drag or move) for a numbered pointer at integer x, y
 * coordinates. It extends InputEvent with public fields that the creator fills in after
 * construction.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class PointerEvent extends InputEvent {
        
        // Action
        public int action;
        public final static int ACTION_DOWN = 0;
        public final static int ACTION_UP = 1;
        public final static int ACTION_DRAG = 2;
        public final static int ACTION_MOVE = 3;

        // Pointer id
        public int id;
        public final static int POINTER_ID0 = 0;
        public final static int POINTER_ID1 = 1;
        public final static int POINTER_ID2 = 2;
        public final static int POINTER_ID3 = 3;        
        /**
         * Sixteen pointer ids fit under this bound, though only ids 0 to 3 have named constants.
         */
        public final static int POINTER_ID_TOTAL = 16;
        
        // Coordinates
        public int x, y;
        
        public PointerEvent(Allocator allocator) {
                super(allocator);
        }
               
        @Override
        protected void toString(StringBuffer buf) {
                super.toString(buf);
                // An action outside 0 to 3 writes no action entry at all. A fresh event reads as
                // DOWN because 0 is ACTION_DOWN.
                switch (action) {
                        case ACTION_DOWN: buf.append(", action=DOWN"); break;
                        case ACTION_UP: buf.append(", action=UP"); break;
                        case ACTION_DRAG: buf.append(", action=DRAG"); break;
                        case ACTION_MOVE: buf.append(", action=MOVE"); break;
                }
                buf.append(", id=").append(id);
                buf.append(", x=").append(x);
                buf.append(", y=").append(y);
        }
}
