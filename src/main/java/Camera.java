/**
 * Drives one shared view window over the tile map through static state, while each instance acts
 * as a trigger zone that swaps the view's limit rectangle. setViewRect must run first because it
 * allocates the view and base arrays. setBaseRect and focusOn then fill the limit before
 * updateCamera runs each frame. updateCamera either follows followTarget with a facing-based
 * offset or, when no target is set, advances a pan started by panTo; in both cases the result is
 * clamped to limitRect and eased by panStep. Instances move the limit to their own bounds in
 * onIdle when the followed actor enters, and back to the base in onWalk when it leaves.
 */
public final class Camera extends Actor {
	private static short viewX, viewY;
	private static short viewWidth, viewHeight;
	/**
	 * All rectangles are [left, top, right, bottom]. limitRect is a fresh array built by focusOn,
	 * so a later setBaseRect call does not move it until focusOn runs again.
	 */
	private static short[] baseRect, viewRect, limitRect;

	private static Actor followTarget;
	private static Camera focusCamera;

	/**
	 * Maximum pixels the view moves per axis in one non-immediate updateCamera call.
	 */
	public static int panStep = 10;
	/**
	 * Tenths of the view width or height kept between the view edge and the followed actor,
	 * mirrored for the opposite facing; 5 centres the actor.
	 */
	public static int alignFactor = 5;

	private static boolean panActive = false;
	private static short panTargetX = -1, panTargetY = -1;
	/**
	 * View position recorded on the previous pan step; if the view has not moved since, stepPan
	 * treats the pan as finished, which also ends pans blocked by the limit clamp.
	 */
	private static short lastX = -1, lastY = -1;
	private static short panSpeed = 0;
	private static Actor panOwner;

	/**
	 * Per-side switch where 1 makes focusOn take that edge from this camera's bounds instead of
	 * the base rectangle; filled from stats in onInit.
	 */
	public byte[] sideFlags;

	public static final void setViewRect(short x, short y, short width,
			short height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;

		viewRect = new short[4];
		viewRect[0] = viewX;
		viewRect[1] = viewY;
		viewRect[2] = (short) (viewX + viewWidth);
		viewRect[3] = (short) (viewY + viewHeight);

		baseRect = new short[4];
		// Clearing focusCamera re-arms onIdle, which only focuses a camera while none is focused.
		focusCamera = null;
	}

	public static final void setBaseRect(int x, int y, int w, int h) {
		baseRect[0] = (short) x;
		baseRect[1] = (short) y;
		baseRect[2] = (short) (x + w);
		baseRect[3] = (short) (y + h);
	}

	/**
	 * Builds a new limit whose sides each come from the camera's bounds when its flag is 1, and
	 * otherwise from baseRect; a null camera selects baseRect on every side.
	 */
	public static final void focusOn(Camera cam, boolean immediate) {
		focusCamera = cam;

		short[] tempLimit = null;
		byte[] sideFlags = null;
		if (focusCamera == null) {
			tempLimit = baseRect;
			sideFlags = new byte[] { 1, 1, 1, 1 };
		} else {
			tempLimit = focusCamera.getBounds();
			sideFlags = focusCamera.sideFlags;
		}

		// sideFlags 顺序: left/right/top/bottom
		tempLimit = new short[] { (sideFlags[0] == 1 ? tempLimit[0]
				: baseRect[0]), (sideFlags[2] == 1 ? tempLimit[1]
				: baseRect[1]), (sideFlags[1] == 1 ? tempLimit[2]
				: baseRect[2]), (sideFlags[3] == 1 ? tempLimit[3]
				: baseRect[3]) };
		setLimitRect(tempLimit, immediate);
	}

