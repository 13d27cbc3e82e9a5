/* assert.h - assert(expression) stops the program when the expression is false, unless NDEBUG
   is defined where assert.h is included. */

/* Stops the program with a trap of the given reason; reason 1 is a failed assertion. */
[[noreturn]] void __telretra_trap(int reason);

#undef assert
#ifdef NDEBUG
#define assert(...) ((void)0)
#else
#define assert(...) ((__VA_ARGS__) ? (void)0 : __telretra_trap(1))
#endif
