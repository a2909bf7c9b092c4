/*
 * Picks the gems that drop into a 7x7 board held by a KrHolder and finds matches on that board.
 * generateKr chooses each new gem, sometimes a mosaic piece, and can bias the choice to avoid
 * lines or to set up moves. analyzeField marks lines of three or more and places bonus pieces,
 * while findReplacements and isReplacementValid look for swaps that would form a line. Initialize
 * must run first, because it fills the static mRowsCols table and mGrpList. A level index of 1..40
 * must be set before startNewGame or defineBonus, since they read per-level tables at
 * mLevelIndex-1.
 */
package evvadex.huntress;

import java.io.Serializable;

public class GameLogic {
	/**
	 * Bonus piece ids occupy 8..16. BKR_4 (11) also acts as a wildcard in matching, while the
	 * other bonus ids and mosaic ids (MOSAIC_KR and up) break lines.
	 */
	public static final int BKR_1 = 8;
	public static final int BKR_2 = 9;
	public static final int BKR_3 = 10;
	public static final int BKR_4 = 11;
	public static final int BKR_5 = 12;
	public static final int BKR_6 = 13;
	public static final int BKR_7 = 14;
	public static final int BKR_8 = 15;
	public static final int BKR_9 = 16;
	public static final int BKR_LAST = BKR_9;

	public static final float SCORES_PER_KR = 1;
	public static final int MOSAIC_KR = 100;
	
	public static final int LEVELS_COUNT  = 40;
	private static final long serialVersionUID = 1L;
	/**
	 * Maps a colour slot to a gem id; the first mMaxKrIndex entries are the colours in play, so
	 * with 4 slots the ids are 1, 3, 4 and 5.
	 */
	private static int[] mJewelsArray = {1, 3, 4, 5, 6, 2, 7};
	/**
	 * Inverse of mJewelsArray: for gem id k, mJewelsArray[mJewIndArray[k-1]] == k, which
	 * generateKr uses to turn a suggested id back into a slot.
	 */
	private static int[] mJewIndArray = {0, 5, 1, 2, 3, 4, 6};
	public static final int GF_W = 7;
	/**
	 * One line found by analyzeLine: gem id, start position in mRowsCols order (below 49 for a
	 * row, 49 and up for a column), and length.
	 */
	private class KrGrp implements Serializable {
		private static final long serialVersionUID = 1L;
		int id = 0;
		int i1 = 0;
		int cnt = 0;
	};
	/**
	 * Mosaic and bonus progress that setData/getData exchange as a unit so a game can be stored
	 * and resumed.
	 */
	public static class SaveData implements Serializable {
	private static final long serialVersionUID = 1L;
	int nextBonus = 0;
	boolean bonusChangeable = false;
	
	int mosaicPiecesLeft = 0;
	int krUntilNextPiece = 0;			
	int mosaicOnGf = 0;			
	};
	
	public static final int[] mBonusOrder = {BKR_3, BKR_8, BKR_1, BKR_2, BKR_4, BKR_5, BKR_9, BKR_6, BKR_7};
	// position in mBonusOrder of each bonus id (indexed by id - BKR_1)
	public static final int[] mBonusRep   = {2, 3, 0, 4, 5, 7, 8, 1, 6};
	
	/**
	 * Per-level tables in this block are all indexed by level-1, for 40 levels.
	 */
	private static int[] mMosaicPerLevel = {
		4, 8, 14, 12, 15, 12, 14, 16,
		7, 10, 14, 16,  
		6, 12, 17, 18, 12, 13, 13, 18,
		8, 16, 13, 14, 10, 13, 
		11, 13, 16, 15, 18, 13, 14, 16,
		20, 16, 18, 18, 20, 21 
	};
	private static int[] mosaicOnGfPerLevel = {
		1, 1, 2, 2, 2, 2, 2, 2,
		1, 1, 2, 2, 
		1, 2, 2, 2, 2, 2, 2, 2,
		1, 2, 2, 2, 2, 2, 
		1, 2, 2, 2, 2, 2, 1, 2,
		2, 2, 2, 2, 2, 2 
	};
	