	/**
	 * Clamps the requested centre so a 240 by 320 view stays inside the map, or centres on any map
	 * axis smaller than the view; on a 1000-pixel-wide map, x 50 becomes 120, giving panTargetX 0.
	 * The mover is released through its waiting flag when the pan ends.
	 */
	public static final void panTo(Actor mover, short x, short y, short speed) {
		short w = Game.tileMap.pixelW;
		short h = Game.tileMap.pixelH;

		// 范围检查
		if (w < 240) {
			x = (short) (w / 2);
		} else {
			if (x - 120 < 0) {
				x = 120;
			} else if (x + 120 > w) {
				x = (short) (w - 120);
			}
		}

		if (h < 320) {
			y = (short) (h / 2);
		} else {
			if (y - 160 < 0) {
				y = 160;
			} else if (y + 160 > h) {
				y = (short) (h - 160);
			}
		}

		panActive = true;
		panOwner = mover;

		panTargetX = (short) (x - 120);
		panTargetY = (short) (y - 160);

		// Reset so the first stepPan cannot mistake an unchanged view for a finished pan.
		lastX = -1;
		lastY = -1;
		panSpeed = speed;
	}

	private static void stepPan() {
		if (!panActive) {
			return;
		}

		boolean done = false;
		int _x = viewX;
		int _y = viewY;

		if (_x == lastX && _y == lastY) {
			done = true;
		} else {
			int distance = GameUtil.approxDistance(panTargetX - _x,
					panTargetY - _y);

			// Snaps to the target once it is within one step, so the pan cannot overshoot around
			// it.
			if (distance < panSpeed) {
				done = true;
				_x = panTargetX;
				_y = panTargetY;
			} else {
				lastX = (short) _x;
				lastY = (short) _y;

				// y is negated because screen y grows downward while atan2Degrees measures angles
				// with y up; dy is negated back for the same reason.
				int angle = GameUtil.atan2Degrees(panTargetX - _x, -(panTargetY
						- _y));
				int dx = GameUtil.scaledCos(panSpeed, angle);
				int dy = -GameUtil.scaledSin(panSpeed, angle);

				_x += dx;
				_y += dy;
			}
		}

		setViewPosition((short) _x, (short) _y);

		if (done) {
			panOwner.waiting = false;
			panTargetX = -1;
			panTargetY = -1;
			panSpeed = 0;
			panOwner = null;
			panActive = false;
		}
	}

	public static final void updateCamera(boolean immediate) {
		if (followTarget == null) {
			// stepPan only moves the view; the position it sets is read below and still clamped
			// and eased, so a pan cannot leave limitRect.
			stepPan();
		}

		int _x, _y;
		_x = viewX;
		_y = viewY;
		// 当前位置
		int curX = _x, curY = _y;

		// 对准
		short tx = 0, ty = 0;
		if (followTarget != null) {
			// stats[8] and stats[9] serve as the actor's position and stats[15] as its facing, 0
			// to 3.
			tx = followTarget.stats[8];
			ty = followTarget.stats[9];
		}

		// 根据朝向来决定cameralign
		if (followTarget != null) {
			switch
				(followTarget.stats[15]) {
				case 0:
				_x = tx - (viewWidth / 10) * alignFactor;
				_y = ty - viewHeight / 2;
				break;
				case 1:
				// With viewWidth 240 and alignFactor 3, case 0 puts tx 72 pixels from the left
				// edge and case 1 puts it 168 pixels from the left edge.
				_x = tx - (viewWidth / 10) * (10 - alignFactor);
				_y = ty - viewHeight / 2;
				break;
				case 2:
				_y = ty - (viewHeight / 10) * alignFactor;
				_x = tx - viewWidth / 2;
				break;
				case 3:
				_y = ty - (viewHeight / 10) * (10 - alignFactor);
				_x = tx - viewWidth / 2;
				break;
			}
		}

		// 检查限制
		short limitX = limitRect[0];
		short limitY = limitRect[1];
		int limitW = limitRect[2] - limitRect[0];
		int limitH = limitRect[3] - limitRect[1];

		// A limit no wider than the view centres the view on it: limitX 0, limitW 200 and
		// viewWidth 240 give _x -20.
		if (limitW <= viewWidth) {
			_x = limitX + limitW / 2 - viewWidth / 2;
		} else {
			if (_x < limitX)
				_x = limitX;
			else if (_x + viewWidth > limitX + limitW)
				_x = limitX + limitW - viewWidth;
		}

		if (limitH <= viewHeight) {
			_y = limitY + limitH / 2 - viewHeight / 2;
		} else {
			if (_y < limitY)
				_y = limitY;
			else if (_y + viewHeight > limitY + limitH)
				_y = limitY + limitH - viewHeight;
		}

		// 限定panStep
		if (!immediate) {
			if (curX > _x) {
				if ((curX -= panStep) < _x)
					curX = _x;
			} else if (curX < _x) {
				curX += panStep;
				if (curX > _x)
					curX = _x;
			}

			if (curY > _y) {
				if ((curY -= panStep) < _y)
					curY = _y;
			} else if (curY < _y) {
				curY += panStep;
				if (curY > _y)
					curY = _y;
			}
		} else {
			curX = _x;
			curY = _y;
		}

		setViewPosition((short) curX, (short) curY);
	}

