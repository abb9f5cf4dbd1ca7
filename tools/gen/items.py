#!/usr/bin/env python3
"""Encoder for the item table /ed.hy, read by Inventory.loadTable (layout: README.md).

    import items
    data = items.encode_table(items.ITEMS)        # bytes of /ed.hy
    items.check(items.ITEMS)                      # raises on a bad or missing entry
    python3 items.py out/ed.hy                    # checks ITEMS and writes the file

An item is a dict:
    code   type * 1000 + id. Type 0: potions, pet food, the capture net, pet eggs (ids 0-10 =
           pet kinds, see EntityManager); 1 weapon, 2 armour, 3 helmet, 4 accessory.
    name   shown name (Chinese, short).
    use    type 0 only: 'bag' (use from the bag or a shortcut key), 'shortcut' (shortcut key
           only, the capture net), 'food' (pet food), 'egg' (pet egg). Equipment: 'bag'.
    icon   icon index in /p/pi.p (16x16 cells, 6 per row; 24-32 are the skill icons).
    level  level the hero needs to wear it; a drop above a monster's level + 5 is replaced.
    price  buy price in gold; the bag sells it for price // 10 (at least 1).
    model  weapons: hero look 0-9 (GameCanvas.stageTable row), -1 = by tier (id // 10).
    desc   description text or None (the game shows descriptions for type 0 items only).
    stats  list of (stat id, value): GameData.applyEffect codes. Equipment adds them while
           worn; a type 0 item applies them once when used.
"""
import struct
import sys

USE = {'bag': 0, 'shortcut': 1, 'food': 2, 'egg': 3}

# Item codes the game code names (GameMenu.shopStock, GameCanvas.commonDrops, monsterDrops,
# eliteDrops, the new-game bag GameCanvas.heroItems). ITEMS must have an entry for each.
NAMED_CODES = [
    11, 12, 13, 14, 15, 16, 17,
] + [1000 + i for i in range(100) if i not in (60, 61, 80, 81, 87, 89, 90, 91, 97, 99)] \
  + [2000 + i for i in range(38) if i not in (6, 30)] \
  + [3000 + i for i in range(38) if i not in (6, 12, 30)] \
  + [4000 + i for i in range(20)]

