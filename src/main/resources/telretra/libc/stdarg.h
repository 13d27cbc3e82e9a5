/* stdarg.h - reading the arguments of a variadic function. Each argument after the last named
   parameter takes an 8-byte slot, from __telretra_va_base on: floating values as double,
   integers widened. */
#pragma once

typedef char *va_list;

#define va_start(ap, ...) ((void)((ap) = (char *)__telretra_va_base))
#define va_arg(ap, type) (*(type *)(((ap) += 8) - 8))
#define va_end(ap) ((void)0)
#define va_copy(destination, source) ((void)((destination) = (source)))
