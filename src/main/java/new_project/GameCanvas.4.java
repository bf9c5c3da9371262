package new_project;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static int              tickCount;

    static final int        MAX_SLOTS = 10;

    static final int        ITEM_SECOND = 15;

    static int              flags;

    /**
     * Each player has four ints here. Slots 0 and 1 are type bit masks tested against `1 << type`.
     */
    static int[]            colorTable  = new int [ 4 * 2 ];

    static int              hitCount;

    static int              missCount;

    /**
     * Each level has a row of 14 ints, selected through levelIndices[activePlayer].
     */
    static int[]            levels;

    static int[][]          pathBounds = new int[ 5 ][ 2 ];

    static boolean          active;

    static boolean          autoFire;

    static ZoneCar          currentSprite;      // 경로를 탐색할 때 순회 중인 자동차

    static int              bestScore;

    static int              bestSlot;

    /**
     * Each entry holds: the car, its position, its direction vector, the previous entry, and an
     * int[] result.
     */
    static Object[][]       entries = new Object[ 60 ][ 5 ];

    static int              slotCount;

    static int[]            chainBuffer = new int[ 24 ];

    static int              entryCount;

    static boolean          changed;

    static int              eventCount;

    static int              visitedMask = 0;

    static Image            background;

    static int              currentPathCount = 0;

    static int              mode;

    static byte             popupId;

    static boolean          canJump;

    static boolean          isPreview;

    static int[]            aimVector2 = newVec2( 0, 0 );

    static int              elapsedTime;

    static int[]            aimVector = newVec2( 0, 0 );

    static ZoneCar          playerSprite;

    static int              frameCount;

    static boolean          charPending;

    static int              activePlayer;

    static int[]            levelIndices = new int [ 2 ];

    static boolean          pendingRestart;

    static boolean          isTimerActive;

    static Random           random;

    public static final int calcDamage( Object[] entry ) {

        if( entry[ 4 ] != null ) return ( ( int [] ) entry[ 4 ] )[ 0 ];

        final int result[]              = new int [ 3 + 1 ];
        // The result is stored before recursing, so a chain that loops back reaches this
        // still-zero array and yields 0.
        entry[ 4 ] = result;

        final Object[] prevEntry        = ( Object[] ) entry[ 3 ];
        int temp;

        // Damage is computed from the root forward. Recursion stops at the first entry in the
        // chain whose slot 4 is already filled, and a zero anywhere earlier zeroes every later
        // entry.
        result[ 0 ] = calcDamage( prevEntry );

        if( result[ 0 ] == 0 )
        {
            result[ 0 ] = 0;

            return 0;
        }

        final int temp1[]               = ( int[] ) prevEntry[ 4 ];	// 이전 히트 정보
        final int t1[]                  = copyVec2( ( int[] ) entry[ 2 ] );
        final ZoneCar next              = ( ZoneCar ) prevEntry[ 0 ];
        final int t2[]                  = copyVec2( ( int[] ) prevEntry[ 2 ] );

        result[ 1 ] = vecLength( t1 );
        result[ 2 ] = temp1[ 2 ];

        {
            vecNormalize( t1 );
            vecNormalize( t2 );

            temp = 16384;

            if( next.category == 8 )
            {
                // Category 8 doubles the carried factor: shifting left by 28 and dividing by 8192
                // before shifting right by 14 is a multiply by 2, so 1638 becomes 3276.
                result[ 2 ] = ( int ) ( ( ( ( long ) temp1[ 2 ] << 28 ) / 8192 ) >> 14 );
            } else if( next.category == 1 )
            {
                // If the previous leg has no direction, the cosine stays at 1.0 and the factor and
                // damage pass through unchanged.
                if( ( t2[ 0 ] != 0 ) || ( t2[ 1 ] != 0 ) ) temp = vecDot( t1, t2 );

                if( temp <= 0 )
                {
                    result[ 0 ] = 0;

                    return 0;
                } else
                {
                    // The cosine between this leg and the previous one is in 14-bit fixed point,
                    // where 16384 is 1.0. It divides the factor and scales the damage. For
                    // example, a cosine of 8192 doubles the factor and halves the damage.
                    result[ 2 ] = ( int ) ( ( ( ( long ) result[ 2 ] << 28 ) / temp ) >> 14 );
                    result[ 0 ] = ( int ) ( ( ( long ) temp1[ 0 ] * ( long ) temp ) >> 14 );
                }
            }
        }

        result[ 2 ] = ZoneCar.stopDistance( result[ 2 ], result[ 1 ] );

        result[ 1 ] += temp1[ 1 ];

        // A factor above 2.0 (32768) discards the whole path.
        if( result[ 2 ] > ( 2 << 14 ) ) result[ 0 ] = 0;

        entry[ 4 ] = result;

        return result[ 0 ];
    }

    /*
     * 스코어를 계산하고, 저장할지 말지를 판정한다.
     * 
     * IN: - ID
     */
    public final static int scoreSlot( int id ) {

    	// Each chain takes three ints in chainBuffer: entry index, score, multiplier. The 24 ints
    	// give room for 8 chains, matching the entryCount < 8 limits.
    	final Object[]	lastEntry = entries[ chainBuffer[ ( id *= 3 ) + 0 ] ];
		ZoneCar lastSprite = ( ZoneCar ) ( ( Object[] ) lastEntry[ 3 ] )[ 0 ];
		Object[]	it;
		ZoneCar				sprite;

		chainBuffer[ id + 1 ] = calcDamage( lastEntry );

		if( chainBuffer[ id + 1 ] == 0 ) {

	    	chainBuffer[ id + 2 ] = 0;

	    	return 0;
		}

		if( chainBuffer[ id + 1 ] < levels[ levelIndices[ activePlayer ] * 14 + 6 ] ) {
		    chainBuffer[ id + 2 ] = 0;
		    return 0;
        }

		// The counter starts at -1, so after the loop i is the number of links, one less than the
		// number of entries.
		int		i	= -1;
		boolean	hasIgnoredAST = false;

		int		len = 0; // 경로의 길이 합

		for( it = entries[ chainBuffer[ id + 0 ] ], frameCount = 0; ( it != null ); it = ( Object[] ) it[ 3 ] )
		{
		    sprite = ( ZoneCar ) it[ 0 ];

		    len += vecLength( ( int[] ) it[ 2 ] );

			i++;

		    if( sprite.category == 8 ) hasIgnoredAST = true;

	    	if( ( lastSprite != null ) && ( sprite != null ) )
	        {
	    		if( sprite.category != 1 )
	    		{
	    			linkCars( lastSprite, sprite );

	    			sprite = lastSprite;
	    		}
	    		else linkCars( sprite, lastSprite );
	        }

			lastSprite = sprite;
		}

		buildStack();
		
		chainBuffer[ id + 2 ] = 16384;

		{
		    // Flag bit 3 sets the multiplier to 4.0 and skips every other flag test. Flag bit 4
		    // (without bit 5) rejects the chain outright.
		    if( ( flags & 1<<3 ) != 0 ) chainBuffer[ id + 2 ] <<= 2;
		    else
		    {
		        if( ( flags & 1<<6 ) != 0 ) chainBuffer[ id + 2 ] >>= 1;

		        if( ( flags & 1<<13 ) == 0 && ( mode != 2 ) ) chainBuffer[ id + 2 ] >>= 1;
		        else if( ( flags & 1<<13 ) == 0 && ( flags & 1<<17 ) == 0 && ( mode == 2 ) ) chainBuffer[ id + 2 ] >>= 1;
		        
		        if( ( flags & 1<<18 ) != 0 ) chainBuffer[ id + 2 ] >>= 1;
		        else if( ( flags & 1<<14 ) != 0 ) chainBuffer[ id + 2 ] >>= 1;

		        if( ( flags & 2 ) != 0 ) chainBuffer[ id + 2 ] >>= 1;
		        if( ( flags & 1<<5 ) != 0 ) chainBuffer[ id + 2 ] >>= 2;
		        else if( ( flags & 1<<4 ) != 0 ) { chainBuffer[ id + 2 ] = 0; return 0; }
		    }
		}
		
		// Any category-8 entry on the path halves the score.
		if( hasIgnoredAST ) chainBuffer[ id + 1 ] = ( int ) ( ( long ) chainBuffer[ id + 1 ] * ( 1 << 13 ) >> 14 );

		if( len > 0 )
		{ // 경로가 길수록 스코어를 줄인다.
		    // The length penalty is len divided by 1024, taken off 1.0. For example, len 1048576
		    // removes 1024, so the score keeps 15/16 of its value.
		    chainBuffer[ id + 1 ] = ( int ) ( ( long ) chainBuffer[ id + 1 ] * ( ( 1 << 14 ) - ( ( int ) ( ( ( ( ( long ) len ) << 28 ) / 16777216L ) >> 14 ) ) ) >> 14 );
		}

		// 거치는 항목이 많을수록 스코어를 나눈다.
		if( i > 1 ) chainBuffer[ id + 1 ] = ( int ) ( ( long ) chainBuffer[ id + 1 ] * ( ( int ) ( ( 4398046511104L / ( i - 1 << 14 ) ) >> 14 ) ) >> 14 );

		// 최종 rate 생성
		int rate = chainBuffer[ id + 1 ];

		// This loop runs once, for i = 2 only, and applies the multiplier held in the chain's
		// third slot.
		for( i = 2; i < 3; i++ ) rate = ( int ) ( ( long ) rate * ( long ) chainBuffer[ id + i ] >> 14 );

		return rate;
    }

    
	public static final void prepareMove( int id ) {

		final Object[]			entry = entries[ chainBuffer[ ( id *= 3 ) + 0 ] ];
		final int				vec1[] = ( int[] ) entry[ 4 ];

		if( canJump )
		{
		    final Object[]			prevEntry = ( Object[] ) entry[ 3 ];

			if( prevEntry != null )
			{
			    final ZoneCar sprite = ( ZoneCar ) prevEntry[ 0 ];

				setVec2XY( aimVector,
				 			 sprite.posX - playerSprite.posX,
				 			 sprite.posY - playerSprite.posY );
			} else setVec2( aimVector, ( int[] ) entry[ 2 ] );
		} else setVec2( aimVector, ( int[] ) entry[ 2 ] );

		{
		    final int			level = levelIndices[ activePlayer ];

			// 레벨에 따라 조준 방향에 무작위 오차를 준다.
			if( levels[ level * 14 + 11 ] != 0 )
			{
				final int			range = levels[ level * 14 + 11 ];

				// Masking keeps the random value non-negative. The rotation offset then falls
				// between 2 - range and range.
				vecRotate( aimVector,
				 			 range - ( ( random.nextInt() & 0xFFFFFF ) % ( ( range << 1 ) - 1 ) ) );
			}
		}

		// Slot 2 of the cached result is the factor calcDamage produced for this entry.
		elapsedTime = randomizeScale( vec1[ 2 ] );
		setVec2XY( aimVector2, 0, 0 );
		isPreview = false;
	}

    /**
     * 자동차 그림자를 현재 속도만큼 옮겨 충돌을 검사한다. 세로 속도가 크면 두 번에 나누어 검사한다.
     *
     * @param car 검사할 자동차 객체
     * @return 검사 결과가 1016 이상이면 `true`, 그게 아니면 `false`
     */
    public static final boolean probeStep( ZoneCar car ) {

    	int hit;

        // couldJump stays set only while findPairs runs.
        car.pair.couldJump = 1;

        // A large vertical speed is probed as two half steps, so a fast move cannot skip over a
        // collision. The position is restored after the second half.
        if( Math.abs( car.pair.velocity[ 1 ] ) > 1769472 )
        {
        	setVec2XY( car.pair.velocity, car.pair.velocity[ 0 ] >> 1, car.pair.velocity[ 1 ] >> 1 );

	        if( ( hit = ZoneCar.findPairs( ZoneCar.shadowList, 8 << 7, false, true, false ) ) >= 1016 )
	        {
	        	car.pair.setPosition( car.pair.posX + car.pair.velocity[ 0 ], car.pair.posY + car.pair.velocity[ 1 ] );

	        	hit = ZoneCar.findPairs( ZoneCar.shadowList, 8 << 7, false, true, false );
				car.pair.setPosition( car.posX, car.posY );
	        }

	        setVec2XY( car.pair.velocity, car.pair.velocity[ 0 ] << 1, car.pair.velocity[ 1 ] << 1 );
    	} else hit = ZoneCar.findPairs( ZoneCar.shadowList, 8 << 7, false, true, false );

		car.pair.couldJump = 0;

		return ( hit >= 1016 );
	}
	

    /*
     * 필드의 네 벽에 한 번 반사되어 목표에 닿는 경로를 찾는다.
     */
   	public static final void planPath( ZoneCar evilSprite, Object save[] ) {
   		
		int newEntry;

		evilSprite.pair.posX = evilSprite.posX;
		evilSprite.pair.posY = evilSprite.posY;
		evilSprite.pair.velocity[ 0 ] = 0;
		evilSprite.pair.velocity[ 1 ] = 0;

		final int[] vec = ( int[] ) save[ 1 ];

		// The target must lie inside the field rectangle, or no path is searched.
		if( ( vec[ 0 ] < 184320 ) || ( vec[ 0 ] > 1028096 ) || ( vec[ 1 ] < -1896448 ) || ( vec[ 1 ] > -184320 ) ) return;

		final int[] c2 = new int[2];

		for( int i = 0; i < 4; i++ )
		{
			// A successful bounce registers two entries, so the search stops while room for two
			// remains below 60.
			if( slotCount >= 58 )
			{
				evilSprite.pair.velocity[ 0 ] = 0;
				evilSprite.pair.velocity[ 1 ] = 0;

				return;
			}

			evilSprite.pair.setPosition( evilSprite.posX, evilSprite.posY );

			// 벽 위의 반사 지점을 c2에 구한다.
			switch( i )
			{
				case 0:
				{
					final int delta = vec[ 1 ] - evilSprite.pair.posY;
					final int near  = 184320 - evilSprite.pair.posX;
					// This is a mirror construction. `near` is the start's distance to the wall
					// and `total` adds the target's distance to it. The hit point lies near/total
					// of the way along delta; for example, distances 10 and 30 put it at a quarter
					// of delta.
					final int total = near + 184320 - vec[ 0 ];

					c2[ 0 ] = 184320;
					c2[ 1 ] = evilSprite.pair.posY + ( int ) ( ( long ) delta * ( int ) ( ( ( long ) near << 28 ) / total >> 14 ) >> 14 );
					break;
				}

				case 1:
				{
					final int delta = vec[ 0 ] - evilSprite.pair.posX;
					final int near  = -184320 - evilSprite.pair.posY;
					final int total = near - 184320 - vec[ 1 ];

					c2[ 0 ] = evilSprite.pair.posX + ( int ) ( ( long ) delta * ( int ) ( ( ( long ) near << 28 ) / total >> 14 ) >> 14 );
					c2[ 1 ] = -184320;
					break;
				}

				case 2:
				{
					final int delta = vec[ 1 ] - evilSprite.pair.posY;
					final int near  = 1028096 - evilSprite.pair.posX;
					final int total = near + 1028096 - vec[ 0 ];

					c2[ 0 ] = 1028096;
					c2[ 1 ] = evilSprite.pair.posY + ( int ) ( ( long ) delta * ( int ) ( ( ( long ) near << 28 ) / total >> 14 ) >> 14 );
					break;
				}

				case 3:
				{
					final int delta = vec[ 0 ] - evilSprite.pair.posX;
					final int near  = -1896448 - evilSprite.pair.posY;
					final int total = near + ( -1896448 - vec[ 1 ] );

					c2[ 0 ] = evilSprite.pair.posX + ( int ) ( ( long ) delta * ( int ) ( ( ( long ) near << 28 ) / total >> 14 ) >> 14 );
					c2[ 1 ] = -1896448;
					break;
				}

				default:
					break;
			}

			// Side walls accept hit points only in certain Y ranges, and the top and bottom walls
			// only in one X range.
			if( ( ( i != 0 ) && ( i != 2 ) )
					|| ( c2[ 1 ] <= -393216 ) && ( ( c2[ 1 ] >= -1228800 ) || ( c2[ 1 ] <= -1507328 ) ) && ( c2[ 1 ] >= -2048000 ) )
			{
				if( ( ( i != 1 ) && ( i != 3 ) ) || ( c2[ 0 ] >= 393216 ) && ( c2[ 0 ] <= 1392640 ) )
				{
					if( ( c2[ 0 ] >= 184320 ) && ( c2[ 0 ] <= 1028096 ) && ( c2[ 1 ] >= -1896448 ) && ( c2[ 1 ] <= -184320 ) )
					{
						setVec2XY( evilSprite.pair.velocity, c2[ 0 ] - evilSprite.pair.posX, c2[ 1 ] - evilSprite.pair.posY );

						if( ( c2[ 0 ] > 147456 ) && ( c2[ 0 ] < 1064960 ) && ( c2[ 1 ] > -1933312 ) && ( c2[ 1 ] < -147456 ) && probeStep( evilSprite ) )
						{
							evilSprite.pair.setPosition( c2[ 0 ], c2[ 1 ] );
							setVec2XY( evilSprite.pair.velocity, vec[ 0 ] - c2[ 0 ], vec[ 1 ] - c2[ 1 ] );

							if( probeStep( evilSprite ) )
							{
								evilSprite.pair.setPosition( c2[ 0 ], c2[ 1 ] );
								setVec2XY( evilSprite.pair.velocity, vec[ 0 ] - c2[ 0 ], vec[ 1 ] - c2[ 1 ] );

								// The bounce point is registered under obstacleList, and the car's
								// first leg is chained behind it.
								newEntry = registerEntry( ZoneCar.obstacleList, c2, evilSprite.pair.velocity, null, save );

								evilSprite.pair.setPosition( evilSprite.posX, evilSprite.posY );
								setVec2XY( evilSprite.pair.velocity, c2[ 0 ] - evilSprite.pair.posX, c2[ 1 ] - evilSprite.pair.posY );

					    		newEntry = registerEntry( evilSprite, null, evilSprite.pair.velocity, null, ( Object[] ) entries[ newEntry ] );

								if( ( evilSprite == playerSprite ) && ( entryCount < 8 ) )
								{
		        		        	int			flags;

									if( ( flags = scoreSlot( newEntry = pushValue( newEntry ) ) ) == 0 )
									{
										entryCount--;
										// A rejected chain removes both entries it added.
										slotCount -= 2;
									} else if( bestScore < flags )
									{
										bestScore = flags;
										bestSlot = newEntry;
									}
								} else
								{
									final int[]	vec1 = ( ( int[] ) entries[ newEntry ][ 1 ] );

									setVec2XY( evilSprite.pair.velocity, c2[ 0 ] - evilSprite.pair.posX, c2[ 1 ] - evilSprite.pair.posY );
									evilSprite.pair.posX = evilSprite.posX;
									evilSprite.pair.posY = evilSprite.posY;

									setVec2( vec1, evilSprite.pair.velocity );
									vecNormalize( vec1 );
									// The stored position is moved 576 << 7 back from the car,
									// against the travel direction. If that point leaves the
									// field, the entry slots are released again.
									vecScale( vec1, -( 576 << 7 ) );
									setVec2XY( vec1, evilSprite.pair.posX + vec1[ 0 ], evilSprite.pair.posY + vec1[ 1 ] );

									if( ( vec1[ 0 ] < 184320 ) || ( vec1[ 0 ] > 1028096 ) || ( vec1[ 1 ] < -1896448 ) || ( vec1[ 1 ] > -184320 ) ) slotCount -= 2;
								}
							}
						}
					} else setVec2XY( evilSprite.pair.velocity, 0, 0 );
				} else setVec2XY( evilSprite.pair.velocity, 0, 0 );
			} else setVec2XY( evilSprite.pair.velocity, 0, 0 );
		}

		evilSprite.pair.posX = evilSprite.posX;
		evilSprite.pair.posY = evilSprite.posY;
		setVec2XY( evilSprite.pair.velocity, 0, 0 );
	}
	

    /*
     * 목표까지 곧바로 가는 경로를 검사한다.
     */
    public static final void moveToward( ZoneCar evilSprite, Object save[] ) {

		int newEntry;

		evilSprite.pair.posX = evilSprite.posX;
		evilSprite.pair.posY = evilSprite.posY;
		evilSprite.pair.velocity[ 0 ] = 0;
		evilSprite.pair.velocity[ 1 ] = 0;

		setVec2XY( evilSprite.pair.velocity, ( ( int[] ) save[ 1 ] )[ 0 ] - ( evilSprite.pair.posX ), ( ( int[] ) save[ 1 ] )[ 1 ] - ( evilSprite.pair.posY ) );
		
		if( probeStep( evilSprite ) )
		{
    		newEntry = registerEntry( evilSprite, null, evilSprite.pair.velocity, null, save );

			if( evilSprite == playerSprite )
			{
				int			flags;

				if( ( flags = scoreSlot( newEntry = pushValue( newEntry ) ) ) == 0 )
				{
		        	entryCount--;
		        	slotCount--;
				} else if( bestScore < flags )
				{
					bestScore = flags;
					bestSlot = newEntry;
				}
			} else
			{
			    final int[] vec = ( ( int[] ) entries[ newEntry ][ 1 ] );

				vec[ 0 ] = evilSprite.pair.velocity[ 0 ];
				vec[ 1 ] = evilSprite.pair.velocity[ 1 ];

				vecNormalize( vec );
				vecScale( vec, -( 576 << 7 ) );
        		vec[ 0 ] = evilSprite.pair.posX + vec[ 0 ];
				vec[ 1 ] = evilSprite.pair.posY + vec[ 1 ];

				if( ( vec[ 0 ] < 184320 ) || ( vec[ 0 ] > 1028096 ) || ( vec[ 1 ] < -1896448 ) || ( vec[ 1 ] > -184320 ) ) slotCount--;
			}
		}

		evilSprite.pair.velocity[ 0 ] = 0;
		evilSprite.pair.velocity[ 1 ] = 0;
    }


    /*
     * 레벨 설정에 따라 값에 무작위 편차를 더하고 범위를 제한한다.
     */
    public static final int randomizeScale( int value ) {

		int scale;

		if( ( scale = ( int ) ( ( long ) value * levels[ levelIndices[ activePlayer ] * 14 + 2 ] >> 14 )
				+ ( int ) ( ( long ) levels[ levelIndices[ activePlayer ] * 14 + 5 ] * ( ( random.nextInt() & 0x3ff ) << 14 >> 10 ) >> 14 ) ) < 0 )
		{
			// A negative result becomes 819, about 0.05. Anything above 1.0 is capped at 16384.
			scale = 819;
		} else if( scale > 16384 )
		{
			scale = 16384;
		}

		return scale;
    }
	
	
    /*
     * 신규 목록을 생성한다.
     */
    public static final void initScores() {

		ZoneCar evilSprite;

		final int[] vec = { 16384, 0, 1638, 16384 };
		int newEntry = 0;

		slotCount = 0;

		// 활성상태의 악역을 유도함.
		for( evilSprite = ZoneCar.enemyList; ( evilSprite != null ); evilSprite = evilSprite.next )
		{	
			newEntry = registerEntry( evilSprite, evilSprite.rangeMin, null, vec, null );
		}

		pathBounds[ 0 ][ 0 ] = 0;
		// Enemy entries form segment 0, from index 0 up to the last registered index.
		pathBounds[ 0 ][ 1 ] = newEntry;
	}
	
    
    /*
     * 지정한 타입의 자동차 위치와 그 주변 네 점을 기준으로 목록을 다시 생성한다.
     */
    public static final void evaluateArea( int code ) {

		final int[] vec = { 16384, 0, 1638, 16384 };
		int newEntry = 0;

		slotCount = 0;

		for( currentSprite = ZoneCar.playerList; ( currentSprite != null ); currentSprite = currentSprite.next )
		{
			// Only the first car of the requested type is used: its position plus four points
			// 36864 away on each axis.
			if( currentSprite.type != code ) continue;
			
			final int[] vec1 = newVec2( currentSprite.posX, currentSprite.posY );

			newEntry = registerEntry( currentSprite, vec1, null, vec, null );
			vec1[ 0 ] = currentSprite.posX + 36864;
			vec1[ 1 ] = currentSprite.posY;
			newEntry = registerEntry( currentSprite, vec1, null, vec, null );
			vec1[ 0 ] = currentSprite.posX - 36864;
			vec1[ 1 ] = currentSprite.posY;
			newEntry = registerEntry( currentSprite, vec1, null, vec, null );
			vec1[ 0 ] = currentSprite.posX;
			vec1[ 1 ] = currentSprite.posY + 36864;
			newEntry = registerEntry( currentSprite, vec1, null, vec, null );
			vec1[ 0 ] = currentSprite.posX;
			vec1[ 1 ] = currentSprite.posY - 36864;
			newEntry = registerEntry( currentSprite, vec1, null, vec, null );
			
			break;
		}

		pathBounds[ 0 ][ 0 ] = 0;
		pathBounds[ 0 ][ 1 ] = newEntry;
	}
	
	
    /*
     * 지정한 구간의 항목마다 플레이어 자동차의 경로를 탐색한다.
     */
    public static final void runPhase( int flag, boolean fastMode ) {

    	Object[]	it;
    	ZoneCar sprite;

    	int			i, type;

		if( pathBounds[ flag ][ 0 ] != 0 )
		{
			for( i = pathBounds[ flag ][ 0 ]; ( i <= pathBounds[ flag ][ 1 ] ) && ( slotCount < 60 ) && ( entryCount < 8 ); i++ )
			{
				sprite = ( ZoneCar ) ( it = entries[ i ] )[ 0 ];

                if( sprite.category == 1 )
                {
                	type = sprite.type;

        			// Entries for category-1 cars whose type bit is absent from the player's mask
        			// are not searched.
        			if( ( colorTable[ ( activePlayer << 2 ) + 1 ] & ( 1 << type ) ) == 0 ) continue;
				}

  			    if( ( ZoneCar ) it[ 0 ] != ZoneCar.obstacleList )
  			    {
					if( fastMode == true ) planPath( playerSprite, it );
					else moveToward( playerSprite, it );
				}
			}
		}

		missCount = 0;
		// Advancing hitCount moves processSteps to its next phase.
		hitCount++;
    }


    /**
     * 구간의 항목 하나에 대해 모든 자동차의 경로를 탐색한다. 호출될 때마다 다음 항목으로 넘어간다.
     *
     * @param n 결과를 기록할 경로 구간 번호
     * @param line 탐색에 사용될 경로 구간 번호
     * @param fastMode <code>true</code>이면 반사 경로, 아니면 직선 경로를 탐색
     */
    public static final void runPhaseAt( int n, int line, boolean fastMode )
    {            
    	Object[]	it;
    	ZoneCar compare;

    	int			bit, type, k;
        int			t;

		// The first call for a segment records where its new entries will start.
		if( missCount == 0 ) pathBounds[ n ][ 0 ] = slotCount;

		t = pathBounds[ line ][ 0 ] + missCount;

		// Segment 0 begins at index 0. That is why line 0 is allowed even though a zero start
		// elsewhere marks an empty segment.
		if( ( pathBounds[ line ][ 0 ] != 0 ) || ( line == 0 ) )
		{
			it = entries[ t ];

		    for( bit = 1, currentSprite = ZoneCar.playerList; ( currentSprite != null ); currentSprite = currentSprite.next )
		    {
				// The mask is shifted before use, so the first car owns bit 1 << 1.
				bit <<= 1;
		        type = currentSprite.type;

		        check:
		        {
			    	if( ( currentSprite.targeted == false ) &&
			    	    ( ( bit & visitedMask ) == 0 ) &&
			    		( currentSprite != ( ZoneCar ) it[ 0 ] ) &&
			    		( ( line != 0 ) || ( type != 0 ) ) || changed == true )
			        {
				        switch( mode )
						{
						    case 0:
						    case 1:
						    {
						    	compare = ( ZoneCar ) it[ 0 ];

			    			    if( compare.category == 1 )
			    	        	{
			    			    	k = compare.type;

			    	            	if( ( type == 0 ) && ( ( colorTable[ ( activePlayer << 2 ) + 1 ] & ( 1 << k ) ) != 0 ) )
			    	        		{
										visitedMask |= bit;

										break check;
			    	        		}
			    	        	}

			    			    if( line == 0 && ( colorTable[ ( activePlayer << 2 ) + 0 ] & ( 1 << type ) ) == 0 )
			    	        	{
			    			       	visitedMask |= bit;

			    			       	break check;
			         	    	}

			    		    break;
						    }

						    case 2:
							{
								compare = ( ZoneCar ) it[ 0 ];

			    			    if( compare.category == 1 )
			    	        	{
			    			    	k = compare.type;

			    	            	if( ( type == 0 ) && ( k != popupId ) ) break check;
			    	        	}

			    		    break;
						    }

						    default:
						    	break;
					    }

						// This plain break leaves the car loop, not just the labeled block.
						if( ( slotCount >= 60 ) || ( entryCount >= 8 ) ) break;

						if( fastMode == true ) planPath( currentSprite, it );
						else moveToward( currentSprite, it );
					}
		        }
		    }
		}

		if( t >= pathBounds[ line ][ 1 ] )
		{
			// If nothing was added, the segment is cleared to {0, 0} so later phases treat it as
			// empty.
			if( ( pathBounds[ n ][ 0 ] == slotCount ) )
			{
                pathBounds[ n ][ 0 ] = 0;
                pathBounds[ n ][ 1 ] = 0;
            } else
			{
				pathBounds[ n ][ 1 ] = slotCount - 1;
			}

			hitCount++;
			missCount = 0;
			visitedMask = 0;
		} else missCount++;
	}
	
	
    public static final void processSteps( int iterations ) {

    	int n = 0;

		while( n < iterations )
		{
			int	skip = 0;

			// Each hitCount value is one phase. A phase that is disabled by `active` or `autoFire`
			// is skipped without using up an iteration.
			switch( hitCount )
			{
			    case 0: runPhaseAt( 1, 0, false ); skip++; break;
				case 1: runPhase( 1, false ); skip++; break;
				case 2: if( active ) { runPhase( 1, true ); skip++; } break;
				case 3: if( active ) { runPhaseAt( 2, 0, true ); skip++; } break;
				case 4: if( active ) { runPhase( 2, false ); skip++; } break;
				case 5: if( autoFire ) { runPhaseAt( 3, 1, false ); skip++; } break;
				case 6: if( autoFire ) { runPhase( 3, false ); skip++; } break;
				case 7: if( autoFire ) { if( active ) { runPhase( 3, true ); skip++; } } break;
				case 8: if( autoFire ) { if( active ) { runPhaseAt( 4, 1, true ); skip++; } } break;
				case 9: if( autoFire ) { if( active ) { runPhase( 4, false ); skip++; } } break;
				default: break;
			}

			n += skip;

			// 만약, hitCount가 오버되었다면,
			if( hitCount >= 9 )
			{
				n = iterations;
				hitCount++;
			}

			if( skip == 0 ) hitCount++;
		}
	}
	

    /*
     * 경로 구간 1의 항목을 따라 플레이어 자동차를 막히지 않을 때까지 이동시킨다.
     */
    public static final void advanceWalk() {
    	
		if( pathBounds[ 1 ][ 0 ] != 0 )
		{
			final int	t = pathBounds[ 1 ][ 0 ] + eventCount;
	    	final Object[]	it;
	    	final ZoneCar sprite;

			if( mode == 2 )
			{
		    	it = entries[ t ];
		    	sprite = ( ( ZoneCar ) it[ 0 ] );

				// In mode 2 only entries whose car type equals popupId are walked.
				if( t > pathBounds[ 1 ][ 1 ] ) eventCount = -1;

				if( ( sprite == null ) || ( sprite.type != popupId ) || ( eventCount == -1 ) ) return;
			}
			else
			{
				if( t > pathBounds[ 1 ][ 1 ] ) { eventCount = -1; return; }

				it = entries[ t ];
				sprite = ( ( ZoneCar ) it[ 0 ] );
			}

			int[] step = copyVec2( ( ( int[] ) it[ 2 ] ) );

			vecNormalize( step );
			// The player is stepped back from the car, against the path direction, until it is no
			// longer blocked.
			vecScale( step, -147456 );

			playerSprite.setPosition( sprite.posX, sprite.posY );

			while( ( step != null ) && ( eventCount != -1 ) )
			{
				playerSprite.posX += step[ 0 ];
				playerSprite.posY += step[ 1 ];

				// Leaving the field moves to the next entry of segment 1 and starts again there.
				if( ( -playerSprite.posY <= 184320 ) ||
					( -playerSprite.posY >= 1896448 ) ||
					( playerSprite.posX  <= 184320 ) ||
					( playerSprite.posX  >= 1028096 ) )
				{
					eventCount++;
					step = null;
					advanceWalk();
				}

				if( !ZoneCar.isBlocked( playerSprite ) ) break;
			}
		} else eventCount = -1;
	}

}
