/*
 * Holds the state of one game actor as public fields with no behaviour of its own, so other
 * classes read and change them directly. The constructor gives every field a starting value. The
 * coordinate pairs get fresh two-element arrays, items gets 255 slots and wornArmour gets 8. The
 * optional arrays classRow, quickHealth, quickEnergy, classSpecials, special, equipment and
 * profile start null, as do the four Actor links, the strings and animation. In the shown code
 * only MagicEffects reads an actor, through slotNumber, position, side and status.
 */
package oblivion;

public final class Actor
{
	public byte[] drawCell;
	public byte[] cell1;
	public byte[] cell2;
	public byte[] cell3;
	
	public byte width;
	public byte halfWidth;
	/**
	 * MagicEffects packs this into bits 8 to 11 as a 1-based index into GameCanvas.entities, so only
	 * 1 to 15 fit.
	 */
	public byte slotNumber;
	public byte facing;
	public byte state;
	
	public byte classType;
	public byte overlayFrame;
	public byte effectSlot;
	
	public byte weaponDamage;
	public byte weaponId;
	
	public byte deathEvent;
	public byte tileUnder;
	
	public byte tileDataUnder;
	public byte actionTile;
	
	public byte level;
	
	public byte team;
	/**
	 * MagicEffects.seekTarget never picks an actor whose status is 1 as a target.
	 */
	public byte status;
	/**
	 * seekTarget only targets actors whose side differs from the caster's, so two actors left at
	 * the default side of 1 never target each other that way.
	 */
	public byte side;
	public byte dropsLoot;
	
	public byte ranged;
	
	public byte invulnerable;
	public byte specialIcon;
	
	public byte statusIcon;
	public byte poisonDamage;
	public byte behaviour;
	public byte aiMode;
	public byte vanished;

	public short poseTimer;
	public short agility;
	public short healthRegenTimer;
	public short healthRegenInterval;
	
	public short energyRegenTimer;
	public short energyRegenInterval;
	public short moveTimer;
	public short textTimer;
	
	public short accuracy;
	public short potionTimer;
	public short poisonTimer;
	public short poisonTick;
	
	public short attackDelay;
	public short mp;
	public short maxHp;
	public short maxMp;
	
	public short health;
	public short energy;
	
	public short strength;
	public short dexterity;
	public short intelligence;
	public short vitality;
	
	public short speed;
	public short endurance;
	public short luck;
	public short wornProtection;
	
	public short evadeChance;
	public short blockChance;	
	
	public short maxEnergy;
	public short damagePercent;
	
	public short sight;
	
	public short reach;
	public short buffTimer;
	
	public short evadePercent;
	
	public short healthBonus;
	public short energyBonus;	
	public short attackBonus;
	public short armourBonus;
	
	public short evasionBonus;
	public short damageBonus;
	public short strengthBonus;
	public short potionDuration;
	
	public short textY;
	public short textStartY;
	
	public int[] classRow;
	/**
	 * MagicEffects copies elements 0 and 1 into short effect slots as x and y and measures
	 * distance from them when seeking a target. Effects bound to an actor copy them again on every
	 * frame step.
	 */
	public int[] position;
	public int[] point2;
	public int[] point3;
	public int[] stepOrigin;
	
	public int[] quickHealth;	
	public int[] quickEnergy;
	public int[] classSpecials;
	
	public int[] screenPosition;
	public int[] targetPosition;
	
	public int[] items;
	
	public int[] special;
	public int[] equipment;
	public int[] wornArmour;
	public int[] profile;
	
	public int timeSinceKill;
	public int experience;
	public int textColor;
	public int textFade;
	public int attackTimer;
	
	public Actor leader;
	public Actor poisonSource;
	public Actor summon;
	public Actor summoner;

	public String floatingText;
	public String sheet;
	public String displayName;
	