# Stat ids (GameData.applyEffect / GameMenu.statName): 1 攻击, 2 防御, 3 体力, 4 力量, 5 敏捷,
# 6 生命, 7 暴击率, 8 暴击力, 9 吸血, 10 闪避, 11 命中, 12 金币, 13 恢复生命, 14 恢复精力,
# 15 经验, 16 攻击%, 17 防御%, 20 幸运, 30 回城, 32 精力上限, 33 恢复生命%, 34 持续恢复生命%,
# 39 持续恢复宠物生命%, 40 宠物口粮, 41 诱捕 (capture net).
ITEMS = [
    {'code': 0, 'name': '食人花蛋', 'use': 'egg', 'icon': 9, 'level': 1, 'price': 0, 'model': -1, 'desc': None, 'stats': []},
    {'code': 1, 'name': '寄居蟹蛋', 'use': 'egg', 'icon': 10, 'level': 1, 'price': 0, 'model': -1, 'desc': None, 'stats': []},
    {'code': 2, 'name': '黄蜂蛋', 'use': 'egg', 'icon': 11, 'level': 1, 'price': 0, 'model': -1, 'desc': None, 'stats': []},
    {'code': 3, 'name': '吸血蜂蛋', 'use': 'egg', 'icon': 12, 'level': 1, 'price': 0, 'model': -1, 'desc': None, 'stats': []},
    {'code': 4, 'name': '石魔蛋', 'use': 'egg', 'icon': 13, 'level': 1, 'price': 0, 'model': -1, 'desc': None, 'stats': []},
    {'code': 5, 'name': '冰魔蛋', 'use': 'egg', 'icon': 14, 'level': 1, 'price': 0, 'model': -1, 'desc': None, 'stats': []},
    {'code': 6, 'name': '火魔蛋', 'use': 'egg', 'icon': 15, 'level': 1, 'price': 0, 'model': -1, 'desc': None, 'stats': []},
    {'code': 7, 'name': '邪蜘蛛蛋', 'use': 'egg', 'icon': 16, 'level': 1, 'price': 0, 'model': -1, 'desc': None, 'stats': []},
    {'code': 8, 'name': '封印蜘蛛蛋', 'use': 'egg', 'icon': 17, 'level': 1, 'price': 0, 'model': -1, 'desc': None, 'stats': []},
    {'code': 9, 'name': '蘑古力蛋', 'use': 'egg', 'icon': 18, 'level': 1, 'price': 0, 'model': -1, 'desc': None, 'stats': []},
    {'code': 10, 'name': '黑蘑古力蛋', 'use': 'egg', 'icon': 19, 'level': 1, 'price': 0, 'model': -1, 'desc': None, 'stats': []},
    {'code': 11, 'name': '小红药水', 'use': 'bag', 'icon': 0, 'level': 1, 'price': 20, 'model': -1, 'desc': '恢复60点生命。', 'stats': [(13, 60)]},
    {'code': 12, 'name': '大红药水', 'use': 'bag', 'icon': 1, 'level': 1, 'price': 80, 'model': -1, 'desc': '恢复250点生命。', 'stats': [(13, 250)]},
    {'code': 13, 'name': '精力药水', 'use': 'bag', 'icon': 2, 'level': 1, 'price': 30, 'model': -1, 'desc': '恢复50点精力。', 'stats': [(14, 50)]},
    {'code': 14, 'name': '回春药剂', 'use': 'bag', 'icon': 3, 'level': 1, 'price': 150, 'model': -1, 'desc': '5秒内持续恢复50％生命。', 'stats': [(34, 50)]},
    {'code': 15, 'name': '回城卷轴', 'use': 'bag', 'icon': 4, 'level': 1, 'price': 50, 'model': -1, 'desc': '立即返回城市。', 'stats': [(30, 0)]},
    {'code': 16, 'name': '捕宠网', 'use': 'shortcut', 'icon': 5, 'level': 1, 'price': 100, 'model': -1, 'desc': '设为快捷键后向满血的魔物投掷，在有效时间内将其打败，即可获得宠物蛋。', 'stats': [(41, 10)]},
    {'code': 17, 'name': '宠物口粮', 'use': 'food', 'icon': 6, 'level': 1, 'price': 300, 'model': -1, 'desc': '喂食当前宠物，提高忠诚度；可使死亡的宠物复活。', 'stats': [(40, 1)]},
    {'code': 18, 'name': '宠物药水', 'use': 'bag', 'icon': 7, 'level': 1, 'price': 60, 'model': -1, 'desc': '8秒内持续恢复宠物50％生命。', 'stats': [(39, 50)]},
    {'code': 19, 'name': '生命之水', 'use': 'bag', 'icon': 8, 'level': 1, 'price': 300, 'model': -1, 'desc': '立即恢复全部生命。', 'stats': [(33, 100)]},
    {'code': 1000, 'name': '木短剑', 'use': 'bag', 'icon': 33, 'level': 1, 'price': 30, 'model': -1, 'desc': None, 'stats': [(1, 4)]},
    {'code': 1001, 'name': '木长剑', 'use': 'bag', 'icon': 33, 'level': 1, 'price': 30, 'model': -1, 'desc': None, 'stats': [(1, 5)]},
    {'code': 1002, 'name': '木细剑', 'use': 'bag', 'icon': 33, 'level': 2, 'price': 80, 'model': -1, 'desc': None, 'stats': [(1, 6), (11, 2)]},
    {'code': 1003, 'name': '木弯刀', 'use': 'bag', 'icon': 33, 'level': 3, 'price': 100, 'model': -1, 'desc': None, 'stats': [(1, 7), (7, 1)]},
    {'code': 1004, 'name': '木阔剑', 'use': 'bag', 'icon': 33, 'level': 4, 'price': 120, 'model': -1, 'desc': None, 'stats': [(1, 8), (4, 2)]},
    {'code': 1005, 'name': '木重剑', 'use': 'bag', 'icon': 33, 'level': 5, 'price': 140, 'model': -1, 'desc': None, 'stats': [(1, 9), (8, 5)]},
    {'code': 1006, 'name': '木骑士剑', 'use': 'bag', 'icon': 33, 'level': 6, 'price': 160, 'model': -1, 'desc': None, 'stats': [(1, 10), (2, 2)]},
    {'code': 1007, 'name': '木战刀', 'use': 'bag', 'icon': 33, 'level': 7, 'price': 180, 'model': -1, 'desc': None, 'stats': [(1, 11), (4, 3)]},
    {'code': 1008, 'name': '木双刃剑', 'use': 'bag', 'icon': 33, 'level': 8, 'price': 240, 'model': -1, 'desc': None, 'stats': [(1, 12), (7, 2), (8, 5)]},
    {'code': 1009, 'name': '木魔剑', 'use': 'bag', 'icon': 33, 'level': 9, 'price': 270, 'model': -1, 'desc': None, 'stats': [(1, 13), (9, 2), (16, 5)]},
    {'code': 1010, 'name': '铜短剑', 'use': 'bag', 'icon': 34, 'level': 10, 'price': 220, 'model': -1, 'desc': None, 'stats': [(1, 16)]},
    {'code': 1011, 'name': '铜长剑', 'use': 'bag', 'icon': 34, 'level': 11, 'price': 250, 'model': -1, 'desc': None, 'stats': [(1, 17)]},
    {'code': 1012, 'name': '铜细剑', 'use': 'bag', 'icon': 34, 'level': 12, 'price': 360, 'model': -1, 'desc': None, 'stats': [(1, 18), (11, 3)]},
    {'code': 1013, 'name': '铜弯刀', 'use': 'bag', 'icon': 34, 'level': 13, 'price': 400, 'model': -1, 'desc': None, 'stats': [(1, 19), (7, 1)]},
    {'code': 1014, 'name': '铜阔剑', 'use': 'bag', 'icon': 34, 'level': 14, 'price': 440, 'model': -1, 'desc': None, 'stats': [(1, 20), (4, 4)]},
    {'code': 1015, 'name': '铜重剑', 'use': 'bag', 'icon': 34, 'level': 15, 'price': 480, 'model': -1, 'desc': None, 'stats': [(1, 21), (8, 8)]},
    {'code': 1016, 'name': '铜骑士剑', 'use': 'bag', 'icon': 34, 'level': 16, 'price': 520, 'model': -1, 'desc': None, 'stats': [(1, 22), (2, 5)]},
    {'code': 1017, 'name': '铜战刀', 'use': 'bag', 'icon': 34, 'level': 17, 'price': 560, 'model': -1, 'desc': None, 'stats': [(1, 23), (4, 5)]},
    {'code': 1018, 'name': '铜双刃剑', 'use': 'bag', 'icon': 34, 'level': 18, 'price': 680, 'model': -1, 'desc': None, 'stats': [(1, 24), (7, 2), (8, 8)]},
    {'code': 1019, 'name': '铜魔剑', 'use': 'bag', 'icon': 34, 'level': 19, 'price': 730, 'model': -1, 'desc': None, 'stats': [(1, 25), (9, 2), (16, 5)]},
    {'code': 1020, 'name': '铁短剑', 'use': 'bag', 'icon': 35, 'level': 20, 'price': 620, 'model': -1, 'desc': None, 'stats': [(1, 28)]},
    {'code': 1021, 'name': '铁长剑', 'use': 'bag', 'icon': 35, 'level': 21, 'price': 670, 'model': -1, 'desc': None, 'stats': [(1, 29)]},
    {'code': 1022, 'name': '铁细剑', 'use': 'bag', 'icon': 35, 'level': 22, 'price': 840, 'model': -1, 'desc': None, 'stats': [(1, 30), (11, 4)]},
    {'code': 1023, 'name': '铁弯刀', 'use': 'bag', 'icon': 35, 'level': 23, 'price': 900, 'model': -1, 'desc': None, 'stats': [(1, 31), (7, 1)]},
    {'code': 1024, 'name': '铁阔剑', 'use': 'bag', 'icon': 35, 'level': 24, 'price': 960, 'model': -1, 'desc': None, 'stats': [(1, 32), (4, 6)]},
    {'code': 1025, 'name': '铁重剑', 'use': 'bag', 'icon': 35, 'level': 25, 'price': 1020, 'model': -1, 'desc': None, 'stats': [(1, 33), (8, 11)]},
    {'code': 1026, 'name': '铁骑士剑', 'use': 'bag', 'icon': 35, 'level': 26, 'price': 1080, 'model': -1, 'desc': None, 'stats': [(1, 34), (2, 8)]},
    {'code': 1027, 'name': '铁战刀', 'use': 'bag', 'icon': 35, 'level': 27, 'price': 1140, 'model': -1, 'desc': None, 'stats': [(1, 35), (4, 7)]},
    {'code': 1028, 'name': '铁双刃剑', 'use': 'bag', 'icon': 35, 'level': 28, 'price': 1320, 'model': -1, 'desc': None, 'stats': [(1, 36), (7, 3), (8, 11)]},
    {'code': 1029, 'name': '铁魔剑', 'use': 'bag', 'icon': 35, 'level': 29, 'price': 1390, 'model': -1, 'desc': None, 'stats': [(1, 37), (9, 3), (16, 5)]},
    {'code': 1030, 'name': '钢短剑', 'use': 'bag', 'icon': 36, 'level': 30, 'price': 1220, 'model': -1, 'desc': None, 'stats': [(1, 40)]},
    {'code': 1031, 'name': '钢长剑', 'use': 'bag', 'icon': 36, 'level': 31, 'price': 1290, 'model': -1, 'desc': None, 'stats': [(1, 41)]},
    {'code': 1032, 'name': '钢细剑', 'use': 'bag', 'icon': 36, 'level': 32, 'price': 1520, 'model': -1, 'desc': None, 'stats': [(1, 42), (11, 5)]},
    {'code': 1033, 'name': '钢弯刀', 'use': 'bag', 'icon': 36, 'level': 33, 'price': 1600, 'model': -1, 'desc': None, 'stats': [(1, 43), (7, 2)]},
    {'code': 1034, 'name': '钢阔剑', 'use': 'bag', 'icon': 36, 'level': 34, 'price': 1680, 'model': -1, 'desc': None, 'stats': [(1, 44), (4, 8)]},
    {'code': 1035, 'name': '钢重剑', 'use': 'bag', 'icon': 36, 'level': 35, 'price': 1760, 'model': -1, 'desc': None, 'stats': [(1, 45), (8, 14)]},
    {'code': 1036, 'name': '钢骑士剑', 'use': 'bag', 'icon': 36, 'level': 36, 'price': 1840, 'model': -1, 'desc': None, 'stats': [(1, 46), (2, 11)]},
    {'code': 1037, 'name': '钢战刀', 'use': 'bag', 'icon': 36, 'level': 37, 'price': 1920, 'model': -1, 'desc': None, 'stats': [(1, 47), (4, 9)]},
    {'code': 1038, 'name': '钢双刃剑', 'use': 'bag', 'icon': 36, 'level': 38, 'price': 2160, 'model': -1, 'desc': None, 'stats': [(1, 48), (7, 3), (8, 14)]},
    {'code': 1039, 'name': '钢魔剑', 'use': 'bag', 'icon': 36, 'level': 39, 'price': 2250, 'model': -1, 'desc': None, 'stats': [(1, 49), (9, 3), (16, 5)]},
    {'code': 1040, 'name': '银短剑', 'use': 'bag', 'icon': 37, 'level': 40, 'price': 2020, 'model': -1, 'desc': None, 'stats': [(1, 52)]},
    {'code': 1041, 'name': '银长剑', 'use': 'bag', 'icon': 37, 'level': 41, 'price': 2110, 'model': -1, 'desc': None, 'stats': [(1, 53)]},
    {'code': 1042, 'name': '银细剑', 'use': 'bag', 'icon': 37, 'level': 42, 'price': 2400, 'model': -1, 'desc': None, 'stats': [(1, 54), (11, 6)]},
    {'code': 1043, 'name': '银弯刀', 'use': 'bag', 'icon': 37, 'level': 43, 'price': 2500, 'model': -1, 'desc': None, 'stats': [(1, 55), (7, 2)]},
    {'code': 1044, 'name': '银阔剑', 'use': 'bag', 'icon': 37, 'level': 44, 'price': 2600, 'model': -1, 'desc': None, 'stats': [(1, 56), (4, 10)]},
    {'code': 1045, 'name': '银重剑', 'use': 'bag', 'icon': 37, 'level': 45, 'price': 2700, 'model': -1, 'desc': None, 'stats': [(1, 57), (8, 17)]},
    {'code': 1046, 'name': '银骑士剑', 'use': 'bag', 'icon': 37, 'level': 46, 'price': 2800, 'model': -1, 'desc': None, 'stats': [(1, 58), (2, 14)]},
    {'code': 1047, 'name': '银战刀', 'use': 'bag', 'icon': 37, 'level': 47, 'price': 2900, 'model': -1, 'desc': None, 'stats': [(1, 59), (4, 11)]},
    {'code': 1048, 'name': '银双刃剑', 'use': 'bag', 'icon': 37, 'level': 48, 'price': 3200, 'model': -1, 'desc': None, 'stats': [(1, 60), (7, 4), (8, 17)]},
    {'code': 1049, 'name': '银魔剑', 'use': 'bag', 'icon': 37, 'level': 49, 'price': 3310, 'model': -1, 'desc': None, 'stats': [(1, 61), (9, 4), (16, 5)]},
    {'code': 1050, 'name': '秘银短剑', 'use': 'bag', 'icon': 38, 'level': 50, 'price': 3020, 'model': -1, 'desc': None, 'stats': [(1, 64)]},
    {'code': 1051, 'name': '秘银长剑', 'use': 'bag', 'icon': 38, 'level': 51, 'price': 3130, 'model': -1, 'desc': None, 'stats': [(1, 65)]},
    {'code': 1052, 'name': '秘银细剑', 'use': 'bag', 'icon': 38, 'level': 52, 'price': 3480, 'model': -1, 'desc': None, 'stats': [(1, 66), (11, 7)]},
    {'code': 1053, 'name': '秘银弯刀', 'use': 'bag', 'icon': 38, 'level': 53, 'price': 3600, 'model': -1, 'desc': None, 'stats': [(1, 67), (7, 2)]},
    {'code': 1054, 'name': '秘银阔剑', 'use': 'bag', 'icon': 38, 'level': 54, 'price': 3720, 'model': -1, 'desc': None, 'stats': [(1, 68), (4, 12)]},
    {'code': 1055, 'name': '秘银重剑', 'use': 'bag', 'icon': 38, 'level': 55, 'price': 3840, 'model': -1, 'desc': None, 'stats': [(1, 69), (8, 20)]},
    {'code': 1056, 'name': '秘银骑士剑', 'use': 'bag', 'icon': 38, 'level': 56, 'price': 3960, 'model': -1, 'desc': None, 'stats': [(1, 70), (2, 17)]},
    {'code': 1057, 'name': '秘银战刀', 'use': 'bag', 'icon': 38, 'level': 57, 'price': 4080, 'model': -1, 'desc': None, 'stats': [(1, 71), (4, 13)]},
    {'code': 1058, 'name': '秘银双刃剑', 'use': 'bag', 'icon': 38, 'level': 58, 'price': 4440, 'model': -1, 'desc': None, 'stats': [(1, 72), (7, 4), (8, 20)]},
    {'code': 1059, 'name': '秘银魔剑', 'use': 'bag', 'icon': 38, 'level': 59, 'price': 4570, 'model': -1, 'desc': None, 'stats': [(1, 73), (9, 4), (16, 5)]},
    {'code': 1060, 'name': '精金短剑', 'use': 'bag', 'icon': 39, 'level': 60, 'price': 4220, 'model': -1, 'desc': None, 'stats': [(1, 76)]},
    {'code': 1061, 'name': '精金长剑', 'use': 'bag', 'icon': 39, 'level': 61, 'price': 4350, 'model': -1, 'desc': None, 'stats': [(1, 77)]},
    {'code': 1062, 'name': '精金细剑', 'use': 'bag', 'icon': 39, 'level': 62, 'price': 4760, 'model': -1, 'desc': None, 'stats': [(1, 78), (11, 8)]},
    {'code': 1063, 'name': '精金弯刀', 'use': 'bag', 'icon': 39, 'level': 63, 'price': 4900, 'model': -1, 'desc': None, 'stats': [(1, 79), (7, 3)]},
    {'code': 1064, 'name': '精金阔剑', 'use': 'bag', 'icon': 39, 'level': 64, 'price': 5040, 'model': -1, 'desc': None, 'stats': [(1, 80), (4, 14)]},
    {'code': 1065, 'name': '精金重剑', 'use': 'bag', 'icon': 39, 'level': 65, 'price': 5180, 'model': -1, 'desc': None, 'stats': [(1, 81), (8, 23)]},
    {'code': 1066, 'name': '精金骑士剑', 'use': 'bag', 'icon': 39, 'level': 66, 'price': 5320, 'model': -1, 'desc': None, 'stats': [(1, 82), (2, 20)]},
    {'code': 1067, 'name': '精金战刀', 'use': 'bag', 'icon': 39, 'level': 67, 'price': 5460, 'model': -1, 'desc': None, 'stats': [(1, 83), (4, 15)]},
    {'code': 1068, 'name': '精金双刃剑', 'use': 'bag', 'icon': 39, 'level': 68, 'price': 5880, 'model': -1, 'desc': None, 'stats': [(1, 84), (7, 5), (8, 23)]},
    {'code': 1069, 'name': '精金魔剑', 'use': 'bag', 'icon': 39, 'level': 69, 'price': 6030, 'model': -1, 'desc': None, 'stats': [(1, 85), (9, 5), (16, 5)]},
    {'code': 1070, 'name': '龙牙短剑', 'use': 'bag', 'icon': 40, 'level': 70, 'price': 5620, 'model': -1, 'desc': None, 'stats': [(1, 88)]},
    {'code': 1071, 'name': '龙牙长剑', 'use': 'bag', 'icon': 40, 'level': 71, 'price': 5770, 'model': -1, 'desc': None, 'stats': [(1, 89)]},
    {'code': 1072, 'name': '龙牙细剑', 'use': 'bag', 'icon': 40, 'level': 72, 'price': 6240, 'model': -1, 'desc': None, 'stats': [(1, 90), (11, 9)]},
    {'code': 1073, 'name': '龙牙弯刀', 'use': 'bag', 'icon': 40, 'level': 73, 'price': 6400, 'model': -1, 'desc': None, 'stats': [(1, 91), (7, 3)]},
    {'code': 1074, 'name': '龙牙阔剑', 'use': 'bag', 'icon': 40, 'level': 74, 'price': 6560, 'model': -1, 'desc': None, 'stats': [(1, 92), (4, 16)]},
    {'code': 1075, 'name': '龙牙重剑', 'use': 'bag', 'icon': 40, 'level': 75, 'price': 6720, 'model': -1, 'desc': None, 'stats': [(1, 93), (8, 26)]},
    {'code': 1076, 'name': '龙牙骑士剑', 'use': 'bag', 'icon': 40, 'level': 76, 'price': 6880, 'model': -1, 'desc': None, 'stats': [(1, 94), (2, 23)]},
    {'code': 1077, 'name': '龙牙战刀', 'use': 'bag', 'icon': 40, 'level': 77, 'price': 7040, 'model': -1, 'desc': None, 'stats': [(1, 95), (4, 17)]},
    {'code': 1078, 'name': '龙牙双刃剑', 'use': 'bag', 'icon': 40, 'level': 78, 'price': 7520, 'model': -1, 'desc': None, 'stats': [(1, 96), (7, 5), (8, 26)]},
    {'code': 1079, 'name': '龙牙魔剑', 'use': 'bag', 'icon': 40, 'level': 79, 'price': 7690, 'model': -1, 'desc': None, 'stats': [(1, 97), (9, 5), (16, 5)]},
    {'code': 1080, 'name': '星辰短剑', 'use': 'bag', 'icon': 41, 'level': 80, 'price': 7220, 'model': -1, 'desc': None, 'stats': [(1, 100)]},
    {'code': 1081, 'name': '星辰长剑', 'use': 'bag', 'icon': 41, 'level': 81, 'price': 7390, 'model': -1, 'desc': None, 'stats': [(1, 101)]},
    {'code': 1082, 'name': '星辰细剑', 'use': 'bag', 'icon': 41, 'level': 82, 'price': 7920, 'model': -1, 'desc': None, 'stats': [(1, 102), (11, 10)]},
    {'code': 1083, 'name': '星辰弯刀', 'use': 'bag', 'icon': 41, 'level': 83, 'price': 8100, 'model': -1, 'desc': None, 'stats': [(1, 103), (7, 3)]},
    {'code': 1084, 'name': '星辰阔剑', 'use': 'bag', 'icon': 41, 'level': 84, 'price': 8280, 'model': -1, 'desc': None, 'stats': [(1, 104), (4, 18)]},
    {'code': 1085, 'name': '星辰重剑', 'use': 'bag', 'icon': 41, 'level': 85, 'price': 8460, 'model': -1, 'desc': None, 'stats': [(1, 105), (8, 29)]},
    {'code': 1086, 'name': '星辰骑士剑', 'use': 'bag', 'icon': 41, 'level': 86, 'price': 8640, 'model': -1, 'desc': None, 'stats': [(1, 106), (2, 26)]},
    {'code': 1087, 'name': '星辰战刀', 'use': 'bag', 'icon': 41, 'level': 87, 'price': 8820, 'model': -1, 'desc': None, 'stats': [(1, 107), (4, 19)]},
    {'code': 1088, 'name': '星辰双刃剑', 'use': 'bag', 'icon': 41, 'level': 88, 'price': 9360, 'model': -1, 'desc': None, 'stats': [(1, 108), (7, 6), (8, 29)]},
    {'code': 1089, 'name': '星辰魔剑', 'use': 'bag', 'icon': 41, 'level': 89, 'price': 9550, 'model': -1, 'desc': None, 'stats': [(1, 109), (9, 6), (16, 5)]},
    {'code': 1090, 'name': '圣灵短剑', 'use': 'bag', 'icon': 42, 'level': 90, 'price': 9020, 'model': -1, 'desc': None, 'stats': [(1, 112)]},
    {'code': 1091, 'name': '圣灵长剑', 'use': 'bag', 'icon': 42, 'level': 91, 'price': 9210, 'model': -1, 'desc': None, 'stats': [(1, 113)]},
    {'code': 1092, 'name': '圣灵细剑', 'use': 'bag', 'icon': 42, 'level': 92, 'price': 9800, 'model': -1, 'desc': None, 'stats': [(1, 114), (11, 11)]},
    {'code': 1093, 'name': '圣灵弯刀', 'use': 'bag', 'icon': 42, 'level': 93, 'price': 10000, 'model': -1, 'desc': None, 'stats': [(1, 115), (7, 4)]},
    {'code': 1094, 'name': '圣灵阔剑', 'use': 'bag', 'icon': 42, 'level': 94, 'price': 10200, 'model': -1, 'desc': None, 'stats': [(1, 116), (4, 20)]},
    {'code': 1095, 'name': '圣灵重剑', 'use': 'bag', 'icon': 42, 'level': 95, 'price': 10400, 'model': -1, 'desc': None, 'stats': [(1, 117), (8, 32)]},
    {'code': 1096, 'name': '圣灵骑士剑', 'use': 'bag', 'icon': 42, 'level': 96, 'price': 10600, 'model': -1, 'desc': None, 'stats': [(1, 118), (2, 29)]},
    {'code': 1097, 'name': '圣灵战刀', 'use': 'bag', 'icon': 42, 'level': 97, 'price': 10800, 'model': -1, 'desc': None, 'stats': [(1, 119), (4, 21)]},
    {'code': 1098, 'name': '圣灵双刃剑', 'use': 'bag', 'icon': 42, 'level': 98, 'price': 11400, 'model': -1, 'desc': None, 'stats': [(1, 120), (7, 6), (8, 32)]},
    {'code': 1099, 'name': '圣灵魔剑', 'use': 'bag', 'icon': 42, 'level': 99, 'price': 11610, 'model': -1, 'desc': None, 'stats': [(1, 121), (9, 6), (16, 5)]},
    {'code': 2000, 'name': '布衣', 'use': 'bag', 'icon': 43, 'level': 1, 'price': 30, 'model': -1, 'desc': None, 'stats': [(2, 2)]},
    {'code': 2001, 'name': '布甲', 'use': 'bag', 'icon': 43, 'level': 2, 'price': 40, 'model': -1, 'desc': None, 'stats': [(2, 3)]},
    {'code': 2002, 'name': '布护甲', 'use': 'bag', 'icon': 43, 'level': 4, 'price': 70, 'model': -1, 'desc': None, 'stats': [(2, 4)]},
    {'code': 2003, 'name': '布轻甲', 'use': 'bag', 'icon': 43, 'level': 6, 'price': 100, 'model': -1, 'desc': None, 'stats': [(2, 5)]},
    {'code': 2004, 'name': '布战甲', 'use': 'bag', 'icon': 43, 'level': 8, 'price': 180, 'model': -1, 'desc': None, 'stats': [(2, 6), (3, 2)]},
    {'code': 2005, 'name': '布重甲', 'use': 'bag', 'icon': 43, 'level': 10, 'price': 230, 'model': -1, 'desc': None, 'stats': [(2, 7), (3, 2)]},
    {'code': 2006, 'name': '布铠甲', 'use': 'bag', 'icon': 43, 'level': 12, 'price': 320, 'model': -1, 'desc': None, 'stats': [(2, 8), (3, 2), (6, 20)]},
    {'code': 2007, 'name': '布宝甲', 'use': 'bag', 'icon': 43, 'level': 14, 'price': 420, 'model': -1, 'desc': None, 'stats': [(2, 9), (3, 2), (6, 20), (10, 2)]},
    {'code': 2008, 'name': '皮衣', 'use': 'bag', 'icon': 44, 'level': 20, 'price': 520, 'model': -1, 'desc': None, 'stats': [(2, 12)]},
    {'code': 2009, 'name': '皮甲', 'use': 'bag', 'icon': 44, 'level': 22, 'price': 610, 'model': -1, 'desc': None, 'stats': [(2, 13)]},
    {'code': 2010, 'name': '皮护甲', 'use': 'bag', 'icon': 44, 'level': 24, 'price': 700, 'model': -1, 'desc': None, 'stats': [(2, 14)]},
    {'code': 2011, 'name': '皮轻甲', 'use': 'bag', 'icon': 44, 'level': 26, 'price': 800, 'model': -1, 'desc': None, 'stats': [(2, 15)]},
    {'code': 2012, 'name': '皮战甲', 'use': 'bag', 'icon': 44, 'level': 28, 'price': 990, 'model': -1, 'desc': None, 'stats': [(2, 16), (3, 4)]},
    {'code': 2013, 'name': '皮重甲', 'use': 'bag', 'icon': 44, 'level': 30, 'price': 1100, 'model': -1, 'desc': None, 'stats': [(2, 17), (3, 4)]},
    {'code': 2014, 'name': '皮铠甲', 'use': 'bag', 'icon': 44, 'level': 32, 'price': 1300, 'model': -1, 'desc': None, 'stats': [(2, 18), (3, 4), (6, 40)]},
    {'code': 2015, 'name': '皮宝甲', 'use': 'bag', 'icon': 44, 'level': 34, 'price': 1500, 'model': -1, 'desc': None, 'stats': [(2, 19), (3, 4), (6, 40), (10, 3)]},
    {'code': 2016, 'name': '锁子衣', 'use': 'bag', 'icon': 45, 'level': 40, 'price': 1680, 'model': -1, 'desc': None, 'stats': [(2, 22)]},
    {'code': 2017, 'name': '锁子甲', 'use': 'bag', 'icon': 45, 'level': 42, 'price': 1830, 'model': -1, 'desc': None, 'stats': [(2, 23)]},
    {'code': 2018, 'name': '锁子护甲', 'use': 'bag', 'icon': 45, 'level': 44, 'price': 1980, 'model': -1, 'desc': None, 'stats': [(2, 24)]},
    {'code': 2019, 'name': '锁子轻甲', 'use': 'bag', 'icon': 45, 'level': 46, 'price': 2150, 'model': -1, 'desc': None, 'stats': [(2, 25)]},
    {'code': 2020, 'name': '锁子战甲', 'use': 'bag', 'icon': 45, 'level': 48, 'price': 2440, 'model': -1, 'desc': None, 'stats': [(2, 26), (3, 6)]},
    {'code': 2021, 'name': '锁子重甲', 'use': 'bag', 'icon': 45, 'level': 50, 'price': 2620, 'model': -1, 'desc': None, 'stats': [(2, 27), (3, 6)]},
    {'code': 2022, 'name': '锁子铠甲', 'use': 'bag', 'icon': 45, 'level': 52, 'price': 2920, 'model': -1, 'desc': None, 'stats': [(2, 28), (3, 6), (6, 60)]},
    {'code': 2023, 'name': '锁子宝甲', 'use': 'bag', 'icon': 45, 'level': 54, 'price': 3230, 'model': -1, 'desc': None, 'stats': [(2, 29), (3, 6), (6, 60), (10, 4)]},
    {'code': 2024, 'name': '钢板衣', 'use': 'bag', 'icon': 46, 'level': 60, 'price': 3480, 'model': -1, 'desc': None, 'stats': [(2, 32)]},
    {'code': 2025, 'name': '钢板甲', 'use': 'bag', 'icon': 46, 'level': 62, 'price': 3690, 'model': -1, 'desc': None, 'stats': [(2, 33)]},
    {'code': 2026, 'name': '钢板护甲', 'use': 'bag', 'icon': 46, 'level': 64, 'price': 3910, 'model': -1, 'desc': None, 'stats': [(2, 34)]},
    {'code': 2027, 'name': '钢板轻甲', 'use': 'bag', 'icon': 46, 'level': 66, 'price': 4140, 'model': -1, 'desc': None, 'stats': [(2, 35)]},
    {'code': 2028, 'name': '钢板战甲', 'use': 'bag', 'icon': 46, 'level': 68, 'price': 4540, 'model': -1, 'desc': None, 'stats': [(2, 36), (3, 8)]},
    {'code': 2029, 'name': '钢板重甲', 'use': 'bag', 'icon': 46, 'level': 70, 'price': 4780, 'model': -1, 'desc': None, 'stats': [(2, 37), (3, 8)]},
    {'code': 2030, 'name': '钢板铠甲', 'use': 'bag', 'icon': 46, 'level': 72, 'price': 5190, 'model': -1, 'desc': None, 'stats': [(2, 38), (3, 8), (6, 80)]},
    {'code': 2031, 'name': '钢板宝甲', 'use': 'bag', 'icon': 46, 'level': 74, 'price': 5600, 'model': -1, 'desc': None, 'stats': [(2, 39), (3, 8), (6, 80), (10, 5)]},
    {'code': 2032, 'name': '龙鳞衣', 'use': 'bag', 'icon': 47, 'level': 80, 'price': 5920, 'model': -1, 'desc': None, 'stats': [(2, 42)]},
    {'code': 2033, 'name': '龙鳞甲', 'use': 'bag', 'icon': 47, 'level': 82, 'price': 6200, 'model': -1, 'desc': None, 'stats': [(2, 43)]},
    {'code': 2034, 'name': '龙鳞护甲', 'use': 'bag', 'icon': 47, 'level': 84, 'price': 6490, 'model': -1, 'desc': None, 'stats': [(2, 44)]},
    {'code': 2035, 'name': '龙鳞轻甲', 'use': 'bag', 'icon': 47, 'level': 86, 'price': 6780, 'model': -1, 'desc': None, 'stats': [(2, 45)]},
    {'code': 2036, 'name': '龙鳞战甲', 'use': 'bag', 'icon': 47, 'level': 88, 'price': 7280, 'model': -1, 'desc': None, 'stats': [(2, 46), (3, 10)]},
    {'code': 2037, 'name': '龙鳞重甲', 'use': 'bag', 'icon': 47, 'level': 90, 'price': 7590, 'model': -1, 'desc': None, 'stats': [(2, 47), (3, 10)]},
    {'code': 2038, 'name': '龙鳞铠甲', 'use': 'bag', 'icon': 47, 'level': 92, 'price': 8100, 'model': -1, 'desc': None, 'stats': [(2, 48), (3, 10), (6, 100)]},
    {'code': 2039, 'name': '龙鳞宝甲', 'use': 'bag', 'icon': 47, 'level': 94, 'price': 8620, 'model': -1, 'desc': None, 'stats': [(2, 49), (3, 10), (6, 100), (10, 6)]},
    {'code': 3000, 'name': '布帽', 'use': 'bag', 'icon': 48, 'level': 1, 'price': 30, 'model': -1, 'desc': None, 'stats': [(2, 1)]},
    {'code': 3001, 'name': '布头巾', 'use': 'bag', 'icon': 48, 'level': 2, 'price': 40, 'model': -1, 'desc': None, 'stats': [(2, 2)]},
    {'code': 3002, 'name': '布头盔', 'use': 'bag', 'icon': 48, 'level': 4, 'price': 60, 'model': -1, 'desc': None, 'stats': [(2, 3)]},
    {'code': 3003, 'name': '布战盔', 'use': 'bag', 'icon': 48, 'level': 6, 'price': 90, 'model': -1, 'desc': None, 'stats': [(2, 4)]},
    {'code': 3004, 'name': '布护额', 'use': 'bag', 'icon': 48, 'level': 8, 'price': 160, 'model': -1, 'desc': None, 'stats': [(2, 5), (6, 10)]},
    {'code': 3005, 'name': '布角盔', 'use': 'bag', 'icon': 48, 'level': 10, 'price': 200, 'model': -1, 'desc': None, 'stats': [(2, 6), (6, 10)]},
    {'code': 3006, 'name': '布面盔', 'use': 'bag', 'icon': 48, 'level': 12, 'price': 290, 'model': -1, 'desc': None, 'stats': [(2, 7), (6, 10), (20, 1)]},
    {'code': 3007, 'name': '布王冠', 'use': 'bag', 'icon': 48, 'level': 14, 'price': 380, 'model': -1, 'desc': None, 'stats': [(2, 8), (6, 10), (20, 1), (15, 5)]},
    {'code': 3008, 'name': '皮帽', 'use': 'bag', 'icon': 49, 'level': 20, 'price': 440, 'model': -1, 'desc': None, 'stats': [(2, 7)]},
    {'code': 3009, 'name': '皮头巾', 'use': 'bag', 'icon': 49, 'level': 22, 'price': 510, 'model': -1, 'desc': None, 'stats': [(2, 8)]},
    {'code': 3010, 'name': '皮头盔', 'use': 'bag', 'icon': 49, 'level': 24, 'price': 580, 'model': -1, 'desc': None, 'stats': [(2, 9)]},
    {'code': 3011, 'name': '皮战盔', 'use': 'bag', 'icon': 49, 'level': 26, 'price': 660, 'model': -1, 'desc': None, 'stats': [(2, 10)]},
    {'code': 3012, 'name': '皮护额', 'use': 'bag', 'icon': 49, 'level': 28, 'price': 830, 'model': -1, 'desc': None, 'stats': [(2, 11), (6, 25)]},
    {'code': 3013, 'name': '皮角盔', 'use': 'bag', 'icon': 49, 'level': 30, 'price': 920, 'model': -1, 'desc': None, 'stats': [(2, 12), (6, 25)]},
    {'code': 3014, 'name': '皮面盔', 'use': 'bag', 'icon': 49, 'level': 32, 'price': 1090, 'model': -1, 'desc': None, 'stats': [(2, 13), (6, 25), (20, 2)]},
    {'code': 3015, 'name': '皮王冠', 'use': 'bag', 'icon': 49, 'level': 34, 'price': 1270, 'model': -1, 'desc': None, 'stats': [(2, 14), (6, 25), (20, 2), (15, 7)]},
    {'code': 3016, 'name': '铜帽', 'use': 'bag', 'icon': 50, 'level': 40, 'price': 1360, 'model': -1, 'desc': None, 'stats': [(2, 13)]},
    {'code': 3017, 'name': '铜头巾', 'use': 'bag', 'icon': 50, 'level': 42, 'price': 1480, 'model': -1, 'desc': None, 'stats': [(2, 14)]},
    {'code': 3018, 'name': '铜头盔', 'use': 'bag', 'icon': 50, 'level': 44, 'price': 1610, 'model': -1, 'desc': None, 'stats': [(2, 15)]},
    {'code': 3019, 'name': '铜战盔', 'use': 'bag', 'icon': 50, 'level': 46, 'price': 1740, 'model': -1, 'desc': None, 'stats': [(2, 16)]},
    {'code': 3020, 'name': '铜护额', 'use': 'bag', 'icon': 50, 'level': 48, 'price': 2000, 'model': -1, 'desc': None, 'stats': [(2, 17), (6, 40)]},
    {'code': 3021, 'name': '铜角盔', 'use': 'bag', 'icon': 50, 'level': 50, 'price': 2140, 'model': -1, 'desc': None, 'stats': [(2, 18), (6, 40)]},
    {'code': 3022, 'name': '铜面盔', 'use': 'bag', 'icon': 50, 'level': 52, 'price': 2410, 'model': -1, 'desc': None, 'stats': [(2, 19), (6, 40), (20, 3)]},
    {'code': 3023, 'name': '铜王冠', 'use': 'bag', 'icon': 50, 'level': 54, 'price': 2680, 'model': -1, 'desc': None, 'stats': [(2, 20), (6, 40), (20, 3), (15, 9)]},
    {'code': 3024, 'name': '钢帽', 'use': 'bag', 'icon': 51, 'level': 60, 'price': 2800, 'model': -1, 'desc': None, 'stats': [(2, 19)]},
    {'code': 3025, 'name': '钢头巾', 'use': 'bag', 'icon': 51, 'level': 62, 'price': 2980, 'model': -1, 'desc': None, 'stats': [(2, 20)]},
    {'code': 3026, 'name': '钢头盔', 'use': 'bag', 'icon': 51, 'level': 64, 'price': 3150, 'model': -1, 'desc': None, 'stats': [(2, 21)]},
    {'code': 3027, 'name': '钢战盔', 'use': 'bag', 'icon': 51, 'level': 66, 'price': 3340, 'model': -1, 'desc': None, 'stats': [(2, 22)]},
    {'code': 3028, 'name': '钢护额', 'use': 'bag', 'icon': 51, 'level': 68, 'price': 3680, 'model': -1, 'desc': None, 'stats': [(2, 23), (6, 55)]},
    {'code': 3029, 'name': '钢角盔', 'use': 'bag', 'icon': 51, 'level': 70, 'price': 3880, 'model': -1, 'desc': None, 'stats': [(2, 24), (6, 55)]},
    {'code': 3030, 'name': '钢面盔', 'use': 'bag', 'icon': 51, 'level': 72, 'price': 4230, 'model': -1, 'desc': None, 'stats': [(2, 25), (6, 55), (20, 4)]},
    {'code': 3031, 'name': '钢王冠', 'use': 'bag', 'icon': 51, 'level': 74, 'price': 4600, 'model': -1, 'desc': None, 'stats': [(2, 26), (6, 55), (20, 4), (15, 11)]},
    {'code': 3032, 'name': '龙骨帽', 'use': 'bag', 'icon': 52, 'level': 80, 'price': 4760, 'model': -1, 'desc': None, 'stats': [(2, 25)]},
    {'code': 3033, 'name': '龙骨头巾', 'use': 'bag', 'icon': 52, 'level': 82, 'price': 4980, 'model': -1, 'desc': None, 'stats': [(2, 26)]},
    {'code': 3034, 'name': '龙骨头盔', 'use': 'bag', 'icon': 52, 'level': 84, 'price': 5210, 'model': -1, 'desc': None, 'stats': [(2, 27)]},
    {'code': 3035, 'name': '龙骨战盔', 'use': 'bag', 'icon': 52, 'level': 86, 'price': 5440, 'model': -1, 'desc': None, 'stats': [(2, 28)]},
    {'code': 3036, 'name': '龙骨护额', 'use': 'bag', 'icon': 52, 'level': 88, 'price': 5880, 'model': -1, 'desc': None, 'stats': [(2, 29), (6, 70)]},
    {'code': 3037, 'name': '龙骨角盔', 'use': 'bag', 'icon': 52, 'level': 90, 'price': 6120, 'model': -1, 'desc': None, 'stats': [(2, 30), (6, 70)]},
    {'code': 3038, 'name': '龙骨面盔', 'use': 'bag', 'icon': 52, 'level': 92, 'price': 6570, 'model': -1, 'desc': None, 'stats': [(2, 31), (6, 70), (20, 5)]},
    {'code': 3039, 'name': '龙骨王冠', 'use': 'bag', 'icon': 52, 'level': 94, 'price': 7030, 'model': -1, 'desc': None, 'stats': [(2, 32), (6, 70), (20, 5), (15, 13)]},
    {'code': 4000, 'name': '力量戒指', 'use': 'bag', 'icon': 53, 'level': 1, 'price': 70, 'model': -1, 'desc': None, 'stats': [(4, 3)]},
    {'code': 4001, 'name': '体力项链', 'use': 'bag', 'icon': 54, 'level': 8, 'price': 200, 'model': -1, 'desc': None, 'stats': [(3, 5)]},
    {'code': 4002, 'name': '敏捷护符', 'use': 'bag', 'icon': 55, 'level': 16, 'price': 520, 'model': -1, 'desc': None, 'stats': [(5, 5)]},
    {'code': 4003, 'name': '生命戒指', 'use': 'bag', 'icon': 53, 'level': 24, 'price': 960, 'model': -1, 'desc': None, 'stats': [(6, 60)]},
    {'code': 4004, 'name': '暴击项链', 'use': 'bag', 'icon': 54, 'level': 32, 'price': 1520, 'model': -1, 'desc': None, 'stats': [(7, 3)]},
    {'code': 4005, 'name': '闪避护符', 'use': 'bag', 'icon': 55, 'level': 40, 'price': 2220, 'model': -1, 'desc': None, 'stats': [(10, 6)]},
    {'code': 4006, 'name': '命中戒指', 'use': 'bag', 'icon': 53, 'level': 48, 'price': 3000, 'model': -1, 'desc': None, 'stats': [(11, 8)]},
    {'code': 4007, 'name': '幸运项链', 'use': 'bag', 'icon': 54, 'level': 56, 'price': 3960, 'model': -1, 'desc': None, 'stats': [(20, 5)]},
    {'code': 4008, 'name': '力量护符', 'use': 'bag', 'icon': 55, 'level': 64, 'price': 5040, 'model': -1, 'desc': None, 'stats': [(4, 20)]},
    {'code': 4009, 'name': '体力戒指', 'use': 'bag', 'icon': 53, 'level': 72, 'price': 6240, 'model': -1, 'desc': None, 'stats': [(3, 25)]},
    {'code': 4010, 'name': '暴击护符', 'use': 'bag', 'icon': 55, 'level': 80, 'price': 7580, 'model': -1, 'desc': None, 'stats': [(8, 30)]},
    {'code': 4011, 'name': '经验项链', 'use': 'bag', 'icon': 54, 'level': 88, 'price': 9000, 'model': -1, 'desc': None, 'stats': [(15, 10)]},
    {'code': 4012, 'name': '勇者之戒', 'use': 'bag', 'icon': 56, 'level': 10, 'price': 380, 'model': -1, 'desc': None, 'stats': [(1, 10), (4, 6)]},
    {'code': 4013, 'name': '守护之链', 'use': 'bag', 'icon': 57, 'level': 20, 'price': 860, 'model': -1, 'desc': None, 'stats': [(2, 10), (3, 8)]},
    {'code': 4014, 'name': '疾风护符', 'use': 'bag', 'icon': 58, 'level': 30, 'price': 1540, 'model': -1, 'desc': None, 'stats': [(5, 12), (10, 8)]},
    {'code': 4015, 'name': '吸血之牙', 'use': 'bag', 'icon': 59, 'level': 40, 'price': 2420, 'model': -1, 'desc': None, 'stats': [(9, 5), (1, 20)]},
    {'code': 4016, 'name': '狂战之戒', 'use': 'bag', 'icon': 60, 'level': 50, 'price': 3500, 'model': -1, 'desc': None, 'stats': [(16, 8), (7, 5)]},
    {'code': 4017, 'name': '圣盾之链', 'use': 'bag', 'icon': 61, 'level': 60, 'price': 4780, 'model': -1, 'desc': None, 'stats': [(17, 10), (6, 150)]},
    {'code': 4018, 'name': '财富护符', 'use': 'bag', 'icon': 62, 'level': 70, 'price': 6260, 'model': -1, 'desc': None, 'stats': [(12, 20), (20, 10)]},
    {'code': 4019, 'name': '龙神之戒', 'use': 'bag', 'icon': 63, 'level': 85, 'price': 9180, 'model': -1, 'desc': None, 'stats': [(1, 50), (2, 30), (15, 15)]},
]


