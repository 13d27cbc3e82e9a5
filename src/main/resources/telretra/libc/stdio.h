/* stdio.h - console input and output */
#pragma once

#define EOF (-1)
#define NULL ((void *)0)

/* stdout and stderr write to the same console, which marks what went to stderr. */
typedef struct __telretra_file FILE;
#define stdout ((FILE *)1)
#define stderr ((FILE *)2)

int printf(const char *format, ...);
int fprintf(FILE *stream, const char *format, ...);
int puts(const char *text);
int putchar(int c);
int scanf(const char *format, ...);
int getchar(void);
