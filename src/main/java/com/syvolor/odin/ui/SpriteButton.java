/*
 * Makes a button from up to three child windows, one per state, and shows only the window for the
 * current state. Pointer down switches to the down window and captures the pointer for this
 * button; pointer up returns to normal. initWithSprites builds all three windows from sprites, and
 * scale resizes them together.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.graphics.Sprite;

public class SpriteButton extends Window {
   
   public static final int STATE_NORMAL = 0;
   public static final int STATE_ACTIVE = 1;
   public static final int STATE_DOWN = 2;     
   public static final int STATE_TOTAL = 3;
   
   private static final int DEFAULT_DOWN_OFFSET_X = 2;
   private static final int DEFAULT_DOWN_OFFSET_Y = 2;
   
   private int m_State = STATE_NORMAL;
   private Window[] m_StateWindows = new Window[STATE_TOTAL];
   
   public SpriteButton(String id, int flags) {
      super(id, flags);
   }
   
   /**
    * Replaces any earlier window for the state, shows the new one only if its state is current,
    * and resizes the button to its children after each call.
    */
   public void setStateWindow(int state, Window w) {
      Window wPrev = m_StateWindows[state];
      if (wPrev != null) {
         removeChild(wPrev);
      }
      m_StateWindows[state] = w;
      if (state == m_State) {
         w.show();
      } else {
         w.hide();
      }
      addChild(w);  
      sizeToChildren();
   }
   
   /**
    * A missing focus sprite falls back to the normal sprite. A missing down sprite also falls back
    * to it, with color (128, 128, 128, 255). The down window is always offset by 2 by 2.
    */
   public void initWithSprites(Sprite spNormal, Sprite spFocus, Sprite spDown){
      //Ugly code sugar
      SpriteWindow wNormal = new SpriteWindow("normal", 0);
      wNormal.initFromSprite(spNormal);
      setStateWindow(STATE_NORMAL, wNormal);
      
      SpriteWindow wFocus = new SpriteWindow("focus", 0);
      wFocus.initFromSprite(spFocus == null ? spNormal : spFocus);
      setStateWindow(STATE_ACTIVE, wFocus);
      
      SpriteWindow wDown = new SpriteWindow("down", 0);
      if (spDown != null) {
         wDown.initFromSprite(spDown);
      } else {
         wDown.initFromSprite(spNormal);
         wDown.setColor(128, 128, 128, 255);
      }
      wDown.setOffset(DEFAULT_DOWN_OFFSET_X, DEFAULT_DOWN_OFFSET_Y);
      setStateWindow(STATE_DOWN, wDown);
   }
   
   public Window getStateWindow(int state) {
      return m_StateWindows[state];
   }
   
   public int getState() {
      return m_State;
   }
   
   /**
    * newState indexes the window array, so it must lie within 0 to 2.
    */
   public void changeState(int newState) {
      Window wOldState = m_StateWindows[m_State];
      if (wOldState != null) {
         wOldState.hide();
      }
      m_State = newState;
      Window wNewState = m_StateWindows[m_State];
      if (wNewState != null) {
         wNewState.show();
      }
   }
   
   /**
    * Calls scale on every state window without a null check, so all three must be set first.
    * Offsets are truncated to int: a down offset of 2 becomes 3 at factor 1.5 and stays 2 at 1.25.
    */
   @Override
   public void scale(float fFactor) {
      super.scale(fFactor);
      for(int index = 0; index < m_StateWindows.length; index++) {
         Window sp = m_StateWindows[index];
         sp.scale(fFactor);
         sp.setOffset((int) (sp.getOffset().x * fFactor), (int) (sp.getOffset().y * fFactor));
      }
   }
   
   @Override
   public boolean onPointerEvent(PointerEvent e) {
      if (!super.onPointerEvent(e)) {
         UI ui = getRoot();
         switch (e.action) {
            case PointerEvent.ACTION_DOWN:             
               changeState(STATE_DOWN);
               ui.capturePointer(e.id, this);
               activate();
               break;
            case PointerEvent.ACTION_UP:                  
               changeState(STATE_NORMAL);
               ui.capturePointer(e.id, null);
               break;
         }
      }
      return true;
   }
}
