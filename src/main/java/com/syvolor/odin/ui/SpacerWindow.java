/*
 * An empty window with no id and no flags that only holds the width and height it was given.
 */
package com.syvolor.odin.ui;

public class SpacerWindow extends Window {

        public SpacerWindow(int width, int height) {
                super(null, 0);
                setSize(width, height);
        }
}
