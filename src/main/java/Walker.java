/**
 * Moves one character along a path of points and steps it through a small state machine on each
 * update. A path array stores, at each path start, a point count followed by indices into
 * pointTable. trySpawn or setDestination start the walk. update moves the walker and asks the
 * engine through requestPour and requestServe whether a wait is over. It reports path ends and
 * time-outs through joinQueue, markGone and leaveQueue, while enterQueue puts the walker into a
 * waiting state.
 */
public final class Walker
{
	public FontRenderer game = null;
	public int type;
	public int y;
	public int state;

	public int waitTime;
	public int elapsed;
	public int[] path;
	public int pathStep;
	/**
	 * Flat x, y pairs: point k sits at 2k and 2k + 1.
	 */
	public int[] pointTable;
	public int destY;
	public int holdTime;

	/**
	 * Index of the path's first point index; path[pathBase − 1] holds its point count.
	 */
	public int pathBase;
	public int pathLength;
	public boolean looping;
	public int frame;
	public int facing;
	public int frameCounter;
	public int animOffset;
	public int thoughtTimer;

	public int thoughtType;

	public int x;
	public int destX;

	/**
	 * Sets the first point as the position; destX and destY stay 0 until setDestination or
	 * trySpawn sets them.
	 */
	public Walker(FontRenderer engine, int type, int startDelay, int[] pathRef, int stepIdx, int[] points, int duration, boolean loop)
	{
		this.game = engine;
		this.type = type;
		this.waitTime = startDelay;
		this.path = pathRef;
		this.pointTable = points;
		this.pathBase = stepIdx + 1;
		this.pathStep = 0;

		int stepIndex = this.path[this.pathBase];
		this.pathLength = this.path[this.pathBase - 1];
		this.x = this.pointTable[stepIndex << 1];
		this.y = this.pointTable[(stepIndex << 1) + 1];

		this.looping = loop;
		this.elapsed = 0;
		this.holdTime = duration;
		this.frame = 0;
		this.frameCounter = 0;
		this.animOffset = 0;
		this.thoughtTimer = 0;
		this.state = 0;
	}

	/**
	 * Moves 2 px per call horizontally and 1 px vertically, and snaps to the target once within
	 * that step. On arrival it advances pathStep and aims at the next point, returning false after
	 * the last segment. With 3 points it walks to the second, then the third, and returns false
	 * when pathStep reaches 2.
	 */
	private boolean moveStep()
	{
		if (this.destX > this.x)
		{
			this.x += 2;
		}
		else
		{
			if (this.destX < this.x)
			{
				this.x -= 2;
			}
		}

		if (this.destY > this.y)
		{
			++this.y;
		}
		else
		{
			if (this.destY < this.y)
			{
				--this.y;
			}
		}

		int dx = Math.abs(this.x - this.destX);
		int dy = Math.abs(this.y - this.destY);

		if (dx <= 2 && dy <= 1)
		{
			this.x = this.destX;
			this.y = this.destY;
			++this.pathStep;

			if (this.pathStep >= this.pathLength - 1)
			{
				return false;
			}

			int nextIdx = this.path[this.pathBase + this.pathStep];
			this.x = this.pointTable[nextIdx << 1];
			this.y = this.pointTable[(nextIdx << 1) + 1];

			nextIdx = this.path[(this.pathBase + this.pathStep) + 1];
			this.destX = this.pointTable[nextIdx << 1];
			this.destY = this.pointTable[(nextIdx << 1) + 1];
		}

		// The walk cycle runs over nine calls with offsets 0, 0, 1, 1, 2, 2, 1, 1. On the ninth
		// call the offset stays 1 while frameCounter wraps to 0.
		if (this.frameCounter < 2)
		{
			this.animOffset = 0;
		}
		else if (this.frameCounter < 4)
		{
			this.animOffset = 1;
		}
		else if (this.frameCounter < 6)
		{
			this.animOffset = 2;
		}
		else if (this.frameCounter < 8)
		{
			this.animOffset = 1;
		}
		else
		{
			this.frameCounter = -1;
		}

		++this.frameCounter;

		// Heading right and down picks animation 3 and any other rightward heading picks 1. A
		// heading that is not rightward but is downward picks 0, and anything else picks 2.
		if (this.destX > this.x)
		{
			if (this.destY > this.y)
			{
				this.setAnimation(3, false);
			}
			else
			{
				this.setAnimation(1, false);
			}
		}
		else if (this.destY > this.y)
		{
			this.setAnimation(0, false);
		}
		else
		{
			this.setAnimation(2, false);
		}

		return true;
	}