	/**
	 * Filter for generateKr: positive values avoid accidental lines, negative values make it more
	 * likely to supply a gem that creates a move.
	 */
	private static int[] mFiltersPerLevel = {
		4,4,4, -1,2,1, 1,1,1, 1,1,1, 0,1,1, -1,-1,-1, 
		0,-1,-2, -1,-1,-1, 
		-1,0,1, -1,-2,-2, 
		-2,0,-1, -1,-2,-1, -1,-2,-1, -2};

	/**
	 * Number of leading mBonusOrder entries a level may draw from; 0 at level 1 means no bonus.
	 */
	private static int[] mBonusAccess = {
		0,
		1,1,
		2,2,2,2, 2,2,
		3,3,3,3,
		4,4,4,4,
		5,5,5,5,
		6,6,6,6,
		7,7,7,7,
		8,8,8,8,
		9,9,9,9,9,9,9 
	};
	private static int[] mMaxKrArray = {
		4,4,4, 5,5,5,5,5, 5,5,5,5,5,5,5, 
		6,6,5,5,5, 6,6,6,6,6,6,6, 
		7,7,7,7,7, 6,6,7,7,7,7,7,7
	};
	private static int[] mLockedCellsPerLevel = {
		0,
		2,3,3,4,3, 3,4,1,2,3,3,2,4, 
		5,5,4,5,4,5,
		3,4,4,5,3,4,4,5,4,4,5,5,
		6,7,8,8, 9,9,9,10
	};

	// first 49 entries: cells row by row, next 49: the same cells column by column
	private static int[] mRowsCols = new int[98];
	
	/**
	 * Count of colours in play, also used as an index into SURV_KRFILT as mMaxKrIndex-4, so
	 * survival mode needs 4..7.
	 */
	private int mMaxKrIndex = 4;
	private int mBigBangType = 0;
	private int mHammerPointsMax = 0;
	private KrHolder krh = null;
	private int mUserCell = 0;
	private float mGameTime = 0;
	private int mSurvBonusAccess = 0;
	private boolean mIsSurvMode = false;
	
	private int mLevelIndex = 0;
	
	SaveData mData = new SaveData();
	
	
	/**
	 * Holds up to 32 groups per analyzeField pass; the objects are created in Initialize.
	 */
	KrGrp[] mGrpList = new KrGrp[32];
	/**
	 * Output of analyzeField, one entry per cell: 0 for empty, -id for a gem in a line, minus a
	 * further bonus*100 for the cell that becomes a bonus.
	 */
	public int analyzedKrs[] = new int[49];	
	public int analyzedLinks[] = new int[49];
	private int[] mRepArray = new int[49];
	/**
	 * -1 until findReplacements runs; generateKr then treats 0 or 1 available moves as a reason to
	 * favour helpful gems.
	 */
	public int mRepCnt = -1;		
	
	GameLogic(){
	}
	
	public void setSurvmode(boolean sm){
		mIsSurvMode = sm; 
	}
	public void setUserCell(int userCell){
		mUserCell = userCell;
	}
	
	public void _setLevelNoDebug(int n){
		mLevelIndex = n;
	}
	public void setData(SaveData data){
		mData = data;
	}
	public SaveData getData(){
		return mData;
	}
	
	/**
	 * Must run before any analysis; the second half maps column-order positions back to cells.
	 */
	public void Initialize(){
		int len = GF_W*GF_W;
		for(int i=0; i<len; ++i){
			mRowsCols[i] = i;
			// For i = col*7 + row this yields row*7 + col, e.g. i=1 gives cell 7 (row 1, column
			// 0).
			mRowsCols[i+len] = i % GF_W*GF_W + i/GF_W;
		}
		for(int j=0; j<mGrpList.length; ++j)mGrpList[j] = new KrGrp();
		mRepCnt = -1;
	}

	public float getTotalGameTime() {
		return mGameTime; 
	}

	public int defineBbangType(){
		// Thresholds are tested from the highest down, so the largest one reached decides the type
		// 3, 2, 1 or 0.
		return Hub.Data.getProfileData().camp_score>=MainGame.BIG_BANG_SUPER_VAL?3:Hub.Data.getProfileData().camp_score>=MainGame.BIG_BANG_EXTRA_VAL?2:Hub.Data.getProfileData().camp_score>=MainGame.BIG_BANG_VAL?1:0;
	}
	public int getBigBangType(){return mBigBangType;}
	public void setBigBangType(int bbt){mBigBangType = bbt;}

