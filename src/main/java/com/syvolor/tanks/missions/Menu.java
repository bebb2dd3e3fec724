/*
 * A level created under the fixed name "menu" with the caller's difficulty that never reports
 * itself complete.
 */
package com.syvolor.tanks.missions;

import com.syvolor.tanks.TankRecon;

public class Menu extends Level {
	/*
	 * ============================================================================================
	 * Constructor / Destructor
	 * ============================================================================================
	 */
	public Menu(TankRecon game, int difficulty) {
		super(game, "menu", difficulty);
	}
	
	/*
	 * ============================================================================================
	 * Getters / Setters
	 * ============================================================================================
	 */
	@Override
	public boolean isLevelComplete() {
		return false;
	}
}
