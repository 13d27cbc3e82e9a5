/* stdbool.h - bool, true and false are keywords in C23 */
#pragma once

#define __bool_true_false_are_defined 1
