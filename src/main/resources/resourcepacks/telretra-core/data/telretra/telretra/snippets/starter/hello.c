bot_say("Hello!");