	public int getKrFilter() {
		// Survival mode derives the filter from the colour count, for example 4 colours gives 2
		// and 7 gives -2.
		return mIsSurvMode?SURV_KRFILT[mMaxKrIndex-4]:mFiltersPerLevel[mLevelIndex-1];
	}

	public void setKrHolder(KrHolder krHolder) {
		krh = krHolder;
	}

	/**
	 * Also sets the colour count and the hammer maximum, so it must precede startNewGame, which
	 * reads both.
	 */
	public void setLevelIndex(int mlevelIndex){
		mLevelIndex = mlevelIndex;
		mMaxKrIndex = mMaxKrArray[mLevelIndex-1];
		if (mLevelIndex<8&&!mIsSurvMode)mHammerPointsMax=0;
		else {
			// Integer division: level 9 gives 77 and level 40 gives 67; survival mode always
			// reaches this branch.
			mHammerPointsMax = 80-mLevelIndex/3;
		}
	}
	public int getLevelIndex(){
		return mLevelIndex;
	}
	public void setMaxKrIndex(int maxKi) {
		mMaxKrIndex = maxKi;
	}
	public int getMaxKrIndex(){
		return mMaxKrIndex;
	}
	public boolean isBonusChangeable() {
		return mData.bonusChangeable;
	}

	public void setBonusChangeable(){
		mData.bonusChangeable = true;
	}

	public int getNextBonus(){
		return mData.nextBonus;
	}

	public int getHammerPointsMax() {
		return mHammerPointsMax;
	}

	public int getLockedCellsCount(){
		return mIsSurvMode?7:mLockedCellsPerLevel[mLevelIndex-1];
		
	}

	
	public void startNewGame(){
		
		mData.mosaicPiecesLeft = getMosaicCount();
		// Random 0..6 plus 42, so the first mosaic piece comes after 42 to 48 generated gems.
		mData.krUntilNextPiece = (int) (Math.random() * 7) + 14*3;
		defineBonus();

		{
			mData.mosaicOnGf = 0;

			float mpl = mosaicOnGfPerLevel[mLevelIndex-1];
			float krpl = mMaxKrArray[mLevelIndex-1]-3;
			krpl = (float) Math.pow(krpl, 0.94) * 1.2f;
			
			// Level 1 example: 4 pieces, 1 on field, 4 colours gives krpl 1.2 and levMult 0.768,
			// so with no hammer the time is (2 + 1.8816) * 60, about 233.
			float levMult = (float) Math.pow(mLevelIndex, -0.07) * krpl * 0.16f * mData.mosaicPiecesLeft / (float) Math.pow(mpl, 0.75); 

			if (mHammerPointsMax>0)levMult *= 0.85f;

			// The result is a base of 2 plus a scaled term, then multiplied by 60; survival mode
			// replaces it with 600.
			mGameTime = 2 + 2.45f * levMult;
			mGameTime *= 60;

			if (mIsSurvMode) {
				mGameTime = 10 * 60;
				mData.krUntilNextPiece=8;
			} else {
				mBigBangType = defineBbangType();
			}
		}
	}	

	public int getMosaicCount() {
		return mIsSurvMode?20:mMosaicPerLevel[mLevelIndex-1];
	}
	/**
	 * Returns 0 for a normal gem, or MOSAIC_KR plus the pieces remaining (e.g. 105 when 5 are
	 * left), counting down from the last piece.
	 */
	private int generateMosaicPiece(int columnIndex){
		int retPiece = 0;
		int mosOnGf = mosaicOnGfPerLevel[mLevelIndex-1];
		if (mIsSurvMode)mosOnGf = 2;
		// A piece can appear only while some remain and fewer than the per-level limit (2 in
		// survival) are on the field.
		if (mData.mosaicPiecesLeft!=0&&mosOnGf>mData.mosaicOnGf){
			
			if( mData.krUntilNextPiece > 0){
				mData.krUntilNextPiece--;
				 return 0;
			}
			
			// Needs row 1 of the column to be occupied, so a piece only drops into a nearly full
			// column.
			if( krh.gamefield[columnIndex + GF_W ] == null ){
				return 0;	
			}
			
			retPiece = MOSAIC_KR + mData.mosaicPiecesLeft;
			mData.mosaicPiecesLeft-- ;		
			mData.mosaicOnGf++;
			// Integer division: at level 1 the delay is 0..9 plus 6.
			mData.krUntilNextPiece = (int) (Math.random() * 10)+30/(mLevelIndex+4);
		}
		return retPiece;
	}
	public void mosaicCollected(){
		mData.mosaicOnGf--;
	}

