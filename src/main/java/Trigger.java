/**
 * A scripted map event holding up to six conditions and six actions, each a byte row whose first
 * entry selects the kind and whose other entries are parameters. update tests the conditions in
 * order and, only when all hold, runs each action in order; unless loop is set it then marks
 * itself finished and never fires again. Conditions and actions read and change shared static
 * state in GameCanvas. Unit lookups scan fixed 30-slot per-player tables, filtered by a map region
 * whose row holds an id, x, y, width and height.
 */
public final class Trigger {
	public boolean loop;
	public boolean finished;
	public byte conditionCount = 0;
	public byte actionCount = 0;
	public byte[][] conditions = new byte[6][6];
	public byte[][] actions = new byte[6][6];
	
	public Trigger(){
		finished = false;
	}
	
	/**
	 * Unknown kind codes yield false. The timer kinds divide by 1000 before comparing; kind 72
	 * scales its row value by 10, so a value of 3 holds while missionTimer/1000 is at most 30.
	 */
	private boolean checkCondition(int a) 
	{
		switch(conditions[a][0]){
			case 71: // elapsed time
				return GameCanvas.elapsedTime/1000 >= conditions[a][1];
			case 72: // mission timer
				return GameCanvas.missionTimer/1000 <= conditions[a][1]*10;
			case 66: // trigger switch state
				return conditions[a][2] == GameCanvas.triggerSwitches[conditions[a][1]];
			case 64:
				return GameCanvas.baseCaptured;
			case 65: // immediate
				return true;
			case 67: // player substrate
				return compare(GameCanvas.playerSubstrate[conditions[a][1]],conditions[a][2],conditions[a][3]*1000);
			case 68: // units online
				return compare(GameCanvas.unitCounts[conditions[a][1]][conditions[a][2]],conditions[a][3],conditions[a][4]);
			case 69: // units inside a region
				return compare(CountUnits(conditions[a][5],conditions[a][1],conditions[a][2]),conditions[a][3],conditions[a][4]);
			case 70: // mines spawned
				return compare(GameCanvas.mineCounts[conditions[a][1]][conditions[a][2]],conditions[a][3],conditions[a][4]);
		}
		
		return false;
	}
	/**
	 * Comparison codes are 1 less than, 0 equal, -1 greater than, 2 at most and 3 at least, and
	 * any other code yields false; for example compare(4, 3, 4) is true.
	 */
	private static boolean compare(int value, int comparison, int target) {
		if (comparison == 1)
			return value < target;
		else if(comparison == 0)
			return value == target;
		else if(comparison == -1)
			return value > target;
		else if(comparison == 2)
			return value <= target;
		else if(comparison == 3)
			return value >= target;
			
		return false;
	}

	/**
	 * Searches only the first regionCount rows and returns -1 when no id matches.
	 */
	private static int indexOf(int regionID) 
	{
    	for (int i = 0; i < GameCanvas.regionCount; i++)
    		if (GameCanvas.regions[i][0] == regionID)
    			return i;
		return -1;
	}
	
