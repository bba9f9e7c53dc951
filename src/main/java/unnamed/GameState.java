package unnamed;

import java.util.Random;

/**
 * Board of 10 rows by 6 slots in grid[0..59], indexed row*6+column. Low 4 bits hold the bubble
 * value, bit 4 marks a bubble for removal, bit 6 caches reachability, bits 8-13 link to same-value
 * neighbours and bits 16-21 to any occupied neighbour, in the order up-left, up-right, right,
 * down-right, down-left, left. A row whose slot 5 is -1 is an offset row of five cells.
 */
public final class GameState
{
	public static int posX,posY, currentBubble, nextBubble, remaining, shotAngle;
	public static int[] grid;
	private static int scaledX, scaledY, column, row, usedMask, direction;
	private static Random random;
	private static int maxX = 94;
	/**
	 * Directions scaled by 1000, index 21 straight up; indexes i and 42-i are mirror images, which
	 * the wall bounce relies on.
	 */
	public static final int[] xTable = {-994, -984, -970, -951, -927, -898, -866, -829, -788, -743, -694, -642, -587, -529, -469, -406, -342, -275, -207, -139, -69, 0, 69, 139, 207, 275, 342, 406, 469, 529, 587, 642, 694, 743, 788, 829, 866, 898, 927, 951, 970, 984, 994};
	public static final int[] yTable = {-104, -173, -241, -309, -374, -438, -499, -559, -615, -669, -719, -766, -809, -848, -882, -913, -939, -961, -978, -990, -997, -1000, -997, -990, -978, -961, -939, -913, -882, -848, -809, -766, -719, -669, -615, -559, -499, -438, -374, -309, -241, -173, -104};
	public static final int[] pointX = new int[43];
	public static final int[] pointXMirror = new int[43];
	public static final int[] pointY = new int[43];
	public static final int[] pointYMirror = new int[43];
	public static final byte[] rowOffsets = {0,6,12,18,24,30,36,42,48,54,60,66,72};
	public static int lastRow = -1;
	public static boolean tablesReady = false;

	/**
	 * Must act once: guide points use the unscaled tables, then both tables are multiplied by 4 in
	 * place, so a second pass would scale them again.
	 */
	public static final void initTables()
	{
		if(!tablesReady)
		{
			for(int i=0;i<43;i++)
			{
				pointX[i] = BattleScreen.originX+7+(xTable[i]*24)/1000-7;
				pointXMirror[i] = BattleScreen.originX+7+(xTable[21-i+21]*15)/1000-7;
				pointY[i] = BattleScreen.originY+7+(yTable[i]*24)/1000-7;
				pointYMirror[i] = BattleScreen.originY+ (yTable[21-i+21]*(-1)*15)/1000;
			}

			for(int j=0;j<43;j++)
			{
				// Straight up (index 21) a step then moves 4000/1024, about 3.9 px, since step
				// divides with >>10.
				xTable[j]*=4;
				yTable[j]*=4;
			}
			tablesReady=true;
		}
	}

	private static final int rollBubble()
	{
		//collects the bubble values found by walking the edge of the grid
		scanOutline();
		// Value 7 is never rolled, so an outline of 7s alone also rolls a 1.
		if(usedMask==32 || (usedMask&0x3F)==0)usedMask=1;
		//rolls a valid number based on remaining pool
		int r;
		// >>>1 keeps the value non-negative so % yields 0..5. One of bits 0..5 is set by now, so
		// the loop ends; bit v-1 allows value v.
		do{ r = (random.nextInt()>>>1)%6 + 1; }while((usedMask&(1<<r-1))==0);
		return r;
	}