	/**
	 * Pieces still on the field return to the pool when the board is refilled, so none are lost.
	 */
	public void resetOnRefill(){
		mData.mosaicPiecesLeft += mData.mosaicOnGf;
		mData.mosaicOnGf=0;
	}
	
	public int generateKr(int columnIndex, int filter){
		int newKr = 0;
		int mosP = 0;
		if( krh.gamefield[columnIndex + GF_W*6] != null ){
			mosP = generateMosaicPiece(columnIndex);
		}
		if (mosP > 0){
			newKr = mosP;
		}else{
			double rv = Math.random();
			// iv falls in 0..mMaxKrIndex-1; the modulo only matters if rv times the count rounds
			// up to the count.
			int iv = (int) (mMaxKrIndex * rv);
			
			iv %= mMaxKrIndex;
			
			newKr = mJewelsArray[iv];
			if (filter!=0){
				KrHolder.Kr krCol = null;
				int curRow = 0, i;				
				// Counts occupied cells from the bottom; krCol ends as the cell just below the
				// landing cell. The column needs at least one empty cell.
				for (i = 0; krh.gamefield[columnIndex+(GF_W*(GF_W-i-1))] != null; ++i){
					krCol = krh.gamefield[columnIndex+(GF_W*(GF_W-i-1))];
				}
				curRow = GF_W-i-1;
				int newInd = columnIndex + curRow*GF_W; 
				KrHolder.Kr crl, crr;
				boolean affectRow = false;
				
				// 80% of the time, for inner columns, cycles the colour until it differs from both
				// side neighbours (and, when affectRow is chosen, the cell below); otherwise it
				// falls back to filter 2.
				if (filter>=3){
					if (Math.random()<0.8){
						if (columnIndex>=1&&columnIndex<GF_W-1){
							affectRow = Math.random()<0.3*(filter-2)&&curRow<GF_W-1;
							while((crl = krh.gamefield[newInd-1])!=null&&crl.id==newKr || 
									((crr = krh.gamefield[newInd+1])!=null&&crr.id==newKr)||
									(affectRow &&	krh.gamefield[newInd+GF_W]!=null && krh.gamefield[newInd+GF_W].id==newKr)){
								iv = (iv+1)%mMaxKrIndex;
								newKr = mJewelsArray[iv];
							}
						}
					}else filter=2;
				}
				int illegalKr = 0;
				// Avoids a horizontal triple with the two cells to the left by stepping one
				// colour, remembering the avoided id.
				if (filter==2){
					if (	columnIndex>=2 && krh.gamefield[newInd-1]!=null&&krh.gamefield[newInd-1].id==newKr && krh.gamefield[newInd-2]!=null&&krh.gamefield[newInd-2].id==newKr){
						illegalKr = krh.gamefield[newInd-1].id;
						iv = (iv+1)%mMaxKrIndex;
						newKr = mJewelsArray[iv];
					}
				}
				// With at least two cells stacked below, cycles away from a vertical triple and
				// from illegalKr so the earlier fix is not undone.
				if (filter>=1){
					int prevkrInCol = 0;
					if (i>=2&&krCol!=null && krCol.id == newKr){
						if ( krh.gamefield[newInd+GF_W*2 ]!=null)prevkrInCol = krh.gamefield[newInd+GF_W*2].id;
						while(prevkrInCol==newKr&&newKr==krCol.id || illegalKr == newKr){
							iv = (iv+1)%mMaxKrIndex;
							newKr = mJewelsArray[iv];
						}
					}
				}
				// Negative filter -1 helps when rv < 0.12 and -2 when rv < 0.24; a field with
				// fewer than 2 moves also triggers help.
				if (filter<0&&rv<-0.12*filter||mRepCnt>=0&&mRepCnt<2){ 
					int fltKr = filterPlayUpKr(PUP_PAT, newInd, newKr, filter);
					if (fltKr!=0)iv = mJewIndArray[fltKr-1]; 
				}
			}
			newKr = mJewelsArray[iv];
		}
		return newKr;
	}