	/**
	 * Spawns one unit at a random cell inside the region, or anywhere on the square map when
	 * RegionID is -1, and returns the addUnit slot or -1.
	 */
	private int placeUnit(int RegionID, int player, int type) 
	{
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		
		if (RegionID != -1)
		{
			int i = indexOf(RegionID);
			if (i == -1)
				return -1;
			x = GameCanvas.regions[i][1];
			y = GameCanvas.regions[i][2];
			width = GameCanvas.regions[i][3];
			height = GameCanvas.regions[i][4];
		}
		else
			width = height = GameCanvas.mapSize;
		
		int pointX = 0;
		int pointY = 0;
		byte unitSize = GameCanvas.unitSizeTiles[type];
		if (unitSize == 2) {
			// For two-tile units, 2*r+1 is always odd, so they land only on odd cell offsets.
			pointX = x+2*GameCanvas.randomNonNegative(width/2)+1;
			pointY = y+2*GameCanvas.randomNonNegative(height/2)+1;
		} else {
			pointX = x+GameCanvas.randomNonNegative(width);
			pointY = y+GameCanvas.randomNonNegative(height);
		}
		// Cell axes are swapped into pixels at 16 per cell: pointX 2 and pointY 5 give posX 112
		// and posY 48.
		int posX = pointY*16+32;
		int posY = pointX*16+16;
		
		if (unitSize == 2) {
			posX += 32;
			posY += 16;
		}
		int unitIndex = GameCanvas.addUnit(type, player, posX, posY, true);
		if (unitIndex != -1) {
			// Types below 3 live in unitData, others in structureData. Field 3 set to 127 is the
			// marker killUnit checks before decrementing unitCounts.
			if (type < 3) {
				GameCanvas.unitData[player][3][unitIndex] = 127;
				GameCanvas.unitState[player][11][unitIndex] |= 0x1;
			} else {
				GameCanvas.structureData[player][3][unitIndex] = 127;
				
				GameCanvas.structureData[player][5][unitIndex] = -1;
				
			}
			GameCanvas.unitCounts[player][type]++;
		}
		return unitIndex;
	}
	/**
	 * Kills the next match after slot prevValue-1 and returns its slot or -1. The kill is credited
	 * to 1-player, so only players 0 and 1 index that array validly.
	 */
	private int killUnit(int RegionID, int player, int type,int prevValue) 
	{
		int i = findUnit(RegionID, prevValue-1, player, type);
		if (i == -1) {
			return -1;
		}
		
		if (type < 3)
		{	
			GameCanvas.playEffect(5);
			// 13 in field 5 is the value the move action treats as a unit to leave alone.
			GameCanvas.unitData[player][5][i] = 13;
			if (127 == GameCanvas.unitData[player][3][i])
			{
        		GameCanvas.unitCounts[player][GameCanvas.unitData[player][0][i]] -= 1;
    			
			}
			GameCanvas.unitKills[1-player]++;
				
		}
		else
		{
			GameCanvas.playEffect(5);
			GameCanvas.structureData[player][4][i] = 3;
			if (127 == GameCanvas.structureData[player][3][i])
    		{
        		GameCanvas.unitCounts[player][GameCanvas.structureData[player][0][i]] -= 1;
    			
			}
			GameCanvas.structureKills[1-player]++;
		}
		return i;
	}
	
	/**
	 * Starting at -1 makes the first findUnit scan begin at slot 0; each later call resumes after
	 * the previous hit.
	 */
	private int CountUnits(int RegionID, int player, int type) {
		int count = 0;
		int i = -1;
        while ((i = findUnit(RegionID, i, player, type)) != -1) {
        	count++;
        }
        return count;
	}
	
	/**
	 * Returns the first slot after start, up to 29, that is live (field 8 not negative), matches
	 * type or any type for -1, and lies in the region. A type of -1 takes the first branch, so it
	 * only scans mobile units.
	 */
	private int findUnit(int RegionID, int start, int player, int type) 
	{
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		
		if (RegionID != -1)
		{
			int i = indexOf(RegionID);
			if (i == -1)
				return -1;
			x = GameCanvas.regions[i][1];
			y = GameCanvas.regions[i][2];
			width = GameCanvas.regions[i][3];
			height = GameCanvas.regions[i][4];
		}
		else
			width = height = GameCanvas.mapSize;
		
		if (type < 3) {
			if (!(start < 30))
				return -1;
			
    		for (int i = start+1; i < 30; i++) {
    			if ((GameCanvas.unitData[player][8][i] > -1) && (GameCanvas.unitData[player][0][i] == type || type == -1)) {
    				short posX = GameCanvas.unitState[player][0][i];
		        	short posY = GameCanvas.unitState[player][1][i];
		        	// Shifting by 4 divides pixels by 16. The stored x and y are swapped against
		        	// region cells, hence cellX checked against height and cellY against width;
		        	// posY 48 gives cellX 3.
		        	int cellX = (posY >> 4);
		        	int cellY = (posX >> 4);
		        	if (cellX >= x && cellX < x+height && cellY >= y && cellY < y+width) {
						return i;
					}
    			}
    		}
    		
		} else {
			if (!(start < 30))
				return -1;
    		for (int i = start+1; i < 30; i++) {
    			if ((GameCanvas.structureData[player][8][i] > -1) && (GameCanvas.structureData[player][0][i] == type || type == -1)) {
    				int cellX = (GameCanvas.structureState[player][1][i] >> 4);
		        	int cellY = (GameCanvas.structureState[player][0][i] >> 4);
		        	if (cellX >= x && cellX < x+height && cellY >= y && cellY < y+width) {
		        		return i;
					}
    			}
    		}
		}
		return -1;
	}
	
