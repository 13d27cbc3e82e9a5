/* stdio.h - console input and output */
#pragma once

#define EOF (-1)

int printf(const char *format, ...);
int puts(const char *text);
int putchar(int c);
int scanf(const char *format, ...);
int getchar(void);
