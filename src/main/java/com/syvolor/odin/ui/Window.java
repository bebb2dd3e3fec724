/*
 * A node in a tree of rectangular UI windows, holding an offset from its parent, a size, alignment
 * and stacking flags, visibility, an active state and optional input listeners. Screen position is
 * derived lazily from the parent chain and cached until onMoved marks this window and every
 * descendant dirty. The child array is replaced on every add or remove. ALWAYS_ON_TOP children are
 * moved to its end, so they render last and are hit tested first. Layout runs bottom-up, children
 * before their parent.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.Vector2i;

public class Window
{
	// Alignment flags
	public static final int  ALIGN_HCENTER     = 0x00000001;
	public static final int  ALIGN_VCENTER     = 0x00000002;
	public static final int  ALIGN_CENTER      = ALIGN_HCENTER | ALIGN_VCENTER;
	public static final int  ALIGN_LEFT        = 0x00000004;
	public static final int  ALIGN_RIGHT       = 0x00000008;
	public static final int  ALIGN_BOTTOM      = 0x00000010;
	public static final int  ALIGN_TOP         = 0x00000020;

	// General flags
	public static final int	 ALWAYS_ON_TOP     = 0x00000040;
	public static final int	 CLIP_TO_PARENT    = 0x00000080;

	// Event handlers
	public static interface OnClickListener
	{
		public void onClick( Window w, InputEvent e );
	}

	public static interface OnKeyEventListener
	{
		public boolean onKeyEvent( Window w, KeyEvent e );
	}

	public static interface OnPointerEventListener
	{
		public boolean onPointerEvent( Window w, PointerEvent e );
	}

	public static interface OnGamePadEventListener
	{
		public boolean onGamePadEvent( Window w, GamePadEvent e );
	}

	// Event handlers
	protected OnClickListener         m_OnClickListener;
	protected OnKeyEventListener      m_OnKeyListener;
	protected OnPointerEventListener  m_OnPointerListener;
	protected OnGamePadEventListener  m_OnGamePadListener;

	protected String           m_ID;
	/**
	 * Bit set of the ALIGN_ and general flags above.
	 */
	protected int              m_Flags;
	protected boolean          m_bVisible;
	protected boolean          m_bActive;
	/**
	 * Relative to the parent's screen position; getPos adds the two.
	 */
	protected Vector2i         m_vOffset;
	protected Vector2i         m_vSize;
	protected Window           m_Parent;
	/**
	 * Never null. Later entries render over earlier ones and are hit tested before them.
	 */
	protected Window[]         m_Children;
	/**
	 * Set when this window or any ancestor moves; getPos recomputes m_vPos only while this is set.
	 */
	protected boolean          m_bDirtyPos;
	protected Vector2i         m_vPos;
	protected Color            m_Color;
	/**
	 * -1 until setClickSound; onClick passes it to the root UI whatever its value.
	 */
	protected int              m_ClickEffectID;

	public Window( String		id,
					int			flags )
	{
		m_ID = id;
		m_Flags = flags;
		m_bVisible = true;
		m_bActive = false;
		m_vOffset = new Vector2i();
		m_vSize = new Vector2i();
		m_Parent = null;
		m_Children = new Window[0];
		m_bDirtyPos = true;
		m_vPos = new Vector2i();
		m_Color = new Color();
		m_ClickEffectID = -1;
	}

	public void dispose()
	{
		
	}

	/**
	 * Ancestors are activated first, from the root down, and then this window becomes its parent's
	 * active child. The previously active sibling is deactivated only after this one is marked
	 * active, so it is told which window took over. A root is activated only if it is not already
	 * active.
	 */
	public void activate()
	{
		if ( m_Parent == null )
		{
			if ( !isActive() )
			{
				onActivate( null );
			}
		}
		else
		{
			m_Parent.activate();
			Window curActive = m_Parent.getActiveChild();
			if ( curActive != this )
			{
				onActivate( curActive );
				if ( curActive != null )
				{
					curActive.onDeactivate( this );
				}
			}
		}
	}

	public void showAndActivate( boolean b )
	{
		if ( b )
		{
			show();
			activate();
		}
		else
		{
			hide();
		}
	}

	/**
	 * A child that has a parent is first removed from it, which also relays out the old parent. It
	 * is then appended and re-sorted for ALWAYS_ON_TOP, and this subtree is laid out again.
	 */
	public void addChild( Window	child )
	{
		// Remove from existing parent
		Window parent = child.getParent();
		if ( parent != null )
		{
			parent.removeChild( child );
		}

		// Add to children
		child.setParent( this );
		int			numChildren = m_Children.length;
		Window[]	newChildren = new Window[numChildren + 1];
		System.arraycopy( m_Children, 0, newChildren, 0, numChildren );
		newChildren[numChildren] = child;
		m_Children = newChildren;
		sortChildren();
		layout();
	}

	/**
	 * >>1 halves and rounds toward negative infinity: w height 100 and own height 31 give 69>>1 =
	 * 34; a taller window gets a negative offset.
	 */
	public void centerTo( int		xOffset,
							Window	w )
	{
		setOffset( xOffset, (w.getSize().y - getSize().y) >> 1 );
	}

	public void centerTo( Window	w )
	{
		setOffset( (w.getSize().x - getSize().x) >> 1,
					(w.getSize().y - getSize().y ) >> 1 );
	}

	public void centerTo( Window	w,
							int		yOffset )
	{
		setOffset( (w.getSize().x - getSize().x) >> 1, yOffset );
	}

	public final void clearFlags( int		flags )
	{
		m_Flags = m_Flags & ~flags;
	}

	public void deactivate()
	{
		if ( isActive() )
		{
			onDeactivate( null );
		}
	}

	public void detatch()
	{
		if ( m_Parent != null )
		{
			m_Parent.removeChild( this );
		}
	}	

	public final void enableFlags( int		flags )
	{
		m_Flags |= flags;
	}

	/**
	 * Depth-first search that checks a child's own id before its subtree, so earlier children win.
	 * This window's own id is never compared. Children with a null id are skipped, but their
	 * subtrees are still searched.
	 */
	public Window findDecendant( String		id )
	{
		Window	wDecendant;

		// Check each child. Return if decendant matches ID
		int		numChildren = m_Children.length;
		for ( int index = 0; index < numChildren; index++ )
		{
			wDecendant = m_Children[index];

			// Check this decendant
			String idChild = wDecendant.getID();
			if ( idChild != null )
			{
				if ( idChild.compareTo( id ) == 0 )
				{
					return wDecendant;
				}
			}

			// Check this decendant's children
			wDecendant = wDecendant.findDecendant( id );
			if ( wDecendant != null )
			{
				return wDecendant;
			}
		}
		return null;
	}

	/**
	 * Returns the deepest active window, scanning children from last to first so the topmost
	 * active branch wins. It falls back to this window if no child is active, and returns null
	 * when this window is inactive.
	 */
	public Window getActive()
	{
		Window	window;

		// Get the active child
		if ( !isActive() )
		{
			window = null;
		}
		else
		{
			// Get active child's child that is active, recursively
			int	numChild = m_Children.length;
			if ( numChild > 0 )
			{
				for ( int index = numChild - 1; index >= 0; index-- )
				{
					Window child = m_Children[index];					

					// Get active child of this child
					window = child.getActive();
					if ( window != null )
					{
						return window;
					}
				}
			}
			window = this;
		}
		return window;
	}

	/**
	 * Scans from the end, so among several active children the topmost one is returned.
	 */
	public Window getActiveChild()
	{
		int	numChild = m_Children.length;
		if ( numChild > 0 )
		{
			for ( int index = numChild - 1; index >= 0; index-- )
			{
				Window	window = m_Children[index];
				if ( window.isActive() )
				{
					return window;
				}
			}
		}
		return null;
	}

	public Window getChild( int		index )
	{
		return m_Children[index];
	}

	public int getClickSound()
	{
		return m_ClickEffectID;
	}

	public Color getColor()
	{
		return m_Color;
	}

	public String getID()
	{
		return m_ID;
	}

	public int getNumChildren()
	{
		return m_Children.length;
	}

	public Vector2i getOffset()
	{
		return m_vOffset;
	}

	public Window getParent()
	{
		return m_Parent;
	}

	/**
	 * Walks up the parents only while dirty. The returned vector is the cached field itself, so
	 * writing to it changes this window's stored position.
	 */
	public Vector2i getPos()
	{
		// Calculate the origin in screen space
		if ( m_bDirtyPos )
		{
			m_vPos.x = m_vOffset.x;
			m_vPos.y = m_vOffset.y;
			if ( m_Parent != null )
			{
				Vector2i vParentPos = m_Parent.getPos();
				m_vPos.x += vParentPos.x;
				m_vPos.y += vParentPos.y;
			}
			m_bDirtyPos = false;
		}
		return m_vPos;
	}

	/**
	 * Returns null when no ancestor is a UI.
	 */
	public UI getRoot()
	{
		return (this instanceof UI) ? (UI) this :
					(m_Parent != null) ? m_Parent.getRoot() : null;
	}

	public int getWidth()
	{
		return m_vSize.x;
	}

	public int getHeight()
	{
		return m_vSize.y;
	}

	public Vector2i getSize()
	{
		return m_vSize;
	}

	public void hide()
	{
		setVisible( false );
	}

	/**
	 * True only if this window and every ancestor are both visible and flagged active. Hiding an
	 * ancestor makes the subtree report inactive without clearing m_bActive.
	 */
	public boolean isActive()
	{
		return m_bVisible && m_bActive ?
						((m_Parent != null) ?
							m_Parent.isActive() ? true : false : true) : false;
	}

	public boolean isDecendant( Window		w )
	{
		// Check whether w is this window or one of its decendants
		if ( this == w )
		{
			return true;
		}
		int	numChildren = m_Children.length;
		for ( int index = 0; index < numChildren; index++ )
		{
			Window child = m_Children[index];
			
			// Recurse into this child
			if ( child.isDecendant( w ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any requested bit is set, so ALIGN_CENTER matches when either horizontal or vertical
	 * centering is on.
	 */
	public final boolean isFlagEnabled( int		flags )
	{
		return (m_Flags & flags) != 0;
	}

	/**
	 * All edges are inclusive: a window 10 wide at x 0 accepts x from 0 to 10, eleven pixels.
	 */
	public boolean isInside( int		x,
								int		y )
	{
		Vector2i vPos = getPos();
		return x >= vPos.x &&
				y >= vPos.y &&
				x <= vPos.x + m_vSize.x &&
				y <= vPos.y + m_vSize.y;
	}

	public boolean isVisible()
	{
	    return m_bVisible;
	}

	/**
	 * Aligns this window inside its parent's current size and leaves roots untouched. Checks run
	 * in sequence and later ones overwrite the same axis, so ALIGN_RIGHT beats ALIGN_LEFT and
	 * ALIGN_HCENTER, and ALIGN_BOTTOM beats ALIGN_TOP and ALIGN_VCENTER.
	 */
	protected void onLayout()
	{
		if ( m_Parent != null )
		{
			if ( isFlagEnabled( ALIGN_HCENTER ) )
			{ 
				setOffset( (m_Parent.getSize().x - getSize().x) >> 1, getOffset().y );
			}
			if ( isFlagEnabled( ALIGN_VCENTER ) )
			{
				setOffset( getOffset().x, (m_Parent.getSize().y - getSize().y) >> 1 );
			}
			if ( isFlagEnabled( ALIGN_LEFT ) )
			{
				setOffset( 0, getOffset().y );
			}
			if ( isFlagEnabled( ALIGN_RIGHT ) )
			{
				setOffset( m_Parent.getSize().x - getSize().x, getOffset().y );
			}
			if ( isFlagEnabled( ALIGN_TOP ) )
			{
				setOffset( getOffset().x, 0 );
			}
			if ( isFlagEnabled( ALIGN_BOTTOM ) )
			{
				setOffset( getOffset().x, m_Parent.getSize().y - getSize().y );
			}
		}
	}

	/**
	 * Children go first so their sizes are final when an onLayout such as VerticalManager's reads
	 * them. Children therefore align against this window's size as it was before its own onLayout
	 * runs, so a size change made there is not seen by them in the same pass.
	 */
	public void layout()
	{
		// Layout the children
		int	numChildren = m_Children.length;
		for ( int index = 0; index < numChildren; index++ )
		{
			m_Children[index].layout();
		}

		// Finalize the layout
		onLayout();
	}

	public void onActivate( Window		wPrevActive )
	{
		m_bActive = true;
	}

	/**
	 * The sound is requested before the listener runs, even when no click sound was set.
	 */
	public void onClick( InputEvent e )
	{
		// Handle click sound
		UI ui = getRoot();
		if ( ui != null )
		{
			ui.playSoundEffect( m_ClickEffectID );
		}

		// Handle click
		if ( m_OnClickListener != null )
		{
			m_OnClickListener.onClick( this, e );
		}
	}

	/**
	 * Clears the whole subtree, so deactivating a window deactivates all its descendants too.
	 */
	public void onDeactivate( Window	wNewActive )
	{
		// Recurse to children
		int	numChild = m_Children.length;
		for ( int index = 0; index < numChild; index++ )
		{
			m_Children[index].onDeactivate( wNewActive );
		}
		m_bActive = false;
	}

	public void onDetatched()
	{
		// Recursively inform children
		int	numChild = m_Children.length;
		for ( int index = 0; index < numChild; index++ )
		{
			m_Children[index].onDetatched();
		}
	}

	/**
	 * Because children are scanned in reverse, the topmost child containing the point wins. A
	 * child can be returned for a point outside this window, since nothing is clipped here. A
	 * hidden window hides its whole subtree.
	 */
	public Window onHitTest( int		x,
								int		y )
	{
		// Check itself and its children, recursivily.
		// Children are checked in reverse order
		if ( !m_bVisible )
		{
			return null;
		}
		else
		{
			// Offer to children
			int	numChild = m_Children.length;
			if ( numChild > 0 )
			{
				for ( int index = numChild - 1; index >= 0; index-- )
				{
					Window	child = m_Children[index];
					
					// Recursivly hit test with this window
					Window window = child.onHitTest( x, y );
					if ( window != null )
					{
						return window;
					}
				}
			}

			// Check if click is within this window
			return isInside( x, y ) ? this : null;
		}
	}

	public boolean onKeyEvent( KeyEvent	e )
	{
		return m_OnKeyListener != null ? m_OnKeyListener.onKeyEvent( this, e ) : false;
	}

	public boolean onGamePadEvent( GamePadEvent e )
	{
		return m_OnGamePadListener != null ? m_OnGamePadListener.onGamePadEvent( this, e ) : false;
	}

	/**
	 * A pointer listener decides consumption. Otherwise, a window with only a click listener
	 * consumes actions 0 and 1 and lets every other action pass.
	 */
	public boolean onPointerEvent( PointerEvent e )
	{
		boolean bConsume = false;
		if ( m_OnPointerListener != null )
		{
			bConsume = m_OnPointerListener.onPointerEvent( this, e );
		}
		else if ( m_OnClickListener != null )
		{
			switch ( e.action )
			{
			case 0:
			case 1:
				bConsume = true;
				break;
			}
		}
		return bConsume;
	}

	/**
	 * Each descendant's screen position depends on this one, so the whole subtree is invalidated.
	 */
	public void onMoved()
	{
		// Make position dirty
		m_bDirtyPos = true;

		// Inform children
		int	numChild = m_Children.length;
		for ( int index = 0; index < numChild; index++ )
		{
			m_Children[index].onMoved();
		}
	}

	public void onRender( SceneJob	job )
	{
		if ( m_bVisible )
		{
			int	numChild = m_Children.length;
			for ( int index = 0; index < numChild; index++ )
			{
				m_Children[index].onRender( job );
			}
		}
	}

	/**
	 * Precondition: child must appear exactly once, because the new array is one element shorter.
	 * The child is notified and unparented before the root is told, and this window is then laid
	 * out again.
	 */
	public void removeChild( Window		child )
	{
		int			numChildren = m_Children.length;
		Window[]	newChildren = new Window[numChildren - 1];
		int			fill = 0;
		for ( int index = 0; index < numChildren; index++ )
		{
			if ( m_Children[index] != child )
			{
				newChildren[fill++] = m_Children[index];
			}
		}
		m_Children = newChildren;
		sortChildren();

		// Inform child of detachment
		child.onDetatched();

		child.setParent( null );

		// Inform root
		UI	ui = getRoot();
		if ( ui != null )
		{
			ui.onChildDetatched( child );
		}
		layout();
	}

	/**
	 * Truncates toward zero: 101x51 scaled by 0.5 becomes 50x25.
	 */
	public void scale( float		fFactor )
	{
		setSize( (int) (getSize().x * fFactor),
					(int) (getSize().y * fFactor) );
	}

	/**
	 * The smaller ratio makes both sides fit: 200x100 into 100x100 gives ratios 0.5 and 1.0, so it
	 * uses 0.5 and ends at 100x50. A zero own size yields an infinite or NaN factor.
	 */
	public float scaleUniformTo( Window		w )
	{
		// Scale uniform such that window is inside w
		float fScaleFactorX = (float) w.getSize().x / getSize().x;
		float fScaleFactorY = (float) w.getSize().y / getSize().y;
		float fScaleFactor = fScaleFactorX < fScaleFactorY ? fScaleFactorX : fScaleFactorY;
		scale( fScaleFactor );
		return fScaleFactor;
	}

	/**
	 * The larger ratio is used: the same 200x100 into 100x100 uses 1.0 and stays 200x100, covering
	 * w while overflowing it horizontally.
	 */
	public float scaleUniformToCover( Window	w )
	{
		// Scale uniform such that window covers w
		float fScaleFactorX = (float) w.getSize().x / getSize().x;
		float fScaleFactorY = (float) w.getSize().y / getSize().y;
		float fScaleFactor = fScaleFactorX > fScaleFactorY ? fScaleFactorX : fScaleFactorY;
		scale( fScaleFactor );
		return fScaleFactor;
	}

	public float scaleUniformToHeight( int		height )
	{
		// Scale uniform such that height of window is 'height'
		float fScaleFactor = (float) height / getSize().y;
		scale( fScaleFactor );
		return fScaleFactor;
	}

	public void setClickSound( int idBuffer )
	{
		m_ClickEffectID = idBuffer;
	}

	public void setColorAlpha( int	a )
	{
		setColor( m_Color.r, m_Color.g, m_Color.b, a );
	}

	public void setColor( Color	c )
	{
		setColor( c.r, c.g, c.b, c.a );
	}

	public void setColor( int	r,
						int	g,
						int	b,
						int	a )
	{
		m_Color.r = r;
		m_Color.g = g;
		m_Color.b = b;
		m_Color.a = a;
	}

	public void setOffset( int		x,
							int		y )
	{
		m_vOffset.x = x;
		m_vOffset.y = y;
		onMoved();
	}

	public void setOnClickListener( OnClickListener listener )
	{
		m_OnClickListener = listener;
	}

	public void setOnKeyListener( OnKeyEventListener listener )
	{
		m_OnKeyListener = listener;
	}

	public void setOnPointerListener( OnPointerEventListener listener )
	{
		m_OnPointerListener = listener;
	}

	public void setOnGamePadListener( OnGamePadEventListener listener )
	{
		m_OnGamePadListener = listener;
	}

	public void setParent( Window		parent )
	{
		m_Parent = parent;
		onMoved();
	}

	/**
	 * Converts screen coordinates into an offset from the parent's current screen position.
	 */
	public void setPos( int		x,
						int		y )
	{
		if ( m_Parent != null )
		{
			Vector2i vOrigin = m_Parent.getPos();
			setOffset( x - vOrigin.x, y - vOrigin.y );
		}
		else
		{
			setOffset( x, y );
		}
		m_bDirtyPos = true;
	}

	/**
	 * Neither re-runs layout nor marks positions dirty, so children aligned to this size keep
	 * their offsets until layout() runs.
	 */
	public void setSize( int		w,
						int		h )
	{
		m_vSize.x = w;
		m_vSize.y = h;
	}

	public void setSize( Vector2i	vSize )
	{
		setSize( vSize.x, vSize.y );
	}

	/**
	 * Does not deactivate, but isActive already reports false while hidden.
	 */
	public void setVisible( boolean bVisible )
	{
    	m_bVisible = bVisible;
	}

	public void show()
	{
		setVisible( true );
	}

	/**
	 * Uses the extent of the children's bounding box, not where it starts: children at x 10 (width
	 * 20) and x 40 (width 10) give 50 - 10 = 40. No offsets are shifted. Without children the size
	 * becomes 0x0.
	 */
	public void sizeToChildren()
	{
		int	width = 0;
		int	height = 0;
		int	numChildren = m_Children.length;
		if ( numChildren > 0 )
		{
			// Encompass children to create size
			int x0 = Integer.MAX_VALUE,
				y0 = Integer.MAX_VALUE,
				x1 = -Integer.MAX_VALUE,
				y1 = -Integer.MAX_VALUE;
			for ( int index = 0; index < numChildren; index++ )
			{
				Window	child = m_Children[index];
				Vector2i	vOffset = child.getOffset();
				Vector2i	vSize = child.getSize();
				x0 = Math.min( x0, vOffset.x );
				y0 = Math.min( y0, vOffset.y );
				x1 = Math.max( x1, vOffset.x + vSize.x );
				y1 = Math.max( y1, vOffset.y + vSize.y );
			}
			width = x1 - x0;
			height = y1 - y0;
		}
		setSize( width, height );
	}

	/**
	 * Bubble sort that swaps only an ALWAYS_ON_TOP window followed by a normal one. Order within
	 * each group is therefore kept.
	 */
	private void sortChildren()
	{
		// Sort the children to put always render on top window
		// last in order. This ensures that this window will be
		// rendered and hit tested last, resulting in it always
		// seeming to be on top
		int	numChildren = m_Children.length;
		if ( numChildren > 1 )
		{
			Window		tmp;
			boolean	bSwapped = true;
			while ( bSwapped )
			{
				bSwapped = false;
				numChildren--;
				for ( int i = 0; i < numChildren; i++ )
				{
					if ( m_Children[i].isFlagEnabled( ALWAYS_ON_TOP ) &&
							!m_Children[i+1].isFlagEnabled( ALWAYS_ON_TOP ) )
					{
						tmp = m_Children[i];
						m_Children[i] = m_Children[i+1];
						m_Children[i+1] = tmp;
						bSwapped = true;
					}
				}
			}
		}
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append( "[Window:" );
		toString( buf );
		buf.append( "]" );
		return buf.toString();
	}

	/**
	 * Subclasses can append more fields. It writes the class name after its last dot.
	 */
	protected void toString( StringBuffer	buf )
	{
		String name = getClass().getName();
		buf.append( "class=" ).append( name.substring( name.lastIndexOf( '.' ) + 1 ) );
		buf.append( ", id=" ).append( m_ID );
	}
}
