#include <stdio.h>
#include <telretra/blocks.h>
#include <telretra/bot.h>

int blocks_needed(int length, int height) {
    // How many blocks does a wall of this size take?
    return 0;
}

int main(void) {
    bot_turn_right();
    bot_place(BLOCK_STONE_BRICKS);
    bot_turn_left();
    return 0;
}