def java_utf(s):
    """Bytes of DataOutputStream.writeUTF(s): u16 length, then modified UTF-8."""
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if c > 0xFFFF:
            c -= 0x10000
            for u in (0xD800 | (c >> 10), 0xDC00 | (c & 0x3FF)):
                out += bytes([0xE0 | (u >> 12), 0x80 | ((u >> 6) & 0x3F), 0x80 | (u & 0x3F)])
        elif 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else:
            out += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    if len(out) > 0xFFFF:
        raise ValueError('text too long: %r' % s[:20])
    return struct.pack('>H', len(out)) + bytes(out)


def check(items, named=NAMED_CODES):
    """Raises ValueError for a malformed entry, a repeated code or a named code without entry."""
    seen = set()
    for it in items:
        code = it['code']
        t, i = divmod(code, 1000)
        if not 0 <= t <= 4:
            raise ValueError('%d: type must be 0-4' % code)
        if code in seen:
            raise ValueError('%d: repeated' % code)
        seen.add(code)
        if it['use'] not in USE or (t != 0 and it['use'] != 'bag'):
            raise ValueError('%d: bad use %r' % (code, it['use']))
        if it['use'] == 'egg' and not 0 <= i <= 10:
            raise ValueError('%d: egg ids are the pet kinds 0-10' % code)
        if not -1 <= it['model'] <= 9:
            raise ValueError('%d: model must be -1..9' % code)
        if not 0 <= it['icon'] <= 0xFFFF or not 0 <= it['level'] <= 0xFFFF:
            raise ValueError('%d: icon or level out of range' % code)
        if len(it['stats']) > 255:
            raise ValueError('%d: too many stats' % code)
        for stat, value in it['stats']:
            if not 0 <= stat <= 255 or not -32768 <= value <= 32767:
                raise ValueError('%d: stat (%d, %d) out of range' % (code, stat, value))
    missing = [c for c in named if c not in seen]
    if missing:
        raise ValueError('no entry for codes %r' % missing)


def encode_table(items):
    """Bytes of /ed.hy for a list of item dicts (descriptions are shared when equal)."""
    texts = []
    out = bytearray(struct.pack('>H', len(items)))
    for it in items:
        t, i = divmod(it['code'], 1000)
        desc = -1
        if it.get('desc'):
            if it['desc'] not in texts:
                texts.append(it['desc'])
            desc = texts.index(it['desc'])
        out += struct.pack('>BH', t, i)
        out += java_utf(it['name'])
        out += struct.pack('>BHHibhB', USE[it['use']], it['icon'], it['level'], it['price'],
                           it['model'], desc, len(it['stats']))
        for stat, value in it['stats']:
            out += struct.pack('>Bh', stat, value)
    out += struct.pack('>H', len(texts))
    for s in texts:
        out += java_utf(s)
    return bytes(out)


if __name__ == '__main__':
    check(ITEMS)
    data = encode_table(ITEMS)
    if len(sys.argv) > 1:
        with open(sys.argv[1], 'wb') as f:
            f.write(data)
    print('%d items, %d bytes' % (len(ITEMS), len(data)))