	/**
	 * Keeps viewRect in step with the origin; it needs the array allocated by setViewRect.
	 */
	public static final void setViewPosition(short _x, short _y) {
		viewX = _x;
		viewY = _y;

		viewRect[0] = viewX;
		viewRect[1] = viewY;
		viewRect[2] = (short) (viewX + viewWidth);
		viewRect[3] = (short) (viewY + viewHeight);
	}

	public static final int getViewX() {
		return viewX;
	}

	public static final int getViewY() {
		return viewY;
	}

	/**
	 * Returns the live array, which the next setViewPosition overwrites.
	 */
	public static final short[] getViewRect() {
		return viewRect;
	}

	/**
	 * Returns true only when immediate is set, after snapping the view to the new target.
	 */
	public static final boolean setTarget(Actor actor, boolean immediate) {
		if (actor != followTarget) {
			followTarget = actor;
		}

		if (immediate) {
			updateCamera(true);
			return true;
		}

		return false;
	}

	public static final Actor getTarget() {
		return followTarget;
	}

	private static boolean setLimitRect(short[] rect, boolean immediate) {
		limitRect = rect;

		if (immediate) {
			updateCamera(true);
			return true;
		}

		return false;
	}

	public Camera() {
	}

	/**
	 * Copies stats into params 21 and 22, which are used as event flag indices, and into sideFlags
	 * in left, right, top, bottom order; params must exist before onIdle or onWalk run.
	 */
	public final void onInit() {
		params = new int[getParamCount()];
		params[21] = stats[19];
		params[22] = stats[20];

		sideFlags = new byte[4];
		sideFlags[0] = (byte) stats[17];
		sideFlags[1] = (byte) stats[18];
		sideFlags[2] = (byte) stats[15];
		sideFlags[3] = (byte) stats[16];
	}

	public final int getParamCount() {
		return 23;
	}

	public final void onActionChanged() {
	}

	/**
	 * Focuses this camera once the followed actor enters its inset bounds while no camera is
	 * focused, switches to action 1, and raises event flag params[21] unless that index is
	 * negative.
	 */
	public final void onIdle() {
		if (followTarget != null) {
			if (focusCamera == null) {
				if (isInRange(followTarget)) {
					focusOn(this, false);
					setAction((short) 1);

					if (params[21] > -1) {
						Game.eventFlags[params[21]] = 1;
					}
				}
			}
		}
	}

	/**
	 * Reverses onIdle when the followed actor leaves: the limit returns to baseRect, the action to
	 * 0, and event flag params[22] is raised unless that index is negative.
	 */
	public final void onWalk() {
		if (followTarget != null) {
			if (!isInRange(followTarget)) {
				focusOn(null, false);
				setAction((short) 0);

				if (params[22] > -1) {
					Game.eventFlags[params[22]] = 1;
				}
			}
		}
	}

	/**
	 * Shrinks the bounds by stats[21] on left and right and by stats[22] on top and bottom, with
	 * edges inclusive: bounds 0,0,100,100 with insets of 10 accept points from 10 to 90.
	 */
	public final boolean isInRange(Actor target) {
		short[] bounds = getBounds();
		return GameUtil.isPointInBox(
				target.stats[8],
				target.stats[9],
				bounds[0] + stats[21],
				bounds[1] + stats[22],
				bounds[2] - stats[21],
				bounds[3] - stats[22]);
	}

}
