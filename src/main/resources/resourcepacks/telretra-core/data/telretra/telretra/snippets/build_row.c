for (int i = 0; i < 5; i++) {
    bot_turn_right();
    bot_place();
    bot_turn_left();
    bot_move_forward();
}
