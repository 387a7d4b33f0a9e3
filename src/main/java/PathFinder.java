final class PathFinder {
	// Neighbor offsets for different grid movement modes (4-way, 8-way)
	private static int[] neighborOffsets = {
		0,
		-1,// 0: North (cardinal)
		0, 1,// 1: South (cardinal)
		-1, 0,// 2: West (cardinal)
		1, 0,// 3: East (cardinal)
		-1, -1,// 4: Northwest (diagonal)
		1, -1,// 5: Northeast (diagonal)
		-1, 1,// 6: Southwest (diagonal)
		1, 1// 7: Southeast (diagonal)
	};

	private short[] parentIndex;

	private short[] openPrev;// Open list: previous index

	private short[] openNext;// Open list: next index

	private short[] costSoFar;// Accumulated movement cost (g-score)

	private short[] heuristicCost;// Heuristic estimate to goal (h-score)

	private int straightCost;// Base cost for horizontal/vertical movement

	private int diagonalCost;// Base cost for diagonal movement

	private int turnPenalty;// Extra cost for changing direction

	private int directionCount;// Number of allowed movement directions (4 or 8)

	private int mapWidth;// Total width of the world map

	private byte[] mapData;// Terrain/obstacle data for collision

	private int blockMask;// Bit mask to test for obstacles

	private short[] pathResult;// Final computed path as sequence of map indices

	private int pathLength;// Number of steps in the computed path

	private int openHead;// Index of the best node in the open list

	private boolean initialized = false;// Marks whether configure() has been executed

	public PathFinder() {
	}

	// -----------------------------------------------------------------------
	public final void configure(int mapWidth, int mapHeight, byte mapData[], int straightCost,
			int diagonalCost, int turnPenalty, int directionCount) {

		PathFinder pathFinder = this;
		pathFinder.mapWidth = mapWidth;
		pathFinder.mapData = mapData;

		// A mask of -1 means any nonzero map byte blocks the cell.
		pathFinder.blockMask = -1;
		pathFinder.straightCost = straightCost;
		pathFinder.diagonalCost = diagonalCost;
		pathFinder.turnPenalty = turnPenalty;
		pathFinder.directionCount = directionCount;

		// Buffers are fixed at 19360 entries, but the search only uses window indices 0..194 (13
		// columns by 15 rows).
		int sz = 19360;
		pathFinder.parentIndex = new short[sz];
		pathFinder.openPrev = new short[sz];
		pathFinder.openNext = new short[sz];
		pathFinder.costSoFar = new short[sz];
		pathFinder.heuristicCost = new short[sz];
		pathFinder.openHead = -1;

		pathFinder.pathResult = new short[sz];
		pathFinder.pathLength = -1;
		pathFinder.initialized = true;
	}

	// -----------------------------------------------------------------------
	// calc the path
	// startX/startY = grid start in map coordinates
	// goalX/goalY = grid goal
	// offsetX/offsetY = top-left corner of the 13x15 search window in the map
	public final void findPath(int startX, int startY, int startDir, int goalX, int goalY, int offsetX,
			int offsetY, int unused7, int unused8) {

		int lastDir = startDir;// Previous direction (for turn penalty)		

		// Clear all node data
		for (int i = 0; i < 19360; i++) {
			parentIndex[i] = -1;
			openPrev[i] = -1;
			openNext[i] = -1;
			costSoFar[i] = 0;
			heuristicCost[i] = 0;
			pathResult[i] = 0;
		}

		openHead = -1;

		// Window index is row * 13 + column. For example, start (5,7) with offset (2,3) gives 4 *
		// 13 + 3 = 55.
		int startIdx = (startY - offsetY) * 13 + (startX - offsetX);

		int currentIdx = startIdx;

		goalX -= offsetX;
		goalY -= offsetY;

		// Main A* search loop
		while (currentIdx != -1) {
			// Remove node with lowest total cost from open list
			removeOpen(currentIdx);

			int currentG = costSoFar[currentIdx];

			// Mark as closed
			costSoFar[currentIdx] = -1;
			heuristicCost[currentIdx] = -1;

			int curX = currentIdx % 13;
			int curY = currentIdx / 13;

			// Goal check
			if (curX == goalX && curY == goalY) {
				break;
			}

			// Expand to neighbors
			for (int dir = 0; dir < directionCount; dir++) {
				int nextX = curX + neighborOffsets[dir << 1];
				int nextY = curY + neighborOffsets[(dir << 1) + 1];

				// Check bounds
				if (nextX < 0 || nextX >= 13 || nextY < 0 || nextY >= 15) {
					continue;
				}

				int nextIdx = nextY * 13 + nextX;

				// Skip closed nodes
				if (costSoFar[nextIdx] == -1) {
					continue;
				}

				int movementCost = straightCost;

				// Diagonal movement restrictions
				if (dir >= 4) {
					movementCost = diagonalCost;

					if (dir == 4) {
						// Northwest
						if ((mapData[(curY + offsetY) * mapWidth + (curX - 1 + offsetX)] & blockMask) != 0 
								|| (mapData[(curY - 1 + offsetY) * mapWidth + (curX + offsetX)] & blockMask) != 0)
							continue;
					} else if (dir == 5) {
						// Northeast
						if ((mapData[(curY + offsetY) * mapWidth + (curX + 1 + offsetX)] & blockMask) != 0 
							|| (mapData[(curY - 1 + offsetY) * mapWidth + (curX + offsetX)] & blockMask) != 0)
							continue;
					} else if (dir == 6) {
						// Southwest
						if ((mapData[(curY + offsetY) * mapWidth + (curX - 1 + offsetX)] & blockMask) != 0 
								|| (mapData[(curY + 1 + offsetY) * mapWidth + (curX + offsetX)] & blockMask) != 0)
							continue;
					} else if (dir == 7) {
						// Southeast
						if ((mapData[(curY + offsetY) * mapWidth + (curX + 1 + offsetX)] & blockMask) != 0 
							|| (mapData[(curY + 1 + offsetY) * mapWidth + (curX + offsetX)] & blockMask) != 0)
							continue;
					}

				}

				// Check if neighbor is blocked
				if ((mapData[(nextY + offsetY) * mapWidth + (nextX + offsetX)]
						& blockMask) != 0) {
					continue;
				}

				// Calculate new G cost (movement cost + turn penalty)
				int newG = currentG + movementCost + (lastDir == dir ? 0 : turnPenalty);

				// Calculate heuristic H cost
				int dx = Math.abs(nextX - goalX);
				int dy = Math.abs(nextY - goalY);

				int newH;
				if (directionCount == 4) {
					// 4-way: Manhattan distance
					newH = straightCost * (dx + dy);
				} else {
					// 8-way: Diagonal distance
					newH = dx > dy ? diagonalCost * dy + straightCost * (dx - dy)
							: diagonalCost * dx + straightCost * (dy - dx);
				}

				// Handle open list insertion or update
				if (openPrev[nextIdx] == -1 && openNext[nextIdx] == -1 && openHead != nextIdx) {
					// New node - add to open list
					parentIndex[nextIdx] = (short) currentIdx;
					// Costs are stored as short, so g and h must stay within the short range.
					costSoFar[nextIdx] = (short) newG;
					heuristicCost[nextIdx] = (short) newH;
					insertOpen(nextIdx);
				} else if (costSoFar[nextIdx] > newG) {
					// Better path found - update open list
					parentIndex[nextIdx] = (short) currentIdx;
					costSoFar[nextIdx] = (short) newG;
					removeOpen(nextIdx);
					// Re-inserting after the cost drop keeps the list sorted by f.
					insertOpen(nextIdx);
				}
			}

			// Update direction for next iteration (turn penalty tracking)
			currentIdx = openHead;
			if (currentIdx != -1) {
				int parentIdx = parentIndex[currentIdx];
				// X direction
				if (currentIdx % 13 == parentIdx % 13) {
					if (currentIdx / 13 == parentIdx / 13) {
						// Same position
						lastDir = 0;
					} else {
						// Vertical move (either way)
						lastDir = currentIdx / 13 < parentIdx / 13 ? 0 : 1;
					}
				} else if (currentIdx % 13 > parentIdx % 13) {
					// Moving east
					lastDir = currentIdx / 13 < parentIdx / 13 ? 5 : currentIdx / 13 > parentIdx / 13 ? 7 : 3;
				} else {
					// Moving west
					lastDir = currentIdx / 13 < parentIdx / 13 ? 4 : currentIdx / 13 > parentIdx / 13 ? 6 : 2;
				}
			}
		}

		// Construct final path
		if (currentIdx == -1) {
			// A pathLength of -1 signals that the goal was not reached inside the window.
			pathLength = -1;
			// No path found
		} else {
			pathLength = 0;
			// Backtrack from goal to start
			while (currentIdx != -1) {
				// Convert index back to grid coords (x,y)
				int px = currentIdx % 13 + offsetX;
				int py = currentIdx / 13 + offsetY;

				// Store map index (y = row index)
				pathResult[pathLength++] = (short) (py * mapWidth + px);
				currentIdx = parentIndex[currentIdx];
			}
			// pathResult runs from the goal back to the start. After this decrement,
			// pathResult[pathLength] is the start cell and the entries before it are the steps.
			pathLength--;// Exclude start point
		}
	}

	/**
	 * Keeps the open list sorted by ascending f = g + h. The strict less-than places a node after
	 * existing nodes with equal f.
	 */
	private void insertOpen(int nodeIdx) {
		// Empty open list
		if (openHead == -1) {
			openHead = nodeIdx;
			return;
		}

		int listIdx = openHead;
		int fScore = costSoFar[nodeIdx] + heuristicCost[nodeIdx];

		// Find insertion point (sorted by F score)
		while (listIdx != -1) {
			if (fScore < costSoFar[listIdx] + heuristicCost[listIdx]) {
				// Insert before current node
				if (openPrev[listIdx] == -1) {
					openHead = nodeIdx;
				} else {
					openNext[openPrev[listIdx]] = (short) nodeIdx;
				}
				openPrev[nodeIdx] = openPrev[listIdx];
				openNext[nodeIdx] = (short) listIdx;
				openPrev[listIdx] = (short) nodeIdx;
				return;
			}

			// Append to end
			if (openNext[listIdx] == -1) {
				openNext[listIdx] = (short) nodeIdx;
				openPrev[nodeIdx] = (short) listIdx;
				return;
			}

			listIdx = openNext[listIdx];
		}
	}

	/**
	 * Unlinks the node and clears its links. If the node was the head, the head advances to its
	 * successor.
	 */
	private void removeOpen(int nodeIdx) {
		// Remove from list
		if (openNext[nodeIdx] != -1) {
			openPrev[openNext[nodeIdx]] = openPrev[nodeIdx];
		}

		if (openHead == nodeIdx) {
			openHead = openNext[nodeIdx];
		} else if (openPrev[nodeIdx] != -1) {
			openNext[openPrev[nodeIdx]] = openNext[nodeIdx];
		}

		openPrev[nodeIdx] = -1;
		openNext[nodeIdx] = -1;
	}
}
