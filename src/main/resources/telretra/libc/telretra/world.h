/* telretra/world.h - what the world holds */
#pragma once

/* The kind of the block at a position (telretra/blocks.h), as bot_position() counts them. */
int world_block_at(int x, int y, int z);
