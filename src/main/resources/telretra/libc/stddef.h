/* stddef.h - common types and macros */
#pragma once

typedef unsigned long size_t;
typedef long ptrdiff_t;
typedef int wchar_t;
typedef __telretra_max_align_t max_align_t;
typedef typeof(nullptr) nullptr_t;

#define NULL ((void *)0)
#define offsetof(type, member) ((size_t)&((type *)0)->member)

/* Reaching it is a fault of the program. */
[[noreturn]] void __telretra_unreachable(void);
#define unreachable() __telretra_unreachable()