	// each pattern: pairs of (row offset, column offset) relative to the new cell
	private static final int[][] PUP_PAT = { 
	{1,1,     2,0},
	{1,-1,    2,0},
	{-1,1,    1,1},
	{-1,-1,   1,-1},
	{-2,0,    -1,1},
	{-2,0,    -1,-1},
	{-2,1,    -1,1}, 
	{2,1,     1,1},			
	{-2,-1,   -1,-1},			
	{2,-1,    1,-1},			
	{1,-1,    1,1},			
	{-1,-1,   -1,1},
	{1,-1,    0,1},
	{-1,-1,   0,1},
	{0,-1,    -1,1},
	{0,-1,    1,1},
	{2,0,     3,0},
	{1,0,     3,0},
	{0,2,     0,3},
	{0,-3,    0,-2},
	{0,1,     0,3},
	{0,-3,    0,-1}, 
	{0,-2,    0,1},
	{0,-1,    0,2},
	};
	
	private static final int[][] PUPROW_PAT = { 
	{0,-1,    0,1},
	{0,1,     0,2},
	{0,-1,    0,-2},
	{1,0,     2,0},};
	
	private static final int[] SURV_KRFILT = {2, 1, -1, -2};
	
	/**
	 * Pass 0 tests whether newKr already completes a PUP_PAT near-move; pass 1 takes its colour
	 * from the field. Returns that id, or 0 if none fits.
	 */
	public int filterPlayUpKr(int[][] patArray, int newInd, int newKr, int filter){
		KrHolder.Kr curKr;
		boolean patFailed = true;
		int pri,pci,ri,ci,anKr;
		ri = newInd/GF_W;
		ci = newInd % GF_W;
		anKr = newKr;
		pri=pci=0;
		for (int s = 0; s<2&&patFailed; ++s){ 
			for (int p3 = 0; p3<patArray.length&&patFailed; ++p3){
				int[] cPat = patArray[p3];
				patFailed = false;
				anKr = newKr;
				for (int i = 0; i<cPat.length/2&&!patFailed; ++i){ 
					pri = cPat[i*2    ]+ri;
					pci = cPat[i*2+1]+ci;
					if (pri>=0&&pri<GF_W&&pci>=0&&pci<GF_W ){
						curKr = krh.gamefield[pri*GF_W+pci];
						if (curKr==null){
							patFailed = true;
						}else {
							// In pass 1 the first pattern cell fixes the colour, which must be a
							// plain gem below 7, and the second must match it.
							if (anKr==0){
								if (curKr.id<7){
									anKr = curKr.id;
								}else patFailed = true;
							}else{
								if (anKr!=curKr.id)patFailed = true;
								else patFailed = false;
							}
						}
					}else{
						patFailed = true;
					}
				}
				if (!patFailed){
					// Rejects a pass-1 colour that would form a line of three the moment it lands,
					// because PUPROW_PAT lists direct triples.
					if (patArray!=PUPROW_PAT&&newKr==0){
						boolean isMatch = false;
						for (int p4 = 0; p4<PUPROW_PAT.length&&!isMatch; ++p4){
							int[] hPat = PUPROW_PAT[p4];
							isMatch = true;
							for (int j = 0; j<hPat.length/2&&isMatch; ++j){ 
								pri = hPat[j*2    ]+ri;
								pci = hPat[j*2+1]+ci;
								if (pri>=0&&pri<GF_W&&pci>=0&&pci<GF_W ){
									curKr = krh.gamefield[pri*GF_W+pci];
									if (curKr != null && curKr.id == anKr){
										isMatch &= true;
									}else isMatch = false;
								}else isMatch = false;
							}
						}
						if (isMatch){
							patFailed = true;
						}
					}
				}
			}
			// Clearing newKr makes the second pass read the colour from the field.
			if (patFailed)newKr = 0;
		}
		if (!patFailed)return anKr;
		return newKr;
	}
	
