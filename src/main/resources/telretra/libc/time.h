/* time.h - processor time */
#pragma once

typedef long clock_t;

/* clock() counts the cycles the program has run; CLOCKS_PER_SEC is one second of the slowest
   processor (1000 cycles a tick, 20 ticks a second). */
#define CLOCKS_PER_SEC ((clock_t)20000)

clock_t clock(void);
