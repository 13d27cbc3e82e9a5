void hello(void) {
    bot_say("Hello!");
}
