#include <telretra/blocks.h>

void build_row(void) {
    for (int i = 0; i < 5; i++) {
        bot_turn_right();
        bot_place(BLOCK_STONE_BRICKS);
        bot_turn_left();
        bot_move_forward();
    }
}