    private void runAction(int a) {
    	switch(actions[a][0]){
    		case 97: // sound
    			GameCanvas.playEffect(actions[a][1]);
    			break;
    			
    		case 98: // spawn
    			
    			// The spawn count is clamped to 0..30, and spawning stops at the first failed
    			// placement.
    			for (int i = 0; i < Math.min(Math.max(actions[a][3],0),30); i++) {
    				if (placeUnit(actions[a][4], actions[a][1], actions[a][2]) == -1)
    					return;
    			}
				break;
    			
    		case 99: // kill
    			
    			int prevValue = 0;
        		// A count of -1 means up to 30. prevValue holds the killed slot plus one, so zero
        		// means nothing was found.
        		for (int i1 = 0; i1 < (actions[a][3] == -1 ? 30 : actions[a][3]); i1++) {
        			if ((prevValue = killUnit(actions[a][4], actions[a][1], actions[a][2], prevValue) + 1) == 0)
        				return;
				}
				break;
	    				
    		case 100: // move
    			int prev = -1;
    			byte RegionID = actions[a][5];
    			byte x = 0;
    			byte y = 0;
    			int width = 0;
    			int height = 0;
    			int index = 0;
    			if (RegionID != -1) {
    				index = indexOf(RegionID);
    				if (index == -1) return;
    				x = GameCanvas.regions[index][1];
					y = GameCanvas.regions[index][2];
					
					width = GameCanvas.regions[index][3];
					height = GameCanvas.regions[index][4];
    			}
    			else {
    					width = GameCanvas.mapSize;
    					height = GameCanvas.mapSize;
    			}
    			// The target is the destination region's centre in pixels, taken from field 5
    			// while units are selected by field 4. Addition binds before the shift, so y 4 and
    			// width 6 give endY (4+3)<<4 = 112.
    			int endY = (y+(width>>1))<<4;
    			int endX = (height>>1)+x << 4;

        		for (int i1 = 0; i1 < (actions[a][3] == -1 ? 30 : actions[a][3]); i1++) {
        			if ((prev = findUnit(actions[a][4], prev, actions[a][1], actions[a][2])) == -1)
        				return;
                		
        			// Units marked 13 in field 5 or 4 are not given the move order.
        			if (!(GameCanvas.unitData[actions[a][1]][5][prev] == 13 || GameCanvas.unitData[actions[a][1]][4][prev] == 13))
        				GameCanvas.orderUnit(3, prev, actions[a][1], -1, endY, endX, -1, -1);
				}
				break;
    			
    		case 101: // attack
    			prev = -1;
    			RegionID = actions[a][5];
    			x = 0;
    			y = 0;
    			width = 0;
    			height = 0;
    			index = 0;
    			if (RegionID != -1) {
    				index = indexOf(RegionID);
    				if (index == -1) return;
    				x = GameCanvas.regions[index][1];
					y = GameCanvas.regions[index][2];
					
					width = GameCanvas.regions[index][3];
					height = GameCanvas.regions[index][4];
    			}
    			else {
    					width = GameCanvas.mapSize;
    					height = GameCanvas.mapSize;
    			}
    			endY = (y+(width>>1))<<4;
    			endX = (height>>1)+x << 4;

        		for (int i1 = 0; i1 < (actions[a][3] == -1 ? 30 : actions[a][3]); i1++) {
        			if ((prev = findUnit(actions[a][4], prev, actions[a][1], actions[a][2])) == -1)
        				return;
        			// Attack orders use code 2 and, unlike move, skip no units.
        			GameCanvas.orderUnit(2, prev, actions[a][1], -1, endY, endX, -1, -1);
				}
				break;
    			
    		case 102: // load level
    			CampaignEngine.initLevel(actions[a][1]);
				break;
    			
    		case 103: // mission timer
    			// Condition 72 divides by 1000 and multiplies its value by 10, so both use the
    			// same scale.
    			GameCanvas.missionTimer = actions[a][1]*10000;
    			break;
    		case 104: // player substrate
				// Substrate is added in thousands, matching condition 67's threshold scale.
				GameCanvas.playerSubstrate[actions[a][1]] += actions[a][2]*1000;
    			break;
    			
    		case 105: // trigger switch
    			GameCanvas.triggerSwitches[actions[a][1]] = actions[a][2];
    			break;
    		case 106:
    			GameCanvas.setState(13);
    			break;
    		case 107:
    			GameCanvas.setState(12);
    			break;
    	}
    }

    /**
     * An early return leaves finished false, so the trigger is retried on the next call; a looping
     * trigger refires on every call while its conditions hold.
     */
    public final void update() {

        if (finished) {
            return;
        }
        int i;
        for (i = 0; i < conditionCount; i++) {
            if (!checkCondition(i)) {
                return;
            }
        }
        for (i = 0; i < actionCount; i++) {
            runAction(i);
        }
        if (!loop) {
            finished = true;
        }
    }

}
