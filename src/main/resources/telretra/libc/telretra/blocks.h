/* telretra/blocks.h - the kinds of blocks and items that bots tell apart. Any other block reads
   as BLOCK_OTHER. */
#pragma once

#define BLOCK_OTHER (-1)
#define BLOCK_AIR 0         /* minecraft:air */
#define BLOCK_STONE 1       /* minecraft:stone */
#define BLOCK_COBBLESTONE 2 /* minecraft:cobblestone */
#define BLOCK_DIRT 3        /* minecraft:dirt */
#define BLOCK_GRASS 4       /* minecraft:grass_block */
#define BLOCK_SAND 5        /* minecraft:sand */
#define BLOCK_GRAVEL 6      /* minecraft:gravel */
#define BLOCK_PLANKS 7      /* minecraft:oak_planks */
#define BLOCK_FARMLAND 8    /* minecraft:farmland */
#define BLOCK_WATER 9       /* minecraft:water */
#define BLOCK_CHEST 10      /* minecraft:chest */
#define BLOCK_COAL_ORE 11   /* minecraft:coal_ore */
#define BLOCK_IRON_ORE 12   /* minecraft:iron_ore */
#define BLOCK_WHEAT 13      /* minecraft:wheat, the crop and its harvest */
#define ITEM_SEEDS 14       /* minecraft:wheat_seeds */
#define BLOCK_STONE_BRICKS 15 /* minecraft:stone_bricks */
