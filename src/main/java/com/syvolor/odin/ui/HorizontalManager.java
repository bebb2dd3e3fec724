/*
 * Window that places its children left to right. Its width is the sum of the child widths plus
 * spacing between neighbours, and its height is that of the tallest child. Each child's vertical
 * offset then follows its alignment flag.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.math.Vector2i;

public class HorizontalManager extends Window
{
	private int m_HorizontalSpacing;
	
	public HorizontalManager()
	{
		super( null, 0 );
	}

	public HorizontalManager( String windowId, int flags )
	{
		super( windowId, flags );
	}

	@Override
	protected void onLayout()
	{
		int width = 0;
		int height = 0;
		int index;
		for( index = 0; index < m_Children.length; ++index )
		{
			Window wChild = m_Children[ index ];
			Vector2i vSize = wChild.getSize();
			height = Math.max( height, vSize.y );
			width  += vSize.x;
		}
		// Spacing is counted only between neighbours: children 40 and 60 wide with spacing 5 give
		// 105, and no children give 0.
		width += Math.max( 0, m_Children.length - 1 ) * m_HorizontalSpacing;
		setSize( width, height );
		
		int posX = 0;
		for( index = 0; index < m_Children.length; ++index )
		{
			Window wChild = m_Children[ index ];
			Vector2i vSize = wChild.getSize();
			// Vertical alignment flags: 2 centers, 16 bottom, 32 top
			if( wChild.isFlagEnabled( 2 ) )
				wChild.setOffset( posX, (height - vSize.y) >> 1 );
			else if( wChild.isFlagEnabled( 16 ) )
				wChild.setOffset( posX, height - vSize.y );
			else if( wChild.isFlagEnabled( 32 ) )
				wChild.setOffset( posX, 0 );
			else
				wChild.setOffset( posX, wChild.getOffset().y );
				
			// posX also gains spacing after the last child, but that extra spacing never reaches
			// the size already set.
			posX += vSize.x;
			posX += m_HorizontalSpacing;
		}
		
		super.onLayout();
	}

	public void setHorizontalSpacing( int spacing )
	{
		m_HorizontalSpacing = spacing;
		// Lays out again at once so the new spacing takes effect without waiting for another
		// layout call.
		layout();
	}
	
}
