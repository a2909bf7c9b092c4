package evvadex.huntress;

import java.io.Serializable;

/**
 * Holds the 7x7 field with cell index = row*7+column and row 0 at the top. vbias is the vertical
 * pixel offset from a cell's rest position: negative means drawn above it, and falling raises it
 * to 0.
 */
public class KrHolder
{
	public static class EEvents
	{
		public static final int NO_EVENT = 0;
		public static final int GROUPS_FOUNDED = 1;
		public static final int REFILLED = 2;
	}

	public static class EKrMode
	{
		public static final int NORMAL = 0;
		public static final int EXCHANGING = 1;
		public static final int DYING = 3;
	}

	public static class Kr implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		// Entity's id.
		public int id;
		
		// Kr bias y
		public float vbias = 0.0f;
		
		// Kr bias x
		public float hbias = 0.0f;
		
		// Entity mode.
		public int mode = EKrMode.NORMAL;
		
		// Containst dying flags
		public int dyingFlags = 0;
		
		// Dying time of the kr.
		public float dyingTime = 0.0f;
		
		// Kr becomes this entity after it's died (if property is unspecified -
		// zero.
		public int afterDeathBkr = 0;
		
		// If true, it means that is marked for future analyze.
		public boolean marked = false;
		
		// Entities overlay icon.
		public int bonusOverlay = 0;
		
		// Locked kr while morphing.
		public boolean locked = false;
		
		// How much time this kr is invisible
		public float lockInvisible = 0.0f;
		
		// What frame of animation is now drawn?
		public float frameIndex = 0.0f;

		// How faster images animates, frames per second
		public float animSpeed = 0.0f;
		
		// How much time this entity should animate
		public float animTime = 0.0f;
		
		// Animation direction: value 1.0f means forward, -1.0f means backward.
		public float direction = 1.0f;
		
