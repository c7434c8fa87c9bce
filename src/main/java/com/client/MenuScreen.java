package com.client;

import javax.microedition.lcdui.Graphics;
import unnamed.Billing;
import unnamed.Gfx;

public final class MenuScreen {

   private static byte screenState;
   public static int scrollOffset;
   private byte selectedIndex;
   private byte selectedMember;
   private byte toggleValue;
   private static byte menuCursor;
   private byte slotIndex;
   private byte subScroll;
   public static byte skillCursor;
   private byte savedIndex;
   public static int sellScroll;
   private boolean pendingItemUse;
   private int helpScroll;
   private int taskIndex;
   private int mainIndex;
   private int saveSlot;
   private int shopState;
   private int shopIndex;
   private int unitPrice;
   private int maxCount;
   private int confirmIndex;
   private int quantity;
   private static String[] messageLines;
   private static boolean messageShown;
   private static String messageText;
   private int upgradeCost;
   private int goldCost;
   private String[] helpItems = new String[]{"游戏帮助", "", "上:上键/2", "下:下键/8", "左:左键/4", "右:右键/6", "确定:确定/5", "取消:右软键"};
   private static int scrollTick;
   private static int loadingOffset;


   public static void setScreenState(byte state) {
      screenState = state;
   }

   /**
    * Draws at most three rows of entries with an id and count of at least zero. Entries can be
    * limited to one category or type (limitLevel -1 shows all), and in mode 1 to items the
    * selected fighter can equip. The cursor row is highlighted and its description scrolls below.
    */
   private void drawSelectableList(Graphics g, String[] names, short[][] data, int limitType, int limitLevel, boolean categoryMode, int mode, int detailX, int iconX, int startY, int cursor) {
      int drawRow = 0;
      int skipped = 0;
      drawColumnHeaders(g, mode != 0 && mode != 1?3:0, startY);
      int drawY = startY + GameCanvas.lineHeight;
      // mode 1 lists only what the selected fighter can equip
      boolean checkEquippable = mode == 1;

      for(int i = 0; i < names.length; ++i) {
         if(i < data.length && data[i][0] >= 0 && data[i][1] >= 0) {
            // categoryMode chooses whether limitLevel is compared with the item's category or its
            // type.
            if(limitLevel == -1 || limitLevel == (categoryMode?ItemTable.getCategory(data[i][0]):ItemTable.getType(data[i][0]))) {
               if(!checkEquippable || ItemTable.canEquip(data[i][0], GameCanvas.activeFighters[this.selectedIndex].jobType)) {
                  // The first scrollOffset entries that pass the limits are scrolled out of view.
                  if(skipped++ < scrollOffset) {
                     continue;
                  }

                  if(cursor == drawRow) {
                     Gfx.fillRect(g, '\uffff', 104, drawY + drawRow * GameCanvas.lineHeight, 112, GameCanvas.lineHeight);
                  }

                  Gfx.drawString(g, names[data[i][0]], detailX, drawY + drawRow * GameCanvas.lineHeight, cursor == drawRow?16711680:16777215);
                  int value;
                  // Mode 0 and 1 show the count, mode 2 the buy price, and mode 3 half the price,
                  // which is the sell value.
                  switch(mode) {
                  case 0:
                  case 1:
                     value = data[i][1];
                     break;
                  case 2:
                     value = ItemTable.getPrice(data[i][0]);
                     break;
                  case 3:
                     value = ItemTable.getPrice(data[i][0]) / 2;
                     break;
                  default:
                     value = 0;
                  }

                  Gfx.drawString(g, value + "", iconX, drawY + drawRow * GameCanvas.lineHeight, 16777215);
                  // Rows 0 to 2 are drawn, and the third row ends the loop.
                  if(drawRow >= 2) {
                     break;
                  }

                  ++drawRow;
               }
            }
         }
      }

      // A description is shown only when the cursor and scroll point at a position of zero or
      // more.
      if(cursor + scrollOffset > -1) {
         drawScrollingText(g, ItemTable.getDescription((int)ItemTable.findSlotAt(data, cursor + scrollOffset, limitLevel, categoryMode, GameCanvas.activeFighters[this.selectedIndex].jobType)));
      }

   }