	/**
	 * Swaps the two cells, checks both crossings, and swaps back, so the board is unchanged
	 * afterwards.
	 */
	public boolean isReplacementValid(int idx1, int idx2){
		boolean canChange = false;
		KrHolder.Kr pTmpKr = krh.gamefield[idx1];
		krh.gamefield[idx1] = krh.gamefield[idx2];
		krh.gamefield[idx2] = pTmpKr;
		canChange = analyzeCross(idx1);
		if( canChange == false ){
			canChange = analyzeCross(idx2);
		}
		krh.gamefield[idx2] = krh.gamefield[idx1];
		krh.gamefield[idx1] = pTmpKr;
		
		return canChange;
	}
	
	/**
	 * Checks only the window of up to two cells on each side of kri, first along its row and then
	 * along its column.
	 */
	private boolean analyzeCross(int kri){

		boolean canChange = false;
		
		int krow = kri / GF_W;
		int kcol = kri % GF_W;
		
		// check row
		int h1 = Math.max(kcol-2, 0) + krow * GF_W;
		int h2 = Math.min(kcol + 2, GF_W-1) + krow * GF_W;
		if( analyzeLine(h1, h2, null, 0) == 0 ){
			//	check column
			h1 = Math.max(krow-2, 0) + (GF_W+kcol) * GF_W;
			h2 = Math.min(krow+2, GF_W-1) + (GF_W+kcol) * GF_W;
			canChange = analyzeLine(h1, h2, null, 0) > 0;
		}else{
			canChange = true;
		}
		
		return canChange;
	}
	
	
	/**
	 * Counts only non-null NORMAL cells with |vbias| <= 5; others reset the run. Example: ids
	 * 2,2,11,2,5,3,3 yield one group of id 2, start 0, length 4. With lstGrp null it returns 1 at
	 * the first line, otherwise the new group count.
	 */
	private int analyzeLine(int i1, int i2, KrGrp[] lstGrp, int grpIdx){
		int kr_ind=0;
		int prevId = 0, icnt=0;
		boolean chainComplete;
		int i=0;
		KrHolder.Kr pKr;
		for (i=i1;i<=i2;++i){
			chainComplete=false;
			pKr=krh.gamefield[mRowsCols[i]];
			if (pKr != null&&!(pKr.vbias>5||pKr.vbias<-5)&&pKr.mode==KrHolder.EKrMode.NORMAL){
				if (kr_ind==-1&&pKr.id!=BKR_4){
					if (icnt<3&&prevId<=7&&prevId!=pKr.id){icnt=1;}
					if (prevId!=pKr.id&&icnt>=3) {
						chainComplete=true;
						kr_ind = prevId;
					}else kr_ind = pKr.id;
					
					if (pKr.id>=MOSAIC_KR||(pKr.id>=BKR_1&&pKr.id<=BKR_LAST)){
						if (prevId<=7)kr_ind=prevId;
						else kr_ind=1;
						chainComplete=true;
						prevId = 0;
					}
				}
				// A run closes on a change of id (wildcard excepted) or at the segment end; at the
				// end, i and icnt are bumped so i-icnt still gives the run's start.
				if (	chainComplete|	(pKr.id!=(kr_ind) && (pKr.id!=BKR_4))||i==(i2)){
					if (i==(i2)&&((pKr.id==(kr_ind))||pKr.id==BKR_4)){
						i++;
						icnt++;
					}
					if (icnt>=3){
						if (lstGrp==null)return 1;
						// A run led by a wildcard or special id is recorded as colour 1.
						if (kr_ind<1||kr_ind>7)kr_ind = 1; 
						lstGrp[grpIdx].id=kr_ind;
						lstGrp[grpIdx].i1=i-icnt;
						lstGrp[grpIdx].cnt=icnt;
						grpIdx++;
					}
					kr_ind = pKr.id;
					icnt=0;
				}
				if (pKr.id==BKR_4)kr_ind=-1;
				else{
					if (pKr.id>=BKR_1&&pKr.id<=BKR_LAST||pKr.id>MOSAIC_KR)
						icnt=0;
					prevId=pKr.id;	
				}
				if (pKr.id<MOSAIC_KR)icnt++;
				else prevId = 0;
			}else icnt=0;
		}
		if (lstGrp!=null)return grpIdx;
		return 0;
	}
	
