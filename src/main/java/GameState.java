// ------------------------------------------------------------------
// Data structure
// ------------------------------------------------------------------

class GameState
{
	int[][] grid;
	int total;
	int count;
	boolean enabled;
	short mode;
}
