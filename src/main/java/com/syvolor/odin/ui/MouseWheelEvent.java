/*
 * Carries a mouse wheel movement as an InputEvent with one public click count, which the creator
 * sets after construction and toString appends as clicks=.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class MouseWheelEvent extends InputEvent {
        
        // Clicks
        public int clicks;
        
        public MouseWheelEvent(Allocator allocator) {
                super(allocator);
        }
   
        @Override
        protected void toString(StringBuffer buf) {
                super.toString(buf);
                buf.append(", clicks=").append(clicks);
        }        
}
