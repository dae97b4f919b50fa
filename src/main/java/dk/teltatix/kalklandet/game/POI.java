/*
 * Holds a map position together with a type constant, such as Const.GAME_POI_TYPE or
 * Const.GAME_LEVEL_TYPE.
 */
package dk.teltatix.kalklandet.game;

import android.graphics.PointF;

public class POI {
	
	private PointF position;
	private int type;
	
	public POI(PointF position, int type) {
		this.position = position;
		this.type = type;
	}
	
	public PointF getPosition() {
		return position;
	}
	
	public int getType() {
		return type;
	}

}