	/**
	 * Types 2 and 3 reuse frames of 1 and 0 with facing 2 for the mirrored view; unknown types
	 * change nothing.
	 */
	public final void setAnimation(int animType, boolean reverse)
	{
		if (reverse)
		{
			this.animOffset = 1;
		}

		switch (animType)
		{
			case 0:
				this.frame = 0 + this.animOffset;
				this.facing = 0;
				break;

			case 1:
				this.frame = 3 + this.animOffset;
				this.facing = 0;
				break;

			case 2:
				this.frame = 3 + this.animOffset;
				this.facing = 2;
				break;

			case 3:
				this.frame = 0 + this.animOffset;
				this.facing = 2;
				break;

			default:
				break;
		}
	}

	/**
	 * A thought shows while thoughtTimer is positive; once spent, thoughtType reads -1.
	 */
	public final void update(int cellSize, int dt)
	{
		if (this.thoughtTimer > 0)
		{
			this.thoughtTimer -= dt;
		}
		else
		{
			this.thoughtType = -1;
		}

		// State 1 is walking; 2 and 4 wait for requestPour or requestServe, then move to 5 or 6; 3
		// is holding. States 0, 5 and 6 do nothing here.
		switch (this.state)
		{
			case 2:
				if (this.game.requestPour(this))
				{
					this.state = 5;
				}

				break;

			case 3:
				this.elapsed += dt;

				// Calls leaveQueue on every update after holdTime passes, until the engine changes
				// state.
				if (this.elapsed > this.holdTime)
				{
					this.game.leaveQueue(this);
				}

				break;

			case 1:
				if (this.moveStep())
				{
					break;
				}

				// At path end, looping walkers call joinQueue and others markGone; neither call changes
				// state here.
				if (this.looping)
				{
					this.game.joinQueue(this);
					break;
				}

				this.game.markGone(this);
				break;

			case 4:
				if (this.game.requestServe(this))
				{
					this.state = 6;
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Starts walking a different path from its first point and turns looping off, so reaching that
	 * path's end calls markGone.
	 */
	public final void setDestination(int pathIdx)
	{
		this.looping = false;
		this.pathBase = pathIdx + 1;
		this.pathStep = 0;
		this.pathLength = this.path[this.pathBase - 1];

		int nextIdx = this.path[this.pathBase];
		this.x = this.pointTable[nextIdx << 1];

		this.y = this.pointTable[(nextIdx << 1) + 1];

		nextIdx = this.path[this.pathBase + 1];
		this.destX = this.pointTable[nextIdx << 1];
		this.destY = this.pointTable[(nextIdx << 1) + 1];
		this.state = 1;
	}

	public final void showThought(int type, int duration)
	{
		this.thoughtTimer = duration;
		this.thoughtType = type;
	}

	/**
	 * Starts walking only once the given time strictly exceeds waitTime; until then it returns
	 * false and changes nothing. Starting reads the path's first two point indices.
	 */
	public final boolean trySpawn(int dt)
	{
		if (dt > this.waitTime)
		{
			this.state = 1;
			this.pathStep = 0;
			this.pathLength = this.path[this.pathBase - 1];

			int nextIdx = this.path[this.pathBase];
			this.x = this.pointTable[nextIdx << 1];
			this.y = this.pointTable[(nextIdx << 1) + 1];

			nextIdx = this.path[this.pathBase + 1];
			this.destX = this.pointTable[nextIdx << 1];
			this.destY = this.pointTable[(nextIdx << 1) + 1];
			return true;
		}

		return false;
	}

	/**
	 * true waits in state 2 for requestPour; false holds in state 3 until holdTime; both reset the
	 * timer.
	 */
	public final void enterQueue(boolean chase)
	{
		if (chase)
		{
			this.state = 2;
		}
		else
		{
			this.state = 3;
		}

		this.elapsed = 0;
	}
}
