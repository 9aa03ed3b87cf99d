/*
 * Runs short-lived spell effects in a pool of eleven slots of nine shorts each, drawn with frames
 * from an animation file loaded once when the class initialises. addEffect and addEffectAt claim
 * the first free slot. updateEffects steps timers and frames, moves travelling kinds and lets them
 * strike the nearest enemy through seekTarget. drawEffects projects each shown slot onto the
 * screen. All slots of one kind share one animation entry, so each slot sets its own frame index
 * just before it is stepped or drawn.
 */
package oblivion;

import javax.microedition.lcdui.Graphics;

public final class MagicEffects
{
	private static Node magicFrames	= null;
	// 9 shorts per effect: kind/owner, x, y, frame timer, frame, start x, start y, finish time, finish timer
	private static short[] effectSlots	= null;
	
	static
	{
		// A -1 in word 0 marks a free slot; findFreeSlot, updateEffects and drawEffects all test
		// for it.
		effectSlots	= new short[99];
		magicFrames	= AnimationLoader.loadAnimation("/oh_magic.cml");

		for(int i=0;i<effectSlots.length;++i)
		{
			effectSlots[i]	= -1;
		}
	}

	/**
	 * Returns the start index of the first free slot, a multiple of 9, or -1 when all eleven are
	 * taken.
	 */
	private static final int findFreeSlot()
	{
		int slot	= 0;

		for( slot = 0; slot < effectSlots.length; slot+=9 )
		{
			if( effectSlots[slot+0] == -1 )
			{
				return slot;
			}
		}

		return -1;
	}

	public static final void clearAll()
	{
		for( int i = 0; i < effectSlots.length; i += 9 )
		{
			freeSlot( i );
		}
	}

	/**
	 * p_slot should be a slot start index as returned by addEffect or addEffectAt.
	 */
	public static final void freeSlot( int p_slot )
	{
		if( p_slot >= 0 && p_slot < effectSlots.length )
		{
			effectSlots[p_slot+0]	= -1;
			effectSlots[p_slot+1]	= -1;
			effectSlots[p_slot+2]	= -1;
			effectSlots[p_slot+3]	= -1;
			effectSlots[p_slot+4]	= -1;
			effectSlots[p_slot+5]	= -1;
			effectSlots[p_slot+6]	= -1;
			effectSlots[p_slot+7]	= -1;
			effectSlots[p_slot+8]	= -1;
		}
	}

	/**
	 * Frees only the first live slot at exactly this position.
	 */
	public static final void freeEffectAt( int x, int y )
	{
		for( int i = 0; i < effectSlots.length; i += 9 )
		{
			if( effectSlots[i+0] != -1 && effectSlots[i+1] == x && effectSlots[i+2] == y )
			{
				freeSlot( i );
				break;
			}
		}
	}

	public static final int addEffect(int kind, Actor actor)
	{
		return addEffect(kind, 0, actor);
	}

	public static final int addEffect(int kind, Actor actor, int finish)
	{
		return addEffect(kind, 0, actor, finish);
	}

	public static final int addEffect(int kind, int move, Actor actor)
	{
		return addEffect(kind, move, actor, 0);
	}

	public static final int addEffect(int kind, int move, Actor actor, int finish)
	{
		int index=0;

		if((index = findFreeSlot()) == -1)
		{
			return index;
		}

		// Base kinds 0 and 11 take a direction from move. Moves 1 to 4 give kinds 2, 0, 4, 6 for
		// base 0 and 12, 11, 13, 14 for base 11; any other move keeps the base kind.
		if(kind == 0)
		{
			if(move==2)
			{
				kind = 0;
			}
			else if(move==1)
			{
				kind = 2;
			}
			else if(move==3)
			{
				kind = 4;
			}
			else if(move==4)
			{
				kind = 6;
			}
		}
		else if(kind == 11)
		{
			if(move==2)
			{
				kind = 11;
			}
			else if(move==1)
			{
				kind = 12;
			}
			else if(move==3)
			{
				kind = 13;
			}
			else if(move==4)
			{
				kind = 14;
			}
		}

		// Bits 8 to 11 hold actor.element, read back as a 1-based index into GameCanvas.entities. The
		// low byte is the kind. Element 3 with kind 4 gives 0xF304.
		effectSlots[index+0]	= (short)(0xF000|(actor.slotNumber<<8)|kind);

		effectSlots[index+1]	= (short)actor.position[0];
		effectSlots[index+2]	= (short)actor.position[1];

		// Words 5 and 6 keep the start point, from which updateEffects measures the 750 range.
		effectSlots[index+5]	= (short)actor.position[0];
		effectSlots[index+6]	= (short)actor.position[1];

		effectSlots[index+3]	= 0;
		effectSlots[index+4]	= 0;

		effectSlots[index+7]	= (short)finish;
		effectSlots[index+8]	= 0;

		return index;
	}

