/*
 * Root window that routes key, pointer and gamepad events. Each event goes to a first target and
 * then bubbles up through its parents until a window handles it. Pointer ids index 16 capture
 * slots and 16 click trackers, and a modal window limits delivery to its own subtree. Fonts are
 * cached by name, and the factory methods scale new fonts and sprite windows by getReferenceScale.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.App;
import com.syvolor.odin.Game;
import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.Vector2i;

import java.util.Hashtable;

public class UI extends Window implements UIEventListener {
    
    private App m_App;
    private Vector2i m_vReferenceSize;
    private Window m_wModal;
    /**
     * Indexed by pointer id, so ids must fall in 0..15.
     */
    private Window[] m_wPointerCaptures;
    private ClickTracker[] m_ClickTrackers;
    private Hashtable m_Fonts;
    
    /**
     * A click fires when the same window handles both the DOWN and the UP; DOWN on A then UP on B
     * clears the target and fires nothing.
     */
    private static class ClickTracker {
        
        Window wTarget;
        
        void onPointerEvent(Window w,PointerEvent e) {
            if ( e.action == PointerEvent.ACTION_DOWN ) {
                if ( w != wTarget ) {
                    wTarget = w;
                }
            } else if ( e.action == PointerEvent.ACTION_UP ) {
                if ( w == wTarget ) {
                    w.onClick(e);
                } else {
                    wTarget = null;
                }
            }
        }
    }
    
    public UI(App app) {
        super("UI",0);
        m_App = app;
        m_vReferenceSize = new Vector2i();
        m_wPointerCaptures = new Window[16];
        m_ClickTrackers = new ClickTracker[16];
        for(int i=0; i<m_ClickTrackers.length; i++) {
            m_ClickTrackers[i] = new ClickTracker();
        }
        m_bActive = true;
        m_Fonts = new Hashtable();
    }
    
    /**
     * Keys and gamepad input go to the active window, and pointers go to the capturing window or
     * else the hit-tested one. Any target that the modal window does not report as its descendant
     * is replaced by the modal window.
     */
    private Window getEventTarget(UIEvent e) {
        Window wTarget = null;
        if ( e instanceof KeyEvent ) {
            wTarget = getActive();
        } else if ( e instanceof PointerEvent ) {
            PointerEvent pe = (PointerEvent)e;
            wTarget = m_wPointerCaptures[pe.id];
            if ( wTarget == null ) {
                wTarget = onHitTest(pe.x, pe.y);
            }
        } else if ( e instanceof GamePadEvent ) {
            wTarget = getActive();
        }
        if ( m_wModal != null && !m_wModal.isDecendant(wTarget) ) {
            wTarget = m_wModal;
        }
        return wTarget;
    }
    
    /**
     * Bubbling stops at the root, and also stops at the modal subtree's edge while a modal window
     * is set.
     */
    private Window getNextEventTarget(Window window) {
        if ( window != null ) {
            Window parent = window.getParent();
            if ( parent != null ) {
                if ( m_wModal != null && !m_wModal.isDecendant(parent) ) {
                    parent = null;
                }
                return parent;
            }
        }
        return null;
    }
    
    public void capturePointer(int id,Window w) {
        m_wPointerCaptures[id] = w;
    }

    public Font createFont(String fontName) {
        // A font is built at the reference scale in effect on its first request; later size
        // changes leave cached fonts as they were.
        Font cache = (Font)m_Fonts.get(fontName);
        if ( cache == null ) {
            Font font = new Font(m_App.getGame().getFont(fontName),getReferenceScale());
            m_Fonts.put(fontName,font);
            return font;
        }
        return cache;
    }

    public SpriteButton createSpriteButton(String id,String idNormal,String idFocus,String idDown,int flags) {
        Game game = m_App.getGame();
        SpriteButton wButton = new SpriteButton(id,flags);
        Sprite spNormal = game.getSprite(idNormal);
        Sprite spFocus = null;
        Sprite spDown = null;
        // Focus and down sprites are optional; a null id leaves that state without a sprite.
        if ( idFocus != null ) {
            spFocus = game.getSprite(idFocus);
        }
        if ( idDown != null ) {
            spDown = game.getSprite(idDown);
        }
        wButton.initWithSprites(spNormal,spFocus,spDown);
        wButton.scale(getReferenceScale());
        return wButton;
    }

    public SpriteWindow createSpriteWindow(String id,String idSprite,int flags) {
        SpriteWindow w = new SpriteWindow(id,flags);
        w.initFromSprite(m_App.getGame().getSprite(idSprite));
        w.scale(getReferenceScale());
        return w;
    }
    
    public App getApp() {
        return m_App;
    }
    
    public float getAspect() {
        return (float)getSize().x / getSize().y;
    }

    public Window getModalWindow() {
        return m_wModal;
    }
    
    public Window getPointerCapture(int id) {
        return m_wPointerCaptures[id];
    }
    
    public Vector2i getReferenceSize() {
        return m_vReferenceSize;
    }

    /**
     * Takes the smaller axis ratio so content fits both ways: 1920x1200 against 1280x720 gives 1.5
     * and about 1.67, so 1.5. setReferenceSize must run first, because the size starts at 0,0.
     */
    public float getReferenceScale() {
        float fScaleX = (float)getSize().x / m_vReferenceSize.x;
        float fScaleY = (float)getSize().y / m_vReferenceSize.y;
        return fScaleX < fScaleY ? fScaleX : fScaleY; 
    }
    
    public float hDipToPixels(float fUnits) {
        // Treats fUnits as a percentage of the width: 50 on an 800-pixel width gives 400.
        return getSize().x / 100.0f * fUnits;
    }
    
    public void onChildDetatched(Window wChild) {
        for(int i=0; i<m_wPointerCaptures.length; i++) {
            Window wCapture = m_wPointerCaptures[i];
            // Drops any capture held by the detached child or a window inside it, so later pointer
            // events hit-test again.
            if ( wCapture != null && wChild.isDecendant(wCapture) ) {
                m_wPointerCaptures[i] = null;
            }
        }
    }

    public void onRender(SceneJob job) {
        super.onRender(job);
    }
    
    public boolean onUIEvent(UIEvent e) {
        boolean handled = true;
        Window wTarget = getEventTarget(e);
        if ( e instanceof KeyEvent ) {
            KeyEvent ke = (KeyEvent)e;
            while ( wTarget != null ) {
                if ( wTarget.onKeyEvent(ke) ) {
                    return handled;
                }
                wTarget = getNextEventTarget(wTarget);
            }
        } else if ( e instanceof PointerEvent ) {
            PointerEvent pe = (PointerEvent)e;
            ClickTracker tracker = m_ClickTrackers[pe.id];
            while ( wTarget != null ) {
                // The click tracker sees only the window that accepted the event; if no window
                // accepts it, the method returns false.
                if ( wTarget.onPointerEvent(pe) ) {
                    tracker.onPointerEvent(wTarget,pe);
                    return handled;
                }
                wTarget = getNextEventTarget(wTarget);
            }
        } else if ( e instanceof GamePadEvent ) {
            GamePadEvent gpe = (GamePadEvent)e;
            while ( wTarget != null ) {
                if ( wTarget.onGamePadEvent(gpe) ) {
                    return handled;
                }
                wTarget = getNextEventTarget(wTarget);
            }
        }
        return false;
    }
    
    public void playSoundEffect(int id) {
    }
    
    public void setModalWindow(Window w) {
        // The previous modal window is detached before the new one is added and activated; passing
        // null just ends modal mode.
        if ( m_wModal != null ) {
            m_wModal.detatch();
        }
        m_wModal = w;
        if ( m_wModal != null ) {
            addChild(m_wModal);
            m_wModal.activate();
        }
    }
    
    public void setReferenceSize(int w,int h) {
        m_vReferenceSize.x = w;
        m_vReferenceSize.y = h;
    }
    
    public float vDipToPixels(float fUnits) {
        return getSize().y / 100.0f * fUnits;
    }
}
