/*
 * Base UI event that dispose hands back to its owning Allocator when one is set. toString wraps
 * the text written by the protected toString(StringBuffer) hook, which subclasses extend.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class UIEvent {
    
    private Object source;
    private Allocator owner;
    
    public UIEvent(Allocator owner) {
        this.owner = owner;
    }

    public void dispose() {
        if ( owner != null ) {
            owner.free(this);
        }
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer("[UIEvent:");
        toString(buf);
        buf.append("]");
        return buf.toString();
    }
    
    protected void toString(StringBuffer buf) {
        String name = getClass().getName();
        // Keeps only the text after the last dot; a name without a package stays whole because
        // lastIndexOf returns -1.
        buf.append("class=").append(name.substring(name.lastIndexOf('.')+1));
        buf.append(", source=").append(source);
    }
}