	/**
	 * Scans 7 rows and 7 columns; returns the number of marked cell entries, counting a cell in
	 * both a row and a column line twice.
	 */
	public int analyzeField(){
		int retv=0, icnt=0, grpFounded, ri, i;
		KrHolder.Kr pKr; 
		KrGrp grp;
		int cri, gi, ii;
		for( icnt=0; icnt<GF_W*GF_W; ++icnt){
			pKr = krh.gamefield[icnt];
			if (pKr!=null)analyzedKrs[icnt]=pKr.id;
			else analyzedKrs[icnt] = 0;
			analyzedLinks[icnt]=0;
		}
		cri=grpFounded=0;
		for (; cri<GF_W*2; ++cri){
			ri=cri*GF_W;
			grpFounded = analyzeLine(ri,(ri+GF_W-1), mGrpList, grpFounded);
		}	
		for (gi=0; gi<grpFounded; ++gi){
			grp = mGrpList[gi];
	
			for (i=0;i<grp.cnt;++i){
				ii = mRowsCols[grp.i1+i];
				// Bit 1 links a cell to the next one in a row line and bit 2 in a column line; the
				// last cell of a line gets no link.
				if (i<grp.cnt-1){
					if (grp.i1<(GF_W*GF_W)){
						analyzedLinks[ii] |= 1;//hor
					}else	analyzedLinks[ii] |= 2;
				}
				// A wildcard in a line takes the line's colour before being negated.
				if (analyzedKrs[ii]==BKR_4){
					analyzedKrs[ii] = grp.id;
				}
				if (analyzedKrs[ii]>=1&&analyzedKrs[ii]<=7){
					analyzedKrs[ii] = -analyzedKrs[ii];
				}
				retv ++;
			}			
	
			if (grp.cnt>=4&&mData.nextBonus!=0){
				int i1 = mUserCell;
				// For a column line, the user cell is converted to its column-order position so it
				// can be compared with grp.i1.
				if (grp.i1>=(GF_W*GF_W))i1 = GF_W*GF_W + mUserCell%GF_W *GF_W+mUserCell/GF_W;
				int bkrCell;
				if (i1>=grp.i1&&i1<grp.i1+grp.cnt){
					bkrCell = i1;
				}else{
					// Without the user's cell in the line, the second or third cell is picked at
					// random; e.g. a marked gem 3 with bonus 10 becomes -1003.
					bkrCell = grp.i1+1 + (int)(2*Math.random())%2;
				}
				// the bonus id is stored in the hundreds of the marked cell
				if (analyzedKrs[mRowsCols[bkrCell]]>-100){analyzedKrs[mRowsCols[bkrCell]]-=mData.nextBonus*100;}
				defineBonus();
			}
		}
		return retv;
	}
	
	public void setSurvBonusAccess(int sba){
		mSurvBonusAccess = sba;
		defineBonus();
	}
	
	public int[] getRepArray(){
		return mRepArray;
	}
	
	// id 11 matches any kr
	private boolean krEqual(int id1, int id2){		
		return (id1 == id2 || id1 == BKR_4 || id2 == BKR_4);
	}	
	