	private static final void markConnections()
	{
		int x=0,y=0,z=0,w = -1;
		for(int i = 0;i<10;i++)
		{
			int offsetRow = 0;
			// Offset rows reach the rows above and below one slot further right, e.g. up-right is
			// z-5 instead of z-6.
			if(grid[5+6*i]==-1)offsetRow = 1;
			else offsetRow = 0;
			for(int q=0;q<6;q++)
			{
				z = q+6*i;
				x = grid[z]&0xF;
				if(grid[z]>0 && x>0)
				{
					w = i;
					if(q==0)
					{
						//look right
						y=grid[z+1]&0xF;
						if(y>0)grid[z]|=1<<18;
						if(y==x)grid[z]|=1<<10;
						//look down right
						if(i!=9)
						{
							y=grid[z+6+offsetRow]&0xF;
							if(y>0)grid[z]|=1<<19;
							if(y==x)grid[z]|=1<<11;
							if(offsetRow>0)
							{
								//look left down right
								y=grid[z+6]&0xF;
								if(y>0)grid[z]|=1<<20;
								if(y==x)grid[z]|=1<<12;
							}
						}
						//look up right
						if(i>0)
						{
							y=grid[z-6+offsetRow]&0xF;
							if(y>0)grid[z]|=1<<17;
							if(y==x)grid[z]|=1<<9;
							if(offsetRow>0)
							{
								//look left up right
								y=grid[z-6]&0xF;
								if(y>0)grid[z]|=1<<16;
								if(y==x)grid[z]|=1<<8;
							}
						}
					}
					else if((offsetRow>0 && q==4)||(offsetRow==0 && q==5))
					{
						//look left
						y=grid[z-1]&0xF;
						if(y>0)grid[z]|=1<<21;
						if(y==x)grid[z]|=1<<13;
						//look down left
						if(i!=9)
						{
							y=grid[z+5+offsetRow]&0xF;
							if(y>0)grid[z]|=1<<20;
							if(y==x)grid[z]|=1<<12;
							if(offsetRow>0)
							{
								//look right down left
								y=grid[z+6+offsetRow]&0xF;
								if(y>0)grid[z]|=1<<19;
								if(y==x)grid[z]|=1<<11;
							}
						}
						//look up left
						if(i>0)
						{
							y=grid[z-7+offsetRow]&0xF;
							if(y>0)grid[z]|=1<<16;
							if(y==x)grid[z]|=1<<8;
							if(offsetRow>0)
							{
								//look right up left
								y=grid[z-6+offsetRow]&0xF;
								if(y>0)grid[z]|=1<<17;
								if(y==x)grid[z]|=1<<9;
							}
						}
					}
					else
					{
						//look right
						y=grid[z+1]&0xF;
						if(y>0)grid[z]|=1<<18;
						if(y==x)grid[z]|=1<<10;
						//look left
						y=grid[z-1]&0xF;
						if(y>0)grid[z]|=1<<21;
						if(y==x)grid[z]|=1<<13;
						//look down right and down left
						if(i!=9)
						{
							y=grid[z+6+offsetRow]&0xF;
							if(y>0)grid[z]|=1<<19;
							if(y==x)grid[z]|=1<<11;
							y=grid[z+5+offsetRow]&0xF;
							if(y>0)grid[z]|=1<<20;
							if(y==x)grid[z]|=1<<12;
						}
						//look up right and up left
						if(i>0)
						{
							y=grid[z-6+offsetRow]&0xF;
							if(y>0)grid[z]|=1<<17;
							if(y==x)grid[z]|=1<<9;
							y=grid[z-7+offsetRow]&0xF;
							if(y>0)grid[z]|=1<<16;
							if(y==x)grid[z]|=1<<8;
						}
					}
				}
			}
		}
		if(w!=-1)lastRow = w;
	}

	public static final void startGame()
	{
		usedMask = 0;
		direction = 0;
		random = new Random();
		grid = new int[80];
		remaining = 0;
		// Slot 5 of rows 1, 3, 5, 7 and 9 becomes -1. The first 18 slots get 1..3, and the -1 in
		// slot 11 is taken off remaining, leaving 17.
		int x = 11;
		for(int i=0;i<60;i++)
		{
			if(i<18)
			{
				grid[i]=(random.nextInt()>>>1)%3 + 1;
				remaining++;
			}
			else grid[i]=0;
			if(i==x)
			{
				if(grid[i]!=0)remaining--;
				grid[i] = -1;
				x+=12;
			}
		}
		markConnections();
		nextBubble = rollBubble();
	}

	public static final void advance()
	{
		posX = BattleScreen.originX;
		posY = BattleScreen.originY;
		scaledX = posX<<10;
		scaledY = posY<<10;
		currentBubble = nextBubble;
    	nextBubble = rollBubble();
	}