   /**
    * Draws the pause-menu page chosen by screenState, then overlays any pending one-line message
    * so it stays on top of every page.
    */
   public final void drawScreen(Graphics g, GameCanvas canvas) {
      Gfx.drawPanel(g, 96, 56, 8, 8);
      int cursor;
      // States 0 to 36 belong to the in-game menu and 100 to 106 to the title-screen flow. States
      // 1 to 6 match tab index + 1, so they must stay in that order.
      switch(screenState) {
      case 0:
         cursor = menuCursor & 255;
         String[] tabs = new String[]{"属性", "装备", "技能", "道具", "任务", "系统"};
         Gfx.fillRect(g, '\uffff', 104, 62 + GameCanvas.lineHeight * cursor, 112, GameCanvas.lineHeight);

         for(int i = 0; i < tabs.length; ++i) {
            Gfx.drawString(g, tabs[i], 160, 62 + GameCanvas.lineHeight * i, cursor == i?16711680:16777215, 17);
         }
         break;
      case 1:
         GameCanvas.drawFighter(g, GameCanvas.activeFighters[this.selectedIndex], 104, 64, 0, false);
         Gfx.drawString(g, GameCanvas.activeFighters[this.selectedIndex].stats[17] + "级", 160, 64, 16777215);
         Gfx.drawString(g, "经验：" + (GameCanvas.activeFighters[this.selectedIndex].stats[18] - GameCanvas.activeFighters[this.selectedIndex].stats[19]) + "/" + (GameCanvas.activeFighters[this.selectedIndex].stats[20] - GameCanvas.activeFighters[this.selectedIndex].stats[19]), 104, 64 + GameCanvas.lineHeight, 16777215);
         Gfx.drawString(g, "血:" + GameCanvas.activeFighters[this.selectedIndex].stats[1] + "/" + GameCanvas.activeFighters[this.selectedIndex].getMaxHp(), 128, 64 + (GameCanvas.lineHeight << 1), 16777215);
         Gfx.drawString(g, "气:" + GameCanvas.activeFighters[this.selectedIndex].stats[5] + "/" + GameCanvas.activeFighters[this.selectedIndex].getMaxMp(), 128, 64 + GameCanvas.lineHeight * 3, 16777215);
         Gfx.drawString(g, "攻:" + GameCanvas.activeFighters[this.selectedIndex].getAttack(), 116, 64 + (GameCanvas.lineHeight << 2), 16777215);
         Gfx.drawString(g, "防:" + GameCanvas.activeFighters[this.selectedIndex].getDefense(), 116, 64 + GameCanvas.lineHeight * 5, 16777215);
         Gfx.drawString(g, "闪:" + GameCanvas.activeFighters[this.selectedIndex].getMagic(), 168, 64 + (GameCanvas.lineHeight << 2), 16777215);
         Gfx.drawString(g, "暴:" + GameCanvas.activeFighters[this.selectedIndex].getResist(), 168, 64 + GameCanvas.lineHeight * 5, 16777215);
         drawBottomIcons(g);
         break;
      case 2:
         drawUpgradePanel(g, GameCanvas.activeFighters[this.selectedIndex], this.slotIndex);
         break;
      case 3:
         drawSkillList(g, GameCanvas.activeFighters[this.savedIndex], 64, skillCursor, false, true);
         Gfx.drawString(g, "修为点:", 138, 290, 16777215);
         Gfx.drawString(g, GameCanvas.activeFighters[this.savedIndex].stats[21] + "", 138 + GameCanvas.font.stringWidth("修为点:"), 294, 16777215);
         drawBottomIcons(g);
         break;
      case 4:
         this.drawSellList(g, 104, 64, 1, sellScroll);
         drawBottomIcons(g);
         g.setColor(16711680);
         g.drawString("按0键得8888金币", 160, 240, 33);
         break;
      case 5:
         Gfx.drawString(g, "任务名称", 104, 64, 16777215);
         Gfx.drawString(g, MissionTable.missionNames[MissionTable.missionCount], 104, 84, 16711680);
         drawBottomIcons(g);
         break;
      case 6:
         drawMainMenu(g, this.mainIndex);
         break;
      case 8:
         cursor = this.selectedIndex & 255;
         Gfx.fillRect(g, '\uffff', 104, 84 + GameCanvas.lineHeight * cursor, 112, GameCanvas.lineHeight);

         for(int i = 0; i < GameCanvas.partySize; ++i) {
            GameCanvas.drawFighter(g, GameCanvas.activeFighters[i], 160, 84 + GameCanvas.lineHeight * i, 17, i == cursor);
         }

         Gfx.drawString(g, "金钱：" + ItemTable.getGold(), 160, 176, 16777215, 33);
         drawBottomIcons(g);
         break;
      case 10:
         drawUpgradePanel(g, GameCanvas.activeFighters[this.selectedIndex], this.slotIndex);
         drawOptionMenu(g, "请选择", new String[]{"更换装备", "卸下装备"}, this.toggleValue);
         break;
      case 11:
         drawUpgradePanel(g, GameCanvas.activeFighters[this.selectedIndex], this.slotIndex);
         drawUpgradeConfirm(g, GameCanvas.activeFighters[this.selectedIndex], this.toggleValue);
         break;
      case 13:
         drawSelectableList(g, ItemTable.itemNames, ItemTable.inventory, 0, this.slotIndex, false, 1, 104, 184, 64, this.subScroll & 255);
         drawBottomIcons(g);
         break;
      case 19:
         drawPartyMenu(g, this.selectedMember);
         break;
      case 21:
         drawListMenu(g, this.saveSlot);
         Gfx.drawString(g, "保存游戏", 160, 62, 16777215, 17);
         break;
      case 22:
         drawListMenu(g, this.saveSlot);
         Gfx.drawString(g, "保存游戏", 160, 62, 16777215, 17);
         Gfx.drawPanel(g, 112, 116, 6, 3);
         Gfx.drawString(g, "存档成功", 160, 132, 16777215, 17);
         break;
      case 23:
      case 101:
         drawListMenu(g, this.saveSlot);
         Gfx.drawString(g, "读取游戏", 160, 62, 16777215, 17);
         break;
      case 25:
         drawMainMenu(g, this.mainIndex);
         drawOptionMenu(g, "音乐开关", new String[]{"开", "关"}, this.toggleValue);
         break;
      case 35:
         Gfx.drawString(g, "任务说明", 104, 64, 16777215);
         drawMessageLines(g, 104, 84);
         drawBottomIcons(g);
         break;
      case 36:
      case 102:
         drawHelp(g);
         break;
      case 100:
         canvas.drawTitle(g);
         break;
      case 103:
         drawAbout(g);
         break;
      case 104:
         canvas.drawTitle(g);
         drawOptionMenu(g, "音乐开关", new String[]{"开", "关"}, this.toggleValue);
         break;
      case 105:
         Gfx.fillRect(g, 0, 0, 0, 320, 240);
         Gfx.drawString(g, "是否退出游戏", 160, 120, 16777215, 17);
         Gfx.drawString(g, "是", 0, 238, 16777215, 36);
         Gfx.drawString(g, "否", 320, 238, 16777215, 40);
         break;
      case 106:
         drawPromoScreen(g);
      }

      drawMessage(g);
   }

   private static void drawBackground(Graphics g, int x, int y, int w, int h) {
      Gfx.fillRect(g, 0, 0, 0, 320, 240);
   }

   /**
    * Lists the four equipment slots, highlights selectedSlot and scrolls that item's description.
    * selectedSlot must be 0 to 3.
    */
   private void drawUpgradePanel(Graphics g, BattleActor actor, int selectedSlot) {
      Gfx.fillRect(g, '\uffff', 104, 64 + GameCanvas.lineHeight * selectedSlot, 112, GameCanvas.lineHeight);

      for(int i = 0; i < 4; ++i) {
         Gfx.drawString(g, ItemTable.getName((int)actor.equipSlots[i]), 112, 64 + GameCanvas.lineHeight * i, selectedSlot == i?16711680:16777215);
      }

      drawScrollingText(g, ItemTable.getDescription((int)actor.equipSlots[selectedSlot]));
      drawBottomIcons(g);
   }

   private void drawUpgradeConfirm(Graphics g, BattleActor actor, int selectedOption) {
      drawBackground(g, 0, 0, 320, 240);
      Gfx.drawString(g, "升级所需", 160, 104, 16777215, 17);
      // Each line shows the cost against the amount available, for example 50/120 cultivation.
      Gfx.drawString(g, "修为：" + this.upgradeCost + "/" + actor.stats[21], 104, 104 + GameCanvas.lineHeight, 16777215);
      Gfx.drawString(g, "金钱：" + this.goldCost + "/" + ItemTable.getGold(), 104, 104 + GameCanvas.lineHeight * 2, 16777215);
      String[] yesNo = new String[]{"是", "否"};
      int baseY = 104 + GameCanvas.lineHeight * 3;
      Gfx.fillRect(g, '\uffff', 0, baseY + selectedOption * GameCanvas.lineHeight, 320, GameCanvas.lineHeight);

      for(int i = 0; i < yesNo.length; ++i) {
         Gfx.drawString(g, yesNo[i], 160, baseY + i * GameCanvas.lineHeight, i == selectedOption?16711680:16777215, 17);
      }

      g.setColor(16711680);
      g.drawString("按0键升至满级", 160, 240, 33);
   }

   public final void drawSellList(Graphics g, int h, int n, int category, int selectedIndex) {
      drawSelectableList(g, ItemTable.itemNames, ItemTable.inventory, 0, category, true, 0, 104, 196, 64, selectedIndex);
   }

