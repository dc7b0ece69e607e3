/*
 * Maps each quest task type to a fixed integer code and back. Codes are grouped in bands by
 * family, such as item tasks 10 to 14, contract tasks 20 to 23 and animal tasks 140 to 144.
 * valueOf(int) turns a stored or received number into a constant, and valueOf(QuestTaskType) or
 * value() gives the number back.
 */
package com.belratix.dolphin.model;

import java.util.EnumSet;

public enum QuestTaskType 
{
    ItemGain(10),
        
    ItemHave(11),
    
    ItemPlace(12),

    ItemUpgrade(13),

    OnBoardCompleteItemHave(14),
    
    ContractStart(20),
    
    ContractHarvest(21),

    ContractMastery(22),
    
    ContractHarvestUnique(23),
    
    WaterNeighbor(30),
    
    Water(31),
    
    VisitNeighbor(40),

    VisitCommunity(41),

    GiftSend(50),
    
    GiftReceive(51),
    
    GiftRequest(52),
    
    // user profile quests
    UserHaveName(60),
    
    UserHaveS8Id(61),
    
    UserFbConnect(62),
    
    UserHaveXP(63),
    
    // stat quests    
    StatKarma(70),
    
    StatRating(71),
    
    StatOffense(72),
    
    StatDefense(73),
    
    // expansion quests
    Expand(80),
    
    ExpandBlock(81),
    
    Fertilize(90),
    
    // spending quests
    SpendCoins(100),
    
    SpendItems(101),
    
    
    NeighborHave(110),
    
    NeighborInvite(111),
    
    AvatarChange(120),
    
    DailyBonus(130),

    // animal quests
    AnimalFeed(140),
    AnimalBreedStart(141),
    AnimalBreedFinish(142),
    AnimalCrossbreedStart(143),
    AnimalCrossbreedFinish(144),

    // install, level up and login quests
    InstallBinary(150),
    LevelUpBinary(151),
    LoginBinary(152),


    // fight quests
    FightVictory(160),
    FightRob(161),
    FightHitlistKill(162),

    DepositCoins(170),
        
    // mission quests
    MissionStart(180),
    MissionFinish(181),

    CollectMicrotappable(190),

    CitizenGain(191),
    CitizenMove(192),
    CitizenLevel(193),
    ClearFoliage(194),

    CitizenCompleteEvolution(195),
    
    PopulationHave(196),
        
    SpecificCitizenToFunRoom(200);

   
    /**
     * Numeric code for this type; no two constants share a code, so the int lookup below can match
     * at most one constant.
     */
    private int value;
    
    QuestTaskType(int value)
    {
        this.value = value;
    }
    
    public int value()
    {
        return value;
    }
    
    /**
     * Scans every constant in declaration order and returns the one whose code equals typeValue; a
     * code with no constant, such as 15, yields null, so callers parsing numbers must handle a
     * null type.
     */
    public static QuestTaskType valueOf(int typeValue)
    {
        EnumSet<QuestTaskType> all = EnumSet.allOf(QuestTaskType.class);
        
        for (QuestTaskType type : all)
        {
            if (type.value() == typeValue)
                return type;
        }
        return null;
    }
    
    /**
     * Static form of value(): ItemPlace gives 12, SpendCoins gives 100.
     */
    public static int valueOf(QuestTaskType type)
    {
        return type.value;
    }
}