		/**
		 * How fast the entity flies to ground.
		 */
		private float speedV = 0.0f;
	}

	/**
	 * Holds a single pending event; a later event overwrites one not yet popped.
	 */
	private int mCurEvent = 0;
	
	/**
	 * Impulse (x, y) pairs applied to the neighbours of a killed kr,
	 * one pair per entry of msImpInds.
	 */
	private static final float[] msImpArr = { -1.4f,-1.4f,
		0.0f,-2.0f,
		1.4f,-1.4f,
		-2.0f,0.0f,
		2.0f,0.0f,
		-1.4f,1.4f,
		0.0f,2.0f,
		1.4f,1.4f};

	/**
	 * Neighbour offsets in the 7-wide grid, from up-left to down-right, matching msImpArr pair by
	 * pair. Diagonals use 1.4 so their length (about 1.98) matches the straight 2.0.
	 */
	private static final int[] msImpInds = {
		-8,-7,-6,-1,+1,+6,+7,+8
	};
	
	// Height of a kr cell.
	public static final int KR_HEIGHT = 44;
	
	public Kr[] gamefield = null;
	
	/**
	 * Four floats per cell laid out by the KBF_ constants, so cell i's SX sits at i*4+2.
	 */
	public float[] kbField = new float[KR_CNT*KBF_STRIDE];
	
	/**
	 * Indices of two krs that wants to exchange their positions.
	 */
	public int mExcKrIdx1 = -1;
	public int mExcKrIdx2 = -1;

	/**
	 * Total time of a movement for two pieces that wants to exchange their
	 * positions. At 0.5 a valid pair is swapped; at 1.0 an invalid movement ends.
	 */
	private double mExcTime = 0.0;

	/** True if it means that we can successfully interchange two krs. **/
	private boolean mExcValid = false;
	
	private boolean mAnalyzeNeeded = false;
	
	private GameLogic mGl;
	
	public static final int KBF_SX = 2;
	
	public static final int KBF_SY = KBF_SX+1;
	
	public static final int KBF_X = 0;
	
	public static final int KBF_Y = KBF_X+1;
	
	public static final int KBF_STRIDE = KBF_SY+1;
	
	public static final int KR_CNT = 7*7;
	
	/**
	 * Returns the pending event and clears it, so each event is reported once.
	 */
	public int popEvent()
	{
		final int cevt = mCurEvent;
		mCurEvent = EEvents.NO_EVENT;
		return cevt;
	}
	
	/**
	 * Skips neighbours off the field and those more than one column away, which drops
	 * wrap-arounds: from cell 7 (row 1, column 0), offset -1 gives cell 6 in column 6. Impulses
	 * add up; a straight neighbour gets 6.0 and a diagonal 4.2 per axis.
	 */
	public void onKill(int krIdx){
		for(int i = 0;i < msImpInds.length;++i){
			final int ki = krIdx+msImpInds[i];
			if(ki < 0 || ki>= KR_CNT)
				continue;
			if(Math.abs((ki%7)-(krIdx%7)) > 1)
				continue;
			kbField[ki*KBF_STRIDE+KBF_SX] += 3*msImpArr[i*2+0];
			kbField[ki*KBF_STRIDE+KBF_SY] += 3*msImpArr[i*2+1];
		}
	}
	
	/**
	 * The decay depends on frame time: at dt = 1/60 the divisor is about 1.27, so 6.0 becomes
	 * about 4.74. Values within (-1, 1) snap to 0 so the decay ends.
	 */
	public void processKbfield(float dt){
		for(int i = 0;i < KR_CNT;++i){
			kbField[i*KBF_STRIDE+KBF_SX] = kbField[i*KBF_STRIDE+KBF_SX]/(16*dt+1.0f);
			kbField[i*KBF_STRIDE+KBF_SY] = kbField[i*KBF_STRIDE+KBF_SY]/(16*dt+1.0f);
			if(kbField[i*KBF_STRIDE+KBF_SX] < 1.0f && kbField[i*KBF_STRIDE+KBF_SX] > -1.0f)
				kbField[i*KBF_STRIDE+KBF_SX] = 0.0f;
			if(kbField[i*KBF_STRIDE+KBF_SY] < 1.0f && kbField[i*KBF_STRIDE+KBF_SY] > -1.0f)
				kbField[i*KBF_STRIDE+KBF_SY] = 0.0f;
		}		
	}
	
	/**
	 * Needs the array from setGamefield; the constructor leaves gamefield null.
	 */
	public void initialize(){
		for(int i = 0;i < KR_CNT;++i)
			gamefield[i] = null;
	}
	
	/**
	 * The filter never goes below 2. Cells are made bottom row first (i = 0 maps to j = 42), each
	 * row starting (7-row)*44 px above rest: -44 for the bottom row, -308 for the top, with a
	 * random speed in [0, 4).
	 */
	public void initialFill(){
		int filter = mGl.getKrFilter();
		if(filter < 2){
			filter = 2;
		}
		
		mGl.mRepCnt  = -1;
		
		int i;
		for(i = 0;i < KR_CNT;++i)
			gamefield[i] = null;
		
		for(i = 0;i < KR_CNT;++i){
			final int kri = mGl.generateKr(i%7,filter);
			final int j = (6-i/7)*7+i%7;
			gamefield[j] = new KrHolder.Kr();
			gamefield[j].id = kri;
			gamefield[j].vbias = (7-j/7)*-KR_HEIGHT;
			gamefield[j].speedV = (float) (4*Math.random());
		}
	}
	
	/**
	 * Reuses deadKr as the column's new kr, placed just above the topmost occupied cell. With ri
	 * == 0 the column is full and deadKr is left untouched; an empty column gives ri == 7 and the
	 * bottom row.
	 */
	public void addKr(int colIndex,KrHolder.Kr deadKr)
	{
		final int filter = mGl.getKrFilter();
		
		final int kri = mGl.generateKr(colIndex,filter);
		
		int ri = 0;
		while(ri < 7){
			if(gamefield[ri*7+colIndex] != null)
				break;
			ri++;
		}

		if(ri == 0)
			return; // No free space.
			
		// Keeps the new kr stacked over one still falling below it: with ri = 3 and that kr at
		// -200, addVbias = -200+132 = -68, so the new kr starts at -176-68 = -244.
		float addVbias = 0.0f;
		
		if(ri < 7)
			addVbias = gamefield[ri*7+colIndex].vbias+ri*(float)KR_HEIGHT;
		
		final int krIdx = (ri-1)*7+colIndex;

		deadKr.id = kri;
		deadKr.afterDeathBkr = 0;
		deadKr.animSpeed = 25;
		deadKr.animTime = 0.6f;
		deadKr.dyingFlags = 0;
		deadKr.dyingTime = 0;
		deadKr.frameIndex = 0;
		deadKr.hbias = 0;
		deadKr.marked  = false;
		deadKr.mode = KrHolder.EKrMode.NORMAL;
		deadKr.bonusOverlay = 0;
		deadKr.locked = false;
		deadKr.lockInvisible = 0;

		gamefield[krIdx] = deadKr;
		gamefield[krIdx].vbias = (ri+1)*-KR_HEIGHT;
		
		if(addVbias < 0)
			gamefield[krIdx].vbias += addVbias;
	}
	
	KrHolder(){
		for(int i = 0;i < kbField.length;++i)
			kbField[i] = 0.0f;
	}

	public void setGlogic(GameLogic cg) {
		mGl = cg;
	}
	
	/**
	 * Returns false with nothing started while either kr is off its rest height. An invalid pair
	 * also starts moving and swings back, so false alone does not tell these apart. Only index
	 * differences of ±1 and ±7 are animated.
	 */
	public boolean playerChangeKrs(int idx1,int idx2,boolean unconditionalReplacement)
	{
		if(gamefield[idx1].vbias != 0 || gamefield[idx2].vbias != 0)
			return false; // Currently animated krs.
		
		mExcValid = true;
		
		// Unless the replacement is unconditional, it has to be valid.
		if(!mGl.isReplacementValid(idx1,idx2) && !unconditionalReplacement)
			mExcValid = false;

		// Start interchanging.
		mExcKrIdx1 = idx1;
		mExcKrIdx2 = idx2;

		gamefield[idx1].mode = KrHolder.EKrMode.EXCHANGING;
		gamefield[idx2].mode = KrHolder.EKrMode.EXCHANGING;
		gamefield[idx1].hbias = 0.0f;
		gamefield[idx2].hbias = 0.0f;
		mExcTime = 0.0;

		return mExcValid;
	}
	
	public void setAnalyzeNeeded(){
		mAnalyzeNeeded = true;
	}
	
	/**
	 * Per-frame step. Returns true only when every cell holds a NORMAL kr at rest, no exchange
	 * runs, and an analysis run this frame found no groups.
	 */
	public boolean process(boolean doAnalyzeField)
	{
		final float dt = Hub.TimeQuantum;
		boolean allStill = true;
		boolean bonusesExists = false;
		for(int i = 0;i < KR_CNT;++i)
		{
			// No normal kristal detected here.
			if(gamefield[i] == null){
				allStill = false;
				continue;
			}

			if(gamefield[i].vbias != 0 || gamefield[i].speedV != 0){
				allStill = false;

				// Fly above ground, increment velocity.
				gamefield[i].speedV += 200*4*dt; 
	
				// Gravity adds 800 px/s² to the speed, capped at 600 px/s.
				if(gamefield[i].speedV > 150*4)
					gamefield[i].speedV = 150*4;
		
				// If under ground, rise and bounce.
				if(gamefield[i].vbias >= 0 && gamefield[i].speedV > 0)
				{
					// Landing reverses the speed to 8%, so 600 becomes -48.
					gamefield[i].vbias = 0;
					gamefield[i].speedV *= -0.08f;
				}
	
				// Check a upper piese (i-7):
				final boolean aboveMoving = (i-7>=0 && gamefield[i-7] != null  && gamefield[i-7].id == gamefield[i].id && Math.abs(gamefield[i-7].vbias)>=3);
	
				gamefield[i].vbias += gamefield[i].speedV*dt;
	
				// In case of velocity is very small - zero it.
				if(gamefield[i].speedV < 4 && Math.abs(gamefield[i].vbias) < 3 && gamefield[i].mode == EKrMode.NORMAL)
				{
					// Settling needs low speed, an offset under 3 px and NORMAL mode, so
					// exchanging krs never snap here.
					gamefield[i].speedV = 0;
					gamefield[i].vbias = 0;
					// Analyze unless the same kr above is still falling.
					if(!aboveMoving || i < 7){
						// Analysis waits while a kr of the same id directly above is 3 px or more
						// from rest; the top row always requests it.
						mAnalyzeNeeded = true;
					}
				}
			}
			
			// A kr whose lower neighbour is still further from rest follows at 90% of that
			// neighbour's speed.
			if(i+7 < KR_CNT && gamefield[i+7] != null && gamefield[i+7].vbias*0.8f < gamefield[i].vbias){
				gamefield[i].speedV = gamefield[i+7].speedV*0.9f;
			}
			
			// Ids 8 to 16 animate in a loop; ids up to 7 stop once animTime runs out.
			if(gamefield[i].animTime >= 0 || (gamefield[i].id >= GameLogic.BKR_1 && gamefield[i].id <= GameLogic.BKR_LAST))
			{
				// Emulate looped images.
				float speedForId = 25;
				
				switch(gamefield[i].id)
				{
					case 1:
						speedForId = 20.0f;
						break;
					case 2:
						speedForId = 20.0f;
						break;
					case 3:
						speedForId = 10.0f;
						break;
					case 4:
						speedForId = 10.0f;
						break;
					case 5:
						speedForId = 20.0f;
						break;
					case 6:
						speedForId = 20.0f;
						break;
					case 7:
						speedForId = 12.0f;
						break;
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
						speedForId = 15.0f;
						break;
					case 16:
						speedForId = 26.0f;
						break;
					default:
						break;
				}
				
				gamefield[i].animSpeed = speedForId;
				gamefield[i].animTime -= dt;
			
				if(gamefield[i].animTime <= 0 && gamefield[i].id <= 7)
				{
					gamefield[i].animTime = 0.0f;
					gamefield[i].animSpeed = 0.0f;
				}
			}
			
			// Ids 8 to 16 except 11 count as bonuses and block a refill.
			if(gamefield[i].id >= GameLogic.BKR_1 && gamefield[i].id <= GameLogic.BKR_LAST && 
					gamefield[i].id != GameLogic.BKR_4){
				bonusesExists = true;
			}
			
			if(gamefield[i].mode != EKrMode.NORMAL)
				allStill = false;
		}
		
		mAnalyzeNeeded |= processExchanging();
		
		if(mAnalyzeNeeded && doAnalyzeField){
			final int found = mGl.analyzeField();
			mAnalyzeNeeded = false;
			if(found > 0)
				mCurEvent = EEvents.GROUPS_FOUNDED;
			allStill &= (found == 0);
		}
	    
	    // Refills only when the field is still, mGl finds no replacement and no bonus remains.
	    if(allStill && mGl.findReplacements() == 0 && !bonusesExists){
	    	doRefill();
	    }
	   
		return allStill;
	}
	
	/**
	 * Keeps ids above 100 and ids 8–11 and 14–16 through a fresh fill. A kept id returns to its
	 * cell if the new id is below 100; if both are above 100, the old id goes to cell (i+13)%49,
	 * e.g. 40 to 4. Every cell must be non-null, which process guarantees by calling this only
	 * when all are still.
	 */
	private void doRefill()
	{
		final int[] mosMatrix = new int[KR_CNT]; 
		for(int i = 0;i < gamefield.length;++i){
			if(gamefield[i].id > GameLogic.MOSAIC_KR || 
				(gamefield[i].id >= 8 && gamefield[i].id <= 11) ||
				(gamefield[i].id >= 14 && gamefield[i].id <= 16))
				mosMatrix[i] = gamefield[i].id;
			else
				mosMatrix[i] = 0;
		}
		
		initialFill();
		
		for(int i = 0;i < gamefield.length;++i){
			if( mosMatrix[i] != 0 && gamefield[i].id < GameLogic.MOSAIC_KR)
				gamefield[i].id = mosMatrix[i];
			else
			if( gamefield[i].id > GameLogic.MOSAIC_KR && mosMatrix[i] > GameLogic.MOSAIC_KR)
				gamefield[(i+13)%gamefield.length].id = mosMatrix[i]; 
		}
		
		mCurEvent = EEvents.REFILLED;
	}
	
	/**
	 * The offset 0.5*(1-cos 2πt) is 0 at t = 0, a full cell at 0.5 and 0 at 1. A valid pair swaps
	 * in the array at 0.5, when each kr stands on the other's cell; an invalid pair is released at
	 * 1.0. Time grows by 2*dt, so a full swing takes 0.5 s. Returns true only on the frame of the
	 * swap.
	 */
	private boolean processExchanging()
	{
		boolean exchanged;
		//Interchanging krs executed in the timer procedure:
		if(mExcKrIdx1 != -1){
			double ease = 0.5*(1-Math.cos(2*Math.PI*mExcTime));
			
				// A difference of 1 means idx1 is right of idx2 and 7 means it is below; idx1
				// moves toward idx2 and idx2 moves the opposite way.
				switch((mExcKrIdx1-mExcKrIdx2))
				{
					// Horizontal movement.
					case 1:
						gamefield[mExcKrIdx1].hbias = (float)(ease*-KR_HEIGHT);
						gamefield[mExcKrIdx2].hbias = -gamefield[mExcKrIdx1].hbias;
						break;
					case -1:
						gamefield[mExcKrIdx1].hbias = (float)(ease*KR_HEIGHT);
						gamefield[mExcKrIdx2].hbias = -gamefield[mExcKrIdx1].hbias;
						break;
						// Vertical movement.
					case -7:
						gamefield[mExcKrIdx1].vbias = (float)(ease*KR_HEIGHT);
						gamefield[mExcKrIdx2].vbias = -gamefield[mExcKrIdx1].vbias;
						break;
					case 7:
						gamefield[mExcKrIdx1].vbias = (float)(ease*-KR_HEIGHT);
						gamefield[mExcKrIdx2].vbias = -gamefield[mExcKrIdx1].vbias;
						break;
				}

				mExcTime += (Hub.TimeQuantum*2);
				// If swapping time has come, exchange:
				if(mExcTime >= 0.5 && mExcValid){
					mExcTime = 0.0;
					KrHolder.Kr kr = gamefield[mExcKrIdx1];
					gamefield[mExcKrIdx1] = gamefield[mExcKrIdx2];
					gamefield[mExcKrIdx2] = kr;

					// Exchanged kres aren't moving...
					gamefield[mExcKrIdx1].hbias = 0.0f;
					gamefield[mExcKrIdx1].vbias = 0.0f;
					gamefield[mExcKrIdx1].speedV = 0.0f;
					gamefield[mExcKrIdx2].hbias = 0.0f;
					gamefield[mExcKrIdx2].vbias = 0.0f;
					gamefield[mExcKrIdx2].speedV = 0.0f;
					gamefield[mExcKrIdx1].mode = KrHolder.EKrMode.NORMAL;
					gamefield[mExcKrIdx2].mode = KrHolder.EKrMode.NORMAL;

					// Release kres.
					mExcKrIdx1 = -1;
					mExcKrIdx2 = -1;
					exchanged = true;
				}else{
					if(mExcTime >= 1.0){
						gamefield[mExcKrIdx1].hbias = 0.0f;
						gamefield[mExcKrIdx1].vbias = 0.0f;
						gamefield[mExcKrIdx1].speedV = 0.0f;
						gamefield[mExcKrIdx2].hbias = 0.0f;
						gamefield[mExcKrIdx2].vbias = 0.0f;
						gamefield[mExcKrIdx2].speedV = 0.0f;
						gamefield[mExcKrIdx1].mode = KrHolder.EKrMode.NORMAL;
						gamefield[mExcKrIdx2].mode = KrHolder.EKrMode.NORMAL;
						// Release kres.
						mExcKrIdx1 = -1;
						mExcKrIdx2 = -1;
						mExcTime = 0.0;
					}
					exchanged = false;
				}				
		}else{
			exchanged = false;
		}
		
		return exchanged;
	}
	
	/**
	 * Setting the time to 1.0 completes a valid swap at once and releases an invalid pair at rest.
	 */
	public void finishExchanging(){
		if(mExcKrIdx1 != -1){
			mExcTime = 1.0;
			processExchanging();
		}
	}
	
	public boolean isKrExchangingMode(){
		return mExcKrIdx1 != -1;
	}

	/**
	 * Stores the given array itself; indices up to KR_CNT-1 are used, so it needs at least 49
	 * cells.
	 */
	public void setGamefield(Kr[] kri) {
		gamefield = kri;
	}
}