   /**
    * Draws up to three skills starting at scrollOffset and highlights row cursor. Locked or
    * zero-level skills are skipped unless showCosts is set.
    */
   public static void drawSkillList(Graphics g, BattleActor target, int top, int cursor, boolean showCosts, boolean showAvailable) {
      int row = 0;
      drawColumnHeaders(g, showAvailable?1:2, top);
      int drawY = top + GameCanvas.lineHeight;

      for(int index = scrollOffset; index < target.skills.length; ++index) {
         if((target.isSkillLocked(index) || target.skills[index][1] == 0) && !showCosts) {
            continue;
         }

         if(cursor == row) {
            Gfx.fillRect(g, '\uffff', 104, drawY + GameCanvas.lineHeight * row, 112, GameCanvas.lineHeight);
         }

         Gfx.drawString(g, SkillTable.skillNames[target.skills[index][0]], 104, drawY + GameCanvas.lineHeight * row, row == cursor?16711680:16777215);
         Gfx.drawString(g, SkillTable.getCost(target.skills[index]) + "", 180, drawY + GameCanvas.lineHeight * row, 16777215);
         if(row >= 2) {
            break;
         }

         ++row;
      }

      // The description is shown only when at least one skill counts, so pickSkill is never asked
      // for an empty list.
      if(target.countSkills(showCosts) > 0) {
         int skillIndex = target.pickSkill(cursor + scrollOffset, showCosts);
         drawScrollingText(g, SkillTable.getDescription(target.skills[skillIndex]));
      }

   }

   private void drawOptionMenu(Graphics g, String title, String[] items, int selectedIndex) {
      drawBackground(g, 0, 0, 320, 240);
      Gfx.drawString(g, title, 160, 76, 16777215, 17);
      int startY = 60 + (GameCanvas.lineHeight << 1);
      startY += 12;
      Gfx.fillRect(g, '\uffff', 0, startY + selectedIndex * GameCanvas.lineHeight, 320, GameCanvas.lineHeight);

      for(int i = 0; i < items.length; ++i) {
         Gfx.drawString(g, items[i], 160, startY + i * GameCanvas.lineHeight, i == selectedIndex?16711680:16777215, 17);
      }

   }

   private static void drawMainMenu(Graphics g, int selectedIndex) {
      byte selectedIdx = (byte)(selectedIndex & 255);
      String[] menuItems = new String[]{"存储游戏", "读取游戏", "音乐开关", "游戏帮助", "退出游戏"};
      Gfx.fillRect(g, '\uffff', 104, 76 + GameCanvas.lineHeight * selectedIdx, 112, GameCanvas.lineHeight);

      for(int i = 0; i < 5; ++i) {
         Gfx.drawString(g, menuItems[i], 160, 76 + GameCanvas.lineHeight * i, selectedIdx == i?16711680:16777215, 17);
      }

      drawBottomIcons(g);
   }

   private static void drawListMenu(Graphics g, int selectedIdx) {
      Gfx.fillRect(g, '\uffff', 104, 92 + GameCanvas.lineHeight * selectedIdx, 112, GameCanvas.lineHeight);

      for(int i = 0; i < GameCanvas.saveSlotNames.length; ++i) {
         Gfx.drawString(g, GameCanvas.saveSlotNames[i], 160, 92 + GameCanvas.lineHeight * i, i == selectedIdx?16711680:16777215, 17);
      }

      drawBottomIcons(g);
   }

   /**
    * While a message box is up, input only dismisses it. No page handles keys until the box is
    * closed.
    */
   public final void updateScreen(GameCanvas canvas) {
      if(messageShown) {
         clearMessage();
      } else {
         switch(screenState) {
         case 0:
            if(GameCanvas.isLeftPressed() || GameCanvas.isUpPressed()) {
               if(menuCursor > 0) {
                  menuCursor = (byte)(menuCursor - 1);
               } else {
                  menuCursor = 5;
               }
            } else if(GameCanvas.isRightPressed() || GameCanvas.isDownPressed()) {
               if(menuCursor < 5) {
                  menuCursor = (byte)(menuCursor + 1);
               } else {
                  menuCursor = 0;
               }
            } else if(GameCanvas.isLeftSoftPressed() || GameCanvas.isFirePressed()) {
               // The first three tabs need a fighter, so they go through party selection (state
               // 8), which later jumps to menuCursor + 1. The other tabs jump straight there. For
               // example, cursor 3 gives state 4 (items) and cursor 5 gives state 6 (system menu).
               if(menuCursor < 3) {
                  screenState = 8;
               } else {
                  screenState = (byte)(menuCursor + 1);
               }

               // The mission text is wrapped here, once on entry, because state 35 only draws the
               // stored lines.
               if(screenState == 5) {
                  setMessage(MissionTable.missionDescriptions[MissionTable.missionCount]);
               }
            } else if(GameCanvas.isRightSoftPressed()) {
               GameCanvas.state = 18;
            }
            break;
         case 1:
            if(GameCanvas.isLeftPressed()) {
               if(this.selectedIndex > 0) {
                  this.selectedIndex = (byte)(this.selectedIndex - 1);
               } else {
                  this.selectedIndex = (byte)(GameCanvas.partySize - 1);
               }
            } else if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed() || GameCanvas.isRightPressed()) {
               // Fire and left soft advance to the next fighter the same way the right key does,
               // so this page has no separate confirm step.
               if(this.selectedIndex < GameCanvas.partySize - 1) {
                  this.selectedIndex = (byte)(this.selectedIndex + 1);
               } else {
                  this.selectedIndex = 0;
               }
            }

            if(GameCanvas.isRightSoftPressed()) {
               screenState = 8;
            }
            break;
         case 2:
            if(GameCanvas.isUpPressed()) {
               if(this.slotIndex > 0) {
                  this.slotIndex = (byte)(this.slotIndex - 1);
               } else {
                  this.slotIndex = 3;
               }

               scrollTick = 0;
            } else if(GameCanvas.isDownPressed()) {
               if(this.slotIndex < 3) {
                  this.slotIndex = (byte)(this.slotIndex + 1);
               } else {
                  this.slotIndex = 0;
               }

               scrollTick = 0;
            } else if(GameCanvas.isLeftPressed()) {
               if(this.selectedIndex > 0) {
                  this.selectedIndex = (byte)(this.selectedIndex - 1);
               } else {
                  this.selectedIndex = (byte)(GameCanvas.partySize - 1);
               }

               scrollTick = 0;
            } else if(GameCanvas.isRightPressed()) {
               if(this.selectedIndex < GameCanvas.partySize - 1) {
                  this.selectedIndex = (byte)(this.selectedIndex + 1);
               } else {
                  this.selectedIndex = 0;
               }

               scrollTick = 0;
            } else if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               // Slots 0 and 1 are upgraded in place. Slots 2 and 3 open the change/remove choice
               // instead.
               if(this.slotIndex < 2) {
                  if(GameCanvas.activeFighters[this.selectedIndex].canUpgradeSlot(this.slotIndex)) {
                     // The costs are fixed here, so the confirm page and its deduction both use
                     // the same figures for the item being upgraded.
                     this.upgradeCost = ItemTable.getUpgradeCost(GameCanvas.activeFighters[this.selectedIndex].equipSlots[this.slotIndex]);
                     this.goldCost = ItemTable.getPrice(GameCanvas.activeFighters[this.selectedIndex].equipSlots[this.slotIndex]);
                     scrollTick = 0;
                     screenState = 11;
                  } else {
                     setMessageText("等级已满");
                  }
               } else {
                  scrollTick = 0;
                  screenState = 10;
               }
            } else if(GameCanvas.isRightSoftPressed()) {
               scrollTick = 0;
               screenState = 8;
            }
            break;
         case 3:
            scrollByLimit(GameCanvas.activeFighters[this.selectedIndex].countSkills(false) - 1);
            if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed() || GameCanvas.isRightSoftPressed()) {
               screenState = 8;
               skillCursor = 0;
               scrollOffset = 0;
               scrollTick = 0;
            }
            break;
         case 4:
            int usableCount = ItemTable.countItems(1);
            scrollVertical(usableCount);
            if((GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) && usableCount > 0) {
               this.pendingItemUse = true;
               scrollTick = 0;
               screenState = 19;
            }

