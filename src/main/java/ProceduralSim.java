/*
 * Simulates a turn-based economy where units occupy 24 slots and each slot's output ramps up and
 * blends toward targets as it ages; per-turn totals drive fixed-point balance, income, reserve and
 * heat. advanceTurn sums the slot outputs, ages and expires units, updates the counters, tests the
 * configured event rules into an 8-entry queue, and returns the first queued event after popEvent
 * applies its effect. Unit data, event rules, scale factors and the random seed are static, so
 * every instance shares them, and each constructor call reallocates the unit table. readHeader
 * must fill the config before turns run, and saveState writes unit data, counters and slot data in
 * the order readTables reads them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ProceduralSim {
   // Money, income, reserve, commitment and heat are fixed-point values with 8 fractional bits.
   private int balance;
   private int income;
   private int reserve;
   private int commitment;
   private int heat;
   /**
    * Indexed by the tier from getTierLimit; index 0 is used while slot 6 is empty.
    */
   public static final int[] levelThresholds = new int[]{400, 700, 900, 1400, 2500};
   /**
    * Number of pending entries in eventTypes/eventArgs, kept first-in first-out and capped at 8.
    */
   private int queueSize;
   private int[] eventTypes;
   private int[] eventArgs;
   /**
    * Per rule: [0] kind, [1] weight used by event 13, [2] chance out of 65536, [3] a signed
    * parameter; the matching eventTargets row holds the type and arg queued when the rule fires.
    */
   private static int[][] eventRules;
   private static int[][] eventTargets;
   private static int seed;
   /**
    * One array reused by every popEvent call, so a returned pair is overwritten by the next
    * advanceTurn on any instance.
    */
   private static int[] result = new int[2];
   public boolean bonusGranted;
   /**
    * Per slot: [0] unit or -1 when empty, [1] age, [2] lifetime or -1 for permanent, [3] ramp
    * time, [4] blend time, [5] to [7] the start values interpolated by slotIncome, slotUpkeep and
    * slotCapacity.
    */
   private int[][] slots;
   public static int maxHealthCache;
   /**
    * Per unit: [0] cost, [1] slot, [2]/[4]/[6] start values, [3]/[5]/[7] targets, [8] ramp time,
    * [9] blend time, [10] lifetime spread, [11] expiry event type, [12] unlock flag.
    */
   private static short[][] unitData;
   /**
    * Config scales applied as value * scale >> 8, so 256 leaves a value unchanged.
    */
   private static int incomeScale;
   private static int reserveGainScale;
   private static int reserveDecayScale;
   private static int commitScale;
   private static int expenseScale;
   private static int baseline;
   private static final int[] slotIndices;
   public int lastIncome;
   public boolean warned;
   public boolean alarmed;
   public int actionPoints;
   private boolean spentThisTurn;
   /**
    * Income multiplier in tenths; 10 leaves income as computed.
    */
   private int speedLevel;
   /**
    * Four unit ids whose slot income is multiplied by the matching entry of weights.
    */
   private static int[] boostSlots;
   private int[] targetWeights;
   private int[] previousWeights;
   public int[] weights;
   private int turnStep;

   /**
    * The unit table is static, so constructing a new instance discards unit data loaded for any
    * earlier one.
    */
   public ProceduralSim(int initialSeed, int[] boostedUnits) {
      this.eventTypes = new int[8];
      this.eventArgs = new int[8];
      this.speedLevel = 10;
      unitData = new short[48][13];
      this.slots = new int[24][8];

      for(int slot = 24; --slot >= 0; this.slots[slot][0] = -1) {
         ;
      }

      seed = initialSeed;
      boostSlots = boostedUnits;
      this.targetWeights = new int[4];
      this.previousWeights = new int[4];
      this.weights = new int[4];
      this.rollWeights();
      // Two rolls leave both previousWeights and targetWeights random; weights itself stays zero
      // until the first advanceTurn blends it.
      this.rollWeights();
   }

   /**
    * Fills the static scales and event rules that advanceTurn relies on, so it must run before any
    * turn.
    */
   public static final int readHeader(DataInputStream in) throws IOException {
      int header = in.readShort();
      readConfig(in);
      return header + 2;
   }

   /**
    * Slot contents are not read here: after the counters, every slot is emptied and action points
    * are set to the maximum of 20.
    */
   public final void loadState(int recordSize, DataInputStream in) throws IOException {
      in.readShort();
      readUnitData(in);

      // skip may consume fewer bytes than asked, so the loop repeats until all recordSize * count
      // bytes are passed.
      for(int remaining = recordSize * in.readShort(); remaining > 0; remaining = (int)(remaining - in.skip(remaining))) {
         ;
      }

      this.readCounters(in);
      this.actionPoints = 20;

      for(int slot = 24; --slot >= 0; this.slots[slot][0] = -1) {
         ;
      }

   }

   public final void readTables(DataInputStream in) throws IOException {
      readUnitData(in);
      this.readCounters(in);
      this.readSlotData(in);
   }

   public final void saveState(DataOutputStream out) throws IOException {
      writeUnitData(out);
      this.writeCounters(out);
      this.writeSlotData(out);
   }

   public static final void unlock(int unit) {
      // Field 12 is written and read with the counters, so the unlock survives saveState and
      // readTables.
      unitData[unit][12] = 1;
   }

   public static final boolean isUnlocked(int unit) {
      return unitData[unit][12] != 0;
   }

   public final boolean hasItem(int unit) {
      // True only when the unit's own slot currently holds that unit, not some other unit sharing
      // the slot.
      return this.slots[unitData[unit][1]][0] == unit;
   }

   public final boolean canBuy(int unit) {
      // Thresholds are the fixed-point forms of the costs in deployUnit: 30000 << 8 = 7680000 and
      // 45000 << 8 = 11520000.
      if(unit == 126) {
         return this.balance >= 7680000;
      } else if(unit == 127) {
         return this.balance >= 11520000;
      } else {
         return this.balance >= unitData[unit][0] << 8;
      }
   }

   /**
    * Does not check canBuy; the cost is charged through adjustBalance, which stops the balance at
    * 0.
    */
   public final void deployUnit(int unit) {
      int cost;
      // Units 126 and 127 only charge their cost and touch no slot.
      if(unit == 126) {
         cost = 30000;
      } else if(unit == 127) {
         cost = 45000;
      } else {
         short[] data;
         short slot = (data = unitData[unit])[1];
         cost = data[0];
         int[] state = this.slots[slot];
         // Unit 38 on an occupied slot extends the running unit instead of replacing it.
         if(unit == 38 && state[0] != -1) {
            // Once past its ramp, the slot is rebased so its current income becomes the new start
            // and the remaining lifetime becomes the blend time.
            if(state[1] >= state[3]) {
               int currentIncome = this.slotIncome(slot) >> 8;
               // Age is chosen so the ramp reproduces current output: income 50, ramp 10, data[2]
               // 100 gives age 5, and 100 * 5 / 10 = 50.
               state[1] = currentIncome * data[8] / data[2];
               state[3] = state[1];
               state[4] = state[2] - state[1];
               state[5] = currentIncome;
               state[6] = this.slotUpkeep(21) >> 8;
               state[7] = this.slotCapacity(21) >> 8;
            }

            state[3] += data[8];
            state[4] += data[9];
            state[2] = state[3] + state[4];
            state[5] += data[2];
            state[6] += data[4];
            state[7] += data[6];
         } else {
            short rampTime = data[8];
            // Replacing a unit sets the new age so the ramp continues from the slot's present
            // output; an empty slot or a zero target starts at age 0.
            if(state[0] != -1) {
               // Units 41 and 42 match on upkeep instead of income.
               if(unit != 41 && unit != 42) {
                  short incomeTarget;
                  if((incomeTarget = data[2]) != 0) {
                     state[1] = (this.slotIncome(slot) >> 8) * rampTime / incomeTarget;
                  } else {
                     state[1] = 0;
                  }
               } else {
                  short upkeepTarget;
                  if((upkeepTarget = data[4]) != 0) {
                     state[1] = (this.slotUpkeep(slot) >> 8) * data[8] / upkeepTarget;
                  } else {
                     state[1] = 0;
                  }
               }
            } else {
               state[1] = 0;
            }

            state[0] = unit;
            short blendTime = data[9];
            short spread = data[10];
            state[3] = rampTime;
            state[4] = blendTime;
            // random(spread + 1) adds 0 to spread turns: ramp 10, blend 20, spread 5 gives a
            // lifetime of 30 to 35.
            state[2] = rampTime + blendTime + random(spread + 1);
            // A spread of -1 marks a permanent unit; random(0) above returns 0, so the random
            // part does not matter before the lifetime is overwritten.
            if(spread == -1) {
               state[2] = -1;
            }

            state[5] = data[2];
            state[6] = data[4];
            state[7] = data[6];
         }
      }

      this.adjustBalance(-cost);
   }

   public final int getTurnsLeft(int slot) {
      int[] state;
      int lifetime;
      // Permanent units report 1000 turns left.
      return (lifetime = (state = this.slots[slot])[2]) == -1?1000:lifetime - state[1];
   }

   public final int getEquipped(int slot, int index) {
      return this.slots[slot][index];
   }

   public static int getItemInfo(int unit, int index) {
      return unitData[unit][index];
   }

   /**
    * Runs one turn: totals, counters, event rules, weight blending, then returns the popped event
    * pair from the shared result array.
    */
   public final int[] advanceTurn() {
      int incomeSum = 0;
      int upkeepSum = 0;
      int capacitySum = 0;

      for(int slot = 0; slot < 24; ++slot) {
         int[] state;
         int unit;
         if((unit = (state = this.slots[slot])[0]) != -1) {
            short[] data;
            short blendTime = (data = unitData[unit])[9];
            short spread = data[10];
            short rampTime;
            // Units whose ramp, blend and spread are all zero neither contribute to the totals nor
            // age.
            if((rampTime = data[8]) != 0 || blendTime != 0 || spread != 0) {
               // Outputs are measured at the current age, before the increment below.
               incomeSum += this.slotIncome(slot);
               upkeepSum += this.slotUpkeep(slot);
               capacitySum += this.slotCapacity(slot);
               int age = state[1]++;
               int lifetime;
               // Expiry compares the pre-increment age, clears the slot and queues the unit's
               // expiry event with the unit id as its arg.
               if((lifetime = state[2]) >= 0 && age == lifetime) {
                  short expiryEvent = data[11];
                  state[0] = -1;
                  this.queueEvent(expiryEvent, unit);
               }
            }
         }
      }

      this.lastIncome = this.income;
      this.income = Math.max(0, incomeSum * incomeScale >> 8);
      if(this.speedLevel != 10) {
         // With speedLevel 12, an income of 1000 becomes 1200.
         this.income = this.income * this.speedLevel / 10;
      }

      int reserveDecay = this.reserve * reserveDecayScale >> 8;
      int reserveGain = this.income * reserveGainScale >> 8;
      this.reserve += reserveGain - reserveDecay;
      this.commitment = upkeepSum;
      int limit;
      // The tier threshold is shifted by 9, which is twice it in fixed point: threshold 400 gives
      // 204800, i.e. 800.0, as the cap on reserve plus commitment.
      if(this.reserve + this.commitment > (limit = this.getTierLimit() << 9)) {
         this.reserve = limit - this.commitment;
      }

      // The reserve never drops below 1.0 (256) after the cap.
      this.reserve = Math.max(this.reserve, 256);
      // The sum is added raw, then adjustBalance(0) clamps the balance to its range.
      this.balance += ((this.reserve + this.commitment) * commitScale >> 8) + capacitySum;
      this.adjustBalance(0);
      // baseline is subtracted from the fixed-point income as read, without shifting.
      int heatDelta = (this.income - baseline) * expenseScale >> 8;
      this.adjustHeat(heatDelta);
      // Because heat is capped at 50.0 below stage 8, the rule loop further down can only run at
      // stage 8 or later.
      if(MissionScreen.stage < 8 && this.heat > 12800) {
         this.heat = 12800;
      }

      // spendPoints sets the flag even when it refuses, so any spend attempt blocks this turn's
      // regeneration.
      if(!this.spentThisTurn) {
         this.actionPoints = Math.min(this.actionPoints + 1, 20);
      }

      this.spentThisTurn = false;
      this.warned = false;
      this.alarmed = false;
      if(this.heat > 12800) {
         for(int rule = 0; rule < eventRules.length; ++rule) {
            int[] condition = eventRules[rule];
            int[] target = eventTargets[rule];
            int kind;
            switch(kind = condition[0]) {
            case 0:
               int idleChance = condition[2];
               // The chance grows with spent points: 10 points left and chance 32768 give 16384,
               // about 25 percent.
               if(random(65536) < (20 - this.actionPoints) * idleChance / 20) {
                  this.queueEvent(target[0], target[1]);
               }
               break;
            case 1:
               int tierLimit = this.getTierLimit();
               int available = this.getAvailable();
               int tierUnit;
               if((tierUnit = this.slots[6][0]) != 15 && available > tierLimit && MissionScreen.stage >= 8) {
                  int deployed;
                  // Counts units 45, 46, 47 from the first and stops at the first one not
                  // deployed.
                  for(deployed = 0; deployed < 3 && this.hasItem(45 + deployed); ++deployed) {
                     ;
                  }

                  if(deployed < 3 && random(65536) < condition[2] * (available - tierLimit) / tierLimit) {
                     this.queueEvent(target[0], target[1]);
                  }
               }
               break;
            case 2:
               int growthChance = condition[2];
               int growthScale = condition[3];
               int growthRoll = random(65536);
               int growthThreshold;
               // A scale of 0 makes the threshold 65536, which random(65536) always beats, so the
               // rule always fires.
               if(growthScale == 0) {
                  growthThreshold = 65536;
               } else {
                  growthThreshold = (this.income - this.lastIncome) * growthChance / growthScale;
               }

               if(growthRoll < growthThreshold) {
                  // This kind only sets the flags, which were cleared above; nothing is queued.
                  this.alarmed |= target[0] == 15;
                  this.warned |= target[0] == 16;
               }
               break;
            case 6:
               int richChance = condition[2];
               int richBalance = condition[3];
               if(this.getBalance() >= richBalance && random(65536) < richChance) {
                  this.queueEvent(target[0], target[1]);
               }
               break;
            case 7:
               int poorChance = condition[2];
               int poorBalance = condition[3];
               if(this.getBalance() <= poorBalance && random(65536) < poorChance) {
                  this.queueEvent(target[0], target[1]);
               }
               break;
            case 8:
               if(MissionScreen.stage != 8) {
                  break;
               }

               int stockChance = condition[2];
               // Three times the full ramp, blend and spread of unit 45 is the age total at which
               // the chance reaches condition[2].
               int stockMax = 3 * (unitData[45][8] + unitData[45][9] + unitData[45][10]);
               int stockAge = 0;

               for(int index = 3; --index >= 0; ) {
                  short[] stockData = unitData[45 + index];
                  short stockSlot = stockData[1];
                  int[] stockState;
                  if((stockState = this.slots[stockSlot])[0] != -1) {
                     stockAge += stockState[1];
                  }
               }

               if(random(65536) < stockChance * stockAge / stockMax) {
                  this.queueEvent(target[0], target[1]);
               }
               break;
            case 9:
               if(this.slots[12][0] != -1) {
                  int guardChance = condition[2];

                  for(int index = 0; index < 3; ++index) {
                     short[] extraData = unitData[45 + index];
                     short extraSlot = extraData[1];
                     // The queued arg is the index 0 to 2 of the unit rather than the target's own
                     // arg.
                     if(this.slots[extraSlot][0] != -1 && this.getTurnsLeft(extraSlot) > 1 && random(65536) < guardChance) {
                        this.queueEvent(target[0], index);
                     }
                  }
               }
               break;
            case 10:
               int chance = condition[2];
               if(random(65536) < chance) {
                  this.queueEvent(target[0], target[1]);
               }
            }
         }
      }

      // rollWeights resets turnStep to 0, so the blend below restarts from the just-finished
      // targets.
      if(++this.turnStep == 45) {
         this.rollWeights();
      }

      // Blend the weights from the previous roll towards the current one over 45 turns.
      for(int index = 4; --index >= 0; this.weights[index] = this.previousWeights[index] + (this.targetWeights[index] - this.previousWeights[index]) * this.turnStep / 45) {
         ;
      }

      return this.popEvent();
   }

   private void queueEvent(int type, int arg) {
      // Events beyond the eighth pending one are dropped.
      if(this.queueSize < 8) {
         this.eventTypes[this.queueSize] = type;
         this.eventArgs[this.queueSize++] = arg;
      }

   }

   /**
    * Each weight is at most 255, so a boosted unit's income shrinks; a unit listed several times
    * in boostSlots is scaled once per listing.
    */
   private int slotIncome(int slot) {
      int value = this.interpolate(slot, 5, 3);
      int unit = this.slots[slot][0];

      for(int index = 4; --index >= 0; ) {
         if(unit == boostSlots[index]) {
            value = value * this.weights[index] >> 8;
         }
      }

      return value;
   }

   private int slotUpkeep(int slot) {
      return this.interpolate(slot, 6, 5);
   }

   private int slotCapacity(int slot) {
      return this.interpolate(slot, 7, 7);
   }

   public final int getAvailable() {
      // Sum of reserve and commitment in whole units.
      return this.reserve + this.commitment >> 8;
   }

   public final int getScore() {
      return this.heat >> 8;
   }

   private int getTierLimit() {
      // Units 12 to 15 in slot 6 give tiers 1 to 4; an empty slot gives tier 0.
      int tier = 0;
      int unit;
      if((unit = this.slots[6][0]) != -1) {
         tier = unit - 12 + 1;
      }

      return levelThresholds[tier];
   }

   public final int getHealth() {
      return Math.min(this.income >> 8, getMaxHealth());
   }

   /**
    * Sum over slots of the highest field 3 among units assigned to each slot.
    */
   public static final int getMaxHealth() {
      // Computed once from unit data and kept; a total of 0 is recomputed on every call.
      if(maxHealthCache == 0) {
         int[] best = new int[24];

         int index;
         // The highest income target (field 3) per slot is kept; the result is the sum of those.
         for(index = 48; --index >= 0; best[unitData[index][1]] = Math.max(best[unitData[index][1]], unitData[index][3])) {
            ;
         }

         for(index = 24; --index >= 0; maxHealthCache += best[index]) {
            ;
         }
      }

      return maxHealthCache;
   }

   public final int getIncomeRatio() {
      // Income in tenths of last turn's: 150 after 100 gives 15; no growth or a zero previous
      // income gives -1.
      return this.income - this.lastIncome <= 0 | this.lastIncome == 0?-1:this.income * 10 / this.lastIncome;
   }

   public final int getBalance() {
      return this.balance >> 8;
   }

   /**
    * amount is whole units; the balance stays within 0 and 999999.0 (255999744).
    */
   public final void adjustBalance(int amount) {
      this.balance = Math.max(this.balance + (amount << 8), 0);
      this.balance = Math.min(this.balance, 255999744);
   }

   /**
    * amount is already fixed point; heat stays within 0 and 99999.0 (25599744).
    */
   private void adjustHeat(int amount) {
      this.heat = Math.max(this.heat + amount, 0);
      this.heat = Math.min(this.heat, 25599744);
   }

   public final boolean spendPoints(int cost) {
      this.spentThisTurn = true;
      if(this.actionPoints >= cost) {
         this.actionPoints -= cost;
         return true;
      } else {
         return false;
      }
   }

   // Linear congruential step; returns a value in [0, bound).
   public static final int random(int bound) {
      seed = -1644122275 * seed - 1644122275;
      // The low 16 bits times bound, shifted down 16, give a value below bound for any bound from
      // 1 to 65536.
      return bound * (seed & '\uffff') >>> 16;
   }

   public static final void setSeed(int value) {
      seed = value;
   }

   public final void applyCommand(int command, int variant) {
      switch(command) {
      case 42:
         // Adds 200.0 heat, then falls through to the break.
         this.adjustHeat(51200);
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 50:
      case 53:
      default:
         break;
      case 48:
         for(int unit = 48; --unit >= 0; unlock(unit)) {
            ;
         }

         // Sets 1000000.0, above the usual cap; the deployUnit calls below charge their costs
         // through adjustBalance, which clamps the result.
         this.balance = 256000000;
         this.deployUnit(2);
         this.deployUnit(8);
         this.deployUnit(9);
         this.deployUnit(10);
         this.deployUnit(11);
         this.deployUnit(15);
         this.deployUnit(19);
         this.deployUnit(29);
         this.deployUnit(39);
         this.deployUnit(40);
         this.deployUnit(41);
         this.deployUnit(42);
         this.deployUnit(22);
         this.deployUnit(23);
         this.deployUnit(21);
         this.deployUnit(20);
         if(variant == 0) {
            this.deployUnit(3);
         } else if(variant == 1) {
            this.deployUnit(4);
         } else {
            this.deployUnit(5);
         }

         MissionScreen.stage = 8;
         MissionScreen.repaintNeeded = true;
         MissionScreen.updateMusic();
         return;
      case 49:
         // Has no upper bound; command 51 lowers it but never below 10.
         ++this.speedLevel;
         return;
      case 51:
         if(this.speedLevel > 10) {
            --this.speedLevel;
            return;
         }
         break;
      case 52:
         // Integer division: a reserve under 10 in raw fixed point is unchanged.
         this.reserve += this.reserve / 10;
         return;
      case 54:
         this.reserve -= this.reserve / 10;
         return;
      case 55:
         this.adjustBalance(10000);
         return;
      case 57:
         this.adjustBalance(-10000);
      }

   }

   public final void removeUnit(int unit) {
      // Empties the unit's slot whatever unit currently occupies it.
      this.slots[unitData[unit][1]][0] = -1;
   }

   public final void resetSlots() {
      this.reserve = 256;

      // Removes units 47, 46 and 45 in that order.
      for(int unit = 48; --unit >= 45; this.removeUnit(unit)) {
         ;
      }

      this.slots[11][0] = -1;
      this.slots[13][0] = -1;
      this.slots[12][0] = -1;
   }

   public final void evictRandomSlots() {
      int occupied = 0;

      // Only the slots listed in slotIndices, 0 to 7, are candidates.
      for(int index = slotIndices.length; --index >= 0; occupied += this.slots[slotIndices[index]][0] != -1?1:0) {
         ;
      }

      int evictions = 3;
      if(occupied < 3) {
         evictions = occupied;
      }

      for(int remaining = evictions; --remaining >= 0; ) {
         // Each eviction picks among the slots still occupied, so no slot is chosen twice.
         int pick = random(occupied--);
         int chosen = 0;
         int seen = 0;

         // Finds the pick-th occupied slot counting from 0: with slots 1, 4, 6 occupied, pick 1
         // stops at slot 4.
         for(int index = 0; seen <= pick; ++index) {
            if(this.slots[slotIndices[index]][0] != -1) {
               ++seen;
               chosen = index;
            }
         }

         int slot = slotIndices[chosen];
         this.slots[slot][0] = -1;
      }

   }

   /**
    * Removes the oldest queued event, applies its effect and reports it; type -1 means no event or
    * one that was suppressed.
    */
   private final int[] popEvent() {
      int type = -1;
      int arg = 0;
      if(this.queueSize > 0) {
         type = this.eventTypes[0];
         arg = this.eventArgs[0];
         --this.queueSize;

         // Shifts the remaining entries down one place to keep first-in first-out order.
         for(int index = 0; index < this.queueSize; ++index) {
            this.eventTypes[index] = this.eventTypes[index + 1];
            this.eventArgs[index] = this.eventArgs[index + 1];
         }

         switch(type) {
         case 1:
            boolean spawned = false;
            // Deploys the first of units 45 to 47 not yet present, paying its cost; if slot 12 is
            // occupied or all three are present, the event becomes -1.
            if(this.slots[12][0] == -1) {
               arg = -1;

               for(int extra = 0; extra < 3; ++extra) {
                  if(!this.hasItem(45 + extra)) {
                     this.deployUnit(45 + extra);
                     spawned = true;
                     arg = extra;
                     break;
                  }
               }
            }

            if(!spawned) {
               type = -1;
            }
            break;
         case 2:
         case 14:
            int occupied = 0;

            for(int index = slotIndices.length; --index >= 0; occupied += this.slots[slotIndices[index]][0] != -1?1:0) {
               ;
            }

            // arg reports the removed unit, or -1 when no slot in slotIndices was occupied.
            arg = -1;
            if(occupied > 0) {
               int pick = random(occupied);
               int chosen = 0;
               int seen = 0;

               for(int index = 0; seen <= pick; ++index) {
                  if(this.slots[slotIndices[index]][0] != -1) {
                     ++seen;
                     chosen = index;
                  }
               }

               int slot = slotIndices[chosen];
               arg = this.slots[slot][0];
               this.slots[slot][0] = -1;
            }
            break;
         case 5:
            this.adjustBalance(arg);
            break;
         case 7:
            this.adjustBalance(-arg);
            break;
         case 8:
         case 9:
            // Suppressed unless missionIndex is at least 2 and encounterTimer is at least 300000.
            if(MissionScreen.missionIndex < 2 || MissionScreen.encounterTimer < 300000) {
               type = -1;
            }
            break;
         case 10:
            this.removeUnit(45);
            this.removeUnit(46);
            this.removeUnit(47);
            break;
         case 13:
            int totalWeight = 0;

            for(int rule = eventRules.length; --rule >= 0; totalWeight += eventRules[rule][1]) {
               ;
            }

            // Picks a rule in proportion to its weight; the chosen rule's target is queued and
            // comes out on a later call, while this call still reports type 13.
            int roll = random(totalWeight);
            int cumulative = 0;

            for(int rule = 0; rule < eventRules.length; ++rule) {
               int weight = eventRules[rule][1];
               if(cumulative < roll && cumulative + weight >= roll) {
                  int[] target = eventTargets[rule];
                  this.queueEvent(target[0], target[1]);
                  break;
               }

               cumulative += weight;
            }
         }
      }

      // Written into the shared static array, which is returned to the caller.
      result[0] = type;
      result[1] = arg;
      return result;
   }

   private static void readConfig(DataInputStream in) throws IOException {
      // Stream order: six unsigned scales, a rule count, then per rule three unsigned fields, one
      // signed field and two unsigned target values.
      incomeScale = in.readUnsignedShort();
      reserveGainScale = in.readUnsignedShort();
      reserveDecayScale = in.readUnsignedShort();
      commitScale = in.readUnsignedShort();
      expenseScale = in.readUnsignedShort();
      baseline = in.readUnsignedShort();
      short count = in.readShort();
      eventRules = new int[count][4];
      eventTargets = new int[count][2];

      for(int rule = 0; rule < count; ++rule) {
         for(int field = 0; field < 4; ++field) {
            if(field == 3) {
               eventRules[rule][3] = in.readShort();
            } else {
               eventRules[rule][field] = in.readUnsignedShort();
            }
         }

         eventTargets[rule][0] = in.readUnsignedShort();
         eventTargets[rule][1] = in.readUnsignedShort();
      }

   }

   private static void readUnitData(DataInputStream in) throws IOException {
      // Reads fields 0 to 11 only; the unlock flag in field 12 comes from readCounters.
      for(int unit = 0; unit < 48; ++unit) {
         for(int field = 0; field < 12; ++field) {
            unitData[unit][field] = in.readShort();
         }
      }

   }

   private static void writeUnitData(DataOutputStream out) throws IOException {
      for(int unit = 0; unit < 48; ++unit) {
         for(int field = 0; field < 12; ++field) {
            out.writeShort(unitData[unit][field]);
         }
      }

   }

   /**
    * Restores the unlock flags and balance, income, reserve and heat; commitment is not stored and
    * is rebuilt on the next advanceTurn.
    */
   private final void readCounters(DataInputStream in) throws IOException {
      for(int unit = 0; unit < 48; ++unit) {
         for(int field = 0; field < 1; ++field) {
            unitData[unit][12 + field] = in.readShort();
         }
      }

      this.balance = in.readInt();
      this.income = in.readInt();
      this.reserve = in.readInt();
      this.heat = in.readInt();
   }

   private final void writeCounters(DataOutputStream out) throws IOException {
      for(int unit = 0; unit < 48; ++unit) {
         for(int field = 0; field < 1; ++field) {
            out.writeShort(unitData[unit][12 + field]);
         }
      }

      out.writeInt(this.balance);
      out.writeInt(this.income);
      out.writeInt(this.reserve);
      out.writeInt(this.heat);
   }

   private final void readSlotData(DataInputStream in) throws IOException {
      for(int slot = 0; slot < 24; ++slot) {
         for(int field = 0; field < 8; ++field) {
            this.slots[slot][field] = in.readShort();
         }
      }

   }

   private final void writeSlotData(DataOutputStream out) throws IOException {
      for(int slot = 0; slot < 24; ++slot) {
         for(int field = 0; field < 8; ++field) {
            out.writeShort(this.slots[slot][field]);
         }
      }

   }

   // Ramps up from zero over the ramp time, then blends from the start value to the unit's target.
   private final int interpolate(int slot, int startIndex, int targetIndex) {
      int[] state = this.slots[slot];
      int start = state[startIndex];
      short target = unitData[state[0]][targetIndex];
      int rampTime = state[3];
      int age = state[1];
      int blendTime = state[4];
      // Start 100, target 200, ramp 10, blend 20: age 5 gives 50.0, age 20 gives 100 + 10 * 100 /
      // 20 = 150.0, age 30 or more gives 200.0; a blend of 0 never divides since the target branch
      // applies once age reaches the ramp.
      return age < rampTime?(start * age << 8) / rampTime:(age >= rampTime + blendTime?target << 8:(start << 8) + (((age - rampTime) * (target - start) << 8) / blendTime));
   }

   /**
    * Moves the current targets into previousWeights and draws new ones starting from a random
    * index, each below what is left of 256, so the four new targets sum to at most 255.
    */
   private final void rollWeights() {
      int remaining = 256;
      int offset = random(4);

      for(int index = 4; --index >= 0; remaining -= this.targetWeights[(index + offset) % 4]) {
         this.previousWeights[(index + offset) % 4] = this.targetWeights[(index + offset) % 4];
         this.targetWeights[(index + offset) % 4] = random(remaining);
      }

      this.turnStep = 0;
   }

   public final void grantBonus() {
      this.bonusGranted = true;
      // Adds 3000.0 heat (768000 = 3000 << 8), clamped by adjustHeat.
      this.adjustHeat(768000);
   }

   static {
      slotIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
   }
}
