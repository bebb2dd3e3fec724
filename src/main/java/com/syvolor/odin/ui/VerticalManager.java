/*
 * Stacks child windows top to bottom. onLayout first sizes the manager to the widest child and the
 * summed child heights plus spacing. It then places each child at a running y offset, takes x from
 * the child's alignment flags, and finally applies the base alignment to the manager itself.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.math.Vector2i;

public class VerticalManager
	extends Window
{
	private int    m_VerticalSpacing;

	public VerticalManager()
	{
		super( null, 0 );
	}

	public VerticalManager( String id, int flags )
	{
		super( id, flags );
	}

	@Override
	protected void onLayout()
	{
		int	height = 0;
		int	width = 0;

		// Calculate the size of the manager
		for ( int index = 0; index < m_Children.length; index++ )
		{
			Window	wChild = m_Children[index];
			Vector2i vSize = wChild.getSize();

			width = Math.max( width, vSize.x );
			height += vSize.y;
		}
		// Spacing goes only between children: three children 20 high with spacing 5 give 60 + 2*5
		// = 70, and no children gives 0 rather than a negative gap.
		height += Math.max( 0, m_Children.length - 1 ) * m_VerticalSpacing;
		setSize( width, height );

		// Lay out the children
		int	posY = 0;
		for ( int index = 0; index < m_Children.length; index++ )
		{
			Window	wChild = m_Children[index];
			Vector2i	vSize = wChild.getSize();

			if ( wChild.isFlagEnabled( Window.ALIGN_HCENTER ) )
			{
				wChild.setOffset( (width - vSize.x) >> 1, posY );
			}
			else if ( wChild.isFlagEnabled( Window.ALIGN_LEFT ) )
			{
				wChild.setOffset( 0, posY );
			}
			else if ( wChild.isFlagEnabled( Window.ALIGN_RIGHT ) )
			{
				wChild.setOffset( width - vSize.x, posY );
			}
			else
			{
				wChild.setOffset( wChild.getOffset().x, posY );
			}
			posY += vSize.y;
			posY += m_VerticalSpacing;
		}

		super.onLayout();
	}

	public void setVerticalSpacing( int		spacing )
	{
		m_VerticalSpacing = spacing;
	}
}
