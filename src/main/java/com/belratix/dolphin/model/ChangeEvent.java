/*
 * Defines one event type per player or game action, and turns each event into a single
 * comma-separated text line through csv(). Callers create a subclass with its no-argument
 * constructor, set its public fields directly, and then call csv(), which only reads those fields.
 * Every line starts with version and time, followed by a short literal tag that names the subtype,
 * and then the subtype's own fields in a fixed order. Most lines have a fixed number of fields.
 * FertilizeAllWithVariableCost, CantAffordObject and CantAffordMultipleObjects add one entry per
 * list element, so their lines vary in length.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.utilities.PurchaseManager;

import java.util.List;
import java.util.Locale;

/**
 * Base of every event. Subclasses inherit the shared version and time fields and must implement
 * csv(). They have no constructors of their own, so every field starts at 0, false or null until a
 * caller assigns it.
 */
public abstract class ChangeEvent {

	public int collectionItemId;
	/**
	 * version and time are the first two fields of every line, in that order, ahead of the subtype
	 * tag. Both are written as plain decimal integers.
	 */
	public int version;
	public int time;
	
	public ChangeEvent() {
	}
	
	/**
	 * Each implementation formats with Locale.ENGLISH, so digits and minus signs come out the same
	 * whatever the default locale is. No quoting or escaping is applied, so a comma inside a
	 * string field shows up as extra field boundaries in the returned line.
	 */
	abstract public String csv();

	
	/**
	 * Example: version 4, time 120, x 3, z 7 and itemId 501 give "4,120,a,3,7,501". Many of the
	 * cell events below use the same x, z, itemId layout and differ only in their tag.
	 */
	public static class AddCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,a,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class PrepareCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,pc,%d,%d,%d", version, time, x, z, itemId);
		}
	}

	/**
	 * The current itemId is written before newItemId, so for this tag the replacement id is always
	 * the sixth field.
	 */
	public static class UpdateCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public int newItemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,u,%d,%d,%d,%d", version, time, x, z, itemId, newItemId);
		}
	}
	
	/**
	 * secondaryItemId follows the usual x, z, itemId triple as the last field.
	 */
	public static class StartContractCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public int secondaryItemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,sfc,%d,%d,%d,%d", version, time, x, z, itemId, secondaryItemId);
		}
	}

	public static class CancelContractCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,cfc,%d,%d,%d", version, time, x, z, itemId);
		}
	}

	/**
	 * The counter position is written after the cell's own x, z and item, giving seven fields:
	 * version, time, tag, x, z, itemId, counterX, counterZ.
	 */
	public static class HarvestRestaurantContractCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public int counterX;
		public int counterZ;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,hcfc,%d,%d,%d,%d,%d", version, time, x, z, itemId, counterX, counterZ);
		}
	}

	public static class ServeItemFromInventory extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
	
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,sifi,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class HarvestContractCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,hfc,%d,%d,%d", version, time, x, z, itemId);
		}
	}

	public static class ClearContractCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,clearfc,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class PrepareContractCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,pfc,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	/**
	 * The source cell comes first, then the destination. Example: moving item 12 from (1,2) to
	 * (5,6) as item 13, at version 9 and time 300, gives "9,300,m,1,2,12,5,6,13".
	 */
	public static class MoveCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public int newX;
		public int newZ;
		public int newItemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,m,%d,%d,%d,%d,%d,%d", version, time, x, z, itemId, newX, newZ, 
                    newItemId);
		}
	}

	public static class HarvestCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,h,%d,%d,%d", version, time, x, z, itemId);
		}
	}

	public static class SellCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,s,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	/**
	 * Wall decorations carry a single coordinate plus a wall type, not an x/z pair.
	 */
	public static class SellWallDecoration extends ChangeEvent {
		public int x;
		public int wallType;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,swd,%d,%d", version, time, x, wallType);
		}
	}

	public static class StoreWallDecoration extends ChangeEvent {
		public int x;
		public int wallType;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,stw,%d,%d", version, time, x, wallType);
		}
	}

	/**
	 * The owner profile id is written with %s before boardType. If it is null, the formatter
	 * writes the text "null" in that position.
	 */
	public static class DisplayBoard extends ChangeEvent {
		public int boardType;
		public String boardOwnerProfileId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,dbce,%s,%d", version, time, boardOwnerProfileId, boardType);
		}
	}
	
	/**
	 * fertilizeCost comes after the usual triple. A negative value is written with a leading minus
	 * sign.
	 */
	public static class FertilizeCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public int fertilizeCost;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,f,%d,%d,%d,%d", version, time, x, z, itemId, fertilizeCost);
		}
	}

	public static class FertilizeBuilding extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,fb,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	/**
	 * Carries no fields of its own, so its line is only version, time and tag.
	 */
	public static class FertilizeAll extends ChangeEvent {
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,fa", version, time);
		}
	}


	/**
	 * Writes a variable-length record: a count, one x,z,itemId triple per cell, and the cost last.
	 */
	public static class FertilizeAllWithVariableCost extends ChangeEvent {
		public List<Cell> cellsFertilized;
		public int fertilizeCost;
		
		public String csv() {
			// The count field is 0 when the list is null. Example: version 5, time 100, cells
			// (1,2,30) and (3,4,31), cost 7 give "5,100,favc,2,1,2,30,3,4,31,7".
			StringBuilder sb = new StringBuilder(String.format(Locale.ENGLISH, "%d,%d,favc,%d",
				version, time, cellsFertilized == null ? 0 : cellsFertilized.size()));
			// The null check keeps a null list from throwing and makes the output match the count
			// of 0 written above. An empty list also writes 0 and no triples.
			if(cellsFertilized != null) {
				for(Cell cell : cellsFertilized) {
					sb.append(String.format(Locale.ENGLISH, ",%d,%d,%d",
						cell.x, cell.z, cell.itemId));
				}
			}
			// The cost is appended after the loop in every case, so it is always the final field,
			// even when no cells were written.
			sb.append(String.format(Locale.ENGLISH, ",%d", fertilizeCost));
			return sb.toString();
		}
	}

	public static class GatherAllAnimalsTrees extends ChangeEvent {
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,gaat", version, time);
		}
	}
	
	public static class GatherAllWateredBuildings extends ChangeEvent {
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,gawb", version, time);
		}
	}
	
	/**
	 * The charged flag is not part of the line. Only x, z and itemId follow the tag.
	 */
	public static class ReplaceGround extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public boolean charged;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,rg,%d,%d,%d", version, time, x, z, itemId);
		}
	}

	/**
	 * Shares the "rw" tag with ReplaceWallz. The literal x written after the tag tells the two
	 * apart, and it is followed by a single coordinate and the item id.
	 */
	public static class ReplaceWallx extends ChangeEvent {
		public int x;
		public int itemId;
		public boolean charged;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,rw,x,%d,%d", version, time, x, itemId);
		}
	}

	/**
	 * Same layout as ReplaceWallx, with the literal z as the axis marker and the z coordinate in
	 * place of x.
	 */
	public static class ReplaceWallz extends ChangeEvent {
		public int z;
		public int itemId;
		public boolean charged;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,rw,z,%d,%d", version, time, z, itemId);
		}
	}

	/**
	 * profileId is written last with %s and is not escaped.
	 */
	public static class WaterCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public String profileId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,w,%d,%d,%d,%s", version, time, x, z, itemId, profileId);
		}
	}

	public static class StoreCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,st,%d,%d,%d", version, time, x, z, itemId);
		}
	}

	public static class UnstoreCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,ust,%d,%d,%d", version, time, x, z, itemId);
		}
	}

	/**
	 * setting and value are both inserted as they are. A comma in either one adds fields to the
	 * line.
	 */
	public static class UserInfo extends ChangeEvent {
		public String setting;
		public String value;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,user,%s,%s", version, time, setting, value);
		}
	}

	/**
	 * delta is signed, so a decrease is written as a negative number, for example "-2".
	 */
	public static class ModifyStateCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public int delta;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,msc,%d,%d,%d,%d", version, time, x, z, itemId, delta);
		}
	}

	public static class ClearCounterCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,ccc,%d,%d,%d", version, time, x, z, itemId);
		}
	}	

	public static class UseEnergyItem extends ChangeEvent {
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,uei,%d", version, time, itemId);
		}
	}
	
	public static class StartQuest extends ChangeEvent {
		public int questId;		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,sq,%d", version, time, questId);
		}
	}	
	
	/**
	 * Fields follow declaration order: quest, task index, then skip cost.
	 */
	public static class SkipQuestTask extends ChangeEvent {
		public int questId;
		public int taskIndex;
		public int skipCost;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,sqt,%d,%d,%d", version, time, questId, taskIndex, skipCost);
		}
	}

	public static class QuestAction extends ChangeEvent {
		public int questId;
		public int itemId;		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,qa,%d,%d", version, time, questId, itemId);
		}
	}	

	public static class QuestTask extends ChangeEvent {
		public int questId;
		public int taskIndex;
		public int taskType;
		public int value;
		
		public String csv() {
			// The order here differs from the declaration order: taskType and value come before
			// questId and taskIndex. Example: quest 8, task 1, type 2, value 50 give
			// "...,qt,2,50,8,1".
			return String.format(Locale.ENGLISH, "%d,%d,qt,%d,%d,%d,%d", version, time, taskType, value, questId, taskIndex);
		}
	}

	public static class FinishExpiredQuest extends ChangeEvent {
		public int questId;
		public boolean buyReward;
		public String csv() {
			// The boolean is written as 1 for true and 0 for false, because %d cannot format a
			// boolean directly.
			return String.format(Locale.ENGLISH, "%d,%d,feqc,%d,%d",version, time, questId, buyReward?1:0);
		}
	}	
	
	/**
	 * Fields follow declaration order, from average through to the sample count. All of them are
	 * ints, so fractional frame rates have to be rounded by the caller before they are stored.
	 */
	public static class DevicePerformanceStats extends ChangeEvent {
		public int averageFrameRate;
		public int frameRateDeviation;
		public int worstFrameRate;
		public int bestFrameRate;
		public int numberOfFrameRateSamples;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,dps,%d,%d,%d,%d,%d", 
                    version, time, averageFrameRate, frameRateDeviation, worstFrameRate, bestFrameRate, 
                    numberOfFrameRateSamples);
		}
	}

	public static class QuestCompleted extends ChangeEvent {
		public int questId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,qc,%d", version, time, questId);
		}
	}
	public static class UnlockItem extends ChangeEvent {
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,ui,%d", version, time, itemId);
		}
	}
	
	/**
	 * newRanks is the only field after the tag.
	 */
	public static class CheckForItemCountAchievement extends ChangeEvent {
		public int newRanks;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,cfica,%d", version, time, newRanks);
		}
	}
	
	/**
	 * Has no fields of its own, so its line is just version, time and tag.
	 */
	public static class UnlockSlot extends ChangeEvent {
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,usce", version, time);
		}
	}
	
	public static class BuildConstructable extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,bc,%d,%d,%d", version, time, x, z, itemId);
		}
	}

	public static class BuyAllConstructableParts extends ChangeEvent {
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,bacp,%d", version, time, itemId);
		}
	}

	public static class BuyItem extends ChangeEvent {
		public int itemId;
		public int quantity;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,bi,%d,%d", version, time, itemId, quantity);
		}
	}

	/**
	 * quantity is written before constructableId, which is not the declaration order. For example,
	 * item 4, quantity 2 and constructable 90 give "...,bp,4,2,90".
	 */
	public static class BuyPart extends ChangeEvent {
		public int itemId;
		public int constructableId;
		public int quantity;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,bp,%d,%d,%d", version, time, itemId, quantity, constructableId);
		}
	}
	
	public static class SellEquipment extends ChangeEvent {
		public int itemId;
		public int quantity;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,se,%d,%d", version, time, itemId, quantity);
		}
	}

	/**
	 * giftId is written with %s. A null id prints as "null".
	 */
	public static class AcceptGift extends ChangeEvent {
		public String giftId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,ag,%s", version, time, giftId);
		}
	}

	public static class IgnoreGift extends ChangeEvent {
		public String giftId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,ig,%s", version, time, giftId);
		}
	}

	/**
	 * withFavor is written as 1 or 0, the same way BuyAnimal and AddExpansion write it.
	 */
	public static class UpgradeHabitat extends ChangeEvent {
		public int itemId;
		public boolean withFavor;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,uh,%d,%d", version, time, itemId, withFavor?1:0);
		}
	}

	public static class BuyAnimal extends ChangeEvent {
		public int itemId;
		public boolean withFavor;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,ba,%d,%d", version, time, itemId, withFavor?1:0);
		}
	}

	public static class BreedAnimal extends ChangeEvent {
		public int itemId;
		public int slot;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,bac,%d,%d", version, time, itemId, slot);
		}
	}	
	
	/**
	 * The child id comes first, then both parents, then the pen number.
	 */
	public static class CrossBreedAnimal extends ChangeEvent {
		public int childId;
		public int parent1Id;
		public int parent2Id;
		public int pen;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,cbac,%d,%d,%d,%d", version, time, childId, parent1Id, parent2Id, pen);
		}
	}	
	
	public static class UnlockPen extends ChangeEvent {
		public int pen;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,up,%d", version, time, pen);
		}
	}
	
	public static class ClearAnimal extends ChangeEvent {
		public int slot;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,cac,%d", version, time, slot);
		}
	}
	
	public static class CollectAnimal extends ChangeEvent {
		public int slot;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,ca,%d", version, time, slot);
		}
	}
	
	public static class FertilizeAnimal extends ChangeEvent {
		public int slot;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,fan,%d", version, time, slot);
		}
	}

	public static class ClearCrossBreedAnimal extends ChangeEvent {
		public int pen;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,ccbac,%d", version, time, pen);
		}
	}
	
	/**
	 * Unlike the other pen events, this one adds the x and z coordinates ahead of the pen number.
	 */
	public static class CollectCrossBreedAnimal extends ChangeEvent {
		public int x;
		public int z;
		public int pen;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,ccba,%d,%d,%d", version, time, x, z, pen);
		}
	}

	public static class FertilizeCrossBreedAnimal extends ChangeEvent {
		public int pen;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,fcban,%d", version, time, pen);
		}
	}
	
	public static class FeedAnimal extends ChangeEvent {
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,fac,%d", version, time, itemId);
		}
	}
		
	public static class SetAvatar extends ChangeEvent {
		public String avatar;
		
		public String csv() {
			// avatar must not be null, or replaceAll throws. Each comma is replaced with a period
			// so the value stays a single field. The pattern "," is a regex, but it contains no
			// special characters, so it matches commas only.
			return String.format(Locale.ENGLISH, "%d,%d,sa,%s", version, time, avatar.replaceAll(",", "."));
		}
	}
		
	public static class RedeemEnsemble extends ChangeEvent {
		public int ensembleId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,rec,%d", version, time, ensembleId);
		}
	}

	/**
	 * The delta can be negative, and it is written with its sign.
	 */
	public static class RefillMeter extends ChangeEvent {
		public int delta;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,rm,%d", version, time, delta);
		}
	}

	public static class BoardMusicGenre extends ChangeEvent {
		public int musicGenre;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,bmg,%d", version, time, musicGenre);
		}
	}

	public static class HarvestGroundTile extends ChangeEvent {
		public int x;
		public int z;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,hgt,%d,%d", version, time, x, z);
		}
	}
	
	public static class WaterGroundTile extends ChangeEvent {
		public int x;
		public int z;
		public String profileId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,wgt,%d,%d,%s", version, time, x, z, profileId);
		}
	}
	
	/**
	 * payload is inserted as it is. If it already contains commas, it fills several fields at the
	 * end of the line.
	 */
	public static class Counter extends ChangeEvent {
		public String payload;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,cc,%s", version, time, payload);
		}
	}

	public static class DoMission extends ChangeEvent {
		public int areaId;
		public int missionId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,dmc,%d,%d", version, time, areaId, missionId);
		}
	}

	/**
	 * amount is a long. %d accepts long values, so amounts beyond the int range are written in
	 * full.
	 */
	public static class BankBalance extends ChangeEvent {
		public long amount;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,bbce,%d", version, time, amount);
		}
	}

	/**
	 * cost is a long and is formatted the same way as BankBalance.amount.
	 */
	public static class HospitalRestore extends ChangeEvent {
		public long cost;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,hrce,%d", version, time, cost);
		}
	}

	public static class BuyMissingEquipments extends ChangeEvent {
		public int missionId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,bme,%d", version, time, missionId);
		}
	}

	/**
	 * The flag is written as 1 or 0 after the expansion id.
	 */
	public static class AddExpansion extends ChangeEvent {
		public int expansionId;
		public boolean withFavor;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,ae,%d,%d", version, time, expansionId, withFavor?1:0);
		}
	}

	/**
	 * The cost follows the expansion id. There are no cell coordinates in this event.
	 */
	public static class FertilizeExpansion extends ChangeEvent {
		public int expansionId;
		public int fertilizeCost;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,fe,%d,%d", version, time, expansionId, fertilizeCost);
		}
	}

	public static class ClearCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,ccce,%d,%d,%d", version, time, x, z, itemId);
		}
	}

	/**
	 * Each increment is written as a signed int.
	 */
	public static class UseSkillPoint extends ChangeEvent {
		public int offenseNumIncrement;
		public int defenseNumIncrement;
		public int maxStaminaNumIncrement;
		public int maxEnergyNumIncrement;
		public int maxHealthNumIncrement;
		
		public String csv() {
			// The output order is offense, defense, energy, stamina, health. Energy comes before
			// stamina here, which differs from the field declaration order.
			return String.format(Locale.ENGLISH, "%d,%d,uspc,%d,%d,%d,%d,%d", 
                    version, time, offenseNumIncrement, defenseNumIncrement, 
                    maxEnergyNumIncrement, maxStaminaNumIncrement, maxHealthNumIncrement);
		}
	}
	
	public static class PerformAction extends ChangeEvent {
		public String action;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,pace,%s", version, time, action);
		}
	}
	
	public static class MicroTappable extends ChangeEvent {
		public int tappableId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,mtce,%d", version, time, tappableId);
		}
	}
	
	/**
	 * The citizen id comes after the x, z, itemId triple of the target cell.
	 */
	public static class MoveCitizen extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public int citizenId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,mci,%d,%d,%d,%d", version, time, x, z, itemId, citizenId);
		}
	}
	
	public static class MoveCitizenFromCellToCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public int citizenItemId;
		public int citizenId;
		public int newX;
		public int newZ;
		public int newItemId;
		public String name;
		
		public String csv() {
			// The source triple comes first, then the citizen's item id and id, then the
			// destination triple, and the name last. Because the name is unescaped and last, any
			// commas in it only add trailing fields.
			return String.format(Locale.ENGLISH, "%d,%d,mcfctcce,%d,%d,%d,%d,%d,%d,%d,%d,%s",
                    version, time, x, z, itemId, citizenItemId, citizenId, newX, newZ, newItemId, name);
		}
	}
	
	
	public static class SellCitizen extends ChangeEvent {
		public int citizenId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,fbci,%d", version, time, citizenId);
		}
	}
	
	/**
	 * changedName is the last field and is not escaped.
	 */
	public static class CitizenNameChange extends ChangeEvent {
		public int citizenId;
		public String changedName;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,cncce,%d,%s", 
                    version, time, citizenId, changedName);
		}
	}
	
	public static class TradeCitizenEgg extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,tcece,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class HarvestHabitatCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public long nowInMilliseconds;
		
		public String csv() {
			// nowInMilliseconds is a long timestamp written as a full decimal number. The shared
			// time field still appears second.
			return String.format(Locale.ENGLISH, "%d,%d,hh,%d,%d,%d,%d", 
                    version, time, x, z, itemId, nowInMilliseconds);
		}
	}
	
	/**
	 * citizenItemId follows the usual triple.
	 */
	public static class BuyCitizenToRoost extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public int citizenItemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,bctr,%d,%d,%d,%d", 
                    version, time, x, z, itemId, citizenItemId);
		}
	}
	
	public static class FertilizeContract extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public int fertilizeCost;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,fccc,%d,%d,%d,%d",
                    version, time, x, z, itemId, fertilizeCost);
		}
	}
	
	/**
	 * The layout matches FertilizeContract: the triple plus the cost, under a different tag.
	 */
	public static class FertilizeMetamorphosis extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public int fertilizeCost;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,fm,%d,%d,%d,%d", 
                    version, time, x, z, itemId, fertilizeCost);
		}
	}
	
	public static class FeedCitizen extends ChangeEvent {
		public int citizenId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,fcc,%d", version, time, citizenId);
		}
	}
	
	/**
	 * The layout matches MoveCell, source triple then destination triple, under its own tag.
	 */
	public static class UpgradeAndMoveCell extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		public int newX;
		public int newZ;
		public int newItemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,um,%d,%d,%d,%d,%d,%d",
                    version, time, x, z, itemId, newX, newZ, newItemId);
		}
	}
	
	/**
	 * The three foliage removal events share the x, z, itemId layout and differ only in their
	 * tags.
	 */
	public static class FoliageStartRemoval extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,fsrce,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class FoliageFertilizeRemoval extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,ffrce,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class FoliageCompleteRemoval extends ChangeEvent {
		public int x;
		public int z;
		public int itemId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,fcrce,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	/**
	 * packId is the only field after the tag.
	 */
	public static class BuyPack extends ChangeEvent {
		public int packId;
		
		public String csv() {
			return String.format(Locale.ENGLISH, "%d,%d,bpac,%d", version, time, packId);
		}
	}


	public static class CantAffordObject extends ChangeEvent {
		public PurchaseManager.PurchaseType type;
		public long cost;
		public int quantity;
		public String currency;
		public List<Integer> objectIds;
		
		public String csv() {
			// type is written with %s, which uses the enum's toString(). Example: version 3, time
			// 50, cost 200, quantity 1 and objectIds [7, 9] give
			// "3,50,cao,<type>,<currency>,200,1,7,9".
			String csvToReturn = String.format(Locale.ENGLISH, 
                    "%d,%d,cao,%s,%s,%d,%d",
					version, time, type, currency, cost, quantity);
			
			// objectIds must not be null, because the for-each loop throws on null. An empty list
			// ends the line after quantity.
			for (Integer i : objectIds)
				csvToReturn += "," + i;
			return csvToReturn;
		}
	}

	public static class CantAffordMultipleObjects extends ChangeEvent {
		public PurchaseManager.PurchaseType type;
		public String currency;
		public List<Integer> objectIds;
		public List<Integer> quantities;
		public List<Long> costs;
		
		public String csv() {
			// The header has only type and currency. Costs, quantities and ids follow as one comma
			// field per purchased object.
			String csvToReturn = String.format(Locale.ENGLISH,
                    "%d,%d,camo,%s,%s",
					version, time, type, currency);
			
			// for BUY_ALL_CONSTRUCTABLE the first object id is the constructable itself
			int idOffset = 0;
			// When this branch runs, objectIds needs at least one element, or get(0) throws.
			if (type == PurchaseManager.PurchaseType.BUY_ALL_CONSTRUCTABLE) {
				csvToReturn += "," + String.valueOf(objectIds.get(0));
				idOffset = 1;
			}
			
			// The loop is driven by costs, so quantities needs at least costs.size() entries and
			// objectIds needs costs.size() + idOffset entries. Otherwise get throws
			// IndexOutOfBoundsException. With empty costs, nothing is written after the header and
			// the optional leading id.
			for (int i=0; i<costs.size(); i++) {
				csvToReturn += "," + String.valueOf(costs.get(i));
				// '#' joins cost, quantity and id into one field. Example: type
				// BUY_ALL_CONSTRUCTABLE, ids [100, 5, 6], costs [10, 20] and quantities [1, 2]
				// append ",100,10#1#5,20#2#6".
				csvToReturn += "#" + String.valueOf(quantities.get(i));
				csvToReturn += "#" + String.valueOf(objectIds.get(i+idOffset));
			}
			return csvToReturn;
		}
	}
}
