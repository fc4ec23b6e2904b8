public final class BattleAction 
{
	/**
	 * One queued battle action (GameScreen.effects): kind 1 melee, 6 skill, 7 swap; side -1 the
	 * ally side, 1 the enemy side; the hp change of a melee hit or of each skill target, the
	 * statuses a skill lays, the skill and its level, the unit that acts, the unit that comes in
	 * on a swap, and whether a melee hit is critical.
	 */
	int kind;  
    int side; 
    int hpChange;  
       
    /**
     * hpChanges and statuses hold one entry per skill target; hpChange is the single melee value.
     */
    int[] hpChanges;  
    StatusEffect[] statuses;
    int skillId;
    int skillLevel;
    
    BattleUnit actor, incoming;
    
    boolean critical = false;
}
