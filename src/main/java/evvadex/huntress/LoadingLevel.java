/*
 * A level that does nothing on load, init or each frame, and only draws through the inherited
 * drawAll.
 */
package evvadex.huntress;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;

import android.graphics.Canvas;

public class LoadingLevel extends BaseGameLevel {
	@Override
	public void afterContLoad() {
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage message) {
		// Returning false leaves every control message unhandled.
		return false;
	}

	@Override
	public void init() {
	}

	@Override
	public void draw(Canvas canvas) {
		drawAll(canvas);
	}

	@Override
	public void process(float dt) {
	}
}