	public static final int addEffectAt(int kind, int x, int y)
	{
		return addEffectAt(kind, x, y, 0);
	}

	public static final int addEffectAt(int kind, int x, int y, int finish)
	{
		int index=0;

		if((index = findFreeSlot()) == -1)
		{
			return -1;
		}

		// Without the 0xF000 flag, the effect does not follow an actor. For kinds below 256 the
		// owner bits are 0, so seekTarget frees a travelling one when it runs.
		effectSlots[index+0]	= (short)kind;

		effectSlots[index+1]	= (short)x;
		effectSlots[index+2]	= (short)y;

		effectSlots[index+5]	= (short)x;
		effectSlots[index+6]	= (short)y;

		effectSlots[index+3]	= 0;
		effectSlots[index+4]	= 0;

		effectSlots[index+7]	= (short)finish;
		effectSlots[index+8]	= 0;

		return index;
	}

	/**
	 * Decodes the owner from bits 8 to 11, so 0xF304 gives 3 and entity 2. It then scans the first
	 * 25 entities for the nearest one under distance 200 that is not the owner, not of status 1
	 * and on another side, and attacks it. Returns true only after an attack; a missing owner
	 * frees the slot.
	 */
	private static final boolean seekTarget( int p_slot )
	{

		int lowestDistance	= 0xFFFFFF;
		int lowestIndex		= -1;
		int distance		= 0;
		int startPointer	= ((((int)effectSlots[p_slot]) & 0xFFF) >> 8);
		int[] from			= { effectSlots[p_slot+1], effectSlots[p_slot+2] };
		Actor startActor	= null;

		if(startPointer > 0 && startPointer < GameCanvas.entities.length )
		{
			startActor	= GameCanvas.entities[startPointer-1];

			if( startActor == null )
			{
				freeSlot( p_slot );
				return false;
			}

			for( int i = 0; i < 25; ++i )
			{
				if( GameCanvas.entities[i] != null &&
					GameCanvas.entities[i].status != 1 &&
					startActor != GameCanvas.entities[i] &&
					startActor.side != GameCanvas.entities[i].side &&
					( distance = ActorLogic.distance( from, GameCanvas.entities[i].position )) < 200 &&
					distance < lowestDistance )
				{
					lowestIndex		= i;
					lowestDistance	= distance;
				}
			}

			if( lowestIndex != -1 )
			{
				ActorLogic.attack( startActor, GameCanvas.entities[lowestIndex], false );
			}
			else
			{
				return false;
			}
		}
		else
		{
			freeSlot( p_slot );
			return false;
		}

		return true;
	}

