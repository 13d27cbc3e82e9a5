#include <telretra/bot.h>

int main(void) {
    bot_move_forward();
    // Rock is in the way: dig it, step in, and keep going to the exit.
    return 0;
}
