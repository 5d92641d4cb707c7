// ------------------------------------------------------------------
// Level data: layout, tile target, time limit, light, cursor mode
// ------------------------------------------------------------------

class GameState
{
	/**
	 * Plain data holder; fields start as null, 0 and false until assigned.
	 */
	int[][] grid;
	int tileTarget;
	int timeLimit;
	boolean bombLit;
	short cursorMode;
}
