import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor
{

	// ================================================================
	// Identity fields — common to all actor types
	// ================================================================

	public int          userValue;
	public int          userFlags;

	/**
	 * Actor-data array. Indices used here:
	 * <ul>
	 *   <li>[0] class id (index into Game.classFlags)</li>
	 *   <li>[1] actor id</li>
	 *   <li>[2] flag bits</li>
	 *   <li>[3] current action</li>
	 *   <li>[4] height above the ground</li>
	 *   <li>[5] script enable (scripts run while &gt; -1)</li>
	 *   <li>[6] animation slot (-1 = none)</li>
	 *   <li>[7] animation action inside the slot</li>
	 *   <li>[8], [9] world position</li>
	 *   <li>[10]..[13] bounds rectangle</li>
	 *   <li>[15] facing direction</li>
	 * </ul>
	 */
	public short[]      stats;
	/**
	 * Actor parameters. [3] name string id, [4]/[5] current and max health,
	 * [6]/[7] a second clamped value and its maximum, [8]/[9] attack and
	 * defence values, [12] name colour index, [14]..[16] trigger settings
	 * for {@link #updateTrigger}, [17] active path id, [18]/[19] counter slots.
	 */
	public int[]        params;

	/** Colour table passed to the animation when class flag 32 is set. */
	public short[]      overlay;

	public boolean      hitLanded;
	/** Working X position while {@link #walkDistance} runs. */
	public short        moveX;
	/** Working Y position while {@link #walkDistance} runs. */
	public short        moveY;

	// ================================================================
	// Timing counters
	// ================================================================

	/** Reset to 0 whenever the action changes. */
	public short          actionTicks = 0;
	public short          pauseTimer = 0;
	/** Decremented each tick while positive. */
	public short          hitCooldown = 0;

	/**
	 * Animation position: [0] = frame index, [1] = sub-frame counter.
	 * Both are reset to 0 by {@link #setAnimation}.
	 */
	public short[]       frameCounters = new short[2];
	/**
	 * Frame position compared against {@link #frameCounters} by
	 * {@link #isAnimFinished()}. Both are set to -1 by {@link #setAnimation}.
	 */
	public short[]       animEndFrame = new short[2];

	/** Destination X for {@link #updateMoveTo}. */
	public short moveTargetX;
	/** Destination Y for {@link #updateMoveTo}. */
	public short moveTargetY;
	/** Direction the actor takes after arriving at the target point. */
	public short moveTargetZ;

	// ================================================================
	// Drawing / direction state
	// ================================================================

	/**
	 * Angle in degrees computed by {@link #computeKnockback}; used by
	 * {@link #applyKnockback}.
	 */
	private int knockbackAngle;
	public byte attackVariant;
	/** Value taken from the attacker when {@link #beginHurt} runs. */
	public byte hurtVariant;
	public byte dyingVariant;

	public short animSet;

	/** Decremented each tick while positive. */
	public byte   hitTimer = 0;
	/** Decremented each tick while positive. */
	public byte turnTimer = 0;

	/** Reuse-buffer for {@link #getBounds()} — avoids per-call allocation. */
	public short[]        boundsBuffer = new short[4];

	// ================================================================
	// Floating messages — pop-up text rendered above the actor.
	// ================================================================

	/**
	 * Active floating messages. Each entry is a String[] with two slots:
	 * [0] = the message text, [1] = the frame counter as a string.
	 * When the counter reaches 8, the entry is removed.
	 */
	public Vector         messages = new Vector();
	/** Draw order value. */
	public int zOrder  = -1;

	// ================================================================
	// Scene-actor fields
	// ================================================================

	public Actor       target;
	public byte[][] routeTable;
	/** Scripts run by {@link #runScripts()}, one per index. */
	public byte[][] scripts;
	public byte[]          statusData;
	/** Index into {@link #scripts} of the running script (-1 = none). */
	public int currentScript      = -1;
	/** Saved script resume state (-1 = none). */
	public int resumeLine  = -1;
	/** Saved script resume state (-1 = none). */
	public int resumePos  = -1;
	/** Ticks left before {@link #waiting} is cleared (0 = wait until cleared elsewhere). */
	public int pauseFrames = 0;
	public short delayTicks   = 0;
	/** Set while a script or an action started by another actor is pending. */
	public boolean         waiting;
	/** Actor whose {@link #waiting} flag is cleared when an action ends. */
	private Actor   waitingOn;
	public Vector              queue = new Vector();

	// ================================================================
	// Collision boxes
	// ================================================================

	/**
	 * Collision rectangle [x1, y1, x2, y2] relative to the actor position,
	 * or null when the current frame has none.
	 */
	public short[]        collisionBox;
	/** Height of the current animation box. */
	public short collisionHeight;

	// ================================================================
	// action state fields (transient, never saved)
	// ================================================================

	/** Remaining animation loops for action 2. */
	private int waitCounter;
	/** Whether to return to idle after the wait finishes. */
	private boolean resumeIdle;

	/** Path state for {@link #updatePath}. */
	private short[]        pathState;
	/** Actor whose waiting flag is cleared when the path ends. */
	public Actor    pathCaller;
	/** Counter slot to set when the path ends (-1 for none). */
	private int restoreSlot = -1;
	/** Value written to the counter slot when the path ends. */
	private int restoreValue;

	/** Countdown used by {@link #updateTrigger} before the trigger fires. */
	private short triggerDelay;
	/** True when the {@link #updateTrigger} trigger fires on the next tick. */
	private boolean triggerFired;

	// ================================================================
	// Schedule state
	// ================================================================

	/** Index of the schedule followed by {@link #followSchedule}. */
	public int scheduleIndex;
	/** Current entry in that schedule. */
	public int scheduleStep = 0;

	// ================================================================
	// Shared temporary buffers (used by the collision helpers)
	// ================================================================

	/** First scratch box used by the collision helpers. */
	public static short[]       tmpBoxA;
	/** Second scratch box used by the collision helpers. */
	public static short[]       tmpBoxB;

	/**
	 * Distance still to be walked by {@link #walkDistance}; each pass moves
	 * at most 15 pixels.
	 */
	public static short          walkRemaining;

	/**
	 * The scratch boxes are shared by every actor, so their contents are only valid until the next
	 * collision helper call.
	 */
	static
	{
		tmpBoxA = new short[4];
		tmpBoxB = new short[4];
	}

	// ================================================================
	// Lifecycle
	// ================================================================
	/**
	 * Attaches the actor-data array, resets the action, registers the actor
	 * and calls {@link #onInit()}.
	 *
	 * @param stats actor-data array
	 */
	public final void attach(short[] stats)
	{
		// The action is written directly rather than through setAction, so onActionChanged does
		// not run before onInit.
		this.stats = stats;
		// start in action 0
		this.stats[3] = 0;
		// register.
		Game.register(this);
		//
		onInit();
	}

	/**
	 * Subclass hook called at the end of {@link #attach}.
	 */
	public abstract void onInit();

	// ================================================================
	// Queue
	// ================================================================

	/**
	 * Clears the actor queue.
	 */
	public final void clearQueue()
	{
		queue.removeAllElements();
	}

	/**
	 * Write actor to data stream.
	 *
	 * @param stream the data for writing.
	 */
	public void save(DataOutputStream stream) throws Exception
	{
		// load reads the fields in exactly this order. Timers, path state, messages and the
		// remaining fields are not written.
		GameUtil.writeShorts(stats, stream);
		GameUtil.writeInts(params, stream);
		stream.writeBoolean(waiting);
		stream.writeInt(pauseFrames);
		stream.writeInt(currentScript);
		stream.writeInt(resumeLine);
		stream.writeInt(resumePos);
		GameUtil.writeBytes2D(scripts, stream);
		GameUtil.writeShorts(collisionBox, stream);
		stream.writeShort(collisionHeight);
	}

	/**
	 * Load actor from data stream.
	 *
	 * @param stream the data for loading.
	 */
	public void load(DataInputStream stream) throws Exception
	{
		stats = GameUtil.readShorts(stream);
		params = GameUtil.readInts(stream);
		waiting = stream.readBoolean();
		pauseFrames = stream.readInt();
		currentScript = stream.readInt();
		resumeLine = stream.readInt();
		resumePos = stream.readInt();
		scripts = GameUtil.readBytes2D(stream);
		collisionBox = GameUtil.readShorts(stream);
		collisionHeight = stream.readShort();
	}

	// ================================================================
	// Flag helpers
	// ================================================================

	/**
	 * Set actor flag.
	 */
	public final void setFlag(int flag)
	{
		stats[2] |= flag;
	}

	/**
	 * Clear actor flag. Does nothing while the game is suspended.
	 */
	public final void clearFlag(int flag)
	{
		// While the game is suspended, flags can be set but not cleared; this also stops
		// setAnimation and updateDying from clearing their flags.
		if (Game.isSuspended()) return;
		stats[2] &= ~flag;
	}

	/**
	 * Is the bit set in the actor's flag word?
	 */
	public final boolean hasFlag(int flag)
	{
		return ((stats[2] & flag) != 0);
	}

	/**
	 * Is the bit set in the class-flags table for this actor's class?
	 */
	public final boolean hasTableFlag(int flag)
	{
		return bitsSet(Game.classFlags[stats[0]], flag);
	}

	/**
	 * Is the bit set in the supplied mask?
	 */
	public static final boolean bitsSet(int flag, int bit)
	{
		return ((flag & bit) != 0);
	}

	// ================================================================
	// Bounds
	// ================================================================

	/**
	 * Get bounds.
	 */
	public final short[] getBounds()
	{
		boundsBuffer[0] = stats[10];
		boundsBuffer[1] = stats[11];
		boundsBuffer[2] = stats[12];
		boundsBuffer[3] = stats[13];
		return boundsBuffer;
	}

	// ================================================================
	// Scripts
	// ================================================================

	/**
	 * Runs the actor's scripts. While {@link #waiting} is set only the pause
	 * countdown advances; otherwise a pending script is resumed or a new one
	 * is selected and started.
	 */
	public final void runScripts()
	{
		// Scripts are disabled while stats[5] is -1 or lower.
		if (stats[5] <= -1) return;
		if (waiting)
		{
			// With pauseFrames at 0 the actor stays waiting until other code clears the flag.
			if (pauseFrames > 0)
			{
				pauseFrames--;
				if (pauseFrames <= 0) waiting = false;
			}
			return;
		}
		// A new script is picked only when none is running and no resume point is saved.
		if (currentScript == -1 && resumeLine == -1)
		{
			int step;
			// A negative index from selectScript means no script applies this tick.
			if ((step = Game.selectScript(this)) <= -1) return;
			currentScript = step;
			Game.runScript(this, scripts[step]);
			if (!scriptCompleted())
			{
				// remember where to continue
				waiting = true;
				// Game.resumeLine and Game.resumePos describe the script run just made and are
				// shared by every actor, so they are copied right after the run.
				resumeLine = Game.resumeLine;
				resumePos = Game.resumePos;
				return;
			}
			currentScript = -1;
			return;
		}
		Game.resumeScript(this, scripts[currentScript], resumeLine, resumePos);
		// The saved resume point is consumed before the check below; it is stored again only if
		// the script stops once more.
		resumeLine = -1;
		resumePos = -1;
		if (!scriptCompleted())
		{
			waiting = true;
			resumeLine = Game.resumeLine;
			resumePos = Game.resumePos;
			return;
		}
		currentScript = -1;
	}

	/**
	 * Whether the last script run reached its end.
	 */
	public final boolean scriptCompleted()
	{
		return Game.isScriptDone();
	}

	// ================================================================
	// Per-tick update
	// ================================================================

	/**
	 * Per-frame update. If paused, returns immediately. Otherwise, updates
	 * timing counters, runs scripts, then dispatches on the action.
	 *
	 * @return false when paused or when the action is unknown, else true
	 */
	public boolean tick()
	{
		// This is checked first so that neither the timers, the scripts nor the action handler
		// advance while the game is suspended.
		if (Game.isSuspended()) return false;

		updateTimers();
		runScripts();
		// dispatch on action
		switch (stats[3])
		{
			case 0:  onIdle(); return true;
			case 1:  onWalk(); return true;
			case 2:  updateWait(); return true;
			case 3:  return true; // do nothing
			case 4:  updateMoveTo(); return true;
			case 5:  onAttack(); return true;
			case 6:  onHurt(); return true;
			case 7:  updateFinished(); return true;
			case 8:  updateDying(); return true;
			case 9:  updatePath(); return true;
			case 10: updateTrigger(); return true;
			case 11: onAppear(); return true;
			default: return false;
		}
	}

	// ================================================================
	// Update helpers — common updates done BEFORE dispatching.
	// ================================================================

	/**
	 * Counts down the timers and posts message 10 when the current
	 * animation frame asks for it.
	 */
	public final void updateTimers()
	{
		if (Game.isSuspended()) return;
		if (turnTimer > 0) turnTimer--;
		if (hitTimer > 0) hitTimer--;
		if (hitCooldown > 0) hitCooldown--;
		//
		if (stats[6] >= 0)
		{
			final TileMap2 animation = Game.anims[stats[6]];
			// A second nibble of 1 on the current frame posts message 10.
			switch (animation.getSecondNibble(stats[7], frameCounters[0]))
			{
				case 1: Game.postMessage(10, 500); break;
			}
		}
	}

	// ================================================================
	// Base defaults
	// ================================================================

	/**
	 * Idle action handler — default no-op stub.
	 */
	public void onIdle()
	{
	}

	// ----------------------------------------------------------------
	// Wait — play an animation a number of times.
	// ----------------------------------------------------------------

	/**
	 * Begin a wait (action 2).
	 *
	 * <p>Plays animation {@code anim}; after {@code frame} completed loops the
	 * waiting flag of {@code actor} is cleared and, if {@code action} is set,
	 * the actor returns to idle.</p>
	 *
	 * @param actor     actor whose waiting flag is cleared afterwards
	 * @param anim      animation action id
	 * @param frame     number of animation loops to wait
	 * @param action    whether to return to idle afterwards
	 */
	public final void beginWait(Actor actor, int anim, int frame, boolean action)
	{
		setAction((short)2);
		setAnimation((short)anim);
		waitCounter     = frame;
		resumeIdle = action;
		waitingOn  = actor;
	}

	/**
	 * Wait handler: applies the frame's step move and hooks and counts the
	 * finished animation loops.
	 */
	public final void updateWait()
	{
		int val;
		// canTriggerFrame is true only on the first sub-frame of a flagged frame, so the step move
		// and the frame hooks run once per frame, not once per tick.
		if (canTriggerFrame())
		{
			if ((val = getStepDistance()) > 0) walkDistance(stats[15], (short)val);
			if ((val = getFrameEvent()) == 1) { onMoveStep(); }
			else if (val == 2) { onMoveAlt(); }
		}
		if (Game.anims[stats[6]]
			.isLastIndex(stats[7], frameCounters))
		{
			// A loop count of 0 or less never counts down, so such a wait only ends when another
			// action is set.
			if (waitCounter > 0)
			{
				waitCounter--;
				if (waitCounter <= 0)
				{
					// waitingOn must be non-null whenever a positive loop count was given, since
					// it is dereferenced here.
					waitingOn.waiting = false;
					if (resumeIdle) setAction((short)0);
				}
			}
		}
	}

	/**
	 * Walk action handler — default no-op stub.
	 */
	public void onWalk()
	{
	}

	// ----------------------------------------------------------------
	// Move-to — walk to a target point.
	// ----------------------------------------------------------------

	/**
	 * Move-to action handler — walks along one axis at a time towards
	 * {@link #moveTargetX} / {@link #moveTargetY}, X first. On arrival
	 * faces {@link #moveTargetZ}, returns to idle and, if flag 512 is set,
	 * clears it and the waiting flag of the actor that started the move.
	 */
	public final void updateMoveTo()
	{
		short step = (short)getStepDistance();
		short px   = stats[8];
		short py   = stats[9];
		short dir = 1;
		if (px < moveTargetX)
		{
			dir = 1;   // right
			// The step is clamped to the remaining distance so the actor lands exactly on the
			// target coordinate. X is finished before Y is touched.
			if (moveTargetX - px < step) step = (short)(moveTargetX - px);
		}
		else if (px > moveTargetX)
		{
			dir = 0;   // left
			if (px - moveTargetX < step) step = (short)(px - moveTargetX);
		}
		else if (py < moveTargetY)
		{
			dir = 3;   // down
			if (moveTargetY - py < step) step = (short)(moveTargetY - py);
		}
		else if (py > moveTargetY)
		{
			dir = 2;   // up
			if (py - moveTargetY < step) step = (short)(py - moveTargetY);
		}
		// setDirection also fires onActionChanged, so it is called only on a real change.
		if (dir != stats[15])
			setDirection(dir);
		walkDistance(dir, step);
		// check if reached target
		if (moveTargetX == stats[8] && moveTargetY == stats[9])
		{
			// Arrival is checked after the walk. A blocked walk stops short, and the actor tries
			// again on the next tick.
			setDirection(moveTargetZ);
			setAction((short)0);
			// Flag 512 marks that beginMoveTo was asked to notify a waiting caller.
			if (hasFlag(512))
			{
				clearFlag(512);
				waitingOn.waiting = false;
			}
		}
	}

	/**
	 * Starts action 4: walk to (x, y), then face {@code dir}.
	 *
	 * @param x      target X
	 * @param y      target Y
	 * @param dir    direction after arrival
	 * @param notify whether to clear {@code caller}'s waiting flag on arrival
	 * @param caller actor to notify
	 */
	public final void beginMoveTo(short x, short y, short dir, boolean notify, Actor caller)
	{
		moveTargetX = x;
		moveTargetY = y;
		moveTargetZ = dir;
		setAction((short)4);
		// Without notify, flag 512 stays clear and waitingOn keeps its previous value.
		if (notify)
		{
			waitingOn = caller;
			setFlag(512);
		}
	}

	/**
	 * Action 5 handler — default no-op stub.
	 */
	public void onAttack()
	{
	}

	/**
	 * Frame hook 1 — stub default.
	 */
	public boolean onMoveStep()
	{
		return false;
	}

	/**
	 * Frame hook 2 — stub default.
	 */
	public boolean onMoveAlt()
	{
		return false;
	}

	/**
	 * Action 6 handler — default no-op stub.
	 */
	public void onHurt()
	{
	}

	// ----------------------------------------------------------------

	/**
	 * Action 7 handler — returns to idle once the animation has finished.
	 */
	public final void updateFinished()
	{
		if (Game.isSuspended()) return;
		if (isAnimFinished()) setAction((short)0);
	}

	/**
	 * Action 8 handler — once the animation has finished, clears flag 128,
	 * sets flag 256, clears flags 8 and 16 and sets counter params[19] to 1.
	 */
	public void updateDying()
	{
		if (isAnimFinished())
		{
			clearFlag(128);
			setFlag(256);
			clearFlag(8);
			clearFlag(16);
			// A negative params[19] means no counter is set.
			if (params[19] >= 0)
				Game.counters[params[19]] = 1;
		}
	}

	// ----------------------------------------------------------------

	/**
	 * Starts following path {@code path}.
	 *
	 * @param path path id
	 */
	public final void beginPath(int path)
	{
		// pathState layout: [0] segment index, [1] segment count, [2] repeats left, [3] offset
		// index, [4] offset table id, [5] animation action. The array is created once and reused.
		if (pathState == null) { pathState = new short[6]; }
		// params[17] must be set before setPathStep, which reads the animation from params[17]
		// rather than from page.
		params[17] = path;
		setPathStep(path, 0, 0);
		// Column 1 of a segment is how many times its offset list is played.
		pathState[2] = FlyerData.pathSegments[path][pathState[0]][1];
	}

	/**
	 * Loads segment {@code frame} of path {@code page}, starting at
	 * {@code index}.
	 */
	public final void setPathStep(int page, int frame, int index)
	{
		pathState[1] = (short)FlyerData.pathSegments[page].length;
		pathState[0] = (short)frame;
		pathState[4] = FlyerData.pathSegments[page][pathState[0]][0];
		pathState[3] = (short)index;
		pathState[5] = FlyerData.pathSegments[params[17]][pathState[0]][2];
	}

	/**
	 * Path-walk action handler — moves the actor along a path of offsets.
	 */
	public final void updatePath()
	{
		// Nothing happens until beginPath has created the path state.
		if (pathState == null) return;
		// set animation
		if (stats[7] != pathState[5])
			setAnimation(pathState[5]);
		// apply the next offset pair
		final short[][] coords = FlyerData.pathOffsets;
		// Offsets are stored as x, y pairs, so a table of 6 values gives 3 steps.
		short length = (short)(coords[pathState[4]].length >> 1);
		short dx = coords[pathState[4]][pathState[3] * 2];
		short dy = coords[pathState[4]][pathState[3] * 2 + 1];
		stats[8] += dx;
		stats[9] += dy;
		//
		pathState[3]++;
		if (pathState[3] >= length)
		{
			// At the end of the offset list one repeat is used up. While repeats are left, the
			// same list restarts from its first pair.
			pathState[2]--;
			if (pathState[2] <= 0)
			{
				pathState[0]++;
				if (pathState[0] >= pathState[1])
				{
					// end of path
					if (pathCaller != null)
					{
						pathCaller.waiting = false;
						pathCaller = null;
					}
					// restoreSlot is set back to -1 so the counter is written only once.
					if (restoreSlot >= 0) { Game.counters[restoreSlot] = (short)restoreValue; restoreSlot = -1; }
					params[17] = -1;
					setAction((short)0);
					return;
				}
				setPathStep(params[17], pathState[0], 0);
				pathState[2] = FlyerData.pathSegments[params[17]][pathState[0]][1];
				return;
			}
			setPathStep(params[17], pathState[0], 0);
		}
	}

	// ----------------------------------------------------------------

	/**
	 * Action 10 handler — waits for the trigger selected by params[14]
	 * (params[15] and params[16] are its arguments). When it fires, resets
	 * counter params[18], sets flag 16 and switches to action 11.
	 */
	public final void updateTrigger()
	{
		// A trigger detected on one tick is acted on at the start of the next, so the switch to
		// action 11 lags by one tick.
		if (triggerFired)
		{
			triggerFired = false;
			// A params[18] below 0 means no counter is reset.
			if (params[18] >= 0) Game.counters[params[18]] = 0;
			setFlag(16);
			setAction((short)11);
			return;
		}
		if (triggerDelay > 0)
		{
			triggerDelay--;
			// After a delay, the trigger fires on the following tick.
			if (triggerDelay <= 0) triggerFired = true;
			return;
		}
		switch (params[14])
		{
			case 0:
				triggerFired = true;
				return;
			case 1:
			{
				final Actor lu;
				// This fires once the target has class code 98 and is in action 1. The cast
				// assumes every actor with class code 98 is a SwitchSprite.
				if ((lu = Game.getActor(params[16])) != null
					&& Game.classCodes[lu.stats[0]] == 98
					&& lu.stats[3] == 1)
				{
					((SwitchSprite)lu).claimSlot(this);
					// A positive params[15] delays firing by that many ticks.
					if (params[15] > 0)
					{
						triggerDelay = (short)params[15];
						return;
					}
					triggerFired = true;
					return;
				}
				break;
			}
			case 2:
				if (GameUtil.rectsIntersect(Camera.getViewRect(), getBounds())) triggerFired = true;
				break;
			case 3:
			{
				final Actor lu;
				// This fires when the watched actor is gone or has flag 256, which updateDying
				// sets once the dying animation ends.
				if ((lu = Game.getActor(params[16])) == null || lu.hasFlag(256))
					triggerFired = true;
				break;
			}
			case 4:
			{
				// With params[15] at 0 or below the delay is never positive, so this case sets it
				// again every tick and never fires.
				triggerDelay = (short)params[15];
				break;
			}
			case 5:
			{
				if (Game.counters[params[15]] > 0) triggerFired = true;
				break;
			}
			case 6:
			{
				final Actor lu;
				// A params[16] of -1 or lower means no actor is watched.
				if (params[16] >= 0
					&& (lu = Game.getActor(params[16])) != null)
				{
					if (isInRange(lu)) triggerFired = true;
				}
				break;
			}
		}
	}

	// ----------------------------------------------------------------

	/**
	 * Action 11 handler. Default simply returns back to the idle action.
	 */
	public void onAppear()
	{
		setAction((short)0);
	}

	// ================================================================
	// Schedule-play action logic.
	// ================================================================

	/**
	 * Follows schedule {@code Game.schedules[Game.currentScene][scheduleIndex]}.
	 * Each 9-byte entry holds a time ([0..1]), an animation ([2]), a
	 * position ([4..5], [6..7]) and flags ([8]). At an entry's time the actor
	 * is placed there; between two entries its position is interpolated.
	 */
	public final void followSchedule()
	{
		final byte[] bytes = Game.schedules[Game.currentScene][scheduleIndex];
		// Entries are 9 bytes each; a trailing partial entry is ignored.
		final int count = bytes.length / 9;
		int pos;
		while (true)
		{
			pos = scheduleStep * 9;
			final byte stepFlags = bytes[pos + 8];
			if (Game.gameTime == Game.bytesToShort(bytes[pos], bytes[pos + 1]))
			{
				// The entry is applied only on frame ticks divisible by 3, the same factor used
				// below to turn schedule times into frame ticks.
				if (Game.frameTick % 3 == 0)
				{
					// visibility
					if (((stepFlags & 2) != 2) && ((stepFlags & 4) != 4))
						setFlag(16);
					else
					{
						clearFlag(16);
						clearFlag(8);
					}
					// look direction
					if ((stepFlags & 1) == 1) setDirection((short)1);
					else setDirection((short)3);
					// end of schedule
					if ((stepFlags & 8) == 8)
					{
						scheduleIndex = -1;
						return;
					}
					final int anim = bytes[pos + 2] & 0xff;
					stats[8] = Game.bytesToShort(bytes[pos + 4], bytes[pos + 5]);
					stats[9] = Game.bytesToShort(bytes[pos + 6], bytes[pos + 7]);
					setAnimation((short)anim);
				}
				break;
			}
			// The search stops once the time is past the last entry or lies strictly between this
			// entry and the next.
			if ((Game.gameTime > Game.bytesToShort(bytes[bytes.length - 9], bytes[bytes.length - 8]))
				|| ((Game.gameTime > Game.bytesToShort(bytes[pos], bytes[pos + 1]))
				&& (Game.gameTime < Game.bytesToShort(bytes[pos + 9], bytes[pos + 10])))) break;
			if (Game.gameTime < Game.bytesToShort(bytes[pos], bytes[pos + 1]))
			{
				// Before this entry's time the search walks back. Before the first entry the actor
				// is hidden and the step restarts at 0.
				scheduleStep--;
				if (scheduleStep < 0)
				{
					clearFlag(16);
					scheduleStep = 0;
					return;
				}
				continue;
			}
			if (Game.gameTime >= Game.bytesToShort(bytes[pos + 9], bytes[pos + 10]))
				scheduleStep++;
		}
		// interpolate between this entry and the next one
		if (scheduleStep < count - 1)
		{
			final short fromX = Game.bytesToShort(bytes[pos + 4], bytes[pos + 5]);
			final short fromY = Game.bytesToShort(bytes[pos + 6], bytes[pos + 7]);
			final short toX = Game.bytesToShort(bytes[pos + 13], bytes[pos + 14]);
			final short toY = Game.bytesToShort(bytes[pos + 15], bytes[pos + 16]);
			final int span = (Game.bytesToShort(bytes[pos + 9], bytes[pos + 10]) - Game.bytesToShort(bytes[pos], bytes[pos + 1])) * 3;
			// Schedule times are scaled by 3 into frame ticks. Entry times 10 and 14 give a span
			// of 12 ticks; at frameTick 36 the elapsed count is 6, so fromX 100 and toX 140 give
			// 120.
			final int elapsed = Game.frameTick - Game.bytesToShort(bytes[pos], bytes[pos + 1]) * 3;
			stats[8] = (short)(fromX + (toX - fromX) * elapsed / span);
			stats[9] = (short)(fromY + (toY - fromY) * elapsed / span);
		}
	}

	// ================================================================
	// Render hook
	// ================================================================

	/**
	 * Main render hook — draws the actor's current frame at {@code (x, y)},
	 * raised by its height. The frame is mirrored when the actor faces
	 * direction 1, 5 or 7; with class flag 32 it is drawn with the
	 * {@link #overlay} colours. Unless flag 256 is set, floating messages,
	 * the health bar and the selection overlay are drawn too.
	 *
	 * @param g the graphics context to draw into
	 * @param x x position to draw at
	 * @param y y position to draw at
	 */
	public void paint(Graphics g, int x, int y)
	{
		try
		{
			int seg;
			// Animation slot -1 means the actor is not drawn.
			if ((seg = stats[6]) < 0) return;
			final TileMap2 anim = Game.anims[seg];
			if (anim == null)
			{
				System.out.println(
					">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID="
					+ stats[1] + "\n\tclassID=" + stats[0]
					+ "\n\tanimationID=" + seg);
				return;
			}
			if (!hasTableFlag(32))
			{
				try
				{
					// Directions 1, 5 and 7 are the right-facing ones, so those frames are drawn
					// mirrored.
					anim.drawParts(g, stats[7], frameCounters[0],
						x, y - stats[4],
						(stats[15] == 1 || stats[15] == 5
						|| stats[15] == 7));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else anim.drawWithMapping(g, stats[7], frameCounters[0],
				x, y - stats[4],
				(stats[15] == 1 || stats[15] == 5
				|| stats[15] == 7), overlay);
			// Flag 256 hides the messages, the health bar and the cursor. The bar is also skipped
			// in action 8 and needs class flag 2 or 4 plus Game.showHealthBars.
			if (!hasFlag(256))
			{
				// draw messages
				paintMessages(g, x, y);
				// draw health-bar
				if (stats[3] != 8
					&& (((Game.classFlags[stats[0]] & 4) == 4)
					|| ((Game.classFlags[stats[0]] & 2) == 2))
					&& Game.showHealthBars)
					paintHealthBar(g, x, y);
				// draw the select cursor if it is for this actor
				if (this == Game.player.targetUnit)
					GameEntity.drawTargetCursor(g, this, collisionHeight);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Paints the health bar above the actor and, if set, its name.
	 */
	public final void paintHealthBar(Graphics g, int sx, int sy)
	{
		// The bar is 20 pixels wide, centred on sx and 50 pixels above sy.
		int utx = sx - 20 / 2;
		int uty = sy - 50;
		// The fill width scales health to 20 pixels plus one: 30 of 60 health gives 11, and full
		// health gives 21, matching the outline drawn with width 20, which covers 21 pixels. A
		// maximum health of 0 throws here, and paint catches the exception.
		int width = (params[4] * 20) / params[5] + 1;
		// draw data
		g.setColor(0xff0000);
		g.fillRect(utx, uty, width, 2);
		// draw rect
		g.setColor(0);
		g.drawRect(utx, uty, 20, 2);
		// draw characters name
		if (params[3] >= 0)
			GameUtil.drawOutlinedText(g,
				Game.getString(params[3]),
				sx, uty - 3, 33, Game.colors[params[12]], 0);
	}

	/**
	 * Set the draw order.
	 */
	public final void setZOrder(int zOrder)
	{
		if (this.zOrder != zOrder) this.zOrder = zOrder;
	}

	/**
	 * Draw actor messages and age them; messages starting with "-" are
	 * aged but not drawn.
	 */
	public final void paintMessages(Graphics g, int x, int y)
	{
		for (int i = 0; i < messages.size(); i++)
		{
			String[] msg = (String[])messages.elementAt(i);
			// The age is kept as a string in slot 1 and parsed on every draw.
			int frames = Integer.parseInt(msg[1]);
			if (msg[0].startsWith("-"))
			{
				frames++;
			}
			else if ((++frames) > 0)
			{
				// A message with a negative starting age is not drawn until its age reaches 1. It
				// rises 2 pixels per frame, from y - 22 at age 1 to y - 36 at age 8.
				GameUtil.drawOutlinedText(g, msg[0], x, y - 20 - frames * 2,
					33, 0xf0ba09, 0);
			}
			// remove message
			messages.removeElementAt(i);
			// The entry was removed above. It is put back at the same index with its new age, or
			// dropped once the age reaches 8, in which case i steps back so the next entry is not
			// skipped.
			if (frames < 8)
			{
				msg[1] = String.valueOf(frames);
				messages.insertElementAt(msg, i);
			}
			else i--;
		}
	}

	// ================================================================
	// Action setters — called by subclasses / the controller.
	// ================================================================

	/**
	 * Turns towards the attacker (an actor or a projectile), stores the
	 * attacker's value in {@link #hurtVariant} and switches to action 6.
	 *
	 * @param attacker   the attacking actor, or {@code null}
	 * @param shot     the projectile, used when {@code attacker} is null
	 */
	public void beginHurt(Actor attacker, Projectiles shot)
	{
		if (attacker == null && shot == null) return;
		int variant = 0;
		if (attacker != null || shot != null)
		{
			short dir;
			// set direction
			if (attacker != null) { variant = attacker.getHitVariant(); dir = directionTo(attacker); }
			else { variant = shot.getValue(4); dir = directionToPoint(shot.getValue(-1), shot.getValue(-2)); }
			// Facing is set towards the attacker or, for a projectile, towards the point given by
			// its values -1 and -2.
			setDirection(dir);
			// knockback direction (away from the attacker)
			if (attacker != null) computeKnockback(attacker.stats[8], attacker.stats[9], true);
			else computeKnockback(shot.getValue(-1), shot.getValue(-2), true);
		}
		hurtVariant = (byte)variant;
		setAction((short)6);
	}

	/**
	 * Turns towards the attacker (if given), sets flag 128 and switches to
	 * action 8.
	 *
	 * @param attacker the attacking actor, or <code>null</code>
	 * @param shot   the projectile, used when {@code attacker} is null
	 */
	public void beginDying(Actor attacker, Projectiles shot)
	{
		if (attacker != null || shot != null)
		{
			short dir;
			// set direction
			if (attacker != null) dir = directionTo(attacker);
			else dir = directionToPoint(shot.getValue(-1), shot.getValue(-2));
			setDirection(dir);
			// knockback direction
			if (attacker != null) computeKnockback(attacker.stats[8], attacker.stats[9], true);
			else computeKnockback(shot.getValue(-1), shot.getValue(-2), true);
		}
		setFlag(128);
		setAction((short)8);
	}

	/**
	 * Applies a projectile hit; a negative damage value takes all health.
	 *
	 * @return the projectile's damage value
	 */
	public int hitByShot(Projectiles shot)
	{
		// A negative damage value removes the whole maximum health, so such a shot always kills.
		final short result = shot.getValue(-5);
		// set health
		if (result < 0) { addHealth(-params[5]); }
		else addHealth(-result);
		// addHealth clamps health at 0, so reaching 0 starts dying instead of hurting.
		if (params[4] <= 0) beginDying(null, shot);
		else beginHurt(null, shot);
		return result;
	}

	/**
	 * Applies a hit from another actor.
	 *
	 * @param actor the attacking actor
	 *
	 * @return the damage dealt
	 */
	public int hitBy(Actor actor)
	{
		int result = takeDamage(actor.getAttack(),
			getDefence());
		if (params[4] <= 0) beginDying(actor, null);
		else beginHurt(actor, null);
		return result;
	}

	/**
	 * Computes the damage from an attack value and a defence value and
	 * subtracts it from the health.
	 *
	 * @param attack 	    attack value
	 * @param defence 	    defence value
	 * @return the damage dealt
	 */
	public final int takeDamage(int attack, int defence)
	{
		// Damage is 80% of the attack above the defence, never below 0, plus 20% of the raw
		// attack, each truncated. Attack 50 against defence 30 gives 16 + 10 = 26. Attack 10
		// against defence 40 gives 0 + 2 = 2, so any attack of 5 or more does some damage.
		int damage = (attack - defence) * 80 / 100;
		if (damage < 0) damage = 0;
		damage += attack * 20 / 100;
		addHealth(-damage);
		return damage;
	}

	/**
	 * Move this actor along the supplied direction.
	 *
	 * <p>Moves in steps of at most 15 pixels and stops at the first step
	 * blocked by the map, by a blocking actor or (for the hero) by the
	 * allowed areas.</p>
	 *
	 * @param direction
	 *          the direction — left (0), right (1), up (2), down (3)
	 * @param go
	 *          distance in pixels
	 * @return the distance actually moved
	 */
	public final short walkDistance(short direction, short go)
	{
		// moveX/moveY hold the probe position for stepInDirection, while x/y hold the accepted
		// position, which is written back to stats only at the end.
		short x = moveX = stats[8];
		short y = moveY = stats[9];
		walkRemaining = go;
		short total = 0;
		while (walkRemaining > 0)
		{
			short done = 0;
			short step;
			short border;
			// Long moves are cut into passes of at most 15 pixels, so each collision test sees a
			// short step. A 40-pixel move becomes passes of 15, 15 and 10.
			if (walkRemaining > 15) { step = 15; walkRemaining -= 15; }
			else { step = walkRemaining; walkRemaining = 0; }
			// apply one step
			stepInDirection(direction, step);
			if (moveX == x && moveY == y) step = 0;  // the map edge refused the step
			GameUtil.copyOffsetRect(collisionBox, tmpBoxA, moveX, moveY);
			// the hero has to stay inside the allowed areas
			if (this == Game.player)
			{
				// The hero's probe point has to stay inside the SwitchSprite saved rectangle and,
				// when it is set, GameEntity.extraBox. The distance by which it lies outside,
				// along the movement, is treated like an overlap.
				final short[] switchRect = SwitchSprite.getSavedRect();
				if (!GameUtil.isPointInBox(moveX, moveY, switchRect[0], switchRect[1],
					switchRect[2], switchRect[3])
					&& (border = edgeDistance(moveX, moveY, switchRect, direction)) > 0)
					done = border;
				final short[] rect = GameEntity.extraBox;
				if (rect != null
					&& !GameUtil.isPointInBox(moveX, moveY, rect[0], rect[1], rect[2], rect[3])
					&& (border = edgeDistance(moveX, moveY, rect, direction)) > done)
					done = border;
			}
			// 1. background collision
			if (Game.tileMap.getTileType(moveX, moveY) != 0)
			{
				// The tile test works on a single point, so tmpBoxA is collapsed to the probe
				// point here.
				tmpBoxA[0] = tmpBoxA[2] = moveX;
				tmpBoxA[1] = tmpBoxA[3] = moveY;
				short horiz = (short)Game.tileMap.tileW;
				short vertical = (short)Game.tileMap.tileH;
				// This is the cell of the blocking tile under the probe point. With 16-pixel tiles
				// and moveX 37 the cell spans 32..48. Moving right then gives an overlap of 37 -
				// 32 + 1 = 6, and the actor stops at 31, just left of the tile.
				tmpBoxB[0] = (short)(moveX / horiz * horiz);
				tmpBoxB[1] = (short)(moveY / vertical * vertical);
				tmpBoxB[2] = (short)((moveX / horiz + 1) * horiz);
				tmpBoxB[3] = (short)((moveY / vertical + 1) * vertical);
				if ((border = overlapDistance(tmpBoxA, tmpBoxB, direction)) > done) done = border;
			}
			// Refill tmpBoxA with the real collision box, because the tile test above overwrote it
			// with the point box.
			GameUtil.copyOffsetRect(collisionBox, tmpBoxA, moveX, moveY);
			// 2. actor collisions
			for (int j = 0; j < Game.actors.length; j++)
			{
				final Actor lx;
				if ((lx = Game.actors[j]) == null) continue;
				if (lx == this) continue;
				if (lx.collisionBox == null) continue;
				if (!lx.hasTableFlag(64)) continue;
				if (!lx.hasFlag(16)) continue;
				// An actor whose height is above the other's top (its height plus collisionHeight)
				// passes over it and is not blocked.
				if (stats[4] > (lx.stats[4] + lx.collisionHeight)) continue;
				GameUtil.copyOffsetRect(lx.collisionBox, tmpBoxB, lx.stats[8], lx.stats[9]);
				if ((border = overlapDistance(tmpBoxA, tmpBoxB, direction)) > done) done = border;
			}
			for (int j = 0; j < Game.actorCount; j++)
			{
				final Actor lx;
				if ((lx = Game.getActor(Game.actorIds[j])) == null) continue;
				if (lx == this) continue;
				if (lx.collisionBox == null) continue;
				if (!lx.hasTableFlag(64)) continue;
				if (!lx.hasFlag(16)) continue;
				// Heroes do not block each other in this loop; the loop above has no such
				// exception.
				if ((lx instanceof Hero) && (this instanceof Hero)) continue;
				if (stats[4] > (lx.stats[4] + lx.collisionHeight)) continue;
				GameUtil.copyOffsetRect(lx.collisionBox, tmpBoxB, lx.stats[8], lx.stats[9]);
				if ((border = overlapDistance(tmpBoxA, tmpBoxB, direction)) > done) done = border;
			}
			// apply computed displacement
			short moved = (short)(step - done);
			switch (direction)
			{
				case 0: x -= moved; break;
				case 1: x += moved; break;
				case 2: y -= moved; break;
				case 3: y += moved; break;
			}
			total += moved;
			moveX = x;
			moveY = y;
			// Once anything shortened a pass, the rest of the distance is dropped.
			if (done > 0) walkRemaining = 0;  // blocked mid-move
		}
		stats[8] = x;
		stats[9] = y;
		return total;
	}

	/**
	 * Move along an angle in degrees, stopping before the first position
	 * blocked by the map or a blocking actor.
	 *
	 * @return 0 if the whole distance was walked, -1 if blocked
	 */
	public final int moveAlongDirection(int direction, int go)
	{
		int blocked = 0;
		int dx = GameUtil.scaledCos(go, direction);
		// Y is negated because screen Y grows downwards while the angle counts upwards, the same
		// convention as direction4.
		int dy = -GameUtil.scaledSin(go, direction);
		short startX = stats[8];
		short startY = stats[9];
		int x = startX;
		int y = startY;
		int lastX = startX;
		int lastY = startY;
		int steps;
		int sx;
		int sy;
		// Below 4 pixels on both axes the move is made in one step, which also keeps the step
		// count at 1 or more for the divisions below.
		if ((Math.abs(dx) < 4) && (Math.abs(dy) < 4))
		{
			// only one step.
			steps = 1;
			sx = dx;
			sy = dy;
		}
		else
		{
			// steps of about 4 pixels
			steps = ((Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy)) << 8) / 4 >> 8;
			sx = (dx << 8) / steps >> 8;
			sy = (dy << 8) / steps >> 8;
		}
		int i = 0;
		while (i < steps)
		{
			// If the tangent division throws, the exception is printed and this step is still
			// tested with the coordinates computed so far.
			try
			{
				// The longer axis advances by the step and the other is recomputed from the
				// tangent of the angle, so the path stays on the line through the start point.
				if (Math.abs(sx) >= Math.abs(sy))
				{
					x += sx;
					// At 90 and 270 degrees the tangent is not used and only the advanced axis
					// changes.
					if ((direction != 90) && (direction != 270))
						y = (-(x - startX) * GameUtil.tan(direction) >> 12) + startY;
				}
				else
				{
					y += sy;
					if ((direction != 90) && (direction != 270))
						x = ((-(y - startY) << 16) / GameUtil.tan(direction) >> 4) + startX;
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			if (Game.tileMap.getTileType(x, y) != 0)
			{
				blocked = -1;
				break;
			}
			GameUtil.copyOffsetRect(collisionBox, tmpBoxA, x, y);
			for (int j = 0; j < Game.actors.length; j++)
			{
				final Actor lx;
				if ((lx = Game.actors[j]) == null) continue;
				if (lx == this) continue;
				if (lx.collisionBox == null) continue;
				if (!lx.hasTableFlag(64)) continue;
				if (!lx.hasFlag(8)) continue;
				GameUtil.copyOffsetRect(lx.collisionBox, tmpBoxB, lx.stats[8], lx.stats[9]);
				if (GameUtil.rectsIntersect(tmpBoxA, tmpBoxB))
				{
					blocked = -1;
					break;
				}
			}
			for (int j = 0; j < Game.actorCount; j++)
			{
				final Actor lx;
				if ((lx = Game.getActor(Game.actorIds[j])) == null) continue;
				if (lx == this) continue;
				if (lx.collisionBox == null) continue;
				if (!lx.hasTableFlag(64)) continue;
				if (!lx.hasFlag(8)) continue;
				GameUtil.copyOffsetRect(lx.collisionBox, tmpBoxB, lx.stats[8], lx.stats[9]);
				if (GameUtil.rectsIntersect(tmpBoxA, tmpBoxB))
				{
					blocked = -1;
					break;
				}
			}
			// The breaks inside the actor loops leave only those loops; this check ends the walk.
			if (blocked != 0) break;
			lastX = x;
			lastY = y;
			i++;
		}
		// The actor ends at the last free position. If the first step is blocked it stays where it
		// started.
		setPosition((short)lastX, (short)lastY);
		return blocked;
	}

	/**
	 * Advance {@link #moveX} / {@link #moveY} by {@code go} pixels along
	 * {@code move_mode} (0=left, 1=right, 2=up, 3=down) unless that leaves
	 * the map.
	 */
	private final void stepInDirection(int move_mode, int go)
	{
		switch (move_mode)
		{
			// A step that would reach the map edge is refused whole rather than shortened;
			// walkDistance detects this by the unchanged probe position.
			case 0: if (moveX > go) { moveX -= go; } break;
			case 1: if (moveX < (Game.tileMap.pixelW - go))
			{ moveX += go; }
				break;
			case 2: if (moveY > go) { moveY -= go; } break;
			case 3: if (moveY < (Game.tileMap.pixelH - go))
			{ moveY += go; }
				return;
		}
	}

	/**
	 * Distance by which a point lies outside a region, measured in the
	 * direction of movement.
	 *
	 * @param x      current world X
	 * @param y      current world Y
	 * @param rect   the region
	 * @param border direction (0=left, 1=right, 2=up, 3=down)
	 * @return the distance, or 0 when the point is inside
	 */
	private static final short edgeDistance(short x, short y, short[] rect, int border)
	{
		short distance = 0;
		if (GameUtil.isPointInBox(x, y, rect[0], rect[1], rect[2], rect[3])) return 0;
		switch (border)
		{
			// The distance is measured only along the movement axis. A point outside on another
			// side gives zero or a negative value, which the callers ignore because they only
			// accept values above the current overlap.
			case 0: distance = (short)(rect[0] - x); break;
			case 1: distance = (short)(x - rect[2]); break;
			case 2: distance = (short)(rect[1] - y); break;
			case 3: distance = (short)(y - rect[3]); break;
		}
		return distance;
	}

	/**
	 * Compute how far box {@code a} overlaps box {@code b} in the given
	 * direction.
	 *
	 * @param a     actor rectangle
	 * @param b     obstacle rectangle
	 * @param border direction (0=left, 1=right, 2=up, 3=down)
	 * @return positive distance if overlapping, 0 if no collision
	 */
	private static final short overlapDistance(short[] a, short[] b, int border)
	{
		short distance = 0;
		if (!GameUtil.rectsIntersect(a, b)) return 0;
		switch (border)
		{
			// The overlap plus one is how far the box must back off to clear the obstacle. Moving
			// left with a[0] = 20 and b[2] = 25 gives 6, which puts a[0] at 26, one past b's right
			// edge.
			case 0: { distance = (short)((b[2] - a[0]) + 1); } break;
			case 1: { distance = (short)((a[2] - b[0]) + 1); } break;
			case 2: { distance = (short)((b[3] - a[1]) + 1); } break;
			case 3: { distance = (short)((a[3] - b[1]) + 1); } break;
		}
		return distance;
	}

	/**
	 * Tests the actor's collision box against {@code rect}.
	 *
	 * @param rect  rectangle [x1, y1, x2, y2]
	 * @return {@code 0} = no collision, {@code 1} = partial overlap,
	 *         {@code 2} = the actor's box encloses {@code rect},
	 *         {@code 3} = the actor's box lies inside {@code rect}
	 */
	public final int containment(short[] rect)
	{
		if (collisionBox != null)
		{
			GameUtil.copyOffsetRect(collisionBox, tmpBoxA, stats[8], stats[9]);
			// check intersection
			if (GameUtil.rectsIntersect(rect, tmpBoxA))
			{
				// The comparisons are strict, so a box sharing an edge with rect counts as a
				// partial overlap (1).
				if ((tmpBoxA[0] < rect[0])
					&& (tmpBoxA[2] > rect[2])
					&& (tmpBoxA[1] < rect[1])
					&& (tmpBoxA[3] > rect[3])) return 2;
				else if ((tmpBoxA[0] > rect[0])
					&& (tmpBoxA[2] < rect[2])
					&& (tmpBoxA[1] > rect[1])
					&& (tmpBoxA[3] < rect[3])) return 3;
				else return 1;
			}
		}
		return 0;
	}

	// ================================================================
	// Stat adjusters — clamped to [0, max].
	// ================================================================

	/**
	 * Add health.
	 *
	 * @param health the health difference
	 */
	public final void addHealth(int health)
	{
		params[4] += health;
		clampStats();
	}

	/**
	 * Clamp params[4] to [0, params[5]] and params[6] to [0, params[7]].
	 */
	public final void clampStats()
	{
		if (params[4] < 0) params[4] = 0;
		else if (params[4] > params[5]) params[4] = params[5];
		if (params[6] < 0) params[6] = 0;
		else if (params[6] > params[7]) params[6] = params[7];
	}

	/**
	 * Set action state.
	 */
	public void setAction(short action)
	{
		stats[3] = action;
		// onActionChanged runs even when the action is unchanged.
		actionTicks     = 0;
		//
		onActionChanged();
	}

	/**
	 * Set the actor direction value.
	 */
	public final void setDirection(short dir)
	{
		stats[15] = dir;
		onActionChanged();
	}

	/**
	 * Called after the action or the direction has changed.
	 */
	public abstract void onActionChanged();

	/**
	 * Sets the animation action that is running and clears flag 1024.
	 */
	public final void setAnimation(short anim)
	{
		if (hasFlag(1024))
			clearFlag(1024);
		stats[7] = anim;
		frameCounters[1] = 0;
		frameCounters[0] = 0;
		// With both end values at -1 and the counters at 0, isAnimFinished returns false until the
		// end frame is set elsewhere.
		animEndFrame[0] = -1;
		animEndFrame[1] = -1;
	}

	/**
	 * Whether {@link #frameCounters} has not passed {@link #animEndFrame}.
	 * Used by {@link #updateFinished} and {@link #updateDying}.
	 */
	public final boolean isAnimFinished()
	{
		// This compares (frame, sub-frame) pairs and is true while the counters are at or before
		// the end frame. With an end of (3, 2), the pairs (2, 9) and (3, 2) give true and (3, 3)
		// gives false.
		if (frameCounters[0] < animEndFrame[0]) return true;
		else if (frameCounters[0] == animEndFrame[0]
			&& frameCounters[1] <= animEndFrame[1]) return true;
		return false;
	}

	/**
	 * Set the actor position.
	 */
	public final void setPosition(short x, short y)
	{
		stats[8] = x;
		stats[9] = y;
	}

	/**
	 * Get the actor's X coordinate.
	 */
	public final short getX()
	{
		return stats[8];
	}

	/**
	 * Get the actor's Y coordinate.
	 */
	public final short getY()
	{
		return stats[9];
	}

	// ================================================================
	// Animation sync
	// ================================================================

	/**
	 * Advances the frame counters of the current animation unless flag
	 * 1024 is set.
	 */
	public final void syncAnimation()
	{
		if (hasFlag(1024)) return;
		final short animID = stats[6];
		final short frameID = stats[7];
		if (animID < 0 || (frameID < 0)) return;
		// get animation
		final TileMap2 anim = Game.anims[animID];
		if (anim == null) return;
		anim.advance(frameID, frameCounters);
	}

	// ================================================================
	// Direction helpers
	// ================================================================

	/**
	 * Direction to.
	 */
	public final short directionTo(Actor other)
	{
		return direction4(other.stats[8] - stats[8],
			other.stats[9] - stats[9]);
	}

	/**
	 * Direction to 8.
	 */
	public final short directionTo8(Actor other)
	{
		return direction8(other.stats[8] - stats[8],
			other.stats[9] - stats[9]);
	}

	/**
	 * Direction to point.
	 */
	public final short directionToPoint(int x, int y)
	{
		return direction4(x - stats[8], y - stats[9]);
	}

	/**
	 * Reverse direction.
	 */
	public final byte getReverseDirection()
	{
		return reverseDirection(stats[15]);
	}

	/**
	 * Direction 4.
	 */
	public static final short direction4(int dx, int dy)
	{
		// Y is negated to make up positive. Each direction covers a 90-degree sector, so a target
		// 10 pixels above (dx 0, dy -10) gives 90 degrees and direction 2.
		int angle = GameUtil.atan2Degrees(dx, -dy);
		// A result of exactly 360 is folded to 0.
		if (angle >= 360) angle = angle - 360;
		if (((angle >= 0) && (angle < 45)) || ((angle >= 315) && (angle < 360)))
			return 1; // RIGHT
		else if ((angle >= 45) && (angle < 135))
			return 2; // TOP
		else if ((angle >= 135) && (angle < 225))
			return 0; // LEFT
		else if ((angle >= 225) && (angle < 315))
			return 3; // DOWN
		return -1;
	}

	/**
	 * Direction 8.
	 */
	public static final short direction8(int dx, int dy)
	{
		int angle = GameUtil.atan2Degrees(dx, -dy);
		if (angle >= 360) angle = angle - 360;
		// There are eight 45-degree sectors, with boundaries rounded to whole degrees (23, 68, 113
		// and so on).
		if (((angle >= 0) && (angle < 23)) || ((angle >= 338) && (angle < 360)))
			return 1; // RIGHT
		else if ((angle >= 23) && (angle < 68))
			return 5; // UPPER_RIGHT;
		else if ((angle >= 68) && (angle < 113))
			return 2; // TOP
		else if ((angle >= 113) && (angle < 158))
			return 4; // UPPER_LEFT;
		else if ((angle >= 158) && (angle < 203))
			return 0; // LEFT
		else if ((angle >= 203) && (angle < 248))
			return 6; // LOWER_LEFT;
		else if ((angle >= 248) && (angle < 293))
			return 3; // DOWN
		else if ((angle >= 293) && (angle < 338))
			return 7; // LOWER_RIGHT
		return -1;
	}

	/**
	 * Reverse direction.
	 */
	public static final byte reverseDirection(int direction)
	{
		switch (direction)
		{
			case 0: return 1;    // left <-> right
			case 1: return 0;
			case 2: return 3;    // up <-> down
			case 3: return 2;
			case 4: return 7;    // upper left <-> lower right
			case 7: return 4;
			case 5: return 6;    // upper right <-> lower left
			case 6: return 5;
		}
		return -1;
	}

	/**
	 * Map a direction to its angle in degrees.
	 */
	public static final short directionAngle(int direction)
	{
		switch (direction)
		{
			case 0: // left
				return 180;
			case 1: // right
				return 0;
			case 2: // up
				return 90;
			case 3: // down
				return 270;
			case 4: // upper left
				return 135;
			case 5: // upper right
				return 45;
			case 6: // lower left
				return 225;
			case 7: // lower right
				return 315;
		}
		return 0;
	}

	// ================================================================
	// Collision box helpers
	// ================================================================

	/**
	 * The current frame's type-2 box in world coordinates.
	 */
	public final short[] getCollisionBox()
	{
		return getAnimBox(stats[6], stats[7],
			frameCounters[0], stats[8], stats[9]);
	}

	/**
	 * Get the type-2 box of an animation frame, mirrored when the actor
	 * faces direction 1, 5 or 7, and moved to {@code (x, y)}.
	 *
	 * @param anim      animation slot
	 * @param frame     animation action
	 * @param counter   frame index
	 * @param x         world X
	 * @param y         world Y
	 * @return the box [x1, y1, x2, y2]
	 */
	public final short[] getAnimBox(short anim,
		short frame, short counter, short x, short y)
	{
		short[] rect = Game.anims[anim].getRegion((byte)2, frame, counter);
		// reflect axis
		if (((rect[0] != 0) || (rect[0] != rect[2]))
			&& ((stats[15] == 1)
			|| (stats[15] == 5)
			|| (stats[15] == 7)))
		{
			// Both edges are shifted by |x1 + x2|, so a box from -10 to 4 becomes -4 to 10.
			short val = (short)(rect[0] + rect[2]);
			if (val < 0) val = (short)-val;
			rect[0] += val;
			rect[2] += val;
		}
		// update back to world coords
		GameUtil.offsetRect(rect, x, y);
		return rect;
	}

	/**
	 * Get the current frame's type-1 box in world coordinates.
	 *
	 * @return the box [x1, y1, x2, y2]
	 */
	public final short[] getFrameBox()
	{
		short[] box = Game.anims[stats[6]]
			.getRegion((byte)1, stats[7], frameCounters[0]);
		GameUtil.offsetRect(box, stats[8], stats[9]);
		return box;
	}

	/**
	 * Copy the current frame box into the supplied array.
	 *
	 * @param box  output, filled from {@link #getFrameBox}
	 * @return false if {@code box} is null, else true
	 */
	public final boolean copyFrameBox(short[] box)
	{
		if (box == null) return false;
		short[] src = getFrameBox();
		System.arraycopy(src, 0, box, 0, src.length);
		return true;
	}

	/**
	 * Whether the current frame is flagged and has just started.
	 */
	public final boolean canTriggerFrame()
	{
		if (Game.isSuspended()) return false;
		boolean result = Game.anims[stats[6]]
			.hasFlag(stats[7], frameCounters[0]);
		// A sub-frame counter of 0 means the frame has just started.
		if ((frameCounters[1] == 0) && result)
			return true;
		return false;
	}

	/**
	 * Get the hurt variant that the current frame deals.
	 */
	public final int getHitVariant()
	{
		return Game.anims[stats[6]]
			.getLowNibble(stats[7], frameCounters[0]);
	}

	/**
	 * Get the ticks that the current frame skips when nothing was hit.
	 */
	public final int getFrameSkip()
	{
		return Game.anims[stats[6]]
			.getSecondNibble(stats[7], frameCounters[0]);
	}

	/**
	 * Get the current frame's step distance.
	 */
	public final int getStepDistance()
	{
		return Game.anims[stats[6]]
			.getThirdNibble(stats[7], frameCounters[0]);
	}

	/**
	 * Get the current frame's event, or -1 if it is not positive or the frame has
	 * not just started.
	 */
	public final byte getFrameEvent()
	{
		byte val = (byte)Game.anims[stats[6]]
			.getTopNibble(stats[7], frameCounters[0]);
		if ((frameCounters[1] == 0) && (val > 0)) return val;
		return -1;
	}

	/**
	 * Apply the frame's step move in the facing direction.
	 */
	public final void applyStepMove()
	{
		short val;
		if ((val = (short)getStepDistance()) != 0)
			walkDistance(stats[15], val);
	}

	/**
	 * Apply the frame's step move along {@link #knockbackAngle}.
	 */
	public final void applyKnockback()
	{
		short val;
		if ((val = (short)getStepDistance()) != 0)
			moveAlongDirection(this.knockbackAngle, val);
	}

	/**
	 * Computes the knockback angle, from the given point towards the actor.
	 */
	public final void computeKnockback(int resX, int resY, boolean relative)
	{
		int spx = stats[9] - resY;
		// The angle points from the given point to the actor, so the knockback pushes away from
		// the attacker.
		knockbackAngle = GameUtil.atan2Degrees(stats[8] - resX, -spx);
	}

	/**
	 * Whether the other actor's position lies inside this actor's bounds.
	 */
	public boolean isInRange(Actor other)
	{
		final short[] rect = getBounds();
		return GameUtil.isPointInBox(other.stats[8],
			other.stats[9], rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * While the current frame's count is not positive, updates
	 * {@link #collisionBox} and {@link #collisionHeight} from it and
	 * advances the animation.
	 */
	public final void updateCollisionBox()
	{
		if (stats[6] < 0) return;
		final TileMap2 anim = Game.anims[stats[6]];
		if (anim == null) return;
		try
		{
			// Each pass refreshes the box and advances the animation, until a frame with a
			// positive count is reached.
			while (anim.getCount(stats[7], frameCounters[0]) <= 0)
			{
				if (collisionBox == null) collisionBox = new short[4];
				copyFrameBox(collisionBox);
				// make the box relative to the actor position
				collisionBox[0] -= stats[8];
				collisionBox[1] -= stats[9];
				collisionBox[2] -= stats[8];
				collisionBox[3] -= stats[9];
				// A box of zero size means the frame has no box, so it is stored as null.
				if ((collisionBox[0] == collisionBox[2])
					&& (collisionBox[1] == collisionBox[3]))
					collisionBox = null;
				final short[] src = getCollisionBox();
				// collisionHeight comes from the type-2 box, not from the type-1 box used for
				// collisionBox.
				collisionHeight = (short)(src[3] - src[1]);
				syncAnimation();
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Get the attack value.
	 */
	public final int getAttack()
	{
		return params[8];
	}

	/**
	 * Get the defence value.
	 */
	public final int getDefence()
	{
		return params[9];
	}
}