	/**
	 * Reads .id of every cell, so the field must be full. Bit 1 means swapping a cell with its
	 * right neighbour and bit 2 with the one below makes a line; in the column pass the bits trade
	 * meaning.
	 */
	public int findReplacements(){
		
		KrHolder.Kr gf[] = krh.gamefield;
		mRepCnt = 0;
		int i, ei, ri=0, curId;
		for (i=0; i<mRepArray.length; ++i)mRepArray[i]=0;
		for (i=0; i<mRowsCols.length; ++i){
			ei = i%GF_W;
			ri = i%(GF_W*GF_W)/GF_W;
			curId=0;
			
			// Only plain gems, wildcards and mosaic pieces that are not locked serve as the moving
			// cell.
			if ((gf[mRowsCols[i]].id<BKR_1||gf[mRowsCols[i]].id>BKR_LAST||gf[mRowsCols[i]].id==BKR_4)&&(!gf[mRowsCols[i]].locked)){
				int virtRightFlag=1, virtDownFlag=2;
				if (i>=(GF_W*GF_W)){
					virtRightFlag = 2;
					virtDownFlag=1;
				}

				// Pair at i-2,i-1: swapping i with i+1 brings a matching gem in to complete three.
				if (ei>=2&&krEqual(gf[mRowsCols[i-2]].id, gf[mRowsCols[i-1]].id)){

					if ((curId=gf[mRowsCols[i-1]].id)==BKR_4)curId = gf[mRowsCols[i-2]].id;
					if (ei<(GF_W-1)&&krEqual(gf[mRowsCols[i+1]].id,curId) && (!gf[mRowsCols[i+1]].locked)){
						mRepArray[mRowsCols[i]] |= virtRightFlag;
						mRepCnt ++;
					}
				}
				// Pair at i+1,i+2: swapping i-1 with i completes three.
				if (ei<(GF_W-2)&&krEqual(gf[mRowsCols[i+1]].id, gf[mRowsCols[i+2]].id)){
					if ((curId=gf[mRowsCols[i+1]].id)==BKR_4)curId = gf[mRowsCols[i+2]].id;
					if (ei>0&&krEqual(gf[mRowsCols[i-1]].id,curId) && (!gf[mRowsCols[i-1]].locked)){
						mRepArray[mRowsCols[i-1]] |= virtRightFlag;
						mRepCnt ++;
					}
				}

				// If a pair was found, or i sits between two matching gems, a matching gem above
				// or below i can be swapped into i.
				if (	(curId!=0) ||	( ((ei>=1)&&(ei<GF_W-1))&&krEqual(gf[mRowsCols[i-1]].id,gf[mRowsCols[i+1]].id))){
					if (curId==0){
						if ((curId=gf[mRowsCols[i+1]].id)==BKR_4)curId = gf[mRowsCols[i-1]].id;
					}
					if (ri>0&&krEqual(gf[mRowsCols[i-GF_W]].id, curId) &&(!gf[mRowsCols[i-GF_W]].locked)){
						mRepArray[mRowsCols[i-GF_W]] |= virtDownFlag;
						mRepCnt ++;
					}
					if (ri<(GF_W-1)&& krEqual(gf[mRowsCols[i+GF_W]].id, curId)&&(!gf[mRowsCols[i+GF_W]].locked)){
						mRepArray[mRowsCols[i]] |= virtDownFlag;
						mRepCnt ++;
					}
				}
			}
		}
		return mRepCnt;
	}

	/**
	 * Picks a random bonus from the allowed prefix of mBonusOrder and steps once to avoid
	 * repeating the current one, which works when two or more are allowed.
	 */
	public void defineBonus(){
		int curBonAccess = mBonusAccess[mLevelIndex-1];
		if (mIsSurvMode)curBonAccess = mSurvBonusAccess;
		if (curBonAccess==0){
			mData.nextBonus=0;
			mData.bonusChangeable = false;
		}else{
			int nexBon = (int) (Math.random() * curBonAccess);
			nexBon = nexBon % (curBonAccess);
			if (mBonusOrder[nexBon] == mData.nextBonus){
				nexBon = (nexBon + 1) % (curBonAccess);	
			}
			mData.nextBonus = mBonusOrder[nexBon];
			if (!mIsSurvMode){
				if (mLevelIndex<10){
					mData.bonusChangeable = false;
				}else{
					// Example: level 10 gives 25/60, about 0.42, and level 40 gives 55/60, about
					// 0.92.
					float prob = (mLevelIndex+15)/60f;
					mData.bonusChangeable = Math.random()<prob;
				}
			}
		}
	}

	/**
	 * Cycles nextBonus to the next entry of mBonusOrder within the level's mBonusAccess count;
	 * nextBonus must be a bonus id 8..16.
	 */
	public void changeBonus(){
		if (mLevelIndex==1)return;
		int nexBonIdx = mBonusRep[mData.nextBonus-BKR_1];
		mData.nextBonus = mBonusOrder[(nexBonIdx + 1) % mBonusAccess[mLevelIndex-1]];
	}

}
