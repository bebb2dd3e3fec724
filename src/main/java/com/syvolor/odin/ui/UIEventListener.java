/*
 * Callback that receives a UI event and returns a boolean result.
 */
package com.syvolor.odin.ui;

import java.io.FileNotFoundException;

public interface UIEventListener {
    
    boolean onUIEvent(UIEvent e) throws InterruptedException,FileNotFoundException;

}
