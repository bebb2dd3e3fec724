/*
 * A horizontal slider whose value, nominally 0 to 1, is set either by code or by dragging a tab
 * sprite along it. The inner Tab holds the value and, on every change, moves its own offset and
 * stretches the green bar over the black back. The tab must be created before the slider is sized,
 * because its sprite height sets the slider height.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;

public class Slider extends Window {

    /**
     * Inset on each side of the bar; doubled by the shift for a 4-pixel total.
     */
    private static final int	BORDER_SIZE = 2;

    private TankRecon	m_Game;
    private Tab			m_wTab;
    private SpriteWindow m_wBack;
    private SpriteWindow m_wBar;
    
    ///////////////////////////////////////////////////////////////////////
    private class Tab extends SpriteWindow {
        
        private boolean m_bCaptured;
        private float   m_fValue;
        
        //////////////////////////////////////////////////////////////
        public Tab() {
            super(null, 0);
            
            // Reads the enclosing m_Game, so the Slider constructor must assign m_Game before
            // creating the Tab.
            initFromSprite(m_Game.getSprite("slider_tab"));
            
            //Sprite scaling
            scale(m_Game.getUI().getReferenceScale());
        }
     
        //////////////////////////////////////////////////////////////
        private void setValueFromPos(int thumbPos) {
            int posSlider = Slider.this.getPos().x;
            int widthSlider = Slider.this.getSize().x;
            int widthTab = getSize().x;
            int maxOffset = widthSlider - getSize().x;
            // Centers the tab on the pointer and clamps to the track; e.g. slider at x=100, width
            // 200, tab 40, pointer at 190 gives 190-100-20=70, so the value is 70/160=0.4375.
            int xOffset = Math.min(Math.max(0, thumbPos - posSlider - (widthTab >> 1)), maxOffset);
            
            setValue((float)xOffset / (float)maxOffset);
        }
        
        //////////////////////////////////////////////////////////////
        public void setValue(float fValue) {
            m_fValue = fValue;
            
            int maxOffset = Slider.this.getSize().x - getSize().x;
            // Tab travel is the slider width minus tab width; e.g. width 200, tab 40, value 0.5
            // gives offset 80 and a bar width of 100-4=96.
            setOffset((int)(maxOffset * fValue), getOffset().y);
            m_wBar.setSize((int)(Slider.this.getSize().x * fValue) - (BORDER_SIZE << 1), m_wBar.getSize().y);
        }
        
        //////////////////////////////////////////////////////////////
        public float getValue() {
            return m_fValue;
        }
        
        //////////////////////////////////////////////////////////////
        @Override
        public boolean onPointerEvent(PointerEvent e) {
            UI ui = getRoot();
            
            switch (e.action) {
            // Press hands this pointer id to the tab via capturePointer and sets the flag that
            // gates drag handling.
            case PointerEvent.ACTION_DOWN:
                activate();
                ui.capturePointer(e.id, this);
                m_bCaptured = true;
                break;
            case PointerEvent.ACTION_UP:
                ui.capturePointer(e.id, null);
                m_bCaptured = false;
                break;
            case PointerEvent.ACTION_DRAG:
                if (m_bCaptured) {
                    setValueFromPos(e.x);
                }
                break;
            }
            
            // Every event is consumed, whatever its action.
            return true;
        }        
    }
    
    //////////////////////////////////////////////////////////////
    public Slider(TankRecon game, String id, int width, int flags) {
        super(id, flags);
        
        m_Game = game;
        
        m_wTab = new Tab();
        // The tab sprite's height decides the slider height.
        int height = m_wTab.getSize().y;
        setSize(width, height);
        
        m_wBack = new SpriteWindow(null, 0);
        m_wBack.setColor(0, 0, 0, 255);
        // Back strip is half the slider height and centered vertically.
        m_wBack.setSize(width, height >> 1);
        m_wBack.centerTo(this);
        addChild(m_wBack);
        
        m_wBar = new SpriteWindow(null, 0);
        m_wBar.setColor(64, 128, 0, 255);
        // Bar is inset by BORDER_SIZE on each side; its width is then recomputed by setValue.
        m_wBar.setSize(width - (BORDER_SIZE << 1), m_wBack.getSize().y  - (BORDER_SIZE << 1));
        m_wBar.centerTo(this);
        addChild(m_wBar);
        
        // Tab is added after the back and bar, so it is the last child.
        addChild(m_wTab);
        
        // Must run after m_wBar exists, since Tab.setValue resizes it.
        setValue(0.0f);
    }
  
    //////////////////////////////////////////////////////////////
    public void setValue(float fValue) {
        m_wTab.setValue(fValue);
    }
    
    //////////////////////////////////////////////////////////////
    public float getValue() {
        return m_wTab.getValue();
    }
}
