package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;

import java.util.Iterator;

/**
 * Lazily created singleton that computes energy from the user's stored value, the last checkpoint,
 * and the app constants.
 */
public class PlayerData {
	private static PlayerData instance;
	public static PlayerData instance() {
		if(instance == null) {
			instance = new PlayerData();
		}
		return instance;
	}
	public int energy() {
		return updateEnergy();
	}
	public int maxEnergy() {
		GameContext gcontext = GameContext.instance();
		return gcontext.userInfo.getLevel() * gcontext.appConstants.maxEnergyLevelIncrement + 
				maxEnergyFromSchedule() + 
				gcontext.appConstants.defaultMaxEnergy;
	}
	public int energyNextUpdateInSeconds() {
		GameContext gcontext = GameContext.instance();
		int energyRecoveryTime = gcontext.appConstants.energyRecoveryTime;
		// Seconds left until the next recovery tick. For example, with a recovery time of 300 and
		// 1000 seconds since the checkpoint, 1000 % 300 = 100, so 200 is returned. A recovery time
		// of 0 throws ArithmeticException.
		return (energyRecoveryTime - ((gcontext.now() - gcontext.userInfo.energyLastCheckpoint) % energyRecoveryTime));
	}
	
	// gets calculated from energy schedule
	private int maxEnergyFromSchedule() {
		GameContext gcontext = GameContext.instance();
		
		StormHashMap energySchedule = gcontext.energySchedule;
		if(energySchedule == null || energySchedule.size() == 0) {
			// With no schedule, the user's own maxEnergy is used as the schedule part.
			return gcontext.userInfo.maxEnergy();
		}
		
		int userLevel = gcontext.userInfo.getLevel();
		
		int maxLevel = 0; 
		Iterator<String> iter = energySchedule.keySet().iterator();

		// figure out the max cap for the current user level
		while(iter.hasNext()){
			String levelCap = iter.next();
			// Keys must be numeric strings, otherwise valueOf throws. The entry used is the
			// largest key not above the user's level. For example, keys 1, 10 and 20 at level 15
			// choose 10.
			int levelCapInt = Integer.valueOf(levelCap);
			if(levelCapInt <= userLevel && levelCapInt > maxLevel) {
				maxLevel = levelCapInt;
			}
		}
		
		// If no key is at or below the user's level (for example, all keys exceed it), key "0" is
		// looked up.
		return energySchedule.getInt(String.valueOf(maxLevel));
	}
	public int updateEnergy() {
		// Adding 0 applies pending recovery and saves the new checkpoint as a side effect.
		return addToEnergy(0);
	}
	public int addToEnergy(int energyToAdd) {
		GameContext gcontext = GameContext.instance();
		int increment = gcontext.appConstants.energyIncrement;
		int recoveryTime = gcontext.appConstants.energyRecoveryTime;
		UserInfo userInfo = gcontext.userInfo;
		StormHashMap computedEnergy = computeValueFromCheckpoint(
				userInfo.energyLastCheckpoint,
				userInfo.energy,
				recoveryTime,
				increment,
				maxEnergy()
				);
		gcontext.userInfo.energyLastCheckpoint = computedEnergy.getInt("newCheckpoint");
		// Recovery is capped inside computeValueFromCheckpoint, then the added energy is capped
		// again here. A negative energyToAdd is not floored at 0.
		gcontext.userInfo.energy = Math.min(maxEnergy(), computedEnergy.getInt("newValue") + energyToAdd);
		return gcontext.userInfo.energy;
	}
	
	/* return 2 values 
	 * 1. newValue - new computed value
	 * 2. newCheckpoint - new check point
	 * 
	 * lastCheckpoint - the last time the amount in lastValue was updated
	 * lastValue - the amount at the last checkpoint
	 * timePeriod - how long is it between each recovery
	 * increment - how much recovers during each time period
	 * maxValue - used to clamp the amount so that it will not be more than the
	 * maximum amount.  
	 */
	public StormHashMap computeValueFromCheckpoint(
			int lastCheckpoint, 
			int lastValue,
			int timePeriod,
			int increment,
			int maxValue
			) {
		
		GameContext gcontext = GameContext.instance();
		int now = gcontext.now();
		
		StormHashMap ret = new StormHashMap();
		
		// value is already the max amount
		if(maxValue != 0 && lastValue == maxValue) {
			ret.put("newValue", maxValue);
			ret.put("newCheckpoint", now);
		}
		// no checkpoint present or valid
		else if(lastCheckpoint == 0) {
			ret.put("newValue", lastValue);
			ret.put("newCheckpoint", now);	
		}
		// no time period present or valid
		else if(timePeriod == 0) {
			ret.put("newValue", lastValue);
			ret.put("newCheckpoint", now);
		}
		// could happen if the user changes his clock time
		else if(now <= lastCheckpoint) {
			ret.put("newValue", lastValue);
			ret.put("newCheckpoint", now);
		}
		else {
			StormHashMap unitTimeBetween = timeUnitBetweenTime(now, lastCheckpoint, timePeriod);
			
			// For example, with increment 1, period 300, 700 seconds elapsed, and value 5 under
			// max 20, the result is 2 units and a value of 7. The checkpoint moves to now - 100 so
			// the 100 leftover seconds still count.
			int newValue = Math.min(lastValue + increment * unitTimeBetween.getInt("units"), maxValue);
			int newCheckPoint;
			// in case of capping
			if(timePeriod > 0 && newValue == maxValue)
				newCheckPoint = now;
			else {
				newCheckPoint = now - unitTimeBetween.getInt("remainder");
			}
			
			ret.put("newValue", newValue);
			ret.put("newCheckpoint", newCheckPoint);
		}
		return ret;
	}
	
	/* return the number of timePeriods between time1 and time2
	 * 1. units - number of timePeriod units between time1 and time2
	 * 2. remainder - the remainder after dividing the time between the two times by the given timePeriod
	 * 
	 */
	private StormHashMap timeUnitBetweenTime(int time1, int time2, int timePeriod) {
		int timeBetween = time1 - time2;
		int remainder = timeBetween % timePeriod;
		int units = (timeBetween - remainder) / timePeriod;
		StormHashMap ret = new StormHashMap();
		ret.put("units", units);
		ret.put("remainder", remainder);
		return ret;
	}
}