            if(GameCanvas.isRightSoftPressed()) {
               scrollOffset = 0;
               sellScroll = 0;
               screenState = 0;
               scrollTick = 0;
            }

            if(GameCanvas.isKey0Pressed()) {
               if(Billing.pay(GameMidlet.instance, GameMidlet.canvas, 4, 1)) {
                  ItemTable.setGold(ItemTable.getGold() + 8888);
               }

               System.out.println("now money =" + ItemTable.getGold());
            }
            break;
         case 5:
            if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               screenState = 35;
            } else if(GameCanvas.isRightSoftPressed()) {
               this.taskIndex = 0;
               scrollOffset = 0;
               screenState = 0;
            }
            break;
         case 6:
            if(GameCanvas.isUpPressed()) {
               if(this.mainIndex > 0) {
                  this.mainIndex = this.mainIndex - 1;
               } else {
                  this.mainIndex = 4;
               }
            } else if(GameCanvas.isDownPressed()) {
               if(this.mainIndex < 4) {
                  this.mainIndex = this.mainIndex + 1;
               } else {
                  this.mainIndex = 0;
               }
            } else if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               switch(this.mainIndex) {
               case 0:
                  screenState = 21;
                  break;
               case 1:
                  screenState = 23;
                  break;
               case 2:
                  screenState = 25;
                  break;
               case 3:
                  screenState = 36;
                  break;
               case 4:
                  canvas.exitGame();
               }
            } else if(GameCanvas.isRightSoftPressed()) {
               screenState = 0;
            }
            break;
         case 8:
            if(!GameCanvas.isUpPressed() && !GameCanvas.isLeftPressed()) {
               if(GameCanvas.isDownPressed() || GameCanvas.isRightPressed()) {
                  if(this.selectedIndex < GameCanvas.partySize - 1) {
                     this.selectedIndex = (byte)(this.selectedIndex + 1);
                  } else {
                     this.selectedIndex = 0;
                  }
               }
            } else {
               if(this.selectedIndex > 0) {
                  this.selectedIndex = (byte)(this.selectedIndex - 1);
               } else {
                  this.selectedIndex = (byte)(GameCanvas.partySize - 1);
               }
            }

            // savedIndex keeps the fighter picked here. The skill page reads it instead of
            // selectedIndex.
            if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               screenState = (byte)(menuCursor + 1);
               this.savedIndex = this.selectedIndex;
            } else if(GameCanvas.isRightSoftPressed()) {
               screenState = 0;
            }
            break;
         case 10:
            this.toggleOption();
            if(!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
               if(GameCanvas.isRightSoftPressed()) {
                  scrollTick = 0;
                  screenState = 2;
               }
            } else {
               // toggleValue 0 means change equipment and 1 means remove it. The list opens only
               // if at least one item fits this slot and this job. Otherwise the player gets a
               // message and stays on the slot page.
               if(this.toggleValue == 0) {
                  if(ItemTable.countEquippable(this.slotIndex, GameCanvas.activeFighters[this.selectedIndex].jobType) > 0) {
                     scrollTick = 0;
                     screenState = 13;
                  } else {
                     setMessageText("无装备");
                     scrollTick = 0;
                     screenState = 2;
                  }
               } else {
                  // A removed item goes back to the inventory before the slot is set to -1
                  // (empty), so nothing is lost.
                  ItemTable.addItem(GameCanvas.activeFighters[this.selectedIndex].equipSlots[this.slotIndex], (short)1);
                  GameCanvas.activeFighters[this.selectedIndex].equipSlots[this.slotIndex] = -1;
                  scrollTick = 0;
                  screenState = 2;
               }
            }
            break;
         case 11:
            this.toggleOption();
            if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               if(this.toggleValue == 0) {
                  BattleActor upgradeTarget = GameCanvas.activeFighters[this.selectedIndex];
                  boolean canUpgrade;
                  // Cultivation (stats[21]) is checked and taken first, then gold, and the slot
                  // level rises only after both have been paid. Without the gold the cultivation
                  // is given back.
                  if(upgradeTarget.stats[21] >= this.upgradeCost) {
                     upgradeTarget.addCultivation(-this.upgradeCost);
                     canUpgrade = true;
                  } else {
                     canUpgrade = false;
                  }

                  if(canUpgrade) {
                     if(ItemTable.addGold(-this.goldCost)) {
                        // This is checked again so a slot already at its top level is never pushed
                        // past it. recalculate still runs either way.
                        if(GameCanvas.activeFighters[this.selectedIndex].canUpgradeSlot(this.slotIndex)) {
                           GameCanvas.activeFighters[this.selectedIndex].equipSlots[this.slotIndex]++;
                        }

                        ItemTable.recalculate();
                     } else {
                        upgradeTarget.addCultivation(this.upgradeCost);
                        setMessageText("金钱不足");
                     }
                  } else {
                     setMessageText("修为不足");
                  }
               }

               screenState = 2;
            }

            if(GameCanvas.isRightSoftPressed()) {
               screenState = 2;
               this.toggleValue = 0;
            }

            if(GameCanvas.isKey0Pressed()) {
               boolean paid = Billing.pay(GameMidlet.instance, GameMidlet.canvas, 2, 1);
               if(paid) {
                  // raise the slot until it reaches its top level
                  while(GameCanvas.activeFighters[this.selectedIndex].canUpgradeSlot(this.slotIndex)) {
                     ++GameCanvas.activeFighters[this.selectedIndex].equipSlots[this.slotIndex];
                  }

                  ItemTable.recalculate();
               }

               screenState = 2;
               this.toggleValue = 0;
            }
            break;
         case 13:
            int equippableCount = ItemTable.countEquippable(this.slotIndex, GameCanvas.activeFighters[this.selectedIndex].jobType);
            if(GameCanvas.isUpPressed()) {
               if(this.subScroll > 0) {
                  --this.subScroll;
               } else if(scrollOffset > 0) {
                  --scrollOffset;
               }

               scrollTick = 0;
            } else if(GameCanvas.isDownPressed()) {
               // Only three rows are visible, so the cursor row stops at 2, or at the last item
               // when fewer exist. After that the window scrolls. For example, with 2 items
               // lastRow is 1, and with 6 items the row stops at 2 while scrollOffset climbs to 3.
               int lastRow = 3 > equippableCount?equippableCount - 1:2;
               if(this.subScroll < lastRow) {
                  ++this.subScroll;
               } else if(this.subScroll + scrollOffset < equippableCount - 1) {
                  ++scrollOffset;
               }

               scrollTick = 0;
            } else if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               BattleActor fighter = GameCanvas.activeFighters[this.selectedIndex];
               byte targetSlot = this.slotIndex;
               // The list position is the visible row plus the scroll, counted only over items
               // that match this job and slot. It is turned here into a real inventory index, or
               // -1.
               int inventorySlot = ItemTable.findSlotOfType(ItemTable.inventory, this.subScroll + scrollOffset, GameCanvas.activeFighters[this.selectedIndex].jobType, this.slotIndex);
               short selectedItem = -1;
               if(inventorySlot != -1) {
                  selectedItem = ItemTable.inventory[inventorySlot][0];
                  // One unit leaves the inventory and the old item is returned before the slot is
                  // overwritten. When no match is found, the slot ends up as -1.
                  --ItemTable.inventory[inventorySlot][1];
                  ItemTable.addItem(fighter.equipSlots[targetSlot], (short)1);
               }

               fighter.equipSlots[targetSlot] = selectedItem;
               // New gear can lower max HP or MP, so current values are clamped after
               // recalculating and never left above the new caps.
               ItemTable.recalculate();
               if(fighter.stats[1] > fighter.getMaxHp()) {
                  fighter.stats[1] = fighter.getMaxHp();
               }

               if(fighter.stats[5] > fighter.getMaxMp()) {
                  fighter.stats[5] = fighter.getMaxMp();
               }

               // Both scroll values are shared statics, so they are cleared before returning, or
               // the next list would open part-way down.
               this.subScroll = 0;
               scrollOffset = 0;
               scrollTick = 0;
               screenState = 2;
            } else if(GameCanvas.isRightSoftPressed()) {
               this.subScroll = 0;
               scrollOffset = 0;
               scrollTick = 0;
               screenState = 2;
            }
            break;
         case 19:
            // Up and down move between party members only when an item use is pending. Confirm
            // applies the item that was selected on the items page (sellScroll + scrollOffset).
            if(this.pendingItemUse) {
               if(GameCanvas.isUpPressed()) {
                  if(this.selectedMember > 0) {
                     this.selectedMember = (byte)(this.selectedMember - 1);
                  } else {
                     this.selectedMember = (byte)(GameCanvas.partySize - 1);
                  }
               } else if(GameCanvas.isDownPressed()) {
                  if(this.selectedMember < GameCanvas.partySize - 1) {
                     this.selectedMember = (byte)(this.selectedMember + 1);
                  } else {
                     this.selectedMember = 0;
                  }
               }
            }

            if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               applyItem(GameCanvas.activeFighters[this.selectedMember], ItemTable.findSlotAt(ItemTable.inventory, sellScroll + scrollOffset, 1, true, 0));
               scrollOffset = 0;
               sellScroll = 0;
               screenState = 4;
            }

            if(GameCanvas.isRightSoftPressed()) {
               scrollOffset = 0;
               sellScroll = 0;
               screenState = 4;
            }
            break;
         case 21:
            if(GameCanvas.isUpPressed()) {
               if(this.saveSlot > 0) {
                  this.saveSlot = this.saveSlot - 1;
               } else {
                  this.saveSlot = 2;
               }
            } else if(GameCanvas.isDownPressed()) {
               if(this.saveSlot < 2) {
                  this.saveSlot = this.saveSlot + 1;
               } else {
                  this.saveSlot = 0;
               }
            } else if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               // Saving happens here. State 22 only shows the confirmation, and leaving it resets
               // the menu cursor and returns to game state 18.
               canvas.saveGame(this.saveSlot);
               screenState = 22;
            } else if(GameCanvas.isRightSoftPressed()) {
               screenState = 6;
            }
            break;
         case 22:
            if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed() || GameCanvas.isRightSoftPressed()) {
               screenState = 0;
               menuCursor = 0;
               GameCanvas.state = 18;
            }
            break;
         case 23:
            if(GameCanvas.isUpPressed()) {
               if(this.saveSlot > 0) {
                  this.saveSlot = this.saveSlot - 1;
               } else {
                  this.saveSlot = 2;
               }
            } else if(GameCanvas.isDownPressed()) {
               if(this.saveSlot < 2) {
                  this.saveSlot = this.saveSlot + 1;
               } else {
                  this.saveSlot = 0;
               }
            } else if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               if(GameCanvas.hasSave(this.saveSlot)) {
                  canvas.loadGame(true, this.saveSlot);
               } else {
                  setMessageText("无存档");
               }
            } else if(GameCanvas.isRightSoftPressed()) {
               screenState = 6;
            }
            break;
         case 25:
            this.toggleOption();
            if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               // toggleValue 0 is the "开" option, so choosing it turns music on.
               GameCanvas.musicOn = this.toggleValue == 0;
               GameCanvas.applyMusic();
               screenState = 6;
            } else if(GameCanvas.isRightSoftPressed()) {
               screenState = 6;
            }
            break;
         case 35:
            if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed() || GameCanvas.isRightSoftPressed()) {
               screenState = 5;
            }
            break;
         case 36:
            this.scrollHelp();
            if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed() || GameCanvas.isRightSoftPressed()) {
               this.helpScroll = 0;
               screenState = 6;
            }
            break;
         case 100:
            canvas.updateTitle(false);
            break;
         case 101:
            if(GameCanvas.isUpPressed()) {
               if(this.saveSlot > 0) {
                  this.saveSlot = this.saveSlot - 1;
               } else {
                  this.saveSlot = 2;
               }
            } else if(GameCanvas.isDownPressed()) {
               if(this.saveSlot < 2) {
                  this.saveSlot = this.saveSlot + 1;
               } else {
                  this.saveSlot = 0;
               }
            } else if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               if(GameCanvas.hasSave(this.saveSlot)) {
                  canvas.loadGame(true, this.saveSlot);
               } else {
                  setMessageText("无存档");
               }
            } else if(GameCanvas.isRightSoftPressed()) {
               screenState = 100;
            }
            break;
         case 102:
            this.scrollHelp();
            if(GameCanvas.isLeftSoftPressed() || GameCanvas.isFirePressed() || GameCanvas.isRightSoftPressed()) {
               this.helpScroll = 0;
               screenState = 100;
            }
            break;
         case 103:
            if(GameCanvas.isLeftSoftPressed() || GameCanvas.isFirePressed() || GameCanvas.isRightSoftPressed()) {
               screenState = 100;
            }
            break;
         case 104:
            this.toggleOption();
            if(!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
               if(GameCanvas.isRightSoftPressed()) {
                  this.toggleValue = 0;
                  screenState = 100;
               }
            } else {
               GameCanvas.musicOn = this.toggleValue == 0;
               GameCanvas.applyMusic();
               this.toggleValue = 0;
               screenState = 100;
            }
            break;
         case 105:
            if(GameCanvas.isLeftSoftPressed()) {
               screenState = 106;
            } else if(GameCanvas.isRightSoftPressed()) {
               screenState = 100;
            }
            break;
         case 106:
            if(GameCanvas.isLeftSoftPressed()) {
               canvas.exitRequested = true;
               canvas.openPromoLink = true;
            } else if(GameCanvas.isRightSoftPressed()) {
               canvas.exitRequested = true;
               canvas.openPromoLink = false;
            }
         }
      }

   }

   /**
    * limit is the last valid index, not a count, so up to limit + 1 rows are reachable. For
    * example, with limit 1 the row stops at 1, and with limit 5 the row stops at 2 and
    * scrollOffset can reach 3.
    */
   public static void scrollByLimit(int limit) {
      if(GameCanvas.isUpPressed()) {
         if(skillCursor > 0) {
            --skillCursor;
         } else if(scrollOffset > 0) {
            --scrollOffset;
         }

         scrollTick = 0;
      } else if(GameCanvas.isDownPressed()) {
         int lastRow = 3 > limit?limit:2;
         if(skillCursor < lastRow) {
            ++skillCursor;
         } else if(skillCursor + scrollOffset < limit) {
            ++scrollOffset;
         }

         scrollTick = 0;
      }

   }

   /**
    * Takes an item count and moves sellScroll within the three visible rows, then scrollOffset
    * beyond them. With 0 items lastRow is -1, so down does nothing.
    */
   public static void scrollVertical(int count) {
      if(GameCanvas.isUpPressed()) {
         if(sellScroll > 0) {
            --sellScroll;
         } else if(scrollOffset > 0) {
            --scrollOffset;
         }

         scrollTick = 0;
      } else if(GameCanvas.isDownPressed()) {
         int lastRow = 3 > count?count - 1:2;
         if(sellScroll < lastRow) {
            ++sellScroll;
         } else if(sellScroll + scrollOffset < count - 1) {
            ++scrollOffset;
         }

         scrollTick = 0;
      }

   }

   private void scrollHelp() {
      if(GameCanvas.isUpPressed()) {
         if(this.helpScroll > 0) {
            --this.helpScroll;
         }
      } else if(GameCanvas.isDownPressed() && this.helpScroll < this.helpItems.length) {
         ++this.helpScroll;
      }

   }

   /**
    * Every options menu here has two choices, so up and down both just flip between 0 and 1.
    */
   private void toggleOption() {
      if(GameCanvas.isUpPressed() || GameCanvas.isDownPressed()) {
         this.toggleValue = (byte)(this.toggleValue == 0?1:0);
      }

   }

   public final void drawMarket(Graphics g) {
      switch(this.shopState) {
      case 0:
         drawOptionMenu(g, "杂货店", new String[]{"买", "卖", "取消"}, this.shopIndex);
         break;
      case 1:
         Gfx.drawPanel(g, 96, 56, 8, 8);
         // Shop list mode 2 shows the full price and sell list mode 3 shows half, matching the
         // unit prices set in updateMarket.
         drawSelectableList(g, ItemTable.itemNames, GameCanvas.shopItems, 0, -1, true, 2, 104, 176, 64, sellScroll);
         drawBottomIcons(g);
         break;
      case 2:
         Gfx.drawPanel(g, 96, 56, 8, 8);
         drawSelectableList(g, ItemTable.itemNames, ItemTable.inventory, 0, -1, true, 3, 104, 176, 64, sellScroll);
         drawBottomIcons(g);
         break;
      case 3:
         drawPriceDetail(g, GameCanvas.shopItems, sellScroll + scrollOffset, 96, 56);
         break;
      case 4:
         drawPriceDetail(g, ItemTable.inventory, sellScroll + scrollOffset, 96, 56);
      }

      drawMessage(g);
   }

   public final void updateMarket() {
      if(messageShown) {
         clearMessage();
      } else {
         switch(this.shopState) {
         case 0:
            if(GameCanvas.isUpPressed()) {
               if(this.shopIndex > 0) {
                  this.shopIndex = this.shopIndex - 1;
               } else {
                  this.shopIndex = 2;
               }
            } else if(GameCanvas.isDownPressed()) {
               if(this.shopIndex < 2) {
                  this.shopIndex = this.shopIndex + 1;
               } else {
                  this.shopIndex = 0;
               }
            } else if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               // Index 0 (buy) leads to state 1 and index 1 (sell) to state 2. The third entry
               // leaves the shop.
               if(this.shopIndex < 2) {
                  this.shopState = this.shopIndex + 1;
               } else {
                  GameCanvas.state = 18;
               }
            } else if(GameCanvas.isRightSoftPressed()) {
               GameCanvas.state = 18;
            }
            break;
         case 1:
            int shopCount = GameCanvas.shopItems.length;
            if(GameCanvas.isUpPressed()) {
               if(sellScroll > 0) {
                  --sellScroll;
               } else if(scrollOffset > 0) {
                  --scrollOffset;
               }

               scrollTick = 0;
            } else if(GameCanvas.isDownPressed()) {
               // This is the same three-row window as scrollVertical, written out for the shop
               // stock.
               int lastRow = 3 > shopCount?shopCount - 1:2;
               if(sellScroll < lastRow) {
                  ++sellScroll;
               } else if(sellScroll + scrollOffset < shopCount - 1) {
                  ++scrollOffset;
               }

               scrollTick = 0;
            } else if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               this.unitPrice = ItemTable.getPrice(ItemTable.findSlotAt(GameCanvas.shopItems, sellScroll + scrollOffset, -1, true, 0));
               // A stack holds at most 99, so the amount to buy is capped by free space and then
               // by gold. For example, price 30, gold 100 and 95 owned gives min(4, 3) = 3.
               this.maxCount = 99 - ItemTable.getCount(ItemTable.findSlotAt(GameCanvas.shopItems, sellScroll + scrollOffset, -1, true, 0));
               int affordable = ItemTable.getGold() / this.unitPrice;
               if(this.maxCount >= affordable) {
                  this.maxCount = affordable;
               }

               // Quantity starts at 1 only when at least one can be bought. Otherwise it starts at
               // 0 and the confirm step shows a message.
               this.quantity = this.maxCount > 0?1:0;
               scrollTick = 0;
               this.shopState = 3;
            } else if(GameCanvas.isRightSoftPressed()) {
               this.shopState = 0;
               scrollOffset = 0;
               sellScroll = 0;
               scrollTick = 0;
            }
            break;
         case 2:
            int itemCount = ItemTable.countItems(-1);
            if(GameCanvas.isUpPressed()) {
               if(sellScroll > 0) {
                  --sellScroll;
               } else if(scrollOffset > 0) {
                  --scrollOffset;
               }

               scrollTick = 0;
            } else if(GameCanvas.isDownPressed()) {
               int lastRow = 3 > itemCount?itemCount - 1:2;
               if(sellScroll < lastRow) {
                  ++sellScroll;
               } else if(sellScroll + scrollOffset < itemCount - 1) {
                  ++scrollOffset;
               }

               scrollTick = 0;
            } else if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
               if(itemCount > 0) {
                  short itemId = ItemTable.findSlotAt(ItemTable.inventory, sellScroll + scrollOffset, -1, true, 0);
                  // Only item types below 20 can be sold, and they sell for half their price.
                  // maxCount is the amount owned.
                  if(ItemTable.getType(itemId) < 20) {
                     this.unitPrice = ItemTable.getPrice(itemId) / 2;
                     this.quantity = 1;
                     this.maxCount = ItemTable.getCount(itemId);
                     scrollTick = 0;
                     this.shopState = 4;
                  } else {
                     setMessageText("不能出售");
                  }
               }
            } else if(GameCanvas.isRightSoftPressed()) {
               this.shopState = 0;
               scrollOffset = 0;
               sellScroll = 0;
               scrollTick = 0;
            }
            break;
         case 3:
            this.updateQuantity();
            if(!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
               if(GameCanvas.isRightSoftPressed()) {
                  this.shopState = 1;
               }
            } else {
               // A total of zero means nothing was chosen, either because quantity is 0 or because
               // nothing was affordable. That case is reported and nothing is bought.
               boolean canBuy = this.unitPrice * this.quantity > 0;
               if(canBuy) {
                  // Gold is taken first. The items are added only if addGold accepts the charge.
                  if(ItemTable.addGold(-this.unitPrice * this.quantity)) {
                     ItemTable.addItem(GameCanvas.shopItems[sellScroll + scrollOffset][0], (short)this.quantity);
                  }
               } else {
                  setMessageText("金钱不足");
               }

               this.shopState = 1;
            }
            break;
         case 4:
            this.updateQuantity();
            if(!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
               if(GameCanvas.isRightSoftPressed()) {
                  this.shopState = 2;
               }
            } else {
               // The sold amount is removed as a negative count, then half-price gold is added for
               // each unit.
               ItemTable.addItem(ItemTable.findSlotAt(ItemTable.inventory, sellScroll + scrollOffset, -1, true, 0), (short)(-this.quantity));
               ItemTable.addGold(this.unitPrice * this.quantity);
               this.shopState = 2;
            }
         }
      }

   }

   private void drawPriceDetail(Graphics g, short[][] data, int index, int startY, int listStart) {
      Gfx.drawPanel(g, 96, 56, 8, 8);
      Gfx.drawString(g, ItemTable.getName((int)ItemTable.findSlotAt(data, index, -1, true, 0)), 160, 72, 16777215, 17);
      Gfx.drawString(g, "单价:", 118, 72 + GameCanvas.lineHeight, 16777215);
      Gfx.drawString(g, this.unitPrice + "", 118 + (GameCanvas.lineHeight << 1), 76 + GameCanvas.lineHeight, 16777215);
      int quantityY = 72 + (GameCanvas.lineHeight << 1);
      Gfx.drawString(g, "数量:", 118, quantityY, 16777215);
      Gfx.drawString(g, this.quantity + "/" + this.maxCount, 118 + (GameCanvas.lineHeight << 1), quantityY + 4, 16777215);
      Gfx.drawString(g, "总价:", 118, 72 + GameCanvas.lineHeight * 3, 16777215);
      Gfx.drawString(g, this.unitPrice * this.quantity + "", 118 + (GameCanvas.lineHeight << 1), 76 + GameCanvas.lineHeight * 3, 16777215);
      drawBottomIcons(g);
   }

   /**
    * Quantity stays in the range 0 to maxCount.
    */
   private void updateQuantity() {
      if(GameCanvas.isUpPressed()) {
         if(this.quantity < this.maxCount) {
            ++this.quantity;
         }
      } else if(GameCanvas.isDownPressed() && this.quantity > 0) {
         --this.quantity;
      }

   }

   /**
    * Restores HP and MP, applies the extra effect for types 11 to 15, then uses up exactly one
    * unit. Type 15 clears all three buffs and the bonus.
    */
   public static void applyItem(BattleActor target, short itemId) {
      target.adjustHp(ItemTable.getHpRestore((int)itemId));
      target.adjustMp(ItemTable.getMpRestore(itemId));
      switch(ItemTable.getType(itemId)) {
      case 11:
         target.needsRefresh = true;
         break;
      case 12:
         target.setBuffA(0);
         break;
      case 13:
         target.setBuffB(0);
         break;
      case 14:
         target.setBuffC(0);
         break;
      case 15:
         target.setBuffA(0);
         target.setBuffB(0);
         target.setBuffC(0);
         target.setBonus(0);
      }

      ItemTable.addItem(itemId, (short)-1);
   }

   private static void drawMessageLines(Graphics g, int x, int y) {
      if(messageLines != null) {
         for(int i = 0; i < messageLines.length; ++i) {
            Gfx.drawString(g, messageLines[i], x, y + i * GameCanvas.lineHeight, 16777215);
         }
      }

   }

   public static void setMessage(String message) {
      // Wraps the text to 96 pixels, the width of the text column on the menu panel.
      messageLines = GameCanvas.wrapText(message, 96);
   }

   private static void drawIcon(Graphics g, int iconIndex, int x, int y) {
      // The icon image holds two icons side by side. Index 0 is the left half and index 1 the
      // right half.
      Gfx.drawRegion(g, GameCanvas.iconImage, GameCanvas.iconImage.getWidth() * iconIndex / 2, 0, GameCanvas.iconImage.getWidth() / 2, GameCanvas.iconImage.getHeight(), 0, x, y);
   }

   public static void drawBottomIcons(Graphics g) {
      drawIcon(g, 0, 2, 240 - GameCanvas.iconImage.getHeight() - 2);
      drawIcon(g, 1, 320 - GameCanvas.iconImage.getWidth() / 2 - 2, 240 - GameCanvas.iconImage.getHeight() - 2);
   }

   /**
    * The text scrolls left 2 pixels per frame from x = 224 inside a 112-pixel clip. It restarts
    * once it has moved past its own width plus 128. For example, text 100 pixels wide restarts
    * after about 115 frames.
    */
   private static void drawScrollingText(Graphics g, String text) {
      int boxY = 184 - GameCanvas.lineHeight;
      boxY -= 8;
      if(text != null) {
         Gfx.fillRect(g, 10140377, 104, boxY, 112, 20);
         g.setClip(104, boxY, 112, 20);
         Gfx.drawString(g, text, scrollTick + 224, boxY + 2, 16777215);
         if(scrollTick > -GameCanvas.font.stringWidth(text) - 128) {
            scrollTick -= 2;
         } else {
            scrollTick = 0;
         }

         // The clip is reset to the full 320x240 screen so later drawing is not cut to the text
         // strip.
         g.setClip(0, 0, 320, 240);
      }

   }

   public static void resetScroll() {
      scrollTick = 0;
   }

   /**
    * Mode 0 shows name and count, mode 1 name and MP cost, and mode 3 name and price. Mode 2 draws
    * no headers.
    */
   private static void drawColumnHeaders(Graphics g, int mode, int y) {
      String[] columnHeaders = new String[]{"名称", "数量", "等级", "耗气", "修为", "价格"};
      switch(mode) {
      case 0:
         Gfx.drawString(g, columnHeaders[0], 116, y, 16777215);
         Gfx.drawString(g, columnHeaders[1], 176, y, 16777215);
         break;
      case 1:
         Gfx.drawString(g, columnHeaders[0], 116, y, 16777215);
         Gfx.drawString(g, columnHeaders[3], 176, y, 16777215);
         break;
      case 2:
      default:
         break;
      case 3:
         Gfx.drawString(g, columnHeaders[0], 116, y, 16777215);
         Gfx.drawString(g, columnHeaders[5], 176, y, 16777215);
      }

   }

   public final void drawRestPrompt(Graphics g) {
      Gfx.drawPanel(g, 136, 88, 3, 5);
      drawOptionMenu(g, "是否休息", new String[]{"休息", "取消"}, this.confirmIndex);
   }

   /**
    * On cancel the result is 1. When the player cannot pay the result is 0. A paid rest only
    * finishes, with no result set here.
    */
   public final void updateRestPrompt(GameCanvas canvas) {
      if(GameCanvas.isUpPressed()) {
         if(this.confirmIndex > 0) {
            this.confirmIndex = this.confirmIndex - 1;
         } else {
            this.confirmIndex = 1;
         }
      } else if(GameCanvas.isDownPressed()) {
         if(this.confirmIndex < 1) {
            this.confirmIndex = this.confirmIndex + 1;
         } else {
            this.confirmIndex = 0;
         }
      } else if(!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
         if(GameCanvas.isRightSoftPressed()) {
            canvas.restHandler.setResult(1);
            canvas.restHandler.finish();
         }
      } else if(this.confirmIndex == 0) {
         // Rest costs GameCanvas.restCost gold, and addGold reports whether the charge went
         // through.
         if(ItemTable.addGold(-GameCanvas.restCost)) {
            canvas.restHandler.finish();
         } else {
            canvas.restHandler.setResult(0);
            canvas.restHandler.finish();
         }
      } else {
         canvas.restHandler.setResult(1);
         canvas.restHandler.finish();
      }

   }

   private static void setMessageText(String text) {
      messageText = text;
      messageShown = true;
   }

   private static void drawMessage(Graphics g) {
      if(messageShown) {
         String text = messageText;
         // The panel width is counted in 16-pixel cells: the character count plus 2 for the
         // border. For example, 4 characters give 6 cells, which is 96 pixels, starting at x = 112
         // so the box is centred on 160.
         int boxWidth = text.length() + 2;
         Gfx.drawPanel(g, 160 - (boxWidth << 4) / 2, 116, boxWidth, 3);
         Gfx.drawString(g, text, 160, 132, 16777215, 17);
      }

   }

   /**
    * Only the confirm or back keys close the box. Other keys are ignored while it is up.
    */
   private static void clearMessage() {
      if(GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed() || GameCanvas.isRightSoftPressed()) {
         messageText = null;
         messageShown = false;
      }

   }

   public static void drawLoading(Graphics g) {
      Gfx.fillRect(g, 0, 0, 0, 320, 240);
      // The offset cycles from 0 to 316 in steps of 4 and wraps at 320.
      loadingOffset += 4;
      if(loadingOffset >= 320) {
         loadingOffset = 0;
      }

      Gfx.drawString(g, "载入中……", 160, (240 - GameCanvas.lineHeight) / 2, 16777215, 17);
   }

   private void drawHelp(Graphics g) {
      // The clip keeps scrolled help lines inside the 120x120 panel area.
      g.setClip(100, 60, 120, 120);

      for(int i = 0; i < this.helpItems.length; ++i) {
         // Each line moves up one row for every step of helpScroll. Line i is drawn at row i -
         // helpScroll.
         Gfx.drawString(g, this.helpItems[i], 160, 64 + GameCanvas.lineHeight * (i - this.helpScroll), 16777215, 17);
      }

      g.setClip(0, 0, 320, 240);
      drawBottomIcons(g);
   }

   private static void drawAbout(Graphics g) {
      String[] lines = new String[]{"游戏关于"};

      for(int i = 0; i < lines.length; ++i) {
         Gfx.drawString(g, lines[i], 104, 64 + GameCanvas.lineHeight * i, 16777215);
      }

      drawBottomIcons(g);
   }

   private static void drawPartyMenu(Graphics g, int selectedIdx) {
      Gfx.fillRect(g, '\uffff', 104, 84 + GameCanvas.lineHeight * selectedIdx, 112, GameCanvas.lineHeight);

      for(int i = 0; i < GameCanvas.partySize; ++i) {
         GameCanvas.drawFighter(g, GameCanvas.activeFighters[i], 160, 84 + GameCanvas.lineHeight * i, 17, i == selectedIdx);
      }

      drawBottomIcons(g);
   }

   private static void drawPromoScreen(Graphics g) {
      String[] promoLines = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.games.example"};
      Gfx.fillRect(g, 0, 0, 0, 320, 240);

      for(int i = 0; i < promoLines.length; ++i) {
         Gfx.drawString(g, promoLines[i], 160, 160 + GameCanvas.lineHeight * (i - 2), 16777215, 17);
      }

      Gfx.drawString(g, "确定", 0, 238, 16777215, 36);
      Gfx.drawString(g, "退出", 320, 238, 16777215, 40);
   }
}