	/**
	 * Returns 0 once the bubble is placed, 1 on a wall bounce, 2 otherwise; the argument is ignored.
	 * An exception is printed and the bubble is not placed.
	 */
	public static final int step(int x)
	{
		//increment the game one calculation frame
		int j = 2;
		try
		{
			x = xTable[shotAngle];
			int y = yTable[shotAngle];
			scaledX+=x;
			scaledY+=y;
			posX = scaledX>>10;
			posY = scaledY>>10;
			row = posY/15;
			int offset = 0;
			if(grid[5+rowOffsets[row]]==-1)
			{
				offset = 1;
				column = (posX-7)/15;
			}
			else column = posX/15;
			//stick when the cell has occupied neighbours at its sides
			int mapX=column + rowOffsets[row];
			// A bubble not flying straight up sticks once both side neighbours are filled, or the
			// one inward neighbour at either end of a full row.
			if(shotAngle!=21 && ((column>0 && column<5-offset && grid[mapX-1]>0 && grid[mapX+1]>0) || (offset==0 && column==0 && grid[mapX+1]>0) || (offset==0 && column==5 && grid[mapX-1]>0)))
			{
				grid[mapX] = currentBubble;
				markConnections();
				remaining++;
				return 0;
			}
			//bounce off the side walls
			mapX=posX+1;
			int mapX2=posX-1;
			int maxMiss = maxX;
			int minMiss = 18;
			if(mapX>maxMiss || mapX2<minMiss)
			{
				if(mapX>maxMiss)posX = maxMiss;
				if(mapX2<minMiss)posX=minMiss+1;
				// Index 30 becomes 12, which negates x and keeps y.
				shotAngle = 42-shotAngle;
				x = xTable[shotAngle];
				y = yTable[shotAngle];
				j=1;
			}

			if(posY<15)
			{
				//reached the top row: place the bubble there
				posY = 7;
				row = posY/15;
				if(grid[5+rowOffsets[row]]==-1)
				{
					column = (posX-7)/15;
				}
				else column = Math.min(posX/15, 5);
				mapX = column + rowOffsets[row];
				// At the -1 end of an offset row the bubble goes below if the left neighbour is
				// filled, else into that neighbour, as it does in flight.
				if(grid[mapX]==-1)
				{
					if(grid[mapX-1]>0)
					{
						row++;
						mapX+=6;
					}
					else
					{
						column--;
						mapX--;
					}
				}
				grid[mapX] = currentBubble;
				markConnections();
				remaining++;
				return 0;
			}

			//cell the bubble currently occupies
			mapX=column + rowOffsets[row];

			//compute the cell the bubble moves into next
			int mapY = ((scaledY+y)>>10)/15;
			int mapFiller = 0;
			if(grid[5+rowOffsets[mapY]]==-1)mapX2=(((scaledX+x)>>10)-7)/15;
			else mapX2=((scaledX+x)>>10)/15;
			mapX2 = mapX2 + rowOffsets[mapY];
			//stop when the next cell is occupied
			if(grid[mapX2]>0)
			{
				// At the -1 end of an offset row the bubble goes below if the left neighbour is
				// filled, else into that neighbour.
				if(grid[mapX]==-1)
				{
					if(grid[mapX-1]>0)
					{
						row++;
						grid[mapX+6]=currentBubble;
					}
					else
					{
						column--;
						grid[mapX-1]=currentBubble;
					}
				}
				else grid[mapX] = currentBubble;
				markConnections();
				remaining++;
				return 0;
			}
			if(mapX2<=0 || mapX2>=59)
			{
			    //out- of-bounds
			}
			else if((mapX+1)%6==0 || (mapX)%6==0)
			{
			    //boundary
				return j;
			}
			else if(shotAngle==21 && (grid[mapX2-1]>0 || grid[mapX2]>0))
			{
				//detect obstruction in mid-flight
				if((grid[5+rowOffsets[row]]==-1 && mapX2==mapX-6+1)||(grid[5+rowOffsets[row]]!=-1 && mapX2==mapX-6))
				{
					grid[mapX] = currentBubble;
					markConnections();
					remaining++;
					return 0;
				}
			}
			else if(shotAngle>21 && grid[mapX2-1]>0 && grid[mapX+1]>0)
			{
				if((grid[5+rowOffsets[row]]==-1 && mapX2==mapX-6+1)||(grid[5+rowOffsets[row]]!=-1 && mapX2==mapX-6))
				{
					grid[mapX] = currentBubble;
					markConnections();
					remaining++;
					return 0;
				}
			}
			else if(shotAngle>21 && grid[mapX2-1]>0 && grid[mapX2+1]>0)
			{
				if((grid[5+rowOffsets[row]]==-1 && mapX2==mapX-6+1)||(grid[5+rowOffsets[row]]!=-1 && mapX2==mapX-6))
				{
					grid[mapX2] = currentBubble;
					row = mapY;
					column = mapX2- rowOffsets[row];
					markConnections();
					remaining++;
					return 0;
				}
			}
			else if(shotAngle<21 && grid[mapX2+1]>0 && grid[mapX-1]>0)
			{
				if((grid[5+rowOffsets[row]]==-1 && mapX2==mapX-6)||(grid[5+rowOffsets[row]]!=-1 && mapX2==mapX-6-1))
				{
					grid[mapX] = currentBubble;
					markConnections();
					remaining++;
					return 0;
				}
			}
			else if(shotAngle<21 && grid[mapX2+1]>0 && grid[mapX2-1]>0 && ((grid[5+rowOffsets[row]]==-1 && mapX2==mapX-6)||(grid[5+rowOffsets[row]]!=-1 && mapX2==mapX-6-1)))
			{
				grid[mapX2] = currentBubble;
				row = mapY;
				column = mapX2- rowOffsets[row];
				markConnections();
				remaining++;
				return 0;
			}
			//special overlap case detection -- right side
			if(column>0 && column<5-offset && shotAngle>21)
			{
					if(grid[5+rowOffsets[row]]==-1)mapFiller = posX-7;
					else mapFiller = posX;
					if(mapFiller%15>=12 && mapFiller%15<=14 && grid[mapX+1]>0)
					{
						grid[mapX] = currentBubble;
						markConnections();
						remaining++;
						return 0;
					}
			}else if(column>0 && column<5-offset && shotAngle<21)//special overlap case detection -- tile is on left side of hex
			{
					if(grid[5+rowOffsets[row]]==-1)mapFiller = posX-7;
					else mapFiller = posX;
					if(mapFiller%15>=0 && mapFiller%15<=2 && grid[mapX-1]>0)
					{
						grid[mapX] = currentBubble;
						markConnections();
						remaining++;
						return 0;
					}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return j;
	}

	public static final void refill(int clears)
	{
		//pushes every row down by one and fills a new first row
		//the range of possible bubble values grows with the number of clears
		synchronized(random)
		{
			int[] savedGrid = new int[60];
			for(int i=0;i<60;i++)
			{
				savedGrid[i] = grid[i];
			}
			// l = clears/2 + 3, capped at 7: 4 clears give 1..5, 8 or more 1..7. l is at least 3,
			// so the reroll always ends.
			int k = clears/2;
			int l = k+3;
			l=l>7?7:l;
			int r;
			int p = 0;
			for(int x=0;x<6;x++)
			{
				do{ r = (random.nextInt()>>>1)%l + 1; }while(r==p);
				if(r==7 && (savedGrid[x]&0xF)==r)
				{
					r = (random.nextInt()>>>1)%6 + 1;
				}
				if(r==7 && savedGrid[5]==-1 && x>0 && (savedGrid[x-1]&0xF)==r)
				{
					r = (random.nextInt()>>>1)%6 + 1;
				}
				if(r==7 && savedGrid[5]!=-1 && (savedGrid[x+1]&0xF)==r)
				{
					r = (random.nextInt()>>>1)%6 + 1;
				}
				p=r;
				grid[x] = r;
				remaining++;
			}
			//shift the old rows down by one
			for(int x=1,y=0;x<10;x++,y++)
			{
				for(int z=0;z<6;z++)
				{
					grid[z+6*x] = savedGrid[z+6*y];
				}
			}
			//keep the offset rows alternating
			if(grid[11]!=-1)
			{
				remaining--;
				grid[5] = -1;
			}
			markConnections();
		}
	}

	public static final int removeChain()
	{
		//marks the chain of matching bubbles at the current cell
		//returns number of items marked, or 0 and restores the grid when fewer than 3
		int w = 0;
		synchronized(random)
		{
			int[] savedGrid = new int[60];
			for(int i=0;i<60;i++)
			{
				savedGrid[i] = grid[i];
			}
			// countChain consumes link bits and sets removal marks, so a chain shorter than 3 is
			// undone from the copy. A bubble with no same-value link counts 0, not 1.
			int d = column+6*row;
			w = countChain(d);
			if(w<3)
			{
				for(int i=0;i<60;i++)
				{
					grid[i] = savedGrid[i];
				}
				return 0;
			}
			else
			{
				remaining-=w;
			}
		}
		return w;
	}

	public static final int countClearable()
	{
		//marks bubbles that are no longer connected to the first row
		//and returns how many were marked
		int reachedBit = 1<<6;
		int x=0;
		int e;
		synchronized(random)
		{
			for(int i=0;i<60;i++)
			{
				if(grid[i]>0 && (grid[i]&reachedBit)!=reachedBit)
				{
					if(!isReachable(i))
					{
						grid[i]|=1<<4;
						// Keeps value, mark, same-value links and the two downward links, which
						// the second pass reads.
						grid[i] &=0x18ffff;
						x++;
					}
				}
			}
			// Runs from the last slot back so lower bubbles settle first: a marked bubble with an
			// unmarked bubble below-right or below-left is unmarked again and uncounted.
			for(int i=59;i>=0;i--)
			{
				//clear the visited marks and unmark bubbles resting on unmarked ones
				if(grid[i]>0)
				{
					if((grid[i]&reachedBit)==reachedBit)
					{
						grid[i]&=~reachedBit;
					}
					if((grid[i]&1<<4)==1<<4)
					{
						e=0;if(grid[(i/6)*6+6-1]==-1)e=-1;
						if((grid[i]&1<<19)>0 && grid[i+6-e]>0 && (grid[i+6-e]&(1<<4))==0){grid[i]&=~(1<<4);x--;}
						if((grid[i]&1<<20)>0 && grid[i+5-e]>0 && (grid[i+5-e]&(1<<4))==0){grid[i]&=~(1<<4);x--;}
					}
				}
			}
			remaining -= x;
			return x;
		}
	}

	private static final int countChain(int x)
	{
		int count = 0;
		int k = 0;
		if(grid[(x/6)*6+6-1]==-1)k = 1;
		if((grid[x]&0xFF00)>=1<<8)
		{
			if((grid[x] &(1<<4))!=1<<4)
			{
				grid[x]|=1<<4;
				count++;
			}
			// Each link bit is cleared before it is followed, so every link is walked at most once
			// and the recursion ends; bit 4 makes each bubble count once.
			for(int i = 1<<8;i<1<<14;i = i<<1)
			{
				int bit = (grid[x]&0xFF00)&i;
				grid[x]&=~bit;
				if(bit==1<<8)
				{
					count+=countChain(x-7+k);
				}
				else if(bit==1<<9)
				{
					count+=countChain(x-6+k);
				}
				else if(bit==1<<10)
				{
					count+=countChain(x+1);
				}
				else if(bit==1<<11)
				{
					count+=countChain(x+6+k);
				}
				else if(bit==1<<12)
				{
					count+=countChain(x+5+k);
				}
				else if(bit==1<<13)
				{
					count+=countChain(x-1);
				}
			}
		}
		return count;
	}

	/**
	 * Follows only upward and sideways links. Each link is cleared while followed and restored
	 * after, so a path never reuses an edge; a true result is cached in bit 6.
	 */
	private static final boolean isReachable(int x)
	{
		if(grid[x]==-1)return true;
		if(x>=0 && x<6)return true;
		if((grid[x]&(1<<6))==1<<6)return true;
		boolean f = false;
		int l = 0;
		if(grid[(x/6)*6+6-1]==-1)l = 1;
		for(int i=1<<16;i<1<<22;i = i<<1)
		{
			int bit = (grid[x]&(0xFF0000))&i;
			if(bit==1<<16)
			{
				grid[x]&=~bit;
				f = isReachable(x-7+l);
				grid[x]|=bit;
			}
			else if(bit==1<<17)
			{
				grid[x]&=~bit;
				f = isReachable(x-6+l);
				grid[x]|=bit;
			}
			else if(bit==1<<18)
			{
				grid[x]&=~bit;
				f = isReachable(x+1);
				grid[x]|=bit;
			}
			else if(bit==1<<21)
			{
				grid[x]&=~bit;
				f = isReachable(x-1);
				grid[x]|=bit;
			}
			if(f)
			{
				grid[x]|=(1<<6);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes each neighbour's link back to this cell before emptying it.
	 */
	public static final void clearCell(int x)
	{
		int d = (x/6)*6 + 5;
		int q = 0;
		if(grid[d]==-1)q = 1;
		if((grid[x]&(1<<16))==(1<<16))grid[x-7+q]&=~(1<<19);//down right
		if((grid[x]&(1<<17))==(1<<17))grid[x-6+q]&=~(1<<20);//down left
		if((grid[x]&(1<<18))==(1<<18))grid[x+1]&=~(1<<21);//left
		if((grid[x]&(1<<19))==(1<<19))grid[x+6+q]&=~(1<<16);//up left
		if((grid[x]&(1<<20))==(1<<20))grid[x+5+q]&=~(1<<17);//up right
		if((grid[x]&(1<<21))==(1<<21))grid[x-1]&=~(1<<18);//right
		grid[x] = 0;
	}

	/**
	 * Records in usedMask which values appear along the outline of the bubbles; rollBubble rolls
	 * only those.
	 */
	private static final void scanOutline()
	{
		usedMask = 0;
		//loops through the row starts looking for start tiles
		for(int i = 8; i >= 0; i--)
		{
			int rightStart = i*6;
			if((grid[rightStart]&15)>0)
			{
				direction = 0;
				if(grid[rightStart+5]==-1)direction = 1;
				//walk along the edge from here
				for(int k=0; k<60; k++)
				{
					if((rightStart = walkPath(rightStart)) < 0)return;
				}
			}
		}
		//loops through the first row looking for start tiles
		for(int j=0; j<6; j++)
		{
			if(grid[j]==-1)break;
			if((grid[j]&15)>0)
			{
				direction = 2;
				for(int k=0; k<60; k++)
				{
					if((j = walkPath(j)) < 0)return;
				}
			}
		}
		//unless a 5 was found, only a 1 may be rolled
		if((usedMask&0x0010)==0)
		{
			usedMask = 0x0001;
		}
	}

	/**
	 * Turns back by three, then tries directions rotating by one and returns the first occupied
	 * neighbour, or -1 to stop. Directions 0..5 follow the link order.
	 */
	private static int walkPath(int currentPos)
	{
		int startLoc;
		startLoc = currentPos;
		direction = ((direction-3)>=0) ? (direction-3) : (direction+6-3);
		if(grid[currentPos]>0)
		{
			//mark used colors
			usedMask |= 1 << ((grid[currentPos]&15) - 1);
		}
		//try each of the six directions in turn
		for(int i=5; i >= 0; i--)
		{
			direction = ((direction-1) >= 0) ? (direction-1) : (direction+5);
			//neighbour in the current direction
			int check;
			int e=0;
			if(grid[(startLoc/6)*6+6-1]==-1)e = 1;
			if(direction==0)
			{
				currentPos = startLoc - 7+e;
			}
			else if(direction==1)
			{
				currentPos = startLoc - 6+e;
			}
			else if(direction==2)
			{
				currentPos = startLoc+1;
			}
			else if(direction==3)
			{
				currentPos = startLoc+6+e;
			}
			else if(direction==4)
			{
				currentPos = startLoc+5+e;
			}
			else if(direction==5)
			{
				currentPos = startLoc-1;
			}
			if(e==1)check = startLoc > ((startLoc/6)*6+6)-2?1:0;
			else check = (startLoc > (startLoc/6)*6+6-1) ? 1 : 0;
			if(check==1)//start cell lies past the end of its row
			{
			    break;
			}
			if(currentPos < 0)
			{
				//move along the first row and restart
				int rightStart = startLoc;
				rightStart++;
				do
				{
					if(++rightStart >5)return -1;
				}
				while((grid[rightStart]&15)<=0);
				direction = 2;
				return rightStart;
			}
			if(currentPos >= 60)
			{
				break;
			}
			if((grid[currentPos]&15)>0)
			{
				// an occupied neighbour is found
				return currentPos;
			}
		}
		return -1;
	}
}