	/**
	 * delta is added to the step timer in word 3 and the finish timer in word 8, both shorts. When
	 * a finish time is set and reached, the frame word is reset to 0. That also clears a parked
	 * 0xFF00 mark, so the effect plays again.
	 */
	public static final void updateEffects(long delta)
	{
		int[] pos1 = { 0, 0 };
		int[] pos2 = { 0, 0 };

		int kind		= 0;

		int index		= 0;
		int pointer		= 0;
		
		for(index=0;index<effectSlots.length;index+=9)
		{
			if(effectSlots[index+0]==-1) continue;
			
			effectSlots[index+3]+=delta;
			effectSlots[index+8]+=delta;

			if(effectSlots[index+7]>0 && effectSlots[index+8]>=effectSlots[index+7])
			{
				effectSlots[index+4]	= 0;
				effectSlots[index+8]	= 0;
			}

			if((effectSlots[index+4]&0xFF00)==0xFF00) continue;
			
			// Frames advance once the step timer passes 100.
			if(effectSlots[index+3]>100)
			{
				effectSlots[index+3] = 0;
				++effectSlots[index+4];

				kind=((int)(effectSlots[index+0]))&0xFF;

				// Kinds 0, 2, 4 and 6 move 60 per step, and kinds 11 to 14 move 150. After a hit
				// or range-out, the even kinds become 1, 3, 5 and 7 by adding 1 to word 0; these
				// stop moving and are freed when their animation ends. Kinds 11 to 14 are freed at
				// once.
				if((kind >= 0 && kind <= 7) || (kind >= 11 && kind <= 14))
				{
					if(kind==0) {
						effectSlots[index+2] -= 60;
					}
					else if(kind==2){
						effectSlots[index+2] += 60;
					}
					else if(kind==4){
						effectSlots[index+1] += 60;
					}
					else if(kind==6){
						effectSlots[index+1] -= 60;
					}

					if(kind==11)
					{
						effectSlots[index+2] -= 150;
					}
					else if(kind==12) {
						effectSlots[index+2] += 150;
					}
					else if(kind==13) {
						effectSlots[index+1] += 150;
					}
					else if(kind==14) {
						effectSlots[index+1] -= 150;
					}
										
					// true means the frame index ran past the last frame; kinds other than 1, 3, 5
					// and 7 loop from frame 0.
					if(AnimationLoader.setFrameIndex(magicFrames, kind, effectSlots[index+4]) == true)
					{
						if( kind == 1 || kind == 3 || kind == 5 || kind == 7 )
						{
							freeSlot( index );
							continue;
						}
						else
						{
							effectSlots[index+4]	= 0;
							AnimationLoader.setFrameIndex(magicFrames, kind, effectSlots[index+4]);
						}
					}

					pos1[0]	= effectSlots[index+1];
					pos1[1]	= effectSlots[index+2];

					pos2[0]	= effectSlots[index+5];
					pos2[1]	= effectSlots[index+6];

					if( ActorLogic.distance( pos1, pos2 ) > 750 || seekTarget( index ) )
					{
						if( kind == 11 || kind == 12 || kind == 13 || kind == 14 )
						{
							freeSlot( index );
						}
						else if( kind == 0 || kind == 2 || kind == 4 || kind == 6 )
						{
							++effectSlots[index+0];
						}
					}
				}
				else
				{
					// effects bound to an actor follow its position
					if((effectSlots[index+0] & 0xF000) == 0xF000)
					{
						pointer=(((effectSlots[index+0])&0xFFF)>>8)-1;

						// A negative index or an empty entity slot frees the effect.
						if(pointer<0 || (pointer>GameCanvas.entities.length) || GameCanvas.entities[pointer]==null)
						{						
							freeSlot( index );
							continue;
						}
						effectSlots[index+1]=(short)GameCanvas.entities[pointer].position[0];
						effectSlots[index+2]=(short)GameCanvas.entities[pointer].position[1];
					}

					// When the animation ends, an effect with no finish time is freed. One with a
					// finish time is parked with 0xFF00 in the frame word, so it is neither
					// stepped nor drawn until updateEffects resets it.
					if(AnimationLoader.setFrameIndex(magicFrames, kind, effectSlots[index+4]) == true)				
					{
						if( effectSlots[index+7] <= 0 )
						{
							freeSlot( index );
						}
						else
						{
							effectSlots[index+4]	|= 0xFF00;
						}
					}
				}
			}
		}
	}

	public static final void drawEffects(Graphics g, int[] PlayerPos)
	{
		int[] pos = { 0, 0 };
		int[] worldPos = { 0, 0 };

		int index		= 0;
		
		for(index=0;index<effectSlots.length;index+=9)
		{
			if(effectSlots[index+0]==-1 || ( effectSlots[index+4] & 0xFF00 ) == 0xFF00 ) continue;

			pos[0]	= effectSlots[index+1];
			pos[1]	= effectSlots[index+2];

			// tileToIso turns the slot's tile position into a screen offset, which PlayerPos then
			// shifts.
			GameCanvas.tileToIso(pos, worldPos);

			// Only effects whose screen position is inside 0 to screenWidth and 0 to screenHeight are
			// drawn.
			if( worldPos[0]+PlayerPos[0] >= 0 && worldPos[0]+PlayerPos[0] <= GameCanvas.screenWidth &&
				worldPos[1]+PlayerPos[1] >= 0 && worldPos[1]+PlayerPos[1] <= GameCanvas.screenHeight)
			{
				
				AnimationLoader.setFrameIndex(magicFrames, (((int)(effectSlots[index+0]))&0xFF), effectSlots[index+4]);

				AnimationLoader.drawFrame(g, magicFrames, (((int)(effectSlots[index+0]))&0xFF), worldPos[0]+PlayerPos[0], worldPos[1]+PlayerPos[1]);
			}
		}
	}
}
