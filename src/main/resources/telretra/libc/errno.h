/* errno.h - the error number set by library functions */
#pragma once

#define EDOM 33
#define ERANGE 34
#define EILSEQ 84

int *__telretra_errno(void);
#define errno (*__telretra_errno())
