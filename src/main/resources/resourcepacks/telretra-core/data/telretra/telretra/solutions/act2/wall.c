#include <stdio.h>
#include <telretra/blocks.h>
#include <telretra/bot.h>

int blocks_needed(int length, int height) {
    return length * height;
}

void build_column(int *placed) {
    bot_turn_right();
    bot_place(BLOCK_STONE_BRICKS);
    bot_turn_left();
    *placed += 1;
}

int main(void) {
    int placed = 0;
    int length = 3;
    for (int i = 0; i < length; i++) {
        build_column(&placed);
        if (i + 1 < length) {
            bot_move_forward();
        }
    }
    printf("placed %d of %d blocks\n", placed, blocks_needed(length, 1));
    return 0;
}
