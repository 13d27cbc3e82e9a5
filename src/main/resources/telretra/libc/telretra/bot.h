/* telretra/bot.h - what a bot does and senses. Calls that act take the bot's time; the program
   goes on when the action is done. */
#pragma once

/* Facings, clockwise from north, as bot_facing() returns them. */
#define NORTH 0
#define EAST 1
#define SOUTH 2
#define WEST 3

/* Emotes for bot_emote(). */
#define EMOTE_HEARTS 1
#define EMOTE_FIREWORKS 2
#define EMOTE_NOTE 3
#define EMOTE_SPARKLE 4

/* Moves one block forward; 1 if it moved, 0 if the way is blocked. */
int bot_move_forward(void);
/* Turns a quarter to the left or to the right. */
void bot_turn_left(void);
void bot_turn_right(void);
/* Breaks the block in front and keeps what it drops; 1 if a block was broken. */
int bot_dig(void);
/* Places a block of the kind given (telretra/blocks.h) from the inventory in front; 1 if placed. */
int bot_place(int block);
/* Says a line to the bot's owner. */
void bot_say(const char *text);
/* Does nothing for the number of ticks given. */
void bot_wait(int ticks);
/* The facing: NORTH, EAST, SOUTH or WEST. */
int bot_facing(void);
/* Reads a whole number from the player's input line. */
int bot_read_int(void);
/* The kind of the block in front (telretra/blocks.h). */
int bot_look(void);
/* The growth of the crop in front, 0 to 7 (7 is ripe); -1 when there is no crop. */
int bot_inspect(void);
/* Plants the held seed in front, or harvests a ripe crop there with an empty hand; 1 if done. */
int bot_use(void);
/* Shows an emote above the bot. */
void bot_emote(int kind);
/* Writes the bot's position into *x, *y and *z. */
void bot_position(int *x, int *y, int *z);
/* Moves up to count items of a kind (telretra/blocks.h) into the container in front, or takes
   them out of it; the number of items moved. */
int bot_store(int kind, int count);
int bot_withdraw(int kind, int count);
/* Sends a message by radio to the bot with the id given; 1 if it was sent. */
int bot_send(long recipient, const char *message);
/* Takes the oldest message received into buffer (at most size bytes with the '\0'); the
   sender's id, or 0 when no message waits. */
long bot_receive(char *buffer, int size);
