/*
 * Builds a nine-piece frame from sprites: four corners, four edges and a center, each a child
 * SpriteWindow. Layout keeps the corners at their sprite size, stretches the top and bottom edges
 * across the center width and the side edges down the center height, then places all nine from the
 * total size. Content goes into the center window, and pack grows the frame to fit that content.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.graphics.Sprite;

public class SpriteBorder extends Window {

        private SpriteWindow m_wTopLeft = new SpriteWindow(null, 0);
        private SpriteWindow m_wTop, m_wTopRight;
        private SpriteWindow m_wLeft, m_wCenter, m_wRight;
        private SpriteWindow m_wBottomLeft, m_wBottom, m_wBottomRight;

        @SuppressWarnings("LeakingThisInConstructor")
        public SpriteBorder(String id, Sprite[] sprites, int flags) {
                super(id, flags);

                m_wTopLeft.initFromSprite(sprites[0]);
                addChild(m_wTopLeft);
                
                m_wTop = new SpriteWindow(null, 0);
                m_wTop.initFromSprite(sprites[1]);
                addChild(m_wTop);
                
                m_wTopRight = new SpriteWindow(null, 0);
                m_wTopRight.initFromSprite(sprites[2]);
                addChild(m_wTopRight);
                
                m_wLeft = new SpriteWindow(null, 0);
                m_wLeft.initFromSprite(sprites[3]);
                addChild(m_wLeft);
                
                m_wCenter = new SpriteWindow("center", 0);
                m_wCenter.initFromSprite(sprites[4]);
                addChild(m_wCenter);
                
                m_wRight = new SpriteWindow(null, 0);
                m_wRight.initFromSprite(sprites[5]);
                addChild(m_wRight);
                
                m_wBottomLeft = new SpriteWindow(null, 0);
                m_wBottomLeft.initFromSprite(sprites[6]);
                addChild(m_wBottomLeft);
                
                m_wBottom = new SpriteWindow(null, 0);
                m_wBottom.initFromSprite(sprites[7]);
                addChild(m_wBottom);
                
                m_wBottomRight = new SpriteWindow(null, 0);
                m_wBottomRight.initFromSprite(sprites[8]);
                addChild(m_wBottomRight);
        }

        /**
         * Example with 8-pixel sides and a 6-pixel top and bottom: a request of 100 by 50 gives a
         * center of 84 by 38 and a total of 100 by 50. A request of 10 by 10 clamps the center to
         * 1 by 1 and grows the total to 17 by 13.
         */
        private void layout(int width, int height) {
                int widthBorder = m_wLeft.getSize().x + m_wRight.getSize().x;
                int heightBorder = m_wTop.getSize().y + m_wBottom.getSize().y;
                
                int widthCenter = Math.max(1, width - widthBorder);
                int heightCenter = Math.max(1, height - heightBorder);
                
                int totalWidth = widthCenter + widthBorder;
                int totalHeight = heightCenter + heightBorder;
                
                // Calls the base setSize directly, because this class's setSize leads back here
                // and would recurse.
                super.setSize(totalWidth, totalHeight);  
                
                m_wTop.setSize(widthCenter, m_wTop.getSize().y);
                m_wBottom.setSize(widthCenter, m_wBottom.getSize().y);
                                
                m_wLeft.setSize(m_wLeft.getSize().x, heightCenter);
                m_wCenter.setSize(widthCenter, heightCenter);
                m_wRight.setSize(m_wRight.getSize().x, heightCenter);
                                
                // Positions use the corner sizes while lengths use the edge sizes, so the pieces
                // meet only when each corner matches the edges beside it.
                m_wTopLeft.setOffset(0, 0);
                m_wTop.setOffset(m_wTopLeft.getSize().x, 0);
                m_wTopRight.setOffset(totalWidth - m_wTopRight.getSize().x, 0);
                
                m_wLeft.setOffset(0, m_wTopLeft.getSize().y);
                m_wCenter.setOffset(m_wLeft.getSize().x, m_wTop.getSize().y);
                m_wRight.setOffset(totalWidth - m_wRight.getSize().x, m_wTopRight.getSize().y);
                
                m_wBottomLeft.setOffset(0, totalHeight - m_wBottomLeft.getSize().y);
                m_wBottom.setOffset(m_wBottomLeft.getSize().x,
                                totalHeight - m_wBottom.getSize().y);
                m_wBottomRight.setOffset(totalWidth - m_wBottomRight.getSize().x,
                                totalHeight - m_wBottomLeft.getSize().y);
                
                // Runs the inherited layout only after every child has its new size and offset.
                layout();
        }
        
        @Override
        public void setSize(int w, int h) {
                layout(w, h);
        }

        public Window getContentWindow() {
                return m_wCenter;
        }
        
        public void pack() {
                m_wCenter.sizeToChildren();
                int widthBorder = m_wLeft.getSize().x + m_wRight.getSize().x;
                int heightBorder = m_wTop.getSize().y + m_wBottom.getSize().y;
                layout(m_wCenter.getSize().x + widthBorder, m_wCenter.getSize().y + heightBorder);
        }
}