	public Node animation;

	
	public Actor()
	{
		drawCell		= new byte[2];
		this.cell1	= new byte[2];
		this.cell2	= new byte[2];
		this.cell3	= new byte[2];
		this.width		= 0;
		
		this.halfWidth		= 0;
		// With slotNumber 0, an effect made by MagicEffects.addEffect carries owner bits 0. It is
		// freed the next time seekTarget or the bound-effect branch of updateEffects reads it,
		// because 0 minus 1 is no valid entity index.
		this.slotNumber	= 0;
		this.facing		= 2;
		this.state		= 0;
		this.classType	= -1;
		this.overlayFrame= -1;
		this.effectSlot	= -1;
		
		this.weaponDamage	= 0;
		this.weaponId= 0;
		
		// -1 marks no death event and no tile.
		this.deathEvent	= -1;
		this.tileUnder	= -1;
		this.tileDataUnder		= -1;
		this.actionTile		= -1;
		
		this.level		= 0;		
		this.team		= 1;
		this.status		= 0;
		this.side		= 1;
		this.dropsLoot		= 1;
		
		this.ranged		= 0;
		
		this.invulnerable		= 0;
		this.specialIcon		= -45;
        
        this.statusIcon		= -1;
		this.poisonDamage	= 0;
		this.behaviour	= -1;
		this.aiMode		= 1;
		this.vanished		= 0;
		
		this.poseTimer	= 0;
		this.agility	= 0;
		this.healthRegenTimer	= 0;
		this.healthRegenInterval	= 0;
		
		this.energyRegenTimer	= 0;
		this.energyRegenInterval		= 0;
		this.moveTimer		= 0;
		this.textTimer		= 0;
		
		this.accuracy	= 0;
		this.potionTimer	= 0;
		this.poisonTimer		= 0;
		this.poisonTick		= 0;
		
		this.attackDelay			= 1000;
		this.mp			= 0;
		this.maxHp		= 100;
		this.maxMp		= 100;
		
		// health and energy start at 1, well below the 100 given to maxHp, maxMp and maxEnergy.
		this.health	= 1;
		this.energy	= 1;
		
		this.strength		= 0;
		this.dexterity		= 0;
		this.intelligence		= 0;
		this.vitality		= 0;
		
		this.speed		= 0;
		this.endurance		= 0;
		this.luck		= 0;
		this.wornProtection		= 0;		

		this.evadeChance		= 0;
		this.blockChance	= 0;
		
		this.maxEnergy		= 100;
		// The percentage fields damagePercent and evadePercent start at 100 rather than 0.
		this.damagePercent		= 100;
		
		this.sight	= 0;
		
		this.reach	= 0;
		this.buffTimer	= 0;
		
		this.evadePercent	= 100;
		
		this.healthBonus	= 0;
		this.energyBonus	= 0;		
		this.attackBonus	= 0;
		this.armourBonus	= 0;
		
		this.evasionBonus	= 0;
		this.damageBonus	= 0;
		this.strengthBonus	= 0;
		this.potionDuration	= 0;
		
		this.textY	= 0;
		this.textStartY	= 0;

		this.classRow			= null;

		this.position 		= new int[2];
		this.point2		= new int[2];
		this.point3 			= new int[2];
		this.stepOrigin	= new int[2];
		
		this.quickHealth			= null;		
		this.quickEnergy		= null;
		this.classSpecials		= null;
		
		this.screenPosition	= new int[2];
		// Unlike the other coordinate pairs, which start at 0,0, the target starts at -1,-1.
		this.targetPosition = new int[]{-1,-1};
		// All 255 item entries are allocated up front and start at 0.
		this.items	= new int[255];
		
		this.special		= null;
		this.equipment		= null;
		this.wornArmour	= new int[8];
		this.profile			= null;
		
		this.timeSinceKill			= 0;
		this.experience			= 0;
		// Read as 0xRRGGBB, 0xFF0000 is pure red.
		this.textColor			= 0xFF0000;
		this.textFade			= 0;
		this.attackTimer			= 0;
		
		this.leader			= null;
		this.poisonSource			= null;
		this.summon			= null;
		this.summoner			= null;

		this.floatingText			= null;
		this.sheet			= null;
		this.displayName			= null;
		this.animation		= null;
	}
}
