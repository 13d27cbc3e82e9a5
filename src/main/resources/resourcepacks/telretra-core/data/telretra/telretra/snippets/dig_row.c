void dig_row(void) {
    for (int i = 0; i < 5; i++) {
        bot_dig();
        bot_move_forward();
    }
}
